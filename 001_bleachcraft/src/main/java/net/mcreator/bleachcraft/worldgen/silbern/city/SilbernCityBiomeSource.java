package net.mcreator.bleachcraft.worldgen.silbern.city;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * Overlays the Silbern city's biome regions onto the natural biomes of a fallback source:
 * <ul>
 *   <li>well inside the city wall is the city biome,</li>
 *   <li>within {@code corridor} blocks of the city (wall or path field) is the approach biome,</li>
 *   <li>the rest of the outskirts maps each natural biome to either the highlands biome or one of
 *       the forest biomes.</li>
 * </ul>
 *
 * Beyond the outskirts this delegates to the fallback source untouched.
 */
public final class SilbernCityBiomeSource extends BiomeSource {

    public static final MapCodec<SilbernCityBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(
                    BiomeSource.CODEC.fieldOf("fallback").forGetter(s -> s.fallback),
                    Biome.CODEC.fieldOf("city_biome").forGetter(s -> s.city),
                    Biome.CODEC.fieldOf("approach_biome").forGetter(s -> s.approach),
                    Biome.LIST_CODEC.fieldOf("outskirts_forests").forGetter(s -> s.forests),
                    Biome.CODEC.fieldOf("outskirts_highlands").forGetter(s -> s.highlands),
                    Codec.doubleRange(0, 64).fieldOf("corridor").forGetter(s -> s.corridor),
                    Codec.doubleRange(0, 4096).fieldOf("outskirts_width").forGetter(s -> s.width))
            .apply(instance, SilbernCityBiomeSource::new));

    /** How far inside the wall's outer radius the city biome ends. */
    private static final double CITY_INSET = 25.0;

    /**
     * Substrings of natural biome ids that map to the highlands biome; everything else maps to a
     * forest. "peak" also catches jagged_peaks and frozen_peaks.
     */
    private static final String[] RUGGED =
            {"peak", "highland", "cliff", "karst", "mesa", "canyon", "spike", "glacier"};

    private final BiomeSource fallback;
    private final Holder<Biome> city;
    private final Holder<Biome> approach;
    private final HolderSet<Biome> forests;
    private final List<Holder<Biome>> forestList;
    private final Holder<Biome> highlands;
    private final double corridor;
    private final double width;

    private SilbernCityBiomeSource(
            BiomeSource fallback,
            Holder<Biome> city,
            Holder<Biome> approach,
            HolderSet<Biome> forests,
            Holder<Biome> highlands,
            double corridor,
            double width) {
        this.fallback = fallback;
        this.city = city;
        this.approach = approach;
        this.forests = forests;
        // The holder set is copied into a list once, so each outskirts lookup can index into it by
        // hash.
        this.forestList = forests.stream().toList();
        this.highlands = highlands;
        this.corridor = corridor;
        this.width = width;
        // An empty list would make floorMod in outskirts divide by zero, so the empty case is
        // rejected when the source is built.
        if (forestList.isEmpty()) {
            throw new IllegalArgumentException("outskirts_forests must not be empty");
        }
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        // Every biome this source can return must be listed, which means fallback biomes plus all
        // of the overlay biomes, each listed once.
        return Stream.of(
                        fallback.possibleBiomes().stream(), Stream.of(city, approach, highlands), forestList.stream())
                .flatMap(s -> s)
                .distinct();
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler climate) {
        // Adding 2 samples the centre of the 4x4 quart cell instead of its corner, so each quart
        // picks the biome of its middle block.
        int x = QuartPos.toBlock(quartX) + 2;
        int z = QuartPos.toBlock(quartZ) + 2;
        // Signed distance past the wall's outer radius: negative inside the ring, positive
        // outside. At radius 1500, past is -45, which is within the city inset.
        double past = Math.sqrt((double) x * x + (double) z * z) - SilbernCityLayout.WALL_OUTER_RADIUS;
        // The city biome stops 25 blocks inside the wall, so the wall itself and the ground just
        // inside it fall in the approach band.
        if (past <= -CITY_INSET) {
            return city;
        }
        // Past the outskirts plus corridor the natural biome is kept, so a path field that reaches
        // beyond that radius adds no approach biome there.
        if (past >= width + corridor) {
            return fallback.getNoiseBiome(quartX, quartY, quartZ, climate);
        }
        // Corridor distance counts from the wall or the nearest path, so roads leading out get an
        // approach band along them as well as the ring.
        if (SilbernCityLayout.cityDistance(x, z) <= corridor) {
            return approach;
        }
        return outskirts(fallback.getNoiseBiome(quartX, quartY, quartZ, climate));
    }

    /** Maps a natural biome to the highlands biome if its id looks rugged, otherwise to a forest. */
    private Holder<Biome> outskirts(Holder<Biome> natural) {
        // A biome without a key gets the empty id, matches no rugged hint and falls through to the
        // forest lookup.
        var id = natural.unwrapKey()
                .map(k -> k.identifier().getPath())
                .orElse("");
        for (String hint : RUGGED) {
            if (id.contains(hint)) {
                return highlands;
            }
        }
        // The id's hash picks a stable forest for each natural biome.
        return forestList.get(Math.floorMod(id.hashCode(), forestList.size()));
    }
}
