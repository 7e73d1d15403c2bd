package net.mcreator.bleachcraft.merchant;

/**
 * When and how often a merchant comes; all pure, so the pacing can be checked without the game.
 *
 * <p>The chance starts at {@link #BASE_CHANCE}, climbs by {@link #STEP} each day without an
 * arrival up to {@link #MAX_CHANCE}, and resets when he comes.
 */
public final class WanderingMerchantRules {

    private WanderingMerchantRules() {
    }

    /** Starting chance, and what every arrival resets it to. */
    public static final double BASE_CHANCE = 0.25;

    /** Added to the chance for each day without an arrival. */
    public static final double STEP = 0.25;

    /** The highest the chance climbs. */
    public static final double MAX_CHANCE = 0.75;

    /** One Minecraft day, the period the roll is taken on. */
    public static final long DAY_TICKS = 24_000L;

    /** How long the merchant stays. */
    public static final long STAY_TICKS = 24_000L;

    /**
     * 2400 ticks is two minutes at 20 ticks per second.
     */
    public static final int ALONE_TICKS = 2400;

    public static final double ALONE_RANGE = 128.0;

    /** How far from the player he appears, in blocks. */
    public static final int SPAWN_MIN = 24;
    /**
     * Spawn distances are drawn uniformly between SPAWN_MIN and SPAWN_MAX.
     */
    public static final int SPAWN_MAX = 48;

    /** The chance for the next day, given the old one and whether he arrived. */
    public static double nextChance(double chance, boolean spawned) {
        if (spawned) {
            return BASE_CHANCE;
        }
        // Without an arrival the chance climbs 0.25, 0.5, 0.75, 0.75 and so on. Any arrival drops
        // it back to 0.25.
        return Math.min(MAX_CHANCE, clamp(chance) + STEP);
    }

    /** The chance bounded to the allowed range; anything below the base, or NaN, gives the base. */
    public static double clamp(double chance) {
        // The comparison is negated so that NaN fails it and falls back to the base.
        if (!(chance >= BASE_CHANCE)) {
            return BASE_CHANCE;
        }
        return Math.min(MAX_CHANCE, chance);
    }

    /**
     * The day a game time falls on, floored.
     */
    public static long day(long gameTime) {
        // floorDiv puts negative times on earlier days: -1 is day -1, not day 0.
        return Math.floorDiv(gameTime, DAY_TICKS);
    }
}
