/*
 * GeckoLib animatable for one effect mark: it holds an instance cache and registers a single
 * controller that plays the part's animation. That animation's playhead is set from the age stored
 * in each render state, not advanced by real time. Because every Mark builds its own object, marks
 * of the same part keep separate animation state.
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

public final class KendoTobikomiObject implements GeoAnimatable {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);
    private final KendoTobikomiRenderer.Part part;

    public KendoTobikomiObject(KendoTobikomiRenderer.Part part) {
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

    /** Seeks the animation to the clock carried by the render state (its age, clamped to the
     *  part's length) instead of letting it advance on its own. */
    private static final class ClockController extends AnimationController<KendoTobikomiObject> {
        /**
         * Upper bound in seconds for the seek, equal to the part's lifetime.
         */
        private final double length;

        ClockController(KendoTobikomiRenderer.Part part) {
            // Zero-tick transition, playing the animation named after the part.
            super("tobikomi", 0, test -> test.setAndContinue(RawAnimation.begin().thenPlay(part.animation)));
            length = part.seconds;
        }

        @Override
        protected void initializeNewAnimation(KendoTobikomiObject object, GeoRenderState state,
                GeoModel<KendoTobikomiObject> model, double speed, int transition) {
            super.initializeNewAnimation(object, state, model, speed, transition);
            // Seeking right after the animation starts places its first frame at the mark's clock
            // rather than at zero.
            seekClock(object, state, speed);
        }

        @Override
        protected void progressExistingAnimation(KendoTobikomiObject object, GeoRenderState state, double speed, double delta) {
            seekClock(object, state, speed);
        }

        private void seekClock(KendoTobikomiObject object, GeoRenderState state, double speed) {
            // Age is in ticks, so 6 ticks seek to 0.3 s; for a cut, any age past 11.6 ticks stays
            // at 0.58 s.
            double target = Math.clamp(state.getAnimatableAge() / 20.0, 0.0, length);
            double previous = animationPoint == null ? 0.0 : animationPoint.animTime();
            // The timeline is set to the target before the superclass evaluates, so the pose
            // follows the mark's clock directly, whether it moves forward or back.
            timelineTime = target;
            super.progressExistingAnimation(object, state, previous, target - previous);
        }
    }
}
