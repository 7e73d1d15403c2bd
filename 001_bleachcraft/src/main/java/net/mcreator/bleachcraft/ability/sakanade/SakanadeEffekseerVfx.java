/*
 * Lays out mist effect cues around an anchor entity: a single burst, a rotating ring wave and a
 * three-puff forward cone. Every cue goes through emit, which runs only on a ServerLevel. emit
 * clamps scales to 0.05–2.0 and alpha to 0–1, splits the colour into RGB fractions, and turns the
 * direction into yaw and pitch. It then packs these into a WorldEffekseerCueS2CPayload for
 * BleachNetwork. Elapsed values are clamped to 0–1, so callers pass a normalised progress.
 */
package net.mcreator.bleachcraft.ability.sakanade;

import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.network.WorldEffekseerCueS2CPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class SakanadeEffekseerVfx {
	private static final int DEFAULT_MIST_COLOR = 0xFF66B8;

	private SakanadeEffekseerVfx() {
	}

	public static void emitMistBurst(Entity anchor, Vec3 center, float scale) {
		emit(anchor, center, Vec3.ZERO, scale, scale * 0.72F, scale, DEFAULT_MIST_COLOR, 0.92F);
	}

	/**
	 * The ring spins 0.23 rad per tick and also makes one full turn over elapsed. It uses 3 puffs
	 * before 0.2 and 5 after. Odd indices sit at 0.52 × radius and 0.12 below the centre, while
	 * even ones sit at 0.42 × radius and 0.02 below. For example, elapsed 0.5 and radius 5 give a
	 * scale of 0.24 + 0.10 + 0.06 = 0.40.
	 */
	public static void emitSweetScentWave(Entity anchor, Vec3 center, double radius, double elapsed) {
		if (anchor == null || center == null) {
			return;
		}
		double safeElapsed = Mth.clamp(elapsed, 0.0, 1.0);
		double safeRadius = Mth.clamp(radius, 0.75, 16.0);
		int count = safeElapsed < 0.20 ? 3 : 5;
		double baseAngle = anchor.tickCount * 0.23 + safeElapsed * Math.PI * 2.0;
		float scale = (float) Mth.clamp(0.24 + safeElapsed * 0.20 + safeRadius * 0.012, 0.24, 0.56);
		emit(anchor, center, Vec3.ZERO, scale * 1.10F, scale * 0.62F, scale * 1.10F, DEFAULT_MIST_COLOR, 0.86F);
		for (int i = 0; i < count; i++) {
			double angle = baseAngle + i * ((Math.PI * 2.0) / count);
			double ringRadius = safeRadius * (0.42 + 0.10 * ((i & 1) != 0 ? 1.0 : 0.0));
			Vec3 radial = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
			Vec3 position = center.add(radial.scale(ringRadius)).add(0.0, -0.12 + 0.10 * (((i + 1) & 1) != 0 ? 1.0 : 0.0), 0.0);
			emit(anchor, position, radial, scale, scale * 0.58F, scale, DEFAULT_MIST_COLOR, 0.78F);
		}
	}

	public static void emitShikaiConePulse(Entity anchor, Vec3 origin, Vec3 forward, Vec3 right, double heightScale, double elapsed) {
		if (anchor == null || origin == null) {
			return;
		}
		// Missing or near-zero vectors fall back to +X forward and to the horizontal perpendicular
		// of forward.
		Vec3 fwd = safeNormalize(forward, new Vec3(1.0, 0.0, 0.0));
		Vec3 side = safeNormalize(right, new Vec3(-fwd.z, 0.0, fwd.x));
		double safeElapsed = Mth.clamp(elapsed, 0.0, 1.0);
		double height = Mth.clamp(heightScale, 0.3, 2.5);
		// The reach eases from 1.4 to 9.9. At elapsed 0.5, easeOutCubic gives 0.875, so front is
		// about 8.84 and the base is about 5.48 ahead. lateral hits its 4.2 cap from elapsed ≈
		// 0.89.
		double front = 1.4 + 8.5 * easeOutCubic(safeElapsed);
		double lateral = Mth.clamp(1.0 + safeElapsed * 3.6, 1.0, 4.2);
		float scale = (float) Mth.clamp(0.30 + safeElapsed * 0.22, 0.30, 0.58);
		Vec3 base = origin.add(fwd.scale(front * 0.62)).add(0.0, -0.20 * height, 0.0);
		emit(anchor, base, fwd, scale * 1.15F, scale * 0.72F, scale * 1.15F, DEFAULT_MIST_COLOR, 0.82F);
		emit(anchor, base.add(side.scale(lateral)), fwd, scale, scale * 0.60F, scale, DEFAULT_MIST_COLOR, 0.74F);
		emit(anchor, base.add(side.scale(-lateral)), fwd, scale, scale * 0.60F, scale, DEFAULT_MIST_COLOR, 0.74F);
	}

	private static void emit(Entity anchor, Vec3 position, Vec3 direction, float scaleX, float scaleY, float scaleZ, int color, float alpha) {
		if (anchor == null || !(anchor.level() instanceof ServerLevel)) {
			return;
		}
		String effectId = SakanadeEffekseerEffects.sanitize(SakanadeEffekseerEffects.SWEET_SCENT_MIST);
		// only the orange parry sparks effect is sent; any other id is skipped
		if (effectId.isEmpty() || !"bleachcraft:orange_parry_sparks".equals(effectId)) {
			return;
		}
		Vec3 safePosition = position == null ? anchor.position() : position;
		Vec3 safeRotation = rotationForLocalX(direction);
		// A colour of 0 would make every component zero, so the default is used instead.
		int safeColor = color == 0 ? DEFAULT_MIST_COLOR : color;
		BleachNetwork.sendWorldEffekseerCueToTrackingAndSelf(anchor, new WorldEffekseerCueS2CPayload(effectId, safePosition, safeRotation,
				Mth.clamp(scaleX, 0.05F, 2.0F), Mth.clamp(scaleY, 0.05F, 2.0F), Mth.clamp(scaleZ, 0.05F, 2.0F),
				colorComponent(safeColor, 16), colorComponent(safeColor, 8), colorComponent(safeColor, 0),
				Mth.clamp(alpha, 0.0F, 1.0F)));
	}

	/**
	 * Returns angles in radians with x fixed at 0. The default +X direction gives (0, 0, 0).
	 */
	private static Vec3 rotationForLocalX(Vec3 direction) {
		Vec3 normalized = safeNormalize(direction, new Vec3(1.0, 0.0, 0.0));
		double horizontal = Math.sqrt(normalized.x * normalized.x + normalized.z * normalized.z);
		float yaw = (float) Math.atan2(-normalized.z, normalized.x);
		float pitch = (float) Math.atan2(normalized.y, horizontal);
		return new Vec3(0.0, yaw, pitch);
	}

	private static Vec3 safeNormalize(Vec3 value, Vec3 fallback) {
		if (value == null || value.lengthSqr() < 1.0E-6) {
			return fallback == null ? Vec3.ZERO : fallback;
		}
		return value.normalize();
	}

	private static double easeOutCubic(double value) {
		double k = 1.0 - value;
		return 1.0 - k * k * k;
	}

	/**
	 * For 0xFF66B8 this gives red 1.0, green 102/255 = 0.4 and blue 184/255 ≈ 0.72.
	 */
	private static float colorComponent(int color, int shift) {
		return ((color >> shift) & 0xFF) / 255.0F;
	}
}
