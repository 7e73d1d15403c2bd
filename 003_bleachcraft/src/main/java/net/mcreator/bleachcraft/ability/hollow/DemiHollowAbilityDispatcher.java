/*
 * Routes a press of a basic Battle Hotbar slot to one of four Demi-Hollow abilities.
 * onClientUseHotbarSlot reads and normalizes the move string stored in that slot, then checks
 * eligibility, the global hotbar buffer, that ability's own cooldown domain and the cast gate, in
 * that order, before casting. A successful cast records the cast, reports mission progress and
 * starts both the per-ability cooldown and the global buffer. Parallel switch statements map each
 * id to its eligibility check, cast, cooldown length, domain and refusal message. A new ability
 * therefore needs a case in each of them and its domain in clearAllCooldownsByUUID.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastKeys;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarGlobalBuffer;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.mcreator.bleachcraft.story.hollow.HollowMissions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Wire Demi-Hollow casting into the shared Battle Hotbar system.
 *
 * Each ability keeps its own cooldown bucket, while all of them still share the
 * global hotbar buffer.
 */
public final class DemiHollowAbilityDispatcher {
	/**
	 * Each ability has its own cooldown domain, so one ability cooling down does not block the
	 * others; clearAllCooldownsByUUID clears exactly these four.
	 */
	private static final String FISHBONE_ROAR_DOMAIN = "fishbone_roar_hotbar";
	private static final String FISHBONE_RENDING_BITE_DOMAIN = "fishbone_rending_bite_hotbar";
	private static final String SPIDER_WEB_SNARE_DOMAIN = "spider_web_snare_hotbar";
	private static final String SPIDER_VENOM_THREAD_DOMAIN = "spider_venom_thread_hotbar";

	private DemiHollowAbilityDispatcher() {
	}

	/**
	 * Handles a basic hotbar slot holding a Demi-Hollow ability. Ineligible
	 * ability strings in the move slots are rejected with a message instead of
	 * being cast.
	 */
	public static boolean onClientUseHotbarSlot(ServerPlayer player, int slot1to9) {
		// Only runs on the server side; returning false leaves the slot for other handlers.
		if (player == null || player.level().isClientSide())
			return false;
		if (!BattleHotbarSlots.isBasicSlot(slot1to9))
			return false;
		// getMoveLabel reads Move1 to Move5, so a basic slot number above 5 yields "" and is not
		// recognised.
		String id = DemiHollowAbilitySupport.normalize(getMoveLabel(player, slot1to9));
		if (!isDemiHollowAbility(id))
			return false;
		// From here on the method returns true: once the slot holds a Demi-Hollow id, the press
		// counts as handled even when it is refused, blocked, or the cast fails.
		if (!canAssign(player, id)) {
			player.sendSystemMessage(Component.literal(ineligibleMessage(id)), true);
			return true;
		}
		String domain = cooldownDomain(id);
		// The global buffer is checked before the per-ability cooldown, so a press during the
		// buffer stops here without consulting the domain cooldown.
		if (BattleHotbarGlobalBuffer.isBuffered(player))
			return true;
		if (BattleHotbarCooldownService.denyIfOnCooldown(player, domain, slot1to9))
			return true;
		String abilityKey = AbilityCastKeys.hotbar(domain, id);
		if (!AbilityCastGateService.canStart(player, abilityKey))
			return true;
		// The cast record, cooldown and buffer are started only when tryUse reports success, so a
		// failed attempt leaves all timers untouched.
		if (tryUse(player, id)) {
			AbilityCastGateService.recordSuccessfulCast(player, abilityKey);
			// The flag is true only for the two second-tier abilities, Rending Bite and Venom
			// Thread.
			HollowMissions.onDemiMove(player, "fishbone_rending_bite".equals(id) || "spider_venom_thread".equals(id));
			BattleHotbarCooldownService.start(player, domain, slot1to9, cooldownTicks(player, id));
			BattleHotbarGlobalBuffer.start(player);
		}
		return true;
	}

	public static boolean isDemiHollowAbility(String id) {
		String normalized = DemiHollowAbilitySupport.normalize(id);
		return "fishbone_roar".equals(normalized)
				|| "fishbone_rending_bite".equals(normalized)
				|| "spider_web_snare".equals(normalized)
				|| "spider_venom_thread".equals(normalized);
	}

