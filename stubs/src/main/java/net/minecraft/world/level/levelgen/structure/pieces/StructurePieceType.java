// Stand-in for the host (net.minecraft.world.level.levelgen.structure.pieces): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.structure.pieces;

public class StructurePieceType {
}
