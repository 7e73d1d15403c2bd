package net.mcreator.bleachcraft.client.menu;

import java.util.List;

import net.mcreator.bleachcraft.data.SheatheRegistry;

import org.jspecify.annotations.Nullable;

/**
 * Which tint channels a sheathe definition offers for colouring, as tabbed parts.
 */
final class CharacterStowParts {
	/**
	 * One colourable part: its id, the label shown for it, and its tint channel.
	 */
	record Part(String id, String label, int channel) {
	}

	/** Channel 0. */
	static final Part SAYA = new Part("saya", "Saya", 0);

	/** Channel 1. */
	static final Part CHAINS = new Part("chains", "Chains", 1);

	/** Channel 1. */
	static final Part FITTINGS = new Part("fittings", "Fittings", 1);

	/** Channel 0. */
	static final Part BASE = new Part("base", "Base", 0);

	/** Channel 1. */
	static final Part ACCENT = new Part("accent", "Accent", 1);

	/** Channel 2. */
	static final Part TRIM = new Part("trim", "Trim", 2);

	/** Channel 0. */
	static final Part HEART = new Part("heart", "Heart", 0);

	private CharacterStowParts() {
	}

	/** The colourable parts of a definition, in tab order; empty means nothing to colour. */
	static List<Part> of(SheatheRegistry.@Nullable Definition definition) {
		if (definition == null) {
			return List.of();
		}
		String id = definition.getId();
		// Zanpakuto sheathes always offer the saya, plus one channel-1 part when accessory tint is
		// supported.
		if (definition.isZanpakutoDefinition()) {
			if (!definition.supportsAccessoryTint()) {
				return List.of(SAYA);
			}
			// The harribel back sheathe calls that channel-1 part Fittings; every other sheathe
			// calls it Chains.
			return List.of(SAYA, "sheathe_back_harribel".equals(id) ? FITTINGS : CHAINS);
		}
		// Non-zanpakuto sheathes are matched by exact id; any other id has nothing to colour.
		if ("askin".equals(id)) {
			return List.of(BASE, ACCENT, TRIM);
		}
		if ("candice".equals(id)) {
			return List.of(HEART);
		}
		return List.of();
	}
}
