package net.mcreator.bleachcraft.world.bonfire;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Where a new character's bonfire comes to rest.
 *
 * <p>Kept free of the block world so it can be reasoned about — and tested — as plain geometry:
 * close enough to stand at, not too close, and preferably with clear sky above it.
 */
public final class BonfirePlacement {
	/** The hard floor. */
	public static final int MIN_DISTANCE = 3;
	/** The hard ceiling. */
	public static final double MAX_DISTANCE = 5.5;
	/** What we aim for first. */
	public static final int PREFERRED_DISTANCE = 4;
	/** How far above or below the character's feet is still acceptable ground. */
	public static final int MAX_STEP = 2;
	/** Horizontal radius within which a recorded bonfire is reused. */
	public static final int REUSE_RADIUS = 16;

	/** Tried in this order; the first column that fits wins. */
	private static final int[] DISTANCES = {PREFERRED_DISTANCE, MIN_DISTANCE, 5};
	/** Degrees off the character's facing, tried in this order. */
	private static final int[] ANGLES = {0, 30, -30, 60, -60, 90, -90, 120, -120, 150, -150, 180};
	/** Ground near the character's own level, outward from it. */
	private static final int[] STEPS = {0, 1, -1, 2, -2};

	private BonfirePlacement() {}

	/** What a candidate column has to be made of. */
	public interface Sampler {
		/** Solid, sturdy top — fit for {@code y-1}, where the fire sits. */
		boolean sturdy(int x, int y, int z);
		/** Replaceable, dry and without a block entity. */
		boolean open(int x, int y, int z);
		/** Sky visible from this position. */
		boolean sky(int x, int y, int z);
	}

	public record Spot(int x, int y, int z) {}

	/** First fitting column around the arriving character, or empty if nothing is close enough. */
	public static Optional<Spot> choose(Sampler world, int ax, int ay, int az, float yawDegrees) {
		// Columns are already ordered by angle, then distance, and deduplicated.
		List<int[]> columns = columns(ax, az, yawDegrees);
		// Prefer sky. Fall back to any dry, open ground rather than nowhere at all.
		for (boolean needSky : new boolean[] {true, false}) {
			for (int[] c : columns) {
				// For each column, heights closest to the feet are tried first, up to MAX_STEP
				// above or below.
				for (int dy : STEPS) {
					int y = ay + dy;
					if (fits(world, c[0], y, c[1], needSky)) return Optional.of(new Spot(c[0], y, c[1]));
				}
			}
		}
		return Optional.empty();
	}

	public static boolean fits(Sampler world, int x, int y, int z, boolean needSky) {
		return world.sturdy(x, y - 1, z)   // stands on something that holds fire off the ground
				&& world.open(x, y, z)     // the log and mound
				&& world.open(x, y + 1, z) // the flame — it must never be in a wall
				&& (!needSky || world.sky(x, y + 1, z));
	}

	/** Candidate columns in angle order, each inside {@code MIN_DISTANCE..MAX_DISTANCE}. */
	static List<int[]> columns(int ax, int az, float yawDegrees) {
		Set<Long> seen = new LinkedHashSet<>();
		List<int[]> out = new ArrayList<>();
		for (int angle : ANGLES) {
			for (int d : DISTANCES) {
				double a = Math.toRadians(yawDegrees + angle);
				// Minecraft facing: sin(yaw) is west, cos(yaw) is south.
				int x = ax + (int) Math.round(-Math.sin(a) * d);
				int z = az + (int) Math.round(Math.cos(a) * d);
				double dist = Math.hypot(x - ax, z - az);
				// Rounding can push a ring point out of range; e.g. d=5 at 30 degrees gives
				// offsets (3,4) after rounding, distance 5, which stays.
				if (dist < MIN_DISTANCE || dist > MAX_DISTANCE) continue;
				// Packs x and z into one long key; the mask stops a negative z from sign-extending
				// into x's bits.
				if (seen.add(((long) x << 32) ^ (z & 0xffffffffL))) out.add(new int[] {x, z});
			}
		}
		return out;
	}

	/** Does an already-recorded bonfire answer this character? Within the reuse radius and 16 blocks vertically. */
	public static boolean reusable(int ax, int ay, int az, int bx, int by, int bz) {
		int dx = bx - ax;
		int dy = by - ay;
		int dz = bz - az;
		// A horizontal circle of radius 16 combined with a vertical band of plus or minus 16, not
		// a sphere.
		return dx * dx + dz * dz <= REUSE_RADIUS * REUSE_RADIUS && Math.abs(dy) <= 16;
	}
}
