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
 * S2C — the markers over citizen NPCs: a mark ({@link QuestNpcMarkers.Mark})
 * per NPC name, plus {@link GuideLine}s naming the citizen tied to a quest.
 */
public record QuestNpcMarkerPayload(Map<String, QuestNpcMarkers.Mark> marks, List<GuideLine> guide)
		implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<QuestNpcMarkerPayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "quest_npc_markers"));

	public static final StreamCodec<RegistryFriendlyByteBuf, QuestNpcMarkerPayload> STREAM_CODEC = CustomPacketPayload
			.codec(QuestNpcMarkerPayload::write, QuestNpcMarkerPayload::read);

	public static final QuestNpcMarkerPayload NONE = new QuestNpcMarkerPayload(Map.of(), List.of());

	private static final int MAX = 256;

	/**
	 * A story, the named citizen and the quest title key; {@code hintKey()}
	 * derives the matching hint line from the title key.
	 */
	public record GuideLine(String story, String npcName, String questTitle) {
		public GuideLine {
			story = story == null ? "" : story;
			npcName = npcName == null ? "" : npcName;
			questTitle = questTitle == null ? "" : questTitle;
		}

		/** The translation prefix shared with the quest title (`…X.title` → `…X.hint`). */
		public String hintKey() {
			// Only keys ending in ".title" have a hint; e.g. "q.intro.title" gives "q.intro.hint",
			// anything else gives "".
			return questTitle.endsWith(".title") ? questTitle.substring(0, questTitle.length() - ".title".length()) + ".hint" : "";
		}
	}

	private static QuestNpcMarkerPayload read(RegistryFriendlyByteBuf buffer) {
		// The count is capped on read as on write, so a larger sent count cannot force more than
		// MAX reads.
		int size = Math.min(MAX, buffer.readVarInt());
		Map<String, QuestNpcMarkers.Mark> marks = new HashMap<>();
		for (int i = 0; i < size; i++) {
			// Names longer than 64 characters fail both writeUtf and readUtf, so marked NPC names
			// must fit that limit.
			String npc = buffer.readUtf(64);
			// Marks travel as their ordinal in one byte; out-of-range values are skipped, so
			// reordering or adding Mark constants changes the wire meaning.
			int ordinal = buffer.readByte();
			if (ordinal >= 0 && ordinal < QuestNpcMarkers.Mark.values().length)
				marks.put(npc, QuestNpcMarkers.Mark.values()[ordinal]);
		}
		int lines = Math.min(MAX, buffer.readVarInt());
		List<GuideLine> guide = new ArrayList<>();
		for (int i = 0; i < lines; i++)
			guide.add(new GuideLine(buffer.readUtf(256), buffer.readUtf(256), buffer.readUtf(256)));
		return new QuestNpcMarkerPayload(marks, guide);
	}

	private void write(RegistryFriendlyByteBuf buffer) {
		int size = Math.min(MAX, marks.size());
		buffer.writeVarInt(size);
		int written = 0;
		for (Map.Entry<String, QuestNpcMarkers.Mark> entry : marks.entrySet()) {
			// The count was already written as at most MAX, so iteration must stop at that count
			// to stay in step with read.
			if (written++ >= size)
				break;
			buffer.writeUtf(entry.getKey(), 64);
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
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/** The latest marker view from the server (client-side). */
	private static volatile QuestNpcMarkerPayload clientView = NONE;
	/** Bumped on every swap to the view — the render cache's staleness key. */
	private static volatile int clientRevision;

	public QuestNpcMarkerPayload {
		// Nulls become empty collections and both are copied immutably, so clientView cannot
		// change under the renderer after a swap.
		marks = marks == null ? Map.of() : Map.copyOf(marks);
		guide = guide == null ? List.of() : List.copyOf(guide);
	}

	public static QuestNpcMarkerPayload clientView() {
		return clientView;
	}

	/** Increases with every payload application or clear — render caches rebuild on change. */
	public static int clientRevision() {
		return clientRevision;
	}

	/** Reserved name prefix: {@code #level:<n>} carries a level through the marks map. */
	public static final String LEVEL = "#level:";

	/** The mark over an NPC on the client (null = unmarked). */
	public static QuestNpcMarkers.@Nullable Mark clientMark(@Nullable String npcId) {
		return npcId == null ? null : clientView.marks().get(npcId);
	}

	public static void clearClient() {
		clientView = NONE;
		clientRevision++;
	}

	public static void handle(QuestNpcMarkerPayload payload, IPayloadContext context) {
		// The swap runs on the client main thread, and the revision is bumped after the view is
		// set so a cache keyed on it never sees the new revision with the old view.
		context.enqueueWork(() -> {
			clientView = payload;
			clientRevision++;
		});
	}
}
