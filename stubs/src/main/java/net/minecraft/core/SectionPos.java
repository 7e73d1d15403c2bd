// Stand-in for the host (net.minecraft.core): the members the mods call; not the real library.
package net.minecraft.core;

import java.util.function.LongConsumer;

/** The position of a 16x16x16 chunk section, packable into one long like a block position. */
public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static SectionPos of(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    public static SectionPos of(long packed) {
        return new SectionPos(BlockPos.getX(packed), BlockPos.getY(packed), BlockPos.getZ(packed));
    }

    /**
     * Packs with BlockPos's bit layout, so these longs do not match the game's SectionPos.asLong,
     * which has its own layout; they only round-trip through of(long) here.
     */
    public static long asLong(int x, int y, int z) {
        return BlockPos.asLong(x, y, z);
    }

    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }

    public static int sectionToBlockCoord(int section) {
        return section << 4;
    }

    public int x() {
        return getX();
    }

    public int y() {
        return getY();
    }

    public int z() {
        return getZ();
    }

    /** Each section within one of a block position's section, as packed longs (27 in all). */
    public static void aroundAndAtBlockPos(long blockPos, LongConsumer action) {
        int x = blockToSectionCoord(BlockPos.getX(blockPos));
        int y = blockToSectionCoord(BlockPos.getY(blockPos));
        int z = blockToSectionCoord(BlockPos.getZ(blockPos));
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    action.accept(asLong(x + dx, y + dy, z + dz));
                }
            }
        }
    }

    public static void aroundAndAtBlockPos(BlockPos pos, LongConsumer action) {
        aroundAndAtBlockPos(pos.asLong(), action);
    }
}
