/*
 * Keeps a Demi-Hollow player's move slots in line with their current body form and the slot-two
 * ability that form has earned. Login, dimension-change and respawn events, and most other paths
 * here, end in sanitizeHotbar. It runs the Fishbone Roar and Spider Web Snare sanitizers, then
 * sanitizeSlotTwo. onLevelChanged puts a newly earned ability into slot 2, and onBodyChanged swaps
 * the old form's abilities in slots 1 to 4 for the new form's. Every slot rewrite made in this
 * class is followed by clearing all cooldowns and syncing the player variables.
 */
package net.mcreator.bleachcraft.ability.hollow;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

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
	 * Does nothing until the shape is earned. If the form has no slot-two ability, or slot 2
	 * already holds it, the method only sanitizes.
	 */
	public static void onLevelChanged(ServerPlayer player) {
		if (player == null || !hasEarnedShape(player))
			return;
		BleachcraftModVariables.PlayerVariables vars = DemiHollowAbilitySupport.variables(player);
		if (vars == null)
			return;
		String abilityId = DemiHollowAbilitySupport.slotTwoAbilityForCurrentForm(player, true);
		if (abilityId.isEmpty()) {
			sanitizeHotbar(player);
			return;
		}
		if (DemiHollowAbilitySupport.isAbility(vars.Move2, abilityId)) {
			sanitizeHotbar(player);
			return;
		}
		// Assign the earned ability to slot 2 with a direct variable set and sync, but only
		// when slot 2 is empty or holds another Demi-Hollow slot-two ability.
		if (DemiHollowAbilitySupport.isBlank(vars.Move2) || isDemiSlotTwoAbility(vars.Move2)) {
			vars.Move2 = abilityId;
			DemiHollowAbilitySupport.clearDuplicateAbility(vars, abilityId, 2);
			// Removes the other form's slot-two ability, so the two Demi slot-two abilities are
			// not both left on the hotbar.
			clearOtherSlotTwoAbility(vars, abilityId);
			DemiHollowAbilityDispatcher.clearAllCooldowns(player);
			vars.syncPlayerVariables(player);
			player.sendSystemMessage(Component.literal(displayName(abilityId) + " assigned to slot 2."), true);
		} else {
			sanitizeHotbar(player);
		}
	}

	public static boolean isEligibleForAbility(ServerPlayer player, String abilityId) {
		if (player == null || abilityId == null)
			return false;
		// True only when the ability the current form has earned for slot two equals abilityId.
		String eligibleAbility = DemiHollowAbilitySupport.slotTwoAbilityForCurrentForm(player, true);
		return DemiHollowAbilitySupport.isAbility(eligibleAbility, abilityId);
	}

	public static boolean hasEarnedShape(ServerPlayer player) {
		return DemiHollowAbilitySupport.hasEarnedShape(player);
	}

	private static void sanitizeSlotTwo(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = DemiHollowAbilitySupport.variables(player);
		if (vars == null)
			return;

		String eligibleAbility = DemiHollowAbilitySupport.slotTwoAbilityForCurrentForm(player, true);
		boolean changed = false;
		// With no eligible ability, both Demi slot-two abilities are removed wherever they sit.
		if (eligibleAbility.isEmpty()) {
			changed = DemiHollowAbilitySupport.clearAnyAbility(vars, "fishbone_rending_bite",
					"spider_venom_thread");
		} else {
			// After this, slot 2 can hold only the eligible ability, nothing, or a non-Demi
			// ability. Example: the eligible ability is spider_venom_thread, slot 5 holds
			// fishbone_rending_bite and slot 2 is blank. Slot 5 is cleared, slot 2 gets venom
			// thread, and the player's cooldowns are cleared and variables synced.
			changed = clearInvalidSlotTwoAbilities(vars, eligibleAbility);
			if (DemiHollowAbilitySupport.isBlank(vars.Move2) || isDemiSlotTwoAbility(vars.Move2)) {
				if (!DemiHollowAbilitySupport.isAbility(vars.Move2, eligibleAbility)) {
					vars.Move2 = eligibleAbility;
					changed = true;
				}
				// The |= keeps an earlier true, so a change made in an earlier step still triggers
				// the sync.
				changed |= DemiHollowAbilitySupport.clearDuplicateAbility(vars, eligibleAbility, 2);
			}
		}
		if (changed) {
			DemiHollowAbilityDispatcher.clearAllCooldowns(player);
			vars.syncPlayerVariables(player);
		}
	}

	private static boolean clearInvalidSlotTwoAbilities(BleachcraftModVariables.PlayerVariables vars,
			String eligibleAbility) {
		boolean changed = false;
		for (int slot = 1; slot <= 8; slot++) {
			String ability = DemiHollowAbilitySupport.getMoveSlot(vars, slot);
			if (!isDemiSlotTwoAbility(ability))
				continue;
			// The eligible ability survives only in slot 2, so a copy of it in slot 4 is cleared
			// as well.
			if (slot == 2 && DemiHollowAbilitySupport.isAbility(ability, eligibleAbility))
				continue;
			DemiHollowAbilitySupport.setMoveSlot(vars, slot, "");
			changed = true;
		}
		return changed;
	}

	private static void clearOtherSlotTwoAbility(BleachcraftModVariables.PlayerVariables vars, String eligibleAbility) {
		if (!"fishbone_rending_bite".equals(eligibleAbility)) {
			DemiHollowAbilitySupport.clearDuplicateAbility(vars, "fishbone_rending_bite", -1);
		}
		if (!"spider_venom_thread".equals(eligibleAbility)) {
			DemiHollowAbilitySupport.clearDuplicateAbility(vars, "spider_venom_thread", -1);
		}
	}

	private static boolean isDemiSlotTwoAbility(String id) {
		return DemiHollowAbilitySupport.isAnyAbility(id, "fishbone_rending_bite", "spider_venom_thread");
	}

	private static String displayName(String abilityId) {
		if ("fishbone_rending_bite".equals(abilityId))
			return "Rending Bite";
		if ("spider_venom_thread".equals(abilityId))
			return "Venom Thread";
		// Fallback name for any id other than the two slot-two abilities.
		return "Demi-Hollow ability";
	}

	/**
	 * The body form changed -- swap the abilities in slots 1 to 4 that belong to the
	 * other form for the current form's counterparts.
	 */
	public static void onBodyChanged(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = DemiHollowAbilitySupport.variables(player);
		if (vars == null)
			return;
		// Any form other than "spider", including an unknown one, is treated as the fishbone form.
		boolean spider = "spider".equals(DemiHollowAbilitySupport.form(player));
		String movingId = spider ? "spider_web_snare" : "fishbone_roar";
		String holdingId = spider ? "fishbone_roar" : "spider_web_snare";
		String movingSlot2 = spider ? "spider_venom_thread" : "fishbone_rending_bite";
		String holdingSlot2 = spider ? "fishbone_rending_bite" : "spider_venom_thread";
		// The base ability and the slot-two ability of the old form are each replaced
		// by the new form's matching ability.
		for (int slot = 1; slot <= 4; slot++) {
			String slotId = DemiHollowAbilitySupport.getMoveSlot(vars, slot);
			if (DemiHollowAbilitySupport.isAbility(slotId, holdingId))
				DemiHollowAbilitySupport.setMoveSlot(vars, slot, movingId);
			else if (DemiHollowAbilitySupport.isAbility(slotId, holdingSlot2))
				DemiHollowAbilitySupport.setMoveSlot(vars, slot, movingSlot2);
		}
		DemiHollowAbilityDispatcher.clearAllCooldowns(player);
		vars.syncPlayerVariables(player);
		// The swap has already been synced, and the sanitizing that follows may sync again after
		// tidying the remaining slots.
		sanitizeHotbar(player);
	}

	public static void sanitizeHotbar(ServerPlayer player) {
		if (player == null)
			return;
		// Slot two is sanitized last, so it sees the slots as the two ability sanitizers left
		// them.
		FishboneRoarAbility.sanitizeHotbar(player);
		SpiderWebSnareAbility.sanitizeHotbar(player);
		sanitizeSlotTwo(player);
	}
}
