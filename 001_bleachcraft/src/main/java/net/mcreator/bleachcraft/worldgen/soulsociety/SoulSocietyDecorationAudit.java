/*
 * Audits generated ocean-floor decoration around one to three centers listed in a manifest, and
 * streams a JSON report to decoration.json. run checks the manifest named by a system property
 * against the level seed and checks each center's noise biome, then builds the shared report map
 * and writes it before any sampling. For each site, sampleSite loads an 8x8 block of full chunks.
 * It tallies floor materials and biomes per column, how far the real floor rises above the
 * generator's noise-only base height on a 4-block lattice, and every hydrothermal vent block below
 * sea level. The same report map is changed in place and rewritten after each chunk row and each
 * site, and groupCaps clusters the recorded vent positions for camera framing.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.registry.BleachBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated, and run is
 * the only non-private entry point.
 */
final class SoulSocietyDecorationAudit {
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Chunks per side of each site's square. A value of 8 gives the 64 target chunks per site, and
     * half of it offsets the square so the site's own chunk sits at index 4.
     */
    private static final int SIDE = 8;
    /**
     * Upper bound on the per-cap detail rows kept for one site. Caps past it are still counted,
     * but they get no detail row and no place in the vent groups, which also bounds groupCaps's
     * quadratic scan.
     */
    private static final int MAX_CAP_DETAILS = 4096;
    /**
     * Only these biome ids are accepted as requested site biomes; a site naming any other id is
     * rejected before sampling.
     */
    private static final Set<String> HABITATS = Set.of(
            "bleachcraft:abyssal_trench",
            "bleachcraft:challenger_deep",
            "bleachcraft:mariana_trench");

    private SoulSocietyDecorationAudit() {
    }

    /**
     * One validated manifest entry; x and z are the block coordinates of the requested center.
     */
    private record Site(String id, String biome, int x, int z) {
    }

    /**
     * Block position of a vent block that received a detail row, kept only for groupCaps.
     */
    private record Cap(int x, int y, int z) {
    }

