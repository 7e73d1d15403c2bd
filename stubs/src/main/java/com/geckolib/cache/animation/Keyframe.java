// Stand-in for the host (com.geckolib.cache.animation): the members the mods call; not the real library.
package com.geckolib.cache.animation;

import com.geckolib.animation.object.EasingType;
import com.geckolib.loading.math.MathValue;

import java.util.List;

/** One span of a bone curve: from startValue at startTime to endValue length seconds later. */
public record Keyframe(double startTime, double length, MathValue startValue, MathValue endValue, EasingType easingType,
        List<MathValue> easingArgs) {
    public Keyframe(double startTime, double length, MathValue startValue, MathValue endValue) {
        this(startTime, length, startValue, endValue, EasingType.LINEAR, List.of());
    }

    /** The value at {@code fraction} (0 to 1) of the span. */
    public double valueAt(double fraction) {
        double start = this.startValue.get();
        double end = this.endValue.get();
        if (this.easingType == EasingType.CATMULLROM) {
            double before = this.easingArgs.isEmpty() ? start : this.easingArgs.get(0).get();
            double after = this.easingArgs.size() < 2 ? end : this.easingArgs.get(1).get();
            double t = fraction;
            return 0.5 * (2 * start + (end - before) * t + (2 * before - 5 * start + 4 * end - after) * t * t
                    + (3 * start - before - 3 * end + after) * t * t * t);
        }
        return start + (end - start) * this.easingType.apply(fraction);
    }
}
