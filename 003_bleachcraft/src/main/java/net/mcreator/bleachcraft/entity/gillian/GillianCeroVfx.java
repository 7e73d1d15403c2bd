/*
 * Sends the phases of Gillian's cero beam to every player tracking the mob. charge plays the cero
 * sound and sends a CHARGE payload, fire sends a FIRE payload with the beam range, and cancel
 * stops that sound and sends a CANCEL payload. Each payload goes through send, which stamps it
 * with the mob's entity id and the current game time. Each public method does nothing when the
 * level or the mob is null.
 */
package net.mcreator.bleachcraft.entity.gillian;

import net.mcreator.bleachcraft.network.GillianCeroPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side sequencer for Gillian's cero beam effect.
 *
 * Sends a custom payload to tracking players that carries the beam source,
 * direction and the charge, fire or cancel phase.
 */
public final class GillianCeroVfx {
	public static final int CHARGE_TICKS = 36;
	public static final int ACTIVE_TICKS = 30;
	public static final int FADE_TICKS = 12;
	public static final float BEAM_RADIUS = 11.0F;
	public static final float SOUND_PITCH = 0.86F;
	public static final float SOUND_VOLUME = 1.3333334F;

	public static void charge(ServerLevel level, Mob gillian, Vec3 muzzle,
			Vec3 direction) {
		if (level == null || gillian == null) return;
		// The volume 4.0F / 3.0F is the same float as SOUND_VOLUME (1.3333334F), the pitch matches
		// SOUND_PITCH, and the random long is the sound seed carried in the packet.
		level.getChunkSource().sendToTrackingPlayers(gillian,
				new ClientboundSoundEntityPacket(BleachSounds.CERO_BASIC,
						SoundSource.HOSTILE, gillian, 4.0F / 3.0F, 0.86F,
						level.getRandom().nextLong()));
		send(level, gillian, GillianCeroPayload.Phase.CHARGE, muzzle, direction, 0.0F);
	}

	public static void fire(ServerLevel level, Mob gillian, Vec3 muzzle,
			Vec3 direction, double range) {
		if (level == null || gillian == null) return;
		// The double range is narrowed to float for the payload; charge and cancel send 0.
		send(level, gillian, GillianCeroPayload.Phase.FIRE, muzzle, direction,
				(float) range);
	}

	public static void cancel(ServerLevel level, Mob gillian) {
		if (level == null || gillian == null) return;
		level.getChunkSource().sendToTrackingPlayers(gillian,
				new ClientboundStopSoundPacket(BleachSounds.CERO_BASIC.getId(),
						SoundSource.HOSTILE));
		// Cancel has no muzzle or aim, so the mob's current position and Vec3.ZERO fill those
		// slots.
		send(level, gillian, GillianCeroPayload.Phase.CANCEL, gillian.position(),
				Vec3.ZERO, 0.0F);
	}

	private static void send(ServerLevel level, Mob gillian,
			GillianCeroPayload.Phase phase, Vec3 muzzle, Vec3 direction,
			float range) {
		PacketDistributor.sendToPlayersTrackingEntity(gillian,
				new GillianCeroPayload(gillian.getId(), phase,
						level.getGameTime(), muzzle, direction, range));
	}

	/**
	 * Only static methods are used, so the class is never instantiated.
	 */
	private GillianCeroVfx() {}
}
