package net.mcreator.bleachcraft.souls;

/**
 * The soul level cost curve. It grows roughly with the square of the level
 * and is <b>uncapped</b>.
 */
public final class SoulsCurve {
    /** Highest soul level. */
    public static final int MAX_LEVEL = 2147483646;

    private SoulsCurve() {
    }

    /** Cost of buying the level-up FROM {@code level} (i.e. level -> level+1). */
    public static long levelCost(int level) {
        double n = Math.max(0, level);
        // The curve is offset by 81 levels.
        n += 81.0;
        // Up to n = 92 the quadratic climb uses factor 0.1; past that the
        // factor grows by 0.02 per level. Both branches meet exactly at 92.
        double factor = 0.1 + Math.max(0.0, (n - 92.0) * 0.02);
        // Example: level 0 gives n = 81, so floor(0.1*6561)+1 = 657; level 20 gives n = 101,
        // factor 0.28, floor(2856.28)+1 = 2857.
        double cost = Math.floor(factor * n * n) + 1.0;
        // Saturates instead of letting the long cast wrap.
        return cost >= Long.MAX_VALUE ? Long.MAX_VALUE : (long) cost;
    }

    /** Total souls to climb from {@code fromLevel} to {@code toLevel}. */
    public static long costBetween(int fromLevel, int toLevel) {
        long total = 0L;
        // Returns 0 when toLevel <= fromLevel; a negative start is treated as 0.
        for (int level = Math.max(0, fromLevel); level < toLevel; level++) {
            long cost = levelCost(level);
            // The running sum saturates at Long.MAX_VALUE instead of overflowing.
            if (total > Long.MAX_VALUE - cost) {
                return Long.MAX_VALUE;
            }
            total += cost;
        }
        return total;
    }

    /**
     * The removed rank-XP requirement for a level — kept ONLY to convert a player's
     * banked rank XP into the equivalent souls, never shown as a level-up cost anymore.
     */
    public static int legacyXpForNext(int level) {
        // Example: level 3 needs 25+45 = 70 XP; level 10 needs 550. The long math and min keep
        // huge levels from overflowing int.
        return level <= 4 ? (25 + (15 * Math.max(0, level))) : (int) Math.min(Integer.MAX_VALUE, 50L * level + 50);
    }

    /**
     * Converts banked rank XP into souls at the given level, scaled by that
     * level's soul cost over its old XP requirement.
     */
    public static long rankXpToSouls(double rankXp, int level) {
        // NaN also returns 0 here, since NaN <= 0.0 is false but the later round of NaN gives 0.
        if (rankXp <= 0.0 || Double.isInfinite(rankXp)) {
            return 0L;
        }
        int l = Math.max(0, level);
        // Example at level 0: 70 XP * 657 / 25 = 1839.6, rounded to 1840 souls.
        double souls = rankXp * SoulsCurve.levelCost(l) / Math.max(1.0, legacyXpForNext(l));
        // Capped at a quarter of Long.MAX_VALUE, leaving room to add it to a wallet.
        return souls >= (double) Long.MAX_VALUE / 4.0 ? Long.MAX_VALUE / 4 : Math.round(souls);
    }
}
