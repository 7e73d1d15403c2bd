/*
 * Handles Cero hotbar use on the server: it turns a slot or an explicit id into a normalized skill
 * id, runs it through the guard chain and routes it to one of five owner classes. A successful
 * cast records the cast-gate guard, starts the slot cooldown in the "cero" domain and starts the
 * global buffer, with durations chosen from the path the player selected. The method returns false
 * when the input is not a Cero use it handles, and true once it has handled it, whether the cast
 * fired or was refused with an action-bar message. Logout, dimension change and respawn clear the
 * cooldowns, the buffer and owner runtime state.
 */
package net.mcreator.bleachcraft.ability.cero;

import java.util.Locale;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.vizard.VizardSystem;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastKeys;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarGlobalBuffer;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Server-authoritative dispatcher for the Cero path's ported abilities.
 *
 * This is the only place a Cero skill id maps to its owner class.
 *
 * Guard order: dispatch shape -> player variables -> special-slot, race,
 * mask and unlock guards -> CombatControlService -> global buffer ->
 * hotbar cooldown -> AbilityCastGateService lock -> owner-class tryUse.
 */
public final class CeroAbilityDispatcher {

	/**
	 * One domain key shared by the cooldown check, the cooldown start, clearing and the cast-gate
	 * key, so all of them refer to the same entries.
	 */
	private static final String COOLDOWN_DOMAIN = "cero";

	// Hotbar cooldowns, in ticks.
	private static final int CD_CERO_DOBLE = 360;
	/**
	 * At the standard 20 ticks per second, 540 ticks is 27 s, against 18 s for the plain Cero
	 * Doble; the full-power paths below double their base cooldowns.
	 */
	private static final int CD_CERO_DOBLE_EXTENSION = 540;
	private static final int CD_CERO_CORNEA = 400;
	private static final int CD_LA_MIRADA = 700;
	private static final int CD_LA_MIRADA_FULL_POWER = 1400;
	private static final int CD_CERO_OSCURAS = 900;
	private static final int CD_CERO_OSCURAS_FULL_POWER = 1800;
	private static final int CD_MASHIRO_SUPER_CERO = 480;

	private CeroAbilityDispatcher() {
	}

	/**
	 * Slot-only use: casts the move already selected in the given basic slot.
	 */
	public static boolean onClientUseHotbarSlot(ServerPlayer player, int slot1to9) {
		return handleUse(player, slot1to9, null);
	}

	/**
	 * Explicit-skill use: binds to the given skill id instead of the slot's
	 * own selected move; a blank id behaves like the slot-only overload.
	 */
	public static boolean onClientUseExplicitSkill(ServerPlayer player, int slot1to9, String explicitSkillId) {
		return handleUse(player, slot1to9, explicitSkillId);
	}

	/**
	 * The UUID-keyed cooldowns and buffer are cleared first, then the runtime state of CeroDoble,
	 * LaMiradaCero and CeroOscuras; only those three owners are reset here.
	 */
	public static void clearAllCooldowns(ServerPlayer player) {
		if (player == null) {
			return;
		}
		clearAllCooldownsByUUID(player.getUUID());
		CeroDoble.clearRuntimeState(player);
		LaMiradaCero.clearRuntimeState(player);
		CeroOscuras.clearRuntimeState(player);
	}

	/**
	 * UUID-only overload for callers that have no ServerPlayer.
	 */
	public static void clearAllCooldownsByUUID(UUID uuid) {
		if (uuid == null) {
			return;
		}
		BattleHotbarCooldownService.clear(uuid, COOLDOWN_DOMAIN);
		BattleHotbarGlobalBuffer.clear(uuid);
	}

