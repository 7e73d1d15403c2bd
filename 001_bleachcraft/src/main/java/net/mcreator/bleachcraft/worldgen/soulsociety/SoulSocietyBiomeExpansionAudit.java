/*
 * Audits the Soul Society dimension's biome layout and writes JSON and CSV evidence files into a
 * given directory. run picks one of three modes from system properties. Summit refinement
 * re-climbs Jade Cliffs slopes using an earlier output directory. FULL replay reloads real chunks
 * at centers saved by a finished audit. The full audit checks the catalog, tag and translations,
 * samples five seeds on a coarse biome grid, measures native column heights, flood-fills islands,
 * searches for a pasture/golden forest edge, and then loads real chunks. Sampler wraps one
 * RandomState and caches surface heights, while Run holds the shared report, findings and
 * current-seed representatives. The report is rewritten after each stage, so a failure leaves
 * partial evidence on disk.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.BoundedFloatFunction;
import net.minecraft.util.CubicSpline;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

final class SoulSocietyBiomeExpansionAudit {
	/**
	 * Shared pretty-printing Gson instance used by every report and scenery writer.
	 */
	private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Seeds sampled in this order by both the full audit and the refinement mode. A seed equal to
	 * the real level seed also supplies the representatives used for FULL regions and scenery.
	 */
	private static final long[] SEEDS = {0L, 1L, 42L, 12345L, -2026L};
	/**
	 * Y levels probed at every source grid point. A biome counts as seen at a point if any plane
	 * reports it, so one point can count toward several biomes.
	 */
	private static final int[] PLANES = {256, 192, 64, -32, -240, -310, -400};
	/**
	 * The source grid runs from -32768 up to 32512 on both axes at 256-block spacing. That gives
	 * 256 × 256 = 65,536 points per seed, each with one biome lookup per plane.
	 */
	private static final int RADIUS = 32768;
	private static final int STEP = 256;
	/**
	 * Number of candidate grid points kept per biome per seed by the reservoir in sampleSeed.
	 */
	private static final int RESERVOIR = 24;
	/**
	 * ADDED must show native surface occurrence. ISLANDS seeds island flood fills and names the
	 * island identities. FOCUS selects FULL regions and scenery and caps how many regions a replay
	 * may carry (17 ids).
	 */
	private static final Set<String> ADDED = ids("floodplains pasture jade_cliffs pumpkin_patch ominous_forest grassy_island wooded_island rocky_island");
	private static final Set<String> ISLANDS = ids("grassy_island wooded_island rocky_island misty_archipelago volcanic_island");
	private static final Set<String> FOCUS = ids("floodplains pasture jade_cliffs pumpkin_patch ominous_forest grassy_island wooded_island rocky_island "
			+ "sokyoku_highlands marshland misty_archipelago volcanic_island golden_forest seasonal_forest redwood_forest rainforest temperate_forest");

	private SoulSocietyBiomeExpansionAudit() {
	}

	/**
	 * Holder class, so the catalog is parsed once, on the first catalog() call. A malformed
	 * resource then fails at that call rather than when the outer class loads.
	 */
	private static final class CatalogHolder {
		private static final Map<String, String> VALUE = parseCatalog(resource("data/bleachcraft/soul_society_biomes.json"));
	}

	static Map<String, String> catalog() {
		return CatalogHolder.VALUE;
	}

	/**
	 * Maps each namespaced biome id to its habitat family, read from the same resource as the
	 * catalog but without validation. A row lacking id or family throws here, which fails Run
	 * construction.
	 */
	private static Map<String, String> families() {
		Map<String, String> result = new TreeMap<>();
		for (JsonElement value : JsonParser.parseString(resource("data/bleachcraft/soul_society_biomes.json")).getAsJsonObject().getAsJsonArray("biomes")) {
			JsonObject row = value.getAsJsonObject();
			result.put("bleachcraft:" + row.get("id").getAsString(), row.get("family").getAsString());
		}
		return result;
	}

	/**
	 * Validates the authored catalog: schema_version must be 1, each id must use only lowercase
	 * letters, digits and underscores, each display name must pass readable, and ids must be
	 * unique. Returns a sorted unmodifiable map, e.g. id "pasture" with display "Pasture" becomes
	 * "bleachcraft:pasture" -> "Pasture".
	 */
	static Map<String, String> parseCatalog(String text) {
		JsonObject object = JsonParser.parseString(text).getAsJsonObject();
		if (object.get("schema_version").getAsInt() != 1)
			throw new IllegalArgumentException("Unsupported biome catalog schema");
		Map<String, String> result = new TreeMap<>();
		for (JsonElement value : object.getAsJsonArray("biomes")) {
			JsonObject row = value.getAsJsonObject();
			String id = row.get("id").getAsString();
			String display = row.get("display_name").getAsString();
			// Map.put returns the previous value, so a non-null result means a duplicate id.
			// Duplicates and invalid rows raise the same exception.
			if (!id.matches("[a-z0-9_]+") || !readable(display) || result.put("bleachcraft:" + id, display) != null)
				throw new IllegalArgumentException("Invalid or duplicate authored biome: " + id);
		}
		// An empty biomes array is rejected, so later set comparisons never run against an empty
		// catalog.
		if (result.isEmpty())
			throw new IllegalArgumentException("Empty authored biome catalog");
		return Collections.unmodifiableMap(result);
	}

	/**
	 * Accepts only visible human text: null and blank fail, as do raw translation keys such as
	 * "block.bleachcraft.x" and strings starting with the namespace. "Jade Cliffs" passes.
	 */
	static boolean readable(String value) {
		return value != null && !value.isBlank() && !value.matches("(?:item|block|biome)\\.bleachcraft\\..*")
				&& !value.startsWith("bleachcraft:") && !value.startsWith("bleachcraft.");
	}

	/**
	 * Dispatches on system properties: a non-blank refinement input wins, then a non-blank FULL
	 * input selects replay, otherwise the full audit runs.
	 */
	static Map<String, Object> run(ServerLevel level, NoiseBasedChunkGenerator generator, Path directory) throws IOException {
		String refinementInput = System.getProperty("bleachcraft.biomeExpansionRefinementInput", "");
		if (!refinementInput.isBlank())
			return refineSummits(level, generator, directory, Path.of(refinementInput).toAbsolutePath().normalize());
		String fullInput = System.getProperty("bleachcraft.biomeExpansionFullInput", "");
		// Run is built outside the try so the catch below can still stamp and write its report.
		Run run = new Run(level, generator, directory);
		try {
			return fullInput.isBlank() ? run.execute() : run.replayFull(Path.of(fullInput).toAbsolutePath().normalize());
		} catch (IOException | RuntimeException failure) {
			// A replay failing before replayFull sets its flag still reports to its own file.
			run.fullReplay = !fullInput.isBlank();
			// The error status and message are written to disk before rethrowing, so the output
			// file records the failure.
			run.report.put("status", "error");
			run.report.put("error", failure.toString());
			run.write();
			throw failure;
		}
	}

	/**
	 * Validates a previous report before replay. It must be complete, come from the same real
	 * seed, and hold 1 to 17 regions, each a FOCUS id with a three-element center. Returns the
	 * centers sorted by biome id.
	 */
	static Map<String, List<Integer>> replayCenters(String text, long seed) {
		JsonObject previous = JsonParser.parseString(text).getAsJsonObject();
		if (!previous.get("status").getAsString().equals("complete") || previous.get("real_world_seed").getAsLong() != seed)
			throw new IllegalArgumentException("FULL replay requires a completed audit of the same real seed");
		JsonArray regions = previous.getAsJsonArray("full_regions");
		if (regions == null || regions.isEmpty() || regions.size() > FOCUS.size())
			throw new IllegalArgumentException("FULL replay requires bounded, previously measured habitat regions");
		Map<String, List<Integer>> result = new TreeMap<>();
		for (JsonElement element : regions) {
			JsonObject region = element.getAsJsonObject();
			String id = region.get("requested_biome").getAsString();
			JsonArray center = region.getAsJsonArray("center");
			if (!FOCUS.contains(id) || center == null || center.size() != 3)
				throw new IllegalArgumentException("Invalid FULL replay habitat: " + id);
			int x = center.get(0).getAsInt();
			int y = center.get(1).getAsInt();
			int z = center.get(2).getAsInt();
			// The long casts keep Math.abs meaningful for Integer.MIN_VALUE. x and z must lie
			// within ±29,999,000 and y within -448..320, and a repeated biome id is rejected
			// through put's return value.
			if (Math.abs((long) x) > 29_999_000L || Math.abs((long) z) > 29_999_000L || y < -448 || y > 320
					|| result.put(id, List.of(x, y, z)) != null)
				throw new IllegalArgumentException("Invalid or duplicate FULL replay center: " + id);
		}
		return Collections.unmodifiableMap(result);
	}

	/**
	 * Re-runs Jade summit discovery on terrain from an earlier audit output directory. Provenance
	 * is checked first. Then, per seed, up to eight high dry Jade starts from that seed's column
	 * CSV are taken and climbed in 16-block steps to the highest Jade neighbor. Results go to a
	 * separate refinement file written after every seed.
	 */
	private static Map<String, Object> refineSummits(ServerLevel level, NoiseBasedChunkGenerator generator, Path directory, Path input) throws IOException {
		long started = System.nanoTime();
		Map<String, Object> report = new LinkedHashMap<>();
		List<String> findings = new ArrayList<>();
		List<Map<String, Object>> seedReports = new ArrayList<>();
		report.put("schema", 1);
		report.put("status", "running");
		report.put("input_directory", input.toString());
		report.put("findings", findings);
		report.put("seeds", seedReports);
		// These recorded limits describe the constants enforced in the loop below: 8 starts, 32
		// steps, 16-block neighbors, 512-block radius and a 180-second budget.
		report.put("limits", Map.of("starts_per_seed", 8, "maximum_ascent_steps", 32, "neighbor_spacing_blocks", 16,
				"maximum_radius_blocks", 512, "maximum_runtime_seconds", 180));
		report.put("scope", "Only native Jade summit discovery on the unchanged input terrain. No source-grid resampling, FULL generation, original-report rewriting, or global acceptance replacement.");
		try {
			Path previousReport = input.resolve("biome-expansion.json");
			JsonObject previous = JsonParser.parseString(Files.readString(previousReport)).getAsJsonObject();
			// Both a full and a pilot-only earlier audit are accepted, since either writes the
			// column CSVs read here.
			if (!Set.of("complete", "native_pilot_complete").contains(previous.get("status").getAsString()))
				throw new IllegalArgumentException("Refinement input audit is incomplete");
			report.put("input_report_sha256", sha256(Files.readAllBytes(previousReport)));
			// Confirms the earlier run used byte-identical terrain resources, so heights
			// recomputed now are comparable with the CSV.
			report.put("provenance", verifyRefinementProvenance(input));
			boolean nearTarget = false;
			long totalQueries = 0L;
			for (long seed : SEEDS) {
				Path csv = input.resolve("expansion_columns_seed_" + seed + ".csv");
				byte[] bytes = Files.readAllBytes(csv);
				List<SummitStart> starts = summitStarts(new String(bytes, StandardCharsets.UTF_8));
				// A fresh RandomState per seed, built from the generator's settings and noise
				// registry, reproduces the alternate-seed terrain the earlier audit sampled.
				Sampler sampler = new Sampler(level, generator,
						RandomState.create(generator.generatorSettings().value(), level.registryAccess().lookupOrThrow(Registries.NOISE), seed));
				Map<String, Object> row = new LinkedHashMap<>();
				List<Map<String, Object>> attempts = new ArrayList<>();
				List<Map<String, Object>> maxima = new ArrayList<>();
				Set<Long> unique = new HashSet<>();
				row.put("seed", seed);
				row.put("input_csv_sha256", sha256(bytes));
				row.put("attempts", attempts);
				row.put("unique_maxima", maxima);
				seedReports.add(row);
				for (SummitStart start : starts) {
					List<List<Integer>> path = new ArrayList<>();
					Map<String, Object> attempt = new LinkedHashMap<>();
					attempt.put("input", List.of(start.x, start.y, start.z));
					attempts.add(attempt);
					int x = start.x;
					int z = start.z;
					// Surface height minus one is the Y of the topmost block, the same convention
					// as the CSV surface_block_y column.
					int y = sampler.surface(x, z) - 1;
					// A changed height is recorded as a finding, and the climb continues from the
					// height measured now.
					if (y != start.y)
						findings.add("Input height changed for seed " + seed + " at " + start.x + "," + start.z);
					String termination = "step_limit";
					boolean maximum = false;
					// Steps run 0..32 inclusive, so a path holds at most 33 points and makes at
					// most 32 moves.
					for (int step = 0; step <= 32; step++) {
						// Elapsed time is checked on every step against 180 seconds expressed in
						// nanoseconds.
						if (System.nanoTime() - started > 180_000_000_000L)
							throw new IllegalStateException("Summit refinement exceeded180-second bound");
						path.add(List.of(x, y, z));
						int[] neighbors = new int[8];
						int index = 0;
						int bestX = x;
						int bestZ = z;
						int bestY = y;
						// Every visited position, the start included, must be Jade Cliffs at its
						// actual top block, otherwise the climb stops there.
						if (!sampler.biome(x, y, z).equals("bleachcraft:jade_cliffs")) {
							termination = "not_jade_at_actual_height";
							break;
						}
						// Scans the eight neighbors 16 blocks away in dz-major order. The best
						// move is the highest Jade neighbor strictly above the current top; among
						// equal heights, the first found in scan order wins.
						for (int dz = -1; dz <= 1; dz++) {
							for (int dx = -1; dx <= 1; dx++) {
								if (dx == 0 && dz == 0)
									continue;
								int nx = x + dx * 16;
								int nz = z + dz * 16;
								int ny = sampler.surface(nx, nz) - 1;
								neighbors[index++] = ny;
								if (ny > bestY && sampler.biome(nx, ny, nz).equals("bleachcraft:jade_cliffs")) {
									bestX = nx;
									bestZ = nz;
									bestY = ny;
								}
							}
						}
						// Checked before moving, and it ignores neighbor biome: no neighbor higher
						// and at least one lower. So a peak beside non-Jade terrain still counts.
						if (localMaximum(y, neighbors)) {
							maximum = true;
							termination = "verified_eight_neighbor_maximum";
							break;
						}
						// No higher Jade neighbor exists. If every neighbor is level with the
						// current top, maxRise is 0 and the spot is a flat plateau. Otherwise some
						// higher neighbor exists, since the local-maximum test failed, and it is
						// not Jade.
						if (bestY <= y) {
							termination = maxRise(y, neighbors) == 0 ? "unresolved_flat_plateau" : "higher_neighbor_outside_jade";
							break;
						}
						// On the last allowed step the climb stops without moving, keeping the
						// step_limit termination.
						if (step == 32)
							break;
						// Chebyshev distance of the proposed move from the start. Moves beyond 512
						// blocks end the climb at the current position.
						if (Math.max(Math.abs(bestX - start.x), Math.abs(bestZ - start.z)) > 512) {
							termination = "radius_limit";
							break;
						}
						x = bestX;
						y = bestY;
						z = bestZ;
					}
					attempt.put("path", path);
					attempt.put("termination", termination);
					attempt.put("final", List.of(x, y, z));
					// Only verified maxima are kept, deduplicated per seed by x,z. near290 marks a
					// summit whose top block lies in 280..294.
					if (maximum && unique.add(pack(x, z))) {
						boolean near = y >= 280 && y <= 294;
						nearTarget |= near;
						maxima.add(Map.of("position", List.of(x, y, z), "near290", near));
					}
				}
				row.put("native_height_queries", sampler.heightQueries);
				totalQueries += sampler.heightQueries;
				// Written after each seed so a later timeout or failure keeps the finished seeds
				// on disk.
				writeRefinement(directory, report, started);
			}
			if (!nearTarget)
				findings.add("Bounded ascent did not find a verified Jade summit near290; input evidence remains unresolved");
			report.put("native_height_queries", totalQueries);
			report.put("resolved_near290_discovery", nearTarget);
			report.put("passed_summit_refinement", findings.isEmpty());
			report.put("status", "complete");
			writeRefinement(directory, report, started);
			return report;
		} catch (IOException | RuntimeException failure) {
			report.put("status", "error");
			report.put("error", failure.toString());
			writeRefinement(directory, report, started);
			throw failure;
		}
	}

	record SummitStart(int x, int y, int z) {
	}

	/**
	 * Parses an audit column CSV whose header must match exactly. It keeps dry rows whose surface
	 * biome is Jade Cliffs, keeps the first row per x,z, sorts by height descending and then x and
	 * z ascending, and returns at most eight starts. For example, two rows at y 250 sort (-16,0)
	 * before (0,0).
	 */
	static List<SummitStart> summitStarts(String csv) {
		List<SummitStart> values = new ArrayList<>();
		Set<Long> seen = new HashSet<>();
		// \R splits on any line break. Blank rows, such as after a trailing newline, are skipped
		// below.
		String[] rows = csv.split("\\R");
		if (rows.length == 0 || !rows[0].equals("x,z,surface_block_y,floor_block_y,water,surface_biome,floor_biome"))
			throw new IllegalArgumentException("Unexpected native-column CSV schema");
		for (int i = 1; i < rows.length; i++) {
			if (rows[i].isBlank())
				continue;
			String[] fields = rows[i].split(",");
			if (fields.length != 7)
				throw new IllegalArgumentException("Malformed native-column CSV row");
			if (!fields[5].equals("bleachcraft:jade_cliffs") || !fields[4].equals("false"))
				continue;
			int x = Integer.parseInt(fields[0]);
			int z = Integer.parseInt(fields[1]);
			int y = Integer.parseInt(fields[2]);
			if (seen.add(pack(x, z)))
				values.add(new SummitStart(x, y, z));
		}
		return values.stream().sorted(Comparator.comparingInt(SummitStart::y).reversed().thenComparingInt(SummitStart::x)
				.thenComparingInt(SummitStart::z)).limit(8).toList();
	}

	/**
	 * Checks the earlier output came from the running terrain. The parent directory must hold
	 * installed-artifact.sha256 with "hash name.jar", and the jar in mods must match that hash.
	 * Each terrain resource inside it must equal the running packaged copy byte for byte, with at
	 * least ten matches.
	 */
	private static Map<String, Object> verifyRefinementProvenance(Path input) throws IOException {
		Path profile = input.getParent();
		String[] identity = Files.readString(profile.resolve("installed-artifact.sha256")).trim().split("\\s+", 2);
		if (identity.length != 2 || !identity[0].matches("[a-fA-F0-9]{64}") || !identity[1].matches("[A-Za-z0-9._-]+\\.jar"))
			throw new IllegalArgumentException("Invalid input artifact manifest");
		Path artifact = profile.resolve("mods").resolve(identity[1]);
		if (!sha256(Files.readAllBytes(artifact)).equalsIgnoreCase(identity[0]))
			throw new IllegalArgumentException("Input staged jar does not match its installed artifact hash");
		int resources = 0;
		try (ZipFile zip = new ZipFile(artifact.toFile())) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();
				if (entry.isDirectory() || !refinementResource(name))
					continue;
				byte[] old;
				try (InputStream stream = zip.getInputStream(entry)) {
					old = stream.readAllBytes();
				}
				// The packaged copy is read as UTF-8 text and re-encoded, so the bytes compare
				// with its UTF-8 form. A resource absent from the running build throws from
				// resource().
				if (!Arrays.equals(old, resource(name).getBytes(StandardCharsets.UTF_8)))
					throw new IllegalArgumentException("Terrain input differs from the running artifact: " + name);
				resources++;
			}
		}
		if (resources < 10)
			throw new IllegalArgumentException("Input jar lacks the complete terrain resources");
		return Map.of("input_artifact", artifact.toString(), "input_artifact_sha256", identity[0],
				"terrain_resources_exactly_matched", resources,
				"comparison", "Input dimension, dimension type, catalog, terrain manifest, density/noise graph and noise settings match the running packaged resources byte-for-byte");
	}

	/**
	 * Selects the terrain inputs compared during provenance: five exact files plus every density
	 * function and every soul_society_ noise under their folders.
	 */
	static boolean refinementResource(String name) {
		String prefix = "data/bleachcraft/";
		return name.equals(prefix + "dimension/soul_society.json")
				|| name.equals(prefix + "dimension_type/soul_society.json")
				|| name.equals(prefix + "soul_society_terrain.json")
				|| name.equals(prefix + "soul_society_biomes.json")
				|| name.equals(prefix + "worldgen/noise_settings/soul_society.json")
				|| name.startsWith(prefix + "worldgen/density_function/soul_society/")
				|| name.startsWith(prefix + "worldgen/noise/soul_society_");
	}

	/**
	 * Returns the lowercase hex SHA-256 digest. The checked exception is wrapped because every
	 * Java platform must provide SHA-256.
	 */
	private static String sha256(byte[] bytes) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (NoSuchAlgorithmException impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	/**
	 * Rewrites the whole refinement report each call, refreshing elapsed_seconds first.
	 */
	private static void writeRefinement(Path directory, Map<String, Object> report, long started) throws IOException {
		report.put("elapsed_seconds", (System.nanoTime() - started) / 1_000_000_000D);
		Files.writeString(directory.resolve("biome-expansion-summit-refinement.json"), JSON.toJson(report) + "\n", StandardCharsets.UTF_8);
	}

	/**
	 * State of one audit or replay pass. The report map and findings list are shared by every
	 * stage. current and currentSelection keep real-seed representatives per biome, and fullReplay
	 * switches the output file name and turns on the ecology scan.
	 */
	private static final class Run {
		final ServerLevel level;
		final NoiseBasedChunkGenerator generator;
		final Path directory;
		final long started = System.nanoTime();
		final Map<String, Object> report = new LinkedHashMap<>();
		final List<String> findings = new ArrayList<>();
		final List<Map<String, Object>> seedReports = new ArrayList<>();
		final List<Map<String, Object>> scenery = new ArrayList<>();
		/**
		 * Unions across all sampled seeds: source-grid biomes, native surface biomes, and biomes
		 * with occupied water or cave samples.
		 */
		final Set<String> sourceUnion = new TreeSet<>();
		final Set<String> surfaceUnion = new TreeSet<>();
		final Set<String> occupiedWaterUnion = new TreeSet<>();
		final Set<String> occupiedCaveUnion = new TreeSet<>();
		final Map<String, String> family = families();
		/**
		 * Real-seed representative column per biome id. It is filled only when a sampled seed
		 * equals the level seed, or from preserved replay centers.
		 */
		final Map<String, Column> current = new TreeMap<>();
		final Map<String, Map<String, Object>> currentSelection = new TreeMap<>();
		boolean fullReplay;
		/**
		 * Stays at found=false unless the real seed's edge search succeeds. write and fullRegions
		 * read it.
		 */
		Map<String, Object> currentEdge = Map.of("found", false);

		Run(ServerLevel level, NoiseBasedChunkGenerator generator, Path directory) {
			this.level = level;
			this.generator = generator;
			this.directory = directory;
			// Schema 2 distinguishes this report from the refinement report's schema 1.
			report.put("schema", 2);
			report.put("status", "running");
			report.put("real_world_seed", level.getSeed());
			report.put("expected_biomes", catalog());
			report.put("source_radius", RADIUS);
			report.put("source_step", STEP);
			report.put("source_planes_y", PLANES);
			report.put("native_candidates_per_biome_per_seed", RESERVOIR);
			report.put("seeds", seedReports);
			report.put("findings", findings);
			report.put("limitations", List.of(
					"Source grids prove sampled occurrence, not physical surface coverage. Native columns independently verify surface and floor labels.",
					"Native heights exclude carvers and decoration. FULL regions use the real level seed; alternate seeds remain native samples.",
					"Height distributions combine biome-stratified candidates and local target grids; they are not area-weighted world distributions.",
					"Island components use native dry land at16-block spacing. Eight-block boundary rays refine width; truncated components cannot pass size checks. Two candidates per island identity per seed are stratified discovery, not an area-wide frequency estimator.",
					"Pasture/Golden Forest neighbors are measured at actual native terrain heights. No random coordinate or planted fixture can satisfy adjacency.",
					"Source or FULL omissions are explicit findings; bounded rare-biome discovery is not a mathematical unreachability proof.",
					"This server audit checks packaged English translations against actual registry description IDs; final client rendering remains a separate check.",
					"The frozen pre-expansion ocean baseline and full marine fluid/bedrock audit are separate acceptance inputs; this audit never rewrites them."));
		}

		/**
		 * Replay order matters. The centers are validated, provenance is verified, then each
		 * center's native surface height under the real level RandomState must equal the saved
		 * value before it becomes a representative. The early write leaves a report on disk before
		 * chunks load.
		 */
		Map<String, Object> replayFull(Path input) throws IOException {
			byte[] bytes = Files.readAllBytes(input.resolve("biome-expansion.json"));
			Map<String, List<Integer>> centers = replayCenters(new String(bytes, StandardCharsets.UTF_8), level.getSeed());
			report.put("provenance", verifyRefinementProvenance(input));
			report.put("input_report_sha256", sha256(bytes));
			report.put("input_directory", input.toString());
			report.put("scope", "Fresh FULL decoration replay at preserved habitat centers. Unchanged terrain is verified against the input artifact; source grids, island sizes, ocean crossings and boundary discovery are not repeated.");
			fullReplay = true;
			Sampler sampler = new Sampler(level, generator, level.getChunkSource().randomState());
			for (Map.Entry<String, List<Integer>> entry : centers.entrySet()) {
				List<Integer> point = entry.getValue();
				Column actual = sampler.column(point.get(0), point.get(2));
				// Saved centers hold the raw heightmap value (top block plus one), which is the
				// same quantity as Column.surface.
				if (actual.surface != point.get(1))
					throw new IllegalStateException("Replay native height changed: " + entry.getKey());
				current.put(entry.getKey(), actual);
				currentSelection.put(entry.getKey(), Map.of("strategy", "preserved_native_FULL_center"));
			}
			translationCheck();
			write();
			// With fullReplay set, fullRegions visits only the preserved center keys and also
			// scans decoration blocks.
			fullRegions();
			report.put("status", "complete");
			report.put("completed_expected_regions", ((List<?>) report.get("full_regions")).size() == centers.size());
			report.put("passed_recorded_contracts", findings.isEmpty());
			write();
			return report;
		}

		/**
		 * Full audit sequence: compare possible biome ids and the runtime tag with the catalog,
		 * check translations, sample each seed with a write after each, derive missing-biome
		 * findings, check habitat occupancy, run regional acceptance, then load FULL regions
		 * unless pilot-only.
		 */
		Map<String, Object> execute() throws IOException {
			Set<String> possible = new TreeSet<>();
			// Possible biomes come from the generator's biome source and must equal the catalog
			// key set exactly.
			generator.getBiomeSource().possibleBiomes().forEach(holder -> possible.add(holder.unwrapKey().orElseThrow().identifier().toString()));
			report.put("source_possible_biomes", possible);
			if (!possible.equals(catalog().keySet()))
				findings.add("Source possible IDs differ from authored catalog");
			Set<String> tagged = new TreeSet<>();
			// Lists the registry biomes carrying the bleachcraft:soul_society tag, so tag
			// membership is checked against the catalog too.
			TagKey<Biome> soulTag = TagKey.create(Registries.BIOME, Identifier.fromNamespaceAndPath("bleachcraft", "soul_society"));
			level.registryAccess().lookupOrThrow(Registries.BIOME).listElements().filter(holder -> holder.is(soulTag))
					.forEach(holder -> tagged.add(holder.unwrapKey().orElseThrow().identifier().toString()));
			report.put("runtime_soul_society_tag", tagged);
			if (!tagged.equals(catalog().keySet()))
				findings.add("Resolved Soul Society tag differs from authored catalog");
			translationCheck();
			write();
			for (long seed : SEEDS) {
				// Time is checked before each seed, and the report is rewritten after it, so
				// partially sampled seeds persist.
				checkTime();
				sampleSeed(seed);
				write();
			}
			report.put("source_observed_five_seeds", sourceUnion);
			report.put("native_surface_observed_five_seeds", surfaceUnion);
			report.put("occupied_native_water_biomes", occupiedWaterUnion);
			report.put("occupied_native_cave_biomes", occupiedCaveUnion);
			// A catalog id absent from every plane of every seed's source grid becomes a finding.
			Set<String> missing = difference(catalog().keySet(), sourceUnion);
			report.put("missing_source_biomes", missing);
			if (!missing.isEmpty())
				findings.add("Catalog IDs absent from bounded five-seed source sampling: " + missing);
			Set<String> missingAdded = difference(ADDED, surfaceUnion);
			report.put("added_biomes_missing_native_surface", missingAdded);
			if (!missingAdded.isEmpty())
				findings.add("New biomes lack verified native surface occurrence: " + missingAdded);
			Set<String> missingFocus = difference(FOCUS, surfaceUnion);
			report.put("overhauled_biomes_missing_native_surface", missingFocus);
			if (!missingFocus.isEmpty())
				findings.add("Overhauled biomes lack verified native surface occurrence: " + missingFocus);
			// Each catalog id needs evidence in its own habitat: cave ids need an occupied cave
			// sample, marine and trench ids need occupied open water, and all others need a native
			// surface column. families() reads the same resource, so each catalog id has a family.
			for (String id : catalog().keySet()) {
				String habitat = family.get(id);
				boolean present = habitat.equals("cave") ? occupiedCaveUnion.contains(id)
						: habitat.equals("marine") || habitat.equals("trench") ? occupiedWaterUnion.contains(id) : surfaceUnion.contains(id);
				if (!present)
					findings.add("Catalog identity lacks occupied native " + habitat + " habitat: " + id);
			}
			regionalAcceptance();
			// The pilot-only property skips chunk loading and marks the report
			// native_pilot_complete instead of complete.
			if (!Boolean.getBoolean("bleachcraft.biomeExpansionPilotOnly")) {
				fullRegions();
			} else {
				report.put("full_regions_deferred", true);
			}
			report.put("status", Boolean.getBoolean("bleachcraft.biomeExpansionPilotOnly") ? "native_pilot_complete" : "complete");
			report.put("passed_recorded_contracts", findings.isEmpty());
			write();
			return report;
		}

		/**
		 * Aggregates regional evidence across all seed reports, so it must run after every
		 * sampleSeed. It reads each seed's native_surface_metrics, pasture_golden_edge and islands
		 * entries. Boolean flags become true when any seed shows the feature, and failures become
		 * findings.
		 */
		void regionalAcceptance() {
			boolean cliffs = false, plateaus = false, floodWater = false, floodBanks = false, marshWater = false,
					marshBanks = false, edge = false;
			Set<String> islandBands = new TreeSet<>();
			int completeIslands = 0;
			int truncatedIslands = 0;
			int outsideBands = 0;
			List<Integer> jadeSummits = new ArrayList<>();
			List<Integer> sokyokuPlateaus = new ArrayList<>();
			Map<String, Map<String, Integer>> islandTypeCounts = new TreeMap<>();
			int small = 0, medium = 0;
			for (Map<String, Object> seed : seedReports) {
				Map<String, Object> metrics = (Map<String, Object>) seed.get("native_surface_metrics");
				// ids returns namespaced keys, matching how metrics are keyed.
				for (String id : ids("jade_cliffs sokyoku_highlands")) {
					Map<String, Object> values = (Map<String, Object>) metrics.get(id);
					if (values == null)
						continue;
					if (id.endsWith("jade_cliffs")) {
						jadeSummits.addAll((List<Integer>) values.get("local_maximum_heights"));
						cliffs |= ((Integer) values.get("samples_with_rise_at_least24_over16")) > 0;
						// A Jade top block above 304 in any seed's samples is recorded as a
						// finding for that seed.
						if (((Integer) values.get("max")) > 304)
							findings.add("Jade terrain exceeds local upper fade at seed" + seed.get("seed"));
					} else {
						plateaus |= ((Integer) values.get("upland_plateau_samples160_to220")) > 0;
						sokyokuPlateaus.addAll((List<Integer>) values.get("plateau_heights"));
					}
				}
				Map<String, Object> flood = (Map<String, Object>) metrics.get("bleachcraft:floodplains");
				Map<String, Object> marsh = (Map<String, Object>) metrics.get("bleachcraft:marshland");
				if (flood != null) {
					floodWater |= ((Integer) flood.get("shallow_channel_samples")) > 0;
					floodBanks |= ((Integer) flood.get("channel_samples_with_nearby_bank")) > 0;
				}
				if (marsh != null) {
					marshWater |= ((Integer) marsh.get("shallow_channel_samples")) > 0;
					marshBanks |= ((Integer) marsh.get("channel_samples_with_nearby_bank")) > 0;
				}
				edge |= Boolean.TRUE.equals(((Map<String, Object>) seed.get("pasture_golden_edge")).get("found"));
				for (Map<String, Object> island : (List<Map<String, Object>>) seed.get("islands")) {
					// Incomplete components are counted per island type under "truncated" rather
					// than their size band.
					String category = (boolean) island.get("component_complete") ? (String) island.get("size_band") : "truncated";
					for (String type : (Set<String>) island.get("island_biomes_on_component"))
						islandTypeCounts.computeIfAbsent(type, ignored -> new TreeMap<>()).merge(category, 1, Integer::sum);
					if (!((boolean) island.get("component_complete"))) {
						truncatedIslands++;
						continue;
					}
					completeIslands++;
					String band = (String) island.get("size_band");
					islandBands.add(band);
					if (band.equals("small"))
						small++;
					if (band.equals("medium"))
						medium++;
					if (band.equals("outside_target_bands"))
						outsideBands++;
				}
			}
			if (!cliffs)
				findings.add("No verified Jade face rises24 blocks over16 horizontal blocks");
			if (jadeSummits.isEmpty()) {
				findings.add("No actual Jade local maximum was found; arbitrary biome heights cannot establish summit targets");
			} else {
				// stats takes the element at size/2 as the median, e.g. [180, 200, 220, 300] gives
				// 220.
				int median = (int) stats(jadeSummits).get("median");
				if (median < 180 || median > 270)
					findings.add("Measured Jade summit median is outside180..270: " + median);
				// The occasional-peak target is any local maximum with its top block in 280..294.
				if (jadeSummits.stream().noneMatch(y -> y >= 280 && y <= 294))
					findings.add("Bounded Jade local maxima did not establish an occasional summit near290");
			}
			if (!plateaus)
				findings.add("No verified Sokyoku plateau at160..220 has all eight neighbors within4 blocks over16");
			if (!sokyokuPlateaus.isEmpty()) {
				int median = (int) stats(sokyokuPlateaus).get("median");
				if (median < 160 || median > 220)
					findings.add("Measured Sokyoku plateau median is outside160..220: " + median);
			}
			if (!floodWater || !floodBanks)
				findings.add("Floodplains lack a shallow channel floor60..62 beside dry banks64..70");
			if (!marshWater || !marshBanks)
				findings.add("Marshland lacks a shallow basin floor58..62 beside dry banks64..70");
			if (!edge)
				findings.add("No verified native pasture/Golden Forest edge was found");
			// Both small and medium bands must appear among complete components across all seeds.
			if (!islandBands.containsAll(Set.of("small", "medium")))
				findings.add("Complete island components do not establish both requested size bands");
			for (String id : ISLANDS)
				if (!islandTypeCounts.containsKey(id))
					findings.add("No measured dry island component represents " + id);
			if (truncatedIslands > 0)
				findings.add("Island component measurements truncated: " + truncatedIslands + "; full size coverage remains incomplete");
			if (outsideBands > 0)
				findings.add("Complete sampled island components outside requested size bands: " + outsideBands);
			// Equal counts also fail, e.g. zero small and zero medium components produce this
			// finding.
			if (small <= medium)
				findings.add("Stratified island samples do not show more small than medium components; inspect distribution before acceptance");
			report.put("jade_actual_summit_heights", stats(jadeSummits));
			report.put("sokyoku_actual_plateau_heights", stats(sokyokuPlateaus));
			report.put("island_component_counts_by_type", islandTypeCounts);
			report.put("island_frequency_evidence", Map.of("small_components", small, "medium_components", medium,
					"small_more_than_medium_in_sample", small > medium, "area_wide_frequency_verified", false,
					"sampling", "At most two source-stratified candidates per identity per seed, deduplicated by native dry-land component; not an unbiased island census"));
			report.put("regional_acceptance", Map.of("jade_cliff_face", cliffs, "sokyoku_plateau", plateaus,
					"floodplain_water_and_bank", floodWater && floodBanks, "marsh_water_and_bank", marshWater && marshBanks,
					"pasture_golden_edge", edge, "complete_islands", completeIslands, "truncated_islands", truncatedIslands,
					"complete_islands_outside_size_bands", outsideBands, "observed_island_size_bands", islandBands));
		}

		/**
		 * Checks language entries in two ways. Each catalog display name must equal the en_us
		 * value at biome.<namespace>.<path>, e.g. "bleachcraft:pasture" looks up
		 * "biome.bleachcraft.pasture". Then every registered bleachcraft BlockItem's actual
		 * description id must resolve to readable text.
		 */
		void translationCheck() {
			JsonObject language = JsonParser.parseString(resource("assets/bleachcraft/lang/en_us.json")).getAsJsonObject();
			List<Map<String, Object>> entries = new ArrayList<>();
			catalog().forEach((biomeId, display) -> {
				String descriptionKey = "biome." + biomeId.replace(':', '.');
				// A missing key gives null, which never equals a display name, so absence and
				// stale text both produce a finding.
				String value = language.has(descriptionKey) ? language.get(descriptionKey).getAsString() : null;
				if (!display.equals(value))
					findings.add("Biome display name is absent/stale: " + biomeId);
			});
			for (Item item : BuiltInRegistries.ITEM) {
				Identifier id = BuiltInRegistries.ITEM.getKey(item);
				if (!id.getNamespace().equals("bleachcraft") || !(item instanceof BlockItem))
					continue;
				String key = item.getDescriptionId();
				String text = language.has(key) ? language.get(key).getAsString() : null;
				entries.add(Map.of("item", id.toString(), "actual_description_id", key,
						"translation", text == null ? "" : text, "readable", readable(text)));
				if (!readable(text))
					findings.add("Registered block item has an untranslated name: " + id + " -> " + key);
			}
			report.put("registered_block_item_names", entries);
		}

		/**
		 * Samples one seed end to end. It builds the source grid and CSV, fills biome reservoirs,
		 * measures native columns for the reservoir points and dense grids around four regional
		 * biomes, scans occupied habitats, computes per-biome metrics and picks representatives.
		 * It then writes the column CSV, measures islands and searches for the pasture/golden
		 * edge.
		 */
		void sampleSeed(long seed) throws IOException {
			RandomState random = RandomState.create(generator.generatorSettings().value(),
					level.registryAccess().lookupOrThrow(Registries.NOISE), seed);
			Sampler sampler = new Sampler(level, generator, random);
			Map<String, List<Point>> pools = new TreeMap<>();
			Map<String, Integer> seen = new TreeMap<>();
			// Seeded from the sampled seed XORed with a fixed constant, so reservoir choices
			// repeat for the same seed.
			Random selection = new Random(seed ^ 0x534f554c42494f4dL);
			try (BufferedWriter csv = Files.newBufferedWriter(directory.resolve("expansion_source_seed_" + seed + ".csv"))) {
				csv.write("x,z");
				for (int y : PLANES)
					csv.write(",biome_y_" + y);
				csv.write("\n");
				// Rows advance in z with a time check per row, so a long grid can abort mid-seed.
				for (int z = -RADIUS; z < RADIUS; z += STEP) {
					checkTime();
					for (int x = -RADIUS; x < RADIUS; x += STEP) {
						csv.write(x + "," + z);
						// Deduplicates biomes across the seven planes, so a grid point counts once
						// per biome.
						Set<String> local = new HashSet<>();
						for (int y : PLANES) {
							String id = sampler.biome(x, y, z);
							csv.write("," + id);
							local.add(id);
						}
						csv.write("\n");
						for (String id : local) {
							sourceUnion.add(id);
							// count is how many grid points have shown this biome so far,
							// including this one.
							int count = seen.merge(id, 1, Integer::sum);
							List<Point> pool = pools.computeIfAbsent(id, ignored -> new ArrayList<>());
							Point point = new Point(x, z);
							// Reservoir sampling keeps a uniform bounded set of candidates per biome
							if (pool.size() < RESERVOIR) {
								pool.add(point);
							} else {
								// Once the pool is full, point number count replaces a random slot
								// with probability 24/count; at count 48 that is a one-in-two
								// chance.
								int index = selection.nextInt(count);
								if (index < RESERVOIR)
									pool.set(index, point);
							}
						}
					}
					// Logs at z = -32768, -16384, 0 and 16384, four progress lines per seed.
					if ((z + RADIUS) % 16384 == 0)
						BleachcraftMod.LOGGER.info("[Biome expansion] Seed{} source row z={}", seed, z);
				}
			}
			// Columns are grouped by the surface biome measured at their own top block, not by the
			// biome that nominated the point, so a candidate can land in another biome's list.
			Map<String, List<Column>> byBiome = new TreeMap<>();
			// Shared across reservoirs and dense grids, so each x,z is measured only once per
			// seed.
			Set<Long> inspected = new HashSet<>();
			for (List<Point> pool : pools.values())
				for (Point point : pool) {
					if (!inspected.add(pack(point.x, point.z)))
						continue;
					addColumn(byBiome, sampler.column(point.x, point.z));
				}
			// Around the origin-nearest column of each regional biome, a 9 × 9 grid at 16-block
			// spacing spans ±64 blocks. This gives cliff, plateau and wetland metrics dense local
			// neighborhoods.
			for (String id : ids("jade_cliffs sokyoku_highlands floodplains marshland")) {
				Column center = nearest(byBiome.getOrDefault(id, List.of()));
				if (center == null)
					continue;
				for (int dz = -64; dz <= 64; dz += 16)
					for (int dx = -64; dx <= 64; dx += 16)
						if (inspected.add(pack(center.x + dx, center.z + dz)))
							addColumn(byBiome, sampler.column(center.x + dx, center.z + dz));
			}
			Map<String, Object> metrics = new TreeMap<>();
			Map<String, Long> occupied = new TreeMap<>();
			List<Map<String, Object>> occupiedExamples = new ArrayList<>();
			// Marine and trench columns are checked for open water from the native column. Cave
			// biomes are checked from their source-nominated points, because their labels do not
			// appear at the surface.
			for (List<Column> columns : byBiome.values())
				for (Column column : columns)
					if (column.water && Set.of("marine", "trench").contains(family.get(column.biome)))
						occupiedColumn(sampler, column, false, occupied, occupiedExamples);
			for (Map.Entry<String, List<Point>> entry : pools.entrySet())
				if ("cave".equals(family.get(entry.getKey())))
					for (Point point : entry.getValue())
						occupiedColumn(sampler, sampler.column(point.x, point.z), true, occupied, occupiedExamples);
			for (Map.Entry<String, List<Column>> entry : byBiome.entrySet()) {
				List<Column> columns = entry.getValue();
				surfaceUnion.add(entry.getKey());
				// Heights here are top block Y values (surface minus one).
				List<Integer> heights = columns.stream().map(column -> column.surface - 1).toList();
				Map<String, Object> values = new LinkedHashMap<>(stats(heights));
				Column pairedCenter = null;
				Map<String, Object> pairSelection = null;
				if (entry.getKey().equals("bleachcraft:jade_cliffs") || entry.getKey().equals("bleachcraft:sokyoku_highlands")) {
					int cliffs = 0;
					int levelTops = 0;
					int uplandPlateaus = 0;
					double maxGrade = 0;
					List<Integer> maxima = new ArrayList<>();
					List<Integer> plateauHeights = new ArrayList<>();
					for (Column c : columns) {
						// neighborHeights order puts the cardinal neighbors at indices 1, 3, 4 and
						// 6 (north, west, east, south), which feed cardinalRise.
						int[] neighbors = neighborHeights(sampler, c, 16);
						// maxRise uses absolute differences, so a 24-block drop counts as a cliff
						// just like a rise.
						int rise = maxRise(c.surface - 1, neighbors);
						int cardinalRise = maxRise(c.surface - 1, new int[] {
								neighbors[1], neighbors[3], neighbors[4], neighbors[6]});
						if (cardinalRise >= 24)
							cliffs++;
						// A level top means all eight neighbors lie within 4 blocks. Its height
						// joins the plateau list whatever its elevation, while the upland count
						// also needs 160..220.
						if (rise <= 4) {
							levelTops++;
							plateauHeights.add(c.surface - 1);
						}
						if (rise <= 4 && c.surface - 1 >= 160 && c.surface - 1 <= 220)
							uplandPlateaus++;
						if (localMaximum(c.surface - 1, neighbors))
							maxima.add(c.surface - 1);
						// Grade is cardinal rise over the 16-block spacing, e.g. a 24-block rise
						// gives 1.5.
						maxGrade = Math.max(maxGrade, cardinalRise / 16D);
					}
					values.put("samples_with_rise_at_least24_over16", cliffs);
					values.put("samples_with_rise_at_most4_over16", levelTops);
					values.put("maximum_16_block_grade", maxGrade);
					values.put("local_maximum_heights", maxima);
					values.put("local_maximum_height_statistics", stats(maxima));
					values.put("plateau_heights", plateauHeights);
					values.put("plateau_height_statistics", stats(plateauHeights));
					values.put("upland_plateau_samples160_to220", uplandPlateaus);
					int low = entry.getKey().endsWith("jade_cliffs") ? 180 : 160;
					int high = entry.getKey().endsWith("jade_cliffs") ? 270 : 220;
					values.put("target_height_band", List.of(low, high));
					values.put("in_target_height_band", heights.stream().filter(height -> height >= low && height <= high).count());
					values.put("above290", heights.stream().filter(height -> height > 290).count());
				}
				if (entry.getKey().equals("bleachcraft:floodplains") || entry.getKey().equals("bleachcraft:marshland")) {
					int shallow = 0;
					int nearbyBanks = 0;
					List<Map<String, Object>> relationships = new ArrayList<>();
					for (Column c : columns) {
						// Uses the water top block and the solid floor block below the water.
						if (shallowWetland(entry.getKey(), c.surface - 1, c.floor - 1, c.water)) {
							shallow++;
							Column bank = nearbyBank(sampler, c);
							if (bank != null) {
								nearbyBanks++;
								if (relationships.size() < 12)
									relationships.add(Map.of(
											"channel", List.of(c.x, c.surface - 1, c.z),
											"floor_y", c.floor - 1,
											"water_depth", c.surface - c.floor,
											"bank", List.of(bank.x, bank.surface - 1, bank.z)));
								// floorDiv keeps the midpoint on the block grid for negative sums,
								// e.g. channel x=100 and bank x=132 give 116.
								Column midpoint = sampler.column(Math.floorDiv(c.x + bank.x, 2), Math.floorDiv(c.z + bank.z, 2));
								// A representative must have the wetland's own biome and a
								// 48-block 3 × 3 cell region around it that holds both channel and
								// bank. Among such candidates the one nearest the origin wins.
								for (Column candidate : List.of(midpoint, c, bank))
									if (candidate.biome.equals(entry.getKey()) && regionContainsPair(candidate.x, candidate.z, c.x, c.z, bank.x, bank.z)
											&& (pairedCenter == null || distanceSquared(candidate) < distanceSquared(pairedCenter))) {
										pairedCenter = candidate;
										pairSelection = Map.of(
												"strategy", "verified_shallow_channel_and_bank_in_same_3x3_region",
												"channel", List.of(c.x, c.surface - 1, c.z),
												"bank", List.of(bank.x, bank.surface - 1, bank.z),
												"channel_floor_y", c.floor - 1, "water_depth", c.surface - c.floor);
									}
							}
						}
					}
					values.put("shallow_channel_samples", shallow);
					values.put("channel_samples_with_nearby_bank", nearbyBanks);
					values.put("channel_bank_examples", relationships);
					values.put("water_columns", columns.stream().filter(Column::water).count());
					values.put("water_top_y", stats(columns.stream().filter(Column::water).map(column -> column.surface - 1).toList()));
					values.put("submerged_floor_y", stats(columns.stream().filter(Column::water).map(column -> column.floor - 1).toList()));
					values.put("dry_bank_y", stats(columns.stream().filter(column -> !column.water).map(column -> column.surface - 1).toList()));
					values.put("dry_banks64_to70", columns.stream().filter(column -> !column.water && column.surface - 1 >= 64 && column.surface - 1 <= 70).count());
					values.put("water_tops60_to62", columns.stream().filter(column -> column.water && column.surface - 1 >= 60 && column.surface - 1 <= 62).count());
				}
				metrics.put(entry.getKey(), values);
				// Without a verified channel/bank pair, the column nearest the origin represents
				// the biome.
				Column center = pairedCenter != null ? pairedCenter : nearest(columns);
				Map<String, Object> regionSelection = pairSelection != null
						? pairSelection : Map.of("strategy", "nearest_native_biome_column", "paired_wetland_fallback",
						entry.getKey().equals("bleachcraft:marshland") || entry.getKey().equals("bleachcraft:floodplains"));
				values.put("full_region_representative", List.of(center.x, center.surface - 1, center.z));
				values.put("full_region_selection", regionSelection);
				// Representatives are recorded only when this seed equals the real level seed. If
				// the level seed is not in SEEDS, current stays empty and every FULL region
				// becomes a missing-representative finding.
				if (seed == level.getSeed()) {
					current.put(entry.getKey(), center);
					currentSelection.put(entry.getKey(), regionSelection);
				}
			}
			Map<String, Object> seedReport = new LinkedHashMap<>();
			seedReport.put("seed", seed);
			seedReport.put("source_counts", seen);
			seedReport.put("native_surface_metrics", metrics);
			seedReport.put("occupied_habitat_samples", occupied);
			seedReport.put("occupied_habitat_examples", occupiedExamples);
			seedReport.put("native_column_count", inspected.size());
			seedReport.put("native_height_queries", sampler.heightQueries);
			seedReport.put("status", "native_heights_complete");
			seedReports.add(seedReport);
			// This column CSV is the input the refinement mode reads, so its header must stay
			// identical to the one summitStarts expects.
			try (BufferedWriter csv = Files.newBufferedWriter(directory.resolve("expansion_columns_seed_" + seed + ".csv"))) {
				csv.write("x,z,surface_block_y,floor_block_y,water,surface_biome,floor_biome\n");
				for (List<Column> columns : byBiome.values())
					for (Column c : columns)
						csv.write(c.x + "," + c.z + "," + (c.surface - 1) + "," + (c.floor - 1) + ","
								+ c.water + "," + c.biome + "," + c.floorBiome + "\n");
			}
			// Saves the height metrics before the slower island and edge searches.
			write();
			BleachcraftMod.LOGGER.info("[Biome expansion] Seed{} native height metrics ready; measuring islands and ecotone", seed);
			seedReport.put("islands", measureIslands(sampler, byBiome));
			Map<String, Object> boundary = pastureEdge(sampler, byBiome);
			seedReport.put("pasture_golden_edge", boundary);
			if (seed == level.getSeed())
				currentEdge = boundary;
			seedReport.put("native_height_queries_total", sampler.heightQueries);
			seedReport.put("status", "complete");
			BleachcraftMod.LOGGER.info("[Biome expansion] Seed{} completed {} native columns; {} source identities", seed,
					inspected.size(), seen.size());
		}

		/**
		 * Walks the generator's base column for this x,z every 4 blocks, from 16 above the world
		 * bottom up to below the top block. Marine samples need marine or trench biome water at or
		 * above the floor. Cave samples need a cave biome more than 8 blocks under the floor, with
		 * air or water at that Y and the one above.
		 */
		void occupiedColumn(Sampler sampler, Column c, boolean caveOnly, Map<String, Long> counts,
				List<Map<String, Object>> examples) {
			NoiseColumn blocks = generator.getBaseColumn(c.x, c.z, level, sampler.random);
			for (int y = level.getMinY() + 16; y < c.surface - 1; y += 4) {
				String id = sampler.biome(c.x, y, c.z);
				String type = family.get(id);
				BlockState state = blocks.getBlock(y);
				boolean marine = !caveOnly && ("marine".equals(type) || "trench".equals(type))
						&& y >= c.floor && state.getFluidState().is(FluidTags.WATER);
				boolean cave = "cave".equals(type) && y < c.floor - 8
						&& (state.isAir() || state.getFluidState().is(FluidTags.WATER))
						&& (blocks.getBlock(y + 1).isAir() || blocks.getBlock(y + 1).getFluidState().is(FluidTags.WATER));
				if (marine || cave) {
					counts.merge(id, 1L, Long::sum);
					if (marine)
						occupiedWaterUnion.add(id);
					if (cave)
						occupiedCaveUnion.add(id);
					// Keeps one example per biome, at most 48 in all.
					if (examples.size() < 48 && examples.stream().noneMatch(row -> row.get("biome").equals(id)))
						examples.add(Map.of("biome", id, "position", List.of(c.x, y, c.z),
								"habitat", marine ? "open_water" : "underground_opening",
								"material", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString()));
				}
			}
		}

		/**
		 * Searches 8, 16, 32 and then 64 blocks out in the four cardinal directions and returns
		 * the first dry column of the channel's biome whose top block lies in 64..70. The cached
		 * surface height filters candidates before a full column is measured.
		 */
		Column nearbyBank(Sampler sampler, Column channel) {
			for (int distance : new int[] {8, 16, 32, 64})
				for (int[] direction : CARDINALS) {
					int x = channel.x + direction[0] * distance;
					int z = channel.z + direction[1] * distance;
					int y = sampler.surface(x, z) - 1;
					if (y >= 64 && y <= 70) {
						Column candidate = sampler.column(x, z);
						if (!candidate.water && candidate.biome.equals(channel.biome))
							return candidate;
					}
				}
			return null;
		}

		/**
		 * Takes up to two dry columns per island biome with surface above 63 as starts, ordered by
		 * distance from the origin. Each start is snapped to a 16-block cell and flood-filled over
		 * cells above sea level. Each component is measured once, because cells claimed by earlier
		 * fills are skipped.
		 */
		List<Map<String, Object>> measureIslands(Sampler sampler, Map<String, List<Column>> byBiome) {
			List<Column> starts = new ArrayList<>();
			for (String id : new TreeSet<>(ISLANDS))
				byBiome.getOrDefault(id, List.of()).stream().filter(c -> !c.water && c.surface > 63).limit(2).forEach(starts::add);
			starts.sort(Comparator.comparingLong(c -> (long) c.x * c.x + (long) c.z * c.z));
			List<Map<String, Object>> results = new ArrayList<>();
			Set<Long> visited = new HashSet<>();
			for (Column start : starts) {
				checkTime();
				int sx = Math.floorDiv(start.x, 16) * 16;
				int sz = Math.floorDiv(start.z, 16) * 16;
				// visited holds land cells from every earlier fill, so a start inside a measured
				// island is skipped.
				if (visited.contains(pack(sx, sz)))
					continue;
				ArrayDeque<Point> queue = new ArrayDeque<>();
				Set<Long> examined = new HashSet<>();
				Set<String> componentBiomes = new TreeSet<>();
				IslandFieldStats fieldStats = new IslandFieldStats();
				List<Point> land = new ArrayList<>();
				queue.add(new Point(sx, sz));
				boolean truncated = false;
				int minX = sx, maxX = sx, minZ = sz, maxZ = sz;
				// Flood fill over dry land cells at 16-block spacing
				while (!queue.isEmpty()) {
					Point p = queue.removeFirst();
					if (!examined.add(pack(p.x, p.z)))
						continue;
					// A fill stops, marked truncated, once it strays 2048 blocks from its start,
					// examines more than 8192 cells or collects more than 4096 land cells. Its
					// partial measurements are still reported.
					if (Math.abs(p.x - sx) > 2048 || Math.abs(p.z - sz) > 2048 || examined.size() > 8192 || land.size() > 4096) {
						truncated = true;
						break;
					}
					// Cells at or below sea level are not land and are not expanded, though they
					// still count toward the examined bound.
					if (sampler.surface(p.x, p.z) <= generator.getSeaLevel())
						continue;
					visited.add(pack(p.x, p.z));
					land.add(p);
					fieldStats.add(p.x, p.z, sampler.islandSmall.value(p.x, p.z), sampler.islandMedium.value(p.x, p.z),
							sampler.smallStrength, sampler.mediumStrength);
					String actualBiome = sampler.biome(p.x, sampler.surface(p.x, p.z) - 1, p.z);
					if (ISLANDS.contains(actualBiome))
						componentBiomes.add(actualBiome);
					minX = Math.min(minX, p.x);
					maxX = Math.max(maxX, p.x);
					minZ = Math.min(minZ, p.z);
					maxZ = Math.max(maxZ, p.z);
					for (int[] d : CARDINALS)
						queue.add(new Point(p.x + d[0] * 16, p.z + d[1] * 16));
					if (land.size() % 256 == 0)
						checkTime();
				}
				if (land.isEmpty())
					continue;
				// Each cell stands for 16 blocks, so 16 is added to the bounding span. One cell
				// gives 16, and cells from x=0 to x=64 give 80, which falls in the small band.
				int width = Math.max(maxX - minX + 16, maxZ - minZ + 16);
				// Rays at 8-block resolution through the snapped start give finer widths along
				// each axis.
				int refinedX = boundaryWidth(sampler, sx, sz, 1, 0);
				int refinedZ = boundaryWidth(sampler, sx, sz, 0, 1);
				Map<String, Object> row = new LinkedHashMap<>();
				row.put("biome", start.biome);
				row.put("x", sx);
				row.put("z", sz);
				row.put("native_land_cells", land.size());
				row.put("island_biomes_on_component", componentBiomes);
				// Each 16 × 16 cell counts as 256 blocks of sampled land area.
				row.put("sampled_land_area_blocks", land.size() * 256L);
				row.put("component_max_axis_width", width);
				row.put("center_eight_block_ray_width_x", refinedX);
				row.put("center_eight_block_ray_width_z", refinedZ);
				row.put("truncated", truncated);
				row.put("size_band", islandSize(width));
				row.put("component_complete", !truncated);
				row.put("land_queries", examined.size());
				row.put("component_width_resolution_blocks", 16);
				row.put("native_island_field_diagnostics", fieldStats.summary());
				row.put("size_band_verified", !truncated && !islandSize(width).equals("outside_target_bands"));
				results.add(row);
			}
			return results;
		}

		/**
		 * For each pasture column, probes 16..256 blocks out in the four cardinal directions,
		 * first testing the biome at the pasture's own height. A golden forest hit is confirmed
		 * with a native column, then the line is walked in 4-block steps to find a dry pasture
		 * column directly followed by a dry golden forest column. The first such pair is returned.
		 */
		Map<String, Object> pastureEdge(Sampler sampler, Map<String, List<Column>> byBiome) {
			for (Column pasture : byBiome.getOrDefault("bleachcraft:pasture", List.of()))
				for (int radius = 16; radius <= 256; radius += 16)
					for (int[] d : CARDINALS) {
						int x = pasture.x + d[0] * radius;
						int z = pasture.z + d[1] * radius;
						String atFixedHeight = sampler.biome(x, pasture.surface - 1, z);
						if (atFixedHeight.equals("bleachcraft:golden_forest")) {
							Column golden = sampler.column(x, z);
							if (golden.biome.equals("bleachcraft:golden_forest") && !pasture.water && !golden.water) {
								Column previous = pasture;
								for (int step = 4; step <= radius; step += 4) {
									Column next = sampler.column(pasture.x + d[0] * step, pasture.z + d[1] * step);
									if (previous.biome.equals("bleachcraft:pasture") && next.biome.equals("bleachcraft:golden_forest")
											&& !previous.water && !next.water)
										return Map.of("found", true,
												"pasture", List.of(previous.x, previous.surface, previous.z),
												"golden_forest", List.of(next.x, next.surface, next.z),
												"separation_blocks", 4);
									previous = next;
								}
							}
						}
					}
			return Map.of("found", false, "search", "cardinal neighbors16..256 blocks from verified pasture native candidates");
		}

		/**
		 * For each target, loads the 3 × 3 chunks around its representative. Per column it tallies
		 * the top biome, top material, height and water, plus wetland columns, and in replay also
		 * decoration blocks. Any region lacking its requested biome or shallow water beside banks
		 * becomes a finding.
		 */
		void fullRegions() throws IOException {
			List<Map<String, Object>> regions = new ArrayList<>();
			report.put("full_regions", regions);
			Set<Long> loaded = new HashSet<>();
			for (String requested : fullReplay ? new TreeSet<>(current.keySet()) : new TreeSet<>(FOCUS)) {
				checkTime();
				Column center = current.get(requested);
				if (center == null) {
					findings.add("No current-seed native representative for FULL region: " + requested);
					continue;
				}
				Map<String, Long> actual = new TreeMap<>();
				Map<String, Long> materials = new TreeMap<>();
				List<Integer> heights = new ArrayList<>();
				Map<String, Long> ecology = new TreeMap<>();
				long pumpkinColumns = 0;
				List<Column> wetlandColumns = new ArrayList<>();
				int chunks = 0;
				long openWater = 0;
				for (int dz = -1; dz <= 1; dz++)
					for (int dx = -1; dx <= 1; dx++) {
						// >> 4 floors to the chunk coordinate, including for negative x or z.
						int cx = (center.x >> 4) + dx;
						int cz = (center.z >> 4) + dz;
						LevelChunk chunk = level.getChunk(cx, cz);
						loaded.add(pack(cx, cz));
						chunks++;
						for (int z = cz * 16; z < cz * 16 + 16; z++)
							for (int x = cx * 16; x < cx * 16 + 16; x++) {
								// The heightmap gives the first free Y above the top non-leaf
								// motion-blocking block, so top - 1 is that block.
								int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
								BlockPos pos = new BlockPos(x, top - 1, z);
								String id = level.getBiome(pos).unwrapKey().orElseThrow().identifier().toString();
								actual.merge(id, 1L, Long::sum);
								heights.add(top - 1);
								BlockState state = chunk.getBlockState(pos);
								materials.merge(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), 1L, Long::sum);
								if (fullReplay) {
									boolean pumpkinColumn = false;
									BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();
									// The ecology scan runs from 64 below the center height to the
									// world's max Y. It counts each non-air block named pumpkin,
									// carved_pumpkin or jack_o_lantern, or tagged leaves, logs or
									// flowers.
									for (int y = Math.max(level.getMinY(), center.surface - 64); y <= level.getMaxY(); y++) {
										BlockState block = chunk.getBlockState(scan.set(x, y, z));
										if (block.isAir())
											continue;
										Identifier blockId = BuiltInRegistries.BLOCK.getKey(block.getBlock());
										boolean pumpkin = blockId.getPath().equals("pumpkin")
												|| blockId.getPath().equals("carved_pumpkin")
												|| blockId.getPath().equals("jack_o_lantern");
										if (pumpkin || block.is(BlockTags.LEAVES) || block.is(BlockTags.LOGS)
												|| block.is(BlockTags.FLOWERS))
											ecology.merge(blockId.toString(), 1L, Long::sum);
										pumpkinColumn |= pumpkin;
									}
									if (pumpkinColumn)
										pumpkinColumns++;
								}
								if (state.getFluidState().is(FluidTags.WATER))
									openWater++;
								if (requested.equals("bleachcraft:marshland") || requested.equals("bleachcraft:floodplains")) {
									boolean water = state.getFluidState().is(FluidTags.WATER);
									// From a water top, floor moves down while the block below is
									// water, by at most 16 blocks. It ends as the lowest water Y,
									// so floor - 1 is the solid floor, matching the native
									// convention.
									int floor = top;
									if (water)
										for (; floor > Math.max(level.getMinY(), top - 16)
												&& chunk.getBlockState(new BlockPos(x, floor - 1, z)).getFluidState().is(FluidTags.WATER); floor--) {
										}
									wetlandColumns.add(new Column(x, z, top, floor, water, id, id));
								}
							}
					}
				Map<String, Object> row = new LinkedHashMap<>();
				row.put("requested_biome", requested);
				row.put("center", List.of(center.x, center.surface, center.z));
				row.put("target_chunks", chunks);
				row.put("representative_selection", currentSelection.get(requested));
				row.put("actual_surface_biome_counts", actual);
				row.put("top_material_counts", materials);
				row.put("surface_height", stats(heights));
				row.put("water_surface_columns", openWater);
				regions.add(row);
				if (fullReplay) {
					row.put("ecology_blocks", ecology);
					row.put("pumpkin_occupied_columns", pumpkinColumns);
					row.put("ecology_scan_y_inclusive", List.of(Math.max(level.getMinY(), center.surface - 64), level.getMaxY()));
					row.put("ecology_scope", "All target-region columns, including mixed neighboring biomes; pumpkin blocks include authored giant pumpkins. Counts describe geometry, not feature-attempt success or visual acceptance.");
				}
				if (!actual.containsKey(requested))
					findings.add("FULL region lacks its requested actual surface biome: " + requested);
				if (!wetlandColumns.isEmpty()) {
					long shallow = wetlandColumns.stream().filter(c -> c.biome.equals(requested)
							&& shallowWetland(requested, c.surface - 1, c.floor - 1, c.water)).count();
					// A paired channel is a shallow column of the requested biome with a dry
					// same-biome column whose top block is 64..70, within 64 blocks by Chebyshev
					// distance, anywhere in the loaded region.
					long paired = wetlandColumns.stream().filter(c -> c.biome.equals(requested)
									&& shallowWetland(requested, c.surface - 1, c.floor - 1, c.water))
							.filter(c -> wetlandColumns.stream().anyMatch(b -> b.biome.equals(requested) && !b.water
									&& b.surface - 1 >= 64 && b.surface - 1 <= 70
									&& Math.max(Math.abs(b.x - c.x), Math.abs(b.z - c.z)) <= 64))
							.count();
					row.put("shallow_channel_columns", shallow);
					row.put("shallow_columns_with_nearby_bank", paired);
					row.put("water_depth", stats(wetlandColumns.stream().filter(c -> c.water).map(c -> c.surface - c.floor).toList()));
					if (shallow == 0 || paired == 0)
						findings.add("FULL wetland region lacks measured shallow water beside dry banks: " + requested);
				}
				write();
				BleachcraftMod.LOGGER.info("[Biome expansion] FULL{}:9 chunks; actual identities{}",
						requested, actual.keySet());
			}
			// Distinct chunks across all regions, so overlapping regions are counted once.
			report.put("unique_full_target_chunks", loaded.size());
			if (!fullReplay && !Boolean.TRUE.equals(currentEdge.get("found")))
				findings.add("Current seed lacks a verified Pasture/Golden Forest boundary for required scenery");
		}

		/**
		 * The 20-minute budget, in nanoseconds, applies from Run construction and is checked
		 * between stages and grid rows.
		 */
		void checkTime() {
			if (System.nanoTime() - started > 20L * 60L * 1_000_000_000L)
				throw new IllegalStateException("Biome expansion audit exceeded20-minute bound; partial evidence retained");
		}

		/**
		 * Writes the report under a mode-specific name. It then rebuilds scenery suggestions from
		 * the current representatives and the real-seed edge and rewrites them on every call.
		 */
		void write() throws IOException {
			report.put("elapsed_seconds", (System.nanoTime() - started) / 1_000_000_000D);
			Files.writeString(directory.resolve(fullReplay ? "biome-expansion-full-replay.json" : "biome-expansion.json"),
					JSON.toJson(report) + "\n", StandardCharsets.UTF_8);
			scenery.clear();
			// The sorted copy gives a stable scene order, since the set from ids() has no defined
			// order.
			for (String id : new TreeSet<>(FOCUS)) {
				Column c = current.get(id);
				if (c == null)
					continue;
				addScenePair(id.substring("bleachcraft:".length()), c.x, c.surface, c.z, id);
			}
			if (Boolean.TRUE.equals(currentEdge.get("found"))) {
				List<Integer> point = (List<Integer>) currentEdge.get("pasture");
				addScenePair("pasture_golden_boundary", point.get(0), point.get(1), point.get(2), "bleachcraft:pasture");
				List<Integer> golden = (List<Integer>) currentEdge.get("golden_forest");
				// Turn both boundary scenes to face the golden forest side
				for (int i = scenery.size() - 2; i < scenery.size(); i++) {
					Map<String, Object> scene = scenery.get(i);
					double dx = golden.get(0) + 0.5 - (Double) scene.get("x");
					double dz = golden.get(2) + 0.5 - (Double) scene.get("z");
					scene.put("yaw", Math.toDegrees(Math.atan2(-dx, dz)));
					scene.put("look_target", golden);
				}
			}
			Files.writeString(directory.resolve("expansion-scenery-sites.json"), JSON.toJson(Map.of(
					"schema", 2, "seed", level.getSeed(), "sites", scenery,
					"limitations", "Current-seed wide/ground suggestions use native surface elevations; ground headroom and framing need visual review. No entities or terrain fixtures are requested. Supply explicit isolated worldDirectory/outputDirectory and rename sites to scenes for the client runner.")) + "\n");
		}

		/**
		 * Adds a wide shot 24 blocks off on both axes and 32 above the surface value, plus a
		 * ground shot at the block center 2 above. Both are capped 4 below max Y and default to
		 * yaw 135.
		 */
		void addScenePair(String id, int x, int surface, int z, String biome) {
			for (boolean wide : new boolean[] {true, false}) {
				Map<String, Object> scene = new LinkedHashMap<>();
				scene.put("id", id + (wide ? "_wide" : "_ground"));
				scene.put("seed", level.getSeed());
				scene.put("dimension", level.dimension().identifier().toString());
				scene.put("expected_biome", biome);
				scene.put("x", x + (wide ? 24.5 : 0.5));
				scene.put("z", z + (wide ? 24.5 : 0.5));
				scene.put("y", Math.min(level.getMaxY() - 4, surface + (wide ? 32 : 2)));
				scene.put("yaw", 135);
				scene.put("pitch", wide ? 30 : 5);
				scene.put("settleTicks", 160);
				scene.put("native_surface_y", surface - 1);
				scene.put("sampling_stage", "native_coordinates_for_fresh_FULL_scenery");
				scenery.add(scene);
			}
		}
	}

	/**
	 * Unit steps +x, -x, +z, -z, used in this order by the bank, island and edge searches.
	 */
	private static final int[][] CARDINALS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

	/**
	 * Top block Y of the eight neighbors at span distance, dz-major. Index 0 is (-1,-1), 1 is
	 * (0,-1), 3 is (-1,0), 4 is (1,0), 6 is (0,1) and 7 is (1,1).
	 */
	private static int[] neighborHeights(Sampler sampler, Column center, int span) {
		int[] values = new int[8];
		int index = 0;
		for (int dz = -1; dz <= 1; dz++)
			for (int dx = -1; dx <= 1; dx++)
				if (dx != 0 || dz != 0)
					values[index++] = sampler.surface(center.x + dx * span, center.z + dz * span) - 1;
		return values;
	}

	private static long distanceSquared(Column c) {
		return (long) c.x * c.x + (long) c.z * c.z;
	}

	/**
	 * Builds a 48-block square of three 16-block cells per axis centered on the cell containing
	 * the center, and requires both points inside. For center x=20 the cell starts at 16, so the
	 * square covers x 0..47.
	 */
	static boolean regionContainsPair(int centerX, int centerZ, int ax, int az, int bx, int bz) {
		int minX = (Math.floorDiv(centerX, 16) - 1) * 16;
		int minZ = (Math.floorDiv(centerZ, 16) - 1) * 16;
		return ax >= minX && ax < minX + 48
				&& bx >= minX && bx < minX + 48
				&& az >= minZ && az < minZ + 48
				&& bz >= minZ && bz < minZ + 48;
	}

	/**
	 * Largest absolute height difference to any neighbor; an empty array gives 0.
	 */
	static int maxRise(int center, int[] neighbors) {
		int max = 0;
		for (int y : neighbors)
			max = Math.max(max, Math.abs(y - center));
		return max;
	}

	/**
	 * True only with exactly eight neighbors, none higher and at least one lower. A center of 200
	 * with all neighbors at 200 is a plateau, not a maximum.
	 */
	static boolean localMaximum(int center, int[] neighbors) {
		if (neighbors.length != 8)
			return false;
		boolean strict = false;
		for (int y : neighbors) {
			if (y > center)
				return false;
			strict |= y < center;
		}
		return strict;
	}

	/**
	 * Shallow water needs a top at 60..62, a floor at 60..62 (58..62 for marshland) and a depth of
	 * 1..4. Marshland water at 61 over a floor at 58 passes, while the same column labeled
	 * floodplains fails.
	 */
	static boolean shallowWetland(String biome, int waterY, int floorY, boolean water) {
		int minFloor = biome.equals("bleachcraft:marshland") ? 58 : 60;
		return water && waterY >= 60 && waterY <= 62 && floorY >= minFloor && floorY <= 62
				&& waterY - floorY >= 1 && waterY - floorY <= 4;
	}

	/**
	 * Starts at 8 for the center block and adds 8 for each consecutive 8-block step that stays
	 * above 63 in each direction, up to 2048. Land at ±8 and ±16 but not ±24 gives 8 + 16 + 16 =
	 * 40.
	 */
	private static int boundaryWidth(Sampler sampler, int x, int z, int dx, int dz) {
		int width = 8;
		for (int sign : new int[] {-1, 1})
			for (int distance = 8; distance <= 2048 && sampler.surface(x + dx * distance * sign, z + dz * distance * sign) > 63; distance += 8)
				width += 8;
		return width;
	}

	/**
	 * Small is 80..240 blocks and medium is 300..900. Widths in the 241..299 gap or beyond fall
	 * outside both bands.
	 */
	static String islandSize(int width) {
		return width >= 80 && width <= 240 ? "small" : width >= 300 && width <= 900 ? "medium" : "outside_target_bands";
	}

	private static void addColumn(Map<String, List<Column>> rows, Column column) {
		rows.computeIfAbsent(column.biome, ignored -> new ArrayList<>()).add(column);
	}

	/**
	 * Column closest to the origin; null for an empty list.
	 */
	private static Column nearest(List<Column> columns) {
		return columns.stream().min(Comparator.comparingLong(c -> (long) c.x * c.x + (long) c.z * c.z)).orElse(null);
	}

	/**
	 * Percentiles pick sorted indices directly. For 11 values, p10 is index 1, the median index 5
	 * and p90 index 9. An empty list reports only a zero sample count.
	 */
	private static Map<String, Object> stats(List<Integer> values) {
		if (values.isEmpty())
			return Map.of("samples", 0);
		List<Integer> sorted = new ArrayList<>(values);
		sorted.sort(Integer::compareTo);
		return Map.of("samples", sorted.size(), "min", sorted.getFirst(), "p10", sorted.get((sorted.size() - 1) / 10),
				"median", sorted.get(sorted.size() / 2), "p90", sorted.get((sorted.size() - 1) * 9 / 10),
				"max", sorted.getLast());
	}

	/**
	 * Prefixes each space-separated path with the namespace. Set.copyOf returns an unmodifiable
	 * set with no defined iteration order, so callers wrap it in a TreeSet when order matters.
	 */
	private static Set<String> ids(String paths) {
		Set<String> result = new LinkedHashSet<>();
		for (String path : paths.split(" "))
			result.add("bleachcraft:" + path);
		return Set.copyOf(result);
	}

	private static Set<String> difference(Set<String> expected, Set<String> actual) {
		Set<String> result = new TreeSet<>(expected);
		result.removeAll(actual);
		return result;
	}

	// Packs a column position into one long key: x in the high half, z in the low half
	private static long pack(int x, int z) {
		return ((long) x << 32) ^ (z & 0xffffffffL);
	}

	/**
	 * Reads a packaged resource through the class loader as UTF-8. A missing or unreadable
	 * resource becomes an IllegalStateException.
	 */
	private static String resource(String path) {
		try (InputStream stream = SoulSocietyBiomeExpansionAudit.class.getClassLoader().getResourceAsStream(path)) {
			if (stream == null)
				throw new IllegalStateException("Missing packaged audit input: " + path);
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException failure) {
			throw new IllegalStateException("Cannot read packaged audit input: " + path, failure);
		}
	}

	private record Point(int x, int z) {
	}

	/**
	 * surface and floor are the raw surface and ocean-floor heightmap values, one above the top
	 * block. water marks a column whose surface is exactly sea level with a floor below it. biome
	 * is taken at the top block and floorBiome at the floor height.
	 */
	private record Column(int x, int z, int surface, int floor, boolean water, String biome, String floorBiome) {
	}

	/**
	 * Unwraps any flat_cache layers, requires a spline and rebuilds it from its points. The
	 * identity coordinate evaluates it directly at the value passed to apply.
	 */
	static BoundedFloatFunction<Float> strengthCurve(String text) {
		JsonObject object = JsonParser.parseString(text).getAsJsonObject();
		while (object.get("type").getAsString().equals("minecraft:flat_cache"))
			object = object.getAsJsonObject("argument");
		if (!object.get("type").getAsString().equals("minecraft:spline"))
			throw new IllegalArgumentException("Island strength diagnostics require a scalar spline");
		CubicSpline.Builder<BoundedFloatFunction<Float>> builder = CubicSpline.builder(BoundedFloatFunction.IDENTITY);
		for (JsonElement entry : object.getAsJsonObject("spline").getAsJsonArray("points")) {
			JsonObject point = entry.getAsJsonObject();
			builder.addPoint(point.get("location").getAsFloat(), point.get("value").getAsFloat(),
					point.get("derivative").getAsFloat());
		}
		return CubicSpline.asSampler(builder.build());
	}

	/**
	 * Recomputes a shifted_noise field in x and z. The x shift samples the offset noise at (x/4,
	 * 0, z/4) and the z shift at (z/4, x/4, 0), each scaled by 4. Both are added to the scaled
	 * coordinates before sampling the main noise at y = 0.
	 */
	private record IslandNoise(NormalNoise noise, NormalNoise offset, double xzScale) {
		static IslandNoise load(RandomState random, String path) {
			JsonObject object = JsonParser.parseString(resource(path)).getAsJsonObject();
			while (object.get("type").getAsString().equals("minecraft:flat_cache"))
				object = object.getAsJsonObject("argument");
			// Only shift_x/shift_z shifts with zero y shift and zero y scale are accepted, because
			// value() drops y entirely.
			if (!object.get("type").getAsString().equals("minecraft:shifted_noise")
					|| !object.get("shift_x").getAsString().equals("minecraft:shift_x")
					|| !object.get("shift_z").getAsString().equals("minecraft:shift_z")
					|| object.get("shift_y").getAsDouble() != 0 || object.get("y_scale").getAsDouble() != 0)
				throw new IllegalArgumentException("Island field diagnostic does not support the packaged noise transform");
			return new IslandNoise(
					random.getOrCreateNoise(ResourceKey.create(Registries.NOISE, Identifier.parse(object.get("noise").getAsString()))),
					random.getOrCreateNoise(ResourceKey.create(Registries.NOISE, Identifier.parse("minecraft:offset"))),
					object.get("xz_scale").getAsDouble());
		}

		double value(int x, int z) {
			double shiftX = offset.getValue(x * 0.25D, 0, z * 0.25D) * 4D;
			double shiftZ = offset.getValue(z * 0.25D, x * 0.25D, 0) * 4D;
			return noise.getValue(x * xzScale + shiftX, 0, z * xzScale + shiftZ);
		}
	}

	/**
	 * Accumulates both island fields over a component's land cells: raw range, means, strongest
	 * cells and a per-cell dominance class from their spline strengths. summary divides by count
	 * and reads the strongest points, so it runs only after at least one add, which measureIslands
	 * ensures by skipping empty components.
	 */
	private static final class IslandFieldStats {
		int count;
		int smallDominant, mediumDominant, tied, bothActive, neitherActive;
		double minSmall = Double.POSITIVE_INFINITY, maxSmall = Double.NEGATIVE_INFINITY, sumSmall;
		double minMedium = Double.POSITIVE_INFINITY, maxMedium = Double.NEGATIVE_INFINITY, sumMedium;
		double sumSmallStrength, sumMediumStrength;
		Point strongestSmall, strongestMedium;

		void add(int x, int z, double small, double medium, BoundedFloatFunction<Float> smallCurve,
				BoundedFloatFunction<Float> mediumCurve) {
			count++;
			minSmall = Math.min(minSmall, small);
			minMedium = Math.min(minMedium, medium);
			if (small > maxSmall) {
				maxSmall = small;
				strongestSmall = new Point(x, z);
			}
			if (medium > maxMedium) {
				maxMedium = medium;
				strongestMedium = new Point(x, z);
			}
			sumSmall += small;
			sumMedium += medium;
			float smallWeight = smallCurve.apply((float) small);
			float mediumWeight = mediumCurve.apply((float) medium);
			sumSmallStrength += smallWeight;
			sumMediumStrength += mediumWeight;
			// Cells where neither strength is positive are only counted as neither. Otherwise the
			// larger strength dominates and equal positive strengths count as tied.
			if (smallWeight <= 0F && mediumWeight <= 0F)
				neitherActive++;
			else if (smallWeight > mediumWeight)
				smallDominant++;
			else if (mediumWeight > smallWeight)
				mediumDominant++;
			else
				tied++;
			if (smallWeight > 0F && mediumWeight > 0F)
				bothActive++;
		}

		Map<String, Object> summary() {
			return Map.of("sampled_native_land_cells", count,
					"small_field", Map.of("raw_min", minSmall, "raw_max", maxSmall, "raw_mean", sumSmall / count,
							"mean_strength", sumSmallStrength / count, "strongest_position", List.of(strongestSmall.x, strongestSmall.z)),
					"medium_field", Map.of("raw_min", minMedium, "raw_max", maxMedium, "raw_mean", sumMedium / count,
							"mean_strength", sumMediumStrength / count, "strongest_position", List.of(strongestMedium.x, strongestMedium.z)),
					"small_dominant_cells", smallDominant, "medium_dominant_cells", mediumDominant,
					"tied_positive_cells", tied, "both_fields_active_cells", bothActive,
					"neither_field_active_cells", neitherActive,
					"scope", "Exact initialized native shifted noises and packaged native scalar splines, before their common ocean/homeland gate. Mixed support and native-land contacts can join components; dominance is diagnostic, not exclusive terrain provenance.");
		}
	}

	/**
	 * Native terrain queries for one RandomState. Surface heights are cached per x,z, and
	 * heightQueries counts uncached surface calls plus one floor query per column.
	 */
	private static final class Sampler {
		final ServerLevel level;
		final NoiseBasedChunkGenerator generator;
		final RandomState random;
		final IslandNoise islandSmall, islandMedium;
		final BoundedFloatFunction<Float> smallStrength, mediumStrength;
		final Map<Long, Integer> surfaces = new HashMap<>();
		long heightQueries;

		Sampler(ServerLevel level, NoiseBasedChunkGenerator generator, RandomState random) {
			this.level = level;
			this.generator = generator;
			this.random = random;
			islandSmall = IslandNoise.load(random, "data/bleachcraft/worldgen/density_function/soul_society/island_small_field.json");
			islandMedium = IslandNoise.load(random, "data/bleachcraft/worldgen/density_function/soul_society/island_medium_field.json");
			smallStrength = strengthCurve(resource("data/bleachcraft/worldgen/density_function/soul_society/island_small_strength.json"));
			mediumStrength = strengthCurve(resource("data/bleachcraft/worldgen/density_function/soul_society/island_medium_strength.json"));
		}

		int surface(int x, int z) {
			return surfaces.computeIfAbsent(pack(x, z), ignored -> {
				heightQueries++;
				return generator.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, random);
			});
		}

		Column column(int x, int z) {
			int surface = surface(x, z);
			heightQueries++;
			int floor = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
			// Water is flagged only when the surface lands exactly at sea level with a lower
			// floor, so a dry column at sea level has equal values and is not water.
			return new Column(x, z, surface, floor, surface == generator.getSeaLevel() && floor < surface,
					biome(x, surface - 1, z), biome(x, floor, z));
		}

		String biome(int x, int y, int z) {
			// Biomes are looked up at quart resolution, with >> 2 flooring block coordinates,
			// including negatives, to 4-block cells.
			return generator.getBiomeSource().getNoiseBiome(x >> 2, y >> 2, z >> 2, random.sampler())
					.unwrapKey().orElseThrow().identifier().toString();
		}
	}
}
