package net.mcreator.bleachcraft.gear.tailoring;

import net.mcreator.bleachcraft.gear.GearDamageState;
import net.mcreator.bleachcraft.inventory.BleachRarity;

/**
 * One mend restores a flat amount of damage, less for higher-rarity gear. Each point goes to
 * whichever of torn and burnt is larger, torn on a tie.
 */
public final class ReishiRepair {
	private ReishiRepair() {
	}

	/**
	 * A null rarity gets the smallest mend, 1 point, the same as the top tiers.
	 */
	public static int points(BleachRarity rarity) {
		if (rarity == null) {
			return 1;
		}
		return switch (rarity) {
			case COMMON, UNCOMMON -> 3;
			case RARE, EPIC -> 2;
			case LEGENDARY, MYTHICAL -> 1;
		};
	}

	/** Spends {@code points} on a damage code and returns the new code. */
	public static int mend(int code, int points) {
		int torn = GearDamageState.torn(code);
		int burnt = GearDamageState.burnt(code);
		// The loop stops once nothing is left, so spare points are lost. Torn 2, burnt 1 with 3
		// points goes 1/1, then 0/1, then 0/0.
		for (int i = 0; i < points && torn + burnt > 0; i++) {
			if (torn >= burnt) {
				torn--;
			} else {
				burnt--;
			}
		}
		return GearDamageState.code(torn, burnt);
	}

	/** The total damage still on a code. */
	public static int damage(int code) {
		return GearDamageState.torn(code) + GearDamageState.burnt(code);
	}
}
