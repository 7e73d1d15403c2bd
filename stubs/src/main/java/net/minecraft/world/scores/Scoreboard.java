// Stand-in for the host (net.minecraft.world.scores): the members the mods call; not the real library.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The teams by name, which team each player name is in, and the objective shown in each place. */
public class Scoreboard {
    private final Map<String, PlayerTeam> teamsByName = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();
    private final Map<DisplaySlot, Objective> displayObjectives = new EnumMap<>(DisplaySlot.class);

    public PlayerTeam getPlayerTeam(String name) { return teamsByName.get(name); }
    public Collection<PlayerTeam> getPlayerTeams() { return List.copyOf(teamsByName.values()); }

    /**
     * Only the maps change; the game's Scoreboard also calls its team-added hook, and this stub
     * fires no change hooks at all.
     */
    public PlayerTeam addPlayerTeam(String name) {
        if (teamsByName.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(this, name);
        teamsByName.put(name, team);
        return team;
    }

    public void removePlayerTeam(PlayerTeam team) {
        teamsByName.remove(team.getName());
        for (String player : List.copyOf(team.getPlayers())) teamsByPlayer.remove(player);
        team.getPlayers().clear();
    }

    /** Puts the player name into the team, out of any other; false if it was in it already. */
    public boolean addPlayerToTeam(String player, PlayerTeam team) {
        PlayerTeam old = getPlayersTeam(player);
        if (old == team) return false;
        if (old != null) removePlayerFromTeam(player, old);
        teamsByPlayer.put(player, team);
        team.getPlayers().add(player);
        return true;
    }

    public void removePlayerFromTeam(String player, PlayerTeam team) {
        if (getPlayersTeam(player) != team) throw new IllegalStateException("Player is either on another team or not on any team.");
        teamsByPlayer.remove(player);
        team.getPlayers().remove(player);
    }

    public PlayerTeam getPlayersTeam(String player) { return teamsByPlayer.get(player); }

    /**
     * Nothing in this stub ever puts into displayObjectives, so this always returns null, unlike
     * the game, where setDisplayObjective fills the slot.
     */
    public Objective getDisplayObjective(DisplaySlot slot) { return displayObjectives.get(slot); }
}
