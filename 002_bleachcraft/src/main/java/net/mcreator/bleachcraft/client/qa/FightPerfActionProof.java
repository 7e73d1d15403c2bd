/*
 * Decides whether an NPC showed action in a fight measurement. Any action change counts; otherwise
 * a known role must show a positive tally delta on one of its activity keys.
 */
package net.mcreator.bleachcraft.client.qa;

import java.util.Map;
import java.util.Set;

final class FightPerfActionProof {

	/**
	 * Ids not listed here, or null, can only pass through actionChanges.
	 */
	private static final Map<String, Set<String>> ROLE_ACTIVITY_KEYS = Map.of(
			"kido_corps_binder",
			Set.of(
					"kido_kuyo_shibari",
					"kido_senju_koten_taiho",
					"kido_hainawa",
					"kido_rikujokoro",
					"kido_hyapporankan",
					"kido_shitotsu_sansen",
					"kido_sai",
					"kido_shakkaho",
					"kido_tozansho",
					"kido_sekienton",
					"kido_danku",
					"kaido_done"),
			"fourth_medic",
			Set.of(
					"kido_tozansho",
					"kido_shitotsu_sansen",
					"kido_sai",
					"kido_sho",
					"kido_shakkaho",
					"kido_sekienton",
					"kaido_done"),
			"first_lieutenant",
			Set.of(
					"kido_byakurai",
					"kido_rikujokoro",
					"kido_shakkaho",
					"kido_zangerin",
					"kido_sekienton",
					"kido_danku"),
			"uryu_boss",
			Set.of(
					"quincy_licht_regen",
					"quincy_seele_schneider",
					"quincy_geldschrank",
					"quincy_gritz",
					"quincy_sprenger",
					"quincy_heizen",
					"quincy_ransotengai",
					"quincy_pfeil_sturm",
					"quincy_letzt_stil_arrow"));

	private FightPerfActionProof() {}

	/**
	 * Example: for "fourth_medic" with 0 changes and {kido_sho=1}, the result is true. The same
	 * delta for "uryu_boss" gives false. Keys absent from the delta count as 0.
	 */
	static boolean hasActionProof(String npcId, int actionChanges, Map<String, Integer> tallyDelta) {
		if (actionChanges > 0) {
			return true;
		}
		Set<String> activityKeys = npcId == null ? null : ROLE_ACTIVITY_KEYS.get(npcId);
		if (activityKeys == null) {
			return false;
		}
		return activityKeys.stream().anyMatch(key -> tallyDelta.getOrDefault(key, 0) > 0);
	}
}
