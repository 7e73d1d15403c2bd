/*
 * Tells the client that a dimension was unlocked, carrying only its name as a string of up to 32
 * characters. The handler passes the record by reflection to a client banner class's static accept
 * method.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DimensionUnlockedPayload(String dimension) implements CustomPacketPayload {
    public static final Type<DimensionUnlockedPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "dimension_unlocked"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DimensionUnlockedPayload> STREAM_CODEC = CustomPacketPayload
            .codec(DimensionUnlockedPayload::write, DimensionUnlockedPayload::new);

    /**
     * Private, but STREAM_CODEC reaches it through the method reference; it reads the single
     * string that write emits.
     */
    private DimensionUnlockedPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readUtf(32));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // A null dimension is sent as an empty string, so receivers see an empty name rather than
        // null; a name longer than 32 characters makes writeUtf throw.
        buffer.writeUtf(this.dimension == null ? "" : this.dimension, 32);
    }

    public static void handle(DimensionUnlockedPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                // If the class or method cannot be found, the exception is logged and no banner is
                // shown.
                Class.forName("net.mcreator.bleachcraft.client.travel.DimensionUnlockBanner").getMethod("accept", DimensionUnlockedPayload.class).invoke(null, payload);
            } catch (ReflectiveOperationException exception) {
                BleachcraftMod.LOGGER.warn("Failed to show the dimension unlock banner", exception);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
