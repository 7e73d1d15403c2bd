/*
 * Chooses and tracks the looping ready animation for a Quincy bow on the ground. select() resets
 * and returns the fallback unless the input is a bow in weapon stance with an idle, walk or run
 * target. Otherwise it caches the clip for the mode and variant, and rebuilds it only when the
 * mode or the clip name changes. advanceMovingBlend() then keeps a smooth controller's loop
 * position in step with the time spent walking or running.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;

import java.util.Locale;

import net.mcreator.bleachcraft.item.SpiritBowItem;

final class QuincyBowLocomotion {
	private DefaultHumanoidLocomotion.Mode mode;
	private String clip;
	private RawAnimation animation;
	private double movingStartAge = Double.NaN;
	private double entrySeconds;
	/**
	 * Incremented on each new selection and left untouched by reset(), so the controller can tell
	 * a new loop from the one it was following.
	 */
	private long loopToken;

	RawAnimation select(HumanoidWeaponAnimations.Input input, DefaultHumanoidLocomotion.Mode target,
			DefaultHumanoidLocomotion.Mode previous, RawAnimation fallback) {
		return select(input, target, previous, fallback, null);
	}

	RawAnimation select(HumanoidWeaponAnimations.Input input, DefaultHumanoidLocomotion.Mode target,
			DefaultHumanoidLocomotion.Mode previous, RawAnimation fallback, SpiritBowItem.Variant variant) {
		if (input == null || input.family() != HumanoidWeaponAnimations.Family.QUINCY_BOW
				|| !HumanoidWeaponAnimations.ownsWeaponStance(input) || !ground(target)) {
			reset();
			return fallback;
		}
		boolean fromAir = !ground(previous);
		// Arriving from a non-ground mode clears the cache, which forces the rebuild below and
		// restarts timing.
		if (fromAir) reset();
		String wanted = QuincyBowReadyClips.clip(variant, target.name().toLowerCase(Locale.ROOT));
		if (mode != target || animation == null || !wanted.equals(clip)) {
			clip = wanted;
			animation = QuincyBowReadyClips.loop(wanted);
			// Landing straight into a run starts the loop 0.16208892 seconds in rather than at
			// zero.
			entrySeconds = fromAir && target == DefaultHumanoidLocomotion.Mode.RUN ? 0.16208892 : 0.0;
			mode = target;
			movingStartAge = Double.NaN;
			loopToken++;
		}
		return animation;
	}

	void advanceMovingBlend(AnimationController<?> controller, double ageTicks) {
		if ((mode != DefaultHumanoidLocomotion.Mode.WALK && mode != DefaultHumanoidLocomotion.Mode.RUN)
				|| !(controller instanceof SmoothAnimationController<?> smooth)) return;
		// The start age is captured on the first call after a selection, and again if the age goes
		// backwards.
		if (!Double.isFinite(movingStartAge) || ageTicks < movingStartAge) movingStartAge = ageTicks;
		// Loop seconds = entry offset + elapsed ticks / 20. For example, entry 0.16208892 after 10
		// moving ticks gives 0.66208892.
		smooth.synchronizeLoopToSeconds(loopToken, clip, entrySeconds + Math.max(0D, ageTicks - movingStartAge) / 20D);
	}

	void reset() {
		mode = null;
		animation = null;
		clip = null;
		movingStartAge = Double.NaN;
		entrySeconds = 0.0;
	}

	private static boolean ground(DefaultHumanoidLocomotion.Mode mode) {
		return mode == DefaultHumanoidLocomotion.Mode.IDLE || mode == DefaultHumanoidLocomotion.Mode.WALK
				|| mode == DefaultHumanoidLocomotion.Mode.RUN;
	}
}
