package net.mcreator.bleachcraft.story.halloween;

import java.util.random.RandomGenerator;

/**
 * The pure math of the portal spawn: when it is night, where a gate lands
 * relative to a player, and how much flat ground a gate needs. The caller
 * supplies the clock and the ground.
 */
public final class HalloweenSpawnRules {
	public static final long DAY = 24_000;
	/** Vanilla night, in ticks of the day. */
	public static final long NIGHT_START = 13_000, NIGHT_END = 23_000;
	public static final int OPEN_SPREAD = 3_000;

	/** The gate lands 48–96 blocks off the player. */
	public static final int MIN_DISTANCE = 48, MAX_DISTANCE = 96;
	/** Half size of the checked square, and the air needed above the center's ground. */
	public static final int HALF = 4, CLEARANCE = 9;
	public static final int MAX_STEP = 1; // max ground difference from the center

	private HalloweenSpawnRules() {
	}

	public static boolean isNight(long clockTime) {
		// floorMod keeps negative clock times in 0..23 999.
		long t = Math.floorMod(clockTime, DAY);
		// Night covers ticks 13 000 to 22 999, 10 000 ticks in all, and never spans a day
		// boundary.
		return t >= NIGHT_START && t < NIGHT_END;
	}

	public static long nightIndex(long clockTime) {
		// Because night ends before the day rolls over, every tick of one night shares one index.
		return Math.floorDiv(clockTime, DAY);
	}

	/** Time of day of a clock time (0 at sunrise). */
	public static long timeOfDay(long clockTime) {
		return Math.floorMod(clockTime, DAY);
	}

	/** A random offset around (0,0) at 48–96 blocks: component 0 = x, 1 = z. */
	public static int[] offset(RandomGenerator random) {
		double angle = random.nextDouble() * Math.PI * 2;
		// The radius is uniform rather than the area, so spots land more densely near 48 blocks.
		double distance = MIN_DISTANCE + random.nextDouble() * (MAX_DISTANCE - MIN_DISTANCE);
		// Rounding each axis can move the final distance by up to about 0.7 blocks.
		return new int[] { (int) Math.round(Math.cos(angle) * distance),
				(int) Math.round(Math.sin(angle) * distance) };
	}

	/** Terrain queries: the rules reason, the dimension knows. */
	public interface Terrain {
		int ground(int x, int z); // the standing level at this column

		boolean firm(int x, int y, int z); // solid enough to stand on

		boolean clear(int x, int y, int z); // free space
	}

	/**
	 * Flat enough for a gate at (cx, cz): every cell within ±MAX_STEP of the
	 * center, a firm floor, full clearance above — one bad cell rejects the spot.
	 */
	public static boolean fits(Terrain terrain, int cx, int cz) {
		int base = terrain.ground(cx, cz);
		// Checks a 9×9 square: 81 columns.
		for (int dx = -HALF; dx <= HALF; dx++) {
			for (int dz = -HALF; dz <= HALF; dz++) {
				int x = cx + dx, z = cz + dz;
				int g = terrain.ground(x, z);
				if (Math.abs(g - base) > MAX_STEP || !terrain.firm(x, g, z))
					return false;
				// Clearance is counted from the center's ground, not this cell's. A cell one lower
				// needs 10 clear blocks, and a cell one higher needs 8.
				for (int y = g + 1; y <= base + CLEARANCE; y++)
					if (!terrain.clear(x, y, z))
						return false;
			}
		}
		return true;
	}
}
