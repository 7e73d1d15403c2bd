/*
 * Keeps a wall panel's block state in step with matching panels around it. connect works out the
 * UP, DOWN, START and END flags from same-axis panels beside a position, plus the four
 * inner-corner flags. It runs at placement and from updateShape whenever a direct neighbour
 * changes. A diagonal change sends no neighbour update, so onPlace and affectNeighborsAfterRemoval
 * run connect on the diagonal panels. rotate and mirror move the axis and swap start and end data
 * when the run is reversed.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A wall panel that connects to matching panels on the same axis. Each panel records whether it
 * has a matching panel above, below and at either end of its run, and marks an inner corner where
 * two of those neighbours meet but the diagonal between them is missing. Diagonal neighbours are
 * re-derived whenever a panel is placed or removed.
 */
public final class PanelWallBlock extends Block {
    /**
     * AXIS is the axis across the panel's thickness, so a panel with AXIS Z is thin in Z and runs
     * along X, with its start and end neighbours to the west and east.
     */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
    public static final BooleanProperty UP = BlockStateProperties.UP;
    public static final BooleanProperty DOWN = BlockStateProperties.DOWN;
    public static final BooleanProperty START = BooleanProperty.create("start");
    public static final BooleanProperty END = BooleanProperty.create("end");
    /**
     * Each inner flag is true only when both named neighbours join but the diagonal panel between
     * them does not.
     */
    public static final BooleanProperty INNER_UP_START = BooleanProperty.create("inner_up_start");
    public static final BooleanProperty INNER_UP_END = BooleanProperty.create("inner_up_end");
    public static final BooleanProperty INNER_DOWN_START = BooleanProperty.create("inner_down_start");
    public static final BooleanProperty INNER_DOWN_END = BooleanProperty.create("inner_down_end");

    /**
     * The design is stored by its id string and looked up again through FurnitureDesign.get when
     * decoding.
     */
    public static final MapCodec<PanelWallBlock> CODEC = RecordCodecBuilder
            .mapCodec(i -> i.group(
                    Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
                    propertiesCodec()
            ).apply(i, (design, props) -> new PanelWallBlock(FurnitureDesign.get(design), props)));

    // Occlusion covers the full panel face, inset one pixel on each side across its thickness.
    private static final VoxelShape OCCLUDE_Z = Block.box(0, 0, 1, 16, 16, 15);
    private static final VoxelShape OCCLUDE_X = Block.box(1, 0, 0, 15, 16, 16);

    /**
     * Pairs an inner-corner flag with the vertical side (up or down) and the run end (start or
     * end) it checks.
     */
    private record Corner(BooleanProperty property, boolean up, boolean end) {
    }

    private static final List<Corner> CORNERS = List.of(
            new Corner(INNER_UP_START, true, false),
            new Corner(INNER_UP_END, true, true),
            new Corner(INNER_DOWN_START, false, false),
            new Corner(INNER_DOWN_END, false, true)
    );

    private final FurnitureDesign design;

    public PanelWallBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(properties);
        this.design = design;

