/*
 * Checks that the Silbern dimension reproduces the Soul Society dimension's terrain while swapping
 * each source biome for its catalog counterpart, and writes the evidence as JSON and CSV files.
 * `run` builds a `Run`, which loads both levels and the catalog, then `execute` goes through the
 * stages in order: registry and settings contracts, five-seed climate and base-column sampling, a
 * fixed canyon probe, then FULL chunk generation at chosen sites. Every stage adds to one shared
 * `report` map and to the `failures` and `gaps` lists, and `write` rewrites `silbern.json` after
 * each stage. Sites for FULL come from an explicit manifest or from sampling the save's own seed.
 * Registry failures stop the run before any sampling begins.
 */
package net.mcreator.bleachcraft.worldgen.silbern;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.portal.ShadowsTravelAudit;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.fauna.AnimalHabitatRules;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Util;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.fml.ModList;

/**
 * Static-only holder for the audit. Its package-private parsing and comparison helpers can be
 * called without a server, while `run` needs loaded levels.
 */
public final class SilbernWorldgenAudit {
	/**
	 * Pretty-printing Gson instance used by `writeJson` for every JSON file the audit writes.
	 */
	private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Seeds for the source and base-column comparison. They are separate from the save's seed, so
	 * terrain is compared under seeds the world itself never uses.
	 */
	private static final long[] SEEDS = {0L, 1L, 42L, 12345L, -2026L};
	/**
	 * `canyonProbe` always uses this seed. `full` only adds its fixed canyon chunk when the save's
	 * own seed equals it.
	 */
	private static final long CANYON_SEED = -7706905016523464894L;
	/**
	 * Y levels sampled at every horizontal grid point. `sampleSeed` turns them into quart
	 * coordinates with `>> 2`.
	 */
	private static final int[] PLANES = {256, 192, 64, -32, -240, -310, -400};
	/**
	 * The grid runs from -32768 to 32768 in steps of 256, which gives 257 points per axis. With 7
	 * planes that is 257 × 257 × 7 = 462,343 climate samples per seed.
	 */
	private static final int RADIUS = 32768;
	private static final int STEP = 256;
	/**
	 * Most candidate sites kept per source biome. `sampleSeed` tries them in priority order until
	 * one proves occupied.
	 */
	private static final int POOL_SIZE = 8;
	/**
	 * Feature-sorter steps in which a moved or missing critical feature counts as a failure.
	 * Differences in other steps are only reported.
	 */
	private static final Set<Integer> TERRAIN_STEPS = Set.of(0, 1, 2, 3, 4, 5, 6, 7, 8);
	/**
	 * Block items whose English translations must be readable, or `translations` records a
	 * failure.
	 */
	private static final Set<String> OWNED_ITEMS = Set.of("bleachcraft:silver_leaves", "bleachcraft:white_blossom_leaves",
			"bleachcraft:red_maple_leaves", "bleachcraft:dusky_leaves", "bleachcraft:fir_leaves",
			"bleachcraft:pine_needles");

	private SilbernWorldgenAudit() {
	}

	/**
	 * One catalog row: `id` is the Silbern target biome and `sourceId` is the Soul Society biome
	 * it mirrors. `family` picks how occupancy is judged, and `weather` must come from a fixed
	 * set.
	 */
	record Counterpart(String id, String sourceId, String displayName, String family, String weather) {
	}

	/**
	 * A column position tagged with a source biome id. The tag can also be a label such as
	 * `homeland_probe` that has no catalog entry.
	 */
	record Site(String sourceId, int x, int y, int z) {
	}

	/**
	 * Parses a schema-2 catalog into a map keyed by source id that keeps file order. It throws on
	 * any bad row, on a duplicate source or target, or when the sources do not match
	 * `expectedSources` exactly.
	 */
	static Map<String, Counterpart> parseCatalog(String text, Set<String> expectedSources) {
		JsonObject catalog = JsonParser.parseString(text).getAsJsonObject();
		if (catalog.get("schema_version").getAsInt() != 2)
			throw new IllegalArgumentException("Unsupported Silbern catalog schema");
		var result = new LinkedHashMap<String, Counterpart>();
		var targets = new TreeSet<String>();
		for (var value : catalog.getAsJsonArray("biomes")) {
			var row = value.getAsJsonObject();
			var entry = new Counterpart(row.get("id").getAsString(), row.get("source_id").getAsString(),
					row.get("display_name").getAsString(), row.get("family").getAsString(),
					row.get("weather").getAsString());
			// `result.put` returns the previous value, so a repeated source id is non-null here.
			// `targets.add` returns false for a repeated target id. With both checks, two sources
			// cannot share one target.
			if (!entry.id().matches("bleachcraft:silbern/[a-z0-9_]+")
					|| !expectedSources.contains(entry.sourceId()) || !readable(entry.displayName())
					|| !Set.of("snow", "thaw", "dry", "liquid", "cave", "exposed_cold", "thawed_cold_wetlands",
							"altitude_transitions", "snowbound", "dry_polar_ice").contains(entry.weather())
					|| result.put(entry.sourceId(), entry) != null || !targets.add(entry.id()))
				throw new IllegalArgumentException("Invalid or duplicate Silbern counterpart: " + entry);
		}
		// Each row's source was already checked against `expectedSources`, and no source can
		// repeat. So equal key sets mean every expected source appears exactly once, which makes
		// the mapping one-to-one.
		if (!result.keySet().equals(expectedSources))
			throw new IllegalArgumentException("Silbern counterpart mapping is not a complete bijection");
		return Collections.unmodifiableMap(result);
	}

	/**
	 * `deepCopy` is needed so that removing `surface_rule` does not change the caller's objects.
	 * Those objects are still written to disk afterwards by `registry`.
	 */
	static boolean sameBaseSettings(JsonObject soul, JsonObject silbern) {
		soul = soul.deepCopy();
		silbern = silbern.deepCopy();
		soul.remove("surface_rule");
		silbern.remove("surface_rule");
		return soul.equals(silbern);
	}

	/**
	 * Copies the Soul Society table and rewrites each entry's `biome` to its mapped target id.
	 * Then Gson's structural equality requires the same order and the same climate parameters as
	 * Silbern. The method returns false if either side has no `biomes` array or any source biome
	 * is unmapped.
	 */
	static boolean sameClimateTable(JsonObject soul, JsonObject silbern, Map<String, Counterpart> mapping) {
		soul = soul.deepCopy();
		var entries = soul.getAsJsonArray("biomes");
		// Gson's `getAsJsonArray` returns null when the member is absent, so these checks catch a
		// source that has no climate table.
		if (entries == null || silbern.getAsJsonArray("biomes") == null)
			return false;
		for (var element : entries) {
			var entry = element.getAsJsonObject();
			var mirror = mapping.get(entry.get("biome").getAsString());
			if (mirror == null)
				return false;
			entry.addProperty("biome", mirror.id());
		}
		return soul.equals(silbern);
	}

	/**
	 * Reads a schema-1 site manifest. It must name this world's seed and list each expected source
	 * at most once, with positions inside the audited bounds.
	 */
	static List<Site> parseSites(String text, long worldSeed, Set<String> expectedSources) {
		var root = JsonParser.parseString(text).getAsJsonObject();
		if (root.get("schema_version").getAsInt() != 1 || root.get("seed").getAsLong() != worldSeed)
			throw new IllegalArgumentException("Site manifest must describe this actual world seed");
		var result = new ArrayList<Site>();
		var seen = new TreeSet<String>();
		for (var element : root.getAsJsonArray("sites")) {
			var row = element.getAsJsonObject();
			var position = row.getAsJsonArray("position");
			var source = row.get("source_id").getAsString();
			if (position == null || position.size() != 3 || !expectedSources.contains(source) || !seen.add(source))
				throw new IllegalArgumentException("Invalid or duplicate manifest habitat");
			var site = new Site(source, position.get(0).getAsInt(), position.get(1).getAsInt(), position.get(2).getAsInt());
			// Each coordinate is widened to long before `Math.abs`, because
			// `Math.abs(Integer.MIN_VALUE)` stays negative as an int and would slip under the
			// bound.
			if (Math.abs((long) site.x()) > 29_999_000L || Math.abs((long) site.z()) > 29_999_000L
					|| site.y() < -448 || site.y() > 319)
				throw new IllegalArgumentException("Manifest position outside audited world bounds");
			result.add(site);
		}
		// An empty manifest is rejected, so a FULL-only run always has at least one site to
		// generate.
		if (result.isEmpty() || result.size() > expectedSources.size())
			throw new IllegalArgumentException("Empty or excessive site manifest");
		return result;
	}

	/**
	 * Exceptions thrown while the `Run` is being built happen before the try block, so no error
	 * report is written for them. Failures inside `execute` mark the report as `error`, save it,
	 * and rethrow.
	 */
	public static Map<String, Object> run(MinecraftServer server, Path output) throws IOException {
		var run = new Run(server, output);
		try {
			run.execute();
			// `Boolean.getBoolean` is true only when the system property is set to "true". Without
			// it, the report from `execute` is returned unchanged.
			if (Boolean.getBoolean("bleachcraft.shadowsAudit")) {
				var shadows = ShadowsTravelAudit.run(server);
				run.report.put("shadows_travel", shadows);
				if (!Boolean.TRUE.equals(shadows.get("passed")))
					run.failures.add("Shadows runtime travel audit did not pass");
				// The pass flags are computed again because `execute` already set them before the
				// extra Shadows result existed. The report is then written a second time.
				run.report.put("passed_runtime_contracts", run.failures.isEmpty());
				run.report.put("complete_acceptance_evidence", run.failures.isEmpty() && run.gaps.isEmpty());
				run.write();
			}
			return run.report;
		} catch (IOException | RuntimeException failure) {
			run.report.put("status", "error");
			run.report.put("error", failure.toString());
			run.write();
			throw failure;
		}
	}

