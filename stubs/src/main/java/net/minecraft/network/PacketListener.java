// Stand-in for the host (net.minecraft.network): the members the mods call; not the real library.
package net.minecraft.network;

/** Handles the packets of one side of a connection. */
public interface PacketListener {
    /** The connection closed, from the other end or this one. */
    default void onDisconnect(net.minecraft.network.chat.Component reason) {
    }
}
