/*
 * Runs once at server start when a system property names an output file. It loads and checks the
 * island in slot 0 and in slot 1, then the arrival spot and an open-sea column, and collects the
 * results in an ordered map. That map is written as pretty-printed JSON, after which the server
 * halts. Each island check compares every cell of the island box in the live level against the
 * section data, counting matches and mismatches and keeping a few samples.
 */
package net.mcreator.bleachcraft.worldgen.tutorial;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Checks the island end to end in the real server: generate both placements,
 * then read the blocks back out of the level and compare them with what the
 * sections say must be there. Enabled by setting
 * {@code -Dbleachcraft.tutorialIslandProbe=<path>}; the server halts once
 * the report is written.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class TutorialIslandProbe {
    /** How many mismatching cells to describe. */
    private static final int SAMPLE_LIMIT = 24;

    private TutorialIslandProbe() {
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // An unset or blank property leaves server start untouched.
        String output = System.getProperty("bleachcraft.tutorialIslandProbe", "");
        if (output.isBlank()) {
            return;
        }
        MinecraftServer server = event.getServer();
        Map<String, Object> report = new LinkedHashMap<>();
        // Runtime failures from any check are caught and recorded, so the report is still written
        // with status "failed" and the error text.
        try {
            ServerLevel level = server.getLevel(BleachDimensions.TUTORIAL_ISLAND);
            if (level == null) {
                throw new IllegalStateException("No tutorial_island level");
            }
            TutorialIslandLayout layout = TutorialIslandLayout.get();
            report.put("sections", layout.sectionCount());
            report.put("expected_blocks", layout.nonAirBlocks());
            // Only the slot 0 check is timed, and the timing includes generating its chunks.
            long started = System.nanoTime();
            report.put("island", island(level, layout, 0));
            // Nanoseconds divided by 1e7 gives hundredths of a second; rounding and dividing by
            // 100 leaves two decimals, so 1,234,567,890 ns reports 1.23.
            report.put("seconds", Math.round((System.nanoTime() - started) / 1e7) / 100.0);
            report.put("copy_1", island(level, layout, 1));
            report.put("arrival", arrival(level, layout));
            report.put("open_sea", openSea(level, layout));
            report.put("status", "complete");
        } catch (RuntimeException exception) {
            report.put("status", "failed");
            report.put("error", exception.toString());
        }
        // Missing parent directories are created first; a write failure escapes as an unchecked
        // exception before the halt.
        try {
            Path path = Path.of(output);
            Path parent = path.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(report) + "\n");
        } catch (IOException exception) {
            throw new java.io.UncheckedIOException(exception);
        }
        // Halts whatever the status, once the report is on disk.
        server.halt(false);
    }

    /**
     * Checks one slot's island box cell by cell against the sections. Cells with a section block
     * must hold exactly that state; empty cells pass as air, or as water at or below sea level.
     */
    private static Map<String, Object> island(ServerLevel level, TutorialIslandLayout layout, int slot) {
        HolderGetter<Block> blocks = BuiltInRegistries.BLOCK;
        BlockPos origin = layout.world(slot, 0, 0, 0);
        int sea = layout.seaLevel();
        // Arithmetic shift by 4 is floor division by 16, so negative coordinates map to the right
        // chunk. For example, an origin X of 100 and size 200 spans chunks 6 to 18.
        int minChunkX = origin.getX() >> 4;
        int minChunkZ = origin.getZ() >> 4;
        int maxChunkX = (origin.getX() + layout.sizeX() - 1) >> 4;
        int maxChunkZ = (origin.getZ() + layout.sizeZ() - 1) >> 4;
        int chunks = 0;
        // Load every chunk first so the compare reads generated blocks,
        // not an ungenerated chunk's air.
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                // Loading each chunk forces it through generation before any block is read.
                level.getChunk(cx, cz);
                chunks++;
            }
        }
        long placed = 0;
        long matched = 0;
        long emptyChecked = 0;
        long mismatched = 0;
        List<String> samples = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int cell = TutorialIslandLayout.CELL;
        for (int lx = 0; lx < layout.sizeX(); lx++) {
            for (int lz = 0; lz < layout.sizeZ(); lz++) {
                for (int ly = 0; ly < layout.sizeY(); ly++) {
                    TutorialIslandSections.Section section = TutorialIslandSections.get(layout, lx / cell, ly / cell,
                            lz / cell, blocks);
                    // Sections are indexed by division and cells by remainder; both are valid here
                    // because lx, ly and lz start at 0.
                    BlockState expected = section == null ? null : section.at(lx % cell, ly % cell, lz % cell);
                    pos.set(origin.getX() + lx, origin.getY() + ly, origin.getZ() + lz);
                    BlockState actual = level.getBlockState(pos);
                    boolean ok;
                    if (expected != null) {
                        placed++;
                        // Compared with ==, so any difference in block or property values counts
                        // as a mismatch.
                        ok = actual == expected;
                        if (ok) {
                            matched++;
                        }
                    } else {
                        emptyChecked++;
                        // Empty cells accept water only at or below sea level, matching the
                        // generator's ocean fill.
                        ok = actual.isAir() || (pos.getY() <= sea && actual.is(Blocks.WATER));
                    }
                    if (!ok) {
                        mismatched++;
                        // All mismatches are counted, but only the first SAMPLE_LIMIT are
                        // described, keeping the report small.
                        if (samples.size() < SAMPLE_LIMIT) {
                            samples.add(lx + "," + ly + "," + lz + " expected "
                                    + (expected == null ? "air/sea" : expected) + " got " + actual);
                        }
                    }
                }
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("slot", slot);
        out.put("origin", origin.getX() + "," + origin.getY() + "," + origin.getZ());
        out.put("chunks", chunks);
        out.put("island_blocks", placed);
        out.put("island_blocks_matched", matched);
        out.put("empty_cells_checked", emptyChecked);
        out.put("mismatches", mismatched);
        out.put("samples", samples);
        return out;
    }

    private static Map<String, Object> arrival(ServerLevel level, TutorialIslandLayout layout) {
        // Spawn is checked in slot 0 only: the block under the feet must render solid, and the
        // feet and head cells must be air.
        BlockPos feet = layout.spawnBlock();
        net.minecraft.world.level.block.state.BlockState floor = level.getBlockState(feet.below());
        net.minecraft.world.level.block.state.BlockState body = level.getBlockState(feet);
        net.minecraft.world.level.block.state.BlockState head = level.getBlockState(feet.above());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("feet", feet.getX() + "," + feet.getY() + "," + feet.getZ());
        out.put("yaw", layout.spawnYaw());
        out.put("floor", floor.toString());
        out.put("body", body.toString());
        out.put("head", head.toString());
        out.put("standable", floor.isSolidRender() && body.isAir() && head.isAir());
        out.put("sky_open", level.canSeeSky(feet));
        return out;
    }

    /**
     * Finds the seabed in a column out past the island by descending from the
     * sea surface through the water.
     */
    private static Map<String, Object> openSea(ServerLevel level, TutorialIslandLayout layout) {
        // A column 160 blocks past slot 0's island on +X at z 0, meant to be plain ocean.
        int x = layout.origin().getX() + layout.sizeX() + 160;
        int z = 0;
        int sea = layout.seaLevel();
        level.getChunk(x >> 4, z >> 4);
        int floorY = sea;
        // Descends through water until the first non-water block or the level floor. With the
        // generator's column this stops on the sand, so the depth reads 25 when the seabed offset
        // is 0.
        while (floorY > level.getMinY() && level.getBlockState(new BlockPos(x, floorY, z)).is(Blocks.WATER)) {
            floorY--;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("column", x + "," + z);
        out.put("surface", level.getBlockState(new BlockPos(x, sea, z)).toString());
        out.put("above", level.getBlockState(new BlockPos(x, sea + 1, z)).toString());
        out.put("floor_y", floorY);
        out.put("floor", level.getBlockState(new BlockPos(x, floorY, z)).toString());
        // Counts from the surface to the first non-water block, so it includes that block's level.
        out.put("depth", sea - floorY);
        return out;
    }
}
