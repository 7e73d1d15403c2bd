/*
 * Constants for Fishbone D, plus one predicate that decides whether a Hueco spawn roll picks it.
 */
package net.mcreator.bleachcraft.entity.hollow;

/// Fishbone D stats, timings and spawn settings.
public final class FishboneDTuning {
    private FishboneDTuning() {
    }

    public static final double HEALTH = 50.0;
    public static final double DAMAGE = 3.0;
    public static final double SPEED = 0.25;
    public static final float WIDTH = 3.0F;
    public static final float HEIGHT = 7.5F;

    public static final int ACQUIRE_RANGE = 32;
    public static final int FORGET_RANGE = 48;
    public static final int UNSEEN_TICKS = 200;
    public static final int HITSTUN_TICKS = 16;
    public static final int VICTIM_HITSTUN_TICKS = 6;
    public static final int GUARD_TICKS = 24;
    public static final int GUARD_COOLDOWN = 40;
    public static final int ATTACK_COOLDOWN = 12;

    public static final int OVERWORLD_WEIGHT = 20;
    public static final int MIN_GROUP = 1;
    public static final int MAX_GROUP = 2;

    public static final int HUECO_WEIGHT = 20;
    public static final int SPECIES_CAP = 4;
    public static final int SPECIES_RADIUS = 64;

    /// Whether a Hueco spawn roll selects Fishbone D; only in hunt phase zero.
    public static boolean huecoRoll(int roll, int phase) {
        // Accepts the 20 rolls from 2 through 21, which matches HUECO_WEIGHT of 20; any phase
        // other than zero rejects every roll.
        return phase == 0 && roll >= 2
                && roll < 22;
    }
}
