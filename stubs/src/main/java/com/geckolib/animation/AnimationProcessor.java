// Stand-in for the host (com.geckolib.animation): the members the mods call; not the real library.
package com.geckolib.animation;

public class AnimationProcessor {
}
