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

import java.util.EnumMap;
import java.util.Map;

/** GeckoLib object animated from {@link HeiligGeschossTimeline}; fixed controller key, switched clips. */
public final class HeiligGeschossOrbObject implements GeoAnimatable {
	/**
	 * Built once per clip so the controller can switch clips by identity; looping clips loop, the
	 * rest play once and hold their last pose.
	 */
	private static final Map<HeiligGeschossTimeline.Clip, RawAnimation> CLIPS =
			new EnumMap<>(HeiligGeschossTimeline.Clip.class);

	static {
		for (HeiligGeschossTimeline.Clip clip : HeiligGeschossTimeline.Clip.values())
			CLIPS.put(clip, clip.loop
					? RawAnimation.begin().thenLoop(clip.animation)
					: RawAnimation.begin().thenPlayAndHold(clip.animation));
	}

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new SeekedController());
	}

	/**
	 * Null state or a state without a frame both yield null, which the controller treats as
	 * nothing to play.
	 */
	private static HeiligGeschossOrbRenderer.Frame frame(GeoRenderState state) {
		return state == null
				? null
				: state.getGeckolibData(HeiligGeschossOrbRenderer.FRAME);
	}

	/**
	 * One controller whose animation is switched by the sampled clip. On every new
	 * clip and every progressed frame it seeks to the sample's clip-local time, so
	 * the pose depends only on the frame being rendered.
	 */
	private static final class SeekedController
			extends AnimationController<HeiligGeschossOrbObject> {
		SeekedController() {
			// Transition length 0, so a clip change snaps straight to the seeked pose with no
			// blend from the previous clip.
			super("orb", 0, test -> {
				HeiligGeschossOrbRenderer.Frame frame = frame(test.renderState());
				return frame == null
						? PlayState.STOP
						: test.setAndContinue(CLIPS.get(frame.sample().clip()));
			});
		}

		@Override
		protected void initializeNewAnimation(HeiligGeschossOrbObject object, GeoRenderState state,
				GeoModel<HeiligGeschossOrbObject> model, double speed, int transition) {
			super.initializeNewAnimation(object, state, model, speed, transition);
			seek(state);
		}

		@Override
		protected void progressExistingAnimation(HeiligGeschossOrbObject object, GeoRenderState state,
				double previousTime, double delta) {
			// The base progression is skipped entirely; elapsed time is ignored and replaced by
			// the sampled clip time, so frame rate and pauses never drift the pose.
			seek(state);
		}

		/** Sets the timeline time directly to the sampled clip-local seconds. A missing
		 *  frame, a negative or a non-finite target leaves the controller untouched. */
		private void seek(GeoRenderState state) {
			HeiligGeschossOrbRenderer.Frame frame = frame(state);
			double target = frame == null ? -1.0 : frame.sample().clipSeconds();
			// Before any animation is set the timeline is null, so the seek is skipped rather than
			// building a point from nothing.
			if (this.timeline == null || !Double.isFinite(target) || target < 0.0) return;
			this.timelineTime = target;
			this.animationPoint = this.timeline.createAnimationPoint(
					target, null, this.easingOverride);
		}
	}
}
