package net.mcreator.bleachcraft.client.customization;

import net.mcreator.bleachcraft.network.HumanoidCustomizationActionPayload;

/** Pure reroll-target rules kept separate from button rendering. */
final class HumanoidCustomizationRouting {
	private HumanoidCustomizationRouting() {
	}

	record Reroll(HumanoidCustomizationActionPayload.Action action, int cost) {
	}

	/**
	 * Resolves the hair-colour reroll for a row. Both layers are rerolled (cost 2)
	 * when requested and secondary hair exists; the secondary row yields null
	 * without secondary hair.
	 */
	static Reroll hairColor(boolean secondaryRow, boolean natural,
			boolean bothChecked, boolean secondaryHairPresent) {
		// The both-layers case comes first and ignores secondaryRow, so either row can trigger it.
		if (bothChecked && secondaryHairPresent) {
			return new Reroll(natural
					? HumanoidCustomizationActionPayload.Action.REROLL_BOTH_HAIR_COLOR_NATURAL
					: HumanoidCustomizationActionPayload.Action.REROLL_BOTH_HAIR_COLOR_RANDOM, 2);
		}
		if (secondaryRow) {
			// A null result means there is no valid reroll for this row.
			return secondaryHairPresent
					? new Reroll(natural
							? HumanoidCustomizationActionPayload.Action.REROLL_HAIR_2_COLOR_NATURAL
							: HumanoidCustomizationActionPayload.Action.REROLL_HAIR_2_COLOR_RANDOM, 1)
					: null;
		}
		return new Reroll(natural
				? HumanoidCustomizationActionPayload.Action.REROLL_HAIR_COLOR_NATURAL
				: HumanoidCustomizationActionPayload.Action.REROLL_HAIR_COLOR_RANDOM, 1);
	}
}
