/*
 * Keeps an allowlist of persistent-data keys that belong to a character: a set of exact names plus
 * a "bc_reroll_last_" prefix. capture copies only those entries. restore first deletes every
 * allowed key from the live data and then writes back the allowed keys from the saved tag. A key
 * the saved tag lacks therefore ends up absent, and keys outside the allowlist are never touched.
 */
package net.mcreator.bleachcraft.characterflow;

import java.util.ArrayList;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/** Character-specific entries of the player's persistent data, captured and restored per slot. */
public final class CharacterSlotRuntimeState {
    /** Persistent-data keys that belong to the active character. */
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
            "bc_inner_return",
            "bc_last_beast_form",
            "bleachcraft_lostSoulHeavyPunchRewardApplied",
            "bleachcraft_lostSoulFuryComboRewardApplied");
    /**
     * Any key with this prefix counts as character-scoped, in addition to the exact names.
     */
    private static final String REROLL_LAST_PREFIX = "bc_reroll_last_";
    /**
     * Caps the number of entries a filtered copy may hold; entries past it are dropped.
     */
    private static final int MAX_KEYS = 128;
    private static final int MAX_KEY_LENGTH = 160;

    private CharacterSlotRuntimeState() {
    }

    public static CompoundTag capture(ServerPlayer player) {
        // A null player yields an empty tag rather than an exception.
        return player == null ? new CompoundTag() : filteredCopy(player.getPersistentData());
    }

    public static void restore(ServerPlayer player, CompoundTag saved) {
        if (player == null) return;
        restore(player.getPersistentData(), saved);
    }

    /** Removes every recognized character-scoped key before applying only the saved allowlist. */
    static void restore(CompoundTag persistent, CompoundTag saved) {
        // Iterates over a copy of the key set, because removing from the compound while looping
        // over its own keys would change the set mid-loop.
        for (String key : new java.util.ArrayList<>(persistent.keySet())) {
            // Removes the key even when the saved tag lacks it, so the previous character's value
            // does not carry over.
            if (isAllowedKey(key)) persistent.remove(key);
        }
        // The saved tag is filtered again, so foreign or overlong keys in it never reach the live
        // data; a null saved tag only clears the entries.
        CompoundTag filtered = filteredCopy(saved);
        for (String key : filtered.keySet()) {
            Tag value = filtered.get(key);
            if (value != null) persistent.put(key, value.copy());
        }
    }

    /** Copies only allowed keys, limited in key length and number of entries. */
    static CompoundTag filteredCopy(CompoundTag source) {
        CompoundTag filtered = new CompoundTag();
        if (source == null) return filtered;
        int copied = 0;
        for (String key : source.keySet()) {
            // Overlong keys are skipped and not counted; once 128 entries are copied the loop
            // stops, and the result depends on the key set's iteration order.
            if (!isAllowedKey(key) || key.length() > MAX_KEY_LENGTH) continue;
            if (copied >= MAX_KEYS) break;
            Tag value = source.get(key);
            if (value != null) {
                filtered.put(key, value.copy());
                copied++;
            }
        }
        return filtered;
    }

    static boolean isAllowedKey(String key) {
        // A null key is never allowed.
        return key != null && (EXACT_KEYS.contains(key) || key.startsWith(REROLL_LAST_PREFIX));
    }
}
