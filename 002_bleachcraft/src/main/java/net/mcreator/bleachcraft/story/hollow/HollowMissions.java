/*
 * Drives the Hollow story missions for server players by keeping the quest log on the line chosen
 * from the player's Hollow stage and lineage. Character setup, respawn, new ranks and off-line
 * evolution changes feed queueStart, which collapses repeated requests through QUEUED and runs
 * tryStart after a short delay. tryStart drops missions from other lines and carries completed
 * work over. It then starts the first unfinished mission and mirrors evolution counters onto its
 * objectives through count. When a mission's done flag is set, onStoryChange catches the evolution
 * tree up, raises the level and queues the next start, with all deferred work going through later.
 */
package net.mcreator.bleachcraft.story.hollow;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.LevelingSystem;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionRegistry;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionTree;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionRegistry;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionTree;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionRegistry;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionTree;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionCapability;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionProgress;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionRegistry;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionTree;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.RankData;
import net.mcreator.bleachcraft.progression.HollowProgressionService;
import net.mcreator.bleachcraft.stats.BleachStatService;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.quest.QuestConditions;
import net.mcreator.bleachcraft.story.quest.QuestDefinition;
import net.mcreator.bleachcraft.story.quest.QuestLog;
import net.mcreator.bleachcraft.story.quest.QuestRegistry;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.world.bonfire.HollowBonfire;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jspecify.annotations.Nullable;

