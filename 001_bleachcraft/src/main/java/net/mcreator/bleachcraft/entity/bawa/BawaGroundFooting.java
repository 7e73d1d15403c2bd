/*
 * Height tests for choosing ground support, each with a 0.01 tolerance.
 */
package net.mcreator.bleachcraft.entity.bawa;

public final class BawaGroundFooting {
	private BawaGroundFooting() {
	}

	public static final double MAX_SUPPORT_SPREAD = 2.0;
	public static final double MAX_RECOIL_RISE = 0.75;

	public static boolean supported(double highest, double lowest) {
		return highest - lowest <= MAX_SUPPORT_SPREAD + 0.01;
	}

	public static boolean escape(double highest, double lowest, double currentY, double currentSpread) {
		return highest <= currentY + 0.01 && (highest - lowest) <= currentSpread + 0.01;
	}

	public static boolean safeBackstep(double forwardTravel, double fromY, double toY, double targetY) {
		// A step is allowed if it does not go backward, does not rise, or ends at most 0.75 above
		// the target.
		return forwardTravel >= -0.001 || toY <= fromY + 0.01 || toY <= targetY + MAX_RECOIL_RISE;
	}
}
