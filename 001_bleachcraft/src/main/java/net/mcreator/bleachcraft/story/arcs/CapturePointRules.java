package net.mcreator.bleachcraft.story.arcs;

/**
 * The capture-point rules, pure: a point lands on a ring 150 to 400
 * blocks out; stand within 8 blocks for 2 minutes to capture it; leave
 * the 8.5-block ring and the hold resets. Spawn batches come every 12
 * seconds during the hold.
 */
public final class CapturePointRules {
	private CapturePointRules() {}

	/** Capture radius, blocks (horizontal). */
	public static final double RADIUS = 8;
	/** Outside this, the hold resets. */
	public static final double LEAVE = 8.5;
	/** Ticks standing inside to capture: 2 minutes. */
	public static final int HOLD_TICKS = 2400;
	/** The full hold, whole seconds. */
	public static final int SECONDS = HOLD_TICKS / 20;
	/** Ticks between hold-phase spawn batches: 12 seconds. */
	public static final int SPAWN_EVERY = 240;
	/** Ring the points land in, blocks out. */
	public static final int MIN_DISTANCE = 150;
	public static final int MAX_DISTANCE = 400;
	/** Ticks between arrival-range checks. */
	public static final int CHECK_TICKS = 10;

	/** Spawn batches in one full hold. */
	public static int spawnsPerCapture() {
		// 2400 / 240 = 10 batches per full hold.
		return HOLD_TICKS / SPAWN_EVERY;
	}

	/** Inside the capture ring (the arrival gate). */
	public static boolean inside(double dx, double dz) {
		return dx * dx + dz * dz <= RADIUS * RADIUS;
	}

	/** Outside the leave ring (the reset gate) - strict, so the ring
	 *  edge never flickers the timer. */
	public static boolean left(double dx, double dz) {
		return dx * dx + dz * dz > LEAVE * LEAVE;
	}

	/** The capture tick: a plain deadline. */
	public static long captureAt(long start) {
		return start + HOLD_TICKS;
	}

	public static boolean captured(long now, long start) {
		return now >= captureAt(start);
	}

	/** Seconds on the clock, rounded up. */
	public static int secondsLeft(long now, long start) {
		long left = captureAt(start) - now;
		// Ceiling division: 21 ticks left shows 2 seconds, 20 shows 1, and 0 or less shows 0.
		return left <= 0 ? 0 : (int) ((left + 19) / 20);
	}

	/** The next hold-phase spawn batch. */
	public static long nextSpawn(long due) {
		return due + SPAWN_EVERY;
	}

	/** The point on the ring: an angle off the origin and a roll in [0,1]
	 *  stretched across the ring's width. */
	public static int[] site(double spawnX, double spawnZ, double angle,
			double distanceRoll) {
		// The roll is clamped, so out-of-range rolls land on the inner or outer ring: roll 0.5
		// gives 275 blocks.
		double distance = MIN_DISTANCE
				+ Math.clamp(distanceRoll, 0, 1)
				* (MAX_DISTANCE - MIN_DISTANCE);
		return new int[] {
				(int) Math.floor(spawnX + Math.cos(angle) * distance),
				(int) Math.floor(spawnZ + Math.sin(angle) * distance) };
	}

	/** The place name lang key, per dimension. */
	public static String placeKey(String dimension) {
		// A null dimension falls through to the overworld key.
		return switch (dimension == null ? "" : dimension) {
			case "bleachcraft:soul_society" -> "bleachcraft.arc.place.soul_society";
			case "bleachcraft:silbern" -> "bleachcraft.arc.place.silbern";
			default -> "bleachcraft.arc.place.overworld";
		};
	}

	/** The points counter for a family's quest
	 *  ({@code "<family>/<stage>"}). */
	public static String pointsCounter(String arcQuest) {
		int slash = arcQuest == null ? -1 : arcQuest.indexOf('/');
		// Without a slash the whole id is used; a null id yields "null.points".
		return (slash < 0 ? String.valueOf(arcQuest) : arcQuest.substring(0, slash))
				+ ".points";
	}
}
