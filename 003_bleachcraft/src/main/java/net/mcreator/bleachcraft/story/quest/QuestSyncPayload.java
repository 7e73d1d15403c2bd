/*
 * Builds a snapshot of a player's quest log on the server, encodes it to and from network bytes,
 * and keeps the latest received snapshot in a client-side cache. On the server, of() turns each
 * log entry into a flat Quest view holding objective lines and reward strings, and puts active
 * quests before completed ones. write() and read() must handle the fields in exactly the same
 * order, and read() clamps every length it receives. On the client, handle() defers
 * applyClientView(), which swaps the cached snapshot and bumps a revision counter. staged() reuses
 * the same view path for a progress state chosen by the caller.
 */
package net.mcreator.bleachcraft.story.quest;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.BleachServerConfig;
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
 * Quest-Log-Snapshot, server -> client. Enthaelt Quest-IDs, Texte/Lang-Keys, Zaehler,
 * Flaggen und Belohnungen als Strings.
 */
public record QuestSyncPayload(List<Quest> quests, String tracked) implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<QuestSyncPayload> TYPE = new CustomPacketPayload.Type<>(
			Identifier.fromNamespaceAndPath("bleachcraft", "quest_sync"));

	/**
	 * The codec delegates to write and read, which must mirror each other field for field.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, QuestSyncPayload> STREAM_CODEC = CustomPacketPayload
			.codec(QuestSyncPayload::write, QuestSyncPayload::read);

	/**
	 * count is the objective's target, progress is the amount shown, and current marks the
	 * objective being worked on.
	 */
	public record Line(String text, String type, int count, int progress, boolean current, boolean done) {
	}

	public record Quest(String id, String title, String summary, String category, String questline, String giverName,
			String turnInName, String state, List<Line> lines, List<String> rewards) {
	}

	public QuestSyncPayload {
		// List.copyOf makes the snapshot immutable and rejects null elements; a null tracked id
		// becomes an empty string, so write never receives null.
		quests = List.copyOf(quests);
		tracked = tracked == null ? "" : tracked;
	}

	/** Liste "aktiv zuerst, abgeschlossen danach", auf MAX_QUESTS gekappt. */
	public static QuestSyncPayload of(QuestLog log) {
		List<Quest> active = new java.util.ArrayList<>();
		List<Quest> done = new java.util.ArrayList<>();
		for (var entry : log.quests().entrySet()) {
			QuestDefinition def = QuestRegistry.get(entry.getKey());
			// Log entries whose id has no registered definition are dropped from the snapshot.
			if (def == null)
				continue;
			Quest view = view(def, entry.getValue());
			(entry.getValue().status() == QuestLog.Status.COMPLETE ? done : active).add(view);
		}
		List<Quest> all = new java.util.ArrayList<>(active);
		all.addAll(done);
		// Active quests come first, so the cap drops completed quests before active ones: 60
		// active and 10 done keeps all 60 active plus the first 4 done.
		if (all.size() > MAX_QUESTS)
			all = all.subList(0, MAX_QUESTS);
		return new QuestSyncPayload(all, log.tracked());
	}

	static Quest view(QuestDefinition def, QuestLog.Progress progress) {
		List<Line> lines = new java.util.ArrayList<>();
		boolean complete = progress.status() == QuestLog.Status.COMPLETE;
		for (int i = 0; i < def.objectives().size(); i++) {
			QuestDefinition.Objective o = def.objectives().get(i);
			boolean done = complete || i < progress.stage();
			int count = done ? o.count() : progress.count(i);
			lines.add(new Line(o.text(), o.type().name(), o.count(), count, !complete && i == progress.stage(), done));
		}
		List<String> rewards = new java.util.ArrayList<>();
		// Souls are scaled by server config before sending, and a zero or negative base amount is
		// left out.
		if (def.rewards().souls() > 0)
			rewards.add("souls:" + BleachServerConfig.scaleQuestSouls(def.rewards().souls()));
		def.rewards().items().forEach((item, count) -> rewards.add("item:" + item + ":" + count));
		for (FactionIdentity.Faction f : FactionIdentity.Faction.values()) {
			int change = def.rewards().loyalty().get(f);
			// Only factions with a non-zero loyalty change produce a "loyalty:FACTION:change"
			// entry.
			if (change != 0)
				rewards.add("loyalty:" + f.name() + ":" + change);
		}
		return new Quest(def.id(), def.title(), def.summary(), def.category(), def.questline(), nameOf(def.giver()),
				nameOf(def.turnIn()), QuestRules.state(def, progress).name(), lines, rewards);
	}

	private static String nameOf(@Nullable String npc) {
		StoryNpcDefinition st = StoryNpcs.byId(npc);
		// An unknown NPC yields an empty string instead of a name key.
		return st == null ? "" : st.nameKey();
	}

	static final int MAX_QUESTS = 64;

	private static QuestSyncPayload read(RegistryFriendlyByteBuf buf) {
		// Lengths read from the wire are clamped to 64 quests, 64 lines and 32 rewards before the
		// lists are allocated.
		int n = Math.min(MAX_QUESTS, buf.readVarInt());
		List<Quest> quests = new java.util.ArrayList<>(n);
		for (int qi = 0; qi < n; qi++) {
			// The strings are read in the same order that write emits them.
			String id = buf.readUtf(), title = buf.readUtf(), summary = buf.readUtf(), cat = buf.readUtf(),
					line = buf.readUtf(), giver = buf.readUtf(), turnIn = buf.readUtf(), state = buf.readUtf();
			int m = Math.min(64, buf.readVarInt());
			List<Line> lines = new java.util.ArrayList<>(m);
			for (int i = 0; i < m; i++)
				lines.add(new Line(buf.readUtf(), buf.readUtf(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean(),
						buf.readBoolean()));
			int r = Math.min(32, buf.readVarInt());
			List<String> rewards = new java.util.ArrayList<>(r);
			for (int j = 0; j < r; j++)
				rewards.add(buf.readUtf());
			quests.add(new Quest(id, title, summary, cat, line, giver, turnIn, state, lines, rewards));
		}
		// The tracked id follows after all quests, matching the last write call.
		return new QuestSyncPayload(quests, buf.readUtf());
	}

	private void write(RegistryFriendlyByteBuf buf) {
		buf.writeVarInt(quests.size());
		for (Quest q : quests) {
			buf.writeUtf(q.id());
			buf.writeUtf(q.title());
			buf.writeUtf(q.summary());
			buf.writeUtf(q.category());
			buf.writeUtf(q.questline());
			buf.writeUtf(q.giverName());
			buf.writeUtf(q.turnInName());
			buf.writeUtf(q.state());
			buf.writeVarInt(q.lines().size());
			for (Line l : q.lines()) {
				buf.writeUtf(l.text());
				buf.writeUtf(l.type());
				buf.writeVarInt(l.count());
				buf.writeVarInt(l.progress());
				buf.writeBoolean(l.current());
				buf.writeBoolean(l.done());
			}
			buf.writeVarInt(q.rewards().size());
			for (String rw : q.rewards())
				buf.writeUtf(rw);
		}
		buf.writeUtf(tracked);
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/** Client-seitiger Cache -- gefuellt vom Handler. */
	private static volatile QuestSyncPayload clientView = new QuestSyncPayload(List.of(), "");
	/**
	 * Incremented on each applied snapshot, so client code can compare revisions to notice new
	 * data.
	 */
	private static volatile int clientRevision;

	public static QuestSyncPayload clientView() {
		return clientView;
	}

	public static int clientRevision() {
		return clientRevision;
	}

	public static void handle(QuestSyncPayload payload, IPayloadContext context) {
		// The cache update is queued through the payload context instead of running directly in
		// the handler.
		context.enqueueWork(() -> applyClientView(payload));
	}

	public static void applyClientView(QuestSyncPayload payload) {
		clientView = payload;
		clientRevision++;
	}

	/**
	 * Baut eine Snapshot-Quest fuer einen frei waehlbaren Fortschritts-Zustand.
	 */
	public static @Nullable Quest staged(String questId, int stage, int count) {
		QuestDefinition def = QuestRegistry.get(questId);
		if (def == null)
			return null;
		int n = def.objectives().size();
		QuestLog.Progress p = new QuestLog.Progress(n, 0L);
		// A stage at or beyond the objective count marks the whole quest complete; with 3
		// objectives, stage 3 gives every line done.
		if (stage >= n)
			p.complete(0L);
		else {
			for (int i = 0; i < stage; i++)
				p.setCount(i, def.objectives().get(i).count());
			// A negative stage is clamped to 0, and the given count goes to that stage's objective
			// after the earlier objectives were filled to their targets.
			p.setStage(Math.max(0, stage));
			p.setCount(Math.max(0, stage), count);
		}
		return view(def, p);
	}

	/** Bevorzugt die getrackte Quest, sonst die erste nicht abgeschlossene. */
	public @Nullable Quest trackedQuest() {
		Quest firstActive = null;
		for (Quest q : quests) {
			// Completed quests are never chosen. The tracked id wins wherever it appears;
			// otherwise the first non-complete quest in list order is returned, or null if none.
			if (q.state().equals("COMPLETE"))
				continue;
			if (q.id().equals(tracked))
				return q;
			if (firstActive == null)
				firstActive = q;
		}
		return firstActive;
	}
}
