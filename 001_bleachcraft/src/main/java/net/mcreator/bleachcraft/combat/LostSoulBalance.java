/*
 * Scales a player's outgoing damage, defense bonus percent and extra health amount when
 * isLostSoulState accepts their race and rank, and returns base values otherwise. Missions are not
 * stored separately: the first, second and third count as completed once the floored player Level
 * reaches 2, 3 and 4. The Player-based methods fetch the player's variables and forward to the
 * ForState overloads, which take plain values and default missing mission flags to false.
 */
package net.mcreator.bleachcraft.combat;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.minecraft.world.entity.player.Player;

public final class LostSoulBalance {
	/**
	 * Base multiplier for the gated state; each completed mission adds its bonus on top, so one
	 * mission gives 1.5 and two give 1.75.
	 */
	public static final float OUTGOING_DAMAGE_MULTIPLIER = 1.25F;
	public static final float FIRST_MISSION_OUTGOING_DAMAGE_BONUS = 0.25F;
	public static final float SECOND_MISSION_OUTGOING_DAMAGE_BONUS = 0.25F;
	/**
	 * Summed by getHealthModifierAmountForState: 0.0 with no missions, 0.25 after the first, 0.5
	 * after both.
	 */
	public static final double FIRST_MISSION_HEALTH_MULTIPLIER = 0.25;
	public static final double SECOND_MISSION_HEALTH_MULTIPLIER = 0.25;
	public static final double DEFENSE_BONUS_PCT = 25.0;

	public static final int FIRST_MISSION_LEVEL = 2;
	public static final int SECOND_MISSION_LEVEL = 3;
	public static final int THIRD_MISSION_LEVEL = 4;

	private LostSoulBalance() {
	}

	public static float applyOutgoingDamage(Player player, float baseDamage) {
		BleachcraftModVariables.PlayerVariables vars = variables(player);
		// With no player or no variables the damage passes through unchanged.
		return vars == null ? baseDamage
				: applyOutgoingDamageForState(vars.Race, vars.Rank,
						hasCompletedFirstMission(player), hasCompletedSecondMission(player), baseDamage);
	}

	public static float applyOutgoingDamageForState(String race, String rank, float baseDamage) {
		return applyOutgoingDamageForState(race, rank, false, false, baseDamage);
	}

	public static float applyOutgoingDamageForState(String race, String rank, boolean firstMissionCompleted, float baseDamage) {
		return applyOutgoingDamageForState(race, rank, firstMissionCompleted, false, baseDamage);
	}

	public static float applyOutgoingDamageForState(String race, String rank, boolean firstMissionCompleted, boolean secondMissionCompleted,
			float baseDamage) {
		if (!isLostSoulState(race, rank))
			return baseDamage;
		// Example: 8 base damage with both missions done becomes 8 × (1.25 + 0.25 + 0.25) = 14;
		// with neither it is 8 × 1.25 = 10.
		float multiplier = OUTGOING_DAMAGE_MULTIPLIER
				+ (firstMissionCompleted ? FIRST_MISSION_OUTGOING_DAMAGE_BONUS : 0.0F)
				+ (secondMissionCompleted ? SECOND_MISSION_OUTGOING_DAMAGE_BONUS : 0.0F);
		return baseDamage * multiplier;
	}

	public static double getDefenseBonusPct(BleachcraftModVariables.PlayerVariables vars) {
		return vars == null ? 0.0 : getDefenseBonusPctForState(vars.Race, vars.Rank);
	}

	public static double getDefenseBonusPctForState(String race, String rank) {
		return isLostSoulState(race, rank) ? DEFENSE_BONUS_PCT : 0.0;
	}

	public static double getHealthModifierAmount(Player player) {
		BleachcraftModVariables.PlayerVariables vars = variables(player);
		return vars == null ? 0.0
				: getHealthModifierAmountForState(vars.Race, vars.Rank, hasCompletedFirstMission(player), hasCompletedSecondMission(player));
	}

	public static double getHealthModifierAmountForState(String race, String rank, boolean firstMissionCompleted) {
		return getHealthModifierAmountForState(race, rank, firstMissionCompleted, false);
	}

	public static double getHealthModifierAmountForState(String race, String rank, boolean firstMissionCompleted, boolean secondMissionCompleted) {
		if (!isLostSoulState(race, rank))
			return 0.0;
		// The two mission terms are independent, so a second-mission flag without the first still
		// yields 0.25.
		return (firstMissionCompleted ? FIRST_MISSION_HEALTH_MULTIPLIER : 0.0)
				+ (secondMissionCompleted ? SECOND_MISSION_HEALTH_MULTIPLIER : 0.0);
	}

	/**
	 * Each of these three checks needs both the accepted race and rank and the level threshold, so
	 * a high-level player outside that state gets false.
	 */
	public static boolean hasCompletedFirstMissionAsLostSoul(Player player) {
		BleachcraftModVariables.PlayerVariables vars = variables(player);
		return vars != null && isLostSoulState(vars.Race, vars.Rank) && hasCompletedFirstMission(player);
	}

	public static boolean hasCompletedSecondMissionAsLostSoul(Player player) {
		BleachcraftModVariables.PlayerVariables vars = variables(player);
		return vars != null && isLostSoulState(vars.Race, vars.Rank) && hasCompletedSecondMission(player);
	}

	public static boolean hasCompletedThirdMissionAsLostSoul(Player player) {
		BleachcraftModVariables.PlayerVariables vars = variables(player);
		return vars != null && isLostSoulState(vars.Race, vars.Rank) && hasCompletedThirdMission(player);
	}

	public static boolean isLostSoulState(String race, String rank) {
		return false;
	}

	private static BleachcraftModVariables.PlayerVariables variables(Player player) {
		return player == null ? null : BleachcraftModVariables.get(player);
	}

	private static boolean hasCompletedFirstMission(Player player) {
		return levelAtLeast(player, FIRST_MISSION_LEVEL);
	}

	private static boolean hasCompletedSecondMission(Player player) {
		return levelAtLeast(player, SECOND_MISSION_LEVEL);
	}

	private static boolean hasCompletedThirdMission(Player player) {
		return levelAtLeast(player, THIRD_MISSION_LEVEL);
	}

	private static boolean levelAtLeast(Player player, int level) {
		BleachcraftModVariables.PlayerVariables vars = variables(player);
		// Level is floored, so 2.9 counts as level 2: the first mission is complete but the second
		// is not.
		return vars != null && Math.floor(vars.Level) >= level;
	}
}
