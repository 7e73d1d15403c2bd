package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A balcony rail along the block edge it faces. Neighbouring rails join into stairs-style
 * inner and outer corners via the {@code shape} state.
 */
public final class BalconyRailBlock extends FacingFurnitureBlock {
	/** The corner arrangement, exactly the stairs' {@link StairsShape} (straight/inner/outer). */
	public static final EnumProperty<StairsShape> SHAPE = BlockStateProperties.STAIRS_SHAPE;

	/**
	 * Saved as the design id plus the block properties; loading looks the design up again by that
	 * id.
	 */
	public static final MapCodec<BalconyRailBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
			propertiesCodec()).apply(i, (id, p) -> new BalconyRailBlock(FurnitureDesign.get(id), p)));

	/** Thickness of the rail, measured in from the block edge, in pixels. */
	static final double DEPTH = 3.0;
	/** Height of the rail, in pixels. */
	static final double HEIGHT = 14.0;

	/** Cached outline per facing, indexed by {@link StairsShape} ordinal. */
	private final Map<Direction, VoxelShape[]> railShapes = new EnumMap<>(Direction.class);

	/**
	 * Outlines are built once per block instance, so getShape only ever does a lookup.
	 */
	public BalconyRailBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
		super(design, properties);
		registerDefaultState(defaultBlockState().setValue(SHAPE, StairsShape.STRAIGHT));
		// Only horizontal facings get an entry, so getShape relies on FACING always being
		// horizontal.
		for (Direction facing : Direction.Plane.HORIZONTAL) {
			// Sized by the enum's length so every ordinal used in getShape has a slot.
			VoxelShape[] list = new VoxelShape[StairsShape.values().length];
			for (StairsShape shape : StairsShape.values())
				list[shape.ordinal()] = shape(facing, shape);
			this.railShapes.put(facing, list);
		}
	}

	/** A thin rail plate along one block edge. */
	private static VoxelShape edge(Direction side) {
		// Block.box works in pixels (0–16): a NORTH edge spans z 0..3, a SOUTH edge z 13..16, each
		// 14 high.
		final double d = DEPTH;
		return switch (side) {
			case NORTH -> Block.box(0, 0, 0, 16, HEIGHT, d);
			case SOUTH -> Block.box(0, 0, 16 - d, 16, HEIGHT, 16);
			case WEST -> Block.box(0, 0, 0, d, HEIGHT, 16);
			// Reached only by EAST, since only horizontal sides are passed in.
			default -> Block.box(16 - d, 0, 0, 16, HEIGHT, 16); // EAST
		};
	}

	/**
	 * The shape for a {@code facing} rail in the given corner {@code shape}: the facing edge alone
	 * when straight, joined with a side edge for an inner corner, or only the corner post where the
	 * two edges overlap for an outer corner.
	 */
	static VoxelShape shape(Direction facing, StairsShape shape) {
		// An inner corner is the L of two edges. An outer corner is only their 3×3 overlap: NORTH
		// with its counter-clockwise WEST edge leaves the post at x 0..3, z 0..3.
		return switch (shape) {
			case STRAIGHT -> edge(facing);
			case INNER_LEFT -> FurnitureDesign.or(edge(facing), edge(facing.getCounterClockWise()));
			case INNER_RIGHT -> FurnitureDesign.or(edge(facing), edge(facing.getClockWise()));
			case OUTER_LEFT -> Shapes.join(edge(facing), edge(facing.getCounterClockWise()), BooleanOp.AND);
			case OUTER_RIGHT -> Shapes.join(edge(facing), edge(facing.getClockWise()), BooleanOp.AND);
		};
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(SHAPE);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// The ordinal index matches the order in which the constructor filled the array.
		return this.railShapes.get(state.getValue(FACING))[state.getValue(SHAPE).ordinal()];
	}


	// === Automatic corner shaping, following the stairs' rules ===

	private boolean rail(BlockState state) {
		// Identity with this block instance, so rails of another design never join into corners
		// with this one.
		return state.is(this);
	}

	/** The corner shape this rail takes from the rails behind and in front of it. */
	private StairsShape railShape(BlockState state, BlockGetter level, BlockPos pos) {
		// The outer check runs first, so when both neighbours could form a corner, the outer
		// corner wins.
		Direction facing = state.getValue(FACING);

		// Outer corner — the rail behind runs across this one.
		BlockState back = level.getBlockState(pos.relative(facing));
		if (rail(back)) {
			Direction b = back.getValue(FACING);
			// The neighbour must face across this rail (the other axis), and the run must not
			// continue straight on the side the corner would take.
			if (b.getAxis() != facing.getAxis() && canTakeShape(state, level, pos, b.getOpposite()))
				return b == facing.getCounterClockWise() ? StairsShape.OUTER_LEFT : StairsShape.OUTER_RIGHT;
		}

		// Inner corner — the rail in front runs across this one.
		BlockState front = level.getBlockState(pos.relative(facing.getOpposite()));
		if (rail(front)) {
			Direction f = front.getValue(FACING);
			if (f.getAxis() != facing.getAxis() && canTakeShape(state, level, pos, f))
				return f == facing.getCounterClockWise() ? StairsShape.INNER_LEFT : StairsShape.INNER_RIGHT;
		}
		// Straight when no crossing rail is found, or when a same-facing rail continues the run on
		// that side.
		return StairsShape.STRAIGHT;
	}

	/** A corner may only form when the neighbour on that side isn't a rail with the same facing. */
	private boolean canTakeShape(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
		BlockState neighbor = level.getBlockState(pos.relative(side));
		// A non-rail neighbour, or a rail facing another way, allows the corner.
		return !rail(neighbor) || neighbor.getValue(FACING) != state.getValue(FACING);
	}

	@Override
	public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
		// FACING is the player's horizontal look direction, so the rail sits on the edge farthest
		// from the player.
		BlockState state = defaultBlockState().setValue(FACING, context.getHorizontalDirection());
		// The shape comes from the current neighbours. Neighbours then adjust themselves through
		// updateShape.
		return state.setValue(SHAPE, railShape(state, context.getLevel(), context.getClickedPos()));
	}

	/**
	 * Vertical changes keep the state, since railShape reads only horizontal neighbours.
	 */
	@Override
	protected BlockState updateShape(
			BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
			Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
		// Recompute corners when a horizontal neighbour changes (e.g. a new rail being placed beside us).
		return direction.getAxis().isHorizontal() ? state.setValue(SHAPE, railShape(state, level, pos)) : state;
	}

	// === Mirror / rotate ===

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		// SHAPE's left and right are relative to FACING, so only FACING needs turning.
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		Direction facing = state.getValue(FACING);
		StairsShape shape = state.getValue(SHAPE);
		// Turning the rail 180° reverses its facing. flip then swaps the corner's handedness,
		// which the mirror reverses.
		return switch (mirror) {
			// LEFT_RIGHT turns a Z-facing rail around and flips its corner.
			case LEFT_RIGHT -> facing.getAxis() == Direction.Axis.Z ? state.rotate(Rotation.CLOCKWISE_180).setValue(SHAPE, flip(shape))
					: super.mirror(state, mirror);
			// FRONT_BACK does the same for an X-facing rail.
			case FRONT_BACK -> facing.getAxis() == Direction.Axis.X ? state.rotate(Rotation.CLOCKWISE_180).setValue(SHAPE, flip(shape))
					: super.mirror(state, mirror);
			// Mirror.NONE and the non-matching axes go to the parent.
			default -> super.mirror(state, mirror);
		};
	}

	/** A mirror swaps the left/right of inner and outer corners (the straight section is unaffected). */
	private static StairsShape flip(StairsShape shape) {
		// STRAIGHT has no side, so it maps to itself.
		return switch (shape) {
			case OUTER_LEFT -> StairsShape.OUTER_RIGHT;
			case OUTER_RIGHT -> StairsShape.OUTER_LEFT;
			case INNER_LEFT -> StairsShape.INNER_RIGHT;
			case INNER_RIGHT -> StairsShape.INNER_LEFT;
			default -> shape;
		};
	}
}
