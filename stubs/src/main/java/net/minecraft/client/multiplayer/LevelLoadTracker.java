// Stand-in for the host (net.minecraft.client.multiplayer): the members the mods call; not the real library.
package net.minecraft.client.multiplayer;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.progress.ChunkLoadStatusView;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * How far the loading of the level around the joined player got: the stand-in's server makes each chunk as it sends
 * it, so its progress is the share of the chunks near the player that reached the client; the level is ready once the
 * chunk he stands in has.
 */
public class LevelLoadTracker {
    /** The chunks counted lie within this many chunks of the player's. */
    private static final int RADIUS = 2;
    private final Set<Long> received = new HashSet<>();
    private LocalPlayer player;

    /** The player joined, or entered another level: the chunks around him there are waited for. */
    public void startClientLoad(LocalPlayer player) {
        this.player = player;
        received.clear();
    }

    /** A chunk reached the client. */
    public void chunkReceived(int chunkX, int chunkZ) { received.add(ChunkPos.pack(chunkX, chunkZ)); }

    public float serverProgress() {
        if (player == null) return 0.0F;
        ChunkLoadStatusView view = statusView();
        int count = 0;
        for (int x = 0; x <= 2 * RADIUS; x++)
            for (int z = 0; z <= 2 * RADIUS; z++)
                if (view.get(x, z) != null) count++;
        return count / (float) ((2 * RADIUS + 1) * (2 * RADIUS + 1));
    }

    public boolean hasProgress() { return serverProgress() > 0.0F; }

    public boolean isLevelReady() {
        return player != null && statusView().get(RADIUS, RADIUS) != null;
    }

    /** The chunks around the player's, by their place in the square (his is at RADIUS, RADIUS): full once received. */
    public ChunkLoadStatusView statusView() {
        if (player == null) return null;
        ChunkPos centre = player.chunkPosition();
        return new ChunkLoadStatusView() {
            @Override
            public int radius() { return RADIUS; }

            @Override
            public ChunkStatus get(int x, int z) {
                return received.contains(ChunkPos.pack(centre.x() + x - RADIUS, centre.z() + z - RADIUS)) ? ChunkStatus.FULL : null;
            }
        };
    }
}