    /**
     * Returns the same report map that was written to directory, with every site complete. A
     * malformed manifest, wrong seed, bad site or mismatched center biome throws before the first
     * write, so no file is produced for an invalid manifest. A missing JSON member makes
     * JsonObject.get return null and fails with a NullPointerException.
     */
    static Map<String, Object> run(ServerLevel level, NoiseBasedChunkGenerator generator, Path directory)
            throws IOException {
        // The manifest path comes only from this system property; an unset or blank value stops
        // the audit at once.
        String configured = System.getProperty("bleachcraft.soulSocietyDecorationSites", "");
        if (configured.isBlank()) throw new IllegalArgumentException("Missing explicit decoration site manifest");
        // The normalized absolute path is recorded in the report, so the output names the exact
        // manifest that was used.
        Path manifestPath = Path.of(configured).toAbsolutePath().normalize();
        JsonObject manifest = JsonParser.parseString(Files.readString(manifestPath)).getAsJsonObject();
        // Requiring the manifest seed to equal the live level seed ties the listed coordinates to
        // this world's terrain and biomes.
        if (manifest.get("schema").getAsInt() != 1 || manifest.get("seed").getAsLong() != level.getSeed())
            throw new IllegalArgumentException("Decoration manifest schema or real level seed differs");
        JsonArray sites = manifest.getAsJsonArray("sites");
        // A null array covers a manifest with no sites member; zero sites or more than three are
        // refused.
        if (sites == null || sites.isEmpty() || sites.size() > 3)
            throw new IllegalArgumentException("Decoration audit requires one to three explicit sites");
        Set<String> ids = new HashSet<>();
        List<Site> selected = new ArrayList<>();
        for (JsonElement element : sites) {
            JsonObject site = element.getAsJsonObject();
            String id = site.get("id").getAsString();
            String biome = site.get("biome").getAsString();
            int x = site.get("x").getAsInt();
            int z = site.get("z").getAsInt();
            // Each id must be 1 to 48 lowercase letters, digits, underscores or hyphens, and
            // unique in the manifest, since ids.add returns false on a repeat. The long casts stop
            // Math.abs from returning a negative value for Integer.MIN_VALUE, which would slip
            // past the 29,999,000 bound.
            if (!id.matches("[a-z0-9_-]{1,48}") || !ids.add(id) || !HABITATS.contains(biome)
                    || Math.abs((long) x) > 29_999_000L || Math.abs((long) z) > 29_999_000L)
                throw new IllegalArgumentException("Invalid decoration site: " + id);
            // The center is checked against the noise-only floor estimate rather than a generated
            // chunk. Its biome is read one block above that floor because the habitats are stacked
            // vertically.
            int baseFloor = generator.getBaseHeight(
                    x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, level.getChunkSource().randomState());
            String actual = sourceBiome(level, generator, x, baseFloor + 1, z);
            if (!actual.equals(biome))
                throw new IllegalArgumentException("Decoration center " + id + " is " + actual + ", expected " + biome);
            selected.add(new Site(id, biome, x, z));
        }

        // A LinkedHashMap keeps the keys in insertion order when serialized. sampledSites is
        // stored by reference and filled by sampleSite, so every later write shows the progress of
        // each site.
        Map<String, Object> report = new LinkedHashMap<>();
        List<Map<String, Object>> sampledSites = new ArrayList<>();
        report.put("schema", 1);
        report.put("seed", level.getSeed());
        report.put("manifest", manifestPath.toString());
        // The status stays running until every site finishes, so a partial file can be told apart
        // from a finished one.
        report.put("status", "running");
        report.put("target_chunks_per_site", SIDE * SIDE);
        report.put("source_water_above_required_for_active_caps", true);
        report.put("native_base_sampling_step", 4);
        report.put("source_biome_sampling",
                "Manifest centers use native base floor+1; generated columns use actual floor+1. Sea-level labels cannot identify vertically stratified habitats.");
        report.put("placement_noise_sampling",
                "Native Biome.BIOME_INFO_NOISE at chunk minimum X/200,Z/200, matching NoiseThresholdCountPlacement before in_square.");
        report.put("method",
                "Ordinary FULL chunks in fixed contiguous 8x8 target regions; no early success exit, feature calls, terrain fixtures, ocean-grid sampling, or fauna tests.");
        report.put("limitations", List.of(
                "Parent must use fresh worlds and preserve the staged artifact hash; this audit does not delete or regenerate existing chunks.",
                "FULL generation may generate prerequisite neighbors outside the 64 inspected targets per site.",
                "All floor columns and vent blocks are inspected; native base-height comparisons use a four-block lattice, 16 columns per chunk.",
                "Raised terrain and material identities are observed geometry, not proof that a particular feature placed them.",
                "Vent groups use a 24-block horizontal adjacency rule for framing; they are not authored feature ownership.",
                "Mixed-biome exposure is recorded; missing features in a fixed region do not prove absence elsewhere.",
                "Camera suggestions require visual review and are not safe-arrival coordinates."));
        report.put("sites", sampledSites);
        // The first write happens before any chunk is loaded, so the file exists with the header
        // and an empty sites list even if sampling fails later.
        write(directory, report);

        for (Site site : selected) {
            // sampleSite has already added result to sampledSites, so setting its status here
            // changes the entry inside report before the rewrite.
            Map<String, Object> result = sampleSite(level, generator, directory, report, sampledSites, site);
            result.put("status", "complete");
            write(directory, report);
        }
        // The returned map is the same object that was just serialized.
        report.put("status", "complete");
        write(directory, report);
        return report;
    }

