package net.mcreator.bleachcraft.client.gillian;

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
 * A GeckoLib VFX carrier posed by seeking a clip to the current simulation time.
 * One instance per live stomp: it owns the instance cache and the per-frame seek.
 *
 * <p>Each frame the controller continues the clip with a 0-tick transition, then overwrites its
 * timeline time with the frame's seconds.
 */
public final class GillianStompVfxObject implements GeoAnimatable {
    /** Cached raw animations, keyed by clip name and loop mode. */
    private static final Map<String, RawAnimation> CLIPS = new ConcurrentHashMap<>();

    static RawAnimation clip(String name, boolean loop) {
        // The loop mode is part of the key, so one clip name can be cached both as looping and as
        // hold.
        return CLIPS.computeIfAbsent(name + (loop ? "#loop" : "#hold"), key -> loop
                ? RawAnimation.begin().thenLoop(name)
                : RawAnimation.begin().thenPlayAndHold(name));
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

    private static GillianStompVfxRenderer.Frame frame(GeoRenderState renderState) {
        return renderState == null ? null : renderState.getGeckolibData(GillianStompVfxRenderer.FRAME);
    }

    /** Controller that poses the frame's clip at the frame's seconds instead of advancing it. */
    private static final class SeekedController extends AnimationController<GillianStompVfxObject> {
        SeekedController() {
            // The transition is 0 ticks, so a new clip snaps in with no blend from the previous
            // pose. STOP is returned when the render state carries no frame or no clip.
            super("main", 0, test -> {
                GillianStompVfxRenderer.Frame frame = frame(test.renderState());
                return frame == null || frame.clip() == null
                        ? PlayState.STOP
                        : test.setAndContinue(clip(frame.clip(), false));
            });
        }

        @Override
        protected void initializeNewAnimation(GillianStompVfxObject animatable, GeoRenderState renderState,
                                              GeoModel<GillianStompVfxObject> model, double deltaTime,
                                              int transitionTicks) {
            super.initializeNewAnimation(animatable, renderState, model, deltaTime, transitionTicks);
            // Seeks right after the animation starts, so the first frame already shows the
            // requested time rather than time zero.
            seek(renderState);
        }

        @Override
        protected void progressExistingAnimation(GillianStompVfxObject animatable, GeoRenderState renderState,
                                                 double currentAnimTime, double animDeltaTime) {
            // The base progression is not called: the time always comes from the frame's seconds,
            // so the controller's own elapsed time is ignored.
            seek(renderState);
        }

        /** Overwrite the timeline time with the frame's simulation time and rebuild the animation
            point there. */
        private void seek(GeoRenderState renderState) {
            GillianStompVfxRenderer.Frame frame = frame(renderState);
            double target = frame == null ? -1.0 : frame.seconds();
            // Null, NaN, infinite or negative targets leave the current pose as it is; a missing
            // frame maps to -1 so it is rejected here too.
            if (this.timeline == null || !Double.isFinite(target) || target < 0.0) return;
            this.timelineTime = target;
            this.animationPoint = this.timeline.createAnimationPoint(
                    target, null, this.easingOverride);
        }
    }
}
