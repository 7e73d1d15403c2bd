// Stand-in for the host (net.minecraft.server.level): the members the mods call; not the real library.
package net.minecraft.server.level;

import java.util.List;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Which chunks the players of a level are sent. */
public class ChunkMap {
    private static final int VIEW_DISTANCE = 10;
    private final ServerLevel level;

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** A player of the level is sent the chunks within the view distance of the chunk they stand in. */
    public boolean isChunkTracked(ServerPlayer player, int chunkX, int chunkZ) {
        return player.level() == level && Math.abs((player.getBlockX() >> 4) - chunkX) <= VIEW_DISTANCE
                && Math.abs((player.getBlockZ() >> 4) - chunkZ) <= VIEW_DISTANCE;
    }

    /** The stand-in's clients read the server's chunks, so there is nothing to resend. */
    public void resendBiomesForChunks(List<ChunkAccess> chunks) {
    }
}
