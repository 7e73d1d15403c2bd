// Stand-in for the host (net.minecraft.world.level.levelgen.placement): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.placement;

public class PlacementModifierType<A> {
}
