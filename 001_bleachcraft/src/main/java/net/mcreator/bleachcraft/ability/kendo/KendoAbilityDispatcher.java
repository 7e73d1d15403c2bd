/*
 * Routes a server player's hotbar presses and staged-move presses either to the fixed Kendo moves
 * or to a shikai kit's move server. Basic slots read the move label saved in the player's
 * Move1..Move5, while staged moves build an id from the player's CurrentShikai. Each path checks
 * the same gates in the same order: the player's global cast buffer, then the per-slot cooldown in
 * a domain, then the cast gate for that domain and id, and finally the move's tryUse. When a cast
 * succeeds, the handler records it with the gate, starts the slot cooldown and starts the buffer.
 * The logout, dimension-change and respawn handlers wipe each move's runtime state and the
 * cooldowns of the six constant domains.
 */
package net.mcreator.bleachcraft.ability.kendo;

import java.util.Locale;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruMovesServer;
import net.mcreator.bleachcraft.ability.hozukimaru.HozukimaruSkills;
import net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruBankaiServer;
import net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruMovesServer;
import net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruSkills;
import net.mcreator.bleachcraft.ability.nozarashi.NozarashiBankaiServer;
import net.mcreator.bleachcraft.ability.nozarashi.NozarashiMovesServer;
import net.mcreator.bleachcraft.ability.nozarashi.NozarashiSkills;
import net.mcreator.bleachcraft.ability.sakanade.SakanadeBankaiServer;
import net.mcreator.bleachcraft.ability.sakanade.SakanadeMovesServer;
import net.mcreator.bleachcraft.ability.sakanade.SakanadeSkills;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraBankaiServer;
import net.mcreator.bleachcraft.ability.shinso.ShinsoMovesServer;
import net.mcreator.bleachcraft.ability.shinso.ShinsoSkills;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraMovesServer;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraSkills;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraUtils;
import net.mcreator.bleachcraft.ability.zangetsu.ZangetsuMovesServer;
import net.mcreator.bleachcraft.ability.zangetsu.ZangetsuSkills;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastKeys;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarGlobalBuffer;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Shared ability dispatcher for shinigami Kendo + shikai/bankai skill usage.
 *
 * Handles:
 *  - basic hotbar slots 1..5 for fixed moves
 *  - staged moves for the current shikai
 *  - per-slot cooldown checks and the global cast buffer
 */
public final class KendoAbilityDispatcher {
	/**
	 * Static-only holder: the private constructor blocks instances.
	 */
	private KendoAbilityDispatcher() {
	}

	/** Per-category cooldown domain names. */
	private static final String COOLDOWN_DOMAIN = "shinigami_kendo";
	/**
	 * Each domain string is its own namespace in BattleHotbarCooldownService and in the cast-gate
	 * keys, so the same slot number can be cooling down in one domain and free in another.
	 * clearAllCooldownsByUUID clears these six constants by name.
	 */
	private static final String HYORINMARU_COOLDOWN_DOMAIN = "shinigami_hyorinmaru";
	private static final String NOZARASHI_COOLDOWN_DOMAIN = "shinigami_nozarashi";
	private static final String SAKANADE_COOLDOWN_DOMAIN = "shinigami_sakanade";
	private static final String SENBONZAKURA_COOLDOWN_DOMAIN = "shinigami_senbonzakura";
	private static final String ZANGETSU_COOLDOWN_DOMAIN = "shinigami_zangetsu";
	/** Cooldowns in ticks. */
	private static final int CD_STRIKE = 120; // 6 seconds
	/**
	 * These tick values are used twice: tryCastAbility starts slot cooldowns with them, and
	 * cooldownTicks reports them. Changing one value changes both. At 20 ticks per second, 160
	 * gives 8 seconds.
	 */
	private static final int CD_THRUST = 160; // 8 seconds
	private static final int CD_TOBIKOMI = 240; // 12 seconds
	private static final int CD_SURIAGE = 440; // 22 seconds
	private static final int CD_HARAI = 460; // 23 seconds
	private static final int CD_DEBANA = 600; // 30 seconds
	private static final int CD_UCHIOTOSHI = 280; // 14 seconds
	private static final int CD_KAESHI = 260; // 13 seconds
	/** Empowered waza cooldown in ticks (60 seconds). */
	static final int CD_EMPOWERED_WAZA = 1200;

