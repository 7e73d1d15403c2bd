// Stand-in for the host (net.minecraft.world.level.levelgen.structure.placement): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.structure.placement;

public class RandomSpreadStructurePlacement {
}
