package net.mcreator.bleachcraft.ability.hyorinmaru;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Hyorinmaru's five moves, each with its shikai and bankai form described.
 */
public final class HyorinmaruSkills {
	public static final String ID_C = "hyorinmaru_c";
	public static final String ID_X = "hyorinmaru_x";
	public static final String ID_Z = "hyorinmaru_z";
	public static final String ID_G = "hyorinmaru_g";
	public static final String ID_R = "hyorinmaru_r";

	/** The Bankai counterpart of {@link #ID_C}. */
	public static final String ID_BANKAI_C = "hyorinmaru_bankai_c";

	/** The Bankai counterpart of {@link #ID_X}. */
	public static final String ID_BANKAI_X = "hyorinmaru_bankai_x";

	/** The Bankai counterpart of {@link #ID_Z}. */
	public static final String ID_BANKAI_Z = "hyorinmaru_bankai_z";

	/** The Bankai counterpart of {@link #ID_G}. */
	public static final String ID_BANKAI_G = "hyorinmaru_bankai_g";

	/** The Bankai counterpart of {@link #ID_R}. */
	public static final String ID_BANKAI_R = "hyorinmaru_bankai_r";

	private HyorinmaruSkills() {
	}

	public static final class Skill {
		public final String id, title, legacyKey, desc;

		Skill(String id, String title, String legacyKey, String desc) {
			this.id = id;
			this.title = title;
			this.legacyKey = legacyKey;
			this.desc = desc;
		}
	}

	/**
	 * The list cannot be modified, and byId walks it in this order. Only the five base ids are
	 * listed, so bankai ids are not found by byId.
	 */
	public static final List<Skill> LIST = Collections.unmodifiableList(Arrays.asList(
			new Skill(ID_C, "Hyorinmaru C", "C", "Shikai: leap, the ice dragon coiled round you, hurled to freeze. Bankai: Tenso Jurin, a storm that frosts and freezes all round you."),
			new Skill(ID_X, "Hyorinmaru X", "X", "Shikai: Kori no Shihai, a colossal wave of ice that frosts what it passes. Bankai: Shinku no Kori no Yaiba, a beam of ice for 3 s; held in it 2 s, they freeze."),
			new Skill(ID_Z, "Hyorinmaru Z", "Z", "Shikai: Ryusenka, a lunge; an ice flower blooms round them and shatters. Bankai: Hyoten Hyakkaso, a hundred flowers and a tower of ice."),
			new Skill(ID_G, "Hyorinmaru G", "G", "Shikai: Ryojin Hyoheki, a woven wall of ice. Bankai: Kori no Jujika, a colossal cross of ice that seals them."),
			new Skill(ID_R, "Hyorinmaru R", "R", "Shikai: Kori no Ha, the blade sheathed in ice; the next hit freezes. Bankai: Zanhyo Ningyo, an ice likeness left behind.")));

	/** True for the five listed moves. */
	public static boolean isHyorinmaruAbility(String id) {
		// This is false for the ID_BANKAI_ ids, because they are not in LIST.
		return byId(id) != null;
	}

	/** The Hyorinmaru ability with this id, or null. */
	public static Skill byId(String id) {
		// Normalizing first means the input "\"Hyorinmaru_C\" " matches ID_C.
		id = normalize(id);
		// A null, blank or quotes-only id normalizes to empty and returns null without scanning.
		if (id.isEmpty()) {
			return null;
		}
		for (Skill s : LIST) {
			if (s.id.equals(id)) {
				return s;
			}
		}
		return null;
	}

	public static String normalize(String id) {
		// Locale.ROOT keeps lowercasing the same in every default locale. Null maps to the empty
		// string, so callers never receive null.
		return id == null ? "" : id.replace("\"", "").trim().toLowerCase(Locale.ROOT);
	}
}
