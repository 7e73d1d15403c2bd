// Stand-in for the host (net.minecraft.world.level.levelgen.feature): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.feature;

public class FeaturePlaceContext<A> {
}
