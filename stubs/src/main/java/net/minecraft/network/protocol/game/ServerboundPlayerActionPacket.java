// Stand-in for the host (net.minecraft.network.protocol.game): the members the mods call; not the real library.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;

/** The player began to break a block (left click on it). */
public record ServerboundPlayerActionPacket(Action action, BlockPos pos, Direction direction) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handlePlayerAction(this);
    }

    /**
     * Minecraft's enum also has abort, stop, drop, release and swap.
     */
    public enum Action {
        START_DESTROY_BLOCK
    }
}
