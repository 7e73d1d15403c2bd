// Stand-in for the host (net.minecraft.world.level): the members the mods call; not the real library.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

/** Schedules a block's (or fluid's) tick some game ticks ahead. */
public interface ScheduledTickAccess {
    void scheduleTick(BlockPos pos, Block block, int delay);

    /** The stand-in's fluids do not flow, so a fluid tick changes nothing. */
    default void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
    }
}
