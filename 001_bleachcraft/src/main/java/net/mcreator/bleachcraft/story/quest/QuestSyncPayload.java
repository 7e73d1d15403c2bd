package net.mcreator.bleachcraft.story.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.mcreator.bleachcraft.story.npc.StoryNpcs;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jspecify.annotations.Nullable;

/**
 * Server-to-client view of the player's quest log.
 *
 * <p>The server renders objectives, rewards and states once ({@link #of}) and the client only
 * paints them. Everything is plain strings.</p>
 */
public record QuestSyncPayload(List<Quest> quests, String tracked) implements CustomPacketPayload {
	public static final Type<QuestSyncPayload> TYPE = new Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "quest_sync"));

	/**
	 * Writes and reads must stay in the same field order; any change to write() needs the matching
	 * change in read().
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, QuestSyncPayload> STREAM_CODEC = CustomPacketPayload.codec(
			(payload, buf) -> payload.write(buf),
			buf -> read(buf));

	static final int MAX_QUESTS = 64;

	/** One objective line. {@code current} marks the active step; {@code done} the finished ones. */
	public record Line(String text, String type, int count, int progress,
			boolean current, boolean done) {
	}

	/**
	 * One journal entry. {@code giverName}/{@code turnInName} are NPC name keys (empty when
	 * unknown). {@code rewards} are short codes the screen labels itself.
	 */
	public record Quest(String id, String title, String summary, String category,
			String questline, String giverName, String turnInName, String state,
			List<Line> lines, List<String> rewards) {
	}

	/**
	 * The quest list is copied so later changes to the caller's list never reach a payload already
	 * built or sent; a null tracked id becomes empty.
	 */
	public QuestSyncPayload {
		quests = List.copyOf(quests);
		tracked = tracked == null ? "" : tracked;
	}

	/** Renders the server's quest log as this client view. Completed quests trail the active ones. */
	public static QuestSyncPayload of(QuestLog log) {
		List<Quest> active = new ArrayList<>();
		List<Quest> complete = new ArrayList<>();
		// Entry order follows the log's map, so active and completed quests each keep that order
		// after the split.
		for (Map.Entry<String, QuestLog.Progress> entry : log.quests().entrySet()) {
			QuestDefinition quest = QuestRegistry.get(entry.getKey());
			// Skip log entries whose quest is no longer registered.
			if (quest == null) {
				continue;
			}
			Quest view = view(quest, entry.getValue());
			(entry.getValue().status() == QuestLog.Status.COMPLETE ? complete : active).add(view);
		}
		List<Quest> ordered = new ArrayList<>(active);
		ordered.addAll(complete);

		// Bound the packet to at most MAX_QUESTS entries.
		if (ordered.size() > MAX_QUESTS) {
			// The sublist is a view of the ordered list; it is handed straight to the constructor,
			// which copies it. Cutting after the merge drops completed quests first.
			ordered = ordered.subList(0, MAX_QUESTS);
		}
		return new QuestSyncPayload(ordered, log.tracked());
	}

	/**
	 * Builds one journal entry from a definition and its progress; also used by staged() for
	 * synthetic previews.
	 */
	static Quest view(QuestDefinition quest, QuestLog.Progress progress) {
		List<Line> lines = new ArrayList<>();
		boolean complete = progress.status() == QuestLog.Status.COMPLETE;
		for (int index = 0; index < quest.objectives().size(); index++) {
			QuestDefinition.Objective objective = quest.objectives().get(index);
			// Objectives before the current stage count as done; a completed quest marks every
			// line done.
			boolean done = complete || index < progress.stage();
			// Finished lines show the full target count, e.g. a done "kill 5" line shows 5 of 5
			// whatever count was stored.
			int display = done ? objective.count() : progress.count(index);
			// The current flag is never set on a completed quest, so at most one line is current.
			lines.add(new Line(objective.text(), objective.type().name(), objective.count(),
					display, !complete && index == progress.stage(), done));
		}

		List<String> rewards = new ArrayList<>();
		if (quest.rewards().souls() > 0) {
			rewards.add("souls:" + quest.rewards().souls());
		}
		// Item rewards follow the iteration order of the definition's item map.
		quest.rewards().items().forEach((item, count) -> rewards.add("item:" + item + ":" + count));
		// Walking the enum values gives a fixed reward order and skips factions with zero loyalty
		// gain.
		for (FactionIdentity.Faction faction : FactionIdentity.Faction.values()) {
			int gain = quest.rewards().loyalty().get(faction);
			if (gain != 0) {
				rewards.add("loyalty:" + faction.name() + ":" + gain);
			}
		}

		return new Quest(quest.id(), quest.title(), quest.summary(), quest.category(),
				quest.questline(), nameOf(quest.giver()), nameOf(quest.turnIn()),
				QuestRules.state(quest, progress).name(), lines, rewards);
	}

	/**
	 * The character's display name as a translation key, or empty when the NPC id has no
	 * definition.
	 */
	private static String nameOf(@Nullable String npc) {
		StoryNpcDefinition character = StoryNpcs.byId(npc);
		return character == null ? "" : character.nameKey();
	}

	private static QuestSyncPayload read(RegistryFriendlyByteBuf buf) {
		// Counts read from the wire are capped (64 quests, 64 lines, 32 rewards) to bound
		// allocation; a writer sending more than 64 lines or 32 rewards would leave unread bytes
		// and misalign the later fields.
		int questCount = Math.min(MAX_QUESTS, buf.readVarInt());
		List<Quest> read = new ArrayList<>(questCount);
		for (int q = 0; q < questCount; q++) {
			String id = buf.readUtf();
			String title = buf.readUtf();
			String summary = buf.readUtf();
			String category = buf.readUtf();
			String questline = buf.readUtf();
			String giver = buf.readUtf();
			String turnIn = buf.readUtf();
			String state = buf.readUtf();
			int lineCount = Math.min(64, buf.readVarInt());
			List<Line> lines = new ArrayList<>(lineCount);
			for (int l = 0; l < lineCount; l++) {
				lines.add(new Line(buf.readUtf(), buf.readUtf(), buf.readVarInt(), buf.readVarInt(),
						buf.readBoolean(), buf.readBoolean()));
			}
			int rewardCount = Math.min(32, buf.readVarInt());
			List<String> rewards = new ArrayList<>(rewardCount);
			for (int r = 0; r < rewardCount; r++) {
				rewards.add(buf.readUtf());
			}
			read.add(new Quest(id, title, summary, category, questline, giver, turnIn, state,
					lines, rewards));
		}
		// The tracked id is the last field, after all quests.
		return new QuestSyncPayload(read, buf.readUtf());
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeVarInt(quests.size());
		for (Quest quest : quests) {
			buf.writeUtf(quest.id());
			buf.writeUtf(quest.title());
			buf.writeUtf(quest.summary());
			buf.writeUtf(quest.category());
			buf.writeUtf(quest.questline());
			buf.writeUtf(quest.giverName());
			buf.writeUtf(quest.turnInName());
			buf.writeUtf(quest.state());
			buf.writeVarInt(quest.lines().size());
			for (Line line : quest.lines()) {
				buf.writeUtf(line.text());
				buf.writeUtf(line.type());
				buf.writeVarInt(line.count());
				buf.writeVarInt(line.progress());
				buf.writeBoolean(line.current());
				buf.writeBoolean(line.done());
			}
			buf.writeVarInt(quest.rewards().size());
			for (String reward : quest.rewards()) {
				buf.writeUtf(reward);
			}
		}
		buf.writeUtf(tracked);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	// ─── client ───

	private static volatile QuestSyncPayload clientView = new QuestSyncPayload(List.of(), "");
	private static volatile int clientRevision;

	public static QuestSyncPayload clientView() {
		return clientView;
	}

	/** Bumped on every sync so screens can tell the view changed. */
	public static int clientRevision() {
		return clientRevision;
	}

	/**
	 * The handler schedules the update through the context's work queue instead of applying it on
	 * the network thread.
	 */
	public static void handle(QuestSyncPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> applyClientView(payload));
	}

	/**
	 * Swaps the whole view, then bumps the revision, so a screen that sees a new revision reads
	 * the new view.
	 */
	public static void applyClientView(QuestSyncPayload payload) {
		clientView = payload;
		clientRevision++;
	}

	/**
	 * A synthetic view of a registered quest at the given stage and count; a stage at or past
	 * the last objective yields a completed quest.
	 */
	public static @Nullable Quest staged(String questId, int stage, int count) {
		QuestDefinition quest = QuestRegistry.get(questId);
		if (quest == null) {
			return null;
		}
		int objectives = quest.objectives().size();
		// A fresh progress for this objective count; 0L is passed as the time value.
		QuestLog.Progress progress = new QuestLog.Progress(objectives, 0L);
		if (stage >= objectives) {
			progress.complete(0L);
		} else {
			// Objectives before the requested stage get their full counts; for example, stage 2
			// fills objectives 0 and 1.
			for (int index = 0; index < stage; index++) {
				progress.setCount(index, quest.objectives().get(index).count());
			}
			// A negative stage is clamped to 0, so the given count goes to the first objective.
			progress.setStage(Math.max(0, stage));
			progress.setCount(Math.max(0, stage), count);
		}
		return view(quest, progress);
	}

	/** The quest the HUD should scroll: the player's pick if still active, else the first one. */
	public @Nullable Quest trackedQuest() {
		Quest first = null;
		for (Quest quest : quests) {
			// Matches the name of the COMPLETE state written by view().
			if (quest.state().equals("COMPLETE")) {
				continue;
			}
			// The tracked id wins only when its quest is not complete; otherwise the first active
			// quest in list order is used.
			if (quest.id().equals(tracked)) {
				return quest;
			}
			if (first == null) {
				first = quest;
			}
		}
		return first;
	}
}
