/*
 * Models a stackable slit-window panel whose blockstate records its horizontal axis, its place in
 * a vertical stack and whether its slit is glazed. Placement reads the blocks directly below and
 * above to inherit axis and glazing, and section recomputes the stack position on placement and on
 * every vertical neighbour change. Shapes are built for the X axis by local, rotated for the Z
 * axis, and cached per state. A click with a glass item walks the whole stack from its bottom and
 * gives every block in it the same glazing.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A full-block wall panel with a vertical slit in the middle (texels 6 to 10).
 *
 * Stackable: panels placed one over the other with the same axis connect, so
 * only the bottom block of a stack shows the sill and only the top one the head.
 * Clicking with glass toggles a thin pane in the slit of the whole stack.
 */
public final class SlitWindowBlock extends Block {

    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
    public static final EnumProperty<StackSection> SECTION = StackSection.PROPERTY;
    public static final BooleanProperty GLAZED = BooleanProperty.create("glazed");
    /**
     * Serializes the block as its design id plus the standard block properties; decoding looks the
     * design up again by that id through FurnitureDesign.get.
     */
    public static final MapCodec<SlitWindowBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
            propertiesCodec()
    ).apply(i, (design, properties) -> new SlitWindowBlock(FurnitureDesign.get(design), properties)));

    /**
     * Slit bounds in texels (sixteenths of a block): the side pieces fill 0 to 6 and 10 to 16,
     * leaving a 4-texel gap.
     */
    static final double SLIT_0 = 6.0;
    static final double SLIT_1 = 10.0;

    private final FurnitureDesign design;
    /**
     * Filled lazily by getShape, with at most one entry per state: 2 axes times 4 sections times 2
     * glazing values gives 16.
     */
    private final Map<BlockState, VoxelShape> shapes = new ConcurrentHashMap<>();

    public SlitWindowBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(properties);
        this.design = design;
        registerDefaultState(stateDefinition.any()
                .setValue(AXIS, Direction.Axis.X)
                .setValue(SECTION, StackSection.SINGLE)
                .setValue(GLAZED, false));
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
        builder.add(AXIS, SECTION, GLAZED);
    }

    /**
     * The X-axis shape: two solid sides with the slit between texels 6 and 10
     * across the full height. The sill (texel 0 to 1) shows on SINGLE and
     * BOTTOM sections, the head (texel 15 to 16) on SINGLE and TOP sections.
     */
    private static VoxelShape local(StackSection section, boolean glazed) {
        boolean sill = section == StackSection.SINGLE || section == StackSection.BOTTOM;
        boolean head = section == StackSection.SINGLE || section == StackSection.TOP;
        VoxelShape s = FurnitureDesign.or(
                Block.box(0, 0, 0, SLIT_0, 16, 16),
                Block.box(SLIT_1, 0, 0, 16, 16, 16));
        if (sill) {
            s = FurnitureDesign.or(s, Block.box(SLIT_0, 0, 0, SLIT_1, 1, 16));
        }
        if (head) {
            s = FurnitureDesign.or(s, Block.box(SLIT_0, 15, 0, SLIT_1, 16, 16));
        }
        // The pane runs up to the sill and head only where they exist, so a MIDDLE block's pane
        // spans 0 to 16 and joins the panes above and below, while a SINGLE one spans 1 to 15.
        if (glazed) {
            // Thin pane in the middle of the slit, between sill and head.
            s = FurnitureDesign.or(s, Block.box(SLIT_0, sill ? 1 : 0, 7.75, SLIT_1, head ? 15 : 16, 8.25));
        }
        return s.optimize();
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes.computeIfAbsent(state, s -> {
            VoxelShape shape = local(s.getValue(SECTION), s.getValue(GLAZED));
            // Z-axis states reuse the X-axis shape turned by FurnitureDesign.rotate with WEST.
            return s.getValue(AXIS) == Direction.Axis.X ? shape : FurnitureDesign.rotate(shape, Direction.WEST);
        });
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Reported as not pathfindable for every computation type.
        return false;
    }

    private boolean stacks(BlockState other, BlockState state) {
        // Only the same block on the same axis connects; glazing is ignored, so panes of different
        // glazing still form one stack.
        return other.is(this) && other.getValue(AXIS) == state.getValue(AXIS);
    }

    /**
     * For example, a matching panel below but none above gives StackSection.of(true, false), which
     * is TOP.
     */
    BlockState section(BlockState state, LevelReader level, BlockPos pos) {
        return state.setValue(SECTION, StackSection.of(
                stacks(level.getBlockState(pos.below()), state),
                stacks(level.getBlockState(pos.above()), state)));
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Default axis is the clockwise turn of the player's facing: facing north gives east, so
        // axis X.
        Direction.Axis axis = context.getHorizontalDirection().getClockWise().getAxis();
        BlockState below = level.getBlockState(pos.below());
        BlockState above = level.getBlockState(pos.above());
        // A panel below decides the axis before one above; glazing is then copied only from a
        // neighbour on that same axis, again preferring the one below.
        if (below.is(this)) {
            axis = below.getValue(AXIS);
        } else if (above.is(this)) {
            axis = above.getValue(AXIS);
        }
        BlockState state = defaultBlockState().setValue(AXIS, axis);
        if (below.is(this) && below.getValue(AXIS) == axis) {
            state = state.setValue(GLAZED, below.getValue(GLAZED));
        } else if (above.is(this) && above.getValue(AXIS) == axis) {
            state = state.setValue(GLAZED, above.getValue(GLAZED));
        }
        return section(state, level, pos);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighbour, BlockState neighbourState, RandomSource random) {
        // Only changes above or below can alter the section, so horizontal neighbour changes
        // return the state untouched.
        return direction.getAxis() == Direction.Axis.Y ? section(state, level, pos) : state;
    }

    /** Clicking with any item whose id contains "glass" toggles the glass of the whole stack. */
    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Matches on the item id path, so any id containing "glass", such as glass or glass_pane,
        // toggles; an empty hand falls through to the default handling.
        if (!stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().contains("glass")) {
            // Blocks change only on the server, but both sides return SUCCESS so the click is
            // consumed rather than passed to the default handling.
            if (!level.isClientSide()) {
                // The new value is the opposite of the clicked block's glazing, and every block in
                // the stack gets that value rather than each one flipping its own.
                setGlazed(level, pos, state, !state.getValue(GLAZED));
            }
            return InteractionResult.SUCCESS;
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    /** Set the glass of every block in this slit's stack, from its bottom to its top. */
    public void setGlazed(Level level, BlockPos pos, BlockState state, boolean glazed) {
        BlockPos bottom = pos;
        // Both walks compare against the passed state's axis; the upward loop starts at the bottom
        // and stops at the first block that no longer stacks, covering the clicked position too.
        while (stacks(level.getBlockState(bottom.below()), state)) {
            bottom = bottom.below();
        }
        for (BlockPos at = bottom; stacks(level.getBlockState(at), state); at = at.above()) {
            BlockState s = level.getBlockState(at);
            if (s.getValue(GLAZED) != glazed) {
                // Sends the change to clients without neighbour updates; SECTION is left as it is,
                // since glazing plays no part in it.
                level.setBlock(at, s.setValue(GLAZED, glazed), Block.UPDATE_CLIENTS);
            }
        }
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Quarter turns swap X and Z; a half turn leaves the axis unchanged.
        if (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90) {
            return state.setValue(AXIS,
                    state.getValue(AXIS) == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
        }
        return state;
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring never changes a horizontal axis, so the state is returned as it is.
        return state;
    }
}
