package net.mcreator.bleachcraft.souls;

import java.util.List;
import java.util.Locale;

import net.mcreator.bleachcraft.entity.classification.BossCategory;
import net.mcreator.bleachcraft.entity.classification.HollowRank;

/**
 * Tuning values for the soul economy: what things are worth in Souls and how
 * soul drops behave. Grants are priced against {@link SoulsCurve}.
 */
public final class SoulsTuning {

    private SoulsTuning() {}

    // =========================================================================
    // Purchases — Souls convert directly into stat points.
    // =========================================================================

    /** The only stats purchasable with Souls. */
    public static final List<String> PURCHASABLE_STATS =
            List.of("reiryoku", "zanjutsu", "kido", "defense");

    /** Stat points per purchase step. */
    public static final int STAT_STEP = 5;

    // =========================================================================
    // Levels and rewards.
    // =========================================================================

    /** The starting level. */
    public static final int START_LEVEL = 1;

    /** Number of levels whose cost a yume reward pays. */
    public static final int YUME_REWARD_LEVELS = 3;

    // =========================================================================
    // Quests — skill point rewards priced as points on the curve.
    // =========================================================================

    /** The share of a skill point's curve price paid out in Souls. */
    public static final double SKILL_POINT_SOUL_FACTOR = 0.5;

    /** Levels above a quest's level at which skill points are still valued. */
    public static final int QUEST_LEVEL_SLACK = 10;

    // =========================================================================
    // Kill drops — where a drop falls, how it travels, how long it lives.
    // =========================================================================

    /** A kill-soul orb within this range homes onto its collector, blocks. */
    public static final double KILL_PICKUP_RADIUS = 8.0;

    /** Same, for a remnant drop. */
    public static final double REMNANT_PICKUP_RADIUS = 4.0;

    /** Multiplier on the pickup radius used when releasing a homing orb. */
    public static final double HOMING_RELEASE_FACTOR = 2.0;

    /** Distance, blocks, at which a homing kill orb is consumed by its collector. */
    public static final double COLLECT_DISTANCE = 0.8;

    /** Ticks after a kill before the drop starts homing. */
    public static final int KILL_HOMING_DELAY_TICKS = 12;

    /** The initial pull on a homing kill orb, blocks per tick. */
    public static final double HOMING_START_SPEED = 0.12;

    /** Speed gained by a travelling orb, blocks per tick per tick. */
    public static final double HOMING_ACCELERATION = 0.045;

    /** Terminal speed of a travelling orb. */
    public static final double HOMING_MAX_SPEED = 1.6;

    /** Velocity blend per tick steering a travelling orb at its collector. */
    public static final double HOMING_STEER = 0.35;

    /** Five minutes. */
    public static final long KILL_LIFETIME_TICKS = 20L * 60L * 5L;

    /** How far back a safe-landing candidate may sit, ticks. */
    public static final long SAFE_GROUND_LOOKBACK_TICKS = 100L;

    /** Stride through the safe-ground history, ticks. */
    public static final int SAFE_GROUND_SAMPLE_TICKS = 10;

    /** Safe-ground candidates considered. */
    public static final int SAFE_GROUND_SAMPLES = 24;

    // =========================================================================
    // The tuning — each method states an input and the relation that prices it.
    // =========================================================================

