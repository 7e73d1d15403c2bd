package net.mcreator.bleachcraft.client.order;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

/** The order arrow's animatable: a stateless geo object playing a single looping animation. */
public final class OrderArrowObject implements GeoAnimatable {

    private static final RawAnimation PULSE = RawAnimation.begin().thenLoop("order_arrow_pulse");

    /**
     * The false flag keeps this a single shared instance cache rather than per-entity.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // No transition time: the pulse loops from the first frame.
        controllers.add(new AnimationController<>("order_arrow", 0, test -> test.setAndContinue(PULSE)));
    }
}
