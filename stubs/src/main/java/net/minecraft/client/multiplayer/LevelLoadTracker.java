// Stand-in for the host (net.minecraft.client.multiplayer): the members the mods call; not the real library.
package net.minecraft.client.multiplayer;

/** How far the server and client got with loading a level. */
public class LevelLoadTracker {
    private float serverProgress;
    private boolean levelReady;

    public float serverProgress() { return serverProgress; }

    public boolean hasProgress() { return serverProgress > 0.0F; }

    public boolean isLevelReady() { return levelReady; }

    /** The chunk status view while the level loads; none without a server here. */
    public net.minecraft.server.level.progress.ChunkLoadStatusView statusView() { return null; }
}
