/*
 * Builds a random rock outcrop as a height field of block columns around a local origin (0, 0).
 * `create` rolls a morphology and size, then lays out elliptical lobes and peaks that all share
 * one rotation angle. It samples every block in a square sized to the farthest lobe reach and
 * keeps each column's tallest lobe height. BROKEN_RIDGE shapes are also notched by a fault band.
 * `Strata` holds the parameters that split the rock into tilted bedding layers, and `withinBudget`
 * and `footprintAvailable` let a caller reject a shape before placing it.
 */
package net.mcreator.bleachcraft.worldgen.soulsociety;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;

/**
 * Column coordinates are offsets from the outcrop origin, and `height` is a count of blocks.
 */
record HadalOutcropShape(Morphology morphology, Size size, List<Column> columns, Strata strata) {
	/**
	 * `create` throws if a lobe reaches past this radius, and `withinBudget` rejects any column
	 * beyond it.
	 */
	static final int MAX_RADIUS = 22;
	static final int MAX_HEIGHT = 96;
	static final int MAX_COLUMNS = 1024;
	static final int MAX_VOXELS = 24 * 1024;
	/**
	 * Margin added on every side of the columns, both in the span check and in the footprint test
	 * box.
	 */
	static final int READ_HALO = 5;

	enum Morphology { RUBBLE, MASSIF, BROKEN_RIDGE, SPIRES, FINS }
	enum Size { SMALL, MEDIUM, LARGE, MONUMENTAL }

	record Column(int x, int z, int height) {}

	HadalOutcropShape {
		// `List.copyOf` makes the columns unmodifiable and throws on a null list or a null
		// element.
		columns = List.copyOf(columns);
	}

	/**
	 * Rejects a shape with no columns, more than 1024 columns, a column outside ±22 or outside
	 * heights 1..96, or more than 24576 voxels in total. Each span plus twice the halo must also
	 * be at most 48, so a span of 38 passes (38 + 10 = 48) and 39 fails.
	 */
	boolean withinBudget() {
		if (columns.isEmpty() || columns.size() > MAX_COLUMNS) return false;
		int voxels = 0;
		for (Column column : columns) {
			if (Math.abs(column.x()) > MAX_RADIUS || Math.abs(column.z()) > MAX_RADIUS
					|| column.height() < 1 || column.height() > MAX_HEIGHT) return false;
			voxels += column.height();
			// The voxel check runs inside the loop, so the method stops at the first column that
			// pushes the total over the limit.
			if (voxels > MAX_VOXELS) return false;
		}
		// `orElseThrow` cannot fire here, because an empty list already returned false.
		int spanX = columns.stream().mapToInt(Column::x).max().orElseThrow()
				- columns.stream().mapToInt(Column::x).min().orElseThrow() + 1;
		int spanZ = columns.stream().mapToInt(Column::z).max().orElseThrow()
				- columns.stream().mapToInt(Column::z).min().orElseThrow() + 1;
		return spanX + READ_HALO * 2 <= 48 && spanZ + READ_HALO * 2 <= 48;
	}

	@FunctionalInterface
	interface FootprintTest {
		boolean available(int x, int z);
	}

	boolean footprintAvailable(FootprintTest test) {
		if (!withinBudget()) return false;
		// The box always includes the origin, even when every column sits off to one side, and it
		// is widened by the halo. The test is asked about each cell in the box and the method
		// stops at the first refusal.
		int minX = Math.min(0, columns.stream().mapToInt(Column::x).min().orElseThrow()) - READ_HALO;
		int maxX = Math.max(0, columns.stream().mapToInt(Column::x).max().orElseThrow()) + READ_HALO;
		int minZ = Math.min(0, columns.stream().mapToInt(Column::z).min().orElseThrow()) - READ_HALO;
		int maxZ = Math.max(0, columns.stream().mapToInt(Column::z).max().orElseThrow()) + READ_HALO;
		for (int x = minX; x <= maxX; x++)
			for (int z = minZ; z <= maxZ; z++)
				if (!test.available(x, z)) return false;
		return true;
	}

