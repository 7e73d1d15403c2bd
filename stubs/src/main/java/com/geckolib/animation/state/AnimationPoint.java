// Stand-in for the host (com.geckolib.animation.state): the members the mods call; not the real library.
package com.geckolib.animation.state;

import com.geckolib.animation.object.EasingType;
import com.geckolib.animation.object.LoopType;
import com.geckolib.cache.animation.Animation;

/** A point in one animation: the time into it (seconds), how it loops there and the easing that overrides its own. */
public record AnimationPoint(Animation animation, double animTime, LoopType loopType, EasingType easingOverride) {
    public static AnimationPoint createFor(Animation animation, EasingType easingOverride, LoopType loopType, double animTime) {
        return new AnimationPoint(animation, animTime, loopType == null ? LoopType.DEFAULT : loopType, easingOverride);
    }

    /** The loop type in force: the point's own, or the animation's where the point's is DEFAULT. */
    public LoopType effectiveLoopType() {
        return this.loopType != LoopType.DEFAULT ? this.loopType : this.animation.loopType();
    }

    /** The time into the animation's curves: wrapped when looping, held at the end otherwise. */
    public double sampleTime() {
        double length = this.animation.length();
        if (length <= 0) {
            return 0;
        }
        return effectiveLoopType() == LoopType.LOOP ? this.animTime % length : Math.clamp(this.animTime, 0, length);
    }
}
