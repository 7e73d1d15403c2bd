package net.mcreator.bleachcraft.client.heilig;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Pure client-side geometry for the orb summon, orbit and flight arc. No entity
 * dependencies, so the math is testable in isolation.
 *
 * <p>The flight is a free point-to-point arc; only the summon interpolates from
 * the caster's hand anchor to its orbit slot. Yaw follows the Minecraft
 * convention: {@code forward = (-sin yaw, 0, cos yaw)},
 * {@code right = (-cos yaw, 0, -sin yaw)}. The orb model faces {@code +Z}.
 */
public final class HeiligGeschossOrbPath {
	/** Number of orb slots. */
	public static final int ORBS = 4;
	/** Horizontal orbit radius around the caster, in blocks. */
	public static final double ORBIT_RADIUS = 1.20;
	/** Height of the orbit ring above the caster's feet, in blocks. */
	public static final double ORBIT_HEIGHT = 1.30;
	/** Angular speed of the orbit: rad/tick and rad/second. */
	public static final double RAD_PER_TICK = 0.08;
	/**
	 * 0.08 rad/tick at 20 ticks per second gives 1.6 rad/s, about one full orbit every 3.9
	 * seconds.
	 */
	public static final double RAD_PER_SECOND = RAD_PER_TICK * HeiligGeschossTimeline.TICKS_PER_SECOND;
	/** Tiny vertical bob so the ring reads as alive rather than a painted circle. */
	public static final double BOB_AMPLITUDE = 0.06;
	public static final double BOB_HZ = 0.7;

	/** Height of the arc the orb rises through while it is summoned. */
	public static final double SUMMON_LIFT = 0.35;

	/** Speed, in blocks per second, at which the trail has its authored length. */
	public static final double TRAIL_REFERENCE_SPEED = 14.0;
	public static final double TRAIL_MIN = 0.5;
	public static final double TRAIL_MAX = 2.2;

	/** Blockbench model pixels to blocks, for the hand anchors below. */
	static final double RIG_BLOCKS_PER_PX = 0.05859375;
	/** The caster hand anchors each slot's summon starts from, in Blockbench model pixels. */
	static final double[][] HAND_BB_PX = {
			{-0.9051, 16.0923, -7.9616},
			{6.2818, 17.5924, -8.9945},
			{10.2526, 24.2452, -6.2415},
			{11.0374, 30.0506, 1.2609},
	};

	private HeiligGeschossOrbPath() {
	}

	/** Arc duration for a given distance to the target, in seconds, clamped to [0.25, 0.95]. */
	public static double flightSeconds(double distance) {
		// Example: 10 blocks gives 0.22 + 10/34, about 0.51 s; anything past about 24.8 blocks
		// hits the 0.95 s cap. Negative distance counts as zero.
		return Math.clamp(0.22 + Math.max(0, distance) / 34.0, 0.25, 0.95);
	}

	/** Apex rises with distance so long arcs do not flatten out, clamped to [1.0, 5.5] blocks. */
	public static double apex(double distance) {
		// Example: 10 blocks gives 0.9 + 2.2 = 3.1 blocks; distances under about 0.45 blocks hit
		// the 1.0 floor, over about 20.9 the 5.5 cap.
		return Math.clamp(0.9 + 0.22 * Math.max(0, distance), 1.0, 5.5);
	}

	/**
	 * Horizontal forward unit vector for a yaw, in the Minecraft convention:
	 * {@code forward = (-sin yaw, 0, cos yaw)}. Yaw 0 gives {@code (0, 0, 1)};
	 * yaw -90 gives {@code (1, 0, 0)}.
	 */
	static Vec3 forward(float yawDegrees) {
		double yaw = Math.toRadians(yawDegrees);
		return new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
	}

	/** Horizontal right unit vector for a yaw: {@code right = (-cos yaw, 0, -sin yaw)},
	 *  perpendicular to {@link #forward} and to world up. */
	static Vec3 right(float yawDegrees) {
		double yaw = Math.toRadians(yawDegrees);
		return new Vec3(-Math.cos(yaw), 0.0, -Math.sin(yaw));
	}

