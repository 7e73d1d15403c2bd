/*
 * Applies and clears named combat debuffs on living entities through BleachStatusService. Each
 * public debuff method pairs one BleachStatusType with a fixed label and color and hands off to
 * the private apply. That method filters bad input, checks that the caster may harm the target
 * when a caster is given, and builds a BleachStatusRequest. The clear methods bypass apply and
 * remove one status type directly.
 */
package net.mcreator.bleachcraft.combat.status;

import net.mcreator.bleachcraft.party.Allies;
import net.minecraft.world.entity.LivingEntity;

public final class CombatDebuffService {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private CombatDebuffService() {}

    /**
     * Single-target overloads pass a null caster into apply, so the Allies.canHarm check is
     * skipped and the status is applied regardless of who cast it. Each paired overload that takes
     * a caster applies the same status only when that caster may harm the target.
     */
    public static void slow(LivingEntity target, int ticks, int amplifier, String source) {
        apply(target, BleachStatusType.SLOW, ticks, amplifier, source, "Slowed", 0xFF7DB7FF);
    }

    public static void slow(LivingEntity caster, LivingEntity target, int ticks, int amplifier, String source) {
        apply(caster, target, BleachStatusType.SLOW, ticks, amplifier, source, "Slowed", 0xFF7DB7FF);
    }

    public static void fatigued(LivingEntity target, int ticks, int amplifier, String source) {
        apply(target, BleachStatusType.FATIGUED, ticks, amplifier, source, "Fatigued", 0xFFC3D0E6);
    }

    public static void fatigued(LivingEntity caster, LivingEntity target, int ticks, int amplifier, String source) {
        apply(caster, target, BleachStatusType.FATIGUED, ticks, amplifier, source, "Fatigued", 0xFFC3D0E6);
    }

    public static void weakened(LivingEntity target, int ticks, int amplifier, String source) {
        apply(target, BleachStatusType.WEAKENED, ticks, amplifier, source, "Weakened", 0xFFB59BFF);
    }

    public static void weakened(LivingEntity caster, LivingEntity target, int ticks, int amplifier, String source) {
        apply(caster, target, BleachStatusType.WEAKENED, ticks, amplifier, source, "Weakened", 0xFFB59BFF);
    }

    public static void poisoned(LivingEntity target, int ticks, int amplifier, String source) {
        apply(target, BleachStatusType.POISONED, ticks, amplifier, source, "Poisoned", 0xFF6BFF7A);
    }

    public static void poisoned(LivingEntity caster, LivingEntity target, int ticks, int amplifier, String source) {
        apply(caster, target, BleachStatusType.POISONED, ticks, amplifier, source, "Poisoned", 0xFF6BFF7A);
    }

    public static void decaying(LivingEntity target, int ticks, int amplifier, String source) {
        apply(target, BleachStatusType.DECAYING, ticks, amplifier, source, "Decaying", 0xFF4E2D66);
    }

    public static void decaying(LivingEntity caster, LivingEntity target, int ticks, int amplifier, String source) {
        apply(caster, target, BleachStatusType.DECAYING, ticks, amplifier, source, "Decaying", 0xFF4E2D66);
    }

    public static void blinded(LivingEntity target, int ticks, int amplifier, String source) {
        apply(target, BleachStatusType.BLINDED, ticks, amplifier, source, "Blinded", 0xFF2B2B2B);
    }

    public static void blinded(LivingEntity caster, LivingEntity target, int ticks, int amplifier, String source) {
        apply(caster, target, BleachStatusType.BLINDED, ticks, amplifier, source, "Blinded", 0xFF2B2B2B);
    }

    public static void disoriented(LivingEntity target, int ticks, int amplifier, String source) {
        apply(target, BleachStatusType.DISORIENTED, ticks, amplifier, source, "Disoriented", 0xFF9C6BFF);
    }

