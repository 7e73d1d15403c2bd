/*
 * A GeckoLib animatable, one per mark, whose only controller plays its part's animation. Instead
 * of advancing with real time, the controller sets the clip time on every pass from the age
 * carried by the render state, clamped to the part's length, so the pose always matches the mark's
 * age.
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

/** Animatable for one harai mark; its timing comes from the render state. */
public final class KendoHaraiObject implements GeoAnimatable {
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);
	private final KendoHaraiRenderer.Part part;

	public KendoHaraiObject(KendoHaraiRenderer.Part part) {
		this.part = part;
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	/**
	 * The part fixed at construction chooses which animation the controller plays.
	 */
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new ClockController(part));
	}

	private static final class ClockController extends AnimationController<KendoHaraiObject> {
		private final double length;

		ClockController(KendoHaraiRenderer.Part part) {
			// The controller is named harai with no transition, and its handler keeps playing the
			// part's animation once through.
			super("harai", 0, test -> test.setAndContinue(RawAnimation.begin().thenPlay(part.animation)));
			this.length = part.seconds;
		}

		@Override
		protected void initializeNewAnimation(KendoHaraiObject object, GeoRenderState state,
				GeoModel<KendoHaraiObject> model, double speed, int transition) {
			super.initializeNewAnimation(object, state, model, speed, transition);
			// Seeking right after the base setup makes the first drawn frame match the age, not
			// zero.
			seekClock(object, state, speed);
		}

		@Override
		protected void progressExistingAnimation(KendoHaraiObject object, GeoRenderState state, double speed, double delta) {
			// The delta from GeckoLib is ignored; the time always comes from seekClock.
			seekClock(object, state, speed);
		}

		/**
		 * The age in ticks is divided by 20 and clamped to between zero and the length, so 7 ticks
		 * gives 0.35 s; the step from the previous clip time is handed to the base progression,
		 * which moves the clip to that target.
		 */
		private void seekClock(KendoHaraiObject object, GeoRenderState state, double speed) {
			// Set the clip time from the render state's age, clamped to the clip length.
			double target = Math.clamp(state.getAnimatableAge() / 20.0, 0.0, length);
			double previous = this.animationPoint == null ? 0.0 : this.animationPoint.animTime();
			this.timelineTime = target;
			super.progressExistingAnimation(object, state, previous, target - previous);
		}
	}
}
