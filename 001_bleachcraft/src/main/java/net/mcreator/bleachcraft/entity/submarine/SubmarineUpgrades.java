package net.mcreator.bleachcraft.entity.submarine;

/** Submarine upgrade tiers, packed three bits per type, and the stats derived from them. */
public final class SubmarineUpgrades {
	public static final int PRESSURE_FAILURE_TICKS = 300;

	public enum Type {
		PRESSURE(3), AIR(3), NIGHT_VISION(1), ARMOR(3), SPEED(2);

		private final int maxTier;

		Type(int maxTier) {
			this.maxTier = maxTier;
		}

		public int maxTier() {
			return maxTier;
		}
	}

	private SubmarineUpgrades() {
	}

	public static int clampTier(Type type, int tier) {
		return Math.clamp(tier, 0, type.maxTier());
	}

	public static int tier(int packed, Type type) {
		// Each type takes three bits at ordinal × 3, so reordering Type changes how stored values
		// decode; values above a type's max are clamped on read.
		return clampTier(type, (packed >>> (type.ordinal() * 3)) & 0b111);
	}

	public static int withTier(int packed, Type type, int tier) {
		int shift = type.ordinal() * 3;
		// Clears only this type's three bits before writing, leaving the other tiers untouched.
		return (packed & ~(0b111 << shift)) | (clampTier(type, tier) << shift);
	}

	/**
	 * Rebuilds from decoded tiers, dropping unused high bits and clamping each tier, e.g.
	 * NIGHT_VISION 5 becomes 1.
	 */
	public static int sanitize(int packed) {
		int result = 0;
		for (Type type : Type.values())
			result = withTier(result, type, tier(packed, type));
		return result;
	}

	public static int depthLimit(int tier) {
		// Pressure tiers 0..3 give depth limits of 50, 225, 400 and 575.
		return 50 + 175 * clampTier(Type.PRESSURE, tier);
	}

	public static int airCapacityTicks(int tier) {
		// Air tiers 0..3 give 12000, 18000, 24000 and 30000 ticks.
		return 12000 + 6000 * clampTier(Type.AIR, tier);
	}

	public static float maxHullHealth(int armorTier) {
		return 200.0f + 100.0f * clampTier(Type.ARMOR, armorTier);
	}

	public static float speedMultiplier(int tier) {
		return 1.0f + 0.05f * clampTier(Type.SPEED, tier);
	}

	/** Depth violation persists between ticks; swimming back up immediately relieves it. */
	public static int pressureTick(int currentFailureTicks, double depth, int depthLimit) {
		if (depth <= depthLimit)
			return 0;
		// Each tick below the limit adds one, capped at PRESSURE_FAILURE_TICKS; a bad stored count
		// is clamped first.
		return Math.min(PRESSURE_FAILURE_TICKS, Math.clamp(currentFailureTicks, 0, PRESSURE_FAILURE_TICKS) + 1);
	}

	/** A surfaced capsule is ventilated; otherwise only a piloted submerged capsule spends air. */
	public static int airTick(int currentAir, int capacityTicks, boolean piloted, boolean submerged,
			boolean exposedToAir) {
		if (exposedToAir)
			return capacityTicks;
		// The result is never negative, and stored air above capacity is cut back to capacity.
		return Math.max(0, Math.clamp(currentAir, 0, capacityTicks) - ((piloted && submerged) ? 1 : 0));
	}

	public static float restoredHealth(float persistedHealth, boolean legacy, int armorTier) {
		float maximum = maxHullHealth(armorTier);
		// NaN or infinite saved health restores a full hull.
		if (!Float.isFinite(persistedHealth))
			return maximum;
		// Legacy saves stored health on a scale of 80; it is rescaled to the current maximum.
		return Math.clamp(legacy ? persistedHealth / 80.0f * maximum : persistedHealth, 0.0f, maximum);
	}
}
