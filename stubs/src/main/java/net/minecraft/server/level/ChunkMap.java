// Stand-in for the host (net.minecraft.server.level): the members the mods call; not the real library.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Which chunks the players of a level are sent, and which players see each entity of it. */
public class ChunkMap {
    private static final int VIEW_DISTANCE = 10;
    private final ServerLevel level;
    /** The tracker of each entity in the level, by entity id. */
    final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();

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
            for (TrackedEntity other : entityMap.values())
                other.updatePlayer(player);
    }

    void removeEntity(Entity entity) {
        entityMap.remove(entity.getId());
    }

    /** One entity's tracker: the players it is shown to. */
    public class TrackedEntity {
        final Entity entity;
        final Set<ServerPlayer> seenBy = new HashSet<>();

        TrackedEntity(Entity entity) {
            this.entity = entity;
        }

        /** A player sees the entity while within its tracking range and the entity lets itself be shown to him. */
        void updatePlayer(ServerPlayer player) {
            double range = Math.min(getEffectiveRange(), VIEW_DISTANCE * 16);
            boolean sees = player != entity && player.level() == entity.level()
                    && Math.abs(player.getX() - entity.getX()) <= range && Math.abs(player.getZ() - entity.getZ()) <= range
                    && entity.broadcastToPlayer(player);
            if (sees)
                seenBy.add(player);
            else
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
