/*
 * Routes a use of hotbar slot 9 to a race-specific action, based on the player's stored race and
 * Cero state. Quincy is checked first, then Hollow-like players, then Vizards. Every other player
 * only receives a message. A null player or missing variables returns silently, while every other
 * refusal shows a message on the player's action bar.
 */
package net.mcreator.bleachcraft.combat.hotbar;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarKidoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.cero.CeroAbilityDispatcher;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Hotbar 9 is Battle Mode's special modifier.
 *
 * Quincy toggles its special weapon, Hollowfied players fire the Arrancar special Cero,
 * and Vizards fire either the base special Cero or their selected Cero-tree skill.
 */
public final class BattleHotbarSpecialDispatcher {
	private BattleHotbarSpecialDispatcher() {
	}

	public static void onClientUseSpecialSlot(ServerPlayer player) {
		if (player == null)
			return;

		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (variables == null)
			return;

		// normalize strips double quotes, trims and lowercases with Locale.ROOT, so stored values
		// compare regardless of quoting, padding or case.
		String race = normalize(variables.Race);

		// Quincy special slot swaps the special weapon.
		if ("quincy".equals(race)) {
			QuincySpecialWeaponSwapService.toggle(player, variables);
			return;
		}

		// Because this test runs before the Vizard test, a player matching both takes the Arrancar
		// path.
		if (CeroSkills.isHollowish(variables)) {
			if (!CeroSkills.isArrancar(variables)) {
				sendActionBar(player, "Special Cero unlocks after becoming Arrancar.");
				return;
			}
			ArrancarKidoAbilityDispatcher.onClientUseSpecialCero(player);
			return;
		}

		if (CeroSkills.isVizard(variables)) {
			String selected = normalize(variables.VizardSpecialCero);
			// An empty selection and "cero" both mean the base Cero, which is the only branch that
			// requires the mask to be active.
			if (selected.isEmpty() || "cero".equals(selected)) {
				if (!variables.VizardActive) {
					sendActionBar(player, "Vizard Cero requires your mask.");
					return;
				}
				// Base Cero runs through the shared special Cero implementation.
				ArrancarKidoAbilityDispatcher.onClientUseSpecialCero(player);
				return;
			}

			// The stored selection is rechecked on every use, so a skill that has since become
			// locked or ineligible is refused here.
			if (!isValidVizardSpecialCero(variables, selected)) {
				sendActionBar(player, "Selected special Cero is unavailable.");
				return;
			}

			// Passes slot 9 as the source slot. A false return means the Cero dispatcher did not
			// run the skill, and the player is told so.
			if (!CeroAbilityDispatcher.onClientUseExplicitSkill(player, 9, selected))
				sendActionBar(player, "Selected special Cero is waiting on Cero tree ability ports.");
			return;
		}

		if (race.contains("shinigami"))
			sendActionBar(player, "Special Cero is locked by Vizard progression.");
		else
			sendActionBar(player, "No race special is available.");
	}

	/**
	 * Null variables always give false. "cero" needs only Vizard status, while any other id must
	 * also pass all four CeroSkills checks on skill, assignability, race eligibility and unlock.
	 */
	public static boolean isValidVizardSpecialCero(BleachcraftModVariables.PlayerVariables variables, String rawSkillId) {
		String skillId = normalize(rawSkillId);
		if ("cero".equals(skillId))
			return variables != null && CeroSkills.isVizard(variables);

		return variables != null
			&& CeroSkills.isVizard(variables)
			&& CeroSkills.isCeroSkill(skillId)
			&& CeroSkills.isAssignable(skillId)
			&& CeroSkills.isRaceEligible(variables, skillId)
			&& CeroSkills.isUnlocked(variables, skillId);
	}

	/**
	 * The true flag puts the text in the action-bar overlay instead of chat; null or empty
	 * messages are dropped.
	 */
	private static void sendActionBar(ServerPlayer player, String message) {
		if (message != null && !message.isEmpty())
			player.sendSystemMessage(Component.literal(message), true);
	}

	private static String normalize(String value) {
		return value == null ? "" : value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
	}
}
