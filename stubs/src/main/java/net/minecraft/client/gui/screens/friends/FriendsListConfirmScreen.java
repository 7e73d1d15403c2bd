// Stand-in for the host (net.minecraft.client.gui.screens.friends): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.friends;

public class FriendsListConfirmScreen {
}
