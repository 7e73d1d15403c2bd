// Stand-in for the host (net.neoforged.neoforge.client.gui): the members the mods call; not the real library.
package net.neoforged.neoforge.client.gui;

public class GuiLayer {
}
