// Stand-in for the host (net.minecraft.world.level): the members the mods call; not the real library.
package net.minecraft.world.level;

import net.minecraft.world.flag.FeatureFlagSet;

/** The data packs and feature flags a world is made with; the stand-in has only the default. */
public record WorldDataConfiguration(FeatureFlagSet enabledFeatures) {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration(FeatureFlagSet.of());
}
