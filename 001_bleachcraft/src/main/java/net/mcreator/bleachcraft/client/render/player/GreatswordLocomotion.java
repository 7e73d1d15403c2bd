/*
 * Chooses and times the ground loop for greatsword and staff stances on one animation controller.
 * Each frame, select returns either the supplied normal animation or a cached stance loop.
 * advanceMovingBlend then keeps a walk or run loop's playhead in step with elapsed animation ticks
 * through SmoothAnimationController.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;

import java.util.Locale;

/**
 * Weapon-format ground locomotion state for one controller.
 * Re-selecting the same loop returns the same instance.
 */
final class GreatswordLocomotion {
	private DefaultHumanoidLocomotion.Mode mode;
	private String clip;
	private RawAnimation animation;
	/**
	 * NaN means no moving start tick has been recorded for the current loop.
	 */
	private double movingStartAge = Double.NaN;
	private double entrySeconds;
	/** Incremented whenever a new loop is selected. */
	private long loopToken;

	RawAnimation select(HumanoidWeaponAnimations.Input weapon, DefaultHumanoidLocomotion.Mode selected, DefaultHumanoidLocomotion.Mode current, RawAnimation normal, boolean bork) {
		if (!GreatswordLocomotionClips.owns(weapon) || !ground(selected)) {
			reset();
			return normal;
		}

		boolean grounded = ground(current);
		// Resetting while airborne clears the stored mode, which forces a fresh selection below;
		// that is how a landing gets its entry offset.
		if (!grounded)
			reset();
		String wanted = GreatswordLocomotionClips.clip(weapon, bork, selected.name().toLowerCase(java.util.Locale.ROOT));
		if (this.mode != selected || this.animation == null || !wanted.equals(this.clip)) {
			this.clip = wanted;
			this.animation = GreatswordLocomotionClips.loop(wanted);
			// Landing into a run starts the loop at its landing phase
			this.entrySeconds = !grounded && selected == DefaultHumanoidLocomotion.Mode.RUN ? 0.16208892 : 0;
			this.mode = selected;
			this.movingStartAge = Double.NaN;
			this.loopToken++;
		}
		return this.animation;
	}

	void advanceMovingBlend(AnimationController<?> controller, double animationTicks) {
		if (this.mode != DefaultHumanoidLocomotion.Mode.WALK && this.mode != DefaultHumanoidLocomotion.Mode.RUN
				|| !(controller instanceof SmoothAnimationController<?> smooth))
			return;
		// The start tick is captured on the first call after a selection, and captured again if
		// the ticks run backwards.
		if (!Double.isFinite(this.movingStartAge) || animationTicks < this.movingStartAge)
			this.movingStartAge = animationTicks;
		// Ticks convert at 20 per second: 40 ticks after the start with no entry offset gives 2.0
		// seconds.
		double seconds = this.entrySeconds + Math.max(0, animationTicks - this.movingStartAge) / 20;
		smooth.synchronizeLoopToSeconds(loopToken, clip, seconds);
	}

	void reset() {
		mode = null;
		animation = null;
		clip = null;
		movingStartAge = Double.NaN;
		entrySeconds = 0;
	}

	private static boolean ground(DefaultHumanoidLocomotion.Mode mode) {
		return mode == DefaultHumanoidLocomotion.Mode.IDLE || mode == DefaultHumanoidLocomotion.Mode.WALK || mode == DefaultHumanoidLocomotion.Mode.RUN;
	}
}
