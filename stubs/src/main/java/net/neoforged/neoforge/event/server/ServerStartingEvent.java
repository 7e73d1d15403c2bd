// Stand-in for the host (net.neoforged.neoforge.event.server): the members the mods call; not the real library.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted as the server starts, after its commands are registered. */
public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
