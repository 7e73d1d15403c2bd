/*
 * Rasterizes formation primitives into a voxel grid for one chunk, covering 16 x 16 columns and
 * 352 heights. A voxel's index is column * 352 + y + 40, where column = localX * 16 + localZ.
 * `materials` holds the ordinal plus 1, so 0 means empty. `occupied` mirrors the non-empty voxels
 * for fast scanning, and `columns` flags any column that has one. The grid is filled once in the
 * constructor and only read afterwards.
 */
package net.mcreator.bleachcraft.worldgen.hueco;

import java.util.BitSet;
import java.util.List;

/**
 * Voxel occupancy and materials of the landform primitives within one chunk,
 * covering heights -40 to 311.
 */
public final class HuecoLandformRaster {
	/**
	 * 311 - (-40) + 1 = 352 heights.
	 */
	private static final int HEIGHT = 352;
	private static final HuecoLandformPlan.Material[] MATERIALS = HuecoLandformPlan.Material.values();

	private final byte[] materials = new byte[16 * 16 * HEIGHT];
	private final BitSet occupied = new BitSet(materials.length);
	private final BitSet columns = new BitSet(256);
	private long candidateVoxels;

	public HuecoLandformRaster(List<HuecoLandformPlan.Formation> formations, int chunkX, int chunkZ) {
		int minimumX = chunkX * 16, minimumZ = chunkZ * 16;
		for (HuecoLandformPlan.Formation formation : formations) {
			for (HuecoLandformPlan.Primitive piece : formation.pieces()) {
				HuecoLandformPlan.Bounds box = piece.bounds();
				// Clips the piece's bounds to this chunk and skips pieces that don't overlap it.
				int minX = Math.max(minimumX, box.minX()), maxX = Math.min(minimumX + 15, box.maxX());
				int minZ = Math.max(minimumZ, box.minZ()), maxZ = Math.min(minimumZ + 15, box.maxZ());
				if (minX > maxX || minZ > maxZ)
					continue;
				for (int x = minX; x <= maxX; x++) {
					for (int z = minZ; z <= maxZ; z++) {
						long range = verticalRange(piece, box, x, z);
						if (range == Long.MIN_VALUE)
							continue;
						// Unpacks the range: the high 32 bits hold the minimum and the low 32 bits
						// the maximum, and the int cast restores the maximum's sign.
						int minSection = Math.max(-40, (int) (range >> 32));
						int maxSection = Math.min(311, (int) range);
						int column = (x - minimumX) * 16 + z - minimumZ;
						for (int y = minSection; y <= maxSection; y++) {
							candidateVoxels++;
							if (piece.contains(x, y, z)) {
								int index = column * HEIGHT + y + 40;
								// Later pieces overwrite earlier ones; nextY skips unset voxels.
								materials[index] = (byte) (piece.material().ordinal() + 1);
								occupied.set(index);
								columns.set(column);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * For tubes, solves |offset - t * direction|² = radius² in XZ for t, clamps t to [0, 1], and
	 * pads the Y values at the entry and exit points by the radius. A tube with no horizontal
	 * extent falls back to the box's Y range. The radius is at least about 0.707, half a block's
	 * diagonal. `Long.MIN_VALUE` marks a column the tube misses.
	 */
	private static long verticalRange(HuecoLandformPlan.Primitive piece, HuecoLandformPlan.Bounds box, int x, int z) {
		if (piece instanceof HuecoLandformPlan.PlanarTube cut)
			piece = cut.tube();
		// The range is only a bound; contains() decides each voxel.
		if (piece instanceof HuecoLandformPlan.Tube tube) {
			double directionX = tube.bx() - tube.ax(), directionZ = tube.bz() - tube.az();
			double directionY = tube.by() - tube.ay();
			double offsetX = x - tube.ax(), offsetZ = z - tube.az();
			double radius = Math.max(0.707106783, Math.max(tube.r0(), tube.r1()));
			double length2 = directionX * directionX + directionZ * directionZ;
			if (length2 < 1.0e-12)
				return offsetX * offsetX + offsetZ * offsetZ > radius * radius
						? Long.MIN_VALUE
						: pack(box.minY(), box.maxY());
			double half = offsetX * directionX + offsetZ * directionZ;
			double c = offsetX * offsetX + offsetZ * offsetZ - radius * radius;
			double discriminant = half * half - length2 * c;
			if (discriminant < 0.0)
				return Long.MIN_VALUE;
			double root = Math.sqrt(discriminant);
			double inEntry = Math.max(0.0, (half - root) / length2);
			double inExit = Math.min(1.0, (half + root) / length2);
			if (inEntry > inExit)
				return Long.MIN_VALUE;
			double entryY = tube.ay() + directionY * inEntry;
			double exitY = tube.ay() + directionY * inExit;
			return pack((int) Math.floor(Math.min(entryY, exitY) - radius),
					(int) Math.ceil(Math.max(entryY, exitY) + radius));
		}
		return pack(box.minY(), box.maxY());
	}

	private static long pack(int minimum, int maximum) {
		// The shifted minimum has zero low bits, so XOR with the masked maximum acts as OR.
		return ((long) minimum << 32) ^ (maximum & 0xffffffffL);
	}

	public boolean occupied(int column) {
		return columns.get(column);
	}

	public int nextY(int column, int fromY) {
		if (fromY > 311)
			return Integer.MAX_VALUE;
		int base = column * HEIGHT;
		// A `fromY` below -40 is clamped to the column's first voxel.
		int start = base + Math.max(0, fromY + 40);
		int result = occupied.nextSetBit(start);
		// A set bit at or past `base + HEIGHT` belongs to the next column, so it counts as none.
		return result < 0 || result >= base + HEIGHT ? Integer.MAX_VALUE : result - 40 - base;
	}

	public HuecoLandformPlan.Material material(int column, int y) {
		int value = materials[column * HEIGHT + y + 40];
		return value == 0 ? null : MATERIALS[value - 1];
	}

	/**
	 * Counts the final set voxels, so a voxel covered by several pieces counts once.
	 */
	public int occupiedVoxels() {
		return occupied.cardinality();
	}

	/**
	 * Counts every voxel tested inside the vertical ranges, with repeats where pieces overlap.
	 */
	public long candidateVoxels() {
		return candidateVoxels;
	}
}
