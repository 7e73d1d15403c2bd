package net.mcreator.bleachcraft.combat.terrain;

/** Allows one terrain commit per action, between ticks 10 and 12, once contact is resolved or at tick 12 at the latest. */
public final class ImpactCommit {
	/**
	 * No action starts as current, so the first call always resets.
	 */
	private long sequence = Long.MIN_VALUE;
	private boolean consumed;

	public boolean resolve(long action, int tick, boolean valid, boolean contactResolved) {
		if (sequence != action) {
			sequence = action;
			consumed = false;
		}
		// A contact-resolved commit may fire at tick 10 or 11; otherwise tick 12 forces it, and
		// once consumed nothing more fires until the action changes.
		if (!consumed && valid && tick >= 10 && tick <= 12 && (contactResolved || tick >= 12)) {
			consumed = true;
			return true;
		}
		return false;
	}
}
