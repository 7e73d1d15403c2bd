// Stand-in for the host (net.minecraft.world.entity): the members the mods call; not the real library.
package net.minecraft.world.entity;

import net.minecraft.tags.FluidTags;

/**
 * Both rules are looser in this stub than in Minecraft, whose checks also test the block above and
 * more.
 */
public final class SpawnPlacementTypes {
    /** Room at the position and something to stand on below it. */
    public static final SpawnPlacementType ON_GROUND = (level, pos, type) ->
            level.getBlockState(pos).isAir() && !level.getBlockState(pos.below()).isAir();
    /** Water at the position. */
    public static final SpawnPlacementType IN_WATER = (level, pos, type) ->
            level.getFluidState(pos).is(FluidTags.WATER);

    private SpawnPlacementTypes() {}
}
