/*
 * Asks the server to attempt dimensional travel for the player whose connection delivered the
 * packet. The payload has no fields: its codec writes and reads nothing, so the packet's arrival
 * alone is the request.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.portal.PortalTravelService;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PortalUsePayload() implements CustomPacketPayload {
	public static final Type<PortalUsePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "portal_use"));
	public static final StreamCodec<RegistryFriendlyByteBuf, PortalUsePayload> STREAM_CODEC = CustomPacketPayload
			.codec(PortalUsePayload::write, PortalUsePayload::new);

	/**
	 * Reads no bytes because write sends none. The codec still needs a factory that takes a
	 * buffer.
	 */
	public PortalUsePayload(RegistryFriendlyByteBuf buffer) {
		this();
	}

	private void write(RegistryFriendlyByteBuf buffer) {
	}

	public static void handle(PortalUsePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			// Acts only when the context player is a ServerPlayer, so the handler does nothing on
			// a client.
			if (context.player() instanceof ServerPlayer player) {
				PortalTravelService.tryCastDimensionalTravel(player);
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
