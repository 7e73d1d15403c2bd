/*
 * Maps free-form effect type strings to icon names by lower-cased substring tests, and maps icon
 * names to fixed 7x7 bitmaps. iconFor walks a node's effects in order and uses the first type that
 * iconOf recognises, falling back to the generic ability icon. EvoArt then fetches the bitmap for
 * that name through grid().
 */
package net.mcreator.bleachcraft.client.evolution.hollow;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The glyphs drawn inside the growth-tree orbs: a node's icon follows what its first effect
 * improves. Grids are 7x7, {@code #} lit.
 */
public final class EvoIcons {
	private EvoIcons() {
	}

	private static final Map<String, String[]> GRIDS = Map.ofEntries(
			Map.entry("health", new String[] {".##.##.", "#######", "#######", ".#####.", "..###..", "...#...", "......."}),
			Map.entry("defense", new String[] {"#######", "#.....#", "#.###.#", "#.###.#", ".#.#.#.", "..#.#..", "...#..."}),
			Map.entry("damage", new String[] {"......#", ".....#.", "#...#..", ".#.#...", "..#....", ".#.#...", "#...#.."}),
			Map.entry("speed", new String[] {"#..#...", ".#..#..", "..#..#.", "...#..#", "..#..#.", ".#..#..", "#..#..."}),
			Map.entry("cero", new String[] {"..###..", ".#...#.", "#..#..#", "#.###.#", "#..#..#", ".#...#.", "..###.."}),
			Map.entry("reiryoku", new String[] {"...#...", "..###..", ".#####.", "#######", ".#####.", "..###..", "...#..."}),
			Map.entry("range", new String[] {"#.....#", ".#...#.", "..#.#..", "...#...", "..#.#..", ".#...#.", "#.....#"}),
			Map.entry("cooldown", new String[] {"#######", ".#...#.", "..#.#..", "...#...", "..#.#..", ".#####.", "#######"}),
			Map.entry("area", new String[] {"#.#.#.#", ".......", "#.###.#", "..#.#..", "#.###.#", ".......", "#.#.#.#"}),
			Map.entry("control", new String[] {"..###..", ".#...#.", "#..#..#", "#.###.#", "#..#..#", ".#.#.#.", "..#.#.."}),
			Map.entry("heal", new String[] {"..###..", "..###..", "#######", "#######", "#######", "..###..", "..###.."}),
			Map.entry("ability", new String[] {"...#...", "...#...", "..###..", "#######", "..###..", "...#...", "...#..."}),
			Map.entry("mask", new String[] {".#####.", "#######", "##.#.##", "#######", "#.###.#", ".#####.", "..#.#.."}));

	/** The icon for a node's effects: the first effect whose kind it recognises decides. */
	public static String iconFor(List<EvoTree.Effect> effects) {
		if (effects != null)
			for (EvoTree.Effect effect : effects) {
				String icon = iconOf(effect.type());
				if (icon != null)
					return icon;
			}
		// Reached for a null list, an empty list, or a list in which no effect type is recognised.
		return "ability";
	}

	static String iconOf(String type) {
		// A null type is treated as empty and matches nothing. Lower-casing with Locale.ROOT keeps
		// matching independent of the user's language.
		String t = type == null ? "" : type.toLowerCase(Locale.ROOT);
		// The tests run in a fixed order and the first hit wins, so a type that names two things
		// gets the earlier icon. For example, "dashcooldown" gives cooldown rather than speed, and
		// "cerodamage" gives cero.
		if (t.contains("heal") || t.contains("siphon"))
			return "heal";
		if (t.contains("health"))
			return "health";
		if (t.contains("defense") || t.contains("armor") || t.contains("resist"))
			return "defense";
		if (t.contains("cooldown"))
			return "cooldown";
		if (t.contains("cero"))
			return "cero";
		if (t.contains("reiryoku") || t.contains("regen"))
			return "reiryoku";
		if (t.contains("speed") || t.contains("distance") || t.contains("dash"))
			return "speed";
		if (t.contains("range") || t.contains("length") || t.contains("reach"))
			return "range";
		if (t.contains("area") || t.contains("radius") || t.contains("width") || t.contains("aoe"))
			return "area";
		// Substrings match anywhere in the type, so "slowness" and "stunduration" both give
		// control.
		if (t.contains("control") || t.contains("bind") || t.contains("slow") || t.contains("stun"))
			return "control";
		if (t.contains("damage") || t.contains("hit") || t.contains("finish"))
			return "damage";
		// Null means the type is not recognised, which lets iconFor try the next effect.
		return null;
	}

	/** The grid of an icon, or null for an unknown name. */
	static String[] grid(String icon) {
		// EvoArt.orb draws no icon when this returns null.
		return GRIDS.get(icon);
	}
}
