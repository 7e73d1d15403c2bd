// Stand-in for the host (net.minecraft.world.level.biome): the members the mods call; not the real library.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.LevelReader;

/** Picks the biome at each quarter-block position from the climate there. */
public abstract class BiomeSource {
    public static final Codec<BiomeSource> CODEC = BuiltInRegistries.BIOME_SOURCE.byNameCodec().dispatchStable(BiomeSource::codec,
            Function.identity());
    private Set<Holder<Biome>> possibleBiomes;

    protected abstract MapCodec<? extends BiomeSource> codec();

    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);

    public Set<Holder<Biome>> possibleBiomes() {
        if (possibleBiomes == null) {
            possibleBiomes = collectPossibleBiomes().distinct().collect(Collectors.toCollection(LinkedHashSet::new));
        }
        return possibleBiomes;
    }

    /**
     * The nearest matching biome to a position within a radius, looking at points a horizontal step apart on rings
     * out from it, from the top of the level down by the vertical step; null if there is none.
     */
    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(BlockPos origin, int radius, int horizontalStep, int verticalStep,
            Predicate<Holder<Biome>> predicate, Climate.Sampler sampler, LevelReader level) {
        // The game first returns null when no possible biome passes the predicate; here every ring
        // is still scanned.
        for (int ring = 0; ring <= radius / horizontalStep; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    int x = origin.getX() + dx * horizontalStep;
                    int z = origin.getZ() + dz * horizontalStep;
                    // Heights run from the top down here. The game starts at the origin's height
                    // and works outward, so there the match nearest in height wins.
                    for (int y = level.getMaxY(); y >= level.getMinY(); y -= verticalStep) {
                        Holder<Biome> biome = getNoiseBiome(x >> 2, y >> 2, z >> 2, sampler);
                        if (predicate.test(biome)) {
                            return Pair.of(new BlockPos(x, y, z), biome);
                        }
                    }
                }
            }
        }
        return null;
    }
}
