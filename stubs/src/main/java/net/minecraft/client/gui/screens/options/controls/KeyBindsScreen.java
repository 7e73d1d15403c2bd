// Stand-in for the host (net.minecraft.client.gui.screens.options.controls): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.options.controls;

public class KeyBindsScreen {
}
