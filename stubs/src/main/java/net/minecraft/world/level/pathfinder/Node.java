// Stand-in for the host (net.minecraft.world.level.pathfinder): the members the mods call; not the real library.
package net.minecraft.world.level.pathfinder;

/** A block a path goes through, the node it was reached from, and the extra cost of stepping on it. */
public class Node {
    public final int x;
    public final int y;
    public final int z;
    public Node cameFrom;
    public float costMalus;

    public Node(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
