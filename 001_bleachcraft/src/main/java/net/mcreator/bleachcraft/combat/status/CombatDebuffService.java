/*
 * Turns named combat debuffs into status requests for BleachStatusService. Each debuff has two
 * overloads. The caster-less one goes straight to the status service, while the caster overload
 * first asks PartyRelations whether a hostile interaction between caster and target must be
 * blocked. Both end in the private eight-argument apply, which builds a visible request with a
 * fixed label, the shared fallback icon and a per-type color. The clear methods hand only the
 * target and a single type to BleachStatusService.clearType, so no source is involved in clearing.
 */
package net.mcreator.bleachcraft.combat.status;

import net.mcreator.bleachcraft.PartyRelations;
import net.minecraft.world.entity.LivingEntity;

/**
 * Static-only helper: the private constructor below keeps it from being instantiated.
 */
public final class CombatDebuffService {
	private CombatDebuffService() {
	}

	/**
	 * Passes no caster, so the party check in apply is skipped and the debuff is applied whenever
	 * the target, type and duration are valid.
	 */
	public static void slow(LivingEntity target, int durationTicks, int amplifier, String source) {
		apply(target, BleachStatusType.SLOW, durationTicks, amplifier, source, "Slowed", 0xFF7DB7FF);
	}

	/**
	 * Same debuff, but apply drops it when PartyRelations blocks a hostile interaction between
	 * caster and target.
	 */
	public static void slow(LivingEntity caster, LivingEntity target, int durationTicks, int amplifier, String source) {
		apply(caster, target, BleachStatusType.SLOW, durationTicks, amplifier, source, "Slowed", 0xFF7DB7FF);
	}

	public static void fatigued(LivingEntity target, int durationTicks, int amplifier, String source) {
		apply(target, BleachStatusType.FATIGUED, durationTicks, amplifier, source, "Fatigued", 0xFFC3D0E6);
	}

	public static void fatigued(LivingEntity caster, LivingEntity target, int durationTicks, int amplifier, String source) {
		apply(caster, target, BleachStatusType.FATIGUED, durationTicks, amplifier, source, "Fatigued", 0xFFC3D0E6);
	}

	public static void weakened(LivingEntity target, int durationTicks, int amplifier, String source) {
		apply(target, BleachStatusType.WEAKENED, durationTicks, amplifier, source, "Weakened", 0xFFB59BFF);
	}

	public static void weakened(LivingEntity caster, LivingEntity target, int durationTicks, int amplifier, String source) {
		apply(caster, target, BleachStatusType.WEAKENED, durationTicks, amplifier, source, "Weakened", 0xFFB59BFF);
	}

	public static void poisoned(LivingEntity target, int durationTicks, int amplifier, String source) {
		apply(target, BleachStatusType.POISONED, durationTicks, amplifier, source, "Poisoned", 0xFF6BFF7A);
	}

	public static void poisoned(LivingEntity caster, LivingEntity target, int durationTicks, int amplifier, String source) {
		apply(caster, target, BleachStatusType.POISONED, durationTicks, amplifier, source, "Poisoned", 0xFF6BFF7A);
	}

	public static void decaying(LivingEntity target, int durationTicks, int amplifier, String source) {
		apply(target, BleachStatusType.DECAYING, durationTicks, amplifier, source, "Decaying", 0xFF4E2D66);
	}

	public static void decaying(LivingEntity caster, LivingEntity target, int durationTicks, int amplifier, String source) {
		apply(caster, target, BleachStatusType.DECAYING, durationTicks, amplifier, source, "Decaying", 0xFF4E2D66);
	}

	public static void blinded(LivingEntity target, int durationTicks, int amplifier, String source) {
		apply(target, BleachStatusType.BLINDED, durationTicks, amplifier, source, "Blinded", 0xFF2B2B2B);
	}

	public static void blinded(LivingEntity caster, LivingEntity target, int durationTicks, int amplifier, String source) {
		apply(caster, target, BleachStatusType.BLINDED, durationTicks, amplifier, source, "Blinded", 0xFF2B2B2B);
	}

