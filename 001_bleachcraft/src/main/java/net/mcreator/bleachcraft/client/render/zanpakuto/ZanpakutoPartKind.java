/*
 * Classifies a model root name as guard, handle or blade by its suffix, after lower-casing,
 * dropping digits after those suffixes and rewriting one prefix spelling.
 */
package net.mcreator.bleachcraft.client.render.zanpakuto;

import java.util.Locale;

public enum ZanpakutoPartKind {
	GUARD("guard"), HANDLE("handle"), BLADE("blade");

	private final String serializedName;

	ZanpakutoPartKind(String serializedName) {
		this.serializedName = serializedName;
	}

	public String serializedName() {
		return serializedName;
	}

	/**
	 * Returns null when the canonical root ends in none of the three suffixes; for example,
	 * "Foo_Blade2" becomes "foo_blade" and matches BLADE.
	 */
	public static ZanpakutoPartKind fromRoot(String rawRoot) {
		String root = canonicalRoot(rawRoot);
		for (ZanpakutoPartKind kind : values()) {
			if (root.endsWith("_" + kind.serializedName))
				return kind;			
        }
		return null;
	}

	public static String canonicalRoot(String rawRoot) {
		String root = (rawRoot == null ? "" : rawRoot.trim().toLowerCase(Locale.ROOT));
		root = root.replaceFirst("_guard\\d+$", "_guard");
		root = root.replaceFirst("_handle\\d+$", "_handle");
		root = root.replaceFirst("_blade\\d+$", "_blade");
		if (root.startsWith("teken_"))
			return "tenken_" + root.substring("teken_".length());
		return root;
	}
}
