/*
 * Plans chasm spikes around a cell origin (bx, bz). plan tries four jittered sites and keeps those
 * in fossil_chasms where the surface 40 blocks away rises at least 22 blocks in some direction.
 * For each kept site, floorSpike and wallSpike may each append a formation, which emit builds as
 * four tapered dripstone tubes. All randomness comes from HuecoLayout.unit on a per-site seed, so
 * the same salt and terrain always produce the same list. Nothing is placed in the world; the
 * output list is only appended to.
 */
package net.mcreator.bleachcraft.worldgen.hueco;

import java.util.ArrayList;
import java.util.List;

/**
 * Deterministic geometry for chasm spikes. Plans floor and wall dripstone spikes in fossil chasm cells
 * as tapered tube primitives.
 */
public final class HuecoChasmSpikes {

	/**
	 * Four axis and four diagonal steps. A diagonal probe moves 40 blocks on each axis, about 57
	 * blocks away.
	 */
	private static final int[][] DIRECTIONS = {
			{1, 0}, {0, 1}, {-1, 0}, {0, -1},
			{1, 1}, {-1, 1}, {1, -1}, {-1, -1}
	};

	private HuecoChasmSpikes() {
	}

	static void plan(List<HuecoLandformPlan.Formation> out, long salt, int bx, int bz,
			HuecoLandformPlan.Terrain terrain) {
		for (int site = 0; site < 4; site++) {
			// Bit 0 of the site index shifts x by 32 and bit 1 shifts z by 32, so the sites sit
			// near offsets (16,16), (48,16), (16,48) and (48,48), plus jitter scaled by 18 around
			// zero. A site is skipped when its first draw is below 0.22.
			long seed = HuecoLayout.mix(salt ^ 0x434841534d535049L ^ site * 79327321L);
			if (unit(seed, 1) < 0.22D) {
				continue;
			}
			int x = bx + 16 + (site & 1) * 32 + (int) ((unit(seed, 2) - 0.5D) * 18.0D);
			int z = bz + 16 + (site >> 1) * 32 + (int) ((unit(seed, 3) - 0.5D) * 18.0D);
			if (!eligible(terrain, x, z, 24.0D)
					|| !terrain.biome(x, 311, z).equals("fossil_chasms")) {
				continue;
			}
			int root = terrain.surface(x, z);
			int opposite = root;
			int outDx = 0;
			int outDz = 0;
			// Keeps the direction with the highest surface that is strictly above the root, and
			// ties keep the earlier direction. If no direction is higher, the rise is 0 and the
			// 22-block test below skips the site.
			for (int[] direction : DIRECTIONS) {
				int candidate = terrain.surface(x + direction[0] * 40, z + direction[1] * 40);
				if (candidate > opposite) {
					opposite = candidate;
					outDx = direction[0];
					outDz = direction[1];
				}
			}
			if (opposite - root < 22) {
				continue;
			}
			HuecoLandformPlan.Ground ground = terrain.ground(x, z);
			// Rechecks the rise against the ground top, which can differ from surface(), and
			// rejects floors below Y -35.
			if (ground == null || ground.top() < -35
					|| opposite - ground.top() < 20) {
				continue;
			}
			floorSpike(out, seed, x, z, ground, terrain);
			wallSpike(out, seed, x, z, outDx, outDz, ground, terrain);
		}
	}

	private static void floorSpike(List<HuecoLandformPlan.Formation> out, long seed, int x, int z,
			HuecoLandformPlan.Ground root, HuecoLandformPlan.Terrain terrain) {
		// Requires two blocks of support under the anchor, and all four neighbours 3 blocks away
		// must lie within 5 blocks of the root top.
		if (!root.supports(root.top() - 2, 2)) {
			return;
		}
		for (int[] off : new int[][] {{3, 0}, {-3, 0}, {0, 3}, {0, -3}}) {
			HuecoLandformPlan.Ground side = terrain.ground(x + off[0], z + off[1]);
			if (side == null || Math.abs(side.top() - root.top()) > 5) {
				return;
			}
		}
		double height = 16.0D + unit(seed, 10) * 30.0D;
		double base = 2.3D + unit(seed, 11) * 1.7D;
		// Caps the base radius by the room above Y -40; a top of -36 allows at most 1.0.
		base = Math.min(base, root.top() - (-40) - 3);
		double angle = unit(seed, 12) * Math.PI * 2.0D;
		// The tip leans by 15% of the height in a random horizontal direction.
		emit(out, seed, HuecoLandformPlan.Kind.CHASM_FLOOR_SPIKE, x, root.top() - 2, z,
				Math.cos(angle) * height * 0.15D, height, Math.sin(angle) * height * 0.15D, base);
	}

