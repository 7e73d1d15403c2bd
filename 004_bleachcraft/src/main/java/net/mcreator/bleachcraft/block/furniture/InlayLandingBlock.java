/*
 * Keeps a half-height landing's edge and corner flags in step with the blocks around it. A
 * horizontal side shows a nose unless the block there closes it off. An inner corner appears where
 * landings of the same block sit on both sides and the diagonal between them is open. edges
 * computes every flag and is called on placement and on horizontal shape updates. Diagonal
 * landings are never told by a face update, so onPlace, affectNeighborsAfterRemoval and
 * neighborChanged push edges to them directly.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A half-slab landing. Each horizontal edge that is not closed off shows a
 * nose, and each inner corner between two adjoining landings whose diagonal
 * is open shows an inner piece.
 */
public final class InlayLandingBlock extends Block {
    public static final BooleanProperty NOSE_NORTH = BooleanProperty.create("nose_north");
    public static final BooleanProperty NOSE_EAST = BooleanProperty.create("nose_east");
    public static final BooleanProperty NOSE_SOUTH = BooleanProperty.create("nose_south");
    public static final BooleanProperty NOSE_WEST = BooleanProperty.create("nose_west");
    public static final BooleanProperty INNER_NE = BooleanProperty.create("inner_ne");
    public static final BooleanProperty INNER_NW = BooleanProperty.create("inner_nw");
    public static final BooleanProperty INNER_SE = BooleanProperty.create("inner_se");
    public static final BooleanProperty INNER_SW = BooleanProperty.create("inner_sw");

    /**
     * Links an inner-corner property to the two sides that must both hold landings for that corner
     * to show.
     */
    private record Corner(BooleanProperty property, Direction a, Direction b) { }

    /** Inner corners, each with the two sides that meet there. */
    private static final List<Corner> CORNERS = List.of(
            new Corner(INNER_NE, Direction.NORTH, Direction.EAST),
            new Corner(INNER_NW, Direction.NORTH, Direction.WEST),
            new Corner(INNER_SE, Direction.SOUTH, Direction.EAST),
            new Corner(INNER_SW, Direction.SOUTH, Direction.WEST));

    /**
     * Iteration order of this map is not fixed, but each entry is set on its own, so order does
     * not change the result.
     */
    public static final Map<Direction, BooleanProperty> NOSES = Map.of(
            Direction.NORTH, NOSE_NORTH,
            Direction.EAST, NOSE_EAST,
            Direction.SOUTH, NOSE_SOUTH,
            Direction.WEST, NOSE_WEST);

