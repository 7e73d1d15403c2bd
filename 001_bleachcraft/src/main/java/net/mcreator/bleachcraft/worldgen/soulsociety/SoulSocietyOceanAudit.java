/*
 * Measures how Soul Society ocean terrain differs between a hash-verified baseline noise
 * configuration and the running candidate generator, writing CSV and JSON evidence into a chosen
 * directory. run rebuilds the baseline settings by inlining verified density-function files,
 * checks the vertical range and sampling parameters, writes two probe reports, then samples both
 * generators for each fixed seed. sample classifies each grid column as water from native base
 * heights, refines selected shoreline edges to 64-block water fractions, and, for the candidate,
 * walks wet edges at 4-block steps recording where ocean-biome ranks jump by more than one.
 * Completion stamps hold SHA-256 hashes of inputs and outputs, so a later run can skip or partly
 * reuse verified work, and an optional preserved candidate can be compared column by column.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Static-only holder; the private constructor below keeps it from being instantiated.
 */
final class SoulSocietyOceanAudit {
	/**
	 * Each seed yields one baseline and one candidate CSV pair, so five seeds give ten grid files
	 * plus their edge files and stamps.
	 */
	private static final long[] SEEDS = { 0L, 1L, 42L, 12345L, -2026L };
	/**
	 * Density-function references starting with this prefix are inlined from baseline files by
	 * expand; the support-curve check also requires this prefix on the spline coordinate.
	 */
	private static final String PREFIX = "bleachcraft:soul_society/";
	/**
	 * Relative keys under this root must match the "path" entries of the baseline manifest
	 * exactly, because verifiedRead looks hashes up by the same string.
	 */
	private static final String BASE_DATA = "src/main/resources/data/bleachcraft/";

	private SoulSocietyOceanAudit() {
	}

	/**
	 * Everything returned is metadata for a report; the real evidence is the files written into
	 * directory. Any hash mismatch, missing file or bad parameter throws before sampling, so a
	 * partial result map is never returned.
	 */
	static Map<String, Object> run(ServerLevel level, NoiseBasedChunkGenerator current, Path directory) throws IOException {
		// The baseline folder can be moved with a system property; it is made absolute and
		// normalized so verifiedRead's startsWith check compares like with like.
		Path baseline = Path.of(System.getProperty("bleachcraft.soulSocietyOceanBaseline", "build/ocean-expansion-baseline")).toAbsolutePath().normalize();
		JsonObject manifest = JsonParser.parseString(Files.readString(baseline.resolve("manifest.json"))).getAsJsonObject();
		// Maps each manifest path to its recorded SHA-256 hex string; a duplicate path keeps the
		// last entry.
		Map<String, String> hashes = new HashMap<>();
		for (JsonElement row : manifest.getAsJsonArray("files")) {
			JsonObject file = row.getAsJsonObject();
			hashes.put(file.get("path").getAsString(), file.get("sha256").getAsString());
		}
		JsonElement settingsJson = verifiedRead(baseline, BASE_DATA + "worldgen/noise_settings/soul_society.json", hashes);
		// The two fresh collections are the cycle-detection set and the per-run memo cache used by
		// expand.
		JsonElement expanded = expand(settingsJson, baseline, hashes, new HashSet<>(), new HashMap<>());
		// Audit-only: keep terrain controls but remove surface biome choices.
		expanded.getAsJsonObject().add("surface_rule", JsonParser.parseString("{\"type\":\"minecraft:block\",\"result_state\":{\"Name\":\"minecraft:stone\"}}"));
		// Parsing with a registry-aware context lets any remaining "minecraft:" references resolve
		// against the live registries; getOrThrow turns a codec error into an exception.
		NoiseGeneratorSettings baselineSettings = NoiseGeneratorSettings.DIRECT_CODEC.parse(level.registryAccess().createSerializationContext(JsonOps.INSTANCE), expanded).getOrThrow();
		// Both fixed values must match, otherwise the inlined baseline is not treated as the
		// expected graph and the audit stops.
		if (baselineSettings.noiseSettings().minY() != -64 || baselineSettings.noiseSettings().height() != 384)
			throw new IllegalStateException("Ocean baseline is not the preserved pre-expansion vertical graph");
		// The old generator shares the current biome source, so only noise settings differ between
		// the paired samples.
		NoiseBasedChunkGenerator old = new NoiseBasedChunkGenerator(current.getBiomeSource(), Holder.direct(baselineSettings));
		// Radius and step come from system properties, defaulting to 32768 and 256, giving a 256
		// by 256 grid.
		int radius = Integer.getInteger("bleachcraft.soulSocietyOceanRadius", 32768);
		int step = Integer.getInteger("bleachcraft.soulSocietyOceanStep", 256);
		// Worked example: radius 32768 with step 256 passes (32768 % 256 == 0); step 300 fails the
		// alignment test, and radius 20000 fails the lower bound. Alignment keeps grid coordinates
		// exact multiples of step.
		if (radius < 32768 || radius > 131072 || step < 64 || step > 512 || radius % step != 0)
			throw new IllegalArgumentException("Ocean audit requires radius 32768..131072 and aligned step 64..512");
		Files.createDirectories(directory);
		Map<String, Object> result = new LinkedHashMap<>();
		// Hashing the manifest bytes ties every result to the exact manifest that authorised the
		// baseline inputs.
		result.put("baseline_manifest_sha256", digest(Files.readAllBytes(baseline.resolve("manifest.json"))));
		result.put("baseline_settings_sha256", hashes.get(BASE_DATA + "worldgen/noise_settings/soul_society.json"));
		result.put("radius", radius);
		result.put("step", step);
		result.put("seeds", SEEDS);
		result.put("stage", "native_base_terrain_before_carvers_and_decoration");
		result.put("water_definition", "WORLD_SURFACE_WG equals sea level and OCEAN_FLOOR_WG is below sea level; actual native default-water surface, not biome labels");
		result.put("baseline_biome_source_used", false);
		result.put("baseline_surface_rules_used", false);
		result.put("analysis", "Run tools/worldgen/measure_soul_society_ocean_gaps.py on these paired CSVs; sampling alone is not acceptance");
		// Probes run once with the candidate generator before any grid sampling.
		probeNesting(level, current, directory);
		// Baseline then candidate for each seed; each call may return early if its completed stamp
		// still verifies.
		for (long seed : SEEDS) {
			sample(level, old, seed, radius, step, directory.resolve("ocean_baseline_seed_" + seed + ".csv"));
			sample(level, current, seed, radius, step, directory.resolve("ocean_candidate_seed_" + seed + ".csv"));
		}
		result.put("sampling_complete", true);
		return result;
	}

