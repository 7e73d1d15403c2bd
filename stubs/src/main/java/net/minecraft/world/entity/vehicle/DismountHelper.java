// Stand-in for the host (net.minecraft.world.entity.vehicle): the members the mods call; not the real library.
package net.minecraft.world.entity.vehicle;

public class DismountHelper {
}
