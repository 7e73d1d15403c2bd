/*
 * Carries a player's Espada number choice from the client to the server and applies it there.
 * Construction and decoding both pass through sanitize, so any value outside 1..10 becomes
 * INVALID. handle drops INVALID on the main thread and passes a valid number from a server player
 * to EspadaPledge.choose.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.story.arrancar.EspadaPledge;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server Espada number choice (1..10). Any other number becomes INVALID and is ignored.
 */
public record EspadaChoicePayload(int number) implements CustomPacketPayload {
	public static final int INVALID = -1;

	public static final Type<EspadaChoicePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "espada_choice"));
	public static final StreamCodec<RegistryFriendlyByteBuf, EspadaChoicePayload> STREAM_CODEC = CustomPacketPayload
			.codec(EspadaChoicePayload::write, EspadaChoicePayload::new);

	/**
	 * The buffer constructor delegates here, so 0 or 11 read from the wire arrive as INVALID.
	 */
	public EspadaChoicePayload {
		number = sanitize(number);
	}

	private EspadaChoicePayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt());
	}

	/** Returns the number if it lies within 1..10, otherwise INVALID. */
	public static int sanitize(int number) {
		return number >= 1 && number <= 10
				? number : INVALID;
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(number);
	}

	public static void handle(EspadaChoicePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (payload.number() != INVALID) {
				// On the server this is the sender. The instanceof check skips the call for
				// anything that is not a ServerPlayer.
				Player sender = context.player();
				if (sender instanceof ServerPlayer player)
					EspadaPledge.choose(player, payload.number());
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
