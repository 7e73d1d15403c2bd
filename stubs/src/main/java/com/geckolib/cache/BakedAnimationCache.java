// Stand-in for the host (com.geckolib.cache): the members the mods call; not the real library.
package com.geckolib.cache;

import com.geckolib.cache.animation.Animation;
import com.geckolib.cache.animation.BakedAnimations;

import java.util.Map;

import net.minecraft.resources.Identifier;

/** The baked animation files of one resource load, by file id. */
public record BakedAnimationCache(Map<Identifier, BakedAnimations> cache) {
    /** The named animation of the file, else of the first fallback file that has it; null when none has. */
    public Animation getAnimation(Identifier file, Identifier[] fallbacks, String name) {
        Animation animation = find(file, name);
        for (int i = 0; animation == null && i < fallbacks.length; i++) {
            animation = find(fallbacks[i], name);
        }
        return animation;
    }

    private Animation find(Identifier file, String name) {
        BakedAnimations animations = this.cache.get(file);
        return animations == null ? null : animations.getAnimation(name);
    }
}
