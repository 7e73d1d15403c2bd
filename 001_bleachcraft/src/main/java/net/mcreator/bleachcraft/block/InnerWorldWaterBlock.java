/*
 * Solid, half-transparent block that behaves like water in sound and rendering. Its sound set
 * reuses bucket and swimming sounds. Water beside it is told to hide the fluid face that touches
 * it.
 */
package net.mcreator.bleachcraft.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public final class InnerWorldWaterBlock extends HalfTransparentBlock {
    public static final MapCodec<InnerWorldWaterBlock> CODEC = simpleCodec(InnerWorldWaterBlock::new);
    /**
     * Volume 0.3 and pitch 1.0, followed by the break, step, place, hit and fall sounds in that
     * order.
     */
    public static final SoundType SOUND = new SoundType(
            0.3f,
            1.0f,
            SoundEvents.BUCKET_FILL,
            SoundEvents.PLAYER_SWIM,
            SoundEvents.BUCKET_EMPTY,
            SoundEvents.PLAYER_SWIM,
            SoundEvents.PLAYER_SPLASH
    );

    public InnerWorldWaterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends InnerWorldWaterBlock> codec() {
        return CODEC;
    }

    @Override
    public boolean shouldHideAdjacentFluidFace(BlockState state, Direction selfFace, FluidState adjacentFluid) {
        // isSame matches both source and flowing water, so any water face against this block is
        // skipped while other fluids still draw theirs.
        return adjacentFluid.getType().isSame(Fluids.WATER);
    }
}
