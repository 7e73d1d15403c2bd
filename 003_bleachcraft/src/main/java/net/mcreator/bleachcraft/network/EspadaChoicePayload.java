/*
 * Client-to-server packet that carries the Espada number the player picked. The compact
 * constructor collapses any value outside 1 to 10 to INVALID. On the main thread, handle drops
 * INVALID and passes valid numbers to EspadaPledge.choose.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.story.arrancar.EspadaPledge;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** C→S: the player's chosen Espada number. */
public record EspadaChoicePayload(int number) implements CustomPacketPayload {
	public static final int INVALID = -1;

	public static final Type<EspadaChoicePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "espada_choice"));

	public static final StreamCodec<RegistryFriendlyByteBuf, EspadaChoicePayload> STREAM_CODEC =
			CustomPacketPayload.codec(EspadaChoicePayload::write, EspadaChoicePayload::new);

	public EspadaChoicePayload {
		// Sanitizing here covers both decoded packets and packets built locally, so number is
		// always 1 to 10 or INVALID.
		number = sanitize(number);
	}

	private EspadaChoicePayload(RegistryFriendlyByteBuf buf) {
		this(buf.readVarInt());
	}

	public static int sanitize(int number) {
		// Example: 0 and 11 both become -1, while 10 stays 10.
		return number >= 1 && number <= 10 ? number : INVALID;
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeVarInt(number);
	}

	public static void handle(EspadaChoicePayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (payload.number() == INVALID) {
				return;
			}
			if (context.player() instanceof ServerPlayer player) {
				EspadaPledge.choose(player, payload.number());
			}
		});
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
