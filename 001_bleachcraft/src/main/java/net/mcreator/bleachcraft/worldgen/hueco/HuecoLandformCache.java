/*
 * Memoizes Hueco landform planning results per RandomState and BiomeSource in bounded Guava
 * caches. forState selects the instance for a pair. plan, cave and ground then return a held value
 * or run the supplied Callable for a missing key. Outer caches use weak, identity-compared keys,
 * holding at most four random states with two sources each.
 */
package net.mcreator.bleachcraft.worldgen.hueco;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;

final class HuecoLandformCache {
    private static final Cache<RandomState, Cache<BiomeSource, HuecoLandformCache>> STATES = CacheBuilder.newBuilder()
            .weakKeys()
            .maximumSize(4L)
            .build();

    record Cell(HuecoLandformPlan.Layer layer, int x, int z) {
    }

    /**
     * Plans keyed by layer and cell coordinates, up to 8192 entries; an evicted entry is simply
     * recomputed on the next request.
     */
    private final Cache<Cell, HuecoLandformPlan.Cell> plans = CacheBuilder.newBuilder().maximumSize(8192L).build();
    /**
     * Optional because Guava caches reject null values. An empty Optional records a column without
     * a cave, returned to callers as null.
     */
    private final Cache<Long, Optional<HuecoLandformPlan.Cave>> caves = CacheBuilder.newBuilder().maximumSize(4096L).build();
    private final Cache<Long, HuecoLandformPlan.Ground> ground = CacheBuilder.newBuilder().maximumSize(4096L).build();

    static HuecoLandformCache forState(RandomState state, BiomeSource source) {
        Cache<BiomeSource, HuecoLandformCache> sources = get(STATES, state,
                () -> CacheBuilder.newBuilder().weakKeys().maximumSize(2L).build());
        return get(sources, source, HuecoLandformCache::new);
    }

    HuecoLandformPlan.Cell plan(Cell cell, Callable<HuecoLandformPlan.Cell> create) {
        return get(plans, cell, create);
    }

    // Column keys pack x into the high and z into the low 32 bits
    HuecoLandformPlan.Cave cave(int x, int z, Callable<Optional<HuecoLandformPlan.Cave>> create) {
        return get(caves, (long) x << 32 ^ z & 0xFFFFFFFFL, create).orElse(null);
    }

    HuecoLandformPlan.Ground ground(int x, int z, Callable<HuecoLandformPlan.Ground> create) {
        return get(ground, (long) x << 32 ^ z & 0xFFFFFFFFL, create);
    }

    /**
     * Checked failures from create arrive wrapped in ExecutionException and are rethrown with
     * their cause. Unchecked ones surface from Guava as UncheckedExecutionException instead.
     */
    private static <K, V> V get(Cache<K, V> cache, K key, Callable<V> create) {
        try {
            return cache.get(key, create);
        } catch (ExecutionException failure) {
            throw new IllegalStateException("Unable to plan Hueco natural formation", failure.getCause());
        }
    }
}
