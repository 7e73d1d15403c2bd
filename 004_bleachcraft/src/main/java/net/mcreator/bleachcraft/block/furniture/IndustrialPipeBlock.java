/*
 * Works out which of the six sides of a pipe block show an arm, and whether the arms form a bent
 * or branching joint. Placement and every neighbour update rebuild the arm set with arms, which
 * looks at the six adjacent blocks, and withArms turns that set into a state. getShape reads the
 * arm flags as a six-bit mask and picks a collision shape from a table built once when the class
 * loads. rotate and mirror remap the arms and recompute JOINT the same way.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.MapCodec;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A pipe that joins every neighbouring pipe. With no neighbour it runs along
 * a single axis, with one neighbour it runs straight through; JOINT is set
 * whenever the arms do not form one straight run.
 */
public final class IndustrialPipeBlock extends Block {
    /**
     * Masks use Direction.values() order as bit indices: DOWN 0, UP 1, NORTH 2, SOUTH 3, WEST 4,
     * EAST 5.
     */
    public static final Map<Direction, BooleanProperty> ARMS = PipeBlock.PROPERTY_BY_DIRECTION;
    public static final BooleanProperty JOINT = BooleanProperty.create("joint");

    public static final MapCodec<IndustrialPipeBlock> CODEC = simpleCodec(IndustrialPipeBlock::new);

    /**
     * One shape for each of the 2^6 arm combinations, so getShape never builds geometry at run
     * time.
     */
    private static final VoxelShape[] SHAPES = new VoxelShape[64];

    static {
        for (int mask = 0; mask < 64; mask++) {
            // Every shape starts from a 6-pixel central cube. Each set bit adds an arm from the
            // centre to 14.5 and a wider collar from 14.5 to the block face; both are drawn
            // pointing up and turned to their side.
            VoxelShape shape = box(5.0, 5.0, 5.0, 11.0, 11.0, 11.0);
            for (Direction d : Direction.values()) {
                if ((mask & (1 << d.ordinal())) != 0) {
                    shape = Shapes.or(shape,
                            turn(box(5.0, 8.0, 5.0, 11.0, 14.5, 11.0), d),
                            turn(box(3.75, 14.5, 3.75, 12.25, 16.0, 12.25), d));
                }
            }
            // optimize merges the overlapping boxes into a simpler shape for collision and ray
            // tests.
            SHAPES[mask] = shape.optimize();
        }
    }

    public IndustrialPipeBlock(Properties properties) {
        super(properties);
        // The default is a straight east-west run with JOINT false, the same state arms gives a
        // lone pipe whose axis is X.
        BlockState state = stateDefinition.any().setValue(JOINT, false);
        for (Direction d : Direction.values()) {
            state = state.setValue(ARMS.get(d), d.getAxis() == Direction.Axis.X);
        }
        registerDefaultState(state);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        ARMS.values().forEach(builder::add);
        builder.add(JOINT);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Example: arms WEST and EAST set bits 4 and 5, so mask = 16 + 32 = 48.
        int mask = 0;
        for (Direction d : Direction.values()) {
            if (state.getValue(ARMS.get(d))) {
                mask |= 1 << d.ordinal();
            }
        }
        return SHAPES[mask];
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked face's axis only matters when no neighbouring pipe exists. It then becomes
        // the axis of the lone straight run.
        return arms(context.getLevel(), context.getClickedPos(), context.getClickedFace().getAxis());
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighbourPos, BlockState neighbour,
                                     RandomSource random) {
        // a pipe with no neighbour keeps the axis of its first current arm
        Direction.Axis axis = Direction.Axis.X;
        // The scan runs in DOWN, UP, NORTH, SOUTH, WEST, EAST order. A north-south pipe therefore
        // keeps axis Z, and X is used only if no arm is set.
        for (Direction d : Direction.values()) {
            if (state.getValue(ARMS.get(d))) {
                axis = d.getAxis();
                break;
            }
        }
        // Every change rescans all six neighbours, whichever one actually changed.
        return arms(level, pos, axis);
    }

    private BlockState arms(BlockGetter level, BlockPos pos, Direction.Axis lone) {
        // Any adjacent IndustrialPipeBlock counts as joined, whatever its own arms are.
        Set<Direction> joined = EnumSet.noneOf(Direction.class);
        for (Direction d : Direction.values()) {
            if (level.getBlockState(pos.relative(d)).getBlock() instanceof IndustrialPipeBlock) {
                joined.add(d);
            }
        }
        Set<Direction> drawn = EnumSet.copyOf(joined);
        // The result always has at least two arms. With no neighbour, both ends of the lone axis
        // are added. With one pipe below, UP is added opposite DOWN, so the pipe runs straight
        // through.
        if (joined.isEmpty()) {
            drawn.add(Direction.get(Direction.AxisDirection.POSITIVE, lone));
            drawn.add(Direction.get(Direction.AxisDirection.NEGATIVE, lone));
        } else if (joined.size() == 1) {
            drawn.add(joined.iterator().next().getOpposite());
        }
        return withArms(drawn);
    }

    private BlockState withArms(Set<Direction> arms) {
        BlockState state = defaultBlockState();
        for (Direction d : Direction.values()) {
            state = state.setValue(ARMS.get(d), arms.contains(d));
        }
        // With exactly two arms, they form a straight run only if the first one's opposite is the
        // other one. For {UP, EAST}, DOWN is missing, so JOINT is true. Three or more arms also
        // give JOINT true.
        boolean straight = arms.size() == 2
                && arms.contains(arms.iterator().next().getOpposite());
        return state.setValue(JOINT, !straight);
    }

    /** Rotates a shape drawn as an {@code up} arm/collar into direction {@code to}. */
    private static VoxelShape turn(VoxelShape up, Direction to) {
        // The bounds are in block units, so they are scaled to pixels. Only the X extent is read
        // for the cross-section and it is reused for Z, so the input must be a square centred the
        // same way on X and Z.
        AABB b = up.bounds();
        double lo = b.minY * 16.0;
        double hi = b.maxY * 16.0;
        double r0 = b.minX * 16.0;
        double r1 = b.maxX * 16.0;
        return switch (to) {
            case UP -> up;
            case DOWN -> box(r0, 16.0 - hi, r0, r1, 16.0 - lo, r1);
            // Example: the arm box with lo 8, hi 14.5, r0 5 and r1 11 becomes box(5, 5, 1.5, 11,
            // 11, 8), because north is negative Z.
            case NORTH -> box(r0, r0, 16.0 - hi, r1, r1, 16.0 - lo);
            case SOUTH -> box(r0, r0, lo, r1, r1, hi);
            case WEST -> box(16.0 - hi, r0, r0, 16.0 - lo, r1, r1);
            case EAST -> box(lo, r0, r0, hi, r1, r1);
        };
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Each set arm is moved to its rotated direction, then withArms recomputes JOINT from the
        // new set.
        Set<Direction> arms = EnumSet.noneOf(Direction.class);
        for (Direction d : Direction.values()) {
            if (state.getValue(ARMS.get(d))) {
                arms.add(rotation.rotate(d));
            }
        }
        return withArms(arms);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        Set<Direction> arms = EnumSet.noneOf(Direction.class);
        for (Direction d : Direction.values()) {
            if (state.getValue(ARMS.get(d))) {
                arms.add(mirror.mirror(d));
            }
        }
        return withArms(arms);
    }
}
