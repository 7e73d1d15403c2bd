// Stand-in for the host (com.mojang.math): the members the mods call; not the real library.
package com.mojang.math;

public class Axis {
}
