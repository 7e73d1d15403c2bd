/*
 * Defines a thin wall band whose block state holds a horizontal facing, one of four heights and a
 * stairs-style corner shape. Placement takes the facing from the clicked face and the height from
 * where the click landed, then fit works out the corner from the bands around it. updateShape
 * reruns fit when a horizontal neighbour changes, and onPlace and affectNeighborsAfterRemoval
 * refit the four diagonal cells, which get no update of their own. getShape reads a table built
 * once for every facing, height and corner shape.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A thin band, a quarter block tall, set at one of four heights against a
 * block face. Neighbouring bands on the same height join into inner and outer
 * corners, using the stairs shape property.
 */
public final class TimberBandBlock extends Block {

	/** Bottom of the band in pixels. */
	public enum Height implements StringRepresentable {
		/**
		 * Each band is four pixels tall, so the heights stack without gaps: L12 spans pixels 12 to
		 * 16.
		 */
		L0(0), L4(4), L8(8), L12(12);

		public final int px;

		Height(int px) {
			this.px = px;
		}

		@Override
		public String getSerializedName() {
			// The serialized name is the pixel count, so the level values read as 0, 4, 8 and 12.
			return Integer.toString(px);
		}
	}

	public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
	public static final EnumProperty<StairsShape> SHAPE = BlockStateProperties.STAIRS_SHAPE;
	public static final EnumProperty<Height> LEVEL = EnumProperty.create("level", Height.class);

	public static final MapCodec<TimberBandBlock> CODEC = simpleCodec(TimberBandBlock::new);

	/**
	 * Indexed by facing, then Height ordinal, then StairsShape ordinal; filled once in the static
	 * block below and read only by getShape.
	 */
	private static final Map<Direction, VoxelShape[][]> SHAPES = new EnumMap<>(Direction.class);

	static {
		for (Direction dir : Direction.Plane.HORIZONTAL) {
			VoxelShape[][] byLevel = new VoxelShape[Height.values().length][StairsShape.values().length];
			for (Height h : Height.values()) {
				for (StairsShape s : StairsShape.values()) {
					double y0 = h.px;
					double y1 = h.px + 4;
					// The base band is one pixel deep against the z = 0 side of the cell, before
					// FurnitureDesign.rotate turns it to the facing.
					VoxelShape shape = Block.box(0, y0, 0, 16, y1, 1);
					// Inner corners add a one-pixel strip running back along the x = 15 side
					// (left) or the x = 0 side (right). Outer shapes add nothing, so they share
					// the straight outline.
					if (s == StairsShape.INNER_LEFT)
						shape = Shapes.or(shape, Block.box(15, y0, 1, 16, y1, 16));
					if (s == StairsShape.INNER_RIGHT)
						shape = Shapes.or(shape, Block.box(0, y0, 1, 1, y1, 16));
					byLevel[h.ordinal()][s.ordinal()] = FurnitureDesign.rotate(shape.optimize(), dir);
				}
			}
			SHAPES.put(dir, byLevel);
		}
	}

