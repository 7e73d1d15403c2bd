package net.mcreator.bleachcraft.client.mount.display;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

/**
 * The {@link GeoAnimatable} for the glass display: while powered it plays {@code display_boot}
 * and then loops {@code display_on}; otherwise it plays and holds {@code display_off}.
 */
public final class SubmarineGlassDisplayObject implements GeoAnimatable {
	private static final RawAnimation BOOT =
			RawAnimation.begin().thenPlay("display_boot").thenLoop("display_on");
	private static final RawAnimation OFF = RawAnimation.begin().thenPlayAndHold("display_off");

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);
	/**
	 * Starts powered, so a new display boots unless power(false) is called first.
	 */
	private boolean powered = true;

	public void power(boolean on) {
		this.powered = on;
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// Zero transition ticks: switching power changes animation at once; setAndContinue keeps
		// the current one running if it is unchanged.
		controllers.add(new AnimationController<>("display", 0, state ->
				state.setAndContinue(powered ? BOOT : OFF)));
	}
}
