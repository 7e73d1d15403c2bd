/*
 * GeckoLib animatable for a single slash, whose one controller plays the slash animation once.
 * Rather than advancing by elapsed ticks, the controller seeks on every frame to the time given by
 * the render state's age, clamped to the renderer's DURATION. The pose therefore depends only on
 * how old the slash is when rendered.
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

/** One-shot slash whose animation time is derived from its render age. */
public final class KendoSlashObject implements GeoAnimatable {
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new SlashController());
    }

    private static final class SlashController extends AnimationController<KendoSlashObject> {
        private static final RawAnimation SLASH = RawAnimation.begin().thenPlay("kendo_strike_slash");

        SlashController() {
            // Controller "slash" with no transition time; its handler keeps the one slash
            // animation set and running.
            super("slash", 0, test -> test.setAndContinue(SLASH));
        }

        @Override
        protected void initializeNewAnimation(KendoSlashObject animatable, GeoRenderState state,
                                              GeoModel<KendoSlashObject> model, double tick, int controllerTick) {
            super.initializeNewAnimation(animatable, state, model, tick, controllerTick);
            // First and later frames both go through seekBirthTime, so the pose follows age rather
            // than accumulated ticks.
            seekBirthTime(animatable, state, tick);
        }

        @Override
        protected void progressExistingAnimation(KendoSlashObject animatable, GeoRenderState state,
                                                 double tick, double ticksPassed) {
            seekBirthTime(animatable, state, tick);
        }

        private void seekBirthTime(KendoSlashObject animatable, GeoRenderState state, double tick) {
            // Age divided by 20 gives seconds, clamped to [0, DURATION]; age 5 gives 0.25, age 10
            // gives 0.5 clamped to 0.4.
            double target = Math.clamp(state.getAnimatableAge() / 20.0D, 0.0D, KendoSlashRenderer.DURATION);
            double previous = this.animationPoint == null ? 0.0D : this.animationPoint.animTime();
            this.timelineTime = target;
            // Passing the last point as the tick and target minus last as the step makes the super
            // call land on target.
            super.progressExistingAnimation(animatable, state, previous, target - previous);
        }
    }
}
