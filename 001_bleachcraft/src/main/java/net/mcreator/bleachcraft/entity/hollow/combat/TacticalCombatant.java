package net.mcreator.bleachcraft.entity.hollow.combat;

import java.util.UUID;

/**
 * The optional tactical plane of a creature brain.
 */
public interface TacticalCombatant {

	void onAttackDefended(boolean challengeStance);

	/** The brain drops its queued intent so a breakout can take over. */
	void yieldToBreakout();

	/** Breaker-aware variant; by default it ignores the breaker and yields. */
	default void yieldToBreakout(UUID breakerUuid) {
		yieldToBreakout();
	}
}
