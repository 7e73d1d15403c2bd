/*
 * Runs an optional worldgen audit of the Soul Society dimension once the server has started, and
 * writes JSON and CSV evidence into one directory. onServerStarted owns the summary map and writes
 * it before and after audit, so a crash still leaves partial evidence. audit either hands off to
 * one specialised audit and returns, or runs the default pipeline in a fixed order: catalog
 * comparison, registry dump, five-seed biome and height sampling, full-chunk inspection, a hadal
 * scenery search and an arrival check. The report map, the findings list and a
 * biome-to-nearest-point candidates map are threaded through these steps. The candidates map must
 * be filled before the chunk and scenery stages read it.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.SoulSocietyArrivalData;
import net.mcreator.bleachcraft.world.SoulSocietyArrivalService;
import net.mcreator.bleachcraft.worldgen.silbern.SilbernWorldgenAudit;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Static-only holder; the private constructor below keeps it from being instantiated.
 */
public final class SoulSocietyWorldgenAudit {
	/**
	 * Shared pretty-printing Gson used by writeJson for every JSON file the audit emits.
	 */
	private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Each seed gets its own RandomState built from the dimension's noise settings. The world
	 * seed's candidates are reused for chunk inspection only when the real seed is one of these
	 * five.
	 */
	private static final long[] SEEDS = {
			0L, 1L, 42L, 12_345L, -2_026L
	};
	/**
	 * Half-width of the square biome map. Coordinates run from -32,768 inclusive to 32,768
	 * exclusive, so with MAP_STEP 256 each axis has 256 samples and the map has 65,536 points per
	 * seed.
	 */
	private static final int RADIUS = 32_768;
	/**
	 * Also used as the spacing of the two axis lines in sampleHeights.
	 */
	private static final int MAP_STEP = 256;

	private SoulSocietyWorldgenAudit() {
	}

	/**
	 * Runs only when at least one of the five properties below is "true". The marine and
	 * decoration branches in audit are reached only if one of these is also set.
	 */
	public static void onServerStarted(ServerStartedEvent event) {
		boolean enabled = Boolean.getBoolean("bleachcraft.soulSocietyAudit")
				|| Boolean.getBoolean("bleachcraft.silbernAudit")
				|| Boolean.getBoolean("bleachcraft.soulSocietyOceanAudit")
				|| Boolean.getBoolean("bleachcraft.biomeExpansionAudit")
				|| Boolean.getBoolean("bleachcraft.terrainTransitionAudit");
		if (!enabled) {
			return;
		}

		MinecraftServer server = event.getServer();
		// A relative directory resolves against the server's working directory; normalize folds
		// away "." and ".." segments.
		Path directory = Path.of(System.getProperty("bleachcraft.soulSocietyAuditDir", "soul-society-audit")).toAbsolutePath().normalize();
		Map<String, Object> report = new LinkedHashMap<>();
		long started = System.nanoTime();
		report.put("schema", 4);
		report.put("started_utc", Instant.now().toString());
		report.put("status", "running");
		report.put("bop_loaded", ModList.get().isLoaded("biomesoplenty"));
		report.put("limitations", List.of(
				"Y=64/-32 maps are unzoomed biome-source slices, not rendered surface maps.",
				"Missing grid hits are not proof that a biome is unreachable; narrow or vertical habitats can be missed.",
				"Alternate seeds only use native RandomState sampling; generated chunks use the real level seed unchanged.",
				"Base height/column sampling excludes later carvers, surface features and decorations.",
				"Canyon carver registration is recorded; final air cavities are not attributed to a specific carver.",
				"Natural vent caps are identified by their unique block; seabed relief candidates are measured geometry, not proof of a particular outcrop feature.",
				"Arrival save is joined and rechecked in-session with a codec round trip, not a restarted-server reload.",
				"No rendered scenery, fauna behavior, client startup, or multi-seed full-chunk campaign is certified."
		));

		// Writing summary.json before the audit starts leaves a "running" report on disk even if
		// the process dies mid-run.
		try {
			Files.createDirectories(directory);
			writeJson(directory.resolve("summary.json"), report);
			audit(server, directory, report);
			report.put("status", "complete");
		} catch (Exception failure) {
			report.put("status", "error");
			report.put("error", failure.toString());
			BleachcraftMod.LOGGER.error("[Soul audit] Failed; partial evidence is in {}", directory, failure);
		} finally {
			// Elapsed time in seconds from nanoTime deltas, e.g. 90,000,000,000 ns becomes 90.0.
			report.put("elapsed_seconds", (System.nanoTime() - started) / 1_000_000_000.0D);
			try {
				// Overwrites the earlier summary with the final status, error text and elapsed
				// time.
				writeJson(directory.resolve("summary.json"), report);
			} catch (IOException failure) {
				BleachcraftMod.LOGGER.error("[Soul audit] Could not write final report", failure);
			}
			BleachcraftMod.LOGGER.info("[Soul audit] {}: {}", report.get("status"), directory);
			// The halt happens only after the final report write has been attempted, so the
			// evidence is on disk first.
			if (Boolean.getBoolean("bleachcraft.soulSocietyAuditStop")) {
				server.halt(false);
			}
		}
	}

