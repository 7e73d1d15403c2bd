package net.mcreator.bleachcraft.story.arcs;

/**
 * Capture points: stand inside the circle {@value #SECONDS} seconds to
 * capture it. Pure functions of tick counts and distances.
 */
public final class CapturePointRules {

	private CapturePointRules() {}

	/// Hold the circle this long to capture the point.
	public static final int SECONDS = 30;
	/**
	 * Converts seconds to ticks at 20 per second: 30 seconds is 600 ticks.
	 */
	public static final int HOLD_TICKS = SECONDS * 20;

	/// Inside the circle counts; outside it resets. The gap between the
	/// two is hysteresis, so standing on the edge never flickers.
	public static final double RADIUS = 8.0;
	/**
	 * LEAVE must stay above RADIUS; with them equal a player on the edge would enter and leave on
	 * alternate checks.
	 */
	public static final double LEAVE = 8.5;

	/// Ticks between spawns while the point is held.
	public static final int SPAWN_EVERY = 12 * 20;
	/// Distance range of a new point from the origin.
	public static final int MIN_DISTANCE = 150;
	public static final int MAX_DISTANCE = 400;

	/// How often the check runs, in ticks.
	public static final int CHECK_TICKS = 10;

	public static boolean inside(double dx, double dz) {
		// Compares squared distances to avoid a square root; exactly on the radius counts as
		// inside.
		return dx * dx + dz * dz <= RADIUS * RADIUS;
	}

	public static boolean left(double dx, double dz) {
		// Between 8.0 and 8.5 blocks a player is neither inside nor left, so a running hold
		// neither advances nor resets there.
		return dx * dx + dz * dz > LEAVE * LEAVE;
	}

	public static long captureAt(long startTick) {
		return startTick + HOLD_TICKS;
	}

	public static boolean captured(long now, long startTick) {
		// Captured from the capture tick itself onward, e.g. start 1000 captures at 1600.
		return now >= captureAt(startTick);
	}

	/// Whole seconds still to hold, rounded up: it never reads
	/// "0 seconds" before capture.
	public static int secondsLeft(long now, long startTick) {
		long left = captureAt(startTick) - now;
		// Adding 19 before dividing by 20 rounds up: 21 ticks left reads 2 seconds, 1 tick reads
		// 1.
		return left <= 0 ? 0 : (int) ((left + 19) / 20);
	}

	public static long nextSpawn(long at) {
		return at + SPAWN_EVERY;
	}

	public static int spawnsPerCapture() {
		return 3;
	}

	/// Where the next point stands, as block x and z. The caller supplies
	/// the randomness.
	///
	/// @param angle direction in radians
	/// @param roll  0-1, picks the distance between MIN_DISTANCE and MAX_DISTANCE
	public static int[] site(double originX, double originZ, double angle, double roll) {
		// The roll is clamped so out-of-range input stays within 150 to 400 blocks; roll 0.5 gives
		// 275.
		double r = MIN_DISTANCE + Math.clamp(roll, 0.0, 1.0) * (MAX_DISTANCE - MIN_DISTANCE);
		// Floor rather than a cast truncation, so negative coordinates round toward negative
		// infinity, e.g. -3.2 becomes -4.
		return new int[] {
				(int) Math.floor(originX + Math.cos(angle) * r),
				(int) Math.floor(originZ + Math.sin(angle) * r)};
	}

	/// Translation key naming the place of a dimension. Unknown dimensions
	/// fall back to the overworld key.
	public static String placeKey(String dimension) {
		// Null is mapped to the empty string, which a string switch needs, and then falls to the
		// overworld key.
		return switch (dimension == null ? "" : dimension) {
			case "bleachcraft:soul_society" -> "bleachcraft.arc.place.soul_society";
			case "bleachcraft:silbern" -> "bleachcraft.arc.place.silbern";
			default -> "bleachcraft.arc.place.overworld";
		};
	}

	/// The points counter of a quest's line: the part of the id before the
	/// first slash, plus ".points".
	public static String pointsCounter(String questId) {
		int slash = questId == null ? -1 : questId.indexOf('/');
		// An id without a slash is used whole, and null becomes "null.points"; "academy/demo"
		// gives "academy.points".
		return (slash < 0 ? String.valueOf(questId) : questId.substring(0, slash)) + ".points";
	}
}
