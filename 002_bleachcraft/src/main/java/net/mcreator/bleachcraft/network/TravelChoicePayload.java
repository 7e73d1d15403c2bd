/*
 * Carries a client's destination pick to the server. The token is sent as a VarInt and the
 * dimension as a UTF string of at most 32 characters. The private buffer constructor decodes them
 * in the same order. On receipt, the handler queues work on the main thread, which passes both
 * values to TravelSelection.choose.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.portal.TravelSelection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client -> server: the player picked a destination (a null dimension is sent as ""). */
public record TravelChoicePayload(int token, String dimension) implements CustomPacketPayload {

	public static final Type<TravelChoicePayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "travel_choice"));

	public static final StreamCodec<RegistryFriendlyByteBuf, TravelChoicePayload> STREAM_CODEC =
			CustomPacketPayload.codec(TravelChoicePayload::write, TravelChoicePayload::new);

	public TravelChoicePayload {
		// A null dimension becomes the empty string here, so write always has a string to send and
		// the server sees "" for no choice.
		dimension = dimension == null ? "" : dimension;
	}

	private TravelChoicePayload(RegistryFriendlyByteBuf buf) {
		this(buf.readVarInt(), buf.readUtf(32));
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeVarInt(token);
		buf.writeUtf(dimension, 32);
	}

	public static void handle(TravelChoicePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			Player entity = context.player();
			// The work is silently dropped when the sender is not a ServerPlayer.
			if (entity instanceof ServerPlayer player)
				TravelSelection.choose(player, payload.token(), payload.dimension());
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
