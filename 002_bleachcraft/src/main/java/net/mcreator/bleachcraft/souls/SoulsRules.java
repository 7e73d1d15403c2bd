package net.mcreator.bleachcraft.souls;

import java.util.Objects;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachServerConfig;
import net.mcreator.bleachcraft.BleachcraftModVariables;

/** Pure rules for the Souls layer: remnant claiming, purchase gating and the
 *  conversion bridges. */
public final class SoulsRules {
    private SoulsRules() {
    }

    /** How a dropped remnant may be collected. */
    public enum Claim {
        /** Your own remnant from the active character and the live remnant id. */
        COLLECTIBLE,
        /** Your own remnant from a different character. */
        DORMANT,
        /** Your own remnant from the active character, but not the live remnant id. */
        STALE,
        /** Another player's remnant, claimable by its marked thief. */
        STEALABLE,
        /** Anyone else's remnant: never collectible. */
        FOREIGN
    }

    /**
     * Decides how a remnant may be collected, without a thief.
     *
     * <ul>
     *   <li>Your own remnant whose character differs from the active one is
     *       DORMANT.</li>
     *   <li>Your own remnant whose remnant id is not the live one is STALE.</li>
     *   <li>Otherwise your own remnant is COLLECTIBLE.</li>
     *   <li>Anything else is FOREIGN.</li>
     * </ul>
     */
    public static Claim claim(UUID ownerPlayer, UUID ownerCharacter, String remnantId,
            UUID player, UUID activeCharacter, String liveRemnantId) {
        // Passes no thief, so a remnant that is not the player's own always comes back FOREIGN,
        // never STEALABLE.
        return claim(ownerPlayer, ownerCharacter, remnantId, null, player, activeCharacter, liveRemnantId);
    }

    /** Same as above, but a remnant with an id is STEALABLE by its marked
     *  thief, unless the thief is the owner. */
    public static Claim claim(UUID ownerPlayer, UUID ownerCharacter, String remnantId,
            UUID stealableOwnerPlayer, UUID player, UUID activeCharacter, String liveRemnantId) {
        // A null owner never matches, so an ownerless remnant skips the owner checks and can only
        // be STEALABLE or FOREIGN.
        if (ownerPlayer != null && ownerPlayer.equals(player)) {
            // Objects.equals counts two null characters as equal, so a remnant with no character
            // is not DORMANT while no character is active.
            if (!Objects.equals(ownerCharacter, activeCharacter))
                return Claim.DORMANT;
            // A remnant without an id is never STALE. A null live id is compared as the empty
            // string instead of throwing.
            if (remnantId != null && !remnantId.equals(liveRemnantId == null ? "" : liveRemnantId))
                return Claim.STALE;
            return Claim.COLLECTIBLE;
        }
        // A remnant needs an id and a non-null thief who is the asking player and not the owner.
        // Without all of these it is FOREIGN.
        return remnantId != null && stealableOwnerPlayer != null
                && player != null && stealableOwnerPlayer.equals(player)
                && !stealableOwnerPlayer.equals(ownerPlayer) ? Claim.STEALABLE : Claim.FOREIGN;
    }

    /** Chooses the newest index whose timestamp is at or before
     *  {@code deathTime - grace}; returns 0 when none qualifies and -1 for a
     *  missing or empty buffer. */
    public static int pickSafeSample(long[] timestamps, long deathTime, long grace) {
        if (timestamps == null || timestamps.length == 0)
            return -1;
        // Scans from the highest index down, so the array must run oldest to newest. Example:
        // {100, 200, 300}, death 350, grace 100 gives a threshold of 250 and returns index 1.
        for (int i = timestamps.length - 1; i >= 0; i--) {
            if (timestamps[i] <= deathTime - grace)
                return i;
        }
        // When every sample is too recent, falls back to the oldest one instead of failing.
        return 0;
    }

    /** Why a spend is refused, for a clear message; OK means it went through. */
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

