// Stand-in for the host (net.minecraft.client.gui.screens.multiplayer): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.multiplayer;

public class RestrictionsScreen {
}
