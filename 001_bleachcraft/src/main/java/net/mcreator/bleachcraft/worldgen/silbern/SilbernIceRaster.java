/*
 * Turns one chunk's share of an ice landform plan into per-column lookups indexed as localX * 16 +
 * localZ. The constructor records each spire's filled cells as a height bitset per column, stores
 * per column the largest height any glacier adds, and sets a shared occupied flag for columns
 * touched by either. Callers test occupied and glacierHeight by index and walk a spire's column
 * upward with nextY.
 */
package net.mcreator.bleachcraft.worldgen.silbern;

import java.util.ArrayList;
import java.util.List;

final class SilbernIceRaster {

	private final List<SpireColumns> spires;

	private final int[] glacierHeights;

	private final boolean[] occupied = new boolean[16 * 16];

	SilbernIceRaster(SilbernIceLandformPlan.Plan plan, int chunkX, int chunkZ) {
		int originX = chunkX << 4;
		int originZ = chunkZ << 4;
		List<SpireColumns> spires = new ArrayList<>();
		for (SilbernIceLandformPlan.Spire spire : plan.spires()) {
			SpireColumns columns = new SpireColumns(spire);
			int radius = spire.reach();
			// The spire's x range is clipped to this chunk's 16 blocks; if the spire lies wholly
			// outside in x, no slices are prepared and its SpireColumns stays empty but is still
			// added.
			int minX = Math.max(originX, spire.x() - radius);
			int maxX = Math.min(originX + 15, spire.x() + radius);
			if (minX <= maxX) {
				// Cells below y 63 are never rasterized, even when the spire's bottom lies lower.
				for (int y = Math.max(63, spire.bottomY()); y <= spire.topY(); y++) {
					SilbernIceLandformPlan.SpireSlice slice = spire.prepareSlice(y);
					int minZ = Math.max(originZ, spire.z() - radius);
					int maxZ = Math.min(originZ + 15, spire.z() + radius);
					for (int z = minZ; z <= maxZ; z++) {
						// Each set bit in the mask marks a filled x offset from minX
						int mask = slice.rowMask(z, minX, maxX);
						while (mask != 0) {
							int bit = Integer.numberOfTrailingZeros(mask);
							// Example: minX 100, originX 96, bit 3 gives localX 7, so index is 7 *
							// 16 + (z - originZ).
							int index = (minX + bit - originX) * 16 + z - originZ;
							columns.add(index, y);
							occupied[index] = true;
							// Clearing the lowest set bit moves to the next filled offset; mask
							// 0b1010 visits bits 1 and 3, then ends.
							mask &= mask - 1;
						}
					}
				}
			}
			spires.add(columns);
		}
		this.spires = List.copyOf(spires);
		this.glacierHeights = new int[256];
		for (int localX = 0; localX < 16; localX++) {
			for (int localZ = 0; localZ < 16; localZ++) {
				int index = localX * 16 + localZ;
				int height = 0;
				for (SilbernIceLandformPlan.Glacier glacier : plan.glaciers()) {
					// With no glaciers the height stays 0 and does not mark the column occupied.
					height = Math.max(height, glacier.addedHeight(originX + localX, originZ + localZ));
				}
				glacierHeights[index] = height;
				occupied[index] |= height > 0;
			}
		}
	}

	boolean occupied(int index) {
		return occupied[index];
	}

	int glacierHeight(int index) {
		return glacierHeights[index];
	}

	List<SpireColumns> spires() {
		return spires;
	}

	static final class SpireColumns {

		private final SilbernIceLandformPlan.Spire spire;

		private final int words;

		// Per column, a bitset of filled heights starting at the spire's bottom
		private final long[] columns;

		private SpireColumns(SilbernIceLandformPlan.Spire spire) {
			this.spire = spire;
			// Rounds the spire's height span up to whole longs: bottom 60 and top 187 span 128
			// heights, giving (127 + 64) / 64 = 2 words.
			this.words = (spire.topY() - spire.bottomY() + 64) / 64;
			this.columns = new long[256 * words];
		}

		SilbernIceLandformPlan.Spire spire() {
			return spire;
		}

		private void add(int index, int y) {
			int bit = y - spire.bottomY();
			columns[index * words + bit / 64] |= 1L << (bit % 64);
		}

		/**
		 * Returns the lowest filled height at or above from in this column, or Integer.MAX_VALUE
		 * when none remains; a from below the spire's bottom starts at bit 0.
		 */
		int nextY(int index, int from) {
			int bit = Math.max(0, from - spire.bottomY());
			if (bit > spire.topY() - spire.bottomY())
				return Integer.MAX_VALUE;
			int word = bit / 64;
			// The shifted mask drops bits below the starting height within the first word; later
			// words are taken whole.
			long value = columns[index * words + word] & (-1L << (bit % 64));
			while (value == 0L) {
				word++;
				if (word >= words)
					return Integer.MAX_VALUE;
				value = columns[index * words + word];
			}
			return spire.bottomY() + word * 64 + Long.numberOfTrailingZeros(value);
		}
	}
}
