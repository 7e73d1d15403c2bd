package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One part of a chair (or armchair) that can turn in 22.5-degree steps instead of only the
 * four block facings.
 *
 * <p>On placement it turns toward a nearby round end, or faces a straight edge beside it;
 * all parts of the chair share the root part's turn.
 */
public final class TurnChairBlock extends MultiFurnitureBlock {
    /** The designs that use this block. */
    public static final Set<String> DESIGNS = Set.of("las_noches_v3_council_chair", "las_noches_v3_council_armchair");

    /** Extra turn on top of FACING, in 22.5-degree steps. */
    public static final IntegerProperty TURN = IntegerProperty.create("turn", 0, 3);
    /**
     * Part is saved with the design id, so each part block comes back as the same part.
     */
    public static final MapCodec<TurnChairBlock> TURN_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Codec.STRING.fieldOf("design").forGetter(b -> b.design().id()), Codec.INT.fieldOf("part").forGetter(MultiFurnitureBlock::part), propertiesCodec()).apply(i, (id, part, p) -> new TurnChairBlock(FurnitureDesign.get(id), part, p)));

    /** Facings in order of increasing yaw; a step is facing index * 4 + turn. */
    private static final Direction[] ORDER = {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};

    /** Distance (in pixels) under which a round end wins even beside a straight edge. */
    static final double STRAIGHT_EDGE = 8.0;

    public TurnChairBlock(FurnitureDesign design, int part, BlockBehaviour.Properties properties) {
        super(design, part, properties);
        registerDefaultState(defaultBlockState().setValue(TURN, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return TURN_CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(TURN);
    }

    /** The visual facing of a part: the facing's yaw plus 22.5 degrees per turn. */
    public static float yaw(BlockState state) {
        float base = state.getValue(FACING).toYRot();
        // Blocks of other kinds get just the facing's yaw. Example: WEST (90) with turn 2 gives
        // 135.
        return state.getBlock() instanceof TurnChairBlock ? base + 22.5F * state.getValue(TURN) : base;
    }

    /** Where on the 16-step facing circle a state sits (0 = SOUTH, no turn). */
    private static int step(BlockState s) {
        int f = 0;
        for (int i = 0; i < 4; i++) {
            if (ORDER[i] == s.getValue(FACING)) f = i;
        }
        // Example: NORTH (index 2) with turn 1 gives step 9. TURN stops at 3 because 4 would equal
        // the next facing.
        return f * 4 + s.getValue(TURN);
    }

    private static BlockState withStep(BlockState s, int step) {
        // Wraps either way: -1 becomes 15 (EAST, turn 3) and 16 becomes 0.
        step = Math.floorMod(step, 16);
        return s.setValue(FACING, ORDER[step / 4]).setValue(TURN, step % 4);
    }

    /**
     * Picks the facing from the surroundings: the nearest round end within reach turns the
     * chair toward it in 22.5-degree steps; otherwise a straight edge beside the cell sets the
     * facing, preferring the default facing. A facing change is only taken if the other parts
     * fit.
     */
    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        if (state == null) return null;
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Direction straight = null;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            // The first straight side found is kept, unless the default facing is also straight;
            // then that side wins.
            if (RoundEnds.straight(level, pos.relative(side)) && (straight == null || side == state.getValue(FACING)))
                straight = side;
        }
        double[] best = null;
        // Scans a 7 by 7 area at this height. The smallest best[2] wins, and ties keep the first
        // found.
        for (int dx = -3; dx <= 3; dx++)
            for (int dz = -3; dz <= 3; dz++) {
                // The cell centre in pixels: block 2 maps to 40.
                double[] aim = RoundEnds.aim(level, pos.offset(dx, 0, dz), pos.getX() * 16 + 8, pos.getZ() * 16 + 8);
                if (aim != null && (best == null || aim[2] < best[2])) best = aim;
            }
        // A round end wins if it is close enough, and beside a straight edge only if very close.
        boolean round = best != null && best[2] <= 40 && (straight == null || best[2] < STRAIGHT_EDGE);
        BlockState turned;
        if (round) {
            // Yaw from the offset, with 0 = south. An offset of (-10, 0) gives 90 degrees, step 4,
            // WEST. Negative angles wrap through withStep.
            turned = withStep(state, (int) Math.round(Math.toDegrees(Math.atan2(-best[0], best[1])) / 22.5));
        } else if (straight != null) {
            turned = state.setValue(FACING, straight).setValue(TURN, 0);
        } else {
            // No round end in reach and no straight edge, so the state from the superclass stands.
            return state;
        }
        // A turn that changes the facing must leave room for the other parts.
        return turned.getValue(FACING) == state.getValue(FACING) || fits(context, turned) ? turned : state;
    }

    /** The round-end cell to place into for this click, or null for normal placement. */
    public FurnitureBlockItem.@Nullable Shifted tuck(BlockPlaceContext c) {
        Level level = c.getLevel();
        BlockPos pos = c.getClickedPos();
        // Either the clicked block is a round end, or it is the top face of one.
        BlockPos at = RoundEnds.is(level, pos) ? pos : c.getClickedFace() == Direction.UP && RoundEnds.is(level, pos.below()) ? pos.below() : null;
        if (at == null) return null;
        Vec3 hit = c.getClickLocation();
        BlockPos cell = RoundEnds.tuck(level, at, hit.x * 16, hit.z * 16, p -> {
            // Every cell of the chair's height above the candidate must be in build height and
            // replaceable.
            for (int y = 0; y < assembly().height(); y++) {
                if (level.isOutsideBuildHeight(p.above(y)) || !level.getBlockState(p.above(y)).canBeReplaced(c)) return false;
            }
            return true;
        });
        return cell == null ? null : new FurnitureBlockItem.Shifted(c, cell);
    }

    private boolean fits(BlockPlaceContext context, BlockState state) {
        Direction facing = state.getValue(FACING);
        // Starts at 1, so only the other parts' cells are tested here.
        for (int i = 1; i < assembly().count(); i++) {
            BlockPos at = context.getClickedPos().offset(FurnitureAssemblies.rotate(assembly().offset(i), facing));
            if (context.getLevel().isOutsideBuildHeight(at) || !context.getLevel().getBlockState(at).canBeReplaced(context))
                return false;
        }
        return true;
    }

    @Override
    public BlockState partState(int index, BlockState root) {
        BlockState s = super.partState(index, root);
        // Every part wears the root's turn.
        return s.hasProperty(TURN) && root.hasProperty(TURN) ? s.setValue(TURN, root.getValue(TURN)) : s;
    }

    /** Mirrors reflect the step on the 16-step circle. */
    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return switch(mirror) {
            // FRONT_BACK swaps east/west: WEST (4) becomes 12 (EAST), and step 1 becomes 15.
            case FRONT_BACK -> withStep(state, -step(state));
            // LEFT_RIGHT swaps north/south: SOUTH (0) becomes 8 (NORTH), and WEST (4) stays 4.
            case LEFT_RIGHT -> withStep(state, 8 - step(state));
            default -> state;
        };
    }
}
