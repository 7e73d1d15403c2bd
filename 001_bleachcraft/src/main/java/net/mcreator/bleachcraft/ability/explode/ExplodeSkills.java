package net.mcreator.bleachcraft.ability.explode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Static definitions for the five Explode skills. G (Pulverize) and R (Midnight) need Vollstandig;
 * a second R while Midnight is running releases it.
 */
public final class ExplodeSkills {
	private ExplodeSkills() {
	}

	public static final String ID_C = "explode_c";

	public static final String ID_X = "explode_x";

	public static final String ID_Z = "explode_z";

	public static final String ID_G = "explode_g";

	public static final String ID_R = "explode_r";

	/** One skill: lowercase id (the hotbar id), title, one-char legacy key and description. */
	public static final class Skill {
		public final String id;
		public final String title;
		public final String legacyKey;
		public final String desc;

		Skill(String id, String title, String legacyKey, String desc) {
			this.id = id;
			this.title = title;
			this.legacyKey = legacyKey;
			this.desc = desc;
		}
	}

	/**
	 * List order is the order byId searches. Every legacy key is a single upper-case letter.
	 */
	public static final List<Skill> LIST = Collections
			.unmodifiableList(
					Arrays
							.asList(
									new Skill(
											ID_C,
											"Explosive Kick",
											"C",
											"1 bomb. A spinning flying kick launches a homing reishi bomb from your foot (36, 43.2 in Vollstandig)."),
									new Skill(
											ID_X,
											"Bombing Run",
											"X",
											"8 bombs. Dash and slash; on a hit, five frenzy slashes round the target, then a back flip throwing 3 homing bombs."),
									new Skill(
											ID_Z,
											"Meltdown",
											"Z",
											"12 bombs. Pirouette and loose 10 comet orbs: 5 dive onto the target in turn, 5 burst round it. Aim with your look."),
									new Skill(
											ID_G,
											"Pulverize",
											"G",
											"Vollstandig. 13 bombs. Dash 6 blocks; on an intercept, six violent dash-slashes through the target, each exploding, then a huge detonation."),
									new Skill(
											ID_R,
											"Midnight",
											"R",
											"Vollstandig. Lift and hover; press again to release up to 3 arcs of 12 huge explosions where you aim (12 bombs each).")));

	/** True for every id this class defines. */
	public static boolean isExplodeAbility(String id) {
		// Anything normalize cannot match to a defined id, including null, gives false.
		return byId(id) != null;
	}

	public static Skill byId(String id) {
		id = normalize(id);
		// An empty id, such as from null input, short-circuits the search.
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

	/** Strips quotes and whitespace and lowercases; null becomes empty. */
	public static String normalize(String id) {
		if (id
				== null) {
			return "";
		}
		// Only double quotes are removed. Locale.ROOT keeps the lowercasing independent of the
		// server's locale.
		return id.replace(
				"\"",
				"").trim().toLowerCase(Locale.ROOT);
	}
}
