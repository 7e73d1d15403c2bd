/*
 * Runs a development check from an environment variable when the server starts: it loads the
 * ground around a site, snapshots it, raises an arena through WorldBossArena and drives that
 * session tick by tick until release ends it. Then it compares a second snapshot with the first
 * and logs per-stage timing. The run goes spec parsing, chunk loading, a before snapshot, raise,
 * the tick loop (with one saved-file check at BUILT), a stage report and an after snapshot. Every
 * outcome, including failures, goes only to the log.
 */
package net.mcreator.bleachcraft.world.arena.worldboss;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

/**
 * {@code BC_WORLDBOSS_ARENA_SELFTEST="<dimension> <x> <z>"} — builds an
 * arena on the real ground and restores it, comparing every block state,
 * block entity and entity count against a snapshot taken before the
 * build. Also reports how the work spreads over ticks.
 *
 * <p>Dev-only: one environment variable gates it, at one event.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class WorldBossArenaSelfTest {

    /**
     * Session key shared by raise, session and release, so the loop can find and end this one run.
     */
    static final String KEY = "selftest";
    private static final String TAG = "[wba-selftest] ";

    private WorldBossArenaSelfTest() {}

    @SubscribeEvent
    public static void onStarting(ServerStartingEvent event) {
        String spec = System.getenv("BC_WORLDBOSS_ARENA_SELFTEST");
        if (spec == null || spec.isBlank()) return;
        try {
            // The spec needs three whitespace-separated tokens. Fewer tokens, or a non-integer
            // coordinate, throws a RuntimeException, which the catch below logs as FAIL.
            run(event.getServer(), spec.trim().split("\\s+"));
        } catch (RuntimeException | IOException failure) {
            BleachcraftMod.LOGGER.error(TAG + "FAIL: {}", failure.toString(), failure);
        }
    }

    /** Everything an arena build may change, in one comparable whole. */
    private record Ground(long blocks, Map<Long, Integer> blockEntities, int entities) {}

    private static void run(MinecraftServer server, String[] spec) throws IOException {
        ServerLevel level = server.getLevel(
                ResourceKey.create(Registries.DIMENSION, Identifier.parse(spec[0])));
        // getLevel returns null for an unknown dimension id, so stop before any chunk is touched.
        if (level == null) throw new IllegalStateException("no dimension " + spec[0]);
        int x = Integer.parseInt(spec[1]);
        int z = Integer.parseInt(spec[2]);

        // Load everything the survey and the build will touch, so the
        // before/after snapshots and the build itself all read the same
        // ground rather than racing chunk generation.
        long t0 = System.nanoTime();
        int r = 6;
        // Loads a 13 by 13 chunk square centred on the site's chunk. The snapshot bubble reaches
        // 66 blocks, which is at most five chunks either side (x = 111 gives chunks 2 to 11 around
        // chunk 6), so it lies fully inside.
        for (int chx = (x >> 4) - r; chx <= (x >> 4) + r; chx++) {
            for (int chz = (z >> 4) - r; chz <= (z >> 4) + r; chz++) {
                level.getChunk(chx, chz);
            }
        }
        // The surface height at the site is both the build position and the vertical centre of
        // both snapshots, so the two snapshots cover the same slab.
        int hint = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BleachcraftMod.LOGGER.info(TAG + "ground loaded in {} ms; site ({}, {}, {}) in {}",
                (System.nanoTime() - t0) / 1_000_000L, x, hint, z, spec[0]);

        Ground before = ground(level, x, z, hint);
        BleachcraftMod.LOGGER.info(TAG + "before: {} block entities, {} entities",
                before.blockEntities().size(), before.entities());

        // A non-null return means the arena was refused before any session started. Later outcomes
        // arrive through the three callbacks, which only log.
        String refusal = WorldBossArena.raise(level, new BlockPos(x, hint, z), KEY,
                floor -> BleachcraftMod.LOGGER.info(TAG + "surveyed: floor {}", floor),
                floor -> BleachcraftMod.LOGGER.info(TAG + "built: floor {}", floor),
                reason -> BleachcraftMod.LOGGER.info(TAG + "REFUSED: {}", reason));
        if (refusal != null) {
            BleachcraftMod.LOGGER.info(TAG + "REFUSED at once: {}", refusal);
            return;
        }
        WorldBossArena.Session s = WorldBossArena.session(KEY);

        // Drive it exactly as the server does, but measure the ticks.
        Map<WorldBossArena.Stage, long[]> stages = new HashMap<>();
        boolean checkedFile = false;
        boolean released = false;
        long writesBefore = 0;
        // Loops while the registered session is still this exact object, so it ends once the
        // session under KEY is no longer s.
        while (WorldBossArena.session(KEY) == s) {
            WorldBossArena.Stage stage = s.stage;
            // LOAD ticks once, then blocks the server thread on the load future and moves straight
            // to afterLoad. It is left out of the stage timings.
            if (stage == WorldBossArena.Stage.LOAD) {
                // Wait for the pending load to finish.
                WorldBossArena.tick(s);
                CompletableFuture<?> loading = s.loading;
                if (loading != null) server.managedBlock(loading::isDone);
                s.stage = s.afterLoad;
                continue;
            }
            // Join the planning threads so the streaming phases move at
            // the planner's pace, not at however fast this bot ticks.
            if (stage == WorldBossArena.Stage.SCAN && s.scanned >= s.columns.size()) {
                WorldBossArena.awaitPlans();
            }
            // Spins until the pending write future completes, so each WRITE tick starts with no
            // write in flight.
            if (stage == WorldBossArena.Stage.WRITE) {
                CompletableFuture<Void> writing = s.writing;
                while (writing != null && !writing.isDone()) Thread.onSpinWait();
            }
            // Once built, check the saved file and restore at once.
            if (stage == WorldBossArena.Stage.BUILT && !released) {
                if (!checkedFile) {
                    checkFile(server, s);
                    checkedFile = true;
                }
                released = true;
                WorldBossArena.release(KEY, () ->
                        BleachcraftMod.LOGGER.info(TAG + "restored"));
                continue;
            }
            long writes = s.writes;
            long ns = WorldBossArena.tick(s);
            // Each row holds the tick count, total nanoseconds, worst single tick in nanoseconds,
            // and blocks written.
            long[] row = stages.computeIfAbsent(stage, k -> new long[4]);
            row[0]++;
            row[1] += ns;
            row[2] = Math.max(row[2], ns);
            // Clamped at zero so a counter that falls during a tick never subtracts.
            row[3] += Math.max(0, s.writes - writes);
            // At 20 ticks a second, 36,000 ticks is the 30 minutes the message names.
            if (s.ticks > 36_000) {
                throw new IllegalStateException("over 30 minutes of ticks at " + s.stage);
            }
        }

        // Goes through the enum in declaration order, so the report lists stages in order and
        // skips any stage never ticked. For example, 40 ticks prints as 2.0 s.
        for (WorldBossArena.Stage stage : WorldBossArena.Stage.values()) {
            long[] row = stages.get(stage);
            if (row == null) continue;
            BleachcraftMod.LOGGER.info(TAG + "{}: {} ticks ({} s), {} blocks written, {} ms work, "
                            + "{} ms avg, {} ms max a tick",
                    stage, row[0], String.format("%.1f", row[0] / 20.0), row[3],
                    String.format("%.0f", row[1] / 1e6),
                    String.format("%.2f", row[1] / 1e6 / Math.max(1, row[0])),
                    String.format("%.2f", row[2] / 1e6));
        }

        Ground after = ground(level, x, z, hint);
        int beDiff = 0;
        // Counts each position whose NBT hash changed or disappeared, then adds any surplus of new
        // entries. A swap of one removed and one added block entity shows as one difference.
        for (var e : before.blockEntities().entrySet()) {
            if (!e.getValue().equals(after.blockEntities().get(e.getKey()))) beDiff++;
        }
        beDiff += Math.max(0, after.blockEntities().size() - before.blockEntities().size());
        boolean same = before.blocks() == after.blocks()
                && beDiff == 0
                && before.entities() == after.entities();
        BleachcraftMod.LOGGER.info(TAG + "{}: blocks {}, block entities {} ({} differ), entities {} -> {}",
                same ? "PASS" : "FAIL",
                before.blocks() == after.blocks() ? "identical" : "DIFFER",
                after.blockEntities().size(), beDiff, before.entities(), after.entities());
    }

    /** Reads the run back off disk: it must hold exactly what was decided. */
    private static void checkFile(MinecraftServer server, WorldBossArena.Session s)
            throws IOException {
        // The session's run file sits under the world's data folder, named by the session id.
        Path path = server.getWorldPath(LevelResource.ROOT)
                .resolve("data").resolve("bleachcraft_world_boss_arenas").resolve(s.id + ".dat");
        long size = Files.size(path);
        CompoundTag tag = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
        // A missing data array unpacks from an empty array. A missing y0 compares as null, which
        // only matches if the session's y0 is also null.
        int[] data = WorldBossArenaRuns.unpack(tag.getIntArray("data").orElse(new int[0]),
                s.data.length);
        // Data and y0 are compared in full. Palette and block entity lists are compared by size
        // only.
        boolean same = Arrays.equals(data, s.data)
                && Arrays.equals(tag.getIntArray("y0").orElse(null), s.y0)
                && tag.getListOrEmpty("palette").size() == s.palette.size()
                && tag.getListOrEmpty("block_entities").size() == s.blockEntities.size();
        BleachcraftMod.LOGGER.info(TAG + "file {}: {} KB for {} blocks, {} states, "
                        + "{} block entities, {} entities",
                same ? "PASS" : "FAIL", size / 1024, s.data.length, s.palette.size(),
                s.blockEntities.size(), s.entities.size());
    }

    /** The whole bubble: every block, every block entity, every captured entity. */
    private static Ground ground(ServerLevel level, int x, int z, int hint) {
        int reach = 66;
        // The slab spans 64 below to 88 above the surface, clamped to the world's height. With a
        // surface of 70 that is y 6 to 158 over 133 by 133 columns.
        int y0 = Math.max(level.getMinY(), hint - 64);
        int y1 = Math.min(level.getMaxY(), hint + 64 + 24);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        long sum = 0;
        for (int i = x - reach; i <= x + reach; i++) {
            for (int k = z - reach; k <= z + reach; k++) {
                for (int y = y0; y <= y1; y++) {
                    long id = Block.getId(
                            level.getBlockState(pos.set(i, y, k)));
                    // Mixes position and state id by multiplying and xor-shifting, then sums.
                    // Addition makes the total independent of visit order, so equal totals stand
                    // for equal ground.
                    long h = pos.asLong() * 0x9E3779B97F4A7C15L + id * 0xC2B2AE3D27D4EB4FL;
                    sum += h ^ (h >>> 29);
                }
            }
        }
        Map<Long, Integer> blockEntities = new HashMap<>();
        // Walks the chunks that overlap the bubble, then keeps only block entities inside its
        // exact bounds.
        for (int chx = (x - reach) >> 4; chx <= (x + reach) >> 4; chx++) {
            for (int chz = (z - reach) >> 4; chz <= (z + reach) >> 4; chz++) {
                for (BlockEntity be : level.getChunk(chx, chz).getBlockEntities().values()) {
                    BlockPos p = be.getBlockPos();
                    if (Math.abs(p.getX() - x) > reach || Math.abs(p.getZ() - z) > reach
                            || p.getY() < y0 || p.getY() > y1) continue;
                    // Stores a hash of each block entity's full saved NBT, so contents and not
                    // just presence are compared.
                    blockEntities.put(p.asLong(),
                            be.saveWithFullMetadata(level.registryAccess()).hashCode());
                }
            }
        }
        // The upper bounds get one extra block because AABB bounds are continuous and the block
        // loops include their last coordinate.
        AABB box = new AABB(x - reach, y0, z - reach, x + reach + 1, y1 + 1, z + reach + 1);
        int entities = level.getEntities((Entity) null, box, e -> true).size();
        return new Ground(sum, blockEntities, entities);
    }
}
