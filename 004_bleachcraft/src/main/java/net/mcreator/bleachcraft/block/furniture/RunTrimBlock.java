package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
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
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A trim block that joins neighbouring blocks of the same kind and facing into
 * one horizontal strip. Its {@link Position} records whether a run continues
 * to its left, its right, both or neither, and its shape follows.
 */
public class RunTrimBlock extends FacingFurnitureBlock {

	/**
	 * How this position's strip joins its immediate neighbours: an isolated band,
	 * one running to its left, one to its right, or a bridge between both.
	 */
	public enum Position implements StringRepresentable {
		SINGLE("single"), LEFT("left"), MIDDLE("middle"), RIGHT("right");

		private final String name;

		Position(String name) {
			this.name = name;
		}

		@Override
		public String getSerializedName() {
			return name;
		}

		/** Whether the strip joins a run on its left. */
		public boolean joinedLeft() {
			return this == MIDDLE || this == RIGHT;
		}

		/**
		 * Whether the strip joins a run on its right. A position names the block's place in the
		 * run, so LEFT is the run's left end and joins only to its right.
		 */
		public boolean joinedRight() {
			return this == MIDDLE || this == LEFT;
		}

		/** The variant for a strip that runs on {@code left} and/or {@code right}. */
		public static Position of(boolean left, boolean right) {
			// For example, a neighbour only on the left gives of(true, false) = RIGHT, so this
			// block ends the run on its right.
			return left ? (right ? MIDDLE : RIGHT) : (right ? LEFT : SINGLE);
		}

		/**
		 * This position seen in a mirror: left and right swap, single and middle
		 * are their own mirror.
		 */
		Position mirrored() {
			return this == LEFT ? RIGHT : this == RIGHT ? LEFT : this;
		}
	}

	public static final EnumProperty<Position> POSITION = EnumProperty.create("position", Position.class);

	public static final MapCodec<RunTrimBlock> CODEC = RecordCodecBuilder
			.mapCodec(i -> i
					.group(Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
							propertiesCodec())
					.apply(i, (id, p) -> new RunTrimBlock(FurnitureDesign.get(id), p)));

	// Horizontal facing -> one pre-rotated shape per Position, indexed by ordinal.
	private final Map<Direction, VoxelShape[]> runShapes = new EnumMap<>(Direction.class);

	public RunTrimBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
		super(design, properties);
		registerDefaultState(defaultBlockState().setValue(POSITION, Position.SINGLE));
		// All four horizontal facings times four positions are built once here, so getShape is
		// only a map and array lookup.
		for (Direction facing : Direction.Plane.HORIZONTAL) {
			VoxelShape[] list = new VoxelShape[Position.values().length];
			// In this lambda, design flags other than "left" and "right" always read as false.
			for (Position p : Position.values())
				// The design's "left"/"right" flags follow the position's joins;
				// the result is rotated to the facing.
				list[p.ordinal()] = FurnitureDesign
						.rotate(design.shape(null, null,
								f -> f.equals("left") ? p.joinedLeft() : f.equals("right") && p.joinedRight()), facing);
			runShapes.put(facing, list);
		}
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

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// FACING must be horizontal, since only horizontal facings have entries here.
		return runShapes.get(state.getValue(FACING))[state.getValue(POSITION).ordinal()];
	}

	/**
	 * The facing for a placed block: a side click takes the clicked face; a top
	 * or bottom click on a block of the same kind takes that block's facing,
	 * otherwise the block faces the player.
	 */
	static Direction mountFacing(Block self, BlockPlaceContext context) {
		Direction face = context.getClickedFace();
		// A side click mounts the block on the clicked block, facing away from it.
		if (face.getAxis().isHorizontal())
			return face;
		// The clicked block lies opposite the clicked face. Copying its facing lets a run be
		// stacked from the top or bottom without turning.
		BlockState against = context.getLevel().getBlockState(context.getClickedPos().relative(face.getOpposite()));
		if (against.is(self) && against.hasProperty(FACING))
			return against.getValue(FACING);
		return context.getHorizontalDirection().getOpposite();
	}

	/**
	 * Whether {@code other} is a run of this block facing {@code facing} — same
	 * mount direction, so differently facing runs never join.
	 */
	protected boolean runs(BlockState other, Direction facing) {
		// other.is(this) is checked first, so reading FACING from other never hits a state that
		// lacks it.
		return other.is(this) && other.getValue(FACING) == facing;
	}

	/** Recomputes this position's strip against its in-line neighbours. */
	protected BlockState connect(BlockState state, LevelReader level, BlockPos pos) {
		Direction facing = state.getValue(FACING);
		// Left and right are as seen by someone in front of the block looking at it. For a block
		// facing north, left is east and right is west.
		BlockState left = level.getBlockState(pos.relative(facing.getClockWise()));
		BlockState right = level.getBlockState(pos.relative(facing.getCounterClockWise()));
		return state.setValue(POSITION, Position.of(runs(left, facing), runs(right, facing)));
	}

	@Override
	public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
		return connect(defaultBlockState().setValue(FACING, mountFacing(this, context)), context.getLevel(),
				context.getClickedPos());
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
			Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
		// Any neighbour change recomputes the position, because only the two side neighbours are
		// read and the result is cheap.
		return connect(state, level, pos);
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		// Left and right are relative to the facing, so POSITION stays unchanged under rotation.
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		Direction facing = state.getValue(FACING);
		BlockState mirrored = state.setValue(FACING, mirror.mirror(facing));
		// When the mirror reverses the block's left-right order, the joined
		// sides swap as well.
		if (mirror.mirror(facing.getClockWise()) != mirror.mirror(facing).getClockWise())
			mirrored = mirrored.setValue(POSITION, state.getValue(POSITION).mirrored());
		return mirrored;
	}
}
