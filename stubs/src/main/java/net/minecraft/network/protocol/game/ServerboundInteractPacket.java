// Stand-in for the host (net.minecraft.network.protocol.game): the members the mods call; not the real library.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

/** The player attacked an entity (left click) or used the hand on it (right click, at a point of it). */
public record ServerboundInteractPacket(int entityId, boolean attack, InteractionHand hand, Vec3 location)
        implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleInteract(this);
    }
}
