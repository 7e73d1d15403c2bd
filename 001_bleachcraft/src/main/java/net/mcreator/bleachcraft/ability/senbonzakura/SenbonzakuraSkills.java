/*
 * Holds the five Senbonzakura Shikai ability ids and tests whether a raw id is one of them after
 * normalizing it.
 */
package net.mcreator.bleachcraft.ability.senbonzakura;

import java.util.Locale;
import java.util.Set;

/** Ability ids of the Senbonzakura Shikai moves. */
public final class SenbonzakuraSkills {
	public static final String ID_C = "senbonzakura_c";
	public static final String ID_X = "senbonzakura_x";
	public static final String ID_Z = "senbonzakura_z";
	public static final String ID_G = "senbonzakura_g";
	public static final String ID_R = "senbonzakura_r";

	private static final Set<String> IDS = Set.of(ID_C, ID_X, ID_Z, ID_G, ID_R);

	private SenbonzakuraSkills() {
	}

	public static boolean isSenbonzakuraAbility(String id) {
		return IDS.contains(normalize(id));
	}

	/**
	 * Removes every double quote, trims and lowercases, so a quoted "Senbonzakura_X" becomes
	 * senbonzakura_x; null becomes an empty string.
	 */
	public static String normalize(String raw) {
		return raw == null ? "" : raw.replace("\"", "").trim().toLowerCase(Locale.ROOT);
	}
}
