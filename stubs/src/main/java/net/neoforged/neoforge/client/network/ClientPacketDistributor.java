// Stand-in for the host (net.neoforged.neoforge.client.network): the members the mods call; not the real library.
package net.neoforged.neoforge.client.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Sends payloads from the client to the server. The stand-in client and server share one process: a
 * payload reaches the server's handler as sent by the server's player with the local player's id.
 * With no local player or no running server, nothing is connected and the payload is dropped. The last payload
 * sent of each type is kept, as the client's connection has it.
 */
public final class ClientPacketDistributor {
    private static final Map<Identifier, CustomPacketPayload> SENT = new ConcurrentHashMap<>();

    private ClientPacketDistributor() { }

    /** The last payload of the type the client sent, connected or not; null when none. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> T lastSent(CustomPacketPayload.Type<T> type) {
        return (T) SENT.get(type.id());
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        SENT.put(payload.type().id(), payload);
        for (CustomPacketPayload more : payloads) SENT.put(more.type().id(), more);
        Minecraft minecraft = Minecraft.getInstance();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (minecraft.player == null || server == null) return;
        ServerPlayer sender = server.getPlayerList().getPlayer(minecraft.player.getUUID());
        if (sender == null) return;
        NetworkRegistry.receiveFromClient(sender, payload);
        for (CustomPacketPayload more : payloads) NetworkRegistry.receiveFromClient(sender, more);
    }
}
