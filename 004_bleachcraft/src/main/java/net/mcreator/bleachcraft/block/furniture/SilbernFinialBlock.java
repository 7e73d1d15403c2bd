/*
 * Declares a decorative block whose outline is one fixed three-part shape: a footing 6 pixels
 * square and 2 high, a 2-pixel rod from height 2 to 12, and a 4-pixel knob from 12 to the top.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The metal finial that tops a Silbern roof: a footing, a rod and a knob. */
public final class SilbernFinialBlock extends Block {
    /**
     * Built from the properties alone, because the block keeps no other settings to serialize.
     */
    public static final MapCodec<SilbernFinialBlock> CODEC = simpleCodec(SilbernFinialBlock::new);

    /** Box coordinates are in sixteenths of a block. */
    private static final VoxelShape SHAPE = Shapes.or(box(5, 0, 5, 11, 2, 11), box(7, 2, 7, 9, 12, 9),
            box(6, 12, 6, 10, 16, 10));

    public SilbernFinialBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Every state and position gets the same precomputed shape, since the block has no facing
        // or other state.
        return SHAPE;
    }
}
