// Stand-in for the host (com.geckolib.animation): the members the mods call; not the real library.
package com.geckolib.animation;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.object.EasingType;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationPoint;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.animation.state.AnimationTimeline;
import com.geckolib.animation.state.ControllerState;
import com.geckolib.loading.math.MolangQueries;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Runs one track of animation for an animatable. Each frame its state handler picks a raw animation; a new one is
 * laid out on a fresh timeline (after a transition from the old point), the same one advances by the time passed.
 * Triggered animations, registered by name, take over until they end or are stopped.
 */
public class AnimationController<T extends GeoAnimatable> {
    /** Picks the animation a controller plays this frame. */
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationTest<A> test);
    }

    protected final String name;
    protected final AnimationStateHandler<T> stateHandler;
    protected final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    protected int transitionTicks;
    protected double animationSpeed = 1;
    protected boolean handlesTriggeredAnimations;
    protected RawAnimation triggeredAnimation;
    protected RawAnimation pendingAnimation;
    protected RawAnimation currentRawAnimation;
    protected AnimationTimeline timeline;
    protected double timelineTime;
    protected AnimationPoint animationPoint;
    protected AnimationPoint transitionFromPoint;
    protected EasingType easingOverride;
    protected double lastUpdateTime = Double.NaN;
    protected boolean stopped = true;

    public AnimationController(String name, int transitionTicks, AnimationStateHandler<T> stateHandler) {
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.stateHandler = stateHandler;
    }

    public String getName() {
        return this.name;
    }

    /** Registers an animation that {@link #triggerAnimation} can start by name. */
    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        this.triggerableAnimations.put(name, animation);
        return this;
    }

    /** Keeps calling the state handler while a triggered animation plays. */
    public AnimationController<T> receiveTriggeredAnimations() {
        this.handlesTriggeredAnimations = true;
        return this;
    }

    public boolean triggerAnimation(String animName) {
        RawAnimation animation = this.triggerableAnimations.get(animName);
        if (animation == null) {
            return false;
        }
        this.triggeredAnimation = animation;
        this.currentRawAnimation = null;
        return true;
    }

    public boolean stopTriggeredAnimation() {
        if (this.triggeredAnimation == null) {
            return false;
        }
        this.triggeredAnimation = null;
        reset();
        return true;
    }

    public boolean isTriggeredAnimation(String animName) {
        return this.triggeredAnimation != null && this.triggeredAnimation.equals(this.triggerableAnimations.get(animName));
    }

    public void setAnimation(RawAnimation animation) {
        this.pendingAnimation = animation;
    }

    public AnimationController<T> setTransitionTicks(int ticks) {
        this.transitionTicks = ticks;
        return this;
    }

    public AnimationController<T> setAnimationSpeed(double speed) {
        this.animationSpeed = speed;
        return this;
    }

    public AnimationController<T> setOverrideEasingType(EasingType easing) {
        this.easingOverride = easing;
        return this;
    }

    /** Drops the current animation, so the next frame starts afresh. */
    public void reset() {
        this.currentRawAnimation = null;
        this.timeline = null;
        this.timelineTime = 0;
        this.animationPoint = null;
        this.transitionFromPoint = null;
        this.lastUpdateTime = Double.NaN;
        this.stopped = true;
    }

    public RawAnimation getCurrentRawAnimation() {
        return this.currentRawAnimation;
    }

    public AnimationPoint getCurrentAnimationPoint() {
        return this.animationPoint;
    }

    /** Seconds into the animation now playing. */
    public double getCurrentAnimationTime() {
        return this.animationPoint == null ? 0 : this.animationPoint.animTime();
    }

    public double getCurrentTimelineTime() {
        return this.timelineTime;
    }

    public AnimationTimeline getTimeline() {
        return this.timeline;
    }

    public boolean isAnimatingBones() {
        return !this.stopped && this.animationPoint != null && (this.timeline == null || !this.timeline.isFinished(this.timelineTime));
    }

    public boolean hasAnimationFinished() {
        return this.timeline != null && this.timelineTime >= this.timeline.lastAnimationEndTime();
    }

    public boolean isTransitioning() {
        return this.timeline != null && this.timeline.getStage(this.timelineTime) != null
                && this.timeline.getStage(this.timelineTime).isTransition();
    }

    /**
     * Runs the state handler and moves the timeline; returns whether the controller animates this frame. The time
     * comes from the render state's tick count (20 a second), scaled by the animation speed.
     */
    protected boolean checkControllerState(T animatable, GeoRenderState renderState, AnimatableManager<T> animatableManager, GeoModel<T> model) {
        double now = renderState.getAnimatableAge() / 20.0;
        PlayState playState;
        if (this.triggeredAnimation != null && !this.handlesTriggeredAnimations) {
            playState = PlayState.CONTINUE;
        } else {
            playState = this.stateHandler.handle(new AnimationTest<>(animatable, renderState, this));
        }
        if (this.triggeredAnimation != null) {
            this.pendingAnimation = this.triggeredAnimation;
            playState = PlayState.CONTINUE;
        }
        if (playState == PlayState.STOP || this.pendingAnimation == null) {
            reset();
            this.pendingAnimation = null;
            return false;
        }
        this.stopped = false;
        if (!this.pendingAnimation.equals(this.currentRawAnimation) || this.timeline == null) {
            initializeNewAnimation(animatable, renderState, model, now, this.transitionTicks);
        } else {
            double delta = Double.isNaN(this.lastUpdateTime) ? 0 : (now - this.lastUpdateTime) * this.animationSpeed;
            progressExistingAnimation(animatable, renderState, this.timelineTime, delta);
        }
        this.lastUpdateTime = now;
        if (this.triggeredAnimation != null && this.timeline.isFinished(this.timelineTime)) {
            this.triggeredAnimation = null;
        }
        return true;
    }

    /** Lays out a new timeline for the pending animation, transitioning from the current point when there is one. */
    protected void initializeNewAnimation(T animatable, GeoRenderState renderState, GeoModel<T> model, double animTime, int transitionTicks) {
        this.transitionFromPoint = this.animationPoint;
        this.currentRawAnimation = this.pendingAnimation;
        this.timeline = AnimationTimeline.create(this.currentRawAnimation, name -> model.getBakedAnimation(animatable, name),
                this.transitionFromPoint != null ? transitionTicks : 0);
        this.timelineTime = 0;
        this.lastUpdateTime = animTime;
        this.animationPoint = this.timeline.createAnimationPoint(0, null, this.easingOverride);
    }

    /** Moves the timeline from {@code previousTime} on by {@code delta} seconds. */
    protected void progressExistingAnimation(T animatable, GeoRenderState renderState, double previousTime, double delta) {
        this.timelineTime = previousTime + delta;
        if (this.timeline != null) {
            this.animationPoint = this.timeline.createAnimationPoint(this.timelineTime, this.animationPoint, this.easingOverride);
        }
    }

    /** The controller's state for this frame, with the values of the Molang variables its animation reads. */
    public ControllerState extractControllerState(T animatable, GeoRenderState renderState, AnimatableManager<T> animatableManager,
            MolangQueries.Actor<T> actor, GeoModel<T> model) {
        if (!checkControllerState(animatable, renderState, animatableManager, model) || this.animationPoint == null) {
            return null;
        }
        Set<String> variables = new HashSet<>(this.animationPoint.animation().usedVariables());
        if (this.transitionFromPoint != null) {
            variables.addAll(this.transitionFromPoint.animation().usedVariables());
        }
        boolean transitioning = isTransitioning() && this.transitionFromPoint != null;
        return new ControllerState(this.animationPoint, transitioning ? this.transitionFromPoint : null,
                transitioning ? this.timelineTime : -1, this.transitionTicks, false, this.easingOverride, renderState,
                MolangQueries.computeValues(actor, variables));
    }
}
