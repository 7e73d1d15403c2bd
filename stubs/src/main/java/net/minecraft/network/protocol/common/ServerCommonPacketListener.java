// Stand-in for the host (net.minecraft.network.protocol.common): the members the mods call; not the real library.
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;

/** The server side of a connection, in any phase. */
public interface ServerCommonPacketListener extends PacketListener {
    void handleKeepAlive(ServerboundKeepAlivePacket packet);

    void handleCustomPayload(ServerboundCustomPayloadPacket packet);
}
