// Stand-in for the host (com.geckolib.cache.animation): the members the mods call; not the real library.
package com.geckolib.cache.animation;

import com.geckolib.animation.object.LoopType;

import java.util.Map;
import java.util.Set;

/**
 * One baked animation: its length in seconds, how it loops, its bone curves, the Molang variables they read and
 * its keyframe markers (time in seconds to the marker's text).
 */
public record Animation(String name, double length, LoopType loopType, BoneAnimation[] boneAnimations,
        Set<String> usedVariables, Map<Double, String> keyframeMarkers) {
}
