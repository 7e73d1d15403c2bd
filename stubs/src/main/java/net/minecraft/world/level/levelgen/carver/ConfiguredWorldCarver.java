// Stand-in for the host (net.minecraft.world.level.levelgen.carver): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.carver;

/** A carver with its settings. */
public record ConfiguredWorldCarver<C extends CarverConfiguration>(WorldCarver<C> worldCarver, C config) {
}
