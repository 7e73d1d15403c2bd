/*
 * Decides, from the world seed alone plus terrain queries, where ice spires and glaciers go, and
 * describes their shapes as geometry that can be tested block by block. The world is split into
 * 48-block cells. forCell draws one anchor point per cell and, depending on the biome profile
 * there, adds at most one glacier and some spires. forChunk collects every cell plan whose shapes
 * can reach a given chunk. Spire and Glacier then answer whether a given block is inside, and
 * SpireSlice caches one spire layer so whole rows can be tested at once.
 */
package net.mcreator.bleachcraft.worldgen.silbern;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;
import java.util.function.BiFunction;

public final class SilbernIceLandformPlan {
	/**
	 * Side length of a planning cell in blocks; each cell gets exactly one anchor.
	 */
	public static final int CELL_SIZE = 48;
	/**
	 * Widest distance in blocks a shape may extend from its cell's edge; forChunk scans this far
	 * around a chunk.
	 */
	public static final int MAX_REACH = 80;
	/**
	 * Blocks kept free below the build limit by spire tops and glacier columns.
	 */
	public static final int CEILING_CLEARANCE = 8;
	private static final long SALT = 0x53494c4245524e49L;

	public enum Profile {
		NONE, ORDINARY_SPIKES, GIANT_SPIRES, GLACIER_FIELDS, GLACIAL_VALLEYS, CRYSTALLINE_PEAKS
	}

	/**
	 * Supplies surface height and biome profile to the planner, so planning itself needs no world
	 * access.
	 */
	public interface Terrain {
		int firstAir(int x, int z);

		Profile profile(int x, int y, int z);
	}

	/**
	 * Lists are copied into unmodifiable lists so cached plans cannot be altered by callers.
	 */
	public record Plan(List<Spire> spires, List<Glacier> glaciers) {
		public Plan {
			spires = List.copyOf(spires);
			glaciers = List.copyOf(glaciers);
		}
	}

	/**
	 * One side of a spire's cross-section: a unit normal (nx, nz) and a multiplier on the layer
	 * radius giving how far that side sits from the center.
	 */
	public record Facet(double nx, double nz, double extent) {
	}

	/**
	 * Anchored at surface point (x, y, z); lean shifts the center linearly up the height, bend
	 * bows it along a half-sine, and facets cut the hexagonal cross-section.
	 */
	public record Spire(int x, int y, int z, int height, double radius, double leanX, double leanZ, double bendX, double bendZ, long salt, List<Facet> facets) {
		public Spire {
			facets = List.copyOf(facets);
		}

		/**
		 * The base continues 18 blocks below the anchor so the spire stays rooted on uneven
		 * ground.
		 */
		public int bottomY() {
			return y - 18;
		}

		public int topY() {
			return y + height - 1;
		}

		/**
		 * Bounds horizontal extent: for example radius 6 with no lean or bend gives ceil(9.9 + 2)
		 * = 12 blocks.
		 */
		public int reach() {
			return (int) Math.ceil(radius * 1.65 + Math.hypot(leanX, leanZ) + Math.hypot(bendX, bendZ) + 2.0);
		}

		public boolean intersects(int minX, int minZ, int maxX, int maxZ) {
			return x + reach() >= minX && x - reach() <= maxX && z + reach() >= minZ && z - reach() <= maxZ;
		}

