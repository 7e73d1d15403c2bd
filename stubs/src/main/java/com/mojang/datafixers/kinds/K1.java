// Stand-in for the host (com.mojang.datafixers): the members the mods call; not the real library.
package com.mojang.datafixers.kinds;

/** Marks a type that stands for a one-parameter type constructor. */
public interface K1 {
}
