/*
 * A GeckoLib controller that plays the entity's current animation key but sets the timeline
 * position from the entity's own clock, not the controller's. When animationSequence changes, the
 * controller resets, so starting the same clip again replays it from the beginning. After the
 * normal state check it overwrites the timeline time and animation point each frame.
 */
package net.mcreator.bleachcraft.entity.hollow.combat;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.constant.DataTickets;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

public final class ScriptedActionAnimationController<T extends GeoAnimatable & ScriptedActionAnimatable> extends AnimationController<T> {

	/**
	 * Starts at Integer.MIN_VALUE, so any other sequence value forces a reset on the first check.
	 */
	private int observedSequence = Integer.MIN_VALUE;

	public ScriptedActionAnimationController(String name) {
		super(name, 0, event -> {
			T entity = event.animatable();
			// One-shot clips hold their last frame instead of stopping.
			event.setAnimation(entity.animationLooping() ? RawAnimation.begin().thenLoop(entity.animationKey()) : RawAnimation.begin().thenPlayAndHold(entity.animationKey()));
			return PlayState.CONTINUE;
		});
	}

	@Override
	protected boolean checkControllerState(T entity, GeoRenderState state, AnimatableManager<T> manager, GeoModel<T> model) {
		if (this.observedSequence != entity.animationSequence()) {
			// Reset comes before the superclass check, so the new run builds a fresh timeline.
			this.reset();
			this.observedSequence = entity.animationSequence();
		}
		super.checkControllerState(entity, state, manager, model);
		if (this.timeline != null) {
			Float partial = state.getGeckolibData(DataTickets.PARTIAL_TICK);
			double seconds = entity.animationSeconds(partial == null ? 0.0F : partial);
			double length = this.timeline.lastAnimationEndTime();
			// Looping clips wrap, so 5.5 seconds into a 2-second clip plays at 1.5; one-shots stop
			// at the end, and a zero length skips the modulo.
			this.timelineTime = entity.animationLooping() && length > 0.0 ? seconds % length : Math.min(length, seconds);
			this.animationPoint = this.timeline.createAnimationPoint(this.timelineTime, this.animationPoint, this.easingOverride);
			// Dropping the transition point makes the pose come straight from the timeline instead
			// of blending from the previous pose.
			this.transitionFromPoint = null;
		}
		return this.isAnimatingBones();
	}
}
