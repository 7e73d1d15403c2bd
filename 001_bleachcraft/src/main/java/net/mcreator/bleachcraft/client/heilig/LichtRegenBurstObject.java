/*
 * Animatable behind the burst model. Its single controller picks the hit or pop clip from the
 * Frame the renderer stored in render state. Instead of letting the clip run, the controller sets
 * the timeline to the Frame's seconds every time a clip starts or progresses, capped at that
 * clip's length, so playback follows the caller's clock. With no Frame the controller stops.
 */
package net.mcreator.bleachcraft.client.heilig;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.util.GeckoLibUtil;

/** Two release animations for Licht Regen. */
public final class LichtRegenBurstObject implements GeoAnimatable {
	public static final String POP = "licht_regen_burst_pop";
	public static final String HIT = "licht_regen_burst_hit";
	/**
	 * Clip lengths in seconds, used as the upper bound on seek time.
	 */
	public static final double POP_SECONDS = 0.45;
	public static final double HIT_SECONDS = 0.30;

	private static final RawAnimation POP_CLIP = RawAnimation.begin().thenPlayAndHold(POP);
	private static final RawAnimation HIT_CLIP = RawAnimation.begin().thenPlayAndHold(HIT);
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);

	public static double seconds(boolean entityHit) {
		return entityHit ? HIT_SECONDS : POP_SECONDS;
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new BurstController());
	}

	private static LichtRegenBurstRenderer.Frame frame(GeoRenderState state) {
		// Null-safe lookup of the Frame that LichtRegenBurstRenderer.addRenderData stores under
		// FRAME.
		return state == null ? null
				: state.getGeckolibData(LichtRegenBurstRenderer.FRAME);
	}

	private static final class BurstController
			extends AnimationController<LichtRegenBurstObject> {
		BurstController() {
			super("burst", 0, test -> {
				LichtRegenBurstRenderer.Frame frame = frame(test.renderState());
				if (frame == null) return PlayState.STOP;
				// Both clips play and hold, so times past the end keep the final pose.
				return test.setAndContinue(frame.entityHit() ? HIT_CLIP : POP_CLIP);
			});
		}

		@Override
		protected void initializeNewAnimation(LichtRegenBurstObject object, GeoRenderState state,
				GeoModel<LichtRegenBurstObject> model, double speed, int transition) {
			super.initializeNewAnimation(object, state, model, speed, transition);
			// Seeks after super has set up the clip, so a new clip starts at the Frame's time
			// rather than at zero.
			seek(state);
		}

		@Override
		protected void progressExistingAnimation(LichtRegenBurstObject object, GeoRenderState state,
				double previousTime, double delta) {
			// Super is not called; the time comes only from the Frame.
			seek(state);
		}

		private void seek(GeoRenderState state) {
			LichtRegenBurstRenderer.Frame frame = frame(state);
			// E.g. a hit frame at 0.5 s gives min(0.5, 0.30) = 0.30. A missing Frame gives -1, and
			// the guard below then leaves the state untouched.
			double target = frame == null ? -1.0
					: Math.min(frame.seconds(),
							LichtRegenBurstObject.seconds(frame.entityHit()));
			if (timeline == null || !Double.isFinite(target) || target < 0.0) return;
			timelineTime = target;
			animationPoint = timeline.createAnimationPoint(target, null, easingOverride);
		}
	}
}
