// Stand-in for the host (net.minecraft.world.level.levelgen.placement): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.placement;

/** A configured feature with the placement steps that choose where it goes (held by biomes; the stand-in places none). */
public class PlacedFeature {
}
