/*
 * Defines a plate block whose outline depends on two state values: which side it lies against and
 * how far it is pushed in from that side. A static table builds every outline (6 sides × 13
 * insets) once, so getShape only looks one up. Placement picks the side opposite the clicked face.
 * Rotate and mirror change only the facing, so the inset carries over.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A plate 4/16 of a block thick, lying against the {@link Direction} side given
 * by {@code facing} and moved away from it by {@code inset} sixteenths (0–12).
 * Orientation is state, so one block covers every rotation via vanilla's
 * rotate/mirror.
 */
public final class PlateBlock extends Block {
	public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
	public static final IntegerProperty INSET = IntegerProperty.create("inset", 0, 12);
	public static final MapCodec<PlateBlock> CODEC = simpleCodec(PlateBlock::new);

	private static final Map<Direction, VoxelShape[]> SHAPES = new EnumMap<>(Direction.class);

	static {
		for (Direction d : Direction.values()) {
			// One slot per INSET value 0–12, so the array covers the property's range exactly.
			VoxelShape[] list = new VoxelShape[13];
			for (int i = 0; i <= 12; i++) {
				// f–f2 is the 4-sixteenth band measured from the low side, b–b2 the same band from
				// the high side; inset 3 gives 3–7 or 9–13.
				double f = i, f2 = i + 4, b = 12 - i, b2 = 16 - i;
				list[i] = switch (d) {
					// DOWN, NORTH and WEST are the low-coordinate sides, so they use f; their
					// opposites use b.
					case DOWN -> Block.box(0, f, 0, 16, f2, 16);
					case UP -> Block.box(0, b, 0, 16, b2, 16);
					case NORTH -> Block.box(0, 0, f, 16, 16, f2);
					case SOUTH -> Block.box(0, 0, b, 16, 16, b2);
					case WEST -> Block.box(f, 0, 0, f2, 16, 16);
					case EAST -> Block.box(b, 0, 0, b2, 16, 16);
				};
			}
			SHAPES.put(d, list);
		}
	}

	public PlateBlock(BlockBehaviour.Properties properties) {
		super(properties);
		registerDefaultState(defaultBlockState()
				.setValue(FACING, Direction.DOWN).setValue(INSET, 0));
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING, INSET);
	}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		// The index stays in range because INSET only allows 0–12.
		return SHAPES.get(state.getValue(FACING))[state.getValue(INSET)];
	}

	@Override
	protected boolean useShapeForLightOcclusion(BlockState state) {
		// Light occlusion comes from the plate's shape rather than a full cube.
		return true;
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		// Clicking a block's top face gives UP, so the plate faces DOWN and lies against that
		// block, with inset 0 from the default state.
		return defaultBlockState().setValue(FACING, context.getClickedFace().getOpposite());
	}

	@Override
	protected BlockState rotate(BlockState state, Rotation rotation) {
		return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
	}

	@Override
	protected BlockState mirror(BlockState state, Mirror mirror) {
		// The mirror becomes a rotation for the current facing and goes through rotate, leaving
		// the inset unchanged.
		return state.rotate(mirror.getRotation(state.getValue(FACING)));
	}
}
