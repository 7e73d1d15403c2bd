/*
 * Checks deterministic Hueco landform plans against the terrain the server actually generates,
 * without changing the world. A Discovery searches plan cells near cave chambers and in growing
 * rings around the origin, keeping one small representative per required kind plus fossil size
 * classes, a native-dripstone formation, breach profiles and a dense tree stand. inspect then
 * loads every FULL chunk those representatives cover, rasterizes each chunk's plan and compares
 * planned materials with real block states. Last, it checks root attachment, headroom and the
 * stand's trunks. Discovery must finish before chunks are loaded, and attachment only reads chunks
 * that are already loaded.
 */
package net.mcreator.bleachcraft.worldgen.hueco;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.mcreator.bleachcraft.registry.BleachBlocks;
import net.mcreator.bleachcraft.registry.HuecoGeologyBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** Read-only QA for deterministic formation plans and actual FULL terrain output. */
public final class HuecoLandformChecks {
	/**
	 * Upper limit on distinct chunks to load; a larger footprint set fails the report and returns
	 * before any chunk is generated.
	 */
	private static final int MAX_FULL_CHUNKS = 768;
	/**
	 * Kinds that each need a representative. find ignores formations of any other kind entirely,
	 * even for the fossil, dripstone and breach slots.
	 */
	private static final Set<HuecoLandformPlan.Kind> REQUIRED = EnumSet.of(
		HuecoLandformPlan.Kind.UPRIGHT_TREE, HuecoLandformPlan.Kind.SPREADING_TREE,
		HuecoLandformPlan.Kind.SURFACE_TREE, HuecoLandformPlan.Kind.RIBCAGE,
		HuecoLandformPlan.Kind.SKULL, HuecoLandformPlan.Kind.CLAW,
		HuecoLandformPlan.Kind.SPINE, HuecoLandformPlan.Kind.LIMB,
		HuecoLandformPlan.Kind.BONE_SPIKE, HuecoLandformPlan.Kind.GIANT_BONE_SPIKE,
		HuecoLandformPlan.Kind.RED_PILLAR, HuecoLandformPlan.Kind.FALLEN_PILLAR,
		HuecoLandformPlan.Kind.QUARTZ_SHELF, HuecoLandformPlan.Kind.STALAGMITE,
		HuecoLandformPlan.Kind.STALACTITE, HuecoLandformPlan.Kind.MINERAL_RIDGE,
		HuecoLandformPlan.Kind.JOINED_COLUMN);

	private HuecoLandformChecks() {
	}

	/**
	 * Cache key for one plan cell; the FOREST and CAVES callers map block coordinates to it with
	 * floorDiv by 64.
	 */
	private record CellKey(HuecoLandformPlan.Layer layer, int x, int z) {
	}

