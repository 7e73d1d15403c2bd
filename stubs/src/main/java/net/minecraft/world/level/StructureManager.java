// Stand-in for the host (net.minecraft.world.level): the members the mods call; not the real library.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** The structures generated in a level; the stand-in generates none. */
public class StructureManager {
    /** Whether a generated structure covers the position; none in the stand-in. */
    public boolean hasAnyStructureAt(BlockPos pos) {
        return false;
    }
}
