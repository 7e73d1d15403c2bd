/*
 * Builds every Inner World arena for a QA run, spread over ticks. layout spaces one placement per
 * catalog arena PITCH apart along X. start records the placements, sends them to clients and
 * queues a Job that lists every chunk each arena touches. onLevelTick drains the jobs of the
 * ticking level within TICK_NANOS. Each chunk gets its arena columns and then the theme biome. All
 * jobs share the static JOBS list. Progress is reported every 64 chunks and again when a job
 * finishes; busy is true while any job is queued.
 */
package net.mcreator.bleachcraft.world.inner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.world.inner.arena.ArenaPlan;
import net.mcreator.bleachcraft.world.inner.arena.ArenaPlans;
import net.mcreator.bleachcraft.world.inner.arena.InnerWorldArena;
import net.mcreator.bleachcraft.world.inner.arena.InnerWorldArenas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Places every Inner World arena for a QA run.
 *
 * Placement streams: chunks are queued and placed across level ticks within a per-tick
 * time budget instead of all at once.
 */
public final class InnerWorldQaPlacer {

    /** Center-to-center spacing between QA arenas. */
    public static final int PITCH = 1024;
    /** Time budget per level tick for QA placement. */
    private static final long TICK_NANOS = 25_000_000L;

    /**
     * One unit of work: a chunk position plus the placement and the arena definition to draw into
     * it.
     */
    private record Chunk(PlacedArena arena, InnerWorldArena world, int chunkX, int chunkZ) {
    }

    /**
     * done and blocks change only while ticking; total is fixed once the queue is built.
     */
    private static final class Job {
        final ServerLevel level;
        final Deque<Chunk> chunks = new ArrayDeque<>();
        final List<PlacedArena> arenas;
        final Consumer<String> report;
        final int total;
        int done;
        long blocks;

        Job(ServerLevel level, List<PlacedArena> arenas, Consumer<String> report) {
            this.level = level;
            this.arenas = arenas;
            this.report = report;
            for (PlacedArena placed : arenas) {
                InnerWorldArena world = placed.arena();
                // Placements with no arena add no chunks but are still counted in the final
                // "placed N arenas" report.
                if (world == null) {
                    continue;
                }
                ArenaPlan plan = ArenaPlans.get(world);
                // Bounds reach at least 65 blocks on each side of the center. For center x=1024
                // and a small plan, x runs 959..1089, which is chunks 59..68; for z=0 it is
                // -65..65, chunks -5..4. That gives 100 chunks.
                int reach = 65;
                int minX = Math.min(plan.minX(), -reach);
                int maxX = Math.max(plan.maxX(), reach);
                int minZ = Math.min(plan.minZ(), -reach);
                int maxZ = Math.max(plan.maxZ(), reach);
                // >> 4 rounds toward negative infinity, so negative coordinates map to the correct
                // chunk.
                for (int cx = (placed.centerX() + minX) >> 4; cx <= (placed.centerX() + maxX) >> 4; cx++) {
                    for (int cz = (placed.centerZ() + minZ) >> 4; cz <= (placed.centerZ() + maxZ) >> 4; cz++) {
                        chunks.add(new Chunk(placed, world, cx, cz));
                    }
                }
            }
            this.total = chunks.size();
        }
    }

    /**
     * Shared by all levels; a job is only advanced during its own level's tick.
     */
    private static final List<Job> JOBS = new ArrayList<>();

    private InnerWorldQaPlacer() {
    }

    /**
     * Lay the arenas out in a row along X, one per catalog entry, PITCH apart.
     */
    public static List<PlacedArena> layout(int originX, int originZ) {
        List<PlacedArena> out = new ArrayList<>();
        int i = 0;
        for (InnerWorldArena arena : InnerWorldArenas.all()) {
            // Only X varies, so the third arena sits at originX + 2048 and every one shares
            // originZ.
            out.add(new PlacedArena(arena.themeId(), originX + i * PITCH, originZ));
            i++;
        }
        return out;
    }

