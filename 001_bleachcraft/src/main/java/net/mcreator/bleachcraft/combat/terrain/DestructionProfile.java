package net.mcreator.bleachcraft.combat.terrain;

/**
 * Radial excavation profile. The column at horizontal distance r from the
 * impact centre is carved {@code ceil(depth * (1 - (r/radius)^2))} blocks, with
 * at least one block for any column inside the edge. The profile only decides
 * how deep each column goes, how wide the area is, and how much ground may be
 * removed in total. A per-column hash scales each column's effective radius to
 * between 87% and 100%, so the crater wall is ragged instead of a smooth circle.
 *
 * A {@link Footprint} replaces the disc with a custom distance function; without
 * one the isotropic {@link #depth}/{@link #radius} bowl is used.
 */
public record DestructionProfile(
	double radius,
	int depth,
	int blockLimit,
	float resistanceLimit,
	Footprint footprint) {

	/** Profile at the upper bounds accepted by the constructor. */
	public static final DestructionProfile BAWA_DIVE = new DestructionProfile(10.0D, 3, 640, 30.0F);

	/**
	 * Infinite and NaN values are rejected along with out-of-range ones. The footprint is not
	 * checked and may be null.
	 */
	public DestructionProfile {
		if (!Double.isFinite(radius) || radius <= 0.0D || radius > 10.0D
			|| depth < 1 || depth > 3 || blockLimit < 1 || blockLimit > 640
			|| !Float.isFinite(resistanceLimit) || resistanceLimit < 0.0F
			|| resistanceLimit > 30.0F)
			throw new IllegalArgumentException("Unbounded destruction profile");
	}

	/** Isotropic profile without a footprint. */
	public DestructionProfile(double radius, int depth, int blockLimit, float resistanceLimit) {
		this(radius, depth, blockLimit, resistanceLimit, null);
	}

	/**
	 * @return excavation depth for the (dx, dz) offset from the centre; 0 if the
	 * column lies outside the jittered edge.
	 */
	public int depthAt(int dx, int dz, long seed) {
		// Multiplication binds tighter than XOR, so each offset is scaled before mixing. The same
		// seed and offset always give the same jitter, which keeps the edge stable for one impact.
		final var bits = mix(seed ^ dx * 341873128712L ^ dz * 132897987541L);
		// The top 53 bits make a double in [0, 1), so jitter lies in [0.87, 1.0) and never widens
		// the area.
		final var jitter = 0.87D + ((bits >>> 11) * 0x1.0p-53D) * 0.13D;
		final double t;
		if (this.footprint == null) {
			final var jittered = this.radius * jitter;
			t = Math.hypot(dx, dz) / jittered;
		} else {
			// footprint distance divided by the same per-column jitter
			t = this.footprint.norm(dx, dz) / jitter;
		}
		// A column exactly on the jittered edge (t == 1.0) is still carved.
		if (t > 1.0D) return 0;
		// For example, depth 3 at t = 0.9 gives 3 * 0.19 = 0.57, which ceils to 1. The floor of 1
		// keeps edge columns from rounding to nothing.
		return Math.max(1, (int) Math.ceil(this.depth * (1.0D - t * t)));
	}

	/**
	 * This is the SplitMix64 finalizer, which spreads nearby inputs across all 64 bits.
	 */
	public static long mix(long value) {
		value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
		value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
		return value ^ (value >>> 31);
	}

	/**
	 * A shape-forming distance: 1.0 on the footprint boundary, 0.0 at the centre.
	 */
	@FunctionalInterface
	public interface Footprint {
		/** @return relative position of the offset; values above 1.0 lie outside */
		double norm(int dx, int dz);
	}
}
