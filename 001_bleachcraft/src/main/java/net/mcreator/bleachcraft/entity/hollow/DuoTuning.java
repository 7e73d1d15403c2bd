/*
 * Balance table for the duo: fixed constants plus small methods that choose between two value sets
 * by calling pesche. That check matches only the PESCHE definition, so every other definition gets
 * the second set. Enrage multiplies the punch rate, which shortens punch length, and it also cuts
 * startup and cooldowns.
 */
package net.mcreator.bleachcraft.entity.hollow;

import net.mcreator.bleachcraft.entity.hollow.combat.MeleePressure;

/// Balance values for the neutral Hollow duo. Pesche gets its own variants of
/// several values.
public final class DuoTuning {
    private DuoTuning() {
    }

    public static final float HEALTH = 500.0F;
    public static final float COMBINED_DAMAGE = 16.0F;
    public static final double MOVEMENT_SPEED = 0.30;
    public static final int PAIR_RANGE = 32;
    public static final int COOPERATE_RANGE = 48;
    public static final int SEPARATION_TICKS = 200;
    public static final int ARMOR_COOLDOWN = 90;
    public static final int ARMOR_WAIT = 120;
    public static final int COMBINED_FIRST = 240;
    public static final int COMBINED_COOLDOWN = 400;
    public static final int ASSEMBLY_TICKS = 60;
    public static final int STUN = 6;
    public static final int CONTACT_GAP = 14;
    public static final int MELEE_MIN = 240;
    public static final int MELEE_VARIATION = 81;
    public static final int RANGED_MIN = 80;
    public static final int RANGED_VARIATION = 41;
    public static final int ASSIST_TICKS = 120;

    public static final double ORDINARY_CERO_MIN_RANGE = 18.0;

    public static final float TACTICAL_ARMOR_CHANCE = 0.15F;
    public static final float ASSIST_ARMOR_CHANCE = 0.25F;

    public static final String ARMOR_SOURCE = "neutral_duo_breakout";

    public static final int CERO_LOCK_TICKS = 8;
    public static final int COMBINED_FIRE_TICKS = 40;
    public static final int CERO_HIT_INTERVAL = 14;
    public static final double CERO_SWEEP_DEGREES = 25.0;
    public static final double CERO_PITCH_TURN = 6.0;

    public static final double DONDOCHAKKA_PUNCH_ARM_EXTENSION = 0.8;

    /// Assist armor chance rising from the base chance by up to 0.2 with the
    /// observed pressure (clamped to 0..1).
    public static double assistArmorChance(double observedPressure) {
        // Example: a pressure of 0.5 gives 0.25 + 0.10 = 0.35; inputs outside 0..1 are clamped, so
        // the result stays between 0.25 and 0.45.
        return ASSIST_ARMOR_CHANCE + 0.20 * Math.clamp(observedPressure, 0.0, 1.0);
    }

    public static int ceroFireTicks(NeutralHollowDefinition definition) {
        return pesche(definition) ? 36 : 44;
    }

    public static double ceroTurn(NeutralHollowDefinition definition, boolean combined) {
        if (combined) {
            // Combined fire uses one turn rate for every definition.
            return 1.25;
        }
        return pesche(definition) ? 2.0 : 1.5;
    }

    public static boolean pesche(NeutralHollowDefinition definition) {
        return definition == NeutralHollowDefinition.PESCHE;
    }

    public static float punch(NeutralHollowDefinition definition) {
        return pesche(definition) ? 6.0F : 8.0F;
    }

    public static float cero(NeutralHollowDefinition definition) {
        return pesche(definition) ? 10.0F : 12.0F;
    }

    public static int ceroCooldown(NeutralHollowDefinition definition,
            boolean layered) {
        if (pesche(definition)) {
            // The layered cooldown is 20 ticks shorter for both: Pesche 120 against 140, others
            // 160 against 180.
            return layered ? 120 : 140;
        }
        return layered ? 160 : 180;
    }