		/**
		 * Precomputes the center, radius and facet limits of one layer so many columns can be
		 * tested without repeating the trigonometry; it must stay in step with contains below.
		 */
		public SpireSlice prepareSlice(int wy) {
			if (wy < bottomY() || wy > topY())
				return SpireSlice.EMPTY;
			// Layers below the anchor clamp t to 0, so the buried base keeps full width and no
			// offset.
			double t = Math.max(0.0, (double) (wy - y) / height);
			double curve = Math.sin(t * Math.PI);
			double cx = x + leanX * t + bendX * curve;
			double cz = z + leanZ * t + bendZ * curve;
			if (wy == topY())
				return new SpireSlice(cx, cz, true, false, (int) Math.round(cx), (int) Math.round(cz), 0, 0, List.of(), new double[0]);
			double taper = Math.pow(1.0 - t, 0.84);
			// Widens the bottom seventh by up to 32 percent, fading to nothing at t = 1/7.
			double root = 1.0 + 0.32 * Math.max(0.0, 1.0 - t * 7.0);
			double r = Math.max(0.78, radius * taper * root);
			int ix = 0, iz = 0, nx = 0, nz = 0;
			// Once a layer is thinner than 1.8, an L-shaped run of blocks joins this layer's
			// rounded center to the next one's, so a leaning tip stays connected instead of
			// breaking into diagonal steps.
			boolean bridge = r < 1.8;
			if (bridge) {
				ix = (int) Math.round(cx);
				iz = (int) Math.round(cz);
				double nextT = Math.max(0.0, (double) (wy + 1 - y) / height);
				nx = (int) Math.round(x + leanX * nextT + bendX * Math.sin(nextT * Math.PI));
				nz = (int) Math.round(z + leanZ * nextT + bendZ * Math.sin(nextT * Math.PI));
			}
			double[] limits = new double[facets.size()];
			for (int i = 0; i < facets.size(); i++) {
				Facet facet = facets.get(i);
				// Each facet's limit wobbles by up to 7.5 percent with height, giving fluted
				// sides.
				double flute = 1.0 + 0.075 * Math.sin(wy * 0.11 + facet.nx * 4.0 + facet.nz * 3.0);
				limits[i] = r * facet.extent * flute;
			}
			return new SpireSlice(cx, cz, false, bridge, ix, iz, nx, nz, facets, limits);
		}

		/**
		 * Same test as prepareSlice followed by SpireSlice.contains, done in one step for a single
		 * block.
		 */
		public boolean contains(int wx, int wy, int wz) {
			if (wy < bottomY() || wy > topY())
				return false;
			double t = Math.max(0.0, (double) (wy - y) / height);
			double curve = Math.sin(t * Math.PI);
			double cx = x + leanX * t + bendX * curve;
			double cz = z + leanZ * t + bendZ * curve;
			if (wy == topY())
				return wx == (int) Math.round(cx) && wz == (int) Math.round(cz);
			double taper = Math.pow(1.0 - t, 0.84);
			double root = 1.0 + 0.32 * Math.max(0.0, 1.0 - t * 7.0);
			double r = Math.max(0.78, radius * taper * root);
			if (r < 1.8) {
				int ix = (int) Math.round(cx), iz = (int) Math.round(cz);
				double nextT = Math.max(0.0, (double) (wy + 1 - y) / height);
				int nx = (int) Math.round(x + leanX * nextT + bendX * Math.sin(nextT * Math.PI));
				int nz = (int) Math.round(z + leanZ * nextT + bendZ * Math.sin(nextT * Math.PI));
				if ((wz == iz && wx >= Math.min(ix, nx) && wx <= Math.max(ix, nx)) || (wx == nx && wz >= Math.min(iz, nz) && wz <= Math.max(iz, nz)))
					return true;
			}
			double dx = wx - cx;
			double dz = wz - cz;
			for (Facet facet : facets) {
				double flute = 1.0 + 0.075 * Math.sin(wy * 0.11 + facet.nx * 4.0 + facet.nz * 3.0);
				if (dx * facet.nx + dz * facet.nz > r * facet.extent * flute)
					return false;
			}
			return true;
		}
	}

	/**
	 * One prepared layer of a spire; EMPTY stands for layers outside the spire's height.
	 */
	public static final class SpireSlice {
		private static final SpireSlice EMPTY = new SpireSlice(0.0, 0.0, false, false, 0, 0, 0, 0, List.of(), new double[0]);
		private final double cx, cz;
		private final boolean terminal, bridge;
		private final int ix, iz, nx, nz;
		private final List<Facet> facets;
		private final double[] limits;

		private SpireSlice(double cx, double cz, boolean terminal, boolean bridge, int ix, int iz, int nx, int nz, List<Facet> facets, double[] limits) {
			this.cx = cx;
			this.cz = cz;
			this.terminal = terminal;
			this.bridge = bridge;
			this.ix = ix;
			this.iz = iz;
			this.nx = nx;
			this.nz = nz;
			this.facets = facets;
			this.limits = limits;
		}

		public boolean contains(int wx, int wz) {
			// EMPTY is recognised by identity, since it is the only instance built with no facets
			// outside the top layer.
			if (this == EMPTY)
				return false;
			if (terminal)
				return wx == ix && wz == iz;
			if (bridge && ((wz == iz && wx >= Math.min(ix, nx) && wx <= Math.max(ix, nx)) || (wx == nx && wz >= Math.min(iz, nz) && wz <= Math.max(iz, nz))))
				return true;
			double dx = wx - cx;
			double dz = wz - cz;
			for (int i = 0; i < facets.size(); i++) {
				Facet facet = facets.get(i);
				if (dx * facet.nx + dz * facet.nz > limits[i])
					return false;
			}
			return true;
		}

