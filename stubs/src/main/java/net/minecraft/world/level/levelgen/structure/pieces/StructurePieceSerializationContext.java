// Stand-in for the host (net.minecraft.world.level.levelgen.structure.pieces): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.core.RegistryAccess;

/** What reading and writing pieces may use: the registries. */
public record StructurePieceSerializationContext(RegistryAccess registryAccess) {
}