	/**
	 * The property checks have a fixed precedence: silbern first (before the dimension is even
	 * looked up), then terrain transition, biome expansion, marine, decoration and ocean. Only the
	 * ocean branch can fall through to the default pipeline.
	 */
	private static void audit(MinecraftServer server, Path directory, Map<String, Object> report) throws IOException {
		if (Boolean.getBoolean("bleachcraft.silbernAudit")) {
			report.put("silbern", SilbernWorldgenAudit.run(server, directory));
			return;
		}

		ServerLevel level = server.getLevel(BleachDimensions.SOUL_SOCIETY);
		// Both checks throw, which onServerStarted records as status "error".
		if (level == null) {
			throw new IllegalStateException("Soul Society dimension is not loaded");
		}

		if (!(level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator generator)) {
			throw new IllegalStateException("Soul Society is not using the native noise chunk generator");
		}

		report.put("world_seed", level.getSeed());
		report.put("dimension", level.dimension().identifier().toString());
		report.put("generator_class", generator.getClass().getName());
		report.put("noise_settings", holderId(generator.generatorSettings()));
		report.put("min_y", level.getMinY());
		report.put("max_y_inclusive", level.getMaxY());
		report.put("sea_level", generator.getSeaLevel());
		// The expected layout is Y -448 through 319 inclusive (768 blocks) with sea level 63; a
		// mismatch is turned into a finding further down.
		report.put("height_contract_matches", level.getMinY() == -448 && level.getMaxY() == 319 && generator.getSeaLevel() == 63);
		if (Boolean.getBoolean("bleachcraft.terrainTransitionAudit")) {
			report.put("terrain_transition", SoulSocietyTerrainTransitionAudit.run(level, generator, directory));
			return;
		}
		if (Boolean.getBoolean("bleachcraft.biomeExpansionAudit")) {
			report.put("biome_expansion", SoulSocietyBiomeExpansionAudit.run(level, generator, directory));
			return;
		}
		if (Boolean.getBoolean("bleachcraft.soulSocietyMarineAudit")) {
			report.put("marine", SoulSocietyMarineAudit.run(level, generator, directory));
			return;
		}
		if (Boolean.getBoolean("bleachcraft.soulSocietyDecorationAudit")) {
			report.put("decoration", SoulSocietyDecorationAudit.run(level, generator, directory));
			return;
		}
		// Unless soulSocietyOceanAuditOnly is also set, the ocean results are kept and the full
		// default pipeline still runs.
		if (Boolean.getBoolean("bleachcraft.soulSocietyOceanAudit")) {
			report.put("ocean_sampling", SoulSocietyOceanAudit.run(level, generator, directory));
			if (Boolean.getBoolean("bleachcraft.soulSocietyOceanAuditOnly")) {
				return;
			}
		}

		List<String> findings = new ArrayList<>();
		// Boolean.TRUE.equals treats an absent or non-boolean value as a mismatch.
		if (!Boolean.TRUE.equals(report.get("height_contract_matches"))) {
			findings.add("Height/sea-level contract differs");
		}

		BiomeSource source = generator.getBiomeSource();
		// Sorted set, so the JSON lists are stable. Set.equals compares contents, so it can be
		// compared with the catalog key set regardless of implementation.
		Set<String> possible = new TreeSet<>();
		for (Holder<Biome> biome : source.possibleBiomes()) {
			possible.add(holderId(biome));
		}
		Set<String> expected = expectedBiomes();
		report.put("expected_biomes", expected);
		report.put("source_possible_biomes", possible);
		report.put("missing_source_biomes", difference(expected, possible));
		report.put("foreign_source_biomes", difference(possible, expected));
		if (!possible.equals(expected)) {
			findings.add("Biome source possible set differs from the packaged authored catalog");
		}

		List<Map<String, Object>> registry = new ArrayList<>();
		// getOrThrow aborts the whole audit with status "error" if any catalog id is not present
		// in the biome registry.
		for (String id : expected) {
			Holder<Biome> biome = level.registryAccess()
					.lookupOrThrow(Registries.BIOME)
					.getOrThrow(ResourceKey.create(Registries.BIOME, Identifier.parse(id)));
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("biome", id);
			List<String> carvers = new ArrayList<>();
			biome.value().getGenerationSettings().getCarvers().forEach(carver -> carvers.add(holderId(carver)));
			row.put("carvers", carvers);
			// Canyon presence is detected by exact carver id string, so a differently named carver
			// with the same behaviour is not counted.
			row.put("has_native_canyon_carver", carvers.contains("minecraft:canyon"));
			row.put("has_native_deep_canyon_configuration", carvers.contains("bleachcraft:soul_society/deep_canyon"));
			List<List<String>> steps = new ArrayList<>();
			// Each inner list holds the placed features of one generation step, in step order, so
			// list index equals step index.
			biome.value().getGenerationSettings().features().forEach(step -> {
				List<String> features = new ArrayList<>();
				step.forEach(feature -> features.add(holderId(feature)));
				steps.add(features);
			});
			row.put("placed_features_by_step", steps);
			registry.add(row);
		}
		writeJson(directory.resolve("registry.json"), registry);

		List<Map<String, Object>> seedReports = new ArrayList<>();
		Set<String> union = new TreeSet<>();
		Map<String, Point> currentCandidates = null;
		// Per seed, candidates collects the nearest-to-origin point of every biome seen by three
		// samplers in turn: the wide map, the homeland map and the height sampling.
		for (long seed : SEEDS) {
			RandomState random = RandomState.create(
					generator.generatorSettings().value(),
					level.registryAccess().lookupOrThrow(Registries.NOISE),
					seed
			);
			Map<String, Point> candidates = new TreeMap<>();
			Map<String, Object> seedReport = sampleBiomes(source, random, seed, directory, candidates);
			// Homeland map: radius 8,192 with step 64, again 256 samples per axis (65,536 points)
			// but at four times the density near spawn.
			seedReport.put("homeland_sampling", sampleBiomes(source, random, seed, directory, candidates, 8192, 64, "homeland"));
			seedReport.put("height_sampling", sampleHeights(level, generator, random, seed, directory, candidates));
			union.addAll(candidates.keySet());
			seedReport.put("observed_biomes_all_samples", new TreeSet<>(candidates.keySet()));
			seedReport.put("not_observed", difference(expected, candidates.keySet()));
			seedReports.add(seedReport);
			// Keeps this seed's candidates only when it equals the live world seed, because full
			// chunks are generated with the real seed.
			if (seed == level.getSeed()) {
				currentCandidates = candidates;
			}
			// Rewritten after every seed so completed seeds survive a later failure.
			writeJson(directory.resolve("seeds.json"), seedReports);
		}
		report.put("sampled_seeds", SEEDS);
		report.put("observed_biomes_five_seeds", union);
		report.put("not_observed_five_seeds", difference(expected, union));
		if (!union.containsAll(expected)) {
			findings.add("Some approved identities were not observed on bounded five-seed sampling");
		}
		if (!expected.containsAll(union)) {
			findings.add("Foreign biome identities occurred in source sampling");
		}

		// Fallback when the world seed is not among SEEDS. It samples only the wide map with the
		// level's own RandomState, without homeland or height sampling.
		if (currentCandidates == null) {
			currentCandidates = new TreeMap<>();
			sampleBiomes(source, level.getChunkSource().randomState(), level.getSeed(), directory, currentCandidates);
			report.put("additional_current_seed_map", level.getSeed());
		}
		// The default allows one chunk for the origin plus one per catalog biome. Values outside
		// 1..256 throw and end the audit as an error.
		int chunkLimit = Integer.getInteger("bleachcraft.soulSocietyAuditChunkLimit", expected.size() + 1);
		if (chunkLimit < 1 || chunkLimit > 256) {
			throw new IllegalArgumentException("Soul audit chunk limit must be1..256");
		}
		report.put("full_chunk_limit", chunkLimit);
		report.put("current_seed_candidates", currentCandidates);
		// Order matters: chunk inspection and scenery search both read currentCandidates, and the
		// arrival check runs last on the already-generated world.
		auditChunks(level, generator, source, directory, report, currentCandidates, chunkLimit, findings);
		auditHadalScenery(level, generator, directory, report, currentCandidates, findings);
		Map<String, Object> arrival = auditArrival(level);
		report.put("arrival", arrival);
		// An absent below_sea_level key, when no arrival was resolved, does not add a finding.
		if (Boolean.TRUE.equals(arrival.get("below_sea_level"))) {
			findings.add("Arrival is below sea level; inspect civic terrain and exposed caves");
		}
		report.put("findings", findings);
		report.put("findings_count", findings.size());
	}

