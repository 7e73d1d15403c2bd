/*
 * Gives each Kendo Kaeshi mark its own GeckoLib animatable, holding one instance cache and the
 * part whose animation it plays. It registers one ClockController, which does not let playback run
 * freely. When an animation starts, and on every later update, the controller moves the timeline
 * to the render state's age in seconds. The pose therefore follows that age, not elapsed wall
 * time.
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

/** Shared GeckoLib animatable for the three {@link KendoKaeshiRenderer} parts: one clock controller
 * per mark, timed to the render state's age. */
public final class KendoKaeshiObject implements GeoAnimatable {
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);
	private final KendoKaeshiRenderer.Part part;

	public KendoKaeshiObject(KendoKaeshiRenderer.Part part) {
		this.part = part;
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// The client builds a new object for each Mark, so marks never share an animation clock.
		controllers.add(new ClockController(this.part));
	}

	/** Seeks the animation to the render state's age, clamped to the part's length, instead of
	 * letting it run freely. */
	private static final class ClockController extends AnimationController<KendoKaeshiObject> {
		private final double length;

		ClockController(KendoKaeshiRenderer.Part part) {
			// The transition is 0 ticks and the handler keeps the part's single animation playing,
			// so the seek alone sets the pose.
			super("kaeshi", 0, state -> state.setAndContinue(RawAnimation.begin().thenPlay(part.animation)));
			this.length = part.seconds;
		}

		@Override
		protected void initializeNewAnimation(KendoKaeshiObject animatable, GeoRenderState renderState,
				GeoModel<KendoKaeshiObject> model, double animationSpeed, int transitionTicks) {
			super.initializeNewAnimation(animatable, renderState, model, animationSpeed, transitionTicks);
			// Seek straight after the base setup so a new animation starts at the current age, not
			// at zero.
			seekClock(animatable, renderState, animationSpeed);
		}

		@Override
		protected void progressExistingAnimation(KendoKaeshiObject animatable, GeoRenderState renderState,
				double animationSpeed, double animProgress) {
			seekClock(animatable, renderState, animationSpeed);
		}

		private void seekClock(KendoKaeshiObject animatable, GeoRenderState renderState,
				double animationSpeed) {
			// Age in ticks divided by 20 gives seconds. For WINDUP, age 4 gives 0.2 s, and age 8
			// gives 0.4, clamped to 0.32, which holds the last pose.
			double target = Math.clamp(renderState.getAnimatableAge() / 20.0, 0.0, this.length);
			double current = this.animationPoint == null ? 0.0 : this.animationPoint.animTime();
			// The timeline jumps to the target, and the base progress call gets the current point
			// and the gap still to cover.
			this.timelineTime = target;
			super.progressExistingAnimation(animatable, renderState, current, target - current);
		}
	}
}
