/*
 * Builds a window block that fills a row of cells along the X or Z axis, one cell per column,
 * where each column can also stack upwards and every cell carries a glazing state. When a player
 * places it, aim picks the axis, column and glazing. getStateForPlacement then checks that the
 * rest of the row is free, and setPlacedBy fills in the other columns; footprint reports those
 * same cells ahead of time. Any cell can find the others through rowRoot, which steps back to
 * column 0, and updateShape keeps the row whole by turning a cell to air when its neighbouring
 * column is gone. Instances must be built through create, because the column property's range is
 * fixed while the superclass constructor is still running.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The lancet window: a row of columns laid along a horizontal axis, each column stacking upwards,
 * optionally glazed.
 */
public final class SilbernLancetBlock extends Block implements PlacementFootprint {
    /**
     * The glazing of a window cell. Its lowercase serialized names appear in block states and in
     * the part keys that getShape looks up in the design.
     */
    public enum Glazing implements StringRepresentable {
        OPEN, CLEAR, SMOKE;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
    public static final EnumProperty<StackSection> SECTION = StackSection.PROPERTY;
    public static final EnumProperty<Glazing> GLAZED = EnumProperty.create("glazed", Glazing.class);

    /**
     * Serializes the design by its id alongside the block properties. Decoding goes back through
     * create, so the column count is in place before the constructor runs.
     */
    public static final MapCodec<SilbernLancetBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
            propertiesCodec()
    ).apply(i, (id, p) -> create(FurnitureDesign.get(id), p)));

    // createBlockStateDefinition() runs inside Block's constructor, before this class's fields are
    // set, so create() hands the column count across here.
    private static final ThreadLocal<Integer> BUILDING = new ThreadLocal<>();

    private final FurnitureDesign design;
    private final int width;
    /**
     * Present only when the design has more than one column. Readers go through column() and
     * withColumn(), which treat a missing property as column 0.
     */
    private final @Nullable IntegerProperty column;
    /**
     * Shape cache keyed by the full block state and filled lazily by getShape; the concurrent map
     * allows it to be filled from more than one thread.
     */
    private final Map<BlockState, VoxelShape> shapes = new ConcurrentHashMap<>();

    /**
     * Publishes the design's column count to the thread-local for the length of the constructor,
     * and the finally block clears it again even when construction throws.
     */
    public static SilbernLancetBlock create(FurnitureDesign design, BlockBehaviour.Properties properties) {
        BUILDING.set(width(design));
        try {
            return new SilbernLancetBlock(design, properties);
        } finally {
            BUILDING.remove();
        }
    }

    /**
     * The column count is one more than the highest index n found in parts written "c<n>:...". For
     * example, parts c0, c1 and c2 give 3, and a design with no such parts gives 1.
     */
    static int width(FurnitureDesign design) {
        int w = 1;
        for (FurnitureDesign.Piece piece : design.pieces()) {
            if (piece.part() != null && piece.part().startsWith("c")) {
                w = Math.max(w, Integer.parseInt(piece.part().substring(1, piece.part().indexOf(':'))) + 1);
            }
        }
        return w;
    }

    private SilbernLancetBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(properties);
        this.design = design;
        this.width = width(design);
        // The property was created inside createBlockStateDefinition, so it is fetched from the
        // state definition by name instead of being built here.
        this.column = width > 1 ? (IntegerProperty) getStateDefinition().getProperty("column") : null;
        BlockState state = stateDefinition.any()
                .setValue(AXIS, Direction.Axis.X)
                .setValue(SECTION, StackSection.SINGLE)
                .setValue(GLAZED, Glazing.OPEN);
        if (column != null) {
            state = state.setValue(column, 0);
        }
        registerDefaultState(state);
    }

    public FurnitureDesign design() {
        return design;
    }

    public int width() {
        return width;
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS, SECTION, GLAZED);
        // The value comes from create. A width of 1 adds no column property, so single-column
        // windows have no column state at all.
        int w = BUILDING.get();
        if (w > 1) {
            builder.add(IntegerProperty.create("column", 0, w - 1));
        }
    }

    public int column(BlockState state) {
        return column == null ? 0 : state.getValue(column);
    }

    private BlockState withColumn(BlockState state, int c) {
        return column == null ? state : state.setValue(column, c);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Builds the part key from column, section and glazing (column 1 with CLEAR glazing gives
        // "c1:<section>:clear") and asks the design for that part's shape. Each state is computed
        // once and then served from the cache.
        return shapes.computeIfAbsent(state, s -> {
            String part = "c" + column(s) + ":" + s.getValue(SECTION).getSerializedName()
                    + ":" + s.getValue(GLAZED).getSerializedName();
            VoxelShape shape = design.shape(part, null, glowy -> false);
            // The design is authored along X; windows along Z are rotated.
            return s.getValue(AXIS) == Direction.Axis.X ? shape : FurnitureDesign.rotate(shape, Direction.WEST);
        });
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return false;
    }

    private static Direction along(Direction.Axis axis) {
        // Columns count up in the axis' positive direction.
        return Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE);
    }

    /** The position of column 0 in this block's row. */
    public BlockPos rowRoot(BlockPos pos, BlockState state) {
        // Steps back by the column index along the positive direction. For example, on axis X,
        // column 2 at x=10 gives the root at x=8.
        return pos.relative(along(state.getValue(AXIS)), -column(state));
    }

    /**
     * A cell continues a stack only when it is this block with the same axis and column, so a
     * different column directly above does not count.
     */
    private boolean stacks(BlockState other, BlockState state) {
        return other.is(this)
                && other.getValue(AXIS) == state.getValue(AXIS)
                && column(other) == column(state);
    }

    /** Sets the stack section from the matching blocks below and above. */
    BlockState section(BlockState state, LevelReader level, BlockPos pos) {
        // The two flags say whether a matching cell lies below and above; StackSection.of turns
        // them into the section.
        return state.setValue(SECTION, StackSection.of(
                stacks(level.getBlockState(pos.below()), state),
                stacks(level.getBlockState(pos.above()), state)));
    }

    /** Null when any other cell of the row cannot be replaced. */
    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = aim(context);
        BlockPos root = rowRoot(context.getClickedPos(), state);
        // The clicked cell is skipped because the placement context has already judged it
        // replaceable. Every other column must be replaceable, or the whole placement is refused.
        for (int c = 0; c < width; c++) {
            BlockPos at = root.relative(along(state.getValue(AXIS)), c);
            if (!at.equals(context.getClickedPos()) && !context.getLevel().getBlockState(at).canBeReplaced(context)) {
                return null;
            }
        }
        return state;
    }

    @Override
    public List<PlacementFootprint.Cell> footprint(BlockPlaceContext context, BlockState placed) {
        // Lists every cell of the row, the clicked one included, each with its column and the
        // section it would take from the blocks already above and below it.
        ArrayList<PlacementFootprint.Cell> out = new ArrayList<>();
        BlockPos root = rowRoot(context.getClickedPos(), placed);
        for (int c = 0; c < width; c++) {
            BlockPos at = root.relative(along(placed.getValue(AXIS)), c);
            out.add(new PlacementFootprint.Cell(at, section(withColumn(placed, c), context.getLevel(), at)));
        }
        return out;
    }

    @Override
    public BlockState blockedState(BlockPlaceContext context) {
        // Gives the state that would be placed, without the row check that getStateForPlacement
        // makes.
        return aim(context);
    }

    private BlockState aim(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // The row always extends to the placer's right. Facing north, right is east (positive X),
        // so the clicked cell becomes column 0. Facing south, right is west, so it becomes the
        // last column and rowRoot puts column 0 further west.
        Direction right = context.getHorizontalDirection().getClockWise();
        Direction.Axis axis = right.getAxis();
        int col = right.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 0 : width - 1;
        BlockState below = level.getBlockState(pos.below());
        BlockState above = level.getBlockState(pos.above());
        // A lancet directly below takes precedence over one above. Joining adopts its axis and
        // column, so the new cell continues that stack.
        BlockState join = below.is(this) ? below : above.is(this) ? above : null;
        if (join != null) {
            axis = join.getValue(AXIS);
            col = column(join);
        }
        BlockState state = withColumn(defaultBlockState().setValue(AXIS, axis), col);
        if (join != null) {
            // Joining an existing stack keeps its glazing.
            state = state.setValue(GLAZED, join.getValue(GLAZED));
        }
        return section(state, level, pos);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Fills in the rest of the row.
        BlockPos root = rowRoot(pos, state);
        // Each other column gets the placed state's axis and glazing with its own column index,
        // and its section from what already sits above and below that cell. UPDATE_ALL lets the
        // neighbouring stacks recompute their own sections.
        for (int c = 0; c < width; c++) {
            BlockPos at = root.relative(along(state.getValue(AXIS)), c);
            if (!at.equals(pos)) {
                BlockState cell = withColumn(state, c);
                level.setBlock(at, section(cell, level, at), Block.UPDATE_ALL);
            }
        }
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
            BlockPos pos, Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
        // A change above or below affects only the stack section, never the row.
        if (direction.getAxis() == Direction.Axis.Y) {
            return section(state, level, pos);
        }
        // Along the row, a column whose expected neighbouring column is gone breaks too.
        if (width > 1 && direction.getAxis() == state.getValue(AXIS)) {
            boolean up = direction.getAxisDirection() == Direction.AxisDirection.POSITIVE;
            // Only the expected neighbour is checked. Column 0 looking toward negative and the
            // last column looking toward positive get a want outside 0..width-1, so they are left
            // alone. For example, with width 3, losing column 2 turns column 1 to air, and that in
            // turn turns column 0 to air.
            int want = column(state) + (up ? 1 : -1);
            if (want >= 0 && want < width && (!neighbour.is(this)
                    || neighbour.getValue(AXIS) != state.getValue(AXIS)
                    || column(neighbour) != want)) {
                return Blocks.AIR.defaultBlockState();
            }
        }
        // Changes across the row's axis leave the cell as it is.
        return state;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Breaking any other column also breaks column 0 of the row.
        if (!level.isClientSide() && column(state) != 0) {
            // Cells removed through updateShape become air without drops. Destroying column 0 here
            // through destroyBlock drops its loot for players not in creative, and the shape
            // cascade then clears the remaining columns. Only the server does this.
            BlockPos root = rowRoot(pos, state);
            if (level.getBlockState(root).is(this)) {
                level.destroyBlock(root, !player.isCreative(), player);
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * Glazing for a glass item, judged by its registry path; null for anything that is not glass.
     * Tinted, smoke, black and gray glass give {@link Glazing#SMOKE}.
     */
    public static @Nullable Glazing glazing(ItemStack stack) {
        // An empty hand means no glazing, so useItemOn falls back to the default handling.
        if (stack.isEmpty()) {
            return null;
        }
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        if (!path.contains("glass")) {
            return null;
        }
        // Matching is by substring of the registry path. For example, "light_gray_stained_glass"
        // contains "gray" and gives SMOKE, while "glass_pane" gives CLEAR.
        boolean dark = path.contains("tinted") || path.contains("smoke")
                || path.contains("black") || path.contains("gray");
        return dark ? Glazing.SMOKE : Glazing.CLEAR;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // For glass, both sides return SUCCESS but only the server changes blocks, and the glass
        // stack is not shrunk here. A CLEAR window clicked with plain glass becomes OPEN, while
        // clicking it with tinted glass makes it SMOKE.
        Glazing target = glazing(stack);
        if (target == null) {
            return super.useItemOn(stack, state, level, pos, player, hand, hit);
        }
        if (!level.isClientSide()) {
            // The same glass again removes the glazing.
            setGlazed(level, pos, state, state.getValue(GLAZED) == target ? Glazing.OPEN : target);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Re-glazes the whole window. For each column cell found at this height, it walks down to the
     * bottom of that stack and then up through every matching cell. Columns missing at this height
     * are skipped, and UPDATE_CLIENTS sends the change to clients without triggering neighbour
     * updates.
     */
    public void setGlazed(Level level, BlockPos pos, BlockState state, Glazing glazed) {
        BlockPos root = rowRoot(pos, state);
        for (int c = 0; c < width; c++) {
            BlockPos at = root.relative(along(state.getValue(AXIS)), c);
            BlockState cell = level.getBlockState(at);
            if (!cell.is(this)) {
                continue;
            }
            BlockPos bottom = at;
            while (stacks(level.getBlockState(bottom.below()), cell)) {
                bottom = bottom.below();
            }
            BlockPos p = bottom;
            // The match uses the row cell at the starting height, so the upward walk stops at the
            // first cell that has another axis or column.
            while (stacks(level.getBlockState(p), cell)) {
                BlockState s = level.getBlockState(p);
                if (s.getValue(GLAZED) != glazed) {
                    level.setBlock(p, s.setValue(GLAZED, glazed), Block.UPDATE_CLIENTS);
                }
                p = p.above();
            }
        }
    }

    /**
     * Takes the row's former positive direction after the transform. If it now points negative,
     * the order of the row is reversed, so column c becomes width-1-c (width 3: column 0 and
     * column 2 swap). This keeps column 0 at the low end of the new axis.
     */
    private BlockState turned(BlockState state, Direction positive) {
        BlockState s = state.setValue(AXIS, positive.getAxis());
        return positive.getAxisDirection() == Direction.AxisDirection.NEGATIVE
                ? withColumn(s, width - 1 - column(state))
                : s;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // For example, on axis X, CLOCKWISE_90 turns east into south, a positive Z direction, so
        // the axis becomes Z and the columns keep their numbers. CLOCKWISE_180 turns east into
        // west, so the axis stays X and the columns are renumbered.
        return turned(state, rotation.rotate(along(state.getValue(AXIS))));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return turned(state, mirror.mirror(along(state.getValue(AXIS))));
    }
}
