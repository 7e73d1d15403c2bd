// Stand-in for the host (com.mojang.datafixers): the members the mods call; not the real library.
package com.mojang.datafixers.kinds;

/** A value of the type constructor F applied to A. */
public interface App<F extends K1, A> {
}
