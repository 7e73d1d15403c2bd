// Stand-in for the host (net.minecraft.client.multiplayer): the members the mods call; not the real library.
package net.minecraft.client.multiplayer;

import java.net.ConnectException;
import java.net.UnknownHostException;
import net.minecraft.server.network.EventLoopGroupHolder;

/** Asks servers for their status. The stand-in client speaks no game protocol, so no server answers. */
public class ServerStatusPinger {
    public void pingServer(ServerData data, Runnable onPersistentDataChange, Runnable onPingSucceeded, EventLoopGroupHolder eventLoops)
            throws UnknownHostException, ConnectException {
        data.setState(ServerData.State.PINGING);
        // Pinging always fails here: the state is set to PINGING and a ConnectException is thrown,
        // whereas Minecraft opens a connection and asks the server for its status.
        throw new ConnectException("the stand-in client cannot reach " + data.ip);
    }

    public void tick() { }

    public void removeAll() { }
}
