/*
 * Reports the outcome of a purchase to the client as an updated merchant view plus a result code,
 * quantity and slot. The client's merchant screen receives it through the same reflective static
 * accept hook used for opening. result holds either a MerchantRules.Result ordinal or one of the
 * two negative control codes, and resultValue turns it back into an enum constant when it is one.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.merchant.MerchantRules;
import net.mcreator.bleachcraft.merchant.MerchantView;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: the outcome of a purchase, carrying the updated view.
 *
 * <p>{@code result} is a {@link MerchantRules.Result} ordinal, {@link #REFRESH} or {@link #CLOSE}.
 * {@code qty} is the quantity and {@code slot} names the line it concerns.
 */
public record MerchantStatePayload(MerchantView view, int result, int qty, String slot)
        implements CustomPacketPayload {

    /**
     * Negative so they never collide with an enum ordinal, which is always zero or more.
     */
    public static final int REFRESH = -1;
    public static final int CLOSE = -2;

    public static final Type<MerchantStatePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "merchant_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MerchantStatePayload> STREAM_CODEC =
            CustomPacketPayload.codec(MerchantStatePayload::write, MerchantStatePayload::new);

    private MerchantStatePayload(RegistryFriendlyByteBuf buf) {
        // Field order here must mirror write: view, result, qty, then slot.
        this(MerchantView.read(buf), buf.readVarInt(), buf.readVarInt(), buf.readUtf(64));
    }

    private void write(RegistryFriendlyByteBuf buf) {
        view.write(buf);
        buf.writeVarInt(result);
        buf.writeVarInt(qty);
        // A null slot is sent as an empty string, so the decoded payload on the client never holds
        // null.
        buf.writeUtf(slot == null ? "" : slot, 64);
    }

    public MerchantRules.Result resultValue() {
        MerchantRules.Result[] all = MerchantRules.Result.values();
        // Codes outside the ordinal range give null; for example REFRESH (-1) and CLOSE (-2) both
        // yield null, while 0 yields the first declared constant.
        return result >= 0 && result < all.length ? all[result] : null;
    }

    public static void handle(MerchantStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                Class.forName("net.mcreator.bleachcraft.client.menu.MerchantScreen")
                        .getMethod("accept", MerchantStatePayload.class)
                        .invoke(null, payload);
            } catch (ReflectiveOperationException openFailure) {
                // On failure the screen keeps showing the previous view.
                BleachcraftMod.LOGGER.warn("Failed to update the merchant screen", openFailure);
            }
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
