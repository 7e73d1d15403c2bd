/*
 * Moves a fixed set of flat persistent-data keys between a player and a saved per-character tag.
 * capture copies the allowed keys out. restore first removes every allowed key from the live data
 * and then copies the saved allowed keys in, so allowed keys from one character don't carry over
 * to the next.
 */
package net.mcreator.bleachcraft.characterflow;

import java.util.ArrayList;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/** Allowlist of flat player NBT keys that are captured and restored per character. */
public final class CharacterSlotRuntimeState {
	private static final Set<String> EXACT_KEYS = Set.of(
			"bc_rescue_wounded_broken_asauchi_miss_streak",
			"bc_reroll_unviewed",
			"bc_random_zanpakuto_granted",
			"bc_shinigami_captain_cloak_granted",
			"bc_shadows_return_anchor",
			"bc_garganta_return_anchor",
			"bc_tutorial_step",
			"bc_tutorial_reward_levels",
			"bc_tutorial_yume_souls_paid",
			"bc_maiden_met",
			"bc_maiden_offered",
			"bc_story_state",
			"bc_bonfire_arrival_told",
			"bc_bonfire_respawn",
			"bc_faction_loyalty",
			"bc_quest_log",
			"bc_travel_state",
			"bc_order_board",
			"bleachcraft_lostSoulHeavyPunchRewardApplied",
			"bleachcraft_lostSoulFuryComboRewardApplied");
	private static final String REROLL_LAST_PREFIX = "bc_reroll_last_";
	private static final int MAX_KEYS = 128;
	private static final int MAX_KEY_LENGTH = 160;

	private CharacterSlotRuntimeState() {
	}

	public static CompoundTag capture(ServerPlayer player) {
		return player == null ? new CompoundTag() : filteredCopy(player.getPersistentData());
	}

	public static void restore(ServerPlayer player, CompoundTag saved) {
		if (player == null)
			return;
		restore(player.getPersistentData(), saved);
	}

	static void restore(CompoundTag persistent, CompoundTag saved) {
		// Iterates a copy of the key set because keys are removed during the loop; removal ignores
		// the length limit, so an over-long allowed key is dropped and not restored.
		for (String key : new ArrayList<>(persistent.keySet()))
			if (isAllowedKey(key))
				persistent.remove(key);
		CompoundTag filtered = filteredCopy(saved);
		for (String key : filtered.keySet()) {
			Tag value = filtered.get(key);
			if (value != null)
				persistent.put(key, value.copy());
		}
	}

	static CompoundTag filteredCopy(CompoundTag source) {
		CompoundTag filtered = new CompoundTag();
		if (source == null)
			return filtered;
		int copied = 0;
		for (String key : source.keySet()) {
			// Keys outside the allowlist or longer than 160 characters are skipped, and once 128
			// are copied every further key is skipped too.
			if (!isAllowedKey(key) || key.length() > MAX_KEY_LENGTH || copied >= MAX_KEYS)
				continue;
			Tag value = source.get(key);
			if (value != null) {
				filtered.put(key, value.copy());
				copied++;
			}
		}
		return filtered;
	}

	static boolean isAllowedKey(String key) {
		// Allowed are the exact names above plus any key starting with bc_reroll_last_.
		return key != null && (EXACT_KEYS.contains(key) || key.startsWith(REROLL_LAST_PREFIX));
	}
}
