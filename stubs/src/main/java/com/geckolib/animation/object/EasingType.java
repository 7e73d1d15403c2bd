// Stand-in for the host (com.geckolib.animation.object): the members the mods call; not the real library.
package com.geckolib.animation.object;

/** How a keyframe moves from its start value to its end value. */
public enum EasingType {
    LINEAR,
    STEP,
    CATMULLROM,
    EASE_IN_OUT_SINE;

    /** The eased fraction of a keyframe at the linear fraction {@code t}. */
    public double apply(double t) {
        return switch (this) {
            case STEP -> t < 1 ? 0 : 1;
            case EASE_IN_OUT_SINE -> -(Math.cos(Math.PI * t) - 1) / 2;
            default -> t;
        };
    }

    public static EasingType fromJson(String name) {
        return switch (name == null ? "" : name) {
            case "catmullrom" -> CATMULLROM;
            case "step" -> STEP;
            case "easeInOutSine" -> EASE_IN_OUT_SINE;
            // Unknown names become LINEAR here, while GeckoLib also reads many more, such as
            // easeInQuad.
            default -> LINEAR;
        };
    }
}