	/**
	 * Normalizes the id before the lookup, so " Thrust " gives 160. Any id not listed, including
	 * null or empty, gives 0.
	 */
	static int cooldownTicks(String skillId) {
		return switch (normalize(skillId)) {
			case "strike" -> CD_STRIKE;
			case "thrust" -> CD_THRUST;
			case "tobikomi" -> CD_TOBIKOMI;
			case "suriage" -> CD_SURIAGE;
			case "harai" -> CD_HARAI;
			case "debana" -> CD_DEBANA;
			case "uchiotoshi" -> CD_UCHIOTOSHI;
			case "kaeshi" -> CD_KAESHI;
			case "empowered_waza" -> CD_EMPOWERED_WAZA;
			default -> 0;
		};
	}

	/**
	 * Hands off to handleUse, just as onServerUseHotbarSlot does. A true result means a Kendo or
	 * shikai move claimed the slot, even if nothing was cast. A false result leaves the press
	 * unhandled.
	 */
	public static boolean onClientUseHotbarSlot(ServerPlayer player, int slot1to9) {
		return handleUse(player, slot1to9);
	}

	public static boolean onServerUseHotbarSlot(ServerPlayer player, int slot1to9) {
		return handleUse(player, slot1to9);
	}

	/** Fires a staged move for this player's shikai. */
	public static boolean onStagedMove(ServerPlayer player, int stagedIndex) {
		// Staged moves run only on the server side of a live level.
		if (player == null || player.level() == null || player.level().isClientSide())
			return false;
		// stagedKey may return null for an index it does not map, and the press then goes
		// unhandled.
		String slotKey = BattleHotbarSlots.stagedKey(stagedIndex);
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (slotKey == null || vars == null || !isShinigami(player))
			return false;
		// Turns the stored shikai into a token: it is trimmed and lowercased, quotes are dropped,
		// and spaces and hyphens become underscores. For example, a stored value of "Ice Dragon"
		// becomes ice_dragon.
		String shikai = normalize(vars.CurrentShikai).replace("\"", "").replace(' ', '_').replace('-', '_');
		if (shikai.isEmpty())
			return false;
		// Each kit's isXAbility check decides whether it owns this combined id, which has the form
		// shikai_slotKey.
		String id = shikai + "_" + slotKey;
		// The slot number is where this staged move's per-slot cooldown is kept.
		int slot1to9 = BattleHotbarSlots.stagedSlot(stagedIndex);
		// The first kit that claims the id handles it. Unlike handleUse, this path also reaches
		// Hozukimaru and Shinso, and it never falls back to the plain Kendo moves.
		if (HyorinmaruSkills.isHyorinmaruAbility(id)) {
			return handleHyorinmaruUse(player, slot1to9, id);
		}
		if (NozarashiSkills.isNozarashiAbility(id)) {
			return handleNozarashiUse(player, slot1to9, id);
		}
		if (SakanadeSkills.isSakanadeAbility(id)) {
			return handleSakanadeUse(player, slot1to9, id);
		}
		if (SenbonzakuraSkills.isSenbonzakuraAbility(id)) {
			return handleSenbonzakuraUse(player, slot1to9, id);
		}
		if (ZangetsuSkills.isZangetsuAbility(id)) {
			return handleZangetsuUse(player, slot1to9, id);
		}
		if (HozukimaruSkills.isHozukimaruAbility(id)) {
			return handleHozukimaruUse(player, slot1to9, id);
		}
		if (ShinsoSkills.isShinsoAbility(id)) {
			return handleShinsoUse(player, slot1to9, id);
		}
		return false;
	}

	/** Clears all category cooldown snapshots for a player. */
	public static void clearAllCooldowns(ServerPlayer player) {
		// A null player is ignored; otherwise the work goes to the UUID overload.
		if (player == null)
			return;
		clearAllCooldownsByUUID(player.getUUID());
	}

	/** Clears category cooldown snapshots by UUID. */
	public static void clearAllCooldownsByUUID(UUID playerId) {
		if (playerId == null)
			return;
		// Clears the six constant domains one by one and then the player's global cast buffer.
		BattleHotbarCooldownService.clear(playerId, COOLDOWN_DOMAIN);
		BattleHotbarCooldownService.clear(playerId, HYORINMARU_COOLDOWN_DOMAIN);
		BattleHotbarCooldownService.clear(playerId, NOZARASHI_COOLDOWN_DOMAIN);
		BattleHotbarCooldownService.clear(playerId, SAKANADE_COOLDOWN_DOMAIN);
		BattleHotbarCooldownService.clear(playerId, SENBONZAKURA_COOLDOWN_DOMAIN);
		BattleHotbarCooldownService.clear(playerId, ZANGETSU_COOLDOWN_DOMAIN);
		BattleHotbarGlobalBuffer.clear(playerId);
	}

