// Stand-in for the host (net.minecraft.world.level.chunk): the members the mods call; not the real library.
package net.minecraft.world.level.chunk;

/** The blocks of a chunk that carvers have cut. */
public class CarvingMask {
}
