/*
 * Samples Soul Society terrain on a square lattice around a configured center, using the
 * generator's native base heights, and writes each column's height, biome, climate values and mask
 * value to a CSV. Adjacent lattice points are then compared to find the steepest height jumps.
 * Next, a 3x3 block of chunks around the steepest edge's midpoint (or the requested center) is
 * fully generated, and the real ground of each column there is measured against its native height.
 * One report map is shared through every step and rewritten to disk after each phase and at the
 * end, so an interrupted run still leaves its progress. run needs a dimension with no loaded
 * chunks and no saved region, entities or poi files, and a world seed equal to the configured one.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.LevelResource;

/** Pre-carver terrain scan and bounded post-generation FULL ground report. */
final class SoulSocietyTerrainTransitionAudit {
	/**
	 * Pretty printer used for every rewrite of the JSON report.
	 */
	private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Column order matches Sample.csv; the FULL CSV appends its extra columns after these, and the
	 * ridges column holds the climate weirdness value.
	 */
	private static final String HEADER =
			"x,z,surface_y,biome,ridges,erosion,continentalness,sokyoku_mask";
	/**
	 * Default used when no seed property is set; run rejects any world whose seed differs from the
	 * configured value.
	 */
	private static final long SCREENSHOT_SEED = -7706905016523464894L;

	private SoulSocietyTerrainTransitionAudit() {}

	/**
	 * Failures are recorded as status "error" with their message and then rethrown, so the caller
	 * still sees them; the finally block adds elapsed time and writes the report once more in
	 * every case.
	 */
	static Map<String, Object> run(ServerLevel level, NoiseBasedChunkGenerator generator,
			Path directory) throws IOException {
		Map<String, Object> report = new LinkedHashMap<>();
		long started = System.nanoTime();
		report.put("schema", 1);
		report.put("status", "running");
		report.put("started_utc", Instant.now().toString());
		report.put("world_seed", level.getSeed());
		report.put("dimension", level.dimension().identifier().toString());
		report.put("limitations", List.of(
			"Native base heights include noise caves and fluids but exclude carvers, surface rules and features.",
			"Every reported Y is a block coordinate, not the first air block above it.",
			"FULL ground excludes fluid, leaves and logs; other solid decorations can still raise it.",
			"Only one 3x3 FULL target region is inspected; native generation can prepare prerequisite neighbors.",
			"Grid edges measure axis-aligned sampled height differences, not every cliff face or its visual appearance.",
			"No alternate seed, world mutation fixture, rendered client, terrain correction or save migration is performed."));
		try {
			Files.createDirectories(directory);
			// Written before the configuration is parsed, so a malformed property still leaves a
			// report file that the catch block then fills with the error.
			write(directory, report);
			Config config = Config.read(System.getProperties());
			report.put("configuration", config);
			if (level.getSeed() != config.seed) {
				throw new IllegalArgumentException(
						"Real world seed differs from terrainTransitionSeed");
			}
			requireFreshDimension(level);
			report.put("fresh_dimension_verified", true);
			// With the default step of 4, an edge counts as steep at 12 or more blocks of height
			// change over 4 horizontal blocks, which is the grade of 3.0 below.
			report.put("steep_edge_threshold_blocks", config.step * 3);
			report.put("steep_edge_grade_threshold", 3.0D);
			report.put("sokyoku_mask_sampling",
					"Registered horizontal mask with noise holders initialized from this level's native RandomState; no independently seeded approximation.");
			RandomState random = level.getChunkSource().randomState();
			DensityFunction mask = initializedMask(level, random);
			List<Sample> samples = sampleBase(level, generator, random, mask, config, directory,
					report);
			List<Edge> edges = edges(samples, config.step);
			// Largest height change first; ties go to the edge whose midpoint is nearest the
			// requested center, then to lower from x and z, so the order is the same on every run.
			edges.sort(Comparator.comparingInt(Edge::delta).reversed()
					.thenComparingLong(edge -> edge.distanceSquared(config.x, config.z))
					.thenComparingInt(edge -> edge.from.x).thenComparingInt(edge -> edge.from.z));
			report.put("native_grid", statistics(samples, edges, config.step));
			report.put("steepest_native_edges", edges.stream().limit(24).map(Edge::summary).toList());
			int fullX = config.x;
			int fullZ = config.z;
			// A top delta of 0 means every edge is flat, so the requested center is kept.
			// Otherwise the midpoint is used, e.g. (3400,120) to (3404,120) gives (3402,120);
			// floorDiv rounds negative sums down, so -7 gives -4.
			if (!edges.isEmpty() && edges.getFirst().delta() > 0) {
				Edge edge = edges.getFirst();
				fullX = Math.floorDiv(edge.from.x + edge.to.x, 2);
				fullZ = Math.floorDiv(edge.from.z + edge.to.z, 2);
			}
			report.put("full_selection", Map.of("x", fullX, "z", fullZ, "reason",
					edges.isEmpty() || edges.getFirst().delta() == 0
							? "requested center; sampled grid is flat"
							: "midpoint of largest native height edge; ties prefer requested center"));
			// Phase is saved before chunk generation, which can take a while.
			report.put("phase", "full_3x3_generation");
			write(directory, report);
			sampleFull(level, generator, random, mask, config, fullX, fullZ, samples, directory,
					report);
			report.put("phase", "finished");
			report.put("status", "complete");
		} catch (IOException | RuntimeException failure) {
			report.put("status", "error");
			report.put("error", failure.toString());
			throw failure;
		} finally {
			report.put("elapsed_seconds", (System.nanoTime() - started) / 1e9D);
			write(directory, report);
		}
		return report;
	}

