/*
 * Carries one voice line, a clear flag, a seed and a duration in ticks as a custom packet payload,
 * encoded and decoded by write and read in the same field order. Its handler keeps only the newest
 * payload and its arrival time in static fields, which client code reads through clientView() and
 * clientAt().
 */
package net.mcreator.bleachcraft.story.oasis;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The campfire voice: a line with no speaker, shown on the client for a given duration.
 */
public record StoryVoicePayload(String phrase, boolean clear, int seed, int durationTicks)
        implements CustomPacketPayload {

    public static final Type<StoryVoicePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("bleachcraft", "story_voice"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StoryVoicePayload> STREAM_CODEC =
            CustomPacketPayload.codec(StoryVoicePayload::write, StoryVoicePayload::read);

    /**
     * A null phrase becomes empty so write never receives null.
     */
    public StoryVoicePayload {
        phrase = phrase == null ? "" : phrase;
    }

    /**
     * Must read in exactly the order write writes; the phrase is limited to 64 characters on both
     * sides.
     */
    private static StoryVoicePayload read(RegistryFriendlyByteBuf buf) {
        return new StoryVoicePayload(buf.readUtf(64), buf.readBoolean(),
                buf.readVarInt(), buf.readVarInt());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeUtf(phrase, 64);
        buf.writeBoolean(clear);
        buf.writeVarInt(seed);
        buf.writeVarInt(durationTicks);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** Client-side view, written by the handler, with its arrival time. */
    private static volatile StoryVoicePayload clientView;
    private static volatile long clientAt;

    public static StoryVoicePayload clientView() {
        return clientView;
    }

    public static long clientAt() {
        return clientAt;
    }

    /**
     * Runs the update on the main thread via enqueueWork. Before any arrival clientView() returns
     * null and clientAt() returns 0. The time comes from System.nanoTime, so it is only comparable
     * with other nanoTime readings.
     */
    public static void handle(StoryVoicePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            clientView = payload;
            clientAt = System.nanoTime();
        });
    }
}
