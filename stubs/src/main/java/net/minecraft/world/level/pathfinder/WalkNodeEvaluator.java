// Stand-in for the host (net.minecraft.world.level.pathfinder): the members the mods call; not the real library.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;

/** Offers the blocks a walking mob may step to from a node: the four beside it, when there is room and ground. */
public class WalkNodeEvaluator extends NodeEvaluator {
    @Override
    public int getNeighbors(Node[] neighbors, Node node) {
        // Only the four neighbours at the same height are offered; the game's evaluator also steps
        // up, drops down and takes diagonals, with cost penalties.
        int count = 0;
        for (Direction direction : new Direction[] {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
            BlockPos at = new BlockPos(node.x + direction.getStepX(), node.y, node.z + direction.getStepZ());
            if (count < neighbors.length && canStartAt(at)) {
                Node neighbor = new Node(at.getX(), at.getY(), at.getZ());
                neighbor.cameFrom = node;
                neighbors[count++] = neighbor;
            }
        }
        return count;
    }

    /** Whether a mob may stand at a position: room for it and its head, and ground below. */
    protected boolean canStartAt(BlockPos pos) {
        return currentContext.getBlockState(pos).getCollisionShape(currentContext, pos).isEmpty()
                && currentContext.getBlockState(pos.above()).getCollisionShape(currentContext, pos.above()).isEmpty()
                && currentContext.getBlockState(pos.below()).blocksMotion();
    }

    /** What the block at a position is to a walking mob: water, lava, fire, open to walk on, or blocked. */
    public static PathType getPathTypeStatic(Mob mob, BlockPos pos) {
        // Only this block and the one below are read; the game also marks blocks next to fire or
        // harm, and gives doors, fences, rails and leaves their own kinds.
        net.minecraft.world.level.Level level = mob.level();
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        if (state.getFluidState().is(net.minecraft.world.level.material.Fluids.LAVA)) {
            return PathType.LAVA;
        }
        if (!state.getFluidState().isEmpty()) {
            return PathType.WATER;
        }
        if (state.is(net.minecraft.world.level.block.Blocks.FIRE) || state.is(net.minecraft.world.level.block.Blocks.SOUL_FIRE)) {
            return PathType.FIRE;
        }
        if (!state.getCollisionShape(level, pos).isEmpty()) {
            return PathType.BLOCKED;
        }
        return level.getBlockState(pos.below()).blocksMotion() ? PathType.WALKABLE : PathType.OPEN;
    }
}
