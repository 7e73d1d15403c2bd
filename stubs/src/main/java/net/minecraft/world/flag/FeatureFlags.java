// Stand-in for the host (net.minecraft.world.flag): the members the mods call; not the real library.
package net.minecraft.world.flag;

/** The game's feature flags that the code names. */
public final class FeatureFlags {
    public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.of("vanilla");
    public static final FeatureFlagSet MINECART_IMPROVEMENTS = FeatureFlagSet.of("minecart_improvements");

    private FeatureFlags() {}
}
