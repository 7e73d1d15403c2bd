// Stand-in for the host (net.minecraft.world.level): the members the mods call; not the real library.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.world.flag.FeatureFlagSet;

/** The data packs and feature flags a world is made with; by default only the game's own pack. */
public record WorldDataConfiguration(DataPackConfig dataPacks, FeatureFlagSet enabledFeatures) {
    /**
     * No features are enabled here, whereas the game's default enables its vanilla flag.
     */
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration(new DataPackConfig(List.of("vanilla"), List.of()),
            FeatureFlagSet.of());
}
