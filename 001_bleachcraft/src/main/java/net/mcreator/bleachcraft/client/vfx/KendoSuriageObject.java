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
 * Animatable for one Suriage mark, rendered by {@link KendoSuriageRenderer}. Its controller plays the part's animation and seeks it to
 * the mark's clock instead of advancing it by frame time.
 */
public final class KendoSuriageObject implements GeoAnimatable {

	/**
	 * Set up with false as the second argument; each mark gets its own object and cache, so
	 * animation state is never shared between marks.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);
	private final KendoSuriageRenderer.Part part;

	public KendoSuriageObject(KendoSuriageRenderer.Part part) {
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

	private static final class ClockController extends AnimationController<KendoSuriageObject> {

		private final double length;

		ClockController(KendoSuriageRenderer.Part part) {
			// Transition length 0 so the seek lands on the pose itself, not a blend toward it.
			super("suriage", 0, test -> test.setAndContinue(RawAnimation.begin().thenPlay(part.animation)));
			this.length = part.seconds;
		}

		/** Seeks to the mark's clock right when the animation starts. */
		@Override
		protected void initializeNewAnimation(KendoSuriageObject obj, GeoRenderState state, GeoModel<KendoSuriageObject> model, double tickDelta, int pointIndex) {
			super.initializeNewAnimation(obj, state, model, tickDelta, pointIndex);
			seekClock(obj, state, tickDelta);
		}

		/** Seeks to the mark's clock instead of advancing by the frame delta. */
		@Override
		protected void progressExistingAnimation(KendoSuriageObject obj, GeoRenderState state, double tickDelta, double ageInTicks) {
			seekClock(obj, state, tickDelta);
		}

		/** Moves the animation to the animatable age in seconds, clamped to the part's length. */
		private void seekClock(KendoSuriageObject obj, GeoRenderState state, double tickDelta) {
			// The age comes from the TICK data set by the renderer, i.e. the mark's clock times
			// 20, so dividing by 20 gives back the mark's seconds.
			double target = Math.clamp(state.getAnimatableAge() / 20D, 0, this.length);
			// Before the first point exists the seek starts from 0, so the first seek covers the
			// whole span to the target.
			double previous = this.animationPoint == null ? 0 : this.animationPoint.animTime();
			this.timelineTime = target;
			// Passing the previous time and the difference moves the animation straight to the
			// target, even backwards, instead of adding real frame time.
			super.progressExistingAnimation(obj, state, previous, target - previous);
		}
	}
}
