/*
 * Measures, for each seed in a fixed list, how far the spike biomes spread, how the principal
 * Menos chambers and exposed chamber sites line up with native terrain, and how tall nonforest
 * cave air runs are, and returns everything as a nested map report. inspect builds one Sampler per
 * seed, with its own RandomState, and passes it in turn to spike discovery, then footprint flood
 * fills from the discovered anchors, then the Menos, exposed-site and cave probes. The Sampler's
 * probe counters accumulate across all of those calls. A shared misses list collects every target
 * shortfall. Spike discovery must run first because footprints start from its sites.
 */
package net.mcreator.bleachcraft.worldgen.hueco;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Read-only spread and cavity metrics.  The largest-spike values are
 * connected-component lower bounds over a fixed 16-block surface grid: a
 * truncated component says the size is at least that large, not that the
 * complete biome has that diameter.
 */
public final class HuecoRegionMeasurements {
	/**
	 * Grid spacing for surface and envelope scans; samples sit at cell centres, index * 16 + 8.
	 */
	private static final int STEP = 16;
	/**
	 * Per-search budget, applied separately to discovery surface samples, footprint cells,
	 * envelope samples and exposed layout samples.
	 */
	private static final int SEARCH_LIMIT = 16_384;
	/**
	 * Largest per-axis block offset from the footprint origin cell; 4096 / 16 allows 256 cells
	 * each way before a neighbour is clipped.
	 */
	private static final int COMPONENT_RADIUS = 4_096;
	/**
	 * Measurement seeds, used instead of the level's own seed; exposed() reports whether one of
	 * them equals it.
	 */
	private static final long[] SEEDS = {0L, 1L, 42L, 12_345L, -2_026L};

	private HuecoRegionMeasurements() {
	}

	/**
	 * Runs every measurement per seed and times each seed row. A RuntimeException for one seed is
	 * recorded in errors while later seeds still run. The partial row keeps whatever was put
	 * before the failure, plus its milliseconds. "completed" needs no errors, and "targets_met"
	 * additionally needs no misses.
	 */
	public static Map<String, Object> inspect(ServerLevel level) {
		long started = System.nanoTime();
		Map<String, Object> report = new LinkedHashMap<>();
		Map<String, Object> seeds = new LinkedHashMap<>();
		List<String> misses = new ArrayList<>();
		List<String> errors = new ArrayList<>();
		for (long seed : SEEDS) {
			long start = System.nanoTime();
			Map<String, Object> row = new LinkedHashMap<>();
			try {
				Sampler s = new Sampler(level, seed);
				Discovery d = discoverSpikeSites(s);
				row.put("spike_discovery", d.report);
				Map<String, Object> footprints = new LinkedHashMap<>();
				for (String biome : List.of("bone_spikes", "giant_bone_spikes")) {
					// Target ranges for the maximum axis span: 160 to 400 blocks for bone_spikes
					// and 300 to 800 for giant_bone_spikes.
					int targetLow = biome.equals("bone_spikes") ? 160 : 300;
					int targetHigh = biome.equals("bone_spikes") ? 400 : 800;
					Site site = d.sites.get(biome);
					if (site == null) {
						footprints.put(biome, Map.of("found", false));
						misses.add("Seed " + seed + ": no " + biome + " representative within bounded discovery");
					} else {
						footprints.put(biome, footprint(s, biome, site, targetLow, targetHigh, seed, misses));
					}
				}
				row.put("connected_spike_footprints", footprints);
				row.put("principal_menos_network", menos(s, seed, misses));
				row.put("exposed_menos", exposed(s, seed, misses));
				row.put("nonforest_caves", caves(s, seed, misses));
				// Read after every probe for this seed, so these are totals across discovery,
				// footprints, Menos, exposed and cave work.
				row.put("native_base_height_probes", s.heightProbes);
				row.put("native_base_column_probes", s.columnProbes);
				row.put("native_biome_probes", s.biomeProbes);
			} catch (RuntimeException ex) {
				errors.add("Seed " + seed + ": " + ex);
			}
			row.put("milliseconds", (System.nanoTime() - start) / 1_000_000.0);
			seeds.put(Long.toString(seed), row);
		}
		report.put("seeds", seeds);
		report.put("target_misses", misses);
		report.put("errors", errors);
		report.put("completed", errors.isEmpty());
		report.put("targets_met", errors.isEmpty() && misses.isEmpty());
		report.put("seconds", (System.nanoTime() - started) / 1_000_000_000.0);
		report.put("method", List.of(
				"Spike discovery uses a bounded 128-block ring search, confirming candidates at their actual noise surface height.",
				"Footprints use four-neighbor connected surface-biome samples every 16 blocks, at native getBaseHeight elevations; thin sub-grid bridges and Minecraft's final biome jitter are not resolved.",
				"Each footprint search evaluates at most 16384 cells and stays within 4096 blocks of its anchor. Truncated widths/areas are lower bounds, never complete dimensions.",
				"Cave measurements are actual seeded native base-column air runs before native carvers, decoration and FULL generation. Authored Menos and entrance-cut volumes are excluded from nonforest cave runs.",
				"Exposed-chamber candidates preserve an unbreached layout envelope and have a continuous native air column above the forest floor. Returned coordinates still require FULL decoration/route checks.",
				"No chunks are requested or mutated by this companion. Surface footprint area is sampled area, not biome-count weighting."));
		return report;
	}

