/*
 * Pushes one player's Denreishinki state from the server to the client: ownership, phase, equipped
 * and open flags, the current action name with its start time and duration, a looping flag and a
 * token. The reading constructor mirrors write field by field, and the handler forwards the record
 * by reflection to a client class's static accept method.
 */
package net.mcreator.bleachcraft.network;

import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.phone.DenreishinkiService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DenreishinkiStatePayload(UUID playerId, boolean owned, DenreishinkiService.Phase phase, boolean equipped,
        boolean open, String actionName, long startGameTime, int durationTicks, boolean looping, long token)
        implements CustomPacketPayload {
    public static final Type<DenreishinkiStatePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "denreishinki_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DenreishinkiStatePayload> STREAM_CODEC = CustomPacketPayload
            .codec(DenreishinkiStatePayload::write, DenreishinkiStatePayload::new);

    /**
     * Reads in write's order: UUID, boolean, enum ordinal, two booleans, a string of at most 64
     * characters, VarLong, VarInt, boolean, VarLong.
     */
    public DenreishinkiStatePayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readUUID(), buffer.readBoolean(), buffer.readEnum(DenreishinkiService.Phase.class), buffer.readBoolean(),
                buffer.readBoolean(), buffer.readUtf(64), buffer.readVarLong(), buffer.readVarInt(), buffer.readBoolean(), buffer.readVarLong());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(playerId);
        buffer.writeBoolean(owned);
        // writeEnum sends the Phase ordinal, so the order of the Phase constants must agree on
        // both sides.
        buffer.writeEnum(phase);
        buffer.writeBoolean(equipped);
        buffer.writeBoolean(open);
        // An actionName longer than 64 characters makes writeUtf throw while encoding.
        buffer.writeUtf(actionName, 64);
        buffer.writeVarLong(startGameTime);
        buffer.writeVarInt(durationTicks);
        buffer.writeBoolean(looping);
        buffer.writeVarLong(token);
    }

    /**
     * The class is looked up at runtime, leaving no compile-time link from this record to the
     * client class; a failed lookup is logged as a warning.
     */
    public static void handle(DenreishinkiStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class.forName("net.mcreator.bleachcraft.client.DenreishinkiClient")
                        .getMethod("accept", DenreishinkiStatePayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                BleachcraftMod.LOGGER.warn("Failed to apply Denreishinki state", exception);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
