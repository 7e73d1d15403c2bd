/*
 * Wraps one burst as a GeckoLib animatable whose single controller plays either the burst or the
 * airwalk animation. Instead of advancing on its own clock, the controller seeks to the render
 * state's animatable age in seconds whenever an animation starts or progresses. That time is
 * clamped to the renderer's duration for the burst kind, so each burst renders at the point
 * matching its age.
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

/** Minimal GeckoLib animatable playing either the burst or the airwalk animation once. */
public final class HirenkyakuObject implements GeoAnimatable {
    /**
     * Chooses the animation and, through HirenkyakuRenderer.duration, how long it may run.
     */
    private final boolean burst;

    public HirenkyakuObject(boolean burst) {
        this.burst = burst;
    }

    public boolean burst() {
        return burst;
    }

    private final AnimatableInstanceCache cache =
            GeckoLibUtil.createInstanceCache(this, false);

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new BurstController(burst));
    }

    private static final class BurstController extends AnimationController<HirenkyakuObject> {
        BurstController(boolean burst) {
            // Zero transition ticks, so the animation starts without blending in.
            super("hirenkyaku", 0, test -> test.setAndContinue(RawAnimation
                    .begin().thenPlay(burst ? "hirenkyaku_burst" : "hirenkyaku_airwalk")));
        }

        @Override
        protected void initializeNewAnimation(HirenkyakuObject animatable,
                GeoRenderState state, GeoModel<HirenkyakuObject> model,
                double speed, int transitionTicks) {
            super.initializeNewAnimation(animatable, state, model, speed, transitionTicks);
            seekBirthTime(animatable, state, speed);
        }

        @Override
        protected void progressExistingAnimation(HirenkyakuObject animatable,
                GeoRenderState state, double speed, double delta) {
            seekBirthTime(animatable, state, speed);
        }

        /**
         * An age of 30 ticks gives 1.5 s, clamped to the duration. The timeline is set to that
         * time, and the base step advances by the gap from the last animation point, or from 0
         * before one exists.
         */
        private void seekBirthTime(HirenkyakuObject animatable, GeoRenderState state,
                double speed) {
            double time = Math.clamp(state.getAnimatableAge() / 20.0, 0.0,
                    HirenkyakuRenderer.duration(animatable.burst));
            double previous = animationPoint == null ? 0.0 : animationPoint.animTime();
            timelineTime = time;
            super.progressExistingAnimation(animatable, state, previous, time - previous);
        }
    }
}
