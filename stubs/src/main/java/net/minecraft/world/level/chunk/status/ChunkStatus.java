// Stand-in for the host (net.minecraft.world.level.chunk.status): the members the mods call; not the real library.
package net.minecraft.world.level.chunk.status;

public class ChunkStatus {
}
