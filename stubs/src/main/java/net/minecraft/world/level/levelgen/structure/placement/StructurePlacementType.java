// Stand-in for the host (net.minecraft.world.level.levelgen.structure.placement): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.MapCodec;

/** A kind of structure placement: its codec. */
@FunctionalInterface
public interface StructurePlacementType<SP extends StructurePlacement> {
    MapCodec<SP> codec();
}
