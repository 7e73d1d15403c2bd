// Stand-in for the host (net.minecraft.world.level.dimension): the members the mods call; not the real library.
package net.minecraft.world.level.dimension;

public class DimensionType {
}