		/**
		 * Returns a bitmask of inside columns for one row of at most 16 x values, bit i standing
		 * for minX + i; the int only fits chunk-width rows, hence the check.
		 */
		public int rowMask(int wz, int minX, int maxX) {
			if (maxX < minX || maxX - minX >= 16)
				throw new IllegalArgumentException("Expected a chunk-width row");
			if (this == EMPTY)
				return 0;
			if (terminal)
				return wz == iz && ix >= minX && ix <= maxX ? 1 << (ix - minX) : 0;
			double lower = minX;
			double upper = maxX;
			double dz = wz - cz;
			for (int i = 0; i < facets.size(); i++) {
				Facet facet = facets.get(i);
				if (Math.abs(facet.nx) < 1e-12)
					continue;
				// Solves dx * nx + dz * nz = limit for x, giving where this facet's half-plane
				// ends on the row.
				double boundary = cx + (limits[i] - dz * facet.nz) / facet.nx;
				// Facets facing +x cap the upper bound and facets facing -x raise the lower one,
				// each widened by one block so rounding never drops a column.
				if (facet.nx > 0.0)
					upper = Math.min(upper, Math.floor(boundary) + 1.0);
				else
					lower = Math.max(lower, Math.ceil(boundary) - 1.0);
			}
			// Bridge blocks can sit outside the facet polygon, so the scan range is widened to
			// cover them.
			if (bridge) {
				if (wz == iz) {
					lower = Math.min(lower, Math.min(ix, nx));
					upper = Math.max(upper, Math.max(ix, nx));
				}
				if (wz >= Math.min(iz, nz) && wz <= Math.max(iz, nz)) {
					lower = Math.min(lower, nx);
					upper = Math.max(upper, nx);
				}
			}
			int mask = 0;
			// The bounds only narrow the scan; each remaining column is still confirmed with
			// contains.
			for (int x = (int) Math.max(minX, lower); x <= (int) Math.min(maxX, upper); x++)
				if (contains(x, wz))
					mask |= 1 << (x - minX);
			return mask;
		}
	}

	/**
	 * An elliptical ice sheet centred at (x, z), rotated by angle, with a wavy rim, fissures and
	 * ridges; valley glaciers get lower ridges.
	 */
	public record Glacier(int x, int z, double radiusX, double radiusZ, double angle, int thickness, double phase, boolean valley, long salt) {
		public int addedHeight(int wx, int wz) {
			double dx = wx - x;
			double dz = wz - z;
			double u = dx * Math.cos(angle) + dz * Math.sin(angle);
			double v = -dx * Math.sin(angle) + dz * Math.cos(angle);
			// Squared elliptical distance in the rotated frame: 0 at the center, 1 on the nominal
			// rim.
			double edge = (u * u) / (radiusX * radiusX) + (v * v) / (radiusZ * radiusZ);
			double irregular = 0.12 * Math.sin(u * 0.19 + phase) * Math.cos(v * 0.13 - phase);
			// The rim moves by up to 12 percent either way, so the outline is not a perfect
			// ellipse.
			if (edge > 1.0 + irregular)
				return 0;
			double fissure = Math.sin(u * 0.15 + 0.48 * Math.sin(v * 0.08 + phase) + phase);
			// Narrow bands near fissure zero crossings are cut to bare ground, but only away from
			// the rim.
			if (Math.abs(fissure) < 0.11 && edge < 0.88)
				return 0;
			double ridge = Math.pow(Math.max(0.0, Math.cos(v * 0.14 + Math.sin(u * 0.07) + phase)), 5.0);
			// Height fades near the edge: with thickness 5, no ridge and edge 1.0 the factor is
			// (1.12 - 1.0) * 4 = 0.48, giving floor(2.4) = 2; any point inside stays at least 1
			// block.
			return Math.max(1, (int) Math.floor((thickness + ridge * (valley ? 9 : 13)) * Math.min(1.0, (1.12 - edge) * 4.0)));
		}

		public boolean intersects(int minX, int minZ, int maxX, int maxZ) {
			// The 7 percent margin covers the wavy rim reaching beyond the nominal radius.
			double r = Math.max(radiusX, radiusZ) * 1.07;
			return x + r >= minX && x - r <= maxX && z + r >= minZ && z - r <= maxZ;
		}
	}

