/*
 * Lists hollow ranks in declaration order, each with a lowercase string id and a display label;
 * fromId resolves a stored id to its rank.
 */
package net.mcreator.bleachcraft.entity.classification;

import java.util.Arrays;
import java.util.Optional;

public enum HollowRank {
	DEMI_HOLLOW("demi_hollow", "Demi-hollow"),
	BEAST_HOLLOW("beast_hollow", "Beast Hollow"),
	GILLIAN_MENOS("gillian_menos", "Gillian Menos"),
	ADJUCHA("adjucha", "Adjucha"),
	VASTO_LORDE("vasto_lorde", "Vasto Lorde"),
	ARRANCAR("arrancar", "Arrancar");

	private final String id;
	private final String displayName;

	HollowRank(String id, String displayName) {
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
	 * Matching is exact and case-sensitive, so "Adjucha" finds nothing while "adjucha" gives
	 * ADJUCHA; null also yields an empty Optional.
	 */
	public static Optional<HollowRank> fromId(String id) {
		return Arrays.stream(values()).filter(rank -> rank.id.equals(id)).findFirst();
	}
}
