package net.mcreator.bleachcraft.client.racepick;

import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.client.clanroll.ClanRollArt;

/** per-race catalogue and stage timeline for the race picker */
public final class RaceData {
	private RaceData() {}

	/** rgb anchors of a race palette: light, mid and deep */
	public record Tone(int[] light, int[] mid, int[] deep) {
		/** the same anchors as a Rarity */
		public ClanRollArt.Rarity plate() {
			// The empty string is passed as the Rarity's last field.
			return new ClanRollArt.Rarity(light, mid, deep, "");
		}
	}

	/** id = the lower-case race slug, value = the race value name,
	 * name = the display name,
	 * gate = the gate's asset name,
	 * gateName = its display title,
	 * playstyle = a one-line summary, lines = the flavour text,
	 * tone = the race palette */
	public record Race(String id, String value, String name, String gate, String gateName, String playstyle, List<String> lines, Tone tone) {}

	/**
	 * List order is the picker order; index 0, shinigami, is also the fallback for unknown ids.
	 */
	public static final List<Race> RACES = List.of(
			new Race("shinigami", "Shinigami", "Shinigami", "senkaimon", "Senkaimon", "Balanced melee and magic", List.of(
					"Soul Reapers who keep the balance of souls",
					"between the worlds. Masters of the sword",
					"and of the spiritual arts."),
					new Tone(new int[] { 0xFF, 0xE8, 0xBA }, new int[] { 0xE2, 0xAC, 0x54 }, new int[] { 0x80, 0x52, 0x1E })),
			new Race("hollow", "Hollow", "Hollow", "garganta", "Garganta", "Aggressive close combat", List.of(
					"Dark spirits born of lingering souls. They",
					"climb the ranks from base Hollow to the",
					"powerful Arrancar form."),
					new Tone(new int[] { 0xFF, 0xAC, 0xBA }, new int[] { 0xD6, 0x28, 0x48 }, new int[] { 0x60, 0x08, 0x1E })),
			new Race("quincy", "Quincy", "Quincy", "schatten", "Schatten", "Ranged precision", List.of(
					"Spirit archers who gather Reishi from the",
					"world around them. Precise, disciplined",
					"fighters with holy powers."),
					new Tone(new int[] { 0xB0, 0xF0, 0xFF }, new int[] { 0x2C, 0xC8, 0xF8 }, new int[] { 0x0E, 0x68, 0xAA })));

	/** status line shown while the stage is open */
	public static final String STAGE_OPEN_STATUS = "CHOOSE A RACE.";

	// stage timeline, in seconds
	public static final double ARRIVE = 0.35, GATE_STAGGER = 0.09;
	/** duration of the very first open */
	public static final double FIRST_OPEN = 0.55;
	/**
	 * Timeline values are in seconds and are read by the picker stage.
	 */
	public static final double OPEN = 0.7, CLOSE = 0.2, HOLD = 0.9;
	public static final double DRAIN = 0.3;
	public static final double STRAIN = 0.30;
	public static final double THROUGH = 1.05;
	public static final double REOPEN = 0.5;

	/** index of the race with this id (case-insensitive), 0 when unknown */
	public static int index(String id) {
		// A null id matches nothing and so falls back to the first race.
		String key = id == null ? "" : id.toLowerCase(Locale.ROOT);
		for (int i = 0; i < RACES.size(); i++)
			if (RACES.get(i).id().equals(key))
				return i;
		// Unknown ids return 0 rather than -1, so callers can index RACES directly.
		return 0;
	}
}
