// Stand-in for the host (net.minecraft.server.level): the members the mods call; not the real library.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

/** The square of chunks around a centre that a player is sent. */
public record ChunkTrackingView(ChunkPos center, int viewDistance) {
    /** The view of a player not yet sent any chunk. */
    public static final ChunkTrackingView EMPTY = new ChunkTrackingView(new ChunkPos(0, 0), -1);

    public static ChunkTrackingView of(ChunkPos center, int viewDistance) {
        return new ChunkTrackingView(center, viewDistance);
    }

    public boolean contains(int chunkX, int chunkZ) {
        // A square here; the game's view cuts off the corners.
        return Math.abs(chunkX - center.x()) <= viewDistance && Math.abs(chunkZ - center.z()) <= viewDistance;
    }

}