	/**
	 * State for one audit: both levels and generators, the catalog in both directions, and the
	 * report and lists that every stage adds to.
	 */
	private static final class Run {
		final ServerLevel soul;
		final ServerLevel silbern;
		final NoiseBasedChunkGenerator soulGenerator;
		final NoiseBasedChunkGenerator silbernGenerator;
		final Path directory;
		final Map<String, Counterpart> catalog;
		/**
		 * The catalog keyed by target id. It is used to decide whether a Silbern biome at a
		 * position is one of the mirrored counterparts.
		 */
		final Map<String, Counterpart> byTarget = new TreeMap<>();
		/**
		 * Insertion order decides the key order in `silbern.json`. `failures`, `gaps` and the seed
		 * and chunk lists are stored here as live references, so later additions show up on every
		 * write.
		 */
		final Map<String, Object> report = new LinkedHashMap<>();
		final List<String> failures = new ArrayList<>();
		final List<String> gaps = new ArrayList<>();
		final List<Map<String, Object>> seedReports = new ArrayList<>();
		final List<Map<String, Object>> fullReports = new ArrayList<>();
		/**
		 * Source ids seen at any sample point in any seed.
		 */
		final Set<String> sourceCoverage = new TreeSet<>();
		/**
		 * Source ids for which `column` found a genuinely occupied site.
		 */
		final Set<String> occupiedCoverage = new TreeSet<>();
		/**
		 * Source ids confirmed occupied by real FULL blocks in `fullChunk`.
		 */
		final Set<String> fullCoverage = new TreeSet<>();
		/**
		 * Target biome id mapped to the floor Y of every sampled Silbern water column deeper than
		 * 150 blocks.
		 */
		final Map<String, List<Integer>> deepFloors = new TreeMap<>();
		/**
		 * Start time for both the time budget in `checkTime` and the `elapsed_seconds` written by
		 * `write`.
		 */
		final long started = System.nanoTime();
		/**
		 * Time budget in seconds, read from a system property with a default of 2400. The
		 * constructor rejects values outside 60 to 3600.
		 */
		final int seconds = Integer.getInteger("bleachcraft.silbernAuditSeconds", 2400);
		/**
		 * Sites to generate in FULL. They come from an explicit manifest, or from `sampleSeed`
		 * when the seed it samples equals the save's seed.
		 */
		List<Site> currentSites = new ArrayList<>();

		Run(MinecraftServer server, Path output) throws IOException {
			this.soul = server.getLevel(BleachDimensions.SOUL_SOCIETY);
			this.silbern = server.getLevel(BleachDimensions.SILBERN);
			if (soul == null || silbern == null)
				throw new IllegalStateException("Both mirror dimensions must be loaded");
			// Both generators must be noise-based. The pattern variables `s` and `t` are only
			// bound when both tests succeed.
			if (!(soul.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator s)
					|| !(silbern.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator t))
				throw new IllegalStateException("Both dimensions must use native NoiseBasedChunkGenerator");
			this.soulGenerator = s;
			this.silbernGenerator = t;
			this.directory = output;
			if (seconds < 60 || seconds > 3600)
				throw new IllegalArgumentException("Silbern audit time bound must be60..3600seconds");
			// The expected source ids come from a separate packaged Soul Society list, with
			// `bleachcraft:` added in front. So the Silbern catalog is checked against an outside
			// list and not against itself.
			Set<String> expected = new LinkedHashSet<>();
			for (var row : JsonParser.parseString(resource("data/bleachcraft/soul_society_biomes.json")).getAsJsonObject()
					.getAsJsonArray("biomes"))
				expected.add("bleachcraft:" + row.getAsJsonObject().get("id").getAsString());
			this.catalog = parseCatalog(resource("data/bleachcraft/silbern_biomes.json"), expected);
			catalog.values().forEach(row -> byTarget.put(row.id(), row));
			report.put("schema_version", 1);
			report.put("status", "running");
			report.put("world_seed", soul.getSeed());
			// Records whether a mod with the id `biomesoplenty` is loaded.
			report.put("bop_loaded", ModList.get().isLoaded("biomesoplenty"));
			report.put("failures", failures);
			report.put("coverage_gaps", gaps);
			report.put("seeds", seedReports);
			report.put("full_regions", fullReports);
			report.put("limits", Map.of("source_radius", RADIUS, "source_step", STEP, "source_planes", PLANES,
					"candidate_pool_per_biome", POOL_SIZE, "maximum_seconds", seconds,
					"maximum_paired_full_chunks", 78));
			report.put("limitations", List.of(
					"Five-seed source/base-column comparison is separate from FULL generation, which uses only the actual save seed.",
					"Finite samples do not establish every coordinate. Exact shared settings and ordered climate tables provide the structural contract.",
					"FULL normalized underground comparisons include carvers and later features; they do not attribute individual cavities to a carver.",
					"Trees, non-solid plants, surface materials, snow and frozen water are intentional visual differences; raw noise columns are compared without exceptions.",
					"Natural plants and snow are counted within actual owning biomes. Missing sparse features are coverage gaps, not proof of broken placement.",
					"Fauna registry/spawn metadata and dimension permission are checked; live spawning, AI, client rendering, Shadows travel and restarted persistence require separate checks."));
			// The output directory must exist before any later stage writes its CSV or JSON files
			// there.
			Files.createDirectories(output);
			// Hashing the loaded code source is best effort. A URI or IO failure is stored as a
			// note and does not stop the audit.
			try {
				var encodedSource = SilbernWorldgenAudit.class.getProtectionDomain().getCodeSource();
				var loaded = Path.of(encodedSource.getLocation().toURI());
				report.put("loaded_code_source", loaded.toString());
				// Only a regular file, such as a jar, is hashed. A directory code source just has
				// its path recorded.
				if (Files.isRegularFile(loaded))
					report.put("code_source_sha256", hashFile(loaded));
			} catch (Exception failure) {
				report.put("code_source_path_note", failure.toString());
			}
			// An optional manifest beside the output directory holds a 64-hex digest and a jar
			// name. The jar is looked up in the sibling `mods` directory, and a hash mismatch
			// throws.
			var manifest = output.getParent().resolve("installed-artifact.sha256");
			if (Files.isRegularFile(manifest)) {
				// Splitting at whitespace into at most two parts keeps everything after the digest
				// as the file name. The name pattern only allows a plain `.jar` name with no path
				// separators.
				var identityParts = Files.readString(manifest).trim().split("\\s+", 2);
				if (identityParts.length != 2 || !identityParts[0].matches("[a-fA-F0-9]{64}")
						|| !identityParts[1].matches("[A-Za-z0-9._-]+\\.jar"))
					throw new IllegalArgumentException("Invalid staged-artifact manifest");
				var staged = output.getParent().resolve("mods").resolve(identityParts[1]);
				var actualHash = hashFile(staged);
				if (!actualHash.equalsIgnoreCase(identityParts[0]))
					throw new IllegalStateException("Staged artifact differs from its manifest");
				report.put("artifact_sha256", actualHash);
				report.put("staged_manifest_verified", true);
				// `hashFile` returns lowercase hex, and so does the stored code-source hash, which
				// makes the exact comparison valid. A difference here counts as a failure, not an
				// exception.
				if (report.containsKey("code_source_sha256") && !actualHash.equals(report.get("code_source_sha256")))
					failures.add("Loaded code source differs from the staged artifact manifest");
			} else {
				gaps.add("No adjacent installed-artifact manifest; staged release identity remains unverified");
			}
			// The catalog hash is computed from the same packaged text that was parsed. `manifest`
			// copies it into every site file.
			report.put("catalog_sha256", hash(resource("data/bleachcraft/silbern_biomes.json")
					.getBytes(StandardCharsets.UTF_8)));
		}

