/*
 * Memoises two costly Silbern generation results, per-cell height arrays and ice landform plans,
 * in bounded caches grouped first by noise RandomState and then by BiomeSource. forState finds or
 * creates the group; callers then use heights or plan to compute a value once, or knownHeights and
 * rememberHeights to look up or publish a finished array without computing it. Outer keys are weak
 * and compared by identity, so a group is dropped once its RandomState or BiomeSource is no longer
 * referenced, on top of the limits of four states and two sources per state.
 */
package net.mcreator.bleachcraft.worldgen.silbern;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;

/** Shared cache of base heights and ice landform plans per noise state and biome source. */
final class SilbernGenerationCache {
	private static final Cache<RandomState, Cache<BiomeSource, SilbernGenerationCache>> STATES = CacheBuilder
			.newBuilder().weakKeys().maximumSize(4).build();

	private final Cache<Cell, int[]> heights;
	private final Cache<Anchor, SilbernIceLandformPlan.Plan> plans;

	record Cell(int x, int z, int minY, int height) {
	}

	record Anchor(long seed, int x, int z, int minY, int maxY) {
	}

	SilbernGenerationCache(int maximumEntries) {
		heights = CacheBuilder.newBuilder().maximumSize(maximumEntries).build();
		plans = CacheBuilder.newBuilder().maximumSize(maximumEntries).build();
	}

	static SilbernGenerationCache forState(RandomState state, BiomeSource source) {
		Cache<BiomeSource, SilbernGenerationCache> sources = get(STATES, state,
				() -> CacheBuilder.newBuilder().weakKeys().maximumSize(2).build());
		return get(sources, source, () -> new SilbernGenerationCache(8192));
	}

	int[] heights(Cell key, Callable<int[]> compute) {
		return get(heights, key, compute);
	}

	int[] knownHeights(Cell key) {
		return heights.getIfPresent(key);
	}

	/**
	 * putIfAbsent keeps the first array stored, so callers that race on the same cell all go on
	 * with the same instance.
	 */
	int[] rememberHeights(Cell key, int[] complete) {
		int[] previous = heights.asMap().putIfAbsent(key, complete);
		return previous == null ? complete : previous;
	}

	SilbernIceLandformPlan.Plan plan(Anchor key,
			Callable<SilbernIceLandformPlan.Plan> compute) {
		return get(plans, key, compute);
	}

	/**
	 * Rethrows a failed computation unchecked, keeping its original cause.
	 */
	private static <K, V> V get(Cache<K, V> cache, K key, Callable<V> compute) {
		try {
			return cache.get(key, compute);
		} catch (ExecutionException failure) {
			throw new IllegalStateException("Unable to compute Silbern generation result", failure.getCause());
		}
	}
}
