/*
 * A cast runs as charge, then fire or cancel. Each payload carries the mob's entity id and the
 * level's game time, so clients can time phases from one shared tick. The sound started in charge
 * is only stopped through cancel.
 */
package net.mcreator.bleachcraft.entity.gillian;

import net.mcreator.bleachcraft.network.GillianCeroPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server side of Gillian's Cero effect: sends the cast sound and charge/fire/cancel payloads to tracking players. */
public final class GillianCeroVfx {
	/**
	 * Phase lengths in ticks; GillianCombatPlanner adds them up, with 36 + 30 + max(12, 16) giving
	 * an 82-tick cast.
	 */
	public static final int CHARGE_TICKS = 36;
	public static final int ACTIVE_TICKS = 30;
	public static final int FADE_TICKS = 12;
	public static final float BEAM_RADIUS = 11.0F;
	public static final float SOUND_PITCH = 0.86F;
	public static final float SOUND_VOLUME = 4.0F;

	private GillianCeroVfx() {
	}

	public static void charge(ServerLevel level, Mob gillian, Vec3 mouth, Vec3 direction) {
		// A null level or mob silently drops the call, so no sound or payload goes out.
		if (level == null || gillian == null)
			return;
		// The random long is the packet's sound seed, picked once on the server so every tracking
		// client gets the same value.
		level.getChunkSource().sendToTrackingPlayers(gillian,
				new ClientboundSoundEntityPacket(BleachSounds.CERO_BASIC, SoundSource.HOSTILE, gillian, SOUND_VOLUME, SOUND_PITCH, level.getRandom().nextLong()));
		send(level, gillian, GillianCeroPayload.Phase.CHARGE, mouth, direction, 0.0F);
	}

	public static void fire(ServerLevel level, Mob gillian, Vec3 mouth, Vec3 direction, double length) {
		if (level == null || gillian == null)
			return;
		// The beam length is narrowed from double to float for the payload.
		send(level, gillian, GillianCeroPayload.Phase.FIRE, mouth, direction, (float) length);
	}

	public static void cancel(ServerLevel level, Mob gillian) {
		if (level == null || gillian == null)
			return;
		// Stops the cast sound by its id and the HOSTILE source, the same pair charge used to play
		// it.
		level.getChunkSource().sendToTrackingPlayers(gillian, new ClientboundStopSoundPacket(BleachSounds.CERO_BASIC.getId(), SoundSource.HOSTILE));
		// No beam exists, so the mob's feet position and a zero direction fill the payload's mouth
		// and direction.
		send(level, gillian, GillianCeroPayload.Phase.CANCEL, gillian.position(), Vec3.ZERO, 0.0F);
	}

	private static void send(ServerLevel level, Mob gillian, GillianCeroPayload.Phase phase, Vec3 mouth, Vec3 direction, float length) {
		PacketDistributor.sendToPlayersTrackingEntity(gillian, new GillianCeroPayload(gillian.getId(), phase, level.getGameTime(), mouth, direction, length));
	}
}
