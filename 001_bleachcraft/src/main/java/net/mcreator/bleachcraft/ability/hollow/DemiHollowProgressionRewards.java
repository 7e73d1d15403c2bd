/*
 * Keeps the Demi-Hollow hotbar matching what the player has earned. The three event handlers and
 * onLevelChanged all lead to sanitizeHotbar, which runs the roar and web-snare passes before the
 * slot-two pass. onLevelChanged first tries to put the newly expected ability straight into slot
 * two, and calls sanitizeHotbar when that shortcut does not apply. Every path that changes the
 * hotbar clears all Demi-Hollow cooldowns and syncs the player variables to the client.
 */
package net.mcreator.bleachcraft.ability.hollow;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Keeps the Demi-Hollow abilities on the hotbar in step with the player's earned
 * Demi Shape; slot two holds the current form's ability (Rending Bite or Venom Thread).
 */
public final class DemiHollowProgressionRewards {
	private DemiHollowProgressionRewards() {}

	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			sanitizeHotbar(player);
	}

	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			sanitizeHotbar(player);
	}

	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			sanitizeHotbar(player);
	}

	/**
	 * The fast path runs only when Move2 is blank or holds the other form's slot-two ability. If
	 * nothing is expected, the expected ability is already there, or slot two holds an unrelated
	 * ability, the general sanitize runs instead.
	 */
	public static void onLevelChanged(ServerPlayer player) {
		if (player == null || !hasEarnedShape(player))
			return;
		BleachcraftModVariables.PlayerVariables variables = DemiHollowAbilitySupport.variables(player);
		if (variables == null)
			return;
		String expected = DemiHollowAbilitySupport.slotTwoAbilityForCurrentForm(player, true);
		if (expected.isEmpty() || DemiHollowAbilitySupport.isAbility(variables.Move2, expected)
				|| !DemiHollowAbilitySupport.isBlank(variables.Move2) && !isDemiSlotTwoAbility(variables.Move2)) {
			sanitizeHotbar(player);
			return;
		}
		variables.Move2 = expected;
		// Both cleanups run after the assignment. The first removes copies of the new ability
		// outside slot two, and the second removes the previous form's ability, for example a
		// leftover bite when the form now expects Venom Thread.
		DemiHollowAbilitySupport.clearDuplicateAbility(variables, expected, 2);
		clearOtherSlotTwoAbility(variables, expected);
		DemiHollowAbilityDispatcher.clearAllCooldowns(player);
		variables.syncPlayerVariables(player);
		player.sendSystemMessage(Component.literal(displayName(expected) + " assigned to slot 2."), true);
	}

	public static void sanitizeHotbar(ServerPlayer player) {
		if (player == null)
			return;
		FishboneRoarAbility.sanitizeHotbar(player);
		SpiderWebSnareAbility.sanitizeHotbar(player);
		sanitizeSlotTwo(player);
	}

	/**
	 * True only when abilityId is the slot-two ability the current form expects, so Rending Bite
	 * is refused for a player whose form calls for Venom Thread.
	 */
	public static boolean isEligibleForAbility(ServerPlayer player, String abilityId) {
		return player != null && abilityId != null
				&& DemiHollowAbilitySupport.isAbility(DemiHollowAbilitySupport.slotTwoAbilityForCurrentForm(player, true), abilityId);
	}

	public static boolean hasEarnedShape(ServerPlayer player) {
		return DemiHollowAbilitySupport.hasEarnedShape(player);
	}

	/**
	 * With no expected ability, both slot-two abilities are stripped from every slot. Otherwise
	 * stale copies go first, so Move2 ends up blank, holding the expected id, or holding a
	 * non-Demi ability. Only the first two cases are then filled, so an unrelated ability in slot
	 * two stays. The variables sync only on a change.
	 */
	private static void sanitizeSlotTwo(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables variables = DemiHollowAbilitySupport.variables(player);
		if (variables == null)
			return;
		String expected = DemiHollowAbilitySupport.slotTwoAbilityForCurrentForm(player, true);
		boolean changed = false;
		if (expected.isEmpty()) {
			changed = DemiHollowAbilitySupport.clearAnyAbility(variables, "fishbone_rending_bite", "spider_venom_thread");
		} else {
			changed = clearInvalidSlotTwoAbilities(variables, expected);
			if (DemiHollowAbilitySupport.isBlank(variables.Move2) || isDemiSlotTwoAbility(variables.Move2)) {
				if (!DemiHollowAbilitySupport.isAbility(variables.Move2, expected)) {
					variables.Move2 = expected;
					changed = true;
				}
				changed |= DemiHollowAbilitySupport.clearDuplicateAbility(variables, expected, 2);
			}
		}
		if (changed) {
			DemiHollowAbilityDispatcher.clearAllCooldowns(player);
			variables.syncPlayerVariables(player);
		}
	}

	/**
	 * Example: the expected ability is Rending Bite, slot 2 holds Venom Thread and slot 4 holds
	 * Rending Bite. Both slots are blanked and true is returned, and sanitizeSlotTwo then writes
	 * Rending Bite into slot 2.
	 */
	private static boolean clearInvalidSlotTwoAbilities(BleachcraftModVariables.PlayerVariables variables, String expected) {
		boolean changed = false;
		for (int slot = 1; slot <= 5; slot++) {
			String current = DemiHollowAbilitySupport.getMoveSlot(variables, slot);
			if (isDemiSlotTwoAbility(current) && (slot != 2 || !DemiHollowAbilitySupport.isAbility(current, expected))) {
				DemiHollowAbilitySupport.setMoveSlot(variables, slot, "");
				changed = true;
			}
		}
		return changed;
	}

	private static void clearOtherSlotTwoAbility(BleachcraftModVariables.PlayerVariables variables, String expected) {
		if (!"fishbone_rending_bite".equals(expected))
			DemiHollowAbilitySupport.clearDuplicateAbility(variables, "fishbone_rending_bite", -1);
		if (!"spider_venom_thread".equals(expected))
			DemiHollowAbilitySupport.clearDuplicateAbility(variables, "spider_venom_thread", -1);
	}

	private static boolean isDemiSlotTwoAbility(String id) {
		return DemiHollowAbilitySupport.isAnyAbility(id, "fishbone_rending_bite", "spider_venom_thread");
	}

	private static String displayName(String id) {
		return "fishbone_rending_bite".equals(id) ? "Rending Bite" : "spider_venom_thread".equals(id) ? "Venom Thread" : "Demi-Hollow ability";
	}
}
