/*
 * Holds a single horizontal axis and sets it from the placer's horizontal facing at placement;
 * quarter-turn rotation swaps the axis.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** A tatami mat block, its long side laid along the placer's look. */
public final class TatamiBlock extends Block {
    /**
     * The horizontal axis property only takes X or Z.
     */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
    public static final MapCodec<TatamiBlock> CODEC = simpleCodec(TatamiBlock::new);

    public TatamiBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Without a placement context, the block lies along X.
        registerDefaultState(defaultBlockState().setValue(AXIS, Direction.Axis.X));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The axis of the horizontal direction the placer faces, so a player looking north gets Z.
        return defaultBlockState().setValue(AXIS, context.getHorizontalDirection().getAxis());
    }

    /**
     * No rotation and a half turn both keep the axis, since a half turn leaves a line along the
     * same axis.
     */
    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Quarter turns swap X and Z.
        return rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90
                ? state.setValue(AXIS, state.getValue(AXIS) == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X)
                : state;
    }
}
