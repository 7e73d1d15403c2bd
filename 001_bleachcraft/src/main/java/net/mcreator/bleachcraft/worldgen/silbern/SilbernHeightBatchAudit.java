/*
 * Checks SilbernBaseHeightSampler against the generator's own getBaseHeight for five seeds,
 * building a fresh RandomState per seed instead of using the level's. For four chunks per seed it
 * compares 64 columns, requires one evaluator over all 16 cells on the first pass and none on a
 * second sampler, and records both counts. It also checks a sparse three-column footprint and an
 * empty one, then confirms no chunk was loaded. Any mismatch throws; otherwise a summary map is
 * returned.
 */
package net.mcreator.bleachcraft.worldgen.silbern;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

/** Pure-state differential probe for cached batch vertical sampling. */
public final class SilbernHeightBatchAudit {
	private SilbernHeightBatchAudit() {}

	public static Map<String, Object> probe(ServerLevel level) {
		NoiseBasedChunkGenerator generator = (NoiseBasedChunkGenerator) level.getChunkSource().getGenerator();
		List<Map<String, Object>> rows = new ArrayList<>();
		int compared = 0, minimum = Integer.MAX_VALUE, maximum = Integer.MIN_VALUE;
		int loadedBefore = level.getChunkSource().getLoadedChunksCount();
		for (long seed : new long[] {0L, 1L, 42L, 12345L, -2026L}) {
			RandomState random = RandomState.create(generator.generatorSettings().value(),
					level.registryAccess().lookupOrThrow(Registries.NOISE), seed);
			for (int[] chunk : new int[][] {{8, 8}, {-1664, -1120}, {-112, 192}, {-1221, 2334}}) {
				SilbernBaseHeightSampler batch = new SilbernBaseHeightSampler(generator, level, random);
				batch.prepareChunk(chunk[0], chunk[1], ignored -> true);
				if (batch.evaluatorCount() != 1 || batch.sampledCellCount() != 16)
					throw new IllegalStateException("Full chunk did not share one evaluator across 16 cells");
				// Every other column on both axes: 8 × 8 = 64 per chunk, the figure reported as
				// native_columns_compared.
				for (int x = 0; x < 16; x += 2)
					for (int z = 0; z < 16; z += 2) {
						int wx = chunk[0] * 16 + x, wz = chunk[1] * 16 + z;
						int expected = generator.getBaseHeight(wx, wz, Heightmap.Types.OCEAN_FLOOR_WG, level, random);
						int actual = batch.firstAir(wx, wz);
						if (actual != expected)
							throw new IllegalStateException("Native height mismatch seed=" + seed + " x=" + wx
									+ " z=" + wz + " expected=" + expected + " actual=" + actual);
						minimum = Math.min(minimum, actual);
						maximum = Math.max(maximum, actual);
						compared++;
					}
				// Built with the same generator, level and RandomState, this second sampler must
				// create no evaluator, meaning all 16 cells were found already complete.
				SilbernBaseHeightSampler reuse = new SilbernBaseHeightSampler(generator, level, random);
				reuse.prepareChunk(chunk[0], chunk[1], ignored -> true);
				if (reuse.evaluatorCount() != 0 || reuse.sampledCellCount() != 16)
					throw new IllegalStateException("Completed immutable height arrays were not reused");
				Map<String, Object> row = new LinkedHashMap<>();
				row.put("seed", seed);
				row.put("chunk", List.of(chunk[0], chunk[1]));
				row.put("native_columns_compared", 64);
				row.put("cold_evaluators", batch.evaluatorCount());
				row.put("warm_evaluators", reuse.evaluatorCount());
				rows.add(row);
			}
			SilbernBaseHeightSampler sparse = new SilbernBaseHeightSampler(generator,
					level, random);
			int cx = -555, cz = 777;
			// Only three of the 256 column indices are requested, each in a different cell, so
			// exactly three cells should be sampled by a single evaluator.
			sparse.prepareChunk(cx, cz, column -> column == 0 || column == 101 || column == 255);
			if (sparse.sampledCellCount() != 3 || sparse.evaluatorCount() != 1)
				throw new IllegalStateException("Sparse footprint sampled empty native cells");
			for (int column : new int[] {0, 101, 255}) {
				// The index is decoded as x = column / 16 and z = column % 16; for example 101
				// gives x offset 6 and z offset 5.
				int x = cx * 16 + column / 16, z = cz * 16 + column % 16;
				if (sparse.firstAir(x, z)
						!= generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, level, random))
					throw new IllegalStateException("Sparse native height mismatch");
				compared++;
			}

			SilbernBaseHeightSampler empty = new SilbernBaseHeightSampler(generator,
					level, random);
			empty.prepareChunk(3500, -4999, ignored -> false);
			if (empty.evaluatorCount() != 0 || empty.sampledCellCount() != 0)
				throw new IllegalStateException("Empty ice footprint constructed a terrain evaluator");
		}
		// Both the sampler and getBaseHeight must work from noise alone; a changed loaded-chunk
		// count fails the probe.
		if (level.getChunkSource().getLoadedChunksCount() != loadedBefore)
			throw new IllegalStateException("Height comparison unexpectedly loaded chunks");
		// chunk_loads can be reported as 0 because the check above throws otherwise.
		return Map.of("passed", true, "columns_compared", compared, "minimum_first_air", minimum,
				"maximum_first_air", maximum, "chunk_loads", 0, "rows", rows);
	}
}
