/*
 * Plays one kendo part's clip in GeckoLib with its time set by the animatable's age, not by summed
 * frame deltas. Both when the clip starts and on each later frame, the controller seeks straight
 * to the age-derived time.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.util.GeckoLibUtil;

import net.mcreator.bleachcraft.ability.arrancar.kendo.ArrancarKendoPart;

/** A GeckoLib animatable that plays one kendo part's clip. */
public final class ArrancarKendoObject implements GeoAnimatable {
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);
	private final ArrancarKendoPart part;

	public ArrancarKendoObject(ArrancarKendoPart part) {
		this.part = part;
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new ClockController(part));
	}

	/** Plays the part's clip with its time taken from the animatable's age, clamped to the part's length. */
	private static final class ClockController extends AnimationController<ArrancarKendoObject> {
		private final double length;

		ClockController(ArrancarKendoPart part) {
			// The predicate always continues the same part animation with zero transition ticks,
			// so this controller never switches clips.
			super("arrancar_kendo", 0, test -> test.setAndContinue(RawAnimation.begin().thenPlay(part.animation)));
			length = part.seconds;
		}

		@Override
		protected void initializeNewAnimation(ArrancarKendoObject object, GeoRenderState state,
				GeoModel<ArrancarKendoObject> model, double speed, int transitionLength) {
			super.initializeNewAnimation(object, state, model, speed, transitionLength);
			// Seeks right after the base setup, so the first frame already shows the age-based
			// pose instead of time zero.
			seekClock(object, state, speed);
		}

		@Override
		protected void progressExistingAnimation(ArrancarKendoObject object, GeoRenderState state,
				double speed, double delta) {
			// Replaces the base per-frame advance, so the frame delta is ignored.
			seekClock(object, state, speed);
		}

		/** Advances the animation from its current point straight to the time given by the animatable's age. */
		private void seekClock(ArrancarKendoObject object, GeoRenderState state, double speed) {
			// Age is in ticks, so dividing by 20 gives seconds: age 30 gives 1.5 s, clamped to a
			// 1.2 s part gives 1.2, holding the final pose.
			double target = Math.clamp(state.getAnimatableAge() / 20.0, 0.0, length);
			double previous = animationPoint == null ? 0.0 : animationPoint.animTime();
			timelineTime = target;
			// Stepping by target minus previous lands the animation exactly on target.
			super.progressExistingAnimation(object, state, previous, target - previous);
		}
	}

}
