/*
 * Finds, for each block column, the height just above the topmost block that OCEAN_FLOOR_WG counts
 * as opaque, by running the level's noise per cell instead of generating chunks. Results are
 * stored as one int array per horizontal noise cell, in a local map backed by a cache shared
 * through SilbernGenerationCache. firstAir fills one cell on demand, while prepareChunk can fill
 * all the needed cells of a chunk with one evaluator. Once the local map reaches its limit,
 * further uncached queries go straight to the generator. The counters are there for reporting.
 */
package net.mcreator.bleachcraft.worldgen.silbern;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntPredicate;

import net.mcreator.bleachcraft.worldgen.soulsociety.SoulSocietyFluidPicker;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Beardifier;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/** Samples and caches first-air heights per noise cell, with a bounded local cache. */
public final class SilbernBaseHeightSampler {
	/**
	 * Caps the local map; cells already stored stay usable once it is full.
	 */
	private static final int MAX_CACHED_CELLS = 1_024;
	private final NoiseBasedChunkGenerator generator;
	private final LevelHeightAccessor bounds;
	private final RandomState random;
	private final NoiseGeneratorSettings settings;
	private final NoiseSettings noiseSettings;
	private final int width;
	private final SilbernGenerationCache shared;
	private final Map<Long, int[]> cells = new HashMap<>();
	/**
	 * Counts queries answered by the generator after the cache filled, and noise evaluators
	 * created.
	 */
	private int fallbackQueries;
	private int evaluatorCount;

	public SilbernBaseHeightSampler(NoiseBasedChunkGenerator generator,
			LevelHeightAccessor bounds, RandomState random) {
		this.generator = generator;
		this.bounds = bounds;
		this.random = random;
		this.settings = generator.generatorSettings().value();
		// Only the two owned settings are accepted, since CellNoise always uses
		// SoulSocietyFluidPicker for its fluid boundaries.
		if (!generator.generatorSettings().is(SoulSocietyFluidPicker.SILBERN_SETTINGS)
				&& !generator.generatorSettings().is(SoulSocietyFluidPicker.SETTINGS))
			throw new IllegalArgumentException(
					"Silbern base-height sampling requires owned noise settings and fluid boundaries");
		// Clamping to the level bounds keeps the sampled Y range inside the accessor's height.
		this.noiseSettings = settings.noiseSettings().clampToHeightAccessor(bounds);
		this.width = noiseSettings.getCellWidth();
		this.shared = SilbernGenerationCache.forState(random, generator.getBiomeSource());
	}

