// Stand-in for the host (net.neoforged.neoforge.client.gui.widget): the members the mods call; not the real library.
package net.neoforged.neoforge.client.gui.widget;

public class ModsButton {
}
