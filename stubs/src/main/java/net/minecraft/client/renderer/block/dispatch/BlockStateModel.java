// Stand-in for the host (net.minecraft.client.renderer.block.dispatch): the members the mods call; not the real library.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** The model of a block state: the parts it shows at a position. */
public interface BlockStateModel {
    void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random, List<BlockStateModelPart> parts);

    default void collectParts(RandomSource random, List<BlockStateModelPart> parts) { collectParts(null, null, null, random, parts); }

    Material.Baked particleMaterial();

    int materialFlags();
}
