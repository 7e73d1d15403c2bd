// Stand-in for the host (net.minecraft.network.protocol.game): the members the mods call; not the real library.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.phys.Vec3;

/** Moves the client's player; the client confirms the teleport by its id. */
public record ClientboundPlayerPositionPacket(int id, Vec3 position) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleMovePlayer(this);
    }
}
