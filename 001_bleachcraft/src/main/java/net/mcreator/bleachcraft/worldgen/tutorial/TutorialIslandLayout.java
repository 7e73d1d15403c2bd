package net.mcreator.bleachcraft.worldgen.tutorial;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * The island as data, read once from the bundled {@code island.json} index:
 * its origin and size, the sea level, the spawn point and the set of
 * sections present. Copies of the island sit in slots spaced along +X.
 */
public final class TutorialIslandLayout {
    /** Side of one section in blocks. */
    public static final int CELL = 48;
    /** Block pitch between the origins of consecutive island slots along +X. */
    public static final int SLOT_SPACING = 2048;
    /** Number of island slots. */
    public static final int SLOTS = 1024;

    /**
     * This is a classpath resource path, read with Class.getResourceAsStream.
     */
    static final String INDEX = "/data/bleachcraft/tutorial_island/island.json";
    public static final String STRUCTURE_PATH = "/data/bleachcraft/structure/tutorial_island/";

    /**
     * The value is volatile so the unlocked read in get() sees a fully built instance.
     */
    private static volatile TutorialIslandLayout loaded;

    private final int originX;
    private final int originY;
    private final int originZ;
    private final int sizeX;
    private final int sizeY;
    private final int sizeZ;
    private final int seaLevel;
    private final int spawnX;
    private final int spawnY;
    private final int spawnZ;
    private final float spawnYaw;
    private final Set<Long> sections;
    private final int nonAirBlocks;

    private TutorialIslandLayout(JsonObject index) {
        JsonArray origin = index.getAsJsonArray("origin");
        JsonArray size = index.getAsJsonArray("size");
        this.originX = origin.get(0).getAsInt();
        this.originY = origin.get(1).getAsInt();
        this.originZ = origin.get(2).getAsInt();
        this.sizeX = size.get(0).getAsInt();
        this.sizeY = size.get(1).getAsInt();
        this.sizeZ = size.get(2).getAsInt();
        this.seaLevel = index.get("seaLevel").getAsInt();
        JsonObject spawn = index.getAsJsonObject("spawn");
        this.spawnX = spawn.get("x").getAsInt();
        this.spawnY = spawn.get("y").getAsInt();
        this.spawnZ = spawn.get("z").getAsInt();
        this.spawnYaw = spawn.get("yaw").getAsFloat();
        // The index must declare the same section size as CELL. Otherwise the cell arithmetic in
        // the generator and probe would address the wrong blocks, so a mismatch fails at load.
        if (index.get("cell").getAsInt() != CELL) {
            throw new IllegalStateException("Tutorial Island sections are not " + CELL + " blocks");
        }
        Set<Long> present = new HashSet<>();
        for (JsonElement element : index.getAsJsonArray("sections")) {
            JsonObject section = element.getAsJsonObject();
            present.add(TutorialIslandLayout.key(
                    section.get("x").getAsInt(), section.get("y").getAsInt(), section.get("z").getAsInt()));
        }
        // The stored set is an unmodifiable copy, so layout instances stay immutable after
        // construction.
        this.sections = Set.copyOf(present);
        this.nonAirBlocks = index.get("nonAirBlocks").getAsInt();
    }

    /**
     * The index is loaded lazily with double-checked locking. Concurrent callers read and parse
     * the resource only once.
     */
    public static TutorialIslandLayout get() {
        TutorialIslandLayout layout = loaded;
        if (layout != null) {
            return layout;
        }
        synchronized (TutorialIslandLayout.class) {
            if (loaded == null) {
                loaded = read();
            }
            return loaded;
        }
    }

    private static TutorialIslandLayout read() {
        try (InputStream stream = TutorialIslandLayout.class.getResourceAsStream(INDEX)) {
            // If the resource is missing, the load fails loudly instead of producing an empty
            // island.
            if (stream == null) {
                throw new IllegalStateException("Missing " + INDEX);
            }
            JsonObject index = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            return new TutorialIslandLayout(index);
        } catch (IOException exception) {
            // The IOException is wrapped unchecked so get() can be called from code that cannot
            // throw checked exceptions.
            throw new UncheckedIOException("Tutorial Island index", exception);
        }
    }

    /** The world block at slot 0's island origin. */
    public BlockPos origin() {
        return new BlockPos(originX, originY, originZ);
    }

    /** World y of the sea surface; also the dimension's sea level. */
    public int seaLevel() {
        return seaLevel;
    }

    public int nonAirBlocks() {
        return nonAirBlocks;
    }

    /** Whether a world column lies inside the footprint of any slot's island. */
    public boolean coversColumn(int x, int z) {
        // Z is not slot-shifted, because slots repeat only along +X.
        int lz = z - originZ;
        int lx = localX(x);
        // Columns in the gap between one slot's island and the next slot are rejected here, since
        // lx may reach SLOT_SPACING - 1.
        return lx >= 0 && lz >= 0 && lx < sizeX && lz < sizeZ;
    }

    /** The slot a world X lies in (0 = the original), or -1 outside all slots. */
    public int slotAt(int worldX) {
        int offset = worldX - originX;
        if (offset < 0) {
            return -1;
        }
        // For example, offset 5000 gives slot 2, because 5000 / 2048 = 2. Slot indices run from 0
        // to 1023.
        int slot = offset / SLOT_SPACING;
        return slot < SLOTS ? slot : -1;
    }

    /** The island frame's x for a world X, or -1 outside any slot. */
    public int localX(int worldX) {
        int slot = slotAt(worldX);
        return slot < 0 ? -1 : worldX - originX - slot * SLOT_SPACING;
    }

    /** The world position for an island-frame cell in a slot. */
    public BlockPos world(int slot, int localX, int localY, int localZ) {
        return new BlockPos(originX + slot * SLOT_SPACING + localX, originY + localY, originZ + localZ);
    }

    /** The world position for an island-frame point in a slot. */
    public net.minecraft.world.phys.Vec3 world(int slot, double localX, double localY, double localZ) {
        // The slot offset is computed in double, so the multiply cannot overflow int.
        return new net.minecraft.world.phys.Vec3(originX + slot * (double) SLOT_SPACING + localX, originY + localY, originZ + localZ);
    }

    /** The island-frame y for a world y. */
    public int localY(int worldY) {
        return worldY - originY;
    }

    /** The island-frame z for a world z. */
    public int localZ(int worldZ) {
        return worldZ - originZ;
    }

    public int sizeX() {
        return sizeX;
    }

    public int sizeY() {
        return sizeY;
    }

    public int sizeZ() {
        return sizeZ;
    }

    public boolean hasSection(int ix, int iy, int iz) {
        return sections.contains(key(ix, iy, iz));
    }

    public int sectionCount() {
        return sections.size();
    }

    /** The spawn point in slot 0. */
    public Vec3 spawn() {
        return spawn(0);
    }

    public Vec3 spawn(int slot) {
        // Adding 0.5 centres the spawn point on the spawn block in X and Z.
        return world(slot, spawnX + 0.5, spawnY, spawnZ + 0.5);
    }

    public BlockPos spawnBlock() {
        return spawnBlock(0);
    }

    public BlockPos spawnBlock(int slot) {
        return world(slot, spawnX, spawnY, spawnZ);
    }

    public float spawnYaw() {
        return spawnYaw;
    }

    static long key(int ix, int iy, int iz) {
        // Each index is packed into 16 bits. Indices outside 0..65535, including negatives, wrap
        // and can collide with other keys.
        return (ix & 0xFFFFL) | ((iy & 0xFFFFL) << 16) | ((iz & 0xFFFFL) << 32);
    }
}
