/*
 * Works out which Zanpakuto customization tiers a player may edit, from their race, Shikai and
 * Bankai flags, Arrancar stage and Resurrección element, and gives the matching lock message. The
 * player-variables overload unpacks the fields into the full overload, and unlocked and
 * canEditTier just query that set. Race strings are first folded into a canonical race by keyword.
 */
package net.mcreator.bleachcraft.zanpakuto;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftModVariables;

public final class ZanpakutoCustomizationGate {
	public static final String SHINIGAMI_LOCKED = "Locked. Unlock your Shikai to customize your Zanpakuto.";
	public static final String ARRANCAR_LOCKED = "Locked. Become an Arrancar to customize your Zanpakuto.";

	private ZanpakutoCustomizationGate() {
	}

	public static Set<String> editableTiers(BleachcraftModVariables.PlayerVariables vars) {
		if (vars == null)
			return Set.of();
		return editableTiers(vars.Race, vars.Shikai, vars.ModeUnlocked, vars.ArrancarStage,
				vars.Resurreccion, vars.CurrentResurreccion);
	}

	public static Set<String> editableTiers(String rawRace, boolean shikaiUnlocked, boolean bankaiUnlocked,
			double arrancarStage, boolean resurreccion, String resurrectionElementId) {
		Set<String> tiers = new LinkedHashSet<>();
		String race = normalizeRace(rawRace);

		if ("shinigami".equals(race)) {
			if (shikaiUnlocked) {
				tiers.add("sealed");
				tiers.add("shikai");
				if (bankaiUnlocked)
					tiers.add("bankai");
			}
		} else if ("arrancar".equals(race) || "hollow".equals(race)) {
			// True only when the Resurrección element id is still non-empty after normalizing.
			boolean resOwned = !CustomZanpakutoData.normalizeElementId(resurrectionElementId).isEmpty();
			// At stage 1.0 or higher with an element, the player gets sealed, res and possibly
			// bankai; below that, an active Resurrección gives only res. For example, stage 0.5
			// with resurreccion true gives {res}.
			if (arrancarStage >= 1.0 && resOwned) {
				tiers.add("sealed");
				tiers.add("res");
				if (bankaiUnlocked)
					tiers.add("bankai");
			} else if (resurreccion && resOwned) {
				tiers.add("res");
			}
		}

		// Callers receive an unmodifiable set.
		return Set.copyOf(tiers);
	}

	public static boolean unlocked(BleachcraftModVariables.PlayerVariables vars) {
		// Sealed is granted whenever any customization is open, so its presence means unlocked.
		return editableTiers(vars).contains("sealed");
	}

	public static boolean canEditTier(BleachcraftModVariables.PlayerVariables vars, String tierRaw) {
		return editableTiers(vars).contains(CustomZanpakutoData.normalizeTier(tierRaw));
	}

	public static boolean zanpakutoRace(String rawRace) {
		String race = normalizeRace(rawRace);
		return "shinigami".equals(race) || "arrancar".equals(race) || "hollow".equals(race);
	}

	/**
	 * Any other race, including null or unknown ones, gets the Shinigami line.
	 */
	public static String lockedLine(String rawRace) {
		String race = normalizeRace(rawRace);
		if ("arrancar".equals(race) || "hollow".equals(race))
			return ARRANCAR_LOCKED;
		return SHINIGAMI_LOCKED;
	}

	private static String normalizeRace(String rawRace) {
		String race = rawRace == null ? "" : rawRace.trim().toLowerCase(Locale.ROOT);
		// Checks run in order, so "vizard" wins first and "arrancar" beats "hollow". An unmatched
		// race comes back trimmed and lowercased, which gives no tiers.
		if (race.contains("vizard"))
			return "shinigami";
		if (race.contains("arrancar"))
			return "arrancar";
		if (race.contains("hollow"))
			return "hollow";
		if (race.contains("quincy"))
			return "quincy";
		if (race.contains("shinigami") || race.contains("soul"))
			return "shinigami";
		return race;
	}
}
