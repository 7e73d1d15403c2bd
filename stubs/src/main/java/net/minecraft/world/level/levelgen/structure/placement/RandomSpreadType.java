// Stand-in for the host (net.minecraft.world.level.levelgen.structure.placement): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.structure.placement;

/** How a random spread picks the offset in its cell: evenly, or leaning to the middle. */
public enum RandomSpreadType {
    LINEAR,
    TRIANGULAR
}