		/**
		 * Runs the stages in a fixed order and returns the finished report. The sampling stages
		 * fill `currentSites` and the coverage sets, which the later checks read.
		 */
		Map<String, Object> execute() throws IOException {
			registry();
			// Writing right after the registry checks keeps that evidence on disk even when the
			// next line aborts the run.
			write();
			if (!failures.isEmpty())
				throw new IllegalStateException("Silbern registry contracts failed; sampling skipped: " + failures);
			// Setting `bleachcraft.silbernAuditFullOnly` to true skips the five-seed campaign and
			// the canyon probe and logs the skip as a gap.
			boolean fiveSeed = !Boolean.getBoolean("bleachcraft.silbernAuditFullOnly");
			if (fiveSeed) {
				for (var seed : SEEDS)
					sampleSeed(seed);
				canyonProbe();
				if (!sourceCoverage.equals(catalog.keySet()))
					gaps.add("Five-seed source coverage missing: " + difference(catalog.keySet(), sourceCoverage));
				if (!occupiedCoverage.equals(catalog.keySet()))
					gaps.add("Five-seed native occupied habitats missing: " + difference(catalog.keySet(), occupiedCoverage));
			} else {
				report.put("five_seed_sampling_deferred", true);
				gaps.add("Five-seed native comparison explicitly deferred in this FULL replay; consult its separate campaign report");
			}
			// An explicit site manifest always replaces any sites found by sampling. Its hash is
			// recorded so the replay can be matched to its input.
			var inputSites = System.getProperty("bleachcraft.silbernAuditSites", "");
			if (!inputSites.isBlank()) {
				var siteFile = Path.of(inputSites).toAbsolutePath().normalize();
				var siteText = Files.readString(siteFile);
				currentSites = parseSites(siteText, soul.getSeed(), catalog.keySet());
				report.put("input_sites_sha256", hash(siteText.getBytes(StandardCharsets.UTF_8)));
			} else if (currentSites.isEmpty()) {
				if (!fiveSeed)
					throw new IllegalArgumentException("FULL-only audit requires an explicit same-seed site manifest");
				sampleSeed(soul.getSeed());
			}
			// FULL generation runs unless the property is exactly "false".
			if (!System.getProperty("bleachcraft.silbernAuditFull", "true").equals("false")) {
				full();
			} else {
				report.put("full_generation_deferred", true);
				gaps.add("FULL generation was explicitly deferred");
			}
			report.put("source_coverage", sourceCoverage);
			report.put("native_occupied_coverage", occupiedCoverage);
			report.put("actual_full_coverage", fullCoverage);
			report.put("missing_full_biomes", difference(catalog.keySet(), fullCoverage));
			var owned = new TreeMap<String, Object>();
			// `quantiles` sorts each list in place. The in-range count covers floors between -425
			// and -410 inclusive.
			deepFloors.forEach((id, ys) -> owned.put(id, Map.of("columns", ys.size(), "quantiles_min_p10_p50_p90_max", quantiles(ys),
					"within_minus425_to_minus410", ys.stream().filter(y -> y >= -425 && y <= -410).count())));
			report.put("owned_deep_seabed", owned);
			// Looked up by source id. The gap is only added when that catalog entry exists and
			// none of its target's deep floors fall in the range.
			var mariana = catalog.get("bleachcraft:mariana_trench");
			if (mariana != null && deepFloors.getOrDefault(mariana.id(), List.of()).stream()
					.noneMatch(y -> y >= -425 && y <= -410))
				gaps.add("No actual Mariana seabed in Y-425..-410 sampled in this FULL campaign");
			if (!fullCoverage.equals(catalog.keySet()))
				gaps.add("This save's FULL samples do not yet cover all counterparts; aggregate the explicit seed manifests");
			report.put("passed_runtime_contracts", failures.isEmpty());
			report.put("complete_acceptance_evidence", failures.isEmpty() && gaps.isEmpty());
			report.put("status", "complete");
			write();
			return report;
		}

		void registry() throws IOException {
			// A registry-aware JSON context lets codecs write registry references as ids, so the
			// two dimensions can be compared as JSON.
			var ops = soul.registryAccess().createSerializationContext(JsonOps.INSTANCE);
			JsonObject soulSettings = NoiseGeneratorSettings.DIRECT_CODEC
					.encodeStart(ops, soulGenerator.generatorSettings().value()).getOrThrow().getAsJsonObject();
			JsonObject silbernSettings = NoiseGeneratorSettings.DIRECT_CODEC
					.encodeStart(ops, silbernGenerator.generatorSettings().value()).getOrThrow().getAsJsonObject();
			boolean settings = sameBaseSettings(soulSettings, silbernSettings);
			report.put("base_settings_equal_except_surface_rule", settings);
			if (!settings)
				failures.add("Native noise settings differ beyond the permitted surface rule");
			writeJson(directory.resolve("soul-settings.json"), soulSettings);
			writeJson(directory.resolve("silbern-settings.json"), silbernSettings);
			var soulBiomes = BiomeSource.CODEC.encodeStart(ops, soulGenerator.getBiomeSource()).getOrThrow()
					.getAsJsonObject();
			var silbernBiomes = BiomeSource.CODEC.encodeStart(ops, silbernGenerator.getBiomeSource()).getOrThrow()
					.getAsJsonObject();
			boolean biomeTable = sameClimateTable(soulBiomes, silbernBiomes, catalog);
			report.put("ordered_climate_counterpart_table_equal", biomeTable);
			if (!biomeTable)
				failures.add("Runtime climate table differs beyond its bijective biome-ID replacement");
			report.put("same_level_seed", soul.getSeed() == silbern.getSeed());
			if (soul.getSeed() != silbern.getSeed())
				failures.add("Dimension seed override broke shared world seed");
			// Both levels must span Y -448 to 319 with sea level 63. The liquid scans in
			// `fullChunk` and the site bounds rely on these values.
			for (var level : List.of(soul, silbern)) {
				if (level.getMinY() != -448 || level.getMaxY() != 319 || level.getSeaLevel() != 63)
					failures.add("Incorrect mirror dimension bounds/sea level: " + level.dimension().identifier());
			}
			// Soul Society's possible biomes must equal the catalog's source ids, and Silbern's
			// must equal its target ids.
			if (!possible(soulGenerator).equals(catalog.keySet()) || !possible(silbernGenerator).equals(byTarget.keySet()))
				failures.add("Runtime biome-source membership differs from the independently authored catalogs");
			var rows = new ArrayList<Map<String, Object>>();
			report.put("biome_registry", rows);
			for (var counterpart : catalog.values()) {
				// `biome` throws if either id is missing from the registry, which stops the
				// registry stage.
				Biome soulBiome = biome(soul, counterpart.sourceId()).value();
				Biome silbernBiome = biome(silbern, counterpart.id()).value();
				var soulCarvers = carvers(soulBiome);
				var silbernCarvers = carvers(silbernBiome);
				// Carvers are compared as ordered lists, so the same carvers in a different order
				// still count as a failure.
				if (!soulCarvers.equals(silbernCarvers))
					failures.add("Ordered carver list differs: " + counterpart.id());
				var row = new LinkedHashMap<String, Object>();
				row.put("source_id", counterpart.sourceId());
				row.put("id", counterpart.id());
				row.put("weather", counterpart.weather());
				row.put("base_temperature", silbernBiome.getBaseTemperature());
				row.put("precipitation", silbernBiome.hasPrecipitation());
				row.put("ordered_carvers", silbernCarvers);
				row.put("carvers_equal", soulCarvers.equals(silbernCarvers));
				var spawners = new TreeMap<String, Object>();
				// Records Silbern's spawn table for each category as entity id, weight and group
				// size. It is reported only, never compared.
				for (var category : silbernBiome.getMobSettings().getSpawnerTypes()) {
					var entries = new ArrayList<Map<String, Object>>();
					for (var weighted : silbernBiome.getMobSettings().getMobs(category).unwrap()) {
						var data = weighted.value();
						entries.add(Map.of("entity", BuiltInRegistries.ENTITY_TYPE.getKey(data.type()).toString(),
								"weight", weighted.weight(), "min", data.minCount(), "max", data.maxCount()));
					}
					spawners.put(category.getName(), entries);
				}
				row.put("spawners", spawners);
				rows.add(row);
				// Counterparts marked `snow` or `snowbound` need precipitation and a base
				// temperature below 0.15. For example, 0.2 fails.
				if (Set.of("snow", "snowbound").contains(counterpart.weather())
						&& (!silbernBiome.hasPrecipitation() || silbernBiome.getBaseTemperature() >= 0.15F))
					failures.add("Snow-designated counterpart has incompatible base weather: " + counterpart.id());
			}
			featureOrder();
			translations();
			boolean fauna = AnimalHabitatRules.allowsDimension(BleachDimensions.SILBERN);
			report.put("custom_fauna_dimension_permitted", fauna);
			if (!fauna)
				failures.add("Silbern remains excluded by custom-animal dimension placement rules");
		}

		/**
		 * Builds the sorted feature list of each decoration step for both dimensions' possible
		 * biomes. Then it checks whether the features both share, and the critical ones, sit at
		 * the same index.
		 */
		void featureOrder() {
			var soulSteps = FeatureSorter.buildFeaturesPerStep(List.copyOf(soulGenerator.getBiomeSource().possibleBiomes()),
					holder -> holder.value().getGenerationSettings().features(), true);
			var silbernSteps = FeatureSorter.buildFeaturesPerStep(
					List.copyOf(silbernGenerator.getBiomeSource().possibleBiomes()),
					holder -> holder.value().getGenerationSettings().features(), true);
			var rows = new ArrayList<Map<String, Object>>();
			report.put("native_feature_sorter", rows);
			var placed = soul.registryAccess().lookupOrThrow(Registries.PLACED_FEATURE);
			// Runs to the longer step count. A step one side lacks is treated as an empty list.
			for (int step = 0; step < Math.max(soulSteps.size(), silbernSteps.size()); step++) {
				var soulNames = step < soulSteps.size() ? soulSteps.get(step).features().stream()
						.<String> map(feature -> placed.getKey(feature).toString()).toList() : List.<String> of();
				var silbernNames = step < silbernSteps.size() ? silbernSteps.get(step).features().stream()
						.<String> map(feature -> placed.getKey(feature).toString()).toList() : List.<String> of();
				var shared = new ArrayList<Map<String, Object>>();
				var exactShared = true;
				var criticalShared = true;
				// A critical feature missing from Silbern gets `indexOf` of -1. That never matches
				// a real index, so it breaks `criticalShared`. For example, a critical ore at Soul
				// Society index 3 and absent in Silbern fails its step.
				for (int index = 0; index < soulNames.size(); index++) {
					if (silbernNames.contains(soulNames.get(index)) || criticalFeature(soulNames.get(index))) {
						int counterpartIndex = silbernNames.indexOf(soulNames.get(index));
						// `exactShared` covers every shared feature but is only reported. Failures
						// come only from the critical flag in terrain steps.
						exactShared &= index == counterpartIndex;
						if (criticalFeature(soulNames.get(index)))
							criticalShared &= index == counterpartIndex;
						shared.add(Map.of("feature", soulNames.get(index), "soul_index", index,
								"silbern_index", counterpartIndex,
								"critical_owner", criticalFeature(soulNames.get(index))));
					}
				}
				rows.add(Map.of("step", step, "soul_order", soulNames, "silbern_order", silbernNames,
						"shared_feature_indices", shared, "shared_indices_equal", exactShared,
						"critical_indices_equal", criticalShared,
						"terrain_stage", TERRAIN_STEPS.contains(step),
						"silbern_only_features", difference(silbernNames, soulNames),
						"soul_only_features", difference(soulNames, silbernNames)));
				if (TERRAIN_STEPS.contains(step) && !criticalShared)
					failures.add("Shared terrain/mining feature indices differ in native sorter stage: " + step);
			}
		}

