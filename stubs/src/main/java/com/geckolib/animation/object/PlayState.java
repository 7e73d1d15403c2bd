// Stand-in for the host (com.geckolib.animation.object): the members the mods call; not the real library.
package com.geckolib.animation.object;

/** What a controller's state handler asks for: keep animating or stop. */
public enum PlayState {
    CONTINUE,
    STOP
}
