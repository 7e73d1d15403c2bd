// Stand-in for the host (net.minecraft.client.renderer.state.gui.pip): the members the mods call; not the real library.
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.ScreenArea;
import org.joml.Matrix3x2fc;

/** A picture drawn off-screen into a texture and placed in the GUI. */
public interface PictureInPictureRenderState extends ScreenArea {
    int x0();
    int y0();
    int x1();
    int y1();
    float scale();
    ScreenRectangle scissorArea();

    default Matrix3x2fc pose() { return new org.joml.Matrix3x2f(); }

    /** The picture's rectangle, clipped by the scissor area when there is one. */
    static ScreenRectangle getBounds(int x0, int y0, int x1, int y1, ScreenRectangle scissorArea) {
        ScreenRectangle area = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0);
        return scissorArea != null ? scissorArea.intersection(area) : area;
    }
}
