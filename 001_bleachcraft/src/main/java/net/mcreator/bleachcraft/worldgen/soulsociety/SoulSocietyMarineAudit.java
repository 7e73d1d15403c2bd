/*
 * Checks a noise-based generator's marine biomes against depth and temperature rules. It does this
 * first on climate samples for a fixed list of seeds plus the level's own seed, then on real
 * chunks of the level. run drives everything: it records which carvers may replace basalt, calls
 * sampleSeed per seed to scan a coarse climate grid, refine suspicious edges and probe base
 * columns, probes two fixed seed-42 neighbourhoods with historicalPockets, and finally hands the
 * real seed's sampled columns to fullChunks. All results go into one nested map that write
 * rewrites to marine.json after each stage, while per-seed grids go to CSV files in the same
 * directory.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.LongStream;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.registry.BleachBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.material.FluidState;

/// Audits the marine biome contracts on native climate samples for several seeds
/// and on generated FULL chunks for the real level seed, writing JSON and CSV reports.
final class SoulSocietyMarineAudit {
	/**
	 * Pretty-printing Gson shared by every write call; the report maps are serialized whole each
	 * time.
	 */
	private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Seeds always audited; run appends the level seed and drops duplicates, so if the level seed
	 * is one of these it is sampled once.
	 */
	private static final long[] SEEDS = {0L, 1L, 42L, 12345L, -2026L};
	/**
	 * Block Y levels at which each grid point's source biome is sampled; their order fixes the
	 * rank_y columns of the CSV and the values array in sampleSeed.
	 */
	private static final int[] PLANES = {63, -220, -290, -370, -410};
	/**
	 * The coarse grid starts at -RADIUS on both axes and takes SIDE points spaced STEP apart, so
	 * it covers -32768 to 32256 inclusive, since 128 * 512 = 65536 = 2 * RADIUS.
	 */
	private static final int RADIUS = 32768;
	private static final int STEP = 512;
	private static final int SIDE = 128;
	/**
	 * Reservoir size per eligibility rank; with four ranks plus STRONG_SAMPLES this bounds one
	 * seed to at most 72 probed base columns before duplicates are removed.
	 */
	private static final int COLUMN_SAMPLES_PER_RANK = 12;
	private static final int STRONG_SAMPLES = 24;
	/**
	 * Cap on FULL chunks loaded; fullChunks builds at most three centres with a 5 by 5 chunk
	 * window each, so 75 covers every target.
	 */
	private static final int FULL_LIMIT = 75;
	/**
	 * Half-width of the temperature band that contractMatches tolerates around each tier
	 * threshold.
	 */
	private static final double EPSILON = 0.00011D;

	private SoulSocietyMarineAudit() {
	}

	/**
	 * Runs the whole audit and returns the final report, which is also the last content written to
	 * marine.json. Findings are attached only at the end or at the pilot-only exit, so
	 * intermediate files show status running with no findings key. The casts on the per-seed and
	 * FULL maps depend on sampleSeed and fullChunks storing those counters as Long or Integer
	 * exactly as read here.
	 */
	static Map<String, Object> run(
			ServerLevel level,
			NoiseBasedChunkGenerator generator,
			Path directory
	) throws IOException {
		Map<String, Object> report = new LinkedHashMap<>();
		List<Map<String, Object>> seeds = new ArrayList<>();
		List<String> findings = new ArrayList<>();
		report.put("schema", 2);
		report.put("status", "running");
		report.put("real_world_seed", level.getSeed());
		report.put("source_grid_radius", RADIUS);
		report.put("source_grid_step", STEP);
		report.put("source_planes_y", PLANES);
		report.put("seeds", seeds);

		List<Map<String, Object>> carvers = new ArrayList<>();

		// Each carver is recorded once per biome that lists it, so a carver shared by several
		// biomes counts several times in the pair total.
		for (Holder<Biome> biomeHolder : generator.getBiomeSource().possibleBiomes()) {
			for (Holder<ConfiguredWorldCarver<?>> carver : biomeHolder.value().getGenerationSettings().getCarvers()) {
				// Tests the default basalt state against the carver's replaceable holder set; true
				// means this carver is allowed to cut through basalt.
				boolean basaltReplaceable = Blocks.BASALT.defaultBlockState().is(carver.value().config().replaceable);
				carvers.add(Map.of(
						"biome",
						biomeHolder.unwrapKey().orElseThrow().identifier().toString(),
						"carver",
						carver.unwrapKey().map(key -> key.identifier().toString()).orElse("direct"),
						"basalt_replaceable",
						basaltReplaceable
				));
			}
		}

		report.put("active_carver_basalt_replacement", carvers);
		long unsafeCarvers = carvers.stream().filter(row -> (Boolean) row.get("basalt_replaceable")).count();
		report.put("active_carver_biome_pairs_replacing_basalt", unsafeCarvers);
		if (unsafeCarvers > 0L) {
			findings.add("An active carver can replace the basalt floor guard");
		}

		report.put("limitations", List.of(
				"Broad maps are climate-source samples, not generated ocean area. " +
						"Horizontal field ranks describe bathymetry; actual marine tiers use absolute water depth.",
				"Horizontal lower-rank enclosures are reported separately; absence of adjacent skipped ranks does not prove hole-free basins.",
				"Every apparent coarse skipped-band edge is quart-refined, including outside-to-deep edges. " +
						"This checks all such grid edges, not every quart adjacency in the domain.",
				"Marine source contracts exclude physical density depth above .5 " +
						"where cave boxes compete by native nearest distance; actual open-water checks have no such exclusion.",
				"The two historic seed42 lower-rank pocket neighborhoods receive independent quart-resolution component checks.",
				"Native base columns exclude later carvers and decoration. " +
						"FULL chunks use only the real level seed.",
				"Final BiomeManager labels include native three-dimensional quart jitter; " +
						"their reversals are distinguished from direct source reversals.",
				"Relief features can raise the FULL ocean-floor height. " +
						"Findings and quantiles must be read with the sampled positions."
		));
		// The first write happens before any sampling, so an aborted run still leaves the carver
		// table and limitations on disk.
		write(directory, report);

		List<Column> current = new ArrayList<>();
		// Appending the level seed last and calling distinct keeps the fixed seeds in order and
		// avoids sampling the level seed twice.
		long[] auditSeeds = LongStream.concat(Arrays.stream(SEEDS), LongStream.of(level.getSeed())).distinct().toArray();
		for (long seed : auditSeeds) {
			// Each seed gets its own RandomState built from the generator's settings and the noise
			// registry, so climate sampling does not use the live level's noise.
			RandomState random = RandomState.create(
			    generator.generatorSettings().value(),
			    level.registryAccess().lookupOrThrow(Registries.NOISE),
			    seed
			);
			List<Column> columns = new ArrayList<>();
			Map<String, Object> sampled = sampleSeed(
			    level, generator, random, seed, directory, columns
			);
			seeds.add(sampled);
			// Only the level seed's columns are kept for fullChunks, because FULL chunks exist
			// only for the seed the level actually uses.
			if (seed == level.getSeed()) {
				current.addAll(columns);
			}
			if ((Long) sampled.get("source_contract_mismatches") > 0L) {
				findings.add("Marine vertical-temperature contract differs at seed " + seed);
			}
			if ((Integer) sampled.get("unrefined_apparent_edges") > 0) {
				findings.add("Horizontal refinement budget incomplete at seed " + seed);
			}
			// False when any of the four eligibility ranks never appeared on the coarse grid for
			// this seed.
			if (!(Boolean) sampled.get("all_four_ranks_observed")) {
				findings.add("Missing source rank on bounded grid at seed " + seed);
			}
			if ((Long) sampled.get("native_water_non_marine_samples") > 0L) {
				findings.add("Non-marine biome in native ocean water at seed " + seed);
			}
			if ((Long) sampled.get("native_open_column_lava_blocks") > 0L) {
				findings.add("Lava in native open ocean column at seed " + seed);
			}
			if ((Long) sampled.get("native_source_descent_reversals") > 0L) {
				findings.add("Native source rank reverses during descent at seed " + seed);
			}
			if ((Long) sampled.get("native_water_tier_mismatches") > 0L) {
				findings.add("Marine tier is too shallow for native water depth at seed " + seed);
			}
			// Rewriting after each seed makes partial results visible while later seeds are still
			// running.
			write(directory, report);
		}

		List<Map<String, Object>> pockets = historicalPockets(level, generator);
		report.put("historical_pocket_probes", pockets);
		long pocketCount = pockets.stream()
		    .mapToLong(row -> ((List<?>) row.get("enclosed_lower_rank_regions")).size())
		    .sum();
		report.put("fine_enclosed_lower_rank_regions", pocketCount);
		report.put("field_pockets_are_actual_biome_failures", false);
		report.put("field_rank_adjacencies_are_actual_biome_failures", false);
		// Boolean.getBoolean is true only when this JVM system property is set to true; the run
		// then stops before any chunk is generated and passed_runtime_contracts is never written.
		if (Boolean.getBoolean("bleachcraft.soulSocietyMarinePilotOnly")) {
			report.put("findings", findings);
			report.put("status", "native_pilot_complete");
			report.put("full_chunks_deferred", true);
			write(directory, report);
			return report;
		}
		// fullChunks already stores its own result map in report and writes it after every chunk;
		// this put replaces that entry with the same completed map.
		Map<String, Object> full = fullChunks(level, generator, current, directory, report);
		report.put("full_chunks", full);
		if ((Long) full.get("non_marine_water_samples") > 0L) {
			findings.add("Non-marine biome remains in generated deep ocean water");
		}
		if ((Long) full.get("lava_blocks_in_open_ocean_column") > 0L) {
			findings.add("Lava occurs between generated seabed and sea surface");
		}
		if ((Long) full.get("dry_blocks_in_open_ocean_column") > 0L) {
			findings.add("Dry gaps occur between generated seabed and sea surface");
		}
		if ((Long) full.get("columns_with_bedrock_margin_below_16") > 0L) {
			findings.add(
			    "Generated deep seabed has less than 16 blocks " +
					"of vertical separation above highest bedrock"
			);
		}
		if ((Long) full.get("direct_source_descent_reversals") > 0L) {
			findings.add("Generated water column direct source reverses during descent");
		}
		if ((Long) full.get("water_tier_mismatches") > 0L) {
			findings.add(
			    "Generated marine water tier is too shallow for " +
					"its depth beyond quart-jitter tolerance"
			);
		}
		// An empty inspection is reported as a finding, so a run that reached no deep water cannot
		// set passed_runtime_contracts to true.
		if ((Long) full.get("water_biome_samples") == 0L) {
			findings.add("No generated marine water columns were inspected");
		}
		if ((Integer) full.get("mariana_full_columns") == 0) {
			findings.add("No generated Mariana seabed columns were inspected");
		}

		report.put("findings", findings);
		report.put("passed_runtime_contracts", findings.isEmpty());
		report.put("status", "complete");
		write(directory, report);
		return report;
	}

	/**
	 * Samples one seed and returns its report map, also appending each probed base column to
	 * sampledColumns for run. Three passes share the seed's RandomState: a grid pass that writes
	 * the CSV, counts source biomes per plane, checks the temperature contract and fills the rank
	 * grid and candidate reservoirs; an edge refinement pass over that rank grid; and a
	 * base-column pass over the chosen candidates.
	 */
	private static Map<String, Object> sampleSeed(
			ServerLevel level,
			NoiseBasedChunkGenerator generator,
			RandomState random,
			long seed,
			Path directory,
			List<Column> sampledColumns
	) throws IOException {
		Map<String, Object> report = new LinkedHashMap<>();
		Map<Integer, Map<String, Long>> planeCounts = new TreeMap<>();
		for (int y : PLANES) {
			planeCounts.put(y, new TreeMap<>());
		}

		// Row-major rank grid indexed iz * SIDE + ix, holding eligibility ranks 0 to 3 or -1 for
		// points outside the marine continentalness band.
		byte[] ranks = new byte[SIDE * SIDE];
		List<List<Candidate>> candidates = new ArrayList<>();
		for (int rank = 0; rank < 4; rank++) {
			candidates.add(new ArrayList<>());
		}
		// seen[rank] counts every grid point of that rank, not just the kept ones, and is reported
		// as eligibility_rank_counts.
		int[] seen = new int[4];
		List<Candidate> strong = new ArrayList<>();
		// Seeded from the audit seed so reservoir picks repeat across runs of the same seed.
		Random selection = new Random(seed ^ 0x4d415249_4e45L);
		long mismatches = 0L;
		long buriedExcluded = 0L;
		long contractSamples = 0L;
		Map<String, Long> buriedBiomes = new TreeMap<>();
		List<Map<String, Object>> contractExamples = new ArrayList<>();
		try (BufferedWriter csv = Files.newBufferedWriter(
			directory.resolve("marine_source_seed_" + seed + ".csv")
		)) {
			csv.write(
			    "x,z,rank_y63,rank_y_minus220,rank_y_minus290," +
					"rank_y_minus370,rank_y_minus410,continentalness," +
					"erosion,horizontal_eligibility_rank\n"
			);
			for (int iz = 0; iz < SIDE; iz++) {
				int z = -RADIUS + iz * STEP;
				for (int ix = 0; ix < SIDE; ix++) {
					int x = -RADIUS + ix * STEP;
					int[] values = new int[PLANES.length];
					for (int i = 0; i < PLANES.length; i++) {
						String id = biome(generator, random, x, PLANES[i], z);
						planeCounts.get(PLANES[i]).merge(id, 1L, Long::sum);
						values[i] = rank(id);
						// The sampler works in quart coordinates, so block positions are shifted
						// right by two; biome shifts the same way, keeping both lookups on the
						// same quart.
						Climate.TargetPoint climate = random.sampler().sample(x >> 2, PLANES[i] >> 2, z >> 2);
						double c = Climate.unquantizeCoord(climate.continentalness());
						double depth = Climate.unquantizeCoord(climate.depth());
						// Points outside the marine continentalness band are ignored; inside it,
						// points with physical depth above 0.5 are tallied as buried exclusions
						// with their biome instead of being checked.
						if (marineContinentalness(c)) {
							if (!contractApplies(c, depth)) {
								buriedExcluded++;
								buriedBiomes.merge(id, 1L, Long::sum);
							} else {
								contractSamples++;
								if (!contractMatches(climate, id)) {
									mismatches++;
									// Only the first 32 mismatches keep full details; mismatches
									// keeps counting past that.
									if (contractExamples.size() < 32) {
										contractExamples.add(Map.of(
												"x",
												x,
												"y",
												PLANES[i],
												"z",
												z,
												"biome",
												id,
												"physical_depth",
												depth,
												"continentalness",
												c,
												"temperature",
												Climate.unquantizeCoord(climate.temperature()),
												"erosion",
												Climate.unquantizeCoord(climate.erosion())
										));
									}
								}
							}
						}
					}

					// Here -103 is passed straight as a quart Y, not shifted like the PLANES
					// values, so the horizontal rank for this point comes from one fixed level.
					Climate.TargetPoint climate = random.sampler().sample(x >> 2, -103, z >> 2);
					double c = Climate.unquantizeCoord(climate.continentalness());
					double e = Climate.unquantizeCoord(climate.erosion());
					int rank = eligibility(c, e);
					ranks[iz * SIDE + ix] = (byte) rank;
					if (rank >= 0) {
						// field maps erosion -1 to 1.0 and erosion 1 to 0.0, so lower erosion
						// gives a larger field; for example erosion -0.5 gives 0.75.
						Candidate candidate = new Candidate(x, z, rank, (1.0D - e) / 2.0D);
						// Reservoir sampling: the first 12 candidates of a rank fill its bucket,
						// and the n-th later one replaces a random slot with chance 12/n, so the
						// 13th lands in a slot below 12 with chance 12/13. Every candidate of that
						// rank ends with the same chance of being kept.
						int number = ++seen[rank];
						List<Candidate> bucket = candidates.get(rank);
						if (bucket.size() < COLUMN_SAMPLES_PER_RANK) {
							bucket.add(candidate);
						} else {
							int replace = selection.nextInt(number);
							if (replace < COLUMN_SAMPLES_PER_RANK) {
								bucket.set(replace, candidate);
							}
						}
						// Rank 3 points also compete for the strong list, which is re-sorted
						// descending by field after each add and trimmed to the 24 largest fields
						// seen so far.
						if (rank == 3) {
							strong.add(candidate);
							strong.sort(Comparator.comparingDouble(Candidate::field).reversed());
							if (strong.size() > STRONG_SAMPLES) {
								strong.removeLast();
							}
						}
					}

					csv.write(x + "," + z);
					for (int value : values) {
						csv.write("," + value);
					}
					csv.write("," + c + "," + e + "," + rank + "\n");
				}
				// Logs at rows 0, 32, 64 and 96.
				if (iz % 32 == 0) {
					BleachcraftMod.LOGGER.info(
					    "[Marine audit] Seed{} source row{}/{}",
					    seed,
					    iz,
					    SIDE
					);
				}
			}
		}

		// Refine every coarse grid edge whose ranks skip a band at quart resolution.
		List<Map<String, Object>> violations = new ArrayList<>();
		int apparent = 0;
		int refined = 0;
		long checked = 0L;
		long skipped = 0L;
		for (int z = 0; z < SIDE; z++) {
			for (int x = 0; x < SIDE; x++) {
				// Only the right, down, down-right and down-left neighbours are visited, so each
				// unordered pair of grid neighbours is examined once.
				for (int[] direction : new int[][]{
					{1, 0}, {0, 1}, {1, 1}, {-1, 1}
				}) {
					int nx = x + direction[0];
					int nz = z + direction[1];
					if (nx < 0 || nx >= SIDE || nz >= SIDE) {
						continue;
					}
					// A difference above one counts as a skipped band, including a marine rank of
					// 1 or more next to a -1 point; ranks 0 and 2, or -1 and 1, trigger
					// refinement, while 2 and 3 do not.
					if (Math.abs(ranks[z * SIDE + x] - ranks[nz * SIDE + nx]) <= 1) {
						continue;
					}
					apparent++;
					refined++;
					// Refinement uses the overload that samples quart Y 15, so the starting rank
					// may differ from the coarse grid value taken at quart Y -103.
					int previous = eligibility(
					    random, -RADIUS + x * STEP, -RADIUS + z * STEP
					);
					// Walks 128 steps of 4 blocks from the cell towards its neighbour; on
					// diagonals both axes move by delta, so the last step lands exactly on the
					// diagonal neighbour. Each step is compared with the previous step, not with
					// the starting cell.
					for (int delta = 4; delta <= STEP; delta += 4) {
						int bx = -RADIUS + x * STEP + direction[0] * delta;
						int bz = -RADIUS + z * STEP + direction[1] * delta;
						int next = eligibility(random, bx, bz);
						checked++;
						if (Math.abs(next - previous) > 1) {
							skipped++;
							if (violations.size() < 32) {
								violations.add(Map.of(
										"x",
										bx,
										"z",
										bz,
										"previous_rank",
										previous,
										"rank",
										next
								));
							}
						}
						previous = next;
					}
					// The progress log fires each time the running count of refined edges reaches
					// a multiple of 1024 across the whole grid.
					if (refined % 1024 == 0) {
						BleachcraftMod.LOGGER.info(
						    "[Marine audit] Seed{} refined{} apparent edges; skipped{}",
						    seed,
						    refined,
						    skipped
						);
					}
				}
			}
		}

		Map<Integer, List<Integer>> floors = new TreeMap<>();
		List<Map<String, Object>> columns = new ArrayList<>();
		Set<Long> visited = new HashSet<>();
		long nonMarine = 0L;
		long reversals = 0L;
		long openLava = 0L;
		long tierMismatches = 0L;
		// Strong candidates come first, then the buckets in rank order; visited drops a position
		// already taken from an earlier list, so a rank 3 point in both lists is probed once.
		List<Candidate> selected = new ArrayList<>(strong);
		candidates.forEach(selected::addAll);
		for (Candidate candidate : selected) {
			if (!visited.add(pack(candidate.x, candidate.z))) {
				continue;
			}
			// Base columns hold only noise terrain and fluids, with no carvers or decoration
			// applied.
			NoiseColumn column = generator.getBaseColumn(candidate.x, candidate.z, level, random);
			int surface = level.getMinY();
			int floor = level.getMinY();
			// Scanning downwards, surface becomes one above the first non-air block and floor one
			// above the first non-air block without fluid, so for open water surface is the top
			// water Y plus one and floor is the lowest water Y.
			for (int y = level.getMaxY(); y >= level.getMinY(); y--) {
				BlockState state = column.getBlock(y);
				if (surface == level.getMinY() && !state.isAir()) {
					surface = y + 1;
				}
				if (!state.isAir() && state.getFluidState().isEmpty()) {
					floor = y + 1;
					break;
				}
			}
			// Columns are skipped unless the top of the non-air stack sits exactly at sea level
			// and at least one fluid block lies above the floor, so land and columns topped lower
			// down are never probed.
			if (surface != generator.getSeaLevel() || floor >= surface) {
				continue;
			}
			List<Integer> descent = new ArrayList<>();
			long unknown = 0L;
			long lava = 0L;
			long columnTierMismatches = 0L;
			// Lava is counted at every Y between surface and floor, but biome ranks are taken only
			// every fourth block counted upward from floor and only in water, so descent runs from
			// the shallowest sample to the deepest.
			for (int y = surface - 1; y >= floor; y--) {
				if (column.getBlock(y).getFluidState().is(FluidTags.LAVA)) {
					lava++;
				}
				if ((y - floor) % 4 != 0 || !column.getBlock(y).getFluidState().is(FluidTags.WATER)) {
					continue;
				}
				int rank = waterRank(biome(generator, random, candidate.x, y, candidate.z));
				descent.add(rank);
				if (rank < 0) {
					unknown++;
				}
				// tierTooShallow receives the water rank, where ocean and ocean_shallows count as
				// rank 0.
				if (tierTooShallow(y, rank)) {
					columnTierMismatches++;
				}
			}
			// The floor rank is the direct source rank one block above the lowest water block; an
			// unranked floor biome gives -1, which is left out of the floor statistics but still
			// stored in sampledColumns.
			int floorRank = sourceRank(
			    generator, random, candidate.x, floor + 1, candidate.z
			);
			if (floorRank >= 0) {
				// floor - 1 is the seabed block itself, the Y reported as floor_block_y.
				floors.computeIfAbsent(floorRank, ignored -> new ArrayList<>()).add(floor - 1);
			}
			// Any unknown biome also makes the descent unordered, so such columns count both as
			// non-marine samples and as reversals.
			boolean ordered = nondecreasing(descent);
			if (!ordered) {
				reversals++;
			}
			nonMarine += unknown;
			openLava += lava;
			tierMismatches += columnTierMismatches;
			sampledColumns.add(new Column(candidate.x, candidate.z, floor, floorRank));
			columns.add(Map.of(
					"x",
					candidate.x,
					"z",
					candidate.z,
					"eligibility_field",
					candidate.field,
					"floor_block_y",
					floor - 1,
					"floor_rank",
					floorRank,
					"source_water_non_marine",
					unknown,
					"source_descent_ordered",
					ordered,
					"open_column_lava_blocks",
					lava,
					"water_tier_mismatches",
					columnTierMismatches
			));
		}

		report.put("seed", seed);
		report.put("source_plane_counts", planeCounts);
		report.put("eligibility_rank_counts", seen);
		report.put("all_four_ranks_observed", Arrays.stream(seen).allMatch(count -> count > 0));
		report.put("source_contract_mismatches", mismatches);
		report.put("source_contract_samples", contractSamples);
		report.put("source_contract_mismatch_examples", contractExamples);
		report.put("buried_source_contract_excluded_samples", buriedExcluded);
		report.put("buried_source_contract_excluded_biomes", buriedBiomes);
		// Coarse enclosure detection runs on the same rank grid used for refinement, with
		// positions converted back to block coordinates from the -RADIUS origin.
		report.put("coarse_enclosed_lower_rank_regions", enclosedLowerRegions(
		    ranks, SIDE, -RADIUS, -RADIUS, STEP
		));
		report.put("apparent_skipped_edges", apparent);
		report.put("refined_edges", refined);
		report.put("unrefined_apparent_edges", apparent - refined);
		report.put("refined_adjacencies", checked);
		report.put("refined_skipped_rank_adjacencies", skipped);
		report.put("refined_violations", violations);
		report.put("native_columns", columns);
		report.put("native_floor_block_y_by_actual_floor_rank", floorStats(floors));
		report.put("native_water_non_marine_samples", nonMarine);
		report.put("native_open_column_lava_blocks", openLava);
		report.put("native_source_descent_reversals", reversals);
		report.put("native_water_tier_mismatches", tierMismatches);
		BleachcraftMod.LOGGER.info(
		    "[Marine audit] Seed{} complete: native columns{}, skipped adjacencies{}, contract mismatches{}",
		    seed,
		    columns.size(),
		    skipped,
		    mismatches
		);
		return report;
	}

	/**
	 * Rebuilds the seed 42 climate and ranks a grid of 4-block steps around each of two fixed
	 * centres; radius 256 times two divided by step 4 gives 128 by 128 points. Each grid goes
	 * through enclosedLowerRegions, so lower-rank islands inside those 512-block squares are found
	 * at quart spacing.
	 */
	private static List<Map<String, Object>> historicalPockets(
			ServerLevel level,
			NoiseBasedChunkGenerator generator
	) {
		RandomState random = RandomState.create(
		    generator.generatorSettings().value(),
		    level.registryAccess().lookupOrThrow(Registries.NOISE),
		    42L
		);
		List<Map<String, Object>> results = new ArrayList<>();
		for (int[] point : new int[][]{
			{-1536, 11776}, {15104, 15360}
		}) {
			int radius = 256;
			int step = 4;
			int size = radius * 2 / step;
			byte[] ranks = new byte[size * size];
			for (int z = 0; z < size; z++) {
				for (int x = 0; x < size; x++) {
					ranks[z * size + x] = (byte) eligibility(
					    random,
					    point[0] - radius + x * step,
					    point[1] - radius + z * step
					);
				}
			}
			results.add(Map.of(
					"seed",
					42,
					"center_x",
					point[0],
					"center_z",
					point[1],
					"radius",
					radius,
					"step",
					step,
					"enclosed_lower_rank_regions",
					enclosedLowerRegions(
					    ranks,
					    size,
					    point[0] - radius,
					    point[1] - radius,
					    step
					)
			));
		}
		return results;
	}

	/**
	 * Generates and inspects real chunks around the deepest rank 3 columns of the level seed.
	 * result is stored into report and the file rewritten after every chunk, so partial counters
	 * appear while generation continues; totals such as water_biome_samples are put only at the
	 * end.
	 */
	private static Map<String, Object> fullChunks(
			ServerLevel level,
			NoiseBasedChunkGenerator generator,
			List<Column> candidates,
			Path directory,
			Map<String, Object> report
	) throws IOException {
		Map<String, Object> result = new LinkedHashMap<>();
		List<Map<String, Object>> chunks = new ArrayList<>();
		List<Map<String, Object>> violations = new ArrayList<>();
		List<Map<String, Object>> gaps = new ArrayList<>();
		List<Map<String, Object>> caps = new ArrayList<>();
		List<Map<String, Object>> tierExamples = new ArrayList<>();
		Set<Long> targets = new LinkedHashSet<>();
		List<Column> centers = new ArrayList<>();
		// Sorting by floor ascending puts the deepest floors first; a column becomes a centre only
		// if it is at least 256 blocks from every accepted centre on some axis, and at most three
		// are kept. Floors -420 at x 0 and -415 at x 100 with equal z yield one centre at x 0.
		candidates.stream()
		    .filter(c -> c.rank == 3)
		    .sorted(Comparator.comparingInt(Column::floor))
		    .forEach(c -> {
			    if (centers.size() < 3 && centers.stream().noneMatch(old
					    -> Math.abs(old.x - c.x) < 256 && Math.abs(old.z - c.z) < 256)) {
				    centers.add(c);
			    }
		    });
		for (Column center : centers) {
			for (int dz = -2; dz <= 2; dz++) {
				for (int dx = -2; dx <= 2; dx++) {
					// Each centre adds its own chunk and two chunks on each side on both axes; the
					// LinkedHashSet keeps insertion order and drops repeats where windows overlap.
					targets.add(pack((center.x >> 4) + dx, (center.z >> 4) + dz));
				}
			}
		}

		Map<Integer, List<Integer>> floors = new TreeMap<>();
		long unknown = 0L;
		long lava = 0L;
		long thin = 0L;
		long sourceReversals = 0L;
		long jitterReversals = 0L;
		long checkedWater = 0L;
		long dry = 0L;
		long gapColumns = 0L;
		long contiguousColumns = 0L;
		long totalCaps = 0L;
		long sourceWaterCaps = 0L;
		long tierMismatches = 0L;
		int minimumMargin = Integer.MAX_VALUE;
		result.put("status", "running");
		result.put("centers", centers);
		result.put("chunks", chunks);
		result.put("open_column_gap_examples", gaps);
		result.put("natural_vent_caps", caps);
		result.put("water_tier_mismatch_examples", tierExamples);
		report.put("full_chunks", result);
		// Uses the level's live RandomState, so direct source lookups match the noise the chunks
		// were generated with.
		RandomState random = level.getChunkSource().randomState();
		for (long target : targets) {
			if (chunks.size() >= FULL_LIMIT) {
				break;
			}
			// Reverses pack: the upper 32 bits give chunk X, and the int cast of the lower bits
			// gives chunk Z with its sign restored.
			int chunkX = (int) (target >> 32);
			int chunkZ = (int) target;
			// level.getChunk returns the chunk at FULL status, generating it if needed, which is
			// why this part is capped by FULL_LIMIT.
			LevelChunk chunk = level.getChunk(chunkX, chunkZ);
			long chunkUnknown = 0L;
			long chunkLava = 0L;
			long chunkThin = 0L;
			long chunkDry = 0L;
			long chunkCaps = 0L;
			for (int dz = 0; dz < 16; dz++) {
				for (int dx = 0; dx < 16; dx++) {
					int x = chunkX * 16 + dx;
					int z = chunkZ * 16 + dz;
					// OCEAN_FLOOR gives the first Y above the highest solid non-fluid block, so
					// floor - 1 is the seabed and floor the lowest open position.
					int floor = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
					// Only columns whose floor is below -180 and that hold water at Y 62 are
					// inspected; all others are skipped before any counter changes.
					if (floor >= -180 || !chunk.getBlockState(new BlockPos(x, 62, z))
					    .getFluidState().is(FluidTags.WATER)) {
						continue;
					}
					// Starts one below the lowest world Y, so a column with no bedrock under the
					// floor stays below getMinY and is counted as thin.
					int highestBedrock = level.getMinY() - 1;
					for (int y = level.getMinY(); y < floor; y++) {
						BlockPos pos = new BlockPos(x, y, z);
						BlockState state = chunk.getBlockState(pos);
						if (state.is(Blocks.BEDROCK)) {
							highestBedrock = y;
						}
						// Vent blocks anywhere under the floor are counted; only the first 128
						// keep details, and vent_cap_details_truncated later compares the total
						// with that list.
						if (!state.is(BleachBlocks.ERUPTING_HYDROTHERMAL_VENT.get())) {
							continue;
						}
						totalCaps++;
						chunkCaps++;
						BlockState above = chunk.getBlockState(pos.above());
						boolean sourceWater = above.is(Blocks.WATER) && above.getFluidState().isSource();
						if (sourceWater) {
							sourceWaterCaps++;
						}
						if (caps.size() < 128) {
							caps.add(Map.of(
									"x",
									x,
									"y",
									y,
									"z",
									z,
									"source_water_above",
									sourceWater,
									"light_emission",
									state.getLightEmission(chunk, pos),
									"biome",
									level.getBiome(pos).unwrapKey().orElseThrow().identifier().toString()
							));
						}
					}
					// For example floor -400 with bedrock top -430 gives -401 - (-430) = 29, which
					// passes the 16-block check.
					int margin = floor - 1 - highestBedrock;
					minimumMargin = Math.min(minimumMargin, margin);
					if (highestBedrock < level.getMinY() || margin < 16) {
						thin++;
						chunkThin++;
					}

					List<Integer> sourceDescent = new ArrayList<>();
					List<Integer> actualDescent = new ArrayList<>();
					// Biome comparisons use one column per 4 by 4 block cell, at local offsets 1,
					// 5, 9 and 13 on each axis, sixteen per chunk; lava and dry checks cover every
					// inspected column.
					boolean sampled = dx % 4 == 1 && dz % 4 == 1;
					boolean continuous = true;
					// Scans from Y 62 down to floor inclusive, so floor itself, the lowest open
					// block above the seabed, is expected to be water.
					for (int y = 62; y >= floor; y--) {
						BlockPos pos = new BlockPos(x, y, z);
						BlockState state = chunk.getBlockState(pos);
						FluidState fluid = state.getFluidState();
						if (fluid.is(FluidTags.LAVA)) {
							lava++;
							chunkLava++;
						}
						// Any non-water block breaks continuity; only blocks with no fluid at all
						// count as dry, so lava is a gap but not dry.
						if (!fluid.is(FluidTags.WATER)) {
							continuous = false;
							if (fluid.isEmpty()) {
								dry++;
								chunkDry++;
							}
							if (gaps.size() < 64) {
								gaps.add(Map.of(
										"x",
										x,
										"y",
										y,
										"z",
										z,
										"block_state",
										state.toString(),
										"floor_block_y",
										floor - 1
								));
							}
						}
						if (!fluid.is(FluidTags.WATER) || y % 4 != 0 || !sampled) {
							continue;
						}
						checkedWater++;
						// actual comes from level.getBiome, which applies the biome manager's
						// position jitter, while direct queries the biome source at this exact
						// quart; keeping both separates jitter effects from source reversals.
						int actual = waterRank(level.getBiome(pos).unwrapKey().orElseThrow()
								.identifier().toString());
						int direct = waterRank(biome(generator, random, x, y, z));
						sourceDescent.add(direct);
						actualDescent.add(actual);
						// The tier check uses the jittered biome, which is why run words this
						// finding as beyond quart-jitter tolerance.
						if (tierTooShallow(y, actual)) {
							tierMismatches++;
							if (tierExamples.size() < 64) {
								tierExamples.add(Map.of(
										"x",
										x,
										"y",
										y,
										"z",
										z,
										"actual_rank",
										actual,
										"direct_source_rank",
										direct,
										"biome",
										level.getBiome(pos).unwrapKey().orElseThrow()
												.identifier().toString()
								));
							}
						}
						if (actual < 0) {
							unknown++;
							chunkUnknown++;
							if (violations.size() < 32) {
								violations.add(Map.of(
										"x",
										x,
										"y",
										y,
										"z",
										z,
										"biome",
										level.getBiome(pos).unwrapKey().orElseThrow()
												.identifier().toString()
								));
							}
						}
					}
					if (continuous) {
						contiguousColumns++;
					} else {
						gapColumns++;
					}
					if (sampled && !nondecreasing(sourceDescent)) {
						sourceReversals++;
					}
					if (sampled && !nondecreasing(actualDescent)) {
						jitterReversals++;
					}
					// The floor rank uses rank, not waterRank, so plain ocean and shallows at the
					// floor stay out of the floor statistics.
					int rank = rank(level.getBiome(new BlockPos(x, floor, z))
							.unwrapKey().orElseThrow().identifier().toString());
					if (rank >= 0) {
						floors.computeIfAbsent(rank, ignored -> new ArrayList<>()).add(floor - 1);
					}
				}
			}
			chunks.add(Map.of(
					"chunk_x",
					chunkX,
					"chunk_z",
					chunkZ,
					"non_marine_water_samples",
					chunkUnknown,
					"lava_blocks_in_open_ocean_column",
					chunkLava,
					"thin_margin_columns",
					chunkThin,
					"dry_blocks_in_open_ocean_column",
					chunkDry,
					"natural_vent_caps",
					chunkCaps
			));
			result.put("target_chunks_inspected", chunks.size());
			write(directory, report);
			BleachcraftMod.LOGGER.info(
			    "[Marine audit] FULL chunk{}/{}; nonmarine water{}, lava{}, thin{}",
			    chunks.size(),
			    targets.size(),
			    unknown,
			    lava,
			    thin
			);
		}
		// The aggregate counters exist in result only from here, so run's casts on them work only
		// after the loop finishes or hits FULL_LIMIT.
		result.put("status", "complete");
		result.put("water_biome_samples", checkedWater);
		result.put("non_marine_water_samples", unknown);
		result.put("non_marine_water_examples", violations);
		result.put("lava_blocks_in_open_ocean_column", lava);
		result.put("dry_blocks_in_open_ocean_column", dry);
		result.put("continuous_water_columns", contiguousColumns);
		result.put("columns_with_non_water_gaps", gapColumns);
		result.put("natural_vent_cap_count", totalCaps);
		result.put("natural_vent_caps_with_source_water_above", sourceWaterCaps);
		result.put("vent_cap_details_truncated", totalCaps > caps.size());
		result.put("columns_with_bedrock_margin_below_16", thin);
		// null when no column passed the filter, since minimumMargin then keeps its initial value.
		result.put(
		    "minimum_seabed_block_to_highest_bedrock_margin",
		    minimumMargin == Integer.MAX_VALUE ? null : minimumMargin
		);
		result.put("direct_source_descent_reversals", sourceReversals);
		result.put("biome_manager_descent_reversals", jitterReversals);
		result.put("water_tier_mismatches", tierMismatches);
		result.put("floor_block_y_by_actual_floor_rank", floorStats(floors));
		// Number of FULL columns whose floor biome has rank 3; zero becomes a finding in run.
		result.put("mariana_full_columns", floors.getOrDefault(3, List.of()).size());
		return result;
	}

	/**
	 * Finds connected same-rank regions in a row-major size by size grid that sit inside the grid
	 * and touch only higher ranks. A breadth-first fill over four-neighbour links skips starts of
	 * rank 3 or -1; a region is reported when it never touches the border, has no lower-rank
	 * neighbour, -1 included, and at least one differing neighbour. A 3 by 3 grid of 3s with a 1
	 * in the middle yields one rank 1 region of one cell with boundary {3}.
	 */
	static List<Map<String, Object>> enclosedLowerRegions(
			byte[] ranks,
			int size,
			int originX,
			int originZ,
			int step
	) {
		if (ranks.length != size * size) {
			throw new IllegalArgumentException("Incomplete rank grid");
		}
		boolean[] seen = new boolean[ranks.length];
		List<Map<String, Object>> result = new ArrayList<>();
		for (int start = 0; start < ranks.length; start++) {
			int rank = ranks[start];
			// Cells already assigned to a region are skipped, so each region is reported once,
			// from its first cell in row-major order.
			if (seen[start] || rank < 0 || rank == 3) {
				continue;
			}
			ArrayDeque<Integer> queue = new ArrayDeque<>();
			queue.add(start);
			seen[start] = true;
			int cells = 0;
			boolean edge = false;
			boolean shallowerNeighbor = false;
			Set<Integer> boundary = new TreeSet<>();
			while (!queue.isEmpty()) {
				int cell = queue.removeFirst();
				int x = cell % size;
				int z = cell / size;
				cells++;
				if (x == 0 || z == 0 || x == size - 1 || z == size - 1) {
					edge = true;
				}
				// -1 marks a missing neighbour beyond the border; the ternaries stop left and
				// right links from wrapping between rows.
				for (int next : new int[]{
						x > 0 ? cell - 1 : -1,
						x < size - 1 ? cell + 1 : -1,
						z > 0 ? cell - size : -1,
						z < size - 1 ? cell + size : -1
				}) {
					if (next < 0) {
						continue;
					}
					if (ranks[next] == rank) {
						if (!seen[next]) {
							seen[next] = true;
							queue.addLast(next);
						}
					} else {
						// A neighbour of a different rank is not queued; its rank goes into the
						// boundary set, and any lower rank disqualifies the region.
						boundary.add((int) ranks[next]);
						if (ranks[next] < rank) {
							shallowerNeighbor = true;
						}
					}
				}
			}
			if (!edge && !shallowerNeighbor && !boundary.isEmpty()) {
				result.add(Map.of(
						"rank",
						rank,
						"cells",
						cells,
						"x",
						originX + (start % size) * step,
						"z",
						originZ + (start / size) * step,
						"boundary_ranks",
						boundary
				));
			}
		}
		return result;
	}

	/**
	 * Checks that ranks never drop along the list and that none is negative; an empty list passes.
	 * [0, 1, 1, 3] passes, while [0, 2, 1] and [0, -1] fail.
	 */
	static boolean nondecreasing(List<Integer> ranks) {
		int previous = -1;
		for (int rank : ranks) {
			if (rank < 0 || previous > rank) {
				return false;
			}
			previous = rank;
		}
		return true;
	}

	/**
	 * Returns true when the contract does not apply. Otherwise the temperature, shifted by minus
	 * and plus EPSILON, is mapped through three thresholds to a tier 0 to 3, and the biome passes
	 * if either shift gives its rank, so a temperature within EPSILON of a threshold accepts both
	 * neighbouring tiers. An unranked biome has rank -1 and never passes.
	 */
	static boolean contractMatches(Climate.TargetPoint point, String id) {
		double c = Climate.unquantizeCoord(point.continentalness());
		double depth = Climate.unquantizeCoord(point.depth());
		if (!contractApplies(c, depth)) {
			return true;
		}
		int actual = rank(id);
		double t = Climate.unquantizeCoord(point.temperature());
		for (double dt : new double[]{-EPSILON, EPSILON}) {
			int vertical = t + dt > 0.845703125D
					? 3
					: t + dt > 0.689453125D
					? 2
					: t + dt > 0.552734375D
					? 1
					: 0;
			if (actual == vertical) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The contract covers only marine continentalness with physical depth at most 0.5.
	 */
	static boolean contractApplies(double continentalness, double physicalDepth) {
		return marineContinentalness(continentalness) && physicalDepth <= 0.5D;
	}

	/**
	 * Minimum rank by block Y: below -374 rank 3, below -294 rank 2, below -224 rank 1, otherwise
	 * 0. Y -300 needs rank 2, so rank 1 there is too shallow. Negative ranks never count here;
	 * callers tally them as non-marine.
	 */
	static boolean tierTooShallow(int y, int rank) {
		if (rank < 0) {
			return false;
		}
		int minimumRank;
		if (y < -374) {
			minimumRank = 3;
		} else if (y < -294) {
			minimumRank = 2;
		} else if (y < -224) {
			minimumRank = 1;
		} else {
			minimumRank = 0;
		}
		return rank < minimumRank;
	}

	/**
	 * Open interval for the contract; its bounds sit slightly inside the -1.02 and -0.455 cut-offs
	 * of eligibility.
	 */
	private static boolean marineContinentalness(double continentalness) {
		return continentalness > -1.01989D && continentalness < -0.45511D;
	}

	/**
	 * Returns -1 outside continentalness -1.02 to -0.455, otherwise erosion below -0.4 gives 3,
	 * below 0.1 gives 2, below 0.6 gives 1, else 0. Continentalness -0.6 with erosion -0.5 gives
	 * 3; with erosion 0.3 it gives 1.
	 */
	static int eligibility(double continentalness, double erosion) {
		return continentalness < -1.02D
				|| continentalness > -0.455D ? -1 : erosion < -0.4D
				? 3
				: erosion < 0.1D
				? 2
				: erosion < 0.6D ? 1 : 0;
	}

	/**
	 * Samples the climate at quart Y 15 and ranks it with the overload above; used by edge
	 * refinement and historicalPockets.
	 */
	private static int eligibility(RandomState random, int x, int z) {
		Climate.TargetPoint climate = random.sampler().sample(x >> 2, 15, z >> 2);
		return eligibility(
		    Climate.unquantizeCoord(climate.continentalness()),
		    Climate.unquantizeCoord(climate.erosion())
		);
	}

	/**
	 * Sorts each rank's floor list in place and reports quantiles by index; with 11 values p10 is
	 * index 1, the median index 5 and p90 index 9. Lists are never empty, since an entry is
	 * created only when a value is added.
	 */
	private static Map<Integer, Map<String, Object>> floorStats(Map<Integer, List<Integer>> floors) {
		Map<Integer, Map<String, Object>> result = new TreeMap<>();
		floors.forEach((rank, values) -> {
			values.sort(Integer::compareTo);
			result.put(rank, Map.of(
					"samples",
					values.size(),
					"min",
					values.getFirst(),
					"p10",
					values.get((int) ((values.size() - 1) * 0.1D)),
					"median",
					values.get(values.size() / 2),
					"p90",
					values.get((int) ((values.size() - 1) * 0.9D)),
					"max",
					values.getLast(),
					"in_mariana_target_band_minus425_to_minus410",
					values.stream().filter(y -> y >= -425 && y <= -410).count()
			));
		});
		return result;
	}

	/**
	 * Ranks the four trench biomes 0 to 3 in the order tierTooShallow demands with depth; any
	 * other id gives -1.
	 */
	static int rank(String id) {
		return switch (id) {
			case "bleachcraft:deep_ocean" -> 0;
			case "bleachcraft:abyssal_trench" -> 1;
			case "bleachcraft:challenger_deep" -> 2;
			case "bleachcraft:mariana_trench" -> 3;
			default -> -1;
		};
	}

	/**
	 * Plain ocean and ocean shallows share rank 0 with deep_ocean for water samples; every other
	 * unranked id stays -1.
	 */
	private static int waterRank(String id) {
		return id.equals("bleachcraft:ocean") || id.equals("bleachcraft:ocean_shallows")
				? 0 : rank(id);
	}

	/**
	 * Returns the biome the biome source places at the quart containing the block, without the
	 * biome manager jitter that level.getBiome applies.
	 */
	private static String biome(
			NoiseBasedChunkGenerator generator,
			RandomState random,
			int x,
			int y,
			int z
	) {
		return generator.getBiomeSource()
		    .getNoiseBiome(x >> 2, y >> 2, z >> 2, random.sampler())
		    .unwrapKey()
		    .orElseThrow()
		    .identifier()
		    .toString();
	}

	private static int sourceRank(
			NoiseBasedChunkGenerator generator,
			RandomState random,
			int x,
			int y,
			int z
	) {
		return rank(biome(generator, random, x, y, z));
	}

	/**
	 * Puts x in the upper 32 bits and z's low 32 bits below; the masked z has no upper bits, so
	 * the xor acts as an or. pack(-1, 2) is 0xFFFFFFFF00000002, which fullChunks decodes back to
	 * -1 and 2; sampleSeed uses the same key for block positions.
	 */
	private static long pack(int x, int z) {
		return ((long) x << 32) ^ (z & 0xffffffffL);
	}

	/**
	 * Replaces marine.json with the whole report on each call instead of appending, so the file
	 * always holds the latest full snapshot.
	 */
	private static void write(Path directory, Map<String, Object> report) throws IOException {
		Files.writeString(
		    directory.resolve("marine.json"),
		    JSON.toJson(report) + "\n",
		    StandardCharsets.UTF_8
		);
	}

	/**
	 * Grid point picked for base-column probing; field is the (1 - erosion) / 2 score that orders
	 * strong candidates.
	 */
	private record Candidate(int x, int z, int rank, double field) {
	}

	/**
	 * Probed base column: floor is the lowest water Y, one above the seabed, and rank the direct
	 * source rank just above it, which fullChunks uses to pick and order centres.
	 */
	private record Column(int x, int z, int floor, int rank) {
	}
}
