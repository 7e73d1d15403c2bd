/*
 * Carries one board action and a quest id from client to server. The codec writes the action enum,
 * then the id capped at 256 characters, and reads them back in that order. The handler passes both
 * to OrderService on the main thread.
 */
package net.mcreator.bleachcraft.story.quest;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** A board action on one order record, sent client to server. */
public record OrderActionPayload(Action action, String questId) implements CustomPacketPayload {

    public enum Action {
        /** Take an offered record. */
        ACCEPT,
        /** Turn an offered record down. */
        DECLINE,
        /** Abandon an accepted record. */
        DROP,
        /** Track the record. */
        TRACK
    }

    public static final Type<OrderActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "order_action"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OrderActionPayload> STREAM_CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> {
                // The action goes first and the id second, and the reader takes them in that same
                // order.
                buffer.writeEnum(payload.action());
                buffer.writeUtf(payload.questId(), 256);
            },
            buffer -> new OrderActionPayload(buffer.readEnum(Action.class), buffer.readUtf(256)));

    public OrderActionPayload {
        // A null id becomes empty, so the codec always has a string to write.
        questId = questId == null ? "" : questId;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(OrderActionPayload payload, IPayloadContext context) {
        // enqueueWork moves the hand-off off the network thread onto the main thread.
        context.enqueueWork(() -> {
            Player sender = context.player();
            // A sender that is not a server player is ignored.
            if (sender instanceof ServerPlayer player) {
                OrderService.handle(player, payload.action(), payload.questId());
            }
        });
    }
}
