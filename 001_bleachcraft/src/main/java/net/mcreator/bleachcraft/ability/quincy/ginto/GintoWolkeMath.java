/*
 * Holds the timing, distances and geometry for a move in which a thrown charge bursts behind a
 * target, the target is pulled toward the caster, and the caster dashes in to stab it. Callers
 * pick a target with pickTarget or pickForgiving, aim the throw with throwArc, and build a Path
 * with pullPath. Each tick they sample positions with targetAt and dashAt at a time in seconds,
 * and tickOf converts such a time to ticks. Every method is a pure function of its arguments and
 * the constants, and no state is shared.
 */
package net.mcreator.bleachcraft.ability.quincy.ginto;

import java.util.List;

import net.minecraft.world.phys.Vec3;

public final class GintoWolkeMath {
	/**
	 * Times are in seconds from the cast, since tickOf multiplies by 20. Several marks chain
	 * together: BLAST + PULL_LEN = HIT (0.63 + 0.4 = 1.03), HIT + HITSTOP = RELEASE_TARGET (1.13),
	 * STAB_START + STAB_LEN = RECOVER (1.27), and HITSTOP_TICKS is 0.1 × 20.
	 */
	public static final double GRAB = 0.1;
	public static final double RELEASE = 0.3;
	public static final double THROW_LEN = 0.55;
	public static final double TUBE_FLIGHT = 0.33;
	public static final double BLAST = 0.63;
	public static final double PULL_LEN = 0.4;
	public static final double HIT = 1.03;
	public static final double STAB_START = 0.55;
	public static final double STAB_LEN = 0.72;
	public static final double HOLSTER_GRAB = 0.65;
	public static final double IGNITE = 0.8;
	public static final double GUARD = 0.85;
	public static final double DASH_FROM = 0.87;
	public static final double DASH_TO = 1.03;
	public static final double HITSTOP = 0.1;
	public static final double RELEASE_TARGET = 1.13;
	public static final double KNOCK_LEN = 0.32;
	public static final double RECOVER = 1.27;
	public static final double RECOVER_LEN = 0.6;
	public static final double DISSOLVE = 1.32;
	public static final double HOLSTER = 1.55;
	public static final double BLAST_LEN = 2.0;
	public static final double TRAIL_LEN = 0.55;
	public static final double STAB_VFX_LEN = 0.5;
	public static final double END = 2.8;

	/**
	 * Distances are in blocks and cone limits are half-angles in degrees, measured from the look
	 * vector.
	 */
	public static final double RANGE = 14.0;
	public static final double LAB_CONE_DEG = 6.0;
	public static final double CONE_DEG = 28.0;
	public static final double FALLBACK_RANGE = 6.0;
	public static final double FALLBACK_FRONT = 0.25;
	public static final double BEHIND = 1.4;
	public static final double BLAST_HEIGHT = 1.0;
	public static final double CLEAR = 0.45;
	public static final double TARGET_HEIGHT = 1.80;
	public static final double DASH = 0.9;
	public static final double MEET = 1.75;
	public static final double LIFT = 0.55;
	public static final double KNOCK = 0.7;

	public static final double BOSS_PULL = 0.5;
	public static final double BOSS_PULL_MAX = 5.0;
	public static final double BOSS_DASH_MAX = 3.0;

	public static final double KNOCK_BASE = 2.5;
	public static final double KNOCK_SLOPE = 0.5;
	/**
	 * A width of 0.6 and a height of 1.8 give 0.6 × 0.6 × 1.8 = 0.648, which is exactly this
	 * reference, so knockFor returns KNOCK_BASE for that size.
	 */
	public static final double KNOCK_REF_HEFT = 0.648;
	public static final double KNOCK_MIN = 1.5;
	public static final double KNOCK_MAX = 3.0;
	public static final double KNOCK_LIFT = 0.4;

	public static final double BLAST_DAMAGE = 3.0;
	public static final double BLAST_INNER = 1.5;
	public static final double BLAST_EDGE = 1.0;
	public static final double BLAST_RADIUS = 2.5;
	public static final double STAB_DAMAGE = 12.0;
	public static final int HITSTOP_TICKS = 2;

