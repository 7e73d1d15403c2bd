// Stand-in for the host (net.minecraft.client.server): the members the mods call; not the real library.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

/**
 * The server the client runs in its own process for single-player worlds: it runs on a thread of its own
 * (ServerLifecycleHooks.startIntegratedServer) with the client's player joined over a connection to the client, and
 * holds its ticks while the single-player game is paused.
 */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldDirectory, long seed) { super(worldDirectory, seed); }

    public void setWorldGameType(net.minecraft.world.level.GameType gameType) { getWorldData().setGameType(gameType); }

    public void setWorldAllowCommands(boolean allowCommands) { getWorldData().setAllowCommands(allowCommands); }

    @Override
    public boolean isDedicatedServer() { return false; }

    /** Whether the client's game is paused (a pause screen is open): the server does not tick then. */
    public boolean isPaused() { return net.minecraft.client.Minecraft.getInstance().isPaused(); }
}
