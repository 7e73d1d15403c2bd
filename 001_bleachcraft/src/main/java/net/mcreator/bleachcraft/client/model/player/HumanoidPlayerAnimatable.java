/*
 * Gives each player a GeckoLib animatable whose one controller is driven by a locomotion object
 * owned by that animatable, with its animation state held in a cache made once.
 */
package net.mcreator.bleachcraft.client.model.player;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;

import net.mcreator.bleachcraft.client.render.player.DefaultHumanoidLocomotion;
import net.mcreator.bleachcraft.client.render.player.SmoothAnimationController;

/**
 * Per-player animatable holding the shared locomotion controller.
 */
public final class HumanoidPlayerAnimatable implements GeoAnimatable {

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);
	private final DefaultHumanoidLocomotion locomotion = new DefaultHumanoidLocomotion();

	public void registerControllers(AnimatableManager.ControllerRegistrar registrar) {
		// The controller calls back into this instance's locomotion for each update, so state kept
		// by that object carries over between frames.
		registrar.add(new SmoothAnimationController<>("default_locomotion", 3, locomotion::update));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		// The same cache object is returned on every call, so state stored in it persists.
		return cache;
	}
}
