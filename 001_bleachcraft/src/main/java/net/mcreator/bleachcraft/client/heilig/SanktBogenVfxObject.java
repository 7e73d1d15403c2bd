/*
 * Runs the GeckoLib animation for a Sankt: Bogen effect from the Frame stored in the render state
 * under SanktBogenVfxRenderer.FRAME, using that Frame's clip, loop flag and seconds. The single
 * controller chooses the clip from the Frame during its check. Whenever an animation starts or
 * continues, it then moves the timeline to the Frame's seconds. Playback position is therefore set
 * entirely by whoever builds the Frame, and clips are cached statically across instances.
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

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stateless GeckoLib animatable host for the shared "Sankt: Bogen" effect family.
 */
public final class SanktBogenVfxObject implements GeoAnimatable {
	/**
	 * One RawAnimation per clip name and mode, shared by all instances; the suffix keeps the
	 * looping and holding versions of one name distinct.
	 */
	private static final Map<String, RawAnimation> CLIPS = new ConcurrentHashMap<>();
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);

	/**
	 * Creates the animation on the first request for a key and returns the cached one afterwards;
	 * loop picks thenLoop, and otherwise the clip plays once and holds its final pose.
	 */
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
		controllers.add(new SeekedController());
	}

	/**
	 * Gives null for a null state or a missing FRAME entry, and the controller then stops.
	 */
	private static SanktBogenVfxRenderer.Frame frame(GeoRenderState state) {
		return state == null ? null : state.getGeckolibData(SanktBogenVfxRenderer.FRAME);
	}

	private static final class SeekedController extends AnimationController<SanktBogenVfxObject> {
		SeekedController() {
			// Zero transition ticks, so switching clips shows the new one immediately; no frame or
			// no clip gives STOP.
			super("main", 0, test -> {
				SanktBogenVfxRenderer.Frame frame = frame(test.renderState());
				return frame == null || frame.clip() == null ? PlayState.STOP
						: test.setAndContinue(clip(frame.clip(), frame.loop()));
			});
		}

		@Override
		protected void initializeNewAnimation(SanktBogenVfxObject object, GeoRenderState state,
				GeoModel<SanktBogenVfxObject> model, double frameTime, int frameTimeDelta) {
			// The superclass call must come first so a timeline exists for seekToClientTime to
			// reposition.
			super.initializeNewAnimation(object, state, model, frameTime, frameTimeDelta);
			seekToClientTime(state);
		}

		/**
		 * The superclass is not called, so the controller's own time step has no effect and
		 * seekToClientTime alone decides the position.
		 */
		@Override
		protected void progressExistingAnimation(SanktBogenVfxObject object, GeoRenderState state,
				double animatableTime, double frameTimeDelta) {
			seekToClientTime(state);
		}

		/**
		 * A missing frame is mapped to -1 so it is rejected along with NaN, infinite or negative
		 * seconds; seconds 3.0 pins the animation point at 3.0 on every update.
		 */
		private void seekToClientTime(GeoRenderState state) {
			SanktBogenVfxRenderer.Frame frame = frame(state);
			double target = frame == null ? -1.0 : frame.seconds();
			if (this.timeline == null || !Double.isFinite(target) || target < 0.0) {
				return;
			}
			this.timelineTime = target;
			this.animationPoint = this.timeline.createAnimationPoint(target, null, this.easingOverride);
		}
	}
}
