/*
 * Turns free-form hollow form names into a fixed set of lowercase ids and sorts those ids into
 * beast and adjuchas groups. normalize trims and lowercases the input, passes known ids through,
 * maps aliases onto their ids, and falls back to fishbone for null or unrecognised input. isBeast
 * and isAdjuchas both normalize first, so they accept the same aliases and case variations.
 */
package net.mcreator.bleachcraft.data;

import java.util.Locale;

public final class HollowFormTypes {

	public static final String FISHBONE = "fishbone";
	public static final String SPIDER = "spider";
	public static final String ADJUCHAS_DEFAULT = "adjuchas_default";
	public static final String ADJUCHAS_FISHBONE = "adjuchas_fishbone";
	public static final String ADJUCHAS_HORNED = "adjuchas_horned";
	public static final String ADJUCHAS_TENTACLES = "adjuchas_tentacles";
	public static final String ADJUCHAS_PANTHER = "adjuchas_panther";
	public static final String VASTO_WATER = "vasto_water";
	public static final String VASTO_WHITE = "vasto_white";
	public static final String BEAST_MINDLESS = "beast_mindless";
	public static final String BEAST_SCORPION = "beast_scorpion";
	public static final String BEAST_MOSQUITO = "beast_mosquito";
	public static final String BEAST_CYCLOPS = "beast_cyclops";

	private HollowFormTypes() {
	}

	/**
	 * Worked example: " Hollow_Scorpion " becomes "hollow_scorpion", which maps to BEAST_SCORPION;
	 * a misspelling such as "spiders" becomes FISHBONE.
	 */
	public static String normalize(String raw) {
		if (raw == null)
			return FISHBONE;

		return switch (raw.trim().toLowerCase(Locale.ROOT)) {
			// A canonical id returns its trimmed, lowercased form, which is equal to the matching
			// constant.
			case FISHBONE, SPIDER, ADJUCHAS_DEFAULT, ADJUCHAS_FISHBONE, ADJUCHAS_HORNED, ADJUCHAS_TENTACLES,
					ADJUCHAS_PANTHER, VASTO_WATER, VASTO_WHITE,
					BEAST_MINDLESS, BEAST_SCORPION, BEAST_MOSQUITO, BEAST_CYCLOPS -> raw.trim().toLowerCase(Locale.ROOT);
			// Of the adjuchas ids, only horned, tentacles and panther have aliases, so
			// adjuchas_default and adjuchas_fishbone must be given exactly.
			case "mindless", "hollow_mindless", "hollow_demi_mindless", "beast_hollow_mindless" -> BEAST_MINDLESS;
			case "scorpion", "hollow_scorpion", "beast_hollow_scorpion" -> BEAST_SCORPION;
			case "mosquito", "hollow_mosquito", "beast_hollow_mosquito" -> BEAST_MOSQUITO;
			case "cyclops", "hollow_cyclops", "beast_hollow_cyclops" -> BEAST_CYCLOPS;
			case "horned", "horned_adjuchas", "adjucha_horned", "hollow_adjucha_horned" -> ADJUCHAS_HORNED;
			case "tentacle", "tentacles", "tentacle_adjuchas", "tentacles_adjuchas",
					"adjucha_tentacles", "hollow_adjucha_tentacles" -> ADJUCHAS_TENTACLES;
			case "panther", "panther_adjuchas", "adjucha_panther", "hollow_adjucha_panther" ->
					ADJUCHAS_PANTHER;
			// Unrecognised input becomes fishbone instead of an error, so a typo silently yields a
			// valid form.
			default -> FISHBONE;
		};
	}

	/**
	 * Null or unknown input normalizes to fishbone, so this returns false for it.
	 */
	public static boolean isBeast(String formType) {
		String normalized = normalize(formType);
		return BEAST_MINDLESS.equals(normalized)
				|| BEAST_SCORPION.equals(normalized)
				|| BEAST_MOSQUITO.equals(normalized)
				|| BEAST_CYCLOPS.equals(normalized);
	}

	/**
	 * Spider, fishbone and the two vasto ids fall in neither this group nor the beast group.
	 */
	public static boolean isAdjuchas(String formType) {
		String normalized = normalize(formType);
		return ADJUCHAS_DEFAULT.equals(normalized)
				|| ADJUCHAS_FISHBONE.equals(normalized)
				|| ADJUCHAS_HORNED.equals(normalized)
				|| ADJUCHAS_TENTACLES.equals(normalized)
				|| ADJUCHAS_PANTHER.equals(normalized);
	}
}
