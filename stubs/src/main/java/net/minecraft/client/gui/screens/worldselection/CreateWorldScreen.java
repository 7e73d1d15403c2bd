// Stand-in for the host (net.minecraft.client.gui.screens.worldselection): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.worldselection;

public class CreateWorldScreen {
}
