// Stand-in for the host (net.minecraft.network.protocol.game): the members the mods call; not the real library.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The client finished a tick. */
public final class ServerboundClientTickEndPacket implements Packet<ServerGamePacketListener> {
    public static final ServerboundClientTickEndPacket INSTANCE = new ServerboundClientTickEndPacket();

    private ServerboundClientTickEndPacket() {
    }

    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleClientTickEnd(this);
    }
}
