// Stand-in for the host (net.minecraft.world.level.chunk.status): the members the mods call; not the real library.
package net.minecraft.world.level.chunk.status;

/** A step of chunk generation, in order; the stand-in's chunks are all FULL. */
public final class ChunkStatus {
    /**
     * Minecraft has more steps between these, among them biomes, surface and spawn.
     */
    public static final ChunkStatus EMPTY = new ChunkStatus("empty", 0);
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts", 1);
    public static final ChunkStatus NOISE = new ChunkStatus("noise", 2);
    public static final ChunkStatus CARVERS = new ChunkStatus("carvers", 3);
    public static final ChunkStatus FEATURES = new ChunkStatus("features", 4);
    public static final ChunkStatus LIGHT = new ChunkStatus("light", 5);
    public static final ChunkStatus FULL = new ChunkStatus("full", 6);
    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public boolean isOrAfter(ChunkStatus other) {
        return index >= other.index;
    }

    @Override
    public String toString() {
        return name;
    }
}
