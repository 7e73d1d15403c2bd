// Stand-in for the host (net.minecraft.world.level.levelgen): the members the mods call; not the real library.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** The density functions of a generator: the climate ones that pick biomes, and the final density of the terrain. */
public record NoiseRouter(DensityFunction temperature, DensityFunction vegetation, DensityFunction continents, DensityFunction erosion,
        DensityFunction depth, DensityFunction ridges, DensityFunction finalDensity) {
    /**
     * Holds seven of the game's fifteen router functions, so the aquifer, initial-density and
     * ore-vein entries are never read.
     */
    public static final Codec<NoiseRouter> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            DensityFunction.CODEC.fieldOf("temperature").forGetter(NoiseRouter::temperature),
            DensityFunction.CODEC.fieldOf("vegetation").forGetter(NoiseRouter::vegetation),
            DensityFunction.CODEC.fieldOf("continents").forGetter(NoiseRouter::continents),
            DensityFunction.CODEC.fieldOf("erosion").forGetter(NoiseRouter::erosion),
            DensityFunction.CODEC.fieldOf("depth").forGetter(NoiseRouter::depth),
            DensityFunction.CODEC.fieldOf("ridges").forGetter(NoiseRouter::ridges),
            DensityFunction.CODEC.fieldOf("final_density").forGetter(NoiseRouter::finalDensity)).apply(instance, NoiseRouter::new));

    /** The router with every function passed through the visitor. */
    public NoiseRouter mapAll(DensityFunction.Visitor visitor) {
        return new NoiseRouter(temperature.mapAll(visitor), vegetation.mapAll(visitor), continents.mapAll(visitor), erosion.mapAll(visitor),
                depth.mapAll(visitor), ridges.mapAll(visitor), finalDensity.mapAll(visitor));
    }
}
