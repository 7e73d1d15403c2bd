/*
 * Tells the server that the awaken key was pressed, carrying only whether shift was held, and
 * forwards that to AwakenServerHandler on the main thread.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.server.AwakenServerHandler;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AwakenTogglePayload(boolean shift) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<AwakenTogglePayload> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "awaken_toggle"));
	public static final StreamCodec<RegistryFriendlyByteBuf, AwakenTogglePayload> STREAM_CODEC = CustomPacketPayload.codec(AwakenTogglePayload::write, AwakenTogglePayload::new);

	public AwakenTogglePayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readBoolean());
	}

	/**
	 * Acts only when the sender resolves to a ServerPlayer, so the payload does nothing if it is
	 * received on a client.
	 */
	public static void handle(AwakenTogglePayload message, IPayloadContext context) {
		context.enqueueWork(() -> {
			Player contextPlayer = context.player();
			if (contextPlayer instanceof ServerPlayer player)
				AwakenServerHandler.onAwakenPressed(player, message.shift());
		});
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * A single boolean is the whole wire format; the buffer constructor reads it back from the
	 * same position.
	 */
	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeBoolean(shift);
	}
}
