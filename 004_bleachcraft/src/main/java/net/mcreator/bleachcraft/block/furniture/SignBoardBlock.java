/*
 * Keeps each sign board's position state in step with the boards beside it. Placement first picks
 * a facing, copied from a clicked board if there is one, and then fit reads the two horizontal
 * neighbours and sets the position. Later horizontal neighbour updates rerun fit, and mirroring
 * swaps the two ends. The static helpers left and continued are shared, and the column sign also
 * calls continued.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

import org.jspecify.annotations.Nullable;

/**
 * A sign board that joins with neighbouring boards of the same block and facing into a
 * horizontal run. Each cell records whether it stands alone or at the left, middle or right
 * of the run.
 */
public final class SignBoardBlock extends FacingFurnitureBlock {
	public static final EnumProperty<Position> POSITION = EnumProperty.create("position", Position.class);

	public static final MapCodec<SignBoardBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
			propertiesCodec())
			.apply(i, (design, props) -> new SignBoardBlock(FurnitureDesign.get(design), props)));

	public SignBoardBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
		super(design, properties);
		registerDefaultState(defaultBlockState().setValue(POSITION, Position.SINGLE));
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(POSITION);
	}

	/** The side a board's left neighbour stands on: clockwise from its facing. */
	public static Direction left(Direction facing) {
		return facing.getClockWise();
	}

	/**
	 * A neighbour joins only if it is this same block and faces the same way, so a board of
	 * another design or facing ends the run.
	 */
	private boolean joins(LevelReader level, BlockPos at, Direction facing) {
		BlockState other = level.getBlockState(at);
		return other.is(this) && other.getValue(FACING) == facing;
	}

	/** The state in a cell given what already stands beside it. */
	BlockState fit(BlockState state, LevelReader level, BlockPos pos) {
		Direction facing = state.getValue(FACING);
		boolean leftJoins = joins(level, pos.relative(left(facing)), facing);
		boolean rightJoins = joins(level, pos.relative(left(facing).getOpposite()), facing);
		// Facing north, left is east and right is west. A joining board only on the east side
		// makes this cell the right end, because the run extends to its left. Joining boards on
		// both sides make it the middle.
		return state.setValue(POSITION, leftJoins && rightJoins ? Position.MIDDLE
				: leftJoins ? Position.RIGHT : rightJoins ? Position.LEFT : Position.SINGLE);
	}

	/** The facing of the block placed against, if it is the same block as {@code self};
	 * otherwise null. */
	static @Nullable Direction continued(Block self, BlockPlaceContext context) {
		// Stepping back from the clicked position through the clicked face gives the block that
		// was clicked against.
		BlockState behind = context.getLevel().getBlockState(
				context.getClickedPos().relative(context.getClickedFace().getOpposite()));
		return behind.is(self) ? behind.getValue(FACING) : null;
	}

	@Nullable
	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		Direction continuing = continued(this, context);
		// Copying the clicked board's facing lets a run be extended from whatever side the player
		// stands on. Otherwise the superclass picks the facing, and a null from it cancels
		// placement.
		BlockState state = continuing != null ? defaultBlockState().setValue(FACING, continuing)
				: super.getStateForPlacement(context);
		return state == null ? null : fit(state, context.getLevel(), context.getClickedPos());
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
			BlockPos pos, Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
		// Only horizontal neighbours can change the position, so updates from above or below keep
		// the state. Fit reads the level again rather than using the passed neighbour.
		return direction.getAxis().isHorizontal() ? fit(state, level, pos) : state;
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		BlockState result = super.mirror(state, mirror);
		if (mirror == Mirror.NONE) {
			return result;
		}
		// Mirroring reverses which side is left, so a left end becomes a right end and the
		// reverse. Single and middle cells stay the same.
		Position p = state.getValue(POSITION);
		return result.setValue(POSITION,
				p == Position.LEFT ? Position.RIGHT : p == Position.RIGHT ? Position.LEFT : p);
	}

	public enum Position implements StringRepresentable {
		SINGLE, LEFT, MIDDLE, RIGHT;

		public String getSerializedName() {
			return name().toLowerCase(Locale.ROOT);
		}
	}
}
