/*
 * Refills a player's mode meter to its full value and, for players counted as Vizards, also the
 * sub-mode meter, then calls syncPlayerVariables. isVizard makes that decision from the race text
 * and an unlock flag.
 */
package net.mcreator.bleachcraft.combat.mode;

import java.util.Locale;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.minecraft.server.level.ServerPlayer;

/** Shared mode meter restoration. */
public final class BankaiHealService {
	public static final double FULL_MODE_METER = 500.0;
	public static final double FULL_VIZARD_METER = 200.0;

	private BankaiHealService() {
	}

	/** Refills the mode meter, and the Vizard meter for Vizards; returns whether the Vizard meter was refilled. */
	public static boolean apply(ServerPlayer player) {
		if (player == null)
			return false;
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
		if (variables == null)
			return false;
		variables.ModeMeter = FULL_MODE_METER;
		boolean healedVizard = isVizard(variables);
		if (healedVizard)
			variables.SubModeMeter = FULL_VIZARD_METER;
		variables.syncPlayerVariables(player);
		return healedVizard;
	}

	public static boolean isVizard(BleachcraftModVariables.PlayerVariables variables) {
		if (variables == null)
			return false;
		// A null race is treated as empty, and matching ignores case and surrounding spaces.
		// Because && binds tighter than ||, "vizard" qualifies on its own, while "Shinigami"
		// qualifies only when VizardUnlocked is true.
		String race = variables.Race == null ? "" : variables.Race.trim().toLowerCase(Locale.ROOT);
		return race.contains("vizard") || race.contains("shinigami") && variables.VizardUnlocked;
	}
}
