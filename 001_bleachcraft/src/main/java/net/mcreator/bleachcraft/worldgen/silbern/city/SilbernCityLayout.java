package net.mcreator.bleachcraft.worldgen.silbern.city;

import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The city's precomputed layout, read from classpath resources: the section index, the floor
 * tiles and the path distance field. Anything that needs "is this inside the city" without a
 * generation context uses {@link #insideWall}.
 */
public final class SilbernCityLayout {

    public static final int CELL = 48; // cell size in blocks
    public static final int GRID_ORIGIN = -1800;
    public static final int GRID = 75;

    public static final int BASE_Y = 64;
    public static final int LAYERS = 11;
    public static final int FLOOR_LOW_Y = 76;
    public static final int FLOOR_TOP_Y = 77;

    /** The outer radius of the wall ring around the origin. */
    public static final double WALL_OUTER_RADIUS = 1545;

    static final String SECTIONS_INDEX = "/data/bleachcraft/silbern_city/sections.json";
    static final String FLOOR_PATH = "/data/bleachcraft/silbern_city/floor/";

    /** Floor materials by stored id; 0 is no block. */
    private static final BlockState[] FLOOR_BLOCKS = {
        null,
        Blocks.CONCRETE.pick(DyeColor.LIGHT_GRAY).defaultBlockState(),
        Blocks.ANDESITE.defaultBlockState(),
        Blocks.SMOOTH_STONE.defaultBlockState(),
        Blocks.CLAY.defaultBlockState(),
        Blocks.DIORITE.defaultBlockState()
    };

    static final String PATHS = "/data/bleachcraft/silbern_city/paths.bin";

    /** The path field's resolution in blocks. */
    private static final int PATH_CELL = 4;
    /**
     * 75 cells of 48 blocks is 3600 blocks, which at 4 blocks per cell gives a 900x900 path field.
     */
    private static final int PATH_GRID = SilbernCityLayout.GRID * SilbernCityLayout.CELL / SilbernCityLayout.PATH_CELL;

    private static volatile Map<Long, Integer> columns;
    private static volatile byte[] paths;

    private SilbernCityLayout() {}

    /** Bits 0..10 = layers, bit 31 = floor tile; 0 for section-free cells. */
    public static int column(int gx, int gz) {
        var mask = SilbernCityLayout.index().get(SilbernCityLayout.key(gx, gz));
        return mask == null ? 0 : mask;
    }

    public static boolean hasFloor(int mask) {
        // Bit 31 is the int sign bit, so a floor mask is negative. Compare it against 0 rather
        // than testing whether it is greater than zero.
        return (mask & 0x80000000) != 0;
    }

    public static boolean hasLayer(int mask, int gy) {
        return (mask & 1 << gy) != 0;
    }

    /** The highest occupied layer of a column, or -1 for a column with none. */
    public static int topLayer(int mask) {
        for (int gy = SilbernCityLayout.LAYERS - 1; gy >= 0; gy--) {
            if (SilbernCityLayout.hasLayer(mask, gy)) return gy;
        }
        return -1;
    }

    /**
     * The cell whose corner this chunk contains, or null. A cell spans 3x3 chunks, so exactly
     * one chunk each way owns it.
     */
    public static int @Nullable [] cellStartingIn(int chunkX, int chunkZ) {
        var gx = SilbernCityLayout.cornerIn(chunkX);
        var gz = SilbernCityLayout.cornerIn(chunkZ);
        if (gx < 0 || gz < 0 || SilbernCityLayout.column(gx, gz) == 0) return null;
        return new int[] {gx, gz};
    }

    static int cornerIn(int chunk) {
        // Chunks are 16 blocks wide. Chunk -2, for example, starts at block -32.
        var min = chunk * 16;
        // Offset from the chunk's first block to the next cell corner on the grid.
        var offset = Math.floorMod(SilbernCityLayout.GRID_ORIGIN - min, SilbernCityLayout.CELL);
        if (offset > 15) return -1;
        // min + offset lies on the grid, so this division is exact even when the value is
        // negative.
        var g = (min + offset - SilbernCityLayout.GRID_ORIGIN) / SilbernCityLayout.CELL;
        return g < 0 || g >= SilbernCityLayout.GRID ? -1 : g;
    }

    public static int cellMinX(int gx) {
        return SilbernCityLayout.GRID_ORIGIN + gx * SilbernCityLayout.CELL;
    }

    public static int cellMinZ(int gz) {
        return SilbernCityLayout.GRID_ORIGIN + gz * SilbernCityLayout.CELL;
    }

    /** {@code [2][48*48]} — layer FLOOR_LOW_Y, layer FLOOR_TOP_Y. Null when the cell has no floor resource. */
    public static BlockState[][] floor(int gx, int gz) {
        // The floor files are named by grid coordinates, for example x12_z30.bin.
        var path = SilbernCityLayout.FLOOR_PATH + "x" + gx + "_z" + gz + ".bin";
        try (var raw = SilbernCityLayout.class.getResourceAsStream(path)) {
            if (raw == null) return null;
            try (var stream = new DataInputStream(new GZIPInputStream(raw))) {
                var out = new BlockState[2][SilbernCityLayout.CELL * SilbernCityLayout.CELL];
                for (int layer = 0; layer < 2; layer++) {
                    for (int i = 0; i < SilbernCityLayout.CELL * SilbernCityLayout.CELL; i++) {
                        var id = stream.readUnsignedByte();
                        // Ids outside the table read as null, the same as id 0, which means no
                        // block.
                        out[layer][i] = id < SilbernCityLayout.FLOOR_BLOCKS.length ? SilbernCityLayout.FLOOR_BLOCKS[id] : null;
                    }
                }
                return out;
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Silbern city floor " + path, e);
        }
    }

    /** Whether a block column lies strictly inside the wall's outer radius. */
    public static boolean insideWall(int x, int z) {
        // Squared distances are compared in double, so large coordinates cannot overflow int.
        return x * (double) x + z * (double) z < SilbernCityLayout.WALL_OUTER_RADIUS * SilbernCityLayout.WALL_OUTER_RADIUS;
    }

    /**
     * Distance from where the city begins: 0 inside the wall, otherwise the smaller of the
     * distance past the wall and the distance to the nearest path.
     */
    public static double cityDistance(int x, int z) {
        var wall = Math.max(0.0, Math.sqrt(x * (double) x + z * (double) z) - SilbernCityLayout.WALL_OUTER_RADIUS);
        // Inside the wall, the distance is 0 whatever the path field says.
        return wall == 0.0 ? 0.0 : Math.min(wall, SilbernCityLayout.pathDistance(x, z));
    }

    /** Blocks to the nearest path cell; infinity off the field or where none is stored. */
    public static double pathDistance(int x, int z) {
        var cx = Math.floorDiv(x - SilbernCityLayout.GRID_ORIGIN, SilbernCityLayout.PATH_CELL);
        var cz = Math.floorDiv(z - SilbernCityLayout.GRID_ORIGIN, SilbernCityLayout.PATH_CELL);
        if (cx < 0 || cz < 0 || cx >= SilbernCityLayout.PATH_GRID || cz >= SilbernCityLayout.PATH_GRID)
            return Double.POSITIVE_INFINITY;
        var stored = SilbernCityLayout.paths()[cz * SilbernCityLayout.PATH_GRID + cx] & 0xff;
        // 255 marks no path. Stored distances cap at 254 blocks.
        return stored == 255 ? Double.POSITIVE_INFINITY : stored;
    }

    /**
     * Lazily loads the path field. A missing resource leaves every cell at 255, which reads as
     * infinity.
     */
    private static byte[] paths() {
        var loaded = SilbernCityLayout.paths;
        if (loaded != null) return loaded;
        synchronized (SilbernCityLayout.class) {
            // Double-checked locking: the volatile field is checked again under the lock, so only
            // one thread loads the file.
            if (SilbernCityLayout.paths != null) return SilbernCityLayout.paths;
            var result = new byte[SilbernCityLayout.PATH_GRID * SilbernCityLayout.PATH_GRID];
            Arrays.fill(result, (byte) 255);
            try (var raw = SilbernCityLayout.class.getResourceAsStream(SilbernCityLayout.PATHS)) {
                if (raw != null) {
                    try (var stream = new DataInputStream(new GZIPInputStream(raw))) {
                        // A file shorter than the grid throws EOFException, an IOException, so it
                        // surfaces as an unchecked error rather than a partly filled field.
                        stream.readFully(result);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Silbern city paths", e);
            }
            return SilbernCityLayout.paths = result;
        }
    }

    private static long key(int gx, int gz) {
        // The low word is masked so a negative gz cannot sign-extend over gx in the high word.
        return (long) gx << 32 | gz & 0xffffffffL;
    }

    private static Map<Long, Integer> index() {
        var loaded = SilbernCityLayout.columns;
        if (loaded != null) return loaded;
        synchronized (SilbernCityLayout.class) {
            if (SilbernCityLayout.columns != null) return SilbernCityLayout.columns;
            var result = new HashMap<Long, Integer>();
            try (var stream = SilbernCityLayout.class.getResourceAsStream(SilbernCityLayout.SECTIONS_INDEX)) {
                if (stream != null) {
                    var root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
                    for (var element : root.getAsJsonArray("sections")) {
                        var grid = element.getAsJsonObject().getAsJsonArray("grid");
                        // Grid entries are ordered x, y, z, which is why z is read from index 2
                        // and the layer from index 1.
                        var gx = grid.get(0).getAsInt();
                        var gz = grid.get(2).getAsInt();
                        var gy = grid.get(1).getAsInt();
                        // Merging ORs each section's layer bit into its column's mask, so
                        // duplicate entries are harmless.
                        result.merge(SilbernCityLayout.key(gx, gz), 1 << gy, (a, b) -> a | b);
                    }
                    for (var element : root.getAsJsonArray("floors")) {
                        var grid = element.getAsJsonArray();
                        result.merge(SilbernCityLayout.key(grid.get(0).getAsInt(), grid.get(1).getAsInt()), 0x80000000, (a, b) -> a | b);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Silbern city section index", e);
            }
            // The map is published immutable after loading. A missing index gives an empty map, so
            // every column reads 0.
            SilbernCityLayout.columns = Map.copyOf(result);
            return SilbernCityLayout.columns;
        }
    }
}
