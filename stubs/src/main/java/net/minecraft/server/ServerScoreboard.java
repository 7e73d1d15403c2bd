// Stand-in for the host (net.minecraft.server): the members the mods call; not the real library.
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

/** The server's scoreboard: teams and objectives. */
public class ServerScoreboard extends Scoreboard {
    private final MinecraftServer server;

    public ServerScoreboard(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
