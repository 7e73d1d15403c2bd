/*
 * Sends a root-motion sequence number to the server. The handler passes it to the player's
 * connection when that connection implements RootMotionConnection; otherwise the acknowledgement
 * is dropped. Its codec consists of inline lambdas that write and read one varlong.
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
	public static final Type<MeleeRootMotionAckPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "melee_root_motion_ack"));
	public static final StreamCodec<RegistryFriendlyByteBuf, MeleeRootMotionAckPayload> STREAM_CODEC = CustomPacketPayload.codec(
			(packet, buffer) -> buffer.writeVarLong(packet.sequence), buffer -> new MeleeRootMotionAckPayload(buffer.readVarLong())
	);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(MeleeRootMotionAckPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			// Both checks must pass: the sender must be a ServerPlayer and its connection must
			// implement RootMotionConnection. The sequence is then forwarded unchanged.
			if (context.player() instanceof ServerPlayer player && player.connection instanceof RootMotionConnection connection) {
				connection.bleachcraft$acknowledgeRootMotion(payload.sequence);
			}
		});
	}
}
