// Stand-in for the host (com.mojang.datafixers.util): the members the mods call; not the real library.
package com.mojang.datafixers.util;

public class Function3<A, B, C, D> {
}