        // A fresh panel defaults to AXIS Z with no connections and no inner corners.
        BlockState defaults = stateDefinition.any().setValue(AXIS, Direction.Axis.Z);
        for (BooleanProperty property : List.of(UP, DOWN, START, END, INNER_UP_START, INNER_UP_END, INNER_DOWN_START, INNER_DOWN_END))
            defaults = defaults.setValue(property, false);
        registerDefaultState(defaults);
    }

    public FurnitureDesign design() {
        return design;
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS, UP, DOWN, START, END, INNER_UP_START, INNER_UP_END, INNER_DOWN_START, INNER_DOWN_END);
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state) {
        return state.getValue(AXIS) == Direction.Axis.X ? OCCLUDE_X : OCCLUDE_Z;
    }

    /** The direction toward the start or end neighbour of a panel's run; start is the negative direction. */
    static Direction side(Direction.Axis axis, boolean end) {
        if (axis == Direction.Axis.X)
            return end ? Direction.SOUTH : Direction.NORTH;
        return end ? Direction.EAST : Direction.WEST;
    }

    private boolean joins(LevelReader level, BlockPos pos, Direction.Axis axis) {
        BlockState state = level.getBlockState(pos);
        // Panels on the other axis never join, so two runs crossing at right angles stay apart.
        return state.is(this) && state.getValue(AXIS) == axis;
    }

    BlockState connect(BlockState state, LevelReader level, BlockPos pos) {
        Direction.Axis axis = state.getValue(AXIS);
        boolean up = joins(level, pos.above(), axis);
        boolean down = joins(level, pos.below(), axis);
        boolean fromStart = joins(level, pos.relative(side(axis, false)), axis);
        boolean fromEnd = joins(level, pos.relative(side(axis, true)), axis);

        state = state
                .setValue(UP, up)
                .setValue(DOWN, down)
                .setValue(START, fromStart)
                .setValue(END, fromEnd);

        for (Corner corner : CORNERS) {
            // Example: a panel with a match above and a match at its end, but none
            // above-and-to-the-end, gets INNER_UP_END true; if that diagonal were filled, the flag
            // would be false.
            boolean sides = (corner.up() ? up : down) && (corner.end() ? fromEnd : fromStart);
            BlockPos diagonal = pos
                    .relative(corner.up() ? Direction.UP : Direction.DOWN)
                    .relative(side(axis, corner.end()));
            state = state.setValue(
                    corner.property(),
                    sides && !joins(level, diagonal, axis)
            );
        }
        return state;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // Reads the block the clicked face belongs to, so placing against an existing panel copies
        // its axis and extends its run.
        BlockState against = context.getLevel().getBlockState(context.getClickedPos().relative(context.getClickedFace().getOpposite()));
        // Otherwise the axis follows the player's facing, e.g. looking north gives AXIS Z, a panel
        // that faces the player.
        Direction.Axis axis = against.is(this) ?
                against.getValue(AXIS) :
                context.getHorizontalDirection().getAxis();
        return connect(
                defaultBlockState().setValue(AXIS, axis),
                context.getLevel(),
                context.getClickedPos()
        );
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        // Every flag is recomputed from the level rather than only the changed side, because one
        // neighbour change can flip both an edge flag and the corner flags that depend on it.
        return connect(state, level, pos);
    }

    private void refreshDiagonals(Level level, BlockPos pos) {
        // Visits all eight diagonal positions, including those off this panel's axis, because each
        // diagonal panel judges joins against its own axis.
        for (Direction vertical : List.of(Direction.UP, Direction.DOWN))
            for (Direction horizontal : Direction.Plane.HORIZONTAL) {
                BlockPos diagonal = pos.relative(vertical).relative(horizontal);
                BlockState state = level.getBlockState(diagonal);
                if (!state.is(this))
                    continue;

                BlockState updated = connect(state, level, diagonal);
                // BlockState instances are shared per property combination, so an identity check
                // finds real changes. Writing with only UPDATE_CLIENTS sends no neighbour updates,
                // so the refresh does not spread further.
                if (updated != state)
                    level.setBlock(diagonal, updated, Block.UPDATE_CLIENTS);
            }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Skips the refresh when only this panel's flags changed, as happens when refreshDiagonals
        // rewrites it. Without this, each rewrite would refresh its own diagonals again.
        if (!oldState.is(this) || oldState.getValue(AXIS) != state.getValue(AXIS))
            refreshDiagonals(level, pos);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // Runs after removal so diagonal panels recompute with this position empty and can gain or
        // lose inner corners.
        refreshDiagonals(level, pos);
    }

    private static BlockState turned(BlockState state, Direction start) {
        // start is where the old start side points after the transform; the run lies along that
        // direction's axis, so AXIS is the other horizontal axis.
        Direction.Axis axis = start.getAxis() == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
        // Example: AXIS Z with start WEST rotated 180 degrees gives start EAST, new axis Z, and a
        // new start of WEST, so toEnd is true and start and end data swap. A 90-degree clockwise
        // turn gives NORTH, axis X, new start NORTH, and no swap.
        boolean toEnd = start != side(axis, false);

        BlockState result = state
                .setValue(AXIS, axis)
                .setValue(START, state.getValue(toEnd ? END : START))
                .setValue(END, state.getValue(toEnd ? START : END));

        // Inner corners swap with START and END while their up or down side stays the same, since
        // these transforms only turn about the vertical.
        result = result
                .setValue(INNER_UP_START, state.getValue(toEnd ? INNER_UP_END : INNER_UP_START))
                .setValue(INNER_UP_END, state.getValue(toEnd ? INNER_UP_START : INNER_UP_END));
        return result
                .setValue(INNER_DOWN_START, state.getValue(toEnd ? INNER_DOWN_END : INNER_DOWN_START))
                .setValue(INNER_DOWN_END, state.getValue(toEnd ? INNER_DOWN_START : INNER_DOWN_END));
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotates the current start direction and lets turned work out the new axis and whether
        // the run reversed.
        return turned(state, rotation.rotate(side(state.getValue(AXIS), false)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring uses the same mapping as rotation, applied to the mirrored start direction.
        return turned(state, mirror.mirror(side(state.getValue(AXIS), false)));
    }
}
