// Stand-in for the host (net.minecraft.world.level.levelgen.structure.structures): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.structure.structures;

public class JigsawStructure {
}
