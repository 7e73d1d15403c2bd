// Stand-in for the host (net.minecraft.world.level): the members the mods call; not the real library.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** The level that generation code writes into. */
public interface WorldGenLevel extends ServerLevelAccessor {
    long getSeed();

    /** Whether generation may write at the position; a whole level may be written anywhere. */
    default boolean ensureCanWrite(BlockPos pos) {
        return true;
    }
}
