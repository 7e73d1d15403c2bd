/*
 * Drainpipe block whose state holds a horizontal facing and a section worked out from the blocks
 * directly above and below it. section() sets the section at placement and again whenever a
 * vertical neighbour changes, so a run of pipes relabels itself as pieces are added or removed.
 * Shapes are built once from north-facing templates and looked up by facing and section. Rotation
 * and mirroring only turn the facing, since the section never depends on horizontal direction.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Locale;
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
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Drainpipe section: a pipe with no pipe above is the {@link Section#TOP}, one
 * with pipes above and below is a {@link Section#MIDDLE}, and the lowest piece
 * of a run is the {@link Section#SHOE}.
 */
public final class DownpipeBlock extends Block {
	/**
	 * Serialized as the lower-case constant name, so the section property takes the values top,
	 * middle and shoe.
	 */
	public enum Section implements StringRepresentable {
		TOP, MIDDLE, SHOE;

		@Override
		public String getSerializedName() {
			return name().toLowerCase(Locale.ROOT);
		}
	}

	public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
	public static final EnumProperty<Section> SECTION = EnumProperty.create("section", Section.class);
	public static final MapCodec<DownpipeBlock> CODEC = simpleCodec(DownpipeBlock::new);

	/**
	 * Maps facing to section to shape; filled completely in the static initializer and only read
	 * afterwards, so getShape never builds a shape.
	 */
	private static final Map<Direction, Map<Section, VoxelShape>> SHAPES = new EnumMap<>(Direction.class);

	static {
		// base shapes per section, turned for each horizontal facing below
		var north = new EnumMap<Section, VoxelShape>(Section.class);
		var post = Block.box(6.5, 0, 2, 9.5, 16, 5);
		north.put(Section.MIDDLE, Shapes.or(post, Block.box(6.2, 7, 1.7, 9.8, 8.5, 5.3)));
		north.put(Section.TOP, Shapes.or(post, Block.box(6.2, 8, 1.7, 9.8, 9.5, 5.3)));
		// The shoe's pipe stops 5 pixels up, a lower box reaches out to z 8 away from the north
		// edge, and its band sits higher than in the other two sections.
		north.put(Section.SHOE, Shapes.or(Block.box(6.5, 5, 2, 9.5, 16, 5),
				Block.box(6.5, 0, 2, 9.5, 5, 8), Block.box(6.2, 11, 1.7, 9.8, 12.5, 5.3)));
		for (var facing : Direction.Plane.HORIZONTAL) {
			var turned = new EnumMap<Section, VoxelShape>(Section.class);
			// Each template is turned by passing the opposite of the target facing to
			// FurnitureDesign.rotate, so every horizontal facing gets its own map holding all
			// three sections.
			north.forEach((section, shape) -> turned.put(section, FurnitureDesign.rotate(shape, facing.getOpposite())));
			SHAPES.put(facing, turned);
		}
	}

	public DownpipeBlock(BlockBehaviour.Properties properties) {
		super(properties);
		registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(SECTION, Section.TOP));
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, SECTION);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return SHAPES.get(state.getValue(FACING)).get(state.getValue(SECTION));
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		var face = context.getClickedFace();
		var against = context.getLevel().getBlockState(context.getClickedPos().relative(face.getOpposite()));
		// on a wall face the pipe faces away from it; placed on top of or below a pipe it shares its facing
		var facing = face.getAxis().isHorizontal()
				? face.getOpposite()
				: against.getBlock() instanceof DownpipeBlock
						? against.getValue(FACING)
						: context.getHorizontalDirection();
		return defaultBlockState().setValue(FACING, facing)
				.setValue(SECTION, section(context.getLevel(), context.getClickedPos()));
	}

	@Override
	protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
			Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
		// Only up or down changes can alter the section; e.g. placing a pipe under a shoe turns
		// that shoe into a middle, and the new lower pipe becomes the shoe.
		return direction.getAxis().isVertical()
				? state.setValue(SECTION, section(level, pos)) : state;
	}

	/**
	 * A pipe with nothing above is TOP even when pipes continue below, so a lone pipe is TOP; with
	 * a pipe above it is MIDDLE if another pipe is below and SHOE otherwise, so a column of three
	 * reads TOP, MIDDLE, SHOE from the top down.
	 */
	public static Section section(BlockGetter level, BlockPos pos) {
		if (!(level.getBlockState(pos.above()).getBlock() instanceof DownpipeBlock)) {
			return Section.TOP;
		}
		return level.getBlockState(pos.below()).getBlock() instanceof DownpipeBlock
				? Section.MIDDLE : Section.SHOE;
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
	}
}