	static HadalOutcropShape create(RandomSource random) {
		// Family odds are RUBBLE 20%, MASSIF 25%, BROKEN_RIDGE 20%, SPIRES 20% and FINS 15%. Size
		// odds are SMALL 48%, MEDIUM 30%, LARGE 16% and MONUMENTAL 6%.
		int family = random.nextInt(100);
		Morphology morphology = family < 20 ? Morphology.RUBBLE : family < 45 ? Morphology.MASSIF
				: family < 65 ? Morphology.BROKEN_RIDGE : family < 85 ? Morphology.SPIRES : Morphology.FINS;
		int scale = random.nextInt(100);
		Size size = scale < 48 ? Size.SMALL : scale < 78 ? Size.MEDIUM : scale < 94 ? Size.LARGE : Size.MONUMENTAL;
		if (size == Size.MONUMENTAL) {
			// For MONUMENTAL the same family roll is reused with new cut points: SPIRES below 45,
			// FINS below 80, otherwise MASSIF. RUBBLE and BROKEN_RIDGE never get this size.
			morphology = family < 45 ? Morphology.SPIRES : family < 80 ? Morphology.FINS : Morphology.MASSIF;
		}
		return create(random, morphology, size);
	}

	static HadalOutcropShape create(RandomSource random, Morphology morphology, Size size) {
		double extent = switch (size) {
			case SMALL -> between(random, 5.0, 8.0);
			case MEDIUM -> between(random, 8.0, 12.0);
			case LARGE -> between(random, 12.0, 16.0);
			case MONUMENTAL -> between(random, 13.0, 15.5);
		};
		double height = switch (size) {
			case SMALL -> between(random, 8.0, 17.0);
			case MEDIUM -> between(random, 18.0, 30.0);
			case LARGE -> between(random, 32.0, 54.0);
			// `nextInt(37)` gives 0..36, so MONUMENTAL heights are whole numbers from 60 to 96.
			case MONUMENTAL -> 60 + random.nextInt(37);
		};
		// Every lobe is rotated by this shared angle, and the fault axis uses it too.
		double angle = random.nextDouble() * Math.PI * 2.0;
		List<Lobe> lobes = new ArrayList<>();
		switch (morphology) {
			case RUBBLE -> {
				int count = 4 + random.nextInt(6);
				for (int i = 0; i < count; i++) {
					double bearing = random.nextDouble() * Math.PI * 2.0;
					double distance = between(random, 0.10, 0.55) * extent;
					addLobe(lobes, random, angle, Math.cos(bearing) * distance, Math.sin(bearing) * distance,
							extent * between(random, 0.18, 0.32), extent * between(random, 0.14, 0.27),
							between(random, 2.0, size == Size.LARGE ? 8.0 : 5.0), false);
				}
			}
			case MASSIF -> {
				int count = 3 + random.nextInt(3);
				for (int i = 0; i < count; i++) {
					addLobe(lobes, random, angle, extent * between(random, -0.27, 0.27),
							extent * between(random, -0.22, 0.22), extent * between(random, 0.34, 0.54),
							extent * between(random, 0.27, 0.42), height * between(random, 0.55, 1.0),
							random.nextInt(4) == 0);
				}
				if (size == Size.MONUMENTAL) {
					// MONUMENTAL massifs get a central peak at full height above the lower lobes.
					addPeak(lobes, random, angle, 0.0, 0.0, extent * 0.42, extent * 0.31, height);
				}
			}
			case BROKEN_RIDGE -> {
				int count = 3 + random.nextInt(4);
				double bend = between(random, -0.16, 0.16) * extent;
				for (int i = 0; i < count; i++) {
					// `count` is at least 3, so the divisor is never zero. With 3 lobes, `along`
					// is -0.65, 0 and 0.65.
					double along = -0.65 + 1.3 * i / (count - 1.0);
					addLobe(lobes, random, angle, along * extent,
							bend * along * along + extent * between(random, -0.07, 0.07),
							extent * between(random, 0.20, 0.34), extent * between(random, 0.10, 0.19),
							height * between(random, 0.45, 0.90), random.nextBoolean());
				}
			}
			case SPIRES -> {
				int count = 2 + random.nextInt(3);
				for (int i = 0; i < count; i++) {
					// Only the first spire reaches the full rolled height.
					double peak = i == 0 ? height : height * between(random, 0.46, 0.86);
					addPeak(lobes, random, angle, extent * between(random, -0.35, 0.35),
							extent * between(random, -0.30, 0.30),
							between(random, size == Size.MONUMENTAL ? 3.1 : 1.7, size == Size.MONUMENTAL ? 5.2 : 3.7),
							between(random, 1.5, size == Size.MONUMENTAL ? 3.4 : 2.8), peak);
				}
				// Three small, low lobes scatter rubble around the spire bases.
				for (int i = 0; i < 3; i++) {
					addLobe(lobes, random, angle, extent * between(random, -0.50, 0.50),
							extent * between(random, -0.40, 0.40), between(random, 1.5, 3.0),
							between(random, 1.3, 2.5), between(random, 2.0, 4.0), false);
				}
			}
			case FINS -> {
				int count = 3 + random.nextInt(3);
				for (int i = 0; i < count; i++) {
					double along = extent * between(random, -0.36, 0.36);
					double across = extent * between(random, -0.24, 0.24);
					// A wide along-axis radius and a 1.2–2.5 cross radius make each peak a thin
					// blade.
					addPeak(lobes, random, angle, along, across, extent * between(random, 0.34, 0.49),
							between(random, 1.2, 2.5), i == 0 ? height : height * between(random, 0.45, 0.85));
				}
				for (int i = 0; i < 3; i++) {
					addLobe(lobes, random, angle, extent * between(random, -0.40, 0.40),
							extent * between(random, -0.30, 0.30), between(random, 2.0, 4.0),
							between(random, 1.7, 3.2), between(random, 3.0, 7.0), false);
					}
			}
		}
		// Each branch adds at least one lobe, so `max` is present. The ceiling of the farthest
		// reach sets the sampling square.
		int bound = (int) Math.ceil(lobes.stream().mapToDouble(Lobe::bound).max().orElseThrow());
		if (bound > MAX_RADIUS) throw new IllegalStateException("Outcrop exceeds its placement budget: " + bound);
		// The fault values are rolled for every morphology, which keeps the random sequence the
		// same, but only BROKEN_RIDGE uses them.
		double faultPosition = between(random, -0.35, 0.35) * extent;
		double faultWidth = between(random, 0.5, 1.7);
		double faultDepth = between(random, 0.2, 0.55);
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		List<Column> columns = new ArrayList<>();
		for (int x = -bound; x <= bound; x++)
			for (int z = -bound; z <= bound; z++) {
				double top = 0.0;
				for (Lobe lobe : lobes) top = Math.max(top, lobe.heightAt(x, z));
				if (morphology == Morphology.BROKEN_RIDGE) {
					double along = x * cos + z * sin;
					// `fracture` is 1 at the fault line and falls linearly to 0 at `faultWidth`.
					// With a width of 1.0, an offset of 0.5 and a depth of 0.4, height is scaled
					// by 1 − 0.5 × 0.6 = 0.7.
					double fracture = Math.max(0.0, 1.0 - Math.abs(along - faultPosition) / faultWidth);
					top *= 1.0 - fracture * (1.0 - faultDepth);
				}
				// Heights under one block are dropped, so `withinBudget` never sees a zero column
				// from this method.
				int blocks = (int) Math.floor(top);
				if (blocks > 0) columns.add(new Column(x, z, blocks));
			}
		return new HadalOutcropShape(morphology, size, columns, new Strata(
				between(random, -0.40, 0.40), between(random, -0.40, 0.40), between(random, 2.3, 5.8),
				between(random, 0.0, 24.0), extent * between(random, -0.50, 0.50),
				extent * between(random, -0.50, 0.50), extent * between(random, 0.50, 1.00),
				extent * between(random, 0.35, 0.70), between(random, -5.0, 5.0)));
	}
	/**
	 * Rotates the local offset into world axes and adds up to ±0.28 rad of jitter to the lobe's
	 * own angle. A broken lobe gets a cap of 0.58–0.82.
	 */
	private static void addLobe(List<Lobe> lobes, RandomSource random, double angle, double x, double z,
			double radiusX, double radiusZ, double height, boolean broken) {
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		lobes.add(new Lobe(x * cos - z * sin, x * sin + z * cos, radiusX, radiusZ,
				angle + between(random, -0.28, 0.28), height, broken ? between(random, 0.58, 0.82) : 1.0,
				between(random, -0.23, 0.23), between(random, -0.23, 0.23)));
	}

