// Stand-in for the host (net.minecraft.network.protocol): the members the mods call; not the real library.
package net.minecraft.network.protocol;

public class PacketFlow {
}
