/*
 * Takes a server-side hotbar press on slots 1-5, reads the move name stored for that slot and
 * hands it to the Pantera, Tiburon or Los Lobos handler, in that order. Each handler runs the same
 * gate chain: global buffer, slot cooldown, per-move cast gate, then the move's own tryUse. Only a
 * successful cast records the cast guard, starts the slot cooldown and opens the global buffer.
 * Logout, dimension change and respawn wipe every cooldown domain, the buffer and each move
 * server's runtime state.
 */
package net.mcreator.bleachcraft.ability.arrancar;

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
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Routes hotbar use slots 1-5 to the Arrancar release moves.
 */
public final class ArrancarReleaseAbilityDispatcher {
	/**
	 * Cooldown domains, also used as prefixes for cast keys. Los Lobos gets its domain from
	 * LosLobosMovesServer, and clearAllCooldownsByUUID clears its three domains listed here.
	 */
	private static final String PANTERA_COOLDOWN_DOMAIN = "arrancar_pantera";
	private static final String TIBURON_COOLDOWN_DOMAIN = "arrancar_tiburon";
	private static final String LOS_LOBOS_GUN_COOLDOWN_DOMAIN = "arrancar_los_lobos_gun";
	private static final String LOS_LOBOS_SWORD_COOLDOWN_DOMAIN = "arrancar_los_lobos_sword";
	private static final String LOS_LOBOS_MODE_COOLDOWN_DOMAIN = "arrancar_los_lobos_mode";

	private ArrancarReleaseAbilityDispatcher() {}

	/**
	 * Returns false only when the press is not for a release move, so other dispatchers can try
	 * it. Once a handler claims the press, it returns true even if the press is denied.
	 */
	public static boolean onClientUseHotbarSlot(ServerPlayer player, int slot1to9) {
		if (player == null || player.level() == null || player.level().isClientSide()) {
			return false;
		}
		if (!BattleHotbarSlots.isBasicSlot(slot1to9)) {
			return false;
		}

		// Example: a stored label of "\"Pantera_Slash\" " becomes "pantera_slash" before family
		// matching.
		String abilityId = normalize(getMoveLabel(player, slot1to9));
		// The first family whose check accepts the id handles it, so an id claimed by two families
		// always goes to the earlier one.
		if (PanteraSkills.isPanteraAbility(abilityId)) {
			return handlePanteraUse(player, slot1to9, abilityId);
		}
		if (TiburonSkills.isTiburonAbility(abilityId)) {
			return handleTiburonUse(player, slot1to9, abilityId);
		}
		if (LosLobosSkills.isLosLobosAbility(abilityId)) {
			return handleLosLobosUse(player, slot1to9, abilityId);
		}
		return false;
	}

	/**
	 * The order matters: cheap denials come first, and the move's tryUse runs only after the
	 * buffer, the cooldown and the cast gate all pass.
	 */
	private static boolean handlePanteraUse(ServerPlayer player, int slot1to9, String abilityId) {
		if (BattleHotbarGlobalBuffer.isBuffered(player)) {
			return true;
		}
		// A true result means the press was refused, and that still counts as handled.
		if (BattleHotbarCooldownService.denyIfOnCooldown(player, PANTERA_COOLDOWN_DOMAIN, slot1to9)) {
			return true;
		}

		// The cast key includes the move id, so this only blocks repeats of the same move.
		String castKey = AbilityCastKeys.hotbar(PANTERA_COOLDOWN_DOMAIN, abilityId);
		if (!AbilityCastGateService.canStart(player, castKey)) {
			return true;
		}

		PanteraMovesServer.CastResult castResult = PanteraMovesServer.tryUse(player, slot1to9, abilityId);
		if (!castResult.cast()) {
			if (!castResult.message().isEmpty()) {
				// The second argument sends the text to the action bar instead of chat. An empty
				// message sends nothing.
				player.sendSystemMessage(Component.literal(castResult.message()), true);
			}
			// Denied by resource/state, not a successful buffered use: do not consume hotbar buffer.
			return true;
		}

		// Start the cast guard only after the move has actually cast.
		AbilityCastGateService.recordSuccessfulCast(player, castKey, castResult.guardTicks());

		// A cooldown of zero or less starts no slot cooldown, but the global buffer still starts.
		if (castResult.cooldownTicks() > 0) {
			BattleHotbarCooldownService.start(player, PANTERA_COOLDOWN_DOMAIN, slot1to9, castResult.cooldownTicks());
		}
		BattleHotbarGlobalBuffer.start(player);
		return true;
	}

