// Stand-in for the host (net.minecraft.client.gui.screens.friends): the members the mods call; not the real library.
package net.minecraft.client.gui.screens.friends;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;

/** Asks whether to turn the friends list on. */
public class FriendsListConfirmScreen extends ConfirmScreen {
    public FriendsListConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yes, Component no) {
        super(callback, title, message, yes, no);
    }
}
