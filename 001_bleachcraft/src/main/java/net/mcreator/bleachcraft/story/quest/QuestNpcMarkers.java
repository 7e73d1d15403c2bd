package net.mcreator.bleachcraft.story.quest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.story.academy.AcademyRules;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.mcreator.bleachcraft.story.npc.StoryNpcs;
import net.mcreator.bleachcraft.story.trainee.TraineeRules;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The quest side of the NPC markers: {@link Mark#OFFER} over anyone who has
 * a quest the player could accept, and {@link Mark#NEXT} over the NPC the
 * main story sends the player to next. Marks are re-computed from the quest
 * state and pushed to the client only when they change.
 *
 * <p>What gets marked, per player, against everything in {@link QuestRegistry}:
 * <ul>
 *   <li>for every active main-story quest, the NPC its current objective
 *       points at ({@link Mark#NEXT}); when a main-story quest is tracked,
 *       only that quest counts;</li>
 *   <li>the sign-posts from {@link #guide} ({@link Mark#NEXT});</li>
 *   <li>the {@code giver} of every non-order quest the player could accept
 *       and that is not already marked ({@link Mark#OFFER}).</li>
 * </ul>
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class QuestNpcMarkers {
    /** The kind of marker shown over an NPC. */
    public enum Mark {
        /** The NPC has a quest the player could accept. */
        OFFER,
        /** The NPC the story sends the player to next. */
        NEXT
    }

    /** A main-story questline: its title key, home NPC, finale quest and quest order. */
    public record MainStory(String questline, String title, String home, String finale, List<String> order) {}

    /** The main-story questlines that get sign-posts. */
    public static final List<MainStory> MAIN_STORIES = List.of(
            new MainStory("academy", "quest.bleachcraft.story.academy", "onabara", "academy/graduation",
                    AcademyRules.QUESTS),
            new MainStory("quincy_trainee", "quest.bleachcraft.story.quincy_trainee", "quilge",
                    "quincy_trainee/oath", TraineeRules.QUESTS));

    /** One sign-post: the story, the NPC to go to and the quest waiting there (empty when none). */
    public record Step(MainStory story, String npc, String quest) {}

    /** Refresh cadence in ticks; each player is refreshed once per period. */
    static final int REFRESH_TICKS = 20;

    /** What each player last received — pushes happen on change only. */
    private static final Map<UUID, QuestNpcMarkerPayload> SENT = new ConcurrentHashMap<>();

    private QuestNpcMarkers() {
    }

    /**
     * The main story a quest belongs to, or null for orders, quests without
     * a questline and quests of any other questline.
     */
    @Nullable
    static MainStory mainStory(@Nullable QuestDefinition quest) {
        // Orders never count as main story, even when their questline matches one in MAIN_STORIES;
        // an empty questline matches nothing.
        if (quest == null || quest.isOrder() || quest.questline().isEmpty())
            return null;
        for (MainStory story : MAIN_STORIES) {
            if (story.questline().equals(quest.questline()))
                return story;
        }
        return null;
    }

    /**
     * The NPC id(s) an objective points at: the named npc for
     * {@code talk_to}/{@code interact}, the turn-in NPC for {@code turn_in},
     * and blank for anything else or no objective.
     */
    static String talkNpc(QuestDefinition quest, QuestDefinition.@Nullable Objective unit) {
        if (unit == null)
            return "";
        // An NPC field may list several ids joined by '|'; callers split on it, so one objective
        // can mark more than one NPC.
        return switch (unit.type()) {
            case TALK_TO, INTERACT -> unit.npc();
            case TURN_IN -> QuestRules.turnInNpc(quest, unit);
            default -> "";
        };
    }

    /**
     * The mark computation, independent of the server. {@code available}
     * decides whether the player could accept a quest.
     */
    public static Map<String, Mark> marks(Collection<QuestDefinition> quests, QuestLog log,
            Predicate<String> available) {
        Map<String, Mark> marks = new LinkedHashMap<>();
        // A tracked id that is absent from the log leaves tracked null, so tracking is ignored
        // rather than hiding every main-story mark.
        QuestLog.Progress tracked = log.tracked().isEmpty() ? null : log.get(log.tracked());
        // Tracking only narrows the NEXT marks when the tracked quest is itself an active
        // main-story quest; tracking a side quest keeps every main-story NEXT mark.
        boolean trackingMainStory = tracked != null
                && tracked.status() == QuestLog.Status.ACTIVE
                && quests.stream().anyMatch(
                        quest -> quest.id().equals(log.tracked()) && mainStory(quest) != null);
        // The NPC each active main-story quest points at right now.
        for (QuestDefinition quest : quests) {
            QuestLog.Progress progress = log.get(quest.id());
            if (mainStory(quest) == null || progress == null
                    || progress.status() != QuestLog.Status.ACTIVE)
                continue;
            if (trackingMainStory && !quest.id().equals(log.tracked()))
                continue;
            // An objective that is done or points at no NPC yields an empty string, which splits
            // to a single empty id and is skipped below.
            String npc = talkNpc(quest, QuestRules.current(quest, progress));
            for (String one : npc.split("\\|")) {
                if (!one.isEmpty())
                    marks.put(one, Mark.NEXT);
            }
        }
        // Guide steps overwrite objective marks with the same NEXT value, so order between these
        // two passes does not matter; OFFER is applied last so NEXT always wins.
        for (Step step : guide(quests, log, available))
            marks.put(step.npc(), Mark.NEXT);
        // Anyone with a quest to offer, unless already marked.
        for (QuestDefinition quest : quests) {
            // Orders never produce an OFFER mark, and a giver already carrying NEXT keeps it even
            // when it also offers a quest.
            if (!quest.isOrder() && !quest.giver().isEmpty()
                    && !marks.containsKey(quest.giver()) && available.test(quest.id()))
                marks.put(quest.giver(), Mark.OFFER);
        }
        return marks;
    }

    /**
     * The sign-posts for a player with no active main-story quest, in story
     * order: the giver of every available main-story quest. When there is
     * none, the home NPC of every story that has begun but whose finale is
     * not complete.
     */
    public static List<Step> guide(Collection<QuestDefinition> quests, QuestLog log,
            Predicate<String> available) {
        // No sign-posts while any main-story quest is active.
        for (QuestDefinition quest : quests) {
            QuestLog.Progress progress = log.get(quest.id());
            // This is the same active check marks() uses, so when marks() has objective NEXT
            // marks, guide() adds nothing to them.
            if (mainStory(quest) != null && progress != null
                    && progress.status() == QuestLog.Status.ACTIVE)
                return List.of();
        }
        List<Step> steps = new ArrayList<>();
        for (QuestDefinition quest : quests) {
            MainStory story = mainStory(quest);
            if (story != null && !quest.giver().isEmpty() && available.test(quest.id()))
                steps.add(new Step(story, quest.giver(), quest.id()));
        }
        // Sort by position in the story's order; quests missing from it go last.
        steps.sort(Comparator.comparingInt(step -> {
            // Example: with order [a, b, c], steps for c and a sort to a, c; a quest missing from
            // the order sorts after both.
            int index = step.story().order().indexOf(step.quest());
            return index < 0 ? Integer.MAX_VALUE : index;
        }));
        // Nothing to accept: point at the home NPC of every begun, unfinished story.
        if (steps.isEmpty())
            for (MainStory story : MAIN_STORIES) {
                // Home steps carry an empty quest id, so resolve() finds no opener and sends an
                // empty title.
                if (begun(story, quests, log) && !complete(log, story.finale()))
                    steps.add(new Step(story, story.home(), ""));
            }
        return steps;
    }

    /** The story is under way: some quest of its questline is in the log. */
    private static boolean begun(MainStory story, Collection<QuestDefinition> quests, QuestLog log) {
        return quests.stream().anyMatch(quest -> story.questline().equals(quest.questline())
                && log.get(quest.id()) != null);
    }

    private static boolean complete(QuestLog log, String questId) {
        QuestLog.Progress progress = log.get(questId);
        return progress != null && progress.status() == QuestLog.Status.COMPLETE;
    }

    /** The payload for a player right now, with guide labels taken from the definitions. */
    public static QuestNpcMarkerPayload resolve(ServerPlayer player) {
        QuestLog log = QuestService.log(player);
        QuestConditions.Context cx = QuestService.context(player, log);
        // The memo is shared by marks() and guide(), which both test the same ids, so each quest's
        // conditions are checked at most once per resolve.
        Map<String, Boolean> cache = new HashMap<>();
        Predicate<String> available = id -> cache.computeIfAbsent(id, cx::available);
        Collection<QuestDefinition> quests = QuestRegistry.all().values();
        Map<String, Mark> marks = marks(quests, log, available);
        List<QuestNpcMarkerPayload.GuideLine> guide = new ArrayList<>();
        for (Step step : guide(quests, log, available)) {
            QuestDefinition opener = QuestRegistry.get(step.quest());
            StoryNpcDefinition giver = StoryNpcs.byId(step.npc());
            guide.add(new QuestNpcMarkerPayload.GuideLine(step.story().title(),
                    giver == null ? step.npc() : giver.nameKey(),
                    opener == null ? "" : opener.title()));
        }
        // Nothing to show: reuse the shared empty payload.
        if (marks.isEmpty() && guide.isEmpty())
            return QuestNpcMarkerPayload.NONE;
        return new QuestNpcMarkerPayload(marks, guide);
    }

    /** The NPC of the player's first sign-post, or null when there is none. */
    @Nullable
    static String guideNpc(ServerPlayer player) {
        return guideNpc(player, QuestService.log(player));
    }

    /** {@link #guideNpc} with a log the caller already has. */
    @Nullable
    static String guideNpc(ServerPlayer player, QuestLog log) {
        QuestConditions.Context context = QuestService.context(player, log);
        List<Step> guide = guide(QuestRegistry.all().values(), log, context::available);
        return guide.isEmpty() ? null : guide.getFirst().npc();
    }

    /** Push the player's current marks — skipped when nothing changed since the last push. */
    public static void refresh(ServerPlayer player) {
        if (player == null || player.connection == null)
            return;
        QuestNpcMarkerPayload now = resolve(player);
        // put() both records the new payload and returns the old one; on the first call it returns
        // null, and equals(null) is false, so the first refresh always sends.
        if (!now.equals(SENT.put(player.getUUID(), now)))
            PacketDistributor.sendToPlayer(player, now);
    }

    /** Each living player is refreshed once per period, offset by entity id to spread the work. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        int tick = event.getServer().getTickCount();
        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            // floorMod keeps the slot non-negative when tick + id overflows. Example: tick 30, id
            // 0 gives 30 mod 20 = 10, which equals 20/2, so that player refreshes.
            if (Math.floorMod(tick + player.getId(), REFRESH_TICKS) == REFRESH_TICKS / 2
                    && player.isAlive())
                refresh(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry makes the next login start from nothing, so the first refresh pushes
        // the full state again.
        SENT.remove(event.getEntity().getUUID());
    }
}
