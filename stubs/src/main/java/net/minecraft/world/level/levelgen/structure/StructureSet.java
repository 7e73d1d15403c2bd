// Stand-in for the host (net.minecraft.world.level.levelgen.structure): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Structures placed together by one placement. */
public record StructureSet(List<Holder<Structure>> structures, StructurePlacement placement) {
}
