// Stand-in for the host (com.geckolib.animation.state): the members the mods call; not the real library.
package com.geckolib.animation.state;

import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.EasingType;
import com.geckolib.animation.object.LoopType;
import com.geckolib.cache.animation.Animation;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The stages a controller plays for one raw animation, laid end to end in seconds. A transition into the first
 * animation, when there is one, comes first.
 */
public final class AnimationTimeline {
    private final List<Stage> stages;
    private final double transitionLength;

    /** One stretch of the timeline: from startTime, length seconds of the animation (a transition when flagged). */
    public record Stage(double startTime, double length, Animation animation, LoopType loopType, boolean transition) {
        public boolean isTransition() {
            return this.transition;
        }

        public double endTime() {
            return this.startTime + this.length;
        }
    }

    private AnimationTimeline(List<Stage> stages, double transitionLength) {
        this.stages = stages;
        this.transitionLength = transitionLength;
    }

    /** Lays out the raw animation's stages, looking each animation up by name; unknown names are left out. */
    public static AnimationTimeline create(RawAnimation raw, Function<String, Animation> animations, int transitionTicks) {
        List<Stage> stages = new ArrayList<>();
        double time = 0;
        for (RawAnimation.Stage stage : raw.getAnimationStages()) {
            Animation animation = animations.apply(stage.animationName());
            if (animation == null) {
                continue;
            }
            if (stages.isEmpty() && transitionTicks > 0) {
                stages.add(new Stage(0, transitionTicks / 20.0, animation, stage.loopType(), true));
                time = transitionTicks / 20.0;
            }
            stages.add(new Stage(time, animation.length(), animation, stage.loopType(), false));
            time += animation.length();
        }
        return new AnimationTimeline(List.copyOf(stages), stages.isEmpty() ? 0 : transitionTicks);
    }

    public List<Stage> stages() {
        return this.stages;
    }

    /** The transition into the first animation, in ticks. */
    public double getTransitionLength() {
        return this.transitionLength;
    }

    /** The second at which the last stage ends. */
    public double lastAnimationEndTime() {
        return this.stages.isEmpty() ? 0 : this.stages.getLast().endTime();
    }

    /** The stage running at the given second; the last one past the end. */
    public Stage getStage(double time) {
        for (Stage stage : this.stages) {
            if (time < stage.endTime()) {
                return stage;
            }
        }
        return this.stages.isEmpty() ? null : this.stages.getLast();
    }

    /** The animation stage at the given second: during a transition, the stage it leads into. */
    public Stage getAnimationStage(double time) {
        Stage stage = getStage(time);
        if (stage != null && stage.isTransition()) {
            int index = this.stages.indexOf(stage);
            return index + 1 < this.stages.size() ? this.stages.get(index + 1) : stage;
        }
        return stage;
    }

    /** The point in the animation at the given second; null for an empty timeline. */
    public AnimationPoint createAnimationPoint(double time, AnimationPoint previous, EasingType easingOverride) {
        Stage stage = getAnimationStage(time);
        if (stage == null) {
            return previous;
        }
        return AnimationPoint.createFor(stage.animation(), easingOverride, stage.loopType(), Math.max(0, time - stage.startTime()));
    }

    /** Whether the last stage has run out and does not loop. */
    public boolean isFinished(double time) {
        if (this.stages.isEmpty()) {
            return true;
        }
        Stage last = this.stages.getLast();
        LoopType loop = last.loopType() != LoopType.DEFAULT ? last.loopType() : last.animation().loopType();
        return loop != LoopType.LOOP && loop != LoopType.HOLD_ON_LAST_FRAME && time >= lastAnimationEndTime();
    }
}
