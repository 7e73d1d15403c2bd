/*
 * Adds a RUNNER flag to a facing landing, worked out from same-block landings that face along the
 * same axis. runner checks the two sides across the facing direction, and looks two blocks further
 * when only one side continues. It runs at placement and on every shape update. Because the check
 * reaches two blocks away, placing or removing a landing also pushes runner to landings up to two
 * blocks off in each horizontal direction, which face updates alone would miss.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jspecify.annotations.Nullable;

/**
 * A landing whose RUNNER flag follows the landings beside it that face along
 * the same axis: it is cleared only when exactly one side continues and the
 * landing two blocks along that side continues as well.
 */
public final class LandingBlock extends FacingFurnitureBlock {
    public static final String ID = "stair_grand_landing";

    /**
     * This is the same property object as DetailStairBlock.RUNNER.
     */
    public static final BooleanProperty RUNNER = DetailStairBlock.RUNNER;

    /**
     * Only the design's id string and the block properties are encoded; the design is looked up
     * again by id when decoding.
     */
    public static final MapCodec<LandingBlock> LANDING_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("design").forGetter(b -> b.design().id()),
            propertiesCodec()
    ).apply(i, (id, p) -> new LandingBlock(FurnitureDesign.get(id), p)));

    public LandingBlock(FurnitureDesign design, Properties properties) {
        super(design, properties);
        // RUNNER starts true, which is what runner gives a landing with no continuing neighbour on
        // either side.
        registerDefaultState(defaultBlockState().setValue(RUNNER, true));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return LANDING_CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(RUNNER);
    }

    /** Another landing facing along the same axis continues this one. */
    private boolean continues(LevelReader level, BlockPos at, BlockState state) {
        BlockState other = level.getBlockState(at);
        // Only the axis is compared, so a landing facing north continues one facing south, but not
        // one facing east.
        return other.is(this)
                && other.getValue(FACING).getAxis() == state.getValue(FACING).getAxis();
    }

    BlockState runner(BlockState state, LevelReader level, BlockPos pos) {
        // The sides checked lie across the facing direction. For a landing facing north, they are
        // east and west.
        Direction side = state.getValue(FACING).getClockWise();
        boolean l = continues(level, pos.relative(side), state);
        boolean r = continues(level, pos.relative(side.getOpposite()), state);
        boolean runner;
        // RUNNER stays true when both sides continue (the middle of a row) and when neither does
        // (a lone landing).
        if (l == r) {
            runner = true;
        } else {
            // only one side continues: look two blocks along that side
            Direction arriving = l ? side : side.getOpposite();
            // Example: in a row A, B, C, end A sees only B, and C two blocks along continues, so
            // A's RUNNER is false. In a row of just two, nothing continues two blocks along, so
            // both keep RUNNER true.
            runner = !continues(level, pos.relative(arriving, 2), state);
        }
        return state.setValue(RUNNER, runner);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        // A null from the parent means placement is refused, and it is passed on unchanged.
        return state == null ? null
                : runner(state, context.getLevel(), context.getClickedPos());
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction direction, BlockPos neighbourPos,
                                     BlockState neighbourState, RandomSource random) {
        BlockState s = super.updateShape(state, level, ticks, pos, direction, neighbourPos, neighbourState, random);
        // The parent may return a different block's state. runner is applied only while the result
        // is still this block, since it reads FACING and sets RUNNER.
        return s.is(this) ? runner(s, level, pos) : s;
    }

    /** Landings up to two blocks away in each horizontal direction depend on this one. */
    private void refreshAround(Level level, BlockPos pos) {
        // Any LandingBlock is refreshed, and its own runner decides whether this position counts.
        // The distance of two matches how far runner looks.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            for (int k = 1; k <= 2; k++) {
                BlockPos at = pos.relative(d, k);
                BlockState s = level.getBlockState(at);
                if (s.getBlock() instanceof LandingBlock b) {
                    BlockState next = b.runner(s, level, at);
                    if (next != s) {
                        // States are shared instances, so identity shows a change. UPDATE_CLIENTS
                        // avoids notifying neighbours and chaining more updates.
                        level.setBlock(at, next, Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        super.onPlace(state, level, pos, oldState, moving);
        // Skipped when only this block's own state changed, so its own runner rewrites do not
        // refresh the surroundings again.
        if (!oldState.is(this)) {
            refreshAround(level, pos);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moving) {
        super.affectNeighborsAfterRemoval(state, level, pos, moving);
        // Landings one or two blocks away may have counted this one as continuing, so they are
        // recomputed once it is gone.
        refreshAround(level, pos);
    }
}
