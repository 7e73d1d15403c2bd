// Stand-in for the host (net.minecraft.world.level.biome): the members the mods call; not the real library.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.Holder;

/** Picks, at each point, the biome whose climate point lies nearest to the climate there. */
public class MultiNoiseBiomeSource extends BiomeSource {
    private static final Codec<Pair<List<Long>, Holder<Biome>>> ENTRY = RecordCodecBuilder.create(instance -> instance.group(
            Codec.LONG.listOf().fieldOf("parameters").forGetter(Pair::getFirst),
            Biome.CODEC.fieldOf("biome").forGetter(Pair::getSecond)).apply(instance, Pair::of));
    public static final MapCodec<MultiNoiseBiomeSource> CODEC = ENTRY.listOf().fieldOf("biomes").xmap(MultiNoiseBiomeSource::new,
            source -> source.parameters);
    private final List<Pair<List<Long>, Holder<Biome>>> parameters;

    public MultiNoiseBiomeSource(List<Pair<List<Long>, Holder<Biome>>> parameters) {
        this.parameters = List.copyOf(parameters);
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return parameters.stream().map(Pair::getSecond);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return getNoiseBiome(sampler.sample(quartX, quartY, quartZ));
    }

    /** The biome whose parameters (temperature, humidity, continentalness, erosion, depth, weirdness) are nearest. */
    public Holder<Biome> getNoiseBiome(Climate.TargetPoint point) {
        long[] target = {point.temperature(), point.humidity(), point.continentalness(), point.erosion(), point.depth(), point.weirdness()};
        Holder<Biome> best = null;
        long bestDistance = Long.MAX_VALUE;
        for (Pair<List<Long>, Holder<Biome>> entry : parameters) {
            long distance = 0;
            for (int i = 0; i < target.length && i < entry.getFirst().size(); i++) {
                // Each entry holds one value per axis. The game gives each axis a range that
                // counts as zero distance inside it, plus an offset.
                long d = target[i] - entry.getFirst().get(i);
                distance += d * d;
            }
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entry.getSecond();
            }
        }
        return best;
    }
}