    /** The spend gate. {@code gain} is the gain the level-up would give; a
     *  gain that is not above zero counts as at cap. */
    public static Purchase checkPurchase(String stat, boolean ready, int level,
            boolean locked, double gain, long souls) {
        if (!SoulsTuning.isPurchasable(stat))
            return Purchase.UNKNOWN_STAT;
        if (!ready)
            return Purchase.NOT_READY;
        // The order of these checks decides which message the player sees. A level-capped, locked
        // player is told LEVEL_CAP. The cap is held one below Integer.MAX_VALUE, the same ceiling
        // levelOf uses.
        if (level >= Math.min(2147483646, BleachServerConfig.levelCap()))
            return Purchase.LEVEL_CAP;
        if (locked)
            return Purchase.LOCKED;
        // The negated form also sends a NaN gain to AT_CAP.
        if (!(gain > 0))
            return Purchase.AT_CAP;
        // The price is the cost of the current level, so souls exactly equal to the cost are
        // enough.
        if (souls < SoulsCurve.levelCost(level))
            return Purchase.NOT_ENOUGH_SOULS;
        return Purchase.OK;
    }

    /** The purchase gate with the Soulweaver condition checked first. */
    public static Purchase checkPurchase(boolean atSoulweaver, String stat, boolean ready, int level,
            boolean locked, double gain, long souls) {
        // Location is checked before any stat rule, so away from a Soulweaver no other reason is
        // reported.
        if (!atSoulweaver)
            return Purchase.NOT_AT_SOULWEAVER;
        return checkPurchase(stat, ready, level, locked, gain, souls);
    }

    /** Whole level from a stat level; 0 for non-positive or NaN input. */
    public static int levelOf(double statLevel) {
        if (!(statLevel > 0))
            return 0;
        // Floors toward the whole level, so 3.9 gives 3. The clamp matches the level-cap ceiling.
        return (int) Math.min(2147483646.0, Math.floor(statLevel));
    }

    /** Converts stored Zanjutsu and Kido to the new stat units and
     *  renormalizes. Null is ignored. */
    public static void migrateStatUnits(BleachcraftModVariables.PlayerVariables v) {
        if (v == null)
            return;
        // Units are converted before normalize runs, so the clamps act on the new scale.
        v.Zanjutsu = net.mcreator.bleachcraft.stats.StatCaps.migrateStored(
                net.mcreator.bleachcraft.stats.StatCaps.Capped.ZANJUTSU, v.Zanjutsu);
        v.Kido = net.mcreator.bleachcraft.stats.StatCaps.migrateStored(
                net.mcreator.bleachcraft.stats.StatCaps.Capped.KIDO, v.Kido);
        // Re-apply the stat clamps on the new scale.
        net.mcreator.bleachcraft.stats.BleachStatService.normalize(v);
    }

    /** Backs the clan flats' extra stored units out of already converted
     *  Zanjutsu and Kido, never below zero, then renormalizes. Null is
     *  ignored. */
    public static void migrateClanUnits(BleachcraftModVariables.PlayerVariables v,
            int zanFlat, int kidoFlat) {
        if (v == null)
            return;
        // Each flat point was scaled like any other unit, which left legacyToStored() - 1 extra
        // units. Example: with a factor of 4 and a flat of 2, 6 units come off.
        v.Zanjutsu = Math.max(0, v.Zanjutsu
                - zanFlat * (net.mcreator.bleachcraft.stats.StatCaps.Capped.ZANJUTSU.legacyToStored() - 1));
        v.Kido = Math.max(0, v.Kido
                - kidoFlat * (net.mcreator.bleachcraft.stats.StatCaps.Capped.KIDO.legacyToStored() - 1));
        net.mcreator.bleachcraft.stats.BleachStatService.normalize(v);
    }

    /** Converts banked Rank XP at the given level into souls. */
    public static long migratedSouls(double rankXp, int level) {
        return net.mcreator.bleachcraft.souls.SoulsCurve.rankXpToSouls(rankXp, level);
    }

    /** Banked-souls arithmetic with saturation at Long.MAX_VALUE. */
    public static long addSouls(long current, long amount) {
        // Negative inputs count as zero, so the result is never negative.
        long c = Math.max(0, current);
        long a = Math.max(0, amount);
        // Compares against the headroom before adding, so the sum cannot wrap. Example:
        // (Long.MAX_VALUE - 5) + 10 gives Long.MAX_VALUE.
        return c > Long.MAX_VALUE - a ? Long.MAX_VALUE : c + a;
    }
}
