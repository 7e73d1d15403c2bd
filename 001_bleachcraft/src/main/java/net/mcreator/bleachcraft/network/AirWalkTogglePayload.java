/*
 * Empty client-to-server signal: for a server player, handle calls
 * AirWalkHandler.handleToggleRequest on the game thread.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.movement.AirWalkHandler;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client request to toggle Air Walk; the server handles the toggle. */
public record AirWalkTogglePayload() implements CustomPacketPayload {
	public static final Type<AirWalkTogglePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "air_walk_toggle"));
	public static final StreamCodec<RegistryFriendlyByteBuf, AirWalkTogglePayload> STREAM_CODEC =
			CustomPacketPayload.codec(AirWalkTogglePayload::write, AirWalkTogglePayload::new);

	/**
	 * The body is empty, so the buffer is not read.
	 */
	public AirWalkTogglePayload(RegistryFriendlyByteBuf buffer) {
		this();
	}

	public static void handle(AirWalkTogglePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			// Requests from a context without a ServerPlayer are ignored.
			if (!(context.player() instanceof ServerPlayer player))
				return;
			AirWalkHandler.handleToggleRequest(player);
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * Nothing is written because the payload type alone carries the request; read and write must
	 * both stay empty to stay in step.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
	}
}
