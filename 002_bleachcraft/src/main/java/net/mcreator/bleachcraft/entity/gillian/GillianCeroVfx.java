/*
 * Sends the server side of the cero effect. Charging plays the cero sound on the owner and sends a
 * CHARGE payload, firing sends a FIRE payload with the beam length, and cancelling stops the sound
 * and sends a CANCEL payload. Every send reaches players tracking the owner plus the owner itself,
 * and each payload carries the owner's id and the current game time.
 */
package net.mcreator.bleachcraft.entity.gillian;

import net.mcreator.bleachcraft.network.GillianCeroPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class GillianCeroVfx {
	/**
	 * Together with ACTIVE_TICKS and FADE_TICKS, this drives the planner's cero phase timing.
	 */
	public static final int CHARGE_TICKS=36;
	public static final int ACTIVE_TICKS=30;
	public static final int FADE_TICKS=12;
	public static final float BEAM_RADIUS=11.0F;
	public static final float SOUND_PITCH=0.86F;
	/**
	 * This works out to about 1.33.
	 */
	public static final float SOUND_VOLUME=80.0F/60.0F;
	private GillianCeroVfx(){}

	public static void charge(ServerLevel level,Entity owner,Vec3 mouth,Vec3 beam){
		if(level==null||owner==null) return;
		// A fresh random seed is passed for each play of the sound.
		level.getChunkSource().sendToTrackingPlayersAndSelf(owner,new ClientboundSoundEntityPacket(BleachSounds.CERO_BASIC,source(owner),owner,SOUND_VOLUME,SOUND_PITCH,level.getRandom().nextLong()));
		send(level,owner,GillianCeroPayload.Phase.CHARGE,mouth,beam,0.0F);
	}

	public static void fire(ServerLevel level,Entity owner,Vec3 mouth,Vec3 beam,double duration){
		if(level!=null&&owner!=null) send(level,owner,GillianCeroPayload.Phase.FIRE,mouth,beam,(float)duration);
	}

	public static void cancel(ServerLevel level,Entity owner){
		if(level==null||owner==null) return;
		// Stops the cero sound for everyone tracking this entity.
		level.getChunkSource().sendToTrackingPlayersAndSelf(owner,new ClientboundStopSoundPacket(BleachSounds.CERO_BASIC.getId(),source(owner)));
		send(level,owner,GillianCeroPayload.Phase.CANCEL,owner.position(),Vec3.ZERO,0.0F);
	}

	private static SoundSource source(Entity owner){
		// Players cast under PLAYERS; every other caster under HOSTILE.
		return owner instanceof ServerPlayer?SoundSource.PLAYERS:SoundSource.HOSTILE;
	}

	private static void send(ServerLevel level,Entity owner,GillianCeroPayload.Phase phase,Vec3 mouth,Vec3 beam,float length){
		// The length is sent as a float, so fire narrows its double duration to float before
		// calling here.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(owner,new GillianCeroPayload(owner.getId(),phase,level.getGameTime(),mouth,beam,length));
	}
}
