// Stand-in for the host (net.minecraft.client.multiplayer.chat): the members the mods call; not the real library.
package net.minecraft.client.multiplayer.chat;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** A chat message and when it was added. */
public record GuiMessage(int addedTime, Component content) {
    /** One wrapped line of a chat message. */
    public record Line(int addedTime, FormattedCharSequence content, boolean endOfEntry) {
    }
}
