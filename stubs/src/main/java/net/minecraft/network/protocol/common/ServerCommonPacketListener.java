// Stand-in for the host (net.minecraft.network.protocol.common): the members the mods call; not the real library.
package net.minecraft.network.protocol.common;

public class ServerCommonPacketListener {
}
