// Stand-in for the host (net.minecraft.network.protocol.game): the members the mods call; not the real library.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.phys.Vec3;

/** The client moved the vehicle it rides. */
public record ServerboundMoveVehiclePacket(Vec3 position, float yRot, float xRot, boolean onGround)
        implements Packet<PacketListener> {
}
