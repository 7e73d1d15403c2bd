/*
 * Keeps a player's five Move slots consistent with Lost Soul progression each time reconcile runs,
 * whether from login, dimension change, respawn, sanitizeHotbar or onLevelChanged. In the Lost
 * Soul state it renames the old fury_kick id to fury_combo. It then grants Heavy Punch to Move1
 * after mission 2 and Fury Combo to Move2 after mission 3, each only while its persistent flag is
 * unset. Outside that state it blanks every Lost Soul ability. Slot values are compared after
 * normalize, and any change clears Lost Soul cooldowns and syncs the variables.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.combat.LostSoulBalance;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Central Lost Soul hotbar reconciliation. Players outside the Lost Soul state are
 * scrubbed of Lost Soul-only abilities. Mission 2 grants Heavy Punch to slot 1;
 * Mission 3 grants Fury Combo to slot 2.
 */
public final class LostSoulProgressionRewards {
	/**
	 * Persistent-data keys that mark a reward as granted. While a key is set,
	 * applyEarnedMissionRewards skips that grant, so a slot the player has since changed is left
	 * as it is.
	 */
	private static final String HEAVY_PUNCH_REWARD_APPLIED = "bleachcraft_lostSoulHeavyPunchRewardApplied";
	private static final String FURY_COMBO_REWARD_APPLIED = "bleachcraft_lostSoulFuryComboRewardApplied";

