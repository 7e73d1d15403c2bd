// Stand-in for the host (net.neoforged.neoforge.client.network): the members the mods call; not the real library.
package net.neoforged.neoforge.client.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Sends payloads from the client to the server over the client's connection; with no world joined, nothing is
 * connected and the payload is dropped. The last payload sent of each type is kept, as the client's connection has it.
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
        send(payload);
        for (CustomPacketPayload more : payloads) send(more);
    }

    private static void send(CustomPacketPayload payload) {
        SENT.put(payload.type().id(), payload);
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null) connection.send(new ServerboundCustomPayloadPacket(payload));
    }
}