	private SilbernIceLandformPlan() {
	}

	/**
	 * Builds every cell plan directly with no caching.
	 */
	public static Plan forChunk(long seed, int chunkX, int chunkZ, Terrain terrain, int minY, int maxY) {
		return forChunk(chunkX, chunkZ, (cellX, cellZ) -> forCell(seed, cellX, cellZ, terrain, minY, maxY));
	}

	public static Plan forChunk(int chunkX, int chunkZ, BiFunction<Integer, Integer, Plan> cellPlans) {
		int minX = chunkX * 16;
		int minZ = chunkZ * 16;
		int maxX = minX + 15;
		int maxZ = minZ + 15;
		List<Spire> spires = new ArrayList<>();
		List<Glacier> glaciers = new ArrayList<>();
		// For chunk 0 the x span is 0 to 15, so cells floorDiv(-80, 48) = -2 through floorDiv(95,
		// 48) = 1 are scanned, four per axis.
		for (int cellX = Math.floorDiv(minX - MAX_REACH, CELL_SIZE); cellX <= Math.floorDiv(maxX + MAX_REACH, CELL_SIZE); cellX++) {
			for (int cellZ = Math.floorDiv(minZ - MAX_REACH, CELL_SIZE); cellZ <= Math.floorDiv(maxZ + MAX_REACH, CELL_SIZE); cellZ++) {
				Plan cellPlan = cellPlans.apply(cellX, cellZ);
				for (Spire spire : cellPlan.spires())
					if (spire.intersects(minX, minZ, maxX, maxZ))
						spires.add(spire);
				for (Glacier glacier : cellPlan.glaciers())
					if (glacier.intersects(minX, minZ, maxX, maxZ))
						glaciers.add(glacier);
			}
		}
		return new Plan(spires, glaciers);
	}

	public static Plan forCell(long seed, int cellX, int cellZ, Terrain terrain, int minY, int maxY) {
		List<Spire> spires = new ArrayList<>();
		List<Glacier> glaciers = new ArrayList<>();
		// Seed and cell coordinates are hashed into one salt that seeds the cell's random source,
		// so a cell's layout depends only on those inputs and the terrain; reordering any random
		// draw below changes every world.
		long salt = mix(seed ^ SALT ^ mix(cellX * 0x9E3779B97F4A7C15L) ^ mix(cellZ * 0xC2B2AE3D27D4EB4FL));
		SplittableRandom random = new SplittableRandom(salt);
		int x = cellX * CELL_SIZE + random.nextInt(CELL_SIZE);
		int z = cellZ * CELL_SIZE + random.nextInt(CELL_SIZE);
		int y = terrain.firstAir(x, z);
		// The anchor is dropped when its surface is below 63, within 24 of the bottom or within 16
		// of the top.
		if (y < 63 || y < minY + 24 || y >= maxY - 16)
			return new Plan(spires, glaciers);
		Profile profile = terrain.profile(x, y, z);
		if (profile == Profile.NONE)
			return new Plan(spires, glaciers);
		boolean glacier = profile == Profile.GLACIER_FIELDS || profile == Profile.GLACIAL_VALLEYS;
		if (glacier) {
			double angle = random.nextDouble() * Math.PI;
			if (profile == Profile.GLACIAL_VALLEYS) {
				// Valley glaciers turn their u axis along the surface gradient measured over 32
				// blocks, unless the terrain is nearly flat (summed difference of 2 or less), in
				// which case the random angle stays.
				int dx = terrain.firstAir(x + 16, z) - terrain.firstAir(x - 16, z);
				int dz = terrain.firstAir(x, z + 16) - terrain.firstAir(x, z - 16);
				if (Math.abs(dx) + Math.abs(dz) > 2)
					angle = Math.atan2(dz, dx);
			}
			glaciers.add(new Glacier(x, z, 38.0 + random.nextDouble() * 17.0, 24.0 + random.nextDouble() * 19.0, angle, 3 + random.nextInt(7), random.nextDouble() * 6.28, profile == Profile.GLACIAL_VALLEYS, salt));
		}
		// Ordinary spikes try 3 spires, giant spires 1, and the glacier and peak profiles 2.
		int attempts = profile == Profile.ORDINARY_SPIKES ? 3 : profile == Profile.GIANT_SPIRES ? 1 : 2;
		for (int i = 0; i < attempts; i++) {
			// Each attempt goes ahead with chance 0.62 for giant spires and 0.75 otherwise.
			if (random.nextDouble() > (profile == Profile.GIANT_SPIRES ? 0.62 : 0.75))
				continue;
			int sx = i == 0 ? x : x + random.nextInt(-16, 17);
			int sz = i == 0 ? z : z + random.nextInt(-16, 17);
			// The first attempt reuses the anchor; later ones land up to 16 blocks away and must
			// lie in the same profile.
			int sy = i == 0 ? y : terrain.firstAir(sx, sz);
			if (terrain.profile(sx, sy, sz) != profile)
				continue;
			// The default arm covers the two glacier profiles, since NONE has already returned.
			int height = switch (profile) {
				case ORDINARY_SPIKES -> random.nextInt(10, 31);
				// One giant spire in ten is 101 to 120 tall; the rest are 60 to 100.
				case GIANT_SPIRES -> random.nextInt(10) == 0 ? random.nextInt(101, 121) : random.nextInt(60, 101);
				case CRYSTALLINE_PEAKS -> random.nextInt(12, 29);
				default -> random.nextInt(18, 49);
			};
			addSpire(spires, random, salt + i, sx, sy, sz, height, profile, terrain, minY, maxY);
			if (profile == Profile.GIANT_SPIRES) {
				// One to three shorter companions, 15 to 45 tall, are scattered within 20 blocks
				// of the anchor with salts from salt + 10.
				int companions = random.nextInt(1, 4);
				for (int j = 0; j < companions; j++) {
					int cx = x + random.nextInt(-20, 21);
					int cz = z + random.nextInt(-20, 21);
					int cy = terrain.firstAir(cx, cz);
					if (terrain.profile(cx, cy, cz) == profile)
						addSpire(spires, random, salt + 10 + j, cx, cy, cz, random.nextInt(15, 46), profile, terrain, minY, maxY);
				}
			}
		}
		return new Plan(spires, glaciers);
	}

