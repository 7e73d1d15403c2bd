package net.mcreator.bleachcraft.combat.terrain;

/// Pure dynamics of a landed impact.
public final class ImpactDynamics {
	private ImpactDynamics() {}

	public static double shakeEnvelope(double age, double distance, double strength) {
		// Zero outside the window of 18 ticks of age and 40 blocks of distance, so callers need no
		// range check.
		if (age < 0.0 || age >= 18.0 || distance >= 40.0)
			return 0.0;
		var time = Math.pow(1.0 - age / 18.0, 2.0);
		var space = Math.pow(Math.max(0.0, 1.0 - distance / 40.0), 2.0);
		// Both falloffs are quadratic: at age 9 and distance 20 a full-strength shake gives 1 *
		// 0.25 * 0.25 = 0.0625.
		return Math.clamp(strength, 0.0, 1.0) * time * space;
	}

	public static double dustRadius(double age) {
		return 16.0 * (1.0 - Math.exp(-Math.max(0.0, age) / 11.0));
	}

	// Fully visible up to age 24, faded out by age 40.
	public static float fade(double age) {
		return (float) Math.clamp((40.0 - age) / 16.0, 0.0, 1.0);
	}
}
