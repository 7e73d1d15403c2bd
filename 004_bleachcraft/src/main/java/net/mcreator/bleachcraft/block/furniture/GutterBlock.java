/*
 * Picks a stair-style shape for a gutter block from its horizontal neighbours and returns a
 * matching hit box. Placement sets the facing from the clicked face or the look direction and then
 * calls shape(). Every horizontal neighbour change calls shape() again, so runs re-bend as gutters
 * are added or removed. shape() reads the gutters in front and behind, and canTakeShape() blocks a
 * bend toward a side that holds a gutter facing the same way. Hit boxes come from a table built
 * once in the static block, keyed by facing and then by shape.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.MapCodec;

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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Gutter block that joins its neighbours into straight runs and corners,
 * using the stair shapes.
 */
public final class GutterBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<StairsShape> SHAPE = BlockStateProperties.STAIRS_SHAPE;
    public static final MapCodec<GutterBlock> CODEC = simpleCodec(GutterBlock::new);

    // Channel bounds for the FACING=north variant.
    private static final double S0 = 3, S1 = 9.25, Y0 = 8, Y1 = 14;

    /**
     * Filled for all four horizontal facings, each with all five StairsShape values, so the double
     * lookup in getShape never misses a key.
     */
    private static final Map<Direction, Map<StairsShape, VoxelShape>> SHAPES = new EnumMap<>(Direction.class);

    static {
        EnumMap<StairsShape, VoxelShape> north = new EnumMap<>(StairsShape.class);
        // Box units are sixteenths of a block: the straight channel spans the full width in x, z
        // from 3 to 9.25 and y from 8 to 14.
        north.put(StairsShape.STRAIGHT, box(0, Y0, S0, 16, Y1, S1));
        // Each corner shape joins two channel pieces into an L. The RIGHT variants mirror the LEFT
        // ones across x = 8 by using 16 - S1 and 16 - S0 in place of the left bounds.
        north.put(StairsShape.OUTER_LEFT, Shapes.or(box(0, Y0, S0, S1, Y1, S1), box(S0, Y0, 0, S1, Y1, S1)));
        north.put(StairsShape.OUTER_RIGHT, Shapes.or(box(16 - S1, Y0, S0, 16, Y1, S1), box(16 - S1, Y0, 0, 16 - S0, Y1, S1)));
        north.put(StairsShape.INNER_LEFT, Shapes.or(box(S0, Y0, S0, 16, Y1, S1), box(S0, Y0, S0, S1, Y1, 16)));
        north.put(StairsShape.INNER_RIGHT, Shapes.or(box(0, Y0, S0, 16 - S0, Y1, S1), box(16 - S1, Y0, S0, 16 - S0, Y1, 16)));

        // Rotate the north shapes to every horizontal facing.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            EnumMap<StairsShape, VoxelShape> turned = new EnumMap<>(StairsShape.class);
            north.forEach((shape, box) -> turned.put(shape, FurnitureDesign.rotate(box, facing.getOpposite())));
            SHAPES.put(facing, turned);
        }
    }

    public GutterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default is a straight run facing north; getStateForPlacement replaces both values.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(SHAPE, StairsShape.STRAIGHT));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SHAPE);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING)).get(state.getValue(SHAPE));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        // Clicking a floor/ceiling places along where you look.
        Direction facing = face.getAxis().isHorizontal() ? face.getOpposite() : context.getHorizontalDirection();
        // Example: clicking the east side of a block gives facing WEST, and clicking its top while
        // looking south gives SOUTH.
        BlockState state = defaultBlockState().setValue(FACING, facing);
        // The shape is computed from the state that already carries the new facing, because
        // shape() reads FACING from it.
        return state.setValue(SHAPE, shape(state, context.getLevel(), context.getClickedPos()));
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
        // Only horizontal neighbours feed shape(), so changes above or below keep the state. The
        // neighbour arguments go unused because shape() reads the level itself.
        return direction.getAxis().isHorizontal() ? state.setValue(SHAPE, shape(state, level, pos)) : state;
    }

    private static boolean gutter(BlockState s) {
        // Any GutterBlock instance counts, so separately registered gutter blocks join each other.
        return s.getBlock() instanceof GutterBlock;
    }

    /**
     * Outer corners win over inner ones: the back neighbour is read only when the front one gives
     * no bend. Example: facing NORTH with a WEST-facing gutter in front, WEST is north's
     * counter-clockwise turn, so the result is OUTER_LEFT unless the gutter to the east also faces
     * NORTH.
     */
    public static StairsShape shape(BlockState state, BlockGetter level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        BlockState front = level.getBlockState(pos.relative(facing));
        if (gutter(front)) {
            Direction d = front.getValue(FACING);
            // A neighbour on the same axis, whether parallel or opposite, never bends the run.
            if (d.getAxis() != facing.getAxis() && canTakeShape(state, level, pos, d.getOpposite()))
                return d == facing.getCounterClockWise() ? StairsShape.OUTER_LEFT : StairsShape.OUTER_RIGHT;
        }
        BlockState back = level.getBlockState(pos.relative(facing.getOpposite()));
        if (gutter(back)) {
            Direction d = back.getValue(FACING);
            // For the back neighbour the checked side is that gutter's own facing, not its
            // opposite. Example: facing NORTH with an EAST-facing gutter behind gives INNER_RIGHT
            // unless the east neighbour is a north-facing gutter.
            if (d.getAxis() != facing.getAxis() && canTakeShape(state, level, pos, d))
                return d == facing.getCounterClockWise() ? StairsShape.INNER_LEFT : StairsShape.INNER_RIGHT;
        }
        return StairsShape.STRAIGHT;
    }

    // Stairs rule: the side we'd bend must not hold a gutter facing the same way.
    private static boolean canTakeShape(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        BlockState other = level.getBlockState(pos.relative(side));
        // A side with no gutter always allows the bend.
        return !gutter(other) || other.getValue(FACING) != state.getValue(FACING);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only the facing turns. Left and right are relative to the facing, so the stored shape
        // stays valid.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        if (mirror == Mirror.NONE) return state;
        // Mirroring reverses handedness, so each left corner becomes the matching right corner and
        // straight stays straight.
        StairsShape shape = switch (state.getValue(SHAPE)) {
            case INNER_LEFT -> StairsShape.INNER_RIGHT;
            case INNER_RIGHT -> StairsShape.INNER_LEFT;
            case OUTER_LEFT -> StairsShape.OUTER_RIGHT;
            case OUTER_RIGHT -> StairsShape.OUTER_LEFT;
            default -> StairsShape.STRAIGHT;
        };
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING))).setValue(SHAPE, shape);
    }
}
