/*
 * Chooses each biome by horizontal distance from the city wall. getNoiseBiome turns the quart
 * coordinates into the block at the quart's centre and asks SeireiteiCityLayout.pastWall how far
 * that point lies past the wall's outer radius. A negative distance gives the city biome, a
 * distance below the configured width gives the outskirts biome, and anything else goes to the
 * fallback source. The vertical coordinate only matters when it is passed on to the fallback.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety.seireitei;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * Gives the city biome inside the wall, the outskirts biome in a band of the
 * configured width outside it, and defers to the fallback source beyond.
 */
public final class SeireiteiCityBiomeSource extends BiomeSource {
    /**
     * outskirts_width is limited to 0 through 4096 blocks. With 0, no distance is both
     * non-negative and below the width, so the outskirts band disappears.
     */
    public static final MapCodec<SeireiteiCityBiomeSource> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BiomeSource.CODEC.fieldOf("fallback").forGetter(s -> s.fallback),
            Biome.CODEC.fieldOf("city_biome").forGetter(s -> s.city),
            Biome.CODEC.fieldOf("outskirts_biome").forGetter(s -> s.outskirts),
            Codec.doubleRange(0.0, 4096.0).fieldOf("outskirts_width").forGetter(s -> s.width))
            .apply(i, SeireiteiCityBiomeSource::new));

    private final BiomeSource fallback;
    private final Holder<Biome> city;
    private final Holder<Biome> outskirts;
    private final double width;

    private SeireiteiCityBiomeSource(BiomeSource fallback, Holder<Biome> city,
                                    Holder<Biome> outskirts, double width) {
        this.fallback = fallback;
        this.city = city;
        this.outskirts = outskirts;
        this.width = width;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        // distinct drops a duplicate when the fallback can already produce the city or outskirts
        // biome.
        return Stream.concat(fallback.possibleBiomes().stream(), Stream.of(city, outskirts)).distinct();
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        // quarts are 4 blocks; sample at the centre of the quart
        double past = SeireiteiCityLayout.pastWall(
                QuartPos.toBlock(quartX) + 2, QuartPos.toBlock(quartZ) + 2);
        if (past < 0.0) {
            return city;
        }
        if (past < width) {
            return outskirts;
        }
        return fallback.getNoiseBiome(quartX, quartY, quartZ, sampler);
    }
}
