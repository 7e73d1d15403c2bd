package net.mcreator.bleachcraft.story.quest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jspecify.annotations.Nullable;

/**
 * The server's verdict on which NPCs carry a quest mark, keyed by story id,
 * plus the area guide lines, sent down in one packet.
 *
 * <p>Carries no positions and no dimension.
 */
public record QuestNpcMarkerPayload(Map<String, QuestNpcMarkers.Mark> marks, List<GuideLine> guide)
        implements CustomPacketPayload {

    /**
     * One active quest, for the area guide: the story, who to look for, and
     * the quest's title key.
     */
    public record GuideLine(String story, String npcName, String questTitle) {
        public GuideLine {
            story = story == null ? "" : story;
            npcName = npcName == null ? "" : npcName;
            questTitle = questTitle == null ? "" : questTitle;
        }

        /** The hint translation key, derived from the title key by suffix;
         *  empty when the title key does not end in {@code .title}. */
        public String hintKey() {
            // For example, "q.intro.title" becomes "q.intro.hint".
            return questTitle.endsWith(".title")
                    ? questTitle.substring(0, questTitle.length() - ".title".length()) + ".hint" : "";
        }
    }

    public static final CustomPacketPayload.Type<QuestNpcMarkerPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "quest_npc_markers"));

    // Every list is bounded on the wire, both ways.
    private static final int MAX = 256;

    public static final StreamCodec<RegistryFriendlyByteBuf, QuestNpcMarkerPayload> STREAM_CODEC =
            CustomPacketPayload.<RegistryFriendlyByteBuf, QuestNpcMarkerPayload>codec(
                    (payload, buffer) -> payload.write(buffer),
                    buffer -> read(buffer));

    /** Nothing marked. The cleared state. */
    public static final QuestNpcMarkerPayload NONE =
            new QuestNpcMarkerPayload(Map.of(), List.of());

    public QuestNpcMarkerPayload {
        // Copied so that the payload cannot be changed after it is built; null becomes empty.
        marks = marks == null ? Map.of() : Map.copyOf(marks);
        guide = guide == null ? List.of() : List.copyOf(guide);
    }

    private static QuestNpcMarkerPayload read(RegistryFriendlyByteBuf buffer) {
        // The claimed size is capped on read, so a large count cannot make the reader loop without
        // limit.
        int size = Math.min(MAX, buffer.readVarInt());
        Map<String, QuestNpcMarkers.Mark> marks = new HashMap<>();
        for (int i = 0; i < size; i++) {
            String npc = buffer.readUtf(64);
            // An ordinal outside the Mark enum drops that entry; the string has still been read,
            // so the buffer stays aligned.
            int ordinal = buffer.readByte();
            if (ordinal >= 0 && ordinal < QuestNpcMarkers.Mark.values().length) {
                marks.put(npc, QuestNpcMarkers.Mark.values()[ordinal]);
            }
        }
        int lines = Math.min(MAX, buffer.readVarInt());
        List<GuideLine> guide = new ArrayList<>();
        for (int i = 0; i < lines; i++) {
            guide.add(new GuideLine(buffer.readUtf(256), buffer.readUtf(256), buffer.readUtf(256)));
        }
        return new QuestNpcMarkerPayload(marks, guide);
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // Only the first MAX entries in iteration order are sent; for a HashMap copy that order is
        // not defined.
        int size = Math.min(MAX, marks.size());
        buffer.writeVarInt(size);
        int written = 0;
        for (var entry : marks.entrySet()) {
            // Stops after exactly the count written above, so the reader and writer agree.
            if (written++ >= size) break;
            buffer.writeUtf(entry.getKey(), 64);
            // Written as one byte, so Mark must keep its ordinals within byte range and in the
            // same order on both sides.
            buffer.writeByte(entry.getValue().ordinal());
        }
        int lines = Math.min(MAX, guide.size());
        buffer.writeVarInt(lines);
        for (int i = 0; i < lines; i++) {
            GuideLine line = guide.get(i);
            buffer.writeUtf(line.story(), 256);
            buffer.writeUtf(line.npcName(), 256);
            buffer.writeUtf(line.questTitle(), 256);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    // ---- the client's copy ---------------------------------------------------

    /** What this client is currently being shown. */
    private static volatile QuestNpcMarkerPayload clientView = NONE;
    /**
     * Volatile because it is read on the render thread and written by work enqueued from the
     * network thread.
     */
    private static volatile int clientRevision;

    public static QuestNpcMarkerPayload clientView() {
        return clientView;
    }

    /** Bumped once per update this client has applied, including the ones
     *  that cleared it. */
    public static int clientRevision() {
        return clientRevision;
    }

    public static QuestNpcMarkers.@Nullable Mark clientMark(@Nullable String npcId) {
        return npcId == null ? null : clientView.marks().get(npcId);
    }

    public static void clearClient() {
        clientView = NONE;
        // Bumped on clear as well, so watchers notice a reset even though the view is the same
        // NONE instance.
        clientRevision++;
    }

    public static void handle(QuestNpcMarkerPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Replaced wholesale rather than merged, so an empty update clears
            // what was shown before.
            clientView = payload;
            clientRevision++;
        });
    }
}
