// Stand-in for the host (net.minecraft.network.protocol.game): the members the mods call; not the real library.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The client asks to respawn or for its statistics. */
public record ServerboundClientCommandPacket(Action action) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleClientCommand(this);
    }

    public enum Action {
        PERFORM_RESPAWN, REQUEST_STATS
    }
}
