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
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

/**
 * GeckoLib animatable for one Heiliger Schild.
 *
 * <p>Two independently-seeked controllers: a main {@code shield} controller and
 * an on-demand {@code block} controller. Each reads the
 * {@link LichtSchildRenderer.Frame} from the render state and seeks to the
 * sampled time.
 */
public final class LichtSchildObject implements GeoAnimatable {

	/**
	 * One cache per shield object, so every caster's shield animates independently.
	 */
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);

	/** Pre-built playback per clip: looping clips loop, the rest play and hold. */
	private static final Map<LichtSchildTimeline.Clip, RawAnimation> CLIPS =
			new EnumMap<>(LichtSchildTimeline.Clip.class);

	static {
		for (LichtSchildTimeline.Clip clip : LichtSchildTimeline.Clip.values()) {
			// Built once for every clip, so controllers reuse the same RawAnimation instead of
			// creating one per frame.
			CLIPS.put(clip, clip.loop
					? RawAnimation.begin().thenLoop(clip.animation)
					: RawAnimation.begin().thenPlayAndHold(clip.animation));
		}
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return this.cache;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// Main controller: plays the sample's main clip at its sampled time.
		controllers.add(new SeekedController("shield",
				state -> {
					LichtSchildRenderer.Frame frame = frame(state);
					// -1 marks "no time", which seek ignores when there is no frame.
					return frame == null ? -1.0 : frame.sample().mainSeconds();
				},
				state -> {
					LichtSchildRenderer.Frame frame = frame(state);
					return frame == null ? null : CLIPS.get(frame.sample().main());
				}));
		// Block burst: always registered, plays only while the sample blocks.
		controllers.add(new SeekedController("block",
				state -> {
					LichtSchildRenderer.Frame frame = frame(state);
					return frame == null ? -1.0 : frame.sample().blockSeconds();
				},
				state -> {
					LichtSchildRenderer.Frame frame = frame(state);
					// Returning null stops the block controller, so the burst only shows while the
					// sample reports blocking.
					return frame != null && frame.sample().blocking()
							? CLIPS.get(LichtSchildTimeline.Clip.BLOCK) : null;
				}));
	}

	private static LichtSchildRenderer.Frame frame(GeoRenderState state) {
		return state == null ? null : state.getGeckolibData(LichtSchildRenderer.FRAME);
	}

	/**
	 * A controller that plays a possibly-{@code null} clip and is seeked to an
	 * arbitrary point. A null clip stops the controller.
	 */
	private static final class SeekedController extends AnimationController<LichtSchildObject> {
		private final ToDoubleFunction<GeoRenderState> seconds;

		SeekedController(String name, ToDoubleFunction<GeoRenderState> seconds,
						 Function<GeoRenderState, RawAnimation> clip) {
			// Zero transition ticks: clips switch immediately, with no blending between them.
			super(name, 0, test -> {
				RawAnimation animation = clip.apply(test.renderState());
				return animation == null ? PlayState.STOP : test.setAndContinue(animation);
			});
			this.seconds = seconds;
		}

		@Override
		protected void initializeNewAnimation(LichtSchildObject animatable, GeoRenderState renderState,
											  GeoModel<LichtSchildObject> model, double animTime, int bonesToReset) {
			super.initializeNewAnimation(animatable, renderState, model, animTime, bonesToReset);
			// Seeking right after a new clip starts makes its first frame land at the sampled time
			// rather than at zero.
			this.seek(renderState);
		}

		@Override
		protected void progressExistingAnimation(LichtSchildObject animatable, GeoRenderState renderState,
												 double animTime, double transitionWeight) {
			// The usual time advance is skipped. Position comes only from the sample, so the
			// timeline remains the one clock.
			this.seek(renderState);
		}

		private void seek(GeoRenderState renderState) {
			double target = this.seconds.applyAsDouble(renderState);
			// Seeking is skipped with no clip loaded, or with a negative or non-finite target,
			// which leaves the previous point in place.
			if (this.timeline == null || !Double.isFinite(target) || target < 0.0) {
				return;
			}
			this.timelineTime = target;
			this.animationPoint = this.timeline.createAnimationPoint(target, null, this.easingOverride);
		}
	}
}
