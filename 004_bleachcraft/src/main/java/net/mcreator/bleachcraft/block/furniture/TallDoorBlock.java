/*
 * Builds a door that spans `height` stacked blocks, each carrying its `section` index from 0 at
 * the bottom, and keeps the column in step as one door. Construction must go through `create`,
 * because the section property's range is read from a thread-local while the state definition is
 * built. Placement checks the room above, picks the hinge and the redstone state, and
 * `setPlacedBy` fills the upper sections. `updateShape` turns a section into air when its
 * neighbour below or above is not the matching section, and copies the door state between vertical
 * neighbours. Hand use and redstone change every section through `setColumn`, starting at the root
 * found by subtracting `section` from the position.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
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
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A tall door: one block per layer of the design's height. {@code section}
 * (0 = bottom) links the column; a section breaks when the section below or
 * above it is not the matching one.
 * <p>
 * Opening, redstone and pathfinding behave like vanilla doors. A mirrored
 * partner door of the same height opens together with this one.
 */
public final class TallDoorBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<DoorHingeSide> HINGE = BlockStateProperties.DOOR_HINGE;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    // Door slabs are 3 units thick, regardless of the door's height.
    private static final VoxelShape SOUTH_AABB = Block.box(0, 0, 0, 16, 16, 3);
    private static final VoxelShape NORTH_AABB = Block.box(0, 0, 13, 16, 16, 16);
    private static final VoxelShape WEST_AABB = Block.box(13, 0, 0, 16, 16, 16);
    private static final VoxelShape EAST_AABB = Block.box(0, 0, 0, 3, 16, 16);

    /**
     * Decoding goes through `create` rather than the constructor, so the section range is known
     * when the state definition is built.
     */
    public static final MapCodec<TallDoorBlock> CODEC = RecordCodecBuilder.mapCodec(
            inst -> inst.group(Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()), propertiesCodec())
                    .apply(inst, (id, p) -> create(FurnitureDesign.get(id), p)));

    /**
     * The state definition is built inside the Block constructor, before this
     * class's fields are set, so the height (the section range) is passed here.
     */
    private static final ThreadLocal<Integer> BUILDING = new ThreadLocal<>();

    private final FurnitureDesign design;
    private final int height;
    /**
     * Each door block gets its own property instance with range 0 to max(1, height - 1); a height
     * of 3 gives sections 0..2.
     */
    private final IntegerProperty section;
    /** Used for the open and close sounds only. */
    private final BlockSetType sounds = BlockSetType.SPRUCE;

    /**
     * The thread-local is set before the `Block` constructor runs `createBlockStateDefinition`. It
     * is removed in `finally`, so no height stays on the thread even if construction throws.
     */
    public static TallDoorBlock create(FurnitureDesign design, BlockBehaviour.Properties properties) {
        BUILDING.set(design.height());
        try {
            return new TallDoorBlock(design, properties);
        } finally {
            BUILDING.remove();
        }
    }

    private TallDoorBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(properties);
        this.design = design;
        this.height = design.height();
        // The property is looked up by name because it was created inside
        // `createBlockStateDefinition`, where this field could not yet be assigned.
        this.section = (IntegerProperty) getStateDefinition().getProperty("section");
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(HINGE, DoorHingeSide.LEFT)
                .setValue(OPEN, false)
                .setValue(POWERED, false)
                .setValue(section, 0));
    }

    public FurnitureDesign design() { return design; }

    public int height() { return height; }

    public IntegerProperty section() { return section; }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Reads the height stored by `create`; a height of 4 gives sections 0..3.
        builder.add(FACING, HINGE, OPEN, POWERED, IntegerProperty.create("section", 0,
                Math.max(1, BUILDING.get() - 1)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A closed door uses its facing's slab, and an open one swaps to a side slab chosen by the
        // hinge. For example, a south-facing door is z 0..3 when closed and `EAST_AABB` when open
        // with a right hinge.
        boolean right = state.getValue(HINGE) == DoorHingeSide.RIGHT;
        VoxelShape shape;
        boolean open = state.getValue(OPEN);
        switch (state.getValue(FACING)) {
            case SOUTH -> shape = open ? (right ? EAST_AABB : WEST_AABB) : SOUTH_AABB;
            case WEST -> shape = open ? (right ? SOUTH_AABB : NORTH_AABB) : WEST_AABB;
            case NORTH -> shape = open ? (right ? WEST_AABB : EAST_AABB) : NORTH_AABB;
            default -> shape = open ? (right ? NORTH_AABB : SOUTH_AABB) : EAST_AABB;
        }
        return shape;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return switch (type) {
            // Land and air mobs may path through only while the door is open; every other type is
            // always blocked.
            case LAND, AIR -> state.getValue(OPEN);
            default -> false;
        };
    }

    private DoorHingeSide hinge(BlockPlaceContext context, Direction facing) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // A same-facing, left-hinged tall door on the counter-clockwise side makes this door take
        // the right hinge, so the pair mirrors.
        BlockState left = level.getBlockState(pos.relative(facing.getCounterClockWise()));
        if (left.getBlock() instanceof TallDoorBlock && left.getValue(FACING) == facing
                && left.getValue(HINGE) == DoorHingeSide.LEFT)
            return DoorHingeSide.RIGHT;
        // Otherwise the hinge follows the click within the block, using the facing's step. For a
        // north-facing door (j = -1), a click at dx 0.7 gives RIGHT.
        int i = facing.getStepX(), j = facing.getStepZ();
        Vec3 click = context.getClickLocation();
        double dx = click.x - pos.getX(), dz = click.z - pos.getZ();
        return (i < 0 && dz < 0.5) || (i > 0 && dz > 0.5) || (j < 0 && dx > 0.5) || (j > 0 && dx < 0.5)
                ? DoorHingeSide.RIGHT : DoorHingeSide.LEFT;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // Every cell from 1 to height - 1 above must be inside the build height and replaceable;
        // otherwise null cancels the placement.
        for (int k = 1; k < height; k++) {
            BlockPos at = pos.above(k);
            if (level.isOutsideBuildHeight(at) || !level.getBlockState(at).canBeReplaced(context))
                return null;
        }
        Direction facing = context.getHorizontalDirection();
        boolean powered = false;
        // The door starts open and powered if any cell of the future column receives a signal.
        for (int k = 0; k < height; k++)
            powered |= level.hasNeighborSignal(pos.above(k));
        return defaultBlockState()
                .setValue(FACING, facing)
                .setValue(HINGE, hinge(context, facing))
                .setValue(OPEN, powered)
                .setValue(POWERED, powered);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Copies the root state upward with section k, so facing, hinge, open and powered match
        // across the column. Sections are placed bottom-up, so the neighbour update each new
        // section sends down finds the section below already in place.
        for (int k = 1; k < height; k++)
            level.setBlock(pos.above(k), state.setValue(section, k), Block.UPDATE_ALL);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // Always true; the column is held together only by the checks in `updateShape`.
        return true;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        // A section above 0 needs section sec - 1 directly below, and one below the top needs sec
        // + 1 directly above; otherwise it becomes air. That change updates the next section, so
        // with height 3, breaking section 1 turns both section 0 and section 2 into air.
        int sec = state.getValue(section);
        if (direction == Direction.DOWN && sec > 0 && (!neighborState.is(this)
                || neighborState.getValue(section) != sec - 1))
            return Blocks.AIR.defaultBlockState();
        if (direction == Direction.UP && sec < height - 1 && (!neighborState.is(this)
                || neighborState.getValue(section) != sec + 1))
            return Blocks.AIR.defaultBlockState();
        // A vertical neighbour that passed the checks passes on its open, powered and hinge
        // values, so a change at any section spreads through the column.
        if (direction.getAxis() == Direction.Axis.Y && neighborState.is(this)) {
            // Keep the whole logical door synchronized from any section's hand.
            return state.setValue(OPEN, neighborState.getValue(OPEN))
                    .setValue(POWERED, neighborState.getValue(POWERED))
                    .setValue(HINGE, neighborState.getValue(HINGE));
        }
        return state;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        int sec = state.getValue(section);
        // Breaking an upper section on the server also destroys the root, with drops unless the
        // player is in creative. The other sections then collapse through `updateShape`.
        if (!level.isClientSide() && sec != 0) {
            BlockPos root = pos.below(sec);
            if (level.getBlockState(root).is(this))
                level.destroyBlock(root, !player.isCreative(), player);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * Writes only cells that are still this block. Flags 2|8 omit the neighbour-update bit, so
     * rewriting the column does not trigger `neighborChanged` on surrounding blocks.
     */
    private void setColumn(Level level, BlockPos root, boolean open, boolean powered) {
        for (int k = 0; k < height; k++) {
            BlockPos at = root.above(k);
            BlockState s = level.getBlockState(at);
            if (s.is(this))
                level.setBlock(at, s.setValue(OPEN, open).setValue(POWERED, powered), 2 | 8);
        }
    }

    private void sound(Level level, BlockPos pos, boolean open, @Nullable Player player) {
        // Pitch varies between 0.9 and 1.0. The game event goes out for every open and close,
        // including those driven by redstone, where the player is null.
        level.playSound(player, pos, open ? sounds.doorOpen() : sounds.doorClose(),
                SoundSource.BLOCKS, 1, level.getRandom().nextFloat() * 0.1F + 0.9F);
        level.gameEvent(player, open ? GameEvent.BLOCK_OPEN : GameEvent.BLOCK_CLOSE, pos);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The door is toggled from its root but keeps its stored `POWERED`, so a powered door can
        // be closed by hand until the signal changes.
        BlockPos root = pos.below(state.getValue(section));
        boolean open = !state.getValue(OPEN);
        setColumn(level, root, open, state.getValue(POWERED));
        sound(level, pos, open, player);
        // The partner is skipped for spectators and sneaking players. It is toggled only if its
        // root is at the partner position, it has the same height, it mirrors this door, and it is
        // currently in the other open state.
        if (!player.isSpectator() && !player.isSecondaryUseActive() && DoubleDoors.enabled(level)) {
            BlockPos mate = DoubleDoors.partnerPos(root, state.getValue(FACING), state.getValue(HINGE));
            BlockState other = level.getBlockState(mate);
            if (other.getBlock() instanceof TallDoorBlock door && door.height == height
                    && other.getValue(door.section) == 0
                    && DoubleDoors.mirrored(state, other)
                    && other.getValue(OPEN) != open)
                door.setColumn(level, mate, open, other.getValue(POWERED));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block,
                                   @Nullable Orientation orientation, boolean moved) {
        // The server alone decides redstone changes.
        if (level.isClientSide())
            return;
        BlockPos root = pos.below(state.getValue(section));
        // The signal is ORed over every cell of the column, so power reaching any section counts
        // for the whole door.
        boolean powered = false;
        for (int k = 0; k < height; k++)
            powered |= level.hasNeighborSignal(root.above(k));
        // The door reacts only when power changes, so a steady signal does not undo a hand toggle.
        // The sound plays only if the open state actually flips.
        if (powered != state.getValue(POWERED)) {
            if (powered != state.getValue(OPEN))
                sound(level, pos, powered, null);
            setColumn(level, root, powered, powered);
        }
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only the facing turns; the hinge and section are unchanged.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring turns the door by the mirror's rotation for its facing and then flips the
        // hinge. For example, a left-right mirror turns a north-facing left-hinged door to south
        // with a right hinge.
        return mirror == Mirror.NONE ? state
                : state.rotate(mirror.getRotation(state.getValue(FACING))).cycle(HINGE);
    }
}
