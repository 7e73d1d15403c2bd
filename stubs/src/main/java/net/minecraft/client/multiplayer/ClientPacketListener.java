// Stand-in for the host (net.minecraft.client.multiplayer): the members the mods call; not the real library.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

/** The client's side of the game connection: its level, its player list, and packets sent to the server. */
public class ClientPacketListener {
    private final Connection connection;
    private final List<PlayerInfo> listedPlayers = new ArrayList<>();
    private ClientLevel level;

    public ClientPacketListener(Connection connection, ClientLevel level) {
        this.connection = connection;
        this.level = level;
    }

    public Connection getConnection() { return connection; }
    public ClientLevel getLevel() { return level; }
    public Collection<PlayerInfo> getListedOnlinePlayers() { return listedPlayers; }

    public void send(Packet<?> packet) { connection.send(packet); }
}
