/*
 * Builds dash visual-effect cues on the server and sends each one to the players tracking the
 * entity and to the entity itself. emitDashStart sends a start cue at the body center plus a
 * trailing wake segment, and emitDashWake sends one shorter wake segment; both normalize the
 * direction first. sendCue resolves the effect id for the style, then works out position,
 * rotation, scale and alpha from the cue type and its two points. All methods are static and no
 * state is kept between calls.
 */
package net.mcreator.bleachcraft.ability.flashstep;

import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.WorldEffekseerCueS2CPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class FlashstepEffekseerVfx {
	public enum Style {
		SHUNPO,
		SONIDO,
		HIRENKYAKU
	}

	private enum CueType {
		START,
		WAKE_SEGMENT,
		TELEPORT_LINK
	}

	/**
	 * These durations only shape alpha: 0.74 + 6 × 0.02 gives 0.86 for the start cue, and 7 ticks
	 * give 0.88 for the wake.
	 */
	private static final int START_DURATION = 6;
	private static final int WAKE_DURATION = 7;

	private FlashstepEffekseerVfx() {}

	public static void emitDashStart(LivingEntity entity, Vec3 direction, Style style) {
		if (!isServerLiving(entity)) return;
		Vec3 dir = normalizeOrLook(entity, direction);
		Vec3 center = bodyCenter(entity);
		// For a START cue the target point only feeds the direction fallback, because positionFor
		// keeps the origin and scaleFor stretches only wake and link cues.
		sendCue(entity, style, CueType.START, center, dir, center.add(dir.scale(1.10D)), 1.0D, START_DURATION);
		// The wake runs 1.35 behind the center, so it is placed 0.675 behind. Since 1.35 × 0.55 is
		// below 1, its along scale stays at the base of 1.10.
		sendCue(entity, style, CueType.WAKE_SEGMENT, center, dir, center.subtract(dir.scale(1.35D)), 1.0D, WAKE_DURATION);
	}

	public static void emitDashWake(LivingEntity entity, Vec3 direction, Style style) {
		if (!isServerLiving(entity)) return;
		Vec3 dir = normalizeOrLook(entity, direction);
		Vec3 start = bodyCenter(entity).subtract(dir.scale(0.18D));
		Vec3 end = start.subtract(dir.scale(0.72D));
		sendCue(entity, style, CueType.WAKE_SEGMENT, start, dir, end, 0.72D, WAKE_DURATION);
	}

	private static void sendCue(LivingEntity entity, Style style, CueType cueType, Vec3 origin, Vec3 direction, Vec3 targetOrEnd, double strength, int durationTicks) {
		String effectId = FlashstepEffekseerEffects.sanitize(FlashstepEffekseerEffects.defaultFor(style == null ? Style.SHUNPO : style));
		if (effectId.isEmpty()) return;
		// Cues go out only when the resolved id equals this one effect id; any other id sends
		// nothing.
		if (!"bleachcraft:orange_parry_sparks".equals(effectId)) return;

		Vec3 safeOrigin = origin == null ? bodyCenter(entity) : origin;
		Vec3 safeTarget = targetOrEnd == null ? safeOrigin : targetOrEnd;
		Vec3 dir = direction == null || direction.lengthSqr() < 1.0E-6D ? safeTarget.subtract(safeOrigin) : direction;
		Vec3 pos = positionFor(cueType, safeOrigin, safeTarget);
		Vec3 rot = rotationForLocalX(dir);
		float[] scale = scaleFor(cueType, safeOrigin, safeTarget, strength);
		// Alpha grows 0.02 per tick of duration, from 0.74 at zero ticks to the 0.92 cap, which is
		// reached at 9 ticks.
		float alpha = Mth.clamp(0.74F + durationTicks * 0.02F, 0.74F, 0.92F);
		BleachNetwork.sendWorldEffekseerCueToTrackingAndSelf(
			entity,
			new WorldEffekseerCueS2CPayload(effectId, pos, rot, scale[0], scale[1], scale[2], 1.0F, 1.0F, 1.0F, alpha)
		);
	}

	private static Vec3 positionFor(CueType cueType, Vec3 origin, Vec3 targetOrEnd) {
		if (cueType == CueType.WAKE_SEGMENT || cueType == CueType.TELEPORT_LINK) {
			return origin.add(targetOrEnd).scale(0.5D);
		}
		return origin;
	}

	private static float[] scaleFor(CueType cueType, Vec3 origin, Vec3 targetOrEnd, double strengthValue) {
		double length = origin.distanceTo(targetOrEnd);
		float strength = (float) Mth.clamp(strengthValue, 0.35D, 1.80D);
		float base = (float) Mth.clamp(0.92D + strength * 0.18D, 0.90D, 1.35D);
		float along = base;
		if (cueType == CueType.WAKE_SEGMENT || cueType == CueType.TELEPORT_LINK) {
			// Wake and link cues stretch along their length only once length × 0.55 exceeds 1, at
			// about 1.82 blocks, and the result stays within 0.95–1.75.
			along = (float) Mth.clamp(base * Math.max(1.0D, length * 0.55D), 0.95D, 1.75D);
		}
		return new float[] { along, base, base };
	}

	private static Vec3 rotationForLocalX(Vec3 direction) {
		Vec3 dir = safeNormalize(direction, new Vec3(1.0D, 0.0D, 0.0D));
		double horizontal = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
		// Angles are in radians and the first component is left at zero; a direction of (0, 0, 1)
		// gives yaw −π/2 and pitch 0.
		float yaw = (float) Math.atan2(-dir.z, dir.x);
		float pitch = (float) Math.atan2(dir.y, horizontal);
		return new Vec3(0.0D, yaw, pitch);
	}

	private static Vec3 safeNormalize(Vec3 value, Vec3 fallback) {
		if (value == null || value.lengthSqr() < 1.0E-6D) return fallback == null ? Vec3.ZERO : fallback;
		return value.normalize();
	}

	private static Vec3 normalizeOrLook(LivingEntity entity, Vec3 direction) {
		if (direction != null && direction.lengthSqr() > 1.0E-6D) return direction.normalize();
		Vec3 look = entity.getLookAngle();
		if (look.lengthSqr() > 1.0E-6D) return look.normalize();
		return new Vec3(0.0D, 0.0D, 1.0D);
	}

	private static Vec3 bodyCenter(LivingEntity entity) {
		return entity.position().add(0.0D, entity.getBbHeight() * 0.55D, 0.0D);
	}

	private static boolean isServerLiving(LivingEntity entity) {
		return entity != null && entity.level() instanceof ServerLevel;
	}
}
