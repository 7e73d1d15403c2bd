/*
 * Client-to-server message naming an order action and a quest id. Its codec writes the action,
 * then the id. Its handler passes both to OrderService.handle on the main thread, together with
 * the sending server player.
 */
package net.mcreator.bleachcraft.story.quest;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: a decision on an order, naming only a quest id and an action.
 */
public record OrderActionPayload(Action action, String questId) implements CustomPacketPayload {

    /**
     * Sent by ordinal through writeEnum, so reordering or inserting constants changes what
     * existing values mean on the wire.
     */
    public enum Action {
        ACCEPT,
        DECLINE,
        DROP,
        TRACK,
    }

    public static final Type<OrderActionPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "order_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OrderActionPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buf) -> {
                buf.writeEnum(payload.action());
                buf.writeUtf(payload.questId(), 256);
            }, buf -> new OrderActionPayload(buf.readEnum(Action.class), buf.readUtf(256)));

    /**
     * A null quest id becomes empty, so the codec never writes null.
     */
    public OrderActionPayload {
        questId = questId == null ? "" : questId;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(OrderActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A sender that is not a ServerPlayer is ignored, so no action runs without a
            // server-side player.
            if (context.player() instanceof ServerPlayer player) {
                OrderService.handle(player, payload.action(), payload.questId());
            }
        });
    }
}
