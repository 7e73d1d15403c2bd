// Stand-in for the host (net.minecraft.network.protocol.game): the members the mods call; not the real library.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

/** Stops a sound (by id; null for all) on a channel (null for all). */
public record ClientboundStopSoundPacket(Identifier name, SoundSource source) implements Packet<ClientGamePacketListener> {
}