	/**
	 * Wide-map defaults: RADIUS, MAP_STEP and the "biomes" file stem.
	 */
	private static Map<String, Object> sampleBiomes(
			BiomeSource source,
			RandomState random,
			long seed,
			Path directory,
			Map<String, Point> candidates
	) throws IOException {
		return sampleBiomes(source, random, seed, directory, candidates, RADIUS, MAP_STEP, "biomes");
	}

	/**
	 * Writes "<stem>_seed_<seed>.csv" with one row per grid point. Each point takes five biome
	 * lookups (Y 64, -32, -240, -310, -400) and feeds all five into candidates, then adds climate
	 * values and the falloff value.
	 */
	private static Map<String, Object> sampleBiomes(
			BiomeSource source,
			RandomState random,
			long seed,
			Path directory,
			Map<String, Point> candidates,
			int radius,
			int step,
			String stem
	) throws IOException {
		Map<String, Long> surfaceCounts = new TreeMap<>();
		Map<String, Long> undergroundCounts = new TreeMap<>();
		// TreeMap keyed by slice Y, so the deep slices are iterated and reported in ascending
		// order: -400, -310, -240.
		Map<Integer, Map<String, Long>> deepCounts = new TreeMap<>();
		for (int y : new int[]{-240, -310, -400}) {
			deepCounts.put(y, new TreeMap<>());
		}
		// Only the compute result at (x, 64, z) is used, written to the land_bias column.
		SoulSocietyRadialFalloff bias = new SoulSocietyRadialFalloff(4000.0D, 8000.0D);
		try (BufferedWriter writer = Files.newBufferedWriter(directory.resolve(stem + "_seed_" + seed + ".csv"), StandardCharsets.UTF_8)) {
			writer.write("x,z,surface_slice_biome,underground_slice_biome,temperature,humidity,continentalness,erosion,depth,weirdness,land_bias\n");
			// z is the outer loop, so the CSV is laid out row by row along x.
			for (int z = -radius; z < radius; z += step) {
				for (int x = -radius; x < radius; x += step) {
					String surface = biomeAt(source, random, x, 64, z);
					String underground = biomeAt(source, random, x, -32, z);
					surfaceCounts.merge(surface, 1L, Long::sum);
					undergroundCounts.merge(underground, 1L, Long::sum);
					consider(candidates, surface, new Point(x, 64, z));
					consider(candidates, underground, new Point(x, -32, z));
					for (Map.Entry<Integer, Map<String, Long>> depthSlice : deepCounts.entrySet()) {
						String deep = biomeAt(source, random, x, depthSlice.getKey(), z);
						depthSlice.getValue().merge(deep, 1L, Long::sum);
						consider(candidates, deep, new Point(x, depthSlice.getKey(), z));
					}
					// The sampler takes quart coordinates: x >> 2 and z >> 2 convert blocks, and
					// quart Y 16 equals block Y 64, matching the surface slice.
					Climate.TargetPoint climate = random.sampler().sample(x >> 2, 16, z >> 2);
					writer.write(x + "," + z + "," + surface + "," + underground + ","
							+ Climate.unquantizeCoord(climate.temperature()) + ","
							+ Climate.unquantizeCoord(climate.humidity()) + ","
							+ Climate.unquantizeCoord(climate.continentalness()) + ","
							+ Climate.unquantizeCoord(climate.erosion()) + ","
							+ Climate.unquantizeCoord(climate.depth()) + ","
							+ Climate.unquantizeCoord(climate.weirdness()) + ","
							+ bias.compute(new DensityFunction.SinglePointContext(x, 64, z)) + "\n");
				}
				// Logs every 32 rows. For the wide map that is every 8,192 blocks of z (8 log
				// lines). For the homeland map the interval is 2,048 blocks, again 8 lines.
				if ((z + radius) % (step * 32) == 0) {
					BleachcraftMod.LOGGER.info("[Soul audit] Seed {} {} row z={}", seed, stem, z);
				}
			}
		}
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("seed", seed);
		result.put("range_min_inclusive", -radius);
		result.put("range_max_exclusive", radius);
		result.put("step", step);
		result.put("surface_slice_y", 64);
		result.put("underground_slice_y", -32);
		result.put("surface_slice_counts", surfaceCounts);
		result.put("underground_slice_counts", undergroundCounts);
		result.put("deep_slice_counts", deepCounts);
		return result;
	}

