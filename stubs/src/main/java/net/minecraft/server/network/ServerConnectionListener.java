// Stand-in for the host (net.minecraft.server.network): the members the mods call; not the real library.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.network.Connection;

/** The server's open connections. */
public class ServerConnectionListener {
    private final List<Connection> connections = Collections.synchronizedList(new ArrayList<>());

    public List<Connection> getConnections() {
        return connections;
    }
}
