/*
 * Routes battle-hotbar kido input on the server. It reads the spell label bound to slots 1 to 5
 * from the player's variables and checks race, combat control, the unlock list, the global buffer,
 * the slot cooldown and the cast gate before handing off to KidoSpellbook. Instant spells cast
 * through handleUse when the slot is used. Hold spells open a gate channel and a KidoHold on
 * press, then cast on release. After any successful cast, the code records the gate cast, starts
 * the slot cooldown, applies linked cooldowns and starts the global buffer, in that order. Login,
 * logout, dimension change and respawn each drop the hold, spell transient state and cooldowns.
 */
package net.mcreator.bleachcraft.ability.kido;

import java.util.Locale;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.kido.spells.KidoSpellbook;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastGateService;
import net.mcreator.bleachcraft.combat.cooldown.AbilityCastKeys;
import net.mcreator.bleachcraft.combat.cooldown.AbilityUseDenyReason;
import net.mcreator.bleachcraft.combat.cooldown.AbilityUseResult;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarGlobalBuffer;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class ShinigamiKidoAbilityDispatcher {

	/**
	 * Domain passed to the slot cooldown service and used to build every gate key through
	 * AbilityCastKeys.hotbar, so slot cooldowns and gate entries for kido share one namespace.
	 */
	private static final String COOLDOWN_DOMAIN = "shinigami_kido";
	/**
	 * Resolves to "shinigami_kido:binding_rope", the shared global-cooldown group for hainawa and
	 * horin.
	 */
	private static final String BINDING_ROPE_GLOBAL_GROUP = COOLDOWN_DOMAIN + ":binding_rope";
	/**
	 * 60 ticks is 3 seconds at Minecraft's 20 ticks per second, the short lock put on spells
	 * linked to the one just cast.
	 */
	private static final int LINKED_INPUT_COOLDOWN_TICKS = 60;

	private ShinigamiKidoAbilityDispatcher() {
	}

	// -------------------------------
	// PUBLIC ENTRYPOINTS
	// -------------------------------

	public static boolean onClientUseHotbarSlot(ServerPlayer sp, int slot1to9) {
		// Use path. Hold spells are not cast here unless an active recast is pending; handleUse
		// returns true for them so the input still counts as consumed.
		return handleUse(sp, slot1to9);
	}

	public static boolean onClientPressHotbarSlot(ServerPlayer sp, int slot1to9) {
		// Returns false when the press is not this dispatcher's to handle. Once the slot holds a
		// known hold spell, every path returns true, even when the cast is denied.
		if (sp == null || sp.level().isClientSide() || !BattleHotbarSlots.isBasicSlot(slot1to9))
			return false;

		String binding = normalize(getMoveLabel(sp, slot1to9));
		if (!KidoAim.isHoldSpell(binding) || !KidoSpellbook.isKnown(binding))
			return false;
		// A pending recast skips the hold entirely and goes to handleUse, which also skips the
		// buffer, cooldown and gate checks.
		if (KidoSpellbook.isActiveRecast(sp, binding))
			return handleUse(sp, slot1to9);
		// A second press while already holding is swallowed so the running hold is not restarted.
		if (KidoHold.get(sp) != null)
			return true;
		if (!passesGates(sp, slot1to9, binding))
			return true;

		String cooldownKey = AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, binding);
		// The channel opened here is closed through endChannel on release or in cancelHold.
		if (!AbilityCastGateService.beginChannel(sp, cooldownKey).isAllowed())
			return true;
		KidoHold.begin(sp, binding, slot1to9);
		return true;
	}

	/**
	 * A release only counts when it matches the held slot; a release on any other slot returns
	 * false and leaves the hold running.
	 */
	public static boolean onClientReleaseHotbarSlot(ServerPlayer sp, int slot1to9, boolean cancelled) {
		KidoHold.Held held = KidoHold.get(sp);
		if (held == null || held.slot() != slot1to9)
			return false;

		String cooldownKey = AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, held.spell());
		// Battle mode, race and combat control are checked again because they can change during
		// the hold. cancelHold also ends the channel.
		if (cancelled || !canKeepHolding(sp)) {
			cancelHold(sp);
			return true;
		}

		// The hold is removed and the channel ended before castHeld runs, so the player is not
		// still holding while the spell resolves.
		KidoHold.take(sp);
		AbilityCastGateService.endChannel(sp, cooldownKey);
		// Aim is recomputed at release time rather than taken from the press.
		KidoSpellbook.CastResult cast = KidoSpellbook.castHeld(sp, held.spell(), KidoSpellbook.aimNow(sp, held.spell()));
		if (!cast.cast) {
			// A failed held cast cancels its cues and starts no cooldown of any kind.
			KidoCues.cancel(sp, held.spell());
			if (!cast.message.isEmpty())
				sendActionBar(sp, cast.message);
			return true;
		}

		// Same success sequence as in handleUse, keyed to the slot stored in the hold.
		AbilityCastGateService.recordSuccessfulCast(sp, cooldownKey);
		BattleHotbarCooldownService.start(sp, COOLDOWN_DOMAIN, held.slot(), cast.cooldownTicks);
		applyLinkedKidoCooldowns(sp, held.spell(), cast.cooldownTicks);
		BattleHotbarGlobalBuffer.start(sp);
		return true;
	}

	public static void cancelHold(ServerPlayer sp) {
		// Ends the channel only when a hold actually existed; with no hold nothing else happens.
		KidoHold.Held held = KidoHold.cancel(sp);
		if (held != null)
			AbilityCastGateService.endChannel(sp, AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, held.spell()));
	}

	static boolean canKeepHolding(ServerPlayer sp) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		// Unlike handleUse, this also requires the BattleMode flag.
		return vars != null && vars.BattleMode && isShinigamiOrVizard(sp)
				&& CombatControlService.canAct(sp, CombatAction.KIDO);
	}

	public static void clearAllCooldowns(ServerPlayer sp) {
		if (sp != null)
			clearAllCooldownsByUUID(sp.getUUID());
	}

	public static void clearAllCooldownsByUUID(UUID uuid) {
		if (uuid == null)
			return;
		// Clears the kido slot cooldowns and the global buffer; gate cooldowns kept by
		// AbilityCastGateService are not touched here.
		BattleHotbarCooldownService.clear(uuid, COOLDOWN_DOMAIN);
		BattleHotbarGlobalBuffer.clear(uuid);
	}

	/**
	 * Login, logout, dimension change and respawn all reset the same way: drop any hold, clear
	 * spell transient state, then clear cooldowns.
	 */
	public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer sp) {
			// The hold is cancelled first so its channel closes before the spell state and
			// cooldowns are cleared.
			cancelHold(sp);
			KidoSpellbook.clearTransientState(sp);
			clearAllCooldowns(sp);
		}
	}

	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer sp) {
			cancelHold(sp);
			KidoSpellbook.clearTransientState(sp);
			clearAllCooldowns(sp);
		}
	}

	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer sp) {
			cancelHold(sp);
			KidoSpellbook.clearTransientState(sp);
			clearAllCooldowns(sp);
		}
	}

	public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer sp) {
			cancelHold(sp);
			KidoSpellbook.clearTransientState(sp);
			clearAllCooldowns(sp);
		}
	}

	// -------------------------------
	// SERVER HANDLER
	// -------------------------------

	private static boolean handleUse(ServerPlayer sp, int slot1to9) {
		if (sp == null || sp.level() == null || sp.level().isClientSide())
			return false;
		if (!BattleHotbarSlots.isBasicSlot(slot1to9))
			return false;

		String label = getMoveLabel(sp, slot1to9);
		String key = normalize(label);
		if (key.isEmpty() || !KidoSpellbook.isKnown(key))
			return false;
		// A hold spell cast without a pending recast does nothing here; it fires only on release.
		if (KidoAim.isHoldSpell(key) && !KidoSpellbook.isActiveRecast(sp, key))
			return true;

		if (!isShinigamiOrVizard(sp)) {
			sendActionBar(sp, "Kido requires Shinigami or Vizard.");
			return true;
		}
		if (!CombatControlService.canAct(sp, CombatAction.KIDO)) {
			sendActionBar(sp, "Cannot cast Kido right now.");
			return true;
		}
		if (!isKidoUnlocked(sp, key)) {
			sendActionBar(sp, "Kido spell is not unlocked.");
			return true;
		}

		// A pending recast bypasses the buffer, slot cooldown and gate, so a spell whose cooldown
		// has started can still be recast. Race, combat and unlock checks above still apply.
		boolean activeRecast = KidoSpellbook.isActiveRecast(sp, key);
		if (!activeRecast && BattleHotbarGlobalBuffer.isBuffered(sp))
			return true;
		if (!activeRecast && BattleHotbarCooldownService.denyIfOnCooldown(sp, COOLDOWN_DOMAIN, slot1to9))
			return true;

		String cooldownKey = AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, key);
		if (!activeRecast) {
			AbilityUseResult gate = AbilityCastGateService.checkStart(sp, cooldownKey);
			if (!gate.isAllowed()) {
				sendGateCooldownIndicator(sp, slot1to9, gate);
				return true;
			}
		}

		KidoSpellbook.CastResult r = KidoSpellbook.tryUse(sp, key, slot1to9);
		if (!r.cast) {
			if (!r.message.isEmpty())
				sendActionBar(sp, r.message);
			return true;
		}

		// The order is gate record, slot cooldown, linked cooldowns, then global buffer.
		AbilityCastGateService.recordSuccessfulCast(sp, cooldownKey);
		BattleHotbarCooldownService.start(sp, COOLDOWN_DOMAIN, slot1to9, r.cooldownTicks);
		applyLinkedKidoCooldowns(sp, key, r.cooldownTicks);
		BattleHotbarGlobalBuffer.start(sp);
		return true;
	}

	private static boolean passesGates(ServerPlayer sp, int slot1to9, String key) {
		// Mirrors handleUse's non-recast checks but returns false on denial. Buffer and
		// slot-cooldown denials send no action-bar text from this method.
		if (!isShinigamiOrVizard(sp)) {
			sendActionBar(sp, "Kido requires Shinigami or Vizard.");
			return false;
		}
		if (!CombatControlService.canAct(sp, CombatAction.KIDO)) {
			sendActionBar(sp, "Cannot cast Kido right now.");
			return false;
		}
		if (!isKidoUnlocked(sp, key)) {
			sendActionBar(sp, "Kido spell is not unlocked.");
			return false;
		}
		if (BattleHotbarGlobalBuffer.isBuffered(sp))
			return false;
		if (BattleHotbarCooldownService.denyIfOnCooldown(sp, COOLDOWN_DOMAIN, slot1to9))
			return false;
		AbilityUseResult gate = AbilityCastGateService.checkStart(sp, AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, key));
		if (!gate.isAllowed()) {
			sendGateCooldownIndicator(sp, slot1to9, gate);
			return false;
		}
		return true;
	}

	// Binding rope spells share a global cooldown; related spells get a short input cooldown.
	private static void applyLinkedKidoCooldowns(ServerPlayer sp, String spellId, int cooldownTicks) {
		if (sp == null || spellId == null)
			return;
		String spell = normalize(spellId);

		// Hainawa or horin with a positive cooldown start the shared group cooldown. The value
		// startGlobalCooldown returns is sent as the indicator to whichever slots hold hainawa and
		// horin.
		if (("hainawa".equals(spell) || "horin".equals(spell)) && cooldownTicks > 0) {
			int endGroup = AbilityCastGateService.startGlobalCooldown(sp, BINDING_ROPE_GLOBAL_GROUP, cooldownTicks);
			sendAssignedCooldownIndicator(sp, "hainawa", endGroup);
			sendAssignedCooldownIndicator(sp, "horin", endGroup);
		}
		// These locks run even when cooldownTicks is zero. Casting a rope locks rikujokoro,
		// rikujokoro locks both ropes, and enkosen locks danku, each for 60 ticks.
		if ("hainawa".equals(spell) || "horin".equals(spell))
			startLinkedInputCooldown(sp, "rikujokoro", LINKED_INPUT_COOLDOWN_TICKS);
		else if ("rikujokoro".equals(spell)) {
			startLinkedInputCooldown(sp, "hainawa", LINKED_INPUT_COOLDOWN_TICKS);
			startLinkedInputCooldown(sp, "horin", LINKED_INPUT_COOLDOWN_TICKS);
		} else if ("enkosen".equals(spell))
			startLinkedInputCooldown(sp, "danku", LINKED_INPUT_COOLDOWN_TICKS);
	}

	private static void startLinkedInputCooldown(ServerPlayer sp, String targetSpell, int ticks) {
		// A target spell not assigned to slots 1 to 5 gets no lock.
		int slot = findAssignedSlot(sp, targetSpell);
		if (slot < 1)
			return;
		// If the slot or gate is already cooling down, the 60-tick lock does not replace the
		// longer cooldown.
		if (BattleHotbarCooldownService.remainingTicks(sp, COOLDOWN_DOMAIN, slot) > 0)
			return;
		String targetKey = AbilityCastKeys.hotbar(COOLDOWN_DOMAIN, targetSpell);
		if (AbilityCastGateService.gateCooldownRemaining(sp, targetKey) > 0)
			return;
		// The slot indicator is sent only when the input cooldown actually started.
		if (AbilityCastGateService.startInputCooldownIfReady(sp, targetKey, ticks))
			BattleHotbarCooldownService.sendCooldownTo(sp, slot, ticks);
	}

	private static void sendAssignedCooldownIndicator(ServerPlayer sp, String spellId, int ticks) {
		if (ticks <= 0)
			return;
		int slot = findAssignedSlot(sp, spellId);
		if (slot >= 1)
			BattleHotbarCooldownService.sendCooldownTo(sp, slot, ticks);
	}

	private static void sendGateCooldownIndicator(ServerPlayer sp, int slot1to9, AbilityUseResult gate) {
		// Only input and global cooldown denials are shown on the slot; other reasons give no
		// indicator.
		if (gate == null || gate.getRemainingTicks() <= 0)
			return;
		AbilityUseDenyReason reason = gate.getDenyReason();
		if (reason == AbilityUseDenyReason.INPUT_COOLDOWN || reason == AbilityUseDenyReason.GLOBAL_COOLDOWN)
			BattleHotbarCooldownService.sendCooldownTo(sp, slot1to9, gate.getRemainingTicks());
	}

	// -------------------------------
	// HELPERS
	// -------------------------------

	private static boolean isShinigamiOrVizard(ServerPlayer sp) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		if (vars == null || vars.Race == null)
			return false;
		// Race is compared trimmed and case-insensitively, so " Vizard" passes.
		String r = vars.Race.trim().toLowerCase(Locale.ROOT);
		return "shinigami".equals(r) || "vizard".equals(r);
	}

	private static boolean isKidoUnlocked(ServerPlayer sp, String key) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		if (vars == null || vars.KidoUnlocked == null)
			return false;

		String s = vars.KidoUnlocked;
		String k = normalize(key);
		// KidoUnlocked is a string list with quotes and brackets removed, split on commas or
		// semicolons. For example, ["sho", " Hainawa"] yields parts sho and Hainawa, so hainawa
		// matches after normalising.
		for (String part : s.replace("\"", "").replace("[", "").replace("]", "").split("[,;]")) {
			if (k.equals(normalize(part)))
				return true;
		}
		return false;
	}

	private static int findAssignedSlot(ServerPlayer sp, String key) {
		String k = normalize(key);
		if (k.isEmpty())
			return -1;
		// Only slots 1 to 5 are searched, and the first match wins, so a spell bound twice
		// resolves to the lower slot.
		for (int i = 1; i <= 5; i++) {
			if (k.equals(normalize(getMoveLabel(sp, i))))
				return i;
		}
		return -1;
	}

	private static String getMoveLabel(ServerPlayer sp, int slot1to9) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		if (vars == null)
			return "";
		// Slots outside 1 to 5 give an empty label, which handleUse rejects as an empty key.
		return switch (slot1to9) {
			case 1 -> safe(vars.Move1);
			case 2 -> safe(vars.Move2);
			case 3 -> safe(vars.Move3);
			case 4 -> safe(vars.Move4);
			case 5 -> safe(vars.Move5);
			default -> "";
		};
	}

	private static void sendActionBar(ServerPlayer sp, String msg) {
		if (msg == null || msg.isEmpty())
			return;
		// The true flag shows the text on the action bar instead of in chat.
		sp.sendSystemMessage(Component.literal(msg), true);
	}

	private static String normalize(String s) {
		return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
	}

	private static String safe(String s) {
		return s == null ? "" : s;
	}
}
