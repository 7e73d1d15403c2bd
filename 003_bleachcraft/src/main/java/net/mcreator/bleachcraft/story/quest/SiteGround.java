package net.mcreator.bleachcraft.story.quest;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Judges whether the ground around a site is fit to build on: dry, not too uneven across the ring
 * and, in the overworld, not too far above sea level.
 *
 * <p>Two readers, because a site may lie in loaded or in not yet generated chunks:</p>
 * <ul>
 *   <li><b>Loaded</b>: the real blocks, scanned down from the top.</li>
 *   <li><b>Cold</b>: the generator's base noise column, for chunks not yet created. It knows
 *       nothing of carvers or decorations, so it can disagree with what generation leaves.</li>
 * </ul>
 */
public final class SiteGround {

    /** Half-width of the square whose corners and edge midpoints are sampled. */
    public static final int RING = 8;

    /** Blocks of height difference tolerated across the ring. */
    public static final int MAX_RELIEF = 10;

    /** Highest the centre may stand above sea level in the overworld. */
    public static final int MAX_ABOVE_SEA = 56;

    /** Fault count still accepted for a site. */
    public static final int OK_FAULTS = 10;

    /**
     * A wet centre alone scores ten times the accepted fault count, so such a site can never pass.
     */
    static final int WET_CENTRE = 100;
    /**
     * One wet ring sample already reaches the accepted fault count; a second one puts the site
     * over it.
     */
    static final int WET_RING = 10;
    /**
     * Cost per block of excess relief or height: four blocks over a limit give 12 and fail the
     * site, three give 9 and pass.
     */
    static final int STEEP = 3;
    /** The eight compass points of the sampled square, as offsets. */
    private static final int[][] RING_OFFSETS = {
        {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
    };
    /** How far to look for standing ground, and the most it may lie above or below. */
    public static final int STAND_REACH = 16;
    /**
     * Largest height difference allowed between the wet position and a candidate standing spot.
     */
    static final int STAND_CLIMB = 8;

    /** {@code y} is the ground height of a column; {@code wet} whether fluid lies above it. */
    record Column(int y, boolean wet) {}

    private SiteGround() {}

    /**
     * The faults a site has, as one number: a wet centre outweighs everything, each wet ring sample
     * adds {@link #WET_RING}, and relief or height beyond the limits cost {@link #STEEP} per block.
     */
    static int faults(@Nullable Column centre, @Nullable Column[] ring, int highest) {
        // An unreadable centre is not counted as a fault.
        if (centre == null) return 0;
        // A wet centre scores a flat value, and the ring is not read.
        if (centre.wet()) return WET_CENTRE;
        // Missing ring samples are skipped. They add no fault and do not widen the relief.
        int faults = 0;
        int low = centre.y();
        int high = centre.y();
        for (Column sample : ring) {
            if (sample == null) continue;
            if (sample.wet()) faults += WET_RING;
            low = Math.min(low, sample.y());
            high = Math.max(high, sample.y());
        }
        // Relief beyond what is tolerated, and height above the limit, each cost per block.
        faults += Math.max(0, high - low - MAX_RELIEF) * STEEP;
        // With highest at Integer.MAX_VALUE this term is always zero, so only the overworld is
        // capped.
        faults += Math.max(0, centre.y() - highest) * STEEP;
        return faults;
    }

    /** The highest allowed centre: sea level plus the margin in the overworld, unbounded elsewhere. */
    static int highest(ServerLevel level) {
        // The cap uses the level's own sea level, so it follows that level's generator setting.
        return level.dimension() == Level.OVERWORLD
            ? level.getSeaLevel() + MAX_ABOVE_SEA : Integer.MAX_VALUE;
    }

    /** Whether the site's faults are within what is accepted. */
    public static boolean good(ServerLevel level, int x, int z) {
        // The threshold is MAX_RELIEF, not OK_FAULTS. Both are 10, so changing one without the
        // other changes acceptance.
        return faults(level, x, z) <= MAX_RELIEF;
    }

    /** The site's fault count; lower is better. */
    public static int faults(ServerLevel level, int x, int z) {
        return faults(level, x, z, new Long2ObjectOpenHashMap<>());
    }

    /**
     * The cache is keyed by block column, so sites that share corners read each column once per
     * call.
     */
    private static int faults(ServerLevel level, int x, int z, Long2ObjectOpenHashMap<Column> cache) {
        Column centre = column(level, x, z, cache);
        // A wet centre needs no ring.
        if (centre != null && centre.wet()) return WET_CENTRE;
        Column[] ring = new Column[RING_OFFSETS.length];
        for (int i = 0; i < ring.length; i++) {
            // Ring samples sit RING blocks out along each axis and diagonal, which makes a 17 by
            // 17 square around the centre.
            ring[i] = column(level, x + RING_OFFSETS[i][0] * RING,
                z + RING_OFFSETS[i][1] * RING, cache);
        }
        return faults(centre, ring, highest(level));
    }

    /**
     * The best spot the placer can actually find near where it was asked to look: the request
     * verbatim when it is good, the nearest good one when it is not, or the least bad one in range
     * when nothing is good at all.
     */
    public static int[] nudge(ServerLevel level, int x, int z, int reach) {
        Long2ObjectOpenHashMap<Column> cache = new Long2ObjectOpenHashMap<>();
        // The cache lives for one nudge call, so columns are not re-read when rings overlap.
        int best = faults(level, x, z, cache);
        if (best <= MAX_RELIEF) return new int[] {x, z};
        int[] bestAt = {x, z};
        // Candidates step RING blocks at a time, out to reach / RING rings and at least one. For
        // example, reach 40 searches 5 rings, the farthest 40 blocks out along an axis.
        for (int r = 1, rings = Math.max(1, reach / RING); r <= rings; r++) {
            int[] ringBest = null;
            double ringDistance = Double.MAX_VALUE;
            for (int i = -r; i <= r; i++) {
                for (int j = -r; j <= r; j++) {
                    // Only the border of the r-th square is visited, so each ring adds 8r new
                    // candidates.
                    if (Math.max(Math.abs(i), Math.abs(j)) != r) continue;
                    int px = x + i * RING;
                    int pz = z + j * RING;
                    int f = faults(level, px, pz, cache);
                    double d = Math.hypot(i, j);
                    if (f <= MAX_RELIEF) {
                        if (d < ringDistance) {
                            ringBest = new int[] {px, pz};
                            ringDistance = d;
                        }
                    } else if (f < best) {
                        best = f;
                        bestAt = new int[] {px, pz};
                    }
                }
            }
            // A good spot on the nearest ring wins over any lesser-fault spot.
            if (ringBest != null) return ringBest;
        }
        // When nothing in range is good, this returns the least-fault spot seen, or the request
        // itself if none was lower.
        return bestAt;
    }

    /**
     * The nearest dry standing spot within {@code reach} blocks of a wet position, or the position
     * itself when it is dry or no such spot is found.
     */
    public static Vec3 offWater(@Nullable ServerLevel level, @Nullable Vec3 at, int reach) {
        // A null level or position is handed back unchanged, which may be null.
        if (level == null || at == null || !wet(level, at)) return at;
        int x = Mth.floor(at.x), z = Mth.floor(at.z);
        for (int r = 1; r <= reach; r++) {
            Vec3 best = null;
            double bestDistance = Double.MAX_VALUE;
            for (int i = -r; i <= r; i++) {
                for (int j = -r; j <= r; j++) {
                    if (Math.max(Math.abs(i), Math.abs(j)) != r) continue;
                    // Squared distance is enough for comparing, so no square root is taken.
                    double d = i * i + j * j;
                    // A candidate no nearer than the current best is skipped before any chunk is
                    // read.
                    if (d >= bestDistance) continue;
                    int px = x + i, pz = z + j;
                    // Land in a chunk that is not loaded is not land this method can vouch for.
                    if (!level.hasChunk(px >> 4, pz >> 4)) continue;
                    // top is the first free height, so the floor block is y - 1.
                    int y = SiteGround.top(level, px, pz);
                    // A cliff to climb is not a shore to land on.
                    if (Math.abs(y - at.y) > STAND_CLIMB) continue;
                    // The floor must be solid, dry and not leaves.
                    if (!dryFloor(level, new BlockPos(px, y - 1, pz))) continue;
                    best = new Vec3(px + 0.5, y, pz + 0.5);
                    bestDistance = d;
                }
            }
            // The first ring with any dry spot returns, so a nearer ring always beats a farther
            // one.
            if (best != null) return best;
        }
        // No dry ground in reach: keep the original position.
        return at;
    }

    /** Whether a position is in water: fluid at the feet or just above, or under the floor below. */
    public static boolean wet(ServerLevel level, Vec3 at) {
        BlockPos feet = BlockPos.containing(at);
        // An unloaded position counts as dry, and no chunk is loaded to check it.
        if (!level.hasChunkAt(feet)) return false;
        if (!level.getFluidState(feet).isEmpty()
            || !level.getFluidState(feet.above()).isEmpty()) return true;
        // Above the surface, read the column's top block; otherwise the block below the feet.
        int y = top(level, feet.getX(), feet.getZ());
        // When standing at or above the surface, the top block of the column is tested. This
        // catches water under a floating or stepped-up position.
        BlockPos under = at.y >= y - 1
            ? new BlockPos(feet.getX(), y - 1, feet.getZ()) : feet.below();
        return !level.getFluidState(under).isEmpty();
    }

    /** Solid, dry, not leaves, and no fluid on top. */
    private static boolean dryFloor(ServerLevel level, BlockPos pos) {
        BlockState ground = level.getBlockState(pos);
        return ground.getFluidState().isEmpty() && ground.blocksMotion()
            && !ground.is(BlockTags.LEAVES)
            && level.getFluidState(pos.above()).isEmpty();
    }

    /** A column, memoised: neighbouring sites share most of their columns. */
    private static @Nullable Column column(ServerLevel level, int x, int z,
                                           Long2ObjectOpenHashMap<Column> cache) {
        // Block x and z are packed with the chunk-position packing only to make a long key, not to
        // address a chunk.
        long key = ChunkPos.pack(x, z);
        if (cache.containsKey(key)) return cache.get(key);
        // A null from the generator is cached too, so a failed read is not retried within one
        // search.
        Column column = level.hasChunk(x >> 4, z >> 4)
            ? loaded(level, x, z) : generated(level, x, z);
        cache.put(key, column);
        return column;
    }

    /**
     * The first free height above the ground: the heightmap without leaves, or, under a ceiling,
     * found by scanning down from the logical top.
     */
    public static int top(ServerLevel level, int x, int z) {
        if (!level.dimensionType().hasCeiling()) {
            // Leaves are ignored, so tree canopies do not raise the ground.
            return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        }
        // Under a ceiling there is no sky for a heightmap to see past, so it would read the roof.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x,
            Math.min(level.getMaxY(), level.getMinY() + level.dimensionType().logicalHeight() - 1), z);
        // This first skips the solid roof, then skips the air below it, landing on the first floor
        // under the ceiling.
        int bottom = level.getMinY();
        while (pos.getY() > bottom && !level.getBlockState(pos).isAir()) pos.move(0, -1, 0);
        while (pos.getY() > bottom && level.getBlockState(pos).isAir()) pos.move(0, -1, 0);
        // One above the block found, so the result is a free height like the heightmap's.
        return pos.getY() + 1;
    }

