package net.mcreator.bleachcraft.portal;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Maps a block coordinate between dimensions by their relative scales.
 *
 * <p>Hueco Mundo has one eighth of the other dimensions' scale, so distances shrink by a factor of
 * eight when entering it. Each mapped axis is clamped to the given limit.</p>
 */
public final class PortalCoordinateMap {
	public static final String OVERWORLD = "minecraft:overworld";
	public static final String SOUL_SOCIETY = "bleachcraft:soul_society";
	public static final String SILBERN = "bleachcraft:silbern";
	public static final String HUECO_MUNDO = "bleachcraft:hueco_mundo";

	private static final Map<String, Double> SCALES = Map.of(
			OVERWORLD, 1.0,
			SOUL_SOCIETY, 1.0,
			SILBERN, 1.0,
			HUECO_MUNDO, 0.125);

	private PortalCoordinateMap() {}

	/** Returns the dimension's scale, or null for an unmapped dimension. */
	public static @Nullable Double scale(@Nullable String dimension) {
		return dimension == null ? null : SCALES.get(dimension);
	}

	public static boolean mapped(@Nullable String from, @Nullable String to) {
		return scale(from) != null && scale(to) != null;
	}

	/**
	 * Translates an anchor-relative source coordinate into destination terms, or returns null when
	 * either dimension is unmapped. Each axis is clamped to {@code limit}.
	 */
	public static int @Nullable [] map(String from, int[] fromAnchor,
									   String to, int[] toAnchor,
									   double x, double z, int limit) {
		Double sf = scale(from);
		Double st = scale(to);
		if (sf == null || st == null) return null;
		// For example, Overworld to Hueco Mundo gives 0.125 / 1.0 = 0.125, so 800 blocks from the
		// Overworld anchor lands 100 blocks from the Hueco Mundo anchor. The reverse direction
		// multiplies by 8.
		double ratio = st / sf;
		double tx = toAnchor[0] + (x - fromAnchor[0]) * ratio;
		double tz = toAnchor[1] + (z - fromAnchor[1]) * ratio;
		return new int[]{clamp(tx, limit), clamp(tz, limit)};
	}

	private static int clamp(double v, int limit) {
		// NaN maps to 0. Infinities fall through and clamp to ±limit.
		if (Double.isNaN(v)) return 0;
		// Floors to the containing block before clamping, so the int cast cannot overflow.
		return (int) Math.max(-limit, Math.min(limit, Math.floor(v)));
	}
}
