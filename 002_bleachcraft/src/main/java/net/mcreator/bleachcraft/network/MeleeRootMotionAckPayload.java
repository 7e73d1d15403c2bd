/*
 * Acknowledges a melee root motion sequence number, sent from client to server. The codec writes
 * and reads only the sequence, as a varlong, with no separate write method. On the main thread the
 * handler passes the number to the player's connection when that connection implements
 * RootMotionConnection. Otherwise, or when the sender is not a ServerPlayer, the ack is ignored.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.combat.melee.RootMotionConnection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MeleeRootMotionAckPayload(long sequence) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<MeleeRootMotionAckPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath(
                    "bleachcraft", "melee_root_motion_ack"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MeleeRootMotionAckPayload> STREAM_CODEC =
            CustomPacketPayload.codec(
                    (packet, buffer) -> buffer.writeVarLong(packet.sequence),
                    buffer -> new MeleeRootMotionAckPayload(buffer.readVarLong())
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(MeleeRootMotionAckPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The acknowledge method is reachable only through RootMotionConnection, so the
            // connection object is tested at run time before the call.
            if (context.player() instanceof ServerPlayer player
                    && player.connection instanceof RootMotionConnection connection) {
                connection.bleachcraft$acknowledgeRootMotion(payload.sequence);
            }
        });
    }
}
