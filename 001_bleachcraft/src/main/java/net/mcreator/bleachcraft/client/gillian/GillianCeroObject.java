/*
 * A GeckoLib animatable for the cero effect, whose pose follows the time carried in the render
 * state's `Frame` instead of running on its own clock. Its one controller looks up the frame's
 * clip name, plays it as a play-and-hold animation, and on both start and every later update jumps
 * straight to the frame's seconds. Clip animations are cached by name in a shared concurrent map.
 */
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

public final class GillianCeroObject implements GeoAnimatable {
    /**
     * Shared by every instance; each clip name is built once and reused.
     */
    private static final Map<String, RawAnimation> CLIPS = new ConcurrentHashMap<>();

    /** Caches one play-and-hold animation per clip name. */
    static RawAnimation clip(String name) {
        return CLIPS.computeIfAbsent(name, key -> RawAnimation.begin().thenPlayAndHold(name));
    }

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller drives every bone.
        controllers.add(new SeekedController());
    }

    private static GillianCeroRenderer.Frame frame(GeoRenderState state) {
        return state == null
            ? null
            : state.getGeckolibData(GillianCeroRenderer.FRAME);
    }

    /** Controller that seeks the clip to the frame's time instead of advancing it. */
    private static final class SeekedController extends AnimationController<GillianCeroObject> {
        SeekedController() {
            // Controller "main" with 0 transition ticks; it plays the frame's clip and stops when
            // there is no frame or clip name.
            super("main", 0, test -> {
                GillianCeroRenderer.Frame frame = frame(test.renderState());
                return frame != null && frame.clip() != null
                    ? test.setAndContinue(clip(frame.clip()))
                    : PlayState.STOP;
            });
        }

        @Override
        protected void initializeNewAnimation(
            GillianCeroObject object,
            GeoRenderState state,
            GeoModel<GillianCeroObject> model,
            double speed,
            int transition
        ) {
            super.initializeNewAnimation(object, state, model, speed, transition);
            // Seeks right after starting, so the first pose lands on the frame's time instead of
            // the clip start.
            seek(state);
        }

        @Override
        protected void progressExistingAnimation(
            GillianCeroObject object,
            GeoRenderState state,
            double previousTime,
            double delta
        ) {
            // Seek to the frame's time instead of advancing by delta.
            seek(state);
        }

        private void seek(GeoRenderState state) {
            GillianCeroRenderer.Frame frame = frame(state);
            // Without a timeline or a valid time, the current pose is kept.
            double target = frame == null ? -1.0 : frame.seconds();
            if (timeline == null || !Double.isFinite(target) || target < 0) {
                return;
            }

            // Sets time and pose directly: a frame at 1.25 s shows the clip's 1.25 s pose whatever
            // the elapsed delta.
            timelineTime = target;
            animationPoint = timeline.createAnimationPoint(target, null, easingOverride);
        }
    }
}
