package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Direction.Axis;
import net.minecraft.core.Direction.AxisDirection;
import net.minecraft.util.RandomSource;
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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A straight run of light laid on a face.  Where it meets another line with the
 * same facing and running the same way, its end reaches the block edge so the
 * two form a continuous band.
 */
public final class LightLineBlock extends Block {
    /**
     * The face the line lies against. Placement sets it opposite the clicked face, so clicking the
     * top of a block gives DOWN and a line on the floor.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    /** Whether the run has been turned to the other of its two perpendicular directions. */
    public static final BooleanProperty TURNED = BooleanProperty.create("turned");
    /**
     * START and END say whether a joining line continues past the negative or the positive end of
     * the run axis. When set, that end of both boxes reaches the block edge (0 or 16).
     */
    public static final BooleanProperty START = BooleanProperty.create("start");
    public static final BooleanProperty END = BooleanProperty.create("end");

    public static final MapCodec<LightLineBlock> CODEC = RecordCodecBuilder.mapCodec(i -> i
            .group(Codec.STRING.fieldOf("design").forGetter(b -> b.design.id()), propertiesCodec())
            .apply(i, (id, p) -> new LightLineBlock(FurnitureDesign.get(id), p)));

    /**
     * One shape per block state, built on first request. The map is concurrent because shapes may
     * be asked for from more than one thread.
     */
    private static final Map<BlockState, VoxelShape> SHAPES = new ConcurrentHashMap<>();

    private final FurnitureDesign design;

