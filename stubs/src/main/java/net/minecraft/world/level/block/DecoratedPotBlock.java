// Stand-in for the host (net.minecraft.world.level.block): the members the mods call; not the real library.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A decorated pot. */
public class DecoratedPotBlock extends Block {
    public static final MapCodec<DecoratedPotBlock> CODEC = simpleCodec(DecoratedPotBlock::new);

    /**
     * No block entity or states here, unlike Minecraft's pot.
     */
    public DecoratedPotBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends DecoratedPotBlock> codec() {
        return CODEC;
    }
}