	public TimberBandBlock(BlockBehaviour.Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH)
				.setValue(SHAPE, StairsShape.STRAIGHT).setValue(LEVEL, Height.L0));
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, SHAPE, LEVEL);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Every facing, height and shape combination was filled in the static block, so this
		// lookup never returns null.
		return SHAPES.get(state.getValue(FACING))[state.getValue(LEVEL).ordinal()][state.getValue(SHAPE).ordinal()];
	}

	private boolean band(BlockState other, BlockState state) {
		// Only bands of this block at the same height join: an L4 band ignores an L8 band beside
		// it.
		return other.is(this) && other.getValue(LEVEL) == state.getValue(LEVEL);
	}

	/** Inner corner where the band in front runs sideways; outer corner where
	 *  the band behind to the left faces left and the left neighbour is no
	 *  band; otherwise straight. */
	public BlockState fit(BlockState state, LevelReader level, BlockPos pos) {
		Direction facing = state.getValue(FACING);
		BlockState front = level.getBlockState(pos.relative(facing));
		if (band(front, state)) {
			Direction along = front.getValue(FACING);
			// Example: facing north with the band in front facing east (north turned clockwise)
			// gives INNER_LEFT; facing west gives INNER_RIGHT.
			if (along == facing.getClockWise())
				return state.setValue(SHAPE, StairsShape.INNER_LEFT);
			if (along == facing.getCounterClockWise())
				return state.setValue(SHAPE, StairsShape.INNER_RIGHT);
		}
		Direction left = facing.getCounterClockWise();
		// The diagonal cell one step to the left and one step back; for a north-facing band, the
		// cell to the south-west.
		BlockState round = level.getBlockState(pos.relative(left).relative(facing.getOpposite()));
		// fit only ever yields OUTER_LEFT; OUTER_RIGHT appears only through mirror.
		if (!band(level.getBlockState(pos.relative(left)), state) && band(round, state)
				&& round.getValue(FACING) == left)
			return state.setValue(SHAPE, StairsShape.OUTER_LEFT);
		// Returning STRAIGHT also clears a corner left over from neighbours that have since gone.
		return state.setValue(SHAPE, StairsShape.STRAIGHT);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		Direction face = context.getClickedFace();
		// Clicking a top or bottom face turns the band back toward the player.
		Direction facing = face.getAxis().isHorizontal() ? face : context.getHorizontalDirection().getOpposite();
		// The click height within the placement cell. Example: 0.6 gives floor(2.4) = 2, so L8; a
		// click at 1.0 would give 4 and is clamped to L12, and a negative value to L0.
		double frac = context.getClickLocation().y - context.getClickedPos().getY();
		Height level = Height.values()[Math.max(0, Math.min(3, (int) Math.floor(frac * 4)))];
		BlockState state = defaultBlockState().setValue(FACING, facing).setValue(LEVEL, level);
		// The neighbours are read before this block exists, so the placed state already carries
		// its corner.
		return fit(state, context.getLevel(), context.getClickedPos());
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
			Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
		// fit reads only horizontal cells, so vertical updates leave the state unchanged.
		return direction.getAxis().isHorizontal() ? fit(state, level, pos) : state;
	}

	/** Diagonal neighbours get no shape update when a band is placed or
	 *  removed, so they are refitted here. */
	private void refreshDiagonals(Level level, BlockPos pos) {
		for (Direction ns : new Direction[]{Direction.NORTH, Direction.SOUTH}) {
			for (Direction ew : new Direction[]{Direction.EAST, Direction.WEST}) {
				BlockPos at = pos.relative(ns).relative(ew);
				BlockState other = level.getBlockState(at);
				if (!other.is(this))
					continue;
				BlockState fitted = fit(other, level, at);
				// Block states are shared instances, so != means a different state. The flag sends
				// the change to clients without further neighbour updates.
				if (fitted != other)
					level.setBlock(at, fitted, Block.UPDATE_CLIENTS);
			}
		}
	}

	@Override
	protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moved) {
		super.onPlace(state, level, pos, oldState, moved);
		// Skipped when a band only changes state, so the setBlock calls made by refreshDiagonals
		// do not start another round of refits.
		if (!oldState.is(this))
			refreshDiagonals(level, pos);
	}

	@Override
	protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
		super.affectNeighborsAfterRemoval(state, level, pos, moved);
		// Diagonal bands that used this one as an outer-corner partner are refit to straight.
		refreshDiagonals(level, pos);
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		// Only the facing turns; a left or right corner stays the same handedness under rotation.
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		if (mirror == Mirror.NONE)
			return state;
		state = state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
		// A mirror reverses handedness, so left and right corner shapes swap while straight stays
		// straight.
		return state.setValue(SHAPE, swap(state.getValue(SHAPE)));
	}

	private static StairsShape swap(StairsShape shape) {
		return switch (shape) {
			case INNER_LEFT -> StairsShape.INNER_RIGHT;
			case INNER_RIGHT -> StairsShape.INNER_LEFT;
			case OUTER_LEFT -> StairsShape.OUTER_RIGHT;
			case OUTER_RIGHT -> StairsShape.OUTER_LEFT;
			default -> shape;
		};
	}
}
