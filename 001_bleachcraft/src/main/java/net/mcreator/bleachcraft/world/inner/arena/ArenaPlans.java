package net.mcreator.bleachcraft.world.inner.arena;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.world.inner.InnerWorldArenaLayout;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The inner world's arena geometry baked once per arena theme from its script ({@link ArenaPlan})
 * and cached. Keyed by {@link InnerWorldArena#themeId()} and built lazily on first use.
 */
public final class ArenaPlans {
  private static final Map<String, ArenaPlan> PLANS = new ConcurrentHashMap<>();

  private ArenaPlans() {}

  /** Returns {@code arena}'s baked plan, building and caching it on first touch. */
  public static ArenaPlan get(InnerWorldArena arena) {
    ArenaPlan cached = PLANS.get(arena.themeId());
    // A cached plan is served on a lock-free fast path. The lock only serialises first builds, so
    // each theme is compiled at most once.
    if (cached != null) return cached;
    synchronized (PLANS) {
      return PLANS.computeIfAbsent(arena.themeId(), ignored -> buildSafely(arena));
    }
  }

  /**
   * A raw {@link ArenaContext} for running a script's {@code generate()}.
   */
  public static ArenaContext newContext(InnerWorldArena arena) {
    return new ArenaContext(arena);
  }

  /**
   * Drops every cached plan.
   */
  public static void clear() {
    PLANS.clear();
  }

  /**
   * Builds one arena's plan with a flat placeholder as the fallback, so one broken script logs
   * an error instead of taking down terrain generation for every arena.
   */
  private static ArenaPlan buildSafely(InnerWorldArena arena) {
    long started = System.nanoTime();
    try {
      ArenaPlan plan = ArenaPlan.build(arena);
      BleachcraftMod.LOGGER.info("Inner world {}: plan built ({} blocks, {} set pieces) in {} ms",
        arena.themeId(), plan.blockCount(), plan.setPieces().size(), (System.nanoTime() - started) / 1_000_000);
      return plan;
    } catch (RuntimeException | LinkageError failure) {
      BleachcraftMod.LOGGER.error("Inner world {}: plan failed, using a flat placeholder floor", arena.themeId(), failure);
      // The fallback keeps the original theme id and radius, so the placeholder is sized like the
      // intended arena.
      return ArenaPlan.build(new Fallback(arena));
    }
  }

  /** The plan a broken script degrades to: a flat smooth-stone floor. */
  private record Fallback(InnerWorldArena of) implements InnerWorldArena {
    @Override public String themeId() { return of.themeId(); }
    @Override public String labId() { return of.labId(); }
    @Override public int radius() { return of.radius(); }
    @Override public int margin() { return of.margin(); }
    @Override public int hexTint() { return of.hexTint(); }
    @Override public InnerWorldAtmosphere atmosphere() { return of.atmosphere(); }

    @Override
    public void generate(ArenaContext ctx) {
      // The range is half-open, running from -ext up to ext - 1 on each axis.
      for (int x = -ctx.ext; x < ctx.ext; x++) {
        for (int z = -ctx.ext; z < ctx.ext; z++) {
          // Cells outside the playable area get ArenaContext.Data.SC, and cells inside get no
          // extra data.
          ctx.set(x, 0.0, z, "smooth_stone", ctx.inPlay(x, z) ? null : ArenaContext.Data.SC);
        }
      }
    }
  }

  /** Write target for a column's blocks at absolute Y. */
  @FunctionalInterface
  public interface WorldColumnSink {
    void set(int y, BlockState state);
  }

  private static final BlockState BARRIER = Blocks.BARRIER.defaultBlockState();

  /**
   * Paints an inner-world column: the plan's voxels shifted up by 72, then the boundary barriers
   * of {@link #writeBoundary}. {@code sink} receives absolute Y.
   */
  public static void writeColumn(InnerWorldArena arena, int localX, int localZ, WorldColumnSink sink) {
    ArenaPlan plan = ArenaPlans.get(arena);
    // Local Y 0, which is the floor surface, lands at absolute Y 72.
    plan.column(localX, localZ, (labY, state) -> sink.set(72 + labY, state));
    writeBoundary(localX, localZ, sink);
  }

  /**
   * The boundary cells of {@link #writeColumn}: a barrier wall from 73 to 255 on barrier columns,
   * a barrier ceiling at 255 over the playable interior.
   */
  public static void writeBoundary(int localX, int localZ, WorldColumnSink sink) {
    if (InnerWorldArenaLayout.isBarrierColumn(localX, localZ)) {
      // The wall starts just above the floor surface at 73 and runs up to the ceiling height of
      // 255 inclusive.
      for (int y = 73; y <= 255; y++) {
        sink.set(y, BARRIER);
      }
    } else if (InnerWorldArenaLayout.isPlayableInterior(localX, localZ)) {
      // Interior columns get only a single barrier cap at 255. Other columns get no boundary.
      sink.set(255, BARRIER);
    }
  }
}
