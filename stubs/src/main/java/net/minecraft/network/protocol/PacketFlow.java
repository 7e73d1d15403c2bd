// Stand-in for the host (net.minecraft.network.protocol): the members the mods call; not the real library.
package net.minecraft.network.protocol;

/** Which way a packet goes. */
public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND
}
