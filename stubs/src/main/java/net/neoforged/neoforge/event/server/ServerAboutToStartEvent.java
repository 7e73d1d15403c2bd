// Stand-in for the host (net.neoforged.neoforge.event.server): the members the mods call; not the real library.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted once the server and its levels exist, before anything runs. */
public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
    }
}
