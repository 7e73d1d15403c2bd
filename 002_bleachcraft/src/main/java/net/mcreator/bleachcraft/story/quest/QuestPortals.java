/*
 * Decides which single quest portal, if any, to offer a player after their quest progress is saved
 * or after they talk to an NPC. A static table of hops is built once at class load. It holds a
 * hand-written base list plus generated oasis, capture-point and academy-return entries, and each
 * hop pairs a readiness test and a target with a per-player counter in StoryState. Save and talk
 * events schedule a delayed evaluate. That call keeps a still-ready open portal, closes a stale
 * one, and otherwise opens the first ready hop in table order that its counter and distance allow.
 * Targets hand QuestPortalService a resolver that finds the actual landing inside the destination
 * level.
 */
package net.mcreator.bleachcraft.story.quest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.portal.QuestPortalService;
import net.mcreator.bleachcraft.story.academy.AcademyRules;
import net.mcreator.bleachcraft.story.academy.AcademyService;
import net.mcreator.bleachcraft.story.academy.AcademyWorld;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.seireitei.SeireiteiSpots;
import net.mcreator.bleachcraft.story.silbern.SilbernSpots;
import net.mcreator.bleachcraft.story.trainee.TraineeService;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public final class QuestPortals {
    /**
     * DELAY is the wait before the first evaluation after an event, and RETRY is the wait between
     * combat retries; both are KendoScheduler.runLater delays.
     */
    static final int DELAY = 50;
    static final int RETRY = 100;

    /**
     * A player who stays in combat is still evaluated after 50 + 12 × 100 = 1250 of those delay
     * units.
     */
    static final int MAX_RETRY = 12;

    /**
     * This is the horizontal radius around a same-dimension target inside which no portal is
     * shown. It is compared squared, so 60 becomes 3600.
     */
    static final double FAR = 60.0;

    static final double FRONT = 4.0;

    static final double SHORT_OF_MARKER = 18.0;

    private static final String QP = "quincy_trainee.portal.";

    private static final String AP = "academy.portal.";

    /**
     * This biome id serves two purposes: readiness requires the player not to be inside it yet,
     * and dunes searches Hueco Mundo for the nearest block of it.
     */
    static final String DUNES = "bleachcraft:white_dunes";

    /**
     * Each hop is one portal offer. id is the name given to QuestPortalService and matched by byId
     * against the open portal. key is a StoryState counter: 0 means not offered, 1 means shown
     * once and 2 means spent. ask lists the NPC ids whose talk may re-offer a hop shown once.
     * target may yield null, and crossDimension both allows a target in another dimension and
     * turns a null target into a search retry.
     */
    record Hop(
            String id,

            String key,

            QuestPortalService.Theme theme,

            Set<String> ask,

            Predicate<ServerPlayer> ready,

            Function<ServerPlayer, QuestPortalService.@Nullable Target> target,

            boolean crossDimension) {
        /**
         * A portal that only opens within the player's own dimension, so the
         * search-again retry never fires for it.
         */
        Hop(String id, String key, QuestPortalService.Theme theme, Set<String> ask,
                Predicate<ServerPlayer> ready,
                Function<ServerPlayer, QuestPortalService.@Nullable Target> target) {
            this(id, key, theme, ask, ready, target, false);
        }
    }

  
    /**
     * Order matters because evaluate opens the first ready hop. The base entries come first, then
     * the two oasis dune crossings, then eight capture-point crossings, then the five academy
     * returns. List.copyOf makes the table unmodifiable.
     */
    private static List<Hop> hops() {
        List<Hop> all = new ArrayList<>(base());
        for (String[] line : new String[][] {
                { "shinigami_oasis", "SENKAIMON" },
                { "quincy_oasis", "SCHATTEN" } }) {
            // For "shinigami_oasis" this gives quest "shinigami_oasis/hunts", id
            // "shinigami_oasis_dunes" and key "oasis.portal.shinigami_oasis.dunes". Theme.valueOf
            // throws on an unknown name, which would fail class initialisation.
            String quest = line[0] + "/hunts";
            all.add(new Hop(line[0] + "_dunes", "oasis.portal." + line[0] + ".dunes",
                    QuestPortalService.Theme.valueOf(line[1]), java.util.Set.of(),
                    p -> QuestPortals.at(p, quest, "dunes")
                            && !QuestBiomes.inside(p, DUNES),
                    QuestPortals::dunes, true));
        }
        String[][] points = {
                { "shinigami_disappearance/soul_society_points",
                        "capture.shinigami_disappearance.soul_society", "SENKAIMON" },
                { "shinigami_disappearance/overworld_points",
                        "capture.shinigami_disappearance.overworld", "SENKAIMON" },
                { "quincy_disappearance/schatten_points",
                        "capture.quincy_disappearance.schatten", "SCHATTEN" },
                { "quincy_disappearance/overworld_points",
                        "capture.quincy_disappearance.overworld", "SCHATTEN" } };
        for (String[] point : points) {
            // Each marker gets two hops, one for capture count 0 and one for count 1. Their keys
            // differ, so after the first capture a fresh offer budget applies.
            for (int index = 0; index < 2; index++) {
                // This copy of index is effectively final, so the lambda can capture it.
                int done = index;
                String quest = point[0];
                String marker = point[1];
                // For example, marker "capture.quincy_disappearance.overworld" with quest
                // "quincy_disappearance/overworld_points" and done 1 gives id "point_overworld_q1"
                // and key "arcs.portal.quincy_disappearance.overworld_points.1". The quest's first
                // letter keeps the two overworld ids apart.
                all.add(new Hop("point_" + marker.substring(marker.lastIndexOf('.') + 1) + "_"
                        + quest.charAt(0) + done, "arcs.portal." + quest.replace('/', '.') + "." + done,
                        QuestPortalService.Theme.valueOf(point[2]), java.util.Set.of(),
                        p -> QuestPortals.at(p, quest, "points")
                                && QuestPortals.captureDone(p, quest) == done
                                && QuestMarkers.get(StoryState.of(p), marker) != null,
                        p -> QuestPortals.point(p, marker), true));
            }
        }
        // Return hops use the six-argument constructor, so they stay same-dimension only. Each
        // targets its NPC's yard stand and is due once its quest is complete and its follow-up
        // quest, if any, has not started.
        for (Return back : RETURNS) {
            all.add(new Hop(back.id(), AP + back.id(),
                    QuestPortalService.Theme.SENKAIMON, back.ask(),
                    p -> QuestPortals.academy(p) && back.when().test(p)
                            && back.ready(
                                    QuestPortals.done(p, back.quest()),
                                    back.next() == null
                                            ? QuestConditions.State.NONE
                                            : QuestService.state(p, back.next())),
                    p -> QuestPortals.yardNpc(p, back.npc())));
        }
        return List.copyOf(all);
    }

 
    /**
     * Describes a return hop: quest must be complete, npc names the yard stand to aim at and is by
     * default the only NPC that re-offers, next must still be NONE, and when adds any further
     * condition.
     */
    record Return(
            String id,
            String quest,
            String npc,
            @Nullable String next,
            Set<String> ask,
            Predicate<ServerPlayer> when) {
        /**
         * This short form lets only the target NPC re-offer the hop and adds no extra condition.
         */
        Return(String id, String quest, String npc, @Nullable String next) {
            this(id, quest, npc, next, Set.of(npc), p -> true);
        }

        /**
         * Whether the hop should be up, from the two quest states.
         * {@code next == null} is passed in by the caller as
         * {@link QuestConditions.State#NONE}.
         */
        boolean ready(boolean questDone, QuestConditions.State nextState) {
            return questDone && nextState == QuestConditions.State.NONE;
        }
    }

    /** The places a closing quest sends the student back to, and who to find there. */
    static final List<Return> RETURNS = List.of(
            new Return("konso_back", "academy/konso_practice", "onabara", "academy/lost_child"),
            new Return("child_back", "academy/lost_child", "onabara", null),
            new Return("hunt_back", "academy/daichi_hunt", "daichi", null),
            new Return("errand_back", "academy/errand", "daichi", "academy/daichi_hunt",
                    Set.of("isane", "daichi"),
                    p -> QuestPortals.patrol(p) && QuestPortals.done(p, "academy/lost_child")
                            && QuestPortals.none(p, "academy/sighting_report")),
            new Return("errand_back_onabara", "academy/errand", "onabara", null,
                    Set.of("isane", "onabara"),
                    p -> QuestPortals.patrol(p) && (QuestPortals.none(p, "academy/lost_child")
                            || QuestPortals.done(p, "academy/lost_child")
                                    && (QuestPortals.done(p, "academy/daichi_hunt")
                                            || QuestPortals.done(p, "academy/sighting_report")))));

    /**
     * HOPS must stay below RETURNS, because static fields initialise in textual order and hops()
     * reads RETURNS. Both errand returns need a completed errand in the patrol scene. The daichi
     * one needs lost_child done, sighting_report not started and daichi_hunt not started. The
     * onabara one needs lost_child never started, or lost_child done together with daichi_hunt or
     * sighting_report.
     */
    static final List<Hop> HOPS = hops();

    /**
     * The blut and askin tests split on whether quincy_trainee/blut is complete, so at most one of
     * those two is due at a time.
     */
    private static List<Hop> base() {
        return List.of(
            new Hop("blut", QP + "blut", QuestPortalService.Theme.SCHATTEN, Set.of("candice"),
                    p -> QuestPortals.quincy(p) && QuestPortals.done(p, "quincy_trainee/hirenkyaku")
                            && !QuestPortals.done(p, "quincy_trainee/blut"),
                    p -> QuestPortals.silbern(SilbernSpots.BAZZ_B_COURT)),
            new Hop("askin", QP + "askin", QuestPortalService.Theme.SCHATTEN,
                    Set.of("candice", "bazz_b"),
                    p -> QuestPortals.quincy(p) && QuestPortals.done(p, "quincy_trainee/hirenkyaku")
                            && QuestPortals.done(p, "quincy_trainee/blut")
                            && !QuestPortals.done(p, "quincy_trainee/ginto"),
                    p -> QuestPortals.silbern(SilbernSpots.ASKIN_DOOR)),
            new Hop("oath", QP + "oath", QuestPortalService.Theme.SCHATTEN, Set.of("brandt"),
                    p -> QuestPortals.quincy(p) && QuestPortals.at(p, "quincy_trainee/oath", "oath"),
                    p -> QuestPortals.silbern(SilbernSpots.COURTYARD_HASCHWALTH)),
            new Hop("yard", AP + "yard", QuestPortalService.Theme.SENKAIMON, Set.of(),
                    p -> QuestPortals.academy(p) && QuestPortals.at(p, "academy/late", "gate"),
                    QuestPortals::yard),
            new Hop("district", AP + "district", QuestPortalService.Theme.SENKAIMON, Set.of("onabara"),
                    p -> QuestPortals.academy(p) && QuestPortals.at(p, "academy/konso_practice", "district"),
                    p -> QuestPortals.marker(p, "academy.district")),
            new Hop("child", AP + "child", QuestPortalService.Theme.SENKAIMON, Set.of("onabara"),
                    p -> QuestPortals.academy(p) && QuestPortals.at(p, "academy/lost_child", "find"),
                    p -> QuestPortals.marker(p, "academy.child")),
            new Hop("hunt", AP + "hunt", QuestPortalService.Theme.SENKAIMON, Set.of("daichi"),
                    p -> QuestPortals.academy(p) && QuestPortals.at(p, "academy/daichi_hunt", "reach"),
                    p -> QuestPortals.marker(p, "academy.hunt")),
            new Hop("ukitake", AP + "ukitake", QuestPortalService.Theme.SENKAIMON,
                    Set.of("onabara", "ukitake"),
                    p -> QuestPortals.academy(p) && QuestPortals.at(p, "academy/inspection", "meet"),
                    p -> QuestPortals.home("ukitake")),
            // Also offered before the field exercise has started, once the inspection is done.
            new Hop("hisagi_briefing", AP + "hisagi_briefing", QuestPortalService.Theme.SENKAIMON,
                    Set.of("onabara", "ukitake", "hisagi"),
                    p -> QuestPortals.academy(p) && (QuestPortals.at(p, "academy/field_exercise", "briefing")
                            || QuestPortals.done(p, "academy/inspection")
                                    && QuestPortals.none(p, "academy/field_exercise")),
                    p -> QuestPortals.home("hisagi")),
            new Hop("hisagi_aftermath", AP + "hisagi_aftermath", QuestPortalService.Theme.SENKAIMON,
                    Set.of("onabara", "hisagi"),
                    p -> QuestPortals.academy(p) && QuestPortals.at(p, "academy/aftermath", "hisagi"),
                    p -> QuestPortals.home("hisagi")),
            // Back to Onabara in the yard for the report.
            new Hop("aftermath_back", AP + "aftermath_back", QuestPortalService.Theme.SENKAIMON,
                    Set.of("hisagi"),
                    p -> QuestPortals.academy(p) && QuestPortals.at(p, "academy/aftermath", "report"),
                    p -> QuestPortals.yardNpc(p, "onabara")),
            new Hop("isane", AP + "isane", QuestPortalService.Theme.SENKAIMON, Set.of("onabara"),
                    p -> QuestPortals.academy(p) && QuestPortals.at(p, "academy/errand", "deliver"),
                    p -> QuestPortals.home("isane")));
    }

    /**
     * Holds players with a save-triggered evaluation already scheduled. An entry stays from
     * scheduling until the job runs or finds the player gone.
     */
    private static final Set<UUID> PENDING = ConcurrentHashMap.newKeySet();

    /**
     * This set is kept apart from PENDING, so a talk can schedule its own evaluation while a save
     * evaluation is waiting, and the reverse.
     */
    private static final Set<UUID> TALK_PENDING = ConcurrentHashMap.newKeySet();

    private QuestPortals() {}

   
    public static void onQuestSaved(ServerPlayer player) {
        if (player == null || player.level().isClientSide()) {
            return;
        }
        // add returns false when the player is already pending, so a burst of saves collapses into
        // one evaluation. Passing a null ask means hops already shown once are not re-offered.
        if (PENDING.add(player.getUUID())) {
            schedule(player, null, 0, PENDING);
        }
    }

 
    /**
     * Schedules only when talking to npcId could change the outcome, that is, when some hop lists
     * this NPC in ask and has counter 1.
     */
    public static void onTalk(ServerPlayer player, String npcId) {
        if (player == null || npcId == null || player.level().isClientSide()
                || TALK_PENDING.contains(player.getUUID())) {
            return;
        }
        StoryState state = StoryState.of(player);
        boolean lost = false;
        for (Hop hop : HOPS) {
            // A counter of 1 means shown but not spent. Hops at 0 are offered by ordinary
            // evaluation anyway, and hops at 2 never come back.
            if (hop.ask().contains(npcId) && state.counter(hop.key()) == 1) {
                lost = true;
            }
        }
        if (lost && TALK_PENDING.add(player.getUUID())) {
            schedule(player, npcId, 0, TALK_PENDING);
        }
    }

 
    private static void schedule(ServerPlayer player, @Nullable String ask, int attempt,
            Set<UUID> pending) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        UUID id = player.getUUID();
        // The job always runs on the overworld's scheduler, whatever dimension the player is in.
        // Attempt 0 waits DELAY and later attempts wait RETRY.
        KendoScheduler.runLater(server.overworld(), attempt == 0 ? DELAY : RETRY, () -> {
            // The player is looked up again by UUID so the job uses the current entity. If the
            // player is gone or dead, the pending mark is cleared so a later event can schedule
            // again.
            ServerPlayer now = server.getPlayerList().getPlayer(id);
            if (now == null || !now.isAlive()) {
                pending.remove(id);
                return;
            }
            // While in combat the job reschedules and keeps the pending mark. From attempt 12 on
            // it evaluates regardless.
            if (QuestPortalService.inCombat(now) && attempt < MAX_RETRY) {
                schedule(now, ask, attempt + 1, pending);
                return;
            }
            // The mark is cleared before evaluating, so events raised during or after the
            // evaluation can schedule a new one.
            pending.remove(id);
            evaluate(now, ask);
        });
    }

  
    /**
     * ask is the NPC id from a talk, or null after a save. Only a matching ask lets a hop shown
     * once be offered again.
     */
    static void evaluate(ServerPlayer player, @Nullable String ask) {
        StoryState state = StoryState.of(player);
        String live = QuestPortalService.openHop(player);
        if (live != null) {
            Hop open = byId(live);
            if (open == null) {
                return; // A portal from another series owns the slot — leave it alone.
            }
            // A hop that is still due keeps its portal, and nothing else is considered, so each
            // player has at most one portal from this table at a time.
            if (ready(open, player)) {
                return;
            }
            // The open hop is no longer due, so its portal is closed before a replacement is
            // looked for.
            QuestPortalService.close(player);
        }
        for (Hop hop : HOPS) {
            if (!ready(hop, player)) {
                continue;
            }
            int offered = state.counter(hop.key());
            boolean asked = ask != null && hop.ask().contains(ask);
            // Counter 0 always proceeds. Counter 1 proceeds only when ask is in the hop's ask set;
            // for example, talking to "onabara" with the district hop at 1 shows it again. Counter
            // 2 is always skipped.
            if (offered >= 2 || (offered == 1 && !asked)) {
                continue;
            }
            QuestPortalService.Target target;
            // A target function that throws is treated like a hop that is not due.
            try {
                target = hop.target().apply(player);
            } catch (RuntimeException failure) {
                continue;
            }
            if (target == null) {
                // A null far side on a cross-dimension hop may simply not be found yet, so a retry
                // is scheduled. The loop still goes on, and a later hop may open in this same
                // pass.
                if (hop.crossDimension()) {
                    searchAgain(player, ask);
                }
                continue;
            }
            boolean sameDimension = player.level().dimension().equals(target.dimension());
            // A same-dimension-only hop whose target lies in another dimension is skipped.
            if (!sameDimension && !hop.crossDimension()) {
                continue;
            }
            // Distance is measured to the target block's centre and ignores height. For example,
            // offsets of 30 and 40 give 900 + 1600 = 2500, which is below 3600, so the player
            // counts as close.
            double dx = player.getX() - (target.x() + 0.5);
            double dz = player.getZ() - (target.z() + 0.5);
            // Only same-dimension targets are tested. A cross-dimension hop always gets its
            // portal, whatever the coordinates.
            if (sameDimension && dx * dx + dz * dz < FAR * FAR) {
                // Already close: a first offer is marked spent without
                // showing a portal.
                if (offered == 0) {
                    state.set(hop.key(), 2);
                }
                continue;
            }
            // The key is copied for the callback handed to open, and that callback marks the hop
            // spent (2) for the player it receives.
            String key = hop.key();
            // The counter moves from 0 to 1 only when a first offer opens. A re-offer leaves it at
            // 1, so later talks can re-offer again.
            if (QuestPortalService.open(player, target, hop.theme(), hop.id(),
                    p -> StoryState.of(p).set(key, 2))
                    && offered == 0) {
                state.set(hop.key(), 1);
            }
            // The method returns even when open fails, so each evaluation tries at most one hop.
            return;
        }
    }

    /** Search retries per player for cross-dimension hops whose far side was not found yet. */
    private static final Map<UUID, Integer> SEARCHES =
            new ConcurrentHashMap<>();

    /** How many 2-second retries to spend looking for the far side. */
    static final int MAX_SEARCH = 15;

    /** Spacing between retries, in ticks. */
    static final int SEARCH_TICKS = 40;

    /**
     * merge counts calls per player across all hops. The 16th call exceeds MAX_SEARCH and clears
     * the count instead of scheduling.
     */
    private static void searchAgain(ServerPlayer player, @Nullable String ask) {
        MinecraftServer server = player.level().getServer();
        UUID id = player.getUUID();
        int tries = SEARCHES.merge(id, 1, Integer::sum);
        if (server == null || tries > MAX_SEARCH) {
            SEARCHES.remove(id);
            return;
        }
        // The retry repeats the whole evaluation with the same ask, not just the hop that failed.
        KendoScheduler.runLater(server.overworld(), SEARCH_TICKS, () -> {
            ServerPlayer now = server.getPlayerList().getPlayer(id);
            if (now == null || !now.isAlive()) {
                return;
            }
            evaluate(now, ask);
        });
    }

    /**
     * This is a linear scan. A null result means the open portal's id belongs to no hop in this
     * table.
     */
    private static @Nullable Hop byId(String id) {
        for (Hop hop : HOPS) {
            if (hop.id().equals(id)) {
                return hop;
            }
        }
        return null;
    }

    /**
     * Wrapping the predicate stops one throwing test from ending the loop in evaluate.
     */
    private static boolean ready(Hop hop, ServerPlayer player) {
        try {
            return hop.ready().test(player);
        } catch (RuntimeException failure) {
            return false; // A predicate that fails counts as not due.
        }
    }

    private static boolean done(ServerPlayer player, String quest) {
        return QuestService.state(player, quest) == QuestConditions.State.COMPLETE;
    }

    private static boolean none(ServerPlayer player, String quest) {
        return QuestService.state(player, quest) == QuestConditions.State.NONE;
    }

    private static boolean patrol(ServerPlayer player) {
        return AcademyService.scene(player) == AcademyRules.Scene.PATROL;
    }

    /**
     * True only when the quest's current objective is exactly this objective name.
     */
    private static boolean at(ServerPlayer player, String quest, String objective) {
        return QuestService.currentObjective(player, quest).equals(objective);
    }

   

    /**
     * Requires a Quincy trainee who has started and crossed, and who has not finished, skipped or
     * reached the site.
     */
    private static boolean quincy(ServerPlayer player) {
        StoryState s = StoryState.of(player);
        return TraineeService.quincy(player) && s.flag("quincy_trainee.started")
                && s.flag("quincy_trainee.crossed") && !s.flag("quincy_trainee.done")
                && !s.flag("quincy_trainee.skipped") && !s.flag("quincy_trainee.at_site");
    }

    /**
     * Requires a shinigami whose academy arc has begun and is neither done nor skipped, who is not
     * in the EXERCISE scene, and who stands on their campus grounds.
     */
    private static boolean academy(ServerPlayer player) {
        StoryState s = StoryState.of(player);
        if (!AcademyService.shinigami(player) || !s.flag("academy.started")
                || s.flag("academy.done") || s.flag("academy.skipped")
                || AcademyService.scene(player) == AcademyRules.Scene.EXERCISE) {
            return false;
        }
        AcademyWorld.Grounds grounds = AcademyService.grounds(player);
        return grounds != null && AcademyService.onCampus(grounds);
    }

   

    /**
     * Targets a fixed Silbern NPC spot; seireitei below does the same in Soul Society.
     */
    private static QuestPortalService.Target silbern(SilbernSpots.Spot npc) {
        return floorTarget(BleachDimensions.SILBERN, npc.x(), npc.z(), npc.yaw());
    }

    private static QuestPortalService.Target seireitei(SeireiteiSpots.Spot npc) {
        return floorTarget(BleachDimensions.SOUL_SOCIETY, npc.x(), npc.z(), npc.yaw());
    }

    /**
     * The floor FRONT blocks in front of an NPC, with the traveller arriving
     * turned toward the NPC.
     */
    private static QuestPortalService.Target floorTarget(
            ResourceKey<Level> dimension, double npcX, double npcZ, float npcYaw) {
        double rad = Math.toRadians(npcYaw);
        // The offset follows the facing vector (-sin yaw, cos yaw). Yaw 0 lands at (npcX, npcZ +
        // 4) facing 180, and yaw 90 lands at (npcX - 4, npcZ) facing 270, turned back toward the
        // NPC.
        int x = (int) Math.round(npcX - Math.sin(rad) * FRONT);
        int z = (int) Math.round(npcZ + Math.cos(rad) * FRONT);
        float yaw = npcYaw + 180.0f;
        // The NPC's own column is rounded here for the fallback inside the resolver.
        int fx = (int) Math.round(npcX);
        int fz = (int) Math.round(npcZ);
        // The resolver runs against the destination level and yields a null landing when neither
        // column has feet.
        return new QuestPortalService.Target(dimension, x, z, level -> {
            // Falls back to the floor at the NPC's own spot when the one
            // ahead of it has none.
            Vec3 feet = SilbernSpots.feet(level, x, z);
            if (feet == null) {
                feet = SilbernSpots.feet(level, fx, fz);
            }
            return feet == null ? null
                    : new QuestPortalService.Landing(feet, yaw);
        });
    }

    /** The yard, in front of the gatekeeper. */
    private static QuestPortalService.@Nullable Target yard(ServerPlayer player) {
        // With no grounds there is no target, and since the hop is same-dimension only, evaluate
        // just skips it.
        AcademyWorld.Grounds grounds = AcademyService.grounds(player);
        if (grounds == null) {
            return null;
        }
        AcademyRules.Spot keeper = AcademyRules.spot("academy_gatekeeper");
        // The gatekeeper's local offset is placed through the grounds origin and yaw, and its
        // facing adds both yaws. yardNpc does the same for any NPC id.
        double[] at = AcademyRules.toWorld(
                grounds.x(), grounds.z(), grounds.yaw(), keeper.lx(), keeper.lz());
        return floorTarget(
                grounds.level().dimension(), at[0], at[1], grounds.yaw() + keeper.yaw());
    }

    /** A Seireitei NPC's home stand, or null when it has none. */
    private static QuestPortalService.@Nullable Target home(String npcId) {
        SeireiteiSpots.Spot spot = SeireiteiSpots.home(npcId);
        return spot == null ? null : seireitei(spot);
    }

    /** A school NPC's stand by id. */
    private static QuestPortalService.@Nullable Target yardNpc(
                                                               ServerPlayer player, String npcId) {
        AcademyWorld.Grounds grounds = AcademyService.grounds(player);
        if (grounds == null) {
            return null;
        }
        AcademyRules.Spot spot = AcademyRules.spot(npcId);
        double[] at = AcademyRules.toWorld(
                grounds.x(), grounds.z(), grounds.yaw(), spot.lx(), spot.lz());
        return floorTarget(
                grounds.level().dimension(), at[0], at[1], grounds.yaw() + spot.yaw());
    }

    /** The white dunes nearest the player, as a crossing into Hueco Mundo. */
    private static QuestPortalService.@Nullable Target dunes(
                                                             ServerPlayer player) {
        // Returns null when there is no server, no Hueco Mundo level or no dunes found. Being used
        // by cross-dimension hops, that null leads to a search retry.
        MinecraftServer server = player.level().getServer();
        ServerLevel hueco = server == null
                ? null : server.getLevel(BleachDimensions.HUECO_MUNDO);
        if (hueco == null) {
            return null;
        }
        BlockPos at = QuestBiomes.nearest(player, hueco, DUNES);
        if (at == null) {
            return null;
        }
        int x = at.getX();
        int z = at.getZ();
        // The arrival keeps the player's facing at the moment of evaluation.
        float yaw = player.getYRot();
        return new QuestPortalService.Target(BleachDimensions.HUECO_MUNDO, x, z,
                level -> ground(level, x, z, yaw));
    }

    /** The count of {@code questId}'s current stage; -1 when the quest is absent. */
    private static int captureDone(ServerPlayer player, String questId) {
        // A result of -1 matches neither the 0 nor the 1 point hop, so an absent quest offers
        // nothing.
        QuestLog.Progress progress = QuestService.log(player).get(questId);
        return progress == null ? -1 : progress.count(progress.stage());
    }

    /**
     * A capture marker as a crossing into its own dimension: in Silbern on
     * the floor in front of the marker, elsewhere on the ground three blocks
     * east of it.
     */
    private static QuestPortalService.@Nullable Target point(
                                                             ServerPlayer player, String markerName) {
        // Returns null when the marker is missing or its dimension string does not parse, and both
        // cases lead to a search retry.
        QuestMarkers.Marker marker = QuestMarkers.get(StoryState.of(player), markerName);
        if (marker == null) {
            return null;
        }
        Identifier id = Identifier.tryParse(marker.dimension());
        if (id == null) {
            return null;
        }
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, id);
        if (BleachDimensions.SILBERN.equals(dimension)) {
            // Yaw 0 puts the landing 4 blocks toward +Z of the marker, arriving at yaw 180 to face
            // it.
            return floorTarget(dimension, marker.x(), marker.z(), 0f);
        }
        // Yaw 90 faces -X, so the traveller arrives 3 blocks east looking back at the marker.
        int x = marker.x() + 3;
        int z = marker.z();
        return new QuestPortalService.Target(dimension, x, z,
                level -> ground(level, x, z, 90f));
    }

    private static QuestPortalService.@Nullable Target marker(
            ServerPlayer player, String name) {
        // The target sits SHORT_OF_MARKER blocks from the marker centre, on the line toward the
        // academy grounds origin.
        QuestMarkers.Marker marker = QuestMarkers.get(StoryState.of(player), name);
        AcademyWorld.Grounds grounds = AcademyService.grounds(player);
        if (marker == null || grounds == null) {
            return null;
        }
        double mx = marker.x() + 0.5;
        double mz = marker.z() + 0.5;
        double dx = grounds.x() - mx;
        double dz = grounds.z() - mz;
        // Clamping the length to 1 avoids dividing by zero when the grounds origin coincides with
        // the marker. For example, grounds 100 blocks south (+Z) give dx 0 and dz 100, so the
        // target is (mx, mz + 18) with yaw atan2(0, -100) = 180, facing the marker.
        double length = Math.max(1.0, Math.hypot(dx, dz));
        int x = (int) Math.round(mx + dx / length * SHORT_OF_MARKER);
        int z = (int) Math.round(mz + dz / length * SHORT_OF_MARKER);
        float yaw = (float) Math.toDegrees(Math.atan2(dx, -dz));
        return new QuestPortalService.Target(grounds.level().dimension(), x, z,
                level -> ground(level, x, z, yaw));
    }

  
    private static QuestPortalService.@Nullable Landing ground(
                                                               ServerLevel level, int x, int z, float yaw) {
        // When the spot itself is not good ground, nudge it to some within 12 blocks.
        int[] at = {x, z};
        if (!SiteGround.good(level, x, z)) {
            at = SiteGround.nudge(level, x, z, 12);
        }
        // Height is sampled at the centre of the possibly nudged column, and the landing is always
        // placed at a block centre.
        double y = AcademyWorld.surface(level, at[0] + 0.5, at[1] + 0.5);
        return new QuestPortalService.Landing(
                new Vec3(at[0] + 0.5, y, at[1] + 0.5), yaw);
    }
}
