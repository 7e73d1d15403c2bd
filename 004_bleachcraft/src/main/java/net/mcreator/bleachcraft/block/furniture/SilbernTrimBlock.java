/*
 * Fits a stair-like trim block to where it stands: on placement and on every horizontal neighbour
 * change, fitted reads nearby blocks it joins and sturdy faces around it, then picks FACING and
 * SHAPE. The outline of each state comes from a FurnitureDesign. The constructor builds it once
 * per state by asking the design which named pieces that state switches on, and caches the result.
 * The base block also has four edge flags: clicking the underside of a placed block with the same
 * item turns it into edge panels, which are never rotated or refitted. Band and Seated replace the
 * edge flags with a height level or a seat kind, and change how the block joins, places and
 * mounts.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.StairsShape;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** A trim block shaped like a stair run: it turns corners to join its neighbours and faces out of sturdy walls,
 * or, with edge flags set, shows free edge panels instead. */
public class SilbernTrimBlock extends Block {
    /**
     * The front of the block. Its opposite is the back side, named s throughout the fitting code.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<StairsShape> SHAPE = BlockStateProperties.STAIRS_SHAPE;
    /**
     * Only the base class registers these four properties, so code that subclasses can reach
     * checks hasProperty before reading them.
     */
    public static final Map<Direction, BooleanProperty> EDGES = Map.of(
            Direction.NORTH, BlockStateProperties.NORTH, Direction.EAST, BlockStateProperties.EAST,
            Direction.SOUTH, BlockStateProperties.SOUTH, Direction.WEST, BlockStateProperties.WEST);

