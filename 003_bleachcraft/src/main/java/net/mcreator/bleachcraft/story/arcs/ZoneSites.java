package net.mcreator.bleachcraft.story.arcs;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Util;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;

import org.jspecify.annotations.Nullable;

/**
 * Finds the nearest roughly-flat land site near the target by scoring ground-column samples.
 */
public final class ZoneSites {
    /** Distance between the sample rings around a candidate site. */
    public static final int MARGIN = 8;

    /** Height spread tolerated across a site's samples before it is penalized. */
    public static final int RELIEF = 6;

    static final int STEP = 16;
    static final int RINGS = 16;

    private static final int[][] DIRS = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 }, { 1, 1 }, { 1, -1 }, { -1, 1 }, { -1, -1 } };

    private ZoneSites() {}

    record Column(int y, boolean wet) {}

    /** Searches for a site off-thread and completes with its x and z. */
    public static CompletableFuture<int[]> find(ServerLevel level, int x, int z) {
        // The search runs on the background executor, so the future completes off the server
        // thread; callers must hop back before touching the world.
        return CompletableFuture.supplyAsync(() -> search(level, x, z), Util.backgroundExecutor());
    }

    /** Searches square rings of candidates spaced 16 blocks apart, starting at the exact target. */
    static int[] search(ServerLevel level, int x, int z) {
        // One cache per search, so candidates in neighbouring rings that share sample points reuse
        // a column instead of sampling the generator again.
        Long2ObjectOpenHashMap<Column> cache = new Long2ObjectOpenHashMap<>();
        int best = Integer.MAX_VALUE;
        int[] bestAt = { x, z };
        // Ring 0 is the target alone; with RINGS 16 and STEP 16 the search reaches 256 blocks out
        // on each axis, 1 + 8·(1+…+16) = 1089 candidates at most.
        for (int r = 0; r <= RINGS; r++) {
            int[] ringBest = null;
            double ringDistance = Double.MAX_VALUE;
            for (int i = -r; i <= r; i++) {
                for (int j = -r; j <= r; j++) {
                    // Keeps only the square's border, so ring r holds exactly 8r candidates and no
                    // point is scored twice.
                    if (Math.max(Math.abs(i), Math.abs(j)) != r) continue;
                    int px = x + i * STEP;
                    int pz = z + j * STEP;
                    int f = faults(level, px, pz, cache);
                    double d = Math.hypot(i, j);
                    // Among clean sites in a ring the one nearest the target by true distance
                    // wins, so a diagonal corner loses to an edge point of the same ring.
                    if (f == 0 && d < ringDistance) {
                        ringBest = new int[] { px, pz };
                        ringDistance = d;
                    } else if (f < best) {
                        best = f;
                        bestAt = new int[] { px, pz };
                    }
                }
            }
            // The first ring holding any clean site ends the search, so a clean site always beats
            // a closer site with faults.
            if (ringBest != null) return ringBest;
        }
        // With no clean site anywhere, the least-penalized candidate is used, or the target itself
        // if every score was Integer.MAX_VALUE.
        return bestAt;
    }

    /** Penalty of a site: wet samples, excess relief, or height far above sea level. Lower is better. */
    static int faults(ServerLevel level, int x, int z, Long2ObjectOpenHashMap<Column> cache) {
        int wet = 0;
        int low = Integer.MAX_VALUE;
        int high = Integer.MIN_VALUE;
        int unknown = 0;
        // The center plus two rings of eight directions each.
        double ring = STEP / 2.0;
        // Radii 0, 8 and 16 give 17 samples: the center plus eight directions on each ring.
        double[] radii = { 0, ring, ring + MARGIN };
        for (double radius : radii) {
            for (int[] dir : radius == 0 ? new int[][] { { 0, 0 } } : DIRS) {
                double len = Math.hypot(dir[0], dir[1]);
                // Diagonals are normalized so every sample on a ring sits at the same distance,
                // not √2 farther out.
                int sx = (int) Math.floor(x + (len == 0 ? 0 : dir[0] / len * radius));
                int sz = (int) Math.floor(z + (len == 0 ? 0 : dir[1] / len * radius));
                Column column = column(level, sx, sz, cache);
                if (column == null) {
                    ++unknown;
                    continue;
                }
                if (column.wet()) ++wet;
                low = Math.min(low, column.y());
                high = Math.max(high, column.y());
            }
        }
        // A site with no readable sample scores 1000; if only some fail, the rest are scored as if
        // the failures were absent.
        if (unknown > 0 && low == Integer.MAX_VALUE) return 1000;
        int relief = high - low;
        // In the overworld, ground far above sea level counts against the site.
        int tooHigh = level.dimension() == Level.OVERWORLD
                ? Math.max(0, high - (level.getSeaLevel() + 56))
                : 0;
        // Example: one wet sample and a relief of 10 score 100 + (10 − 6)·3 = 112, so water
        // outweighs any modest slope.
        return wet * 100 + Math.max(0, relief - RELIEF) * 3 + tooHigh * 3;
    }

    private static @Nullable Column column(ServerLevel level, int x, int z, Long2ObjectOpenHashMap<Column> cache) {
        long key = ChunkPos.pack(x, z);
        // containsKey is checked rather than a null get, so a column that failed to sample is
        // cached as null and not retried.
        if (cache.containsKey(key)) return cache.get(key);
        Column column = generated(level, x, z);
        cache.put(key, column);
        return column;
    }

    /**
     * Floor sampler that reads the generator's base noise column instead of loading or generating
     * chunks. Returns null when the column cannot be sampled.
     */
    private static @Nullable Column generated(ServerLevel level, int x, int z) {
        try {
            ServerChunkCache source = level.getChunkSource();
            ChunkGenerator generator = source.getGenerator();
            NoiseColumn column = generator.getBaseColumn(x, z, level, source.randomState());
            int bottom = level.getMinY();
            int y = level.getMaxY();
            if (level.dimensionType().hasCeiling()) {
                // Under a ceiling the scan starts at the logical top and descends through the
                // solid roof to the first air below it.
                for (y = Math.min(y, bottom + level.dimensionType().logicalHeight() - 1); y > bottom && !column.getBlock(y).isAir(); y--) {
                }
            }
            for (; y > bottom && column.getBlock(y).isAir(); y--) {
            }
            boolean wet = false;
            // Standing fluid above the floor marks the column wet, and y ends on the first
            // non-fluid block beneath.
            for (; y > bottom && !column.getBlock(y).getFluidState().isEmpty(); y--) wet = true;
            // The biome is sampled just above the floor, at y + 1, converted to quart coordinates.
            Holder<Biome> biome = generator.getBiomeSource().getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y + 1),
                    QuartPos.fromBlock(z), source.randomState().sampler());
            if (biome.is(BiomeTags.IS_OCEAN) || biome.is(BiomeTags.IS_DEEP_OCEAN) || biome.is(BiomeTags.IS_RIVER))
                wet = true;
            return new Column(y, wet);
        } catch (RuntimeException unavailable) {
            return null;
        }
    }
}
