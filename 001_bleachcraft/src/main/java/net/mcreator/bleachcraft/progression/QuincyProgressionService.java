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
 * The Quincy career engine.
 *
 * <p>{@link RankData} and {@link RaceProgression} hold the rank ladder and its
 * floors. This class applies the rank the gated level has earned, the Schrift
 * and the Vollstandig mode.
 */
public final class QuincyProgressionService {
	/** Level at which the Schrift unlocks. */
	public static final int SCHRIFT_LEVEL = 30;

	/** Story flag that lets a Quincy without a Schrift receive one. */
	public static final String BLOOD_DRUNK_FLAG = "quincy.blood_drunk";

	/** Level at which Vollstandig can be earned, together with its Arc 6 gate. */
	public static final int VOLLSTANDIG_LEVEL = 45;

	private QuincyProgressionService() {
	}

	/** Pure read — is this character a Quincy at all. */
	public static boolean isQuincy(BleachcraftModVariables.PlayerVariables variables) {
		return variables != null && "quincy".equals(RaceStateResolver.normalizeRace(variables.Race));
	}

	/**
	 * The rank this level earns beyond the one held, or "" if none.
	 *
	 * <p>Follows the Quincy ladder ({@link RaceProgression#followedRank}).
	 */
	public static String earnedRank(String currentRank, int skillLevel) {
		String followed = RaceProgression.followedRank("quincy", currentRank, skillLevel);
		// An equal result means nothing new was earned, so the caller can test isEmpty.
		return followed.equals(currentRank) ? "" : followed;
	}

	/**
	 * Apply whatever this character has now earned: the rank, the Schrift at
	 * its level and the Vollstandig mode at its. Vollstandig only latches on.
	 *
	 * @return true if anything about the character's career changed this call
	 */
	public static boolean reconcile(ServerPlayer serverPlayer) {
		if (serverPlayer == null || serverPlayer.level().isClientSide) {
			return false;
		}
		BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(serverPlayer);
		if (!isQuincy(variables)) {
			return false;
		}

		boolean changed = false;
		int skillLevel = Math.max(0, (int) Math.floor(variables.Level));

		// The Arc 6 gates decide which level the rank ladder may follow.
		int earnedFloor = Arc6Gates.quincyRankLevel(
				serverPlayer, skillLevel);
		String earned = earnedRank(variables.Rank, earnedFloor);
		if (!earned.isEmpty()) {
			// Rank is written even when not higher, such as a renamed or normalised rank, but the
			// unlock message is shown only for a real climb.
			boolean promoted = RankData.getRankIndex("quincy", earned)
					> RaceProgression.ladderIndex("quincy", variables.Rank);
			variables.Rank = earned;
			if (promoted) {
				serverPlayer.sendSystemMessage(Component.literal(
						"Rank unlocked: " + RankData.displayName(earned)), true);
			}
			changed = true;
		}

		// Schrift at SCHRIFT_LEVEL: first assigned once the blood-drunk flag is set,
		// re-assigned whenever the held one needs a new assignment.
		if (skillLevel >= SCHRIFT_LEVEL
				&& (variables.Schrift
						? SchriftAssignment.needsCurrentSchriftAssignment(variables)
						: StoryState.of(serverPlayer).flag(BLOOD_DRUNK_FLAG))) {
			boolean firstTime = !variables.Schrift;
			// A held letter carries over; otherwise a deterministic one is picked.
			String carried = variables.CurrentSchrift == null ? "" : variables.CurrentSchrift.replace("\"", "").trim();
			SchriftAssignment.applyAssignment(variables,
					carried.isEmpty() ? SchriftAssignment.selectDeterministicLetter(serverPlayer.getUUID()) : carried);
			variables.syncPlayerVariables(serverPlayer);
			if (firstTime) {
				// The weapon, advancement and message come only with the first Schrift, not with a
				// re-assignment.
				SchriftWeaponAssignment.assignWeaponForCurrentSchrift(serverPlayer);
				ShinigamiProgressionService.grantAdvancement(
						serverPlayer, "schrift_unlocked");
				String schriftName = SchriftAssignment
						.nameForLetter(variables.CurrentSchrift);
				serverPlayer.sendSystemMessage(Component.literal("Schrift unlocked: "
						+ variables.CurrentSchrift.replace("\"", "")
						+ (schriftName == null ? "" : " - " + schriftName) + "."), true);
			}
			changed = true;
		}

		// Vollstandig: at its level, once the Arc 6 gate is earned.
		if (!variables.ModeUnlocked && skillLevel >= VOLLSTANDIG_LEVEL
				&& Arc6Gates.vollstandigEarned(serverPlayer)) {
			variables.ModeUnlocked = true;
			serverPlayer.sendSystemMessage(
					Component.literal("Vollstandig unlocked."), true);
			changed = true;
		}

		if (changed) {
			// One sync covers the rank and Vollstandig changes; the Schrift branch has already
			// synced its own.
			variables.syncPlayerVariables(serverPlayer);
		}
		return changed;
	}
}
