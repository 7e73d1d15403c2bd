/*
 * Routes a server-side hotbar press to an Arrancar release ability and runs the shared cast
 * pipeline around it. onClientUseHotbarSlot reads the move label stored for the slot in the
 * player's variables, normalizes it, and hands it to the first family whose skill check accepts
 * it. Each handler checks the global hotbar buffer, the per-slot cooldown and the cast gate before
 * calling that family's tryUse. Only after a successful cast does it record the cast, start the
 * cooldown and start the buffer. The clear methods and the player event hooks reset those
 * cooldowns, the buffer and each family's runtime state.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.Locale;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaMovesServer;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaSkills;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoMovesServer;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoSkills;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreMovesServer;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreSkills;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastKeys;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarGlobalBuffer;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class ArrancarReleaseAbilityDispatcher {
	/**
	 * Cooldown domain keys for the hotbar cooldown service. The five fixed domains the handlers
	 * use are each cleared again in clearAllCooldownsByUUID, so a new domain needs an entry in
	 * both places. The Los Lobos handler takes its domain from LosLobosMovesServer rather than
	 * from these constants.
	 */
	private static final String PANTERA_COOLDOWN_DOMAIN = "arrancar_pantera";
	private static final String TIBURON_COOLDOWN_DOMAIN = "arrancar_tiburon";
	private static final String LOS_LOBOS_GUN_COOLDOWN_DOMAIN = "arrancar_los_lobos_gun";
	private static final String LOS_LOBOS_SWORD_COOLDOWN_DOMAIN = "arrancar_los_lobos_sword";
	private static final String LOS_LOBOS_MODE_COOLDOWN_DOMAIN = "arrancar_los_lobos_mode";
	private static final String TIGRE_COOLDOWN_DOMAIN = "arrancar_tigre";
	private static final String GIRALDA_COOLDOWN_DOMAIN = "arrancar_giralda";
	private static final String MURCIELAGO_COOLDOWN_DOMAIN = "arrancar_murcielago";

	private ArrancarReleaseAbilityDispatcher() {
	}

	/**
	 * Returns false when the press is not handled here: a null player or level, a client-side
	 * level, a slot that is not a basic slot, or a label no family claims. Once a family claims
	 * the label, every path returns true even when the cast is refused, so true means the press
	 * was consumed, not that anything was cast.
	 */
	public static boolean onClientUseHotbarSlot(ServerPlayer player, int slot1to9) {
		if (player == null || player.level() == null || player.level().isClientSide())
			return false;

		if (!BattleHotbarSlots.isBasicSlot(slot1to9))
			return false;

		// Example: a stored label of " \"Wild_Cut\" " becomes "wild_cut". A missing variable set
		// or an unmapped slot gives the empty string.
		String id = normalize(getMoveLabel(player, slot1to9));

		// Families are tried in this fixed order and the first match wins, so if two skill checks
		// accepted the same id, the earlier family would handle it.
		if (PanteraSkills.isPanteraAbility(id)) {
			return handlePanteraUse(player, slot1to9, id);
		}

		if (TiburonSkills.isTiburonAbility(id)) {
			return handleTiburonUse(player, slot1to9, id);
		}

		if (LosLobosSkills.isLosLobosAbility(id)) {
			return handleLosLobosUse(player, slot1to9, id);
		}

		if (TigreSkills.isTigreAbility(id)) {
			return handleTigreUse(player, slot1to9, id);
		}

		if (GiraldaSkills.isGiraldaAbility(id)) {
			return handleGiraldaUse(player, slot1to9, id);
		}

		if (MurcielagoSkills.isMurcielagoAbility(id)) {
			return handleMurcielagoUse(player, slot1to9, id);
		}

		return false;
	}

	private static boolean handlePanteraUse(ServerPlayer player, int slot1to9, String id) {
		// A press while the player is buffered is consumed with no cast and no message from this
		// method.
		if (BattleHotbarGlobalBuffer.isBuffered(player))
			return true;

		if (BattleHotbarCooldownService.denyIfOnCooldown(player, PANTERA_COOLDOWN_DOMAIN, slot1to9))
			return true;

		// The gate key is built from the domain and the move id, not from the slot.
		String abilityKey = AbilityCastKeys.hotbar(PANTERA_COOLDOWN_DOMAIN, id);
		if (!AbilityCastGateService.canStart(player, abilityKey))
			return true;

		// Up to this call the method has recorded and started nothing itself, so a refused cast
		// leaves the gate record, the slot cooldown and the buffer as they were.
		var result = PanteraMovesServer.tryUse(player, slot1to9, id);

		if (!result.cast()) {
			// A refusal with an empty message is silent; otherwise the text is sent with the
			// overlay flag set, so it appears on the action bar rather than in chat.
			if (!result.message().isEmpty())
				player.sendSystemMessage(Component.literal(result.message()), true);

			return true;
		}

		// Bookkeeping follows only a successful cast, in the order gate record, slot cooldown,
		// buffer. A cooldownTicks of zero or less starts no cooldown, so the slot stays free while
		// the buffer still applies.
		AbilityCastGateService.recordSuccessfulCast(player, abilityKey, result.guardTicks());

		if (result.cooldownTicks() > 0)
			BattleHotbarCooldownService.start(player, PANTERA_COOLDOWN_DOMAIN, slot1to9, result.cooldownTicks());

		BattleHotbarGlobalBuffer.start(player);
		return true;
	}

	private static boolean handleTiburonUse(ServerPlayer player, int slot1to9, String id) {
		if (BattleHotbarGlobalBuffer.isBuffered(player))
			return true;

		if (BattleHotbarCooldownService.denyIfOnCooldown(player, TIBURON_COOLDOWN_DOMAIN, slot1to9))
			return true;

		String abilityKey = AbilityCastKeys.hotbar(TIBURON_COOLDOWN_DOMAIN, id);
		if (!AbilityCastGateService.canStart(player, abilityKey))
			return true;

		var result = TiburonMovesServer.tryUse(player, slot1to9, id);

		if (!result.cast()) {
			if (!result.message().isEmpty())
				player.sendSystemMessage(Component.literal(result.message()), true);

			return true;
		}

		AbilityCastGateService.recordSuccessfulCast(player, abilityKey, result.guardTicks());

		if (result.cooldownTicks() > 0)
			BattleHotbarCooldownService.start(player, TIBURON_COOLDOWN_DOMAIN, slot1to9, result.cooldownTicks());

		BattleHotbarGlobalBuffer.start(player);
		return true;
	}

	private static boolean handleLosLobosUse(ServerPlayer player, int slot1to9, String id) {
		// When the moves server allows a bypass, both the buffer check and the slot cooldown check
		// are skipped, but the cast gate below still applies.
		boolean bypassCooldown = LosLobosMovesServer.isCooldownBypassAllowed(player, id);

		if (!bypassCooldown && BattleHotbarGlobalBuffer.isBuffered(player))
			return true;

		// The domain is chosen per player and move. The same value is used for the cooldown check,
		// the gate key and the cooldown started after the cast, so all three stay on one domain.
		String cooldownDomain = LosLobosMovesServer.cooldownDomain(player, id);

		if (!bypassCooldown && BattleHotbarCooldownService.denyIfOnCooldown(player, cooldownDomain, slot1to9))
			return true;

		String abilityKey = AbilityCastKeys.hotbar(cooldownDomain, id);
		if (!AbilityCastGateService.canStart(player, abilityKey))
			return true;

		var result = LosLobosMovesServer.tryUse(player, slot1to9, id);

		if (!result.cast()) {
			if (!result.message().isEmpty())
				player.sendSystemMessage(Component.literal(result.message()), true);

			return true;
		}

		AbilityCastGateService.recordSuccessfulCast(player, abilityKey, result.guardTicks());

		if (result.cooldownTicks() > 0)
			BattleHotbarCooldownService.start(player, cooldownDomain, slot1to9, result.cooldownTicks());

		BattleHotbarGlobalBuffer.start(player);
		return true;
	}

	private static boolean handleTigreUse(ServerPlayer player, int slot1to9, String id) {
		// Same bypass rule as Los Lobos, but with the fixed Tigre domain.
		boolean bypassCooldown = TigreMovesServer.isCooldownBypassAllowed(player, id);

		if (!bypassCooldown && BattleHotbarGlobalBuffer.isBuffered(player))
			return true;

		if (!bypassCooldown && BattleHotbarCooldownService.denyIfOnCooldown(player, TIGRE_COOLDOWN_DOMAIN, slot1to9))
			return true;

		String abilityKey = AbilityCastKeys.hotbar(TIGRE_COOLDOWN_DOMAIN, id);
		if (!AbilityCastGateService.canStart(player, abilityKey))
			return true;

		var result = TigreMovesServer.tryUse(player, slot1to9, id);

		if (!result.cast()) {
			if (!result.message().isEmpty())
				player.sendSystemMessage(Component.literal(result.message()), true);

			return true;
		}

		AbilityCastGateService.recordSuccessfulCast(player, abilityKey, result.guardTicks());

		if (result.cooldownTicks() > 0)
			BattleHotbarCooldownService.start(player, TIGRE_COOLDOWN_DOMAIN, slot1to9, result.cooldownTicks());

		BattleHotbarGlobalBuffer.start(player);
		return true;
	}

	private static boolean handleGiraldaUse(ServerPlayer player, int slot1to9, String id) {
		boolean bypassCooldown = GiraldaMovesServer.isCooldownBypassAllowed(player, id);

		if (!bypassCooldown && BattleHotbarGlobalBuffer.isBuffered(player))
			return true;

		if (!bypassCooldown && BattleHotbarCooldownService.denyIfOnCooldown(player, GIRALDA_COOLDOWN_DOMAIN, slot1to9))
			return true;

		String abilityKey = AbilityCastKeys.hotbar(GIRALDA_COOLDOWN_DOMAIN, id);
		if (!AbilityCastGateService.canStart(player, abilityKey))
			return true;

		var result = GiraldaMovesServer.tryUse(player, slot1to9, id);

		if (!result.cast()) {
			if (!result.message().isEmpty())
				player.sendSystemMessage(Component.literal(result.message()), true);

			return true;
		}

		AbilityCastGateService.recordSuccessfulCast(player, abilityKey, result.guardTicks());

		if (result.cooldownTicks() > 0)
			BattleHotbarCooldownService.start(player, GIRALDA_COOLDOWN_DOMAIN, slot1to9, result.cooldownTicks());

		// Unlike the other handlers, Giralda passes the cast's guard ticks to the buffer start
		// instead of using the one-argument start, so the buffer length follows the move.
		BattleHotbarGlobalBuffer.start(player, result.guardTicks());
		return true;
	}

	private static boolean handleMurcielagoUse(ServerPlayer player, int slot1to9, String id) {
		boolean bypassCooldown = MurcielagoMovesServer.isCooldownBypassAllowed(player, id);

		if (!bypassCooldown && BattleHotbarGlobalBuffer.isBuffered(player))
			return true;

		if (!bypassCooldown && BattleHotbarCooldownService.denyIfOnCooldown(player, MURCIELAGO_COOLDOWN_DOMAIN, slot1to9))
			return true;

		String abilityKey = AbilityCastKeys.hotbar(MURCIELAGO_COOLDOWN_DOMAIN, id);
		if (!AbilityCastGateService.canStart(player, abilityKey))
			return true;

		var result = MurcielagoMovesServer.tryUse(player, slot1to9, id);

		if (!result.cast()) {
			if (!result.message().isEmpty())
				player.sendSystemMessage(Component.literal(result.message()), true);

			return true;
		}

		AbilityCastGateService.recordSuccessfulCast(player, abilityKey, result.guardTicks());

		if (result.cooldownTicks() > 0)
			BattleHotbarCooldownService.start(player, MURCIELAGO_COOLDOWN_DOMAIN, slot1to9, result.cooldownTicks());

		BattleHotbarGlobalBuffer.start(player);
		return true;
	}

	/**
	 * Resets everything this dispatcher tracks for a live player. It clears the cooldowns and the
	 * buffer through clearAllCooldownsByUUID, then the runtime state of each family's moves and
	 * resurrección server. A null player is ignored.
	 */
	public static void clearAllCooldowns(ServerPlayer player) {
		if (player == null)
			return;

		clearAllCooldownsByUUID(player.getUUID());

		PanteraMovesServer.clearRuntimeState(player);
		PanteraResurreccionServer.clearRuntimeState(player);
		TiburonMovesServer.clearRuntimeState(player);
		TiburonResurreccionServer.clearRuntimeState(player);
		LosLobosMovesServer.clearRuntimeState(player);
		LosLobosResurreccionServer.clearRuntimeState(player);
		TigreMovesServer.clearRuntimeState(player);
		TigreResurreccionServer.clearRuntimeState(player);
		GiraldaMovesServer.clearRuntimeState(player);
		GiraldaResurreccionServer.clearRuntimeState(player);
		MurcielagoMovesServer.clearRuntimeState(player);
		MurcielagoResurreccionServer.clearRuntimeState(player);
	}

	/**
	 * Keyed by UUID so it can run without a player object. It clears all eight domain constants,
	 * three of them for Los Lobos, and then the global buffer. A null UUID is ignored.
	 */
	public static void clearAllCooldownsByUUID(UUID uuid) {
		if (uuid == null)
			return;

		BattleHotbarCooldownService.clear(uuid, PANTERA_COOLDOWN_DOMAIN);
		BattleHotbarCooldownService.clear(uuid, TIBURON_COOLDOWN_DOMAIN);
		BattleHotbarCooldownService.clear(uuid, LOS_LOBOS_GUN_COOLDOWN_DOMAIN);
		BattleHotbarCooldownService.clear(uuid, LOS_LOBOS_SWORD_COOLDOWN_DOMAIN);
		BattleHotbarCooldownService.clear(uuid, LOS_LOBOS_MODE_COOLDOWN_DOMAIN);
		BattleHotbarCooldownService.clear(uuid, TIGRE_COOLDOWN_DOMAIN);
		BattleHotbarCooldownService.clear(uuid, GIRALDA_COOLDOWN_DOMAIN);
		BattleHotbarCooldownService.clear(uuid, MURCIELAGO_COOLDOWN_DOMAIN);
		BattleHotbarGlobalBuffer.clear(uuid);
	}

	/**
	 * Logout, dimension change and respawn each run the full reset, so cooldowns, the buffer and
	 * family runtime state do not carry across them. Events whose entity is not a ServerPlayer are
	 * ignored.
	 */
	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			clearAllCooldowns(player);
	}

	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			clearAllCooldowns(player);
	}

	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			clearAllCooldowns(player);
	}

	/**
	 * Slots 1 to 8 read Move1 through Move8, with null turned into the empty string. Any other
	 * slot number, including 9, has no mapped field and gives the empty string, as does a null
	 * variable set.
	 */
	private static String getMoveLabel(ServerPlayer player, int slot1to9) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);

		if (vars == null)
			return "";

		return switch (slot1to9) {
			case 1 -> safe(vars.Move1);
			case 2 -> safe(vars.Move2);
			case 3 -> safe(vars.Move3);
			case 4 -> safe(vars.Move4);
			case 5 -> safe(vars.Move5);
			case 6 -> safe(vars.Move6);
			case 7 -> safe(vars.Move7);
			case 8 -> safe(vars.Move8);
			default -> "";
		};
	}

	private static String normalize(String value) {
		// Strips every double quote, trims, and lower-cases with Locale.ROOT, so the result does
		// not depend on the server's default locale.
		return value == null ? "" : value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
	}

	private static String safe(String value) {
		return value == null ? "" : value;
	}
}
