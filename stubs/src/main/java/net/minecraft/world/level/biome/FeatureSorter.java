// Stand-in for the host (net.minecraft.world.level.biome): the members the mods call; not the real library.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** Orders the features of a set of biomes per generation step. */
public final class FeatureSorter {
    private FeatureSorter() {
    }

    /** Per step, the features of every source in the order they first appear (the flag is kept for the callers). */
    public static <T> List<StepFeatureData> buildFeaturesPerStep(List<T> sources, Function<T, List<HolderSet<PlacedFeature>>> features,
            boolean canDropFeatures) {
        List<Set<PlacedFeature>> steps = new ArrayList<>();
        for (T source : sources) {
            List<HolderSet<PlacedFeature>> perStep = features.apply(source);
            for (int step = 0; step < perStep.size(); step++) {
                while (steps.size() <= step) {
                    steps.add(new LinkedHashSet<>());
                }
                for (Holder<PlacedFeature> feature : perStep.get(step)) {
                    // Order here is first seen across sources. The game instead sorts features so
                    // that every biome's own order holds, and fails on conflicting orders.
                    steps.get(step).add(feature.value());
                }
            }
        }
        List<StepFeatureData> result = new ArrayList<>();
        for (Set<PlacedFeature> step : steps) {
            result.add(new StepFeatureData(List.copyOf(step)));
        }
        return result;
    }

    /** The features of one step, in order. */
    public record StepFeatureData(List<PlacedFeature> features) {
    }
}
