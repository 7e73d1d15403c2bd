/*
 * When the bleachcraft.silbernDrySnowAudit system property is set, runs a one-shot audit after
 * server start that records how much owned land shows snow or ice at three fixed seed-42 sites in
 * the Silbern dimension, before and after forced precipitation. onServerStarted keeps a fixed
 * order: a stage-9 emitter check, FULL generation of nine chunks, a base-height comparison against
 * Soul Society, a first measure pass, eight precipitation ticks per column under rain, then a
 * second measure pass. Every step writes into one shared report map and failures list, which save
 * writes as report.json next to two per-column CSV files. Once the audit runs, the server is
 * halted whether it succeeds or fails.
 */
package net.mcreator.bleachcraft.worldgen.silbern;

import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/** Runtime probe of snow and ice coverage at known Silbern sites. */
@EventBusSubscriber(modid = "bleachcraft")
public final class SilbernDrySnowAudit {
	private SilbernDrySnowAudit() {}

	/**
	 * A probe location: the biome id expected there and block coordinates x and z, from which the
	 * site's chunk strip is derived.
	 */
	private record Site(String name, String biome, int x, int z) {}

	/**
	 * One chunk to generate and measure; x and z here are chunk coordinates, not block
	 * coordinates.
	 */
	private record RequestedChunk(Site site, int x, int z) {}

	/**
	 * Each site becomes a three-chunk strip along x, so nine chunks are requested in all.
	 */
	private static final List<Site> SITES = List.of(
			new Site("low_mesas", "bleachcraft:silbern/snowy_mesas", -2048, -6144),
			new Site("high_mesas", "bleachcraft:silbern/snowy_mesas", 17152, 3840),
			new Site("cold_desert", "bleachcraft:silbern/cold_desert", -13056, 2304));

