// Stand-in for the host (net.minecraft.client.renderer.state.gui): the members the mods call; not the real library.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.navigation.ScreenRectangle;

/** Something that covers an area of the screen. */
public interface ScreenArea {
    ScreenRectangle bounds();
}
