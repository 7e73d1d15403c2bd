// Stand-in for the host (net.minecraft.network.protocol.game): the members the mods call; not the real library.
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.scores.PlayerTeam;

/** Adds, changes or removes a team, or players of a team, on the client. */
public class ClientboundSetPlayerTeamPacket implements Packet<ClientGamePacketListener> {
    private final String name;
    private final Collection<String> players;

    /**
     * The action and team settings are dropped, which the game keeps; handling does nothing here.
     */
    private ClientboundSetPlayerTeamPacket(String name, Collection<String> players, Action playerAction) {
        this.name = name;
        this.players = List.copyOf(players);
    }

    public static ClientboundSetPlayerTeamPacket createAddOrModifyPacket(PlayerTeam team, boolean createNew) {
        return new ClientboundSetPlayerTeamPacket(team.getName(), createNew ? team.getPlayers() : List.of(), null);
    }

    public static ClientboundSetPlayerTeamPacket createPlayerPacket(PlayerTeam team, String player, Action action) {
        return new ClientboundSetPlayerTeamPacket(team.getName(), List.of(player), action);
    }

    public String getName() {
        return name;
    }

    public Collection<String> getPlayers() {
        return players;
    }

    /** Whether players join or leave the team. */
    public enum Action {
        ADD, REMOVE
    }
}
