// Stand-in for the host (net.minecraft.world.level.pathfinder): the members the mods call; not the real library.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** A route of nodes to a target, and how far along it the walker is. */
public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes;
        this.target = target;
        this.reached = reached;
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public boolean canReach() {
        return reached;
    }

    public boolean isDone() {
        return nextNodeIndex >= nodes.size();
    }

    public int getNextNodeIndex() {
        return nextNodeIndex;
    }

    public void setNextNodeIndex(int index) {
        this.nextNodeIndex = index;
    }

    public void advance() {
        nextNodeIndex++;
    }

    public Node getNextNode() {
        return nodes.get(nextNodeIndex);
    }

    public Node getEndNode() {
        return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
    }

    public BlockPos getTarget() {
        return target;
    }

    /** Where an entity stands at a node: the middle of the node's block by the entity's width. */
    public Vec3 getEntityPosAtNode(Entity entity, int index) {
        Node node = nodes.get(index);
        double inset = (int) (entity.getBbWidth() + 1.0F) * 0.5;
        return new Vec3(node.x + inset, node.y, node.z + inset);
    }

    public Vec3 getNextEntityPos(Entity entity) {
        return getEntityPosAtNode(entity, nextNodeIndex);
    }
}
