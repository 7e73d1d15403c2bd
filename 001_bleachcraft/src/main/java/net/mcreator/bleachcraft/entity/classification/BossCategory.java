/*
 * Enumerates boss categories, each pairing a lowercase string id with a display label; fromId
 * turns a stored id back into its constant.
 */
package net.mcreator.bleachcraft.entity.classification;

import java.util.Arrays;
import java.util.Optional;

public enum BossCategory {
	ORDINARY("ordinary", "Ordinary"),
	GENERAL_BOSS("boss", "General boss"),
	HOLLOW_BOSS("hollow_boss", "Hollow Boss");

	private final String id;
	private final String displayName;

	BossCategory(String id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}

	public String id() {
		return id;
	}

	public String displayName() {
		return displayName;
	}

	/**
	 * Scans values() in order; an unknown id or null gives an empty Optional, since equals on a
	 * non-null id is false.
	 */
	public static Optional<BossCategory> fromId(String id) {
		return Arrays.stream(values()).filter(category -> category.id.equals(id)).findFirst();
	}
}
