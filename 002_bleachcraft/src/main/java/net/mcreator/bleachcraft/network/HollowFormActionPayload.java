/*
 * Carries a cue to play a named Hollow form action clip for one player entity, starting at a given
 * tick and lasting a given number of ticks. The compact constructor bounds each field, and
 * decoding runs through it. handle queues a reflective call to a static play method on a client
 * class.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server cue that plays a Hollow form action clip on the client. */
public record HollowFormActionPayload(int playerId, String clip, long startTick, int ticks)
		implements CustomPacketPayload {

	public static final Type<HollowFormActionPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "hollow_form_action"));

	public static final StreamCodec<RegistryFriendlyByteBuf, HollowFormActionPayload> STREAM_CODEC =
			CustomPacketPayload.codec(HollowFormActionPayload::write, HollowFormActionPayload::new);

	public HollowFormActionPayload {
		playerId = Math.max(0, playerId);
		// A null name becomes empty and longer names are cut to 64 characters, the same limit
		// writeUtf and readUtf use.
		clip = clip == null ? "" : clip.length() > 64 ? clip.substring(0, 64) : clip;
		startTick = Math.max(0L, startTick);
		// A clip always lasts 1 to 200 ticks, so 0 becomes 1 and 500 becomes 200.
		ticks = Math.clamp(ticks, 1, 200);
	}

	private HollowFormActionPayload(RegistryFriendlyByteBuf buffer) {
		this(buffer.readVarInt(), buffer.readUtf(64), buffer.readVarLong(), buffer.readVarInt());
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeVarInt(playerId);
		buffer.writeUtf(clip, 64);
		buffer.writeVarLong(startTick);
		buffer.writeVarInt(ticks);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(HollowFormActionPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.hollowform.HollowFormClient")
						.getMethod("play", int.class, String.class, long.class, int.class)
						.invoke(null, payload.playerId(), payload.clip(), payload.startTick(), payload.ticks());
			} catch (ReflectiveOperationException exception) {
				// The client class is absent outside a client.
				BleachcraftMod.LOGGER.debug("Hollow form action ignored outside a client", exception);
			}
		});
	}
}