    /** Begin placing; returns the number of chunks queued. */
    public static int start(ServerLevel level, List<PlacedArena> arenas, Consumer<String> report) {
        // Saved data and the locator learn the placements before any block is written.
        InnerWorldQaArenas.record(level, arenas);
        // Tell clients where the new arenas are.
        InnerWorldPayloads.sendArenasToAll(level);
        Job job = new Job(level, arenas, report);
        JOBS.add(job);
        // Returns 0 when every arena is null; that job is removed, with its report, on the next
        // tick of its level.
        return job.total;
    }

    public static boolean busy() {
        return !JOBS.isEmpty();
    }

    static void onLevelTick(LevelTickEvent.Post event) {
        if (JOBS.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // One deadline covers all jobs for this level in this tick. It is checked before each
        // chunk, so the last chunk can run past it.
        long deadline = System.nanoTime() + TICK_NANOS;
        var it = JOBS.iterator();
        while (it.hasNext()) {
            Job job = it.next();
            // Jobs for other levels wait for those levels' own ticks.
            if (job.level != level) {
                continue;
            }
            while (!job.chunks.isEmpty() && System.nanoTime() < deadline) {
                place(job, job.chunks.poll());
                job.done++;
                if (job.done % 64 == 0) {
                    job.report.accept("Inner world QA: " + job.done + " / " + job.total + " chunks");
                }
            }
            if (job.chunks.isEmpty()) {
                // Removed through the iterator so the loop over JOBS can go on.
                it.remove();
                job.report.accept("Inner world QA: placed " + job.arenas.size() + " arenas ("
                        + job.blocks + " blocks). Use /bcinnerqa tp <theme>.");
                BleachcraftMod.LOGGER.info("Inner world QA: placed {} arenas in {} ({} blocks)",
                        job.arenas.size(), level.dimension().identifier(), job.blocks);
            }
        }
    }

    private static void place(Job job, Chunk target) {
        ServerLevel level = job.level;
        // Fetches the full chunk, loading it if needed, and keeps it for the biome step below.
        LevelChunk chunk = level.getChunk(target.chunkX(), target.chunkZ());
        int baseX = target.chunkX() << 4;
        int baseZ = target.chunkZ() << 4;

        // Blocks outside the level's height range are skipped.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int minY = level.getMinY();
        int maxY = level.getMaxY();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int worldX = baseX + dx;
                int worldZ = baseZ + dz;
                // writeColumn works in coordinates relative to the arena center.
                int localX = worldX - target.arena().centerX();
                int localZ = worldZ - target.arena().centerZ();
                ArenaPlans.writeColumn(target.world(), localX, localZ, (wantedY, state) -> {
                    if (wantedY < minY || wantedY > maxY) {
                        return;
                    }
                    pos.set(worldX, wantedY, worldZ);
                    // Only writes that setBlock reports as a change add to the block count.
                    if (level.setBlock(pos, state, 18)) {
                        job.blocks++;
                    }
                });
            }
        }

        // The biome is painted once per chunk, after all its columns.
        paintBiome(level, chunk, target.world().themeId());
    }

    /**
     * Fill the chunk with the theme's biome and push the change to clients.
     */
    private static void paintBiome(ServerLevel level, ChunkAccess chunk, String themeId) {
        InnerWorldTheme theme = InnerWorldThemeCatalog.byId(themeId);
        // An unknown theme leaves the chunk's biomes as they are.
        if (theme == null) {
            return;
        }
        var biome = level.registryAccess().lookupOrThrow(Registries.BIOME)
                .get(ResourceKey.<Biome>create(Registries.BIOME, theme.biomeId()));
        // A biome id missing from the registry also leaves the biomes unchanged, with no report.
        if (biome.isEmpty()) {
            return;
        }
        // The resolver ignores its coordinates and sampler, so every cell in the chunk gets the
        // one theme biome.
        chunk.fillBiomesFromNoise(
                (qx, qy, qz, sampler) -> biome.get(),
                level.getChunkSource().randomState().sampler());
        // Marked so the new biomes are written when the chunk saves.
        chunk.markUnsaved();

        // The chunk may already be on clients, so its biomes are sent again.
        level.getChunkSource().chunkMap.resendBiomesForChunks(java.util.List.of(chunk));
    }
}