    /**
     * Whether {@code stat} is one Souls can buy. Trimmed and case-folded so
     * {@code Zanjutsu} and {@code zanjutsu} match alike.
     */
    public static boolean isPurchasable(String stat) {
        // Root locale folding keeps the match independent of the server's default locale.
        return stat != null && PURCHASABLE_STATS.contains(stat.trim().toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * The yume reward: {@link SoulsCurve#costBetween} priced from
     * {@code startLevel} up {@link #YUME_REWARD_LEVELS}.
     */
    public static long yumeReward(int startLevel) {
        // Example: startLevel 5 prices the cost of going from level 5 to level 8.
        return SoulsCurve.costBetween(startLevel, startLevel + YUME_REWARD_LEVELS);
    }

    /** What skill points are worth in Souls at {@code level}, without a quest cap. */
    public static long skillPointSouls(int points, int level) {
        // A quest level of 0 disables the cap.
        return skillPointSouls(points, level, 0);
    }

    /**
     * Quest-aware overload: a positive {@code questLevel} caps the valuation
     * level to that quest's level plus {@link #QUEST_LEVEL_SLACK}. The worth is
     * {@link #SKILL_POINT_SOUL_FACTOR} of the level's cost per {@link #STAT_STEP} points.
     */
    public static long skillPointSouls(int points, int sharerLevel, int questLevel) {
        if (points <= 0) return 0L;
        // The cap only lowers the valuation level; a sharer below the quest level plus slack keeps
        // their own level.
        int rungLevel = questLevel > 0 ? Math.min(sharerLevel, questLevel + QUEST_LEVEL_SLACK) : sharerLevel;
        // Example: 10 points at a level costing 1000 gives 10 * 0.5 * 1000 / 5 = 1000 Souls.
        return Math.round(points * SKILL_POINT_SOUL_FACTOR * SoulsCurve.levelCost(rungLevel) / STAT_STEP);
    }

    /** How many Souls killing a hollow of each rank is worth; {@code null} is worth nothing. */
    public static long hollowRankSouls(HollowRank rank) {
        if (rank == null) return 0L;
        return switch (rank) {
            case DEMI_HOLLOW -> 120;
            case BEAST_HOLLOW -> 200;
            case GILLIAN_MENOS -> 900;
            case ADJUCHA -> 2_400;
            case VASTO_LORDE -> 6_000;
            case ARRANCAR -> 4_000;
        };
    }

    /** The bounty multiplier per boss category; {@code null} counts as ordinary. */
    public static double bossMultiplier(BossCategory category) {
        if (category == null) return 1.0;
        return switch (category) {
            case ORDINARY -> 1.0;
            case GENERAL_BOSS -> 3.0;
            case HOLLOW_BOSS -> 4.0;
        };
    }

    /**
     * A generic hostile mob's bounty, priced off its max HP and clamped
     * between 15 and 900.
     */
    public static long genericMonsterSouls(double maxHealth) {
        double hp = Double.isFinite(maxHealth) ? Math.max(0.0, maxHealth) : 0.0;
        // Example: 20 max HP gives 60 Souls; 2 HP is raised to 15 and 400 HP is capped at 900.
        return Math.clamp(Math.round(hp * 3.0), 15L, 900L);
    }

    /** Bounty for killing another player: a quarter of the victim's level cost. */
    public static long playerKillSouls(int victimLevel) {
        // The result is rounded to the nearest whole soul, not floored.
        return Math.round(SoulsCurve.levelCost(victimLevel) * 0.25);
    }

    // =========================================================================
    // Difficulty.
    // =========================================================================

    /** The multiplier per difficulty id (0 PEACEFUL, 1 EASY, 2 NORMAL, 3 HARD). */
    public static double difficultyMultiplier(int difficultyId) {
        return switch (difficultyId) {
            case 0, 1 -> 0.9;   // PEACEFUL / EASY
            case 3 -> 1.15;     // HARD
            // Ids outside 0 to 3 fall back to the normal multiplier.
            default -> 1.0;     // NORMAL (and any unknown id)
        };
    }

    // =========================================================================
    // Scaling a bounty.
    // =========================================================================

    /**
     * Scale a base bounty by a multiplier. Non-positive inputs give 0; any
     * positive result is at least 1.
     */
    public static long apply(long base, double multiplier) {
        if (base <= 0 || multiplier <= 0.0) return 0;
        // The minimum of 1 stops a tiny multiplier from wiping out a positive bounty; for example,
        // base 3 times 0.1 rounds to 0 and becomes 1.
        return Math.max(1, Math.round(base * multiplier));
    }
}
