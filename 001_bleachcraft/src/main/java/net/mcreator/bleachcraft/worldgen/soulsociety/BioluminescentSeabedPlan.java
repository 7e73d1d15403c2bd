/*
 * Plans a cluster around an origin. create first rolls a target of 4 to 7 plants and one shared
 * tint, then makes up to 28 attempts. Attempt 0 sits on the origin, and later attempts use random
 * offsets within RADIUS. Each candidate passes a chain of Terrain checks, ordered so that cheap
 * spacing tests run before world reads. Only then does it draw a variant and height. The plan
 * holds no state between calls, and how many random draws it uses depends on which candidates
 * pass.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/**
 * Chooses plant positions, variants and heights for a bioluminescent seabed cluster around an
 * origin. Each candidate needs a writable column, a floor at least {@link #MIN_DEPTH} below sea
 * level, a habitat biome, a sturdy support and an unbroken column of source water above it.
 */
public final class BioluminescentSeabedPlan {

	/**
	 * A floor must be at least this far below sea level, and this many blocks above the base must
	 * be source water. With a sea level of 63, the floor must be at 39 or lower.
	 */
	public static final int MIN_DEPTH = 24;
	/**
	 * Caps the height of cyan_glow_kelp, whose tallest band is 9 + nextInt(8), which is 9..16.
	 */
	public static final int MAX_HEIGHT = 16;
	/**
	 * This equals the largest target create can roll, 4 + 3.
	 */
	public static final int MAX_PLANTS = 7;
	public static final int RADIUS = 5;

	/**
	 * Each of FLOWERS and MATS holds three entries, which the tint index 0..2 addresses. KELPS is
	 * picked by its own roll instead.
	 */
	private static final List<String> FLOWERS = List.of("cyan_starbloom", "violet_starbloom", "amber_starbloom");
	private static final List<String> MATS = List.of("teal_glowmat", "indigo_glowmat", "lime_glowmat");
	private static final List<String> KELPS = List.of("cyan_ribbon_kelp", "violet_lantern_kelp");

	private BioluminescentSeabedPlan() {
	}

	/**
	 * Supplies every world read the plan needs. BioluminescentSeabedFeature implements it over a
	 * WorldGenLevel.
	 */
	public interface Terrain {
		boolean available(BlockPos pos);

		int floor(int x, int z);

		int seaLevel();

		boolean habitat(BlockPos pos);

		boolean sourceWater(BlockPos pos);

		boolean sturdy(BlockPos pos);
	}

	/** One planned plant: its base, flora variant and height in blocks. */
	public record Plant(BlockPos base, String variant, int height) {
	}

	public static List<Plant> create(BlockPos origin, RandomSource random, Terrain terrain) {
		List<Plant> plants = new ArrayList<>();
		int wanted = 4 + random.nextInt(4);
		int colour = random.nextInt(3);
		for (int attempt = 0; attempt < 28 && plants.size() < wanted; attempt++) {
			// The difference of two 0..5 rolls gives -5..5 and favours offsets near zero.
			int dx = attempt == 0 ? 0 : random.nextInt(RADIUS + 1) - random.nextInt(RADIUS + 1);
			int dz = attempt == 0 ? 0 : random.nextInt(RADIUS + 1) - random.nextInt(RADIUS + 1);
			int x = origin.getX() + dx;
			int z = origin.getZ() + dz;
			// A candidate is rejected if it lies outside the radius-5 circle (dx=4, dz=4 gives 32
			// > 25), if it sits closer than distance 2 to an existing plant (a diagonal neighbour
			// at 2 fails, while (2,0) at 4 passes), or if its column is not writable.
			if (dx * dx + dz * dz > RADIUS * RADIUS || plants.stream().anyMatch(p -> distanceSquared(p.base(), x, z) < 4)
					|| !terrain.available(new BlockPos(x, origin.getY(), z))) continue;
			int floor = terrain.floor(x, z);
			// Enforces the MIN_DEPTH rule on the floor height.
			if (floor > terrain.seaLevel() - MIN_DEPTH) continue;
			BlockPos base = new BlockPos(x, floor, z);
			// The support block below and the top of the required water column must both be
			// writable.
			if (!terrain.available(base.below()) || !terrain.available(base.above(MIN_DEPTH - 1))) continue;
			boolean localFloorAvailable = true;
			// The four corners at ±4 on each axis must also be writable.
			for (int ox : new int[] {-4, 4})
				for (int oz : new int[] {-4, 4})
					localFloorAvailable &= terrain.available(base.offset(ox, 0, oz));
			if (!localFloorAvailable || !terrain.habitat(base) || !terrain.sturdy(base.below())) continue;

			boolean contiguous = true;
			for (int y = 0; y < MIN_DEPTH; y++) {
				if (!terrain.sourceWater(base.above(y))) {
					contiguous = false;
					break;
				}
			}
			if (!contiguous) continue;

			// The roll splits as follows: 0-39 gives a mat, 40-69 a flower, 70-89 one of the two
			// KELPS, and 90-99 cyan_glow_kelp. Usually the tint is the cluster colour, but one
			// time in four it is re-rolled.
			int roll = random.nextInt(100);
			int tint = random.nextInt(4) == 0 ? random.nextInt(3) : colour;
			String v = roll < 40 ? MATS.get(tint) : roll < 70 ? FLOWERS.get(tint)
					: roll < 90 ? KELPS.get(random.nextInt(KELPS.size())) : "cyan_glow_kelp";
			// cyan_glow_kelp gets a rolled height, any other name ending in _kelp is 3 tall, and
			// mats and flowers are 1 tall.
			int height = v.equals("cyan_glow_kelp") ? kelpHeight(random) : v.endsWith("_kelp") ? 3 : 1;
			plants.add(new Plant(base, v, height));
		}
		return List.copyOf(plants);
	}

	/**
	 * The height splits as follows: a roll under 55 gives 1..4, under 90 gives 5..8, and the rest
	 * gives 9..16.
	 */
	private static int kelpHeight(RandomSource random) {
		int roll = random.nextInt(100);
		return roll < 55 ? 1 + random.nextInt(4)
				: roll < 90 ? 5 + random.nextInt(4) : 9 + random.nextInt(MAX_HEIGHT - 8);
	}

	private static int distanceSquared(BlockPos pos, int x, int z) {
		int dx = pos.getX() - x;
		int dz = pos.getZ() - z;
		return dx * dx + dz * dz;
	}
}