    /**
     * The ground of a chunk not yet generated, read from the generator's base noise column, or
     * {@code null} when the generator cannot answer.
     */
    private static @Nullable Column generated(ServerLevel level, int x, int z) {
        // Any runtime failure from the generator becomes null. Callers treat that as no reading,
        // not as a fault.
        try {
            ServerChunkCache source = level.getChunkSource();
            NoiseColumn column = source.getGenerator().getBaseColumn(x, z, level,
                source.randomState());
            int bottom = level.getMinY();
            int y = level.getMaxY();
            if (level.dimensionType().hasCeiling()) {
                // Under a ceiling the scan clips to the logical height and skips the roof, the
                // same way top does.
                y = Math.min(y, bottom + level.dimensionType().logicalHeight() - 1);
                while (y > bottom && !column.getBlock(y).isAir()) y--;
            }
            while (y > bottom && column.getBlock(y).isAir()) y--;
            boolean wet = false;
            // Fluid on top marks the column wet, and y moves down to the solid block below it.
            while (y > bottom && !column.getBlock(y).getFluidState().isEmpty()) {
                wet = true;
                y--;
            }
            // Here y is the solid block itself, while loaded also returns the block it stopped on.
            // Both readings are block heights, not free heights.
            return new Column(y, wet);
        } catch (RuntimeException unavailable) {
            // No column could be read.
            return null;
        }
    }