	@SubscribeEvent
	public static void onServerStarted(ServerStartedEvent event) {
		// Boolean.getBoolean reads a JVM system property, so the audit does nothing unless the
		// server is launched with it set to true.
		if (!Boolean.getBoolean("bleachcraft.silbernDrySnowAudit"))
			return;
		MinecraftServer server = event.getServer();
		Path output = Path.of(System.getProperty("bleachcraft.silbernDrySnowDir", "silbern-dry-snow-audit"));
		Map<String, Object> report = new LinkedHashMap<>();
		List<String> failures = new ArrayList<>();
		// A report.json saved mid-run keeps this value until the final save replaces it.
		report.put("schema_version", 1);
		report.put("status", "running");
		// The list is stored by reference, so failures added later by the check methods appear in
		// every save without putting it again.
		report.put("failures", failures);
		report.put("seed", server.overworld().getSeed());
		report.put("bop_loaded", ModList.get().isLoaded("biomesoplenty"));
		report.put("limitations", List.of(
				"Selected three-chunk strips at three known seed-42 sites are local scenery checks, not dimension-wide coverage estimates.",
				"Coverage excludes neighboring biomes, water columns, foliage and trunks; underlying mirror checks sample 16 columns per requested chunk.",
				"Weather evidence is eight native tickPrecipitation callbacks per requested column under active rain, not an elapsed natural weather simulation.",
				"Ice within the upper four solid surface blocks is reported separately from visibly exposed ice; snow may cover an ice substrate.",
				"Shared emitter placement is checked in every biome, but this probe does not rerun the previously accepted giant-spire geometry or performance campaign."));
		long started = System.nanoTime();
		try {
			// The site coordinates only fit seed 42; any other seed ends up in the catch block as
			// an error report.
			if (server.overworld().getSeed() != 42L)
				throw new IllegalArgumentException("Dry-snow workload requires seed 42");
			ServerLevel winter = server.getLevel(BleachDimensions.SILBERN);
			ServerLevel soul = server.getLevel(BleachDimensions.SOUL_SOCIETY);
			if (winter == null || soul == null)
				throw new IllegalStateException("Both dimensions are required");
			Files.createDirectories(output);
			// Hashes the file the class was loaded from so the report identifies the build; when
			// the code source is not a regular file, such as a class directory, the field is left
			// out.
			Path code = Path
					.of(SilbernDrySnowAudit.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			if (Files.isRegularFile(code))
				report.put("artifact_sha256",
						HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(code))));
			report.put("common_ice_emitter", emitterCheck(winter, failures));

			List<RequestedChunk> requested = new ArrayList<>();
			// Example: low_mesas at x -2048 gives chunk -128, so chunks -129, -128 and -127 at
			// chunk z -384 (-6144 >> 4); the arithmetic shift floors negatives, matching chunk
			// coordinates.
			for (Site site : SITES)
				for (int dx = -1; dx <= 1; dx++)
					requested.add(new RequestedChunk(site, (site.x >> 4) + dx, site.z >> 4));
			report.put("requested_chunks", requested);
			long generationStart = System.nanoTime();
			for (RequestedChunk c : requested) {
				// Loads each chunk synchronously at FULL status so every generation stage,
				// features included, has run before any block is read.
				winter.getChunk(c.x, c.z, ChunkStatus.FULL, true);
				BleachcraftMod.LOGGER.info("[Silbern dry snow] FULL {} {},{}", c.site.name, c.x, c.z);
				// The time bound is checked only between chunks, so one slow chunk can run past
				// ten minutes before the throw.
				if ((System.nanoTime() - generationStart) / 1e9 > 600.0)
					throw new IllegalStateException("Generation exceeded ten-minute bound");
			}
			report.put("full_generation_seconds", (System.nanoTime() - generationStart) / 1e9);
			report.put("mirror", mirror(soul, winter, requested, failures));
			report.put("before_precipitation", measure(winter, requested, output.resolve("before_columns.csv"), failures));
			// Saves an intermediate report so the before-precipitation data survives if the
			// weather step fails.
			save(output, report);
			// Turns on rain without thunder for 12000 ticks and sets the Silbern rain level
			// straight to 1, so tickPrecipitation sees full rain at once instead of waiting for
			// the level to ramp up.
			server.setWeatherParameters(0, 12000, true, false);
			winter.setRainLevel(1.0f);
			// 8 passes × 9 chunks × 256 columns = 18432 calls; y is 0 because tickPrecipitation
			// finds the surface itself from the heightmap, so only x and z matter.
			for (int pass = 0; pass < 8; pass++)
				for (RequestedChunk c : requested)
					for (int z = 0; z < 16; z++)
						for (int x = 0; x < 16; x++)
							winter.tickPrecipitation(new BlockPos(c.x * 16 + x, 0, c.z * 16 + z));
			report.put("after_precipitation", measure(winter, requested, output.resolve("after_columns.csv"), failures));
			report.put("status", "complete");
			report.put("passed_checked_contracts", failures.isEmpty());
		} catch (Exception failure) {
			// Any exception, including the seed and dimension checks, becomes a failure string and
			// an error status instead of propagating.
			failures.add(failure.toString());
			report.put("status", "error");
			BleachcraftMod.LOGGER.error("Silbern dry snow audit failed", failure);
		} finally {
			report.put("total_seconds", (System.nanoTime() - started) / 1e9);
			try {
				save(output, report);
			} catch (Exception failure) {
				BleachcraftMod.LOGGER.error("Cannot save dry snow report", failure);
			}
			// halt(false) stops the server without waiting for it, ending the audit run.
			server.halt(false);
		}
	}

	/**
	 * For every biome the Silbern biome source can produce, requires the first placed feature of
	 * generation stage index 9 to be bleachcraft:silbern/ice/landforms. A biome with fewer than
	 * ten stages or an empty stage 9 gives an empty string and counts as bad. Any count other than
	 * 53 or any bad biome adds a single failure.
	 */
	private static Map<String, Object> emitterCheck(ServerLevel level, List<String> failures) {
		// The cast throws if the generator is not noise-based, and onServerStarted then reports an
		// error.
		NoiseBasedChunkGenerator generator = (NoiseBasedChunkGenerator) (Object) level.getChunkSource().getGenerator();
		int checked = 0, bad = 0;
		for (Holder<Biome> biome : generator.getBiomeSource().possibleBiomes()) {
			List<HolderSet<PlacedFeature>> stages = biome.value().getGenerationSettings().features();
			// A placed feature with no registry key makes orElseThrow abort the whole audit rather
			// than count as bad.
			String first = stages.size() > 9 && stages.get(9).size() > 0
					? stages.get(9).get(0).unwrapKey().orElseThrow().identifier()
							.toString()
					: "";
			if (!first.equals("bleachcraft:silbern/ice/landforms"))
				bad++;
			checked++;
		}
		if (checked != 53 || bad != 0)
			failures.add("Common emitter must remain first in stage 9 for all 53 Silbern biomes");
		return Map.of("biomes_checked", checked, "incorrect_stage_or_owner", bad);
	}

	/**
	 * Compares the OCEAN_FLOOR_WG base height each dimension's generator computes on a 4×4 grid
	 * per chunk (offsets 2, 6, 10, 14), giving 16 columns per chunk and 144 for nine chunks. Every
	 * pair is kept as a sample; any difference adds one failure carrying the mismatch count. This
	 * base height is the first y above the solid column, hence the first_air labels.
	 */
	private static Map<String, Object> mirror(ServerLevel soul, ServerLevel winter, List<RequestedChunk> requested,
			List<String> failures) {
		NoiseBasedChunkGenerator sg = (NoiseBasedChunkGenerator) (Object) soul.getChunkSource().getGenerator();
		NoiseBasedChunkGenerator wg = (NoiseBasedChunkGenerator) (Object) winter.getChunkSource().getGenerator();
		RandomState sr = soul.getChunkSource().randomState(), wr = winter.getChunkSource().randomState();
		int columns = 0, mismatches = 0;
		List<Map<String, Object>> sample = new ArrayList<>();
		for (RequestedChunk c : requested)
			for (int z = 2; z < 16; z += 4)
				for (int x = 2; x < 16; x += 4) {
					int bx = c.x * 16 + x, bz = c.z * 16 + z;
					int sy = sg.getBaseHeight(bx, bz, Heightmap.Types.OCEAN_FLOOR_WG, soul, sr);
					int wy = wg.getBaseHeight(bx, bz, Heightmap.Types.OCEAN_FLOOR_WG, winter, wr);
					if (sy != wy)
						mismatches++;
					columns++;
					sample.add(Map.of("x", bx, "z", bz, "soul_first_air", sy, "silbern_first_air", wy));
				}
		if (mismatches != 0)
			failures.add("Underlying height mirror mismatch: " + mismatches);
		return Map.of("columns", columns, "mismatches", mismatches, "samples", sample);
	}

	/**
	 * Classifies every column of each requested chunk, writes one CSV row per column and adds
	 * owned columns to a per-site Coverage. A column is owned only if the biome at its ground
	 * block equals the site biome, its cover is not water and its ground is at y 63 or higher. A
	 * site with fewer than 128 owned columns out of its 768 adds a failure.
	 */
	private static List<Map<String, Object>> measure(ServerLevel level, List<RequestedChunk> requested, Path csvFile,
			List<String> failures) throws Exception {
		// Insertion order follows requested, which is built site by site, so report rows come out
		// in SITES order.
		Map<String, Coverage> sites = new LinkedHashMap<>();
		try (BufferedWriter csv = Files.newBufferedWriter(csvFile)) {
			csv.write(
					"site,x,z,ground_y,actual_biome,owned_land,ground_block,cover,ice_upper_four_blocks,precipitation\n");
			for (RequestedChunk c : requested) {
				Coverage totals = sites.computeIfAbsent(c.site.name, ignored -> new Coverage(c.site));
				LevelChunk chunk = (LevelChunk) level.getChunk(c.x, c.z, ChunkStatus.FULL, true);
				for (int z = 0; z < 16; z++)
					for (int x = 0; x < 16; x++) {
						int bx = c.x * 16 + x, bz = c.z * 16 + z;
						// The scan starts just above the WORLD_SURFACE height, capped at the
						// world's maximum y.
						int top = Math.min(level.getMaxY(),
								chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) + 1);
						// When no ground block is found, the column reports the world minimum y
						// and minecraft:air.
						int floor = level.getMinY();
						String cover = "exposed";
						BlockState ground = Blocks.AIR.defaultBlockState();
						for (int y = top; y >= level.getMinY(); y--) {
							BlockPos pos = new BlockPos(bx, y, bz);
							BlockState state = chunk.getBlockState(pos);
							if (state.isAir())
								continue;
							// Leaves and logs reset cover to exposed, so snow lying on a canopy
							// does not count once the scan passes into the tree; ground below can
							// still set snow or ice.
							if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)) {
								cover = "exposed";
								continue;
							}
							// A snow layer is not ground, so the scan goes on down and the ground
							// block then decides between snow and ice.
							if (state.is(Blocks.SNOW)) {
								cover = "snow";
								continue;
							}
							// Waterlogged blocks also carry a fluid state, so they mark the column
							// as water, which later excludes it from ownership even if solid
							// ground follows.
							if (!state.getFluidState().isEmpty()) {
								cover = "water";
								continue;
							}
							// Powder snow has no full collision shape, so it is named here
							// explicitly so that it counts as ground.
							if (state.is(Blocks.POWDER_SNOW) || state.isCollisionShapeFullBlock(level, pos)) {
								floor = y;
								ground = state;
								if (snow(state)) {
									cover = "snow";
								} else if (ice(state) && !cover.equals("snow")) {
									cover = "ice";
								}
								break;
							}
						}
						// The biome is read at the ground block, so it belongs to the same block
						// that was classified.
						BlockPos pos = new BlockPos(bx, floor, bz);
						Holder<Biome> biome = level.getBiome(pos);
						String actual = biome.unwrapKey().orElseThrow().identifier().toString();
						boolean owned = actual.equals(c.site.biome) && !cover.equals("water") && floor >= 63;
						boolean iceSubstrate = false;
						// Checks the ground block and the three below it (dy 0 to 3) for ice,
						// whatever the visible cover is.
						for (int dy = 0; dy < 4; dy++)
							if (ice(chunk.getBlockState(pos.below(dy))))
								iceSubstrate = true;
						String material = BuiltInRegistries.BLOCK.getKey(ground.getBlock()).toString();
						// Precipitation is taken one block above ground with sea level 63; its
						// enum name, such as SNOW or RAIN, goes into the weather tally.
						String weather = biome.value().getPrecipitationAt(pos.above(), 63).name();
						if (owned) {
							totals.columns++;
							// Each owned column adds one to exactly one key of each tally, so
							// every map's values sum to columns.
							totals.cover.merge(cover, 1L, Long::sum);
							totals.material.merge(material, 1L, Long::sum);
							totals.weather.merge(weather, 1L, Long::sum);
							if (iceSubstrate)
								totals.iceSubstrate++;
							totals.minY = Math.min(totals.minY, floor);
							totals.maxY = Math.max(totals.maxY, floor);
						} else {
							totals.excluded++;
						}
						// A row is written for every column, owned or excluded, so the CSV always
						// has 256 rows per chunk.
						csv.write(c.site.name + "," + bx + "," + bz + "," + floor + "," + actual + "," + owned
								+ "," + material + "," + cover + "," + iceSubstrate + "," + weather + "\n");
					}
			}
		}
		List<Map<String, Object>> result = new ArrayList<>();
		for (Coverage coverage : sites.values()) {
			if (coverage.columns < 128L)
				failures.add("Insufficient owned land columns at " + coverage.site.name + ": " + coverage.columns);
			result.add(coverage.report());
		}
		return result;
	}

	/**
	 * Only these three ice blocks count as ice, both for cover and for the upper-four-blocks
	 * check.
	 */
	private static boolean ice(BlockState state) {
		return state.is(Blocks.ICE) || state.is(Blocks.PACKED_ICE) || state.is(Blocks.BLUE_ICE);
	}

	private static boolean snow(BlockState state) {
		return state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.POWDER_SNOW);
	}

	/**
	 * Per-site totals filled by measure; minY and maxY start at the int extremes so the first
	 * owned column sets both, and they keep those extremes if no column is owned.
	 */
	private static final class Coverage {
		final Site site;
		long columns, excluded, iceSubstrate;
		int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
		/**
		 * TreeMaps keep the tally keys sorted in the JSON output.
		 */
		final Map<String, Long> cover = new TreeMap<>(), material = new TreeMap<>(), weather = new TreeMap<>();

		Coverage(Site site) {
			this.site = site;
		}

		Map<String, Object> report() {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("site", site.name);
			row.put("biome", site.biome);
			row.put("x", site.x);
			row.put("z", site.z);
			row.put("owned_land_columns", columns);
			row.put("excluded_columns", excluded);
			row.put("min_ground_y", minY);
			row.put("max_ground_y", maxY);
			row.put("cover_columns", cover);
			row.put("solid_surface_materials", material);
			row.put("weather_columns", weather);
			// Example: 300 owned columns with 180 snow and 30 ice give 210 / 300 = 0.7; ice cover
			// is never set on a snow column, so nothing is counted twice, and the zero guard gives
			// 0 instead of NaN.
			row.put("snow_or_ice_fraction",
					columns == 0 ? 0d : (cover.getOrDefault("snow", 0L) + cover.getOrDefault("ice", 0L)) / (double) columns);
			row.put("upper_four_blocks_ice_columns", iceSubstrate);
			row.put("upper_four_blocks_ice_fraction", columns == 0 ? 0d : iceSubstrate / (double) columns);
			return row;
		}
	}

	/**
	 * Re-creates the directory if needed and overwrites report.json whole on each call, so the
	 * last successful save is what remains.
	 */
	private static void save(Path output, Map<String, Object> report) throws Exception {
		Files.createDirectories(output);
		Files.writeString(output.resolve("report.json"),
				new GsonBuilder().setPrettyPrinting().create().toJson(report), StandardCharsets.UTF_8);
	}
}
