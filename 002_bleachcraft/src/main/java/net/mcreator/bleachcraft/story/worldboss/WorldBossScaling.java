/*
 * Returns a boss hit's scale, multiplied by the enrage factor only while the fight is enraged.
 */
package net.mcreator.bleachcraft.story.worldboss;

/** How hard the world boss hits: the order scale, raised once the fight enrages. */
public final class WorldBossScaling {
	/** The enrage's multiplier on the boss's hits. */
	public static final float ENRAGE = 1.5F;

	private WorldBossScaling() {
	}

	/**
	 * Example: a base of 8 gives 12 when enraged and stays 8 otherwise.
	 */
	public static float hitScale(float base, boolean enraged) {
		return enraged ? base * ENRAGE : base;
	}
}