	// Keep each peak's center on the block lattice.
	private static void addPeak(List<Lobe> lobes, RandomSource random, double angle, double x, double z,
			double radiusX, double radiusZ, double height) {
		// Peaks keep a cap of 1.0, so they come to a point, and their angle jitter is narrower at
		// ±0.20 rad.
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		lobes.add(new Lobe(Math.rint(x * cos - z * sin), Math.rint(x * sin + z * cos), radiusX, radiusZ,
				angle + between(random, -0.20, 0.20), height, 1.0, between(random, -0.25, 0.25),
				between(random, -0.25, 0.25)));
	}

	private static double between(RandomSource random, double min, double max) {
		// Uniform in [min, max), because `nextDouble` is in [0, 1).
		return min + random.nextDouble() * (max - min);
	}

	private record Lobe(double x, double z, double radiusX, double radiusZ, double angle, double height,
			double cap, double skewX, double skewZ) {
		/**
		 * Center distance from the origin plus a radius widened by the skews. The result sizes the
		 * sampling square and is checked against MAX_RADIUS.
		 */
		double bound() {
			return Math.hypot(x, z)
					+ Math.hypot(radiusX * (1.0 + Math.abs(skewX)), radiusZ * (1.0 + Math.abs(skewZ)));
		}

		double heightAt(int blockX, int blockZ) {
			double dx = blockX - x;
			double dz = blockZ - z;
			// Projects the offset into the lobe's rotated frame, scaled so the rim sits at 1.
			double u = (dx * Math.cos(angle) + dz * Math.sin(angle)) / radiusX;
			double v = (-dx * Math.sin(angle) + dz * Math.cos(angle)) / radiusZ;
			// The distance is the largest of the two skewed axis distances and a diagonal cut of
			// 0.62 × |u + v|, which gives a faceted outline. A positive skew stretches that axis's
			// positive side and shrinks the other.
			double distance = Math.max(Math.max(
					Math.abs(u) / (1.0 + (u >= 0.0 ? skewX : -skewX)),
					Math.abs(v) / (1.0 + (v >= 0.0 ? skewZ : -skewZ))),
					0.62 * Math.abs(u + v));
			// Height falls linearly to 0 at distance 1 and is clamped to `cap`. With a cap of 0.7
			// at distance 0.1, min(0.7, 0.9) gives a flat top at 0.7 × height.
			return height * Math.min(cap, Math.max(0.0, 1.0 - distance));
		}
	}

	record Strata(double tiltX, double tiltZ, double thickness, double phase,
			double lensX, double lensZ, double lensRadiusX, double lensRadiusZ, double lensHeight) {
		int bedAt(int x, int y, int z) {
			double u = (x - lensX) / lensRadiusX;
			double v = (z - lensZ) / lensRadiusZ;
			// `lens` is 1 at the lens center, falls to 0 at its elliptical rim and is 0 outside.
			// Squaring it later smooths the bulge edge.
			double lens = Math.max(0.0, 1.0 - u * u - v * v);
			double field = y + tiltX * x + tiltZ * z + lensHeight * lens * lens + phase;
			// Floor division gives negative bed indices below zero. With a thickness of 4, a field
			// of 9.5 is bed 2 and -0.5 is bed -1.
			return (int) Math.floor(field / thickness);
		}
	}
}