	/**
	 * Holds all search state and acts as both cell source and terrain oracle for
	 * HuecoLandformPlan. For each slot it keeps the candidate touching the fewest chunks;
	 * comparisons are strict, so on a tie the first one found stays.
	 */
	private static final class Discovery implements HuecoLandformPlan.Cells,
			HuecoLandformPlan.Terrain {
		final ServerLevel level;
		final HuecoDensity layout;
		final long seed;
		/**
		 * Memo that ensures each cell is planned at most once; its size is reported as
		 * discovery_cells.
		 */
		final Map<CellKey, HuecoLandformPlan.Cell> cells = new HashMap<>();
		/**
		 * Positive and negative cave results are cached separately, so caveProbes counts only real
		 * base-column scans.
		 */
		final Map<Long, HuecoLandformPlan.Cave> caves = new HashMap<>();
		final Set<Long> emptyCaves = new HashSet<>();
		final EnumMap<HuecoLandformPlan.Kind, HuecoLandformPlan.Formation> selected =
			new EnumMap<>(HuecoLandformPlan.Kind.class);
		/**
		 * TreeMap keyed by size class, so values iterate large, medium, small.
		 */
		final Map<String, HuecoLandformPlan.Formation> fossilSizes = new TreeMap<>();
		HuecoLandformPlan.Formation nativeDripstone;
		HuecoLandformPlan.Formation breachRim;
		HuecoLandformPlan.Formation exposedFloor;
		/**
		 * First FOREST cell seen with at least six trees; never replaced once set.
		 */
		CellKey stand;
		int caveProbes;
		int breachDiscoveryCells;

		Discovery(ServerLevel level) {
			this.level = level;
			// Discovery cannot work without a density layout, so a null from HuecoDensity.from
			// fails here with a NullPointerException.
			this.layout = Objects.requireNonNull(HuecoDensity.from(
				level.getChunkSource().randomState()));
			seed = layout.layoutSeed();
		}

		public HuecoLandformPlan.Cell get(HuecoLandformPlan.Layer layer, int x, int z) {
			return cells.computeIfAbsent(new CellKey(layer, x, z),
				k -> HuecoLandformPlan.forCell(seed, layer, x, z, this));
		}

		/**
		 * Offers every formation of one cell to each slot it can fill; one formation may fill
		 * several slots at once.
		 */
		void find(HuecoLandformPlan.Layer layer, int x, int z) {
			HuecoLandformPlan.Cell cell = get(layer, x, z);
			for (HuecoLandformPlan.Formation f : cell.formations()) {
				if (!REQUIRED.contains(f.kind())) continue;
				var old = selected.get(f.kind());
				// Red pillars count only from nominal height 80 up; every other kind is always
				// eligible.
				boolean representative = f.kind() != HuecoLandformPlan.Kind.RED_PILLAR
					|| f.nominalHeight() >= 80.0;
				if (representative && (old == null || chunkArea(f) < chunkArea(old))) {
					selected.put(f.kind(), f);
				}
				if (isFossil(f)) {
					// Span thresholds: under 15 is small, 15 up to under 40 is medium, 40 and
					// above is large. For example, 15.0 is medium and 40.0 is large.
					String size = f.nominalSpan() < 15.0 ? "small"
						: f.nominalSpan() < 40.0 ? "medium" : "large";
					HuecoLandformPlan.Formation previous = fossilSizes.get(size);
					if (previous == null || chunkArea(f) < chunkArea(previous)) {
						fossilSizes.put(size, f);
					}
				}
				// The biome is sampled 3 blocks into the formation's body: downward for a
				// stalactite, which hangs below its y, and upward otherwise. It must read
				// dripstone_caverns, and the column must not be forest at that height.
				if (layer == HuecoLandformPlan.Layer.CAVES
					&& !column(f.x(), f.z()).forest(f.y())
					&& biome(f.x(), f.y()
						+ (f.kind() == HuecoLandformPlan.Kind.STALACTITE ? -3 : 3), f.z())
					.equals("dripstone_caverns")
					&& (nativeDripstone == null || chunkArea(f) < chunkArea(nativeDripstone))) {
					nativeDripstone = f;
				}
				if (f.kind() == HuecoLandformPlan.Kind.STALAGMITE) {
					// A surface-layer stalagmite becomes the upper-rim breach candidate.
					if (layer == HuecoLandformPlan.Layer.SURFACE
						&& (breachRim == null
						|| chunkArea(f) < chunkArea(breachRim))) {
						breachRim = f;
					}
					var geometry = column(f.x(), f.z());
					// A cave stalagmite counts as an exposed floor only if its column is exposed,
					// the surface is no more than 5 blocks above its base and it is at least 25
					// tall.
					if (layer == HuecoLandformPlan.Layer.CAVES && geometry.exposed()
						&& surface(f.x(), f.z()) <= f.y() + 5
						&& f.nominalHeight() >= 25.0
						&& (exposedFloor == null
						|| chunkArea(f) < chunkArea(exposedFloor))) {
						exposedFloor = f;
					}
				}
			}
			if (stand == null && layer == HuecoLandformPlan.Layer.FOREST
				&& cell.formations().stream().filter(HuecoLandformChecks::forestTree).count() >= 6) {
				stand = new CellKey(layer, x, z);
			}
		}

		public int surface(int x, int z) { return layout.surfaceAt(x, z); }
		public HuecoLayout.Column column(int x, int z) { return layout.column(x, z); }
		public boolean reserved(int x, int z, double radius) {
			return layout.nearRoute(x, z, radius);
		}
		/**
		 * Biomes are stored per 4-block quart, so coordinates are shifted right by 2, which floors
		 * negatives too: x=37 becomes 9 and x=-1 becomes -1. An unregistered biome yields an empty
		 * path.
		 */
		public String biome(int x, int y, int z) {
			return level.getChunkSource().getGenerator().getBiomeSource().getNoiseBiome(
				x >> 2, y >> 2, z >> 2, level.getChunkSource().randomState().sampler())
				.unwrapKey().map(key -> key.identifier().getPath()).orElse("");
		}
		/**
		 * Scans the base column from y=-40 up to 8 below the surface, capped at 200, for air runs.
		 * A run closes at the next solid block and is measured from the solid block beneath it.
		 * With solid at 9, air from 10 to 29 and solid at 30, the height is 21 and the biome is
		 * checked at 19. A run that is still open at the top is never considered.
		 */
		public HuecoLandformPlan.Cave cave(int x, int z) {
			long key = pack(x, z);
			if (emptyCaves.contains(key)) return null;
			if (caves.containsKey(key)) return caves.get(key);
			caveProbes++;
			NoiseColumn column = level.getChunkSource().getGenerator().getBaseColumn(
				x, z, level, level.getChunkSource().randomState());
			HuecoLandformPlan.Cave best = null;
			int floor = Integer.MIN_VALUE;
			int top = Math.min(200, surface(x, z) - 8);
			for (int y = -40; y <= top; y++) {
				if (column.getBlock(y).isAir()) {
					if (floor == Integer.MIN_VALUE) floor = y - 1;
				} else if (floor != Integer.MIN_VALUE) {
					// Only runs at least 16 tall inside dripstone_caverns qualify, and among them
					// only a taller one replaces the current best.
					if (y - floor >= 16 && biome(x, (floor + y) / 2, z)
						.equals("dripstone_caverns") && (best == null
						|| y - floor > best.height())) {
						best = new HuecoLandformPlan.Cave(floor, y);
					}
					floor = Integer.MIN_VALUE;
				}
			}
			if (best == null) emptyCaves.add(key);
			else caves.put(key, best);
			return best;
		}

		/**
		 * Phase one plans a 5x5 block of FOREST and CAVES cells around every chamber of the 3x3
		 * regions at the origin. Phase two walks square rings every 128 blocks out to 8192, while
		 * any required kind, the stand, native dripstone or a fossil size is still missing. The
		 * breach slots do not extend that loop; discoverBreachProfiles handles them afterwards.
		 */
		void discover() {
			for (int rx = -1; rx <= 1; rx++) {
				for (int rz = -1; rz <= 1; rz++) {
					for (var chamber : layout.region(rx, rz).chambers()) {
						int cx = Math.floorDiv((int) chamber.x(), 64);
						int cz = Math.floorDiv((int) chamber.z(), 64);
						for (int dx = -2; dx <= 2; dx++) {
							for (int dz = -2; dz <= 2; dz++) {
								find(HuecoLandformPlan.Layer.FOREST, cx + dx, cz + dz);
								find(HuecoLandformPlan.Layer.CAVES, cx + dx, cz + dz);
							}
						}
					}
				}
			}
			for (int radius = 0; radius <= 8192
				&& (!selected.keySet().containsAll(REQUIRED) || stand == null
				|| nativeDripstone == null
				|| fossilSizes.size() < 3); radius += 128) {
				for (int x = -radius; x <= radius; x += 128) {
					for (int z = -radius; z <= radius; z += 128) {
						// Only ring perimeter points are visited; radius 0 visits just the origin.
						if (radius > 0 && Math.abs(x) != radius
							&& Math.abs(z) != radius) continue;
						int cx = Math.floorDiv(x, 64), cz = Math.floorDiv(z, 64);
						// The biome is probed 2 blocks above the surface at the centre of the
						// 64-block cell, and probes stop for a biome once its slot is filled.
						int y = surface(x + 32, z + 32);
						String biome = biome(x + 32, y + 2, z + 32);
						boolean wanted = ((biome.equals("bone_wastes")
							|| biome.equals("fossil_chasms")) && !fossilsComplete())
							|| (biome.equals("bone_spikes")
							&& !selected.containsKey(HuecoLandformPlan.Kind.BONE_SPIKE))
							|| (biome.equals("giant_bone_spikes")
							&& !selected.containsKey(HuecoLandformPlan.Kind.GIANT_BONE_SPIKE))
							|| (biome.equals("quartz_badlands")
							&& !selected.containsKey(HuecoLandformPlan.Kind.QUARTZ_SHELF));
						if (wanted) {
							// The 2x2 SURFACE cells cover the whole 128-block step from this
							// sample point.
							for (int dx = 0; dx < 2; dx++) {
								for (int dz = 0; dz < 2; dz++) {
									find(HuecoLandformPlan.Layer.SURFACE, cx + dx, cz + dz);
								}
							}
						}
						if (!selected.containsKey(HuecoLandformPlan.Kind.SURFACE_TREE)
							&& (biome.equals("white_dunes")
							|| biome.equals("hueco_mundo_desert"))) {
							find(HuecoLandformPlan.Layer.FOREST, cx, cz);
						}
						if (nativeDripstone == null) {
							// Four fixed heights are tried, and the first dripstone_caverns hit
							// triggers a single CAVES lookup.
							for (int cy : new int[] { -24, 0, 24, 48 }) {
								if (biome(x + 32, cy, z + 32)
									.equals("dripstone_caverns")) {
									find(HuecoLandformPlan.Layer.CAVES, cx, cz);
									break;
								}
							}
						}
					}
				}
				// Every 1024 blocks of radius, one ring of PILLARS cells is planned. Radius 0 and
				// 1024 both give ring 1; radius 2048 gives the 16 border cells of a 5x5 grid.
				if (radius % 1024 == 0) {
					int cellRadius = Math.max(1, radius / 1024);
					for (int x = -cellRadius; x <= cellRadius; x++) {
						for (int z = -cellRadius; z <= cellRadius; z++) {
							if (Math.abs(x) == cellRadius || Math.abs(z) == cellRadius) {
								find(HuecoLandformPlan.Layer.PILLARS, x, z);
							}
						}
					}
				}
			}
			discoverBreachProfiles();
		}

		/**
		 * Visits cells under each chamber's extent widened by 15%, for regions in rings out to 3.
		 * A chamber at x=100 with radiusX 40 spans 54 to 146, which is cells 0 to 2. It returns as
		 * soon as both breach slots are filled or 2048 distinct cells have been tried.
		 */
		void discoverBreachProfiles() {
			HashSet<Long> visited = new HashSet<>();
			for (int radius = 0; radius <= 3; radius++) {
				for (int rx = -radius; rx <= radius; rx++) {
					for (int rz = -radius; rz <= radius; rz++) {
						if (radius > 0 && Math.abs(rx) != radius
							&& Math.abs(rz) != radius) continue;
						for (var chamber : layout.region(rx, rz).chambers()) {
							int minX = Math.floorDiv((int) (chamber.x()
								- chamber.radiusX() * 1.15), 64);
							int maxX = Math.floorDiv((int) (chamber.x()
								+ chamber.radiusX() * 1.15), 64);
							int minZ = Math.floorDiv((int) (chamber.z()
								- chamber.radiusZ() * 1.15), 64);
							int maxZ = Math.floorDiv((int) (chamber.z()
								+ chamber.radiusZ() * 1.15), 64);
							for (int cx = minX; cx <= maxX; cx++) {
								for (int cz = minZ; cz <= maxZ; cz++) {
									if ((breachRim != null && exposedFloor != null)
										|| breachDiscoveryCells >= 2048) return;
									// Chambers overlap, so the visited set keeps each cell from
									// being counted or planned twice.
									if (!visited.add(pack(cx, cz))) continue;
									breachDiscoveryCells++;
									int x = cx * 64 + 32, z = cz * 64 + 32;
									var geometry = column(x, z);
									if (breachRim == null) {
										find(HuecoLandformPlan.Layer.SURFACE, cx, cz);
									}
									// Cave cells are planned only under exposed columns that are
									// forest 4 blocks above the floor.
									if (exposedFloor == null && geometry.exposed()
										&& geometry.forest(geometry.floor() + 4.0)) {
										find(HuecoLandformPlan.Layer.CAVES, cx, cz);
									}
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Used in the ring search to stop probing bone biomes once all three size classes and all
		 * five fossil kinds are held.
		 */
		boolean fossilsComplete() {
			return fossilSizes.size() == 3 && selected.keySet()
				.containsAll(EnumSet.of(HuecoLandformPlan.Kind.RIBCAGE,
					HuecoLandformPlan.Kind.SKULL, HuecoLandformPlan.Kind.CLAW,
					HuecoLandformPlan.Kind.SPINE, HuecoLandformPlan.Kind.LIMB));
		}
	}

	/**
	 * Builds an insertion-ordered report. On every path it ends with the failures list and a
	 * passed flag, which is true only when nothing failed.
	 */
	public static Map<String, Object> inspect(ServerLevel level) {
		long start = System.nanoTime();
		var report = new LinkedHashMap<String, Object>();
		var failures = new ArrayList<String>();
		var discovery = new Discovery(level);
		discovery.discover();
		var missing = EnumSet.copyOf(REQUIRED);
		missing.removeAll(discovery.selected.keySet());
		if (!missing.isEmpty()) {
			failures.add("No representative immutable plan within bounded discovery: "
				+ missing);
		}
		// Selected kinds come first, then fossils, native dripstone and breach candidates. Each is
		// appended only if not already present, so a formation filling several roles is checked
		// once.
		var representatives =
			new ArrayList<HuecoLandformPlan.Formation>(discovery.selected.values());
		discovery.fossilSizes.values().forEach(fossil -> {
			if (!representatives.contains(fossil)) representatives.add(fossil);
		});
		if (discovery.fossilSizes.size() < 3) {
			failures.add("Missing FULL fossil size classes: "
				+ discovery.fossilSizes.keySet());
		}
		if (discovery.nativeDripstone == null) {
			failures.add("No macro formation in native Dripstone Caverns within bounded discovery");
		} else if (!representatives.contains(discovery.nativeDripstone)) {
			representatives.add(discovery.nativeDripstone);
		}
		if (discovery.breachRim != null && !representatives.contains(discovery.breachRim)) {
			representatives.add(discovery.breachRim);
		}
		if (discovery.exposedFloor != null
			&& !representatives.contains(discovery.exposedFloor)) {
			representatives.add(discovery.exposedFloor);
		}
		report.put("breach_profile_coverage", Map.of(
			"rim_representative_found", discovery.breachRim != null,
			"exposed_floor_representative_found", discovery.exposedFloor != null,
			"additional_candidate_cells", discovery.breachDiscoveryCells,
			"candidate_cell_bound", 2048,
			"coverage_complete", discovery.breachRim != null
				&& discovery.exposedFloor != null,
			"limitation", "Missing rare representatives are reported as a "
				+ "coverage gap; found representatives receive full voxel/root checks."));

		// A sorted set of packed chunk keys makes the load order repeatable, by x and then by
		// unsigned z.
		var footprints = new TreeSet<Long>();
		for (var f : representatives) addFootprint(footprints, f.bounds());
		if (discovery.stand != null) {
			// The stand's whole 64x64 cell from -40 to 90 is included along with every formation
			// bound of that cell.
			int x = discovery.stand.x * 64, z = discovery.stand.z * 64;
			addFootprint(footprints, new HuecoLandformPlan.Bounds(x, -40, z,
				x + 63, 90, z + 63));
			for (var f : discovery.get(discovery.stand.layer,
				discovery.stand.x, discovery.stand.z).formations()) {
				addFootprint(footprints, f.bounds());
			}
		} else failures.add("No complete six-trunk Menos stand discovered");
		report.put("discovered_profiles", discovery.selected.keySet());
		report.put("missing_profiles", missing);
		report.put("discovery_cells", discovery.cells.size());
		report.put("native_column_probes", discovery.caveProbes);
		if (footprints.size() > MAX_FULL_CHUNKS) {
			failures.add("Requested " + footprints.size()
				+ " FULL chunks exceeds QA bound " + MAX_FULL_CHUNKS);
			report.put("failures", failures);
			report.put("passed", false);
			return report;
		}
		var ordered = new ArrayList<>(footprints);
		// With this system property set, chunks load in the opposite order, so digests can be
		// compared across different generation orders.
		boolean reverse = Boolean.getBoolean("bleachcraft.huecoAuditReverse");
		if (reverse) Collections.reverse(ordered);
		var chunks = new LinkedHashMap<Long, LevelChunk>();
		long generation = System.nanoTime();
		for (var key : ordered) {
			// The high 32 bits hold x and the low 32 bits hold z, the reverse of pack.
			chunks.put(key, level.getChunk((int) (key >> 32), (int) key.longValue()));
		}
		report.put("full_chunks", chunks.size());
		report.put("full_generation_ms", (System.nanoTime() - generation) / 1_000_000.0);
		report.put("reverse", reverse);

		var plannedDigests = new TreeMap<String, String>();
		var actualDigests = new TreeMap<String, String>();
		long[] counters = new long[4]; // planned, exact, preserved vegetation, other mismatch
		var mismatchTypes = new TreeMap<String, Integer>();
		var mismatchSamples = new ArrayList<Map<String, Object>>();
		var pos = new BlockPos.MutableBlockPos();
		var materials = materials();
		for (var entry : chunks.entrySet()) {
			int cx = (int) (entry.getKey() >> 32), cz = (int) entry.getKey().longValue();
			var chunk = entry.getValue();
			// The raster covers every formation the plan gives this chunk, not only the
			// representatives.
			var raster = new HuecoLandformRaster(
				HuecoLandformPlan.forChunk(cx, cz, discovery), cx, cz);
			// Both hashes start from the 64-bit FNV offset basis, so they are equal when every
			// voxel matches.
			long plannedHash = 0xcbf29ce484222325L, actualHash = plannedHash;
			for (int i = 0; i < 256; i++) {
				if (!raster.occupied(i)) continue;
				// Column index i encodes the x offset as i/16 and the z offset as i%16; i=37 gives
				// offset x 2, z 5.
				int x = cx * 16 + i / 16, z = cz * 16 + i % 16;
				var column = discovery.column(x, z);
				for (int y = raster.nextY(i, -40); y <= 311;
					y = raster.nextY(i, y + 1)) {
					// Voxels where the column blocks decoration are neither counted nor hashed.
					if (column.blocksDecoration(y)) continue;
					var expected = raster.material(i, y);
					pos.set(x, y, z);
					var actual = chunk.getBlockState(pos);
					// indexOf returns the first equal block, so material ordinals sharing a block
					// hash the same as the matching actual block. Blocks not in the table index as
					// -1 and hash as 0.
					plannedHash = mix(plannedHash, x, y, z,
						indexOf(materials, materials[expected.ordinal()]) + 1);
					counters[0]++;
					int actualMaterial = indexOf(materials, actual.getBlock());
					actualHash = mix(actualHash, x, y, z, actualMaterial + 1);
					if (actual.is(materials[expected.ordinal()])) counters[1]++;
					else if (actual.is(BlockTags.LOGS) || actual.is(BlockTags.LEAVES)) counters[2]++;
					else {
						counters[3]++;
						String wanted = BuiltInRegistries.BLOCK
							.getKey(materials[expected.ordinal()]).toString();
						String found = BuiltInRegistries.BLOCK
							.getKey(actual.getBlock()).toString();
						String mismatch = wanted + " <- " + found;
						mismatchTypes.merge(mismatch, 1, Integer::sum);
						// The first 96 mismatches are always sampled; after that, only the first
						// occurrence of a new material pair is added, up to 128.
						if (mismatchSamples.size() < 96
							|| (mismatchTypes.get(mismatch) == 1 && mismatchSamples.size() < 128)) {
							mismatchSamples.add(Map.of("x", x, "y", y, "z", z,
								"expected", wanted, "actual", found,
								"properties", actual.toString()));
						}
					}
				}
			}
			plannedDigests.put(cx + "," + cz, Long.toUnsignedString(plannedHash, 16));
			actualDigests.put(cx + "," + cz, Long.toUnsignedString(actualHash, 16));
		}
		report.put("planned_geometry_digests", plannedDigests);
		report.put("actual_geometry_digests", actualDigests);
		report.put("planned_voxels", counters[0]);
		report.put("matching_voxels", counters[1]);
		report.put("preserved_vegetation_voxels", counters[2]);
		report.put("other_mismatches", counters[3]);
		report.put("mismatch_material_pairs", mismatchTypes);
		report.put("mismatch_samples", mismatchSamples);
		// Only non-vegetation mismatches fail the report.
		if (counters[3] > 0) {
			failures.add("Planned natural formation material mismatch at "
				+ counters[3] + " non-vegetation voxels");
		}

		var rows = new ArrayList<Map<String, Object>>();
		for (var f : representatives) {
			var row = new LinkedHashMap<String, Object>();
			row.put("kind", f.kind());
			row.put("x", f.x());
			row.put("y", f.y());
			row.put("z", f.z());
			row.put("nominal_height", f.nominalHeight());
			row.put("nominal_span", f.nominalSpan());
			row.put("bounds", f.bounds());
			row.put("primitive_count", f.pieces().size());
			row.put("native_dripstone_cavern", f.equals(discovery.nativeDripstone));
			row.put("breach_profile", f.equals(discovery.breachRim) ? "upper_rim"
				: f.equals(discovery.exposedFloor) ? "exposed_forest_floor" : "none");
			var attachment = attachment(level, f, materials);
			boolean attached = Boolean.TRUE.equals(attachment.get("passed"));
			// The ceiling is the same 311 limit the voxel scans use.
			boolean headroom = f.bounds().maxY() <= 311;
			int[] top = highestMatchingVoxel(level, f, materials);
			row.put("root_attached", attached);
			row.put("within_ceiling", headroom);
			row.put("highest_matching_voxel", top);
			row.put("attachment_evidence", attachment);
			// The viewpoint sits 12 east and 20 south, raised by 55% of the height but at least 8,
			// and capped at 300. A formation 40 tall at y 70 gives y 92.
			row.put("review_position", Map.of("x", f.x() + 12,
				"y", Math.min(300.0, f.y() + Math.max(8.0, f.nominalHeight() * .55)),
				"z", f.z() + 20));
			if (!attached) {
				failures.add("Detached anchor for " + f.kind() + " at "
					+ f.x() + "," + f.y() + "," + f.z());
			}
			// A MIN_VALUE x means no voxel of the formation matched its planned material.
			if (!headroom || top[0] == Integer.MIN_VALUE) {
				failures.add("Missing or clipped formation " + f.kind());
			}
			rows.add(row);
		}
		report.put("representatives", rows);

		if (discovery.stand != null) {
			var forest = discovery.get(discovery.stand.layer, discovery.stand.x,
				discovery.stand.z).formations().stream()
				.filter(HuecoLandformChecks::forestTree).toList();
			int standing = 0;
			for (var f : forest) {
				// A trunk counts as standing when the block 3 above its base is stripped pale oak
				// wood.
				if (level.getBlockState(new BlockPos(f.x(), f.y() + 3, f.z()))
					.is(Blocks.STRIPPED_PALE_OAK_WOOD)) standing++;
			}
			report.put("tree_stand", Map.of("cell_x", discovery.stand.x,
				"cell_z", discovery.stand.z, "area_blocks", 64 * 64,
				"planned_trunks", forest.size(), "actual_trunks", standing));
			// Fails unless every planned trunk stands and the count lies between 6 and 10.
			if (standing != forest.size() || standing < 6 || standing > 10) {
				failures.add("Menos stand density mismatch "
					+ standing + "/" + forest.size());
			}
		}
		report.put("seconds", (System.nanoTime() - start) / 1_000_000_000.0);
		report.put("failures", failures);
		report.put("passed", failures.isEmpty());
		report.put("limits", List.of(
			"Complete bounded footprints around deterministic chosen representatives, not a world population census.",
			"Geometry digests compare the same predicted voxel mask across optional BOP, chunk order and reload runs; existing foliage is reported separately.",
			"Root support samples verify emitted attachment; human review determines the final scenic quality."));
		return report;
	}

	private static boolean forestTree(HuecoLandformPlan.Formation f) {
		return f.kind() == HuecoLandformPlan.Kind.UPRIGHT_TREE
			|| f.kind() == HuecoLandformPlan.Kind.SPREADING_TREE;
	}

	private static boolean isFossil(HuecoLandformPlan.Formation f) {
		return switch (f.kind()) {
			case RIBCAGE, SKULL, CLAW, SPINE, LIMB -> true;
			default -> false;
		};
	}

	/**
	 * Counts the chunks under the bounds' x-z rectangle; minX -3 to maxX 20 spans chunks -1 to 1,
	 * so 3 across.
	 */
	private static int chunkArea(HuecoLandformPlan.Formation f) {
		var b = f.bounds();
		return (Math.floorDiv(b.maxX(), 16) - Math.floorDiv(b.minX(), 16) + 1)
			* (Math.floorDiv(b.maxZ(), 16) - Math.floorDiv(b.minZ(), 16) + 1);
	}

	private static void addFootprint(Set<Long> out, HuecoLandformPlan.Bounds bounds) {
		for (int x = Math.floorDiv(bounds.minX(), 16); x <= Math.floorDiv(bounds.maxX(), 16); x++) {
			for (int z = Math.floorDiv(bounds.minZ(), 16); z <= Math.floorDiv(bounds.maxZ(), 16); z++) {
				out.add(pack(x, z));
			}
		}
	}

	/**
	 * Root zones reach band blocks in from each end of the formation, with band equal to a third
	 * of the height clamped to 4..12. A standing formation 30 tall at y 64 gets band 10, a floor
	 * zone up to 74 and a ceiling zone from 84. Each correctly placed voxel in a zone is tested on
	 * six faces for solid support outside the formation. A voxel in both zones counts toward both.
	 */
	private static Map<String, Object> attachment(ServerLevel level,
		HuecoLandformPlan.Formation f, Block[] materials) {
		int floorContacts = 0, ceilingContacts = 0, lateralContacts = 0;
		int columns = 0;
		var contacts = new ArrayList<Map<String, Object>>();
		var b = f.bounds();
		double band = Math.max(4.0, Math.min(12.0, f.nominalHeight() / 3.0));
		boolean hanging = f.kind() == HuecoLandformPlan.Kind.STALACTITE;
		double floorLimit = (hanging ? f.y() - f.nominalHeight() : f.y()) + band;
		double ceilingLimit = (hanging ? f.y() : f.y() + f.nominalHeight()) - band;
		int[][] neighbors = {{1,0,0},{-1,0,0},{0,1,0},{0,-1,0},{0,0,1},{0,0,-1}};
		for (int cx = Math.floorDiv(b.minX(), 16); cx <= Math.floorDiv(b.maxX(), 16); cx++) {
			for (int cz = Math.floorDiv(b.minZ(), 16); cz <= Math.floorDiv(b.maxZ(), 16); cz++) {
				// Chunks that are not loaded are skipped, so they add neither columns nor
				// contacts.
				var chunk = level.getChunkSource().getChunkNow(cx, cz);
				if (chunk == null) continue;
				var raster = new HuecoLandformRaster(List.of(f), cx, cz);
				for (int column = 0; column < 256; column++) {
					if (!raster.occupied(column)) continue;
					columns++;
					int x = cx * 16 + column / 16, z = cz * 16 + column % 16;
					for (int y = raster.nextY(column, -40); y <= 311;
						y = raster.nextY(column, y + 1)) {
						boolean atFloor = y <= floorLimit;
						boolean atCeiling = y >= ceilingLimit;
						if (!atFloor && !atCeiling) continue;
						var actual = new BlockPos(x, y, z);
						if (!chunk.getBlockState(actual)
							.is(materials[raster.material(column, y).ordinal()])) continue;
						for (var d : neighbors) {
							var contact = actual.offset(d[0], d[1], d[2]);
							// Neighbours outside y -64..319 or inside the formation's own pieces
							// cannot count as support.
							if (contact.getY() < -64 || contact.getY() >= 320
								|| contains(f, contact)) continue;
							var supportChunk = level.getChunkSource().getChunkNow(
								Math.floorDiv(contact.getX(), 16),
								Math.floorDiv(contact.getZ(), 16));
							if (supportChunk == null) continue;
							var support = supportChunk.getBlockState(contact);
							// Air, fluids, logs, leaves, white pointed dripstone and blocks
							// without collision are rejected as roots.
							if (support.isAir() || !support.getFluidState().isEmpty()
								|| support.is(BlockTags.LOGS) || support.is(BlockTags.LEAVES)
								|| support.is(HuecoGeologyBlocks.WHITE_POINTED_DRIPSTONE.get())
								|| support.getCollisionShape(level, contact).isEmpty()) continue;
							if (atFloor) floorContacts++;
							if (atCeiling) ceilingContacts++;
							if (d[1] == 0) lateralContacts++;
							if (contacts.size() < 12) {
								contacts.add(Map.of("x", contact.getX(), "y", contact.getY(),
									"z", contact.getZ(), "side", atFloor ? "floor" : "ceiling",
									"face", List.of(d[0], d[1], d[2]),
									"material", BuiltInRegistries.BLOCK.getKey(support.getBlock()).toString()));
							}
						}
					}
				}
			}
		}
		// Joined columns need both ends rooted, stalactites the ceiling, and every other kind the
		// floor.
		boolean passed = switch (f.kind()) {
			case JOINED_COLUMN -> floorContacts > 0 && ceilingContacts > 0;
			case STALACTITE -> ceilingContacts > 0;
			default -> floorContacts > 0;
		};
		return Map.of("method", "six_faces_bounded_root_zones",
			"floor_face_contacts", floorContacts,
			"ceiling_face_contacts", ceilingContacts,
			"lateral_face_contacts", lateralContacts,
			"floor_root_zone_max_y", floorLimit,
			"ceiling_root_zone_min_y", ceilingLimit,
			"footprint_columns", columns, "contacts", contacts, "passed", passed);
	}

	/**
	 * The bounds test is a cheap early exit before checking each piece.
	 */
	private static boolean contains(HuecoLandformPlan.Formation f, BlockPos p) {
		var b = f.bounds();
		if (p.getX() < b.minX() || p.getX() > b.maxX()
			|| p.getY() < b.minY() || p.getY() > b.maxY()
			|| p.getZ() < b.minZ() || p.getZ() > b.maxZ()) return false;
		for (var piece : f.pieces()) if (piece.contains(p.getX(), p.getY(), p.getZ())) return true;
		return false;
	}

	/**
	 * Scans from the top down, then by x and z, returning the first voxel whose actual block
	 * equals the material of a piece containing it.
	 */
	private static int[] highestMatchingVoxel(ServerLevel level,
		HuecoLandformPlan.Formation f, Block[] materials) {
		var b = f.bounds();
		var pos = new BlockPos.MutableBlockPos();
		for (int y = b.maxY(); y >= b.minY(); y--) {
			for (int x = b.minX(); x <= b.maxX(); x++) {
				for (int z = b.minZ(); z <= b.maxZ(); z++) {
					for (var p : f.pieces()) {
						if (!p.contains(x, y, z)) continue;
						pos.set(x, y, z);
						if (level.getBlockState(pos).is(materials[p.material().ordinal()])) {
							return new int[] {x, y, z};
						}
					}
				}
			}
		}
		return new int[] {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
	}

	/**
	 * Compares by identity and returns the first index, or -1 when the block is absent.
	 */
	private static int indexOf(Block[] blocks, Block block) {
		for (int i = 0; i < blocks.length; i++) if (blocks[i] == block) return i;
		return -1;
	}

	/**
	 * FNV-style xor then multiply by the 64-bit FNV prime; the result depends on voxel order.
	 */
	private static long mix(long value, int x, int y, int z, int material) {
		return (value ^ (x * 31L) ^ y ^ (z * 17L) ^ material) * 1099511628211L;
	}

	/**
	 * Masking z keeps a negative z from flipping x's bits; pack(-1, 5) is 0xFFFFFFFF00000005.
	 */
	private static long pack(int x, int z) {
		return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
	}

	/**
	 * Indexed by a planned material's ordinal, so the entries must follow that enum's order;
	 * several ordinals share a block.
	 */
	private static Block[] materials() {
		return new Block[] {Blocks.STRIPPED_PALE_OAK_WOOD, Blocks.STRIPPED_PALE_OAK_WOOD,
			Blocks.STRIPPED_PALE_OAK_WOOD, Blocks.BONE_BLOCK, Blocks.BONE_BLOCK,
			Blocks.BONE_BLOCK, HuecoGeologyBlocks.WHITE_STONE.get(),
			HuecoGeologyBlocks.WHITE_DRIPSTONE_BLOCK.get(),
			BleachBlocks.WEATHERED_QUARTZ.get(), Blocks.CONCRETE.pick(DyeColor.RED),
			Blocks.DYED_TERRACOTTA.pick(DyeColor.RED)};
	}
}
