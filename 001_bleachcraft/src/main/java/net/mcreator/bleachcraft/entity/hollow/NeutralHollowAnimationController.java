/*
 * After the base state check has built the timeline, the playback point is computed again from the
 * entity's animation seconds, so the pose follows the entity's clock and not the controller's
 * timer. On every evaluation the state handler picks loop or play-and-hold for the entity's
 * current key.
 */
package net.mcreator.bleachcraft.entity.hollow;

import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;
import com.geckolib.constant.DataTickets;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

/// Plays the neutral Hollow's current clip on the entity's own animation clock.
///
/// A new animation sequence number resets the controller, and the timeline
/// position is taken from the entity rather than from the controller's timer.
final class NeutralHollowAnimationController
        extends AnimationController<NeutralHollowEntity> {
    /**
     * Starting at Integer.MIN_VALUE makes the first check reset the controller unless the entity's
     * sequence is that same value.
     */
    private int observedSequence = Integer.MIN_VALUE;

    NeutralHollowAnimationController() {
        // Zero transition ticks, so a change of clip snaps into place with no blend.
        super("neutral_hollow", 0, event -> {
            NeutralHollowEntity entity = event.animatable();
            event.setAnimation(entity.animationLooping()
                    ? RawAnimation.begin().thenLoop(entity.animationKey())
                    : RawAnimation.begin().thenPlayAndHold(entity.animationKey()));
            return PlayState.CONTINUE;
        });
    }

    @Override
    protected boolean checkControllerState(NeutralHollowEntity entity,
            GeoRenderState renderState, AnimatableManager<NeutralHollowEntity> manager,
            GeoModel<NeutralHollowEntity> model) {
        if (observedSequence != entity.animationSequence()) {
            // Resets before the base check runs, so the base check starts the new clip from a
            // clean state.
            reset();
            observedSequence = entity.animationSequence();
        }
        super.checkControllerState(entity, renderState, manager, model);
        if (timeline != null) {
            Float partialTick = renderState.getGeckolibData(DataTickets.PARTIAL_TICK);
            double seconds = entity.animationSeconds(
                    partialTick == null ? 0.0F : partialTick);
            double duration = timeline.lastAnimationEndTime();
            // Looping clips wrap: 5.5 s into a 2 s loop gives 1.5 s. Held clips clamp: 5.5 s of a
            // 2 s clip stays at 2 s. A zero duration skips the modulo, which would give NaN.
            timelineTime = entity.animationLooping() && duration > 0.0
                    ? seconds % duration
                    : Math.min(duration, seconds);
            animationPoint = timeline.createAnimationPoint(
                    timelineTime, animationPoint, easingOverride);
            // Clearing the transition source keeps the controller from blending toward this point
            // from an earlier pose.
            transitionFromPoint = null;
        }
        return isAnimatingBones();
    }
}
