/*
 * Carries a server-to-client lock-on update: whether a target is locked, its entity id and UUID,
 * and a status reason. The compact constructor normalizes the fields, so an unlocked payload
 * carries id -1 and no UUID, and a null status becomes INVALID. Fields are written as a boolean, a
 * varint id, an optional UUID and one status byte, and the buffer constructor reads them back in
 * that order. handle defers to the main thread and passes the four fields to
 * LockOnClientState.handleSync.
 */
package net.mcreator.bleachcraft.network;

import java.util.UUID;

import net.mcreator.bleachcraft.client.lockon.LockOnClientState;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record LockOnTargetS2CPayload(boolean locked, int entityId, UUID targetUuid, Status status)
        implements CustomPacketPayload {
    /**
     * Status travels as its ordinal in one byte, so reordering or inserting constants changes what
     * a received byte means; appending keeps the existing ordinals.
     */
    public enum Status {
        LOCKED,
        CLEARED,
        NO_TARGET,
        INVALID,
        OUT_OF_RANGE,
        LINE_OF_SIGHT
    }

    public static final CustomPacketPayload.Type<LockOnTargetS2CPayload> TYPE = new CustomPacketPayload.Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "lock_on_target_s2c")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, LockOnTargetS2CPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> payload.write(buffer),
            LockOnTargetS2CPayload::new
    );

    /**
     * Example: (false, 42, uuid, null) becomes (false, -1, null, INVALID). A locked payload keeps
     * its id and UUID as given, including a null UUID.
     */
    public LockOnTargetS2CPayload {
        status = status == null ? Status.INVALID : status;
        entityId = locked ? entityId : -1;
        targetUuid = locked ? targetUuid : null;
    }

    /**
     * The reads must mirror write exactly. The values pass through the compact constructor again,
     * so an unlocked packet still decodes with id -1 and no UUID.
     */
    public LockOnTargetS2CPayload(RegistryFriendlyByteBuf buffer) {
        this(
                buffer.readBoolean(),
                buffer.readVarInt(),
                readOptionalUuid(buffer),
                readStatus(buffer)
        );
    }

    public static LockOnTargetS2CPayload locked(int entityId, UUID targetUuid, Status status) {
        return new LockOnTargetS2CPayload(true, entityId, targetUuid, status);
    }

    public static LockOnTargetS2CPayload clear(Status status) {
        return new LockOnTargetS2CPayload(false, -1, null, status);
    }

    public static void handle(LockOnTargetS2CPayload payload, IPayloadContext context) {
        // enqueueWork runs the client state update on the main thread rather than the network
        // thread that delivered the packet.
        context.enqueueWork(() -> LockOnClientState.handleSync(
                payload.locked(),
                payload.entityId(),
                payload.targetUuid(),
                payload.status()
        ));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(locked);
        buffer.writeVarInt(entityId);
        writeOptionalUuid(buffer, targetUuid);
        // One byte holds up to 256 ordinals; six constants exist.
        buffer.writeByte(status.ordinal());
    }

    private static void writeOptionalUuid(RegistryFriendlyByteBuf buffer, UUID uuid) {
        // A presence flag precedes the two longs, so a null UUID costs one byte and a present one
        // costs seventeen.
        buffer.writeBoolean(uuid != null);
        if (uuid != null) {
            buffer.writeLong(uuid.getMostSignificantBits());
            buffer.writeLong(uuid.getLeastSignificantBits());
        }
    }

    private static UUID readOptionalUuid(RegistryFriendlyByteBuf buffer) {
        if (!buffer.readBoolean()) {
            return null;
        }
        return new UUID(buffer.readLong(), buffer.readLong());
    }

    private static Status readStatus(RegistryFriendlyByteBuf buffer) {
        int value = buffer.readUnsignedByte();
        Status[] values = Status.values();
        // readUnsignedByte yields 0 to 255, so the lower bound always holds. A byte from 6 to 255
        // decodes as INVALID instead of throwing.
        return value >= 0 && value < values.length ? values[value] : Status.INVALID;
    }
}
