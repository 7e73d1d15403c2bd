// Stand-in for the host (net.minecraft.network.protocol.game): the members the mods call; not the real library.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.Difficulty;

/** The client asks for another difficulty. */
public record ServerboundChangeDifficultyPacket(Difficulty difficulty) implements Packet<PacketListener> {
}