    public static void disoriented(LivingEntity caster, LivingEntity target, int ticks, int amplifier, String source) {
        apply(caster, target, BleachStatusType.DISORIENTED, ticks, amplifier, source, "Disoriented", 0xFF9C6BFF);
    }

    /**
     * Slow falling and airborne hold use the same path as the other debuffs, so with a caster they
     * are also blocked on targets the caster cannot harm.
     */
    public static void slowFalling(LivingEntity target, int ticks, int amplifier, String source) {
        apply(target, BleachStatusType.SLOW_FALLING, ticks, amplifier, source, "Slow Fall", 0xFFB7E9FF);
    }

    public static void slowFalling(LivingEntity caster, LivingEntity target, int ticks, int amplifier, String source) {
        apply(caster, target, BleachStatusType.SLOW_FALLING, ticks, amplifier, source, "Slow Fall", 0xFFB7E9FF);
    }

    public static void airborneHold(LivingEntity target, int ticks, int amplifier, String source) {
        apply(target, BleachStatusType.AIRBORNE_HOLD, ticks, amplifier, source, "Airborne", 0xFFE8D5FF);
    }

    public static void airborneHold(LivingEntity caster, LivingEntity target, int ticks, int amplifier, String source) {
        apply(caster, target, BleachStatusType.AIRBORNE_HOLD, ticks, amplifier, source, "Airborne", 0xFFE8D5FF);
    }

    public static void revealed(LivingEntity target, int ticks, int amplifier, String source) {
        apply(target, BleachStatusType.REVEALED, ticks, amplifier, source, "Revealed", 0xFFFFF0A8);
    }

    public static void revealed(LivingEntity caster, LivingEntity target, int ticks, int amplifier, String source) {
        apply(caster, target, BleachStatusType.REVEALED, ticks, amplifier, source, "Revealed", 0xFFFFF0A8);
    }

    /**
     * Each clear helper removes one type through BleachStatusService.clearType; only five of the
     * types above have a clear helper here.
     */
    public static void clearAirborneHold(LivingEntity target) {
        BleachStatusService.clearType(target, BleachStatusType.AIRBORNE_HOLD);
    }

    public static void clearRevealed(LivingEntity target) {
        BleachStatusService.clearType(target, BleachStatusType.REVEALED);
    }

    public static void clearSlow(LivingEntity target) {
        BleachStatusService.clearType(target, BleachStatusType.SLOW);
    }

    public static void clearFatigue(LivingEntity target) {
        BleachStatusService.clearType(target, BleachStatusType.FATIGUED);
    }

    public static void clearBlinded(LivingEntity target) {
        BleachStatusService.clearType(target, BleachStatusType.BLINDED);
    }

    /**
     * Caster-less form, forwarding null so the ally check below is not run.
     */
    private static void apply(
            LivingEntity target, BleachStatusType type, int ticks, int amplifier,
            String source, String displayName, int color) {
        apply(null, target, type, ticks, amplifier, source, displayName, color);
    }

    private static void apply(
            LivingEntity caster, LivingEntity target, BleachStatusType type, int ticks, int amplifier,
            String source, String displayName, int color) {
        // A null target or type, or a zero or negative duration, is dropped silently before any
        // ally check or request is built.
        if (target == null || type == null || ticks <= 0) return;
        // When Allies.canHarm rejects this caster and target pair, no status is applied and the
        // call returns without error.
        if (caster != null && !Allies.canHarm(caster, target)) return;
        // Amplifier counts from zero while stacks count from one: amplifier 0 gives 1 stack, 2
        // gives 3, and anything below 0 is raised to 1. Integer.MAX_VALUE wraps to a negative sum
        // and so also yields 1. Every request is visible and carries the source tag, label, color
        // and a shared icon path.
        BleachStatusService.apply(target, BleachStatusRequest.of(type, ticks)
                .stacks(Math.max(1, amplifier + 1))
                .visible(true)
                .source(source)
                .displayName(displayName)
                .icon("textures/mob_effect/fallback_texture.png")
                .color(color)
                .build());
    }
}