    /**
     * sampleSite appends its result map to results before sampling, so partial rows appear in each
     * progress write; report and directory are passed only for those writes.
     */
    private static Map<String, Object> sampleSite(
            ServerLevel level,
            NoiseBasedChunkGenerator generator,
            Path directory,
            Map<String, Object> report,
            List<Map<String, Object>> results,
            Site site) throws IOException {
        Map<String, Object> result = new LinkedHashMap<>();
        List<Map<String, Object>> chunks = new ArrayList<>();
        List<Map<String, Object>> caps = new ArrayList<>();
        List<Map<String, Object>> candidates = new ArrayList<>();
        List<Cap> positions = new ArrayList<>();
        List<Integer> rises = new ArrayList<>();
        // TreeMaps make the biome and material keys serialize in sorted order.
        Map<String, Long> centerBiomes = new TreeMap<>();
        Map<String, Long> floorBiomes = new TreeMap<>();
        Map<String, Long> sourceBiomes = new TreeMap<>();
        Map<String, Long> floorMaterials = new TreeMap<>();
        Map<String, Long> raisedMaterials = new TreeMap<>();
        List<Double> placementNoise = new ArrayList<>();
        // The arithmetic shift floors even for negative values before stepping back half a side.
        // Center x=100 is chunk 6, so firstX=2 and the square spans chunks 2 to 9; x=-1 is chunk
        // -1, giving chunks -5 to 2.
        int firstX = (site.x >> 4) - SIDE / 2;
        int firstZ = (site.z >> 4) - SIDE / 2;
        result.put("id", site.id);
        result.put("requested_biome", site.biome);
        result.put("verified_source_center", Map.of("x", site.x, "z", site.z));
        result.put("chunk_bounds_inclusive", List.of(firstX, firstZ, firstX + SIDE - 1, firstZ + SIDE - 1));
        result.put("status", "running");
        result.put("chunks", chunks);
        result.put("natural_vent_caps", caps);
        result.put("source_biome_column_counts", sourceBiomes);
        result.put("actual_floor_biome_column_counts", floorBiomes);
        result.put("source_center_biome_chunk_counts", centerBiomes);
        result.put("floor_material_column_counts", floorMaterials);
        result.put("raised_sample_material_counts", raisedMaterials);
        results.add(result);
        int totalCaps = 0;
        int waterAbove = 0;
        int lit = 0;
        int blockEntities = 0;
        int ventChunks = 0;

        // Rows run along z and columns along x, so each progress write covers whole rows.
        for (int dz = 0; dz < SIDE; dz++) {
            for (int dx = 0; dx < SIDE; dx++) {
                int chunkX = firstX + dx;
                int chunkZ = firstZ + dz;
                // ServerLevel.getChunk returns a fully generated chunk, generating it first if it
                // does not exist yet.
                LevelChunk chunk = level.getChunk(chunkX, chunkZ);
                int chunkCaps = 0;
                int raised = 0;
                int maximumRise = 0;
                Map<String, Long> chunkSourceBiomes = new TreeMap<>();
                Map<String, Long> chunkFloorBiomes = new TreeMap<>();
                // Samples the shared biome info noise at the chunk's minimum corner scaled by
                // 1/200; for chunkX=3 the x input is 48/200=0.24. Each chunk adds one value, so
                // the list always ends with 64 values.
                double noise = Biome.BIOME_INFO_NOISE.getValue(chunkX * 16 / 200.0, chunkZ * 16 / 200.0, false);
                placementNoise.add(noise);
                Map<String, Object> highest = null;
                // The center biome uses the real generated floor of the chunk's middle column,
                // unlike run, which used the noise-only floor.
                int centerFloor = level.getHeight(Heightmap.Types.OCEAN_FLOOR, chunkX * 16 + 8, chunkZ * 16 + 8);
                String center = sourceBiome(level, generator, chunkX * 16 + 8, centerFloor + 1, chunkZ * 16 + 8);
                centerBiomes.merge(center, 1L, Long::sum);
                BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
                // All 256 columns are scanned, and the mutable cursor is reused for the vertical
                // vent scan so no position is allocated per block.
                for (int localZ = 0; localZ < 16; localZ++) for (int localX = 0; localX < 16; localX++) {
                    int x = chunkX * 16 + localX;
                    int z = chunkZ * 16 + localZ;
                    // OCEAN_FLOOR gives the first y above the highest solid block, so floor-1 is
                    // the top floor block whose material is recorded.
                    int floor = level.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
                    BlockPos floorPos = new BlockPos(x, floor - 1, z);
                    String material = BuiltInRegistries.BLOCK.getKey(chunk.getBlockState(floorPos).getBlock()).toString();
                    floorMaterials.merge(material, 1L, Long::sum);
                    // Two biome views are taken per column: the biome stored in the generated
                    // chunk at the floor block, and the biome source's noise biome one block above
                    // the floor. Both are tallied per site and per chunk.
                    String actualFloorBiome = level.getBiome(floorPos).unwrapKey().orElseThrow().identifier().toString();
                    String source = sourceBiome(level, generator, x, floor + 1, z);
                    floorBiomes.merge(actualFloorBiome, 1L, Long::sum);
                    sourceBiomes.merge(source, 1L, Long::sum);
                    chunkFloorBiomes.merge(actualFloorBiome, 1L, Long::sum);
                    chunkSourceBiomes.merge(source, 1L, Long::sum);
                    // Local offsets 1, 5, 9 and 13 on each axis form a lattice of 16 samples per
                    // chunk, so rises always ends with 1024 entries.
                    if (localX % 4 == 1 && localZ % 4 == 1) {
                        int base = generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level,
                                level.getChunkSource().randomState());
                        // A positive rise means the generated floor sits above the noise-only
                        // estimate. Floor 40 over base 36 gives 4 and counts as raised; negative
                        // values still go into rises for the statistics.
                        int rise = floor - base;
                        rises.add(rise);
                        if (rise >= 3) {
                            raised++;
                            raisedMaterials.merge(material, 1L, Long::sum);
                        }
                        // maximumRise starts at 0 and the test is strict, so only positive rises
                        // become a chunk's highest sample and ties keep the earlier column. A
                        // chunk with no positive rise adds no candidate.
                        if (rise > maximumRise) {
                            maximumRise = rise;
                            highest = Map.of(
                                    "position", point(x, floor - 1, z),
                                    "rise_above_native_base", rise,
                                    "native_base_floor_y", base,
                                    "material", material,
                                    "camera_suggestion", point(x + 12, floor + 5, z + 12));
                        }
                    }
                    // Every y from the world minimum up to one below sea level is checked in every
                    // column, so vent blocks at or above sea level are never counted.
                    for (int y = level.getMinY(); y < generator.getSeaLevel(); y++) {
                        cursor.set(x, y, z);
                        BlockState state = chunk.getBlockState(cursor);
                        if (state.is(BleachBlocks.ERUPTING_HYDROTHERMAL_VENT.get())) {
                            totalCaps++;
                            chunkCaps++;
                            BlockPos pos = cursor.immutable();
                            // Source water is true only for a still water block directly above the
                            // vent; flowing water or any other block leaves it false.
                            BlockState above = chunk.getBlockState(pos.above());
                            boolean sourceWater = above.is(Blocks.WATER) && above.getFluidState().isSource();
                            int emission = state.getLightEmission(chunk, pos);
                            boolean entity = chunk.getBlockEntity(pos) != null;
                            if (sourceWater) waterAbove++;
                            if (emission > 0) lit++;
                            if (entity) blockEntities++;
                            // The counters above keep counting past this limit; only the detail
                            // row and its grouping position are dropped.
                            if (caps.size() < MAX_CAP_DETAILS) {
                                caps.add(Map.of(
                                        "position", point(x, y, z),
                                        "block_state", state.toString(),
                                        "biome", level.getBiome(pos).unwrapKey().orElseThrow().identifier().toString(),
                                        "source_water_above", sourceWater,
                                        "light_emission", emission,
                                        "has_block_entity", entity,
                                        "camera_suggestion", point(x + 8, y + 3, z + 8)));
                                // positions holds exactly the caps that received a detail row, so
                                // groups never include a cap that was cut off.
                                positions.add(new Cap(x, y, z));
                            }
                        }
                    }
                }
                if (chunkCaps > 0) ventChunks++;
                if (highest != null) candidates.add(highest);
                chunks.add(Map.of(
                        "chunk_x", chunkX, "chunk_z", chunkZ,
                        "source_center_biome", center,
                        "native_placement_noise", noise,
                        "source_biome_column_counts", chunkSourceBiomes,
                        "actual_floor_biome_column_counts", chunkFloorBiomes,
                        "vent_cap_count", chunkCaps,
                        "native_base_samples", 16,
                        "raised_samples_at_least_3", raised,
                        "maximum_sampled_rise", maximumRise));
            }
            // Progress is written after each row of chunks.
            result.put("inspected_target_chunks", chunks.size());
            // Running totals are refreshed before each progress write; the final per-site
            // statistics are added only after the last row.
            result.put("vent_cap_count", totalCaps);
            write(directory, report);
            BleachcraftMod.LOGGER.info("[Decoration audit] {}: {}/{} target chunks, {} caps",
                    site.id, chunks.size(), SIDE * SIDE, totalCaps);
        }
        // Candidates are ordered highest rise first; the cast unboxes the Integer stored in each
        // immutable row.
        candidates.sort(Comparator.comparingInt(row -> -(Integer) row.get("rise_above_native_base")));
        // rises is sorted ascending, so the order statistics below are plain index lookups.
        rises.sort(Integer::compareTo);