		void translations() {
			var lang = JsonParser.parseString(resource("assets/bleachcraft/lang/en_us.json")).getAsJsonObject();
			for (var row : catalog.values()) {
				var id = Identifier.parse(row.id());
				// Both language-key forms must exist and equal the catalog's display name exactly.
				for (var key : List.of(id.toLanguageKey("biome"), Util.makeDescriptionId("biome", id))) {
					if (!lang.has(key) || !lang.get(key).getAsString().equals(row.displayName()))
						failures.add("Missing/stale biome translation: " + key);
				}
			}
			var rows = new ArrayList<Map<String, Object>>();
			var owned = new TreeSet<String>();
			// Every `bleachcraft` block item is listed with its translation. Only the ones in
			// `OWNED_ITEMS` can cause a failure.
			for (var item : BuiltInRegistries.ITEM) {
				var id = BuiltInRegistries.ITEM.getKey(item).toString();
				if (!id.startsWith("bleachcraft:") || !(item instanceof BlockItem))
					continue;
				var key = item.getDescriptionId();
				// An empty string stands for a missing key, and `readable` rejects it.
				var text = lang.has(key) ? lang.get(key).getAsString() : "";
				rows.add(Map.of("id", id, "description_id", key, "translation", text, "readable", readable(text),
						"owned_regression", OWNED_ITEMS.contains(id)));
				if (OWNED_ITEMS.contains(id)) {
					owned.add(id);
					if (!readable(text))
						failures.add("Untranslated owned foliage block item: " + id);
				}
			}
			// Catches owned ids that are not registered as block items at all, which the loop
			// above never visits.
			if (!owned.containsAll(OWNED_ITEMS))
				failures.add("Missing owned foliage block items: " + difference(OWNED_ITEMS, owned));
			report.put("block_item_translations", rows);
		}

		/**
		 * For one seed, compares climate and biome choice across the whole grid, keeps up to
		 * `POOL_SIZE` candidate sites per source biome, and compares base columns at those
		 * candidates and at a homeland probe grid.
		 */
		void sampleSeed(long seed) throws IOException {
			checkTime();
			BleachcraftMod.LOGGER.info("[Silbern audit] Source/column seed {}", seed);
			// Fresh random states are built for the given seed, so this comparison does not depend
			// on the levels' own seeds.
			var soulRandom = random(soul, soulGenerator, seed);
			var silbernRandom = random(silbern, silbernGenerator, seed);
			if (!(soulGenerator.getBiomeSource() instanceof MultiNoiseBiomeSource sourceSource)
					|| !(silbernGenerator.getBiomeSource() instanceof MultiNoiseBiomeSource counterpartSource))
				throw new IllegalStateException("Mirrored sources must both be native multi_noise");
			var pools = new TreeMap<String, List<Site>>();
			var counts = new TreeMap<String, Long>();
			long mirrored = 0;
			long climateMismatches = 0;
			long counterpartMismatches = 0;
			MessageDigest source = digest();
			for (int z = -RADIUS; z <= RADIUS; z += STEP) {
				checkTime();
				for (int x = -RADIUS; x <= RADIUS; x += STEP) {
					for (int y : PLANES) {
						// Positions are converted to quart coordinates with an arithmetic shift,
						// which rounds down. For example, y -310 becomes -78 and x -32768 becomes
						// -8192.
						var sourceClimate = soulRandom.sampler().sample(x >> 2, y >> 2, z >> 2);
						var counterpartClimate = silbernRandom.sampler().sample(x >> 2, y >> 2, z >> 2);
						var sourceBiome = id(sourceSource.getNoiseBiome(sourceClimate));
						var counterpartBiome = id(counterpartSource.getNoiseBiome(counterpartClimate));
						var counterpart = catalog.get(sourceBiome);
						mirrored++;
						// Both dimensions have the same base settings and seed, so any difference
						// in climate or in the mapped biome counts as a mismatch.
						if (!sourceClimate.equals(counterpartClimate))
							climateMismatches++;
						if (counterpart == null || !counterpart.id().equals(counterpartBiome))
							counterpartMismatches++;
						counts.merge(sourceBiome, 1L, Long::sum);
						// Every sample line goes into the digest in loop order. Two runs that
						// sample the same biomes give the same hash.
						source.update((x + "," + y + "," + z + "," + sourceBiome + "," + counterpartBiome + "\n")
								.getBytes(StandardCharsets.UTF_8));
						// Unmapped source biomes are still counted and hashed, but never become
						// candidates.
						if (counterpart == null)
							continue;
						// Keep the POOL_SIZE candidates with the lowest seeded priority per source biome
						var pool = pools.computeIfAbsent(sourceBiome, ignored -> new ArrayList<>());
						var sample = new Site(sourceBiome, x, y, z);
						// The pool stays sorted from lowest priority up. `size() < POOL_SIZE`
						// short-circuits first, so `getLast` is never called on an empty pool. A
						// full pool only accepts a candidate that beats its worst entry, which is
						// then dropped.
						if (pool.size() < POOL_SIZE || priority(sample, seed) < priority(pool.getLast(), seed)) {
							pool.add(sample);
							pool.sort(Comparator.comparingLong(site -> priority(site, seed)));
							if (pool.size() > POOL_SIZE)
								pool.removeLast();
						}
					}
				}
			}
			sourceCoverage.addAll(counts.keySet());
			var seedReport = new LinkedHashMap<String, Object>();
			seedReports.add(seedReport);
			seedReport.put("seed", seed);
			seedReport.put("source_samples", mirrored);
			seedReport.put("source_digest_sha256", HexFormat.of().formatHex(source.digest()));
			seedReport.put("source_counts", counts);
			seedReport.put("climate_mismatches", climateMismatches);
			seedReport.put("counterpart_mismatches", counterpartMismatches);
			if (climateMismatches != 0 || counterpartMismatches != 0)
				failures.add("Source mirror mismatch at seed " + seed);
			var occupied = new ArrayList<Site>();
			long[] metrics = new long[4];
			// One CSV per seed. `column` adds a row for every column it compares, candidates and
			// probes alike.
			try (var values = Files.newBufferedWriter(directory.resolve("silbern_columns_seed_" + seed + ".csv"),
					StandardCharsets.UTF_8)) {
				values.write("requested_source,x,z,soul_surface_y,silbern_surface_y,soul_floor_y,silbern_floor_y,occupied_y,occupied_source,occupied_target,raw_state_mismatches,density_mismatches\n");
				// Pools are visited in source-id order, and each pool's candidates in priority
				// order. The first occupied candidate is kept, so each source biome gives at most
				// one site.
				for (var pool : pools.entrySet()) {
					var counterpart = catalog.get(pool.getKey());
					for (var site : pool.getValue()) {
						checkTime();
						var sample = column(site, counterpart, soulRandom, silbernRandom, values, metrics);
						if (sample != null) {
							occupied.add(sample);
							occupiedCoverage.add(counterpart.sourceId());
							break;
						}
					}
				}
				// A 5 × 5 grid of columns 256 apart around the origin. With no counterpart they
				// never count as occupied and only add to the mismatch metrics.
				for (int z = -512; z <= 512; z += 256)
					for (int x = -512; x <= 512; x += 256)
						column(new Site("homeland_probe", x, 64, z), null, soulRandom, silbernRandom, values, metrics);
			}
			seedReport.put("native_columns", metrics[0]);
			seedReport.put("raw_state_mismatches", metrics[1]);
			seedReport.put("density_mismatches", metrics[2]);
			seedReport.put("base_height_mismatches", metrics[3]);
			seedReport.put("occupied_habitat_count", occupied.size());
			seedReport.put("occupied_habitats", occupied.stream().map(Site::sourceId).sorted().toList());
			seedReport.put("missing_occupied_habitats", difference(catalog.keySet(),
					occupied.stream().map(Site::sourceId).toList()));
			// Any raw block, density or height mismatch in any compared column fails this seed.
			if (metrics[1] + metrics[2] + metrics[3] != 0)
				failures.add("Native terrain-column mirror mismatch at seed " + seed);
			// The site file is written even when habitats are missing, and lists them under
			// `missing`.
			manifest(seed, occupied);
			// Only sampling the save's own seed gives sites that FULL generation can use.
			if (seed == soul.getSeed())
				currentSites = occupied;
			write();
		}

