// Stand-in for the host (net.minecraft.world.level.levelgen.placement): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

/** A placement step that keeps a position or drops it. */
public abstract class PlacementFilter {
    protected abstract boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos);

    public abstract PlacementModifierType<?> type();
}
