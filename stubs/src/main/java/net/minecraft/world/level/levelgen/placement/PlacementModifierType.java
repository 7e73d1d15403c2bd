// Stand-in for the host (net.minecraft.world.level.levelgen.placement): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.MapCodec;

/** A kind of placement modifier: its codec. */
@FunctionalInterface
public interface PlacementModifierType<P extends PlacementFilter> {
    MapCodec<P> codec();
}