    /** The surface and both readings of a place, for diagnostics. */
    static String explain(ServerLevel level, int x, int z) {
        int top = top(level, x, z);
        BlockState surface = level.getBlockState(new BlockPos(x, top - 1, z));
        // Only loaded chunks get a real reading, so diagnostics never force a chunk to load.
        Column real = level.hasChunk(x >> 4, z >> 4) ? loaded(level, x, z) : null;
        Column noise = generated(level, x, z);
        return x + " " + z + ": top "
            + BuiltInRegistries.BLOCK.getKey(surface.getBlock()) + " at " + (top - 1)
            + ", loaded " + real + ", noise " + noise
            + ", biome " + OrderService.biomeAt(level, x, z);
    }

    private static Column loaded(ServerLevel level, int x, int z) {
        // Walk down from the top through fluids, logs, leaves and ice to the first solid ground.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, top(level, x, z) - 1, z);
        int bottom = level.getMinY();
        boolean wet = false;
        // Fluid sets wet but does not stop the walk. Logs, leaves and ice are passed over so trees
        // and frozen water are not taken as ground.
        while (pos.getY() > bottom) {
            BlockState state = level.getBlockState(pos);
            if (!state.getFluidState().isEmpty()) {
                wet = true;
            } else if (state.blocksMotion() && !state.is(BlockTags.LOGS)
                && !state.is(BlockTags.LEAVES)
                && !state.is(BlockTags.ICE)) break;
            pos.move(0, -1, 0);
        }
        // If nothing solid is found, the result is the bottom of the world.
        return new Column(pos.getY(), wet);
    }
}
