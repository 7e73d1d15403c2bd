// Stand-in for the host (net.minecraft.client.gui): the members the mods call; not the real library.
package net.minecraft.client.gui;

public class Gui {
}
