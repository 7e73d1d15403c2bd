package net.mcreator.bleachcraft.data;

import java.util.Locale;

/** Decides which lieutenants have a squad badge, and names the badge model. */
public final class LieutenantBadge {
	public static final int SQUADS = 13;

	private static final String LIEUTENANT = "Lieutenant";

	private LieutenantBadge() {
	}

	public static boolean validSquad(int squad) {
		return squad >= 1 && squad <= SQUADS;
	}

	/** The squad for a lieutenant with a valid squad; 0 (no badge) otherwise. */
	public static int badgeSquad(String rank, int squad) {
		RankData.Rank resolved = RankData.getByName(rank);
		// Any other rank, an unknown rank, or a squad outside 1 to 13 gives 0.
		return resolved != null && LIEUTENANT.equals(resolved.name) && validSquad(squad) ? squad : 0;
	}

	public static String modelName(int squad, boolean female) {
		if (!validSquad(squad)) {
			throw new IllegalArgumentException("No squad " + squad);
		}

		// The squad is zero-padded to two digits, e.g. squad 3 female gives
		// lieutenant_badge_squad03_female.
		return String.format(Locale.ROOT, "lieutenant_badge_squad%02d%s", squad, female ? "_female" : "");
	}
}
