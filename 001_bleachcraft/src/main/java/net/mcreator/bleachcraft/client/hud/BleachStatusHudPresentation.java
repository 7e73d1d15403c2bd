package net.mcreator.bleachcraft.client.hud;

import java.util.Locale;

/** Pure race-to-logo and mode-availability rules for the splash HUD. */
public final class BleachStatusHudPresentation {
	private BleachStatusHudPresentation() {
	}

	public static Variant resolve(String bleachRace, boolean vizardTransformationUnlocked) {
		String race = normalizeRace(bleachRace);
		RaceLogo raceLogo = switch (race) {
			case "shinigami", "vizard" -> RaceLogo.SHINIGAMI;
			case "arrancar", "hollow" -> RaceLogo.HOLLOW;
			case "quincy" -> RaceLogo.QUINCY;
			default -> RaceLogo.NONE;
		};
		// Vizard counts as Shinigami, matching the logo rule above.
		boolean isShinigami = "shinigami".equals(race) || "vizard".equals(race);
		// The Vizard layer is only shown to Shinigami and Vizard once unlocked.
		boolean vizard = vizardTransformationUnlocked && isShinigami;
		// The mode bar is always shown.
		boolean mode = true;
		return new Variant(mode, vizard, raceLogo);
	}

	static String normalizeRace(String bleachRace) {
		if (bleachRace == null) return "";
		String race = bleachRace.trim();
		// Strips one pair of surrounding double quotes, for example "\"Quincy\"" becomes "quincy".
		// A lone quote character is left as it is.
		if (race.length() >= 2 && race.startsWith("\"") && race.endsWith("\""))
			race = race.substring(1, race.length() - 1).trim();
		// ROOT locale makes the lowercasing independent of the user's locale, so the switch
		// matches in every language setting.
		return race.toLowerCase(Locale.ROOT);
	}

	/** A concrete visual branch, not a tuple of independent nullable objects. */
	public record Variant(boolean renderMode, boolean renderVizard, RaceLogo raceLogo) {
	}

	public enum RaceLogo {
		NONE,
		SHINIGAMI,
		HOLLOW,
		QUINCY
	}
}
