// Stand-in for the host (com.geckolib.loading.math): the members the mods call; not the real library.
package com.geckolib.loading.math;

/** A value of an animation file: a number or a Molang expression, read when sampled. */
public interface MathValue {
    double get();
}
