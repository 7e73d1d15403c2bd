/*
 * Asks the client to open the division picker, carrying one token as a VarInt. The handler passes
 * the record by reflection to a client class's static accept method; a failed lookup is logged as
 * a warning and nothing opens.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The token travels unchanged; nothing here checks or normalizes it.
 */
public record DivisionPickerOpenPayload(int token) implements CustomPacketPayload {
    public static final Type<DivisionPickerOpenPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "division_picker_open"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DivisionPickerOpenPayload> STREAM_CODEC = CustomPacketPayload
            .codec(DivisionPickerOpenPayload::write, DivisionPickerOpenPayload::new);

    /**
     * Private, yet usable by STREAM_CODEC through the method reference; it reads the single VarInt
     * that write emits.
     */
    private DivisionPickerOpenPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(this.token);
    }

    public static void handle(DivisionPickerOpenPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class.forName("net.mcreator.bleachcraft.client.division.DivisionPickerClient").getMethod("accept", DivisionPickerOpenPayload.class).invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                BleachcraftMod.LOGGER.warn("Failed to open the Division picker", exception);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
