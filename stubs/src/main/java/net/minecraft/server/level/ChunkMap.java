// Stand-in for the host (net.minecraft.server.level): the members the mods call; not the real library.
package net.minecraft.server.level;

import io.netty.buffer.Unpooled;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;

/**
 * Which chunks the players of a level are sent, and which players see each entity of it. A player whose client runs in
 * this process (the integrated server's) is sent the blocks of the chunks that come into his view and their changes;
 * every player's connection is sent the entities he begins and stops to see, their moves and their data.
 */
public class ChunkMap {
    /**
     * Fixed here, where the game's map follows the server's view-distance setting and each
     * client's requested distance.
     */
    private static final int VIEW_DISTANCE = 10;
    private final ServerLevel level;
    /** The tracker of each entity in the level, by entity id. */
    final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();
    /** The chunk each player of the level was last sent the chunks around. */
    private final Map<ServerPlayer, ChunkPos> viewCentres = new HashMap<>();
    /** The blocks changed since the last tick. */
    private final Set<BlockPos> changedBlocks = new LinkedHashSet<>();

    ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** A player of the level is sent the chunks within the view distance of the chunk they stand in. */
    public boolean isChunkTracked(ServerPlayer player, int chunkX, int chunkZ) {
        // A square around the player's current chunk, where the game's map asks the player's
        // tracking view and skips chunks still waiting to be sent.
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

    /** An entity left the level: its tracker goes (those who saw it are told), and a player leaving sees no entity of it any more. */
    void removeEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            viewCentres.remove(player);
            for (TrackedEntity other : entityMap.values())
                other.seenBy.remove(player);
        }
        TrackedEntity tracked = entityMap.get(entity.getId());
        if (tracked != null && tracked.entity == entity) {
            entityMap.remove(entity.getId());
            tracked.seenBy.forEach(tracked::removePairing);
        }
    }

    /** A block of the level changed: its players are sent it at the end of the tick. */
    void blockChanged(BlockPos pos) {
        changedBlocks.add(pos.immutable());
    }

    /**
     * Each tick every player is sent the chunks that came into his view, and every tracker is checked again against
     * the level's players, as they and the entities move.
     */
    void tick() {
        for (ServerPlayer player : List.copyOf(level.players()))
            updateChunkTracking(player);
        sendBlockChanges();
        for (TrackedEntity tracked : List.copyOf(entityMap.values())) {
            tracked.updatePlayers(level.players());
            tracked.sendChanges();
        }
    }

    /** Whether the player's client runs in this process, and so is sent the blocks. */
    private static boolean hasClient(ServerPlayer player) {
        return player.connection != null && player.connection.getConnection().isMemoryConnection();
    }

    /** Each changed block (and its block entity's data) goes to the players with a client who see its chunk. */
    private void sendBlockChanges() {
        for (BlockPos pos : changedBlocks) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            Packet<?> data = blockEntity == null ? null : blockEntity.getUpdatePacket();
            ClientboundBlockUpdatePacket update = new ClientboundBlockUpdatePacket(pos, level.getBlockState(pos));
            for (ServerPlayer player : level.players()) {
                if (hasClient(player) && isChunkTracked(player, pos.getX() >> 4, pos.getZ() >> 4)) {
                    player.connection.send(update);
                    if (data != null)
                        player.connection.send(data);
                }
            }
        }
        changedBlocks.clear();
    }

    /** A chunk's blocks, copied section by section, and its block entities' update data. */
    private ClientboundLevelChunkWithLightPacket chunkPacket(int chunkX, int chunkZ) {
        LevelChunk chunk = level.getChunk(chunkX, chunkZ);
        LevelChunkSection[] sections = chunk.getSections();
        BlockState[][] states = new BlockState[sections.length][];
        for (int index = 0; index < sections.length; index++) {
            if (sections[index].hasOnlyAir())
                continue;
            states[index] = new BlockState[4096];
            for (int i = 0; i < 4096; i++)
                states[index][i] = sections[index].getBlockState(i & 15, i >> 8, i >> 4 & 15);
        }
        Map<BlockPos, CompoundTag> blockEntities = new HashMap<>();
        chunk.getBlockEntities().forEach((pos, blockEntity) -> blockEntities.put(pos, blockEntity.getUpdateTag(level.registryAccess())));
        return new ClientboundLevelChunkWithLightPacket(chunkX, chunkZ, states, blockEntities);
    }

    /** The loader's watch event is posted for each chunk within the view distance that the player had not been sent. */
    private void updateChunkTracking(ServerPlayer player) {
        ChunkPos centre = player.chunkPosition();
        ChunkPos last = viewCentres.put(player, centre);
        if (centre.equals(last))
            return;
        // No ChunkWatchEvent.UnWatch is posted and no chunk is dropped when it leaves the view,
        // unlike the game's map.
        for (int x = centre.x() - VIEW_DISTANCE; x <= centre.x() + VIEW_DISTANCE; x++)
            for (int z = centre.z() - VIEW_DISTANCE; z <= centre.z() + VIEW_DISTANCE; z++)
                if (last == null || Math.abs(x - last.x()) > VIEW_DISTANCE || Math.abs(z - last.z()) > VIEW_DISTANCE) {
                    // Only an in-process client gets chunk data here; the game's map sends chunks
                    // to every connection.
                    if (hasClient(player))
                        player.connection.send(chunkPacket(x, z));
                    NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Watch(player, new ChunkPos(x, z), level));
                }
    }

    /** Synced values as a client reads them: each written and read back through its serializer's codec (as it is, if that fails). */
    private List<SynchedEntityData.DataValue<?>> copy(List<SynchedEntityData.DataValue<?>> values) {
        List<SynchedEntityData.DataValue<?>> copies = new ArrayList<>();
        for (SynchedEntityData.DataValue<?> value : values)
            copies.add(copy(value));
        return copies;
    }

    private <T> SynchedEntityData.DataValue<T> copy(SynchedEntityData.DataValue<T> value) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = value.serializer().codec();
        try {
            codec.encode(buffer, value.value());
            return new SynchedEntityData.DataValue<>(value.id(), value.serializer(), codec.decode(buffer));
        } catch (RuntimeException e) {
            return value;
        }
    }

    /**
     * The vehicle's riders changed: who rides it now goes to the players who see it, and to the vehicle and the rider
     * that got on or off when they are players (a rider is told even where the vehicle has left his sight).
     */
    public void sendPassengers(Entity vehicle, Entity rider) {
        Set<ServerPlayer> receivers = new LinkedHashSet<>(getPlayersTracking(vehicle));
        for (Entity told : List.of(vehicle, rider))
            if (told instanceof ServerPlayer player)
                receivers.add(player);
        ClientboundSetPassengersPacket packet = new ClientboundSetPassengersPacket(vehicle);
        for (ServerPlayer player : receivers)
            if (player.connection != null)
                player.connection.send(packet);
    }

    /** The players that see the entity now (the viewers of its tracker); none when it has no tracker. */
    public List<ServerPlayer> getPlayersTracking(Entity entity) {
        TrackedEntity tracked = entityMap.get(entity.getId());
        return tracked == null || tracked.entity != entity ? List.of() : List.copyOf(tracked.seenBy);
    }

    /** One entity's tracker: the players it is shown to, and what they were last sent of it. */
    public class TrackedEntity {
        final Entity entity;
        final Set<ServerPlayer> seenBy = new HashSet<>();
        private PositionMoveRotation sent;

        TrackedEntity(Entity entity) {
            this.entity = entity;
        }

        /**
         * A player sees the entity while within its tracking range and the entity lets itself be shown to him; when
         * he begins to see it, the loader's start-tracking event is posted.
         */
        void updatePlayer(ServerPlayer player) {
            // Distance is tested per axis, a square, where the game's tracker compares the squared
            // horizontal distance with the range, a circle.
            double range = Math.min(getEffectiveRange(), VIEW_DISTANCE * 16);
            boolean sees = player != entity && player.level() == entity.level()
                    && Math.abs(player.getX() - entity.getX()) <= range && Math.abs(player.getZ() - entity.getZ()) <= range
                    && entity.broadcastToPlayer(player);
            if (sees) {
                if (seenBy.add(player)) {
                    addPairing(player);
                    NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
                }
            } else if (seenBy.remove(player))
                removePairing(player);
        }

        /** The player begins to see the entity: he is sent it, its data, who rides it and what it rides. */
        void addPairing(ServerPlayer player) {
            if (player.connection == null)
                return;
            // Attributes, equipment and leash are not sent, unlike the game's pairing, which also
            // bundles these packets together.
            player.connection.send(new ClientboundAddEntityPacket(entity, 0, entity.blockPosition()));
            List<SynchedEntityData.DataValue<?>> data = entity.getEntityData().getNonDefaultValues();
            if (data != null)
                player.connection.send(new ClientboundSetEntityDataPacket(entity.getId(), copy(data)));
            if (entity.isVehicle())
                player.connection.send(new ClientboundSetPassengersPacket(entity));
            if (entity.isPassenger())
                player.connection.send(new ClientboundSetPassengersPacket(entity.getVehicle()));
        }

        void removePairing(ServerPlayer player) {
            if (player.connection != null)
                player.connection.send(new ClientboundRemoveEntitiesPacket(entity.getId()));
        }

        /** Its move and its changed data since the last tick go to those who see it, and to the player it is. */
        void sendChanges() {
            PositionMoveRotation now = new PositionMoveRotation(entity.position(), entity.getDeltaMovement(), entity.getYRot(), entity.getXRot());
            // Any change sends a full position sync at once, where the game's tracker mostly sends
            // relative moves and a full sync only now and then.
            boolean moved = !now.equals(sent);
            sent = now;
            List<SynchedEntityData.DataValue<?>> dirty = entity.getEntityData().packDirty();
            List<ServerPlayer> receivers = new ArrayList<>(seenBy);
            if (entity instanceof ServerPlayer self)
                receivers.add(self);
            for (ServerPlayer player : receivers) {
                if (player.connection == null)
                    continue;
                if (moved)
                    player.connection.send(ClientboundEntityPositionSyncPacket.of(entity));
                if (dirty != null)
                    player.connection.send(new ClientboundSetEntityDataPacket(entity.getId(), copy(dirty)));
            }
        }

        void updatePlayers(List<ServerPlayer> players) {
            for (ServerPlayer player : players)
                updatePlayer(player);
        }

        /** The tracking range of the entity's type, in blocks. */
        int getEffectiveRange() {
            // Only the entity's own type counts, where the game's tracker also takes the largest
            // range among its passengers and scales it by the server's entity-distance setting.
            return entity.getType().clientTrackingRange() * 16;
        }
    }
}
