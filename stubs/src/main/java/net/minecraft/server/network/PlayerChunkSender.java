// Stand-in for the host (net.minecraft.server.network): the members the mods call; not the real library.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

/** Streams chunks to a player's client in batches; the stand-in host's levels stream none. */
public class PlayerChunkSender {
    /**
     * Ignored here; the game paces its batches by it.
     */
    public void onChunkBatchReceivedByClient(float desiredChunksPerTick) {
    }

    public void sendNextChunks(ServerPlayer player) {
    }
}