    public static int assistArmorCooldown(NeutralHollowDefinition definition) {
        // Pesche waits 240 ticks between assist armors; others use ARMOR_COOLDOWN, which is 90.
        return pesche(definition) ? 240 : ARMOR_COOLDOWN;
    }

    // Punch speed multiplier, raised further when enraged.
    public static float rate(NeutralHollowDefinition definition, boolean enraged) {
        float base = pesche(definition) ? 1.40F : 1.25F;
        // Enraged Pesche gives 1.40 × 1.15 = 1.61; other enraged definitions give 1.25 × 1.15 ≈
        // 1.44.
        return base * (enraged ? 1.15F : 1.0F);
    }

    public static int startup(NeutralHollowDefinition definition, boolean enraged) {
        int measured = pesche(definition) ? 8 : 10;
        // Dividing by 1.15 and rounding up turns 10 into 9 (8.70 rounded up). For 8 it gives 7,
        // which the floor of 8 lifts back to 8, so Pesche's startup stays at 8.
        return Math.max(8, (int) Math.ceil(measured / (enraged ? 1.15 : 1.0)));
    }

    /// Startup plus fifteen ticks scaled down by the punch rate.
    public static int punchTicks(NeutralHollowDefinition definition,
            boolean enraged) {
        // Calm non-Pesche: 10 + ceil(15 / 1.25) = 10 + 12 = 22. Enraged: 9 + ceil(10.43) = 20.
        // Calm Pesche: 8 + ceil(10.71) = 19. Enraged Pesche: 8 + ceil(9.32) = 18.
        return startup(definition, enraged) + (int) Math.ceil(15.0F / rate(
                definition, enraged));
    }

    public static float meleeTurn(NeutralHollowDefinition definition) {
        return pesche(definition) ? 18.0F : 16.0F;
    }

    public static double approachSpeed(NeutralHollowDefinition definition) {
        return pesche(definition) ? 1.85 : 1.75;
    }

    // Scales the native speed so the approach covers the intended blocks per tick.
    public static float groundSpeed(
            NeutralHollowDefinition definition, float nativeSpeed) {
        double baseline = pesche(definition) ? 0.48 : 0.46;
        // Non-Pesche: 0.46 / (0.30 × 1.75) = 0.46 / 0.525 ≈ 0.876 times the native speed. Pesche:
        // 0.48 / (0.30 × 1.85) = 0.48 / 0.555 ≈ 0.865. The 0.30 equals MOVEMENT_SPEED.
        return nativeSpeed * (float) (baseline / (0.30 * approachSpeed(
                definition)));
    }

    public static double strikeSpeed(NeutralHollowDefinition definition) {
        return pesche(definition) ? 2.10 : 1.95;
    }

    public static float strikeBlocksPerTick(
            NeutralHollowDefinition definition) {
        // Both definitions get the same 0.36 blocks per tick.
        return 0.36F;
    }

    public static double punchTravel(NeutralHollowDefinition definition) {
        return pesche(definition) ? 2.50 : 4.0;
    }

    public static double punchRadius(NeutralHollowDefinition definition) {
        return pesche(definition) ? 0.60 : 0.90;
    }

    /// Enraged cooldowns are cut to 80%, rounded up.
    public static int cooldown(int base, boolean enraged) {
        // Example: an enraged 400 becomes 320, and 90 becomes 72. A base of 1 stays 1 because
        // ceil(0.8) is 1, so a positive base never reaches zero.
        return enraged ? (int) Math.ceil(base * 0.80) : base;
    }

    public static MeleePressure.Tuning pressure(
            NeutralHollowDefinition definition) {
        // Only the first value depends on the definition: 0.60 for Pesche, 0.80 for others.
        return new MeleePressure.Tuning(
                pesche(definition) ? 0.60 : 0.80, 0.2, 3, 3, 2, 80);
    }
}
