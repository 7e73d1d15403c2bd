package net.mcreator.bleachcraft.ability.vizard;

import java.util.UUID;

/**
 * Model for the Vizard mask breaking apart as health drops.
 */
public final class VizardMaskBreak {
	/** Hp fraction below which the mask starts to break. */
	public static final double ONSET = 0.80D;
	/** Break amount reached at zero hp. */
	public static final double MAX = 0.72D;
	public static final int STEPS = 7;
	public static final float CRACK_LEAD = 0.002F;

	private VizardMaskBreak() {
	}

	/**
	 * Break step for the current hp fraction: 0 at or above ONSET, rising along an eased
	 * curve to STEPS at hp 0.
	 */
	public static int step(double hpFraction) {
		// Normalized loss is 0 at ONSET and 1 at zero hp; the 0.85 exponent makes early damage
		// break the mask faster than linear.
		double loss = MAX * Math.pow(Math.clamp((ONSET - hpFraction) / ONSET, 0D, 1D), 0.85D);
		// MAX cancels out, so the step depends only on the curve; the small epsilon keeps hp 0 at
		// exactly STEPS rather than 6.
		return (int) Math.floor(loss / MAX * STEPS + 1.0E-6D);
	}

	public static float amount(int step) {
		// Step 7 gives 0.72, and out-of-range steps are clamped to 0..7.
		return (float) (Math.clamp(step, 0, STEPS) / (double) STEPS * MAX);
	}

	/** Pattern variant (0 or 1) derived from the id. */
	public static int pattern(UUID hollowId) {
		return hollowId == null ? 0 : (int) (hollowId.getLeastSignificantBits() >>> 7 & 1L);
	}

	/** Per-mask seed in [0,1] derived from the id. */
	public static float seed(UUID hollowId) {
		if (hollowId == null) {
			return 0.37F;
		}
		// Both halves of the id are mixed so ids differing in either word give different seeds; 16
		// bits are taken, so the result lies in [0,1].
		long mixed = hollowId.getMostSignificantBits() * -7046029254386353131L
				^ hollowId.getLeastSignificantBits();
		return (mixed >>> 40 & 0xFFFFL) / 65535.0F;
	}
}
