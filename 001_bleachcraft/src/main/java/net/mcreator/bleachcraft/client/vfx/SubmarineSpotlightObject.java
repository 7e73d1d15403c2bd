/*
 * Supplies GeckoLib with one looping spotlight animation and an instance cache, and holds no pose
 * or timing of its own, since both come from the renderer's frame data.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

/** Stateless GeckoLib object. All per-instance information lives in the renderer's frame data, not here. */
public final class SubmarineSpotlightObject implements GeoAnimatable {
	private static final RawAnimation BEAM = RawAnimation.begin().thenLoop("submarine_spotlight");
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// A transition time of 0 starts the loop immediately with no blend.
		controllers.add(new AnimationController<>("spotlight", 0, state -> state.setAndContinue(BEAM)));
	}
}
