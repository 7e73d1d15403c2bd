// Stand-in for the host (net.minecraft.server.players): the members the mods call; not the real library.
package net.minecraft.server.players;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;

/** The players on the server: who is logged in, their stats and the white list. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Map<UUID, ServerStatsCounter> stats = new HashMap<>();
    private final UserWhiteList whiteList;
    private boolean usingWhitelist;
    private int viewDistance = 10;
    private int simulationDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
        this.whiteList = new UserWhiteList(server.getServerDirectory().resolve("whitelist.json"));
    }

    /** A player logs in: its connection's listener (its client told so), into the list, into its level, and the loader's login event. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        // Does far less than Minecraft's version: no saved player data is loaded, only the login
        // packet is sent, and the other players get no join message.
        new ServerGamePacketListenerImpl(server, connection, player, cookie);
        player.connection.send(new ClientboundLoginPacket(player.getId(), player.level().dimension(), player.level().dimensionType(),
                player.level().getGameTime(), player.gameMode.getGameModeForPlayer()));
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        player.level().addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** A player logs out: the loader's logout event, then out of its level and the list. */
    public void remove(ServerPlayer player) {
        // Unlike Minecraft, the player's data is not saved on logout here.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.disconnect();
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        // The stats entry stays in its map here; Minecraft drops it on logout.
        playersByUUID.remove(player.getUUID(), player);
    }

    /**
     * A new player object for one that died (or comes back from the End): it takes over what is kept, is placed at
     * the respawn place or the level's spawn, and the loader's clone and respawn events follow.
     */
    public ServerPlayer respawn(ServerPlayer old, boolean keepInventory, Entity.RemovalReason reason) {
        players.remove(old);
        old.remove(reason);
        ServerPlayer.RespawnConfig config = old.getRespawnConfig();
        ServerLevel spawnLevel = config != null && server.getLevel(config.respawnData().dimension()) != null
                ? server.getLevel(config.respawnData().dimension()) : server.overworld();
        // The saved respawn position is used as it stands. Minecraft first checks that the bed or
        // anchor is still there, and otherwise falls back to the level's spawn.
        var pos = config != null ? config.respawnData().pos() : spawnLevel.getRespawnData().pos();
        // Listeners may send the player elsewhere.
        TeleportTransition transition = NeoForge.EVENT_BUS.post(new PlayerRespawnPositionEvent(old, new TeleportTransition(spawnLevel,
                new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5), Vec3.ZERO, 0.0F, 0.0F, TeleportTransition.DO_NOTHING),
                reason == Entity.RemovalReason.CHANGED_DIMENSION)).getTeleportTransition();
        ServerLevel level = transition.newLevel();
        ServerPlayer player = new ServerPlayer(server, level, old.getGameProfile(), old.clientInformation());
        player.connection = old.connection;
        player.connection.player = player;
        player.restoreFrom(old, keepInventory);
        player.setId(old.getId());
        player.snapTo(transition.position().x, transition.position().y, transition.position().z, transition.yRot(), transition.xRot());
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, reason == Entity.RemovalReason.KILLED));
        player.connection.send(new ClientboundRespawnPacket(level.dimension(), level.dimensionType(), level.getGameTime(),
                player.gameMode.getGameModeForPlayer()));
        level.addRespawnedPlayer(player);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, reason == Entity.RemovalReason.CHANGED_DIMENSION));
        return player;
    }

    public List<ServerPlayer> getPlayers() { return players; }
    public Map<UUID, ServerPlayer> getPlayersByUUID() { return playersByUUID; }
    public ServerPlayer getPlayer(UUID id) { return playersByUUID.get(id); }
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getGameProfile().name().equalsIgnoreCase(name)) return player;
        return null;
    }
    public int getPlayerCount() { return players.size(); }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        for (ServerPlayer player : players) player.sendSystemMessage(message, overlay);
    }
    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer player : players) if (player.connection != null) player.connection.send(packet);
    }

    public ServerStatsCounter getPlayerStats(ServerPlayer player) {
        // Here this is a fresh empty counter per UUID, never read from or written to disk as
        // Minecraft's counters are.
        return stats.computeIfAbsent(player.getUUID(), id -> new ServerStatsCounter());
    }

    public UserWhiteList getWhiteList() { return whiteList; }
    /** Whether the white list is enforced: off until the server's settings or /whitelist turn it on. */
    public boolean isUsingWhitelist() { return usingWhitelist; }
    public void setUsingWhiteList(boolean usingWhitelist) { this.usingWhitelist = usingWhitelist; }
    public boolean isWhiteListed(NameAndId user) { return whiteList.isWhiteListed(user) || isOp(user); }

    /** Why the player may not be on: an enforced white list that does not name him; null when he may. */
    public Component whiteListRefusal(NameAndId user) {
        return usingWhitelist && !isWhiteListed(user) ? Component.translatable("multiplayer.disconnect.not_whitelisted") : null;
    }
    /** The stand-in has no operator list: the singleplayer owner is the one operator. */
    public boolean isOp(NameAndId user) { return server.isSingleplayerOwner(new GameProfile(user.id(), user.name())); }

    public int getViewDistance() { return viewDistance; }
    /**
     * Only stores the number here; Minecraft also tells the clients and the levels' chunk maps.
     */
    public void setViewDistance(int distance) { this.viewDistance = distance; }
    public int getSimulationDistance() { return simulationDistance; }
}