	/**
	 * Whether the player is eligible to use the given Demi-Hollow ability.
	 */
	public static boolean canAssign(ServerPlayer player, String id) {
		// Unknown ids are never eligible.
		String normalized = DemiHollowAbilitySupport.normalize(id);
		return switch (normalized) {
			case "fishbone_roar" -> FishboneRoarAbility.isEligible(player);
			case "fishbone_rending_bite" -> FishboneRendingBiteAbility.isEligible(player);
			case "spider_web_snare" -> SpiderWebSnareAbility.isEligible(player);
			case "spider_venom_thread" -> SpiderVenomThreadAbility.isEligible(player);
			default -> false;
		};
	}

	/**
	 * Clears every Demi-Hollow cooldown domain and the global buffer for the player.
	 */
	public static void clearAllCooldowns(ServerPlayer player) {
		if (player == null)
			return;
		clearAllCooldownsByUUID(player.getUUID());
	}

	public static void clearAllCooldownsByUUID(UUID uuid) {
		if (uuid == null)
			return;
		BattleHotbarCooldownService.clear(uuid, FISHBONE_ROAR_DOMAIN);
		BattleHotbarCooldownService.clear(uuid, FISHBONE_RENDING_BITE_DOMAIN);
		BattleHotbarCooldownService.clear(uuid, SPIDER_WEB_SNARE_DOMAIN);
		BattleHotbarCooldownService.clear(uuid, SPIDER_VENOM_THREAD_DOMAIN);
		BattleHotbarGlobalBuffer.clear(uuid);
	}

	private static boolean tryUse(ServerPlayer player, String id) {
		return switch (DemiHollowAbilitySupport.normalize(id)) {
			case "fishbone_roar" -> FishboneRoarAbility.tryUse(player);
			case "fishbone_rending_bite" -> FishboneRendingBiteAbility.tryUse(player);
			case "spider_web_snare" -> SpiderWebSnareAbility.tryUse(player);
			case "spider_venom_thread" -> SpiderVenomThreadAbility.tryUse(player);
			default -> false;
		};
	}

	/**
	 * Rending Bite's length depends on the player, while the other three use fixed constants; an
	 * unknown id gives 0.
	 */
	private static int cooldownTicks(ServerPlayer player, String id) {
		return switch (DemiHollowAbilitySupport.normalize(id)) {
			case "fishbone_roar" -> FishboneRoarAbility.COOLDOWN_TICKS;
			case "fishbone_rending_bite" -> FishboneRendingBiteAbility.cooldownTicks(player);
			case "spider_web_snare" -> SpiderWebSnareAbility.COOLDOWN_TICKS;
			case "spider_venom_thread" -> SpiderVenomThreadAbility.COOLDOWN_TICKS;
			default -> 0;
		};
	}

	/**
	 * The fallback domain is used only for ids that none of the cases list.
	 */
	private static String cooldownDomain(String id) {
		return switch (DemiHollowAbilitySupport.normalize(id)) {
			case "fishbone_roar" -> FISHBONE_ROAR_DOMAIN;
			case "fishbone_rending_bite" -> FISHBONE_RENDING_BITE_DOMAIN;
			case "spider_web_snare" -> SPIDER_WEB_SNARE_DOMAIN;
			case "spider_venom_thread" -> SPIDER_VENOM_THREAD_DOMAIN;
			default -> "demi_hollow_hotbar";
		};
	}

	private static String ineligibleMessage(String id) {
		return switch (DemiHollowAbilitySupport.normalize(id)) {
			case "fishbone_roar" -> "Fishbone Roar is only available to Fishbone Demi-Hollows.";
			case "fishbone_rending_bite" -> "Rending Bite unlocks at level 3, for Fishbone Demi-Hollows only.";
			case "spider_web_snare" -> "Web Snare is only available to Spider Demi-Hollows.";
			case "spider_venom_thread" -> "Venom Thread unlocks at level 3, for Spider Demi-Hollows only.";
			default -> "This Demi-Hollow ability is not available.";
		};
	}

	private static String getMoveLabel(ServerPlayer player, int slot1to9) {
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		// Missing player variables are treated as an empty slot.
		if (variables == null)
			return "";
		return DemiHollowAbilitySupport.getMoveSlot(variables, slot1to9);
	}
}
