/*
 * Picks each biome cell's biome from the theme of the island it lies on, and falls back to one
 * void biome. The codec reads an optional seed, a required void biome and a map from theme id
 * strings to biomes. getNoiseBiome turns quart coordinates into block coordinates and asks
 * InnerWorldThemeCatalog for the theme there. It then looks that id up in the map. The y
 * coordinate and the climate sampler are never read, so every cell of a column gets the same
 * biome.
 */
package net.mcreator.bleachcraft.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.mcreator.bleachcraft.world.inner.InnerWorldThemeCatalog;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * 精神世界专用生物群系源。
 *
 * <p>按坐标所在岛屿的主题选择群系；不在任何岛屿上或主题无对应群系时返回虚空群系。</p>
 */
public final class InnerWorldIslandBiomeSource extends BiomeSource {
    private static final long DEFAULT_SEED = 10001000L;

    /**
     * The seed falls back to DEFAULT_SEED when absent, while void_biome and themes must be
     * present; each themes key is the id compared against the result of
     * InnerWorldThemeCatalog.themeIdAt.
     */
    public static final MapCodec<InnerWorldIslandBiomeSource> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.LONG.optionalFieldOf("seed", DEFAULT_SEED).forGetter(s -> s.seed),
            Biome.CODEC.fieldOf("void_biome").forGetter(s -> s.voidBiome),
            Codec.unboundedMap(Codec.STRING, Biome.CODEC).fieldOf("themes").forGetter(s -> s.themeBiomes)
    ).apply(i, InnerWorldIslandBiomeSource::new));

    private final long seed;
    private final Holder<Biome> voidBiome;
    private final Map<String, Holder<Biome>> themeBiomes;

    private InnerWorldIslandBiomeSource(long seed, Holder<Biome> voidBiome,
                                        Map<String, Holder<Biome>> themeBiomes) {
        this.seed = seed;
        this.voidBiome = voidBiome;
        // Copying into a LinkedHashMap keeps the decoded entry order for collectPossibleBiomes,
        // and the unmodifiable wrapper makes the map handed back to the codec read-only.
        this.themeBiomes = Collections.unmodifiableMap(new LinkedHashMap<>(themeBiomes));
    }

    @Override protected MapCodec<? extends BiomeSource> codec() { return CODEC; }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        // The void biome is appended because getNoiseBiome returns it for any cell outside an
        // island or with an unmapped theme.
        return Stream.concat(themeBiomes.values().stream(), Stream.of(voidBiome));
    }

    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        // Noise coordinates are quart positions, so quart x 10 and z 5 become block x 40 and z 20
        // before the theme lookup.
        String themeId = InnerWorldThemeCatalog.themeIdAt(QuartPos.toBlock(x), QuartPos.toBlock(z));
        if (themeId == null) return voidBiome;
        // A theme that exists but has no entry in themes also yields the void biome.
        Holder<Biome> biome = themeBiomes.get(themeId);
        return biome == null ? voidBiome : biome;
    }
}