	/**
	 * A confirmed spike position whose y is the native OCEAN_FLOOR_WG height.
	 */
	private record Site(int x, int y, int z) {
	}

	/**
	 * Grid indices in STEP units, not block coordinates.
	 */
	private record Cell(int x, int z) {
	}

	/**
	 * floor and ceiling are the solid blocks bounding the run, so height() counts only air. Air at
	 * y 10 through 14 gives AirRun(9, 15) and a height of 5.
	 */
	private record AirRun(int floor, int ceiling) {
		int height() { return ceiling - floor - 1; }
	}

	private record Discovery(Map<String, Site> sites, Map<String, Object> report) {
	}

	/**
	 * Holds one seed's generator view. A non-noise generator fails the cast, and a null layout
	 * fails requireNonNull, both as RuntimeExceptions that inspect records under errors.
	 */
	private static final class Sampler {
		final ServerLevel level;
		final NoiseBasedChunkGenerator generator;
		final RandomState state;
		final HuecoDensity layout;
		long heightProbes;
		long columnProbes;
		long biomeProbes;

		Sampler(ServerLevel level, long seed) {
			this.level = level;
			this.generator = (NoiseBasedChunkGenerator) level.getChunkSource().getGenerator();
			this.state = RandomState.create(generator.generatorSettings().value(),
					level.registryAccess().lookupOrThrow(Registries.NOISE), seed);
			this.layout = Objects.requireNonNull(HuecoDensity.from(state));
		}

		String biome(int x, int y, int z) {
			biomeProbes++;
			// Biome lookups use quart coordinates, where >> 2 floors, so x = -1 maps to quart -1.
			// orElseThrow fails on an unkeyed holder, and getPath drops the namespace.
			return generator.getBiomeSource().getNoiseBiome(x >> 2, y >> 2, z >> 2, state.sampler())
					.unwrapKey().orElseThrow().identifier().getPath();
		}

		int height(int x, int z) {
			heightProbes++;
			return generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, state);
		}