	/**
	 * Rejects a dimension with any loaded chunk or any .mca file under region, entities or poi in
	 * its storage folder; missing subfolders are skipped. The FULL phase therefore measures chunks
	 * produced by generation, not saved ones.
	 */
	private static void requireFreshDimension(ServerLevel level) throws IOException {
		Path storage = DimensionType.getStorageFolder(level.dimension(),
				level.getServer().getWorldPath(LevelResource.ROOT));
		if (level.getChunkSource().getLoadedChunksCount() != 0) {
			throw new IllegalStateException(
					"Terrain transition audit requires a fresh, unloaded Soul Society dimension");
		}
		for (String child : List.of("region", "entities", "poi")) {
			Path region = storage.resolve(child);
			if (!Files.isDirectory(region)) {
				continue;
			}
			try (Stream<Path> files = Files.list(region)) {
				if (files.anyMatch(path -> path.getFileName().toString().endsWith(".mca"))) {
					throw new IllegalStateException(
							"Terrain transition audit refuses existing Soul Society " + child
									+ " data");
				}
			}
		}
	}

	/**
	 * Looks up the registered mask and copies it with every function left as is, but each noise
	 * holder rebound to the noise the level's RandomState creates for the same key. A noise holder
	 * without a registry key makes orElseThrow fail.
	 */
	private static DensityFunction initializedMask(ServerLevel level, RandomState random) {
		DensityFunction mask = level.registryAccess()
				.lookupOrThrow(Registries.DENSITY_FUNCTION)
				.getOrThrow(ResourceKey.create(Registries.DENSITY_FUNCTION,
						Identifier.parse("bleachcraft:soul_society/sokyoku_mask")))
				.value();
		return mask.mapAll(new DensityFunction.Visitor() {
			@Override
			public DensityFunction apply(DensityFunction function) {
				return function;
			}

			@Override
			public DensityFunction.NoiseHolder visitNoise(DensityFunction.NoiseHolder noise) {
				return new DensityFunction.NoiseHolder(noise.noiseData(), random.getOrCreateNoise(
						noise.noiseData().unwrapKey().orElseThrow()));
			}
		});
	}

