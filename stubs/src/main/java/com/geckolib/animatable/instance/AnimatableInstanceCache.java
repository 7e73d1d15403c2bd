// Stand-in for the host (com.geckolib.animatable.instance): the members the mods call; not the real library.
package com.geckolib.animatable.instance;

public class AnimatableInstanceCache {
}
