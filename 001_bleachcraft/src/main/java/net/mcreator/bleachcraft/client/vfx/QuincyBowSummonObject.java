/*
 * A GeckoLib animatable for one bow burst that plays either a summon or a stow animation, chosen
 * by the flag given at construction. Its single controller does not let the animation run on its
 * own clock. On every start or progress step it seeks to the render state's age, turned from ticks
 * into seconds and capped at the renderer's duration for that flag, so the pose follows the
 * effect's elapsed time.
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

public final class QuincyBowSummonObject implements GeoAnimatable {
	private final boolean summoning;
	public QuincyBowSummonObject(boolean summoning) { this.summoning = summoning; }
	public boolean summoning() { return summoning; }

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this, false);

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new BurstController(summoning));
	}

	private static final class BurstController
			extends AnimationController<QuincyBowSummonObject> {
		BurstController(boolean summoning) {
			// Zero transition ticks, so the chosen animation begins at once without blending from
			// an earlier pose.
			super("summon", 0, test -> test
					.setAndContinue(RawAnimation.begin().thenPlay(
							summoning ? "quincy_bow_summon" : "quincy_bow_stow")));
		}

		@Override
		protected void initializeNewAnimation(
				QuincyBowSummonObject object, GeoRenderState state,
				GeoModel<QuincyBowSummonObject> model, double speed, int transition) {
			super.initializeNewAnimation(object, state, model, speed, transition);
			// Seeks straight after the base setup so that even the first frame shows the pose for
			// the current age.
			seekBirthTime(object, state, speed);
		}

		@Override
		protected void progressExistingAnimation(
				QuincyBowSummonObject object, GeoRenderState state,
				double speed, double delta) {
			seekBirthTime(object, state, speed);
		}

		// Pins the animation to the object's age instead of letting it advance on its own clock.
		private void seekBirthTime(
				QuincyBowSummonObject object, GeoRenderState state, double speed) {
			// Age is in ticks, so 6 ticks gives 0.3 s; a stow (0.24 s) clamps that to 0.24, while
			// a summon (0.46 s) keeps 0.3.
			double target = Math.clamp(
					state.getAnimatableAge() / 20.0, 0.0,
					QuincyBowSummonRenderer.duration(object.summoning()));
			// Before any animation point exists, the seek starts from zero.
			double previous = animationPoint == null ? 0.0 : animationPoint.animTime();
			this.timelineTime = target;
			// The delta handed to the base step is the gap from the previous point to the target.
			super.progressExistingAnimation(
					object, state, previous, target - previous);
		}
	}

}
