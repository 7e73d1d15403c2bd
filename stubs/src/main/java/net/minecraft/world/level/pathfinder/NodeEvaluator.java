// Stand-in for the host (net.minecraft.world.level.pathfinder): the members the mods call; not the real library.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

/** Offers a path search the nodes a mob may reach from each node. */
public abstract class NodeEvaluator {
    protected PathNavigationRegion currentContext;
    protected Mob mob;

    public void prepare(PathNavigationRegion level, Mob mob) {
        this.currentContext = level;
        this.mob = mob;
    }

    public void done() {
        this.currentContext = null;
        this.mob = null;
    }

    /** The node the mob stands on. */
    public Node getStart() {
        return getStartNode(mob.blockPosition());
    }

    /** The node at a position. */
    protected Node getStartNode(BlockPos pos) {
        // This gives a new node on each call, while the game's evaluators take nodes from a
        // per-search cache, so one position there always gives the same node.
        return new Node(pos.getX(), pos.getY(), pos.getZ());
    }

    /** Fills the array with the nodes reachable from the node and returns how many there are. */
    public abstract int getNeighbors(Node[] neighbors, Node node);
}
