/*
 * Routes a server-side hotbar press to an Adjuchas evolution ability, and clears this ability
 * group's cooldowns when a player logs out, changes dimension or respawns. onClientUseHotbarSlot
 * reads the slot's move label and normalizes it. It then checks, in order, the ability id,
 * Adjuchas support, assignability, the global buffer, the slot cooldown and the cast gate. Only a
 * successful tryUse records the use and the cast and starts both the slot cooldown and the global
 * buffer. The method returns false when the slot holds no Adjuchas ability for this player, and
 * true once the press is handled, even if it was blocked.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastKeys;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarGlobalBuffer;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class AdjuchasEvolutionAbilityDispatcher {
	public static final String COOLDOWN_DOMAIN = "adjuchas_evolution_hotbar";

	private AdjuchasEvolutionAbilityDispatcher() {
	}

	public static boolean onClientUseHotbarSlot(ServerPlayer player, int slot1to9) {
		if (player == null || player.level().isClientSide() || !BattleHotbarSlots.isBasicSlot(slot1to9)) {
			return false;
		}
		String id = AdjuchasEvolutionAbilitySupport.normalize(getMoveLabel(player, slot1to9));
		if (!AdjuchasEvolutionAbility.isAbilityId(id)) return false;
		if (!AdjuchasEvolutionService.isSupportedAdjuchas(player)) return false;
		// From here on the press counts as handled, so each rejection returns true; this one also
		// shows the reason in the action bar.
		if (!AdjuchasEvolutionAbility.canAssign(player, id)) {
			player.sendSystemMessage(Component.literal(
					AdjuchasEvolutionAbility.displayName(id) + " is not stable for your current Adjuchas evolution state."), true);
			return true;
		}
		if (BattleHotbarGlobalBuffer.isBuffered(player)) return true;
		if (BattleHotbarCooldownService.denyIfOnCooldown(player, COOLDOWN_DOMAIN, slot1to9)) return true;

		String abilityKey = AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, id);
		if (!AbilityCastGateService.canStart(player, abilityKey)) return true;
		// A failed tryUse still returns true, without starting any cooldown or buffer.
		if (AdjuchasEvolutionAbility.tryUse(player, id)) {
			AdjuchasEvolutionService.recordAbilityUse(player, id);
			AbilityCastGateService.recordSuccessfulCast(player, abilityKey);
			BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, AdjuchasEvolutionAbility.cooldownTicks(player, id));
			BattleHotbarGlobalBuffer.start(player);
		}
		return true;
	}

	public static boolean isAdjuchasEvolutionAbility(String id) {
		return AdjuchasEvolutionAbility.isAbilityId(id);
	}

	public static boolean canAssign(ServerPlayer player, String id) {
		return AdjuchasEvolutionAbility.canAssign(player, id);
	}

	public static void clearAllCooldowns(ServerPlayer player) {
		if (player != null) clearAllCooldownsByUUID(player.getUUID());
	}

	/**
	 * Works from the UUID alone, so it needs no live player entity.
	 */
	public static void clearAllCooldownsByUUID(UUID uuid) {
		if (uuid == null) return;
		BattleHotbarCooldownService.clear(uuid, COOLDOWN_DOMAIN);
		BattleHotbarGlobalBuffer.clear(uuid);
	}

	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) clearAllCooldowns(player);
	}

	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) clearAllCooldowns(player);
	}

	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) clearAllCooldowns(player);
	}

	private static String getMoveLabel(ServerPlayer player, int slot1to9) {
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		// Missing variables give an empty label rather than null.
		if (variables == null) return "";
		return AdjuchasEvolutionAbilitySupport.getMoveSlot(variables, slot1to9);
	}
}
