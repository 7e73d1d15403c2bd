/*
 * Sends an empty client-to-server request which, once queued onto the server's main thread, asks
 * HalloweenEvent to take the sending player out of the event.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.story.halloween.HalloweenEvent;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: the player asks to leave the Halloween event. */
public record HalloweenLeavePayload() implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<HalloweenLeavePayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "halloween_leave"));
	public static final StreamCodec<RegistryFriendlyByteBuf, HalloweenLeavePayload> STREAM_CODEC = CustomPacketPayload
			.codec(HalloweenLeavePayload::write, HalloweenLeavePayload::new);

	/**
	 * Nothing is encoded, so decoding reads no bytes and yields the single empty value.
	 */
	private HalloweenLeavePayload(RegistryFriendlyByteBuf in) {
		this();
	}

	private void write(RegistryFriendlyByteBuf out) {
	}

	public static void handle(HalloweenLeavePayload payload, final IPayloadContext context) {
		context.enqueueWork(() -> {
			// The call is skipped unless the sender is a server-side player, so the payload does
			// nothing if it reaches a client.
			if (context.player() instanceof ServerPlayer player)
				HalloweenEvent.requestLeave(player);
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
