package net.mcreator.bleachcraft.story.quest;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jspecify.annotations.Nullable;

/**
 * Judges whether the ground at a site is usable, from the terrain alone: no water at the centre or on the ring around it,
 * the ground about level across the ring, and in the overworld not too far above sea level.
 *
 * Loaded chunks are read from their blocks, unloaded ones from the generator's base column.
 */
public final class SiteGround {

    /** Distance in blocks between the centre and its ring samples, and between nudge steps. */
    public static final int RING = 8;
    /** Faults a site may have and still count as good. */
    public static final int OK_FAULTS = 10;

    /** Height spread across the ring allowed before it counts as steep. */
    public static final int MAX_RELIEF = 10;
    /** Overworld height above sea level allowed before it counts as steep. */
    public static final int MAX_ABOVE_SEA = 56;

    /**
     * A wet centre scores 100, far over OK_FAULTS, so it can never be good; one wet ring sample
     * alone (10) still is, a second is not.
     */
    static final int WET_CENTRE = 100;
    static final int WET_RING = 10;
    static final int STEEP = 3;

    // The eight neighbours around the centre, in units of RING.
    private static final int[][] RING_OFFSETS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    /**
     * y is the height of the first solid block found, or the bottom of the scan; wet means a fluid
     * was passed on the way down.
     */
    record Column(int y, boolean wet) {}

    private SiteGround() {}

    /** Faults of one site given its centre column and its ring's columns; a missing centre scores none. */
    static int faults(@Nullable Column centre, @Nullable Column[] ring, int highest) {
        // An unjudged centre scores zero, so a site whose generator column failed counts as good.
        if (centre == null) return 0;
        if (centre.wet()) return WET_CENTRE;
        int faults = 0;
        int low = centre.y();
        int high = centre.y();
        for (Column sample : ring) {
            // Unjudged ring samples are skipped and neither add faults nor widen the height
            // spread.
            if (sample == null) continue;
            if (sample.wet()) faults += WET_RING;
            low = Math.min(low, sample.y());
            high = Math.max(high, sample.y());
        }
        // Each block of spread past MAX_RELIEF and each block above the highest allowed centre
        // costs STEEP. Example: ring heights 60 to 75 give a spread of 15, so (15 - 10) * 3 = 15
        // faults.
        return faults + Math.max(0, high - low - MAX_RELIEF) * STEEP + Math.max(0, centre.y() - highest) * STEEP;
    }

    /** The highest centre allowed without faults: sea level plus MAX_ABOVE_SEA in the overworld, unlimited elsewhere. */
    static int highest(ServerLevel level) {
        // Integer.MAX_VALUE keeps centre.y() - highest negative, so the height term is zero
        // outside the overworld.
        return level.dimension() == Level.OVERWORLD ? level.getSeaLevel() + MAX_ABOVE_SEA : Integer.MAX_VALUE;
    }

    public static boolean good(ServerLevel level, int x, int z) {
        return faults(level, x, z) <= OK_FAULTS;
    }

    public static int faults(ServerLevel level, int x, int z) {
        return faults(level, x, z, new Long2ObjectOpenHashMap<>());
    }

    /**
     * The cache is shared across calls so that neighbouring sites in a nudge read shared columns
     * once.
     */
    private static int faults(ServerLevel level, int x, int z, Long2ObjectOpenHashMap<Column> cache) {
        Column centre = column(level, x, z, cache);
        // Returns the same score the pure faults method gives, without reading the eight ring
        // columns.
        if (centre != null && centre.wet()) return WET_CENTRE; // no need to sample the ring
        Column[] ring = new Column[RING_OFFSETS.length];
        for (int i = 0; i < ring.length; i++) {
            ring[i] = column(level, x + RING_OFFSETS[i][0] * RING, z + RING_OFFSETS[i][1] * RING, cache);
        }
        return faults(centre, ring, highest(level));
    }

    /** Where a site that isn't good should move to within reach: the nearest good spot on the first ring that has one,
     *  otherwise the spot with the fewest faults seen on the walk. */
    public static int[] nudge(ServerLevel level, int x, int z, int reach) {
        Long2ObjectOpenHashMap<Column> cache = new Long2ObjectOpenHashMap<>();
        int best = faults(level, x, z, cache);
        if (best <= OK_FAULTS) return new int[] { x, z };
        int[] bestAt = new int[] { x, z };
        // At least one ring is walked even when reach is under RING. Example: reach 40 gives 5
        // rings, up to 40 blocks out along each axis.
        int rings = Math.max(1, reach / RING);
        // Each ring is walked whole and its good spots compared on distance alone.
        for (int r = 1; r <= rings; r++) {
            int[] ringBest = null;
            double ringDistance = Double.MAX_VALUE;
            for (int i = -r; i <= r; i++) {
                for (int j = -r; j <= r; j++) {
                    // Only the rim of this square ring, where the larger of |i| and |j| equals r,
                    // is scored.
                    if (Math.max(Math.abs(i), Math.abs(j)) != r) continue; // only the rim, the inside was already walked
                    int px = x + i * RING;
                    int pz = z + j * RING;
                    int f = faults(level, px, pz, cache);
                    // Distance is in ring units, so corners (about 1.41 per step) lose to straight
                    // offsets on the same ring.
                    double d = Math.hypot(i, j);
                    if (f <= OK_FAULTS) {
                        if (d < ringDistance) {
                            ringDistance = d;
                            ringBest = new int[] { px, pz };
                        }
                    } else if (f < best) {
                        best = f;
                        bestAt = new int[] { px, pz };
                    }
                }
            }
            // The first ring holding any good spot ends the walk, even when a later ring has one
            // nearer in blocks.
            if (ringBest != null) return ringBest;
        }
        return bestAt;
    }

