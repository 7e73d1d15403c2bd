/*
 * Carries a quest id from client to server and, on the main work queue, routes it to QuestService:
 * an empty id untracks, the RESUME sentinel resumes automatic tracking, and any other id tracks
 * that quest.
 */
package net.mcreator.bleachcraft.story.quest;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: track a quest, stop tracking (empty id), or resume automatic
 * tracking by sending the {@link #RESUME} sentinel.
 */
public record QuestTrackPayload(String questId) implements CustomPacketPayload {
    /** Sentinel id meaning "resume automatic tracking". */
    public static final String RESUME = "*";

    public static final Type<QuestTrackPayload> TYPE = new Type<>(
        Identifier.fromNamespaceAndPath("bleachcraft", "quest_track"));
    /**
     * Both directions cap the id at 128 characters, so a longer id fails to encode or decode
     * instead of being cut short.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, QuestTrackPayload> STREAM_CODEC =
        CustomPacketPayload.codec(
            (payload, buffer) -> buffer.writeUtf(payload.questId(), 128),
            buffer -> new QuestTrackPayload(buffer.readUtf(128)));

    /**
     * A null id becomes empty, so handle treats it as an untrack request.
     */
    public QuestTrackPayload { questId = questId == null ? "" : questId; }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(QuestTrackPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only a server-side player can be acted on; for any other sender the work does
            // nothing.
            if (!(context.player() instanceof ServerPlayer player)) return;
            // The sentinel is checked before the general case, so "*" is never passed to track as
            // a quest id.
            if (payload.questId().isEmpty()) QuestService.untrack(player);
            else if (RESUME.equals(payload.questId())) QuestService.resumeTracking(player);
            else QuestService.track(player, payload.questId());
        });
    }
}