/**
 * Runs the Hollow story missions.
 *
 * <p>The player's rank decides the stage, and the stage's variant (or the Hollow form type) decides
 * the line. This starts the next mission on that line, mirrors the player's evolution progress onto
 * it, and raises the player to a mission's level once it is complete.
 *
 * <h3>The sources a mission can read</h3>
 *
 * <ul>
 *   <li>task — an evolution task counter;
 *   <li>capstone — the phase capstone;
 *   <li>traits — tree points spent toward the phase;
 *   <li>evolve — the stage's own evolve gate.
 * </ul>
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class HollowMissions {

    /**
     * Delay in server ticks between a queued start request and the tryStart run; requests arriving
     * inside it collapse into one run because of QUEUED.
     */
    private static final int START_DELAY = 10;

    /**
     * Guards register so the story listener is added at most once; read and written only inside
     * the synchronized register.
     */
    private static boolean registered;

    /**
     * UUIDs of players with a start already scheduled. queueStart adds an entry; it is removed
     * when the scheduled task runs, or by later when the player is no longer online, so a new
     * request can schedule again. A concurrent set, so it can be touched from any thread.
     */
    private static final Set<UUID> QUEUED = ConcurrentHashMap.newKeySet();

    /** Tree points earned per finished phase. */
    static final int POINTS_PER_PHASE = 2;

    private HollowMissions() {}

    /** Registers the story listener at common setup. */
    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        register();
    }

    public static synchronized void register() {
        // Both the setup event and any direct caller reach this; the flag under synchronized stops
        // a second listener, which would run onStoryChange twice per flag change.
        if (registered) return;
        registered = true;
        StoryState.listen(HollowMissions::onStoryChange);
    }

    /** Called once the character is set up. */
    public static void onCharacterReady(ServerPlayer player) {
        // The mission start only runs START_DELAY ticks later, while the bonfire logic reacts
        // right away.
        queueStart(player);
        HollowBonfire.onCharacterReady(player);
    }

    /** Re-queues the mission start after a Hollow respawns. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Only players that resolve to a Hollow stage are queued; other races are ignored here.
        if (event.getEntity() instanceof ServerPlayer player && stageOf(player) != null) queueStart(player);
    }

    /** A new rank may open the next stage. */
    public static void onRankReached(ServerPlayer player, String rank) {
        // The rank argument is not read: tryStart recomputes the stage from the player's stored
        // rank when the queued start runs.
        queueStart(player);
    }

    /**
     * Mirror evolution progress onto the active missions. A mission from another line re-queues
     * the start instead.
     */
    public static void onEvolutionChanged(ServerPlayer player) {
        // Client-side calls are ignored; progress and quest state are handled on the server.
        if (player == null || player.level().isClientSide()) return;
        QuestLog log = QuestService.log(player);
        HollowMissionData.Stage stage = stageOf(player);
        // line is null when the player is not a Hollow or no line matches this stage and lineage;
        // then every known active mission is mirrored without the arc check.
        HollowMissionData.Line line = stage == null ? null : HollowMissionData.line(stage,
                lineageOf(player, stage));
        for (String id : log.active()) {
            HollowMissionData.Mission mission = HollowMissionData.mission(id);
            // Active quest ids that HollowMissionData does not know are skipped.
            if (mission == null) continue;
            // A mission whose arc differs from the current line is not mirrored; the queued
            // tryStart resets it.
            if (line != null && !line.arc().equals(mission.arc())) {
                queueStart(player);
                continue;
            }
            // Demi missions take no mirrored counters; their progress arrives as events through
            // onDemiMove.
            if (mission.stage() != HollowMissionData.Stage.DEMI) mirror(player, mission);
        }
    }

    /** Counts one demi move toward the demi missions. */
    public static void onDemiMove(ServerPlayer player, boolean second) {
        if (player == null) return;
        // Each call adds one to the demi.move_1 counter, or to demi.move_2 when second is true.
        QuestService.onEvolution(player, second ? "demi.move_2" : "demi.move_1", 1);
    }

    /**
     * A mission's story flag was completed: catch the tree up, raise the level and queue the next
     * start.
     */
    static void onStoryChange(ServerPlayer player, StoryState state, StoryState.Change change) {
        // Only a story flag set to 1 counts; other change kinds, and flags cleared or set to other
        // values, are ignored.
        if (player == null || change.kind() != StoryState.Change.Kind.FLAG || change.after() != 1) return;
        String key = change.key();
        if (!key.startsWith("hollow_") || !key.endsWith(".done")) return;
        // Maps the flag key to a mission id: the .done suffix is cut and the first dot becomes a
        // slash, e.g. hollow_a.b.done gives hollow_a.b and then hollow_a/b. A key with no dot left
        // is not a mission flag.
        String id = key.substring(0, key.length() - ".done".length());
        int dot = id.indexOf('.');
        if (dot < 0) return;
        HollowMissionData.Mission mission = HollowMissionData.mission(
                id.substring(0, dot) + "/" + id.substring(dot + 1));
        if (mission == null) return;
        // Runs one tick later with the player fetched again by UUID. The tree is caught up before
        // the level is raised and before the next start is queued, so tryStart sees the finished
        // phase.
        later(player, 1, p -> {
            catchUpTree(p, mission);
            raiseLevel(p, mission.level());
            queueStart(p);
        });
    }

    /**
     * Bring the evolution tree up to a phase the story already finished: fill the phase's tasks
     * and grant its points, or for phase 0 mark the capstone and open the next stage.
     */
    static void catchUpTree(ServerPlayer player, HollowMissionData.Mission mission) {
        // Demi missions have no evolution tree to catch up.
        if (mission.stage() == HollowMissionData.Stage.DEMI) return;
        // If the player's lineage for this stage no longer matches the mission's, the mission
        // belongs to another tree and nothing is changed.
        if (!mission.lineage().equals(lineageOf(player, mission.stage()))) return;
        // form is the tree key, the stage id and lineage joined by an underscore; key is the
        // completed-phase marker, e.g. phase 3 gives phase_3.
        String form = mission.stage().id + "_" + mission.lineage();
        String key = "phase_" + mission.phase();
        boolean changed = false;
        switch (mission.stage()) {
            case BEAST -> {
                BeastEvolutionProgress p = BeastEvolutionCapability.get(player);
                BeastEvolutionTree tree = BeastEvolutionRegistry.getTree(form);
                if (p == null || tree == null) return;
                // For a numbered phase not yet recorded, every task of that phase is set to its
                // full count, the phase is recorded and POINTS_PER_PHASE points are granted; the
                // completedPhases check stops a second grant.
                if (mission.phase() > 0 && !p.completedPhases.contains(key)) {
                    for (BeastEvolutionTree.Task t : tree.getTasksForPhase(mission.phase())) {
                        p.setTaskCount(t.id, t.count);
                    }
                    p.completedPhases.add(key);
                    p.addEarnedPoints(POINTS_PER_PHASE);
                    changed = true;
                } else if (mission.phase() == 0 && !p.readyForMenos) {
                    p.capstoneComplete = true;
                    p.markDirty();
                    BeastEvolutionService.becomeMenos(player);
                }
                // Marking dirty and syncing happen once, after all task counts are set, and only
                // when a phase was granted.
                if (changed) {
                    p.markDirty();
                    BeastEvolutionService.sync(player);
                }
            }
            case GILLIAN -> {
                MenosEvolutionProgress p = MenosEvolutionCapability.get(player);
                // The Gillian stage reads one shared tree with no form key, unlike the other
                // stages.
                MenosEvolutionTree tree = MenosEvolutionRegistry.getTree();
                if (p == null || tree == null) return;
                if (mission.phase() > 0 && !p.completedPhases.contains(key)) {
                    for (MenosEvolutionTree.Task t : tree.getTasksForPhase(mission.phase())) {
                        p.setTaskCount(t.id, t.count);
                    }
                    p.completedPhases.add(key);
                    p.addEarnedPoints(POINTS_PER_PHASE);
                    changed = true;
                } else if (mission.phase() == 0 && !p.readyForAdjuchas) {
                    p.capstoneComplete = true;
                    p.markDirty();
                    MenosEvolutionService.openAdjuchasPath(player);
                }
                if (changed) {
                    p.markDirty();
                    MenosEvolutionService.sync(player);
                }
            }
            case ADJUCHAS -> {
                AdjuchasEvolutionProgress p = AdjuchasEvolutionCapability.get(player);
                AdjuchasEvolutionTree tree = AdjuchasEvolutionRegistry.getTree(form);
                if (p == null || tree == null) return;
                if (mission.phase() > 0 && !p.completedPhases.contains(key)) {
                    for (AdjuchasEvolutionTree.Task t : tree.getTasksForPhase(mission.phase())) {
                        p.setTaskCount(t.id, t.count);
                    }
                    p.completedPhases.add(key);
                    p.addEarnedPoints(POINTS_PER_PHASE);
                    changed = true;
                } else if (mission.phase() == 0 && !p.readyForChapter6) {
                    p.capstoneComplete = true;
                    p.markDirty();
                    AdjuchasEvolutionService.openVastoPath(player);
                }
                if (changed) {
                    p.markDirty();
                    AdjuchasEvolutionService.sync(player);
                }
            }
            case VASTO -> {
                VastoEvolutionProgress p = VastoEvolutionCapability.get(player);
                if (p == null) return;
                // Vasto phases are handed whole to grantStoryPhase instead of being filled here;
                // this method does no completedPhases check for them.
                if (mission.phase() > 0) {
                    VastoEvolutionService.grantStoryPhase(player, mission.phase());
                } else if (!p.capstoneComplete) {
                    p.capstoneComplete = true;
                    p.markDirty();
                    VastoEvolutionService.sync(player);
                }
            }
            default -> {
            }
        }
        // A finished stage reconciles the Hollow progression.
        if (mission.phase() == 0) HollowProgressionService.reconcile(player);
    }

    /**
     * Raise the player to the mission's level, one level at a time so each level gained is
     * applied, then sync and announce it.
     */
    public static void raiseLevel(ServerPlayer player, int target) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null) return;
        // The stored level is floored and clamped at 0, e.g. 4.7 reads as 4 and a negative value
        // as 0.
        int level = Math.max(0, (int) Math.floor(vars.Level));
        // Already at or above the target: no change, no sound, no message.
        if (level >= target) return;
        // Each step calls onLevelGained with Level set to that step's value, e.g. from 4 to target
        // 6 it runs at 5 and at 6, and Level ends as the whole number 6.
        while (level < target) {
            level++;
            vars.Level = level;
            BleachStatService.onLevelGained(vars);
        }
        // Sync and the after-level hook run once, after the whole climb, not once per level.
        vars.syncPlayerVariables(player);
        LevelingSystem.afterLevelGained(player);

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.9f, 1.2f);
        // The message shows the final level; the true second argument sends it as an action-bar
        // overlay rather than to chat.
        player.sendSystemMessage(Component.translatableWithFallback("bleachcraft.hollow.level",
                "Level %s", level), true);
    }

    /** The Hollow stage the player is on, or null if they are not a Hollow. */
    static HollowMissionData.@Nullable Stage stageOf(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        if (vars == null) return null;
        // The check uses the effective race resolved from race, rank and ArrancarStage together,
        // not the stored race alone.
        String race = RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank, vars.ArrancarStage);
        if (!"hollow".equals(race)) return null;
        // The rank is migrated to its current Hollow form before being mapped to a stage; a null
        // result is treated by callers as not a Hollow stage.
        return HollowMissionData.Stage.ofRank(RankData.migrateRank("hollow", vars.Rank));
    }

    /** The mission ids of every stage below {@code below}, on the player's own lines. */
    public static List<String> skipLine(ServerPlayer player, HollowMissionData.@Nullable Stage below) {
        // Each stage's lineage is computed from the player's progress and form type through
        // lineageOf.
        return skipLine(below, stage -> lineageOf(player, stage));
    }

    /**
     * The mission ids of every stage below {@code below}, on the named lineage. A stage with no
     * line for that lineage falls back to its first line.
     */
    public static List<String> skipLine(HollowMissionData.@Nullable Stage below,
            Function<HollowMissionData.Stage, String> lineage) {
        List<String> ids = new ArrayList<>();
        for (HollowMissionData.Stage stage : HollowMissionData.Stage.values()) {
            // Stages are walked in declaration order and the walk stops at below, which is
            // excluded; a null below collects every stage.
            if (below != null && stage.ordinal() >= below.ordinal()) break;
            HollowMissionData.Line line = HollowMissionData.line(stage, lineage.apply(stage));
            if (line == null) {
                // Fallback: the first line listed in HollowMissionData.lines() for this stage.
                for (HollowMissionData.Line other : HollowMissionData.lines()) {
                    if (other.stage() == stage) {
                        line = other;
                        break;
                    }
                }
            }
            // A stage with no line at all contributes nothing.
            if (line == null) continue;
            // Ids are appended in line order, so the result runs stage by stage and mission by
            // mission.
            for (HollowMissionData.Mission mission : line.missions()) {
                ids.add(mission.id());
            }
        }
        return ids;
    }

    /**
     * The line a stage's missions run on: the variant recorded on the stage's progress, or else
     * the Hollow form type.
     */
    static String lineageOf(ServerPlayer player, HollowMissionData.Stage stage) {
        AppearanceVariables appearance = AppearanceVariables.get(player);
        // A missing appearance gives an empty form type.
        String form = appearance == null ? "" : appearance.HollowFormType;
        String variant = switch (stage) {
            case BEAST -> {
                BeastEvolutionProgress p = BeastEvolutionCapability.get(player);
                // A recorded non-empty variant wins over the form type.
                yield p == null || p.variant.isEmpty() ? form : p.variant;
            }
            case ADJUCHAS -> {
                AdjuchasEvolutionProgress p = AdjuchasEvolutionCapability.get(player);
                yield p == null || p.variant.isEmpty() ? form : p.variant;
            }
            case VASTO -> {
                VastoEvolutionProgress p = VastoEvolutionCapability.get(player);
                yield p == null || p.variant.isEmpty() ? form : p.variant;
            }
            // GILLIAN and DEMI both land here, so their lineage depends on
            // HollowMissionData.lineageOf with an empty variant.
            default -> ""; // other stages use no variant
        };
        return HollowMissionData.lineageOf(stage, variant);
    }

    private static void queueStart(ServerPlayer player) {
        // Only server-side players are queued, because the delayed run needs the server.
        if (player == null || !(player.level() instanceof ServerLevel)) return;
        // add returns false while a start is already pending for this UUID, so repeated triggers
        // within the delay cause one run. The entry is removed before tryStart, so a trigger
        // raised during that run can queue again.
        if (QUEUED.add(player.getUUID())) {
            later(player, START_DELAY, p -> {
                QUEUED.remove(p.getUUID());
                tryStart(p);
            });
        }
    }

    public static void tryStart(ServerPlayer player) {
        // Dead players are skipped; a respawn queues again through onRespawn.
        if (player == null || !player.isAlive()) return;
        HollowMissionData.Stage stage = stageOf(player);
        HollowMissionData.Line line = stage == null ? null : HollowMissionData.line(stage,
                lineageOf(player, stage));
        QuestLog log = QuestService.log(player);
        // Drop active missions that do not belong to the player's current line.
        for (String id : new ArrayList<>(log.active())) {
            HollowMissionData.Mission mission = HollowMissionData.mission(id);
            if (mission == null || !(line == null || !line.arc().equals(mission.arc()))) continue;
            QuestService.reset(player, id);
            BleachcraftMod.LOGGER.info("Hollow mission {} dropped for {} (another line now)", id,
                    player.getGameProfile().name());
        }
        // Not a Hollow, or no line for this stage and lineage: nothing to start.
        if (line == null) return;
        // Tasks of phases already recorded as done are topped up first, so mirrored counters read
        // full.
        fillFinishedPhases(player, stage);
        // Missions are walked in line order. Complete ones are caught up and skipped; the first
        // unfinished one is started if new, then mirrored, and ends the call, so at most one
        // mission starts per run.
        for (HollowMissionData.Mission mission : line.missions()) {
            QuestConditions.State state = QuestService.state(player, mission.id());
            // Carry-over: a mission whose phase is already finished, and whose counterpart at the
            // same position on another line is complete, is force-completed here.
            if (state != QuestConditions.State.COMPLETE && doneOnAnotherLine(player, line, mission)) {
                // An unregistered quest id stops the whole walk rather than skipping to the next
                // mission.
                if (QuestRegistry.get(mission.id()) == null) return;
                QuestService.forceComplete(player, mission.id());
                BleachcraftMod.LOGGER.info("Hollow mission {} carried over from another line for {}",
                        mission.id(), player.getGameProfile().name());
                state = QuestConditions.State.COMPLETE;
            }
            if (state == QuestConditions.State.COMPLETE) {
                // Runs on every pass for each complete mission. raiseLevel stops at the target,
                // and catchUpTree skips beast, Gillian and Adjuchas phases already recorded and
                // capstones already applied.
                raiseLevel(player, mission.level());
                catchUpTree(player, mission);
                continue;
            }
            if (state == QuestConditions.State.NONE) {
                if (QuestRegistry.get(mission.id()) == null) return; // no such quest registered
                // Only a STARTED result logs and resets the counter; any other result leaves the
                // mission as it is, but it is still mirrored below.
                if (QuestService.start(player, mission.id(), true)
                        == QuestService.StartResult.STARTED) {
                    // Starting the Vasto capstone mission resets its win counter.
                    if (mission.stage() == HollowMissionData.Stage.VASTO && mission.phase() == 0) {
                        StoryState.of(player).set("hollow_vasto.aizen_wins", 0);
                    }
                    BleachcraftMod.LOGGER.info("Hollow mission {} started for {}", mission.id(),
                            player.getGameProfile().name());
                }
            }
            // Reached for the first unfinished mission whether it was just started or already
            // active; demi missions are not mirrored.
            if (mission.stage() != HollowMissionData.Stage.DEMI) mirror(player, mission);
            return;
        }
    }

    /**
     * Whether the mission's phase is finished and the mission at the same position on another
     * line of the same stage is complete.
     */
    static boolean doneOnAnotherLine(ServerPlayer player, HollowMissionData.Line line,
                                     HollowMissionData.Mission mission) {
        // Demi missions and phase-0 capstones never carry over.
        if (mission.stage() == HollowMissionData.Stage.DEMI || mission.phase() <= 0) return false;
        if (!phaseFinished(player, mission.stage(), mission.phase())) return false;
        // Missions are matched by position, e.g. the third mission here is compared with the third
        // of each other line of the same stage; lines shorter than that are passed over.
        int index = line.missions().indexOf(mission);
        for (HollowMissionData.Line other : HollowMissionData.lines()) {
            if (other.stage() == mission.stage() && !other.arc().equals(line.arc())
                    && index < other.missions().size()
                    && QuestService.state(player, other.missions().get(index).id())
                    == QuestConditions.State.COMPLETE) return true;
        }
        return false;
    }

    static boolean phaseFinished(ServerPlayer player, HollowMissionData.Stage stage, int phase) {
        String key = "phase_" + phase;
        // True only when the stage's progress records phase_N as completed; stages without a case,
        // or a missing progress, give false.
        return switch (stage) {
            case BEAST -> {
                BeastEvolutionProgress p = BeastEvolutionCapability.get(player);
                yield p != null && p.completedPhases.contains(key);
            }
            case GILLIAN -> {
                MenosEvolutionProgress p = MenosEvolutionCapability.get(player);
                yield p != null && p.completedPhases.contains(key);
            }
            case ADJUCHAS -> {
                AdjuchasEvolutionProgress p = AdjuchasEvolutionCapability.get(player);
                yield p != null && p.completedPhases.contains(key);
            }
            case VASTO -> {
                VastoEvolutionProgress p = VastoEvolutionCapability.get(player);
                yield p != null && p.completedPhases.contains(key);
            }
            default -> false;
        };
    }

    /** Raise the task counts of every already finished phase to their full count. */
    static void fillFinishedPhases(ServerPlayer player, HollowMissionData.Stage stage) {
        // Unlike catchUpTree, this grants no points and records no phase; it only raises the task
        // counts of phases already marked complete.
        switch (stage) {
            case BEAST -> {
                BeastEvolutionProgress p = BeastEvolutionCapability.get(player);
                // Beast, Adjuchas and Vasto look the tree up by the progress's own variant; a
                // missing progress or tree skips the stage.
                BeastEvolutionTree tree = p == null ? null : BeastEvolutionRegistry.getTree(p.variant);
                if (tree == null) return;
                boolean changed = false;
                for (BeastEvolutionTree.Task t : tree.tasks) {
                    // Only counts below the full count are raised; counts at or above it are
                    // untouched.
                    if (p.completedPhases.contains("phase_" + t.phase) && p.getTaskCount(t.id) < t.count) {
                        // changed collects whether any setTaskCount call reported a change, so
                        // sync runs at most once per call.
                        changed |= p.setTaskCount(t.id, t.count);
                    }
                }
                if (changed) BeastEvolutionService.sync(player);
            }
            case GILLIAN -> {
                MenosEvolutionProgress p = MenosEvolutionCapability.get(player);
                MenosEvolutionTree tree = MenosEvolutionRegistry.getTree();
                if (p == null || tree == null) return;
                boolean changed = false;
                for (MenosEvolutionTree.Task t : tree.tasks) {
                    if (p.completedPhases.contains("phase_" + t.phase) && p.getTaskCount(t.id) < t.count) {
                        changed |= p.setTaskCount(t.id, t.count);
                    }
                }
                if (changed) MenosEvolutionService.sync(player);
            }
            case ADJUCHAS -> {
                AdjuchasEvolutionProgress p = AdjuchasEvolutionCapability.get(player);
                AdjuchasEvolutionTree tree = p == null ? null : AdjuchasEvolutionRegistry.getTree(p.variant);
                if (tree == null) return;
                boolean changed = false;
                for (AdjuchasEvolutionTree.Task t : tree.tasks) {
                    if (p.completedPhases.contains("phase_" + t.phase) && p.getTaskCount(t.id) < t.count) {
                        changed |= p.setTaskCount(t.id, t.count);
                    }
                }
                if (changed) AdjuchasEvolutionService.sync(player);
            }
            case VASTO -> {
                VastoEvolutionProgress p = VastoEvolutionCapability.get(player);
                VastoEvolutionTree tree = p == null ? null : VastoEvolutionRegistry.getTree(p.variant);
                if (tree == null) return;
                boolean changed = false;
                for (VastoEvolutionTree.Task t : tree.tasks) {
                    if (p.completedPhases.contains("phase_" + t.phase) && p.getTaskCount(t.id) < t.count) {
                        changed |= p.setTaskCount(t.id, t.count);
                    }
                }
                if (changed) VastoEvolutionService.sync(player);
            }
            default -> {
            }
        }
    }

    private static void mirror(ServerPlayer player, HollowMissionData.Mission mission) {
        // Each quest objective is resolved to the mission step with the same id, and that step's
        // live count is handed to QuestService.mirror; objectives without a matching step get -1.
        QuestService.mirror(player, mission.id(), objective -> {
            HollowMissionData.Step step = stepFor(mission, objective);
            return step == null ? -1 : count(player, mission, step);
        });
    }

    private static HollowMissionData.@Nullable Step stepFor(HollowMissionData.Mission mission,
                                                     QuestDefinition.Objective objective) {
        // Linear search by step id; the first match wins.
        for (HollowMissionData.Step step : mission.steps()) {
            if (step.id().equals(objective.id())) return step;
        }
        return null;
    }

    /** The player's live count for one step, or -1 when it cannot be read. */
    static int count(ServerPlayer player, HollowMissionData.Mission mission, HollowMissionData.Step step) {
        // form is the tree key used by the beast, Adjuchas and Vasto cases.
        String form = mission.stage().id + "_" + mission.lineage();
        return switch (mission.stage()) {
            case BEAST -> {
                BeastEvolutionProgress p = BeastEvolutionCapability.get(player);
                BeastEvolutionTree tree = BeastEvolutionRegistry.getTree(form);
                if (p == null || tree == null) yield -1;
                // TASK reads a tree task counter by ref, TRAITS reads spent points through traits,
                // and CAPSTONE and EVOLVE report flags as 1 or 0; any other source reads -1.
                yield switch (step.source()) {
                    case TASK -> p.getTaskCount(step.ref());
                    case TRAITS -> traits(p.getPointsSpent(), p.getUnspentPoints(), p.completedPhases, step);
                    case CAPSTONE -> p.capstoneComplete ? 1 : 0;
                    case EVOLVE -> p.readyForMenos ? 1 : 0;
                    default -> -1;
                };
            }
            case GILLIAN -> {
                MenosEvolutionProgress p = MenosEvolutionCapability.get(player);
                MenosEvolutionTree tree = MenosEvolutionRegistry.getTree();
                // Gillian yields -1 only when the progress is missing.
                if (p == null) yield -1;
                yield switch (step.source()) {
                    case TASK -> p.getTaskCount(step.ref());
                    case TRAITS -> traits(p.getPointsSpent(), p.getUnspentPoints(), p.completedPhases, step);
                    case CAPSTONE -> p.capstoneComplete ? 1 : 0;
                    case EVOLVE -> p.readyForAdjuchas ? 1 : 0;
                    default -> -1;
                };
            }
            case ADJUCHAS -> {
                AdjuchasEvolutionProgress p = AdjuchasEvolutionCapability.get(player);
                AdjuchasEvolutionTree tree = AdjuchasEvolutionRegistry.getTree(form);
                if (p == null || tree == null) yield -1;
                yield switch (step.source()) {
                    case TASK -> p.getTaskCount(step.ref());
                    case TRAITS -> traits(p.getPointsSpent(), p.getUnspentPoints(), p.completedPhases, step);
                    case CAPSTONE -> p.capstoneComplete ? 1 : 0;
                    case EVOLVE -> p.readyForChapter6 ? 1 : 0;
                    default -> -1;
                };
            }
            case VASTO -> {
                VastoEvolutionProgress p = VastoEvolutionCapability.get(player);
                VastoEvolutionTree tree = VastoEvolutionRegistry.getTree(form);
                if (p == null || tree == null) yield -1;
                // Vasto has no EVOLVE case, so that source reads -1 here.
                yield switch (step.source()) {
                    case TASK -> p.getTaskCount(step.ref());
                    case TRAITS -> traits(p.getPointsSpent(), p.getUnspentPoints(), p.completedPhases, step);
                    case CAPSTONE -> p.capstoneComplete ? 1 : 0;
                    default -> -1;
                };
            }
            default -> -1;
        };
    }

    /**
     * Spent points read against the cumulative cost of the phase named by {@code ref}. A finished
     * phase with no unspent points reads as the full count.
     */
    static int traits(int spent, int unspent, Set<String> completedPhases, HollowMissionData.Step step) {
        // ref holds the phase number as text; a non-numeric ref throws NumberFormatException.
        int phase = Integer.parseInt(step.ref());
        // need is at least 1, even when the step's count is 0 or negative.
        int need = Math.max(1, step.count());
        // A finished phase with every point spent reads as complete, whatever the spent total.
        if (completedPhases.contains("phase_" + phase) && unspent <= 0) return need;
        // Points spent on earlier phases are subtracted at POINTS_PER_PHASE each, then the result
        // is clamped to 0..need. E.g. phase 3, need 2: spent 5 gives 1; spent 7 gives 3, capped to
        // 2; spent 3 gives -1, raised to 0.
        return Math.max(0, Math.min(need, spent - POINTS_PER_PHASE * (phase - 1)));
    }

    /**
     * Run {@code action} once {@code ticks} have passed, with the player looked up again by UUID.
     * A player who is gone by then is dropped from the start queue.
     */
    public static void later(ServerPlayer player, int ticks, Consumer<ServerPlayer> action) {
        MinecraftServer server = player.level().getServer();
        // No server means the action is dropped without running.
        if (server == null) return;
        UUID id = player.getUUID();
        // Scheduled on the overworld whatever dimension the player is in. Only the UUID is
        // captured, so the action receives the player entity current at run time, such as the new
        // one after a respawn.
        KendoScheduler.runLater(server.overworld(), ticks, () -> {
            ServerPlayer now = server.getPlayerList().getPlayer(id);
            if (now != null) action.accept(now);
            else QUEUED.remove(id);
        });
    }

    /** All Hollow mission ids. */
    public static List<String> ids() {
        // An unmodifiable copy of the mission table's keys, so callers cannot change the table
        // through it.
        return List.copyOf(HollowMissionData.missions().keySet());
    }
}
