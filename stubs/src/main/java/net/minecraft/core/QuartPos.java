// Stand-in for the host (net.minecraft.core): the members the mods call; not the real library.
package net.minecraft.core;

public class QuartPos {
}
