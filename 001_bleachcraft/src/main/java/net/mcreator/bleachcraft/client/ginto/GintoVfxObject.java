/*
 * Drives GeckoLib bone animation for the Ginto effects purely from per-frame render data. Each of
 * the two controllers reads the Frame that GintoVfxRenderer stores under its FRAME ticket and
 * plays either the main clip or the layered second clip. Instead of advancing with elapsed time,
 * both controllers jump the timeline to the frame's seconds on every render. Clip instances are
 * built once per name and loop mode, then shared.
 */
package net.mcreator.bleachcraft.client.ginto;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.util.GeckoLibUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stateless object animatable for the Ginto effects. One controller per track plays a bone clip
 * and is <em>seeked explicitly</em> to the time the render frame hands down.
 */
public final class GintoVfxObject implements GeoAnimatable {
	/**
	 * Keyed by clip name plus "#loop" or "#hold", so one name used in both modes gets two separate
	 * entries.
	 */
	private static final Map<String, RawAnimation> CLIPS = new ConcurrentHashMap<>();
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);

	/** Shared raw-animation instances, one per clip name and loop mode. */
	static RawAnimation clip(String name, boolean loop) {
		return CLIPS.computeIfAbsent(name + (loop ? "#loop" : "#hold"),
				key -> loop ? RawAnimation.begin().thenLoop(name) : RawAnimation.begin().thenPlayAndHold(name));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new SeekedController("main", false));
		// The second controller reads clip2, seconds2 and loop2 instead of clip, seconds and loop.
		controllers.add(new SeekedController("second", true));
	}

	private static GintoVfxRenderer.Frame frame(GeoRenderState state) {
		return state == null ? null : state.getGeckolibData(GintoVfxRenderer.FRAME);
	}

	private static final class SeekedController extends AnimationController<GintoVfxObject> {
		private final boolean second;

		SeekedController(String name, boolean second) {
			super(name, 0, test -> {
				GintoVfxRenderer.Frame frame = frame(test.renderState());
				String clip = frame == null ? null : (second ? frame.clip2() : frame.clip());
				// A frame with no clip for this track stops the controller rather than keeping the
				// old clip.
				return clip == null ? PlayState.STOP
						: test.setAndContinue(clip(clip, second ? frame.loop2() : frame.loop()));
			});
			this.second = second;
		}

		@Override
		protected void initializeNewAnimation(GintoVfxObject object, GeoRenderState state,
				GeoModel<GintoVfxObject> model, double speed, int transition) {
			super.initializeNewAnimation(object, state, model, speed, transition);
			// Seeks straight after setup, so a freshly started clip shows the frame's time instead
			// of its start.
			seek(state);
		}

		@Override
		protected void progressExistingAnimation(GintoVfxObject object, GeoRenderState state, double previousTime,
				double delta) {
			// Skips the superclass, so elapsed delta is ignored and time comes only from the
			// frame.
			seek(state);
		}

		/** Moves the timeline to the frame's time for this track; missing, negative or non-finite times are ignored. */
		private void seek(GeoRenderState state) {
			GintoVfxRenderer.Frame frame = frame(state);
			double target = frame == null ? -1 : (second ? frame.seconds2() : frame.seconds());
			// A missing frame maps to -1, so it is rejected here together with negative and NaN
			// times, and the previous time is kept.
			if (timeline == null || !Double.isFinite(target) || target < 0) return;
			timelineTime = target;
			animationPoint = timeline.createAnimationPoint(target, null, easingOverride);
		}
	}
}
