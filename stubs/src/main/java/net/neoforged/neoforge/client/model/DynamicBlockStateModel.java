// Stand-in for the host (net.neoforged.neoforge.client.model): the members the mods call; not the real library.
package net.neoforged.neoforge.client.model;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** A block model whose parts depend on where it is; the key tells the renderer when cached geometry may be reused. */
public interface DynamicBlockStateModel extends BlockStateModel {
    Object createGeometryKey(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random);
}
