package net.mcreator.bleachcraft.souls;

import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.entity.classification.BossCategory;
import net.mcreator.bleachcraft.entity.classification.HollowRank;

/** Souls balance values and the formulas built on them. */
public final class SoulsTuning {
    private SoulsTuning() {
    }

    /** The stats souls can be spent on. */
    public static final List<String> PURCHASABLE_STATS = List.of(
            "reiryoku", "zanjutsu", "kido", "defense");

    /** Divisor applied to the level cost when valuing skill points. */
    public static final int STAT_STEP = 5;

    /** Levelling starts here. */
    public static final int START_LEVEL = 1;

    /** Levels worth of souls one Yume reward covers. */
    public static final int YUME_REWARD_LEVELS = 3;

    /** Share of the level cost a skill point is worth in souls. */
    public static final double SKILL_POINT_SOUL_FACTOR = 0.5;

    /** Levels above the quest level at which skill points are still valued. */
    public static final int QUEST_LEVEL_SLACK = 10;

    /** Base pickup radius around a kill drop. */
    public static final double KILL_PICKUP_RADIUS = 8.0;
    /** Pickup radius around a remnant. */
    public static final double REMNANT_PICKUP_RADIUS = 4.0;
    /** Upper clamp for the owner-distance-adaptive kill pickup radius. */
    public static final double KILL_PICKUP_RADIUS_MAX = 48.0;
    public static final double HOMING_RELEASE_FACTOR = 2.0;
    /** Distance at which a homing orb is collected. */
    public static final double COLLECT_DISTANCE = 0.80;
    /** Ticks before a kill drop starts homing. */
    public static final int KILL_HOMING_DELAY_TICKS = 12;
    /** Initial homing speed. */
    public static final double HOMING_START_SPEED = 0.12;
    /** Acceleration per tick. */
    public static final double HOMING_ACCELERATION = 0.045;
    /** Speed cap. */
    public static final double HOMING_MAX_SPEED = 1.6;
    /** How strongly velocity turns toward the player per tick. */
    public static final double HOMING_STEER = 0.35;
    /** Lifetime of a kill drop in ticks (five minutes). */
    public static final long KILL_LIFETIME_TICKS = 20L * 60L * 5L;

    /** How far back before a death a safe-ground sample must lie. */
    public static final long SAFE_GROUND_LOOKBACK_TICKS = 100L;
    /** Ticks between safe-ground samples. */
    public static final int SAFE_GROUND_SAMPLE_TICKS = 10;
    /** Number of retained safe-ground samples. */
    public static final int SAFE_GROUND_SAMPLES = 24;

    /**
     * Trimmed and lowercased with Locale.ROOT, so " Kido " matches and case mapping does not
     * depend on the server locale. Null is never purchasable.
     */
    public static boolean isPurchasable(String stat) {
        return stat != null && PURCHASABLE_STATS.contains(stat.trim().toLowerCase(Locale.ROOT));
    }

    /** Souls granted by one Yume reward: the cost of the next few levels. */
    public static long yumeReward(int currentLevel) {
        // Sums the costs of the next YUME_REWARD_LEVELS levels, starting at the current one.
        return SoulsCurve.costBetween(currentLevel, currentLevel + YUME_REWARD_LEVELS);
    }

    /** Souls worth of awarded skill points. With a quest level set, the level
     *  used for valuation is capped at that quest level plus the slack. */
    public static long skillPointSouls(int points, int level, int questMissionLevel) {
        if (points <= 0)
            return 0L;
        // A quest level of zero or below means no cap. Example: level 40 with quest level 20 is
        // valued at level 30.
        int rewardLevel = questMissionLevel > 0
                ? Math.min(level, questMissionLevel + QUEST_LEVEL_SLACK)
                : level;
        // Computed in double and rounded once at the end. Example: 2 points at a level cost of
        // 1000 give 2 × 0.5 × 1000 / 5 = 200.
        return Math.round(points * SKILL_POINT_SOUL_FACTOR
                * SoulsCurve.levelCost(rewardLevel) / STAT_STEP);
    }

    /**
     * Values at the player's own level, with no quest cap.
     */
    public static long skillPointSouls(int points, int level) {
        return skillPointSouls(points, level, 0);
    }

    /** Base souls for a kill of the given Hollow rank; 0 for no rank. */
    public static long hollowRankSouls(HollowRank rank) {
        if (rank == null)
            return 0L;
        // This switch has no default, so every HollowRank constant must be listed here or it will
        // not compile.
        return switch (rank) {
            case DEMI_HOLLOW -> 120;
            case BEAST_HOLLOW -> 200;
            case GILLIAN_MENOS -> 900;
            case ADJUCHA -> 2_400;
            case VASTO_LORDE -> 6_000;
            case ARRANCAR -> 4_000;
        };
    }

    /** Souls multiplier for a boss category; 1.0 for no category. */
    public static double bossMultiplier(BossCategory category) {
        if (category == null)
            return 1.0;
        // Every BossCategory constant must be listed here, as above.
        return switch (category) {
            case ORDINARY -> 1.0;
            case GENERAL_BOSS -> 3.0;
            case HOLLOW_BOSS -> 4.0;
        };
    }

    /** Souls for a monster without a rank, from its max health and clamped to
     *  15..900. Non-finite health counts as 0. */
    public static long genericMonsterSouls(double maxHealth) {
        // NaN, infinite and negative health all count as 0, so the 15 floor applies.
        double finite = Double.isFinite(maxHealth) ? Math.max(0.0, maxHealth) : 0.0;
        // Three souls per point of max health. Example: 20 health gives 60; 400 health gives 1200,
        // clamped to 900.
        return Math.clamp(Math.round(finite * 3.0), 15L, 900L);
    }

    /** Souls for killing a player: a quarter of the victim's level cost. */
    public static long playerKillSouls(int victimLevel) {
        // Example: a victim level cost of 1000 gives 250.
        return Math.round(SoulsCurve.levelCost(victimLevel) * 0.25);
    }

    /** Difficulty multiplier: ids 0 and 1 get 0.9, id 3 gets 1.15, all
     *  others 1.0. */
    public static double difficultyMultiplier(int difficultyId) {
        return switch (difficultyId) {
            case 0, 1 -> 0.9;
            case 3 -> 1.15;
            default -> 1.0;
        };
    }

    /** Applies a multiplier; positive inputs yield at least 1, anything else 0. */
    public static long apply(long base, double multiplier) {
        // The negated test also turns a NaN multiplier into 0.
        if (base <= 0 || !(multiplier > 0))
            return 0L;
        // Keeps a small multiplier from wiping out a positive reward. Example: base 1 × 0.4 rounds
        // to 0 and is raised to 1.
        return Math.max(1L, Math.round(base * multiplier));
    }

    /** Kill pickup radius grown with the owner's distance, clamped to the
     *  base and maximum radius. */
    public static double killPickupRadius(double ownerDistanceXZ) {
        // Example: distance 3 gives 5, raised to 8; distance 30 gives 32; distance 100 is clamped
        // to 48.
        return Math.clamp(ownerDistanceXZ + 2.0, KILL_PICKUP_RADIUS, KILL_PICKUP_RADIUS_MAX);
    }
}
