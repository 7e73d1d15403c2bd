// Stand-in for the host (net.neoforged.neoforge.network.registration): the members the mods call; not the real library.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.ServerPayloadContext;

/**
 * The payload types the mods registered, by protocol and id, and their delivery: each payload is
 * written and read back through its codec, as the connection would carry it. A payload for the
 * server is handed to its handler with the sending player; one for a client is printed as what the
 * player is sent and goes over his connection, to his client's handler when that client runs in
 * this process (the integrated server's).
 */
public class NetworkRegistry {
    protected static final Map<ConnectionProtocol, Map<Identifier, PayloadRegistration<?>>> PAYLOAD_REGISTRATIONS = new HashMap<>();
    private static final Map<UUID, Map<Identifier, CustomPacketPayload>> RECEIVED = new ConcurrentHashMap<>();

    protected NetworkRegistry() {
    }

    static synchronized void register(PayloadRegistration<?> registration) {
        for (ConnectionProtocol protocol : registration.protocols()) {
            Map<Identifier, PayloadRegistration<?>> registered = PAYLOAD_REGISTRATIONS.computeIfAbsent(protocol, p -> new LinkedHashMap<>());
            if (registered.putIfAbsent(registration.type().id(), registration) != null)
                throw new IllegalStateException("Payload " + registration.type().id() + " is already registered for " + protocol);
        }
    }

    /** Whether the connection's other side takes payloads of this id: those it declared, or else every registered one. */
    public static synchronized boolean hasChannel(Connection connection, ConnectionProtocol protocol, Identifier id) {
        if (connection != null && ChannelAttributes.getConnectionType(connection) == ConnectionType.VANILLA)
            return false;
        Set<Identifier> declared = connection == null ? null : ChannelAttributes.getCommonChannels(connection, protocol);
        return declared != null ? declared.contains(id) : PAYLOAD_REGISTRATIONS.getOrDefault(protocol, Map.of()).containsKey(id);
    }

    /**
     * Sends a payload to a player's client: encoded and decoded through its codec, kept as the client's latest of its
     * type, printed, and handed over the player's connection.
     */
    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload received = transfer(payload, PacketFlow.CLIENTBOUND).payload();
        RECEIVED.computeIfAbsent(player.getUUID(), id -> new ConcurrentHashMap<>()).put(payload.type().id(), received);
        // Every payload sent to a client is printed to standard output in this stub; NeoForge logs
        // no line per payload.
        System.out.println("[to " + player.getGameProfile().name() + "] payload " + payload.type().id());
        if (player.connection != null)
            player.connection.send(new ClientboundCustomPayloadPacket(received));
    }

    /** The last payload of this type that the player's client was sent, as it read it; null when none. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> T lastSent(ServerPlayer player, CustomPacketPayload.Type<T> type) {
        return (T) RECEIVED.getOrDefault(player.getUUID(), Map.of()).get(type.id());
    }

    /** A payload from a player's client reaching the server: decoded, then handled with that player. */
    public static void receiveFromClient(ServerPlayer player, CustomPacketPayload payload) {
        handle(transfer(payload, PacketFlow.SERVERBOUND), new ServerPayloadContext(player));
    }

    /** A payload that reached the client over its connection, read already: handled with the client's context. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receiveFromServer(CustomPacketPayload payload, IPayloadContext context) {
        PayloadRegistration<T> registration = registration(payload, PacketFlow.CLIENTBOUND);
        registration.handler().handle((T) payload, context);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(Transferred<T> transferred, IPayloadContext context) {
        transferred.registration().handler().handle(transferred.payload(), context);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> PayloadRegistration<T> registration(CustomPacketPayload payload, PacketFlow flow) {
        Identifier id = payload.type().id();
        PayloadRegistration<T> registration;
        synchronized (NetworkRegistry.class) {
            // Only PLAY registrations are searched, so a payload registered with
            // configurationToClient is refused here, while NeoForge delivers such payloads during
            // configuration.
            registration = (PayloadRegistration<T>) PAYLOAD_REGISTRATIONS.getOrDefault(ConnectionProtocol.PLAY, Map.of()).get(id);
        }
        if (registration == null || registration.flow() != flow)
            throw new UnsupportedOperationException("Payload " + id + " is not registered to go " + flow);
        return registration;
    }

    /** Writes the payload with its registered codec and reads it back, as the connection would. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> Transferred<T> transfer(CustomPacketPayload payload, PacketFlow flow) {
        Identifier id = payload.type().id();
        PayloadRegistration<T> registration = registration(payload, flow);
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        registration.codec().encode(buffer, (T) payload);
        T decoded = registration.codec().decode(buffer);
        if (buffer.isReadable())
            throw new IllegalStateException("Payload " + id + " left " + buffer.readableBytes() + " bytes unread");
        return new Transferred<>(registration, decoded);
    }

    private record Transferred<T extends CustomPacketPayload>(PayloadRegistration<T> registration, T payload) {
    }
}
