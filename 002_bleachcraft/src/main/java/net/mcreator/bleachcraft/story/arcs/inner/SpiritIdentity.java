package net.mcreator.bleachcraft.story.arcs.inner;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Which sword-spirit an element names: its shikai name, Bankai name, tint and
 * reiatsu colours, and Bankai kit. An element with no row in the table still
 * gets a generic identity named from its slug.
 *
 * @param releaseCutscene cutscene id for this spirit's Bankai release, or null
 *                        for rows without one
 */
public record SpiritIdentity(String element, String name, String bankaiName,
		int tintRgb, int reiatsuRgb, SpiritIdentity.BankaiKit kit, @Nullable String releaseCutscene) {
	/** Display text for a still-hidden spirit name. */
	public static final String HIDDEN_ARC4 = "?";
	/** Display text for a still-hidden spirit name in arc 6. */
	public static final String HIDDEN_ARC6 = "???";
	/** Boss-bar translation key for an inner spirit. */
	public static final String BOSS_BAR_KEY = "bossbar.bleachcraft.captain.spirit";
	/** Tint of a generic (unknown element) identity. */
	public static final int GENERIC_TINT = 0x0E0E12;
	/** Reiatsu colour of a generic (unknown element) identity. */
	public static final int GENERIC_REIATSU = 0xB0A0FF;

	/** Bankai kit tier. */
	public enum BankaiKit {
		ZANGETSU,
		SENBONZAKURA,
		HYORINMARU,
		HOZUKIMARU,
		SHINSO,
		/** No Bankai kit. */
		NONE
	}

	/**
	 * Keys are in normalized form. Insertion order is the order elements() reports.
	 */
	private static final Map<String, SpiritIdentity> TABLE = new LinkedHashMap<>();

	static {
		add(new SpiritIdentity("senbonzakura", "Senbonzakura", "Senbonzakura Kageyoshi",
				0x3A2F38, 0xF3A8C6, BankaiKit.SENBONZAKURA, "senbonzakura_bankai"));
		add(new SpiritIdentity("zangetsu", "Zangetsu", "Tensa Zangetsu",
				0x16161B, 0xD8D8E2, BankaiKit.ZANGETSU, "zangetsu_bankai"));
		add(new SpiritIdentity("hyorinmaru", "Hyorinmaru", "Daiguren Hyorinmaru",
				0x9EC8E6, 0xBFE8FF, BankaiKit.HYORINMARU, "daiguren_bankai"));
		add(new SpiritIdentity("hozukimaru", "Hozukimaru", "Ryumon Hozukimaru",
				0x3A1E1A, 0xFF5A48, BankaiKit.HOZUKIMARU, null));
		add(new SpiritIdentity("shinso", "Shinso", "Kamishini no Yari",
				0xC9CED8, 0xE8F2FF, BankaiKit.SHINSO, null));
		add(new SpiritIdentity("sakanade", "Sakanade", "Sakashima Yokoshima Happofusagari",
				0xD9D3E8, 0xC9A0FF, BankaiKit.NONE, null));
		add(new SpiritIdentity("nozarashi", "Nozarashi", "Nozarashi",
				0x7A3B22, 0xFFB24A, BankaiKit.NONE, null));
	}

	private static void add(SpiritIdentity identity) {
		TABLE.put(identity.element(), identity);
	}

	/** Every element the table knows, in table order. */
	public static List<String> elements() {
		// A copy, so it cannot be used to change the table.
		return List.copyOf(TABLE.keySet());
	}

	/**
	 * Identity for an element slug. Known spirits return their row; an unknown
	 * slug gets a generic identity named from the slug.
	 */
	public static SpiritIdentity of(@Nullable String element) {
		// Null, blank and "none" all normalize to empty, which has no row.
		String id = normalize(element);
		SpiritIdentity known = TABLE.get(id);
		if (known != null) {
			return known;
		}
		// Example: "Ice-Dragon" becomes ice_dragon, named "Ice Dragon" for both shikai and Bankai,
		// with generic colours and no kit. An empty slug is named "Zanpakuto".
		String name = titleCase(id);
		return new SpiritIdentity(id, name, name,
				GENERIC_TINT, GENERIC_REIATSU,
				BankaiKit.NONE, null);
	}

	/** True when the table carries a row for the element. */
	public static boolean known(@Nullable String element) {
		return TABLE.containsKey(normalize(element));
	}

	/** Whether this spirit has a Bankai kit. */
	public boolean hasBankaiKit() {
		return kit != BankaiKit.NONE;
	}

	/** Display-name stand-in for a hidden spirit name. */
	public static String hidden(boolean arc6) {
		return arc6 ? HIDDEN_ARC6 : HIDDEN_ARC4;
	}

	/** Language key of the spirit's own (shikai) name, e.g. {@code bleachcraft.spirit.zangetsu.name}. */
	public String nameKey() {
		// An empty element uses the zanpakuto key.
		return "bleachcraft.spirit." + (element.isEmpty() ? "zanpakuto" : element) + ".name";
	}

	/** Language key of the spirit's Bankai name, e.g. {@code bleachcraft.spirit.zangetsu.bankai}. */
	public String bankaiKey() {
		return "bleachcraft.spirit." + (element.isEmpty() ? "zanpakuto" : element) + ".bankai";
	}

	/** Trims, lowercases, strips surrounding quotes, folds hyphens and spaces to underscores, and maps {@code none} to empty. */
	static String normalize(@Nullable String raw) {
		if (raw == null) {
			return "";
		}
		String out = raw.trim().toLowerCase(Locale.ROOT);
		// Strip surrounding literal quotes.
		if (out.length() >= 2 && out.startsWith("\"") && out.endsWith("\"")) {
			out = out.substring(1, out.length() - 1).trim();
		}
		out = out.replace('-', '_').replace(' ', '_');
		// "none" means no element.
		return "none".equals(out) ? "" : out;
	}

	static String titleCase(String element) {
		if (element == null || element.isBlank()) {
			return "Zanpakuto";
		}
		StringBuilder out = new StringBuilder();
		// A run of underscores splits as one. A leading underscore yields an empty first part,
		// which is skipped: "__ice__dragon" gives "Ice Dragon".
		for (String part : element.split("_+")) {
			if (part.isEmpty()) {
				continue;
			}
			if (!out.isEmpty()) {
				out.append(' ');
			}
			// Only the first letter is changed, and the rest is kept as given.
			out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
		}
		return out.isEmpty() ? "Zanpakuto" : out.toString();
	}
}
