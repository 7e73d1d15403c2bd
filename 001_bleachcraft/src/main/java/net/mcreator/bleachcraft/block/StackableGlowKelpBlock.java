package net.mcreator.bleachcraft.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.jspecify.annotations.Nullable;

/**
 * Glow kelp of any height: one block per segment, stacked in water sources on a sturdy floor or on
 * more kelp. BASE marks the lowest segment and TIP the highest; each segment has its own block
 * entity, which draws the model its place in the stack calls for.
 */
public final class StackableGlowKelpBlock extends BaseEntityBlock implements SimpleWaterloggedBlock {
	public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
	public static final BooleanProperty BASE = BooleanProperty.create("base");
	public static final BooleanProperty TIP = BooleanProperty.create("tip");
	public static final MapCodec<StackableGlowKelpBlock> CODEC = simpleCodec(StackableGlowKelpBlock::new);
	private static final String VARIANT = "cyan_glow_kelp";

	public StackableGlowKelpBlock(Properties properties) {
		super(properties);
		this.registerDefaultState(this.stateDefinition.any().setValue(WATERLOGGED, true).setValue(BASE, true).setValue(TIP, true));
	}

	/** The tip model tops the stack, the base model roots it, and the middle uses the plain one. */
	public static String modelVariant(BlockState state) {
		if (state.getValue(TIP))
			return VARIANT + "_tip";
		return state.getValue(BASE) ? VARIANT + "_base" : VARIANT;
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		return CODEC;
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {
		return RenderShape.INVISIBLE;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(WATERLOGGED, BASE, TIP);
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new BioluminescentFloraBlockEntity(pos, state);
	}

	@Override
	public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
		LevelReader level = context.getLevel();
		BlockPos pos = context.getClickedPos();
		FluidState fluid = level.getFluidState(pos);
		if (!fluid.is(FluidTags.WATER) || !fluid.isSource())
			return null;
		BlockState state = shaped(this.defaultBlockState(), level, pos);
		return state.canSurvive(level, pos) ? state : null;
	}

	@Override
	protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
		FluidState fluid = level.getFluidState(pos);
		if (!state.getValue(WATERLOGGED) || !fluid.is(FluidTags.WATER) || !fluid.isSource())
			return false;
		BlockState below = level.getBlockState(pos.below());
		return below.is(this) || below.isFaceSturdy(level, pos.below(), Direction.UP);
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
			Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
		if (state.getValue(WATERLOGGED))
			ticks.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
		if (!state.canSurvive(level, pos))
			return Blocks.WATER.defaultBlockState();
		return shaped(state, level, pos);
	}

	@Override
	protected FluidState getFluidState(BlockState state) {
		return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
	}

	/** BASE and TIP follow the neighbours: a segment is the base with no kelp below, the tip with none above. */
	private BlockState shaped(BlockState state, LevelReader level, BlockPos pos) {
		return state.setValue(BASE, !level.getBlockState(pos.below()).is(this))
				.setValue(TIP, !level.getBlockState(pos.above()).is(this));
	}
}
