/*
 * Server-side teleport-behind technique with a short wind-up. tryUse finds a target in a hard-aim
 * cone, spends REI_COST, records the cast game time in persistent data and schedules tasks for the
 * following ticks. Every scheduled task compares that stored time with the one it captured, so
 * fizzle, clearRuntimeState or a newer cast silently cancels older tasks. At TELEPORT_TICK,
 * teleport re-checks the target, searches for a free spot behind it that the target can see, and
 * moves the caster there. Clients get payload phase 0 for the wind-up, 1 for leaving, 2 for
 * arriving, or a broken cue.
 */
package net.mcreator.bleachcraft.ability.kendo;

import java.util.Set;

import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistMode;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistProfile;
import net.mcreator.bleachcraft.network.KendoKaeshiPayload;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class KendoKaeshi {
	private static final double REI_COST = 12.0D;
	static final double RANGE = 12.0D;
	static final double CONE_DEGREES = 12.0D;
	/**
	 * Larger than RANGE, so a target that moves a few blocks away during the wind-up can still be
	 * reached.
	 */
	static final double LOSE_RANGE = 18.0D;
	/**
	 * Wind-up length in ticks. It is also sent as the wind-up cue duration and bounds the window
	 * that isWindingUp reports.
	 */
	static final int TELEPORT_TICK = 6;
	static final double BEHIND_GAP = 0.6D;
	/**
	 * Yaw offsets in degrees, tried in this order: straight behind first, then alternately
	 * widening to each side up to the flanks.
	 */
	static final double[] AROUND = new double[] {0, 30, -30, 60, -60, 90, -90};
	private static final TargetAssistProfile LOOK = new TargetAssistProfile(TargetAssistMode.HARD_AIM, KendoKaeshi.RANGE,
			KendoKaeshi.CONE_DEGREES, true, false, 0, 1.0, KendoKaeshi.BEHIND_GAP, 1.25, 1.35);
	/**
	 * Holds the game time of the pending cast; scheduled tasks only act while this value is
	 * unchanged.
	 */
	private static final String NBT_CAST = "bc_kendo_kaeshi_cast";

	private KendoKaeshi() {
	}

	/**
	 * Returns false with no cost on the client, during a wind-up or without a target; rei is spent
	 * only after a target is found, so a miss costs nothing.
	 */
	public static boolean tryUse(LivingEntity player) {
		if (player == null || !(player.level() instanceof ServerLevel level))
			return false;
		if (isWindingUp(player))
			return false;
		LivingEntity target = KendoCaster.lookTarget(player, LOOK, KendoKaeshi.RANGE);
		if (target == null) {
			KendoCaster.notify(player, "Kaeshi needs a target in sight.");
			return false;
		}
		if (!KendoCaster.spendRei(player, KendoKaeshi.REI_COST))
			return false;
		long cast = level.getGameTime();
		player.getPersistentData().putLong(KendoKaeshi.NBT_CAST, cast);
		Vec3 toward = KendoHarai.flatToward(player.position(), target.position(), player.getLookAngle());
		KendoKaeshi.cue(player, KendoKaeshiPayload.of(player.getId(), 0, player.position(),
				toward, KendoKaeshi.TELEPORT_TICK));
		KendoKaeshi.playSound(player, BleachSounds.KENDO_KAESHI_WINDUP, player.position());
		// Ticks 1 to 5 fizzle the cast if the caster gets controlled; fizzle removes the key, so
		// the tick-6 teleport then fails stillCasting.
		for (int tick = 1; tick < KendoKaeshi.TELEPORT_TICK; tick++) {
			KendoScheduler.runLater(level, tick, () -> {
				if (stillCasting(player, level, cast) && controlled(player))
					fizzle(player, null);
			});
		}
		KendoScheduler.runLater(level, KendoKaeshi.TELEPORT_TICK, () -> {
			if (stillCasting(player, level, cast))
				KendoKaeshi.teleport(player, level, target);
		});
		return true;
	}

	/**
	 * A missing key reads as Long.MIN_VALUE, meaning no cast. A cast at time 100 reports winding
	 * up for game times 100 to 106 inclusive.
	 */
	public static boolean isWindingUp(LivingEntity player) {
		long cast = player.getPersistentData().getLong(KendoKaeshi.NBT_CAST).orElse(Long.MIN_VALUE);
		return cast != Long.MIN_VALUE && player.level().getGameTime() <= cast + KendoKaeshi.TELEPORT_TICK;
	}

	/**
	 * Removing the key cancels any pending tasks without sending a broken cue.
	 */
	public static void clearRuntimeState(LivingEntity player) {
		if (player != null)
			player.getPersistentData().remove(KendoKaeshi.NBT_CAST);
	}

	/**
	 * Uses the yaw convention where forward is (-sin, cos). For lookYaw 0 and around 0 the angle
	 * is 180°, giving the offset (0, 0, -distance): directly behind an entity facing +z.
	 */
	static Vec3 behind(Vec3 feet, float lookYaw, double around, double distance) {
		double yaw = Math.toRadians(lookYaw + 180.0D + around);
		return feet.add(-Math.sin(yaw) * distance, 0.0D, Math.cos(yaw) * distance);
	}

	/**
	 * Returns {yaw, pitch} in degrees under the same convention; a target above the eye gives a
	 * negative pitch.
	 */
	static float[] facing(Vec3 eye, Vec3 at) {
		Vec3 d = at.subtract(eye);
		double flat = Math.hypot(d.x, d.z);
		return new float[]{(float) Math.toDegrees(Math.atan2(-d.x, d.z)), (float) -Math.toDegrees(Math.atan2(d.y, flat))};
	}

	// Tries spots around the target's back, stepping up a little, until one is free and visible from the target's eyes.
	private static Vec3 findBehind(ServerLevel level, LivingEntity player, LivingEntity target) {
		// Half of each hitbox width plus the gap. For two entities 0.6 wide: 0.3 + 0.3 + 0.6 =
		// 1.2.
		double distance = target.getBbWidth() * 0.5D + player.getBbWidth() * 0.5D + KendoKaeshi.BEHIND_GAP;
		Vec3 eyeOfTarget = target.getEyePosition();
		for (double around : KendoKaeshi.AROUND) {
			// Uses the target's head yaw, so "behind" follows where the target looks.
			Vec3 spot = behind(target.position(), target.getYHeadRot(), around, distance);
			// All three lifts are tried for one angle before moving to the next, which lets the
			// caster land on steps or slabs.
			for (double up : new double[] {0.0D, 0.5D, 1.0D}) {
				Vec3 at = spot.add(0.0D, up, 0.0D);
				if (!canOccupy(level, player, at))
					continue;
				// The ray runs from the target's eyes to the caster's eye height at the candidate
				// spot, so spots behind a wall are rejected.
				if (clear(level, player, eyeOfTarget, at.add(0.0D, player.getEyeHeight(), 0.0D)))
					return at;
			}
		}
		return null;
	}

	private static boolean canOccupy(ServerLevel level, LivingEntity player, Vec3 spot) {
		// Shifts the caster's current box by the offset to the spot, then requires it to be inside
		// the world border and free of collisions.
		AABB box = player.getBoundingBox().move(spot.subtract(player.position()));
		return level.getWorldBorder().isWithinBounds(box) && level.noCollision(player, box);
	}

	private static boolean clear(ServerLevel level, LivingEntity player, Vec3 from, Vec3 to) {
		// Only block colliders stop the ray and fluids are ignored; a MISS means the line is open.
		return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).getType() == HitResult.Type.MISS;
	}

	private static void teleport(LivingEntity player, ServerLevel level, LivingEntity target) {
		// The key is cleared first, so every path below ends the cast whether or not the teleport
		// happens.
		player.getPersistentData().remove(KendoKaeshi.NBT_CAST);
		if (controlled(player)) {
			fizzle(player, null);
			return;
		}
		if (!target.isAlive() || target.isRemoved() || target.level() != level || target.distanceTo(player) > KendoKaeshi.LOSE_RANGE) {
			fizzle(player, "Kaeshi lost its target.");
			return;
		}
		Vec3 spot = findBehind(level, player, target);
		if (spot == null) {
			fizzle(player, "No room behind them.");
			return;
		}
		Vec3 from = player.position();
		// Aims from the new eye position at 60% of the target's height.
		float[] look = KendoKaeshi.facing(spot.add(0.0D, player.getEyeHeight(), 0.0D),
				target.position().add(0.0D, target.getBbHeight() * 0.6D, 0.0D));
		KendoKaeshi.cue(player, KendoKaeshiPayload.of(player.getId(), 1, from,
				player.getLookAngle(), 0));
		KendoKaeshi.playSound(player, BleachSounds.KENDO_KAESHI_VANISH, from);
		// An empty relative set makes the coordinates and rotation absolute.
		player.teleportTo(level, spot.x, spot.y, spot.z, Set.of(), look[0], look[1], false);
		if (player instanceof KendoCaster.Npc npc && !(player instanceof ServerPlayer))
			npc.holdKendoFacing(look[0], 0);
		// Zeroing velocity and fall distance keeps earlier momentum or fall damage from carrying
		// through the jump; hurtMarked pushes the new velocity to the client.
		player.setDeltaMovement(Vec3.ZERO);
		player.resetFallDistance();
		player.hurtMarked = true;
		Vec3 toward = KendoHarai.flatToward(spot, target.position(), player.getLookAngle());
		KendoKaeshi.cue(player, KendoKaeshiPayload.of(player.getId(), 2, spot, toward, 0));
		KendoKaeshi.playSound(player, BleachSounds.KENDO_KAESHI_ARRIVE, spot);
	}

	/**
	 * A null reason still sends the broken cue but shows the caster no message.
	 */
	private static void fizzle(LivingEntity player, String why) {
		player.getPersistentData().remove(KendoKaeshi.NBT_CAST);
		KendoKaeshi.cue(player, KendoKaeshiPayload.broken(player.getId()));
		if (why != null)
			KendoCaster.notify(player, why);
	}

	private static boolean controlled(LivingEntity player) {
		return CombatControlService.isHardCc(player) || CombatControlService.isControlled(player, CombatControlType.STAGGER)
				|| CombatControlService.isControlled(player, CombatControlType.HITSTUN);
	}

	private static boolean stillCasting(LivingEntity player, ServerLevel level, long cast) {
		return KendoCaster.canContinue(player, level)
				&& player.getPersistentData().getLong(KendoKaeshi.NBT_CAST).orElse(Long.MIN_VALUE) == cast;
	}

	private static void cue(LivingEntity player, CustomPacketPayload payload) {
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload);
	}

	private static void playSound(LivingEntity player, DeferredHolder<SoundEvent, SoundEvent> sound, Vec3 at) {
		if (!(player.level() instanceof ServerLevel level) || !sound.isBound())
			return;
		// Passing a null player makes the sound audible to everyone nearby, the caster included;
		// it plays one block above the given point.
		level.playSound(null, at.x, at.y + 1.0D, at.z, sound.get(), SoundSource.PLAYERS, 1f, 1f);
	}
}
