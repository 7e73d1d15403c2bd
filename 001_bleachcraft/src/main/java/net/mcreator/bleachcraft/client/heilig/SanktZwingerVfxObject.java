/*
 * Supplies the GeckoLib animatable for the sankt_zwinger effect. Its one controller reads the
 * renderer's Frame from the render state, plays the named clip, looping or holding on its last
 * pose, and seeks it straight to the frame's clip-local seconds instead of advancing it over time.
 * RawAnimation instances are shared across all objects through a static cache keyed by clip name
 * and loop mode.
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
 * GeckoLib-Animatable für die VFX {@code sankt_zwinger}. Ein einziger
 * Controller spielt den im {@link SanktZwingerVfxRenderer.Frame} benannten
 * Clip und setzt ihn auf dessen clip-lokale Sekunde.
 */
public final class SanktZwingerVfxObject implements GeoAnimatable {

    /**
     * Shared by every instance and concurrent because it is static; keys are the clip name plus
     * "#loop" or "#hold".
     */
    private static final Map<String, RawAnimation> CLIPS = new ConcurrentHashMap<>();

    private final AnimatableInstanceCache cache =
            GeckoLibUtil.createInstanceCache(this, false);

    /** Gecachtes {@link RawAnimation} je Clipname und Loop-Modus. */
    static RawAnimation clip(String name, boolean loop) {
        // clip("spin", true) caches under "spin#loop", while the same name with loop false gets a
        // separate "spin#hold" entry.
        return CLIPS.computeIfAbsent(name + (loop ? "#loop" : "#hold"),
                id -> loop ? RawAnimation.begin().thenLoop(name)
                        : RawAnimation.begin().thenPlayAndHold(name));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new SeekedController());
    }

    private static SanktZwingerVfxRenderer.Frame frame(GeoRenderState state) {
        // A null state yields null, which the callers treat as having no frame.
        return state == null ? null : state.getGeckolibData(SanktZwingerVfxRenderer.FRAME);
    }

    /** Spielt den von {@code FRAME} benannten Clip und sucht ihn zur
     *  clip-lokalen Sekunde des Snapshot. */
    private static final class SeekedController
            extends AnimationController<SanktZwingerVfxObject> {

        SeekedController() {
            // Transition length 0 switches clips instantly; without a frame or clip name the
            // controller stops.
            super("main", 0, test -> {
                SanktZwingerVfxRenderer.Frame frame = frame(test.renderState());
                if (frame == null || frame.clip() == null) return PlayState.STOP;
                return test.setAndContinue(clip(frame.clip(), frame.loop()));
            });
        }

        @Override
        protected void initializeNewAnimation(SanktZwingerVfxObject animatable, GeoRenderState state,
                                              GeoModel<SanktZwingerVfxObject> model,
                                              double actualTick, int transitionTicks) {
            super.initializeNewAnimation(animatable, state, model, actualTick, transitionTicks);
            // Seeks right after the new clip starts, so its first rendered pose already matches
            // the frame's seconds.
            seek(state);
        }

        @Override
        protected void progressExistingAnimation(SanktZwingerVfxObject animatable, GeoRenderState state,
                                                 double previousTick, double actualTick) {
            // The superclass is not called, so time comes only from the frame and never from
            // elapsed ticks.
            seek(state);
        }

        private void seek(GeoRenderState state) {
            SanktZwingerVfxRenderer.Frame frame = frame(state);
            double seconds = frame == null ? -1.0D : frame.seconds();
            // A missing timeline or negative, NaN or infinite seconds leave the current point
            // unchanged.
            if (timeline == null || !Double.isFinite(seconds) || seconds < 0.0D) return;
            timelineTime = seconds;
            animationPoint = timeline.createAnimationPoint(seconds, null, easingOverride);
        }
    }
}
