/*
 * Plays a Debana part's GeckoLib animation at the mark's age rather than on the controller's own
 * clock. The object owns its instance cache and part, registers one ClockController, and that
 * controller seeks the timeline both when the animation first starts and on every later progress
 * call.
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

/**
 * Animatable of one Debana part. Its controller pins the animation timeline to the
 * render state's age, clamped to the part's length.
 */
public final class KendoDebanaObject implements GeoAnimatable {
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);
	private final KendoDebanaRenderer.Part part;

	public KendoDebanaObject(KendoDebanaRenderer.Part part) {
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

	private static final class ClockController extends AnimationController<KendoDebanaObject> {
		/**
		 * Upper bound in seconds for the clock, copied from the part's length.
		 */
		private final double length;

		ClockController(KendoDebanaRenderer.Part part) {
			// Zero transition ticks, so the animation starts with no blend, and the handler keeps
			// requesting the part's animation.
			super("debana", 0, params -> params.setAndContinue(RawAnimation.begin().thenPlay(part.animation)));
			this.length = part.seconds;
		}

		// Seek straight to the current age when the animation starts.
		@Override
		protected void initializeNewAnimation(KendoDebanaObject animatable, GeoRenderState renderState, GeoModel<KendoDebanaObject> model,
				double amplifier, int transitionLength) {
			super.initializeNewAnimation(animatable, renderState, model, amplifier, transitionLength);
			seekClock(animatable, renderState, amplifier);
		}

		@Override
		protected void progressExistingAnimation(KendoDebanaObject animatable, GeoRenderState renderState, double amplifier, double distanceFromEndCap) {
			// Overrides the default progression so the timeline always comes from the render
			// state's age.
			seekClock(animatable, renderState, amplifier);
		}

		private void seekClock(KendoDebanaObject animatable, GeoRenderState renderState, double amplifier) {
			// Age in seconds, held at the last keys once the animation length is reached.
			double clock = Math.clamp(renderState.getAnimatableAge() / 20.0, 0.0, length);
			// Falls back to 0 before any animation point exists, so the first step spans the whole
			// clock.
			double prev = this.animationPoint == null ? 0.0 : this.animationPoint.animTime();
			this.timelineTime = clock;
			super.progressExistingAnimation(animatable, renderState, prev, clock - prev);
		}
	}
}