	/**
	 * Logout, dimension change and respawn all run the same full reset, so no cooldown, buffer or
	 * owner state carries across those events.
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

	private static boolean handleUse(ServerPlayer player, int slot1to9, String explicitSkillId) {
		// Only the logical server casts; a client-side level is refused as not handled.
		if (player == null || player.level() == null || player.level().isClientSide()) {
			return false;
		}
		if (!BattleHotbarSlots.isVisibleSlot(slot1to9)) {
			return false;
		}
		// Explicit-skill intents skip the slot's own move lookup, so the
		// basic-slot restriction below only applies to the slot-only overload.
		boolean explicitTarget = explicitSkillId != null && !explicitSkillId.trim().isEmpty();
		if (!explicitTarget && !BattleHotbarSlots.isBasicSlot(slot1to9)) {
			return false;
		}

		// Example: the explicit id "\"Cero_Doble\"" becomes "cero_doble". A slot-only use of slot
		// 3 reads Move3 instead.
		String id = explicitTarget ? normalize(explicitSkillId) : normalize(getMoveLabel(player, slot1to9));
		if (!CeroSkills.isCeroSkill(id)) {
			return false;
		}

		// Missing variables still count as handled: the id is a Cero skill, but nothing is cast.
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (variables == null) {
			return true;
		}

		// Only the slot-only overload reaches this branch. When CeroSkills.isHollowArtsOscuras
		// holds, it returns false and leaves the input unconsumed; otherwise it refuses with a
		// special-slot message.
		if (!explicitTarget && "cero_oscuras".equals(id)) {
			if (CeroSkills.isHollowArtsOscuras(variables)) {
				return false;
			}
			sendActionBar(player, "Cero Oscuras uses your special slot.");
			return true;
		}

		// Path modifiers are chosen in the Cero tree and are not cast directly.
		if (!CeroSkills.isAssignable(id)) {
			sendActionBar(player, "Cero path modifiers are selected in the Cero tree.");
			return true;
		}

		// A slot-only use of the Cero chosen as VizardSpecialCero is refused; the explicit-skill
		// path can still cast it.
		if (!explicitTarget && id.equals(normalize(variables.VizardSpecialCero))) {
			sendActionBar(player, "This Cero is selected in your special slot.");
			return true;
		}

		// Race eligibility for this specific skill.
		if (!CeroSkills.isRaceEligible(variables, id)) {
			sendActionBar(player, "This Cero style is not available to your race.");
			return true;
		}

		if (CeroSkills.requiresVizardMask(variables, id) && !VizardSystem.isMaskActive(player, variables)) {
			sendActionBar(player, "Vizard Cero requires your mask.");
			return true;
		}

		if (!CeroSkills.isUnlocked(variables, id)) {
			sendActionBar(player, "Cero style is not unlocked.");
			return true;
		}

		if (!CombatControlService.canAct(player, CombatAction.CERO)) {
			sendActionBar(player, "Cannot fire Cero right now.");
			return true;
		}

		// Input is already buffered globally -- refuse new input.
		if (BattleHotbarGlobalBuffer.isBuffered(player)) {
			return true;
		}

		// This check and the start after a successful cast both use the Cero domain and the slot
		// number.
		if (BattleHotbarCooldownService.denyIfOnCooldown(player, COOLDOWN_DOMAIN, slot1to9)) {
			return true;
		}

		// The gate key is built from the canonical id, so every path of one skill shares the same
		// cast lock.
		String abilityKey = AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, id);
		if (!AbilityCastGateService.canStart(player, abilityKey)) {
			return true;
		}

		// The cast lock stays keyed to the canonical id; the selected path
		// decides what is cast and how long the guard and cooldown last.
		String resolvedCastId = resolveSelectedCastId(id, variables);
		// The ported set matches the ids tryCastAbility routes, so an id that passes here always
		// reaches an owner class.
		if (!isPortedAbility(id)) {
			sendActionBar(player, abilityLabel(variables, id) + " is waiting on Cero ability ports.");
			return true;
		}

		// Gate, cooldown and buffer start only when the owner reports a cast. A false tryUse still
		// returns true but starts none of them.
		boolean cast = tryCastAbility(player, id, resolvedCastId);
		if (cast) {
			AbilityCastGateService.recordSuccessfulCast(player, abilityKey, guardTicksFor(id, resolvedCastId));
			BattleHotbarCooldownService.start(player, COOLDOWN_DOMAIN, slot1to9, cooldownFor(id, resolvedCastId));
			BattleHotbarGlobalBuffer.start(player);
		}
		return true;
	}

	private static boolean isPortedAbility(String id) {
		return "cero_doble".equals(id)
				|| "cero_cornea".equals(id)
				|| "la_mirada".equals(id)
				|| "cero_oscuras".equals(id)
				|| "mashiro_super_cero".equals(id);
	}

	private static boolean tryCastAbility(ServerPlayer player, String id, String resolvedCastId) {
		if ("cero_doble".equals(id)) {
			return CeroDoble.tryUse(player, resolvedCastId);
		}
		if ("cero_cornea".equals(id)) {
			return CeroCornea.tryUse(player, resolvedCastId);
		}
		if ("la_mirada".equals(id)) {
			return LaMiradaCero.tryUse(player, resolvedCastId);
		}
		if ("cero_oscuras".equals(id)) {
			return CeroOscuras.tryUse(player, resolvedCastId);
		}
		if ("mashiro_super_cero".equals(id)) {
			return MashiroSuperCero.tryUse(player);
		}
		return false;
	}

	/**
	 * Example: cero_doble resolved to cero_doble_extension gives 540 ticks, otherwise 360. The
	 * closing 20 is never reached for the five ported ids.
	 */
	private static int cooldownFor(String id, String resolvedCastId) {
		if ("cero_doble".equals(id)) {
			return "cero_doble_extension".equals(resolvedCastId) ? CD_CERO_DOBLE_EXTENSION : CD_CERO_DOBLE;
		}
		if ("cero_cornea".equals(id)) {
			return CD_CERO_CORNEA;
		}
		if ("la_mirada".equals(id)) {
			return "la_mirada_full_power".equals(resolvedCastId) ? CD_LA_MIRADA_FULL_POWER : CD_LA_MIRADA;
		}
		if ("cero_oscuras".equals(id)) {
			return "cero_oscuras_full_power".equals(resolvedCastId) ? CD_CERO_OSCURAS_FULL_POWER : CD_CERO_OSCURAS;
		}
		if ("mashiro_super_cero".equals(id)) {
			return CD_MASHIRO_SUPER_CERO;
		}
		return 20;
	}

