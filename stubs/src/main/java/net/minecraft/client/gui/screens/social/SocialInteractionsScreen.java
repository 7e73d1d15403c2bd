// Stand-in for the host (net.minecraft.client.gui.screens.social): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.social;

public class SocialInteractionsScreen {
}
