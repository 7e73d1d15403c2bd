// Stand-in for the host (net.minecraft.world.flag): the members the mods call; not the real library.
package net.minecraft.world.flag;

import java.util.Set;

/** The features a thing needs (the stand-in has no features off). */
public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet(Set.of());

    private final Set<String> flags;

    private FeatureFlagSet(Set<String> flags) {
        this.flags = flags;
    }

    public static FeatureFlagSet of() { return EMPTY; }

    static FeatureFlagSet of(String... flags) { return new FeatureFlagSet(Set.of(flags)); }

    public boolean contains(FeatureFlagSet other) { return flags.containsAll(other.flags); }
}