	/**
	 * Writes climate fields and both rank views for short crosses around three fixed points using
	 * seed 0. Each point gets two axes of nine offsets (-16 to 16 by 4), so the file holds 54
	 * rows.
	 */
	private static void probeNesting(ServerLevel level, NoiseBasedChunkGenerator generator, Path directory) throws IOException {
		// A fresh RandomState for seed 0 is built here, independent of the level's own seed.
		RandomState random = RandomState.create(generator.generatorSettings().value(), level.registryAccess().lookupOrThrow(Registries.NOISE), 0L);
		JsonArray rows = new JsonArray();
		int[][] points = { {-18560, -32768}, {-28672, -16936}, {-4400, -28976} };
		for (int[] point : points) for (int axis = 0; axis < 2; axis++) for (int delta = -16; delta <= 16; delta += 4) {
			int x = point[0] + (axis == 0 ? delta : 0), z = point[1] + (axis == 1 ? delta : 0);
			// Climate is sampled in quart coordinates (block >> 2), at sea-level height, the same
			// convention used by sample and biomeRank.
			Climate.TargetPoint climate = random.sampler().sample(x >> 2, generator.getSeaLevel() >> 2, z >> 2);
			float c = Climate.unquantizeCoord(climate.continentalness()), e = Climate.unquantizeCoord(climate.erosion());
			JsonObject row = new JsonObject();
			row.addProperty("x", x); row.addProperty("z", z); row.addProperty("continentalness", c); row.addProperty("erosion", e);
			// field_rank comes from the climate bands alone, while actual_rank asks the biome
			// source, so the two columns show where the coarse prediction and the real biome
			// disagree.
			row.addProperty("depth", Climate.unquantizeCoord(climate.depth())); row.addProperty("field_rank", fieldRank(c, e)); row.addProperty("actual_rank", biomeRank(generator, random, x, z));
			rows.add(row);
		}
		Files.writeString(directory.resolve("ocean_nesting_probe_seed_0.json"), rows + "\n", StandardCharsets.UTF_8);
		probeKnownRegressions(level, generator, directory);
	}

	/**
	 * Walks fixed lines through two seed/position cases and counts consecutive 4-block samples
	 * whose biome ranks differ by more than one. Four directions with 17 samples each give 16
	 * adjacencies per line, so checked ends at 2 × 4 × 16 = 128.
	 */
	private static void probeKnownRegressions(ServerLevel level, NoiseBasedChunkGenerator generator, Path directory) throws IOException {
		JsonElement encoded = NoiseGeneratorSettings.DIRECT_CODEC.encodeStart(level.registryAccess().createSerializationContext(JsonOps.INSTANCE), generator.generatorSettings().value()).getOrThrow();
		// The fingerprint is built the same way as the candidate settings hash in sample: SHA-256
		// of the encoded settings hash concatenated with the manifest resource hash.
		String fingerprint = digest(encoded.toString().getBytes(StandardCharsets.UTF_8));
		try (InputStream resource = SoulSocietyOceanAudit.class.getResourceAsStream("/data/bleachcraft/soul_society_terrain.json")) {
			if (resource == null) throw new IOException("Missing regression terrain manifest");
			fingerprint = digest((fingerprint + digest(resource.readAllBytes())).getBytes(StandardCharsets.UTF_8));
		}
		// Each case is {seed, x, z}; the seed int widens to long for RandomState.create.
		int[][] cases = { {1, -23224, 4168}, {42, 31528, 16936} };
		int[][] directions = { {1, 0}, {0, 1}, {1, 1}, {-1, 1} };
		JsonArray samples = new JsonArray(), failures = new JsonArray();
		int checked = 0;
		for (int[] test : cases) {
			RandomState random = RandomState.create(generator.generatorSettings().value(), level.registryAccess().lookupOrThrow(Registries.NOISE), test[0]);
			for (int[] direction : directions) {
				// Null marks the first sample of a line, which has no neighbour to compare
				// against.
				Integer previousRank = null;
				for (int delta = -32; delta <= 32; delta += 4) {
					// For diagonal directions both coordinates move by delta, so diagonal
					// neighbours are about 5.66 blocks apart rather than 4.
					int x = test[1] + direction[0] * delta, z = test[2] + direction[1] * delta;
					Climate.TargetPoint climate = random.sampler().sample(x >> 2, generator.getSeaLevel() >> 2, z >> 2);
					int rank = biomeRank(generator, random, x, z);
					JsonObject row = new JsonObject();
					row.addProperty("seed", test[0]); row.addProperty("x", x); row.addProperty("z", z);
					row.addProperty("continentalness", Climate.unquantizeCoord(climate.continentalness())); row.addProperty("erosion", Climate.unquantizeCoord(climate.erosion())); row.addProperty("rank", rank);
					samples.add(row);
					if (previousRank != null) {
						checked++;
						// A difference of one counts as an allowed step between adjacent ranks;
						// any larger jump, including to or from -1, counts as a failure.
						if (Math.abs(rank - previousRank) > 1) {
							// The copy keeps the sample row intact in samples while the failure
							// gains its extra field.
							JsonObject failure = row.deepCopy();
							failure.addProperty("previous_rank", previousRank);
							failures.add(failure);
						}
					}
					previousRank = rank;
				}
			}
		}
		JsonObject report = new JsonObject();
		report.addProperty("schema", 1);
		report.addProperty("settings_sha256", fingerprint);
		report.addProperty("cases", cases.length);
		report.addProperty("adjacencies_checked", checked);
		report.addProperty("violation_count", failures.size());
		report.add("violations", failures);
		report.add("samples", samples);
		Files.writeString(directory.resolve("ocean_nesting_regressions.json"), report + "\n", StandardCharsets.UTF_8);
		BleachcraftMod.LOGGER.info("[Ocean audit] Known regression quarts: {} failures / {} adjacencies", failures.size(), checked);
	}

