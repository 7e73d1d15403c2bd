// Stand-in for the host (net.minecraft.world.level.levelgen.structure.pools): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.structure.pools;

public class StructureTemplatePool {
    public static class Projection {
    }
}
