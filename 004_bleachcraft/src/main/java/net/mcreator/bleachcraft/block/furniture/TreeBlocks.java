/*
 * Groups the tree's log, branch and crown blocks, which hand all tree logic to TreeCrumble through
 * two shared helpers. A neighbour change goes through neighbour, which asks TreeCrumble whether
 * the change counts as lost footing and, if so, schedules a tick. The tick then runs
 * TreeCrumble.checkFooting. A player's break is reported to TreeCrumble before the block goes, and
 * an explosion goes through exploded, which either handles the whole tree or breaks just this
 * block. Log and Crown repeat the same overrides because Crown extends Block, not Log. Branch
 * inherits all of Log's behaviour and changes only its shape.
 */
package net.mcreator.bleachcraft.block.furniture;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The blocks the tree tool grows from: logs, branches and the crown. All three join
 * {@link TreeCrumble}: a tree that loses its footing topples, an explosion blows it apart, and the
 * blocks a player breaks by hand never count as lost footing.
 */
public final class TreeBlocks {
    /**
     * Only the nested block classes are used; the holder itself is never built.
     */
    private TreeBlocks() {
    }

    /** Schedules a footing check when a neighbour was lost other than by the player's own hand. */
    private static void neighbour(Block block, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            BlockPos neighbourPos, BlockState neighbour) {
        // The block never changes in response here; a check runs one tick later in tick, once the
        // neighbour's change has settled.
        if (TreeCrumble.lostNeighbour(level, neighbourPos, neighbour))
            ticks.scheduleTick(pos, block, 1);
    }

    /** The blast blows the tree apart; a tree too large to handle breaks here only, as usual. */
    private static boolean exploded(ServerLevel level, BlockPos pos, BlockState state, Explosion explosion) {
        // True means TreeCrumble dealt with the tree, so the caller skips the default explosion
        // handling.
        if (TreeCrumble.explode(level, pos, explosion.center()))
            return true;
        // Runs only when explode returned false, so that this block breaks and the caller's
        // default handling still follows.
        TreeCrumble.shatter(level, pos, state);
        return false;
    }

    /** A trunk log, along any axis. */
    public static class Log extends RotatedPillarBlock {
        /**
         * Branch declares its own CODEC, because each codec must construct its own class.
         */
        public static final MapCodec<Log> CODEC = simpleCodec(Log::new);

        public Log(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends RotatedPillarBlock> codec() {
            return CODEC;
        }

        @Override
        protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                Direction direction, BlockPos neighbourPos, BlockState neighbourState, RandomSource random) {
            // The state is always returned unchanged; a log only schedules a check and never
            // alters itself in response to a neighbour.
            neighbour(this, level, ticks, pos, neighbourPos, neighbourState);
            return state;
        }

        @Override
        protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            // Runs the scheduled footing check that neighbour asked for.
            TreeCrumble.checkFooting(level, pos);
        }

        @Override
        public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
            // Called before super, so TreeCrumble learns of the break before the block is removed
            // and its neighbours get their updates.
            TreeCrumble.playerBreaking(level, pos);
            return super.playerWillDestroy(level, pos, state, player);
        }

        @Override
        protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos, Explosion explosion,
                BiConsumer<ItemStack, BlockPos> drops) {
            // Default drops and removal happen only when TreeCrumble did not take the whole tree.
            if (!exploded(level, pos, state, explosion))
                super.onExplosionHit(state, level, pos, explosion, drops);
        }
    }

    /** A branch: a log thinned to a 6-pixel limb along its axis. */
    public static final class Branch extends Log {
        public static final MapCodec<Branch> CODEC = simpleCodec(Branch::new);

        /**
         * Filled once in the static block below; getShape only reads from it.
         */
        private static final Map<Direction.Axis, VoxelShape> SHAPES = new EnumMap<>(Direction.Axis.class);

        static {
            // Box coordinates are in pixels of a 16-pixel block: full length along the axis and
            // the span 5 to 11 on the other two, which gives a centred 6-by-6 square section.
            SHAPES.put(Direction.Axis.X, box(0, 5, 5, 16, 11, 11));
            SHAPES.put(Direction.Axis.Y, box(5, 0, 5, 11, 16, 11));
            SHAPES.put(Direction.Axis.Z, box(5, 5, 0, 11, 11, 16));
        }

        public Branch(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends RotatedPillarBlock> codec() {
            return CODEC;
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // Picks the limb running along the block's axis; everything else is inherited from
            // Log.
            return SHAPES.get(state.getValue(AXIS));
        }
    }

    /** The crown: leaves, needles or blossom. */
    public static final class Crown extends Block {
        public static final MapCodec<Crown> CODEC = simpleCodec(Crown::new);

        public Crown(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends Block> codec() {
            return CODEC;
        }

        @Override
        protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                Direction direction, BlockPos neighbourPos, BlockState neighbourState, RandomSource random) {
            // Works the same way as Log.updateShape: schedule a footing check and leave the state
            // as it is.
            neighbour(this, level, ticks, pos, neighbourPos, neighbourState);
            return state;
        }

        @Override
        protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            // Runs the footing check scheduled by neighbour.
            TreeCrumble.checkFooting(level, pos);
        }

        @Override
        public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
            TreeCrumble.playerBreaking(level, pos);
            // Tells TreeCrumble about the player's break before super runs, just as Log does.
            return super.playerWillDestroy(level, pos, state, player);
        }

        @Override
        protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos, Explosion explosion,
                BiConsumer<ItemStack, BlockPos> drops) {
            // Falls back to the default explosion handling only when exploded returned false.
            if (!exploded(level, pos, state, explosion))
                super.onExplosionHit(state, level, pos, explosion, drops);
        }
    }
}