	public static void disoriented(LivingEntity target, int durationTicks, int amplifier, String source) {
		apply(target, BleachStatusType.DISORIENTED, durationTicks, amplifier, source, "Disoriented", 0xFF9C6BFF);
	}

	public static void disoriented(LivingEntity caster, LivingEntity target, int durationTicks, int amplifier, String source) {
		apply(caster, target, BleachStatusType.DISORIENTED, durationTicks, amplifier, source, "Disoriented", 0xFF9C6BFF);
	}

	/**
	 * The display label differs from the method name here ("Slow Fall"). The label is only what
	 * the request carries for display.
	 */
	public static void slowFalling(LivingEntity target, int durationTicks, int amplifier, String source) {
		apply(target, BleachStatusType.SLOW_FALLING, durationTicks, amplifier, source, "Slow Fall", 0xFFB7E9FF);
	}

	public static void slowFalling(LivingEntity caster, LivingEntity target, int durationTicks, int amplifier, String source) {
		apply(caster, target, BleachStatusType.SLOW_FALLING, durationTicks, amplifier, source, "Slow Fall", 0xFFB7E9FF);
	}

	/**
	 * AIRBORNE_HOLD is shown to players as "Airborne". clearAirborneHold below removes it early.
	 */
	public static void airborneHold(LivingEntity target, int durationTicks, int amplifier, String source) {
		apply(target, BleachStatusType.AIRBORNE_HOLD, durationTicks, amplifier, source, "Airborne", 0xFFE8D5FF);
	}

	public static void airborneHold(LivingEntity caster, LivingEntity target, int durationTicks, int amplifier, String source) {
		apply(caster, target, BleachStatusType.AIRBORNE_HOLD, durationTicks, amplifier, source, "Airborne", 0xFFE8D5FF);
	}

	public static void revealed(LivingEntity target, int durationTicks, int amplifier, String source) {
		apply(target, BleachStatusType.REVEALED, durationTicks, amplifier, source, "Revealed", 0xFFFFF0A8);
	}

	public static void revealed(LivingEntity caster, LivingEntity target, int durationTicks, int amplifier, String source) {
		apply(caster, target, BleachStatusType.REVEALED, durationTicks, amplifier, source, "Revealed", 0xFFFFF0A8);
	}

	/**
	 * Clear helpers exist for only five of the nine debuff types. Decaying, poisoned, weakened and
	 * disoriented have no clear method here.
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
	 * Delegates with a null caster, which is how the caster-less overloads bypass the party check.
	 */
	private static void apply(LivingEntity target, BleachStatusType type, int durationTicks, int amplifier, String source, String name, int color) {
		apply(null, target, type, durationTicks, amplifier, source, name, color);
	}

	private static void apply(LivingEntity caster, LivingEntity target, BleachStatusType type, int durationTicks, int amplifier, String source, String name, int color) {
		// Invalid input returns silently with no request built. A duration of 0 or below counts as
		// "nothing to apply", not as an error.
		if (target == null || type == null || durationTicks <= 0) {
			return;
		}
		// The party rule is consulted only when a caster is known, and a block discards the whole
		// debuff.
		if (caster != null && PartyRelations.shouldBlockHostilePlayerInteraction(caster, target)) {
			return;
		}
		// Stacks are amplifier + 1, floored at 1. For example, amplifier 0 gives 1 stack, 2 gives
		// 3, and -5 gives 1. An amplifier of Integer.MAX_VALUE overflows to Integer.MIN_VALUE and
		// also ends up as 1 stack. Every type uses the same fallback icon path, and source is
		// passed through unchanged.
		BleachStatusService.apply(target, BleachStatusRequest.of(type, durationTicks).stacks(Math.max(1, amplifier + 1)).visible(true).source(source).displayName(name).icon("textures/mob_effect/fallback_texture.png").color(color).build());
	}
}
