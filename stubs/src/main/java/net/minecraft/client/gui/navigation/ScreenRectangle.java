// Stand-in for the host (net.minecraft.client.gui.navigation): the members the mods call; not the real library.
package net.minecraft.client.gui.navigation;

public class ScreenRectangle {
}
