/*
 * Runs once after the server starts, but only when the bleachcraft.silbernCityProbe system
 * property names a file, and writes a JSON report about the generated Silbern dimension before
 * halting the server. The city section rebuilds the expected floor and bottom-layer blocks from
 * SilbernCityLayout and SilbernCitySections and counts where loaded chunks differ. The outskirts,
 * gate path and transect sections sample ground columns at set distances past radius 1545, and the
 * arrival section reads one column. Every sampler loads chunks through the level, which generates
 * any that do not exist yet.
 */
package net.mcreator.bleachcraft.worldgen.silbern.city;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.SilbernArrivalService;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/** Dev-run verifier for the city's real generated world: {@code -Dbleachcraft.silbernCityProbe=<path>}. */
@EventBusSubscriber(modid = "bleachcraft")
public final class SilbernCityProbe {
    private SilbernCityProbe() {}

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // An empty or blank property means the probe does nothing and the server runs normally.
        String output = System.getProperty("bleachcraft.silbernCityProbe", "");
        if (output.isBlank()) {
            return;
        }
        MinecraftServer server = event.getServer();
        // LinkedHashMap keeps the JSON keys in the order they are added.
        Map<String, Object> report = new LinkedHashMap<>();
        // A runtime failure is recorded as status failed with the exception text. Sections added
        // before it stay in the report, and the file is still written.
        try {
            ServerLevel level = server.getLevel(BleachDimensions.SILBERN);
            if (level == null) {
                throw new IllegalStateException("No Silbern level");
            }
            report.put("seed", level.getSeed());
            report.put("city", city(level));
            report.put("outskirts", outskirts(level));
            report.put("gate_path", gatePath(level));
            report.put("transects", transects(level));
            report.put("arrival", column(level, SilbernArrivalService.CITY_ARRIVAL_COLUMN.getX(),
                    SilbernArrivalService.CITY_ARRIVAL_COLUMN.getZ()));
            report.put("status", "complete");
        } catch (RuntimeException exception) {
            report.put("status", "failed");
            report.put("error", exception.toString());
        }
        try {
            // Parent directories are created so a fresh path works. A path with no parent is
            // resolved against the working directory.
            Path path = Path.of(output);
            Path parent = path.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(report) + "\n");
        } catch (IOException exception) {
            // If writing fails, the exception leaves this handler before halt is reached, so the
            // server keeps running.
            throw new UncheckedIOException(exception);
        }
        // halt(false) stops the server without this thread waiting for the shutdown to finish.
        server.halt(false);
    }

    /** Compares every block a chunk holds against what the layout says belongs there. */
    private static Map<String, Object> city(ServerLevel level) {
        // 5x5 chunks around a few fixed spots, then random chunks inside
        // radius 1450 until 160 chunks are listed.
        List<int[]> chunks = new ArrayList<>();
        // Each centre's block coordinates are shifted to a chunk index and the 5x5 chunks around
        // it are added; -260 >> 4 is -17, which gives chunks -19 to -15 in x. Four centres give
        // 100 chunks.
        for (int[] centre : new int[][]{{-260, -240}, {-120, -440}, {0, 1500}, {-180, 360}}) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    chunks.add(new int[]{(centre[0] >> 4) + dx, (centre[1] >> 4) + dz});
                }
            }
        }
        // The fixed seed makes the 60 random chunks the same on every run. Points are drawn in a
        // square and kept only inside the circle, and the list may repeat a chunk.
        Random random = new Random(1519L);
        while (chunks.size() < 160) {
            int x = random.nextInt(2800) - 1400;
            int z = random.nextInt(2800) - 1400;
            if (Math.hypot(x, z) < 1450.0D) {
                chunks.add(new int[]{x >> 4, z >> 4});
            }
        }

        HolderLookup<Block> blocks = level.holderLookup(Registries.BLOCK);
        // Mismatch counts per kind, sorted by key, with up to three sample coordinates for each
        // kind.
        Map<String, Integer> wrong = new TreeMap<>();
        Map<String, List<String>> examples = new TreeMap<>();
        long compared = 0;
        long mismatched = 0;
        for (int[] chunk : chunks) {
            // Loading each chunk this way generates it first if needed, so the check sees real
            // generated blocks.
            LevelChunk generated = level.getChunk(chunk[0], chunk[1]);
            int x0 = chunk[0] << 4;
            int z0 = chunk[1] << 4;
            // Expected block for each y from 64 up, rebuilt from the layout;
            // null where nothing is expected.
            BlockState[][][] expected = new BlockState[48][16][16];
            for (int lx = 0; lx < 16; lx++) {
                for (int lz = 0; lz < 16; lz++) {
                    int x = x0 + lx;
                    int z = z0 + lz;
                    // Cell indices come from offsetting by 1800 and dividing by 48, using floorDiv
                    // so negative positions round down. For example, x -260 gives floorDiv(1540,
                    // 48) = 32 and floorMod 4.
                    int gx = Math.floorDiv(x - -1800, 48);
                    int gz = Math.floorDiv(z - -1800, 48);
                    BlockState[][] floor = SilbernCityLayout.floor(gx, gz);
                    // Uses the same row-major floor index as the piece: z offset times 48 plus x
                    // offset.
                    int i = Math.floorMod(z - -1800, 48) * 48
                            + Math.floorMod(x - -1800, 48);
                    // Columns with no floor data keep null in both floor rows, meaning nothing is
                    // expected there.
                    if (floor == null) {
                        continue;
                    }
                    // Slots 12 and 13 stand for y 76 and 77. A null upper block is expected to be
                    // air only when a lower block is given.
                    expected[76 - 64][lz][lx] = floor[0][i];
                    expected[77 - 64][lz][lx] = floor[1][i] != null
                            ? floor[1][i]
                            : (floor[0][i] != null ? Blocks.AIR.defaultBlockState() : null);
                }
            }
            // A 16-wide chunk touches at most two cells per axis, because a cell is 48 wide.
            int gxMin = Math.floorDiv(x0 - -1800, 48);
            int gxMax = Math.floorDiv(x0 + 15 - -1800, 48);
            int gzMin = Math.floorDiv(z0 - -1800, 48);
            int gzMax = Math.floorDiv(z0 + 15 - -1800, 48);
            for (int gx = gxMin; gx <= gxMax; gx++) {
                for (int gz = gzMin; gz <= gzMax; gz++) {
                    // Only layer 0 is rebuilt, which fills the 48-high expected array exactly. Its
                    // entries overwrite the floor where both name a block.
                    SilbernCitySections.Section section = SilbernCitySections.get(gx, 0, gz, blocks);
                    if (section == null) {
                        continue;
                    }
                    int cx0 = SilbernCityLayout.cellMinX(gx);
                    int cz0 = SilbernCityLayout.cellMinZ(gz);
                    for (int i = 0; i < section.positions().length; i++) {
                        // Section offsets are turned into chunk-local ones, and entries falling
                        // outside this chunk are skipped.
                        int lx = cx0 + section.x(i) - x0;
                        int lz = cz0 + section.z(i) - z0;
                        if (lx < 0 || lx > 15 || lz < 0 || lz > 15) {
                            continue;
                        }
                        // section.y(i) indexes the array directly because layer 0 starts at y 64,
                        // the array's base.
                        expected[section.y(i)][lz][lx] = section.palette()[section.states()[i]];
                    }
                }
            }
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // Rows 76 and 77 are checked only where the floor sets a block;
            // from 78 up, any non-air block where nothing is expected counts
            // as a mismatch.
            for (int y = 76; y < 112; y++) {
                for (int lz = 0; lz < 16; lz++) {
                    for (int lx = 0; lx < 16; lx++) {
                        BlockState want = expected[y - 64][lz][lx];
                        BlockState got = generated.getBlockState(pos.set(x0 + lx, y, z0 + lz));
                        if (want == null) {
                            if (y < 78 || got.isAir()) {
                                continue;
                            }
                        } else if (got.getBlock() == want.getBlock()) {
                            compared++;
                            continue;
                        }
                        // This line is reached for a wrong block where one was expected, and for
                        // any non-air block from y 78 up where none was.
                        compared++;
                        mismatched++;
                        // Keys read like Y76 stone where grass_block, and all rows from 78 up are
                        // grouped as Y78+.
                        String key = (y < 78 ? "Y" + y : "Y" + 78 + "+")
                                + " " + name(got) + " where " + (want == null ? "nothing" : name(want));
                        wrong.merge(key, 1, Integer::sum);
                        examples.computeIfAbsent(key, k -> new ArrayList<>());
                        // At most three coordinates are kept for each kind.
                        if (examples.get(key).size() < 3) {
                            examples.get(key).add((x0 + lx) + " " + y + " " + (z0 + lz));
                        }
                    }
                }
            }
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("chunks", chunks.size());
        out.put("expected_blocks_compared", compared);
        out.put("mismatched", mismatched);
        out.put("mismatch_kinds", wrong);
        out.put("examples", examples);
        return out;
    }

    /**
     * Samples 16 columns on each ring at radius 1545 plus the given distance. For each ring it
     * counts land, snow-covered and higher-than-y-77 columns and lists the samples.
     */
    private static Map<String, Object> outskirts(ServerLevel level) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int past : new int[]{6, 20, 60, 120, 250, 400, 520}) {
            List<Map<String, Object>> ring = new ArrayList<>();
            int land = 0;
            int snowy = 0;
            int above = 0;
            for (int bearing = 0; bearing < 16; bearing++) {
                // Bearings are offset by 0.37 of a step. For 6 past the wall, bearing 0 sits at an
                // angle of about 0.145 and radius 1551, which gives column x 1535, z 225.
                double angle = 2.0D * Math.PI * (bearing + 0.37D) / 16.0D;
                double r = 1545.0D + past;
                Map<String, Object> sample = column(level, (int) Math.round(Math.cos(angle) * r),
                        (int) Math.round(Math.sin(angle) * r));
                ring.add(sample);
                // A column counts as land when its top block holds no fluid.
                if (!(boolean) sample.get("water")) {
                    land++;
                }
                if ((boolean) sample.get("snow")) {
                    snowy++;
                }
                // Counts ground higher than y 77, reported under above_wall_footing.
                if ((int) sample.get("ground_y") > 77) {
                    above++;
                }
            }
            Map<String, Object> summary = new LinkedHashMap<>();
            summary.put("land", land);
            summary.put("snow_covered", snowy);
            summary.put("above_wall_footing", above);
            summary.put("samples", ring);
            out.put("past_wall_" + past, summary);
        }
        return out;
    }

    /** Columns along the path outside the wall, sampled every 30 blocks. */
    private static List<Map<String, Object>> gatePath(ServerLevel level) {
        List<Map<String, Object>> out = new ArrayList<>();
        // Runs z from 1550 to 1790 in steps of 30, which gives nine samples.
        for (int z = 1550; z <= 1790; z += 30) {
            // Take the x nearest the path at this z rather than assuming x = 0.
            int best = 0;
            // Starting at 255 means that if every distance is 255 or more, x stays 0 and 255 is
            // reported. Only a strictly smaller distance replaces the best, so ties keep the
            // smallest x.
            double nearest = 255.0D;
            for (int x = -40; x <= 40; x++) {
                double d = SilbernCityLayout.pathDistance(x, z);
                if (d < nearest) {
                    nearest = d;
                    best = x;
                }
            }
            Map<String, Object> sample = column(level, best, z);
            // Records how far the chosen column is from the path, as pathDistance reports it.
            sample.put("path_distance", nearest);
            out.add(sample);
        }
        return out;
    }

    /**
     * Ground height changes every 2 blocks along 16 rays running outward
     * past the wall, summarised per distance stretch.
     */
    private static Map<String, Object> transects(ServerLevel level) {
        Map<String, Object> out = new LinkedHashMap<>();
        int[][] stretches = {{0, 60}, {60, 160}, {160, 320}, {480, 600}};
        for (int[] stretch : stretches) {
            int steep = 0;
            int steps = 0;
            int biggest = 0;
            int highest = Integer.MIN_VALUE;
            for (int bearing = 0; bearing < 16; bearing++) {
                // Rays are offset by 0.61 of a step, so they fall between the bearings used by
                // outskirts.
                double angle = 2.0D * Math.PI * (bearing + 0.61D) / 16.0D;
                int previous = Integer.MIN_VALUE;
                // Heights are taken every 2 blocks. The 0 to 60 stretch gives 31 heights and 30
                // steps per ray, which is 480 steps over 16 rays.
                for (int past = stretch[0]; past <= stretch[1]; past += 2) {
                    double r = 1545.0D + past;
                    int h = groundHeight(level, (int) Math.round(Math.cos(angle) * r),
                            (int) Math.round(Math.sin(angle) * r));
                    highest = Math.max(highest, h);
                    // The first height on each ray has no previous value, so no step is measured
                    // across two bearings.
                    if (previous != Integer.MIN_VALUE) {
                        int step = Math.abs(h - previous);
                        steps++;
                        biggest = Math.max(biggest, step);
                        // A step counts as steep when the ground changes by more than 6 blocks
                        // between samples 2 apart.
                        if (step > 6) {
                            steep++;
                        }
                    }
                    previous = h;
                }
            }
            Map<String, Object> summary = new LinkedHashMap<>();
            summary.put("steps", steps);
            summary.put("steps_over_6", steep);
            summary.put("biggest_step", biggest);
            summary.put("highest_ground", highest);
            out.put("past_" + stretch[0] + "_" + stretch[1], summary);
        }
        return out;
    }

    /** The ground surface y under a column: past the trees, past the snow. */
    private static int groundHeight(ServerLevel level, int x, int z) {
        // Starts at the top block the no-leaves motion-blocking heightmap reports. It walks down
        // past air, logs, leaves, snow layers and blocks with no collision shape, and stops at the
        // first other block or at the level's minimum y.
        LevelChunk chunk = level.getChunk(x >> 4, z >> 4);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(
                x, chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15), z);
        while (pos.getY() > level.getMinY()) {
            BlockState state = chunk.getBlockState(pos);
            if (state.isAir() || state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)
                    || state.is(Blocks.SNOW) || state.getCollisionShape(chunk, pos).isEmpty()) {
                pos.move(0, -1, 0);
                continue;
            }
            break;
        }
        return pos.getY();
    }

    /**
     * Describes the top of one column: its height, block names, biome, and water and snow flags.
     */
    private static Map<String, Object> column(ServerLevel level, int x, int z) {
        LevelChunk chunk = level.getChunk(x >> 4, z >> 4);
        // getHeight gives the y of the top block in that heightmap, so ground is that block and
        // over is the one above it.
        int top = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, top, z);
        BlockState ground = chunk.getBlockState(pos);
        BlockState over = chunk.getBlockState(pos.set(x, top + 1, z));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("x", x);
        out.put("z", z);
        out.put("ground_y", top);
        out.put("ground", name(ground));
        out.put("over", name(over));
        // Biome id, or ? when the biome holder has no registry key.
        out.put("biome", level.getBiome(new BlockPos(x, top, z)).unwrapKey().map(k -> k.identifier().toString()).orElse("?"));
        // Any block with a fluid counts as water, including a waterlogged one.
        out.put("water", !ground.getFluidState().isEmpty());
        out.put("snow", over.is(Blocks.SNOW) || ground.is(Blocks.SNOW_BLOCK) || ground.is(Blocks.SNOW)
                || ground.is(Blocks.POWDER_SNOW));
        return out;
    }

    /**
     * Returns only the registry path without the namespace, so blocks from different namespaces
     * that share a path print alike.
     */
    private static String name(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
    }
}
