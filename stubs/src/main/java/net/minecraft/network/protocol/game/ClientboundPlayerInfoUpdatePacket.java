// Stand-in for the host (net.minecraft.network.protocol.game): the members the mods call; not the real library.
package net.minecraft.network.protocol.game;

public class ClientboundPlayerInfoUpdatePacket {
}
