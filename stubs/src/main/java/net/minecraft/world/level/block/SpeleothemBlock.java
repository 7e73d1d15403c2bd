// Stand-in for the host (net.minecraft.world.level.block): the members the mods call; not the real library.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SpeleothemThickness;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * A pointed stone growing up from the floor or down from the ceiling. It needs the block it grows from; a tip
 * that meets a tip growing the other way merges with it.
 */
public class SpeleothemBlock extends Block implements SimpleWaterloggedBlock {
    public static final EnumProperty<Direction> TIP_DIRECTION = BlockStateProperties.VERTICAL_DIRECTION;
    public static final EnumProperty<SpeleothemThickness> THICKNESS = BlockStateProperties.SPELEOTHEM_THICKNESS;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public SpeleothemBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(TIP_DIRECTION, Direction.UP).setValue(THICKNESS, SpeleothemThickness.TIP)
                .setValue(WATERLOGGED, false));
    }

    @Override
    protected MapCodec<? extends SpeleothemBlock> codec() {
        return simpleCodec(SpeleothemBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(TIP_DIRECTION, THICKNESS, WATERLOGGED);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction tip = state.getValue(TIP_DIRECTION);
        BlockPos supportPos = pos.relative(tip.getOpposite());
        BlockState support = level.getBlockState(supportPos);
        return support.isFaceSturdy(level, supportPos, tip) || support.is(this) && support.getValue(TIP_DIRECTION) == tip;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        LevelReader level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Direction tip = context.getNearestLookingVerticalDirection().getOpposite();
        BlockState state = defaultBlockState().setValue(TIP_DIRECTION, tip);
        if (!canSurvive(state, level, pos)) {
            state = state.setValue(TIP_DIRECTION, tip.getOpposite());
            if (!canSurvive(state, level, pos)) {
                return null;
            }
        }
        return state.setValue(THICKNESS, thickness(state, level, pos))
                .setValue(WATERLOGGED, level.getFluidState(pos).is(Fluids.WATER));
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction,
            BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        if (direction.getAxis() != Direction.Axis.Y) {
            return state;
        }
        if (direction == state.getValue(TIP_DIRECTION).getOpposite() && !canSurvive(state, level, pos)) {
            ticks.scheduleTick(pos, this, 2);
        }
        return state.setValue(THICKNESS, thickness(state, level, pos));
    }

    /** A tip that has lost its support breaks. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!canSurvive(state, level, pos)) {
            level.destroyBlock(pos, true);
        }
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    private SpeleothemThickness thickness(BlockState state, LevelReader level, BlockPos pos) {
        Direction tip = state.getValue(TIP_DIRECTION);
        BlockState ahead = level.getBlockState(pos.relative(tip));
        return ahead.is(this) && ahead.getValue(TIP_DIRECTION) == tip.getOpposite() ? SpeleothemThickness.TIP_MERGE : SpeleothemThickness.TIP;
    }
}