    /**
     * Only the design's id string and the block properties are stored; decoding looks the design
     * up again by that id.
     */
    public static final MapCodec<InlayLandingBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()),
            propertiesCodec()
    ).apply(i, (id, p) -> new InlayLandingBlock(FurnitureDesign.get(id), p)));

    /**
     * The collision and outline shape is the lower half of the block, the same whatever the nose
     * and corner flags are.
     */
    private static final VoxelShape SLAB = box(0.0, 0.0, 0.0, 16.0, 8.0, 16.0);

    private final FurnitureDesign design;

    public InlayLandingBlock(FurnitureDesign design, Properties properties) {
        super(properties);
        this.design = design;
        // The default matches an isolated landing: every edge open with a nose, and no inner
        // corners.
        BlockState s = this.stateDefinition.any();
        for (BooleanProperty p : NOSES.values()) {
            s = s.setValue(p, true);
        }
        for (Corner c : CORNERS) {
            s = s.setValue(c.property(), false);
        }
        registerDefaultState(s);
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
        builder.add(NOSE_NORTH, NOSE_EAST, NOSE_SOUTH, NOSE_WEST,
                INNER_NE, INNER_NW, INNER_SE, INNER_SW);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SLAB;
    }

    /** Another landing, or anything whose collision reaches at least half height, closes an edge. */
    private boolean closes(LevelReader level, BlockPos at) {
        BlockState s = level.getBlockState(at);
        if (s.is(this)) {
            return true;
        }
        VoxelShape shape = s.getCollisionShape(level, at);
        // max is in block units. A bottom slab's top of 0.5 closes the edge, while a carpet does
        // not. The small margin lets a top computed just under 0.5 still count.
        return !shape.isEmpty() && shape.max(Direction.Axis.Y) >= 0.499999;
    }

    BlockState edges(BlockState state, LevelReader level, BlockPos pos) {
        for (Map.Entry<Direction, BooleanProperty> e : NOSES.entrySet()) {
            // Example: a full block to the north sets NOSE_NORTH false, and air to the east sets
            // NOSE_EAST true.
            state = state.setValue(e.getValue(), !closes(level, pos.relative(e.getKey())));
        }
        for (Corner c : CORNERS) {
            // Example: landings north and east of this one with air at the north-east diagonal set
            // INNER_NE true. A full block at that diagonal clears it.
            boolean both = level.getBlockState(pos.relative(c.a())).is(this)
                    && level.getBlockState(pos.relative(c.b())).is(this);
            state = state.setValue(c.property(),
                    both && !closes(level, pos.relative(c.a()).relative(c.b())));
        }
        return state;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Starting from the default and recomputing all edges makes the placed state reflect its
        // surroundings at once.
        return edges(defaultBlockState(), context.getLevel(), context.getClickedPos());
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // No supporting block is needed, so the landing never breaks when blocks around it change.
        return true;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction direction, BlockPos neighbourPos,
                                     BlockState neighbourState, RandomSource random) {
        // A change above or below cannot affect any flag, since edges only reads horizontal
        // positions, so the state is returned unchanged.
        return direction.getAxis().isHorizontal() ? edges(state, level, pos) : state;
    }

    /**
     * A diagonal landing gets no shape update from this position, because it is not a face
     * neighbour. Its corner flag depends on this block, so it is recomputed here.
     */
    private void refreshDiagonals(Level level, BlockPos pos) {
        for (Corner c : CORNERS) {
            BlockPos at = pos.relative(c.a()).relative(c.b());
            BlockState other = level.getBlockState(at);
            if (other.is(this)) {
                BlockState next = edges(other, level, at);
                // Block states are shared instances, so identity shows whether any flag changed.
                // UPDATE_CLIENTS sends the new state without notifying neighbours, which keeps
                // this from cascading.
                if (next != other) {
                    level.setBlock(at, next, Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        super.onPlace(state, level, pos, oldState, moving);
        // Skipped when this block only changed its own flags, so setBlock calls that rewrite edges
        // do not trigger another round of diagonal refreshes.
        if (!oldState.is(this)) {
            refreshDiagonals(level, pos);
        }
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block,
                                   @Nullable Orientation orientation, boolean moving) {
        super.neighborChanged(state, level, pos, block, orientation, moving);
        // A block that changes next to this landing can be the diagonal of a horizontal neighbour
        // landing. For example, the spot north of here is north-west of the landing to the east.
        // Each such neighbour therefore recomputes its edges.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos at = pos.relative(d);
            BlockState other = level.getBlockState(at);
            if (other.is(this)) {
                BlockState next = edges(other, level, at);
                if (next != other) {
                    level.setBlock(at, next, Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moving) {
        super.affectNeighborsAfterRemoval(state, level, pos, moving);
        // Once this block is gone, its position no longer closes the diagonal of landings at the
        // four corners. Their inner pieces may now need to appear.
        refreshDiagonals(level, pos);
    }

    private static Direction turn(Direction d, Rotation r) {
        return r.rotate(d);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Values are always read from the original state and written into out, so an earlier write
        // never feeds a later read.
        BlockState out = state;
        for (Map.Entry<Direction, BooleanProperty> e : NOSES.entrySet()) {
            out = out.setValue(NOSES.get(turn(e.getKey(), rotation)), state.getValue(e.getValue()));
        }
        for (Corner c : CORNERS) {
            Direction a = turn(c.a(), rotation);
            Direction b = turn(c.b(), rotation);
            for (Corner t : CORNERS) {
                // A rotated pair can come out in the other order. For example, clockwise turns
                // INNER_NE's (NORTH, EAST) into (EAST, SOUTH), which matches INNER_SE's (SOUTH,
                // EAST).
                if ((t.a() == a && t.b() == b) || (t.a() == b && t.b() == a)) {
                    out = out.setValue(t.property(), state.getValue(c.property()));
                }
            }
        }
        return out;
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        BlockState out = state;
        for (Map.Entry<Direction, BooleanProperty> e : NOSES.entrySet()) {
            // Noses and corners are remapped like in rotate. A mirror that swaps north and south
            // sends NOSE_NORTH to NOSE_SOUTH and INNER_NE to INNER_SE.
            out = out.setValue(NOSES.get(mirror.mirror(e.getKey())), state.getValue(e.getValue()));
        }
        for (Corner c : CORNERS) {
            Direction a = mirror.mirror(c.a());
            Direction b = mirror.mirror(c.b());
            for (Corner t : CORNERS) {
                if ((t.a() == a && t.b() == b) || (t.a() == b && t.b() == a)) {
                    out = out.setValue(t.property(), state.getValue(c.property()));
                }
            }
        }
        return out;
    }
}
