package net.mcreator.bleachcraft.story.oasis;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sends the story voice to the client: a phrase (at most 64 characters), a clear flag, a seed
 * and a display duration in ticks. A null phrase becomes "".
 */
public record StoryVoicePayload(String phrase, boolean clear, int seed, int durationTicks) implements CustomPacketPayload {

	public static final Type<StoryVoicePayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "story_voice"));

	public static final StreamCodec<RegistryFriendlyByteBuf, StoryVoicePayload> STREAM_CODEC = CustomPacketPayload.codec(
			StoryVoicePayload::write, StoryVoicePayload::read);

	/** Client-side: the last received voice and when it arrived ({@link System#nanoTime()}). */
	private static volatile StoryVoicePayload clientView;
	/**
	 * A System.nanoTime() value, comparable only with other nanoTime readings.
	 */
	private static volatile long clientAt;

	public StoryVoicePayload {
		// Never null, so write() always has a string.
		phrase = phrase == null ? "" : phrase;
	}

	private static StoryVoicePayload read(RegistryFriendlyByteBuf buffer) {
		// Fields are read in the order write() writes them; changing one side means changing the
		// other. Phrases are limited to 64 characters on both ends.
		return new StoryVoicePayload(buffer.readUtf(64), buffer.readBoolean(),
				buffer.readVarInt(), buffer.readVarInt());
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		buffer.writeUtf(phrase, 64);
		buffer.writeBoolean(clear);
		// VarInts, so a negative seed takes five bytes.
		buffer.writeVarInt(seed);
		buffer.writeVarInt(durationTicks);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * Null until the first voice arrives.
	 */
	public static StoryVoicePayload clientView() {
		return clientView;
	}

	public static long clientAt() {
		return clientAt;
	}

	public static void handle(StoryVoicePayload payload, IPayloadContext context) {
		// enqueueWork runs the update on the client's main thread. The volatile fields let other
		// threads see the result.
		context.enqueueWork(() -> {
			clientView = payload;
			clientAt = System.nanoTime();
		});
	}
}
