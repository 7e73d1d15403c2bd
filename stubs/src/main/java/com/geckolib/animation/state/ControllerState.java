// Stand-in for the host (com.geckolib.animation.state): the members the mods call; not the real library.
package com.geckolib.animation.state;

import com.geckolib.animation.object.EasingType;
import com.geckolib.renderer.base.GeoRenderState;

import it.unimi.dsi.fastutil.objects.Reference2DoubleMap;

/**
 * What one controller hands the renderer for a frame: the point it is at, the point it transitions from (with the
 * seconds into the transition, negative when none, and its length in ticks), whether it adds to the pose, the easing
 * override, the render state and the Molang variable values.
 */
public record ControllerState(AnimationPoint animationPoint, AnimationPoint prevAnimationPoint, double transitionTime,
        int transitionTicks, boolean additive, EasingType easingOverride, GeoRenderState renderState,
        Reference2DoubleMap<String> queryValues) {
}