	public int firstAir(int x, int z) {
		int cellX = Math.floorDiv(x, width);
		int cellZ = Math.floorDiv(z, width);
		// Packs both cell indices into one long, with Z masked so its sign bits cannot disturb X:
		// cellX 1 and cellZ -1 give 0x00000001FFFFFFFF.
		long key = (((long) cellX) << 32) ^ (cellZ & 0xFFFFFFFFL);
		int[] heights = cells.get(key);
		if (heights == null) {
			if (cells.size() >= MAX_CACHED_CELLS) {
				// Once the local cache is full, ask the generator directly instead of caching more cells.
				fallbackQueries++;
				// This result is not cached, so each later query in an uncached cell calls the
				// generator again.
				return generator.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, bounds, random);
			}
			SilbernGenerationCache.Cell cell = new SilbernGenerationCache.Cell(
					cellX * width, cellZ * width, noiseSettings.minY(), noiseSettings.height());
			// The shared cache is handed sampleCell as the way to compute the heights, and its
			// array is then stored locally.
			heights = shared.heights(cell, () -> sampleCell(cell.x(), cell.z()));
			cells.put(key, heights);
		}
		// Arrays are indexed by local X then Z: with width 4, x = -3 and z = 6 give floorMod
		// values 1 and 2, so index 1*4+2 = 6.
		return heights[Math.floorMod(x, width) * width + Math.floorMod(z, width)];
	}

	public int sampledCellCount() {
		return cells.size();
	}

	public int fallbackQueryCount() {
		return fallbackQueries;
	}

	public int evaluatorCount() {
		return evaluatorCount;
	}

	/**
	 * Bulk-fills the cells of one chunk with a single shared cell noise
	 * evaluator. Only cells containing a column accepted by the predicate are
	 * sampled; cells already known to the shared cache are reused. Does nothing
	 * when the cell width does not evenly divide a chunk.
	 */
	public void prepareChunk(int chunkX, int chunkZ, IntPredicate occupied) {
		// With width 4 there are 16/4 = 4 cells per axis; a width of 3 or above 16 would not tile
		// a chunk, so nothing is prepared.
		if (width > 16 || 16 % width != 0) return;
		int count = 16 / width;
		int firstX = chunkX * 16;
		int firstZ = chunkZ * 16;
		boolean[] missing = new boolean[count * count];
		boolean any = false;
		for (int cx = 0; cx < count; cx++)
			for (int cz = 0; cz < count; cz++) {
				boolean needed = false;
				for (int x = 0; x < width && !needed; x++)
					for (int z = 0; z < width; z++)
						if (occupied.test((cx * width + x) * 16 + cz * width + z)) {
							needed = true;
							break;
						}
				if (!needed) continue;
				int x = firstX + cx * width;
				int z = firstZ + cz * width;
				long localKey = cellKey(Math.floorDiv(x, width), Math.floorDiv(z, width));
				// Cells already held locally or already known to the shared cache never reach the
				// evaluator.
				if (cells.containsKey(localKey)) continue;
				SilbernGenerationCache.Cell key = new SilbernGenerationCache.Cell(x, z,
						noiseSettings.minY(), noiseSettings.height());
				int[] known = shared.knownHeights(key);
				if (known != null) cells.put(localKey, known);
				else { missing[cx * count + cz] = true; any = true; }
			}
		if (!any) return;
		// Only one evaluator is created per chunk, however many cells are missing.
		evaluatorCount++;
		CellNoise noise = new CellNoise(count, random, firstX, firstZ, noiseSettings, settings);
		// NoiseChunk interpolates between two X slices: it is initialised once, advanced for each
		// cell column, and the slices are swapped after that column is read.
		noise.initializeForFirstCellX();
		try {
			for (int cx = 0; cx < count; cx++) {
				noise.advanceCellX(cx);
				for (int cz = 0; cz < count; cz++) {
					if (!missing[cx * count + cz]) continue;
					int x = firstX + cx * width;
					int z = firstZ + cz * width;
					int[] complete = sampleCell(noise, x, z, cz);
					SilbernGenerationCache.Cell key = new SilbernGenerationCache.Cell(x, z,
							noiseSettings.minY(), noiseSettings.height());
					cells.put(cellKey(Math.floorDiv(x, width), Math.floorDiv(z, width)),
							shared.rememberHeights(key, complete));
				}
				noise.swapSlices();
			}
		} finally {
			// Interpolation is stopped even when sampling throws.
			noise.stopInterpolation();
		}
	}

	private static long cellKey(int x, int z) {
		return (((long) x) << 32) ^ (z & 0xFFFFFFFFL);
	}

	private int[] sampleCell(int firstX, int firstZ) {
		evaluatorCount++;
		CellNoise noise = new CellNoise(1, random, firstX, firstZ, noiseSettings, settings);
		noise.initializeForFirstCellX();
		noise.advanceCellX(0);
		try {
			return sampleCell(noise, firstX, firstZ, 0);
		} finally {
			noise.stopInterpolation();
		}
	}

	private int[] sampleCell(CellNoise noise, int firstX, int firstZ, int cellZ) {
		int[] heights = new int[width * width];
		// Columns where no opaque block is found keep the level's minimum Y.
		Arrays.fill(heights, bounds.getMinY());
		int cellHeight = noiseSettings.getCellHeight();
		int cellCountY = Math.floorDiv(noiseSettings.height(), cellHeight);
		// A height shorter than one cell gives no cells to scan, so every column keeps the
		// minimum.
		if (cellCountY <= 0) return heights;
		int cellMinY = Math.floorDiv(noiseSettings.minY(), cellHeight);
		int remaining = heights.length;
		boolean[] found = new boolean[heights.length];
		// The scan runs from the top cell and the top row downward and ends once every column has
		// found its first opaque block, so low terrain costs more than high terrain.
		for (int cellY = cellCountY - 1; cellY >= 0 && remaining > 0; cellY--) {
			noise.selectCellYZ(cellY, cellZ);
			for (int iy = cellHeight - 1; iy >= 0 && remaining > 0; iy--) {
				int y = (cellMinY + cellY) * cellHeight + iy;
				noise.updateForY(y, (double) iy / cellHeight);
				for (int ix = 0; ix < width; ix++) {
					noise.updateForX(firstX + ix, (double) ix / width);
					for (int iz = 0; iz < width; iz++) {
						int index = ix * width + iz;
						if (found[index]) continue;
						noise.updateForZ(firstZ + iz, (double) iz / width);
						BlockState state = noise.state();
						// A null interpolated state means the noise gave no override, so the
						// settings' default block stands in, as in normal generation.
						if (state == null) state = settings.defaultBlock();
						if (Heightmap.Types.OCEAN_FLOOR_WG.isOpaque().test(state)) {
							// The stored value is one above the opaque block, so a block found at
							// y = 62 gives 63.
							heights[index] = y + 1;
							found[index] = true;
							remaining--;
						}
					}
				}
			}
		}
		return heights;
	}

	/**
	 * A NoiseChunk with no structure beardification and no blending, so heights come from the raw
	 * noise and the owned fluid picker alone.
	 */
	private static final class CellNoise extends NoiseChunk {
		private CellNoise(int cellCount, RandomState random, int x, int z,
				NoiseSettings noise, NoiseGeneratorSettings settings) {
			super(cellCount, random, x, z, noise, Beardifier.EMPTY, settings,
					new SoulSocietyFluidPicker(settings),
					Blender.empty());
		}

		private BlockState state() {
			return getInterpolatedState();
		}
	}
}