    /**
     * Only the design id and the block properties are stored; decoding looks the design up again
     * with FurnitureDesign.get.
     */
    public static final MapCodec<SilbernTrimBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()), propertiesCodec()
    ).apply(i, (id, p) -> new SilbernTrimBlock(FurnitureDesign.get(id), p)));

    protected final FurnitureDesign design;
    /**
     * Keyed by identity, which works because each possible BlockState is one shared instance. It
     * is filled once in the constructor, so getShape only looks shapes up.
     */
    private final Map<BlockState, VoxelShape> shapes = new IdentityHashMap<>();

    public SilbernTrimBlock(FurnitureDesign design, Properties properties) {
        super(properties);
        this.design = design;
        // unedged clears only the edge flags this state actually has, then defaults adds the
        // subclass's own property. defaults runs inside the superclass constructor, so overrides
        // must not read subclass fields.
        registerDefaultState(defaults(unedged(stateDefinition.any().setValue(FACING, Direction.SOUTH)
                .setValue(SHAPE, StairsShape.STRAIGHT))));
        for (BlockState state : stateDefinition.getPossibleStates()) {
            // The design gets a predicate over piece names. For a base state with SHAPE inner_left
            // it answers true for "inner_left" and true for "north" only if that edge is set. Free
            // states keep the unrotated shape because their edges already name absolute sides; the
            // others are turned to FACING.
            VoxelShape shape = design.shape(null, null, name -> flag(state, name));
            shapes.put(state, free(state) ? shape : FurnitureDesign.rotate(shape, state.getValue(FACING)));
        }
    }

    /** Extra property defaults layered over the shared ones; the band's level lives here. */
    protected BlockState defaults(BlockState state) {
        return state;
    }

    /** Which pieces of the model this state switches on: the stair shape, or a set edge. */
    protected boolean flag(BlockState state, String name) {
        // Names are first compared with SHAPE's serialized name, such as "straight" or
        // "outer_right".
        if (name.equals(state.getValue(SHAPE).getSerializedName())) {
            return true;
        }
        // Any other name is tried as a direction name. Names that are not directions, such as
        // "level_8", make byName return null and give false here.
        Direction side = Direction.byName(name);
        return side != null && EDGES.containsKey(side) && state.hasProperty(EDGES.get(side)) && state.getValue(EDGES.get(side));
    }

    /** Whether the state shows free edge panels instead of a stair silhouette. */
    public static boolean free(BlockState state) {
        // True as soon as one edge property exists and is set. Band and Seated never have these
        // properties, so they are never free.
        for (BooleanProperty edge : EDGES.values()) {
            if (state.hasProperty(edge) && state.getValue(edge)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears each edge flag the state has and leaves other properties as they are; a state without
     * edge properties comes back unchanged.
     */
    private static BlockState unedged(BlockState state) {
        for (BooleanProperty edge : EDGES.values()) {
            if (state.hasProperty(edge)) {
                state = state.setValue(edge, false);
            }
        }
        return state;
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
        // Subclasses override this without calling super, so only the base block has the four edge
        // booleans.
        builder.add(FACING, SHAPE, BlockStateProperties.NORTH, BlockStateProperties.EAST,
                BlockStateProperties.SOUTH, BlockStateProperties.WEST);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes.get(state);
    }

    // Survives anywhere, whatever its surroundings.
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    /** Whether sturdy neighbouring faces count as walls to face out of; seated designs ignore them. */
    protected boolean mounted() {
        // When false, fitted never counts a neighbour as a wall and only blocks it joins shape the
        // result.
        return true;
    }

    /** Whether a neighbour is one this block should turn a corner with. */
    protected boolean joins(BlockState state, BlockState other) {
        // The base block joins any state of this same block, whatever its facing or edges.
        return other.is(this);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        // This branch only runs in the base block, since Band and Seated lack NORTH. When
        // canBeReplaced accepted the click, the clicked position holds the existing block, which
        // is converted to edges before the aimed edge is added. Otherwise a fresh default state
        // gets one edge. Edged states skip fitted.
        if (face == Direction.DOWN && defaultBlockState().hasProperty(BlockStateProperties.NORTH)) {
            BlockState here = context.getLevel().getBlockState(context.getClickedPos());
            BlockState edged = here.is(this) ? asEdges(here) : null;
            return (edged != null ? edged : defaultBlockState())
                    .setValue(EDGES.get(aimedSide(context.getClickLocation())), true);
        }
        // A side click faces the block out of the clicked face, so its back rests on the clicked
        // block. A top or bottom click faces it back toward the player.
        Direction facing = face.getAxis().isHorizontal() ? face : context.getHorizontalDirection().getOpposite();
        return fitted(placed(defaultBlockState().setValue(FACING, facing), context), context.getLevel(),
                context.getClickedPos());
    }

    /** Extra placement state; the band reads the level off the clicked height here. */
    protected BlockState placed(BlockState state, BlockPlaceContext context) {
        return state;
    }

    /** Clicking the underside with the same item adds an edge panel to this block instead of placing a new one. */
    @Override
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        // Only a click on the underside with this block's own item takes this path.
        if (context.getClickedFace() == Direction.DOWN && context.getItemInHand().is(asItem())) {
            BlockState edged = asEdges(state);
            // Replacement is allowed only when the state can be drawn as edges and the aimed edge
            // is not already on. Outer corners, Band and Seated make asEdges return null. In those
            // cases, and for a repeated edge, it returns false without asking super.
            return edged != null && !edged.getValue(EDGES.get(aimedSide(context.getClickLocation())));
        }
        return super.canBeReplaced(state, context);
    }

    /** Which edge of the block under the cursor the click was nearest to, as a horizontal facing. */
    static Direction aimedSide(Vec3 hit) {
        // Keeps the smallest distance to a footprint edge. Strict comparisons keep the earlier
        // candidate on a tie, in the order north, south, west, east. Example: a hit at x 5.9, z
        // 3.3 gives fractions 0.9 and 0.3. North starts at 0.3, south at 0.7 loses, west at 0.9
        // loses, east at 0.1 wins.
        double x = hit.x - Math.floor(hit.x);
        double z = hit.z - Math.floor(hit.z);
        Direction side = Direction.NORTH;
        double best = z;
        if (1 - z < best) { side = Direction.SOUTH; best = 1 - z; }
        if (x < best) { side = Direction.WEST; best = x; }
        if (1 - x < best) { side = Direction.EAST; }
        return side;
    }

    /** The state with this block's footprint drawn as edge panels, or null when it has no edges or is an outer
     * corner. */
    private @Nullable BlockState asEdges(BlockState state) {
        if (!state.hasProperty(BlockStateProperties.NORTH)) {
            return null;
        }
        if (free(state)) {
            return state;
        }
        // The back edge is always drawn, and an inner corner also draws the side of its second
        // wall. Example: INNER_LEFT facing north gives s = south, plus south's counter-clockwise
        // side, east. Because it starts from defaultBlockState, FACING and SHAPE return to their
        // defaults.
        Direction s = state.getValue(FACING).getOpposite();
        BlockState base = defaultBlockState().setValue(EDGES.get(s), true);
        return switch (state.getValue(SHAPE)) {
            case STRAIGHT -> base;
            case INNER_LEFT -> base.setValue(EDGES.get(s.getCounterClockWise()), true);
            case INNER_RIGHT -> base.setValue(EDGES.get(s.getClockWise()), true);
            default -> null;
        };
    }

    /** Shapes the block for where it stands: turning a corner to join neighbours, or simply facing out of the
     * wall behind it. Shared by placement and neighbour updates. */
    public BlockState fitted(BlockState state, BlockGetter level, BlockPos pos) {
        // Edged states keep their flags and are never reshaped.
        if (free(state)) {
            return state;
        }
        Direction s = state.getValue(FACING).getOpposite(); // The side the back faces.
        List<Direction> walls = new ArrayList<>(4); // Horizontal sides backed by a sturdy wall.
        // Indexed by get2DDataValue. Example: a straight trim to the west facing north has ends
        // {east, south} and {west, south}. The east end reaches this block, so offered[west] =
        // south. With no walls, this block then runs straight facing north and continues the line.
        Direction[] offered = new Direction[4]; // What each joined neighbour offers on our side, by the side it sits on.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = pos.relative(d);
            BlockState other = level.getBlockState(n);
            if (joins(state, other)) {
                for (Direction[] end : ends(other)) {
                    if (end[0] == d.getOpposite()) {
                        offered[d.get2DDataValue()] = end[1];
                    }
                }
            } else if (mounted() && other.isFaceSturdy(level, n, d.getOpposite())) {
                walls.add(d);
            }
        }
        // Two walls at right angles pull the block into their inner corner.
        Direction a = null;
        Direction b = null;
        for (Direction w : walls) {
            for (Direction v : walls) {
                // Takes pairs where the second wall is clockwise of the first. The first pair
                // found stays unless a later pair contains the back side s, so a corner keeps its
                // current back when it can. Example: walls north and east give a = north, b =
                // east.
                if (v == w.getClockWise() && (a == null || w == s || v == s)) {
                    a = w;
                    b = v;
                }
            }
        }
        // Two perpendicular walls win over any joined neighbours.
        if (a != null) {
            return inner(state, s, a, b);
        }
        // Joined neighbours at right angles: an outer corner is tried first, then an inner one.
        for (boolean convex : new boolean[] {true, false}) {
            for (Direction d1 : Direction.Plane.HORIZONTAL) {
                Direction d2 = d1.getClockWise();
                Direction p1 = offered[d1.get2DDataValue()];
                Direction p2 = offered[d2.get2DDataValue()];
                if (p1 == null || p2 == null) {
                    continue;
                }
                // Outer corner: each neighbour leans toward the other's side. It is taken only
                // when no walls were found.
                if (convex && p1 == d2 && p2 == d1 && walls.isEmpty()) {
                    return outer(state, s, d1, d2);
                }
                // Inner corner: the leans point away from the neighbours' sides. Walls are allowed
                // only if each one is one of the two lean directions.
                if (!convex && p1 == d2.getOpposite() && p2 == d1.getOpposite() && List.of(p1, p2).containsAll(walls)) {
                    return inner(state, s, p1, p2);
                }
            }
        }
        // Otherwise run straight: against a single wall, the wall behind, or along a joined neighbour.
        Direction wall = walls.size() == 1 ? walls.get(0) : walls.contains(s) ? s : null;
        if (wall == null) {
            for (Direction p : offered) {
                if (p != null && (wall == null || p == s)) {
                    wall = p;
                }
            }
        }
        return straight(state, wall == null ? s : wall);
    }

    /** Direction pairs this state offers to joining neighbours: first the side an end reaches, second the
     * direction the neighbour should lean there. */
    static Direction[][] ends(BlockState state) {
        // Each set edge offers two ends, on its counter-clockwise and clockwise sides, both
        // leaning toward that edge. A lone north edge offers ends at west and east, leaning north.
        if (free(state)) {
            List<Direction[]> ends = new ArrayList<>();
            for (Map.Entry<Direction, BooleanProperty> edge : EDGES.entrySet()) {
                if (state.getValue(edge.getValue())) {
                    ends.add(new Direction[] { edge.getKey().getCounterClockWise(), edge.getKey() });
                    ends.add(new Direction[] { edge.getKey().getClockWise(), edge.getKey() });
                }
            }
            return ends.toArray(Direction[][]::new);
        }
        // Example: STRAIGHT facing north gives s = south, l = east, r = west, so there are ends at
        // east and west, both leaning south. Inner corners swap one side end for one at the front
        // leaning sideways. Outer corners swap one for an end reaching the back.
        Direction s = state.getValue(FACING).getOpposite();
        Direction l = s.getCounterClockWise();
        Direction r = s.getClockWise();
        return switch (state.getValue(SHAPE)) {
            case STRAIGHT -> new Direction[][] { { l, s }, { r, s } };
            case INNER_LEFT -> new Direction[][] { { r, s }, { s.getOpposite(), l } };
            case INNER_RIGHT -> new Direction[][] { { l, s }, { s.getOpposite(), r } };
            case OUTER_LEFT -> new Direction[][] { { s, l }, { l, s } };
            case OUTER_RIGHT -> new Direction[][] { { s, r }, { r, s } };
        };
    }

    private static BlockState straight(BlockState state, Direction wall) {
        // FACING points away from the chosen back wall, and any corner shape is reset.
        return state.setValue(FACING, wall.getOpposite()).setValue(SHAPE, StairsShape.STRAIGHT);
    }

    private static BlockState inner(BlockState state, Direction s, Direction a, Direction b) {
        // The back wall stays the current back side s when s is b; otherwise a is used. The other
        // wall chooses left or right. Example: a = north, b = east, s = south gives back north and
        // facing south; east is not north's counter-clockwise side, west, so the shape is
        // INNER_RIGHT.
        Direction w = s == b ? b : a;
        Direction o = w == a ? b : a;
        return state.setValue(FACING, w.getOpposite())
                .setValue(SHAPE, o == w.getCounterClockWise() ? StairsShape.INNER_LEFT : StairsShape.INNER_RIGHT);
    }

    private static BlockState outer(BlockState state, Direction s, Direction a, Direction b) {
        // Chooses the back wall and handedness like inner, but sets the outer shapes.
        Direction w = s == b ? b : a;
        Direction o = w == a ? b : a;
        return state.setValue(FACING, w.getOpposite())
                .setValue(SHAPE, o == w.getCounterClockWise() ? StairsShape.OUTER_LEFT : StairsShape.OUTER_RIGHT);
    }

    // Refits the block whenever a horizontal neighbour changes.
    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
        // Changes above or below never affect fitting.
        return direction.getAxis().isHorizontal() ? fitted(state, level, pos) : state;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        if (free(state)) {
            // Edges name absolute sides, so they turn with the rotation. In the other case only
            // FACING turns, because left and right are relative to the facing.
            return turnEdges(state, rotation::rotate);
        }
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    private static BlockState turnEdges(BlockState state, UnaryOperator<Direction> turn) {
        // Starts from a cleared copy and reads the original flags, so an edge turning onto another
        // edge's side is not lost midway. Example: north and east turned clockwise become east and
        // south.
        BlockState turned = unedged(state);
        for (Map.Entry<Direction, BooleanProperty> edge : EDGES.entrySet()) {
            if (state.getValue(edge.getValue())) {
                turned = turned.setValue(EDGES.get(turn.apply(edge.getKey())), true);
            }
        }
        return turned;
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        if (free(state)) {
            return turnEdges(state, mirror::mirror);
        }
        Direction facing = state.getValue(FACING);
        StairsShape shape = state.getValue(SHAPE);
        // swaps is true when the mirror flips the facing's own axis. The block then turns 180
        // degrees through this block's rotate, and left and right shapes trade places. Otherwise
        // it rotates by mirror.getRotation(facing) and keeps its shape.
        boolean swaps = mirror == Mirror.LEFT_RIGHT && facing.getAxis() == Direction.Axis.Z
                || mirror == Mirror.FRONT_BACK && facing.getAxis() == Direction.Axis.X;
        if (swaps) {
            BlockState turned = state.rotate(Rotation.CLOCKWISE_180);
            return switch (shape) {
                case INNER_LEFT -> turned.setValue(SHAPE, StairsShape.INNER_RIGHT);
                case INNER_RIGHT -> turned.setValue(SHAPE, StairsShape.INNER_LEFT);
                case OUTER_LEFT -> turned.setValue(SHAPE, StairsShape.OUTER_RIGHT);
                case OUTER_RIGHT -> turned.setValue(SHAPE, StairsShape.OUTER_LEFT);
                default -> turned;
            };
        }
        return state.rotate(mirror.getRotation(facing));
    }

    public enum Level implements StringRepresentable {
        /**
         * Band.placed picks one of these by index 0 to 3 from the click height. The serialized
         * names also form its "level_" model pieces.
         */
        L0("0"), L4("4"), L8("8"), L12("12");

        private final String name;
        Level(String name) {
            this.name = name;
        }
        @Override
        public String getSerializedName() {
            return name;
        }
        @Override
        public String toString() {
            return getSerializedName();
        }
    }

    /** Where a seated design rests: on a plain block, or on a wall block. */
    public enum Seat implements StringRepresentable {
        BLOCK("block"), WALL("wall");

        private final String name;
        Seat(String name) {
            this.name = name;
        }
        @Override
        public String getSerializedName() {
            return name;
        }
        @Override
        public String toString() {
            return getSerializedName();
        }

        /** WALL if the block under the given spot is a wall block, otherwise BLOCK. */
        public static Seat below(BlockGetter level, BlockPos pos) {
            // Only the block directly below counts, and only if it is a WallBlock.
            return level.getBlockState(pos.below()).getBlock() instanceof WallBlock ? WALL : BLOCK;
        }
    }

    /** A band at one of four heights; only bands at the same height join. */
    public static final class Band extends SilbernTrimBlock {
        public static final EnumProperty<Level> LEVEL = EnumProperty.create("level", Level.class);

        public static final MapCodec<Band> BAND_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()), propertiesCodec()
        ).apply(i, (id, p) -> new Band(FurnitureDesign.get(id), p)));

        public Band(FurnitureDesign design, Properties properties) {
            super(design, properties);
        }

        @Override
        protected BlockState defaults(BlockState state) {
            // L8 is the default and is also used for clicks on a top or bottom face.
            return state.setValue(LEVEL, Level.L8);
        }

        @Override
        protected MapCodec<? extends Block> codec() {
            return BAND_CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // There are no edge flags, so a Band is never free and never gains edge panels.
            builder.add(FACING, LEVEL, SHAPE);
        }

        @Override
        protected boolean joins(BlockState state, BlockState other) {
            // Joins only the same block at the same LEVEL, so bands at different heights run past
            // each other.
            return other.is(this) && other.getValue(LEVEL) == state.getValue(LEVEL);
        }

        @Override
        protected boolean flag(BlockState state, String name) {
            // Adds the piece "level_" plus the serialized level, e.g. "level_4".
            return super.flag(state, name) || name.equals("level_" + state.getValue(LEVEL).getSerializedName());
        }

        @Override
        protected BlockState placed(BlockState state, BlockPlaceContext context) {
            if (!context.getClickedFace().getAxis().isHorizontal()) {
                return state.setValue(LEVEL, Level.L8);
            }
            // How far up the block the click landed, times four, floored and clamped to 0 to 3.
            // Example: a click 0.6 up gives 2.4, index 2, L8. A click at exactly 1.0 would give 4
            // and is clamped to 3.
            double y = context.getClickLocation().y - context.getClickedPos().getY();
            int i = Math.max(0, Math.min(3, (int) Math.floor(y * 4)));
            return state.setValue(LEVEL, Level.values()[i]);
        }
    }

    /** The seated designs: resting on the block below instead of facing out of walls. */
    public static final class Seated extends SilbernTrimBlock {
        public static final EnumProperty<Seat> SEAT = EnumProperty.create("seat", Seat.class);

        public static final MapCodec<Seated> SEATED_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()), propertiesCodec()
        ).apply(i, (id, p) -> new Seated(FurnitureDesign.get(id), p)));

        public Seated(FurnitureDesign design, Properties properties) {
            super(design, properties);
        }

        @Override
        protected BlockState defaults(BlockState state) {
            return state.setValue(SEAT, Seat.BLOCK);
        }

        @Override
        protected boolean mounted() {
            // Seated blocks ignore sturdy faces and are shaped only by seated neighbours they
            // join.
            return false;
        }

        @Override
        protected MapCodec<? extends Block> codec() {
            return SEATED_CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // There are no edge flags, so Seated states are never free.
            builder.add(FACING, SEAT, SHAPE);
        }

        @Override
        protected boolean flag(BlockState state, String name) {
            // Adds the "wall" piece while the block rests on a wall block.
            return super.flag(state, name) || name.equals("wall") && state.getValue(SEAT) == Seat.WALL;
        }

        @Override
        public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
            Direction face = context.getClickedFace();
            // Unlike the base block, a top or bottom click uses the player's horizontal direction
            // itself, not its opposite. SEAT is read from the block under the placement spot.
            Direction facing = face.getAxis().isHorizontal() ? face : context.getHorizontalDirection();
            net.minecraft.world.level.Level level = context.getLevel();
            BlockPos pos = context.getClickedPos();
            return fitted(defaultBlockState().setValue(FACING, facing).setValue(SEAT, Seat.below(level, pos)), level, pos);
        }

        @Override
        protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                         Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
            // A change below only refreshes SEAT. Other directions go to the base, which refits on
            // horizontal changes and leaves the state alone for changes above.
            return direction == Direction.DOWN
                    ? state.setValue(SEAT, Seat.below(level, pos))
                    : super.updateShape(state, level, ticks, pos, direction, neighbourPos, neighbour, random);
        }
    }
}
