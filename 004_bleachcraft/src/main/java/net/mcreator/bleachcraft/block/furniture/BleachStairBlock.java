package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A {@link StairBlock} variant with two extra {@code rail_left} / {@code rail_right} props.
 * The placement logic is unchanged so the standard corner / inner / outer auto-shapes still
 * apply; a straight bottom-half stair additionally grows a rail on whichever side(s) are set.
 */
public class BleachStairBlock extends StairBlock {
	/** The rail style on each side; {@link RailStyle#NONE} means no rail. */
	public static final EnumProperty<RailStyle> RAIL_LEFT = EnumProperty.create("rail_left", RailStyle.class);
	/**
	 * Left and right are taken relative to FACING, so rotation never has to touch them.
	 */
	public static final EnumProperty<RailStyle> RAIL_RIGHT = EnumProperty.create("rail_right", RailStyle.class);

	public static final MapCodec<BleachStairBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
			propertiesCodec()).apply(i, (id, p) -> new BleachStairBlock(FurnitureDesign.get(id), p)));

	private final FurnitureDesign design;

	public BleachStairBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
		// The base state handed to StairBlock is always stone, whatever the design.
		super(Blocks.STONE.defaultBlockState(), properties);
		this.design = design;
		// New stairs start with no rails.
		registerDefaultState(defaultBlockState().setValue(RAIL_LEFT, RailStyle.NONE).setValue(RAIL_RIGHT, RailStyle.NONE));
	}

	public FurnitureDesign design() {
		return design;
	}

	@Override
	public MapCodec<? extends StairBlock> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(RAIL_LEFT, RAIL_RIGHT);
	}

	/** Only a straight bottom-half stair carries rails. */
	public static boolean carriesRails(BlockState state) {
		// Top-half and corner stairs keep their rail values but show no rail boxes.
		return state.getValue(HALF) == Half.BOTTOM && state.getValue(SHAPE) == StairsShape.STRAIGHT;
	}

	// === Outline shape: the stair plus any rails that are on ===

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		VoxelShape shape = super.getShape(state, level, pos, context);
		if (!carriesRails(state)) return shape;
		Direction facing = state.getValue(FACING);
		// Each side set to anything other than NONE adds its rail outline.
		if (state.getValue(RAIL_LEFT) != RailStyle.NONE) shape = FurnitureDesign.or(shape, LEFT.get(facing));
		if (state.getValue(RAIL_RIGHT) != RailStyle.NONE) shape = FurnitureDesign.or(shape, RIGHT.get(facing));
		return shape;
	}

	// === Collision shape: the stair plus any rails that are on, using taller rail boxes ===

	/** The rails' collision boxes, reaching higher than the outline rails. */
	private static final VoxelShape RAIL_NORTH_EAST_COLLISION = FurnitureDesign.or(
			Block.box(0, 8, 0, 8, 32, 2),
			Block.box(8, 16, 0, 16, 40, 2));
	/**
	 * Static initialisers run in textual order, so each rail map's fill block has to follow the
	 * shape it turns.
	 */
	private static final Map<Direction, VoxelShape> LEFT_COLLISION = new EnumMap<>(Direction.class);
	private static final Map<Direction, VoxelShape> RIGHT_COLLISION = new EnumMap<>(Direction.class);
	static {
		for (Direction d : Direction.Plane.HORIZONTAL) {
			LEFT_COLLISION.put(d, turn(RAIL_NORTH_EAST_COLLISION, d));
			RIGHT_COLLISION.put(d, turn(mirrorZ(RAIL_NORTH_EAST_COLLISION), d));
		}
	}

	@Override
	protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// Built from the stair outline plus the collision rails. The collision rails reach 32 and
		// 40 pixels (2 and 2.5 blocks), against 24 for the outline rails.
		VoxelShape shape = super.getShape(state, level, pos, context);
		if (!carriesRails(state)) return shape;
		Direction facing = state.getValue(FACING);
		if (state.getValue(RAIL_LEFT) != RailStyle.NONE) shape = FurnitureDesign.or(shape, LEFT_COLLISION.get(facing));
		if (state.getValue(RAIL_RIGHT) != RailStyle.NONE) shape = FurnitureDesign.or(shape, RIGHT_COLLISION.get(facing));
		return shape;
	}

	/** Turns a shape drawn for east facing to the given facing; each quarter turn maps (x, z) to (1 − z, x). */
	static VoxelShape turn(VoxelShape shape, Direction facing) {
		// Counts clockwise quarter turns from east: SOUTH 1, WEST 2, NORTH 3.
		int turns = switch (facing) {
			case SOUTH -> 1;
			case WEST -> 2;
			case NORTH -> 3;
			default -> 0;
		};
		VoxelShape result = Shapes.empty();
		for (AABB b : shape.toAabbs()) {
			// Coordinates are in block units (0..1). One turn takes x 0..0.5, z 0..0.125 to x
			// 0.875..1, z 0..0.5, which moves a north-edge rail to the east edge. Because 1 − max
			// gives the new min, min and max stay ordered.
			double lx0 = b.minX, lz0 = b.minZ, lx1 = b.maxX, lz1 = b.maxZ;
			for (int i = 0; i < turns; i++) {
				double nx0 = 1 - lz1, nz0 = lx0, nx1 = 1 - lz0, nz1 = lx1;
				lx0 = nx0; lz0 = nz0; lx1 = nx1; lz1 = nz1;
			}
			result = FurnitureDesign.or(result, Shapes.box(lx0, b.minY, lz0, lx1, b.maxY, lz1));
		}
		// optimize merges the separately added boxes into a simpler shape.
		return result.optimize();
	}

	/**
	 * Reflects z across the block's middle, so a north-edge rail at z 0..2/16 moves to 14/16..1.
	 * This turns the left rail into the right one.
	 */
	static VoxelShape mirrorZ(VoxelShape shape) {
		VoxelShape result = Shapes.empty();
		for (AABB b : shape.toAabbs())
			result = FurnitureDesign.or(result, Shapes.box(b.minX, b.minY, 1 - b.maxZ, b.maxX, b.maxY, 1 - b.minZ));
		return result.optimize();
	}

	// === Rotation / mirror: keep the rails on the correct (mirrored) side ===

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		// StairBlock's rotate turns FACING; the rails are relative to the facing and stay as they are.
		return super.rotate(state, rotation);
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		BlockState out = super.mirror(state, mirror);
		// Any real mirror swaps the rails. Both values are read from the original state, so the
		// first setValue can't feed the second.
		if (mirror == Mirror.NONE) return out;
		// Mirror swaps the side that the rails appear on.
		return out.setValue(RAIL_LEFT, state.getValue(RAIL_RIGHT)).setValue(RAIL_RIGHT, state.getValue(RAIL_LEFT));
	}

	// === Rail shapes (per horizontal facing), in block-local space ===

	/** Left rail for east facing: two boxes along the north edge, following the steps. */
	private static final VoxelShape RAIL_NORTH_EAST = FurnitureDesign.or(
			Block.box(0, 8, 0, 8, 24, 2),
			Block.box(8, 16, 0, 16, 24, 2));

	/** Left/right rail outlines, precomputed per horizontal facing. */
	private static final Map<Direction, VoxelShape> LEFT = new EnumMap<>(Direction.class);
	private static final Map<Direction, VoxelShape> RIGHT = new EnumMap<>(Direction.class);
	static {
		// Runs after RAIL_NORTH_EAST is assigned, because it comes later in the file.
		for (Direction d : Direction.Plane.HORIZONTAL) {
			LEFT.put(d, turn(RAIL_NORTH_EAST, d));
			RIGHT.put(d, turn(mirrorZ(RAIL_NORTH_EAST), d));
		}
	}
}
