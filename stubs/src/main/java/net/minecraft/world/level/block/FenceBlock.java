// Stand-in for the host (net.minecraft.world.level.block): the members the mods call; not the real library.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A fence. */
public class FenceBlock extends CrossCollisionBlock {
    public static final MapCodec<FenceBlock> CODEC = simpleCodec(FenceBlock::new);

    /**
     * Joins no neighbours and takes no leads, unlike Minecraft.
     */
    public FenceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends FenceBlock> codec() {
        return CODEC;
    }
}
