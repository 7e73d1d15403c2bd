// Stand-in for the host (net.minecraft.client.multiplayer.chat): the members the mods call; not the real library.
package net.minecraft.client.multiplayer.chat;

/** What the player may do in chat; the stand-in has no sign-in service, so it restricts nothing. */
public record ChatAbilities(boolean canSendMessages) {
    public static final ChatAbilities NO_RESTRICTIONS = new ChatAbilities(true);
}