		/**
		 * Compares one pair of base columns block by block and adds the counts to `metrics`. The
		 * slots are columns compared, raw state mismatches, density mismatches, and columns whose
		 * surface or floor differ. It returns a site at the occupied Y when the counterpart is
		 * truly present there, and null otherwise.
		 */
		Site column(Site site, Counterpart counterpart, RandomState soulRandom, RandomState silbernRandom,
				BufferedWriter values, long[] metrics) throws IOException {
			var soulColumn = soulGenerator.getBaseColumn(site.x(), site.z(), soul, soulRandom);
			var silbernColumn = silbernGenerator.getBaseColumn(site.x(), site.z(), silbern, silbernRandom);
			int soulSurface = top(soulColumn, soul, false);
			int silbernSurface = top(silbernColumn, silbern, false);
			int soulFloor = top(soulColumn, soul, true);
			int silbernFloor = top(silbernColumn, silbern, true);
			long raw = 0;
			long density = 0;
			// Every Y from -448 to 319 is compared by block. Final density is only sampled where
			// `y & 15` is 0, which gives 48 points from -448 up to 304.
			for (int y = soul.getMinY(); y <= soul.getMaxY(); y++) {
				if (!soulColumn.getBlock(y).equals(silbernColumn.getBlock(y)))
					raw++;
				if ((y & 15) == 0) {
					var point = new DensityFunction.SinglePointContext(site.x(), y, site.z());
					// Comparing raw bit patterns counts 0.0 against -0.0 as a mismatch and any NaN
					// as equal to any NaN.
					if (Double.doubleToLongBits(soulRandom.router().finalDensity().compute(point))
							!= Double.doubleToLongBits(silbernRandom.router().finalDensity().compute(point)))
						density++;
				}
			}
			// By default occupancy is judged at the floor. Cave counterparts use the requested Y.
			// Aquatic ones use it only if it holds water in the source biome, and otherwise move
			// to one above the floor.
			int occupiedY = soulFloor;
			var occupiedSource = at(soulGenerator, soulRandom, site.x(), occupiedY, site.z());
			if (counterpart != null && counterpart.family().equals("cave")) {
				occupiedY = site.y();
				occupiedSource = at(soulGenerator, soulRandom, site.x(), occupiedY, site.z());
			} else if (counterpart != null && aquatic(counterpart)) {
				occupiedY = site.y();
				occupiedSource = at(soulGenerator, soulRandom, site.x(), occupiedY, site.z());
				if (!soulColumn.getBlock(occupiedY).getFluidState().is(FluidTags.WATER)
						|| !occupiedSource.equals(counterpart.sourceId())) {
					occupiedY = soulFloor + 1;
					occupiedSource = at(soulGenerator, soulRandom, site.x(), occupiedY, site.z());
				}
			}
			var occupiedTarget = at(silbernGenerator, silbernRandom, site.x(), occupiedY, site.z());
			// Both biome lookups must name the counterpart. A cave also needs a non-opaque cell
			// more than 8 below the floor, and an aquatic one needs water at the chosen Y. A land
			// one needs a floor at sea level or above with no water on top.
			boolean occupiedMatches = counterpart != null && occupiedSource.equals(counterpart.sourceId())
					&& occupiedTarget.equals(counterpart.id())
					&& (counterpart.family().equals("cave")
					? occupiedY < soulFloor - 8
					&& !Heightmap.Types.OCEAN_FLOOR_WG.isOpaque().test(soulColumn.getBlock(occupiedY))
					: aquatic(counterpart) ? soulColumn.getBlock(occupiedY).getFluidState().is(FluidTags.WATER)
					: soulFloor >= 63
					&& !soulColumn.getBlock(soulFloor + 1).getFluidState().is(FluidTags.WATER));
			metrics[0]++;
			metrics[1] += raw;
			metrics[2] += density;
			if (soulSurface != silbernSurface || soulFloor != silbernFloor)
				metrics[3]++;
			values.write(site.sourceId() + "," + site.x() + "," + site.z() + "," + soulSurface + "," + silbernSurface
					+ "," + soulFloor + "," + silbernFloor + "," + occupiedY + "," + occupiedSource + ","
					+ occupiedTarget + "," + raw + "," + density + "\n");
			// The returned site keeps the occupied Y and not the requested plane, so the manifest
			// records where the habitat was actually found.
			return occupiedMatches ? new Site(counterpart.sourceId(), site.x(), occupiedY, site.z()) : null;
		}

		/**
		 * Compares a 9 × 9 block of columns 16 apart, from x 3336 to 3464 and z 56 to 184 and
		 * centered on 3400, 120, under the fixed canyon seed. Any mismatch is a failure.
		 */
		void canyonProbe() throws IOException {
			var soulRandom = random(soul, soulGenerator, CANYON_SEED);
			var silbernRandom = random(silbern, silbernGenerator, CANYON_SEED);
			long[] metrics = new long[4];
			try (var values = Files.newBufferedWriter(directory.resolve("canyon_regression_columns.csv"),
					StandardCharsets.UTF_8)) {
				values.write("requested_source,x,z,soul_surface_y,silbern_surface_y,soul_floor_y,silbern_floor_y,occupied_y,occupied_source,occupied_target,raw_state_mismatches,density_mismatches\n");
				for (int z = 56; z <= 184; z += 16)
					for (int x = 3336; x <= 3464; x += 16) {
						checkTime();
						column(new Site("canyon_regression", x, 225, z), null, soulRandom, silbernRandom, values,
								metrics);
					}
			}
			report.put("canyon_regression", Map.of("seed", CANYON_SEED,
					"center", List.of(3400, 225, 120), "columns", metrics[0], "raw_state_mismatches", metrics[1],
					"density_mismatches", metrics[2], "base_height_mismatches", metrics[3]));
			if (metrics[1] + metrics[2] + metrics[3] != 0)
				failures.add("Exact reported canyon-area mirror regression differs");
		}

		/**
		 * Writes a site file in the same schema-1 layout that `parseSites` reads, so it can be fed
		 * back later as an explicit manifest. Each site's source must be in the catalog, or the
		 * `id` lookup would fail.
		 */
		void manifest(long seed, List<Site> sites) throws IOException {
			var result = new ArrayList<Map<String, Object>>();
			for (var site : sites)
				result.add(Map.of("source_id", site.sourceId(), "id", catalog.get(site.sourceId()).id(),
						"position", List.of(site.x(), site.y(), site.z())));
			writeJson(directory.resolve("silbern_sites_seed_" + seed + ".json"), Map.of("schema_version", 1,
					"seed", seed, "catalog_sha256", report.get("catalog_sha256"),
					"sites", result,
					"missing", difference(catalog.keySet(), sites.stream().map(Site::sourceId).toList())));
		}

		/**
		 * Generates both dimensions' chunks at every current site and compares them. Each unique
		 * chunk is counted once and the total is capped at 78. Afterwards it turns snow and plant
		 * counts into gaps.
		 */
		void full() throws IOException {
			var paired = new LinkedHashSet<Long>();
			var ownedCounts = new TreeMap<String, Map<String, Long>>();
			for (var counterpart : catalog.values())
				ownedCounts.put(counterpart.id(), new TreeMap<>());
			report.put("owned_biome_ecology_counts", ownedCounts);
			try (var values = Files.newBufferedWriter(directory.resolve("silbern_full_columns.csv"),
					StandardCharsets.UTF_8)) {
				values.write("source_id,x,z,soul_surface_y,silbern_surface_y,soul_floor_y,silbern_floor_y,silbern_liquid_floor_y,open_liquid_depth,bedrock_margin,underground_geometry_mismatches\n");
				for (var site : currentSites) {
					var hadal = Set.of("bleachcraft:abyssal_trench", "bleachcraft:challenger_deep",
							"bleachcraft:mariana_trench").contains(site.sourceId());
					// The three deep-trench sources get a 3 × 3 block of chunks around the site.
					// Every other source gets only its own chunk.
					var radius = hadal ? 1 : 0;
					for (int z = -radius; z <= radius; z++)
						for (int x = -radius; x <= radius; x++) {
							int chunkX = (site.x() >> 4) + x;
							int chunkZ = (site.z() >> 4) + z;
							// The chunk x goes in the high 32 bits and the chunk z in the low 32.
							// Masking z stops a negative value, such as -1, from sign-extending
							// over the x half.
							long key = ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
							// Overlapping sites share chunks. A duplicate is skipped before the
							// bound check, so it does not count toward the 78.
							if (!paired.add(key))
								continue;
							if (paired.size() > 78)
								throw new IllegalStateException("Paired FULL chunk bound exceeded");
							fullChunk(site, chunkX, chunkZ, ownedCounts, values);
							// The report is written after each chunk so that a timeout keeps every
							// chunk finished so far.
							write();
						}
				}
				// Chunk 212, 7 holds block 3400, 120. It is added outside the paired set and is
				// not counted against the bound.
				if (soul.getSeed() == CANYON_SEED)
					fullChunk(new Site("canyon_regression", 3400, 225, 120), 212, 7, ownedCounts, values);
			}
			report.put("paired_full_chunks", fullReports.size());
			// A snow or plant gap is only raised for counterparts that had at least one surface
			// column in the sampled chunks.
			for (var counterpart : catalog.values()) {
				var counts = ownedCounts.get(counterpart.id());
				if (Set.of("snow", "snowbound").contains(counterpart.weather())
						&& counts.getOrDefault("surface_columns", 0L) > 0 && counts.getOrDefault("snow_blocks", 0L) == 0)
					gaps.add("No snow observed in sampled owned surface habitat: " + counterpart.id());
				if ((counterpart.family().equals("forest") || counterpart.family().equals("open"))
						&& counts.getOrDefault("surface_columns", 0L) > 0
						&& counts.getOrDefault("vegetation_blocks", 0L) == 0)
					gaps.add("No natural plants observed in sampled owned surface habitat: " + counterpart.id());
			}
		}

