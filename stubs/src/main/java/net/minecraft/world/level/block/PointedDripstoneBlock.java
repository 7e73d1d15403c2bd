// Stand-in for the host (net.minecraft.world.level.block): the members the mods call; not the real library.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Pointed dripstone that grows from a base block. */
public class PointedDripstoneBlock extends SpeleothemBlock {
    private final BlockState baseBlock;

    public PointedDripstoneBlock(BlockState baseBlock, BlockBehaviour.Properties properties) {
        super(properties);
        this.baseBlock = baseBlock;
    }

    @Override
    protected MapCodec<? extends PointedDripstoneBlock> codec() {
        return simpleCodec(properties -> new PointedDripstoneBlock(baseBlock, properties));
    }
}
