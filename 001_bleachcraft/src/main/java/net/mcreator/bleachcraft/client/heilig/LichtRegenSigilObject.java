/*
 * Animates the Licht Regen sigil from the timeline sample rather than from elapsed time. Two
 * controllers are registered. "sigil" plays the raw animation for the sampled clip at its
 * clipSeconds. "spin" loops the spin animation at spinSeconds. Both read the Frame that
 * LichtRegenSigilRenderer.addRenderData stores in the render state under FRAME. Without a frame,
 * both stop.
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

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

import net.mcreator.bleachcraft.client.heilig.LichtRegenSigilRenderer.Frame;
import net.mcreator.bleachcraft.client.heilig.LichtRegenTimeline.Clip;

/** GeckoLib animatable for the Licht Regen sigil. Animation times are taken
 *  from the render frame's timeline sample. */
public final class LichtRegenSigilObject implements GeoAnimatable {
    /** One raw animation per timeline clip. */
    private static final Map<Clip, RawAnimation> CLIPS = new EnumMap<>(Clip.class);
    /**
     * The spin time comes from spinSeconds, which the timeline already wraps at SPIN_SECONDS, so
     * this loop is only ever seeked and never advanced.
     */
    private static final RawAnimation SPIN =
            RawAnimation.begin().thenLoop("licht_regen_sigil_spin");

    static {
        // Looping clips use thenLoop. The others play once and hold their last pose, so a sampled
        // time past a clip's length still shows its end state.
        for (Clip clip : Clip.values()) {
            CLIPS.put(clip, clip.loop ? RawAnimation.begin().thenLoop(clip.animation)
                    : RawAnimation.begin().thenPlayAndHold(clip.animation));
        }
    }

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A time of -1.0 when there is no frame is ignored by seek.
        controllers.add(new SeekedController("sigil", state -> {
            Frame frame = frame(state);
            return frame == null ? -1.0 : frame.sample().clipSeconds();
        },
                state -> {
            Frame frame = frame(state);
            // Picks the clip's raw animation; a change of clip here makes the controller start a
            // new animation.
            return frame == null ? null : CLIPS.get(frame.sample().clip());
        }));
        controllers.add(new SeekedController("spin", state -> {
            Frame frame = frame(state);
            return frame == null ? -1.0 : frame.sample().spinSeconds();
        },
                state -> frame(state) == null ? null : SPIN));
    }

    /**
     * Returns null when the state is null or carries no FRAME data.
     */
    private static Frame frame(GeoRenderState state) {
        return state == null ? null : state.getGeckolibData(LichtRegenSigilRenderer.FRAME);
    }

    /** Controller whose animation time is set from the render state rather
     *  than advanced by the controller itself. */
    private static final class SeekedController
            extends AnimationController<LichtRegenSigilObject> {
        private final ToDoubleFunction<GeoRenderState> seconds;

        SeekedController(String name, ToDoubleFunction<GeoRenderState> seconds,
                Function<GeoRenderState, RawAnimation> clip) {
            // The transition length is 0, so clip changes snap. A null animation stops the
            // controller.
            super(name, 0, test -> {
                RawAnimation animation = clip.apply(test.renderState());
                return animation == null ? PlayState.STOP : test.setAndContinue(animation);
            });
            this.seconds = seconds;
        }

        @Override
        protected void initializeNewAnimation(
                LichtRegenSigilObject object, GeoRenderState state,
                GeoModel<LichtRegenSigilObject> model, double speed, int transition) {
            super.initializeNewAnimation(object, state, model, speed, transition);
            // Seeks right after setup so a new clip opens at the sampled time, for example LOCK at
            // 0.05s, not at zero.
            seek(state);
        }

        @Override
        protected void progressExistingAnimation(
                LichtRegenSigilObject object, GeoRenderState state,
                double previousTime, double delta) {
            // Does not call super, so previousTime and delta are dropped. Time comes only from the
            // sample, and frame rate or pauses cause no drift.
            seek(state);
        }

        /** Jumps to the sampled time; a negative or non-finite time leaves the
         *  animation point unchanged. */
        private void seek(GeoRenderState state) {
            double target = seconds.applyAsDouble(state);
            // The timeline is null until an animation is set.
            if (timeline == null || !Double.isFinite(target) || target < 0.0) return;
            timelineTime = target;
            // Rebuilds the animation point at the target time, keeping any easing override.
            animationPoint = timeline.createAnimationPoint(target, null, easingOverride);
        }
    }
}
