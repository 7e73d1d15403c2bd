/*
 * Keeps the fixed Visionary skill ids and their display entries in LIST, and resolves a raw id
 * string to an entry by normalizing it first and then matching it exactly against each entry's id.
 */
package net.mcreator.bleachcraft.ability.visionary;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Registry of Visionary combat skill ids.
 */
public final class VisionarySkills {

	/** C - Visionary hand crush. */
	public static final String ID_C = "visionary_c";
	/** X - Visionary gun barrage. */
	public static final String ID_X = "visionary_x";
	/** Z - Visionary stone pillar eruption. */
	public static final String ID_Z = "visionary_z";
	/** G - Visionary cookie rush. */
	public static final String ID_G = "visionary_g";
	/** R - Visionary water cube bind. */
	public static final String ID_R = "visionary_r";

	/**
	 * Immutable entry. Its constructor is package-private, so entries come only from code in this
	 * package, such as LIST.
	 */
	public static final class Skill {
		public final String id, title, legacyKey, desc;
		Skill(String id, String title, String legacyKey, String desc) {
			this.id = id; this.title = title; this.legacyKey = legacyKey; this.desc = desc;
		}
	}

	/** All Visionary skills in display order. */
	public static final List<Skill> LIST = Collections.unmodifiableList(Arrays.asList(
			new Skill(ID_C, "Visionary C", "C", "Stone hand crush. Enhanced: larger crush. Limitless: staged pillar crush."),
			new Skill(ID_X, "Visionary X", "X", "Gun barrage channel. Enhanced/Limitless: armored channel with missile bursts."),
			new Skill(ID_Z, "Visionary Z", "Z", "Stone pillar eruption. Enhanced: curved/area pillar impact. Limitless: pillar waves."),
			new Skill(ID_G, "Visionary G", "G", "Cookie rush. Limitless: space pocket collapse."),
			new Skill(ID_R, "Visionary R", "R", "Water cube bind. Limitless: bomb-clone style delayed blasts.")
	));

	private VisionarySkills() {}

	public static boolean isVisionaryAbility(String id) { return byId(id) != null; }

	public static Skill byId(String id) {
		// Normalizing first lets input like " \"Visionary_Z\" " match "visionary_z".
		id = normalize(id);
		// Null, blank or quote-only input ends up empty here and returns null without a scan.
		if (id.isEmpty()) return null;
		// Linear scan in display order; the first entry whose id matches is returned.
		for (Skill s : LIST) if (s.id.equals(id)) return s;
		return null;
	}

	public static String normalize(String raw) {
		// Quotes are removed anywhere in the string, not just at the ends. Locale.ROOT keeps
		// lower-casing the same under every default locale.
		return raw == null ? "" : raw.replace("\"", "").trim().toLowerCase(Locale.ROOT);
	}
}
