package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.merchant.MerchantService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: a purchase (or {@link #LEAVE} as the quantity).
 *
 * <p>The merchant entity and the stall {@code slot} are both sent and handed to
 * {@link MerchantService#request}. The quantity is clamped to {@link #MAX_QTY} so one packet
 * cannot ask for an arbitrary amount.
 */
public record MerchantBuyPayload(int entityId, String merchantId, String slot, int price,
                                 int qty) implements CustomPacketPayload {

    /**
     * Because it shares 0 with the lowest clamped quantity, any non-positive qty arrives as a
     * leave request.
     */
    public static final int LEAVE = 0;
    public static final int MAX_QTY = 10;

    /**
     * Clamps qty into [0, MAX_QTY], so 25 becomes 10 and -3 becomes 0, which is LEAVE. Null ids
     * become "" so write never passes null to writeUtf.
     */
    public MerchantBuyPayload {
        qty = Math.max(0, Math.min(MAX_QTY, qty));
        merchantId = merchantId == null ? "" : merchantId;
        slot = slot == null ? "" : slot;
    }

    public static final Type<MerchantBuyPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "merchant_buy"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MerchantBuyPayload> STREAM_CODEC =
            CustomPacketPayload.codec(MerchantBuyPayload::write, MerchantBuyPayload::new);

    /**
     * Field order and the 64-character limits must match write exactly, or every later field is
     * misread.
     */
    private MerchantBuyPayload(RegistryFriendlyByteBuf buf) {
        this(buf.readVarInt(), buf.readUtf(64), buf.readUtf(64), buf.readVarInt(), buf.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(entityId);
        buf.writeUtf(merchantId, 64);
        buf.writeUtf(slot, 64);
        buf.writeVarInt(price);
        buf.writeVarInt(qty);
    }

    /**
     * The handler runs on the main thread via enqueueWork, and a sender that is not a ServerPlayer
     * is ignored.
     */
    public static void handle(MerchantBuyPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer sp) MerchantService.request(sp, payload);
        });
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
