// Stand-in for the host (com.mojang.blaze3d.platform): the members the mods call; not the real library.
package com.mojang.blaze3d.platform;

/**
 * The game window's size and GUI scale, and the keys held in it (as the client's console presses them). No window
 * opens and GLFW is never initialised: the handle is a token no window has, which GLFW's window functions answer with
 * their defaults (keys and buttons released).
 */
public class Window {
    private final java.util.Set<Integer> keysDown = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private int width = 854;
    private int height = 480;
    private int guiScale = 2;
    private boolean windowed = true;

    public long handle() { return 1L; }

    public boolean isKeyDown(int key) { return keysDown.contains(key); }
    public void setKeyDown(int key, boolean down) {
        if (down) keysDown.add(key);
        else keysDown.remove(key);
    }

    /** The largest GUI scale (up to the one asked for, 0 meaning any) that fits the window; even when unicode is forced. */
    public int calculateScale(int guiScale, boolean forceUnicode) {
        int scale = 1;
        while (scale != guiScale && scale < width && scale < height && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        if (forceUnicode && scale % 2 != 0) scale++;
        return scale;
    }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getGuiScale() { return guiScale; }
    public void setGuiScale(int scale) { this.guiScale = Math.max(1, scale); }
    public int getGuiScaledWidth() { return (int) Math.ceil(width / (double) guiScale); }
    public int getGuiScaledHeight() { return (int) Math.ceil(height / (double) guiScale); }
    /**
     * Only stores the new size. The game's Window also resizes the real GLFW window.
     */
    public void setWindowed(int width, int height) {
        this.width = width;
        this.height = height;
        this.windowed = true;
    }
}
