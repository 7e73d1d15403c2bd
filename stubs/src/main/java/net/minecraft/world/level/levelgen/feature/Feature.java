// Stand-in for the host (net.minecraft.world.level.levelgen.feature): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/** Something generation places in the world (a tree, a rock), with the codec of its settings. */
public abstract class Feature<FC extends FeatureConfiguration> {
    private final Codec<FC> configurationCodec;

    protected Feature(Codec<FC> configurationCodec) {
        this.configurationCodec = configurationCodec;
    }

    public Codec<FC> configurationCodec() {
        return configurationCodec;
    }

    /** Places the feature at the context's origin; returns whether it placed anything. */
    public abstract boolean place(FeaturePlaceContext<FC> context);
}