	/**
	 * Same chain as the Pantera handler, with the Tiburon domain.
	 */
	private static boolean handleTiburonUse(ServerPlayer player, int slot1to9, String abilityId) {
		if (BattleHotbarGlobalBuffer.isBuffered(player)) {
			return true;
		}
		if (BattleHotbarCooldownService.denyIfOnCooldown(player, TIBURON_COOLDOWN_DOMAIN, slot1to9)) {
			return true;
		}

		String castKey = AbilityCastKeys.hotbar(TIBURON_COOLDOWN_DOMAIN, abilityId);
		if (!AbilityCastGateService.canStart(player, castKey)) {
			return true;
		}

		TiburonMovesServer.CastResult castResult = TiburonMovesServer.tryUse(player, slot1to9, abilityId);
		if (!castResult.cast()) {
			if (!castResult.message().isEmpty()) {
				player.sendSystemMessage(Component.literal(castResult.message()), true);
			}
			return true;
		}

		AbilityCastGateService.recordSuccessfulCast(player, castKey, castResult.guardTicks());

		if (castResult.cooldownTicks() > 0) {
			BattleHotbarCooldownService.start(player, TIBURON_COOLDOWN_DOMAIN, slot1to9, castResult.cooldownTicks());
		}
		BattleHotbarGlobalBuffer.start(player);
		return true;
	}

	private static boolean handleLosLobosUse(ServerPlayer player, int slot1to9, String abilityId) {
		// A bypass move skips the buffer and cooldown checks, but it still passes the cast gate
		// and still starts both after it casts.
		boolean release = LosLobosMovesServer.isCooldownBypassAllowed(player, abilityId);

		// Moves allowed to bypass skip both the global buffer and the slot cooldown.
		if (!release && BattleHotbarGlobalBuffer.isBuffered(player)) {
			return true;
		}

		// The domain is picked per ability, so gun, sword and mode moves can keep separate
		// cooldowns on the same slot.
		String cooldownDomain = LosLobosMovesServer.cooldownDomain(player, abilityId);
		if (!release && BattleHotbarCooldownService.denyIfOnCooldown(player, cooldownDomain, slot1to9)) {
			return true;
		}

		String castKey = AbilityCastKeys.hotbar(cooldownDomain, abilityId);
		if (!AbilityCastGateService.canStart(player, castKey)) {
			return true;
		}

		LosLobosMovesServer.CastResult castResult = LosLobosMovesServer.tryUse(player, slot1to9, abilityId);
		if (!castResult.cast()) {
			if (!castResult.message().isEmpty()) {
				player.sendSystemMessage(Component.literal(castResult.message()), true);
			}
			return true;
		}

		AbilityCastGateService.recordSuccessfulCast(player, castKey, castResult.guardTicks());

		if (castResult.cooldownTicks() > 0) {
			BattleHotbarCooldownService.start(player, cooldownDomain, slot1to9, castResult.cooldownTicks());
		}
		BattleHotbarGlobalBuffer.start(player);
		return true;
	}

	/**
	 * Clears all stored cooldowns and the buffer first, then resets the runtime state of the three
	 * move servers and the three resurrección servers.
	 */
	public static void clearAllCooldowns(ServerPlayer player) {
		if (player == null) {
			return;
		}
		clearAllCooldownsByUUID(player.getUUID());
		PanteraMovesServer.clearRuntimeState(player);
		PanteraResurreccionServer.clearRuntimeState(player);
		TiburonMovesServer.clearRuntimeState(player);
		TiburonResurreccionServer.clearRuntimeState(player);
		LosLobosMovesServer.clearRuntimeState(player);
		LosLobosResurreccionServer.clearRuntimeState(player);
	}

	/**
	 * Works from a UUID alone, so entries can be cleared when no ServerPlayer instance is at hand.
	 * A null id does nothing.
	 */
	public static void clearAllCooldownsByUUID(UUID playerId) {
		if (playerId == null) {
			return;
		}
		BattleHotbarCooldownService.clear(playerId, PANTERA_COOLDOWN_DOMAIN);
		BattleHotbarCooldownService.clear(playerId, TIBURON_COOLDOWN_DOMAIN);
		BattleHotbarCooldownService.clear(playerId, LOS_LOBOS_GUN_COOLDOWN_DOMAIN);
		BattleHotbarCooldownService.clear(playerId, LOS_LOBOS_SWORD_COOLDOWN_DOMAIN);
		BattleHotbarCooldownService.clear(playerId, LOS_LOBOS_MODE_COOLDOWN_DOMAIN);
		BattleHotbarGlobalBuffer.clear(playerId);
	}

	/**
	 * These three events each do a full reset, so no cooldown or running move outlives a logout, a
	 * dimension change or a respawn.
	 */
	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			clearAllCooldowns(player);
		}
	}

	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			clearAllCooldowns(player);
		}
	}

	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			clearAllCooldowns(player);
		}
	}

	private static String getMoveLabel(ServerPlayer player, int slot1to9) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null) {
			return "";
		}

		// Slots other than 1-5 and null move fields give "", which no family accepts, so the press
		// falls through to false.
		return switch (slot1to9) {
			case 1 -> safe(vars.Move1);
			case 2 -> safe(vars.Move2);
			case 3 -> safe(vars.Move3);
			case 4 -> safe(vars.Move4);
			case 5 -> safe(vars.Move5);
			default -> "";
		};
	}

	private static String normalize(String raw) {
		if (raw == null) {
			return "";
		}
		return raw.replace("\"", "").trim().toLowerCase(Locale.ROOT);
	}

	private static String safe(String v) {
		return v == null ? "" : v;
	}
}
