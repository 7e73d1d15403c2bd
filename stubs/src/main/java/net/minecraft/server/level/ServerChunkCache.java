// Stand-in for the host (net.minecraft.server.level): the members the mods call; not the real library.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * The chunks of a server level. Every chunk can be had at once (an empty one is made when first asked for), so
 * tickets only record who holds a chunk.
 */
public class ServerChunkCache implements ChunkSource {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private final Map<TicketType, Set<Long>> tickets = new HashMap<>();

    ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
        this.randomState = RandomState.create(generator instanceof NoiseBasedChunkGenerator noise ? noise.generatorSettings().value()
                : NoiseGeneratorSettings.dummy(), level.registryAccess().lookupOrThrow(Registries.NOISE), level.getSeed());
        this.chunkMap = new ChunkMap(level);
    }

    /** The level's generator. */
    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    @Override
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.getChunk(chunkX, chunkZ);
    }

    public int getLoadedChunksCount() {
        return level.loadedChunks();
    }

    /** Players see every chunk of their level, so a move changes nothing. */
    public void move(ServerPlayer player) {
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        // The radius is dropped and only the centre's key is stored, so tickets of one type on one
        // chunk at two radii are one entry, and one removal clears both.
        tickets.computeIfAbsent(type, key -> new HashSet<>()).add(pos.pack());
    }

    public CompletableFuture<?> addTicketAndLoadWithRadius(TicketType type, ChunkPos pos, int radius) {
        addTicketWithRadius(type, pos, radius);
        return CompletableFuture.completedFuture(getChunkNow(pos.x(), pos.z()));
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        Set<Long> held = tickets.get(type);
        if (held != null) {
            held.remove(pos.pack());
        }
    }

    /** Sends a packet to the players that see the entity, and to the entity itself when it is a player. */
    public void sendToTrackingPlayersAndSelf(Entity entity, Packet<?> packet) {
        if (entity instanceof ServerPlayer self && self.connection != null) {
            self.connection.send(packet);
        }
        for (ServerPlayer player : chunkMap.getPlayersTracking(entity)) {
            player.connection.send(packet);
        }
    }
}