		NoiseColumn column(int x, int z) {
			columnProbes++;
			return generator.getBaseColumn(x, z, level, state);
		}
	}

	/**
	 * Square-ring search in 128-block steps, where ring k has 8k points on its perimeter. Through
	 * ring 63 that is 1 + 4 * 63 * 64 = 16129 samples, so the budget runs out partway through the
	 * 8192-block ring and the 12288 bound is never reached. Each point first guesses its biome at
	 * the layout surface estimate. Only spike guesses pay for a native height check, which must
	 * agree before a site is kept.
	 */
	private static Discovery discoverSpikeSites(Sampler s) {
		Map<String, Site> sites = new LinkedHashMap<>();
		int surfaceSamples = 0;
		int verifiedSamples = 0;
		int ring = 0;
		searchOuter:
		for (int radius = 0; radius <= 12_288; radius += 128) {
			ring = radius;
			for (int ox = -radius; ox <= radius; ox += 128) {
				for (int oz = -radius; oz <= radius; oz += 128) {
					if (radius > 0 && Math.abs(ox) != radius && Math.abs(oz) != radius) continue;
					// Post-increment lets the counter reach SEARCH_LIMIT + 1 on the breaking pass,
					// which is why the report clamps it with Math.min.
					if (surfaceSamples++ >= SEARCH_LIMIT) break searchOuter;
					int estimate = s.layout.surfaceAt(ox + 8, oz + 8) + 2;
					String predicted = s.biome(ox + 8, estimate, oz + 8);
					if (!predicted.equals("bone_spikes") && !predicted.equals("giant_bone_spikes")) continue;
					// Only the first confirmed site per biome is kept; later hits for an
					// already-found biome skip the native height check.
					if (sites.containsKey(predicted)) continue;
					int y = s.height(ox + 8, oz + 8);
					verifiedSamples++;
					if (s.biome(ox + 8, y, oz + 8).equals(predicted)) {
						sites.put(predicted, new Site(ox + 8, y, oz + 8));
					}
					// Stops once both biomes have sites; "search_truncated" is true whenever fewer
					// than two were found.
					if (sites.size() == 2) break searchOuter;
				}
			}
		}
		return new Discovery(sites, Map.of(
				"samples", Math.min(surfaceSamples, SEARCH_LIMIT),
				"native_height_checks", verifiedSamples,
				"last_radius_blocks", ring,
				"search_truncated", sites.size() < 2,
				"sites", sites));
	}

	/**
	 * Breadth-first flood fill over the 16-block grid from the anchor's cell, using four
	 * neighbours. Every dequeued cell costs a height and a biome probe. Only cells whose biome at
	 * native height equals id extend the bounds and enqueue neighbours. Bounds use cell edges
	 * (centre ± 8), so one matching cell gives widths of 16.
	 */
	private static Map<String, Object> footprint(Sampler s, String id, Site first, int low, int high,
			long seed, List<String> misses) {
		ArrayDeque<Cell> frontier = new ArrayDeque<>();
		Set<Cell> visited = new HashSet<>();
		// floorDiv keeps negative coordinates in the right cell: anchor x = -120 gives cell -8,
		// whose centre is -8 * 16 + 8 = -120 again, the same column.
		Cell origin = new Cell(Math.floorDiv(first.x, STEP), Math.floorDiv(first.z, STEP));
		frontier.add(origin);
		visited.add(origin);
		int samples = 0;
		int connected = 0;
		int minX = Integer.MAX_VALUE;
		int minZ = minX;
		int maxX = Integer.MIN_VALUE;
		int maxZ = maxX;
		int minY = Integer.MAX_VALUE;
		int maxY = Integer.MIN_VALUE;
		int radiusClipped = 0;
		while (!frontier.isEmpty() && samples < SEARCH_LIMIT) {
			Cell cell = frontier.removeFirst();
			int x = cell.x * STEP + 8;
			int z = cell.z * STEP + 8;
			int y = s.height(x, z);
			samples++;
			if (!s.biome(x, y, z).equals(id)) continue;
			connected++;
			minX = Math.min(minX, x - STEP / 2);
			maxX = Math.max(maxX, x + STEP / 2);
			minZ = Math.min(minZ, z - STEP / 2);
			maxZ = Math.max(maxZ, z + STEP / 2);
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
			for (Cell next : List.of(new Cell(cell.x - 1, cell.z), new Cell(cell.x + 1, cell.z),
					new Cell(cell.x, cell.z - 1), new Cell(cell.x, cell.z + 1))) {
				// An offset of exactly 256 cells (4096 blocks) is allowed, but 257 is clipped.
				// Every clipped edge marks the result truncated, even if that neighbour would not
				// have matched.
				if (Math.abs(next.x - origin.x) * STEP > COMPONENT_RADIUS
						|| Math.abs(next.z - origin.z) * STEP > COMPONENT_RADIUS) {
					radiusClipped++;
					continue;
				}
				// HashSet.add returns false for a cell already seen, so each cell is enqueued at
				// most once.
				if (visited.add(next)) frontier.addLast(next);
			}
		}
		boolean truncated = !frontier.isEmpty() || radiusClipped > 0;
		int widthX = connected == 0 ? 0 : maxX - minX;
		int widthZ = connected == 0 ? 0 : maxZ - minZ;
		int span = Math.max(widthX, widthZ);
		// Above_target is tested first because a lower bound that already exceeds high is
		// conclusive: a truncated 432-block bone_spikes span is above_target. A truncated span at
		// or under high is reported as incomplete rather than below.
		String status = span > high ? "above_target" : truncated ? "incomplete_lower_bound"
				: span < low ? "below_target" : "within_target";
		if (!status.equals("within_target")) {
			misses.add("Seed " + seed + " " + id + ": observed max-axis span " + span
					+ " blocks, target " + low + "-" + high + ", " + status
					+ (truncated ? " (truncated)" : ""));
		}
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("found", true);
		row.put("anchor", first);
		row.put("grid_step_blocks", STEP);
		row.put("sampled_cells", samples);
		row.put("connected_cells", connected);
		row.put("sampled_area_blocks_squared", connected * (long) STEP * STEP);
		row.put("width_x_blocks", widthX);
		row.put("width_z_blocks", widthZ);
		row.put("max_axis_span_blocks", span);
		// Diameter of a circle with the sampled area: 100 cells is 25600 square blocks, giving
		// about 180.5.
		row.put("equivalent_area_diameter_blocks", 2.0 * Math.sqrt(connected * (double) STEP * STEP / Math.PI));
		// With no matching cell these stay at the MAX_VALUE and MIN_VALUE starting values.
		row.put("bounds", Map.of("min_x", minX, "max_x_exclusive", maxX,
				"min_z", minZ, "max_z_exclusive", maxZ,
				"min_surface_y", minY, "max_surface_y", maxY));
		row.put("sample_budget", SEARCH_LIMIT);
		row.put("boundary_truncated", truncated);
		row.put("unevaluated_frontier_cells", frontier.size());
		row.put("radius_clipped_neighbor_edges", radiusClipped);
		row.put("target_range_blocks", List.of(low, high));
		row.put("target_metric", "maximum horizontal axis span of connected sampled component");
		row.put("target_status", status);
		return row;
	}

	/**
	 * Checks every chamber of layout region (0, 0) against one native column each, then scans a
	 * 16-block grid over the union of chamber boxes widened by 1.15 times their radii. Forest
	 * cells found there give the envelope's area, widths and headroom stats.
	 */
	private static Map<String, Object> menos(Sampler s, long seed, List<String> misses) {
		HuecoLayout.Region r = s.layout.region(0, 0);
		List<Map<String, Object>> chambers = new ArrayList<>();
		List<Integer> headrooms = new ArrayList<>();
		int minX = Integer.MAX_VALUE;
		int minZ = minX;
		int maxX = Integer.MIN_VALUE;
		int maxZ = maxX;
		for (HuecoLayout.Chamber c : r.chambers()) {
			minX = Math.min(minX, (int) Math.floor(c.x() - c.radiusX() * 1.15));
			maxX = Math.max(maxX, (int) Math.ceil(c.x() + c.radiusX() * 1.15));
			minZ = Math.min(minZ, (int) Math.floor(c.z() - c.radiusZ() * 1.15));
			maxZ = Math.max(maxZ, (int) Math.ceil(c.z() + c.radiusZ() * 1.15));
			int x = (int) Math.round(c.x());
			// The probed column is the rounded chamber centre shifted 45 blocks toward positive z.
			int z = (int) Math.round(c.z()) + 45;
			HuecoLayout.Column n = s.layout.column(x, z);
			NoiseColumn column = s.column(x, z);
			// Longest air run strictly between the layout floor and roof, from floor(floor) + 1 to
			// ceil(roof) - 1.
			int nativeHeadroom = largestAirRun(column, (int) Math.floor(n.floor()) + 1, (int) Math.ceil(n.roof()) - 1);
			int basal = 0;
			int roof = 0;
			// Any air in the 24 blocks from -64 to -41 counts as a basal miss.
			for (int y = -64; y <= -41; y++) if (column.getBlock(y).isAir()) basal++;
			// Counts solid blocks in the 32 above ceil(roof); fewer than 32 is a miss only for
			// chambers not marked exposed.
			for (int y = (int) Math.ceil(n.roof()); y < (int) Math.ceil(n.roof()) + 32; y++) {
				if (!column.getBlock(y).isAir()) roof++;
			}
			int sampleY = (int) Math.floor(n.floor()) + 8;
			String biome = s.biome(x, sampleY, z);
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("x", x); row.put("z", z); row.put("floor", n.floor()); row.put("roof", n.roof());
			row.put("layout_headroom", n.roof() - n.floor());
			row.put("largest_native_air_run", nativeHeadroom);
			row.put("biome_near_floor", biome);
			row.put("intentional_exposure", n.exposed());
			row.put("basal_air_blocks", basal); row.put("solid_roof_blocks_of_32", roof);
			chambers.add(row);
			if (basal > 0 || (!n.exposed() && roof < 32)) {
				misses.add("Seed " + seed + ": Menos basal/roof shell miss at " + x + "," + z);
			}
			if (!biome.equals("menos_forest_caverns")) {
				misses.add("Seed " + seed + ": principal chamber biome mismatch at " + x + "," + z + " -> " + biome);
			}
			// The native run must fall within 45 to 75 inclusive.
			if (nativeHeadroom < 45 || nativeHeadroom > 75) {
				misses.add("Seed " + seed + ": principal chamber native air run " + nativeHeadroom
						+ " at " + x + "," + z + " outside 45-75 target");
			}
		}
		int samples = 0;
		int forest = 0;
		int fminX = Integer.MAX_VALUE;
		int fminZ = fminX;
		int fmaxX = Integer.MIN_VALUE;
		int fmaxZ = fmaxX;
		// Starts on a cell centre: minX = -37 gives -48 + 8 = -40. If there are no chambers, minX
		// stays MAX_VALUE, the start exceeds maxX and nothing is scanned.
		for (int x = Math.floorDiv(minX, 16) * 16 + 8; x <= maxX; x += 16) {
			for (int z = Math.floorDiv(minZ, 16) * 16 + 8; z <= maxZ; z += 16) {
				if (samples++ >= SEARCH_LIMIT) break;
				HuecoLayout.Column n = s.layout.column(x, z);
				if (n.forest(n.floor() + 8.0)) {
					forest++;
					headrooms.add((int) Math.floor(n.roof() - n.floor()));
					fminX = Math.min(fminX, x - 8);
					fmaxX = Math.max(fmaxX, x + 8);
					fminZ = Math.min(fminZ, z - 8);
					fmaxZ = Math.max(fmaxZ, z + 8);
				}
			}
			// The inner break only leaves the z loop. The failing post-increment pushes samples
			// past SEARCH_LIMIT, so this check ends the x loop too.
			if (samples > SEARCH_LIMIT) break;
		}
		return Map.of("region", List.of(0, 0), "principal_columns", chambers,
				"envelope_grid_samples", Math.min(samples, SEARCH_LIMIT),
				"envelope_scan_truncated", samples > SEARCH_LIMIT,
				"forest_envelope_cells", forest,
				"sampled_envelope_area_blocks_squared", forest * 256L,
				"envelope_width_x_blocks", forest == 0 ? 0 : fmaxX - fminX,
				"envelope_width_z_blocks", forest == 0 ? 0 : fmaxZ - fminZ,
				"envelope_headroom_including_lobe_edges", stats(headrooms));
	}

	/**
	 * Walks square rings of layout regions out to radius 4 (at most 81 regions). Within each
	 * chamber it samples a 32-block grid across the radius box. Layout-qualified candidates are
	 * then confirmed against a native column. The search stops at 3 sites, the sample budget, or
	 * 32 native checks, whichever comes first.
	 */
	private static Map<String, Object> exposed(Sampler s, long seed, List<String> misses) {
		List<Map<String, Object>> sites = new ArrayList<>();
		int samples = 0;
		int candidates = 0;
		int baseColumnChecks = 0;
		int regionsExamined = 0;
		Set<Long> checkedColumns = new HashSet<>();
		searchOuter:
		for (int radius = 0; radius <= 4; radius++) {
			for (int rx = -radius; rx <= radius; rx++) {
				for (int rz = -radius; rz <= radius; rz++) {
					// Only regions on the square ring at this radius.
					if (radius > 0 && Math.abs(rx) != radius && Math.abs(rz) != radius) continue;
					regionsExamined++;
					HuecoLayout.Region r = s.layout.region(rx, rz);
					for (HuecoLayout.Chamber c : r.chambers()) {
						for (int ox = (int) -c.radiusX(); ox <= c.radiusX(); ox += 32) {
							for (int oz = (int) -c.radiusZ(); oz <= c.radiusZ(); oz += 32) {
								if (samples++ >= SEARCH_LIMIT || baseColumnChecks >= 32) break searchOuter;
								int x = (int) Math.round(c.x()) + ox;
								int z = (int) Math.round(c.z()) + oz;
								// Packed keys skip columns already visited through an overlapping
								// chamber or neighbouring region.
								if (!checkedColumns.add(pack(x, z))) continue;
								HuecoLayout.Column n = s.layout.column(x, z);
								if (!n.exposed() || !n.forest(n.floor() + 8.0) || n.route()) continue;
								// Skip columns whose authored surface rises above the chamber roof.
								if (s.layout.surfaceAt(x, z) > n.roof()) continue;
								candidates++;
								NoiseColumn column = s.column(x, z);
								baseColumnChecks++;
								int landing = (int) Math.floor(n.floor()) + 1;
								int top = highestSolid(column);
								// Needs landing + 1 to be air and nothing solid above it. Together
								// these mean the highest solid block is at or below landing, so
								// the column is open above the floor. For example, floor 30.4
								// gives landing 31, and y 32 and up must be air.
								if (top > landing + 1 || !column.getBlock(landing + 1).isAir()) continue;
								Map<String, Object> site = new LinkedHashMap<>();
								site.put("x", x); site.put("y", landing + 1); site.put("z", z);
								site.put("chamber_floor", n.floor()); site.put("chamber_roof", n.roof());
								site.put("nominal_unbreached_surface", s.layout.roofSurface()
										.compute(new DensityFunction.SinglePointContext(x, 0, z)));
								site.put("authored_breached_surface", s.layout.surfaceAt(x, z));
								site.put("native_highest_solid_y", top);
								site.put("native_open_air_to_sky", true);
								site.put("forest_biome_at_landing", s.biome(x, landing + 8, z));
								site.put("full_generation_verified", false);
								sites.add(site);
								if (sites.size() >= 3) break searchOuter;
							}
						}
					}
				}
			}
		}
		if (sites.isEmpty()) {
			misses.add("Seed " + seed + ": no continuous exposed Menos air column verified within bounded search");
		}
		return Map.of("sites", sites, "layout_samples", Math.min(samples, SEARCH_LIMIT),
				"regions_examined", regionsExamined,
				"exposed_layout_candidates", candidates, "native_column_checks", baseColumnChecks,
				"search_budget_reached", samples >= SEARCH_LIMIT || baseColumnChecks >= 32,
				"full_check_seed_matches_level", seed == s.level.getSeed());
	}

	/**
	 * Probes 96 native columns on a 12 by 8 grid spaced 512 blocks apart, with x from -2935 to
	 * 2697 and z from -1815 to 1769. Each column is scanned upward from y -40. Air runs closed by
	 * a solid block are kept, except those overlapping an authored chamber or cut interval. Kept
	 * runs are bucketed by height.
	 */
	private static Map<String, Object> caves(Sampler s, long seed, List<String> misses) {
		List<Integer> headrooms = new ArrayList<>();
		List<Map<String, Object>> runs = new ArrayList<>();
		int tiny = 0;
		int ordinary = 0;
		int transition = 0;
		int large = 0;
		int oversized = 0;
		int excluded = 0;
		int samples = 0;
		for (int gx = 0; gx < 12; gx++) {
			for (int gz = 0; gz < 8; gz++) {
				int x = (gx - 6) * 512 + 137;
				int z = (gz - 4) * 512 + 233;
				NoiseColumn column = s.column(x, z);
				samples++;
				HuecoLayout.Column n = s.layout.column(x, z);
				int highest = highestSolid(column);
				int start = Integer.MIN_VALUE;
				// The scan stops at the highest solid block or 290. A run still open at 290 in a
				// column that is solid higher up is never closed, so it is dropped.
				for (int y = -40; y <= Math.min(290, highest); y++) {
					if (column.getBlock(y).isAir()) {
						if (start == Integer.MIN_VALUE) start = y;
					} else if (start != Integer.MIN_VALUE) {
						AirRun run = new AirRun(start - 1, y);
						start = Integer.MIN_VALUE;
						// && binds tighter than ||, so each interval is tested only when
						// non-empty, and overlap is checked against the run's bounding solid
						// blocks.
						boolean authored = n.roof() > n.floor() && run.ceiling > n.floor() && run.floor < n.roof()
								|| n.cutRoof() > n.cutFloor() && run.ceiling > n.cutFloor() && run.floor < n.cutRoof();
						if (authored) { excluded++; continue; }
						int height = run.height();
						headrooms.add(height);
						// Buckets: under 8, 8 to 30, 31 to 39, 40 to 100, over 100.
						if (height < 8) tiny++;
						else if (height <= 30) ordinary++;
						else if (height < 40) transition++;
						else if (height <= 100) large++;
						else oversized++;
						runs.add(Map.of("x", x, "z", z, "floor", run.floor, "ceiling", run.ceiling,
								"air_headroom", height,
								"biome", s.biome(x, (run.floor + run.ceiling) / 2, z)));
					}
				}
			}
		}
		// Negating the key sorts runs tallest first, so the 32 kept later are the largest.
		runs.sort(Comparator.comparingInt(row -> -((Number) row.get("air_headroom")).intValue()));
		if (ordinary == 0) misses.add("Seed " + seed + ": no 8-30-block nonforest native cave run in 96 bounded columns");
		if (large == 0) misses.add("Seed " + seed + ": no 40-100-block nonforest native cavern run in 96 bounded columns");
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("sampled_columns", samples);
		row.put("closed_native_air_runs", headrooms.size());
		row.put("excluded_authored_chamber_or_entrance_runs", excluded);
		row.put("air_headroom", stats(headrooms));
		row.put("runs_below_8", tiny);
		row.put("ordinary_runs_8_30", ordinary);
		row.put("runs_31_39", transition);
		row.put("large_runs_40_100", large);
		row.put("runs_above_100", oversized);
		row.put("largest_32_runs", runs.stream().limit(32).toList());
		row.put("stage", "native noise columns before carvers and decoration");
		return row;
	}

	/**
	 * Returns 0 when the range is empty (start greater than end) or holds no air.
	 */
	private static int largestAirRun(NoiseColumn column, int inclusiveStart, int inclusiveEnd) {
		int current = 0;
		int best = 0;
		for (int y = inclusiveStart; y <= inclusiveEnd; y++) {
			if (column.getBlock(y).isAir()) {
				current++;
				best = Math.max(best, current);
			} else {
				current = 0;
			}
		}
		return best;
	}

	/**
	 * Scans the fixed -64 to 319 range from the top and returns -65 when every block is air.
	 */
	private static int highestSolid(NoiseColumn column) {
		for (int y = 319; y >= -64; y--) {
			if (!column.getBlock(y).isAir()) return y;
		}
		return -65;
	}

	/**
	 * Median takes the upper middle for even counts (index 2 of 4). p95 is nearest-rank: 10 values
	 * give ceil(9.5) - 1 = 9, the maximum. An empty list reports only a count of 0.
	 */
	private static Map<String, Object> stats(List<Integer> values) {
		if (values.isEmpty()) return Map.of("count", 0);
		List<Integer> sorted = values.stream().sorted().toList();
		return Map.of("count", sorted.size(), "min", sorted.getFirst(),
				"median", sorted.get(sorted.size() / 2),
				"p95", sorted.get(Math.min(sorted.size() - 1, (int) Math.ceil(sorted.size() * 0.95) - 1)),
				"max", sorted.getLast(),
				"mean", sorted.stream().mapToInt(Integer::intValue).average().orElse(0.0));
	}

	/**
	 * Masking z keeps its sign bits out of x's half, so pack(1, -1) is 0x1_FFFFFFFF and distinct
	 * pairs give distinct keys.
	 */
	private static long pack(int x, int z) {
		return ((long) x << 32) ^ ((long) z & 0xffff_ffffL);
	}
}
