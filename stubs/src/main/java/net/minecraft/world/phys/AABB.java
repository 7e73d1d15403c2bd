// Stand-in for the host (net.minecraft.world.phys): the members the mods call; not the real library.
package net.minecraft.world.phys;

public class AABB {
}
