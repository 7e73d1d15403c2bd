// Stand-in for the host (net.minecraft.world.level.levelgen.feature): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

/** Something generation places in the world (a tree, a rock), with the codec of its settings. */
public abstract class Feature<FC extends FeatureConfiguration> {
    private final Codec<FC> configurationCodec;

    protected Feature(Codec<FC> configurationCodec) {
        this.configurationCodec = configurationCodec;
    }

    protected void setBlock(LevelAccessor level, BlockPos pos, BlockState state) {
        level.setBlock(pos, state, 3);
    }

    /** Places the feature at the context's origin; returns whether it placed anything. */
    public abstract boolean place(FeaturePlaceContext<FC> context);
}
