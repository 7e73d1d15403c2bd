// Stand-in for the host (net.minecraft.client.multiplayer.chat): the members the mods call; not the real library.
package net.minecraft.client.multiplayer.chat;

public class GuiMessage {
    public static class Line {
    }
}