	private static void wallSpike(List<HuecoLandformPlan.Formation> out, long seed, int x, int z,
			int outDx, int outDz, HuecoLandformPlan.Ground root, HuecoLandformPlan.Terrain terrain) {
		int farX = x + outDx * 40;
		int farZ = z + outDz * 40;
		HuecoLandformPlan.Ground wall = terrain.ground(farX, farZ);
		if (wall == null || wall.top() - root.top() < 24) {
			return;
		}
		// With a wall 24 blocks above the floor, the factor ranges upward from 0.25. For example,
		// floor 20, wall 60 and a draw of 0.5 give y = 20 + 10 + (int)(24 * 0.475) = 41.
		int y = root.top() + 10 + (int) ((wall.top() - root.top() - 16) * (0.25D + unit(seed, 20) * 0.45D));
		double base = 2.0D + unit(seed, 21) * 1.8D;
		int insetX = x;
		int insetZ = z;
		int wallX = farX;
		int wallZ = farZ;
		HuecoLandformPlan.Ground ground = wall;
		// Bisect between the chasm floor and the far wall to find the wall face at spike height.
		for (int i = 0; i < 6; i++) {
			int midX = Math.floorDiv(insetX + wallX, 2);
			int midZ = Math.floorDiv(insetZ + wallZ, 2);
			HuecoLandformPlan.Ground middle = terrain.ground(midX, midZ);
			if (middle == null) {
				return;
			}
			// A midpoint whose top clears the spike by base+2 becomes the new wall end; otherwise
			// it becomes the new inset end. Six halvings of the 40-block span leave the two ends
			// under a block apart on each axis.
			if (middle.top() >= y + base + 2.0D) {
				wallX = midX;
				wallZ = midZ;
				ground = middle;
			} else {
				insetX = midX;
				insetZ = midZ;
			}
		}
		if (!ground.supports(y, (int) Math.ceil(base) + 1) || !eligible(terrain, wallX, wallZ, 28.0D)) {
			return;
		}
		double length = 12.0D + unit(seed, 22) * 16.0D;
		double rise = 4.0D + unit(seed, 23) * 10.0D;
		// (dx, dz) is the unit vector pointing back toward the chasm. Subtracting it moves the
		// anchor into the wall: two blocks for an axis direction, and one block per axis for a
		// diagonal, where round(-1.41) = -1.
		double length2 = Math.hypot(outDx, outDz);
		double dx = -outDx / length2;
		double dz = -outDz / length2;
		wallX -= (int) Math.round(dx * 2.0D);
		wallZ -= (int) Math.round(dz * 2.0D);
		ground = terrain.ground(wallX, wallZ);
		if (ground == null || !ground.supports(y, (int) Math.ceil(base) + 1)) {
			return;
		}
		// The ground at 55% and at 100% of the length must stay below the spike's height at that
		// point minus the base radius, so the spike does not run into the ground.
		for (double fraction : new double[] {0.55D, 1.0D}) {
			HuecoLandformPlan.Ground near = terrain.ground(wallX + (int) Math.round(dx * length * fraction),
					wallZ + (int) Math.round(dz * length * fraction));
			if (near == null || near.top() >= y + rise * fraction - base) {
				return;
			}
		}
		// The remixed seed gives the wall spike a bend draw separate from the floor spike at the
		// same site.
		emit(out, HuecoLayout.mix(seed + 53L), HuecoLandformPlan.Kind.CHASM_WALL_SPIKE, wallX, y, wallZ,
				dx * length, rise, dz * length, base);
	}

	private static void emit(List<HuecoLandformPlan.Formation> out, long seed, HuecoLandformPlan.Kind kind,
			int x, int y, int z, double dx, double dy, double dz, double base) {
		ArrayList<HuecoLandformPlan.Primitive> pieces = new ArrayList<>();
		// Four tubes follow the direction, bowed sideways by a sine that is zero at both ends.
		// Radii taper from base down to 0.45; base 3 gives 3, 2.28, 1.29, 0.54 and 0.45. Length is
		// at least 1, so the perpendicular division never divides by zero.
		double bend = (unit(seed, 31) - 0.5D) * 3.0D;
		double length = Math.max(1.0D, Math.hypot(dx, dz));
		double px = x;
		double py = y;
		double pz = z;
		double[] radii = {base, base * 0.76D, base * 0.43D, base * 0.18D, 0.45D};
		for (int i = 1; i <= 4; i++) {
			double fraction = i / 4.0D;
			double lateral = Math.sin(fraction * Math.PI) * bend;
			double nx = x + dx * fraction - dz / length * lateral;
			double ny = y + dy * fraction;
			double nz = z + dz * fraction + dx / length * lateral;
			pieces.add(new HuecoLandformPlan.Tube(
					px, py, pz, nx, ny, nz, radii[i - 1], radii[i],
					HuecoLandformPlan.Material.DRIPSTONE, true));
			px = nx;
			py = ny;
			pz = nz;
		}
		HuecoLandformPlan.Bounds bounds = pieces.getFirst().bounds();
		for (HuecoLandformPlan.Primitive piece : pieces) {
			bounds = bounds.union(piece.bounds());
		}
		// A formation whose combined bounds leave Y -40 to 311 is dropped entirely.
		if (bounds.minY() < -40 || bounds.maxY() > 311) {
			return;
		}
		out.add(new HuecoLandformPlan.Formation(
				seed, kind, x, y, z, dy, 2.0D * base, pieces, bounds));
	}

	private static boolean eligible(HuecoLandformPlan.Terrain terrain, int x, int z, double radius) {
		// A site must be more than 650 + radius blocks from the origin, outside reserved areas of
		// that radius, and not on a route column.
		return Math.hypot(x, z) > 650.0D + radius && !terrain.reserved(x, z, radius)
				&& !terrain.column(x, z).route();
	}

	private static double unit(long seed, int salt) {
		return HuecoLayout.unit(seed, salt);
	}
}
