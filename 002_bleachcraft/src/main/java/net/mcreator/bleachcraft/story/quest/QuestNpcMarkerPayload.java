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
 * Quest overlay data sent to the client: the mark of each quest NPC and one
 * guide line per entry of the guidance set.
 *
 * <p>{@code guide} carries only the story, the NPC name and the title key of
 * each quest; the hint line is resolved client-side from
 * {@link GuideLine#hintKey()}.
 */
public record QuestNpcMarkerPayload(
        Map<String, QuestNpcMarkers.Mark> marks,
        List<QuestNpcMarkerPayload.GuideLine> guide) implements CustomPacketPayload {

    /** One quest's guidance: the story and NPC name ("" = none) plus the title key. */
    public record GuideLine(String story, String npcName, String questTitle) {
        public GuideLine {
            story = story == null ? "" : story;
            npcName = npcName == null ? "" : npcName;
            questTitle = questTitle == null ? "" : questTitle;
        }

        /** The hint key derived from the title key ({@code ….title} → {@code ….hint}),
         *  or "" if the title key does not end in {@code .title}. */
        public String hintKey() {
            // For example, "quest.a.title" becomes "quest.a.hint".
            return questTitle.endsWith(".title")
                    ? questTitle.substring(0, questTitle.length() - ".title".length()) + ".hint" : "";
        }
    }

    public static final CustomPacketPayload.Type<QuestNpcMarkerPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("bleachcraft", "quest_npc_markers"));
    public static final StreamCodec<RegistryFriendlyByteBuf, QuestNpcMarkerPayload> STREAM_CODEC =
            CustomPacketPayload.codec(QuestNpcMarkerPayload::write, QuestNpcMarkerPayload::read);
    public static final QuestNpcMarkerPayload NONE = new QuestNpcMarkerPayload(Map.of(), List.of());
    /**
     * Caps the number of marks and guide lines on both write and read.
     */
    private static final int MAX = 256;
    public static final String LEVEL = "#level:";

    /** Makes immutable copies; a null map or list becomes empty. */
    public QuestNpcMarkerPayload {
        // Map.copyOf and List.copyOf reject null keys, values and elements.
        marks = marks == null ? Map.of() : Map.copyOf(marks);
        guide = guide == null ? List.of() : List.copyOf(guide);
    }

    private static QuestNpcMarkerPayload read(RegistryFriendlyByteBuf in) {
        // Read uses the same cap as write, so the counts agree for packets this class writes.
        int size = Math.min(MAX, in.readVarInt());
        Map<String, QuestNpcMarkers.Mark> marks = new HashMap<>();
        for (int i = 0; i < size; i++) {
            // The string limits match write. A longer id or text fails when encoding.
            String npc = in.readUtf(64);
            int ordinal = in.readByte();
            // An unknown ordinal is dropped after its byte is read, so the stream stays aligned.
            if (ordinal >= 0 && ordinal < QuestNpcMarkers.Mark.values().length) marks.put(npc, QuestNpcMarkers.Mark.values()[ordinal]);
        }
        int lines = Math.min(MAX, in.readVarInt());
        List<GuideLine> guide = new ArrayList<>();
        for (int i = 0; i < lines; i++) guide.add(new GuideLine(in.readUtf(256), in.readUtf(256), in.readUtf(256)));
        return new QuestNpcMarkerPayload(marks, guide);
    }

    private void write(RegistryFriendlyByteBuf out) {
        int size = Math.min(MAX, marks.size());
        out.writeVarInt(size);
        int written = 0;
        for (Map.Entry<String, QuestNpcMarkers.Mark> entry : marks.entrySet()) {
            // Map.copyOf has no defined iteration order, so which marks are kept beyond 256 is
            // arbitrary.
            if (written++ >= size) break;
            out.writeUtf(entry.getKey(), 64);
            out.writeByte(entry.getValue().ordinal());
        }
        int lines = Math.min(MAX, guide.size());
        out.writeVarInt(lines);
        for (int i = 0; i < lines; i++) { GuideLine g = guide.get(i); out.writeUtf(g.story(), 256); out.writeUtf(g.npcName(), 256); out.writeUtf(g.questTitle(), 256); }
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Volatile, so readers see the latest view without locking.
     */
    private static volatile QuestNpcMarkerPayload clientView = NONE;
    /** Bumps on every applied packet and on every clear. */
    private static volatile int clientRevision;

    public static QuestNpcMarkerPayload clientView() {
        return clientView;
    }

    public static int clientRevision() {
        return clientRevision;
    }

    public static QuestNpcMarkers.@Nullable Mark clientMark(@Nullable String npcId) {
        return npcId == null ? null : clientView.marks().get(npcId);
    }

    public static void clearClient() {
        clientView = NONE;
        // The revision changes even when the new view equals the old one, so readers can detect
        // every apply and clear.
        clientRevision++;
    }

    /** Applies the payload as the client view on the main thread. */
    public static void handle(QuestNpcMarkerPayload payload, IPayloadContext context) {
        // Work is enqueued so the view and revision are changed on the main thread rather than on
        // the network thread.
        context.enqueueWork(() -> { clientView = payload; clientRevision++; });
    }
}
