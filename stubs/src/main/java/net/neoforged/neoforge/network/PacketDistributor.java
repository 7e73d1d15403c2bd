// Stand-in for the host (net.neoforged.neoforge.network): the members the mods call; not the real library.
package net.neoforged.neoforge.network;

import java.util.List;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Sends payloads from the server to the players they concern. */
public class PacketDistributor {
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(List.of(player), payload, payloads);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null)
            send(server.getPlayerList().getPlayers(), payload, payloads);
    }

    /** To the players within the radius of the point in that level, but the one excluded. */
    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z, double radius,
            CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(level.players().stream().filter(player -> player != excluded && player.distanceToSqr(x, y, z) < radius * radius).toList(),
                payload, payloads);
    }

    /** To the players that see the entity (its tracker's viewers in its level), other than the entity itself. */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(trackers(entity), payload, payloads);
    }

    /** As sendToPlayersTrackingEntity, and to the entity itself when it is a player. */
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (entity instanceof ServerPlayer self)
            send(List.of(self), payload, payloads);
        send(trackers(entity), payload, payloads);
    }

    private static List<ServerPlayer> trackers(Entity entity) {
        // An entity whose level is not a ServerLevel reaches no players in this stub, where
        // NeoForge throws IllegalStateException for an entity in a client level.
        return entity.level() instanceof ServerLevel level ? level.getChunkSource().chunkMap.getPlayersTracking(entity) : List.of();
    }

    private static void send(List<ServerPlayer> players, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : players) {
            NetworkRegistry.sendToClient(player, payload);
            // Extra payloads go to each player as separate packets here, where NeoForge bundles
            // them with the first into one packet.
            for (CustomPacketPayload more : payloads)
                NetworkRegistry.sendToClient(player, more);
        }
    }
}
