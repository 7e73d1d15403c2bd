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
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

/**
 * The animatable behind the Schatten VFX clips: a {@code main} and a
 * {@code loop} controller, each playing the clip the render frame
 * names.
 */
public final class SchattenVfxObject implements GeoAnimatable {

	/** clip name + loop policy -> raw (built once, shared). */
	private static final Map<String, RawAnimation> CLIPS = new ConcurrentHashMap<>();

	/**
	 * The key carries the loop policy, so the same clip name keeps separate loop and play-and-hold
	 * animations.
	 */
	static RawAnimation clip(String name, boolean loop) {
		// computeIfAbsent on a concurrent map builds each pair once, even when several threads ask
		// at the same moment.
		return CLIPS.computeIfAbsent(name + (loop ? "#loop" : "#hold"),
				key -> loop
						? RawAnimation.begin().thenLoop(name)
						: RawAnimation.begin().thenPlayAndHold(name));
	}

	/**
	 * The seek positions come from the frame rather than from a per-instance clock, so one object
	 * can back every VFX render.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// The render frame hands every controller its clip plus an
		// exact seconds position, and the controller seeks there each
		// evaluation instead of accumulating its own clock.
		controllers.add(new SeekedController("main",
				state -> {
					SchattenVfxRenderer.Frame frame = frame(state);
					// -1 is the marker for no frame; seek ignores negative targets and leaves the
					// timeline where it was.
					return frame == null ? -1.0 : frame.mainSeconds();
				},
				state -> {
					SchattenVfxRenderer.Frame frame = frame(state);
					// A frame with no main clip makes the controller stop rather than keep its
					// last animation.
					return frame == null || frame.main() == null ? null
							: clip(frame.main(), frame.mainLoop());
				}));
		controllers.add(new SeekedController("loop",
				state -> {
					SchattenVfxRenderer.Frame frame = frame(state);
					return frame == null ? -1.0 : frame.loopSeconds();
				},
				state -> {
					SchattenVfxRenderer.Frame frame = frame(state);
					// The loop controller always plays its clip looped, whatever the main clip's
					// policy is.
					return frame == null || frame.loop() == null ? null
							: clip(frame.loop(), true);
				}));
	}

	private static SchattenVfxRenderer.Frame frame(GeoRenderState state) {
		return state == null ? null : state.getGeckolibData(SchattenVfxRenderer.FRAME);
	}

	/**
	 * Plays whatever clip the state's frame names at the frame's
	 * seconds position — seeking instead of ticking, and stopping when
	 * the frame names no clip.
	 */
	private static final class SeekedController
			extends AnimationController<SchattenVfxObject> {
		private final ToDoubleFunction<GeoRenderState> seconds;

		SeekedController(String name,
				ToDoubleFunction<GeoRenderState> seconds,
				Function<GeoRenderState, RawAnimation> clip) {
			// A transition length of 0 switches clips immediately instead of blending between
			// them.
			super(name, 0, test -> {
				RawAnimation anim = clip.apply(test.renderState());
				return anim == null ? PlayState.STOP : test.setAndContinue(anim);
			});
			this.seconds = seconds;
		}

		@Override
		protected void initializeNewAnimation(SchattenVfxObject animatable,
				GeoRenderState state,
				GeoModel<SchattenVfxObject> model,
				double speed,
				int transitionLength) {
			super.initializeNewAnimation(animatable, state, model, speed, transitionLength);
			// A freshly started clip jumps straight to the frame's position rather than starting
			// from zero.
			seek(state);
		}

		@Override
		protected void progressExistingAnimation(SchattenVfxObject animatable,
				GeoRenderState state,
				double previousTime,
				double delta) {
			// The delta is deliberately left unused, so time spent between renders never builds up
			// and the pose comes only from the frame.
			seek(state);
		}

		private void seek(GeoRenderState state) {
			double target = seconds.applyAsDouble(state);
			// A negative or non-finite target (no frame) leaves the timeline untouched.
			if (timeline == null || !Double.isFinite(target) || target < 0) return;
			this.timelineTime = target;
			// The point is rebuilt for every seek, so the pose always matches timelineTime.
			this.animationPoint = timeline.createAnimationPoint(target, null, easingOverride);
		}
	}
}
