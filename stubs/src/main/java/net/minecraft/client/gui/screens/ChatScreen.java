// Stand-in for the host (net.minecraft.client.gui.screens): the members the mods call; not the real library.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The chat input line. */
public class ChatScreen extends Screen {
    protected final String initial;

    /**
     * isDraft is ignored here, unlike in the game.
     */
    public ChatScreen(String initial, boolean isDraft) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