	/**
	 * Orbit angle of slot {@code slot} at {@code seconds}, in radians: slots a
	 * quarter-turn apart, turning at {@link #RAD_PER_SECOND}. Pure in {@code seconds}.
	 */
	public static double azimuth(int slot, double seconds) {
		// floorMod keeps negative slots inside 0..3. The base of pi/4 puts slot 0 halfway between
		// forward and right at time zero.
		return Math.PI / 4.0 + Math.floorMod(slot, ORBS) * (Math.PI / 2.0)
				+ RAD_PER_SECOND * seconds;
	}

	/**
	 * Orbit position offset for a slot, relative to the caster's feet: a ring at
	 * {@link #ORBIT_RADIUS} horizontally and {@link #ORBIT_HEIGHT} above, rotated by
	 * the summon yaw, with a small sine bob. Pure in {@code seconds}.
	 */
	public static Vec3 orbitOffset(int slot, double seconds, float summonYawDegrees) {
		double az = azimuth(slot, seconds);
		// Each slot's bob is a quarter cycle behind the previous one, so the four orbs never rise
		// together.
		double bob = BOB_AMPLITUDE * Math.sin(2.0 * Math.PI * BOB_HZ * seconds + Math.floorMod(slot, ORBS) * Math.PI / 2.0);
		// Place the ring in the caster's right/forward basis at the summon yaw.
		Vec3 f = forward(summonYawDegrees);
		Vec3 r = right(summonYawDegrees);
		// sin(az) on right and cos(az) on forward: azimuth 0 is straight ahead and positive
		// azimuth turns toward the right.
		return r.scale(ORBIT_RADIUS * Math.sin(az))
				.add(f.scale(ORBIT_RADIUS * Math.cos(az)))
				.add(0, ORBIT_HEIGHT + bob, 0);
	}

	/**
	 * Where a slot's orb leaves the caster's hand, relative to the caster's feet:
	 * the matching {@link #HAND_BB_PX} anchor scaled to blocks and laid along the
	 * caster's right, up and backward axes at the summon yaw.
	 */
	public static Vec3 handOffset(int slot, float summonYawDegrees) {
		// A slot outside 0..3 wraps instead of indexing past the four anchors.
		double[] px = HAND_BB_PX[Math.floorMod(slot, ORBS)];
		// Same basis as orbitOffset.
		Vec3 f = forward(summonYawDegrees);
		Vec3 r = right(summonYawDegrees);
		// The anchor's third coordinate is negated, so positive model Z points behind the caster.
		return r.scale(px[0] * RIG_BLOCKS_PER_PX)
				.add(0, px[1] * RIG_BLOCKS_PER_PX, 0)
				.add(f.scale(-px[2] * RIG_BLOCKS_PER_PX));
	}

	/**
	 * Position of an orb travelling from its hand anchor to its orbit slot, eased
	 * with a rising arc. Both are world positions; {@code u} in [0,1] is the travel
	 * progress. At {@code u=1} this returns exactly {@code slot}.
	 */
	public static Vec3 summonTravel(Vec3 hand, Vec3 slot, double u) {
		// Clamped so an overshooting or negative u cannot leave the hand-to-slot segment.
		double t = Math.clamp(u, 0.0, 1.0);
		// Cubic ease-out: leaves the hand fast and settles onto the ring.
		double e = 1.0 - Math.pow(1.0 - t, 3.0);
		// Lift the orb along a half-sine through the travel.
		Vec3 pos = hand.lerp(slot, e);
		// sin(pi*t) is zero at both ends, so the lift never moves the start or end point, only the
		// middle.
		return pos.add(0, SUMMON_LIFT * Math.sin(t * Math.PI), 0);
	}

