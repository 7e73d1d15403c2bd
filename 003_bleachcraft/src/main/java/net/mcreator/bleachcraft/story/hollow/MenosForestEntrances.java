package net.mcreator.bleachcraft.story.hollow;

import java.util.List;

import net.mcreator.bleachcraft.worldgen.hueco.HuecoDensity;
import net.mcreator.bleachcraft.worldgen.hueco.HuecoLayout;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/**
 * Where the Menos Forest's rides down are: each region's descent path in the
 * Hueco Mundo layout ({@link HuecoLayout}) gives one entrance.
 */
public final class MenosForestEntrances {

	/**
	 * How many regions out from yours, each way, the search looks.
	 */
	static final int SEARCH_REGIONS = 3;
	/**
	 * How near the mouth (horizontally) reads as "at the mouth".
	 */
	static final double AT_MOUTH = 24.0;
	/**
	 * How far below the mouth the ride is still being walked.
	 */
	static final double DOWN = 6.0;

	/**
	 * One ride: the mouth at its lip and the landing at its end, both as feet positions.
	 */
	public record Entrance(BlockPos mouth, BlockPos landing) {
	}

	private MenosForestEntrances() {
	}

	/**
	 * The entrance whose mouth is nearest (x, z) among your region and the
	 * regions around it; {@code null} without a layout or without any ride.
	 */
	public static @Nullable Entrance nearest(ServerLevel hueco, double x, double z) {
		HuecoDensity layout = HuecoDensity.from(hueco.getChunkSource().randomState());
		if (layout == null) {
			return null;
		}
		// Regions are 2048-block squares; floorDiv keeps negatives right, so x = -1 is region -1,
		// not 0.
		int cx = Math.floorDiv((int) Math.floor(x), 2048);
		int cz = Math.floorDiv((int) Math.floor(z), 2048);

		Entrance best = null;
		double bestDistance = Double.MAX_VALUE;
		// A 7 by 7 block of regions around the player's own, covering SEARCH_REGIONS each way.
		for (int dx = -SEARCH_REGIONS; dx <= SEARCH_REGIONS; dx++) {
			for (int dz = -SEARCH_REGIONS; dz <= SEARCH_REGIONS; dz++) {
				Entrance entrance = entrance(layout.region(cx + dx, cz + dz).descent());
				if (entrance == null) {
					continue;
				}
				double dxm = entrance.mouth().getX() - x;
				double dzm = entrance.mouth().getZ() - z;
				// Squared distances are compared, skipping the root; only the order matters.
				double distance = dxm * dxm + dzm * dzm;
				// The strict comparison keeps the first found on a tie.
				if (distance < bestDistance) {
					bestDistance = distance;
					best = entrance;
				}
			}
		}
		return best;
	}

	/**
	 * The entrance along a descent path: its second point is the mouth and its
	 * last the landing; a path of fewer than three points has none.
	 */
	static @Nullable Entrance entrance(List<HuecoLayout.Point> descent) {
		if (descent.size() < 3) {
			return null;
		}
		HuecoLayout.Point mouth = descent.get(1);
		HuecoLayout.Point landing = descent.getLast();
		return new Entrance(feet(mouth), feet(landing));
	}

	/**
	 * Where a body at (x, y, z) should be pointed: the mouth while away from
	 * it, the landing once at the mouth or walking down the ride; {@code null}
	 * inside the Forest.
	 */
	static @Nullable BlockPos guide(Entrance entrance, double x, double y, double z,
			boolean inForest) {
		if (inForest) {
			// Already in the Forest: nothing to guide to.
			return null;
		}
		BlockPos mouth = entrance.mouth();
		BlockPos landing = entrance.landing();
		double toMouth = Math.hypot(mouth.getX() + 0.5 - x, mouth.getZ() + 0.5 - z);
		double toLanding = Math.hypot(landing.getX() + 0.5 - x, landing.getZ() + 0.5 - z);
		double ride = Math.hypot(landing.getX() - mouth.getX(), landing.getZ() - mouth.getZ());
		// Walking it down: look at the foot, not out across the region.
		boolean descending = y < mouth.getY() - DOWN && toLanding < ride + AT_MOUTH;
		return toMouth <= AT_MOUTH || descending ? landing : mouth;
	}

	private static BlockPos feet(HuecoLayout.Point point) {
		// The floor is floored and one added so the position is the block standing on it, where
		// feet go.
		return new BlockPos((int) Math.round(point.x()), (int) Math.floor(point.floor()) + 1, (int) Math.round(point.z()));
	}

}
