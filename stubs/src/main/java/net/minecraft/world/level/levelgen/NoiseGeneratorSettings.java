// Stand-in for the host (net.minecraft.world.level.levelgen): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.world.level.block.state.BlockState;

/** How a noise generator makes terrain: its height range, its stone and sea, its density functions and sea level. */
public record NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid, NoiseRouter noiseRouter,
        int seaLevel) {
    /**
     * Reads only these five keys, because the game's surface rule, spawn target and aquifer and
     * ore-vein switches have no field here and are dropped.
     */
    public static final Codec<NoiseGeneratorSettings> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            NoiseSettings.CODEC.fieldOf("noise").forGetter(NoiseGeneratorSettings::noiseSettings),
            BlockState.CODEC.fieldOf("default_block").forGetter(NoiseGeneratorSettings::defaultBlock),
            BlockState.CODEC.fieldOf("default_fluid").forGetter(NoiseGeneratorSettings::defaultFluid),
            NoiseRouter.CODEC.fieldOf("noise_router").forGetter(NoiseGeneratorSettings::noiseRouter),
            Codec.INT.fieldOf("sea_level").forGetter(NoiseGeneratorSettings::seaLevel)).apply(instance, NoiseGeneratorSettings::new));

    /** The settings of a level without terrain noise: a 384-high range, stone and water, sea level 63, every function 0. */
    public static NoiseGeneratorSettings dummy() {
        DensityFunction zero = DensityFunctions.zero();
        return new NoiseGeneratorSettings(new NoiseSettings(-64, 384, 1, 2), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(),
                net.minecraft.world.level.block.Blocks.WATER.defaultBlockState(), new NoiseRouter(zero, zero, zero, zero, zero, zero, zero), 63);
    }
}
