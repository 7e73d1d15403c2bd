/*
 * Checks a resumable biome search against the game's own findClosestBiome3d on one server level
 * and returns the findings as a report map. For each of three fixed origins it samples a target
 * biome offset 192 blocks on x and z, asks the native lookup for it, then drives a
 * BiomeLocateSearch through a BiomeLocateWorkQueue in tick slices. It throws unless both find the
 * same position and no slice exceeds its sample budget. Loaded-chunk counts before and after show
 * that no chunks were loaded.
 */
package net.mcreator.bleachcraft.command.tools;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

public final class BiomeLocateAudit {
    private BiomeLocateAudit() {
    }

    public static Map<String, Object> probe(ServerLevel level) {
        LinkedHashMap<String, Object> report = new LinkedHashMap<>();
        ArrayList<Map<String, Object>> queries = new ArrayList<>();
        // Taken before any sampling so the comparison at the end covers every query.
        int loadedBefore = level.getChunkSource().getLoadedChunksCount();
        BiomeSource biomes = level.getChunkSource().getGenerator().getBiomeSource();
        Climate.Sampler sampler = level.getChunkSource().randomState().sampler();
        for (BlockPos origin : List.of(
                new BlockPos(0, 128, 0), new BlockPos(3_400, 225, 120), new BlockPos(-26_615, 63, -17_908))) {
            // For origin (0,128,0) this samples quart cell (48, 32, 48), because
            // QuartPos.fromBlock divides block coordinates by 4 (192/4=48, 128/4=32); the offset
            // lies within 256 blocks of the origin on each axis, so a missing native result is
            // treated as a failure.
            Holder<Biome> target = biomes.getNoiseBiome(
                    QuartPos.fromBlock(origin.getX() + 192),
                    QuartPos.fromBlock(origin.getY()),
                    QuartPos.fromBlock(origin.getZ() + 192),
                    sampler);
            // The arguments 256, 32 and 64 are the search radius, horizontal step and vertical
            // step in blocks.
            Pair<BlockPos, Holder<Biome>> expected = biomes.findClosestBiome3d(
                    origin, 256, 32, 64, target::equals, sampler, level);
            if (expected == null) {
                throw new IllegalStateException("Bounded native reference query did not find its sampled target");
            }
            BiomeLocateSearch query = new BiomeLocateSearch(origin, level.getMinY(), level.getMaxY(),
                    (x, y, z) -> biomes.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y),
                            QuartPos.fromBlock(z), sampler).equals(target));
            BiomeLocateWorkQueue<String> queue = new BiomeLocateWorkQueue<>();
            queue.submit("query", query::step);
            int slices = 0;
            int maximumSteps = 0;
            // The 10,000-slice cap stops a search that never finishes from looping forever; the
            // finished() check below then fails it.
            while (queue.size() > 0 && slices < 10_000) {
                // The clock supplier always returns 0; the largest value tick returns over all
                // slices is recorded and must not exceed the 17 passed in.
                maximumSteps = Math.max(maximumSteps, queue.tick(() -> 0L, 17, 1L));
                slices++;
            }
            if (!query.finished() || !expected.getFirst().equals(query.result()) || maximumSteps > 17) {
                throw new IllegalStateException("Resumable biome lookup diverged from native lookup or exceeded its sample budget");
            }
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            row.put("origin", List.of(origin.getX(), origin.getY(), origin.getZ()));
            row.put("biome", target.getRegisteredName());
            row.put("result", List.of(query.result().getX(), query.result().getY(), query.result().getZ()));
            row.put("samples", query.samples());
            row.put("simulated_tick_slices", slices);
            row.put("maximum_samples_per_slice", maximumSteps);
            row.put("matches_native", true);
            queries.add(row);
        }
        int loadedAfter = level.getChunkSource().getLoadedChunksCount();
        if (loadedAfter != loadedBefore) {
            throw new IllegalStateException("Biome probe unexpectedly loaded chunks");
        }
        report.put("queries", queries);
        report.put("loaded_chunks_before", loadedBefore);
        report.put("loaded_chunks_after", loadedAfter);
        // Recorded as zero because the check above has already thrown if the loaded count changed.
        report.put("chunk_loads", 0);
        report.put("limitations", "Slices are deliberately advanced in the probe; this does not measure "
                + "gameplay TPS or a player's chat-command lifecycle.");
        report.put("passed", true);
        return report;
    }
}
