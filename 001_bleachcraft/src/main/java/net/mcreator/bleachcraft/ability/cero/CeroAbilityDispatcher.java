/*
 * Server-side gate that turns a battle-hotbar use into a Cero cast. handleUse takes the skill id
 * from an explicit id or from the player's Move1–Move5 label for a basic slot. It then runs
 * eligibility, combat-control, global-buffer, slot-cooldown and cast-gate checks before
 * dispatching to the matching ability's tryUse. Only a successful cast records the cast gate,
 * starts the slot cooldown under the "cero" domain and starts the global buffer. A true result
 * means the input was taken as a Cero action, even when it was refused with an action-bar message;
 * false means it was not. The logout, dimension-change and respawn handlers wipe the cooldowns,
 * the buffer and the CeroDoble and LaMiradaCero runtime state.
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

public final class CeroAbilityDispatcher {
	private static final String COOLDOWN_DOMAIN = "cero";
	/**
	 * Cooldowns are in ticks at 20 per second, so Cero Doble waits 360 ticks and its extension
	 * path waits 540.
	 */
	private static final int CD_CERO_DOBLE = 18 * 20;
	private static final int CD_CERO_DOBLE_EXTENSION = 27 * 20;
	private static final int CD_CERO_CORNEA = 20 * 20;
	private static final int CD_LA_MIRADA = 35 * 20;
	private static final int CD_LA_MIRADA_FULL_POWER = 70 * 20;
	private static final int CD_CERO_OSCURAS = 45 * 20;
	private static final int CD_CERO_OSCURAS_FULL_POWER = 90 * 20;
	private static final int CD_MASHIRO_SUPER_CERO = 24 * 20;

	private CeroAbilityDispatcher() {
	}

	/**
	 * Without an explicit id, the skill comes from the Move label stored for the slot, so only
	 * basic slots can fire.
	 */
	public static boolean onClientUseHotbarSlot(ServerPlayer player, int slot1to9) {
		return handleUse(player, slot1to9, null);
	}

	/**
	 * An explicit id bypasses the Move label lookup and the basic-slot requirement, but the slot
	 * still keys the cooldown.
	 */
	public static boolean onClientUseExplicitSkill(ServerPlayer player, int slot1to9, String skillId) {
		return handleUse(player, slot1to9, skillId);
	}

	/**
	 * Clears the per-ability runtime state as well, which the UUID-only variant cannot reach
	 * because it needs the live player.
	 */
	public static void clearAllCooldowns(ServerPlayer player) {
		if (player != null) {
			clearAllCooldownsByUUID(player.getUUID());
			CeroDoble.clearRuntimeState(player);
			LaMiradaCero.clearRuntimeState(player);
		}
	}

	/**
	 * Clears only the "cero" cooldown domain and the shared global buffer for this UUID.
	 */
	public static void clearAllCooldownsByUUID(UUID uuid) {
		if (uuid == null) {
			return;
		}
		BattleHotbarCooldownService.clear(uuid, COOLDOWN_DOMAIN);
		BattleHotbarGlobalBuffer.clear(uuid);
	}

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
		if (player == null || player.level() == null || player.level().isClientSide()) {
			return false;
		}
		if (!BattleHotbarSlots.isVisibleSlot(slot1to9)) {
			return false;
		}

		// A blank or whitespace-only id counts as not explicit, so the use falls back to the
		// slot's Move label.
		boolean explicit = explicitSkillId != null && !explicitSkillId.trim().isEmpty();
		if (!explicit && !BattleHotbarSlots.isBasicSlot(slot1to9)) {
			return false;
		}

		String id = explicit ? normalize(explicitSkillId) : normalize(getMoveLabel(player, slot1to9));
		if (!CeroSkills.isCeroSkill(id)) {
			return false;
		}

		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		// A missing variables object swallows the use silently: true with no message and no cast.
		if (variables == null) {
			return true;
		}
		// Cero Oscuras placed in a basic slot is refused with a hint, unless the player has the
		// Hollow Arts Oscuras setup, in which case false is returned and the use is not claimed.
		if (!explicit && "cero_oscuras".equals(id)) {
			if (CeroSkills.isHollowArtsOscuras(variables)) {
				return false;
			}
			sendActionBar(player, "Cero Oscuras uses your special slot.");
			return true;
		}
		if (!CeroSkills.isAssignable(id)) {
			sendActionBar(player, "Cero path modifiers are selected in the Cero tree.");
			return true;
		}
		// A basic-slot Cero that matches the chosen Vizard special Cero is refused, so it can only
		// fire from the special slot.
		if (!explicit && id.equals(normalize(variables.VizardSpecialCero))) {
			sendActionBar(player, "This Cero is selected in your special slot.");
			return true;
		}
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

		// Control, buffer, cooldown and cast-gate checks come after the unlock checks, so a locked
		// style reports its reason before any timing refusal.
		if (!CombatControlService.canAct(player, CombatAction.CERO)) {
			sendActionBar(player, "Cannot fire Cero right now.");
			return true;
		}
		if (BattleHotbarGlobalBuffer.isBuffered(player)) {
			return true;
		}
		if (BattleHotbarCooldownService.denyIfOnCooldown(player, COOLDOWN_DOMAIN, slot1to9)) {
			return true;
		}

		String abilityKey = AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, id);
		if (!AbilityCastGateService.canStart(player, abilityKey)) {
			return true;
		}

		// For skills with path modifiers, the cast id becomes the path the player chose, which
		// drives both the cooldown and the lock length.
		String resolvedCastId = resolveSelectedCastId(id, variables);
		if (!isPortedAbility(id)) {
			sendActionBar(player, abilityLabel(variables, id) + " is waiting on Cero ability ports.");
			return true;
		}

		// A failed tryUse leaves no cooldown, gate record or buffer, so the player can try again
		// at once.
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
			return net.mcreator.bleachcraft.ability.cero.CeroCornea.tryUse(player, resolvedCastId);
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
	 * Path-aware cooldown: la_mirada with the la_mirada_full_power path gets 1400 ticks instead of
	 * 700. The 20-tick fallback covers only ids outside the five handled here, which
	 * tryCastAbility never reports as cast.
	 */
	private static int cooldownFor(String id, String resolvedCastId) {
		if ("cero_doble".equals(id)) {
			return "cero_doble_extension".equals(resolvedCastId)
					? CD_CERO_DOBLE_EXTENSION
					: CD_CERO_DOBLE;
		}
		if ("cero_cornea".equals(id)) {
			return CD_CERO_CORNEA;
		}
		if ("la_mirada".equals(id)) {
			return "la_mirada_full_power".equals(resolvedCastId)
					? CD_LA_MIRADA_FULL_POWER
					: CD_LA_MIRADA;
		}
		if ("cero_oscuras".equals(id)) {
			return "cero_oscuras_full_power".equals(resolvedCastId)
					? CD_CERO_OSCURAS_FULL_POWER
					: CD_CERO_OSCURAS;
		}
		if ("mashiro_super_cero".equals(id)) {
			return CD_MASHIRO_SUPER_CERO;
		}
		return 20;
	}

	/**
	 * Guard length for the cast gate. The Doble, Mirada and Oscuras guards are the ability's total
	 * lock ticks plus 8; Cornea and Mashiro supply their own values, and -1 is returned for any
	 * other id.
	 */
	private static int guardTicksFor(String id, String resolvedCastId) {
		if ("cero_doble".equals(id)) {
			return net.mcreator.bleachcraft.ability.cero.CeroDoble.totalLockTicks(resolvedCastId) + 8;
		}
		if ("cero_cornea".equals(id)) {
			return net.mcreator.bleachcraft.ability.cero.CeroCornea.guardTicks(resolvedCastId);
		}
		if ("la_mirada".equals(id)) {
			return net.mcreator.bleachcraft.ability.cero.LaMiradaCero.totalLockTicks(resolvedCastId) + 8;
		}
		if ("cero_oscuras".equals(id)) {
			return net.mcreator.bleachcraft.ability.cero.CeroOscuras.totalLockTicks(resolvedCastId) + 8;
		}
		if ("mashiro_super_cero".equals(id)) {
			return net.mcreator.bleachcraft.ability.cero.MashiroSuperCero.guardTicks();
		}
		return -1;
	}

	private static String resolveSelectedCastId(String id, BleachcraftModVariables.PlayerVariables variables) {
		if (CeroSkills.hasPathModifiers(id)) {
			return CeroSkills.selectedPathFor(variables, id);
		}
		return id;
	}

	/**
	 * Builds the label for the pending-port message, for example "Title (PathTitle)" when a
	 * non-default path is chosen. It falls back to the bare id when the skill is unknown.
	 */
	private static String abilityLabel(BleachcraftModVariables.PlayerVariables variables, String id) {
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
	 * Returns "" for slots outside 1–5 or when no variables exist; normalize then yields "", which
	 * fails the Cero skill check.
	 */
	private static String getMoveLabel(ServerPlayer player, int slot1to9) {
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (variables == null || !BattleHotbarSlots.isBasicSlot(slot1to9)) {
			return "";
		}
		return switch (slot1to9) {
			case 1 -> safe(variables.Move1);
			case 2 -> safe(variables.Move2);
			case 3 -> safe(variables.Move3);
			case 4 -> safe(variables.Move4);
			case 5 -> safe(variables.Move5);
			default -> "";
		};
	}

	private static void sendActionBar(ServerPlayer player, String message) {
		if (message != null && !message.isEmpty()) {
			player.sendSystemMessage(Component.literal(message), true);
		}
	}

	/**
	 * Strips double quotes, trims and lower-cases with a fixed locale, so "\"Cero_Doble \""
	 * becomes "cero_doble".
	 */
	private static String normalize(String value) {
		return value == null ? "" : value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
	}

	private static String safe(String value) {
		return value == null ? "" : value;
	}
}
