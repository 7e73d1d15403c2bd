/*
 * Carries a player's UUID, entity id, two flight flags and two signed movement input bytes. The
 * buffer constructor reads the fields in the order write() emits them, and the four-argument
 * constructor sets both inputs to zero. handle() queues a reflective call to a client class's
 * accept method on the main thread. Any reflective failure, including an exception thrown by
 * accept, is logged as a warning.
 */
package net.mcreator.bleachcraft.network;

import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Flight state of a player together with its movement input.
 */
public record PlayerFlightStatePayload(
        UUID playerId,
        int entityId,
        boolean creativeFlightActive,
        boolean customFlightActive,
        byte forwardInput,
        byte leftInput
) implements CustomPacketPayload {
    public static final Type<PlayerFlightStatePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "player_flight_state")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerFlightStatePayload> STREAM_CODEC =
            CustomPacketPayload.codec(PlayerFlightStatePayload::write, PlayerFlightStatePayload::new);

    public PlayerFlightStatePayload(RegistryFriendlyByteBuf buffer) {
        this(
                buffer.readUUID(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readByte(),
                buffer.readByte()
        );
    }

    public PlayerFlightStatePayload(
            UUID playerId,
            int entityId,
            boolean creativeFlightActive,
            boolean customFlightActive
    ) {
        // Both inputs default to zero when only the flight flags are given.
        this(playerId, entityId, creativeFlightActive, customFlightActive, (byte) 0, (byte) 0);
    }

    /**
     * Returns false only when both flags are false.
     */
    public boolean enabled() {
        return creativeFlightActive || customFlightActive;
    }

    /**
     * This order must match the buffer constructor because the codec pairs the two, and each input
     * takes a single byte on the wire.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(playerId);
        buffer.writeVarInt(entityId);
        buffer.writeBoolean(creativeFlightActive);
        buffer.writeBoolean(customFlightActive);
        buffer.writeByte(forwardInput);
        buffer.writeByte(leftInput);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PlayerFlightStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class.forName("net.mcreator.bleachcraft.client.movement.PlayerFlightClient")
                        .getMethod("accept", PlayerFlightStatePayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                BleachcraftMod.LOGGER.warn("Failed to apply player flight state", exception);
            }
        });
    }
}
