package net.mcreator.bleachcraft.worldgen.soulsociety.seireitei;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/**
 * Where the imported city stands: its fixed places and the grid of cells the
 * sections are laid on. The section index defines which cells are occupied.
 */
public final class SeireiteiCityLayout {
    /**
     * Sixteen divides 48, which is what lets each cell corner fall in exactly one chunk.
     */
    public static final int CELL = 48;
    /**
     * The grid spans 52 cells of 48 from -1248 to 1247, covering the wall radius of 1236 on both
     * sides.
     */
    public static final int GRID_ORIGIN = -26 * CELL;
    public static final int GRID = 52;
    /**
     * Layer gy covers BASE_Y + 48*gy up to 47 blocks above it; ten layers fit a bitmask int.
     */
    public static final int BASE_Y = 64;
    public static final int LAYERS = 10;
    /** The usable floor of the city. */
    public static final int FLOOR_TOP_Y = BASE_Y + 13;
    /** Radius of the city wall's outer face, measured from the world origin. */
    public static final double WALL_OUTER_RADIUS = 1236;

    /** Where arrivals into the city are placed, just above the floor. */
    public static final BlockPos ARRIVAL = new BlockPos(0, FLOOR_TOP_Y + 1, 1100);

    /**
     * A missing resource yields an empty index, so no cell is occupied and no piece is placed.
     */
    static final String SECTIONS_INDEX = "/data/bleachcraft/seireitei_city/sections.json";

    /** grid (x,z) -> bitmask of occupied layers. Lazy: built on first worldgen touch. */
    private static volatile Map<Long, Integer> columns;

    private SeireiteiCityLayout() {
    }

    public static int column(int gx, int gz) {
        Integer mask = index().get(key(gx, gz));
        return mask == null ? 0 : mask;
    }

    public static boolean hasLayer(int mask, int gy) {
        // gy must be 0..31 for the shift to test the intended bit; layers beyond LAYERS are never
        // reported by topLayer.
        return (mask & (1 << gy)) != 0;
    }

    public static int topLayer(int mask) {
        for (int gy = LAYERS - 1; gy >= 0; gy--) {
            if (hasLayer(mask, gy)) {
                return gy;
            }
        }
        // -1 means the mask has no layer below LAYERS.
        return -1;
    }

    /**
     * The occupied cell whose corner falls inside this chunk, or null. With the
     * cell a multiple of the chunk size every cell starts in exactly one chunk.
     */
    public static int @Nullable [] cellStartingIn(int chunkX, int chunkZ) {
        int gx = cornerIn(chunkX);
        int gz = cornerIn(chunkZ);
        if (gx < 0 || gz < 0 || column(gx, gz) == 0) {
            return null;
        }
        return new int[] {gx, gz};
    }

    /** First grid index whose corner block lies in the chunk, or -1. */
    static int cornerIn(int chunk) {
        int min = chunk << 4;
        // Distance from the chunk's first block to the next cell corner; over 15 means that corner
        // lies in a later chunk. Chunk 0 starts at 0: floorMod(-1248, 48) = 0, so cell 26 starts
        // there.
        int offset = Math.floorMod(GRID_ORIGIN - min, CELL);
        if (offset > 15) {
            return -1;
        }
        int g = (min + offset - GRID_ORIGIN) / CELL;
        return g < 0 || g >= GRID ? -1 : g;
    }

    public static int cellMinX(int gx) {
        return GRID_ORIGIN + gx * CELL;
    }

    public static int cellMinZ(int gz) {
        return GRID_ORIGIN + gz * CELL;
    }

    /** Where a feature rooted in this cell may stand: always within the cell. */
    public static BlockPos anchor(int gx, int gz) {
        // Picks the cell block closest to the world origin, which is the origin itself for the
        // cell holding it.
        int x = Math.clamp(0, cellMinX(gx), cellMinX(gx) + CELL - 1);
        int z = Math.clamp(0, cellMinZ(gz), cellMinZ(gz) + CELL - 1);
        return new BlockPos(x, FLOOR_TOP_Y, z);
    }

    /** Distance past the city's outer rim; negative inside it. */
    public static double pastWall(int x, int z) {
        // Computed in double so large coordinates do not overflow when squared.
        return Math.sqrt((double) x * x + (double) z * z) - WALL_OUTER_RADIUS;
    }

    private static long key(int gx, int gz) {
        // The low 32 bits are masked so a negative gz does not sign-fill over gx.
        return ((long) gx << 32) | (gz & 0xFFFFFFFFL);
    }

    /**
     * Double-checked lazy load; columns is volatile so a thread seeing it non-null also sees the
     * finished map.
     */
    private static Map<Long, Integer> index() {
        Map<Long, Integer> loaded = columns;
        if (loaded != null) {
            return loaded;
        }
        synchronized (SeireiteiCityLayout.class) {
            if (columns != null) {
                return columns;
            }
            Map<Long, Integer> result = new HashMap<>();
            try (InputStream stream = SeireiteiCityLayout.class.getResourceAsStream(SECTIONS_INDEX)) {
                if (stream != null) {
                    JsonObject root = JsonParser.parseReader(
                            new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
                    for (JsonElement element : root.getAsJsonArray("sections")) {
                        JsonArray grid = element.getAsJsonObject().getAsJsonArray("grid");
                        // The grid array is read as x, y, z; several sections at one x,z with
                        // different y are OR-ed into one mask.
                        result.merge(key(grid.get(0).getAsInt(), grid.get(2).getAsInt()),
                                1 << grid.get(1).getAsInt(), (a, b) -> a | b);
                    }
                }
            } catch (IOException exception) {
                throw new UncheckedIOException("Seireitei section index", exception);
            }
            // The map is published only after loading completes; a failed read throws and leaves
            // columns null, so the next call retries.
            columns = Map.copyOf(result);
            return columns;
        }
    }
}
