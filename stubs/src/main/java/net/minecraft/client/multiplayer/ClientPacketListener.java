// Stand-in for the host (net.minecraft.client.multiplayer): the members the mods call; not the real library.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

/** The client's side of the game connection: its level, its player list, and packets sent to the server. */
public class ClientPacketListener implements net.minecraft.network.PacketListener {
    private final Connection connection;
    private final List<PlayerInfo> listedPlayers = new ArrayList<>();
    private ClientLevel level;
    private final ClientAdvancements advancements = new ClientAdvancements();
    private final java.util.Map<java.util.UUID, PlayerInfo> seenPlayers = new java.util.HashMap<>();

    public ClientPacketListener(Connection connection, ClientLevel level) {
        this.connection = connection;
        this.level = level;
    }

    public Connection getConnection() { return connection; }
    public ClientLevel getLevel() { return level; }
    public Collection<PlayerInfo> getListedOnlinePlayers() { return listedPlayers; }

    public ClientAdvancements getAdvancements() { return advancements; }

    /** The players seen on this server, by id. */
    public java.util.Map<java.util.UUID, PlayerInfo> getSeenPlayers() { return seenPlayers; }

    /** Shows a server dialog; the stand-in has no dialog screens, so the previous screen stays. */
    public void showDialog(net.minecraft.core.Holder<net.minecraft.server.dialog.Dialog> dialog, net.minecraft.client.gui.screens.Screen previousScreen) { }

    public void send(Packet<?> packet) { connection.send(packet); }
}
