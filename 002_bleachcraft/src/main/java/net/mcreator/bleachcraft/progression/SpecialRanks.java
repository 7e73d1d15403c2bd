package net.mcreator.bleachcraft.progression;

import java.util.function.Predicate;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.data.RankData;

/**
 * Trial-gated special ranks for the Shinigami and Quincy ladders. Each gated
 * rank maps to a story flag; until that flag is set, promotion is capped just
 * below the rank's minimum level.
 */
public final class SpecialRanks {
	/** Story flag set once the player has earned Vizard. */
	public static final String VIZARD_FLAG = "shinigami.vizard.earned";
	/**
	 * This one flag covers every ladder: whichever ladder migrates first marks the migration done
	 * for all of them.
	 */
	public static final String MIGRATED_FLAG = "progression.special_gates.migrated";

	/** rank name -> its one-time trial flag, in ladder order per ladder. */
	private static final java.util.List<String[]> SHINIGAMI = java.util.List.of(
			new String[]{"Captain", "shinigami.rank.captain"},
			new String[]{"Head Captain", "shinigami.rank.head_captain"},
			new String[]{"Squad 0", "shinigami.rank.squad0"});
	private static final java.util.List<String[]> QUINCY = java.util.List.of(
			new String[]{"Grandmaster", "quincy.rank.grandmaster"},
			new String[]{"Quincy Konig", "quincy.rank.konig"});

	private SpecialRanks() {}

	/**
	 * An unknown ladder has no gates: cap returns its input and flagFor returns "".
	 */
	private static java.util.List<String[]> table(String ladder) {
		if ("shinigami".equals(ladder)) return SHINIGAMI;
		if ("quincy".equals(ladder)) return QUINCY;
		return java.util.List.of();
	}

	public static String flagFor(String ladder, String rank) {
		for (String[] e : table(ladder)) if (e[0].equals(rank)) return e[1];
		return "";
	}

	/** Highest level the ordered trial gates allow: the first gate whose flag is
	 *  missing caps the level just below that rank's minimum level. */
	public static int cap(String ladder, int maxIndex, Predicate<String> hasFlag) {
		// The gates are scanned in ladder order, and the first one the level reaches whose flag is
		// missing stops the scan. Example: if Captain's minLevel were 60 and its flag unset, 75
		// would cap to 59.
		int cap = maxIndex;
		for (String[] e : table(ladder)) {
			int idx = RankData.getRankIndex(ladder, e[0]);
			java.util.List<RankData.Rank> tbl = RankData.getLadder(ladder);
			// A gate rank absent from the ladder is skipped rather than capping.
			if (idx < 0 || idx >= tbl.size()) continue;
			int minLevel = tbl.get(idx).minLevel;
			if (cap >= minLevel && !hasFlag.test(e[1])) { cap = minLevel - 1; break; }
		}
		return cap;
	}

	public static int cap(net.minecraft.server.level.ServerPlayer player, String ladder, int maxIndex) {
		net.mcreator.bleachcraft.story.core.StoryState s = net.mcreator.bleachcraft.story.core.StoryState.of(player);
		return cap(ladder, maxIndex, s::flag);
	}

	/** Set every trial flag at or below {@code rank} on the ladder. */
	public static void grantThrough(net.minecraft.server.level.ServerPlayer player, String ladder, String rank) {
		if (player == null) return;
		net.mcreator.bleachcraft.story.core.StoryState s = net.mcreator.bleachcraft.story.core.StoryState.of(player);
		int through = ladderIndex(ladder, rank);
		for (String[] e : table(ladder)) {
			// Earlier gates are granted too, so cap and migrate find every gate up to this rank
			// satisfied.
			if (ladderIndex(ladder, e[0]) <= through) s.setFlag(e[1], true);
		}
	}

	private static int ladderIndex(String ladder, String rank) {
		return RankData.getRankIndex(ladder, rank);
	}

	/** Whether the player's story state has the Vizard flag. */
	public static boolean vizardEarned(net.minecraft.server.level.ServerPlayer player) {
		return player != null
				&& net.mcreator.bleachcraft.story.core.StoryState.of(player).flag(VIZARD_FLAG);
	}

	/** Sets the Vizard flag. */
	public static void markVizardEarned(net.minecraft.server.level.ServerPlayer player) {
		if (player == null) return;
		net.mcreator.bleachcraft.story.core.StoryState.of(player).setFlag(VIZARD_FLAG, true);
	}

	/**
	 * One-time migration of an existing save: a rank at or above a gate whose
	 * flag is missing is pulled down to the rank just below that gate, and a
	 * Shinigami Vizard unlock without the earned flag is revoked.
	 */
	public static boolean migrate(net.minecraft.server.level.ServerPlayer player,
			BleachcraftModVariables.PlayerVariables vars, String ladder) {
		net.mcreator.bleachcraft.story.core.StoryState s = net.mcreator.bleachcraft.story.core.StoryState.of(player);
		if (s.flag(MIGRATED_FLAG)) return false;
		// The flag is set before any work, so the migration runs at most once, even when it
		// changes nothing.
		s.setFlag(MIGRATED_FLAG, true);
		boolean changed = false;
		int idx = ladderIndex(ladder, vars.Rank);
		if (idx >= 0) {
			for (String[] e : table(ladder)) {
				if (idx >= ladderIndex(ladder, e[0]) && !s.flag(e[1])) {
					int below = ladderIndex(ladder, e[0]) - 1;
					vars.Rank = RankData.getLadder(ladder)
							.get(Math.max(0, below)).name;
					changed = true;
					break; // only the first missing gate applies
				}
			}
		}
		// Only race "shinigami" (not "vizard") with VizardTier 0 and no earned flag is revoked.
		if ("shinigami".equals(ladder) && vars.VizardUnlocked
				&& !s.flag(VIZARD_FLAG) && "shinigami".equals(
						net.mcreator.bleachcraft.RaceStateResolver.normalizeRace(vars.Race))
				&& (int) vars.VizardTier == 0) {
			net.mcreator.bleachcraft.ability.vizard.VizardSystem.lockVizard(player);
			changed = true;
		}
		return changed;
	}
}
