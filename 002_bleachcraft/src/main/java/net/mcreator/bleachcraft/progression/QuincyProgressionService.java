package net.mcreator.bleachcraft.progression;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.quincy.SchriftAssignment;
import net.mcreator.bleachcraft.quincy.SchriftWeaponAssignment;
import net.mcreator.bleachcraft.story.arcs.arc6.Arc6Gates;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Owner of Quincy per-level behavior: mapping character level to the applied
 * rank, unlocking Schrift at level 30, and unlocking Vollstandig at
 * level 45 once its story gate has been earned.
 */
public final class QuincyProgressionService {
	/** Level at which Schrift unlocks, once {@link #BLOOD_DRUNK_FLAG} is set. */
	public static final int SCHRIFT_LEVEL = 30;

	/** Story flag that opens Schrift at {@link #SCHRIFT_LEVEL}. */
	public static final String BLOOD_DRUNK_FLAG = "quincy.blood_drunk";

	/** Level at which Vollstandig unlocks, once its story gate is earned. */
	public static final int VOLLSTANDIG_LEVEL = 45;

	private QuincyProgressionService() {}

	/**
	 * Whether this player is a Quincy.
	 */
	public static boolean isQuincy(BleachcraftModVariables.PlayerVariables vars) {
		return vars != null && "quincy".equals(RaceStateResolver.normalizeRace(vars.Race));
	}

	/**
	 * Rank for this level, or empty if it has not changed.
	 */
	public static String earnedRank(String currentRank, int level) {
		// followedRank never lowers a rank; an equal result means no change.
		String followed = RaceProgression.followedRank("quincy", currentRank, level);
		return followed.equals(currentRank) ? "" : followed;
	}

	/**
	 * Bring Quincy progress fields up to the level, plus unlock Vollstandig when its story
	 * gate has been earned. Branches on the current state so it does not repeat messages.
	 */
	public static boolean reconcile(ServerPlayer player) {
		if (player == null || player.level().isClientSide()) {
			return false;
		}
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
		if (!isQuincy(vars)) {
			return false;
		}

		boolean changed = false;
		// The level is floored and clamped at 0, e.g. 29.7 gives 29.
		int level = Math.max(0, (int) Math.floor(vars.Level));
		// Migrate first, so the earned rank is compared against the canonical stored rank.
		changed |= SpecialRanks.migrate(player, vars, "quincy");
		// The rank follows the capped story level; a higher stored rung is kept.
		String earned = earnedRank(vars.Rank,
				SpecialRanks.cap(player, "quincy", Arc6Gates.quincyRankLevel(player, level)));
		if (!earned.isEmpty()) {
			// Only a promotion is announced.
			boolean promoted =
					RankData.getRankIndex("quincy", earned) > RaceProgression.ladderIndex("quincy", vars.Rank);
			vars.Rank = earned;
			if (promoted) {
				player.sendSystemMessage(Component.literal("Rank unlocked: " + RankData.displayName(earned)),
						true);
			}
			changed = true;
		}

		// Schrift: first unlock needs the blood-drunk flag; afterwards a missing assignment is repaired.
		if (level >= SCHRIFT_LEVEL && (vars.Schrift
				? SchriftAssignment.needsCurrentSchriftAssignment(vars)
				: StoryState.of(player).flag(BLOOD_DRUNK_FLAG))) {
			boolean newlyUnlocked = !vars.Schrift;
			// Quotes are stripped. An empty letter is replaced by one chosen from the UUID, so the
			// same player always gets the same letter.
			String existing = vars.CurrentSchrift == null ? "" : vars.CurrentSchrift.replace("\"", "").trim();
			String assigned = existing.isEmpty() ? SchriftAssignment.selectDeterministicLetter(player.getUUID()) : existing;
			SchriftAssignment.applyAssignment(vars, assigned);
			vars.syncPlayerVariables(player);
			if (newlyUnlocked) {
				SchriftWeaponAssignment.assignWeaponForCurrentSchrift(player);
				ShinigamiProgressionService.grantAdvancement(player, "schrift_unlocked");
				String schriftName = SchriftAssignment.nameForLetter(vars.CurrentSchrift);
				player.sendSystemMessage(Component.literal("Schrift unlocked: "
						+ vars.CurrentSchrift.replace("\"", "") + (schriftName == null ? "" : " - " + schriftName) + "."), true);
			}
			changed = true;
		}

		// Vollstandig needs both the level and its story gate.
		if (level >= VOLLSTANDIG_LEVEL && !vars.ModeUnlocked && Arc6Gates.vollstandigEarned(player)) {
			vars.ModeUnlocked = true;
			player.sendSystemMessage(Component.literal("Vollstandig unlocked."), true);
			changed = true;
		}

		if (changed) {
			vars.syncPlayerVariables(player);
		}
		return changed;
	}
}
