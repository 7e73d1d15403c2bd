// Stand-in for the host (net.minecraft.client.color.block): the members the mods call; not the real library.
package net.minecraft.client.color.block;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Where one tint of a block's model comes from: a fixed color, or one that depends on the place. */
public interface BlockTintSource {
    int color(BlockState state);

    default int colorInWorld(BlockState state, ClientLevel level, BlockPos pos) { return color(state); }

    default int colorAsTerrainParticle(BlockState state, ClientLevel level, BlockPos pos) { return colorInWorld(state, level, pos); }
}