        result.put("vent_occupied_chunks", ventChunks);
        // Divides by the fixed 64 target chunks; for example, 96 caps gives 1.5.
        result.put("vent_caps_per_inspected_chunk", totalCaps / (double) (SIDE * SIDE));
        result.put("vent_caps_with_source_water_above", waterAbove);
        result.put("lit_vent_caps", lit);
        result.put("vent_caps_with_block_entities", blockEntities);
        // placementNoise always holds 64 values, so orElseThrow cannot fire here.
        result.put("placement_noise_min", placementNoise.stream().mapToDouble(Double::doubleValue).min().orElseThrow());
        result.put("placement_noise_max", placementNoise.stream().mapToDouble(Double::doubleValue).max().orElseThrow());
        result.put("chunks_at_or_above_noise_0_15", placementNoise.stream().filter(value -> value >= 0.15).count());
        result.put("chunks_at_or_above_noise_0_25", placementNoise.stream().filter(value -> value >= 0.25).count());
        // True only when more than 4096 caps were found at this site.
        result.put("cap_details_truncated", totalCaps > caps.size());
        result.put("relief_samples", rises.size());
        result.put("sampled_rise_min", rises.getFirst());
        // With 1024 samples the median index is 512, the upper of the two middle values.
        result.put("sampled_rise_median", rises.get(rises.size() / 2));
        // No interpolation is used: 1023 * 0.90 truncates to index 920.
        result.put("sampled_rise_p90", rises.get((int) ((rises.size() - 1) * 0.90)));
        result.put("sampled_rise_max", rises.getLast());
        result.put("sampled_columns_raised_at_least_3",
                rises.stream().filter(rise -> rise >= 3).count());
        // At most the 12 chunks with the largest positive rise are reported; subList is a view of
        // the sorted list.
        result.put("highest_relief_candidates", candidates.subList(0, Math.min(12, candidates.size())));
        // Grouping runs once, over every cap that received a detail row at this site.
        result.put("vent_groups_for_camera_framing", groupCaps(positions));
        return result;
    }

    // Groups caps transitively linked within 24 blocks horizontally, largest groups first.
    private static List<Map<String, Object>> groupCaps(List<Cap> caps) {
        // used marks each cap that has been assigned, so each cap joins exactly one group and each
        // index is scanned as a head once. The work grows with the square of the cap count, about
        // 16.7 million comparisons at 4096 caps.
        List<Map<String, Object>> groups = new ArrayList<>();
        boolean[] used = new boolean[caps.size()];
        for (int start = 0; start < caps.size(); start++) {
            if (used[start]) continue;
            List<Integer> members = new ArrayList<>();
            members.add(start);
            used[start] = true;
            // members doubles as a breadth-first queue: head walks along it while new neighbors
            // are appended. A chain of caps each within 24 blocks of the next therefore forms one
            // group, even when its ends are far apart.
            for (int head = 0; head < members.size(); head++) {
                Cap anchor = caps.get(members.get(head));
                for (int other = 0; other < caps.size(); other++) {
                    Cap candidate = caps.get(other);
                    long dx = (long) anchor.x - candidate.x;
                    long dz = (long) anchor.z - candidate.z;
                    // The horizontal distance is compared squared, so no square root is needed.
                    // Caps 10 and 20 blocks apart on x and z give 100+400=500, which is at most
                    // 576, so they link; y is ignored, and long arithmetic keeps the squares from
                    // overflowing.
                    if (!used[other] && dx * dx + dz * dz <= 24L * 24L) {
                        used[other] = true;
                        members.add(other);
                    }
                }
            }
            // The bounding box is taken over all members, including y, and used for the framing
            // points.
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (int index : members) {
                Cap cap = caps.get(index);
                minX = Math.min(minX, cap.x); maxX = Math.max(maxX, cap.x);
                minY = Math.min(minY, cap.y); maxY = Math.max(maxY, cap.y);
                minZ = Math.min(minZ, cap.z); maxZ = Math.max(maxZ, cap.z);
            }
            // The camera sits 18 blocks past the box center on x and z and 6 above the highest
            // cap; the integer halving rounds toward zero.
            groups.add(Map.of(
                    "cap_count", members.size(),
                    "bounds_min", point(minX, minY, minZ),
                    "bounds_max", point(maxX, maxY, maxZ),
                    "camera_suggestion", point((minX + maxX) / 2 + 18, maxY + 6, (minZ + maxZ) / 2 + 18)));
        }
        // List.sort is stable, so groups with equal cap counts keep the order in which their first
        // cap was found.
        groups.sort(Comparator.comparingInt(row -> -(Integer) row.get("cap_count")));
        return groups;
    }

    /**
     * Queries the biome source directly at quart coordinates (block >> 2; for example, y=-37 maps
     * to -10) using this level's random state sampler. The result does not depend on the biome a
     * generated chunk has stored.
     */
    private static String sourceBiome(ServerLevel level, NoiseBasedChunkGenerator generator, int x, int y, int z) {
        return generator.getBiomeSource()
                .getNoiseBiome(x >> 2, y >> 2, z >> 2, level.getChunkSource().randomState().sampler())
                .unwrapKey().orElseThrow().identifier().toString();
    }

    /**
     * Builds the immutable x/y/z map used for every coordinate in the report.
     */
    private static Map<String, Integer> point(int x, int y, int z) {
        return Map.of("x", x, "y", y, "z", z);
    }

    /**
     * Replaces decoration.json with the whole current report on each call, pretty-printed UTF-8
     * with a trailing newline.
     */
    private static void write(Path directory, Map<String, Object> report) throws IOException {
        Files.writeString(directory.resolve("decoration.json"), JSON.toJson(report) + "\n", StandardCharsets.UTF_8);
    }
}
