package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jspecify.annotations.Nullable;

/**
 * Stair that tracks how it joins neighbouring stairs of the same block, facing
 * and half: each side is open where no such stair continues it, and the runner
 * flag depends on how far the flight continues on one side.
 */
public final class DetailStairBlock extends BleachStairBlock {

    /** Design ids that use this stair block. */
    public static final Set<String> DESIGNS = Set.of("stair_seireitei_timber", "stair_grand");

    /**
     * True when no stair of this same block, facing and half continues on the left, taken as
     * counter-clockwise from FACING. A lone stair has both sides open.
     */
    public static final BooleanProperty OPEN_LEFT = BooleanProperty.create("open_left");
    public static final BooleanProperty OPEN_RIGHT = BooleanProperty.create("open_right");
    /** Set unless the stair continues on exactly one side and the flight goes on two blocks out there. */
    public static final BooleanProperty RUNNER = BooleanProperty.create("runner");

    public static final MapCodec<DetailStairBlock> DETAIL_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design().id()),
            propertiesCodec()).apply(i, (id, p) -> new DetailStairBlock(FurnitureDesign.get(id), p)));

    public DetailStairBlock(FurnitureDesign design, BlockBehaviour.Properties properties) {
        super(design, properties);
        // These defaults describe a lone stair. Placement and every shape update overwrite all
        // three flags through sides().
        registerDefaultState(defaultBlockState().setValue(OPEN_LEFT, true).setValue(OPEN_RIGHT, true)
                .setValue(RUNNER, true));
    }

    @Override
    public MapCodec<? extends StairBlock> codec() {
        return DETAIL_CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(OPEN_LEFT, OPEN_RIGHT, RUNNER);
    }

    /** True when {@code at} holds one of this stair at the same facing (and half). */
    private boolean continues(LevelReader level, BlockPos at, BlockState state) {
        BlockState other = level.getBlockState(at);
        // Only this exact block counts as a continuation, so a detail stair of another design
        // beside it leaves the side open.
        return other.is(this) && other.getValue(FACING) == state.getValue(FACING)
                && other.getValue(HALF) == state.getValue(HALF);
    }

    /**
     * Derives the side and runner flags from the neighbouring stairs: a side is
     * open when the stair does not continue there. When exactly one side
     * continues, the runner is kept only if the flight does not go on two blocks
     * out on that side.
     */
    BlockState sides(BlockState state, LevelReader level, BlockPos pos) {
        Direction left = state.getValue(FACING).getCounterClockWise();
        boolean l = continues(level, pos.relative(left), state);
        boolean r = continues(level, pos.relative(left.getOpposite()), state);
        boolean runner;
        if (l == r) {
            // continued on both sides or on neither: keep the runner
            runner = true;
        } else {
            Direction dir = l ? left : left.getOpposite();
            // With only one side continued, look two blocks out that way. In a row A-B-C, the end
            // stair A sees B and then C, so its runner goes off; in a pair A-B, A sees nothing two
            // out and keeps it.
            runner = !continues(level, pos.relative(dir, 2), state);
        }
        return state.setValue(OPEN_LEFT, !l).setValue(OPEN_RIGHT, !r).setValue(RUNNER, runner);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        // The parent may refuse placement with null, and that refusal passes through unchanged.
        return state == null ? null : sides(state, context.getLevel(), context.getClickedPos());
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
            BlockPos pos, Direction direction, BlockPos neighbourPos, BlockState neighbour, RandomSource random) {
        // recompute the side flags on top of the regular stair update
        return sides(super.updateShape(state, level, ticks, pos, direction, neighbourPos, neighbour, random),
                level, pos);
    }

    /**
     * Recomputes the flags of detail stairs up to two blocks away in each
     * horizontal direction, since their runner depends on stairs two blocks out.
     */
    private void refreshAround(Level level, BlockPos pos) {
        // Runner flags depend on stairs two blocks out, which updateShape never reaches, so stairs
        // at distances 1 and 2 are refreshed here.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            for (int k = 1; k <= 2; k++) {
                BlockPos at = pos.relative(d, k);
                BlockState s = level.getBlockState(at);
                if (s.getBlock() instanceof DetailStairBlock b) {
                    BlockState next = b.sides(s, level, at);
                    // Equal states are the same shared instance, so an unchanged state causes no
                    // write.
                    if (next != s) {
                        // Only clients are notified, with no neighbour updates, so a refresh does
                        // not start further shape updates.
                        level.setBlock(at, next, Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        super.onPlace(state, level, pos, old, moved);
        // A change that keeps this block, such as a flag write from refreshAround, skips the
        // refresh so it cannot recurse.
        if (!old.is(this)) {
            refreshAround(level, pos);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        super.affectNeighborsAfterRemoval(state, level, pos, moved);
        // Removing a stair can end a flight, so stairs up to two blocks away recompute too.
        refreshAround(level, pos);
    }
}
