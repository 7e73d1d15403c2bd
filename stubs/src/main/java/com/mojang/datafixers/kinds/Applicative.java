// Stand-in for the host (com.mojang.datafixers): the members the mods call; not the real library.
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

/** Combines several values of F into one through a function of all their contents. */
public interface Applicative<F extends K1, Mu extends K1> {
    <R> App<F, R> combine(List<? extends App<F, ?>> parts, Function<Object[], R> function);
}
