// Stand-in for the host (com.geckolib.cache.animation): the members the mods call; not the real library.
package com.geckolib.cache.animation;

/** The curves one animation gives one bone. */
public record BoneAnimation(String boneName, KeyframeStack rotationKeyFrames, KeyframeStack positionKeyFrames,
        KeyframeStack scaleKeyFrames) {
}
