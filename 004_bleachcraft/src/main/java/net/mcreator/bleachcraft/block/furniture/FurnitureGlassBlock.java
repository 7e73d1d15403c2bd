/*
 * A glass block that carries no design, so its codec needs nothing beyond the block properties.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A glass design: a see-through full block that hides the faces it shares with the same glass. */
public final class FurnitureGlassBlock extends HalfTransparentBlock {
    /**
     * simpleCodec rebuilds the block from its properties alone, through the constructor.
     */
    public static final MapCodec<FurnitureGlassBlock> CODEC = simpleCodec(FurnitureGlassBlock::new);

    public FurnitureGlassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HalfTransparentBlock> codec() {
        return CODEC;
    }
}