	/**
	 * The horizontal unit axis perpendicular to {@code start -> end}, used as the
	 * arc's side bulge axis. A vertical or near-vertical shot yields
	 * {@link Vec3#ZERO}, so the arc has no side bulge.
	 */
	static Vec3 sideAxis(Vec3 start, Vec3 end)
	{
		Vec3 dir = end.subtract(start);
		double horizontal = Math.sqrt(dir.x * dir.x + dir.z * dir.z);
		// Rotates the horizontal direction 90 degrees about world up; the threshold keeps the
		// division away from a near-zero length.
		return horizontal < 1.0E-6 ? Vec3.ZERO : new Vec3(-dir.z / horizontal, 0, dir.x / horizontal);
	}

	/**
	 * Point on an orb's arc from {@code start} to {@code end}, with an upward apex
	 * bump and a lateral {@code side} bulge.
	 *
	 * <p>{@code s} in [0,1] is the flight progress; {@code apex} is the arc's height in
	 * blocks; {@code side} is the signed lateral bulge in blocks.
	 */
	public static Vec3 arcPoint(Vec3 start, Vec3 end, double s, double apex, double side) {
		double p = Math.clamp(s, 0.0, 1.0);
		// Parabola that is 0 at both ends and 1 at p = 0.5, so apex and side are the peak offsets
		// at mid-flight.
		double bump = 4.0 * p * (1.0 - p);
		return start.add(end.subtract(start).scale(p))
				.add(0, apex * bump, 0)
				.add(sideAxis(start, end).scale(side * bump));
	}

	/**
	 * Velocity along the same path as {@link #arcPoint}, in blocks per second, for
	 * a flight lasting {@code seconds}.
	 */
	public static Vec3 arcVelocity(Vec3 start, Vec3 end, double s, double apex, double side, double seconds) {
		double p = Math.clamp(s, 0.0, 1.0);
		// Derivative of the bump 4p(1-p): 4(1 - 2p).
		double dBump = 4.0 * (1.0 - 2.0 * p);
		Vec3 perProgress = end.subtract(start)
				.add(0, apex * dBump, 0)
				.add(sideAxis(start, end).scale(side * dBump));
		// Converts per-progress to per-second; the 0.001 floor stops a zero or negative duration
		// from dividing by zero.
		return perProgress.scale(1.0 / Math.max(0.001, seconds));
	}

	/**
	 * Trail length scale at the given speed, 1.0 at {@link #TRAIL_REFERENCE_SPEED},
	 * clamped to [{@link #TRAIL_MIN}, {@link #TRAIL_MAX}]. Non-finite speed gives 1.0.
	 */
	public static double trailScale(double speed) {
		if (!Double.isFinite(speed)) return 1.0;
		// Example: 28 blocks/s gives 2.0; 3.5 blocks/s gives 0.25, raised to the 0.5 floor.
		return Math.clamp(speed / TRAIL_REFERENCE_SPEED, TRAIL_MIN, TRAIL_MAX);
	}

	/**
	 * Orientation that aims the model's +Z nose along {@code direction}. Null,
	 * non-finite or zero-length input returns identity.
	 */
	public static Quaternionf facing(Vec3 direction) {
		// Both a zero vector and NaN or infinite components fail this check, since normalize and
		// rotationTo cannot aim with those.
		if (direction == null || !Double.isFinite(direction.lengthSqr()) || direction.lengthSqr() < 1.0E-12) return new Quaternionf();
		Vec3 n = direction.normalize();
		return new Quaternionf().rotationTo(0, 0, 1, (float) n.x, (float) n.y, (float) n.z);
	}

	/** Faces horizontally away from {@code center}; falls back to +Z when directly above or below it. */
	public static Quaternionf radialFacing(Vec3 center, Vec3 position) {
		Vec3 radial = new Vec3(position.x - center.x, 0, position.z - center.z);
		// Within 1e-4 blocks horizontally of the center the direction is undefined, so +Z is used.
		if (radial.lengthSqr() < 1.0E-8) radial = new Vec3(0, 0, 1);
		return facing(radial);
	}
}
