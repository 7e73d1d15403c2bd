// Stand-in for the host (net.minecraft.network.protocol.game): the members the mods call; not the real library.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.phys.Vec3;

/** Tells the client an explosion happened. */
public record ClientboundExplodePacket(Vec3 center) implements Packet<ClientGamePacketListener> {
}