	/** Clears ability runtime state and cooldowns when a player logs out. */
	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Only server players are handled. The same clear sequence also runs on dimension change
		// and on respawn.
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		// Drops each kit's live move state and the Kendo moves' state, ends waza, and then wipes
		// the cooldowns so the player starts fresh.
		HyorinmaruBankaiServer.clearRuntimeState(player);
		HyorinmaruMovesServer.clearRuntimeState(player);
		NozarashiMovesServer.clearRuntimeState(player);
		NozarashiBankaiServer.clearRuntimeState(player);
		SakanadeMovesServer.clearRuntimeState(player);
		SakanadeBankaiServer.clearRuntimeState(player);
		SenbonzakuraMovesServer.clearRuntimeState(player);
		SenbonzakuraBankaiServer.clearRuntimeState(player);
		KendoHarai.clearRuntimeState(player);
		KendoDebana.clearRuntimeState(player);
		KendoUchiotoshi.clearRuntimeState(player);
		KendoKaeshi.clearRuntimeState(player);
		KendoPassives.endWaza(player, false);
		clearAllCooldowns(player);
	}

	/**
	 * Runs the same reset as logout, so no move state or cooldown carries across dimensions.
	 */
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		HyorinmaruBankaiServer.clearRuntimeState(player);
		HyorinmaruMovesServer.clearRuntimeState(player);
		NozarashiMovesServer.clearRuntimeState(player);
		NozarashiBankaiServer.clearRuntimeState(player);
		SakanadeMovesServer.clearRuntimeState(player);
		SakanadeBankaiServer.clearRuntimeState(player);
		SenbonzakuraMovesServer.clearRuntimeState(player);
		SenbonzakuraBankaiServer.clearRuntimeState(player);
		KendoHarai.clearRuntimeState(player);
		KendoDebana.clearRuntimeState(player);
		KendoUchiotoshi.clearRuntimeState(player);
		KendoKaeshi.clearRuntimeState(player);
		KendoPassives.endWaza(player, false);
		clearAllCooldowns(player);
	}

	/**
	 * Runs the same reset as logout, so a respawned player has no leftover move state or
	 * cooldowns.
	 */
	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player))
			return;
		HyorinmaruBankaiServer.clearRuntimeState(player);
		HyorinmaruMovesServer.clearRuntimeState(player);
		NozarashiMovesServer.clearRuntimeState(player);
		NozarashiBankaiServer.clearRuntimeState(player);
		SakanadeMovesServer.clearRuntimeState(player);
		SakanadeBankaiServer.clearRuntimeState(player);
		SenbonzakuraMovesServer.clearRuntimeState(player);
		SenbonzakuraBankaiServer.clearRuntimeState(player);
		KendoHarai.clearRuntimeState(player);
		KendoDebana.clearRuntimeState(player);
		KendoUchiotoshi.clearRuntimeState(player);
		KendoKaeshi.clearRuntimeState(player);
		KendoPassives.endWaza(player, false);
		clearAllCooldowns(player);
	}

	private static boolean handleUse(ServerPlayer player, int slot1to9) {
		if (player == null || player.level() == null || player.level().isClientSide())
			return false;
		// Slots that BattleHotbarSlots does not count as basic are left unhandled here.
		if (!BattleHotbarSlots.isBasicSlot(slot1to9))
			return false;

		// The label comes from Move1..Move5 for slots 1 to 5; any other slot gives an empty
		// string.
		String label = getMoveLabel(player, slot1to9);
		String id = normalize(label);
		// An empty label, or a race other than shinigami or vizard, leaves the press unhandled so
		// other handlers can take it.
		if (id.isEmpty() || !isShinigami(player)) {
			return false;
		}
		// Shikai kits are checked before Kendo, so a kit that claims a label takes it over.
		// Hozukimaru and Shinso are not reachable from basic slots.
		if (HyorinmaruSkills.isHyorinmaruAbility(id)) {
			return handleHyorinmaruUse(player, slot1to9, id);
		}
		if (NozarashiSkills.isNozarashiAbility(id)) {
			return handleNozarashiUse(player, slot1to9, id);
		}
		if (SakanadeSkills.isSakanadeAbility(id)) {
			return handleSakanadeUse(player, slot1to9, id);
		}
		if (SenbonzakuraSkills.isSenbonzakuraAbility(id)) {
			return handleSenbonzakuraUse(player, slot1to9, id);
		}
		if (ZangetsuSkills.isZangetsuAbility(id)) {
			return handleZangetsuUse(player, slot1to9, id);
		}
		// Labels unknown to KendoSkills are not claimed.
		if (KendoSkills.byId(id) == null) {
			return false;
		}
		// From here on, the press is consumed: the method returns true even when a missing blade,
		// the wrong race or a combat lock blocks the move.
		if (!isKendoBladeAvailable(player) || !isShinigami(player) || !canUseKendo(player)) {
			return true;
		}

		// Every handler checks this per-player buffer, so a cast in any kit briefly blocks casts
		// in all the others.
		if (BattleHotbarGlobalBuffer.isBuffered(player)) {
			return true;
		}
		// Cooldowns are keyed by domain and slot number, not by move id, so a different move
		// placed in the same slot shares the remaining cooldown.
		if (BattleHotbarCooldownService.denyIfOnCooldown(player, COOLDOWN_DOMAIN, slot1to9)) {
			return true;
		}
		// The gate key combines domain and id, unlike the slot cooldown.
		String abilityKey = AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, id);
		if (!net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService.canStart(player, abilityKey)) {
			return true;
		}

		// tryCastAbility starts the slot cooldown itself. The gate record and the buffer follow
		// here, and only when the cast succeeds.
		boolean cast = tryCastAbility(player, slot1to9, id);
		if (cast) {
			net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService.recordSuccessfulCast(player, abilityKey);
			BattleHotbarGlobalBuffer.start(player);
		}
		return true;
	}

	/**
	 * Zangetsu uses this same flow. The cooldown length is asked of the move server only after the
	 * cast succeeds.
	 */
	private static boolean handleHyorinmaruUse(ServerPlayer player, int slot1to9, String id) {
		if (BattleHotbarGlobalBuffer.isBuffered(player)) {
			return true;
		}
		if (BattleHotbarCooldownService.denyIfOnCooldown(player, HYORINMARU_COOLDOWN_DOMAIN, slot1to9)) {
			return true;
		}
		String abilityKey = AbilityCastKeys.hotbar(HYORINMARU_COOLDOWN_DOMAIN, id);
		if (!net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService.canStart(player, abilityKey)) {
			return true;
		}
		boolean cast = HyorinmaruMovesServer.tryUse(player, slot1to9, id);
		if (cast) {
			net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService.recordSuccessfulCast(player, abilityKey);
			BattleHotbarCooldownService.start(player, HYORINMARU_COOLDOWN_DOMAIN, slot1to9,
					HyorinmaruMovesServer.cooldownTicks(player, id));
			BattleHotbarGlobalBuffer.start(player);
		}
		return true;
	}

	private static boolean handleSakanadeUse(ServerPlayer player, int slot1to9, String id) {
		// A recast of an active move skips the buffer, cooldown and gate checks, so it can fire
		// while the slot is still cooling down.
		boolean activeRecast = SakanadeMovesServer.isActiveRecast(player, id);
		if (!activeRecast && BattleHotbarGlobalBuffer.isBuffered(player)) {
			return true;
		}
		if (!activeRecast && BattleHotbarCooldownService.denyIfOnCooldown(player, SAKANADE_COOLDOWN_DOMAIN, slot1to9)) {
			return true;
		}
		String abilityKey = AbilityCastKeys.hotbar(SAKANADE_COOLDOWN_DOMAIN, id);
		if (!activeRecast && !net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService.canStart(player, abilityKey)) {
			return true;
		}

		SakanadeMovesServer.CastResult result = SakanadeMovesServer.tryUse(player, slot1to9, id);
		// A failed cast starts no cooldown or buffer, and it shows the move's message on the
		// action bar if the message is not empty.
		if (!result.cast) {
			if (!result.message.isEmpty()) {
				player.sendSystemMessage(Component.literal(result.message), true);
			}
			return true;
		}

		// Recasts are recorded with the gate too. A result with zero or negative cooldownTicks
		// starts no slot cooldown, but it still starts the global buffer.
		net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService.recordSuccessfulCast(player, abilityKey);
		if (result.cooldownTicks > 0) {
			BattleHotbarCooldownService.start(player, SAKANADE_COOLDOWN_DOMAIN, slot1to9, result.cooldownTicks);
		}
		BattleHotbarGlobalBuffer.start(player);
		return true;
	}

	private static boolean handleNozarashiUse(ServerPlayer player, int slot1to9, String id) {
		// Same recast bypass as Sakanade.
		boolean activeRecast = NozarashiMovesServer.isActiveRecast(player, id);
		if (!activeRecast && BattleHotbarGlobalBuffer.isBuffered(player)) {
			return true;
		}
		if (!activeRecast && BattleHotbarCooldownService.denyIfOnCooldown(player, NOZARASHI_COOLDOWN_DOMAIN, slot1to9)) {
			return true;
		}
		String abilityKey = AbilityCastKeys.hotbar(NOZARASHI_COOLDOWN_DOMAIN, id);
		if (!activeRecast && !net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService.canStart(player, abilityKey)) {
			return true;
		}

		// The callback lets the move server start cooldowns on any slot in this domain, for any
		// length, during the cast. After that, result.cooldownTicks adds this slot's own cooldown.
		NozarashiMovesServer.CastResult result = NozarashiMovesServer.tryUse(player, slot1to9, id, (p, s,
				ticks) -> BattleHotbarCooldownService.start(p, NOZARASHI_COOLDOWN_DOMAIN, s, ticks));
		if (!result.cast) {
			if (!result.message.isEmpty()) {
				player.sendSystemMessage(Component.literal(result.message), true);
			}
			return true;
		}

		net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService.recordSuccessfulCast(player, abilityKey);
		if (result.cooldownTicks > 0) {
			BattleHotbarCooldownService.start(player, NOZARASHI_COOLDOWN_DOMAIN, slot1to9, result.cooldownTicks);
		}
		BattleHotbarGlobalBuffer.start(player);
		return true;
	}

	private static boolean handleSenbonzakuraUse(ServerPlayer player, int slot1to9, String id) {
		// Same recast bypass as Sakanade.
		boolean activeRecast = SenbonzakuraMovesServer.isActiveRecast(player, id);
		if (!activeRecast && BattleHotbarGlobalBuffer.isBuffered(player)) {
			return true;
		}
		if (!activeRecast && BattleHotbarCooldownService.denyIfOnCooldown(player, SENBONZAKURA_COOLDOWN_DOMAIN, slot1to9)) {
			return true;
		}
		String abilityKey = AbilityCastKeys.hotbar(SENBONZAKURA_COOLDOWN_DOMAIN, id);
		if (!activeRecast && !net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService.canStart(player, abilityKey)) {
			return true;
		}

		// Both the callback and the direct start pass ticks through SenbonzakuraUtils.cooldownFor,
		// so every Senbonzakura cooldown is adjusted per player before it is stored.
		SenbonzakuraMovesServer.CastResult result = SenbonzakuraMovesServer.tryUse(player, slot1to9, id, (p, s,
				ticks) -> BattleHotbarCooldownService.start(p, SENBONZAKURA_COOLDOWN_DOMAIN, s,
						SenbonzakuraUtils.cooldownFor(p, ticks)));
		if (!result.cast) {
			if (!result.message.isEmpty()) {
				player.sendSystemMessage(Component.literal(result.message), true);
			}
			return true;
		}

		net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService.recordSuccessfulCast(player, abilityKey);
		if (result.cooldownTicks > 0) {
			BattleHotbarCooldownService.start(player, SENBONZAKURA_COOLDOWN_DOMAIN, slot1to9,
					SenbonzakuraUtils.cooldownFor(player, result.cooldownTicks));
		}
		BattleHotbarGlobalBuffer.start(player);
		return true;
	}

	/** Hozukimaru's staged moves: the cooldown lives in the kit's own domain (spear, split or Bankai). */
	private static boolean handleHozukimaruUse(ServerPlayer player, int slot1to9, String id) {
		boolean activeRecast = HozukimaruMovesServer.isActiveRecast(player, id);
		// The domain is worked out from the player's current state on each press. The cooldown
		// check, the gate key and the later cooldown start all use this one value.
		String domain = HozukimaruMovesServer.cooldownDomain(player);
		// Unless the press is a recast, it is refused when either the buffer or the slot cooldown
		// is active.
		if (!activeRecast && (BattleHotbarGlobalBuffer.isBuffered(player)
				|| BattleHotbarCooldownService.denyIfOnCooldown(player, domain, slot1to9))) {
			return true;
		}
		String abilityKey = AbilityCastKeys.hotbar(domain, id);
		if (!activeRecast && !AbilityCastGateService.canStart(player, abilityKey)) {
			return true;
		}
		HozukimaruMovesServer.CastResult result = HozukimaruMovesServer.tryUse(player, slot1to9, id);
		if (!result.cast()) {
			if (!result.message().isEmpty()) {
				player.sendSystemMessage(Component.literal(result.message()), true);
			}
			return true;
		}
		AbilityCastGateService.recordSuccessfulCast(player, abilityKey);
		if (result.cooldownTicks() > 0) {
			BattleHotbarCooldownService.start(player, domain, slot1to9, result.cooldownTicks());
		}
		BattleHotbarGlobalBuffer.start(player);
		return true;
	}

	/** Shinso's staged moves, in the Shikai's or the Bankai's cooldown domain. */
	private static boolean handleShinsoUse(ServerPlayer player, int slot1to9, String id) {
		boolean activeRecast = ShinsoMovesServer.isActiveRecast(player, id);
		// As with Hozukimaru, the domain is resolved once per press and used for the check, the
		// gate key and the cooldown.
		String domain = ShinsoMovesServer.cooldownDomain(player);
		if (!activeRecast && (BattleHotbarGlobalBuffer.isBuffered(player)
				|| BattleHotbarCooldownService.denyIfOnCooldown(player, domain, slot1to9))) {
			return true;
		}
		String abilityKey = AbilityCastKeys.hotbar(domain, id);
		if (!activeRecast && !AbilityCastGateService.canStart(player, abilityKey)) {
			return true;
		}
		ShinsoMovesServer.CastResult result = ShinsoMovesServer.tryUse(player, slot1to9, id);
		if (!result.cast()) {
			if (!result.message().isEmpty()) {
				player.sendSystemMessage(Component.literal(result.message()), true);
			}
			return true;
		}
		AbilityCastGateService.recordSuccessfulCast(player, abilityKey);
		if (result.cooldownTicks() > 0) {
			BattleHotbarCooldownService.start(player, domain, slot1to9, result.cooldownTicks());
		}
		BattleHotbarGlobalBuffer.start(player);
		return true;
	}

	private static boolean handleZangetsuUse(ServerPlayer player, int slot1to9, String id) {
		// This flow has no recast bypass, so the buffer and the slot cooldown always apply.
		if (BattleHotbarGlobalBuffer.isBuffered(player)) {
			return true;
		}
		if (BattleHotbarCooldownService.denyIfOnCooldown(player, ZANGETSU_COOLDOWN_DOMAIN, slot1to9)) {
			return true;
		}
		String abilityKey = AbilityCastKeys.hotbar(ZANGETSU_COOLDOWN_DOMAIN, id);
		if (!net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService.canStart(player, abilityKey)) {
			return true;
		}
		boolean cast = ZangetsuMovesServer.tryUse(player, slot1to9, id);
		if (cast) {
			net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService.recordSuccessfulCast(player, abilityKey);
			BattleHotbarCooldownService.start(player, ZANGETSU_COOLDOWN_DOMAIN, slot1to9,
					ZangetsuMovesServer.cooldownTicks(player, id));
			BattleHotbarGlobalBuffer.start(player);
		}
		return true;
	}

	/**
	 * Each known id calls its move and starts that move's constant cooldown on this slot only if
	 * the cast succeeds. For example, a successful "harai" puts the slot on cooldown for 460
	 * ticks.
	 */
	private static boolean tryCastAbility(ServerPlayer player, int slot1to9, String id) {
		if ("strike".equals(id)) {
			boolean cast = KendoStrike.tryUse(player);
			if (cast) {
				BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, CD_STRIKE);
			}
			return cast;
		}
		if ("thrust".equals(id)) {
			boolean cast = KendoThrust.tryUse(player);
			if (cast) {
				BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, CD_THRUST);
			}
			return cast;
		}
		if ("tobikomi".equals(id)) {
			boolean cast = KendoTobikomi.tryUse(player);
			if (cast) {
				BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, CD_TOBIKOMI);
			}
			return cast;
		}
		if ("suriage".equals(id)) {
			boolean cast = KendoSuriage.tryUse(player);
			if (cast) {
				BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, CD_SURIAGE);
			}
			return cast;
		}
		if ("harai".equals(id)) {
			boolean cast = KendoHarai.tryUse(player);
			if (cast) {
				BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, CD_HARAI);
			}
			return cast;
		}
		if ("debana".equals(id)) {
			boolean cast = KendoDebana.tryUse(player);
			if (cast) {
				BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, CD_DEBANA);
			}
			return cast;
		}
		if ("uchiotoshi".equals(id)) {
			boolean cast = KendoUchiotoshi.tryUse(player);
			if (cast) {
				BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, CD_UCHIOTOSHI);
			}
			return cast;
		}
		if ("empowered_waza".equals(id)) {
			boolean cast = KendoPassives.activateWaza(player);
			if (cast) {
				BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, CD_EMPOWERED_WAZA);
			}
			return cast;
		}
		if ("kaeshi".equals(id)) {
			boolean cast = KendoKaeshi.tryUse(player);
			if (cast) {
				BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, CD_KAESHI);
			}
			return cast;
		}
		// An id that KendoSkills knows but that has no branch above gets a notice and returns
		// false, so handleUse neither records the gate nor starts the buffer.
		KendoSkills.Skill skill = KendoSkills.byId(id);
		// If KendoSkills has no skill for the id, the raw id is shown instead of a title.
		String title = skill == null ? id : skill.title;
		player.sendSystemMessage(Component.literal(title + " is waiting on its 26.2 ability port."), true);
		return false;
	}

	private static boolean canUseKendo(ServerPlayer player) {
		// Two persistent-data flags each block Kendo before CombatControlService is asked.
		CompoundTag nbt = player.getPersistentData();
		if (getBoolean(nbt, "bc_noza_x_active")) {
			return false;
		}
		if (getBoolean(nbt, "bc_disable_kendo")) {
			return false;
		}
		return CombatControlService.canAct(player, CombatAction.KENDO);
	}

	static boolean isKendoBladeAvailable(ServerPlayer player) {
		// A drawn weapon takes priority. If none is drawn, or the drawn stack is empty, the
		// main-hand item is checked instead.
		ItemStack mainHand = WeaponDrawStateManager.isDrawn(player.getUUID()) ? WeaponDrawStateManager.getDrawnWeapon(player.getUUID()) : ItemStack.EMPTY;
		if (mainHand.isEmpty()) {
			mainHand = player.getMainHandItem();
		}
		return isKendoBlade(mainHand);
	}

	static boolean isKendoBlade(ItemStack mainHand) {
		if (mainHand.isEmpty()) {
			return false;
		}
		Identifier id = BuiltInRegistries.ITEM.getKey(mainHand.getItem());
		// An item whose key is missing or equals the registry's default key is not counted as a
		// blade.
		if (id == null || id == BuiltInRegistries.ITEM.getDefaultKey()) {
			return false;
		}
		String itemId = id.toString();
		// Only the registry id string is checked, by prefix. Any item under the zanpakuto_,
		// shikai_ or bankai_ prefixes counts.
		return itemId.startsWith("bleachcraft:zanpakuto_") || itemId.startsWith("bleachcraft:shikai_") || itemId.startsWith("bleachcraft:bankai_") || itemId.equals("bleachcraft:zanpakuto_custom");
	}

	private static boolean isShinigami(ServerPlayer player) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null || vars.Race == null) {
			return false;
		}
		// Trimmed and lowercased, so " Vizard " matches.
		String race = vars.Race.trim().toLowerCase(Locale.ROOT);
		return "shinigami".equals(race) || "vizard".equals(race);
	}

	private static String getMoveLabel(ServerPlayer player, int slot1to9) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (vars == null) {
			return "";
		}
		// Only slots 1 to 5 have stored labels, and a null label becomes an empty string.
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
		// Null becomes an empty string, so callers can use isEmpty and switch without null checks.
		return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
	}

	private static String safe(String raw) {
		return raw == null ? "" : raw;
	}

	private static boolean getBoolean(CompoundTag nbt, String key) {
		// A missing or non-boolean key reads as false.
		return nbt.getBoolean(key).orElse(false);
	}

}
