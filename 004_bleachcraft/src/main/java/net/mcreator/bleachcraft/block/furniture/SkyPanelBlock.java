/*
 * Declares a block that adds no state, shape or behaviour to the base Block, so its codec rebuilds
 * it from the block properties alone and every placed panel has the single default state.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A painted sky panel: a plain full block whose sky sheet the client lays out across neighbouring
 * panels (see {@code SkyModels}).
 */
public final class SkyPanelBlock extends Block {
    public static final MapCodec<SkyPanelBlock> CODEC = simpleCodec(SkyPanelBlock::new);

    public SkyPanelBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }
}
