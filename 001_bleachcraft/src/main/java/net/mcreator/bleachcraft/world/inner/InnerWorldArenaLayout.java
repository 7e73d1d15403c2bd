/*
 * Pure geometry for the inner-world arena: each test takes island-local coordinates (world minus
 * island centre, via localX and localZ) and classifies them by ring, the larger of the absolute x
 * and z. Rings 0 to 63 are the play field, ring 64 is the barrier, and everything beyond it out to
 * the island edge is scenery. Nothing is stored, so the predicates can be called in any order and
 * from anywhere.
 */
package net.mcreator.bleachcraft.world.inner;

/**
 * The default inner-world arena in island-local columns (measured from the island's centre): a
 * flat square play field at y 72 walled in by a ring of barrier columns from y 73 and roofed at y
 * 255, inside an island that reaches {@link #ISLAND_HALF} blocks out, with clear pockets at the two
 * spawns.
 */
public final class InnerWorldArenaLayout {
	/** The play field covers local columns -{@code PLAYABLE_HALF} to {@code PLAYABLE_HALF}. */
	public static final int PLAYABLE_HALF = 63;
	/** The barrier ring stands one column outside the play field. */
	public static final int BARRIER = PLAYABLE_HALF + 1;
	/** The island covers local columns -{@code ISLAND_HALF} to {@code ISLAND_HALF - 1}. */
	public static final int ISLAND_HALF = 128;
	/** The floor's top block, and the roof. */
	public static final int FLOOR_Y = 72;
	public static final int ROOF_Y = 255;
	/** The spawns sit this far along -Z (player) and +Z (spirit), kept clear within SPAWN_POCKET. */
	public static final int SPAWN_Z = 29;
	/**
	 * Compared as a square, 20.25, against squared distances in isClearSpawnPocket, so no square
	 * root is taken.
	 */
	public static final double SPAWN_POCKET = 4.5;

	private InnerWorldArenaLayout() {
	}

	public static int localX(int worldX, int islandCenterX) {
		return worldX - islandCenterX;
	}

	public static int localZ(int worldZ, int islandCenterZ) {
		return worldZ - islandCenterZ;
	}

	private static int ring(int localX, int localZ) {
		// Chebyshev distance, so each ring is a square outline; (-10, 40) lies in ring 40.
		return Math.max(Math.abs(localX), Math.abs(localZ));
	}

	public static boolean isInsideIsland(int localX, int localZ) {
		// Upper bounds are exclusive, so the island is 256 columns wide, -128 to 127, and local
		// 128 on either axis is already outside.
		return localX >= -ISLAND_HALF && localX < ISLAND_HALF && localZ >= -ISLAND_HALF && localZ < ISLAND_HALF;
	}

	public static boolean isPlayableInterior(int localX, int localZ) {
		return ring(localX, localZ) <= PLAYABLE_HALF;
	}

	public static boolean isBarrierColumn(int localX, int localZ) {
		return ring(localX, localZ) == BARRIER;
	}

	/** The flat, unchanging floor: the play field and its wall. */
	public static boolean isProtectedArenaColumn(int localX, int localZ) {
		return ring(localX, localZ) <= BARRIER;
	}

	/** The island's scenery beyond the wall. */
	public static boolean isOutsideVisualColumn(int localX, int localZ) {
		// (100, 0) has ring 100, past the barrier and inside the island, so it is scenery; (128,
		// 0) is off the island and is not.
		return isInsideIsland(localX, localZ) && ring(localX, localZ) > BARRIER;
	}

	/** The distance from a column to the play field; 0 inside it. */
	public static double distanceFromPlayableInterior(int localX, int localZ) {
		// Only the amount by which each axis passes 63 counts, giving the Euclidean distance to
		// the nearest edge or corner of the square; (66, 67) gives dx 3, dz 4 and a distance of 5.
		double dx = Math.max(0, Math.abs(localX) - PLAYABLE_HALF);
		double dz = Math.max(0, Math.abs(localZ) - PLAYABLE_HALF);
		return Math.sqrt(dx * dx + dz * dz);
	}

	/** Columns near a spawn, kept free of plants. */
	public static boolean isClearSpawnPocket(int localX, int localZ) {
		// near is the Z distance to the closer spawn, so one disc test covers both; at x 0, z -25
		// near is 4, and 16 is within 20.25, so the column is kept clear, while x 5, z 29 gives 25
		// and is not.
		double near = Math.min(Math.abs(localZ - SPAWN_Z), Math.abs(localZ + SPAWN_Z));
		return localX * localX + near * near <= SPAWN_POCKET * SPAWN_POCKET;
	}

	/** Inside the walls, from the floor up to the roof. */
	public static boolean isInsideArenaVolume(double localX, double y, double localZ) {
		// Takes doubles for entity positions: any fractional position below 64 counts, such as
		// 63.9, and y runs from the floor up to but not including the roof.
		return Math.max(Math.abs(localX), Math.abs(localZ)) < PLAYABLE_HALF + 1 && y >= FLOOR_Y && y < ROOF_Y;
	}

	/** A block of the wall (barrier columns from y 73) or of the roof over the play field. */
	public static boolean isBoundaryBlock(int localX, int y, int localZ) {
		// && binds tighter than ||, so this reads as (wall column and y from 73 to 255) or
		// (play-field column and y exactly 255); the wall's top block sits at roof height, and the
		// ring-64 roof corners come from the first part.
		return isBarrierColumn(localX, localZ) && y > FLOOR_Y && y <= ROOF_Y
				|| isPlayableInterior(localX, localZ) && y == ROOF_Y;
	}
}
