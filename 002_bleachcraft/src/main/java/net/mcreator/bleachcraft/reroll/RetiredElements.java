package net.mcreator.bleachcraft.reroll;

import java.util.Locale;
import java.util.Set;

/**
 * Elements removed from the design after players had already received them.
 */
public final class RetiredElements {
	/** The retired element ids. */
	public static final Set<String> IDS = Set.of("nozarashi", "sakanade", "arrogante");

	private RetiredElements() {
	}

	public static boolean isRetired(String raw) {
		return IDS.contains(key(raw));
	}

	/** The id unless it is retired, then ''. */
	public static String allowedOrEmpty(String raw) {
		return isRetired(raw) ? "" : raw;
	}

	/** Normalizes bare ids, quoted stored values, namespaced ids and zanpakuto_/shikai_/bankai_ prefixes to one form. */
	static String key(String raw) {
		if (raw == null)
			return "";
		// Example: "\"Bleachcraft:Shikai_Sakanade\"" gives "sakanade". A null input gives "".
		String id = raw.trim().toLowerCase(Locale.ROOT).replace("\"", "").trim();
		int colon = id.indexOf(':');
		if (colon >= 0)
			id = id.substring(colon + 1);
		id = id.replace('-', '_').replace(' ', '_');
		for (String prefix : new String[] { "zanpakuto_", "shikai_", "bankai_" }) {
			// Only the first matching prefix is removed, so "zanpakuto_shikai_x" gives "shikai_x".
			if (id.startsWith(prefix)) {
				id = id.substring(prefix.length());
				break;
			}
		}
		return id;
	}
}
