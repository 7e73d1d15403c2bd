// Stand-in for the host (com.geckolib.animation.object): the members the mods call; not the real library.
package com.geckolib.animation.object;

public class EasingType {
}