		/**
		 * Compares one chunk, first at the CARVERS checkpoint and then at FULL. It collects block,
		 * ore, liquid, biome, ecology and vent evidence into a chunk report and turns any nonzero
		 * mismatch count into a failure.
		 */
		void fullChunk(Site site, int chunkX, int chunkZ, Map<String, Map<String, Long>> ownedCounts,
				BufferedWriter values) throws IOException {
			checkTime();
			BleachcraftMod.LOGGER.info("[Silbern audit] Paired FULL {}/78 {},{} for {}",
					fullReports.size() + 1, chunkX, chunkZ, site.sourceId());
			var chunkReport = new LinkedHashMap<String, Object>();
			var blocks = new TreeMap<String, Long>();
			var ores = new TreeMap<String, Long>();
			var vents = new ArrayList<Map<String, Object>>();
			var geometrySignatures = new TreeMap<String, Long>();
			var geometryExamples = new TreeMap<String, List<Map<String, Object>>>();
			var geometryStates = new TreeMap<String, Map<String, Object>>();
			var observed = new TreeSet<String>();
			var deepFloorsForChunk = new ArrayList<Integer>();
			long undergroundMismatches = 0;
			long biomeMismatches = 0;
			long lavaInOpenDeepWater = 0;
			long openDeepGaps = 0;
			int minimumMargin = Integer.MAX_VALUE;
			var position = new BlockPos.MutableBlockPos();
			// 5x5 grid of native ocean-floor heights every 4 blocks across the chunk
			int[] nativeFloor = new int[25];
			for (int z = 0; z <= 4; z++) {
				for (int x = 0; x <= 4; x++) {
					nativeFloor[z * 5 + x] = soulGenerator.getBaseHeight((chunkX << 4) + x * 4,
							(chunkZ << 4) + z * 4, Heightmap.Types.OCEAN_FLOOR_WG, soul,
							soul.getChunkSource().randomState()) - 1;
				}
			}
			// This must run before `getChunk` below, which brings both chunks to full status.
			// After that a CARVERS snapshot could no longer be compared.
			chunkReport.put("pre_decoration", preDecorationChunk(chunkX, chunkZ, nativeFloor));
			var soulChunk = soul.getChunk(chunkX, chunkZ);
			var silbernChunk = silbern.getChunk(chunkX, chunkZ);
			for (int z = chunkZ << 4; z < (chunkZ << 4) + 16; z++) {
				for (int x = chunkX << 4; x < (chunkX << 4) + 16; x++) {
					// Heightmap values are one above the top block, so subtracting 1 gives the top
					// block's Y.
					int soulSurface = soul.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
					int silbernSurface = silbern.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
					int soulFloor = soul.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
					int silbernFloor = silbern.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z) - 1;
					int openFloorCeiling = interiorCeiling(nativeFloor, x & 15, z & 15);
					// The surface Y is capped at the build top before the biome lookup.
					position.set(x, Math.min(silbernSurface, 319), z);
					var owner = id(silbern.getBiome(position));
					var topOwner = byTarget.get(owner);
					if (topOwner != null) {
						ownedCounts.get(owner).merge("surface_columns", 1L, Long::sum);
						if (!aquatic(topOwner) && !topOwner.family().equals("cave"))
							fullCoverage.add(topOwner.sourceId());
					}
					// Scans down from sea level minus one, or from the surface if that is lower,
					// through water. Ice is skipped without being counted. It stops at the first
					// cell that is neither, so `soulLiquidDepth` counts only the water cells.
					int soulLiquidFloor = Math.min(62, soulSurface);
					int soulLiquidDepth = 0;
					while (soulLiquidFloor >= soul.getMinY()) {
						var liquid = soulChunk.getBlockState(position.set(x, soulLiquidFloor, z));
						if (liquid.is(Blocks.ICE)) {
							soulLiquidFloor--;
							continue;
						}
						if (!liquid.getFluidState().is(FluidTags.WATER))
							break;
						soulLiquidDepth++;
						soulLiquidFloor--;
					}
					int wetTop = Math.min(62, silbernSurface);
					int liquidFloor = wetTop;
					int liquidDepth = 0;
					int bedrockY = silbern.getMinY();
					while (liquidFloor >= silbern.getMinY()) {
						var liquid = silbernChunk.getBlockState(position.set(x, liquidFloor, z));
						// Silbern also skips packed and blue ice, so a frozen cap does not shorten
						// its measured water depth.
						if (liquid.is(Blocks.ICE) || liquid.is(Blocks.PACKED_ICE) || liquid.is(Blocks.BLUE_ICE)) {
							liquidFloor--;
							continue;
						}
						if (!liquid.getFluidState().is(FluidTags.WATER))
							break;
						liquidDepth++;
						liquidFloor--;
					}
					// Columns with more than 150 water cells count as deep. Their floor is tagged
					// with the biome of the lowest water cell, one above the floor.
					if (liquidDepth > 150) {
						deepFloorsForChunk.add(liquidFloor);
						var floorBiome = id(silbern.getBiome(position.set(x, liquidFloor + 1, z)));
						if (byTarget.containsKey(floorBiome))
							deepFloors.computeIfAbsent(floorBiome, ignored -> new ArrayList<>()).add(liquidFloor);
					}
					long columnMismatches = 0;
					// The scan runs upward, so `bedrockY` ends as the highest bedrock block in the
					// column.
					for (int y = silbern.getMinY(); y <= silbern.getMaxY(); y++) {
						position.set(x, y, z);
						BlockState soulState = soulChunk.getBlockState(position);
						var state = silbernChunk.getBlockState(position);
						var blockId = blockId(state);
						blocks.merge(blockId, 1L, Long::sum);
						if (state.is(Blocks.BEDROCK))
							bedrockY = y;
						if (blockId.endsWith("_ore") || blockId.equals("minecraft:raw_iron_block")
								|| blockId.equals("minecraft:raw_copper_block"))
							ores.merge(blockId, 1L, Long::sum);
						// Only cells below the interior ceiling are compared, and only by geometry
						// class. Decoration and leaves near the surface therefore cannot cause
						// mismatches.
						if (y < openFloorCeiling && geometry(soulState) != geometry(state)) {
							columnMismatches++;
							var signature = soulState.toString() + " => " + state.toString();
							geometrySignatures.merge(signature, 1L, Long::sum);
							// Each distinct state pair keeps the encoded states from its first
							// sighting and at most 8 example positions.
							geometryStates.computeIfAbsent(signature, ignored -> Map.of("source_state",
									BlockState.CODEC.encodeStart(JsonOps.INSTANCE, soulState).getOrThrow(),
									"target_state", BlockState.CODEC.encodeStart(JsonOps.INSTANCE, state)
											.getOrThrow()));
							var examples = geometryExamples.computeIfAbsent(signature, ignored -> new ArrayList<>());
							if (examples.size() < 8)
								examples.add(Map.of("position", List.of(x, y, z),
										"source_biome", id(soul.getBiome(position)),
										"target_biome", id(silbern.getBiome(position)),
										"independent_interior_ceiling", openFloorCeiling,
										"source_geometry", geometry(soulState),
										"target_geometry", geometry(state)));
						}
						// Biomes are checked at every ecology block and on a lattice where x, y
						// and z are all multiples of 4. That keeps biome lookups to a fraction of
						// the chunk.
						boolean sampledEcology = vegetation(state) || state.is(Blocks.SNOW)
								|| state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.ICE)
								|| state.is(Blocks.PACKED_ICE) || state.is(Blocks.BLUE_ICE)
								|| ((x & 3) == 0 && (z & 3) == 0 && (y & 3) == 0);
						if (sampledEcology) {
							var sourceBiome = id(soul.getBiome(position));
							var targetBiome = id(silbern.getBiome(position));
							var biomeOwner = byTarget.get(targetBiome);
							var expectedOwner = catalog.get(sourceBiome);
							// The Soul Society biome at a cell must map to the Silbern biome at
							// the same cell. An unmapped source also counts as a mismatch.
							if (expectedOwner == null || !expectedOwner.id().equals(targetBiome))
								biomeMismatches++;
							if (biomeOwner != null) {
								observed.add(biomeOwner.sourceId());
								// Occupancy follows the owner's family: a cave needs a non-opaque
								// cell below the ceiling, an aquatic owner needs water, and any
								// other owner needs the surface block.
								boolean occupies = biomeOwner.family().equals("cave")
										? y < openFloorCeiling && !Heightmap.Types.OCEAN_FLOOR_WG.isOpaque().test(state)
										: aquatic(biomeOwner)
										? state.getFluidState().is(FluidTags.WATER) : y == silbernSurface;
								if (occupies)
									fullCoverage.add(biomeOwner.sourceId());
								var counts = ownedCounts.get(targetBiome);
								if (vegetation(state))
									counts.merge("vegetation_blocks", 1L, Long::sum);
								if (state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK))
									counts.merge("snow_blocks", 1L, Long::sum);
								if (state.is(Blocks.ICE) || state.is(Blocks.PACKED_ICE) || state.is(Blocks.BLUE_ICE))
									counts.merge("ice_blocks", 1L, Long::sum);
								if (state.getFluidState().is(FluidTags.WATER) && y < -200)
									counts.merge("sampled_deep_liquid_water_blocks", 1L, Long::sum);
							}
						}
						// Inside a deep Soul Society water column, from above its floor up to four
						// below the top, every water cell must stay water in Silbern. Lava there,
						// air, or ice below Y -200 counts against the chunk.
						if (soulLiquidDepth > 150 && y > soulLiquidFloor && y < wetTop - 3
								&& soulState.getFluidState().is(FluidTags.WATER)) {
							if (state.getFluidState().is(FluidTags.LAVA))
								lavaInOpenDeepWater++;
							if (state.isAir() || (y < -200 && (state.is(Blocks.ICE)
									|| state.is(Blocks.PACKED_ICE) || state.is(Blocks.BLUE_ICE))))
								openDeepGaps++;
						}
						if (blockId.equals("bleachcraft:erupting_hydrothermal_vent")) {
							// The Y guard stops the block above from being read past the build
							// top, and air stands in for it there.
							var above = y < 319 ? silbernChunk.getBlockState(position.above())
									: Blocks.AIR.defaultBlockState();
							vents.add(Map.of("position", List.of(x, y, z),
									"biome", id(silbern.getBiome(position)),
									"source_water_above", above.getFluidState().is(FluidTags.WATER)
											&& above.getFluidState().isSource()));
						}
					}
					int openLiquidDepth = liquidDepth;
					// The gap between the deepest water floor and the highest bedrock. The chunk
					// fails if any deep column leaves less than 10 blocks.
					int margin = liquidFloor - bedrockY;
					if (liquidDepth > 150)
						minimumMargin = Math.min(minimumMargin, margin);
					// Soul Society deep but Silbern not counts as one more open-water gap. A
					// Silbern depth of exactly 150 is neither deep nor flagged here.
					if (soulLiquidDepth > 150 && liquidDepth < 150)
						openDeepGaps++;
					undergroundMismatches += columnMismatches;
					values.write(site.sourceId() + "," + x + "," + z + "," + soulSurface + "," + silbernSurface + ","
							+ soulFloor + "," + silbernFloor + "," + liquidFloor + "," + openLiquidDepth
							+ "," + margin + "," + columnMismatches + "\n");
				}
			}
			chunkReport.put("requested_source_id", site.sourceId());
			chunkReport.put("center", List.of((chunkX << 4) + 8, site.y(), (chunkZ << 4) + 8));
			chunkReport.put("chunk", List.of(chunkX, chunkZ));
			chunkReport.put("observed_counterpart_sources", observed);
			chunkReport.put("block_counts", blocks);
			chunkReport.put("ores", ores);
			chunkReport.put("underground_normalized_geometry_mismatches", undergroundMismatches);
			chunkReport.put("actual_zoomed_biome_mismatches", biomeMismatches);
			var geometryPairs = new ArrayList<Map<String, Object>>();
			geometrySignatures.forEach((signature, count) -> {
				var pair = new LinkedHashMap<String, Object>(geometryStates.get(signature));
				pair.put("count", count);
				pair.put("examples", geometryExamples.get(signature));
				geometryPairs.add(pair);
			});
			chunkReport.put("underground_geometry_block_pairs", geometryPairs);
			chunkReport.put("independent_native_floor_grid", nativeFloor);
			chunkReport.put("geometry_comparison_envelope",
					"Below the minimum enclosing4-block native-grid floor minus24. Neither FULL floor defines this envelope. "
							+ "Air, liquid water, lava and solid occupancy remain distinct; only non-solid decoration and leaves normalize to air.");
			chunkReport.put("deep_liquid_floor_quantiles", quantiles(deepFloorsForChunk));
			chunkReport.put("deep_columns", deepFloorsForChunk.size());
			// Null means the chunk had no deep column, since the margin was never lowered from its
			// start value.
			chunkReport.put("minimum_deep_bedrock_margin", minimumMargin == Integer.MAX_VALUE ? null : minimumMargin);
			chunkReport.put("lava_in_open_water", lavaInOpenDeepWater);
			chunkReport.put("open_liquid_gaps", openDeepGaps);
			chunkReport.put("natural_vents", vents);
			fullReports.add(chunkReport);
			if (biomeMismatches != 0)
				failures.add("Zoomed biome counterpart mismatch in FULL chunk " + chunkX + "," + chunkZ);
			if (undergroundMismatches != 0)
				failures.add("FULL underground occupancy differs at " + chunkX + "," + chunkZ
						+ "; requires explicit carver/feature attribution: " + undergroundMismatches);
			// Any lava or gap in deep water, or a bedrock margin under 10, fails the chunk.
			if (lavaInOpenDeepWater + openDeepGaps > 0 || minimumMargin < 10)
				failures.add("Deep liquid/bedrock safety failed in chunk " + chunkX + "," + chunkZ);
			if (vents.stream().anyMatch(vent -> !Boolean.TRUE.equals(vent.get("source_water_above"))))
				failures.add("Natural Silbern vent lacks source water above in chunk " + chunkX + "," + chunkZ);
		}

		/**
		 * Asks both dimensions for the chunk at CARVERS and compares geometry below the interior
		 * ceiling. The comparison only counts if both centers are exactly at CARVERS and no chunk
		 * in either 3 × 3 area has reached FEATURES, both before and after the scan. Otherwise the
		 * result stays `unavailable` and a gap is logged.
		 */
		Map<String, Object> preDecorationChunk(int chunkX, int chunkZ, int[] nativeFloor) {
			var source = soul.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.CARVERS, true);
			var counterpart = silbern.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.CARVERS, true);
			if (source == null || counterpart == null)
				throw new IllegalStateException("Requested CARVERS chunk was unavailable");
			var sourceStatus = source.getHighestGeneratedStatus();
			var silbernStatus = counterpart.getHighestGeneratedStatus();
			var result = new LinkedHashMap<String, Object>();
			result.put("requested_checkpoint", ChunkStatus.CARVERS.getName());
			result.put("source_status", sourceStatus.getName());
			result.put("target_status", silbernStatus.getName());
			var decorated = decoratedNeighbors(soul, chunkX, chunkZ);
			decorated.addAll(decoratedNeighbors(silbern, chunkX, chunkZ));
			result.put("decorated_neighbors", decorated);
			// These defaults are what the early returns leave behind, so an unavailable checkpoint
			// never reports a pass.
			result.put("status", "unavailable");
			result.put("passed", null);
			result.put("compared_cells", 0L);
			result.put("normalized_geometry_mismatches", null);
			if (!preDecorationComparable(sourceStatus, silbernStatus, !decorated.isEmpty())) {
				result.put("reason", "A center was not exactly CARVERS or a loaded3x3 neighbor had already "
						+ "reached FEATURES; decoration may have written into this chunk.");
				gaps.add("Pre-decoration checkpoint unavailable at " + chunkX + "," + chunkZ + ": "
						+ sourceStatus + "/" + silbernStatus + ", decorated neighbors=" + decorated.size());
				return result;
			}
			long cells = 0;
			long mismatches = 0;
			var signatures = new TreeMap<String, Long>();
			var details = new TreeMap<String, Map<String, Object>>();
			var examples = new TreeMap<String, List<Map<String, Object>>>();
			var position = new BlockPos.MutableBlockPos();
			for (int z = chunkZ << 4; z < (chunkZ << 4) + 16; z++) {
				for (int x = chunkX << 4; x < (chunkX << 4) + 16; x++) {
					int openFloorCeiling = interiorCeiling(nativeFloor, x & 15, z & 15);
					for (int y = silbern.getMinY(); y <= silbern.getMaxY()
							&& y < openFloorCeiling; y++) {
						position.set(x, y, z);
						var sourceState = source.getBlockState(position);
						var targetState = counterpart.getBlockState(position);
						cells++;
						if (geometry(sourceState) != geometry(targetState)) {
							mismatches++;
							var signature = sourceState.toString() + " => " + targetState.toString();
							signatures.merge(signature, 1L, Long::sum);
							details.computeIfAbsent(signature, ignored -> Map.of("source_state",
									BlockState.CODEC.encodeStart(JsonOps.INSTANCE, sourceState).getOrThrow(),
									"target_state", BlockState.CODEC.encodeStart(JsonOps.INSTANCE, targetState).getOrThrow()));
							var pairExamples = examples.computeIfAbsent(signature, ignored -> new ArrayList<>());
							if (pairExamples.size() < 8)
								pairExamples.add(Map.of("position", List.of(x, y, z),
										"source_quart_biome", id(source.getNoiseBiome(x >> 2, y >> 2, z >> 2)),
										"target_quart_biome", id(counterpart.getNoiseBiome(x >> 2, y >> 2, z >> 2)),
										"independent_interior_ceiling", openFloorCeiling));
						}
					}
				}
			}
			// Status is checked again after the scan, because neighbour generation may have moved
			// on meanwhile. In that case the comparison is discarded instead of trusted.
			var afterDecorationNeighbors = decoratedNeighbors(soul, chunkX, chunkZ);
			afterDecorationNeighbors.addAll(decoratedNeighbors(silbern, chunkX, chunkZ));
			var endSourceStatus = source.getHighestGeneratedStatus();
			var endSilbernStatus = counterpart.getHighestGeneratedStatus();
			result.put("source_status_after", endSourceStatus.getName());
			result.put("target_status_after", endSilbernStatus.getName());
			result.put("decorated_neighbors_after", afterDecorationNeighbors);
			if (!preDecorationComparable(endSourceStatus, endSilbernStatus, !afterDecorationNeighbors.isEmpty())) {
				result.put("reason", "Generation advanced into FEATURES during the snapshot; comparison discarded.");
				gaps.add("Pre-decoration checkpoint became unavailable during snapshot at " + chunkX + "," + chunkZ);
				return result;
			}
			var geometryPairs = new ArrayList<Map<String, Object>>();
			signatures.forEach((signature, count) -> {
				var pair = new LinkedHashMap<String, Object>(details.get(signature));
				pair.put("count", count);
				pair.put("examples", examples.get(signature));
				geometryPairs.add(pair);
			});
			result.put("status", "compared");
			result.put("passed", mismatches == 0);
			result.put("compared_cells", cells);
			result.put("normalized_geometry_mismatches", mismatches);
			result.put("geometry_block_pairs", geometryPairs);
			if (mismatches != 0)
				failures.add("CARVERS pre-decoration cavity occupancy differs at " + chunkX + "," + chunkZ + ": " + mismatches);
			return result;
		}

		/**
		 * Lists chunks in the 3 × 3 area, the center included, that already reached FEATURES. With
		 * load set to false the lookup never starts generation, and unloaded chunks are left out.
		 */
		List<Map<String, Object>> decoratedNeighbors(ServerLevel level, int chunkX, int chunkZ) {
			var result = new ArrayList<Map<String, Object>>();
			for (int z = -1; z <= 1; z++) {
				for (int x = -1; x <= 1; x++) {
					var neighbor = level.getChunkSource().getChunk(chunkX + x, chunkZ + z, ChunkStatus.EMPTY, false);
					if (neighbor != null && neighbor.getHighestGeneratedStatus().isOrAfter(ChunkStatus.FEATURES)) {
						result.add(Map.of("dimension", level.dimension().identifier().toString(), "chunk",
								List.of(chunkX + x, chunkZ + z), "status", neighbor.getHighestGeneratedStatus().getName()));
					}
				}
			}
			return result;
		}

		/**
		 * Throws once the budget is used up. `run` catches it, marks the report as an error and
		 * writes whatever has been collected.
		 */
		void checkTime() {
			if (System.nanoTime() - started > seconds * 1_000_000_000L)
				throw new IllegalStateException("Silbern audit exhausted its explicit time bound; partial evidence retained");
		}

		/**
		 * Rewrites the whole report file each time, adding the elapsed time.
		 */
		void write() throws IOException {
			report.put("elapsed_seconds", (System.nanoTime() - started) / 1_000_000_000.0D);
			writeJson(directory.resolve("silbern.json"), report);
		}
	}

	/**
	 * Rejects null, blank, raw `item`, `block` or `biome` translation keys under `bleachcraft`,
	 * and raw namespaced ids. For example, `biome.bleachcraft.silbern.x` is not readable.
	 */
	static boolean readable(String value) {
		return value != null && !value.isBlank() && !value.matches("(?:item|block|biome)\\.bleachcraft\\..*")
				&& !value.startsWith("bleachcraft:");
	}

	/**
	 * Lakes, ores, springs, geodes, dripstone and two deep-sea features count as critical. The
	 * first two are matched by id prefix and the rest by exact id.
	 */
	static boolean criticalFeature(String id) {
		return id.startsWith("bleachcraft:soul_society/lakes/") || id.startsWith("bleachcraft:soul_society/ores/")
				|| id.startsWith("minecraft:ore_") || Set.of("minecraft:lake_lava_underground",
				"minecraft:spring_water", "minecraft:spring_lava", "minecraft:amethyst_geode",
				"minecraft:large_dripstone", "minecraft:dripstone_cluster", "minecraft:pointed_dripstone",
				"bleachcraft:soul_society/hadal_outcrops", "bleachcraft:soul_society/hydrothermal_vents")
				.contains(id);
	}

	// Lowest of the four grid floors around the column, lowered by 24 blocks
	static int interiorCeiling(int[] nativeFloor, int localX, int localZ) {
		// For example, local x 5 and z 14 give cell x 1 and z 3. That reads grid indices 16, 17,
		// 21 and 22 and subtracts 24 from their minimum.
		if (nativeFloor.length != 25 || localX < 0 || localX > 15 || localZ < 0 || localZ > 15)
			throw new IllegalArgumentException("Expected a5x5 native floor grid and an in-chunk column");
		int x = localX / 4;
		int z = localZ / 4;
		return Math.min(
				Math.min(nativeFloor[z * 5 + x], nativeFloor[z * 5 + x + 1]),
				Math.min(nativeFloor[(z + 1) * 5 + x], nativeFloor[(z + 1) * 5 + x + 1])) - 24;
	}

	static boolean preDecorationComparable(ChunkStatus source, ChunkStatus silbern,
			boolean decoratedNeighbor) {
		// Both centers must sit exactly at CARVERS. Any later status, or a decorated neighbour,
		// means decoration may already have written into the chunk.
		return source == ChunkStatus.CARVERS && silbern == ChunkStatus.CARVERS && !decoratedNeighbor;
	}

	private static boolean aquatic(Counterpart counterpart) {
		// Families whose occupancy is judged by water at the chosen Y.
		return Set.of("ocean", "marine", "trench", "lake", "river", "freshwater").contains(counterpart.family());
	}

	// Seeded 64-bit mix of the site position, used to pick candidates deterministically
	private static long priority(Site site, long seed) {
		// The seed is XOR-ed with the coordinates after multiplying them by fixed odd constants.
		// Then two multiply-and-shift rounds spread the bits. The same site and seed always give
		// the same priority, and pools prefer lower values.
		long value = seed ^ ((long) site.x() * 0x9E3779B97F4A7C15L) ^ ((long) site.z() * 0xC2B2AE3D27D4EB4FL)
				^ site.y();
		value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
		value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
		return value ^ (value >>> 31);
	}

	private static int top(NoiseColumn column, ServerLevel level, boolean floor) {
		// The floor uses the `OCEAN_FLOOR_WG` predicate, so water is passed through. The surface
		// uses `WORLD_SURFACE_WG`. The scan goes from the top down, and a column with no match
		// gives min Y minus 1.
		var predicate = (floor ? Heightmap.Types.OCEAN_FLOOR_WG : Heightmap.Types.WORLD_SURFACE_WG).isOpaque();
		for (int y = level.getMaxY(); y >= level.getMinY(); y--) {
			if (predicate.test(column.getBlock(y)))
				return y;
		}
		return level.getMinY() - 1;
	}

	// 0 = air, leaves or other non-solid blocks, 1 = water, 2 = lava, 3 = solid
	static int geometry(BlockState state) {
		// Leaves are tested before the opacity check, so they always give 0. A waterlogged block
		// that passes the opacity check gives 3, because fluids are only checked afterwards.
		if (state.isAir() || state.is(BlockTags.LEAVES))
			return 0;
		if (Heightmap.Types.OCEAN_FLOOR_WG.isOpaque().test(state))
			return 3;
		if (state.getFluidState().is(FluidTags.WATER))
			return 1;
		if (state.getFluidState().is(FluidTags.LAVA))
			return 2;
		return 0;
	}

	private static boolean vegetation(BlockState state) {
		var id = blockId(state);
		// Matching is on id substrings. `&&` binds tighter than `||`, so only the grass test
		// excludes `grass_block`. `short_grass` counts as vegetation, but `grass_block` does not.
		return state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS) || id.contains("fern") || id.contains("flower")
				|| id.contains("grass") && !id.contains("grass_block") || id.contains("bush")
				|| id.contains("moss_carpet") || id.contains("lily") || id.contains("mushroom")
				|| id.contains("lichen") || id.contains("reed");
	}

	private static List<Integer> quantiles(List<Integer> values) {
		if (values.isEmpty())
			return List.of();
		// Sorts the caller's list in place, so it must be mutable.
		Collections.sort(values);
		int last = values.size() - 1;
		// The five values are the minimum, the 10th, 50th and 90th percentiles, and the maximum,
		// found by rounding the index down. With 11 values, `last` is 10 and the indices are 0, 1,
		// 5, 9 and 10.
		return List.of(values.getFirst(), values.get(last / 10), values.get(last / 2), values.get(last * 9 / 10),
				values.getLast());
	}

	private static Holder<Biome> biome(ServerLevel level, String id) {
		// Throws if the id is not registered.
		return level.registryAccess().lookupOrThrow(Registries.BIOME)
				.getOrThrow(ResourceKey.create(Registries.BIOME, Identifier.parse(id)));
	}

	private static List<String> carvers(Biome biome) {
		var result = new ArrayList<String>();
		// Keeps the biome's carver order, because `registry` compares the lists in order.
		biome.getGenerationSettings().getCarvers().forEach(holder -> result.add(id(holder)));
		return result;
	}

	private static Set<String> possible(NoiseBasedChunkGenerator generator) {
		var result = new TreeSet<String>();
		// Sorted ids, so that membership can be compared with the catalog's key sets.
		generator.getBiomeSource().possibleBiomes().forEach(holder -> result.add(id(holder)));
		return result;
	}

	private static RandomState random(ServerLevel level, NoiseBasedChunkGenerator generator, long seed) {
		// Builds a random state for any seed from the generator's settings and the noise registry,
		// independent of the level's own state.
		return RandomState.create(generator.generatorSettings().value(),
				level.registryAccess().lookupOrThrow(Registries.NOISE), seed);
	}

	private static String at(NoiseBasedChunkGenerator generator, RandomState random, int x, int y, int z) {
		// Computes the biome from noise at the quart cell containing the block, using the given
		// random state's climate sampler.
		return id(generator.getBiomeSource().getNoiseBiome(x >> 2, y >> 2, z >> 2, random.sampler()));
	}

	private static String id(Holder<?> holder) {
		// Throws for a holder that has no registry key.
		return holder.unwrapKey().orElseThrow().identifier().toString();
	}

	private static String blockId(BlockState state) {
		return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
	}

	private static Set<String> difference(Collection<String> expected, Collection<String> actual) {
		// Returns a sorted copy of `expected` without the `actual` entries. Neither input is
		// changed.
		var result = new TreeSet<>(expected);
		result.removeAll(actual);
		return result;
	}

	private static String resource(String path) {
		// The path is resolved from the classpath root. A missing resource throws instead of
		// returning null.
		try (InputStream stream = SilbernWorldgenAudit.class.getResourceAsStream("/" + path)) {
			if (stream == null)
				throw new IllegalArgumentException("Missing packaged audit reference " + path);
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException failure) {
			throw new IllegalStateException(failure);
		}
	}

	private static MessageDigest digest() {
		try {
			// A new digest each call, so callers never share digest state.
			return MessageDigest.getInstance("SHA-256");
		} catch (Exception failure) {
			throw new IllegalStateException(failure);
		}
	}

	private static String hash(byte[] bytes) {
		return HexFormat.of().formatHex(digest().digest(bytes));
	}

	private static String hashFile(Path path) throws IOException {
		var digest = digest();
		// Streams the file in 64 KiB blocks so that a large jar is never fully loaded into memory.
		try (InputStream stream = Files.newInputStream(path)) {
			byte[] buffer = new byte[65536];
			for (int read; (read = stream.read(buffer)) != -1;)
				digest.update(buffer, 0, read);
		}
		return HexFormat.of().formatHex(digest.digest());
	}

	private static void writeJson(Path path, Object value) throws IOException {
		// Replaces the whole file each time and ends it with a newline.
		Files.writeString(path, JSON.toJson(value) + "\n", StandardCharsets.UTF_8);
	}
}
