/*
 * Builds stance clip names from a prefix and a phase, and hands out cached RawAnimation chains for
 * them. owns gates every chooser on weapon family and on
 * HumanoidWeaponAnimations.ownsWeaponStance. enhanced, airborne and crouchGait then map a
 * locomotion mode to a loop, hold or play chain. They return null when the weapon is not owned or
 * the mode does not apply, so callers can fall back to other animations.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.RawAnimation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clip names and cached animation chains for greatsword, bork and staff stance locomotion.
 */
public final class GreatswordLocomotionClips {
	static final String PREFIX = "greatsword_stance_";
	static final String BORK_PREFIX = "bork_stance_";
	static final String STAFF_PREFIX = "staff_stance_";
	static final String STAFF_IDLE = STAFF_PREFIX + "idle";
	static final String STAFF_WALK = STAFF_PREFIX + "walk";
	static final String STAFF_RUN = STAFF_PREFIX + "run";
	static final String IDLE = PREFIX + "idle";
	static final String WALK = PREFIX + "walk";
	static final String RUN = PREFIX + "run";
	public static final float BORK_GRIP_SHIFT = 9.5F;
	static final double RUN_LANDING_PHASE = 0.3437d;
	static final double RUN_LENGTH = 0.4716d;
	static final double CROUCH_RUN_STEP = 0.1D;

	/**
	 * Keys carry a kind prefix such as "loop:", so one clip name can be cached as separate loop,
	 * hold and play chains. computeIfAbsent hands back the same instance for repeated requests.
	 */
	private static final Map<String, RawAnimation> CHAINS = new ConcurrentHashMap<>();

	private GreatswordLocomotionClips() {
	}

	/**
	 * For example, bork with phase "walk" gives "bork_stance_walk", and otherwise
	 * "greatsword_stance_walk".
	 */
	static String clip(boolean bork, String phase) {
		return (bork ? BORK_PREFIX : PREFIX) + phase;
	}

	/** Staff weapons use the staff prefix for every phase; other weapons use the greatsword or bork prefix. */
	static String clip(HumanoidWeaponAnimations.Input weapon, boolean bork, String phase) {
		// The bork flag has no effect for staff weapons.
		return weapon != null && weapon.family() == HumanoidWeaponAnimations.Family.STAFF ? STAFF_PREFIX + phase : clip(bork, phase);
	}

	static boolean isClip(String raw) {
		// Null input never counts as a clip.
		return raw != null && (raw.startsWith(PREFIX) || raw.startsWith(BORK_PREFIX) || raw.startsWith(STAFF_PREFIX));
	}

	static RawAnimation loop(String clip) {
		return CHAINS.computeIfAbsent("loop:" + clip, $ -> RawAnimation.begin().thenLoop(clip));
	}

	private static RawAnimation hold(String clip) {
		return CHAINS.computeIfAbsent("hold:" + clip, $ -> RawAnimation.begin().thenPlayAndHold(clip));
	}

	private static RawAnimation play(String clip) {
		return CHAINS.computeIfAbsent("play:" + clip, $ -> RawAnimation.begin().thenPlay(clip));
	}

	static boolean owns(HumanoidWeaponAnimations.Input weapon) {
		return weapon != null
				&& (weapon.family() == HumanoidWeaponAnimations.Family.GREATSWORD || weapon.family() == HumanoidWeaponAnimations.Family.STAFF)
				&& HumanoidWeaponAnimations.ownsWeaponStance(weapon);
	}

	/** Enhanced crouch, jump and fall clips; null for other modes. */
	static RawAnimation enhanced(DefaultHumanoidLocomotion.Mode mode, DefaultHumanoidLocomotion.Input input, HumanoidWeaponAnimations.Input weapon, boolean bork) {
		if (input == null || !owns(weapon))
			return null;
		return switch (mode) {
			case ENHANCED_CROUCH -> loop(clip(weapon, bork, "crouch_idle"));
			case ENHANCED_JUMP -> hold(clip(weapon, bork, "jump"));
			case ENHANCED_FALL_LOOP -> loop(clip(weapon, bork, "fall"));
			// A player still moving when the fall recovers gets the running landing clip instead
			// of the standing one.
			case ENHANCED_FALL_RECOVERY -> hold(clip(weapon, bork, input.moving() ? "land_run" : "land"));
			default -> null;
		};
	}

	/** Plain jump and fall clips; null for other modes. */
	static RawAnimation airborne(DefaultHumanoidLocomotion.Mode mode, HumanoidWeaponAnimations.Input weapon, boolean bork) {
		if (!owns(weapon))
			return null;
		return switch (mode) {
			case JUMP -> play(clip(weapon, bork, "jump"));
			case FALLING -> loop(clip(weapon, bork, "fall"));
			default -> null;
		};
	}

	/** Sneaking walk/run; a fast enough horizontal step counts as a crouch run. */
	static RawAnimation crouchGait(DefaultHumanoidLocomotion.Mode mode, DefaultHumanoidLocomotion.Input input, HumanoidWeaponAnimations.Input weapon, boolean sneak, boolean bork) {
		if (!sneak || !owns(weapon) || input == null)
			return null;
		if (mode != DefaultHumanoidLocomotion.Mode.WALK && mode != DefaultHumanoidLocomotion.Mode.RUN)
			return null;
		// For example, WALK with horizontalStep 0.15 exceeds CROUCH_RUN_STEP (0.1) and picks
		// crouch_run, while 0.05 picks crouch_walk. RUN always picks crouch_run.
		return loop(clip(weapon, bork,
				mode == DefaultHumanoidLocomotion.Mode.RUN || input.horizontalStep() > CROUCH_RUN_STEP ? "crouch_run" : "crouch_walk"));
	}
}
