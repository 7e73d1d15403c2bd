// Stand-in for the host (net.minecraft.world.level.levelgen.structure.pools): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.structure.pools;

/** A pool of structure elements; its projection says how they meet the terrain. */
public class StructureTemplatePool {
    /** Whether an element keeps its shape (rigid) or follows the ground. */
    public enum Projection {
        TERRAIN_MATCHING,
        RIGID
    }
}
