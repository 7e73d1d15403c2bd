/*
 * Routes server-side hotbar presses to Vasto Lorde evolution abilities and keeps their per-slot
 * cooldowns. onClientUseHotbarSlot reads the move label stored for the pressed slot. It returns
 * false when the press does not concern these abilities, and true for every other outcome,
 * refusals included. A successful cast records the use, the cast gate, a slot cooldown under
 * COOLDOWN_DOMAIN and the global hotbar buffer. Logout, dimension change and respawn wipe this
 * domain's cooldowns and the player's global buffer.
 */
package net.mcreator.bleachcraft.ability.hollow;

import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastKeys;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarGlobalBuffer;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class VastoEvolutionAbilityDispatcher {
	public static final String COOLDOWN_DOMAIN = "vasto_evolution_hotbar";

	private VastoEvolutionAbilityDispatcher() {
	}

	public static boolean onClientUseHotbarSlot(ServerPlayer player, int slot1to9) {
		if (player == null || player.level().isClientSide() || !BattleHotbarSlots.isBasicSlot(slot1to9))
			return false;
		String id = AdjuchasEvolutionAbilitySupport.normalize(getMoveLabel(player, slot1to9));
		if (!VastoEvolutionAbility.isAbilityId(id))
			return false;
		// An ability the player cannot use in their current state still consumes the press, with a
		// message instead of a cast.
		if (!VastoEvolutionAbility.canAssign(player, id)) {
			player.sendSystemMessage(Component.literal(
					VastoEvolutionAbility.displayName(id) + " is not stable for your current Vasto Lorde evolution state."),
					true);
			return true;
		}
		// Buffer and slot cooldown are checked before the cast gate; either denial returns true,
		// so a blocked press is consumed without casting.
		if (BattleHotbarGlobalBuffer.isBuffered(player)
				|| BattleHotbarCooldownService.denyIfOnCooldown(player, COOLDOWN_DOMAIN, slot1to9))
			return true;
		String abilityKey = AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, id);
		if (!AbilityCastGateService.canStart(player, abilityKey))
			return true;
		// Use, cast and cooldown are recorded only if tryUse succeeds, so a failed attempt costs
		// no cooldown; the cooldown length comes from VastoEvolutionAbility for this player and
		// id.
		if (VastoEvolutionAbility.tryUse(player, id)) {
			VastoEvolutionService.recordAbilityUse(player, id);
			AbilityCastGateService.recordSuccessfulCast(player, abilityKey);
			BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9,
					VastoEvolutionAbility.cooldownTicks(player, id));
			BattleHotbarGlobalBuffer.start(player);
		}
		return true;
	}

	public static boolean isVastoEvolutionAbility(String id) {
		return VastoEvolutionAbility.isAbilityId(id);
	}

	public static boolean canAssign(ServerPlayer player, String id) {
		return VastoEvolutionAbility.canAssign(player, id);
	}

	public static void clearAllCooldowns(ServerPlayer player) {
		if (player != null)
			clearAllCooldownsByUUID(player.getUUID());
	}

	public static void clearAllCooldownsByUUID(UUID uuid) {
		if (uuid == null)
			return;
		// Also clears the player's global hotbar buffer, not only this domain's slot cooldowns.
		BattleHotbarCooldownService.clear(uuid, COOLDOWN_DOMAIN);
		BattleHotbarGlobalBuffer.clear(uuid);
	}

	/**
	 * Clearing on logout, dimension change and respawn keeps cooldown entries keyed by UUID from
	 * carrying over into the next session or world.
	 */
	public static void onPlayerLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			clearAllCooldowns(player);
	}

	public static void onPlayerChangedDimension(final PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			clearAllCooldowns(player);
	}

	public static void onPlayerRespawn(final PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			clearAllCooldowns(player);
	}

	private static String getMoveLabel(ServerPlayer player, int slot1to9) {
		final BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		// Missing variables yield an empty label, which the caller then tests with isAbilityId
		// after normalizing.
		if (variables == null)
			return "";
		return AdjuchasEvolutionAbilitySupport.getMoveSlot(variables, slot1to9);
	}
}
