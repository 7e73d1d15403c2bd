// Stand-in for the host (net.minecraft.world.level.chunk): the members the mods call; not the real library.
package net.minecraft.world.level.chunk;

public class CarvingMask {
}
