// Stand-in for the host (com.geckolib.cache.animation): the members the mods call; not the real library.
package com.geckolib.cache.animation;

/** The x, y and z curves of one bone property. */
public record KeyframeStack(Keyframe[] xKeyframes, Keyframe[] yKeyframes, Keyframe[] zKeyframes) {
    public static final KeyframeStack EMPTY = new KeyframeStack(new Keyframe[0], new Keyframe[0], new Keyframe[0]);

    public boolean isEmpty() {
        return this.xKeyframes.length == 0 && this.yKeyframes.length == 0 && this.zKeyframes.length == 0;
    }

    /** The x, y and z values at {@code time} seconds; null when the stack has no keyframes. */
    public double[] sample(double time) {
        return isEmpty() ? null : new double[] {sample(this.xKeyframes, time), sample(this.yKeyframes, time), sample(this.zKeyframes, time)};
    }

    private static double sample(Keyframe[] frames, double time) {
        if (frames.length == 0) {
            return 0;
        }
        for (Keyframe frame : frames) {
            if (time < frame.startTime() + frame.length()) {
                return time <= frame.startTime() || frame.length() <= 0 ? frame.startValue().get()
                        : frame.valueAt((time - frame.startTime()) / frame.length());
            }
        }
        return frames[frames.length - 1].endValue().get();
    }
}