	/**
	 * Samples pre-carver base heights on a sparse grid plus two axis lines and writes
	 * heights_seed_<seed>.csv. It also feeds the biome at the top block into candidates.
	 */
	private static Map<String, Object> sampleHeights(
			ServerLevel level,
			NoiseBasedChunkGenerator generator,
			RandomState random,
			long seed,
			Path directory,
			Map<String, Point> candidates
	) throws IOException {
		// The grid at 2,048 spacing gives 32 by 32 = 1,024 points. Each axis adds 129 points from
		// -16,384 to 16,384 step 256, 17 of which already lie on the grid, so the set holds 1,024
		// + 112 + 112 = 1,248 distinct points.
		Set<Point> points = new LinkedHashSet<>();
		for (int z = -RADIUS; z < RADIUS; z += 2_048) {
			for (int x = -RADIUS; x < RADIUS; x += 2_048) {
				points.add(new Point(x, 0, z));
			}
		}
		for (int distance = -16_384; distance <= 16_384; distance += MAP_STEP) {
			points.add(new Point(distance, 0, 0));
			points.add(new Point(0, 0, distance));
		}
		int minimum = Integer.MAX_VALUE;
		int maximum = Integer.MIN_VALUE;
		int count = 0;
		Map<String, Long> surfaceBiomes = new TreeMap<>();
		Map<String, Long> central = new TreeMap<>();
		try (BufferedWriter writer = Files.newBufferedWriter(directory.resolve("heights_seed_" + seed + ".csv"), StandardCharsets.UTF_8)) {
			writer.write("x,z,base_surface_y,base_surface_biome,radius,column_sampled,base_air_below_surface,base_water_blocks,base_lava_blocks,base_floor_y\n");
			for (Point point : points) {
				// getBaseHeight returns the first free Y, so the top block and its biome sit at
				// height - 1.
				int height = generator.getBaseHeight(point.x, point.z, Heightmap.Types.WORLD_SURFACE_WG, level, random);
				int floor = generator.getBaseHeight(point.x, point.z, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
				String biome = biomeAt(generator.getBiomeSource(), random, point.x, height - 1, point.z);
				consider(candidates, biome, new Point(point.x, height - 1, point.z));
				surfaceBiomes.merge(biome, 1L, Long::sum);
				minimum = Math.min(minimum, height);
				maximum = Math.max(maximum, height);
				// && binds tighter than ||. Every 32nd point in iteration order (indices 0, 32, …,
				// 1,216, that is 39 points) plus the origin, which sits at index 528, gets a full
				// column scan: 40 columns in all.
				boolean sampled = count % 32 == 0 || point.x == 0 && point.z == 0;
				long air = 0;
				long water = 0;
				long lava = 0;
				if (sampled) {
					NoiseColumn column = generator.getBaseColumn(point.x, point.z, level, random);
					for (int y = level.getMinY(); y <= level.getMaxY(); y++) {
						BlockState block = column.getBlock(y);
						// Air counts only from 8 blocks below the surface downward. Water and lava
						// count over the whole column, including fluid above the surface.
						if (y < height - 8 && block.isAir()) {
							air++;
						}
						if (block.getFluidState().is(FluidTags.WATER)) {
							water++;
						}
						if (block.getFluidState().is(FluidTags.LAVA)) {
							lava++;
						}
					}
				}

				// Euclidean horizontal distance from 0,0. Points within 4,000 blocks feed the
				// central tally.
				double radius = Math.hypot(point.x, point.z);
				if (radius <= 4_000.0D) {
					central.merge("samples", 1L, Long::sum);
					// Strictly above sea level 63: a first-free Y of 64 counts as above, 63 as at
					// or below.
					central.merge(height > generator.getSeaLevel() ? "surface_above_sea_level" : "surface_at_or_below_sea_level", 1L, Long::sum);
				}
				writer.write(point.x + "," + point.z + "," + height + "," + biome + "," + radius + "," + sampled
						+ "," + air + "," + water + "," + lava + "," + floor + "\n");
				count++;
				if (count % 128 == 0) {
					BleachcraftMod.LOGGER.info("[Soul audit] Seed {} base heights {}/{}", seed, count, points.size());
				}
			}
		}
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("samples", count);
		result.put("min_first_free_y", minimum);
		result.put("max_first_free_y", maximum);
		result.put("surface_biomes", surfaceBiomes);
		result.put("central_radius_4000", central);
		result.put("note", "World-surface base heights include fluid surfaces; this is not a dry-land percentage or post-carver terrain.");
		return result;
	}

	/**
	 * Fully generates chunks at the origin and at each biome's nearest candidate, up to limit
	 * distinct chunks. It writes per-column and per-slice CSVs plus generated_chunks.json, and
	 * aggregates biome, deep and vent evidence into the report.
	 */
	private static void auditChunks(
			ServerLevel level,
			NoiseBasedChunkGenerator generator,
			BiomeSource source,
			Path directory,
			Map<String, Object> report,
			Map<String, Point> candidates,
			int limit,
			List<String> findings
	) throws IOException {
		// The origin comes first, then candidates in biome-id order, because candidates is a
		// TreeMap.
		Map<String, Point> selections = new LinkedHashMap<>();
		selections.put("origin", new Point(0, 64, 0));
		selections.putAll(candidates);

		Set<String> visitedChunks = new LinkedHashSet<>();
		List<Map<String, Object>> results = new ArrayList<>();
		Set<String> actualBiomes = new TreeSet<>();
		Set<String> foreign = new TreeSet<>();
		// Identity cache from Block to registry id. A chunk here has 16 × 16 × 768 = 196,608 block
		// reads, so each registry lookup is done once per block type.
		Map<Block, String> blockIds = new IdentityHashMap<>();
		SoulSocietyDeepEvidence deepTotal = new SoulSocietyDeepEvidence();
		List<Map<String, Object>> naturalVents = new ArrayList<>();
		try (
				BufferedWriter slices = Files.newBufferedWriter(directory.resolve("generated_slices.csv"), StandardCharsets.UTF_8);
				BufferedWriter columns = Files.newBufferedWriter(directory.resolve("generated_columns.csv"), StandardCharsets.UTF_8)
		) {
			slices.write("representative,chunk_x,chunk_z,orientation,u,x,y,z,block,category\n");
			columns.write("representative,x,z,actual_surface_first_free_y,actual_floor_first_free_y,surface_block,floor_block,open_water_depth,actual_surface_biome,actual_floor_biome\n");
			for (Map.Entry<String, Point> selection : selections.entrySet()) {
				// The limit counts inspected chunks, not selections. A selection that falls in an
				// already visited chunk is skipped without using up the limit.
				if (results.size() >= limit) {
					break;
				}
				Point point = selection.getValue();
				// An arithmetic shift floors toward negative infinity, so block x = -1 maps to
				// chunk -1, not 0.
				int chunkX = point.x >> 4;
				int chunkZ = point.z >> 4;
				if (!visitedChunks.add(chunkX + "," + chunkZ)) {
					continue;
				}

				BleachcraftMod.LOGGER.info("[Soul audit] FULL chunk {}/{} at {},{} for {}",
						results.size() + 1, limit, chunkX, chunkZ, selection.getKey());
				LevelChunk chunk = level.getChunk(chunkX, chunkZ);
				Map<String, Long> blocks = new TreeMap<>();
				Map<String, Long> ores = new TreeMap<>();
				Map<String, Long> vegetation = new TreeMap<>();
				Map<String, Long> tops = new TreeMap<>();
				SoulSocietyDeepEvidence deep = new SoulSocietyDeepEvidence();
				List<Map<String, Object>> vents = new ArrayList<>();
				Set<String> chunkBiomes = new TreeSet<>();
				long caveAir = 0;
				long water = 0;
				long lava = 0;
				int minSurface = Integer.MAX_VALUE;
				int maxSurface = Integer.MIN_VALUE;
				BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
				for (int localZ = 0; localZ < 16; localZ++) {
					for (int localX = 0; localX < 16; localX++) {
						int x = (chunkX << 4) + localX;
						int z = (chunkZ << 4) + localZ;
						// The heightmap gives the first free Y, so the block read below is surface
						// - 1.
						int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
						minSurface = Math.min(minSurface, surface);
						maxSurface = Math.max(maxSurface, surface);
						position.set(x, surface - 1, z);
						String surfaceBlock = blockId(chunk.getBlockState(position), blockIds);
						tops.merge(surfaceBlock, 1L, Long::sum);
						int floor = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
						String floorBlock = blockId(chunk.getBlockState(new BlockPos(x, floor - 1, z)), blockIds);
						int openWaterDepth = 0;
						// Counts contiguous water-fluid states downward from the top block.
						// Waterlogged blocks count because the fluid state is tested, and the
						// depth is 0 when the top block holds no water.
						for (int waterY = surface - 1; waterY >= level.getMinY(); waterY--) {
							if (!chunk.getBlockState(new BlockPos(x, waterY, z)).getFluidState().is(FluidTags.WATER)) {
								break;
							}
							openWaterDepth++;
						}
						// Each column is fed every block via block() in ascending Y and must be
						// closed with finish() before the next column starts.
						SoulSocietyDeepEvidence.Column deepColumn = deep.column(x, z, floor, openWaterDepth);
						columns.write(selection.getKey() + "," + x + "," + z + "," + surface + "," + floor + ","
								+ surfaceBlock + "," + floorBlock + "," + openWaterDepth + ","
								+ holderId(level.getBiome(new BlockPos(x, surface - 1, z))) + ","
								+ holderId(level.getBiome(new BlockPos(x, floor - 1, z))) + "\n");
						for (int y = level.getMinY(); y <= level.getMaxY(); y++) {
							position.set(x, y, z);
							BlockState block = chunk.getBlockState(position);
							String id = blockId(block, blockIds);
							blocks.merge(id, 1L, Long::sum);
							// Ores are recognised only by the "_ore" id suffix.
							if (id.endsWith("_ore")) {
								ores.merge(id, 1L, Long::sum);
							}
							deepColumn.block(y, id, block.isAir(), block.is(Blocks.WATER), block.is(Blocks.BEDROCK));
							if (id.equals("bleachcraft:erupting_hydrothermal_vent")) {
								vents.add(ventEvidence(level, chunk, position.immutable(), block));
							}
							// Substring matches are broad, so for example "grass" also counts
							// grass_block as vegetation.
							if (block.is(BlockTags.LEAVES)
									|| block.is(BlockTags.LOGS)
									|| id.contains("grass") || id.contains("fern") || id.contains("flower")
									|| id.contains("bamboo") || id.contains("cattail") || id.contains("reed")) {
								vegetation.merge(id, 1L, Long::sum);
							}
							if (block.isAir() && y < surface - 8) {
								caveAir++;
							}
							if (block.getFluidState().is(FluidTags.WATER)) {
								water++;
							}
							if (block.getFluidState().is(FluidTags.LAVA)) {
								lava++;
							}
							// point.z & 15 is the sample's local z even for negatives (z = -1
							// gives 15). This writes the east-west section through the sample
							// point, 16 columns × 768 rows.
							if (localZ == (point.z & 15)) {
								writeSlice(slices, selection.getKey(), chunkX, chunkZ, "XZ_EW", localX,
										x, y, z, id, block);
							}
							if (localX == (point.x & 15)) {
								writeSlice(slices, selection.getKey(), chunkX, chunkZ, "XZ_NS", localZ,
										x, y, z, id, block);
							}
						}
						deepColumn.finish();
					}
				}

				// Quart Y runs from -448 >> 2 = -112 to 319 >> 2 = 79, giving 192 layers × 16
				// quart columns = 3,072 biome lookups per chunk.
				for (int quartY = level.getMinY() >> 2; quartY <= level.getMaxY() >> 2; quartY++) {
					for (int quartZ = 0; quartZ < 4; quartZ++) {
						for (int quartX = 0; quartX < 4; quartX++) {
							chunkBiomes.add(holderId(chunk.getNoiseBiome((chunkX << 2) + quartX, quartY, (chunkZ << 2) + quartZ)));
						}
					}
				}
				actualBiomes.addAll(chunkBiomes);
				foreign.addAll(difference(chunkBiomes, expectedBiomes()));

				Map<String, Object> row = new LinkedHashMap<>();
				row.put("requested_representative", selection.getKey());
				row.put("sample_point", point);
				row.put("chunk_x", chunkX);
				row.put("chunk_z", chunkZ);
				row.put("actual_quart_biomes", chunkBiomes);
				row.put("actual_surface_biome_at_sample", holderId(level.getBiome(new BlockPos(point.x,
						level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, point.x, point.z) - 1, point.z))));
				// Uses the candidate's own Y with the live RandomState, so it can be compared with
				// the biome actually stored in the chunk.
				row.put("source_biome_at_sample", biomeAt(source, level.getChunkSource().randomState(), point.x, point.y, point.z));
				int actualHeight = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, point.x, point.z);
				int actualFloor = level.getHeight(Heightmap.Types.OCEAN_FLOOR, point.x, point.z);
				// Pre-carver heights from the same generator and world seed, to compare against
				// the post-decoration heights above.
				int baseHeight = generator.getBaseHeight(point.x, point.z, Heightmap.Types.WORLD_SURFACE_WG, level, level.getChunkSource().randomState());
				int baseFloor = generator.getBaseHeight(point.x, point.z, Heightmap.Types.OCEAN_FLOOR_WG, level, level.getChunkSource().randomState());
				row.put("actual_surface_first_free_y_at_sample", actualHeight);
				row.put("actual_floor_first_free_y_at_sample", actualFloor);
				row.put("native_base_surface_first_free_y_at_sample", baseHeight);
				row.put("native_base_floor_first_free_y_at_sample", baseFloor);
				row.put("actual_floor_block_at_sample", blockId(level.getBlockState(new BlockPos(point.x, actualFloor - 1, point.z)), blockIds));
				row.put("actual_surface_below_sea_level", actualHeight < generator.getSeaLevel());
				row.put("surface_relief_in_chunk", maxSurface - minSurface);
				// Strictly below: an origin first-free Y equal to sea level is not reported.
				if (selection.getKey().equals("origin") && actualHeight < generator.getSeaLevel()) {
					findings.add("Origin actual surface is below sea level at first-free Y=" + actualHeight
							+ " (native base first-free Y=" + baseHeight + ")");
				}
				row.put("min_surface_first_free_y", minSurface);
				row.put("max_surface_first_free_y", maxSurface);
				row.put("air_below_surface_minus_8", caveAir);
				row.put("water_blocks", water);
				row.put("lava_blocks", lava);
				row.put("ores", ores);
				row.put("vegetation_blocks", vegetation);
				row.put("top_blocks", tops);
				row.put("all_block_counts", blocks);
				row.put("deep_generated_evidence", deep.report());
				row.put("natural_vent_caps", vents);
				deepTotal.merge(deep);
				naturalVents.addAll(vents);
				results.add(row);
				// Rewritten after each chunk so completed chunks survive a later failure.
				writeJson(directory.resolve("generated_chunks.json"), results);
			}
		}

