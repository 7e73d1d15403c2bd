/*
 * A flat cap block sits either on a wall or on any other block, and joins sideways only to
 * neighbouring caps on the same kind of support. fit sets ON from the block below and the four
 * side flags from the neighbours. Placement and every neighbour change except one from above run
 * fit again. getShape reads a table built once in the static block, indexed by support and a
 * four-bit side mask. rotate and mirror move each side flag to its turned direction.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.MapCodec;

import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class WallCapBlock extends Block {
	public enum On implements StringRepresentable {
		BLOCK, WALL;
		@Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
	}

	public static final EnumProperty<On> ON = EnumProperty.create("on", On.class);
	public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
	public static final BooleanProperty EAST = BlockStateProperties.EAST;
	public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
	public static final BooleanProperty WEST = BlockStateProperties.WEST;
	/**
	 * Pairs each horizontal direction with its side flag, for use by fit, rotate and mirror.
	 */
	public static final Map<Direction, BooleanProperty> SIDES = Map.of(
			Direction.NORTH, NORTH, Direction.EAST, EAST, Direction.SOUTH, SOUTH, Direction.WEST, WEST);
	public static final MapCodec<WallCapBlock> CODEC = simpleCodec(WallCapBlock::new);
	/**
	 * The first index is the ON ordinal, 0 for BLOCK and 1 for WALL. The second is the side mask
	 * from mask().
	 */
	private static final VoxelShape[][] SHAPES = new VoxelShape[2][16];

	static {
		for (int mask = 0; mask < 16; mask++) {
			boolean north = (mask & 1) != 0, east = (mask & 2) != 0, south = (mask & 4) != 0, west = (mask & 8) != 0;
			// On a block the cap is a full 16 by 16 slab, 3 pixels high, whatever its sides.
			SHAPES[0][mask] = Block.box(0, 0, 0, 16, 3, 16);
			// On a wall the cap is a 12 by 12 centre plus a 2-pixel arm to each joined side.
			// Example: mask 5 (north and south) gives a 12-wide strip running from z 0 to 16.
			VoxelShape wall = Block.box(2, 0, 2, 14, 3, 14);
			if (north) wall = Shapes.or(wall, Block.box(2, 0, 0, 14, 3, 2));
			if (south) wall = Shapes.or(wall, Block.box(2, 0, 14, 14, 3, 16));
			if (west) wall = Shapes.or(wall, Block.box(0, 0, 2, 2, 3, 14));
			if (east) wall = Shapes.or(wall, Block.box(14, 0, 2, 16, 3, 14));
			SHAPES[1][mask] = wall.optimize();
		}
	}

	public WallCapBlock(BlockBehaviour.Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any().setValue(ON, On.BLOCK)
				.setValue(NORTH, false).setValue(EAST, false).setValue(SOUTH, false).setValue(WEST, false));
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(ON, NORTH, EAST, SOUTH, WEST);
	}

	/**
	 * Bits are north 1, east 2, south 4 and west 8, matching the static table. Example: north and
	 * west joined gives 9.
	 */
	private static int mask(BlockState state) {
		return (state.getValue(NORTH) ? 1 : 0) | (state.getValue(EAST) ? 2 : 0)
				| (state.getValue(SOUTH) ? 4 : 0) | (state.getValue(WEST) ? 8 : 0);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return SHAPES[state.getValue(ON).ordinal()][mask(state)];
	}

	public static On base(BlockState below) {
		// Either test alone is enough to count the block below as a wall.
		return below.getBlock() instanceof WallBlock || below.is(BlockTags.WALLS) ? On.WALL : On.BLOCK;
	}

	/** Sets the support below and joins each side only to a neighbouring cap on the same support. */
	public BlockState fit(BlockState state, LevelReader level, BlockPos pos) {
		On on = base(level.getBlockState(pos.below()));
		BlockState result = state.setValue(ON, on);
		for (var side : SIDES.entrySet()) {
			BlockState other = level.getBlockState(pos.relative(side.getKey()));
			// A side joins only to this same block with the same ON value. A cap on a wall next to
			// a cap on a block stays unjoined on that side.
			result = result.setValue(side.getValue(), other.is(this) && other.getValue(ON) == on);
		}
		return result;
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		return fit(defaultBlockState(), context.getLevel(), context.getClickedPos());
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
		// The block above affects neither support nor sides. A change below can switch ON, so fit
		// runs for it as well as for the sides.
		return direction == Direction.UP ? state : fit(state, level, pos);
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		// Values are read from the original state, so a flag moved into a side is never read back
		// as that side's old value. Example: CLOCKWISE_90 moves north's flag to east and east's to
		// south. ON does not change.
		BlockState result = state;
		for (var side : SIDES.entrySet())
			result = result.setValue(SIDES.get(rotation.rotate(side.getKey())), state.getValue(side.getValue()));
		return result;
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		BlockState result = state;
		// Reads from the original state as rotate does. Sides that the mirror maps onto themselves
		// keep their own flag.
		for (var side : SIDES.entrySet())
			result = result.setValue(SIDES.get(mirror.mirror(side.getKey())), state.getValue(side.getValue()));
		return result;
	}
}
