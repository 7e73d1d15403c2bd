package net.mcreator.bleachcraft.story.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
 * Displayable quest state as one snapshot: every quest in the player's log (active
 * first, then completed) with per-objective progress, giver/turn-in name keys,
 * rewards, and the tracked quest. Quest ids unknown to the registry are skipped.
 */
public record QuestSyncPayload(List<Quest> quests, String tracked, boolean untracked)
        implements CustomPacketPayload {
    public static final Type<QuestSyncPayload> TYPE = new Type<>(
        Identifier.fromNamespaceAndPath("bleachcraft", "quest_sync"));
    public static final StreamCodec<RegistryFriendlyByteBuf, QuestSyncPayload> STREAM_CODEC =
        CustomPacketPayload.codec(QuestSyncPayload::write, QuestSyncPayload::read);

    /**
     * Applied when building a snapshot and again when reading one, so a received count cannot size
     * an unbounded list.
     */
    static final int MAX_QUESTS = 64;

    /**
     * volatile so a thread other than the writer sees the most recently published snapshot.
     */
    private static volatile QuestSyncPayload clientView =
        new QuestSyncPayload(List.of(), "", false);

    private static volatile int CLIENT_REVISION;

    public QuestSyncPayload {
        // List.copyOf makes the list immutable, detaches it from a subList view, and rejects null
        // entries.
        quests = List.copyOf(quests);
        tracked = tracked == null ? "" : tracked;
    }

    /** With tracking left on. */
    public QuestSyncPayload(List<Quest> quests, String tracked) {
        this(quests, tracked, false);
    }

    public record Quest(String id, String title, String summary, String category,
                        String questline, String giverName, String turnInName,
                        String state, List<Line> lines, List<String> rewards) {}

    public record Line(String text, String type, int count, int progress,
                       boolean current, boolean done) {}

    /** Snapshot a player's quest log at level 0. */
    public static QuestSyncPayload of(QuestLog log) {
        return of(log, 0);
    }

    /** @param level the level used to scale order quest soul rewards (0 = unscaled). */
    public static QuestSyncPayload of(QuestLog log, int level) {
        List<Quest> active = new ArrayList<>();
        List<Quest> done = new ArrayList<>();
        for (Map.Entry<String, QuestLog.Progress> e : log.quests().entrySet()) {
            QuestDefinition def = QuestRegistry.get(e.getKey());
            if (def == null) continue;
            Quest view = view(def, e.getValue(), level);
            (e.getValue().status() == QuestLog.Status.COMPLETE ? done : active).add(view);
        }
        List<Quest> all = new ArrayList<>(active);
        all.addAll(done);
        // Trimming happens after ordering, so completed quests are dropped before active ones.
        if (all.size() > MAX_QUESTS) all = all.subList(0, MAX_QUESTS);
        return new QuestSyncPayload(all, log.tracked(), log.untracked());
    }

    /** One entry at level 0. */
    static Quest view(QuestDefinition def, QuestLog.Progress progress) {
        return view(def, progress, 0);
    }

    /** One entry. Stages before the current one (or all, once complete) show their
     *  full count and are marked done. Rewards are encoded as {@code souls:<n>},
     *  {@code item:<id>:<n>} and {@code loyalty:<faction>:<delta>}; order quests with
     *  a level show the level-scaled {@link OrderRules#souls} figure. */
    static Quest view(QuestDefinition def, QuestLog.Progress progress, int level) {
        List<Line> lines = new ArrayList<>();
        boolean complete = progress.status() == QuestLog.Status.COMPLETE;
        for (int i = 0; i < def.objectives().size(); i++) {
            QuestDefinition.Objective o = def.objectives().get(i);
            // Once complete, every line is marked done and none is current.
            boolean done = complete || i < progress.stage();
            // Done lines show their full count, whatever count is stored.
            int count = done ? o.count() : progress.count(i);
            lines.add(new Line(o.text(), o.type().name(), o.count(), count,
                !complete && i == progress.stage(), done));
        }
        List<String> rewards = new ArrayList<>();
        if (def.rewards().souls() > 0) {
            // A level of 0 leaves order souls unscaled.
            long base = def.isOrder() && level > 0
                ? OrderRules.souls(def.rewards().souls(), def.order().difficulty(), level)
                : def.rewards().souls();
            // Config scaling is applied after any level scaling.
            rewards.add("souls:" + BleachServerConfig.scaleQuestSouls(base));
        }
        def.rewards().items().forEach((item, n) -> rewards.add("item:" + item + ":" + n));
        for (FactionIdentity.Faction f : FactionIdentity.Faction.values()) {
            int delta = def.rewards().loyalty().get(f);
            // Zero loyalty deltas are left out of the rewards.
            if (delta != 0) rewards.add("loyalty:" + f.name() + ":" + delta);
        }
        return new Quest(def.id(), def.title(), def.summary(), def.category(),
            def.questline(), nameOf(def.giver()), nameOf(def.turnIn()),
            QuestRules.state(def, progress).name(), lines, rewards);
    }

    private static String nameOf(@Nullable String npc) {
        StoryNpcDefinition def = StoryNpcs.byId(npc);
        return def == null ? "" : def.nameKey();
    }

    private static QuestSyncPayload read(RegistryFriendlyByteBuf buffer) {
        // Reads are capped at 64 quests, 64 lines per quest and 32 rewards.
        int size = Math.min(MAX_QUESTS, buffer.readVarInt());
        List<Quest> quests = new ArrayList<>(size);
        for (int q = 0; q < size; q++) {
            String id = buffer.readUtf(), title = buffer.readUtf(), summary = buffer.readUtf();
            String category = buffer.readUtf(), questline = buffer.readUtf();
            String giver = buffer.readUtf(), turnIn = buffer.readUtf(), state = buffer.readUtf();
            int lineCount = Math.min(64, buffer.readVarInt());
            List<Line> lines = new ArrayList<>(lineCount);
            for (int l = 0; l < lineCount; l++) {
                lines.add(new Line(buffer.readUtf(), buffer.readUtf(), buffer.readVarInt(),
                    buffer.readVarInt(), buffer.readBoolean(), buffer.readBoolean()));
            }
            int rewardCount = Math.min(32, buffer.readVarInt());
            List<String> rewards = new ArrayList<>(rewardCount);
            for (int r = 0; r < rewardCount; r++) rewards.add(buffer.readUtf());
            quests.add(new Quest(id, title, summary, category, questline, giver, turnIn,
                state, lines, rewards));
        }
        // The field order must mirror write() exactly: quests first, then tracked, then untracked.
        return new QuestSyncPayload(quests, buffer.readUtf(), buffer.readBoolean());
    }

    /**
     * Any change here must be matched in read().
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(quests.size());
        for (Quest q : quests) {
            buffer.writeUtf(q.id()); buffer.writeUtf(q.title()); buffer.writeUtf(q.summary());
            buffer.writeUtf(q.category()); buffer.writeUtf(q.questline());
            buffer.writeUtf(q.giverName()); buffer.writeUtf(q.turnInName());
            buffer.writeUtf(q.state());
            buffer.writeVarInt(q.lines().size());
            for (Line l : q.lines()) {
                buffer.writeUtf(l.text()); buffer.writeUtf(l.type());
                buffer.writeVarInt(l.count()); buffer.writeVarInt(l.progress());
                buffer.writeBoolean(l.current()); buffer.writeBoolean(l.done());
            }
            buffer.writeVarInt(q.rewards().size());
            for (String r : q.rewards()) buffer.writeUtf(r);
        }
        buffer.writeUtf(tracked);
        buffer.writeBoolean(untracked);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** The last snapshot received, or the empty view on a fresh client. */
    public static QuestSyncPayload clientView() { return clientView; }

    /** Bumped on every applied snapshot. */
    public static int clientRevision() { return CLIENT_REVISION; }

    public static void handle(QuestSyncPayload payload, IPayloadContext context) {
        // The view is swapped on the main thread, not on the network thread.
        context.enqueueWork(() -> applyClientView(payload));
    }

    /** Publish a snapshot and bump the revision. */
    public static void applyClientView(QuestSyncPayload payload) {
        clientView = payload;
        CLIENT_REVISION++;
    }

    /** One snapshot entry for a quest parked at an exact (stage, count); a stage past
     *  the last objective shows the quest completed. {@code null} if the id isn't in
     *  the registry. */
    public static @Nullable Quest staged(String questId, int stage, int count) {
        QuestDefinition quest = QuestRegistry.get(questId);
        if (quest == null) return null;
        int objectives = quest.objectives().size();
        QuestLog.Progress progress = new QuestLog.Progress(objectives, 0L);
        // A stage at or past the objective count shows the quest as complete.
        if (stage >= objectives) {
            progress.complete(0L);
        } else {
            // Earlier stages are filled to their full count.
            for (int i = 0; i < stage; i++) progress.setCount(i, quest.objectives().get(i).count());
            // A negative stage is clamped to 0, so count then applies to the first objective.
            progress.setStage(Math.max(0, stage));
            progress.setCount(Math.max(0, stage), count);
        }
        return view(quest, progress);
    }

    /** The tracked quest if it is not complete, else the first quest that isn't;
     *  null when tracking is switched off. */
    public @Nullable Quest trackedQuest() {
        if (untracked) return null;
        Quest first = null;
        for (Quest q : quests) {
            // The state is compared with the enum name written by view().
            if (q.state().equals("COMPLETE")) continue;   // completed quests are never tracked
            if (q.id().equals(tracked)) return q;
            // The fallback is the first quest in list order that isn't complete, so active quests
            // come first.
            if (first == null) first = q;
        }
        return first;
    }

}
