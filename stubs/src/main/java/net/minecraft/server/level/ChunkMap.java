// Stand-in for the host (net.minecraft.server.level): the members the mods call; not the real library.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;

/** Which chunks the players of a level are sent, and which players see each entity of it. */
public class ChunkMap {
    private static final int VIEW_DISTANCE = 10;
    private final ServerLevel level;
    /** The tracker of each entity in the level, by entity id. */
    final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();
    /** The chunk each player of the level was last sent the chunks around. */
    private final Map<ServerPlayer, ChunkPos> viewCentres = new HashMap<>();

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** A player of the level is sent the chunks within the view distance of the chunk they stand in. */
    public boolean isChunkTracked(ServerPlayer player, int chunkX, int chunkZ) {
        return player.level() == level && Math.abs((player.getBlockX() >> 4) - chunkX) <= VIEW_DISTANCE
                && Math.abs((player.getBlockZ() >> 4) - chunkZ) <= VIEW_DISTANCE;
    }

    /** The stand-in's clients read the server's chunks, so there is nothing to resend. */
    public void resendBiomesForChunks(List<ChunkAccess> chunks) {
    }

    /** An entity joined the level: it gets a tracker, checked against the level's players (a player is checked against every tracker). */
    void addEntity(Entity entity) {
        TrackedEntity tracked = new TrackedEntity(entity);
        entityMap.put(entity.getId(), tracked);
        tracked.updatePlayers(level.players());
        if (entity instanceof ServerPlayer player)
            for (TrackedEntity other : List.copyOf(entityMap.values()))
                other.updatePlayer(player);
    }

    /** An entity left the level: its tracker goes, and a player leaving sees no entity of it any more. */
    void removeEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            viewCentres.remove(player);
            for (TrackedEntity other : entityMap.values())
                other.seenBy.remove(player);
        }
        entityMap.remove(entity.getId());
    }

    /**
     * Each tick every player is sent the chunks that came into his view, and every tracker is checked again against
     * the level's players, as they and the entities move.
     */
    void tick() {
        for (ServerPlayer player : List.copyOf(level.players()))
            updateChunkTracking(player);
        for (TrackedEntity tracked : List.copyOf(entityMap.values()))
            tracked.updatePlayers(level.players());
    }

    /** The loader's watch event is posted for each chunk within the view distance that the player had not been sent. */
    private void updateChunkTracking(ServerPlayer player) {
        ChunkPos centre = player.chunkPosition();
        ChunkPos last = viewCentres.put(player, centre);
        if (centre.equals(last))
            return;
        for (int x = centre.x() - VIEW_DISTANCE; x <= centre.x() + VIEW_DISTANCE; x++)
            for (int z = centre.z() - VIEW_DISTANCE; z <= centre.z() + VIEW_DISTANCE; z++)
                if (last == null || Math.abs(x - last.x()) > VIEW_DISTANCE || Math.abs(z - last.z()) > VIEW_DISTANCE)
                    NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Watch(player, new ChunkPos(x, z), level));
    }

    /** The players that see the entity now (the viewers of its tracker); none when it has no tracker. */
    public List<ServerPlayer> getPlayersTracking(Entity entity) {
        TrackedEntity tracked = entityMap.get(entity.getId());
        return tracked == null || tracked.entity != entity ? List.of() : List.copyOf(tracked.seenBy);
    }

    /** One entity's tracker: the players it is shown to. */
    public class TrackedEntity {
        final Entity entity;
        final Set<ServerPlayer> seenBy = new HashSet<>();

        TrackedEntity(Entity entity) {
            this.entity = entity;
        }

        /**
         * A player sees the entity while within its tracking range and the entity lets itself be shown to him; when
         * he begins to see it, the loader's start-tracking event is posted.
         */
        void updatePlayer(ServerPlayer player) {
            double range = Math.min(getEffectiveRange(), VIEW_DISTANCE * 16);
            boolean sees = player != entity && player.level() == entity.level()
                    && Math.abs(player.getX() - entity.getX()) <= range && Math.abs(player.getZ() - entity.getZ()) <= range
                    && entity.broadcastToPlayer(player);
            if (sees) {
                if (seenBy.add(player))
                    NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
            } else
                seenBy.remove(player);
        }

        void updatePlayers(List<ServerPlayer> players) {
            for (ServerPlayer player : players)
                updatePlayer(player);
        }

        /** The tracking range of the entity's type, in blocks. */
        int getEffectiveRange() {
            return entity.getType().clientTrackingRange() * 16;
        }
    }
}
