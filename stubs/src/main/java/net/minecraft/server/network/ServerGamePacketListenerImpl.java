// Stand-in for the host (net.minecraft.server.network): the members the mods call; not the real library.
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
}
