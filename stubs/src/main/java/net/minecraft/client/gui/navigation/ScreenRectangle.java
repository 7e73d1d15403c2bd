// Stand-in for the host (net.minecraft.client.gui.navigation): the members the mods call; not the real library.
package net.minecraft.client.gui.navigation;

/** A rectangle on the screen, in GUI pixels. */
public record ScreenRectangle(int left, int top, int width, int height) {
    public int right() { return left + width; }
    public int bottom() { return top + height; }

    public ScreenRectangle intersection(ScreenRectangle other) {
        int l = Math.max(left, other.left), t = Math.max(top, other.top);
        int r = Math.min(right(), other.right()), b = Math.min(bottom(), other.bottom());
        return l < r && t < b ? new ScreenRectangle(l, t, r - l, b - t) : null;
    }
}
