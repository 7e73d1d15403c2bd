/*
 * Defines a roller-shutter block that stacks into vertical columns and opens or closes them as a
 * unit. Each block looks at its same-run neighbours above and below to decide whether it is the
 * top box, a curtain section or the bottom bar. The constructor builds the outline and collision
 * shapes for each facing, part, position and open flag, and stores them under a packed integer
 * key. Using any block walks the connected neighbours breadth first and sets them all to the
 * opposite of the clicked block's open state. A block placed beside an open neighbour starts open.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A run-tiled roller shutter: stacked vertically it forms a column with a box
 * on top, curtain parts below and a bottom bar at the foot.
 *
 * <p>Using any part toggles the whole connected column (see {@link #curtain}).
 */
public final class RollShutterBlock extends RunTrimBlock {

    /** Which part of the column a shutter block is. */
    public enum Part implements StringRepresentable {
        BOX("box"),
        CURTAIN("curtain"),
        /** The lowest part of the column. */
        BOTTOM("bottom");

        private final String name;

        Part(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    /** Safety bound on a column walk. */
    public static final int MAX_CELLS = 64;

    /**
     * Stores only the design id and the block properties; decoding looks the design up again by
     * that id.
     */
    public static final MapCodec<RollShutterBlock> SHUTTER_CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(
                    Codec.STRING.fieldOf("design").forGetter(block -> block.design.id()),
                    BlockBehaviour.propertiesCodec())
            .apply(instance, (id, props) -> new RollShutterBlock(FurnitureDesign.get(id), props)));

    /**
     * Filled by the constructor for each horizontal facing, part, position and open flag, and only
     * read afterwards, so state lookups reduce to one map get.
     */
    private final Map<Integer, VoxelShape> outlines = new HashMap<>();
    private final Map<Integer, VoxelShape> collisions = new HashMap<>();

    public RollShutterBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(design, properties);
        registerDefaultState(defaultBlockState().setValue(PART, Part.BOX).setValue(OPEN, false));
        for (Direction facing : Direction.Plane.HORIZONTAL)
            for (Part part : Part.values())
                for (Position position : Position.values())
                    for (boolean open : new boolean[] {false, true}) {
                        // Answers the design's flag names for this combination; any name not
                        // listed here reads as false.
                        Predicate<String> flags = flag -> switch (flag) {
                            case "box" -> part == Part.BOX;
                            case "bottom" -> part == Part.BOTTOM;
                            case "open" -> open;
                            case "left" -> position.joinedLeft();
                            case "right" -> position.joinedRight();
                            default -> false;
                        };
                        int key = key(facing, part, position, open);
                        // The same body serves as the collision shape whether open or closed; only
                        // the outline changes when open.
                        VoxelShape body = design.shape(null, null, flags);
                        collisions.put(key, FurnitureDesign.rotate(body, facing));
                        // An open shutter is selected by the design's outline shape
                        // rather than its collision body.
                        outlines.put(key, FurnitureDesign.rotate(
                                open ? design.shape("outline", null, flags) : body, facing));
                    }
    }

    /**
     * Mixed-radix packing: facing (0 to 3), then part (0 to 2), then position, then open. For
     * example, facing value 2, CURTAIN (1), position ordinal 3, open gives ((2*3+1)*4+3)*2+1 = 63.
     */
    private static int key(Direction facing, Part part, Position position, boolean open) {
        return ((facing.get2DDataValue() * 3 + part.ordinal()) * 4 + position.ordinal()) * 2 + (open ? 1 : 0);
    }

    private static int key(BlockState s) {
        return key(s.getValue(FACING), s.getValue(PART), s.getValue(POSITION), s.getValue(OPEN));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return SHUTTER_CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(PART, OPEN);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return outlines.get(key(state));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return collisions.get(key(state));
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Open shutters can be walked through, except the box on top.
        return state.getValue(OPEN) && state.getValue(PART) != Part.BOX;
    }