    private static @Nullable Column column(ServerLevel level, int x, int z, Long2ObjectOpenHashMap<Column> cache) {
        // ChunkPos.pack is used here on block x and z, giving one cache key per block column.
        long key = ChunkPos.pack(x, z);
        // containsKey is checked rather than a null get, so a null column from a failed generator
        // read is cached too.
        if (cache.containsKey(key)) return cache.get(key);
        // hasChunk keeps this from loading chunks; unloaded columns are estimated from the
        // generator instead.
        Column column = level.hasChunk(x >> 4, z >> 4) ? loaded(level, x, z) : generated(level, x, z);
        cache.put(key, column);
        return column;
    }

    private static Column loaded(ServerLevel level, int x, int z) {
        // Starts at the topmost block, one below the height top returns.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, top(level, x, z) - 1, z);
        int bottom = level.getMinY();
        boolean wet = false;
        // Down through fluids, logs, leaves, ice and anything passable to the first solid ground.
        while (pos.getY() > bottom) {
            BlockState state = level.getBlockState(pos);
            // Fluid marks the column wet but the scan goes on down to the ground below.
            if (!state.getFluidState().isEmpty()) wet = true;
            else if (state.blocksMotion() && !state.is(BlockTags.LOGS) && !state.is(BlockTags.LEAVES) && !state.is(BlockTags.ICE)) break;
            pos.move(0, -1, 0);
        }
        return new Column(pos.getY(), wet);
    }

    /**
     * The height just above the topmost block of this column. Under open sky that is the motion-blocking heightmap without
     * leaves; under a ceiling the scan starts at the logical height, passes down through the roof and then the air below it.
     */
    public static int top(ServerLevel level, int x, int z) {
        // Under open sky the heightmap already skips leaves, and this read loads no blocks.
        if (!level.dimensionType().hasCeiling()) return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(
            x, Math.min(level.getMaxY(), level.getMinY() + level.dimensionType().logicalHeight() - 1), z);
        int bottom = level.getMinY();
        while (pos.getY() > bottom && !level.getBlockState(pos).isAir()) pos.move(0, -1, 0);
        while (pos.getY() > bottom && level.getBlockState(pos).isAir()) pos.move(0, -1, 0);
        // With no air found the scan stops at the bottom, and the result is bottom + 1.
        return pos.getY() + 1;
    }

    private static @Nullable Column generated(ServerLevel level, int x, int z) {
        // The same column read from the generator's base noise, for chunks that are not loaded.
        try {
            ServerChunkCache source = level.getChunkSource();
            NoiseColumn column = source.getGenerator().getBaseColumn(x, z, level, source.randomState());
            int bottom = level.getMinY();
            int y = level.getMaxY();
            if (level.dimensionType().hasCeiling()) {
                // Starts at the logical height; the roof scan below matches top() for loaded
                // chunks.
                y = Math.min(y, bottom + level.dimensionType().logicalHeight() - 1);
                while (y > bottom && !column.getBlock(y).isAir()) y--; // down through the roof
            }
            while (y > bottom && column.getBlock(y).isAir()) y--;
            boolean wet = false;
            // Base noise has no trees or structures, so only fluid is passed through here.
            while (y > bottom && !column.getBlock(y).getFluidState().isEmpty()) { wet = true; y--; }
            return new Column(y, wet);
        } catch (RuntimeException unavailable) {
            // The generator could not answer: the column stays unjudged.
            return null;
        }
    }

    static String explain(ServerLevel level, int x, int z) {
        int top = top(level, x, z);
        BlockState surface = level.getBlockState(new BlockPos(x, top - 1, z));
        // Unloaded chunks show null for the loaded reading, so this never loads a chunk for it.
        Column real = level.hasChunk(x >> 4, z >> 4) ? loaded(level, x, z) : null;
        Column noise = generated(level, x, z);
        return x + " " + z + ": top " + BuiltInRegistries.BLOCK.getKey(surface.getBlock()) + " at " + (top - 1)
            + ", loaded " + real + ", noise " + noise
            + ", biome " + OrderService.biomeAt(level, x, z);
    }
}
