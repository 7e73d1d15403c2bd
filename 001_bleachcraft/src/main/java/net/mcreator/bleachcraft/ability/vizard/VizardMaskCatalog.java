/*
 * Maps a numeric Vizard mask id to its model, texture and display name. Models and textures are
 * stored in parallel arrays of nine entries. Every lookup first clamps the id into 1..count(), so
 * an out-of-range id resolves to the nearest end of the list instead of failing.
 */
package net.mcreator.bleachcraft.ability.vizard;

import net.minecraft.resources.Identifier;

public final class VizardMaskCatalog {
	private static final Identifier[] MODELS = {
			id("geo/vizard_mask1.geo.json"),
			id("geo/vizard_mask2.geo.json"),
			id("geo/vizard_mask3.geo.json"),
			id("geo/vizard_mask4.geo.json"),
			id("geo/vizard_mask5.geo.json"),
			id("geo/vizard_mask6.geo.json"),
			id("geo/vizard_mask7.geo.json"),
			id("geo/vizard_mask8.geo.json"),
			id("geo/vizard_mask9.geo.json")
	};

	private static final Identifier[] TEXTURES = {
			id("player/vizard/vizard_mask1.png"),
			id("player/vizard/vizard_mask2.png"),
			id("player/vizard/vizard_mask3.png"),
			id("player/vizard/vizard_mask4.png"),
			id("player/vizard/vizard_mask5.png"),
			id("player/vizard/vizard_mask6.png"),
			id("player/vizard/vizard_mask7.png"),
			id("player/vizard/vizard_mask8.png"),
			id("player/vizard/vizard_mask9.png")
	};

	private VizardMaskCatalog() {
	}

	public static int count() {
		return MODELS.length;
	}

	public static int normalizeId(double rawId) {
		// The cast truncates toward zero, so 2.9 becomes 2 and -0.5 becomes 0, which then clamps
		// to 1.
		return normalizeId((int) rawId);
	}

	public static int normalizeId(int rawId) {
		if (MODELS.length <= 0) {
			return 0;
		}
		if (rawId < 1) {
			return 1;
		}
		// Example: 12 becomes 9, and 0 becomes 1.
		if (rawId > MODELS.length) {
			return MODELS.length;
		}
		return rawId;
	}

	public static Identifier getModel(int rawId) {
		int id = normalizeId(rawId);
		// Ids are 1-based, so id 1 reads MODELS[0].
		return id <= 0 ? null : MODELS[id - 1];
	}

	public static Identifier getTexture(int rawId) {
		int id = normalizeId(rawId);
		// TEXTURES is indexed with an id clamped against MODELS.length, so both arrays must keep
		// the same length and order.
		return id <= 0 ? null : TEXTURES[id - 1];
	}

	public static String getDisplayName(int rawId) {
		int id = normalizeId(rawId);
		return id <= 0 ? "None" : "Vizard Mask " + id;
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}
}
