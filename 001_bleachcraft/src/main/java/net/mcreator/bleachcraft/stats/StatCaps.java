/*
 * Each Capped constant holds six fixed numbers, and the static helpers turn them into game values.
 * clampTotal bounds a stored total and output converts it to legacy units. gain prices the next
 * level against the soft and hard caps, migrateStored rescales old values, and round keeps results
 * at two decimals.
 */
package net.mcreator.bleachcraft.stats;

import java.util.Locale;

/**
 * The caps of the four levelled stats. Each has a base, a soft cap past which a level adds half a
 * step, a hard cap on what can be allocated, and a total cap on allocation plus every bonus.
 * Zanjutsu and Kido are stored in finer units than the legacy ones their output is given in.
 */
public final class StatCaps {

	public enum Capped {
		REIRYOKU(100.0D, 1000.0D, 2000.0D, 2400.0D, 25.0D, 1),
		DEFENSE(0.0D, 40.0D, 40.0D, 60.0D, 1.0D, 1),
		ZANJUTSU(0.0D, 100.0D, 200.0D, 240.0D, 4.0D, 4),
		KIDO(0.0D, 100.0D, 200.0D, 240.0D, 4.0D, 4);

		private final double base;
		private final double soft;
		private final double hard;
		private final double total;
		private final double step;
		/**
		 * Zanjutsu and Kido use 4; Reiryoku and Defense use 1, so their stored and legacy units
		 * are the same.
		 */
		private final int legacyToStored;

		Capped(double base, double soft, double hard, double total, double step, int legacyToStored) {
			this.base = base;
			this.soft = soft;
			this.hard = hard;
			this.total = total;
			this.step = step;
			this.legacyToStored = legacyToStored;
		}

		public double base() {
			return base;
		}

		public double soft() {
			return soft;
		}

		public double hard() {
			return hard;
		}

		/** What one level adds below the soft cap. */
		public double step() {
			return step;
		}

		/** Stored units per legacy unit. */
		public int legacyToStored() {
			return legacyToStored;
		}

		public boolean hasSoftCap() {
			// False for DEFENSE, whose soft and hard caps are both 40, so its levels never fall to
			// a half step.
			return soft < hard;
		}

		/** The stat named by a stat id such as "kido"; null for a stat without caps. */
		public static Capped from(String id) {
			if (id == null)
				return null;
			// Matching ignores case and outer spaces: " Kido " finds KIDO.
			String key = id.trim().toUpperCase(Locale.ROOT);
			for (Capped capped : values()) {
				if (capped.name().equals(key))
					return capped;
			}
			return null;
		}
	}

	private StatCaps() {
	}

	/** Allocation plus bonuses, held between 0 and the total cap; a non-finite value counts as 0. */
	public static double clampTotal(Capped stat, double value) {
		if (!Double.isFinite(value))
			return 0.0D;
		// Example: a ZANJUTSU value of 300 becomes 240, and -5 becomes 0.
		return Math.max(0.0D, Math.min(stat.total, value));
	}

	/** The stored total in legacy units, after the total cap. */
	public static double output(Capped stat, double stored) {
		// Example: a stored ZANJUTSU of 240 gives 60 legacy units.
		return clampTotal(stat, stored) / stat.legacyToStored;
	}

	/**
	 * What the next level adds at this total: a full step below the soft cap, half a step above
	 * it, never past the hard cap, and 0 once there.
	 */
	public static double gain(Capped stat, double total) {
		double current = Double.isFinite(total) ? total : 0.0D;
		if (current >= stat.hard)
			return 0.0D;
		// ZANJUTSU: a total of 98 gains 4 and a total of 100 gains 2, but 199 gains only 1, so the
		// hard cap of 200 is never passed.
		double step = current < stat.soft ? stat.step : stat.step * 0.5D;
		return round(Math.min(step, stat.hard - current));
	}

	/** Rescales a value stored in legacy units into the current stored units. */
	public static double migrateStored(Capped stat, double legacy) {
		// Example: a legacy Kido of 12.5 is stored as 50; a negative value becomes 0.
		return Double.isFinite(legacy) ? round(Math.max(0.0D, legacy) * stat.legacyToStored) : 0.0D;
	}

	/** The level at which every soft cap is reached when each level buys one full step. */
	public static int levelForAllSoftCaps() {
		double levels = 1.0D;
		for (Capped stat : Capped.values())
			levels += Math.ceil((stat.soft - stat.base) / stat.step);
		return (int) levels;
	}

	/** Rounds to two decimals, dropping floating-point noise from repeated additions. */
	public static double round(double value) {
		// Example: 0.1 + 0.2 = 0.30000000000000004 rounds to 0.3.
		return Math.round(value * 100.0D) / 100.0D;
	}
}
