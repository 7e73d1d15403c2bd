// Stand-in for the host (net.minecraft.network.protocol.game): the members the mods call; not the real library.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** Adds players to the client's player list. */
public class ClientboundPlayerInfoUpdatePacket implements Packet<ClientGamePacketListener> {
    private final List<ServerPlayer> players;

    private ClientboundPlayerInfoUpdatePacket(Collection<? extends ServerPlayer> players) {
        // Keeps the player objects, not the game's per-player entries and actions; handling does
        // nothing here.
        this.players = List.copyOf(players);
    }

    public static ClientboundPlayerInfoUpdatePacket createPlayerInitializing(Collection<? extends ServerPlayer> players) {
        return new ClientboundPlayerInfoUpdatePacket(players);
    }

    public List<ServerPlayer> players() {
        return players;
    }
}
