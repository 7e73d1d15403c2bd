package net.mcreator.bleachcraft.client.render.zanpakuto;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * The three swappable zanpakuto part categories.
 */
public enum ZanpakutoPartKind {
	GUARD("guard"),
	HANDLE("handle"),
	BLADE("blade");

	// Numbered tier suffixes (e.g. "_guard2") normalize to the plain part root, and canonical roots
	// are cached per raw root.
	private static final Pattern GUARD_TIER_SUFFIX = Pattern.compile("_guard\\d+$");
	private static final Pattern HANDLE_TIER_SUFFIX = Pattern.compile("_handle\\d+$");
	private static final Pattern BLADE_TIER_SUFFIX = Pattern.compile("_blade\\d+$");
	private static final Map<String, String> CANONICAL = new ConcurrentHashMap<>();

	private final String serializedName;

	ZanpakutoPartKind(String serializedName) {
		this.serializedName = serializedName;
	}

	public String serializedName() {
		return serializedName;
	}

	/** The category whose suffix the given part root ends with (e.g. {@code zanpakuto_ryusen_blade}), or null. */
	public static ZanpakutoPartKind fromRoot(String rawRoot) {
		String root = canonicalRoot(rawRoot);
		for (ZanpakutoPartKind kind : values()) {
			if (root.endsWith("_" + kind.serializedName))
				return kind;
		}
		return null;
	}

	public static String canonicalRoot(String rawRoot) {
		// Null maps to "" without touching the cache, since ConcurrentHashMap rejects null keys.
		// "" ends with no kind's suffix, so fromRoot then returns null. Each distinct raw root
		// stays cached with its canonical form.
		return rawRoot == null ? "" : CANONICAL.computeIfAbsent(rawRoot, ZanpakutoPartKind::normalize);
	}

	private static String normalize(String rawRoot) {
		String root = rawRoot.trim().toLowerCase(Locale.ROOT);
		// Tier suffixes are stripped only at the very end and after lowercasing, so
		// "Zanpakuto_X_Blade2 " becomes "zanpakuto_x_blade".
		root = GUARD_TIER_SUFFIX.matcher(root).replaceFirst("_guard");
		root = HANDLE_TIER_SUFFIX.matcher(root).replaceFirst("_handle");
		root = BLADE_TIER_SUFFIX.matcher(root).replaceFirst("_blade");
		// Roots starting "teken_" are rewritten to "tenken_", so both spellings share one
		// canonical root.
		if (root.startsWith("teken_"))
			root = "tenken_" + root.substring("teken_".length());
		return root;
	}
}
