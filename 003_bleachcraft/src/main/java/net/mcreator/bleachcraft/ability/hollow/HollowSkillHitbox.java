package net.mcreator.bleachcraft.ability.hollow;

import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Shared hitbox inflation and ray-intersection helpers for the Hollow skills: an inflated bounding box for single-box
 * bodies, per-part clipping for multipart bodies.
 */
public final class HollowSkillHitbox {
	/** Default box inflation for beam hits. */
	public static final double PAD = 0.6;

	private HollowSkillHitbox() {
	}

	/** Inflation for callers that must test the same volume with plain math instead of {@link AABB#clip}. */
	public static double padded(double radius) {
		// With the default pad, a radius of 0.5 gives a box inflated by 1.1.
		return radius + PAD;
	}

	public static Vec3 hit(LivingEntity target, Vec3 from, Vec3 to, double radius) {
		// Multipart bodies are clipped against their parts instead of the root box.
		if (CombatGeometry.multipart(target)) {
			// The part clip gets the bare radius with no PAD added, and yields null on a miss.
			return CombatGeometry.clip(target, from, to, radius).orElse(null);
		}
		AABB box = target.getBoundingBox().inflate(padded(radius));
		// A ray starting inside the inflated box hits at its start.
		if (box.contains(from)) {
			// Without this check, a ray starting inside the box could report a miss.
			return from;
		}
		return box.clip(from, to).orElse(null);
	}
}