	private LostSoulProgressionRewards() {}

	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) reconcile(player, false);
	}

	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) reconcile(player, false);
	}

	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) reconcile(player, false);
	}

	public static void sanitizeHotbar(ServerPlayer player) {
		reconcile(player, false);
	}

	public static void onLevelChanged(ServerPlayer player) {
		// Only this entry point passes notify=true, so only a level change shows the slot
		// messages.
		reconcile(player, true);
	}

	private static void reconcile(ServerPlayer player, boolean notify) {
		if (player == null) return;
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (variables == null) return;

		boolean changed;
		if (LostSoulBalance.isLostSoulState(variables.Race, variables.Rank)) {
			// Each step's result is combined with |=, so a change from any step triggers the sync
			// below.
			changed = migrateLegacyFuryCombo(variables);
			changed |= applyEarnedMissionRewards(player, variables, notify);
		} else {
			changed = clearLostSoulAbilities(variables);
		}

		// Cooldowns are cleared and variables synced only when a slot or flag actually changed.
		if (changed) {
			LostSoulAbilityDispatcher.clearAllCooldowns(player);
			variables.syncPlayerVariables(player);
		}
	}

	private static boolean applyEarnedMissionRewards(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables, boolean notify) {
		boolean changed = false;
		if (LostSoulBalance.hasCompletedSecondMissionAsLostSoul(player)
			&& !player.getPersistentData().getBooleanOr(HEAVY_PUNCH_REWARD_APPLIED, false)) {
			changed |= assignHeavyPunch(player, variables, notify);
		}
		if (LostSoulBalance.hasCompletedThirdMissionAsLostSoul(player)
			&& !player.getPersistentData().getBooleanOr(FURY_COMBO_REWARD_APPLIED, false)) {
			changed |= assignFuryCombo(player, variables, notify);
		}
		return changed;
	}

	private static boolean assignHeavyPunch(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables, boolean notify) {
		// This counts as a change only if Move1 did not already normalize to heavy_punch; for
		// example, "Bleachcraft:Heavy Punch" already matches.
		boolean changed = !LostSoulHeavyPunch.ID.equals(normalize(variables.Move1));
		variables.Move1 = LostSoulHeavyPunch.ID;
		// Slot 1 is protected, and any other slot holding Heavy Punch is blanked so the ability
		// appears only once.
		changed |= clearDuplicateAbility(variables, LostSoulHeavyPunch.ID, 1);

		// Setting the flag counts as a change even when the slots were already right, so the first
		// grant always leads to a sync.
		if (!player.getPersistentData().getBooleanOr(HEAVY_PUNCH_REWARD_APPLIED, false)) {
			player.getPersistentData().putBoolean(HEAVY_PUNCH_REWARD_APPLIED, true);
			changed = true;
		}
		if (notify) {
			player.sendSystemMessage(Component.literal("Heavy Punch assigned to slot 1."), true);
		}
		return changed;
	}

	private static boolean assignFuryCombo(ServerPlayer player, BleachcraftModVariables.PlayerVariables variables, boolean notify) {
		boolean changed = !"fury_combo".equals(normalize(variables.Move2));
		variables.Move2 = "fury_combo";
		changed |= clearDuplicateAbility(variables, "fury_combo", 2);
		// The legacy fury_kick id is also removed from every slot other than 2.
		changed |= clearDuplicateAbility(variables, "fury_kick", 2);

		if (!player.getPersistentData().getBooleanOr(FURY_COMBO_REWARD_APPLIED, false)) {
			player.getPersistentData().putBoolean(FURY_COMBO_REWARD_APPLIED, true);
			changed = true;
		}
		if (notify) {
			player.sendSystemMessage(Component.literal("Fury Combo assigned to slot 2."), true);
		}
		return changed;
	}

	/**
	 * protectedSlot is 1-based and names the slot to keep; a value outside 1..5 clears the id from
	 * all five slots.
	 */
	private static boolean clearDuplicateAbility(BleachcraftModVariables.PlayerVariables variables, String abilityId, int protectedSlot) {
		boolean changed = false;
		if (protectedSlot != 1 && isAbility(variables.Move1, abilityId)) {
			variables.Move1 = "";
			changed = true;
		}
		if (protectedSlot != 2 && isAbility(variables.Move2, abilityId)) {
			variables.Move2 = "";
			changed = true;
		}
		if (protectedSlot != 3 && isAbility(variables.Move3, abilityId)) {
			variables.Move3 = "";
			changed = true;
		}
		if (protectedSlot != 4 && isAbility(variables.Move4, abilityId)) {
			variables.Move4 = "";
			changed = true;
		}
		if (protectedSlot != 5 && isAbility(variables.Move5, abilityId)) {
			variables.Move5 = "";
			changed = true;
		}
		return changed;
	}

	/**
	 * Blanks any slot holding heavy_punch, fury_combo or the legacy fury_kick; it is used when the
	 * player is not in the Lost Soul state.
	 */
	private static boolean clearLostSoulAbilities(BleachcraftModVariables.PlayerVariables variables) {
		boolean changed = false;
		if (isLostSoulHotbarAbility(variables.Move1)) { variables.Move1 = ""; changed = true; }
		if (isLostSoulHotbarAbility(variables.Move2)) { variables.Move2 = ""; changed = true; }
		if (isLostSoulHotbarAbility(variables.Move3)) { variables.Move3 = ""; changed = true; }
		if (isLostSoulHotbarAbility(variables.Move4)) { variables.Move4 = ""; changed = true; }
		if (isLostSoulHotbarAbility(variables.Move5)) { variables.Move5 = ""; changed = true; }
		return changed;
	}

	private static boolean migrateLegacyFuryCombo(BleachcraftModVariables.PlayerVariables variables) {
		boolean changed = false;
		if (isAbility(variables.Move1, "fury_kick")) { variables.Move1 = "fury_combo"; changed = true; }
		if (isAbility(variables.Move2, "fury_kick")) { variables.Move2 = "fury_combo"; changed = true; }
		if (isAbility(variables.Move3, "fury_kick")) { variables.Move3 = "fury_combo"; changed = true; }
		if (isAbility(variables.Move4, "fury_kick")) { variables.Move4 = "fury_combo"; changed = true; }
		if (isAbility(variables.Move5, "fury_kick")) { variables.Move5 = "fury_combo"; changed = true; }
		return changed;
	}

	private static boolean isLostSoulHotbarAbility(String value) {
		return isAbility(value, LostSoulHeavyPunch.ID)
			|| isAbility(value, "fury_combo")
			|| isAbility(value, "fury_kick");
	}

	private static boolean isAbility(String value, String abilityId) {
		return normalize(abilityId).equals(normalize(value));
	}

	/**
	 * Null becomes the empty string, so an unset slot matches none of the ability ids used here.
	 */
	private static String normalize(String value) {
		if (value == null) return "";
		// Quotes are stripped, the value is trimmed, and it is lowercased with Locale.ROOT so
		// casing does not depend on the server locale. A namespace before the first colon is
		// dropped unless that colon is the last character. Example: "Bleachcraft:Heavy Punch"
		// becomes bleachcraft:heavy punch, then heavy punch, then heavy_punch.
		String normalized = value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
		int colon = normalized.indexOf(':');
		if (colon >= 0 && colon < normalized.length() - 1) normalized = normalized.substring(colon + 1);
		return normalized.replace(' ', '_');
	}
}
