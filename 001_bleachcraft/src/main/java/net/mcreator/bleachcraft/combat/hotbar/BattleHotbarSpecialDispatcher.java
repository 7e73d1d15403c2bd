/*
 * Routes a special-slot press to the race's special action. Quincy players toggle their spirit
 * weapon. Hollow-type players must be Arrancar before their special Cero fires. Vizards either
 * fire a selected non-default Cero skill after validation, or fire the standard special Cero while
 * masked. Every refusal is reported on the action bar instead of throwing.
 */
package net.mcreator.bleachcraft.combat.hotbar;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarKidoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.cero.CeroAbilityDispatcher;
import net.mcreator.bleachcraft.ability.cero.CeroSkills;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class BattleHotbarSpecialDispatcher {
	private BattleHotbarSpecialDispatcher() {
	}

	public static void onClientUseSpecialSlot(ServerPlayer player) {
		if (player == null)
			return;

		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (variables == null)
			return;

		// The race is normalised before matching, so a stored value such as "\"Quincy \"" still
		// matches "quincy".
		String race = normalize(variables.Race);
		if ("quincy".equals(race)) {
			QuincySpecialWeaponSwapService.toggle(player, variables);
			return;
		}

		// The hollow check runs before the Vizard check, so a player matching both takes the
		// Arrancar path.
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
			// An empty selection or plain "cero" falls through to the default special Cero, which
			// needs the mask to be active.
			if (!selected.isEmpty() && !"cero".equals(selected)) {
				if (!isValidVizardSpecialCero(variables, selected)) {
					sendActionBar(player, "Selected special Cero is unavailable.");
					return;
				}
				// A false return means the Cero dispatcher had no handler for this skill id. That
				// is reported separately from an invalid selection.
				if (!CeroAbilityDispatcher.onClientUseExplicitSkill(player, BattleHotbarSlots.SPECIAL_SLOT, selected)) {
					sendActionBar(player, "Selected special Cero is waiting on Cero tree ability ports.");
				}
				return;
			}

			if (!variables.VizardActive) {
				sendActionBar(player, "Vizard Cero requires your mask.");
				return;
			}
			ArrancarKidoAbilityDispatcher.onClientUseSpecialCero(player);
			return;
		}

		if (race.contains("shinigami"))
			sendActionBar(player, "Special Cero is locked by Vizard progression.");
		else
			sendActionBar(player, "No race special is available.");
	}

	public static boolean isValidVizardSpecialCero(BleachcraftModVariables.PlayerVariables variables,
			String rawSkillId) {
		String skillId = normalize(rawSkillId);
		// Plain "cero" needs only Vizard status. Any other id must also be a Cero skill that is
		// assignable, race-eligible and unlocked for this player.
		if ("cero".equals(skillId))
			return variables != null && CeroSkills.isVizard(variables);
		return variables != null
				&& CeroSkills.isVizard(variables)
				&& CeroSkills.isCeroSkill(skillId)
				&& CeroSkills.isAssignable(skillId)
				&& CeroSkills.isRaceEligible(variables, skillId)
				&& CeroSkills.isUnlocked(variables, skillId);
	}

	private static void sendActionBar(ServerPlayer player, String message) {
		if (message != null && !message.isEmpty()) {
			player.sendSystemMessage(Component.literal(message), true);
		}
	}

	private static String normalize(String value) {
		// Strips double quotes, trims and lower-cases with the root locale. Null becomes an empty
		// string, so callers never see null.
		return value == null ? "" : value.replace("\"", "").trim().toLowerCase(Locale.ROOT);
	}
}
