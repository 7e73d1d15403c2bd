/*
 * Keeps four flags for joined neighbours and recomputes all of them from the level whenever the
 * block is placed or a neighbour changes. connect checks the cells above, below and to either side
 * of the facing for this block with the same facing. getShape asks the design for its shape with
 * those flags answering up, down, left and right, then rotates it to the facing and caches it per
 * state.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A window that joins the same window, with the same facing, above, below, to its left and to its
 * right, so a run of them reads as one large window: the design's frame pieces carry the flags
 * "!up", "!down", "!left" and "!right" and show only on the outer edges. Left and right are as
 * seen from the front: left is clockwise of the facing.
 */
public final class ConnectedWindowBlock extends FacingFurnitureBlock {
    public static final BooleanProperty UP = BooleanProperty.create("up");
    public static final BooleanProperty DOWN = BooleanProperty.create("down");
    public static final BooleanProperty LEFT = BooleanProperty.create("left");
    public static final BooleanProperty RIGHT = BooleanProperty.create("right");

    /** Only the design id is stored; decoding looks the design up again. */
    public static final MapCodec<ConnectedWindowBlock> WINDOW_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
            propertiesCodec()).apply(i, (id, p) -> new ConnectedWindowBlock(FurnitureDesign.get(id), p)));

    /** One shape per state, built on first use. */
    private final Map<BlockState, VoxelShape> shapes = new ConcurrentHashMap<>();

    public ConnectedWindowBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(design, properties);
        // All four flags start false, so the default state shows the full frame until connect
        // runs.
        registerDefaultState(defaultBlockState().setValue(UP, false).setValue(DOWN, false)
                .setValue(LEFT, false).setValue(RIGHT, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return WINDOW_CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(UP, DOWN, LEFT, RIGHT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The design is queried in its authored orientation and then turned by FACING, so the flag
        // names refer to the window's own sides, not to world directions.
        return shapes.computeIfAbsent(state, s -> FurnitureDesign.rotate(design.shape(null, null, name -> switch (name) {
            case "up" -> s.getValue(UP);
            case "down" -> s.getValue(DOWN);
            case "left" -> s.getValue(LEFT);
            case "right" -> s.getValue(RIGHT);
            // Any other name the design asks about counts as not set.
            default -> false;
        }), s.getValue(FACING)));
    }

    /** Whether the block at {@code at} is this window with the same facing. */
    private boolean joins(LevelReader level, BlockPos at, Direction facing) {
        BlockState other = level.getBlockState(at);
        // A neighbouring window with a different facing does not join, so it keeps its frame.
        return other.is(this) && other.getValue(FACING) == facing;
    }

    /** The state with each side joined exactly when its neighbour is this window, facing the same way. */
    private BlockState connect(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        // For example, when facing north, clockwise is east, so the east neighbour sets LEFT and
        // the west neighbour sets RIGHT.
        return state.setValue(UP, joins(level, pos.above(), facing))
                .setValue(DOWN, joins(level, pos.below(), facing))
                .setValue(LEFT, joins(level, pos.relative(facing.getClockWise()), facing))
                .setValue(RIGHT, joins(level, pos.relative(facing.getCounterClockWise()), facing));
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState placed = super.getStateForPlacement(context);
        // If the parent refuses the placement, the null passes through; otherwise the new window
        // joins neighbours already in place.
        return placed == null ? null : connect(placed, context.getLevel(), context.getClickedPos());
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
        // All four flags are recomputed from the level rather than from the single neighbour
        // passed in, whatever direction changed.
        return connect(state, level, pos);
    }
}
