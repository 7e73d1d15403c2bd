package net.mcreator.bleachcraft.souls;

import java.util.Objects;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.stats.BleachStatService;
import net.mcreator.bleachcraft.stats.StatCaps;

/**
 * Pure claim and purchase checks, shared by the pickup collect gate ({@link SoulsPickupEntity})
 * and souls purchases. Nothing here touches a world, a server, or network state.
 */
public final class SoulsRules {
    private SoulsRules() {
    }

    public enum Claim {
        /** Owner on the recorded character (and current remnant): collectible. */
        COLLECTIBLE,
        /** Owner, but on another character: waits until they return. */
        DORMANT,
        /** Remnant that no longer matches the owner's current one: destroyed without award. */
        STALE,
        /** Not the recorded owner. */
        FOREIGN
    }

    /**
     * The claim verdict. Any other player is FOREIGN; then the character must match, and a
     * remnant must additionally equal the player's live remnant id exactly.
     */
    public static Claim claim(UUID ownerPlayer, UUID ownerCharacter, String remnantId, UUID player, UUID liveCharacter, String liveRemnantId) {
        // A null owner is always FOREIGN, so an unowned pickup is collectible by nobody.
        if (ownerPlayer == null || !ownerPlayer.equals(player))
            return Claim.FOREIGN;
        // Objects.equals treats two null character ids as a match.
        if (!Objects.equals(ownerCharacter, liveCharacter))
            return Claim.DORMANT;
        // A null live remnant compares as an empty string; a null remnantId marks a kill pickup
        // and skips this check.
        if (remnantId != null && !remnantId.equals(liveRemnantId == null ? "" : liveRemnantId))
            return Claim.STALE;
        return Claim.COLLECTIBLE;
    }

    /**
     * Index of the most recent sample at least {@code lookback} ticks before death. -1 when the
     * buffer is empty; 0 (the oldest sample) when no sample is old enough.
     */
    public static int pickSafeSample(long[] tickTimestamps, long deathTick, long lookback) {
        if (tickTimestamps == null || tickTimestamps.length == 0)
            return -1;
        // Searches newest to oldest, assuming timestamps rise with index. Example: samples 100,
        // 150, 190, death 200, lookback 40 gives index 1, since 150 <= 160.
        for (int i = tickTimestamps.length - 1; i >= 0; i--)
            if (tickTimestamps[i] <= deathTick - lookback)
                return i;
        return 0;
    }

    public enum Purchase {
        OK("Level up."),
        NOT_AT_SOULWEAVER("Souls can only be converted by a Soulweaver"),
        UNKNOWN_STAT("That stat cannot be levelled."),
        NOT_READY("Finish your character first."),
        AT_CAP("That stat is at its limit."),
        LEVEL_CAP("You cannot level any further."),
        LOCKED("Your Hollow form holds you back: tear your mask first."),
        NOT_ENOUGH_SOULS("Not enough souls.");

        private final String message;

        Purchase(String message) {
            this.message = message;
        }

        public String message() {
            return message;
        }
    }

    /** Interaction preflight: only at a Soulweaver can souls be traded for levels. */
    public static Purchase checkPurchase(
            boolean atSoulweaver,
            String stat, boolean characterComplete, int currentLevel,
            boolean preTearLocked, double headroom, long souls) {
        if (!atSoulweaver)
            return Purchase.NOT_AT_SOULWEAVER;
        return checkPurchase(stat, characterComplete, currentLevel, preTearLocked, headroom, souls);
    }

    /** The purchase gate ladder: purchasable stat -> ready -> level cap -> Hollow lock ->
     *  stat headroom -> souls. First failing rule wins. */
    public static Purchase checkPurchase(String stat, boolean characterComplete, int currentLevel, boolean preTearLocked, double headroom, long souls) {
        if (!SoulsTuning.isPurchasable(stat))
            return Purchase.UNKNOWN_STAT;
        if (!characterComplete)
            return Purchase.NOT_READY;
        // Matches the cap in levelOf, so a level can never reach Integer.MAX_VALUE.
        if (currentLevel >= Integer.MAX_VALUE - 1)
            return Purchase.LEVEL_CAP;
        if (preTearLocked)
            return Purchase.LOCKED;
        // Written as not greater than zero so a NaN headroom also fails.
        if (!(headroom > 0))
            return Purchase.AT_CAP;
        // Cost is looked up for the current level, i.e. the price of the next level.
        if (souls < SoulsCurve.levelCost(currentLevel))
            return Purchase.NOT_ENOUGH_SOULS;
        return Purchase.OK;
    }

    /** Whole level count: floored and capped at {@code Integer.MAX_VALUE - 1}; 0 for non-positive values. */
    public static int levelOf(double fractionalLevel) {
        // Example: 3.7 gives 3 and -2.5 gives 0.
        return fractionalLevel <= 0 ? 0 : (int) Math.min(Integer.MAX_VALUE - 1, Math.floor(fractionalLevel));
    }

    /**
     * Rescales stored Zanjutsu/Kido via {@link StatCaps#migrateStored}, then re-normalizes the stats.
     */
    public static void migrateStatUnits(BleachcraftModVariables.PlayerVariables vars) {
        if (vars == null)
            return;
        vars.Zanjutsu = StatCaps.migrateStored(StatCaps.Capped.ZANJUTSU, vars.Zanjutsu);
        vars.Kido = StatCaps.migrateStored(StatCaps.Capped.KIDO, vars.Kido);
        // Normalizing runs after both rescales so it sees the new units.
        BleachStatService.normalize(vars);
    }

    /** Souls granted for banked rank XP at the given level. */
    public static long migratedSouls(double rankXp, int previousMaxLevel) {
        return SoulsCurve.rankXpToSouls(rankXp, previousMaxLevel);
    }

    /** Saturated souls arithmetic: negatives count as zero and the sum caps at
     *  {@code Long.MAX_VALUE} instead of wrapping negative. */
    public static long addSouls(long carried, long gained) {
        long a = Math.max(0L, carried);
        long b = Math.max(0L, gained);
        // Overflow is checked before adding. Example: Long.MAX_VALUE - 5 plus 10 returns
        // Long.MAX_VALUE.
        return a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b;
    }
}
