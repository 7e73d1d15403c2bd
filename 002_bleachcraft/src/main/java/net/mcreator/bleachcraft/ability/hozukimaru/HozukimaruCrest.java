/*
 * Float helpers for a crest gauge kept between 0 and 1. It grows from hits, damage taken and wheel
 * spin, and it scales a factor from 1 up to 1.5. `full` counts anything at or above 0.999, and
 * `filled` detects the step that crosses that mark.
 */
package net.mcreator.bleachcraft.ability.hozukimaru;

public final class HozukimaruCrest {

	public static final float MOVE_HIT = 0.04F;
	public static final float M1_HIT = 0.03F;
	public static final float TAKEN = 0.06F;
	public static final float TAKEN_MIN_DAMAGE = 1.0F;
	public static final float WHEEL_PASS = 0.05F;
	public static final float WHEEL_SPIN_PER_SECOND = 0.12F;
	public static final float FULL_BONUS = 0.5F;
	public static final float FULL = 0.999F;

	private HozukimaruCrest() {
	}

	public static float add(float crest, float amount) {
		// Negative amounts become zero, so `add` never lowers the gauge.
		return clamp(crest + Math.max(0F, amount));
	}

	public static float spinTick() {
		// 0.12 per second over 20 ticks gives 0.006 per tick.
		return WHEEL_SPIN_PER_SECOND / 20F;
	}

	public static float taken(float damage) {
		return damage >= TAKEN_MIN_DAMAGE ? TAKEN : 0F;
	}

	public static float factor(float crest) {
		return 1F + FULL_BONUS * clamp(crest);
	}

	public static boolean full(float crest) {
		return crest >= FULL;
	}

	public static boolean filled(float before, float after) {
		return !full(before) && full(after);
	}

	public static float clamp(float crest) {
		// NaN and infinities both become 0, including positive infinity.
		return Float.isFinite(crest) ? Math.max(0F, Math.min(1F, crest)) : 0F;
	}
}
