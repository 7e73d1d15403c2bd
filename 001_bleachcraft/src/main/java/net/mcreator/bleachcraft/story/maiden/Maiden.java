package net.mcreator.bleachcraft.story.maiden;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * The story maidens, one per race group. Everything tied to a specific maiden -- id, on-screen name, and
 * appearance including the race she wears -- lives on the enum.
 */
public enum Maiden {
	/** Shinigami / Vizard. */
	HOTARU("hotaru", "Hotaru", new Look(
			20, 0x3B2630, 24, 0xC98A3E, 13, -1, 1.0, 0xF0C8A0,
			"slots|torso=shihakusho_yayahara_kimono;legs=shihakusho_soifon_hakama",
			Look.Weapon.GREATSWORD, "Shinigami", "", 0, 0)),
	/** Arrancar. */
	CENIZA("ceniza", "Ceniza", new Look(
			8, 0x2E2A3A, 15, 0xCDB96E, 18, -1, 1.0, 0x987562,
			"slots|torso=arrancar_garb_harribel_torso;legs=arrancar_garb_grimmjow_pants",
			Look.Weapon.ZANPAKUTO, "Arrancar", "", 2, 7)),
	/** Quincy. */
	LIESEL("liesel", "Liesel", new Look(
			9, 0xF8DDB6, 5, 0x56A868, 22, 5, 0.95, 0xFFE0C4,
			"slots|head=quincy_hat;torso=najahkoop_uniform_shirt;legs=cangdu_uniform_pants",
			Look.Weapon.QUINCY_BOW, "Quincy", "", 0, 0));

	/**
	 * The maiden's appearance: style indices and RGB tints for hair and eyes, mouth and marking styles with
	 * the marking's size, skin tint, a gear template expression, the weapon, race and rank terms, and the
	 * hole and mask styles.
	 */
	public record Look(
			int hair, int hairRgb,
			int eyes, int eyeRgb,
			int mouth, int marking, double markingSize, int skinRgb,
			String gear, Weapon weapon,
			// Race and rank terms; the rank may be empty.
			String race, String rank, int hole, int mask
	) {
		/** The weapon the maiden carries. */
		public enum Weapon { ZANPAKUTO, GREATSWORD, QUINCY_BOW }

		/**
		 * Channel extraction from a packed 0xRRGGBB tint; any alpha byte above bit 23 is masked
		 * off. Example: 0xC98A3E gives red 0xC9 (201), green 0x8A (138), blue 0x3E (62).
		 */
		public static int red(int rgb) { return rgb >> 16 & 0xFF; }
		public static int green(int rgb) { return rgb >> 8 & 0xFF; }
		public static int blue(int rgb) { return rgb & 0xFF; }
	}

	private final String id;
	private final String displayName;
	private final Look look;

	Maiden(String id, String displayName, Look look) {
		this.id = id;
		this.displayName = displayName;
		this.look = look;
	}

	/** The maiden's id, also used in her lang keys and save data. */
	public String id() {
		return this.id;
	}

	/** The in-game name. */
	public String displayName() {
		return this.displayName;
	}

	/** The race this maiden wears ({@code Shinigami}/{@code Arrancar}/{@code Quincy}). */
	public String puppetRace() {
		return this.look.race();
	}

	/** The maiden's appearance -- see {@link Look}. */
	public Look look() {
		return this.look;
	}

	/** The lang key of the maiden's name. */
	public String nameKey() {
		return "bleachcraft.maiden." + this.id + ".name";
	}

	/** The maiden's title line under the name. */
	public String titleKey() {
		return "bleachcraft.maiden.title";
	}

	/** The lang key of the maiden's name line. */
	public String nameLineKey() {
		return "bleachcraft.maiden." + this.id + ".name_line";
	}

	/** The maiden for a race id, or {@code null} for the no-meeting races. */
	public static @Nullable Maiden forRace(String race) {
		// A null race is treated as empty, which matches nothing and so yields null. Matching is
		// by substring on the trimmed, lower-cased id, so "Vizard" and "shinigami_x" both pick
		// HOTARU.
		String r = race == null ? "" : race.trim().toLowerCase(Locale.ROOT);
		// Order matters: a race id containing more than one keyword resolves to the first branch
		// that matches.
		if (r.contains("vizard") || r.contains("shinigami")) {
			return HOTARU;
		}
		if (r.contains("arrancar")) {
			return CENIZA;
		}
		if (r.contains("quincy")) {
			return LIESEL;
		}
		return null;
	}

	/** Safe ordinal lookup -- an out-of-range ordinal gives {@code null} rather than an index crash. */
	public static @Nullable Maiden byOrdinal(int ordinal) {
		Maiden[] values = values();
		// Guards against stale or forged ordinals, such as synced data or a -1 "none" marker from
		// a cue, so that they do not throw.
		return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
	}

	/** Lookup by id, or {@code null} for an unknown maiden. */
	public static @Nullable Maiden byId(String id) {
		for (Maiden maiden : values()) {
			// The comparison ignores case and surrounding whitespace; a null id is compared as
			// empty and matches no maiden here.
			if (maiden.id.equalsIgnoreCase(id == null ? "" : id.trim())) {
				return maiden;
			}
		}
		return null;
	}
}