	/**
	 * Doble, La Mirada and Oscuras guard for their owner's total lock plus 8 ticks; Cornea and
	 * Mashiro supply their own guard lengths.
	 */
	private static int guardTicksFor(String id, String resolvedCastId) {
		if ("cero_doble".equals(id)) {
			return CeroDoble.totalLockTicks(resolvedCastId) + 8;
		}
		if ("cero_cornea".equals(id)) {
			return CeroCornea.guardTicks(resolvedCastId);
		}
		if ("la_mirada".equals(id)) {
			return LaMiradaCero.totalLockTicks(resolvedCastId) + 8;
		}
		if ("cero_oscuras".equals(id)) {
			return CeroOscuras.totalLockTicks(resolvedCastId) + 8;
		}
		if ("mashiro_super_cero".equals(id)) {
			return MashiroSuperCero.guardTicks();
		}
		return -1;
	}

	/**
	 * Skills with path modifiers resolve to the path the player selected;
	 * every other id resolves to itself.
	 */
	private static String resolveSelectedCastId(String id, BleachcraftModVariables.PlayerVariables variables) {
		if (CeroSkills.hasPathModifiers(id)) {
			return CeroSkills.selectedPathFor(variables, id);
		}
		return id;
	}

	/**
	 * Feedback label: the skill title, plus the selected path's title when a
	 * different path is selected.
	 */
	private static String abilityLabel(BleachcraftModVariables.PlayerVariables variables, String id) {
		// A missing skill entry falls back to the raw id as the label. The path title is appended
		// only when the selected path differs from the id and resolves to a known skill.
		CeroSkills.Skill skill = CeroSkills.byId(id);
		String label = skill == null ? id : skill.title;
		if (!CeroSkills.hasPathModifiers(id)) {
			return label;
		}
		String selectedPath = CeroSkills.selectedPathFor(variables, id);
		if (selectedPath.equals(id)) {
			return label;
		}
		CeroSkills.Skill pathSkill = CeroSkills.byId(selectedPath);
		return pathSkill == null ? label : label + " (" + pathSkill.title + ")";
	}

	/**
	 * Slots 1 to 8 read Move1 to Move8; any other slot that passes isBasicSlot gives "", which no
	 * Cero id matches.
	 */
	private static String getMoveLabel(ServerPlayer player, int slot) {
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (variables == null || !BattleHotbarSlots.isBasicSlot(slot)) {
			return "";
		}
		return switch (slot) {
		case 1 -> safe(variables.Move1);
		case 2 -> safe(variables.Move2);
		case 3 -> safe(variables.Move3);
		case 4 -> safe(variables.Move4);
		case 5 -> safe(variables.Move5);
		case 6 -> safe(variables.Move6);
		case 7 -> safe(variables.Move7);
		case 8 -> safe(variables.Move8);
		default -> "";
		};
	}

	/**
	 * The true flag shows the message on the action bar rather than in chat; null or empty
	 * messages are dropped.
	 */
	private static void sendActionBar(ServerPlayer player, String message) {
		if (message != null && !message.isEmpty()) {
			player.sendSystemMessage(Component.literal(message), true);
		}
	}

	/**
	 * This is the same cleaning as TigreSkills.normalize: quotes are stripped anywhere, then the
	 * string is trimmed and lower-cased with Locale.ROOT.
	 */
	private static String normalize(String value) {
		return value == null ? "" : value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
	}

	private static String safe(String value) {
		return value == null ? "" : value;
	}
}