	/**
	 * Writes one grid CSV, one edges CSV and a completed stamp for a single generator and seed.
	 * The output name decides baseline versus candidate: only names containing "candidate" get the
	 * manifest-mixed hash, the nesting check and the optional previous-grid comparison.
	 */
	private static void sample(ServerLevel level, NoiseBasedChunkGenerator generator, long seed, int radius, int step, Path output) throws IOException {
		boolean candidate = output.getFileName().toString().contains("candidate");
		// Encoding the live settings back to JSON gives a hash that changes whenever any effective
		// setting changes.
		JsonElement encoded = NoiseGeneratorSettings.DIRECT_CODEC.encodeStart(level.registryAccess().createSerializationContext(JsonOps.INSTANCE), generator.generatorSettings().value()).getOrThrow();
		String settingsHash = digest(encoded.toString().getBytes(StandardCharsets.UTF_8));
		// Kept separately because previousGrid must rebuild the older stamp's hash from the raw
		// settings hash plus its own manifest hash.
		String encodedSettingsHash = settingsHash;
		if (candidate) try (InputStream resource = SoulSocietyOceanAudit.class.getResourceAsStream("/data/bleachcraft/soul_society_terrain.json")) {
			if (resource == null) throw new IOException("Missing generated terrain manifest");
			settingsHash = digest((settingsHash + digest(resource.readAllBytes())).getBytes(StandardCharsets.UTF_8));
		}
		// Sibling names are derived from the CSV name, e.g. ocean_candidate_seed_42.csv becomes
		// ocean_candidate_seed_42_edges.csv, _complete.json and _grid_complete.json.
		Path edges = output.resolveSibling(output.getFileName().toString().replace(".csv", "_edges.csv"));
		Path stamp = output.resolveSibling(output.getFileName().toString().replace(".csv", "_complete.json"));
		Path gridStamp = output.resolveSibling(output.getFileName().toString().replace(".csv", "_grid_complete.json"));
		boolean reuseGrid = false;
		// Full reuse needs all three files and a stamp whose settings hash, seed, radius, step and
		// both file hashes match what is on disk now.
		if (Files.isRegularFile(output) && Files.isRegularFile(edges) && Files.isRegularFile(stamp)) {
			JsonObject previous = JsonParser.parseString(Files.readString(stamp)).getAsJsonObject();
			if (previous.get("settings_sha256").getAsString().equals(settingsHash)
				&& previous.get("seed").getAsLong() == seed && previous.get("radius").getAsInt() == radius
				&& previous.get("step").getAsInt() == step && previous.get("grid_sha256").getAsString().equals(digest(Files.readAllBytes(output)))
				&& previous.get("edges_sha256").getAsString().equals(digest(Files.readAllBytes(edges)))) {
				// Schema 3 is accepted for either kind; schema 2 is accepted only for baseline
				// files, because the candidate needs the nesting data added later. An older or
				// missing schema with matching hashes falls through to grid-only reuse.
				if (previous.has("sampler_schema") && (previous.get("sampler_schema").getAsInt() == 3 || !candidate && previous.get("sampler_schema").getAsInt() == 2)) {
					BleachcraftMod.LOGGER.info("[Ocean audit] Reusing verified completed {}", output.getFileName());
					return;
				}
				reuseGrid = true;
			}
		}
		// Second chance: the grid stamp alone, written before the edge pass, lets an interrupted
		// run keep its grid and redo only the edges.
		if (!reuseGrid && Files.isRegularFile(output) && Files.isRegularFile(gridStamp)) {
			JsonObject previous = JsonParser.parseString(Files.readString(gridStamp)).getAsJsonObject();
			reuseGrid = previous.get("settings_sha256").getAsString().equals(settingsHash)
				&& previous.get("seed").getAsLong() == seed && previous.get("radius").getAsInt() == radius
				&& previous.get("step").getAsInt() == step
				&& previous.get("grid_sha256").getAsString().equals(digest(Files.readAllBytes(output)));
		}
		// Cells per side; radius 32768 and step 256 give 256, so the arrays hold 65536 columns.
		int size = radius * 2 / step;
		// Returns null unless the previous-candidate property is set, so the comparison block at
		// the end is skipped by default.
		PreviousGrid previousGrid = candidate ? previousGrid(encodedSettingsHash, seed, radius, step) : null;
		AtomicInteger resampledColumns = new AtomicInteger();
		// Row-major by z then x: index = iz * size + ix, with ix = (x + radius) / step.
		boolean[] grid = new boolean[size * size];
		byte[] ranks = new byte[size * size];
		// Height accessor spanning the level from its minimum Y through its maximum Y inclusive,
		// used for every base-height query.
		LevelHeightAccessor bounds = LevelHeightAccessor.create(level.getMinY(), level.getMaxY() - level.getMinY() + 1);
		Registry<NormalNoise.NoiseParameters> noises = level.registryAccess().lookupOrThrow(Registries.NOISE);
		// Each pool thread builds one RandomState for this seed on first use and reuses it across
		// all rows it processes.
		ThreadLocal<RandomState> states = ThreadLocal.withInitial(() -> RandomState.create(generator.generatorSettings().value(), noises, seed));
		// Defaults to processors minus two, then clamps to 1..6; e.g. 16 cores give min(6, 14) = 6
		// workers, 2 cores give 1.
		int workers = Math.max(1, Math.min(6, Integer.getInteger("bleachcraft.soulSocietyOceanWorkers", Math.max(1, Runtime.getRuntime().availableProcessors() - 2))));
		// Daemon threads cannot keep the JVM alive if the pool is not shut down.
		ExecutorService pool = Executors.newFixedThreadPool(workers, runnable -> {
			Thread thread = new Thread(runnable, "soul-ocean-native-sampler");
			thread.setDaemon(true);
			return thread;
		});
		JsonArray nestingViolations = new JsonArray();
		// Slot 0 counts quart-refined adjacencies, slot 1 counts failures; only the sink, running
		// on the calling thread, updates it.
		int[] topology = new int[2];
		try {
			if (reuseGrid) {
				try (BufferedReader reader = Files.newBufferedReader(output, StandardCharsets.UTF_8)) {
					// Skips the CSV header line.
					reader.readLine();
					for (String line; (line = reader.readLine()) != null;) {
						String[] values = line.split(",");
						int ix = (Integer.parseInt(values[0]) + radius) / step;
						int iz = (Integer.parseInt(values[1]) + radius) / step;
						grid[iz * size + ix] = Boolean.parseBoolean(values[2]);
						// Ranks are rebuilt from the stored continentalness and erosion columns,
						// so reuse gives the same coarse ranks as fresh sampling.
						ranks[iz * size + ix] = (byte)fieldRank(Float.parseFloat(values[5]), Float.parseFloat(values[6]));
					}
				}
				BleachcraftMod.LOGGER.info("[Ocean audit] Reusing raw grid; upgrading checks for {}", output.getFileName());
			} else try (BufferedWriter writer = Files.newBufferedWriter(output, StandardCharsets.UTF_8)) {
				writer.write("x,z,water,base_surface_y,base_floor_y,continentalness,erosion\n");
				// Workers compute whole z rows and fill disjoint slices of grid and ranks; the
				// sink writes rows strictly in index order so the CSV stays ordered.
				orderedRows(size, workers, pool, zRow -> {
					int z = -radius + zRow * step;
					RandomState random = states.get();
					StringBuilder csv = new StringBuilder(size * 96);
					for (int x = -radius; x < radius; x += step) {
						Climate.TargetPoint climate = random.sampler().sample(x >> 2, generator.getSeaLevel() >> 2, z >> 2);
						float c = Climate.unquantizeCoord(climate.continentalness());
						float e = Climate.unquantizeCoord(climate.erosion());
						int surface = generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, bounds, random);
						// The ocean-floor query runs only when the surface sits exactly at sea
						// level; otherwise floor copies surface and the column cannot count as
						// water.
						int floor = surface == generator.getSeaLevel() ? generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, bounds, random) : surface;
						// Counts every freshly sampled column; it stays zero when the grid is
						// reused.
						resampledColumns.incrementAndGet();
						boolean water = surface == generator.getSeaLevel() && floor < generator.getSeaLevel();
						grid[(z + radius) / step * size + (x + radius) / step] = water;
						ranks[zRow * size + (x + radius) / step] = (byte)fieldRank(c, e);
						csv.append(x).append(',').append(z).append(',').append(water).append(',').append(surface).append(',').append(floor).append(',').append(c).append(',').append(e).append('\n');
					}
					// The grid pass has no topology data, so checked, failures and violations are
					// empty placeholders.
					return new SampleRow(zRow, csv.toString(), 0, 0, new JsonArray());
				}, row -> {
					writer.write(row.csv());
					// Flushing every 16 rows bounds how much output is lost if the run dies, and
					// logs progress at the same pace.
					if (row.index() % 16 == 0) {
						writer.flush();
						BleachcraftMod.LOGGER.info("[Ocean audit] {} row z={} ({} bounded workers)", output.getFileName(), -radius + row.index() * step, workers);
					}
				});
			}
			// Transects lie every 2048 blocks; step 256 gives stride 8, step 512 gives 4, step 64
			// gives 32.
			int stride = Math.max(1, 2048 / step);
			JsonObject rawGrid = new JsonObject();
			rawGrid.addProperty("settings_sha256", settingsHash);
			rawGrid.addProperty("seed", seed); rawGrid.addProperty("radius", radius); rawGrid.addProperty("step", step);
			rawGrid.addProperty("grid_sha256", digest(Files.readAllBytes(output)));
			// Written before the edge pass so the raw grid can be reused by the grid-stamp branch
			// even if edges never finish.
			Files.writeString(gridStamp, rawGrid + "\n", StandardCharsets.UTF_8);
			Set<Long> neededShoreEdges = selectShoreEdges(grid, size, step, stride);
			BleachcraftMod.LOGGER.info("[Ocean audit] {} refining {} mainland/open-ocean shore edges", output.getFileName(), neededShoreEdges.size());
			try (BufferedWriter writer = Files.newBufferedWriter(edges, StandardCharsets.UTF_8)) {
				writer.write("x1,z1,x2,z2,water_fraction\n");
				int[][] directions = { {1, 0}, {0, 1}, {1, 1}, {-1, 1} };
				// Same ordered scheme as the grid pass, one task per cell row, reading the
				// finished grid and ranks arrays.
				orderedRows(size, workers, pool, cellZ -> {
					RandomState random = states.get();
					StringBuilder csv = new StringBuilder();
					JsonArray violations = new JsonArray();
					int checked = 0, failures = 0;
					for (int cellX = 0; cellX < size; cellX++) {
						for (int direction = 0; direction < directions.length; direction++) {
							// Decides whether this edge lies on a sampled line: rows for +x,
							// columns for +z, z - x multiples of stride for the diagonal, and z +
							// x multiples for the anti-diagonal, matching the lines scanned by
							// selectShoreEdges.
							boolean onTransect = switch (direction) {
								case 0 -> cellZ % stride == 0;
								case 1 -> cellX % stride == 0;
								case 2 -> Math.floorMod(cellZ - cellX, stride) == 0;
								default -> (cellZ + cellX) % stride == 0;
							};
							int dx = directions[direction][0], dz = directions[direction][1];
							int nx = cellX + dx, nz = cellZ + dz;
							// nz can only grow, so only nx needs a lower-bound test, for the (-1,
							// 1) direction at cellX 0.
							if (nx < 0 || nx >= size || nz >= size) continue;
							boolean waterA = grid[cellZ * size + cellX], waterB = grid[nz * size + nx];
							int fromX = -radius + cellX * step, fromZ = -radius + cellZ * step;
							int toX = fromX + dx * step, toZ = fromZ + dz * step;
							// Candidate only: an edge with at least one wet end is refined if it
							// lies on a transect or if its coarse field ranks already differ by
							// more than one.
							if (candidate && (waterA || waterB) && (onTransect
								|| Math.abs(ranks[cellZ * size + cellX] - ranks[nz * size + nx]) > 1)) {
								checked++;
								// Samples every 4 blocks along the edge; an axial 256-block edge
								// gives 64 samples, a diagonal one gives ceil(362.04 / 4) = 91.
								int samples = (int)Math.ceil(Math.hypot(dx * step, dz * step) / 4.0D);
								int previousRank = biomeRank(generator, random, fromX, fromZ);
								for (int j = 1; j <= samples; j++) {
									int x = fromX + (int)Math.round((double)(toX - fromX) * j / samples);
									int sampleZ = fromZ + (int)Math.round((double)(toZ - fromZ) * j / samples);
									int rank = biomeRank(generator, random, x, sampleZ);
									if (Math.abs(rank - previousRank) > 1) {
										failures++;
										// Up to eight violations per row are kept as examples,
										// while failures still counts them all.
										if (violations.size() < 8) {
											JsonObject v = new JsonObject();
											v.addProperty("x", x); v.addProperty("z", sampleZ);
											v.addProperty("from_rank", previousRank); v.addProperty("to_rank", rank);
											violations.add(v);
										}
									}
									previousRank = rank;
								}
							}
							// Shore fractions are computed only for transect edges that change
							// wetness and were selected by selectShoreEdges; the key is
							// order-independent.
							if (onTransect && waterA != waterB && neededShoreEdges.contains(edgeKey(cellZ * size + cellX, nz * size + nx))) {
								// One sample per 64 blocks: an axial 256-block edge gives 4
								// subdivisions, so 3 interior samples.
								int subdivisions = (int)Math.ceil(Math.hypot(dx * step, dz * step) / 64.0D);
								// Endpoints count half each. Example: A wet, B dry, 2 of 3
								// interior points wet gives (0.5 + 2) / 4 = 0.625.
								double water = (waterA ? .5D : 0D) + (waterB ? .5D : 0D);
								for (int j = 1; j < subdivisions; j++) {
									int x = fromX + (int)Math.round((double)(toX - fromX) * j / subdivisions);
									int sampleZ = fromZ + (int)Math.round((double)(toZ - fromZ) * j / subdivisions);
									if (isWater(bounds, generator, random, x, sampleZ)) water++;
								}
								csv.append(fromX).append(',').append(fromZ).append(',').append(toX).append(',').append(toZ)
									.append(',').append(water / subdivisions).append('\n');
							}
						}
					}
					return new SampleRow(cellZ, csv.toString(), checked, failures, violations);
				}, row -> {
					writer.write(row.csv());
					topology[0] += row.checked(); topology[1] += row.failures();
					// At most 32 violations are kept across the whole file, taken in row order.
					for (JsonElement v : row.violations()) if (nestingViolations.size() < 32) nestingViolations.add(v);
					if (row.index() % 16 == 0) {
						writer.flush();
						BleachcraftMod.LOGGER.info("[Ocean audit] {} shore/topology row {}/{}", output.getFileName(), row.index(), size);
					}
				});
			}
		} finally {
			// Runs even on failure, interrupting any remaining tasks.
			pool.shutdownNow();
		}
		JsonObject completed = new JsonObject();
		completed.addProperty("sampler_schema", 3);
		completed.addProperty("shore_filter_schema", 1);
		completed.addProperty("workers", workers);
		completed.addProperty("settings_sha256", settingsHash);
		completed.addProperty("seed", seed); completed.addProperty("radius", radius); completed.addProperty("step", step);
		// Hashes are taken from the files on disk, so the next run's reuse checks compare against
		// exactly what was written.
		completed.addProperty("grid_sha256", digest(Files.readAllBytes(output)));
		completed.addProperty("edges_sha256", digest(Files.readAllBytes(edges)));
		completed.addProperty("shore_resolution_max", 64);
		completed.addProperty("nesting_checked", candidate);
		completed.addProperty("nesting_scope", "all wet four-orientation transect edges plus apparent coarse rank skips, refined to quart resolution");
		completed.addProperty("quart_refined_adjacencies", topology[0]);
		completed.addProperty("nesting_violation_count", topology[1]);
		completed.add("nesting_violations", nestingViolations);
		if (previousGrid != null) {
			int differences = 0;
			// Counts columns whose water flag differs from the preserved candidate, index by
			// index.
			for (int i = 0; i < grid.length; i++) if (grid[i] != previousGrid.water()[i]) differences++;
			completed.addProperty("previous_candidate_settings_sha256", previousGrid.settingsHash());
			completed.addProperty("previous_grid_sha256", previousGrid.gridHash());
			completed.addProperty("water_classification_changes", differences);
			completed.addProperty("native_resampled_columns", resampledColumns.get());
			completed.addProperty("candidate_height_revalidation_scope", "Only deep_support resource changed; all candidate heights, shoreline fractions and quart topology were resampled because native aquifers also depend on neighboring preliminary surfaces. Verified baseline grids were reused.");
		}
		Files.writeString(stamp, completed + "\n", StandardCharsets.UTF_8);
	}

	/**
	 * Row consumer allowed to throw IOException, so the writer calls in the sinks need no
	 * wrapping.
	 */
	@FunctionalInterface
	private interface RowSink { void accept(SampleRow row) throws IOException; }

	/**
	 * Loads the preserved candidate grid for this seed and accepts it only when the terrain
	 * manifests match except for the deep_support hash, all recorded hashes re-verify, and both
	 * support curves have identical zero outer ends. Any failed check throws instead of returning
	 * null.
	 */
	private static PreviousGrid previousGrid(String encodedSettingsHash, long seed, int radius, int step) throws IOException {
		String property = System.getProperty("bleachcraft.soulSocietyOceanPreviousCandidate");
		// Unset or blank property disables the comparison.
		if (property == null || property.isBlank()) return null;
		Path previous = Path.of(property).toAbsolutePath().normalize();
		JsonObject old = JsonParser.parseString(Files.readString(previous.resolve("terrain-manifest.json"))).getAsJsonObject();
		JsonObject current;
		try (InputStream resource = SoulSocietyOceanAudit.class.getResourceAsStream("/data/bleachcraft/soul_society_terrain.json")) {
			if (resource == null) throw new IOException("Missing terrain manifest for correction reuse");
			current = JsonParser.parseString(new String(resource.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
		// Removing the resource maps lets the remaining manifest fields be compared as a whole on
		// the next line.
		JsonObject oldResources = old.remove("resources_sha256").getAsJsonObject(), currentResources = current.remove("resources_sha256").getAsJsonObject();
		if (!old.equals(current) || !oldResources.keySet().equals(currentResources.keySet())) throw new IOException("Correction reuse requires identical terrain controls and resource closure");
		String support = "worldgen/density_function/soul_society/deep_support.json";
		// Every resource other than the support curve must keep its recorded hash.
		for (String path : currentResources.keySet()) if (!path.equals(support)
			&& !currentResources.get(path).equals(oldResources.get(path))) throw new IOException("Correction reuse cannot skip changed resource " + path);
		JsonObject input = JsonParser.parseString(Files.readString(previous.resolve("runtime-input.json"))).getAsJsonObject();
		if (!digest(Files.readAllBytes(previous.resolve("terrain-manifest.json"))).equals(input.get("manifest_sha256").getAsString()))
			throw new IOException("Changed preserved candidate manifest");
		// Rebuilds the hash the preserved stamp should hold, using the same concatenation rule as
		// the candidate branch of sample.
		String previousHash = digest((encodedSettingsHash + input.get("manifest_sha256").getAsString()).getBytes(StandardCharsets.UTF_8));
		Path csv = previous.resolve("samples/ocean_candidate_seed_" + seed + ".csv");
		JsonObject stamp = JsonParser.parseString(Files.readString(previous.resolve("samples/ocean_candidate_seed_" + seed + "_complete.json"))).getAsJsonObject();
		String gridHash = digest(Files.readAllBytes(csv));
		if (!previousHash.equals(stamp.get("settings_sha256").getAsString()) || seed != stamp.get("seed").getAsLong()
			|| radius != stamp.get("radius").getAsInt() || step != stamp.get("step").getAsInt()
			|| !gridHash.equals(stamp.get("grid_sha256").getAsString())) throw new IOException("Correction reuse snapshot does not match the verified candidate grid");
		JsonObject oldSupport = JsonParser.parseString(Files.readString(previous.resolve("resources/data/bleachcraft/" + support))).getAsJsonObject();
		// The preserved curve is canonicalized before hashing, so key order in the saved file does
		// not affect the comparison with the manifest's hash.
		if (!digest(canonical(oldSupport).toString().getBytes(StandardCharsets.UTF_8)).equals(oldResources.get(support).getAsString()))
			throw new IOException("Changed preserved support curve");
		try (InputStream resource = SoulSocietyOceanAudit.class.getResourceAsStream("/data/bleachcraft/" + support)) {
			if (resource == null) throw new IOException("Missing current support curve");
			JsonObject newSupport = JsonParser.parseString(new String(resource.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			for (JsonObject curve : List.of(oldSupport, newSupport)) {
				JsonObject spline = curve.getAsJsonObject("argument").getAsJsonObject("spline");
				JsonArray points = spline.getAsJsonArray("points");
				// Only the first and last spline points are checked: both must sit at locations
				// -1.02 and -0.455 with zero value and derivative. These are the same
				// continentalness bounds that fieldRank uses for its ocean band.
				JsonObject first = points.get(0).getAsJsonObject(), last = points.get(points.size() - 1).getAsJsonObject();
				if (!spline.get("coordinate").getAsString().equals(PREFIX + "continents")
					|| first.get("location").getAsDouble() != -1.02D || last.get("location").getAsDouble() != -0.455D
					|| first.get("value").getAsDouble() != 0D || last.get("value").getAsDouble() != 0D
					|| first.get("derivative").getAsDouble() != 0D || last.get("derivative").getAsDouble() != 0D)
					throw new IOException("Correction reuse support does not have identical constant-zero outer regions");
			}
		}
		int size = radius * 2 / step, count = size * size;
		boolean[] water = new boolean[count];
		int row = 0;
		try (BufferedReader reader = Files.newBufferedReader(csv, StandardCharsets.UTF_8)) {
			if (!"x,z,water,base_surface_y,base_floor_y,continentalness,erosion".equals(reader.readLine())) throw new IOException("Unexpected correction grid schema");
			for (String line; (line = reader.readLine()) != null;) {
				String[] values = line.split(",");
				// Rows must appear in row-major order: row r must have x = -radius + (r % size) *
				// step and z = -radius + (r / size) * step, and extra rows fail the row >= count
				// test.
				if (row >= count || values.length != 7 || Integer.parseInt(values[0]) != -radius + row % size * step
					|| Integer.parseInt(values[1]) != -radius + row / size * step) throw new IOException("Incomplete correction grid");
				water[row] = Boolean.parseBoolean(values[2]);
				// Each stored water flag must agree with its recorded surface being 63 and floor
				// below 63; any disagreement rejects the snapshot.
				if (water[row] != (Integer.parseInt(values[3]) == 63 && Integer.parseInt(values[4]) < 63)) throw new IOException("Previous sample does not match the native water definition");
				row++;
			}
		}
		// A short file is rejected as well as a long one.
		if (row != count) throw new IOException("Incomplete correction grid rows");
		BleachcraftMod.LOGGER.info("[Ocean audit] Comparing native correction against preserved candidate seed {}", seed);
		return new PreviousGrid(water, previousHash, gridHash);
	}

	/**
	 * Water flags in row-major order plus the settings and grid hashes that identified them.
	 */
	private record PreviousGrid(boolean[] water, String settingsHash, String gridHash) {}

	/**
	 * Rebuilds JSON with object keys sorted at every depth, keeping array order, so equal content
	 * hashes the same regardless of key order.
	 */
	private static JsonElement canonical(JsonElement value) {
		if (value.isJsonObject()) {
			JsonObject result = new JsonObject();
			value.getAsJsonObject().keySet().stream().sorted().forEach(key -> result.add(key, canonical(value.getAsJsonObject().get(key))));
			return result;
		}
		if (value.isJsonArray()) {
			JsonArray result = new JsonArray();
			value.getAsJsonArray().forEach(child -> result.add(canonical(child)));
			return result;
		}
		return value.deepCopy();
	}

	/**
	 * Same water rule as the grid pass, used for the interior shore samples.
	 */
	private static boolean isWater(LevelHeightAccessor bounds, NoiseBasedChunkGenerator generator, RandomState random, int x, int z) {
		int sea = generator.getSeaLevel();
		return generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, bounds, random) == sea
			&& generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, bounds, random) < sea;
	}
	/**
	 * Outside continentalness -1.02 to -0.455 the rank is -1; inside, lower erosion gives a higher
	 * rank. Example: c = -0.8, e = 0.0 fails e < -0.4 but passes e < 0.1, giving 2.
	 */
	private static int fieldRank(float c, float e) { return c < -1.02F || c >= -0.455F ? -1 : e < -.4F ? 3 : e < .1F ? 2 : e < .6F ? 1 : 0; }
	/**
	 * Maps the native biome to 0..3 for the four ocean depths, or -1 for anything else or an
	 * unregistered key.
	 */
	private static int biomeRank(NoiseBasedChunkGenerator generator, RandomState random, int x, int z) {
		int sea = generator.getSeaLevel();
		float depth = Climate.unquantizeCoord(random.sampler().sample(x >> 2, sea >> 2, z >> 2).depth());
		// Floor estimate: sea level rounded down to a multiple of 4 plus floor(depth × 128), but
		// never below minY + 12. Example: sea 63 gives 60, depth 0.25 adds 32, giving 92.
		int nominalFloor = Math.max(generator.getMinY() + 12, (sea >> 2 << 2) + (int)Math.floor(depth * 128F));
		String id = generator.getBiomeSource().getNoiseBiome(x >> 2, nominalFloor >> 2, z >> 2, random.sampler())
			.unwrapKey().map(key -> key.identifier().toString()).orElse("");
		// Any other biome id, including the empty fallback, gives -1.
		return switch (id) { case "bleachcraft:deep_ocean" -> 0; case "bleachcraft:abyssal_trench" -> 1; case "bleachcraft:challenger_deep" -> 2; case "bleachcraft:mariana_trench" -> 3; default -> -1; };
	}

	/**
	 * One computed row: its index, CSV text, and its nesting counts and example violations.
	 */
	private record SampleRow(int index, String csv, int checked, int failures, JsonArray violations) {}

	/**
	 * Keeps at most workers tasks in flight: after handing row i to the sink it submits row i +
	 * workers, so output stays in order while memory stays bounded. A task exception stops the
	 * loop and is rethrown as IOException with the task's cause.
	 */
	private static void orderedRows(int count, int workers, ExecutorService pool, IntFunction<SampleRow> compute, RowSink sink) throws IOException {
		ArrayDeque<Future<SampleRow>> pending = new ArrayDeque<>();
		for (int i = 0; i < Math.min(count, workers); i++) {
			int row = i; pending.add(pool.submit(() -> compute.apply(row)));
		}
		for (int i = 0; i < count; i++) {
			// get() blocks until the oldest pending row is done, even if later rows finished
			// first.
			try { sink.accept(pending.removeFirst().get()); }
			catch (InterruptedException failure) { Thread.currentThread().interrupt(); throw new IOException("Interrupted native ocean sampling", failure); }
			catch (ExecutionException failure) { throw new IOException("Native ocean sample failed", failure.getCause()); }
			int next = i + workers; if (next < count) pending.add(pool.submit(() -> compute.apply(next)));
		}
	}

	/** Only component edges that can create a mainland/open-ocean shoreline need 64-block refinement. */
	static Set<Long> selectShoreEdges(boolean[] water, int size, int step, int stride) {
		// Labels every cell with a 4-connected component of equal wetness, then scans rows,
		// columns, diagonals and anti-diagonals every stride cells to pick wet/dry edges.
		int[] labels = new int[water.length];
		Arrays.fill(labels, -1);
		List<WaterComponent> components = new ArrayList<>();
		ArrayDeque<Integer> queue = new ArrayDeque<>();
		for (int start = 0; start < water.length; start++) {
			if (labels[start] >= 0) continue;
			int label = components.size(), count = 0;
			boolean boundary = false;
			labels[start] = label; queue.add(start);
			while (!queue.isEmpty()) {
				int cell = queue.removeFirst(), x = cell % size, z = cell / size;
				// A component touching any grid border is marked boundary; only such water
				// components count as open ocean in admitShoreLine.
				count++; boundary |= x == 0 || z == 0 || x == size - 1 || z == size - 1;
				if (x > 0) admitCell(cell - 1, water[start], label, water, labels, queue);
				if (x + 1 < size) admitCell(cell + 1, water[start], label, water, labels, queue);
				if (z > 0) admitCell(cell - size, water[start], label, water, labels, queue);
				if (z + 1 < size) admitCell(cell + size, water[start], label, water, labels, queue);
			}
			// Large means area of at least 16,000,000 square blocks; with step 256 each cell
			// covers 65536, so 245 cells are needed.
			components.add(new WaterComponent(water[start], (long)count * step * step >= 16_000_000L, boundary));
		}
		Set<Long> result = new HashSet<>();
		for (int row = 0; row < size; row += stride) {
			List<Integer> line = new ArrayList<>(size);
			for (int x = 0; x < size; x++) line.add(row * size + x);
			admitShoreLine(line, water, labels, components, result);
		}
		for (int col = 0; col < size; col += stride) {
			List<Integer> line = new ArrayList<>(size);
			for (int z = 0; z < size; z++) line.add(z * size + col);
			admitShoreLine(line, water, labels, components, result);
		}
		// Offset is z - x; x = z - offset keeps the cell on the diagonal, and offsets are taken
		// modulo stride to match the diagonal transect rule in sample.
		for (int offset = -size + 1; offset < size; offset++) if (Math.floorMod(offset, stride) == 0) {
			List<Integer> line = new ArrayList<>(size);
			for (int z = 0; z < size; z++) if (z - offset >= 0 && z - offset < size) line.add(z * size + (z - offset));
			admitShoreLine(line, water, labels, components, result);
		}
		// Sum is x + z; every stride-th anti-diagonal from the top-left corner is scanned.
		for (int sum = 0; sum < size * 2 - 1; sum += stride) {
			List<Integer> line = new ArrayList<>(size);
			for (int z = 0; z < size; z++) if (sum - z >= 0 && sum - z < size) line.add(z * size + (sum - z));
			admitShoreLine(line, water, labels, components, result);
		}
		return result;
	}

	/**
	 * Floods only unlabelled cells with the same wetness as the start cell.
	 */
	private static void admitCell(int cell, boolean wet, int label, boolean[] water, int[] labels, ArrayDeque<Integer> queue) {
		if (labels[cell] < 0 && water[cell] == wet) { labels[cell] = label; queue.add(cell); }
	}

	/**
	 * Walks one line and, between two consecutive cells of large land components, adds every
	 * wet/dry edge if the gap holds water and all its wet cells belong to border-touching
	 * components. Small land and non-border water break the run only through the allOcean test,
	 * not by resetting start.
	 */
	private static void admitShoreLine(List<Integer> line, boolean[] water, int[] labels, List<WaterComponent> components, Set<Long> result) {
		int start = -1;
		for (int i = 0; i < line.size(); i++) {
			WaterComponent current = components.get(labels[line.get(i)]);
			if (current.water() || !current.large()) continue;
			// Adjacent large-land cells leave no gap to inspect.
			if (start >= 0 && i > start + 1) {
				boolean hasWater = false, allOcean = true;
				for (int j = start + 1; j < i; j++) {
					int cell = line.get(j); if (!water[cell]) continue;
					hasWater = true; allOcean &= components.get(labels[cell]).boundary();
				}
				if (hasWater && allOcean) for (int j = start; j < i; j++) {
					int a = line.get(j), b = line.get(j + 1);
					if (water[a] != water[b]) result.add(edgeKey(a, b));
				}
			}
			start = i;
		}
	}

	/**
	 * Packs the smaller index into the high 32 bits and the larger into the low bits, so (7, 3)
	 * and (3, 7) both give 3L << 32 | 7.
	 */
	static long edgeKey(int a, int b) { return (long)Math.min(a, b) << 32 | Integer.toUnsignedLong(Math.max(a, b)); }
	private record WaterComponent(boolean water, boolean large, boolean boundary) {}
	/**
	 * Recursively inlines every string beginning with PREFIX by loading its verified
	 * density-function file, leaving other strings as they are. The active set rejects a reference
	 * that reappears while it is being expanded, and the cache reuses an already expanded
	 * reference; returned values are always deep copies.
	 */
	private static JsonElement expand(JsonElement value, Path baseline, Map<String, String> hashes, Set<String> active, Map<String, JsonElement> cache) throws IOException {
		if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
			String reference = value.getAsString();
			if (!reference.startsWith(PREFIX)) return value.deepCopy();
			if (!active.add(reference)) throw new IOException("Baseline density cycle: " + reference);
			JsonElement expanded = cache.get(reference);
			if (expanded == null) {
				// Example: "bleachcraft:soul_society/continents" maps to the baseline file
				// worldgen/density_function/soul_society/continents.json under BASE_DATA.
				String file = BASE_DATA + "worldgen/density_function/" + reference.substring("bleachcraft:".length()) + ".json";
				expanded = expand(verifiedRead(baseline, file, hashes), baseline, hashes, active, cache);
				cache.put(reference, expanded);
			}
			// Removed after expansion so the same reference may appear again in sibling branches
			// without being mistaken for a cycle.
			active.remove(reference);
			return expanded.deepCopy();
		}
		if (value.isJsonArray()) {
			JsonArray result = new JsonArray();
			for (JsonElement child : value.getAsJsonArray()) result.add(expand(child, baseline, hashes, active, cache));
			return result;
		}
		if (value.isJsonObject()) {
			JsonObject result = new JsonObject();
			for (Map.Entry<String, JsonElement> child : value.getAsJsonObject().entrySet()) result.add(child.getKey(), expand(child.getValue(), baseline, hashes, active, cache));
			return result;
		}
		return value.deepCopy();
	}

	private static JsonElement verifiedRead(Path baseline, String relative, Map<String, String> hashes) throws IOException {
		// After normalizing, the path must still lie inside the baseline folder and its relative
		// key must be recorded, otherwise the read is refused before any bytes are loaded.
		Path path = baseline.resolve(relative).normalize();
		if (!path.startsWith(baseline) || !hashes.containsKey(relative)) throw new IOException("Unrecorded baseline input " + relative);
		byte[] bytes = Files.readAllBytes(path);
		// Content must match the recorded hash byte for byte.
		if (!hashes.get(relative).equals(digest(bytes))) throw new IOException("Changed baseline input " + relative);
		return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
	}
	/**
	 * Returns 64 lowercase hex characters; SHA-256 is always present in the Java platform, so the
	 * checked exception becomes an unchecked one.
	 */
	private static String digest(byte[] bytes) { try { return java.util.HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); } catch (NoSuchAlgorithmException failure) { throw new IllegalStateException(failure); } }
}
