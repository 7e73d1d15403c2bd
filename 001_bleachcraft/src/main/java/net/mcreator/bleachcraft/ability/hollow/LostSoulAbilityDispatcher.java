/*
 * Server-side handler for a basic battle-hotbar slot press that resolves to a Lost Soul move,
 * heavy punch or fury combo. The slot's label comes from the player's saved Move1–Move5 fields and
 * is normalized. It then passes these gates in order: eligibility, the global hotbar buffer, this
 * domain's per-slot cooldown, and the cast gate. Only a successful use records the cast and starts
 * both the slot cooldown and the global buffer.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.Locale;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastKeys;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarGlobalBuffer;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class LostSoulAbilityDispatcher {
	public static final String COOLDOWN_DOMAIN = "lost_soul_hotbar";

	private LostSoulAbilityDispatcher() {
	}

	/**
	 * Returns false only when the press is not a Lost Soul move, which leaves it for other
	 * handlers. Once the move is recognized, it returns true even when the move is refused or
	 * fails.
	 */
	public static boolean onClientUseHotbarSlot(ServerPlayer player, int slot1to9) {
		if (player == null || player.level().isClientSide())
			return false;
		if (!BattleHotbarSlots.isBasicSlot(slot1to9))
			return false;
		String id = normalize(getMoveLabel(player, slot1to9));
		if (!isLostSoulAbility(id))
			return false;
		if (!canAssign(player, id)) {
			player.sendSystemMessage(Component.literal(ineligibleMessage(id)), true);
			return true;
		}
		if (BattleHotbarGlobalBuffer.isBuffered(player) || BattleHotbarCooldownService.denyIfOnCooldown(player, COOLDOWN_DOMAIN, slot1to9))
			return true;
		String abilityKey = AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, id);
		if (!AbilityCastGateService.canStart(player, abilityKey))
			return true;
		// Cooldowns start only after a successful use, so a miss or a lack of Reiryoku can be
		// retried at once.
		if (tryUse(player, id)) {
			AbilityCastGateService.recordSuccessfulCast(player, abilityKey);
			BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, cooldownTicks(id));
			BattleHotbarGlobalBuffer.start(player);
		}
		return true;
	}

	public static boolean isLostSoulAbility(String id) {
		String normalized = normalize(id);
		return "heavy_punch".equals(normalized) || LostSoulFuryCombo.matches(normalized);
	}

	public static boolean canAssign(ServerPlayer player, String id) {
		String normalized = normalize(id);
		if ("heavy_punch".equals(normalized))
			return LostSoulHeavyPunch.isEligible(player);
		if (LostSoulFuryCombo.matches(normalized))
			return LostSoulFuryCombo.isEligible(player);
		return false;
	}

	public static void clearAllCooldowns(ServerPlayer player) {
		if (player != null)
			clearAllCooldownsByUUID(player.getUUID());
	}

	public static void clearAllCooldownsByUUID(UUID uuid) {
		if (uuid == null)
			return;
		BattleHotbarCooldownService.clear(uuid, COOLDOWN_DOMAIN);
		BattleHotbarGlobalBuffer.clear(uuid);
	}

	private static String ineligibleMessage(String id) {
		if (LostSoulFuryCombo.matches(normalize(id)))
			return "Fury Combo unlocks at level 4.";
		return "Heavy Punch unlocks at level 3.";
	}

	private static boolean tryUse(ServerPlayer player, String id) {
		if ("heavy_punch".equals(id))
			return LostSoulHeavyPunch.tryUse(player);
		if (LostSoulFuryCombo.matches(id))
			return LostSoulFuryCombo.tryUse(player);
		return false;
	}

	/**
	 * Fury combo uses its own 320-tick constant, and any other id, in practice heavy punch, gets
	 * 240 ticks.
	 */
	private static int cooldownTicks(String id) {
		return LostSoulFuryCombo.matches(id) ? LostSoulFuryCombo.COOLDOWN_TICKS : 240;
	}

	private static String getMoveLabel(ServerPlayer player, int slot1to9) {
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (variables == null)
			return "";
		// Only slots 1 to 5 carry a move; any other slot yields an empty label, which no Lost Soul
		// id matches.
		return switch (slot1to9) {
		case 1 -> nz(variables.Move1);
		case 2 -> nz(variables.Move2);
		case 3 -> nz(variables.Move3);
		case 4 -> nz(variables.Move4);
		case 5 -> nz(variables.Move5);
		default -> "";
		};
	}

	/**
	 * Example: " Lost:Heavy Punch " becomes "lost:heavy punch", then "heavy punch" once the prefix
	 * is cut, then "heavy_punch". A trailing colon, as in "abc:", keeps the whole string.
	 */
	private static String normalize(String raw) {
		if (raw == null)
			return "";
		String value = raw.trim().toLowerCase(Locale.ROOT);
		int colon = value.indexOf(':');
		if (colon >= 0 && colon < value.length() - 1)
			value = value.substring(colon + 1);
		return value.replace(' ', '_');
	}

	private static String nz(String value) {
		return value == null ? "" : value;
	}
}
