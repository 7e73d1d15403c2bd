/*
 * Builds world effect cues for Senbonzakura visuals: a scatter bloom just above an entity, impact
 * marks, and beams split into overlapping segments along a line. The public methods compute
 * position, rotation and per-axis scale, then pass everything to emitWithRotation. That method
 * requires a server level, filters the id, clamps each scale to the range 0.05 to 8, and hands one
 * payload with the fixed glow colour to BleachNetwork's tracking-and-self sender.
 */
package net.mcreator.bleachcraft.ability.senbonzakura;

import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.WorldEffekseerCueS2CPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class SenbonzakuraEffekseerVfx {
	/**
	 * Length of the beam effect at scale 1; dividing a segment's length by it gives that segment's
	 * X scale.
	 */
	private static final double BLOOM_LANCE_EFFECT_LENGTH = 18.5D;
	private static final double BLOOM_LANCE_SEGMENT_LENGTH = 8.0D;
	private static final double BLOOM_LANCE_SEGMENT_OVERLAP = 1.5D;

	private SenbonzakuraEffekseerVfx() {}

	public static void emitScatterBloom(Entity anchor, float scale) {
		if (anchor == null) {
			return;
		}
		emitWithRotation(anchor, SenbonzakuraEffekseerEffects.CUSTOM_SCATTER_BLOOM,
				anchor.position().add(0.0D, 0.06D, 0.0D), Vec3.ZERO, scale, scale, scale);
	}

	public static void emitBloomLanceBeam(Entity anchor, Vec3 start, Vec3 end, float scale) {
		emitBloomLanceBeam(anchor, start, end, scale,
				BLOOM_LANCE_SEGMENT_LENGTH, BLOOM_LANCE_SEGMENT_OVERLAP);
	}

	/**
	 * A null position stays null, and emitWithRotation then falls back to the anchor's position.
	 */
	public static void emitBloomLanceImpact(Entity anchor, Vec3 position, float scale) {
		emitWithRotation(anchor, SenbonzakuraEffekseerEffects.BLOOM_LANCE_IMPACT,
				position == null ? null : position.add(0.0D, 0.03D, 0.0D), Vec3.ZERO, scale, scale, scale);
	}

	private static void emitBloomLanceBeam(Entity anchor, Vec3 start, Vec3 end, float scale,
			double segmentLength, double segmentOverlap) {
		if (anchor == null || start == null || end == null) {
			return;
		}
		Vec3 axis = end.subtract(start);
		// A start and end closer than 0.001 blocks give no direction, so nothing is emitted.
		if (axis.lengthSqr() < 1.0E-6D) {
			return;
		}
		Vec3 direction = axis.normalize();
		double totalLength = Math.max(0.1D, axis.length());
		// These floors keep the step at 0.5 or more, so the loop always advances.
		double safeSegmentLength = Math.max(0.5D, segmentLength);
		double safeOverlap = Math.max(0.0D, segmentOverlap);
		double step = Math.max(0.5D, safeSegmentLength - safeOverlap);
		// Example: a 20-block beam steps 6.5 blocks (8 minus the 1.5 overlap) and emits at 0, 6.5,
		// 13 and 19.5 with lengths 8, 8, 8 and 2. Each segment is scaled along X by its length
		// divided by 18.5, about 0.43 for a full segment at scale 1.
		for (double traveled = 0.0D; traveled < totalLength; traveled += step) {
			double remaining = totalLength - traveled;
			double currentSegmentLength = Math.min(safeSegmentLength, remaining + safeOverlap);
			float lengthScale = (float) (scale * currentSegmentLength / BLOOM_LANCE_EFFECT_LENGTH);
			emitScaled(anchor, SenbonzakuraEffekseerEffects.BLOOM_LANCE_BEAM_SECONDARY,
					start.add(direction.scale(traveled)), direction, lengthScale, scale, scale);
		}
	}

	private static void emitScaled(Entity anchor, String effectId, Vec3 position, Vec3 direction,
			float scaleX, float scaleY, float scaleZ) {
		emitWithRotation(anchor, effectId, position, rotationForLocalX(direction), scaleX, scaleY, scaleZ);
	}

	private static void emitWithRotation(Entity anchor, String effectId, Vec3 position, Vec3 rotation,
			float scaleX, float scaleY, float scaleZ) {
		if (anchor == null || !(anchor.level() instanceof ServerLevel)) {
			return;
		}
		String sanitized = SenbonzakuraEffekseerEffects.sanitize(effectId);
		if (sanitized.isEmpty()) {
			return;
		}
		// Only the orange parry cue is forwarded to clients.
		if (!"bleachcraft:orange_parry_sparks".equals(sanitized)) {
			return;
		}
		Vec3 safePosition = position == null ? anchor.position() : position;
		Vec3 safeRotation = rotation == null ? Vec3.ZERO : rotation;
		BleachNetwork.sendWorldEffekseerCueToTrackingAndSelf(anchor, new WorldEffekseerCueS2CPayload(
				sanitized,
				safePosition,
				safeRotation,
				Mth.clamp(scaleX, 0.05F, 8.0F),
				Mth.clamp(scaleY, 0.05F, 8.0F),
				Mth.clamp(scaleZ, 0.05F, 8.0F),
				SenbonzakuraEffekseerEffects.LEAF_GLOW_RED,
				SenbonzakuraEffekseerEffects.LEAF_GLOW_GREEN,
				SenbonzakuraEffekseerEffects.LEAF_GLOW_BLUE,
				SenbonzakuraEffekseerEffects.LEAF_GLOW_ALPHA));
	}

	/**
	 * Returns radians as (0, yaw, pitch), pointing the effect's local X axis along the direction.
	 * For example, (0,0,1) gives yaw -π/2 and pitch 0, and a zero or null direction falls back to
	 * +X.
	 */
	private static Vec3 rotationForLocalX(Vec3 direction) {
		Vec3 normalized = safeNormalize(direction, new Vec3(1.0D, 0.0D, 0.0D));
		double horizontal = Math.sqrt(normalized.x * normalized.x + normalized.z * normalized.z);
		float yaw = (float) Math.atan2(-normalized.z, normalized.x);
		float pitch = (float) Math.atan2(normalized.y, horizontal);
		return new Vec3(0.0D, yaw, pitch);
	}

	private static Vec3 safeNormalize(Vec3 value, Vec3 fallback) {
		if (value == null || value.lengthSqr() < 1.0E-6D) {
			return fallback == null ? Vec3.ZERO : fallback;
		}
		return value.normalize();
	}
}