	public static final int COOLDOWN_HIT = 400;
	public static final int COOLDOWN_WHIFF = 160;
	public static final double WHIFF_KNOCK = 2.0;

	public static final double[] RELEASE_POINT = {0.241, 1.739, -0.738};
	public static final double[] CONTACT = {-0.007, 1.085, -1.754};
	public static final double[] BLADE_DIR = {0.067, 0.38, -0.923};
	public static final double BLADE_BACK = 0.75;
	public static final double BLADE_TIP = 0.8;
	public static final double SHAKE_RADIUS = 16.0;

	/**
	 * Only visible candidates are considered, and the aim point is feet raised by half the height.
	 */
	public record Candidate(String id, Vec3 feet, double height, boolean visible) {
	}

	/**
	 * tOver is the arc time at which the throw passes over the target, and clearY is the height it
	 * must reach at that moment.
	 */
	public record Throw(GintoKitMath.Arc arc, Vec3 blast, double tOver, double clearY) {
	}

	/**
	 * blockedU is the fraction of the pull from p0 to m that is reachable, and speed is the full
	 * distance divided by PULL_LEN.
	 */
	public record Path(Vec3 p0, Vec3 m, Vec3 end, boolean close, double blockedU, double speed) {
		public Vec3 at(double t) {
			// Maps t onto the pull window from 0.63 to 1.03, so the pull finishes exactly at HIT.
			double u = Math.max(0, Math.min(1, (t - BLAST) / PULL_LEN));
			if (close) return p0;
			double uu = Math.min(u, blockedU);
			Vec3 p = p0.add(m.subtract(p0).scale(uu));
			// parabolic hop over the pulled distance
			double w = blockedU > 0 ? uu / blockedU : 0;
			return new Vec3(p.x, p.y + 2.2 * w * (1 - w), p.z);
		}

		public boolean arrives() {
			// True when the target stays put because it is close, or when it can cover the whole
			// distance to m.
			return close || blockedU >= 1;
		}
	}

	private GintoWolkeMath() {
	}

	public static int tickOf(double t) {
		return (int) Math.round(t * 20);
	}

	public static Vec3 flatDir(Vec3 from, Vec3 to) {
		double dx = to.x - from.x, dz = to.z - from.z;
		double l = Math.hypot(dx, dz);
		return l < 1e-9 ? new Vec3(0, 0, -1) : new Vec3(dx / l, 0, dz / l);
	}

	public static double smoothstep(double a, double b, double x) {
		double u = Math.max(0, Math.min(1, (x - a) / (b - a)));
		return u * u * (3 - 2 * u);
	}

	static double r6(double v) {
		// Adding 0 turns a rounded −0.0 into +0.0.
		return Math.round(v * 1e6) / 1e6 + 0;
	}

