package net.mcreator.bleachcraft.world.inner.arena;

import java.util.BitSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.world.inner.InnerWorldArenaLayout;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The arena plan cache: one {@link ArenaPlan} per theme id, built once, read from then on.
 * Builds are serialized on the {@link #PLANS} lock.
 */
public final class ArenaPlans {
    /**
     * Keyed by theme id, so arenas with the same theme id share one plan.
     */
    private static final Map<String, ArenaPlan> PLANS = new ConcurrentHashMap<>();

    private ArenaPlans() {
    }

    public static ArenaPlan get(InnerWorldArena arena) {
        // Lock-free fast path once the plan exists.
        ArenaPlan plan = PLANS.get(arena.themeId());
        if (plan != null) {
            return plan;
        }
        // computeIfAbsent is already atomic per key; the lock also keeps builds for different
        // themes from running at the same time.
        synchronized (PLANS) {
            return PLANS.computeIfAbsent(arena.themeId(), k -> buildSafely(arena));
        }
    }

    /** A fresh build-phase context for the arena. */
    public static ArenaContext newContext(InnerWorldArena arena) {
        return new ArenaContext(arena);
    }

    /** Drops every cached plan, so the next request rebuilds it. */
    public static void clear() {
        PLANS.clear();
    }

    /**
     * Only the recipe build is guarded; if the fallback build throws too, the exception reaches
     * the caller.
     */
    private static ArenaPlan buildSafely(InnerWorldArena arena) {
        long t = System.nanoTime();
        try {
            ArenaPlan plan = ArenaPlan.build(arena);
            BleachcraftMod.LOGGER.info(
                    "Inner world {}: plan built ({} blocks, {} set pieces) in {} ms",
                    arena.themeId(), plan.blockCount(), plan.setPieces().size(),
                    (System.nanoTime() - t) / 1_000_000L);
            return plan;
        } catch (RuntimeException | LinkageError e) {
            // A broken recipe must not take chunk generation with it: fall back to a flat floor.
            BleachcraftMod.LOGGER.error(
                    "Inner world {}: plan failed, using a flat placeholder floor", arena.themeId(), e);
            // The fallback is cached under the theme id like a real plan, so the broken recipe is
            // not retried until clear().
            return ArenaPlan.build(new Fallback(arena));
        }
    }

    /** Wraps an arena, keeping its settings but generating a flat smooth stone floor at y 0. */
    private record Fallback(InnerWorldArena of) implements InnerWorldArena {
        @Override
        public String themeId() {
            return of.themeId();
        }

        @Override
        public String labId() {
            return of.labId();
        }

        @Override
        public int radius() {
            return of.radius();
        }

        @Override
        public int margin() {
            return of.margin();
        }

        @Override
        public int hexTint() {
            return of.hexTint();
        }

        @Override
        public InnerWorldAtmosphere atmosphere() {
            return of.atmosphere();
        }

        @Override
        public ArenaOutline outline() {
            return of.outline();
        }

        @Override
        public boolean edgeFog() {
            return of.edgeFog();
        }

        @Override
        public int edge() {
            return of.edge();
        }

        @Override
        public void generate(ArenaContext ctx) {
            // Covers x and z from -ext to ext - 1.
            for (int x = -ctx.ext; x < ctx.ext; x++) {
                for (int z = -ctx.ext; z < ctx.ext; z++) {
                    // Cells outside play are tagged ArenaContext.Data.SC; cells inside play are
                    // not tagged.
                    ctx.set(x, 0.0, z, "smooth_stone", ctx.inPlay(x, z) ? null : ArenaContext.Data.SC);
                }
            }
        }
    }

    /** Consumer of one chunk column's blocks, by ABSOLUTE world y. */
    @FunctionalInterface
    public interface WorldColumnSink {
        void set(int absoluteY, BlockState state);
    }

    /** World y from which outline ring columns are filled with barriers. */
    public static final int OUTLINE_BARRIER_START_Y = 64;

    private static final BlockState BARRIER = Blocks.BARRIER.defaultBlockState();

    /** Emits one column of an arena dimension: the plan's blocks shifted to world y (local y 0 is
     *  world y 72), plus barriers. With an {@link ArenaOutline}, ring columns are filled with
     *  barriers from {@link #OUTLINE_BARRIER_START_Y} up to 255 wherever the plan left nothing
     *  that blocks motion, and inside columns get a barrier roof at 255; without one, the flat
     *  boundary of {@link #writeBoundary} is used. */
    public static void writeColumn(InnerWorldArena arena, int localX, int localZ, WorldColumnSink sink) {
        ArenaPlan plan = get(arena);
        ArenaOutline outline = arena.outline();
        if (outline == null) {
            // Local y 0 becomes world y 72.
            plan.column(localX, localZ, (labY, state) -> sink.set(72 + labY, state));
            writeBoundary(localX, localZ, sink);
            return;
        }
        boolean ring = outline.barrierColumn(localX, localZ);
        boolean roof = !ring && outline.inside(localX, localZ);
        if (!ring && !roof) {
            plan.column(localX, localZ, (labY, state) -> sink.set(72 + labY, state));
            return;
        }
        // Remember which y the plan filled with motion-blocking blocks so barriers don't replace them.
        BitSet taken = new BitSet(256);
        plan.column(localX, localZ, (labY, state) -> {
            int worldY = 72 + labY;
            sink.set(worldY, state);
            // Negative y is never recorded, because BitSet rejects negative indexes.
            if (worldY >= 0 && state.blocksMotion()) {
                taken.set(worldY);
            }
        });
        if (ring) {
            // Ring columns become walls from OUTLINE_BARRIER_START_Y to 255, except where the plan
            // already blocks motion.
            for (int y = OUTLINE_BARRIER_START_Y; y <= 255; y++) {
                if (!taken.get(y)) {
                    sink.set(y, BARRIER);
                }
            }
        } else if (!taken.get(255)) {
            sink.set(255, BARRIER);
        }
    }

    /** A flat arena's locked rectangle: sides from y 73, roof at the cap. */
    public static void writeBoundary(int localX, int localZ, WorldColumnSink sink) {
        if (InnerWorldArenaLayout.isBarrierColumn(localX, localZ)) {
            // The side walls start at 73, one above the floor at world y 72.
            for (int y = 73; y <= 255; y++) {
                sink.set(y, BARRIER);
            }
        } else if (InnerWorldArenaLayout.isPlayableInterior(localX, localZ)) {
            sink.set(255, BARRIER);
        }
    }
}
