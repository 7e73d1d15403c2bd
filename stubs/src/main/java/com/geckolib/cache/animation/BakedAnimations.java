// Stand-in for the host (com.geckolib.cache.animation): the members the mods call; not the real library.
package com.geckolib.cache.animation;

import java.util.Map;

/** The animations of one animation file, by name. */
public record BakedAnimations(Map<String, Animation> animations) {
    public Animation getAnimation(String name) {
        return this.animations.get(name);
    }
}
