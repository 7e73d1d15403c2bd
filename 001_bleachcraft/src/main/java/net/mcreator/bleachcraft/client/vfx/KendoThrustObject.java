/*
 * Provides the GeckoLib animatable that each thrust part uses, with one controller whose playback
 * position is set from the render state's animatable age rather than advanced by elapsed time.
 * KendoThrustRenderer stores the frame's seconds × 20 as that age, so the controller lands at the
 * frame's clock in seconds, clamped to the part length.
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

/** Client-only animatable for one externally clocked thrust part. */
public final class KendoThrustObject implements GeoAnimatable {
    /**
     * Instance cache holding this object's animation state; each KendoThrustObject has its own.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);
    private final KendoThrustRenderer.Part part;

    public KendoThrustObject(KendoThrustRenderer.Part part) {
        this.part = part;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Adds a single controller for this object's part.
        controllers.add(new ClockController(part));
    }

    /**
     * Plays the part's animation at the time given by the render state's age,
     * clamped to the part's length, instead of its own running timer.
     */
    private static final class ClockController extends AnimationController<KendoThrustObject> {
        private final double length;

        ClockController(KendoThrustRenderer.Part part) {
            // Named "thrust" with zero transition ticks; its state handler always continues the
            // part's single animation.
            super(
                    "thrust",
                    0,
                    test -> test.setAndContinue(RawAnimation.begin().thenPlay(part.animation))
            );
            this.length = part.seconds;
        }

        @Override
        protected void initializeNewAnimation(final KendoThrustObject object,
                                              final GeoRenderState state,
                                              final GeoModel<KendoThrustObject> model,
                                              final double startedAt,
                                              final int transitionLength) {
            super.initializeNewAnimation(object, state, model, startedAt, transitionLength);
            // After the normal setup, the seek makes a newly started animation jump to the frame
            // time.
            seekClock(object, state, startedAt);
        }

        @Override
        protected void progressExistingAnimation(final KendoThrustObject object,
                                                 final GeoRenderState state,
                                                 final double animationTime,
                                                 final double elapsedSeconds) {
            // The passed animation time is ignored, and seekClock derives the position from the
            // state instead.
            seekClock(object, state, animationTime);
        }

        private void seekClock(final KendoThrustObject object,
                               final GeoRenderState state,
                               final double animationTime) {
            // Age is in ticks, so dividing by 20 gives seconds. Example: age 6 gives 0.3 s; for
            // STREAKS (0.5 s), age 12 gives 0.6, which is clamped to 0.5.
            final double target = Math.clamp(
                    state.getAnimatableAge() / 20.0D, 0.0D, length
            );
            // The previous point is read before the timeline is overwritten, so the difference
            // target − previous may be negative when the clock moves back.
            final double previous = animationPoint == null
                    ? 0.0D
                    : animationPoint.animTime();
            this.timelineTime = target;
            super.progressExistingAnimation(
                    object, state, previous, target - previous
            );
        }
    }
}