		report.put("full_chunks_inspected", results.size());
		report.put("deep_generated_evidence", deepTotal.report());
		report.put("natural_vent_caps_in_representative_chunks", naturalVents);
		report.put("observed_biomes_in_generated_chunks", actualBiomes);
		report.put("foreign_biomes_in_generated_chunks", foreign);
		report.put("not_observed_biomes_in_generated_chunks", difference(expectedBiomes(), actualBiomes));
		report.put("generated_column_note", "Actual motion-blocking-no-leaves and ocean-floor heights include later carvers/features. Ocean-floor excludes fluids but can include trunks. Open water depth counts contiguous water-fluid states down from the surface; it excludes separate aquifers.");
		report.put("generated_slice_note", "Two 16-column vertical sections per inspected chunk intersect its chosen sample point; categories simplify block identities retained in the CSV. These sections do not represent all nearby cave geometry.");
		report.put("full_chunk_note", "FULL generation can also create prerequisite neighbor chunks; the limit counts inspected target chunks, not all generated neighbors.");
	}

	/**
	 * Collects facts about one vent block: biome, state, light, block entity presence and whether
	 * a water source sits directly above. It also gives a camera point offset by +8, +3, +8.
	 */
	private static Map<String, Object> ventEvidence(ServerLevel level, LevelChunk chunk, BlockPos pos, BlockState state) {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("position", new Point(pos.getX(), pos.getY(), pos.getZ()));
		row.put("biome", holderId(level.getBiome(pos)));
		row.put("block_state", state.toString());
		int light = state.getLightEmission(chunk, pos);
		row.put("light_emission", light);
		row.put("lit", light > 0);
		row.put("has_block_entity", chunk.getBlockEntity(pos) != null);
		BlockState above = chunk.getBlockState(pos.above());
		row.put("source_water_above", above.is(Blocks.WATER) && above.getFluidState().isSource());
		row.put("native_camera_suggestion", new Point(pos.getX() + 8, pos.getY() + 3, pos.getZ() + 8));
		return row;
	}

	/**
	 * Searches outward from the current-seed representatives of two hadal biomes for naturally
	 * generated vent blocks and seabed relief. It writes hadal_scenery.json after every inspected
	 * chunk.
	 */
	private static void auditHadalScenery(
			ServerLevel level,
			NoiseBasedChunkGenerator generator,
			Path directory,
			Map<String, Object> report,
			Map<String, Point> representatives,
			List<String> findings
	) throws IOException {
		// Clamped to 0..64, default 48. A limit of 0 inspects nothing and also suppresses the two
		// findings per biome below.
		int limit = Math.max(0, Math.min(64, Integer.getInteger("bleachcraft.soulSocietyAuditSceneryChunkLimit", 48)));
		Map<String, Object> evidence = new LinkedHashMap<>();
		List<Map<String, Object>> habitats = new ArrayList<>();
		Set<Long> visited = new LinkedHashSet<>();
		SoulSocietyDeepEvidence deepTotal = new SoulSocietyDeepEvidence();
		evidence.put("target_chunk_limit", limit);
		evidence.put("habitats", habitats);
		evidence.put("method", "FULL natural chunk generation around current-seed Challenger/Mariana representatives; no feature calls, placed fixtures, or terrain edits. Relief candidates compare actual seabed with the same generator's pre-carver base height and are not assigned a feature ID.");
		evidence.put("limitation", "Missing vents or relief candidates within this bound are inconclusive. FULL targets can require generation of neighboring chunks. Camera suggestions are coordinates, not validated safe arrival points.");
		report.put("hadal_scenery", evidence);

		for (String biome : List.of("bleachcraft:challenger_deep", "bleachcraft:mariana_trench")) {
			Map<String, Object> habitat = new LinkedHashMap<>();
			habitat.put("requested_biome", biome);
			Point representative = representatives.get(biome);
			habitat.put("representative", representative);
			List<Map<String, Object>> vents = new ArrayList<>();
			List<Map<String, Object>> relief = new ArrayList<>();
			List<Map<String, Object>> chunks = new ArrayList<>();
			habitat.put("natural_vent_caps", vents);
			habitat.put("seabed_relief_candidates", relief);
			habitat.put("inspected_chunks", chunks);
			habitats.add(habitat);
			int attempts = 0;
			// The default limit gives 24 chunks per habitat. The visited set is shared by both
			// biomes, so with limit 1 the second biome gets none.
			int perHabitat = Math.max(1, limit / 2);
			if (representative != null) {
				int originX = representative.x >> 4;
				int originZ = representative.z >> 4;
				// Walk square rings outward from the representative chunk.
				outer:
				for (int radius = 0; radius <= 6; radius++) {
					for (int dz = -radius; dz <= radius; dz++) {
						for (int dx = -radius; dx <= radius; dx++) {
							if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
								continue;
							}
							// Checked before the biome filter, so the loop stops as soon as either
							// budget is exhausted.
							if (attempts >= perHabitat || visited.size() >= limit) {
								break outer;
							}
							int chunkX = originX + dx;
							int chunkZ = originZ + dz;
							int centerX = chunkX * 16 + 8;
							int centerZ = chunkZ * 16 + 8;
							// Only chunks whose source biome at the chunk centre, at sea level
							// minus one, matches the habitat are generated. Non-matching or
							// already visited chunks do not count as attempts.
							if (!biome.equals(biomeAt(generator.getBiomeSource(), level.getChunkSource().randomState(), centerX, generator.getSeaLevel() - 1, centerZ))
									|| !visited.add(ChunkPos.pack(chunkX, chunkZ))) {
								continue;
							}
							attempts++;
							LevelChunk chunk = level.getChunk(chunkX, chunkZ);
							SoulSocietyDeepEvidence deep = new SoulSocietyDeepEvidence();
							// Indexed [localX][localZ]; reliefCandidate reads it with the same
							// order.
							int[][] floors = new int[16][16];
							for (int localZ = 0; localZ < 16; localZ++) {
								for (int localX = 0; localX < 16; localX++) {
									int x = chunkX * 16 + localX;
									int z = chunkZ * 16 + localZ;
									int floor = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
									floors[localX][localZ] = floor;
									int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
									int depth = 0;
									for (int y = surface - 1; y >= level.getMinY(); y--) {
										if (!chunk.getBlockState(new BlockPos(x, y, z)).getFluidState().is(FluidTags.WATER)) {
											break;
										}
										depth++;
									}
									SoulSocietyDeepEvidence.Column column = deep.column(x, z, floor, depth);
									BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
									// Only Y -448 through -65 (384 layers) is scanned here, so
									// vents at or above -64 are not recorded.
									for (int y = level.getMinY(); y < -64; y++) {
										pos.set(x, y, z);
										BlockState state = chunk.getBlockState(pos);
										String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
										column.block(y, id, state.isAir(), state.is(Blocks.WATER), state.is(Blocks.BEDROCK));
										if (id.equals("bleachcraft:erupting_hydrothermal_vent")) {
											vents.add(ventEvidence(level, chunk, pos.immutable(), state));
										}
									}
									column.finish();
								}
							}
							deepTotal.merge(deep);
							Map<String, Object> reliefCandidate = reliefCandidate(level, generator, chunk, floors);
							// At most 8 relief candidates are kept per habitat, but further chunks
							// are still scanned for vents.
							if (reliefCandidate != null && relief.size() < 8) {
								relief.add(reliefCandidate);
							}
							chunks.add(Map.of("chunk_x", chunkX, "chunk_z", chunkZ, "deep_generated_evidence", deep.report()));
							evidence.put("target_chunks_inspected", visited.size());
							evidence.put("deep_generated_evidence", deepTotal.report());
							writeJson(directory.resolve("hadal_scenery.json"), evidence);
							if (attempts % 6 == 0) {
								BleachcraftMod.LOGGER.info("[Soul audit] Hadal scenery {}: {} target chunks, {} caps, {} relief candidates",
										biome, attempts, vents.size(), relief.size());
							}
							// Stops this habitat's search early once both a vent and a relief
							// candidate have been found.
							if (!vents.isEmpty() && !relief.isEmpty()) {
								break outer;
							}
						}
					}
				}
			}
			habitat.put("target_chunks_inspected", attempts);
			habitat.put("natural_vent_found", !vents.isEmpty());
			habitat.put("relief_candidate_found", !relief.isEmpty());
			if (limit > 0 && vents.isEmpty()) {
				findings.add("Natural vent not found within bounded scenery search for " + biome);
			}
			if (limit > 0 && relief.isEmpty()) {
				findings.add("Post-decoration seabed relief not found within bounded scenery search for " + biome);
			}
		}
		evidence.put("target_chunks_inspected", visited.size());
		evidence.put("deep_generated_evidence", deepTotal.report());
		writeJson(directory.resolve("hadal_scenery.json"), evidence);
	}

	/**
	 * Returns the highest sampled seabed rise above the generator's pre-carver ocean-floor height,
	 * or null if fewer than 3 of the 16 sampled columns rose by at least 6 blocks.
	 */
	private static Map<String, Object> reliefCandidate(
			ServerLevel level,
			NoiseBasedChunkGenerator generator,
			LevelChunk chunk,
			int[][] floors
	) {
		Point highest = null;
		int maximumRise = 0;
		int raisedSamples = 0;
		int baselineAtHighest = 0;
		String material = "";
		String biome = "";
		// Local offsets 1, 5, 9 and 13 on each axis give a 4 × 4 grid of 16 columns.
		for (int localZ = 1; localZ < 16; localZ += 4) {
			for (int localX = 1; localX < 16; localX += 4) {
				int x = chunk.getPos().getMinBlockX() + localX;
				int z = chunk.getPos().getMinBlockZ() + localZ;
				int floor = floors[localX][localZ];
				// Only columns below Y -64 whose first free block is water, i.e. submerged seabed,
				// are measured.
				if (floor < -64 && chunk.getBlockState(new BlockPos(x, floor, z)).is(Blocks.WATER)) {
					int base = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, level.getChunkSource().randomState());
					// For example, an actual floor of -120 over a base floor of -130 is a rise of
					// 10, which counts. A rise of 5 does not.
					int rise = floor - base;
					if (rise >= 6) {
						raisedSamples++;
						// Strictly greater, so among equal rises the first column in scan order is
						// kept.
						if (rise > maximumRise) {
							maximumRise = rise;
							baselineAtHighest = base;
							highest = new Point(x, floor - 1, z);
							material = BuiltInRegistries.BLOCK.getKey(chunk.getBlockState(new BlockPos(x, floor - 1, z)).getBlock()).toString();
							biome = holderId(level.getBiome(new BlockPos(x, floor - 1, z)));
						}
					}
				}
			}
		}
		if (highest == null || raisedSamples < 3) {
			return null;
		}
		return Map.of(
				"position", highest,
				"biome", biome,
				"surface_material", material,
				"base_floor_first_free_y", baselineAtHighest,
				"maximum_rise_above_base_floor", maximumRise,
				"grid_columns_raised_at_least_6", raisedSamples,
				"sampled_columns", 16,
				"provenance", "Measured generated relief; individual feature identity unproven",
				"native_camera_suggestion", new Point(highest.x + 12, highest.y + 6, highest.z + 12)
		);
	}

	/**
	 * Resolves the arrival point and records the footing and headroom checks. It then checks that
	 * the saved arrival data survives a JSON codec round trip and a blocking save.
	 */
	private static Map<String, Object> auditArrival(ServerLevel level) {
		Map<String, Object> result = new LinkedHashMap<>();
		Optional<BlockPos> first = SoulSocietyArrivalService.resolve(level);
		result.put("found", first.isPresent());
		first.ifPresent(position -> {
			result.put("position", new Point(position.getX(), position.getY(), position.getZ()));
			// Strictly below sea level. The key is absent when no arrival position resolves.
			result.put("below_sea_level", position.getY() < level.getSeaLevel());
			result.put("biome", holderId(level.getBiome(position)));
			BlockPos floorPosition = position.below();
			BlockState floor = level.getBlockState(floorPosition);
			result.put("floor_block", BuiltInRegistries.BLOCK.getKey(floor.getBlock()).toString());
			result.put("floor_sturdy", floor.isFaceSturdy(level, floorPosition, Direction.UP));
			result.put("floor_has_fluid", !floor.getFluidState().isEmpty());
			result.put("feet_collision_empty", level.getBlockState(position).getCollisionShape(level, position).isEmpty());
			result.put("head_collision_empty", level.getBlockState(position.above()).getCollisionShape(level, position.above()).isEmpty());
			result.put("feet_fluid_empty", level.getFluidState(position).isEmpty());
			result.put("head_fluid_empty", level.getFluidState(position.above()).isEmpty());
			result.put("floor_is_leaves", floor.is(BlockTags.LEAVES));
			result.put("floor_is_magma", floor.is(Blocks.MAGMA_BLOCK));
		});

		SoulSocietyArrivalData data = SoulSocietyArrivalData.get(level);
		// getOrThrow turns a codec failure into an exception that ends the audit as an error.
		JsonElement encoded = SoulSocietyArrivalData.CODEC.encodeStart(JsonOps.INSTANCE, data)
				.getOrThrow();
		SoulSocietyArrivalData decoded = SoulSocietyArrivalData.CODEC.parse(JsonOps.INSTANCE, encoded).getOrThrow();
		// Compares Optionals, so both being empty also counts as a match.
		result.put("codec_roundtrip_matches", decoded.arrival().equals(first));
		// Blocks until the level's saved data has been written, then resolves again to check the
		// result is unchanged.
		level.getDataStorage().saveAndJoin();
		result.put("save_join_completed", true);
		result.put("resolve_after_save_matches", SoulSocietyArrivalService.resolve(level).equals(first));
		result.put("saved_location_payload", encoded);
		return result;
	}

	/**
	 * Keeps, per biome, the point with the smallest horizontal squared distance; Y is ignored and
	 * ties keep the earlier point. For example, (256, 64, 0) at 65,536 beats a later (0, -32,
	 * -512) at 262,144.
	 */
	private static void consider(Map<String, Point> candidates, String biome, Point point) {
		Point prior = candidates.get(biome);
		if (prior == null || point.distanceSquared() < prior.distanceSquared()) {
			candidates.put(biome, point);
		}
	}

	private static void writeSlice(
			BufferedWriter writer,
			String representative,
			int chunkX,
			int chunkZ,
			String orientation,
			int u,
			int x,
			int y,
			int z,
			String id,
			BlockState block
	) throws IOException {
		// The first matching branch wins. A waterlogged block is "water", and sandstone matches
		// "sand" in isSoilId before isRockId is tried.
		String category;
		if (block.getFluidState().is(FluidTags.LAVA)) {
			category = "lava";
		} else if (block.getFluidState().is(FluidTags.WATER)) {
			category = "water";
		} else if (block.isAir()) {
			category = "air";
		} else if (id.endsWith("_ore") || id.endsWith("raw_iron_block") || id.endsWith("raw_copper_block")) {
			category = "ore";
		} else if (block.is(BlockTags.LEAVES) || block.is(BlockTags.LOGS)) {
			category = "vegetation";
		} else if (isSoilId(id)) {
			category = "soil";
		} else if (isRockId(id)) {
			category = "rock";
		} else {
			category = "other";
		}
		writer.write(representative + "," + chunkX + "," + chunkZ + "," + orientation
				+ "," + u + "," + x + "," + y + "," + z + "," + id + "," + category + "\n");
	}

	private static boolean isSoilId(String id) {
		return id.contains("dirt") || id.contains("grass_block") || id.contains("sand")
				|| id.contains("gravel") || id.contains("mud") || id.contains("loam")
				|| id.contains("turf") || id.contains("podzol");
	}

	private static boolean isRockId(String id) {
		return id.contains("stone") || id.contains("deepslate") || id.contains("basalt")
				|| id.contains("tuff") || id.contains("calcite") || id.contains("andesite")
				|| id.contains("diorite") || id.contains("granite") || id.contains("bedrock")
				|| id.contains("terracotta");
	}

	/**
	 * Converts block coordinates to quart coordinates by an arithmetic shift, e.g. x = 7 becomes 1
	 * and x = -1 becomes -1.
	 */
	private static String biomeAt(BiomeSource source, RandomState random, int x, int y, int z) {
		return holderId(source.getNoiseBiome(x >> 2, y >> 2, z >> 2, random.sampler()));
	}

	/**
	 * Holders without a registry key are reported as "unregistered" instead of failing.
	 */
	private static String holderId(Holder<?> holder) {
		return holder.unwrapKey()
				.map(key -> key.identifier().toString())
				.orElse("unregistered");
	}

	private static String blockId(BlockState state, Map<Block, String> cache) {
		return cache.computeIfAbsent(state.getBlock(), block -> BuiltInRegistries.BLOCK.getKey(block).toString());
	}

	/**
	 * Returns a new sorted set of left minus right; neither input is modified.
	 */
	private static Set<String> difference(Set<String> left, Set<String> right) {
		Set<String> result = new TreeSet<>(left);
		result.removeAll(right);
		return result;
	}

	/**
	 * Opens with default options, so an existing file is truncated and replaced. This is what lets
	 * the repeated progress writes overwrite each other.
	 */
	private static void writeJson(Path path, Object value) throws IOException {
		try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
			JSON.toJson(value, writer);
			writer.write('\n');
		}
	}

	/**
	 * The expected set is the key set of the biome-expansion catalog; it is fetched again on every
	 * call.
	 */
	private static Set<String> expectedBiomes() {
		return SoulSocietyBiomeExpansionAudit.catalog().keySet();
	}

	private record Point(int x, int y, int z) {
		long distanceSquared() {
			// Horizontal only, and computed in long: x = z = -32,768 gives 2,147,483,648, one more
			// than the int maximum.
			return (long) x * (long) x + (long) z * (long) z;
		}
	}
}