    @Override
    protected BlockState connect(BlockState state, LevelReader level, BlockPos pos) {
        // The inherited connection runs first, and FACING is read from its result rather than from
        // the incoming state.
        state = super.connect(state, level, pos);
        // Box on top of the column, bottom bar at its foot, curtain between.
        Direction facing = state.getValue(FACING);
        boolean above = runs(level.getBlockState(pos.above()), facing);
        boolean below = runs(level.getBlockState(pos.below()), facing);
        // A block with no same-run block above is the box, even when it stands alone. A block with
        // one above and none below is the bottom bar, and one with both is curtain.
        return state.setValue(PART, !above ? Part.BOX : (below ? Part.CURTAIN : Part.BOTTOM));
    }

    /**
     * The neighbours that could share a column with {@code pos}: beside it
     * along the run, and above and below.
     */
    private static List<BlockPos> around(BlockPos pos, Direction facing) {
        // The two run sides come from turning the facing clockwise and counter-clockwise, so the
        // column is searched within the shutter's own plane.
        return List.of(pos.relative(facing.getClockWise()), pos.relative(facing.getCounterClockWise()),
                pos.above(), pos.below());
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        if (state == null)
            return null;
        // Placed next to an open shutter of the same run, the new part starts open too.
        Direction facing = state.getValue(FACING);
        // The first open same-run neighbour decides the result; the order does not matter, since
        // any match gives the same state.
        for (BlockPos p : around(context.getClickedPos(), facing)) {
            BlockState other = context.getLevel().getBlockState(p);
            if (runs(other, facing) && other.getValue(OPEN))
                return state.setValue(OPEN, true);
        }
        return state;
    }

    /**
     * The parts connected to {@code start}, at most {@link #MAX_CELLS}, found by
     * walking out over the neighbours returned by {@link #around}.
     */
    public List<BlockPos> curtain(BlockGetter level, BlockPos start) {
        BlockState first = level.getBlockState(start);
        ArrayList<BlockPos> out = new ArrayList<>();
        // A start position that is not this block yields an empty list, so callers toggle nothing.
        if (!first.is(this))
            return out;
        Direction facing = first.getValue(FACING);
        HashSet<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // Immutable copies keep a mutable position passed in by the caller from changing the set
        // or queue later.
        seen.add(start.immutable());
        queue.add(start.immutable());
        // The walk stops once MAX_CELLS positions are collected; anything still queued is dropped,
        // so a very large run toggles only its nearest 64 parts.
        while (!queue.isEmpty() && out.size() < MAX_CELLS) {
            BlockPos p = queue.poll();
            out.add(p);
            for (BlockPos n : around(p, facing))
                if (!seen.contains(n) && runs(level.getBlockState(n), facing)) {
                    seen.add(n);
                    queue.add(n);
                }
        }
        return out;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // The client only reports success; the server changes the states and sends them to
        // clients.
        if (level.isClientSide())
            return InteractionResult.SUCCESS;
        // The target is the opposite of the clicked block's state, and every part is set to it, so
        // a mixed column becomes uniform.
        boolean open = !state.getValue(OPEN);
        for (BlockPos p : curtain(level, pos)) {
            BlockState s = level.getBlockState(p);
            // Parts already in the target state are skipped. UPDATE_CLIENTS sends the change to
            // clients without notifying neighbours.
            if (s.getValue(OPEN) != open)
                level.setBlock(p, s.setValue(OPEN, open), Block.UPDATE_CLIENTS);
        }
        // A null player makes the sound reach everyone nearby, including the user.
        level.playSound(null, pos, open ? SoundEvents.IRON_TRAPDOOR_OPEN : SoundEvents.IRON_TRAPDOOR_CLOSE,
                SoundSource.BLOCKS, 0.8f, 0.7f);
        // The game event is raised once at the clicked position, not for each toggled part.
        level.gameEvent(player, open ? GameEvent.BLOCK_OPEN : GameEvent.BLOCK_CLOSE, pos);
        return InteractionResult.SUCCESS;
    }
}
