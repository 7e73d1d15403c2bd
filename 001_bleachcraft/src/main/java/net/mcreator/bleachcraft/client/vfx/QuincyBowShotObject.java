/*
 * Gives each bow shot burst its own GeckoLib animatable with a single controller that plays the
 * shot animation. Instead of moving the playhead forward by frame deltas, the controller
 * recomputes it on every update from the render state's age. As a result the pose follows how old
 * the burst is, even when frames are skipped or repeated.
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

public final class QuincyBowShotObject implements GeoAnimatable {
    /**
     * The cache belongs to this object, so separate bursts keep separate animation progress.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new BurstController());
    }

    private static final class BurstController
        extends AnimationController<QuincyBowShotObject> {
        private static final RawAnimation SHOT =
            RawAnimation.begin().thenPlay("quincy_bow_shot");

        BurstController() {
            // Creates a controller named "shot" with a zero-tick transition and a handler that
            // keeps SHOT playing on every check.
            super("shot", 0, test -> test.setAndContinue(SHOT));
        }

        @Override
        protected void initializeNewAnimation(QuincyBowShotObject object,
                                              GeoRenderState state,
                                              GeoModel<QuincyBowShotObject> model,
                                              double speed, int transition) {
            super.initializeNewAnimation(object, state, model, speed, transition);
            // Seeks immediately after setup, so the first drawn pose already reflects the burst's
            // age.
            seekBirthTime(object, state, speed);
        }

        @Override
        protected void progressExistingAnimation(QuincyBowShotObject object,
                                                 GeoRenderState state,
                                                 double speed, double delta) {
            // Ignores the incoming delta and seeks to the age-derived time instead.
            seekBirthTime(object, state, speed);
        }

        // Sets the animation position from the state's age instead of accumulated deltas
        private void seekBirthTime(QuincyBowShotObject object,
                                   GeoRenderState state, double speed) {
            // Age divided by 20, clamped to 0 through DURATION: an age of 5 gives 0.25 s, and an
            // age of 10 gives 0.5 s, which is cut to 0.42 s.
            double target = Math.clamp(state.getAnimatableAge() / 20.0, 0.0,
                QuincyBowShotRenderer.DURATION);
            // The starting point is the current animation time, or 0 when no animation point
            // exists yet.
            double previous = this.animationPoint == null
                ? 0.0 : this.animationPoint.animTime();
            // Sets the timeline to the target before delegating, passing target minus previous as
            // the step.
            this.timelineTime = target;
            super.progressExistingAnimation(object, state, previous, target - previous);
        }
    }
}
