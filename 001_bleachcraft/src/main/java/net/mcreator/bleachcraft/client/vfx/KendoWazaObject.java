/*
 * Gives GeckoLib an animatable with one controller that always plays its part's animation and
 * takes the animation time from the render state's age instead of its own running clock. Each
 * instance has its own cache, so a new object starts the animation again.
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

/** Forwards GeckoLib's authoritative clock to the single stage controller. */
public final class KendoWazaObject implements GeoAnimatable {
	private final AnimatableInstanceCache cache =
		GeckoLibUtil.createInstanceCache(this, false);
	private final KendoWazaRenderer.Part part;

	public KendoWazaObject(KendoWazaRenderer.Part part) {
		this.part = part;
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new ClockController(part));
	}

	private static final class ClockController
		extends AnimationController<KendoWazaObject> {
		private final double length;

		ClockController(KendoWazaRenderer.Part part) {
			// The controller named "waza" has a zero-tick transition and keeps playing the single
			// animation on every pass.
			super(
				"waza",
				0,
				test -> test.setAndContinue(
					RawAnimation.begin().thenPlay(part.animation)
				)
			);
			this.length = part.seconds;
		}

		@Override
		protected void initializeNewAnimation(
			KendoWazaObject animatable,
			GeoRenderState state,
			GeoModel<KendoWazaObject> model,
			double seekTime,
			int currentTick
		) {
			super.initializeNewAnimation(animatable, state, model, seekTime, currentTick);
			// Seeking right after the animation starts makes the first frame match the age instead
			// of time zero.
			seekClock(animatable, state, seekTime);
		}

		@Override
		protected void progressExistingAnimation(
			KendoWazaObject animatable,
			GeoRenderState state,
			double animTime,
			double tickDelta
		) {
			// Replaces normal progression, so the passed animation time is ignored.
			seekClock(animatable, state, animTime);
		}

		private void seekClock(
			KendoWazaObject animatable,
			GeoRenderState state,
			double animTime
		) {
			// Seek straight to the render state's age in seconds, clamped to the stage length.
			double target = Math.clamp(state.getAnimatableAge() / 20.0D, 0.0D, length);
			// Advances by the gap from the last point, so a 30-tick age with the last point at 1.0
			// s moves 0.5 s to 1.5 s.
			double previous = animationPoint == null ? 0.0D : animationPoint.animTime();
			timelineTime = target;
			super.progressExistingAnimation(
				animatable,
				state,
				previous,
				target - previous
			);
		}
	}
}
