/*
 * A block that grows in still water as a column of one block, or of three for variants whose name
 * ends in "_kelp", with SECTION counting each block's position from 0 at the bottom. Placement
 * first checks that every cell of the column holds a water source and can be replaced. setPlacedBy
 * then writes the upper sections and sends neighbour updates. canSurvive and updateShape keep the
 * column linked: each section needs water, and the section below it with the index one lower. A
 * section whose support or upper partner is gone turns to air, so a break spreads through the
 * column. Only the bottom section gets a block entity.
 */
package net.mcreator.bleachcraft.block;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public final class BioluminescentFloraBlock extends BaseEntityBlock implements SimpleWaterloggedBlock {
	public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
	/**
	 * Range 0..2 covers the tallest column (height 3); canSurvive also rejects any section at or
	 * above the variant's own height.
	 */
	public static final IntegerProperty SECTION = IntegerProperty.create("section", 0, 2);
	/**
	 * Rebuilds the block from its variant string plus the usual block properties, so the variant
	 * must be serialized for the codec to round-trip.
	 */
	public static final MapCodec<BioluminescentFloraBlock> CODEC = RecordCodecBuilder
			.mapCodec(instance -> instance.group(Codec.STRING.fieldOf("variant").forGetter(BioluminescentFloraBlock::variant), propertiesCodec()).apply(instance, BioluminescentFloraBlock::new));
	private final String variant;

	public BioluminescentFloraBlock(String variant, BlockBehaviour.Properties properties) {
		super(properties);
		this.variant = variant;
		// The default is a waterlogged bottom section, which placement returns; canSurvive rejects
		// any state that is not waterlogged.
		registerDefaultState(this.stateDefinition.any().setValue(WATERLOGGED, Boolean.valueOf(true)).setValue(SECTION, 0));
	}

	public String variant() {
		return this.variant;
	}

	public int height() {
		// A "_kelp" variant is three blocks tall and every other variant is one; placement,
		// survival and shape checks all read this value.
		return this.variant.endsWith("_kelp") ? 3 : 1;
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
		builder.add(WATERLOGGED, SECTION);
	}

	@Nullable
	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		// Upper sections return null, so a three-block column has exactly one block entity, at its
		// base.
		return state.getValue(SECTION) == 0 ? new BioluminescentFloraBlockEntity(pos, state) : null;
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		if (this.variant.endsWith("_glowmat"))
			return Block.box(0.0, 0.0, 0.0, 16.0, 6.0, 16.0);
		// A 1-pixel inset on each side; the top section of a three-tall column is 9 pixels high,
		// every other section a full 16.
		return Block.box(1.0, 0.0, 1.0, 15.0, this.height() == 3 && state.getValue(SECTION) == 2 ? 9.0 : 16.0, 15.0);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		Level level = context.getLevel();
		BlockPos pos = context.getClickedPos();
		// Rejects a column that would poke above the build limit: height 3 clicked at maxY-1 gives
		// maxY-1+3-1 = maxY+1 > maxY, so null.
		if (pos.getY() + this.height() - 1 > level.getMaxY())
			return null;
		// Every cell from the clicked position upward must be still water that can be replaced;
		// one flowing or solid cell cancels placement.
		for (int y = 0; y < this.height(); ++y) {
			BlockPos candidate = pos.above(y);
			FluidState fluid = level.getFluidState(candidate);
			if (!fluid.is(FluidTags.WATER) || !fluid.isSource() || !level.getBlockState(candidate).canBeReplaced(context))
				return null;
		}
		// Only the bottom section is checked here; its sturdy-floor rule is in canSurvive.
		return this.defaultBlockState().canSurvive(level, pos) ? this.defaultBlockState() : null;
	}

	@Override
	public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
		// Upper sections are written top-down with UPDATE_KNOWN_SHAPE and without neighbour
		// updates, so no shape check runs on a column that is only partly built.
		for (int y = this.height() - 1; y > 0; --y)
			level.setBlock(pos.above(y), state.setValue(SECTION, y), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
		// Once the whole column exists, shape and neighbour updates are sent for each cell.
		for (int y = 0; y < this.height(); ++y) {
			BlockPos current = pos.above(y);
			level.getBlockState(current).updateNeighbourShapes(level, current, Block.UPDATE_NEIGHBORS | Block.UPDATE_CLIENTS);
			level.updateNeighborsAt(current, this);
		}
	}

	@Override
	protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
		// Rejects a state that is not waterlogged, and a section index too high for this variant,
		// such as section 1 of a one-block variant.
		if (!state.getValue(WATERLOGGED) || state.getValue(SECTION) >= this.height())
			return false;
		FluidState fluid = level.getFluidState(pos);
		if (!fluid.is(FluidTags.WATER) || !fluid.isSource())
			return false;
		// An upper section is held only by the block directly below, which must be this block,
		// waterlogged, with a section index one lower.
		if (state.getValue(SECTION) > 0) {
			BlockState below = level.getBlockState(pos.below());
			return below.is(this) && below.getValue(SECTION) == state.getValue(SECTION) - 1 && below.getValue(WATERLOGGED);
		}
		// The base section needs a solid top face beneath it.
		return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighbourPos, BlockState neighbour,
			RandomSource random) {
		// Schedules a water tick so the water in this block keeps flowing to its neighbours.
		if (state.getValue(WATERLOGGED))
			ticks.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
		// When the block above changes and this is not the top section, that block must be this
		// block with the next section index; for example, section 0 of kelp with anything else
		// above it turns to air.
		boolean invalidAbove = this.height() > 1 && direction == Direction.UP && state.getValue(SECTION) < this.height() - 1
				&& (!neighbour.is(this) || neighbour.getValue(SECTION) != state.getValue(SECTION) + 1);
		return invalidAbove || !state.canSurvive(level, pos) ? Blocks.AIR.defaultBlockState()
				: super.updateShape(state, level, ticks, pos, direction, neighbourPos, neighbour, random);
	}

	@Override
	protected FluidState getFluidState(BlockState state) {
		// A waterlogged state reports a still water source, which the placement and survival
		// checks on neighbouring sections rely on.
		return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
	}

	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		// When a player who prevents drops breaks an upper section, the base at pos.below(SECTION)
		// is replaced directly by the block form of its fluid, with drops suppressed, instead of
		// being removed by the cascade in updateShape.
		if (!level.isClientSide() && player.preventsBlockDrops() && state.getValue(SECTION) > 0) {
			BlockPos lower = pos.below(state.getValue(SECTION));
			BlockState lowerState = level.getBlockState(lower);
			if (lowerState.is(this))
				level.setBlock(lower, lowerState.getFluidState().createLegacyBlock(), Block.UPDATE_SUPPRESS_DROPS | Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
		}
		return super.playerWillDestroy(level, pos, state, player);
	}
}
