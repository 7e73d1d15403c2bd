// Stand-in for the host (net.minecraft.network.protocol.game): the members the mods call; not the real library.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;

/** The client tells how many chunks per tick it can take. */
public record ServerboundChunkBatchReceivedPacket(float desiredChunksPerTick) implements Packet<PacketListener> {
}
