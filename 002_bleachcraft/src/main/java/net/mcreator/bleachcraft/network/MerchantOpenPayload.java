/*
 * Carries a merchant view from server to client and, on the client's main thread, hands the
 * decoded payload to the merchant screen's static accept method. The wire format is exactly
 * MerchantView's own encoding, so write and the buffer constructor stay in step only as long as
 * MerchantView.write and MerchantView.read do.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.merchant.MerchantView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: open the shop UI with this view.
 *
 * <p>The handler defers to the merchant screen by reflection, which keeps this class free of any
 * client import.
 */
public record MerchantOpenPayload(MerchantView view) implements CustomPacketPayload {

    public static final Type<MerchantOpenPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "merchant_open"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MerchantOpenPayload> STREAM_CODEC =
            CustomPacketPayload.codec(MerchantOpenPayload::write, MerchantOpenPayload::new);

    /**
     * Decoding path used by STREAM_CODEC; it reads nothing beyond what MerchantView.read consumes.
     */
    private MerchantOpenPayload(RegistryFriendlyByteBuf buf) {
        this(MerchantView.read(buf));
    }

    private void write(RegistryFriendlyByteBuf buf) {
        view.write(buf);
    }

    public static void handle(MerchantOpenPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The class and method are looked up on every packet, and the null receiver in invoke
            // requires accept to be static.
            try {
                Class.forName("net.mcreator.bleachcraft.client.menu.MerchantScreen")
                        .getMethod("accept", MerchantOpenPayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException openFailure) {
                // Every lookup or invocation failure lands here, including an exception thrown
                // inside accept, which arrives wrapped in InvocationTargetException; the screen
                // then stays as it was and only a warning is logged.
                BleachcraftMod.LOGGER.warn("Failed to open the merchant screen", openFailure);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