	/**
	 * Returns the visible candidate within RANGE that has the smallest angle to look, provided
	 * that angle is inside coneDeg. The angle assumes look has unit length, because the dot
	 * product is divided only by d. Clamping before acos keeps rounding from producing NaN. On a
	 * tie the earlier candidate is kept, and null is returned if nothing qualifies.
	 */
	public static Candidate pickTarget(Vec3 eye, Vec3 look, List<Candidate> candidates, double coneDeg) {
		Candidate best = null;
		double bestAng = Double.POSITIVE_INFINITY;
		for (Candidate c : candidates) {
			if (!c.visible()) continue;
			Vec3 centre = c.feet().add(0, c.height() * 0.5, 0);
			Vec3 v = centre.subtract(eye);
			double d = v.length();
			if (d > RANGE || d < 1e-6) continue;
			double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, v.dot(look) / d))));
			if (ang <= coneDeg && ang < bestAng) {
				best = c;
				bestAng = ang;
			}
		}
		return best;
	}

	public static Candidate pickTarget(Vec3 eye, Vec3 look, List<Candidate> candidates) {
		return pickTarget(eye, look, candidates, LAB_CONE_DEG);
	}

	/**
	 * Tries the 28° cone first. If that finds nothing, it falls back to the nearest visible
	 * candidate within 6 blocks horizontally whose flat direction has a cosine of at least 0.25
	 * with the flat look, which is about 75.5° either side.
	 */
	public static Candidate pickForgiving(Vec3 eye, Vec3 look, Vec3 feet, List<Candidate> candidates) {
		Candidate best = pickTarget(eye, look, candidates, CONE_DEG);
		if (best != null) return best;
		Vec3 fwd = flatDir(Vec3.ZERO, look);
		double bestDist = Double.POSITIVE_INFINITY;
		for (Candidate c : candidates) {
			if (!c.visible()) continue;
			Vec3 d = new Vec3(c.feet().x - feet.x, 0, c.feet().z - feet.z);
			double dist = d.length();
			if (dist > FALLBACK_RANGE || dist < 1e-6) continue;
			if (d.scale(1 / dist).dot(fwd) < FALLBACK_FRONT) continue;
			if (dist < bestDist) {
				best = c;
				bestDist = dist;
			}
		}
		return best;
	}

	public static Vec3 blastPoint(Vec3 caster, Vec3 target) {
		// Places the burst 1.4 blocks beyond the target on the horizontal line from the caster,
		// and 1 block up.
		return target.add(flatDir(caster, target).scale(BEHIND)).add(0, BLAST_HEIGHT, 0);
	}

	public static Throw throwArc(Vec3 hand, Vec3 target, Vec3 caster, double height) {
		return throwArcTo(hand, blastPoint(caster, target), target, height);
	}

	/**
	 * Bisects the arc parameter over [0, 8] for 50 steps and keeps the upper bound whose arc is at
	 * least need high at tOver, which yields 8 if no tested value clears. tOver scales TUBE_FLIGHT
	 * by the ratio of target distance to burst distance: with hd = 6.4 and td = 5, tOver = 0.33 ×
	 * 5 / 6.4 ≈ 0.258.
	 */
	public static Throw throwArcTo(Vec3 hand, Vec3 b, Vec3 target, double height) {
		double hd = Math.hypot(b.x - hand.x, b.z - hand.z);
		double td = Math.hypot(target.x - hand.x, target.z - hand.z);
		double tOver = TUBE_FLIGHT * Math.min(1, td / Math.max(hd, 1e-9));
		double need = target.y + height + CLEAR;
		double lo = 0, hi = 8;
		for (int i = 0; i < 50; i++) {
			double m = (lo + hi) / 2;
			if (GintoKitMath.tossArc(hand, b, m, TUBE_FLIGHT).at(tOver).y >= need) hi = m;
			else lo = m;
		}
		return new Throw(GintoKitMath.tossArc(hand, b, hi, TUBE_FLIGHT), b, tOver, need);
	}

	public static GintoKitMath.Arc whiffArc(Vec3 hand, Vec3 aim) {
		return GintoKitMath.tossArc(hand, aim, 0.5, TUBE_FLIGHT);
	}

	/**
	 * Eases from 0 to dash between 0.87 s and 1.03 s.
	 */
	public static double dashAt(double t, double dash) {
		return dash * smoothstep(DASH_FROM, DASH_TO, t);
	}

	public static double reach() {
		return DASH + MEET;
	}

	public static Vec3 meetPoint(Vec3 caster, Vec3 fwd) {
		return caster.add(fwd.scale(reach()));
	}

	/**
	 * reach is 0.9 + 1.75 = 2.65. Beyond 2.9 the full 0.9 dash is used; otherwise the dash covers
	 * only the gap beyond MEET. For example, a distance of 2.2 gives 0.45, and anything under 1.75
	 * gives 0.
	 */
	public static double dashFor(double dist) {
		return dist > reach() + 0.25 ? DASH : Math.max(0, Math.min(DASH, dist - MEET));
	}

	public static boolean isClose(Vec3 start, Vec3 caster) {
		return Math.hypot(start.x - caster.x, start.z - caster.z) <= reach() + 0.25;
	}

	/**
	 * A close target keeps end at start with blockedU 0. Otherwise end lies at the clamped
	 * fraction u along start→m, while speed still uses the full distance.
	 */
	public static Path pullPath(Vec3 start, Vec3 m, double blockedU, Vec3 caster) {
		boolean close = isClose(start, caster);
		double u = Math.max(0, Math.min(1, blockedU));
		Vec3 end = close ? start : start.add(m.subtract(start).scale(u));
		return new Path(start, m, end, close, close ? 0 : u, m.subtract(start).length() / PULL_LEN);
	}

	/**
	 * Returns the fraction of the pull to apply, capping the pulled distance at 5 blocks. A length
	 * of 14 gives 5/14 ≈ 0.357, while a length of 8 gives 0.5, which is 4 blocks.
	 */
	public static double bossPull(Vec3 start, Vec3 m) {
		double l = m.subtract(start).length();
		return l < 1e-6 ? 0 : Math.min(BOSS_PULL, BOSS_PULL_MAX / l);
	}

	/**
	 * For a boss, the dash covers the forward distance to end minus MEET, clamped to between 0.9
	 * and 3.0.
	 */
	public static double dashToMeet(Vec3 caster, Vec3 fwd, Vec3 end, boolean boss) {
		if (!boss) return DASH;
		double ahead = new Vec3(end.x - caster.x, 0, end.z - caster.z).dot(fwd);
		return Math.max(DASH, Math.min(BOSS_DASH_MAX, ahead - MEET));
	}

	/**
	 * Each doubling of width²·height lowers knockback by 0.5, clamped to between 1.5 and 3.0, and
	 * the 0.001 floor keeps the log finite.
	 */
	public static double knockFor(double width, double height) {
		double heft = Math.max(0.001, width * width * height);
		return Math.max(KNOCK_MIN, Math.min(KNOCK_MAX, KNOCK_BASE - KNOCK_SLOPE * Math.log(heft / KNOCK_REF_HEFT) / Math.log(2)));
	}

	/**
	 * The target sits at p0 until BLAST, follows the path, and then holds at the HIT point through
	 * the hitstop until 1.13. After that it slides knock blocks along fwd with ease-out over 0.32
	 * s, with a hop of 4·u·(1−u) that peaks at lift halfway and finishes at t = 1.45.
	 */
	public static Vec3 targetAt(Path path, Vec3 fwd, double t, double knock, double lift) {
		if (t <= BLAST) return path.p0();
		if (t <= RELEASE_TARGET) return path.at(Math.min(t, HIT));
		double u = smoothstep(0, 1, Math.min(1, (t - RELEASE_TARGET) / KNOCK_LEN));
		double e = 1 - (1 - u) * (1 - u);
		return path.at(HIT).add(fwd.scale(knock * e)).add(0, lift * 4 * u * (1 - u), 0);
	}

	public static Vec3 targetAt(Path path, Vec3 fwd, double t) {
		return targetAt(path, fwd, t, KNOCK, 0);
	}

	/**
	 * Full damage out to 1.5, then a linear fall to 1 at 2.5, and 0 beyond. For example, d = 2.0
	 * gives 3 − 2 × 0.5 = 2.0.
	 */
	public static double blastDamage(double d) {
		if (d > BLAST_RADIUS) return 0;
		if (d <= BLAST_INNER) return BLAST_DAMAGE;
		return r6(BLAST_DAMAGE + (1.0 - BLAST_DAMAGE) * (d - BLAST_INNER) / BLAST_EDGE);
	}

	public static Vec3 whiffKnock(Vec3 entity, Vec3 caster) {
		// The flat direction runs from the entity toward the caster.
		return flatDir(entity, caster).scale(WHIFF_KNOCK);
	}

	public static Vec3 contact(Vec3 dashedFeet, double yaw) {
		return GintoKitMath.casterPoint(dashedFeet, yaw, CONTACT[0], CONTACT[1], CONTACT[2]);
	}

	public static Vec3 bladeDir(double yaw) {
		// Normalised after the yaw transform so the result has unit length.
		return GintoKitMath.casterPoint(Vec3.ZERO, yaw, BLADE_DIR[0], BLADE_DIR[1], BLADE_DIR[2]).normalize();
	}

	public static Vec3 releasePoint(Vec3 feet, double yaw) {
		return GintoKitMath.casterPoint(feet, yaw, RELEASE_POINT[0], RELEASE_POINT[1], RELEASE_POINT[2]);
	}
}
