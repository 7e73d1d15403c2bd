package net.mcreator.bleachcraft.ability.explode;

import java.util.Map;

import net.minecraft.world.phys.Vec3;

// NPC-side ids, cooldowns, ranges and Midnight timing for the Explode kit.
public final class ExplodeNpcMath {
	// Stable ability ids the planner reasons over.
	public static final String KICK = "explode_kick";
	public static final String BOMBING_RUN = "explode_bombing_run";
	public static final String MELTDOWN = "explode_meltdown";
	public static final String PULVERIZE = "explode_pulverize";
	public static final String MIDNIGHT = "explode_midnight";

	private ExplodeNpcMath() {}

	// === GATE ==================================================================

	private static final Map<String, Integer> COOLDOWNS = Map.of(
			KICK, 140,
			BOMBING_RUN, 180,
			MELTDOWN, 160,
			PULVERIZE, 220,
			MIDNIGHT, 160);
	public static final double KICK_RANGE = 20.0;
	public static final double MELTDOWN_LOOK_RANGE = 24.0;

	public static boolean knows(String id) {
		// The cooldown map doubles as the list of known ids, so a new ability needs a cooldown
		// entry to be known.
		return id != null && COOLDOWNS.containsKey(id);
	}

	public static int cooldownTicks(String id) {
		return id == null ? 0 : COOLDOWNS.getOrDefault(id, 0);
	}

	// The two moves that need the second form.
	public static boolean formGated(String id) {
		return PULVERIZE.equals(id) || MIDNIGHT.equals(id);
	}

	// Skill id of the key that selects this ability.
	public static String skillId(String id) {
		if (id == null) return null;
		return switch (id) {
			case KICK -> "explode_c";
			case BOMBING_RUN -> "explode_x";
			case MELTDOWN -> "explode_z";
			case PULVERIZE -> "explode_g";
			case MIDNIGHT -> "explode_r";
			default -> null;
		};
	}

	// Clamp a free-point throw (Midnight's aim) to within reach.
	public static Vec3 within(Vec3 eye, Vec3 point, double range) {
		Vec3 to = point.subtract(eye);
		double d = to.length();
		// Points within range, or sitting on the eye, come back as the same object; reach relies
		// on this identity.
		if (d <= range || d < 1.0e-9) return point;
		return eye.add(to.scale(range / d));
	}

	// Flat direction from one point to another, or the fallback yaw's look
	// direction when the two coincide.
	public static Vec3 forward(Vec3 from, Vec3 to, float fallbackYaw) {
		Vec3 d = new Vec3(to.x - from.x, 0.0, to.z - from.z);
		// Near-vertical offsets (under about 0.001 blocks flat) fall back to the given yaw instead
		// of normalizing a zero vector.
		return d.lengthSqr() < 1.0e-6 ? ExplodeKitMath.lookFlat(fallbackYaw) : d.normalize();
	}

	// Within dash distance (plus the target's width) and less than 3 blocks
	// above or below.
	public static boolean inDashReach(Vec3 feet, Vec3 targetFeet, double targetWidth, double distance) {
		double ahead = Math.hypot(targetFeet.x - feet.x, targetFeet.z - feet.z);
		// Example: distance 6 and width 0.6 reach 6.6 blocks flat; height difference must be
		// strictly under 3.
		return ahead <= distance + targetWidth && Math.abs(targetFeet.y - feet.y) < 3.0;
	}

	// === MIDNIGHT (R) ==========================================================

	// Release offsets into the hover, which starts at age 20.
	public static final int MIDNIGHT_RELEASES = 3;
	/**
	 * Offsets are added to 20 by releaseAge, giving cast ages 40, 70 and 100.
	 */
	public static final int[] MIDNIGHT_RELEASE_HOVER = {20, 50, 80};

	// Ticks a release's telegraph lights before the release fires.
	public static final int MIDNIGHT_TELL_LEAD = 16;

	// How far short of the target the aim is placed, along the forward direction.
	public static final double MIDNIGHT_AIM_SHORT = 3.0;
	public static final double MIDNIGHT_DESCENT_SPEED = 0.5;
	public static final int MIDNIGHT_DESCENT_MAX = 40;

	// Release n (0, 1, 2) → cast age.
	public static int releaseAge(int n) {
		// n must be 0 to MIDNIGHT_RELEASES - 1; other values throw on the array.
		return 20 + MIDNIGHT_RELEASE_HOVER[n];
	}

	public static int tellAge(int n) {
		// With a lead of 16, tells light at ages 24, 54 and 84.
		return releaseAge(n) - MIDNIGHT_TELL_LEAD;
	}

	// The release scheduled to fire ON this age, or -1.
	public static int releaseAt(int age) {
		for (int n = 0; n < MIDNIGHT_RELEASES; n++) {
			if (releaseAge(n) == age) return n;
		}
		return -1;
	}

	// The release whose TELL lights on this age, or -1.
	public static int tellAt(int age) {
		for (int n = 0; n < MIDNIGHT_RELEASES; n++) {
			if (tellAge(n) == age) return n;
		}
		return -1;
	}

	// A telegraph lasts the tell lead plus the impact's own delay.
	public static int tellWindup(int delay) {
		// Example: an impact delay of 6 keeps its circle shown for 22 ticks, from tell until
		// landing.
		return MIDNIGHT_TELL_LEAD + delay;
	}

	// Ticks 5–19 rise at 0.56 per tick; no rise otherwise.
	public static double liftStep(int age) {
		// Fifteen rising ticks at 0.56 lift 8.4 blocks in total.
		return age < 5 || age >= 20 ? 0.0 : 0.56;
	}

	// The aim the planner uses: MIDNIGHT_AIM_SHORT blocks short of the target
	// along the forward direction.
	public static Vec3 midnightAim(Vec3 targetFeet, Vec3 forward) {
		return targetFeet.subtract(forward.scale(MIDNIGHT_AIM_SHORT));
	}
}
