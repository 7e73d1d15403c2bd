package net.mcreator.bleachcraft.worldgen.city;

/**
 * The horizontal boundary that tells the dimension where the city is, as a signed distance:
 * negative strictly inside, positive past it, and zero exactly on the boundary.
 */
@FunctionalInterface
public interface OriginCityFootprint {
	/** Signed distance to the boundary in blocks. */
	double past(int x, int z);

	static OriginCityFootprint circle(double radius) {
		// The circle is centred on the world origin.
		return (x, z) -> Math.sqrt((double) x * x + (double) z * z) - radius;
	}

	static OriginCityFootprint rectangle(int minX, int minZ, int maxX, int maxZ) {
		return (x, z) -> {
			// Bounds are inclusive block coordinates measured from block centres. With minX 0 and
			// maxX 9, x 0 gives dx -0.5.
			double dx = Math.max(minX - (x + 0.5D), (x + 0.5D) - (maxX + 1.0D));
			double dz = Math.max(minZ - (z + 0.5D), (z + 0.5D) - (maxZ + 1.0D));
			double outside = Math.sqrt(
					Math.max(dx, 0.0D) * Math.max(dx, 0.0D) + Math.max(dz, 0.0D) * Math.max(dz, 0.0D));
			// Inside, this is minus the distance to the nearest edge. Outside, it is the Euclidean
			// distance to the rectangle.
			return outside + Math.min(Math.max(dx, dz), 0.0D);
		};
	}
}
