// Stand-in for the host (net.minecraft.world.level.biome): the members the mods call; not the real library.
package net.minecraft.world.level.biome;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** What generation does in a biome: its carvers, and its features per step. */
public class BiomeGenerationSettings {
    private final List<Holder<ConfiguredWorldCarver<?>>> carvers;
    private final List<HolderSet<PlacedFeature>> features;

    public BiomeGenerationSettings(List<Holder<ConfiguredWorldCarver<?>>> carvers, List<HolderSet<PlacedFeature>> features) {
        this.carvers = List.copyOf(carvers);
        this.features = List.copyOf(features);
    }

    public Iterable<Holder<ConfiguredWorldCarver<?>>> getCarvers() {
        return carvers;
    }

    public List<HolderSet<PlacedFeature>> features() {
        return features;
    }
}
