// Stand-in for the host (net.minecraft.server.level): the members the mods call; not the real library.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;

/**
 * The chunks around one that generation writes; a plain type, since the stand-in generates no terrain and so makes
 * no region.
 */
public abstract class WorldGenRegion implements WorldGenLevel {
    private final ChunkPos center;
    private final int writeRadius;

    protected WorldGenRegion(ChunkPos center, int writeRadius) {
        this.center = center;
        this.writeRadius = writeRadius;
    }

    public ChunkPos getCenter() {
        return center;
    }

    public boolean isWithinWriteZone(BlockPos pos) {
        return Math.abs((pos.getX() >> 4) - center.x()) <= writeRadius && Math.abs((pos.getZ() >> 4) - center.z()) <= writeRadius;
    }
}
