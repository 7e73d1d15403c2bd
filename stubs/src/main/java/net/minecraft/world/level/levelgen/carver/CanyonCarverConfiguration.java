// Stand-in for the host (net.minecraft.world.level.levelgen.carver): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.block.Block;

/** The settings of a canyon carver: the chance a chunk starts a canyon, and the blocks it may cut. */
public class CanyonCarverConfiguration extends CarverConfiguration {
    /**
     * Reads only probability and replaceable, where the game's canyon settings also need height,
     * lava level, rotation and shape.
     */
    public static final Codec<CanyonCarverConfiguration> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.floatRange(0.0F, 1.0F).fieldOf("probability").forGetter(config -> config.probability),
            REPLACEABLE_CODEC.fieldOf("replaceable").forGetter(config -> config.replaceable))
            .apply(instance, CanyonCarverConfiguration::new));

    public CanyonCarverConfiguration(float probability, HolderSet<Block> replaceable) {
        super(probability, replaceable);
    }
}