    public LightLineBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(properties);
        this.design = design;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.DOWN)
                .setValue(TURNED, false).setValue(START, false).setValue(END, false));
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
        builder.add(FACING, TURNED, START, END);
    }

    /** The axis a run lies along, given the face it is on and its orientation. */
    public static Axis run(Direction facing, boolean turned) {
        // Each face has two runs, one for each axis perpendicular to it. For example, a floor line
        // runs along X, or along Z when turned.
        return switch (facing.getAxis()) {
            case Y -> turned ? Axis.Z : Axis.X;
            case Z -> turned ? Axis.Y : Axis.X;
            case X -> turned ? Axis.Y : Axis.Z;
        };
    }

    /** Whether a run along {@code axis} on a block facing {@code facing} is the turned one. */
    private static boolean turnedFor(Direction facing, Axis axis) {
        // Inverse of run for an axis perpendicular to the facing: on a floor or ceiling Z is the
        // turned run, and on any wall Y is.
        return facing.getAxis() == Axis.Y ? axis == Axis.Z : axis == Axis.Y;
    }

    /**
     * The two boxes of a run, each {@code {x1,y1,z1,x2,y2,z2}}: a wider base
     * against the face and a narrower strip on top of it.  At an end which
     * another line continues, both boxes reach the edge of the block.
     */
    public static double[][] boxes(Direction facing, boolean turned, boolean start, boolean end) {
        Axis along = run(facing, turned);
        Axis normal = facing.getAxis();
        // The axis that is neither the run nor the face normal. For example, facing DOWN and
        // untouched gives along X, normal Y and across Z.
        Axis across = along != Axis.X && normal != Axis.X ? Axis.X
                : along != Axis.Y && normal != Axis.Y ? Axis.Y
                        : Axis.Z;
        // On a positive facing the boxes sit against the far side of the block, so normal depths
        // are taken from 16.
        boolean high = facing.getAxisDirection() == AxisDirection.POSITIVE;
        double[][] out = new double[2][];
        // Columns in pixels: along from/to, across from/to, normal from/to. The base is 1..15
        // along, 6..10 across and 0..1 deep. The strip is 2..14, 7..9 and 1..2, stacked on the
        // base.
        double[][] spec = {
                {start ? 0 : 1, end ? 16 : 15, 6, 10, 0, 1},
                {start ? 0 : 2, end ? 16 : 14, 7, 9, 1, 2},
        };
        for (int k = 0; k < 2; k++) {
            double[] lo = new double[3];
            double[] hi = new double[3];
            double[] s = spec[k];
            lo[along.ordinal()] = s[0];
            hi[along.ordinal()] = s[1];
            lo[across.ordinal()] = s[2];
            hi[across.ordinal()] = s[3];
            // For facing UP, the base's 0..1 depth becomes 15..16 and the strip's 1..2 becomes
            // 14..15.
            lo[normal.ordinal()] = high ? 16 - s[5] : s[4];
            hi[normal.ordinal()] = high ? 16 - s[4] : s[5];
            out[k] = new double[] {lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]};
        }
        return out;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.computeIfAbsent(state, s -> {
            double[][] b = boxes(s.getValue(FACING), s.getValue(TURNED),
                    s.getValue(START), s.getValue(END));
            return FurnitureDesign.or(
                    Block.box(b[0][0], b[0][1], b[0][2], b[0][3], b[0][4], b[0][5]),
                    Block.box(b[1][0], b[1][1], b[1][2], b[1][3], b[1][4], b[1][5]))
                    .optimize();
        });
    }

    /** Whether the line at {@code at} has the same facing and runs the same way as {@code state}. */
    private boolean joins(LevelReader level, BlockPos at, BlockState state) {
        // Only facing and TURNED are compared, so a neighbour's own START or END never stops a
        // join.
        BlockState s = level.getBlockState(at);
        return s.is(this) && s.getValue(FACING) == state.getValue(FACING)
                && s.getValue(TURNED) == state.getValue(TURNED);
    }

    /** Sets {@code START} and {@code END} from whether a joining line lies at either end of the run. */
    BlockState connect(BlockState state, LevelReader level, BlockPos pos) {
        Axis axis = run(state.getValue(FACING), state.getValue(TURNED));
        return state
                .setValue(START, joins(level, pos.relative(Direction.fromAxisAndDirection(
                        axis, AxisDirection.NEGATIVE)), state))
                .setValue(END, joins(level, pos.relative(Direction.fromAxisAndDirection(
                        axis, AxisDirection.POSITIVE)), state));
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getClickedFace().getOpposite();
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();

        // Run the way that joins up with a neighbour if either way does.
        Boolean turned = null;
        // Untouched is tried first, and the null check keeps the first match. When both ways would
        // join, the untouched run wins.
        for (boolean t : new boolean[] {false, true}) {
            BlockState probe = defaultBlockState().setValue(FACING, facing).setValue(TURNED, t);
            Axis axis = run(facing, t);
            // Looks at both neighbours along the candidate run axis.
            for (Direction dir : Direction.values()) {
                if (dir.getAxis() == axis && joins(level, pos.relative(dir), probe) && turned == null) {
                    turned = t;
                }
            }
        }
        if (turned == null) {
            // Used only when no neighbour joins. On a wall, sneaking gives the turned (vertical)
            // run, and with no player the run stays untouched.
            turned = facing.getAxis() == Axis.Y
                    // On a floor or ceiling the run follows the way the player looks.
                    ? context.getHorizontalDirection().getAxis() == Axis.Z
                    : context.getPlayer() != null && context.getPlayer().isSecondaryUseActive();
        }
        return connect(defaultBlockState().setValue(FACING, facing).setValue(TURNED, turned), level, pos);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // A line stays in place even with no block behind it.
        return true;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
            BlockPos pos, Direction direction, BlockPos neighbourPos, BlockState neighbour,
            RandomSource random) {
        // Both ends are recomputed from the world on any neighbour change, whichever side changed.
        return connect(state, level, pos);
    }

    /** Maps the state through a rotation or mirror, swapping {@code START} and {@code END} when the run's start flips. */
    private static BlockState moved(BlockState state, UnaryOperator<Direction> map) {
        Direction facing = state.getValue(FACING);
        Axis axis = run(facing, state.getValue(TURNED));
        // Tracks where the run's negative end goes. If the map sends it to a positive direction,
        // the old start is now the end.
        Direction startDir = map.apply(Direction.fromAxisAndDirection(axis, AxisDirection.NEGATIVE));
        facing = map.apply(facing);
        // For example, a 180° turn of an untouched floor line maps WEST to EAST, so START and END
        // swap while TURNED stays false.
        boolean swap = startDir.getAxisDirection() == AxisDirection.POSITIVE;
        return state.setValue(FACING, facing)
                .setValue(TURNED, turnedFor(facing, startDir.getAxis()))
                .setValue(START, state.getValue(swap ? END : START))
                .setValue(END, state.getValue(swap ? START : END));
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return moved(state, rotation::rotate);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return moved(state, mirror::mirror);
    }
}
