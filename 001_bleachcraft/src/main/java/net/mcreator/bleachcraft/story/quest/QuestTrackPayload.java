/*
 * Sends a quest id from the client to the server. There, on queued work, QuestService tracks that
 * quest for the sending player. The codec caps the id at 128 characters in both directions, and a
 * null id becomes an empty string.
 */
package net.mcreator.bleachcraft.story.quest;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client asks the server to track this quest (an empty id is passed on as-is).
 */
public record QuestTrackPayload(String questId) implements CustomPacketPayload {
	public static final Type<QuestTrackPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "quest_track"));

	public static final StreamCodec<RegistryFriendlyByteBuf, QuestTrackPayload> STREAM_CODEC = CustomPacketPayload.codec(
			(payload, buf) -> buf.writeUtf(payload.questId(), 128),
			buf -> new QuestTrackPayload(buf.readUtf(128)));

	public QuestTrackPayload {
		questId = questId == null ? "" : questId;
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(QuestTrackPayload payload, IPayloadContext context) {
		// Runs as enqueued work rather than on the network callback. If the context player is not
		// a ServerPlayer, nothing is done.
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer player) {
				QuestService.track(player, payload.questId());
			}
		});
	}
}
