/*
 * Carries a server order to play a named Hollow-form animation clip on one player and forwards it
 * to the client. The compact constructor bounds every field, write and the buffer constructor must
 * keep the same field order, and handle looks up the client class by reflection only when a cue is
 * handled.
 */
package net.mcreator.bleachcraft.network;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The server's order to play a Hollow-form animation clip on a player.
 *
 * <p>{@link #playerId} is the player the clip belongs to; {@link #clip} names the clip to play.
 * {@link #startTick} and {@link #ticks} give its start and length.
 */
public record HollowFormActionPayload(int playerId, String clip, long startTick, int ticks) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<HollowFormActionPayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "hollow_form_action"));

	public static final StreamCodec<RegistryFriendlyByteBuf, HollowFormActionPayload> STREAM_CODEC = CustomPacketPayload.codec(
	HollowFormActionPayload::write, HollowFormActionPayload::new);

	/**
	 * playerId and startTick are floored at 0 and the clip is cut to 64 characters. ticks is
	 * clamped to 1..200, so 0 plays for one tick and 500 for 200.
	 */
	public HollowFormActionPayload {
		playerId = Math.max(0, playerId);
		clip = clip == null ? "" : clip.length() > 64 ? clip.substring(0, 64) : clip;
		startTick = Math.max(0, startTick);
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
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(HollowFormActionPayload message, IPayloadContext context) {
		context.enqueueWork(() -> {
			try {
				Class.forName("net.mcreator.bleachcraft.client.hollowform.HollowFormClient")
						.getMethod("play", int.class, String.class, long.class, int.class)
						.invoke(null, message.playerId(), message.clip(), message.startTick(), message.ticks());
			} catch (ReflectiveOperationException cause) {
				// Any reflective failure, including an exception thrown inside play, is logged at
				// debug level and the clip is skipped.
				BleachcraftMod.LOGGER.debug("Hollow form action ignored outside a client", cause);
			}
		});
	}
}
