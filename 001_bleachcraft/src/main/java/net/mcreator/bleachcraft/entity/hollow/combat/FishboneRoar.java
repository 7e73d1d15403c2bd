/*
 * Holds the timing, reach and push tuning for a roar attack and computes its growing shockwave.
 * distance turns an attack age in ticks into how far the wave front has travelled. aim picks a
 * pitched direction toward a target. contact sweeps the front between two ages to find where it
 * first touches a hit box. MeleePressure takes its default pressure settings from these constants.
 */
package net.mcreator.bleachcraft.entity.hollow.combat;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FishboneRoar {

	public static final int DURATION = 52;
	public static final int LOCK = 10;
	public static final int FIRST = 18;
	public static final int LAST = 26;
	public static final int ARMOR_END = 35;
	public static final int STUN = 6;
	public static final int PRESSURE_EXPIRY = 80;
	public static final double MIN_PRESSURE = 0.4;
	public static final double PRESSURE_STEP = 0.2;
	public static final int PRESSURE_CHOICES = 3;
	public static final int MIN_PRESSURE_HITS = 2;
	public static final int DAMAGE_RESERVE_HITS = 4;
	public static final float DAMAGE = 3.0F;

	public static final double RANGE = 6.0;
	public static final double PUSH = 2.8;
	public static final double LIFT = 0.28;
	public static final double BLOCK_PUSH = 0.35;
	public static final double MAX_AIM_PITCH = Math.toRadians(45.0);
	public static final int PULSE_LIFETIME = 18;
	public static final double PULSE_SPEED = RANGE / 8.0;
	public static final double PULSE_ACCELERATION = 0.06;
	public static final float PULSE_RADIUS = 8.0F;
	public static final float PULSE_FADE_START = 2.0F;
	public static final int[] PULSES = {18, 20, 22, 24, 26, 28, 30, 32};

	private FishboneRoar() {
	}

	public static double distance(double age) {
		// Between FIRST and LAST the front grows linearly from 0 to RANGE; for example, age 22
		// gives 6 * 4/8 = 3 blocks, and earlier or later ages clamp to 0 or 6.
		return RANGE * Math.clamp((age - FIRST) / (LAST - FIRST), 0.0, 1.0);
	}

	public static double radius(double distance) {
		return 0.35 + distance;
	}

	public static Vec3 aim(Vec3 root, Vec3 mouth, Vec3 targetTorso, Vec3 forward) {
		Vec3 toTarget = targetTorso.subtract(root);
		Vec3 horizontal = new Vec3(toTarget.x, 0.0, toTarget.z);
		// When the target is straight above or below the root, fall back to forward's heading and
		// then to +Z, so normalize never works on a zero vector.
		if (horizontal.lengthSqr() < 1.0e-8)
			horizontal = new Vec3(forward.x, 0.0, forward.z);
		if (horizontal.lengthSqr() < 1.0e-8)
			horizontal = new Vec3(0.0, 0.0, 1.0);
		horizontal = horizontal.normalize();

		Vec3 fromMouth = targetTorso.subtract(mouth);
		// Pitch is measured from the mouth and clamped to ±45°, and scaling the unit horizontal by
		// cos keeps the result a unit vector.
		double pitch = Math.clamp(Math.atan2(fromMouth.y, fromMouth.horizontalDistance()), -MAX_AIM_PITCH, MAX_AIM_PITCH);
		return horizontal.scale(Math.cos(pitch)).add(0.0, Math.sin(pitch), 0.0);
	}

	public static Vec3 contact(Vec3 origin, Vec3 direction, double before, double age, AABB box) {
		// Only an age step that overlaps the FIRST..LAST window can hit.
		if (age < FIRST || before > LAST)
			return null;
		double start = distance(before);
		double end = distance(age);
		// The front is sampled about every 0.1 block so a fast step cannot jump past a thin box,
		// with at least one step even when start equals end.
		int samples = Math.max(1, (int) Math.ceil((end - start) / 0.1));
		for (int i = 0; i <= samples; i++) {
			double along = start + (end - start) * i / samples;
			Vec3 center = origin.add(direction.scale(along));
			Vec3 point = SweptContact.closest(center, box);
			Vec3 delta = point.subtract(origin);
			double axial = delta.dot(direction);
			if (axial < -0.05 || axial > RANGE + 0.05)
				continue;
			// The nearest box point must sit within 0.15 block of the sampled front along the axis
			// before the lateral radius test.
			if (Math.abs(axial - along) > 0.15)
				continue;
			if (delta.subtract(direction.scale(axial)).lengthSqr() <= Math.pow(radius(along), 2.0))
				return point;
		}
		return null;
	}
}
