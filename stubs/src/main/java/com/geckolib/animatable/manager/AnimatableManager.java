// Stand-in for the host (com.geckolib.animatable.manager): the members the mods call; not the real library.
package com.geckolib.animatable.manager;

public class AnimatableManager<A> {
    public static class ControllerRegistrar {
    }
}
