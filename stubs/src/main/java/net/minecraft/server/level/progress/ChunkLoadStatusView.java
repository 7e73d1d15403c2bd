// Stand-in for the host (net.minecraft.server.level.progress): the members the mods call; not the real library.
package net.minecraft.server.level.progress;

import net.minecraft.world.level.chunk.status.ChunkStatus;

/** The load status of the chunks within a radius of the spawn, for a loading screen. */
public interface ChunkLoadStatusView {
    int radius();

    /** The status of the chunk at (x, z) of the square, each from 0 to twice the radius (the centre at the radius), or null if it has none yet. */
    ChunkStatus get(int x, int z);
}
