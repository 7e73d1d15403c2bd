/*
 * Runs a world-generation evidence audit once the server has started, only when a system property
 * asks for it, and writes every result into a JSON report plus CSV and manifest files. The run
 * loads and checks the packaged biome catalog and leaf translations, then grid-scans both
 * dimensions under each fixed seed, recording mirror mismatches, surface-biome counts and
 * batched-height parity. It can then generate FULL chunks around chosen sites and measure them
 * (block hashes, ground cover, ice-plan replay), and optionally run the shadows travel audit. The
 * shared report map and failures list are filled as it goes and saved after each costly step, and
 * the server is halted at the end unless told to keep running.
 */
package net.mcreator.bleachcraft.worldgen.silbern;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.portal.ShadowsTravelAudit;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Opt-in evidence for Silbern environmental variety. The coarse scan samples
 * native OCEAN_FLOOR_WG columns and the generator's quart biome under five
 * fixed seeds, so its weather metric is a surface-biome prediction driven by
 * those sample columns, not measured finished-surface cover.
 *
 * FULL chunks are generated only when explicitly requested, either around the
 * coarse-scan sites of the running seed or from a sites manifest written by an
 * earlier run. The audit checks the Soul Society mirror for every coarse sample
 * and compares the batched base-height sampler against native heights.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class SilbernVarietyAudit {
    /**
     * Scanned in this order; when one of them equals the running world's seed, that scan's sites
     * become the FULL candidates (a world seeded 42 uses the third scan's sites), and a world with
     * any other seed gets none from the scan.
     */
    private static final long[] SEEDS = {0L, 1L, 42L, 12_345L, -2_026L};

    private SilbernVarietyAudit() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Boolean.getBoolean is true only when the property is exactly "true" in any letter case,
        // so an absent or misspelt flag leaves the server running normally with no audit.
        if (!Boolean.getBoolean("bleachcraft.silbernVarietyAudit")) return;
        MinecraftServer server = event.getServer();
        // A relative default resolves against the JVM working directory, so the logged and written
        // paths are absolute.
        Path dir = Path.of(System.getProperty("bleachcraft.silbernVarietyDir",
                "silbern-variety-audit")).toAbsolutePath();
        // Insertion order is kept so the JSON keys appear in the order they were put; the failures
        // list is stored by reference, so entries added later appear in every later save.
        Map<String, Object> report = new LinkedHashMap<>();
        List<String> failures = new ArrayList<>();
        long runStarted = System.nanoTime();
        report.put("schema_version", 1);
        report.put("failures", failures);
        // Intermediate saves show "running"; the end of the try or the catch replaces it with
        // "complete" or "error".
        report.put("status", "running");
        report.put("seed", server.overworld().getSeed());
        report.put("bop_loaded", ModList.get().isLoaded("biomesoplenty"));
        report.put("limitations", List.of(
                "Equal-area native sample columns predict weather eligibility; they are not measured finished-surface cover.",
                "FULL regions are deliberately selected habitats, not an unbiased area sample. Their aggregate must not be used as dimension-wide exposed share.",
                "Precipitation uses eight native ServerLevel.tickPrecipitation callbacks per column under active rain, not elapsed natural weather ticks.",
                "Compare independently generated manifests and chunk hashes to establish order/reload/native-BOP evidence; a single run cannot establish those claims."));
        try {
            Files.createDirectories(dir);
            Map<String, JsonObject> catalog = catalog();
            report.put("block_item_translations", translations(failures));
            ServerLevel soul = server.getLevel(BleachDimensions.SOUL_SOCIETY);
            ServerLevel winter = server.getLevel(BleachDimensions.SILBERN);
            if (soul == null || winter == null)
                throw new IllegalStateException("Both dimensions are required");
            // When the class is loaded from a jar, that jar is a regular file and its SHA-256 is
            // recorded; an exploded class directory fails the check and no hash key is written.
            Path code = Path.of(SilbernVarietyAudit.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            if (Files.isRegularFile(code))
                report.put("artifact_sha256", HexFormat.of().formatHex(
                        MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(code))));

            List<Map<String, Object>> scans = new ArrayList<>();
            report.put("area_samples", scans);
            List<Site> sites = new ArrayList<>();
            // With the scan skipped, sites stays empty unless a manifest supplies them, so FULL
            // generation then has nothing to expand.
            if (!Boolean.getBoolean("bleachcraft.silbernVarietySkipScan")) {
                for (long seed : SEEDS) {
                    List<Site> found = new ArrayList<>();
                    scans.add(scan(new Sampler(soul, seed), new Sampler(winter, seed),
                            catalog, dir, found, failures));
                    // A manifest is written for every seed, not only the running one, so a later
                    // run on any of these seeds can feed it back through the sites property.
                    manifest(dir.resolve("sites_" + seed + ".json"), seed, found);
                    if (seed == winter.getSeed()) sites = found;
                    // Saving after each seed keeps finished scans on disk if a later seed exceeds
                    // its time bound or throws.
                    save(dir, report);
                }
            }
            String input = System.getProperty("bleachcraft.silbernVarietySites", "");
            // A manifest replaces the scan's sites entirely; readSites throws when the manifest's
            // seed differs from the running world.
            if (!input.isBlank()) sites = readSites(Path.of(input), winter.getSeed());
            // full() already stores its result list under this key, so this put writes the same
            // list again once FULL work has finished.
            if (Boolean.getBoolean("bleachcraft.silbernVarietyFull"))
                report.put("full_regions", full(new Sampler(winter, winter.getSeed()),
                        sites, dir, report, failures));
            if (Boolean.getBoolean("bleachcraft.silbernVarietyShadows")) {
                String oldShadows = System.getProperty("bleachcraft.shadowsAudit");
                String oldSilbern = System.getProperty("bleachcraft.silbernAudit");
                // Both flags are forced on only for the duration of the travel audit; the finally
                // block puts the previous values back, or clears them, even if the audit throws.
                try {
                    System.setProperty("bleachcraft.shadowsAudit", "true");
                    System.setProperty("bleachcraft.silbernAudit", "true");
                    Map<String, Object> travel = ShadowsTravelAudit.run(server);
                    report.put("shadows_travel", travel);
                    // A missing or non-Boolean "passed" value is counted as a failure, not as a
                    // pass.
                    if (!Boolean.TRUE.equals(travel.get("passed")))
                        failures.add("Shadows travel regression failed");
                } finally {
                    restoreProperty("bleachcraft.shadowsAudit", oldShadows);
                    restoreProperty("bleachcraft.silbernAudit", oldSilbern);
                }
            }
            report.put("status", "complete");
            report.put("passed_checked_contracts", failures.isEmpty());
        } catch (Exception failure) {
            // Any exception ends all remaining steps; it is recorded as text in failures, and the
            // status becomes "error".
            failures.add(failure.toString());
            report.put("status", "error");
            BleachcraftMod.LOGGER.error("Silbern variety audit failed", failure);
        } finally {
            report.put("elapsed_seconds", (System.nanoTime() - runStarted) / 1_000_000_000.0);
            // The final save has its own catch so that a write error is logged and the halt below
            // still runs.
            try { save(dir, report); } catch (Exception failure) { BleachcraftMod.LOGGER.error("Cannot write variety evidence", failure); }
            // The server is halted after errors as well as after success, unless the keep-running
            // flag is set.
            if (!Boolean.getBoolean("bleachcraft.silbernVarietyKeepRunning")) server.halt(false);
        }
    }

    /**
     * A biome identity plus the scanned column (y is the Silbern ground height from the scan);
     * manifest serialises these four fields and readSites reads them back by the same names.
     */
    record Site(String biome, int x, int y, int z) {}

    private static Map<String, JsonObject> catalog() throws Exception {
        // The catalog is read from the classpath, so it reflects what is packaged with the running
        // code.
        try (InputStream in = SilbernVarietyAudit.class.getClassLoader().getResourceAsStream("data/bleachcraft/silbern_biomes.json")) {
            if (in == null) throw new IllegalStateException("Missing packaged catalog");
            JsonObject root = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            Map<String, JsonObject> map = new TreeMap<>();
            for (JsonElement element : root.getAsJsonArray("biomes")) {
                JsonObject row = element.getAsJsonObject();
                // Map.put returns the previous row for that id, so a second row with the same id
                // is rejected instead of silently overwriting the first.
                if (map.put(row.get("id").getAsString(), row) != null)
                    throw new IllegalStateException("Duplicate catalog identity");
            }
            // Both the row count and the count of distinct source_id values must be 53, so every
            // catalog biome maps to its own source biome and none share one.
            if (map.size() != 53 || map.values().stream()
                    .map(row -> row.get("source_id").getAsString()).distinct().count() != 53)
                throw new IllegalStateException("Expected 53 unique counterparts");
            return map;
        }
    }

    private static Map<String, Object> scan(Sampler soul, Sampler winter, Map<String, JsonObject> catalog,
            Path dir, List<Site> sites, List<String> failures) throws Exception {
        int radius = Integer.getInteger("bleachcraft.silbernVarietyRadius", 32_768);
        int step = Integer.getInteger("bleachcraft.silbernVarietyStep", 2_048);
        // Points per axis are (2r/step)+1: the defaults give 32768·2/2048+1 = 33, so 1089 columns;
        // radius 65536 with step 1024 gives 129² = 16641 and passes, while step 512 gives 257² =
        // 66049 and is rejected.
        if (radius < 1_024 || radius > 65_536 || step < 128 || step > 4_096
                || (((2L * radius) / step) + 1) * (((2L * radius) / step) + 1) > 18_000)
            throw new IllegalArgumentException("Area scan exceeds bounded grid budget");
        // TreeMaps sort their keys, so the counts and the chosen sites come out in a stable order
        // whatever the scan order.
        Map<String, Long> regimes = new TreeMap<>();
        Map<String, Long> biomes = new TreeMap<>();
        // Holds the first column met for each target biome, scanning rows from (-r, -r); these
        // become the sites for this seed.
        Map<String, Site> first = new TreeMap<>();
        long land = 0;
        long exposedWeather = 0;
        long mirrorMismatch = 0;
        long columns = 0;
        long start = System.nanoTime();
        try (BufferedWriter csv = Files.newBufferedWriter(dir.resolve("area_seed_" + winter.seed + ".csv"))) {
            csv.write("seed,x,z,soul_ground_y,silbern_ground_y,source_biome,target_biome,"
                    + "snow_regime,land,precipitation,authored_ice\n");
            for (int z = -radius; z <= radius; z += step) {
                for (int x = -radius; x <= radius; x += step) {
                    int soulY = soul.height(x, z);
                    int winterY = winter.height(x, z);
                    // The biome is taken at quart coordinates (block >> 2) at the Silbern ground
                    // height, using this sampler's seeded RandomState rather than the level's own.
                    Holder<Biome> holder = winter.generator.getBiomeSource()
                            .getNoiseBiome(x >> 2, winterY >> 2, z >> 2, winter.random.sampler());
                    String target = holder.unwrapKey().orElseThrow().identifier().toString();
                    String source = soul.biome(x, soulY, z);
                    JsonObject row = catalog.get(target);
                    if (row == null) throw new IllegalStateException("Uncatalogued biome: " + target);
                    // A column is a mismatch if the two dimensions disagree on ground height, or
                    // if the Soul Society biome at its own height is not the catalog's source_id
                    // for the Silbern biome; mismatches are counted, not thrown.
                    if (soulY != winterY || !source.equals(row.get("source_id").getAsString()))
                        mirrorMismatch++;
                    String regime = string(row, "snow_regime", "missing");
                    // Ice is true when the catalog names a landform profile outside these marine
                    // or empty values; a row without the key defaults to "none" and counts as no
                    // ice.
                    boolean ice = !List.of("none", "", "marine", "icebergs", "sparse_icebergs")
                            .contains(string(row, "ice_landform_profile", "none"));
                    // Precipitation is asked for the block just above ground, with sea level 63
                    // passed to the biome.
                    Biome.Precipitation precipitation = holder.value().getPrecipitationAt(
                            new BlockPos(x, winterY + 1, z), 63);
                    // Only columns with ground at y 63 or above are land: a column at 62 still
                    // goes to the CSV, the column count and the sites, but not to the regime,
                    // biome or exposure counts.
                    boolean dry = winterY >= 63;
                    if (dry) {
                        land++;
                        regimes.merge(regime, 1L, Long::sum);
                        biomes.merge(target, 1L, Long::sum);
                        // A land column counts as weather-exposed when its biome would not snow
                        // there and the catalog gives it no ice landform.
                        if (precipitation != Biome.Precipitation.SNOW && !ice) exposedWeather++;
                    }
                    first.putIfAbsent(target, new Site(target, x, winterY, z));
                    columns++;
                    csv.write(winter.seed + "," + x + "," + z + "," + soulY + ","
                            + winterY + "," + source + "," + target + "," + regime + ","
                            + dry + "," + precipitation + "," + ice + "\n");
                }
                // The time bound is checked once per finished row, so the limit can be exceeded by
                // up to one row's work before this throws.
                if ((System.nanoTime() - start) / 1_000_000_000.0 > 900.0)
                    throw new IllegalStateException("Per-seed scan exceeded 900-second bound");
            }
        }
        if (mirrorMismatch != 0) failures.add("Underlying mirror mismatch for seed "
                + winter.seed + ": " + mirrorMismatch);
        // Sites are appended in biome-id order because first is a TreeMap.
        sites.addAll(first.values());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("seed", winter.seed);
        result.put("columns", columns);
        result.put("land_columns", land);
        // For example, 300 land columns with 45 exposed gives 0.15; a seed with no land reports
        // 0.0 instead of dividing by zero.
        result.put("predicted_weather_exposed_fraction", land == 0 ? 0.0 : exposedWeather / (double) land);
        result.put("mirror_mismatches", mirrorMismatch);
        result.put("snow_regime_land_counts", regimes);
        result.put("surface_biome_land_counts", biomes);
        result.put("elapsed_seconds", (System.nanoTime() - start) / 1_000_000_000.0);
        // Parity runs after the sites are added, so it can include habitat cells found by this
        // very scan.
        result.put("batched_base_height_parity", heightSamplerParity(winter, sites, failures));
        BleachcraftMod.LOGGER.info("[Silbern variety] seed {}: {} land columns, weather exposure {}",
                winter.seed, land, result.get("predicted_weather_exposed_fraction"));
        return result;
    }

    private static List<Map<String, Object>> full(Sampler winter, List<Site> sites, Path dir,
            Map<String, Object> report, List<String> failures) throws Exception {
        int radius = Integer.getInteger("bleachcraft.silbernVarietyFullRadius", 0);
        int limit = Integer.getInteger("bleachcraft.silbernVarietyFullLimit", 64);
        // Radius is a ring of chunks around each site chunk: 0 means the site's chunk only, 2
        // means a 5×5 block of 25 chunks.
        if (radius < 0 || radius > 2 || limit < 1 || limit > 160)
            throw new IllegalArgumentException("Invalid FULL chunk bound");
        List<int[]> chunks = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        report.put("full_seed_batched_base_height_parity",
                heightSamplerParity(winter, sites, failures));
        for (Site site : sites) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    // Shifting by 4 floors negative coordinates, so block x = -1 lands in chunk
                    // -1, not chunk 0.
                    int x = (site.x >> 4) + dx;
                    int z = (site.z >> 4) + dz;
                    // seen.add runs first, so repeated chunks from overlapping sites are skipped;
                    // once the limit is hit later chunks are still marked seen but never added.
                    if (seen.add(x + "," + z) && chunks.size() < limit) chunks.add(new int[]{x, z});
                }
            }
        }
        // Reversing the list lets separate runs generate the same chunks in opposite order, so
        // their chunk hashes can be compared for order effects.
        if (Boolean.getBoolean("bleachcraft.silbernVarietyReverseOrder"))
            Collections.reverse(chunks);
        long generationStart = System.nanoTime();
        for (int[] chunk : chunks) {
            // Every chunk is brought to FULL before any is measured, so neighbouring generation
            // has finished when the measurements run.
            winter.level.getChunk(chunk[0], chunk[1], ChunkStatus.FULL, true);
            BleachcraftMod.LOGGER.info("[Silbern variety] FULL {},{}", chunk[0], chunk[1]);
            // The bound is checked after each chunk, so one slow chunk can push the total past
            // 1800 seconds before this throws.
            if ((System.nanoTime() - generationStart) / 1_000_000_000.0 > 1_800.0)
                throw new IllegalStateException("FULL generation exceeded 1800-second bound");
        }
        report.put("full_generation_seconds", (System.nanoTime() - generationStart) / 1_000_000_000.0);
        List<Map<String, Object>> results = new ArrayList<>();
        // The list goes into the report before it is filled, so each save inside the loop shows
        // the regions measured so far.
        report.put("full_regions", results);
        try (BufferedWriter csv = Files.newBufferedWriter(dir.resolve("full_columns.csv"))) {
            csv.write("x,z,native_ground_y,actual_ground_y,biome,ground_block,cover,leaves,logs,plants,top_y\n");
            for (int[] chunk : chunks) {
                results.add(measure(winter, chunk[0], chunk[1], csv));
                save(dir, report);
            }
        }
        if (Boolean.getBoolean("bleachcraft.silbernVarietyPrecipitation")) {
            // Forces rain with no thunder for 12000 ticks and full rain level so that each
            // precipitation callback runs under active rain.
            winter.level.getServer().setWeatherParameters(0, 12_000, true, false);
            winter.level.setRainLevel(1f);
            // Eight passes, each covering every column of every chunk in list order; for 64 chunks
            // that is 8 × 64 × 256 = 131072 calls.
            for (int pass = 0; pass < 8; pass++) for (int[] chunk : chunks)
                for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++)
                    winter.level.tickPrecipitation(new BlockPos((chunk[0] << 4) + x, 0, (chunk[1] << 4) + z));
            List<Map<String, Object>> weather = new ArrayList<>();
            try (BufferedWriter csv = Files.newBufferedWriter(dir.resolve("after_precipitation_columns.csv"))) {
                csv.write("x,z,native_ground_y,actual_ground_y,biome,ground_block,cover,leaves,logs,plants,top_y\n");
                // The after-rain measurements go to a separate CSV and report key, leaving the
                // FULL results as they were before the rain.
                for (int[] chunk : chunks) weather.add(measure(winter, chunk[0], chunk[1], csv));
            }
            report.put("after_eight_precipitation_passes", weather);
        }
        return results;
    }

    private static Map<String, Object> measure(Sampler winter, int cx, int cz, BufferedWriter csv) throws Exception {
        // The chunk is already at FULL from full(), so this call returns it, and the cast to
        // LevelChunk relies on that status.
        LevelChunk chunk = (LevelChunk) winter.level.getChunk(cx, cz, ChunkStatus.FULL, true);
        // One digest covers every block state of the chunk; the other covers only the positions of
        // packed and blue ice, so ice changes can be told apart from other changes.
        MessageDigest all = MessageDigest.getInstance("SHA-256");
        MessageDigest ice = MessageDigest.getInstance("SHA-256");
        Map<String, Long> ownedBlocks = new TreeMap<>();
        Map<String, Long> covers = new TreeMap<>();
        long iceBlocks = 0;
        // -449 is one below the lowest scanned y and marks "none found"; it remains in the report
        // when the chunk has no packed or blue ice.
        int maxIceY = -449;
        for (int dz = 0; dz < 16; dz++) {
            for (int dx = 0; dx < 16; dx++) {
                int x = (cx << 4) + dx;
                int z = (cz << 4) + dz;
                int ground = -449;
                int leaves = 0;
                int logs = 0;
                int plants = 0;
                // WORLD_SURFACE height takes chunk-local coordinates, unlike the world coordinates
                // used below.
                int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, dx, dz);
                String cover = "exposed";
                // Scans each column top down from 319 to -448; every state, air included, is
                // hashed before any skip, so the hash covers the whole column.
                for (int y = 319; y >= -448; y--) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = chunk.getBlockState(pos);
                    String block = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
                    // The full state string, properties included, is hashed, so a changed property
                    // alone changes block_state_sha256.
                    all.update((dx + "," + y + "," + dz + "," + state + "\n").getBytes(StandardCharsets.UTF_8));
                    if (state.is(Blocks.PACKED_ICE) || state.is(Blocks.BLUE_ICE)) {
                        ice.update((x + "," + y + "," + z + "," + block + "\n").getBytes(StandardCharsets.UTF_8));
                        iceBlocks++;
                        maxIceY = Math.max(maxIceY, y);
                    }
                    if (state.isAir()) continue;
                    // From y 60 upward, every leaf, log or non-full-collision block is tallied
                    // under the biome at its own position, giving which biome owns each visible
                    // ingredient.
                    if (y >= 60 && (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)
                            || !state.isCollisionShapeFullBlock(winter.level, pos))) {
                        String owner = winter.level.getBiome(pos).unwrapKey().orElseThrow().identifier().toString();
                        ownedBlocks.merge(owner + "|" + block, 1L, Long::sum);
                    }
                    // Once ground is found, the rest of the column still feeds the hashes, the ice
                    // count and the owned tally, but not the cover classification.
                    if (ground != -449) continue;
                    // Cover is set by the last layer met above ground: leaves then a snow layer
                    // then stone leaves cover "snow", while ground of ice, snow block or powder
                    // snow overrides it with "snow_or_ice"; other non-full blocks count as plants.
                    if (state.is(BlockTags.LEAVES)) {
                        leaves++;
                        cover = "exposed";
                    } else if (state.is(BlockTags.LOGS)) {
                        logs++;
                        cover = "exposed";
                    } else if (state.is(Blocks.SNOW)) {
                        cover = "snow";
                    } else if (!state.getFluidState().isEmpty()) {
                        cover = "water";
                    } else if (state.is(Blocks.POWDER_SNOW) || state.isCollisionShapeFullBlock(winter.level, pos)) {
                        ground = y;
                        if (state.is(Blocks.PACKED_ICE) || state.is(Blocks.BLUE_ICE) || state.is(Blocks.ICE)
                                || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.POWDER_SNOW))
                            cover = "snow_or_ice";
                    } else {
                        plants++;
                    }
                }
                // A column with no ground keeps -449; it is clamped to -448 so the biome and block
                // lookups stay inside the scanned range.
                String biome = winter.level.getBiome(new BlockPos(x, Math.max(-448, ground), z))
                        .unwrapKey().orElseThrow().identifier().toString();
                covers.merge(biome + "|" + cover, 1L, Long::sum);
                String block = BuiltInRegistries.BLOCK.getKey(chunk.getBlockState(new BlockPos(x, Math.max(-448, ground), z)).getBlock()).toString();
                // The sampler's predicted ground is written beside the measured ground, so the CSV
                // shows where features or surface rules moved the top block.
                csv.write(x + "," + z + "," + winter.height(x, z) + "," + ground + ","
                        + biome + "," + block + "," + cover + "," + leaves + "," + logs
                        + "," + plants + "," + top + "\n");
            }
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("chunk_x", cx);
        row.put("chunk_z", cz);
        row.put("block_state_sha256", HexFormat.of().formatHex(all.digest()));
        row.put("packed_blue_ice_sha256", HexFormat.of().formatHex(ice.digest()));
        row.put("packed_blue_ice_blocks", iceBlocks);
        row.put("highest_packed_blue_ice_y", maxIceY);
        row.put("owned_visible_ingredients", ownedBlocks);
        row.put("biome_ground_cover_columns", covers);
        row.put("ice_plan", planEvidence(winter, cx, cz));
        return row;
    }

    private static Map<String, Object> planEvidence(Sampler winter, int cx, int cz) throws Exception {
        long started = System.nanoTime();
        // Caches first-air heights per column, with x in the high 32 bits and z in the low 32, so
        // the plan and its replay query each column once; the cache size is reported as
        // distinct_terrain_queries.
        Map<Long, Integer> heights = new HashMap<>();
        SilbernBaseHeightSampler batched = new SilbernBaseHeightSampler(
                winter.generator, winter.level, winter.random);
        SilbernIceLandformPlan.Terrain terrain = new SilbernIceLandformPlan.Terrain() {
            @Override
            public int firstAir(int x, int z) {
                long key = ((long) x << 32) ^ (z & 0xffff_ffffL);
                return heights.computeIfAbsent(key, ignored -> batched.firstAir(x, z));
            }

            @Override
            public SilbernIceLandformPlan.Profile profile(int x, int y, int z) {
                return SilbernIceLandformFeature.profileFor(winter.biome(x, y, z));
            }
        };
        // The plan is built twice from identical inputs, and replay_identical records whether the
        // two results are equal; the second build reads heights from the cache.
        SilbernIceLandformPlan.Plan plan = SilbernIceLandformPlan.forChunk(
                winter.seed, cx, cz, terrain, -448, 319);
        SilbernIceLandformPlan.Plan replay = SilbernIceLandformPlan.forChunk(
                winter.seed, cx, cz, terrain, -448, 319);
        List<Map<String, Object>> spires = new ArrayList<>();
        int missingTips = 0;
        for (SilbernIceLandformPlan.Spire spire : plan.spires()) {
            // The tip is the spire's last step along its lean and bend: for height 10, t = 0.9 and
            // sin(0.9π) ≈ 0.31, so the tip sits at anchor + 0.9·lean + 0.31·bend.
            double t = (spire.height() - 1d) / spire.height();
            int tx = (int) Math.round(spire.x() + spire.leanX() * t
                    + spire.bendX() * Math.sin(t * Math.PI));
            int tz = (int) Math.round(spire.z() + spire.leanZ() * t
                    + spire.bendZ() * Math.sin(t * Math.PI));
            // Tips that fall in a neighbouring chunk are listed but not checked, because that
            // block belongs to another chunk.
            boolean ownsTip = (tx >> 4) == cx && (tz >> 4) == cz;
            boolean present = false;
            if (ownsTip) {
                BlockState state = winter.level.getBlockState(new BlockPos(tx, spire.topY(), tz));
                // Leaves or logs at the tip count as present, since a preserved tree there is
                // allowed to replace the ice.
                present = state.is(Blocks.PACKED_ICE) || state.is(Blocks.BLUE_ICE)
                        || state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS);
                if (!present) missingTips++;
            }
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("anchor", List.of(spire.x(), spire.y(), spire.z()));
            entry.put("height", spire.height());
            entry.put("tip", List.of(tx, spire.topY(), tz));
            entry.put("owns_tip", ownsTip);
            entry.put("tip_present_or_preserved_tree", present);
            entry.put("salt", spire.salt());
            spires.add(entry);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        // The plan hash is taken over its toString text, so it changes whenever that text form of
        // any spire or glacier changes.
        result.put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(plan.toString().getBytes(StandardCharsets.UTF_8))));
        result.put("replay_identical", plan.equals(replay));
        result.put("spires", spires);
        result.put("glaciers", plan.glaciers());
        result.put("missing_owned_tips", missingTips);
        result.put("distinct_terrain_queries", heights.size());
        result.put("batched_cells", batched.sampledCellCount());
        result.put("fallback_queries", batched.fallbackQueryCount());
        result.put("elapsed_seconds", (System.nanoTime() - started) / 1_000_000_000.0);
        return result;
    }

    private static Map<String, Object> heightSamplerParity(Sampler winter, List<Site> sites,
            List<String> failures) {
        // The three fixed cells cover a positive, a negative and a mixed-sign origin, checking
        // cell alignment across zero.
        List<Site> checks = new ArrayList<>(List.of(
                new Site("positive_origin_cell", 4, 64, 4),
                new Site("negative_origin_cell", -4, 64, -4),
                new Site("mixed_sign_cell", -132, 64, 132)));
        // The first site whose biome path ends with each listed habitat is added; habitats the
        // scan did not find are skipped.
        for (String wanted : List.of("giant_ice_spikes", "glacial_valleys", "glacier_fields",
                "ice_spikes", "frozen_peaks", "pack_ice_ocean", "deep_frozen_ocean",
                "mariana_trench", "wandenreich")) {
            sites.stream().filter(site -> site.biome.endsWith("/" + wanted))
                    .findFirst().ifPresent(checks::add);
        }
        SilbernBaseHeightSampler batched = new SilbernBaseHeightSampler(
                winter.generator, winter.level, winter.random);
        List<Map<String, Object>> cells = new ArrayList<>();
        int mismatches = 0;
        for (Site site : checks) {
            // floorDiv aligns to the 4-block cell origin even for negatives: x = -3 gives
            // floorDiv(-3, 4) = -1, so origin -4, where plain division would give 0.
            int x0 = Math.floorDiv(site.x, 4) * 4;
            int z0 = Math.floorDiv(site.z, 4) * 4;
            int[] actual = new int[16];
            int[] reference = new int[16];
            long start = System.nanoTime();
            // Batched and native sampling are timed separately over the same 16 columns so the
            // report can compare their speed.
            for (int z = 0; z < 4; z++) for (int x = 0; x < 4; x++)
                actual[z * 4 + x] = batched.firstAir(x0 + x, z0 + z);
            long fastNanos = System.nanoTime() - start;
            start = System.nanoTime();
            for (int z = 0; z < 4; z++) for (int x = 0; x < 4; x++)
                reference[z * 4 + x] = winter.height(x0 + x, z0 + z) + 1;
            long referenceNanos = System.nanoTime() - start;
            int wrong = 0;
            for (int i = 0; i < 16; i++) if (actual[i] != reference[i]) wrong++;
            mismatches += wrong;
            cells.add(Map.of(
                    "requested_habitat", site.biome,
                    "cell_origin", List.of(x0, z0),
                    "native_first_air", reference,
                    "batched_first_air", actual,
                    "mismatches", wrong,
                    "batched_nanoseconds", fastNanos,
                    "native_nanoseconds", referenceNanos));
        }
        if (mismatches != 0) failures.add("Batched native base-height mismatch at seed "
                + winter.seed + ": " + mismatches);
        // Each checked cell is 4×4 columns: the three fixed cells plus all nine habitats gives 12
        // cells, so 192 tested columns.
        return Map.of(
                "seed", winter.seed,
                "tested_columns", checks.size() * 16,
                "mismatches", mismatches,
                "sampled_cells", batched.sampledCellCount(),
                "fallback_queries", batched.fallbackQueryCount(),
                "cells", cells);
    }

    /**
     * Binds a level to its noise generator and a RandomState built for the given seed, so other
     * seeds can be sampled inside the running world; a generator that is not noise-based fails the
     * cast and ends the audit through the outer catch.
     */
    private static final class Sampler {
        final ServerLevel level;
        final long seed;
        final NoiseBasedChunkGenerator generator;
        final RandomState random;

        Sampler(ServerLevel level, long seed) {
            this.level = level;
            this.seed = seed;
            generator = (NoiseBasedChunkGenerator) level.getChunkSource().getGenerator();
            random = RandomState.create(generator.generatorSettings().value(),
                    level.registryAccess().lookupOrThrow(Registries.NOISE), seed);
        }

        int height(int x, int z) {
            // OCEAN_FLOOR_WG gives the first y above the top solid block, so subtracting 1 yields
            // the y of that block.
            return generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG,
                    level, random) - 1;
        }

        /**
         * Biome lookup at quart resolution using this sampler's seed, not the level's live biome
         * storage.
         */
        String biome(int x, int y, int z) {
            return generator.getBiomeSource().getNoiseBiome(x >> 2, y >> 2, z >> 2, random.sampler())
                    .unwrapKey().orElseThrow().identifier().toString();
        }
    }

    private static String string(JsonObject row, String key, String fallback) {
        return row.has(key) ? row.get(key).getAsString() : fallback;
    }

    private static void restoreProperty(String key, String value) {
        // A null old value means the property was unset before, so it is cleared rather than set
        // to a string.
        if (value == null) System.clearProperty(key);
        else System.setProperty(key, value);
    }

    private static List<Map<String, Object>> translations(List<String> failures) throws Exception {
        JsonObject lang;
        try (InputStream in = SilbernVarietyAudit.class.getClassLoader().getResourceAsStream("assets/bleachcraft/lang/en_us.json")) {
            if (in == null) throw new IllegalStateException("Missing packaged translations");
            lang = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        // Each of these six leaf ids is checked as both a block and an item.
        for (String path : List.of("fir_leaves", "pine_needles", "silver_leaves",
                "white_blossom_leaves", "red_maple_leaves", "dusky_leaves")) {
            Identifier id = Identifier.fromNamespaceAndPath("bleachcraft", path);
            Block block = BuiltInRegistries.BLOCK.getValue(id);
            Item item = BuiltInRegistries.ITEM.getValue(id);
            String blockKey = block.getDescriptionId();
            String itemKey = item.getDescriptionId();
            String blockName = lang.has(blockKey) ? lang.get(blockKey).getAsString() : "";
            String itemName = lang.has(itemKey) ? lang.get(itemKey).getAsString() : "";
            // Valid needs the block key "block.bleachcraft.<path>", an item sharing that key, the
            // same non-blank English name for both, no raw key text in the name, and a BlockItem.
            boolean valid = blockKey.equals("block.bleachcraft." + path)
                    && itemKey.equals(blockKey) && !blockName.isBlank()
                    && blockName.equals(itemName)
                    && !blockName.contains("bleachcraft.")
                    && item instanceof BlockItem;
            if (!valid) failures.add("Incorrect actual block/item translation: " + id);
            result.add(Map.of("id", id.toString(), "block_description_id", blockKey,
                    "item_description_id", itemKey, "block_name", blockName,
                    "item_name", itemName, "valid", valid));
        }
        return result;
    }

    private static void manifest(Path path, long seed, List<Site> sites) throws Exception {
        Files.writeString(path, new GsonBuilder().setPrettyPrinting().create()
                .toJson(Map.of("schema_version", 1, "seed", seed, "sites", sites)));
    }

    private static List<Site> readSites(Path path, long seed) throws Exception {
        JsonObject root = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
        if (root.get("seed").getAsLong() != seed)
            throw new IllegalArgumentException("FULL manifest seed differs from running world");
        List<Site> result = new ArrayList<>();
        for (JsonElement element : root.getAsJsonArray("sites")) {
            JsonObject row = element.getAsJsonObject();
            Site site = new Site(row.get("biome").getAsString(), row.get("x").getAsInt(),
                    row.get("y").getAsInt(), row.get("z").getAsInt());
            // Coordinates beyond ±100000 are rejected, and so is a 161st site, matching the
            // largest FULL chunk limit of 160.
            if (Math.abs((long) site.x) > 100_000 || Math.abs((long) site.z) > 100_000
                    || result.size() >= 160)
                throw new IllegalArgumentException("FULL manifest exceeds coordinate/site bounds");
            result.add(site);
        }
        return result;
    }

    private static void save(Path dir, Map<String, Object> report) throws Exception {
        Files.createDirectories(dir);
        // Each call rewrites report.json completely, so the file always holds the latest snapshot
        // of the report.
        Files.writeString(dir.resolve("report.json"), new GsonBuilder()
                .setPrettyPrinting().create().toJson(report));
    }
}