	private static void addSpire(List<Spire> result, SplittableRandom random, long salt, int x, int y, int z, int height, Profile profile, Terrain terrain, int minY, int maxY) {
		// Every random value is drawn before the checks below, so a rejected spire uses the same
		// draws as an accepted one and later spires in the cell stay unchanged.
		double radius = height >= 60 ? 6.0 + random.nextDouble() * 5.0 : 2.0 + height * 0.08 + random.nextDouble() * 1.5;
		double direction = random.nextDouble() * Math.PI * 2.0;
		double lean = height * (0.035 + random.nextDouble() * 0.17);
		double rotation = random.nextDouble() * Math.PI * 2.0;
		List<Facet> facets = new ArrayList<>();
		// Six facets 60 degrees apart form a hexagon, each side pushed out by 0.85 to 1.10 of the
		// radius.
		for (int i = 0; i < 6; i++) {
			double angle = rotation + i * Math.PI / 3.0;
			facets.add(new Facet(Math.cos(angle), Math.sin(angle), 0.85 + random.nextDouble() * 0.25));
		}
		Spire spire = new Spire(x, y, z, height, radius, Math.cos(direction) * lean, Math.sin(direction) * lean, random.nextDouble(-1.8, 1.8), random.nextDouble(-1.8, 1.8), salt, facets);
		// Rejected if it starts below 63, its buried base would reach the world bottom, or its top
		// would enter the ceiling clearance.
		if (y < 63 || spire.bottomY() <= minY || spire.topY() > maxY - CEILING_CLEARANCE)
			return;
		// Reject spires whose base straddles a steep slope
		int root = (int) Math.ceil(radius);
		// The surface is sampled one radius away in four directions; any sample more than 15 below
		// or 12 above the anchor rejects the spire.
		for (int[] offset : new int[][]{{root, 0}, {-root, 0}, {0, root}, {0, -root}}) {
			int floor = terrain.firstAir(x + offset[0], z + offset[1]);
			if (floor < y - 15 || floor > y + 12)
				return;
		}
		result.add(spire);
	}

	/**
	 * Scrambles a 64-bit value with xor-shifts and multiplications so nearby inputs give unrelated
	 * outputs; used for salts, ice banding and snow choice.
	 */
	public static long mix(long value) {
		value ^= value >>> 30;
		value *= 0xBF58476D1CE4E5B9L;
		value ^= value >>> 27;
		value *= 0x94D049BB133111EBL;
		return value ^ (value >>> 31);
	}
}
