package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.util.GeckoLibUtil;

import net.mcreator.bleachcraft.client.vfx.KendoUchiotoshiRenderer.Part;

/**
 * The animatable behind one mark's flipbook. Every mark gets its own instance, so two marks never
 * share a timeline.
 */
public final class KendoUchiotoshiObject implements GeoAnimatable {
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);
	private final Part part;

	public KendoUchiotoshiObject(Part part) {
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

	/**
	 * Plays the part's clip with its time pinned to the render state's age, clamped to the part's
	 * length: {@code timelineTime} is set directly and {@code super} advances by the difference.
	 */
	private static final class ClockController extends AnimationController<KendoUchiotoshiObject> {
		private final double length;

		ClockController(Part part) {
			// A transition length of 0 means the clip starts with no blend.
			super("uchiotoshi", 0, test -> test.setAndContinue(RawAnimation.begin().thenPlay(part.animation)));
			this.length = part.seconds;
		}

		@Override
		protected void initializeNewAnimation(KendoUchiotoshiObject instance, GeoRenderState renderState,
				GeoModel<KendoUchiotoshiObject> model, double animationSpeed, int tickOffset) {

			super.initializeNewAnimation(instance, renderState, model, animationSpeed, tickOffset);
			// The clock is sought right after setup, so the first drawn frame already matches the
			// mark's age and does not start at zero.
			seekClock(instance, renderState, animationSpeed);
		}

		@Override
		protected void progressExistingAnimation(KendoUchiotoshiObject instance, GeoRenderState renderState,
				double animationSpeed, double secondsDelta) {

			// The library's secondsDelta is ignored. Time comes only from the render state's age,
			// so pauses or frame skips cannot drift it.
			seekClock(instance, renderState, animationSpeed);
		}

		private void seekClock(KendoUchiotoshiObject instance, GeoRenderState renderState, double animationSpeed) {
			// The age is in ticks; the clip runs in seconds.
			double ageSeconds = renderState.getAnimatableAge() / 20.0;
			// The clip holds its last pose rather than looping. An age of 30 ticks is 1.5 s, which
			// clamps to a 1.2 s length.
			double newTime = Math.clamp(ageSeconds, 0, length);
			// There is no point before the first frame, so the delta is measured from zero.
			double oldTimeForDelta = this.animationPoint == null ? 0 : this.animationPoint.animTime();

			this.timelineTime = newTime;
			super.progressExistingAnimation(instance, renderState, oldTimeForDelta, newTime - oldTimeForDelta);
		}
	}
}