	/**
	 * Walks rows of z (outer) and x (inner) from center minus radius to center plus radius
	 * inclusive, so the sample count equals Config.sampleCount and samples are stored row by row.
	 */
	private static List<Sample> sampleBase(ServerLevel level, NoiseBasedChunkGenerator generator,
			RandomState random, DensityFunction mask, Config config, Path directory,
			Map<String, Object> report) throws IOException {
		List<Sample> samples = new ArrayList<>();
		report.put("phase", "native_pre_carver_grid");
		report.put("native_expected_samples", config.sampleCount());
		write(directory, report);
		try (BufferedWriter csv = Files.newBufferedWriter(
				directory.resolve("terrain-transition-native.csv"), StandardCharsets.UTF_8)) {
			csv.write(HEADER + "\n");
			int row = 0;
			for (int z = config.z - config.radius; z <= config.z + config.radius; z += config.step) {
				for (int x = config.x - config.radius; x <= config.x + config.radius; x += config.step) {
					// Subtracting 1 turns the base height into the block coordinate of the top
					// block, matching the block-coordinate rule in the report limitations.
					int y = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level,
							random) - 1;
					Sample sample = sample(generator, random, mask, x, y, z);
					samples.add(sample);
					csv.write(sample.csv() + "\n");
				}
				row++;
				// Every 8 rows the CSV is flushed and progress is saved; the default 65 rows give
				// 8 such updates before the final count.
				if (row % 8 == 0) {
					csv.flush();
					report.put("native_samples_completed", samples.size());
					write(directory, report);
					BleachcraftMod.LOGGER.info("[Terrain transition audit] Native columns: {}/{}",
							samples.size(), config.sampleCount());
				}
			}
		}
		report.put("native_samples_completed", samples.size());
		return samples;
	}

	private static void sampleFull(ServerLevel level, NoiseBasedChunkGenerator generator,
			RandomState random, DensityFunction mask, Config config, int centerX, int centerZ,
			List<Sample> nativeSamples, Path directory, Map<String, Object> report)
			throws IOException {
		// Arithmetic shift floors negative coordinates, e.g. -1 lands in chunk -1, not 0.
		int chunkX = centerX >> 4;
		int chunkZ = centerZ >> 4;
		Map<Long, LevelChunk> chunks = new HashMap<>();
		List<Map<String, Integer>> inspected = new ArrayList<>();
		report.put("full_target_chunk_bounds_inclusive",
				List.of(chunkX - 1, chunkZ - 1, chunkX + 1, chunkZ + 1));
		report.put("full_target_chunks", inspected);
		for (int dz = -1; dz <= 1; dz++) {
			for (int dx = -1; dx <= 1; dx++) {
				int x = chunkX + dx;
				int z = chunkZ + dz;
				// Chunks are keyed by packed chunk coordinates so each native sample can find its
				// chunk in one lookup.
				chunks.put(pack(x, z), level.getChunk(x, z));
				inspected.add(Map.of("chunk_x", x, "chunk_z", z));
				// The inspected list is the same object stored in the report, so each rewrite
				// shows how many target chunks are done.
				write(directory, report);
				BleachcraftMod.LOGGER.info("[Terrain transition audit] FULL targets: {}/9",
						inspected.size());
			}
		}
		List<Sample> baseSubset = new ArrayList<>();
		List<Sample> grounds = new ArrayList<>();
		List<Integer> groundChanges = new ArrayList<>();
		int changed = 0;
		try (BufferedWriter csv = Files.newBufferedWriter(
				directory.resolve("terrain-transition-full.csv"), StandardCharsets.UTF_8)) {
			csv.write(
					HEADER + ",native_surface_y,motion_blocking_no_leaves_y,ground_y,ground_minus_native,ground_block,actual_ground_biome\n");
			// Only native columns inside the nine chunks are used. With the default lattice on
			// multiples of 4 and all nine chunks inside the grid, the 48-block square holds 12×12
			// = 144 columns.
			for (Sample base : nativeSamples) {
				LevelChunk chunk = chunks.get(pack(base.x >> 4, base.z >> 4));
				if (chunk == null) {
					continue;
				}
				int surface = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, base.x, base.z);
				int motion = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, base.x, base.z);
				// The ground scan starts at the motion-blocking height, which already ignores
				// leaves, and goes down from there.
				int ground = groundY(level, chunk, base.x, motion, base.z);
				BlockPos groundPos = new BlockPos(base.x, ground, base.z);
				String block = BuiltInRegistries.BLOCK
						.getKey(chunk.getBlockState(groundPos).getBlock()).toString();
				String actualBiome = level.getBiome(groundPos).unwrapKey().orElseThrow()
						.identifier().toString();
				// The CSV row carries climate and biome at the generated surface height, while the
				// ground-height samples below feed the edge statistics.
				Sample actual = sample(generator, random, mask, base.x, surface, base.z);
				csv.write(actual.csv() + "," + base.y + "," + motion + "," + ground + ","
						+ (ground - base.y) + "," + block + "," + actualBiome + "\n");
				baseSubset.add(base);
				grounds.add(sample(generator, random, mask, base.x, ground, base.z));
				groundChanges.add(ground - base.y);
				// A column counts as changed whenever generated ground and native top block
				// differ, in either direction.
				if (ground != base.y) {
					changed++;
				}
			}
		}
		// Reached when none of the nine chunks contains a lattice column; the statistics below
		// would otherwise fail on empty input.
		if (grounds.isEmpty()) {
			throw new IllegalStateException("FULL region has no matching native lattice samples");
		}
		report.put("full_native_subset", statistics(baseSubset,
				edges(baseSubset, config.step), config.step));
		List<Edge> fullEdges = edges(grounds, config.step);
		// Sorted by delta only, unlike the native edges, since no center tie-break is reported
		// here.
		fullEdges.sort(Comparator.comparingInt(Edge::delta).reversed());
		report.put("full_ground_subset", statistics(grounds, fullEdges, config.step));
		report.put("steepest_full_ground_edges",
				fullEdges.stream().limit(24).map(Edge::summary).toList());
		// Signed change is ground minus native, e.g. native 70 and ground 67 give -3; the
		// percentile uses absolute values.
		report.put("full_ground_vs_native", Map.of("samples", grounds.size(),
				"changed_columns", changed,
				"minimum_signed_change", groundChanges.stream().min(Integer::compare).orElseThrow(),
				"maximum_signed_change", groundChanges.stream().max(Integer::compare).orElseThrow(),
				"p95_absolute_change",
				percentile95(groundChanges.stream().map(Math::abs).toList())));
	}

	/**
	 * Scans down from top to the minimum Y inclusive and returns the first block that blocks
	 * motion, holds no fluid and is neither leaves nor a log. If none exists it returns one below
	 * the world's minimum Y.
	 */
	private static int groundY(ServerLevel level, LevelChunk chunk, int x, int top, int z) {
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		for (int y = top; y >= level.getMinY(); y--) {
			BlockState state = chunk.getBlockState(cursor.set(x, y, z));
			if (state.blocksMotion() && state.getFluidState().isEmpty()
					&& !state.is(BlockTags.LEAVES) && !state.is(BlockTags.LOGS)) {
				return y;
			}
		}
		return level.getMinY() - 1;
	}

	private static Sample sample(NoiseBasedChunkGenerator generator, RandomState random,
			DensityFunction mask, int x, int y, int z) {
		// Climate and biome are sampled at quart resolution, e.g. x 3402 becomes 850, with the
		// same sampler for both, so biome and parameters describe the same point.
		Climate.TargetPoint climate = random.sampler().sample(x >> 2, y >> 2, z >> 2);
		String biome = generator.getBiomeSource()
				.getNoiseBiome(x >> 2, y >> 2, z >> 2, random.sampler())
				.unwrapKey().orElseThrow().identifier().toString();
		return new Sample(x, z, y, biome,
				Climate.unquantizeCoord(climate.weirdness()),
				Climate.unquantizeCoord(climate.erosion()),
				Climate.unquantizeCoord(climate.continentalness()),
				mask.compute(new DensityFunction.SinglePointContext(x, y, z)));
	}

	/**
	 * Links each sample to the samples exactly one step east and one step south when present, so
	 * each adjacent pair appears once: an n×n grid gives 2n(n-1) edges, e.g. 65 gives 8320.
	 */
	static List<Edge> edges(List<Sample> samples, int step) {
		Map<Long, Sample> byPosition = new HashMap<>();
		samples.forEach(entry -> byPosition.put(pack(entry.x, entry.z), entry));
		List<Edge> edges = new ArrayList<>();
		for (Sample sample : samples) {
			Sample east = byPosition.get(pack(sample.x + step, sample.z));
			Sample south = byPosition.get(pack(sample.x, sample.z + step));
			if (east != null) {
				edges.add(new Edge(sample, east));
			}
			if (south != null) {
				edges.add(new Edge(sample, south));
			}
		}
		return edges;
	}

	/**
	 * min and max throw on an empty sample list, so callers must pass at least one sample; an
	 * empty edge list yields 0 for delta values.
	 */
	private static Map<String, Object> statistics(List<Sample> samples, List<Edge> edges,
			int step) {
		return Map.of("samples", samples.size(), "adjacent_edges", edges.size(), "step_blocks", step,
				"minimum_y", samples.stream().mapToInt(Sample::y).min().orElseThrow(),
				"maximum_y", samples.stream().mapToInt(Sample::y).max().orElseThrow(),
				"maximum_adjacent_delta", edges.stream().mapToInt(Edge::delta).max().orElse(0),
				"p95_adjacent_delta", percentile95(edges.stream().map(Edge::delta).toList()),
				"steep_edges", edges.stream().filter(edge -> edge.delta() >= step * 3).count());
	}

	/**
	 * Nearest-rank percentile: 20 values give ceil(19) - 1 = index 18, the 19th smallest; an empty
	 * list gives 0.
	 */
	static int percentile95(List<Integer> values) {
		if (values.isEmpty()) {
			return 0;
		}
		List<Integer> ordered = values.stream().sorted().toList();
		return ordered.get((int) Math.ceil(ordered.size() * 0.95D) - 1);
	}

	/**
	 * x takes the high 32 bits and z is masked to the low 32, so a negative z does not spread into
	 * x's bits, e.g. (1,-1) becomes 0x00000001FFFFFFFF.
	 */
	private static long pack(int x, int z) {
		return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
	}

	/**
	 * Replaces the whole JSON file on each call rather than appending.
	 */
	private static void write(Path directory, Map<String, Object> report) throws IOException {
		Files.writeString(directory.resolve("terrain-transition.json"), JSON.toJson(report),
				StandardCharsets.UTF_8);
	}

	record Config(long seed, int x, int z, int radius, int step) {
		Config {
			// radius divisible by step makes the lattice end exactly at center ± radius; the
			// border check widens to long before abs, so even Integer.MIN_VALUE cannot overflow.
			if (radius < 16 || radius > 192 || step < 4 || step > 32 || step % 4 != 0
					|| radius % step != 0
					|| Math.abs((long) x) + radius > 29_999_000L
					|| Math.abs((long) z) + radius > 29_999_000L) {
				throw new IllegalArgumentException(
						"Terrain transition bounds: radius16..192, step4..32 in multiples of4, radius divisible by step, center inside world border");
			}
		}

		/**
		 * Unparseable values throw NumberFormatException, which run records as an error like any
		 * other runtime failure.
		 */
		static Config read(Properties properties) {
			return new Config(
					Long.parseLong(properties.getProperty(
							"bleachcraft.terrainTransitionSeed", Long.toString(SCREENSHOT_SEED))),
					Integer.parseInt(properties.getProperty("bleachcraft.terrainTransitionCenterX",
							"3400")),
					Integer.parseInt(properties.getProperty("bleachcraft.terrainTransitionCenterZ",
							"120")),
					Integer.parseInt(properties.getProperty("bleachcraft.terrainTransitionRadius",
							"128")),
					Integer.parseInt(properties.getProperty("bleachcraft.terrainTransitionStep", "4")));
		}

		/**
		 * e.g. radius 128 and step 4 give side 65 and 4225 samples.
		 */
		int sampleCount() {
			int side = (2 * radius / step) + 1;
			return side * side;
		}
	}

	record Sample(int x, int z, int y, String biome, double ridges, double erosion,
			double continents, double mask) {
		String csv() {
			return x + "," + z + "," + y + "," + biome + "," + ridges + "," + erosion + ","
					+ continents + "," + mask;
		}
	}

	/**
	 * delta is the absolute height difference between the two samples, so edge direction does not
	 * matter.
	 */
	record Edge(Sample from, Sample to) {
		int delta() {
			return Math.abs(from.y - to.y);
		}

		/**
		 * Uses doubled coordinates to avoid halving the midpoint, which keeps the ordering exact;
		 * a midpoint 2 blocks east of center gives dx 4 and a result of 16.
		 */
		long distanceSquared(int centerX, int centerZ) {
			long dx = (long) from.x + to.x - 2L * centerX;
			long dz = (long) from.z + to.z - 2L * centerZ;
			return dx * dx + dz * dz;
		}

		/**
		 * For lattice edges the Manhattan distance equals the step, so a 12-block change over 4
		 * blocks has a grade of 3.0, the steep threshold.
		 */
		Map<String, Object> summary() {
			int distance = Math.abs(from.x - to.x) + Math.abs(from.z - to.z);
			return Map.of("from", from, "to", to, "delta", delta(),
					"horizontal_blocks", distance,
					"grade", (double) delta() / distance);
		}
	}
}
