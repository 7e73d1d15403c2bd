/*
 * Runs an automated playthrough of the Hollow story on a server and logs what it finds. A
 * server-tick handler auto-starts one Runner per Hollow player. Each Runner waits until its own
 * `due` tick, then reads the player's active Hollow mission and plays its first open step by
 * fighting, casting, buying traits, evolving or stepping the Aizen trial. Runner fields such as
 * the current target, the probe phase and per-key failure counters carry a multi-tick action from
 * one pass to the next. Probes take over from ordinary steps until they clear `probe` and
 * `probeName`. Every observation is appended as one JSON line to the player's file; anomalies also
 * become findings that done.txt summarizes once every runner is over.
 */
package net.mcreator.bleachcraft.story.hollow;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RaceStateResolver;
import net.mcreator.bleachcraft.ability.cero.CeroAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.AdjuchasEvolutionAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.BeastHollowSignatureAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.DemiHollowAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.HollowPrey;
import net.mcreator.bleachcraft.ability.hollow.MenosEvolutionAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.VastoEvolutionAbilityDispatcher;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionRegistry;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.adjuchasevolution.AdjuchasEvolutionTree;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionRegistry;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.evolution.BeastEvolutionTree;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionRegistry;
import net.mcreator.bleachcraft.ability.hollow.menosevolution.MenosEvolutionTree;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionRegistry;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionService;
import net.mcreator.bleachcraft.ability.hollow.vastoevolution.VastoEvolutionTree;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.hollowform.HollowFormCombat;
import net.mcreator.bleachcraft.hollowform.HollowNameReveal;
import net.mcreator.bleachcraft.network.BattleHotbarUseSlotPayload;
import net.mcreator.bleachcraft.network.HollowEvolutionPayload;
import net.mcreator.bleachcraft.network.LoadoutAssignPayload;
import net.mcreator.bleachcraft.story.arrancar.ArrancarChainQa;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.maiden.MaidenMeeting;
import net.mcreator.bleachcraft.story.quest.QuestConditions;
import net.mcreator.bleachcraft.story.quest.QuestDefinition;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.mcreator.bleachcraft.story.quest.QuestRegistry;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.quest.QuestWaypointPayload;
import net.mcreator.bleachcraft.story.quest.QuestWaypoints;
import net.mcreator.bleachcraft.weapon.WeaponDrawService;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.HuecoMundoArrivalData;
import net.mcreator.bleachcraft.world.bonfire.ReishiBonfires;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Walks the Hollow story mission by mission for QA: each mission that appears in the
 * player's quest log is appraised (its text in the language file, the quest arrow, the
 * level and flag it pays) and its steps are played — kills, ability casts, trait
 * purchases, capstones, evolutions, survive trials and the Aizen trial. On entering a
 * stage the run rerolls through the lineages it checks, and a new Gillian is killed and
 * respawned to read where it lands. After the mask tear the race and flags are checked
 * and a Maiden bonfire is lit beside the player.
 *
 * <p>Activation: {@code -Dbleachcraft.hollowChainQa=<outputDir>} plus
 * {@code -Dbleachcraft.hollowChainQaPlayers=<N>} (the run starts once that many Hollow
 * players have been online for 30 seconds). {@code -Dbleachcraft.hollowChainQaPlan} holds
 * {@code ;}-separated entries {@code Name=beast[,adjuchas[,vasto[,checks]]]}; without an
 * entry a player plays {@code mindless}, {@code default} and {@code water}. {@code checks}
 * also rerolls into every other lineage of the Beast, Adjuchas and Vasto stages.
 * {@code -Dbleachcraft.hollowChainQaFrom=<missionId>} skips missions of already entered
 * stages until that mission is active; {@code -Dbleachcraft.hollowChainQaUntil=<missionId>}
 * ends the run when that mission becomes active. A file {@code <outputDir>/stop.txt} ends
 * the run where it is, and {@code -Dbleachcraft.hollowChainQaHalt=true} stops the server
 * once every run is over. Output: one JSONL file per player plus {@code done.txt} with a
 * summary of every run.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class HollowChainQa {
    /**
     * An empty value turns the whole run off (see enabled()); otherwise it is the directory that
     * holds the per-player JSONL files, done.txt and the stop.txt marker.
     */
    static final String OUT = System.getProperty("bleachcraft.hollowChainQa", "");
    /**
     * With 0 there is no auto-start, so runs begin only through explicit start() calls;
     * Integer.getInteger falls back to 0 when the property is absent or not a number.
     */
    static final int PLAYERS = Integer.getInteger("bleachcraft.hollowChainQaPlayers", 0);
    /**
     * Parsed again by each Runner's constructor; an empty plan splits into one entry with no '=',
     * so every player keeps the default lineages.
     */
    static final String PLAN = System.getProperty("bleachcraft.hollowChainQaPlan", "");
    /**
     * Compared against mission ids in step(); an empty value turns the skipping off.
     */
    static final String FROM = System.getProperty("bleachcraft.hollowChainQaFrom", "");
    /**
     * Compared against mission ids in step(); an empty value means the run only ends when no
     * mission is left.
     */
    static final String UNTIL = System.getProperty("bleachcraft.hollowChainQaUntil", "");
    /** A mission that does not advance for this long is a stuck step, reported. */
    static final int STUCK_TICKS = 20 * 60 * 4;
    /**
     * Keyed by player UUID. A runner stays in the map after it finishes, so done() can see its
     * over flag and summary() still lists it.
     */
    private static final Map<UUID, Runner> RUNNERS = new ConcurrentHashMap<>();
    /**
     * The tick at which the auto-start scan first saw each Hollow player; entries are only ever
     * added, so the 30-second count runs from the first sighting.
     */
    private static final Map<UUID, Long> SEEN = new ConcurrentHashMap<>();
    /**
     * Filled by the mask-tear listener with "adjuchasLineage/vastoLineage/release" and read back
     * in arrancar(), where a missing entry becomes TEAR_NO_EVENT.
     */
    private static final Map<UUID, String> TORN = new ConcurrentHashMap<>();
    /**
     * Set once the ready players have been started, so the auto-start scan never fires a second
     * time.
     */
    private static boolean autoStarted;
    /**
     * Guards done.txt so it is written, and the halt check made, only on the first tick on which
     * done() is true.
     */
    private static boolean doneWritten;
    /**
     * Makes sure the mask-tear listener is registered on the first start() only, however many
     * players start.
     */
    private static boolean listening;
    /**
     * Loaded lazily by textCheck() or text() and then shared by every runner.
     */
    private static @Nullable JsonLang lang;

    private HollowChainQa() {}

    /**
     * The QA run is active exactly when an output directory has been given.
     */
    public static boolean enabled() {
        return !OUT.isEmpty();
    }

    /**
     * Freezes the clock at noon, clears and freezes the weather and turns off mob spawning
     * for the run.
     */
    public static void prepare(ServerPlayer player) {
        // The commands go through command() with suppressed output; gamerules, time and weather
        // apply to the whole server, so preparing any one player sets them for everyone.
        MinecraftServer server = player.level().getServer();
        for (String command : new String[] {
                "gamerule advance_time false",
                "time set 6000",
                "weather clear",
                "gamerule advance_weather false",
                "gamerule spawn_mobs false",
        }) {
            command(server, command);
        }
    }

    public static void start(ServerPlayer player) {
        // A second start for the same UUID is ignored, so a player whose run has finished cannot
        // be restarted.
        if (!enabled() || RUNNERS.containsKey(player.getUUID())) return;
        if (!listening) {
            listening = true;
            // What each mask tear reports, read back by the Arrancar check.
            NeoForge.EVENT_BUS.addListener(
                    (HollowMaskTornEvent e) -> TORN.put(e.player().getUUID(),
                            e.adjuchasLineage() + "/" + e.vastoLineage() + "/" + e.release()));
        }
        // The Runner constructor truncates this player's JSONL file and writes the plan record.
        RUNNERS.put(player.getUUID(), new Runner(player));
        BleachcraftMod.LOGGER.info("[hollow-chain-qa] start for {}", player.getGameProfile().name());
    }

    /**
     * False while no runner exists, so an idle server never writes done.txt. True once every
     * runner is over, including runners ended by stop.txt while their player was offline.
     */
    public static boolean done() {
        return !RUNNERS.isEmpty() && RUNNERS.values().stream().allMatch(r -> r.over);
    }

    /**
     * One line per runner: name, completed missions, kill count, number of findings and the
     * findings list itself.
     */
    public static String summary() {
        StringBuilder out = new StringBuilder();
        for (Runner r : RUNNERS.values()) {
            out.append(r.name).append(": missions ").append(r.missionsDone).append(", kills ")
                    .append(r.kills).append(", findings ").append(r.findings.size()).append(' ')
                    .append(r.findings).append('\n');
        }
        return out.toString();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (!enabled()) return;
        MinecraftServer server = event.getServer();

        // Auto-start: each Hollow player has to be online for 30 seconds before the run
        // starts for all of them at once.
        if (PLAYERS > 0 && !autoStarted && server.getTickCount() % 20 == 0) {
            List<ServerPlayer> ready = new ArrayList<>();
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (!"hollow".equals(race(player))) continue;
                long since = SEEN.computeIfAbsent(player.getUUID(), id -> (long) server.getTickCount());
                if (server.getTickCount() - since >= 600) ready.add(player);
            }
            // Every ready player is started, even if more than PLAYERS are ready. Players who
            // become ready after this moment are never auto-started because autoStarted stays
            // true.
            if (ready.size() >= PLAYERS) {
                autoStarted = true;
                // All ready players are prepared before any runner is created.
                ready.forEach(HollowChainQa::prepare);
                ready.forEach(HollowChainQa::start);
            }
        }

        // The stop marker finishes every run where it is, with its findings written.
        if (server.getTickCount() % 100 == 0
                && Files.exists(Path.of(OUT).resolve("stop.txt"))) {
            for (Runner runner : RUNNERS.values()) {
                if (runner.over) continue;
                runner.finding("STOPPED", "stop.txt");
                ServerPlayer player = server.getPlayerList().getPlayer(runner.id);
                if (player != null) runner.finish(player); else runner.over = true;
            }
        }

        // A runner whose player is offline is paused rather than ended and resumes when the player
        // is back.
        for (Runner runner : RUNNERS.values()) {
            ServerPlayer player = server.getPlayerList().getPlayer(runner.id);
            if (player == null || runner.over) continue;
            runner.tick(player, server.getTickCount());
        }
        if (!doneWritten && done()) {
            doneWritten = true;
            // done.txt is overwritten, not appended, so it always holds the summary of the current
            // run.
            write("done.txt", summary(), false);
            BleachcraftMod.LOGGER.info("[hollow-chain-qa] done\n{}", summary());
            // The server is only stopped when asked.
            if (Boolean.getBoolean("bleachcraft.hollowChainQaHalt")) {
                server.halt(false);
            }
        }
    }

    /**
     * Yields an empty string when the player has no variables; otherwise the effective race
     * resolved from race, rank and Arrancar stage, which the auto-start compares against "hollow".
     */
    static String race(ServerPlayer player) {
        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
        return vars == null ? "" : RaceStateResolver.resolveEffectiveRace(vars.Race, vars.Rank, vars.ArrancarStage);
    }

    /**
     * Runs the command as the server's own command source with its output suppressed; the result
     * is not checked, so a failed command shows only as an effect that never happens.
     */
    static void command(MinecraftServer server, String command) {
        server.getCommands().performPrefixedCommand(
                server.createCommandSourceStack().withSuppressedOutput(), command);
    }

    /**
     * Creates the output directory on every call. Append mode creates the file if it is absent;
     * otherwise the file is replaced. I/O errors are logged and swallowed, so the run keeps going.
     */
    static void write(String file, String text, boolean append) {
        try {
            Path dir = Path.of(OUT);
            Files.createDirectories(dir);
            if (append) {
                Files.writeString(dir.resolve(file), text, StandardCharsets.UTF_8,
                        java.nio.file.StandardOpenOption.CREATE,
                        java.nio.file.StandardOpenOption.APPEND);
            } else {
                Files.writeString(dir.resolve(file), text, StandardCharsets.UTF_8);
            }
        } catch (IOException exception) {
            BleachcraftMod.LOGGER.warn("[hollow-chain-qa] write {}", file, exception);
        }
    }

    /**
     * Minimal JSON string quoting. Backslashes are escaped before quotes so the added escapes are
     * not doubled, and newlines become spaces so each record stays on one line. For example a"b
     * becomes "a\"b"; a null value becomes the bare literal null.
     */
    static String json(@Nullable String value) {
        return value == null ? "null"
                : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ") + "\"";
    }

    /**
     * A flat key-to-text map read from the mod's en_us.json on the classpath; entries whose value
     * is not a primitive are skipped.
     */
    record JsonLang(Map<String, String> map) {
        static JsonLang load() {
            Map<String, String> out = new HashMap<>();
            // A missing resource or a parse failure leaves the map empty, after which every key
            // textCheck() looks up is reported as TEXT_MISSING.
            try (var in = HollowChainQa.class.getResourceAsStream("/assets/bleachcraft/lang/en_us.json")) {
                if (in != null) {
                    JsonObject root = JsonParser.parseReader(new java.io.InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                        if (e.getValue().isJsonPrimitive()) out.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            } catch (IOException | RuntimeException exception) {
                BleachcraftMod.LOGGER.warn("[hollow-chain-qa] lang", exception);
            }
            return new JsonLang(out);
        }
    }

    /** The task a step resolves to, by type and target, with the ability it names, if any. */
    record TaskInfo(String type, String target, String ability) {}

    /**
     * The task behind a TASK step, read off its stage's evolution tree; the step's own type
     * and target when the tree has no such task. Null for any other step.
     */
    static @Nullable TaskInfo info(HollowMissionData.Mission mission, HollowMissionData.Step step) {
        // Only TASK steps have a tree task; the form key joins stage id and lineage, for example
        // "beast_mindless".
        if (step.source() != HollowMissionData.Source.TASK) return null;
        String form = mission.stage().id + "_" + mission.lineage();
        int phase = mission.phase();
        // Each case returns on a task-id match. When nothing matches, control leaves the switch
        // and the step's own type and target are returned with no ability. A null
        // requiredAbilityId becomes "" so callers only need isEmpty().
        switch (mission.stage()) {
            case BEAST -> {
                BeastEvolutionTree tree = BeastEvolutionRegistry.getTree(form);
                if (tree != null) {
                    for (BeastEvolutionTree.Task t : tree.getTasksForPhase(phase)) {
                        if (t.id.equals(step.ref())) {
                            return new TaskInfo(t.type, t.target, t.requiredAbilityId == null ? "" : t.requiredAbilityId);
                        }
                    }
                }
            }
            case GILLIAN -> {
                // The Gillian stage has one shared tree, so the lineage plays no part here.
                for (MenosEvolutionTree.Task t : MenosEvolutionRegistry.getTree().getTasksForPhase(phase)) {
                    if (t.id.equals(step.ref())) {
                        return new TaskInfo(t.type, t.target, t.requiredAbilityId == null ? "" : t.requiredAbilityId);
                    }
                }
            }
            case ADJUCHAS -> {
                AdjuchasEvolutionTree tree = AdjuchasEvolutionRegistry.getTree(form);
                if (tree != null) {
                    for (AdjuchasEvolutionTree.Task t : tree.getTasksForPhase(phase)) {
                        if (t.id.equals(step.ref())) {
                            return new TaskInfo(t.type, t.target, t.requiredAbilityId == null ? "" : t.requiredAbilityId);
                        }
                    }
                }
            }
            case VASTO -> {
                VastoEvolutionTree tree = VastoEvolutionRegistry.getTree(form);
                if (tree != null) {
                    for (VastoEvolutionTree.Task t : tree.getTasksForPhase(phase)) {
                        if (t.id.equals(step.ref())) {
                            return new TaskInfo(t.type, t.target, t.requiredAbilityId == null ? "" : t.requiredAbilityId);
                        }
                    }
                }
            }
            default -> {
            }
        }
        return new TaskInfo(step.type(), step.target(), "");
    }

    /** The moves a Beast lineage or the Gillian casts in turn when a task names none. */
    static List<String> movesOf(HollowMissionData.Mission m) {
        // Any Beast lineage other than scorpion, mosquito and mindless gets the cyclops set.
        // Adjuchas and Vasto get an empty list, which makes moveFor() return "" when their task
        // names no ability.
        return switch (m.stage()) {
            case BEAST -> switch (m.lineage()) {
                case "scorpion" -> List.of("beast_scorpion_venom_shot", "beast_scorpion_venom_pin", "beast_scorpion_pincer_execution");
                case "mosquito" -> List.of("beast_mosquito_siphon", "beast_mosquito_blood_scent_needle", "beast_mosquito_swarm_pierce");
                case "mindless" -> List.of("beast_mindless_lunge", "beast_mindless_crushing_grab", "beast_mindless_ravenous_slam");
                default -> List.of("beast_cyclops_eye_burst", "beast_cyclops_ocular_lock", "beast_cyclops_focused_cero");
            };
            case GILLIAN -> List.of("menos_stomp_rush", "menos_cero_barrage", "menos_hollow_horde");
            default -> List.of();
        };
    }

    /** The trait nodes of one phase of the player's tree for the stage, as {id, exclusive group}. */
    static List<String[]> nodes(ServerPlayer player, HollowMissionData.Stage stage, int phase) {
        // Beast reads the player's active tree, Adjuchas and Vasto the player's own tree, and the
        // Gillian the single registry tree. The list is empty when the tree is null or the stage
        // has none. The second array element is the exclusive group, where "" means no group.
        List<String[]> out = new ArrayList<>();
        switch (stage) {
            case BEAST -> {
                BeastEvolutionTree tree = BeastEvolutionService.getActiveTree(player);
                if (tree != null) {
                    for (BeastEvolutionTree.Node n : tree.nodes) {
                        if (n.phase == phase) out.add(new String[] {n.id, n.exclusiveGroup});
                    }
                }
            }
            case GILLIAN -> {
                for (MenosEvolutionTree.Node n : MenosEvolutionRegistry.getTree().nodes) {
                    if (n.phase == phase) out.add(new String[] {n.id, n.exclusiveGroup});
                }
            }
            case ADJUCHAS -> {
                AdjuchasEvolutionTree tree = AdjuchasEvolutionService.getTree(player);
                if (tree != null) {
                    for (AdjuchasEvolutionTree.Node n : tree.nodes) {
                        if (n.phase == phase) out.add(new String[] {n.id, n.exclusiveGroup});
                    }
                }
            }
            case VASTO -> {
                VastoEvolutionTree tree = VastoEvolutionService.getTree(player);
                if (tree != null) {
                    for (VastoEvolutionTree.Node n : tree.nodes) {
                        if (n.phase == phase) out.add(new String[] {n.id, n.exclusiveGroup});
                    }
                }
            }
            default -> {
            }
        }
        return out;
    }

    /**
     * The per-player state machine. `due` is the next server tick on which step() may run, and
     * every branch that returns sets it to schedule the next pass.
     */
    static final class Runner {
        final UUID id;
        final String name;
        final List<String> findings = new ArrayList<>();
        final String beastPlan;
        final String adjuchasPlan;
        final String vastoPlan;
        final boolean checks;
        boolean over;
        /**
         * Starts at 0, so the first tick after start runs a step at once.
         */
        long due;
        int missionsDone;
        int kills;
        /**
         * The id of the mission the runner last adopted; when the log's active mission differs,
         * onNewMission() runs.
         */
        @Nullable String mission;
        /**
         * The mission that fight(), the probes and the paid check work against.
         */
        HollowMissionData.@Nullable Mission lastMission;
        /**
         * Consecutive passes with no Hollow mission in the log; reset as soon as one appears.
         */
        int noMission;
        /**
         * The mission id plus step and progress last seen by watch(), with the tick it was first
         * seen in watchSince.
         */
        String watchKey = "";
        long watchSince;
        /**
         * A non-null target puts step() into fight mode until fight() clears it.
         */
        @Nullable LivingEntity target;
        String fightStep = "";
        String fightAbility = "";
        boolean abilityFinish;
        /**
         * Step progress when the fight started, compared after the kill to decide whether the kill
         * was credited.
         */
        int fightBefore;
        int fightTreeBefore;
        long fightUntil;
        int fightCasts;
        float fightStartHealth;
        /**
         * -1 until the target is first seen gone; the kill is then read on a later pass.
         */
        long fightGoneAt = -1L;
        /** Kill steps whose spawner answer was already recorded. */
        final Set<String> spawnerAsked = new java.util.HashSet<>();
        /** When each kill step first waited on the spawner. */
        final Map<String, Long> spawnerWait = new java.util.HashMap<>();
        /** Steps already logged, so a chase logs a step once, not once per retarget. */
        final Set<String> stepsSeen = new java.util.HashSet<>();
        /** Stages already entered, so their entry probes run once. */
        final Set<String> stagesEntered = new java.util.HashSet<>();
        /** Failure counts per key, so each failure is reported once. */
        final Map<String, Integer> castFails = new java.util.HashMap<>();
        /** The running probe's phase; 0 when no probe runs. */
        int probe;
        /**
         * Chooses which probe probeStep() runs. loss() and arrancar() also use it with probe at 0
         * to mark that their first phase has already run.
         */
        String probeName = "";
        /**
         * The tick at which the current probe or retried hunt began; used for its time limits.
         */
        long probeAt;
        /** The kill step whose hunt probe 4 retries. */
        HollowMissionData.@Nullable Step probeHunt;
        /** Lineages a stage still has to reroll into, the plan's lineage last. */
        final List<String> lineagesToCheck = new ArrayList<>();
        @Nullable String checking;
        /**
         * Null until boundary() has moved the player out; arrancar() also stores the bonfire
         * centre here.
         */
        @Nullable Vec3 probePos;
        String probeDim = "";
        /**
         * -1 until the first forest fight takes its snapshot.
         */
        int forestBlocks = -1;
        /**
         * Makes the forest diff run only once per run.
         */
        boolean forestChecked;
        /** The forest ground around the first forest fight, diffed when the next mission starts. */
        Map<Long, String> forestSnapshot = new java.util.HashMap<>();
        /**
         * The Mode meter before the first counted kill; -1 when the player has no variables.
         */
        double modeBefore;
        /**
         * Where the forest snapshot was taken; null until then, which keeps forestAfter() a no-op.
         */
        net.minecraft.core.@Nullable BlockPos forestAt;
        /**
         * 0 until the Aizen arrow and marker have been recorded with a marker present; after that
         * it counts approach teleports.
         */
        int aizenStage;
        boolean aizenLossTested;
        boolean aizenBoundaryTested;
        boolean arrancarDone;
        boolean skipTested;
        /** Whether the FROM mission has been reached. */
        boolean reachedFrom;
        /**
         * The Aizen win counter at the moment of the forced loss, compared with the counter
         * afterwards.
         */
        int aizenWinsAtLoss;

        /**
         * Plan entries are matched by case-insensitive name, and a later matching entry overrides
         * an earlier one. For "Tester=scorpion,default,water,checks" the player plays scorpion,
         * default and water with checks on. "Tester=scorpion" keeps the default Adjuchas and Vasto
         * lineages and turns checks off, because checks needs the exact fourth part "checks".
         */
        Runner(ServerPlayer player) {
            id = player.getUUID();
            name = player.getGameProfile().name();
            String beast = "mindless";
            String adjuchas = "default";
            String vasto = "water";
            boolean withChecks = false;
            // Plan entries carry their own lineages, as NAME=beast[,adjuchas[,vasto[,checks]]].
            for (String entry : PLAN.split(";")) {
                String[] kv = entry.split("=", 2);
                if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(name)) {
                    String[] parts = kv[1].split(",");
                    if (parts.length > 0) beast = parts[0].trim();
                    if (parts.length > 1) adjuchas = parts[1].trim();
                    if (parts.length > 2) vasto = parts[2].trim();
                    withChecks = parts.length > 3 && parts[3].trim().equals("checks");
                }
            }
            beastPlan = beast;
            adjuchasPlan = adjuchas;
            vastoPlan = vasto;
            checks = withChecks;
            // Truncates any earlier file for this player, so each run's JSONL starts empty.
            write(name + ".jsonl", "", false);
            record("plan", null, "{\"beast\":" + json(beast) + ",\"adjuchas\":" + json(adjuchas)
                    + ",\"vasto\":" + json(vasto) + ",\"checks\":" + withChecks + "}");
        }

        /**
         * A runtime exception in a step becomes an EXCEPTION finding, drops the target and backs
         * off 40 ticks, so one bad step neither ends the run nor throws on every tick.
         */
        void tick(ServerPlayer player, long now) {
            if (now < due) return;
            try {
                step(player, now);
            } catch (RuntimeException exception) {
                finding("EXCEPTION", mission + ": " + exception);
                BleachcraftMod.LOGGER.warn("[hollow-chain-qa] {}", name, exception);
                target = null;
                due = now + 40;
            }
        }

        /**
         * Priority order: a running probe, death, keeping the player alive, a pending name, an
         * open dialogue (only outside a fight), the current fight, and only then mission and step
         * selection.
         */
        void step(ServerPlayer player, long now) {
            // A running probe comes before even the death check, because the respawn probe kills
            // and respawns the player itself.
            if (probe > 0) {
                probeStep(player, now);
                return;
            }
            // Death is recorded as a finding; the player is respawned and the run goes on.
            if (!player.isAlive()) {
                finding("DIED", mission + " at " + player.blockPosition().toShortString() + " in "
                        + dim(player));
                // The respawn is requested right away and the run waits 60 ticks before acting
                // again.
                respawn(player);
                due = now + 60;
                return;
            }
            keepAlive(player);

            // A pending name reveal is answered first.
            if (HollowNameReveal.pending(player)) {
                nameReveal(player);
                due = now + 20;
                return;
            }

            // Open story dialogues are read through by picking the first reply.
            if (Dialogues.active(player) && target == null) {
                String box = Dialogues.dialogueId(player);
                record("dialogue", mission, "{\"id\":" + json(box) + ",\"node\":"
                        + json(Dialogues.currentNode(player)) + "}");
                Dialogues.qaReply(player, 0);
                due = now + 12;
                return;
            }

            if (target != null) {
                fight(player, now);
                return;
            }

            HollowMissionData.Mission active = activeMission(player);
            if (active == null) {
                // Once the mask is torn, an empty log is expected and hands over to the Arrancar
                // checks instead of counting toward NO_MISSION.
                noMission++;
                // Once the mask is torn the Arrancar checks run.
                if (StoryState.of(player).flag("hollow.mask.torn") && !arrancarDone) {
                    arrancar(player, now);
                    return;
                }
                // Passes come every 20 ticks, so the run ends after about 30 seconds with no
                // mission. NO_MISSION is reported only while the Arrancar check has not already
                // run.
                if (noMission > 30) {
                    if (!arrancarDone) {
                        finding("NO_MISSION", "no Hollow mission active after "
                                + (lastMission == null ? "start" : lastMission.id())
                                + " (race " + race(player) + ", rank " + rank(player) + ", level "
                                + level(player) + ", active " + QuestService.log(player).active() + ")");
                    }
                    finish(player);
                    return;
                }
                due = now + 20;
                return;
            }
            noMission = 0;
            // The run ends when the UNTIL mission becomes active.
            if (!UNTIL.isEmpty() && active.id().equals(UNTIL)) {
                if (lastMission != null && !lastMission.id().equals(active.id())) forestAfter(player);
                record("until", active.id(), "{\"level\":" + level(player) + ",\"rank\":"
                        + json(rank(player)) + "}");
                finish(player);
                return;
            }
            // Until FROM is reached, missions of an already entered stage are skipped with the
            // skip command.
            if (!FROM.isEmpty() && !reachedFrom) {
                if (active.id().equals(FROM)) {
                    reachedFrom = true;
                    record("from", active.id(), "{\"level\":" + level(player) + ",\"rank\":"
                            + json(rank(player)) + "}");
                } else if (stagesEntered.contains(active.stage().id)) {
                    // Uses the server's skip command with the player's name; the 60-tick wait
                    // gives the quest log time to move on.
                    command(player.level().getServer(), "skip quest " + name + " " + active.id());
                    record("skip", active.id(), "{\"level\":" + level(player) + ",\"rank\":"
                            + json(rank(player)) + "}");
                    due = now + 60;
                    return;
                }
            }

            // onNewMission() always returns false, so the first pass on a new mission carries on
            // into the stage-entry check and the step below.
            if (!active.id().equals(mission)) {
                if (onNewMission(player, active, now)) return;
            }

            // The first mission of each stage runs the stage's entry probes.
            if (stageEntry(player, active, now)) return;

            HollowMissionData.Step open = openStep(player, active);
            if (open == null) {
                // Every step is done; wait for the mission to complete.
                watch(player, active, "complete-wait", now);
                due = now + 10;
                return;
            }
            // Progress on the open step is watched for a stall.
            watch(player, active, open.id() + "#" + QuestService.progress(player, active.id(), open.id()), now);
            play(player, active, open, now);
        }

        /**
         * The first quest in the active log that HollowMissionData knows; other active quests are
         * ignored, and the choice follows the order of the log.
         */
        HollowMissionData.@Nullable Mission activeMission(ServerPlayer player) {
            for (String quest : QuestService.log(player).active()) {
                HollowMissionData.Mission m = HollowMissionData.mission(quest);
                if (m != null) return m;
            }
            return null;
        }

        /**
         * A new mission has appeared in the log. The previous mission is checked for what it
         * paid, and the new one's text, arrow and step progress are recorded. Always returns
         * false.
         */
        boolean onNewMission(ServerPlayer player, HollowMissionData.Mission active, long now) {
            // Only a mission that reached COMPLETE counts toward missionsDone and is checked for
            // its level and done flag; a skipped or abandoned one is only recorded.
            if (lastMission != null) {
                // Every mission must pay the level it names.
                boolean complete = QuestService.state(player, lastMission.id()) == QuestConditions.State.COMPLETE;
                boolean flag = StoryState.of(player).flag(lastMission.doneFlag());
                int level = level(player);
                if (complete) missionsDone++;
                record("paid", lastMission.id(), "{\"complete\":" + complete + ",\"doneFlag\":" + flag
                        + ",\"level\":" + level + ",\"expected\":" + lastMission.level()
                        + ",\"rank\":" + json(rank(player)) + ",\"next\":" + json(active.id()) + "}");
                // For example, a mission expecting level 12 that leaves the player at level 11
                // gives "LEVEL_NOT_PAID <id> level 11 < 12".
                if (complete && level < lastMission.level()) {
                    finding("LEVEL_NOT_PAID", lastMission.id() + " level " + level + " < " + lastMission.level());
                }
                if (complete && !flag) finding("FLAG_MISSING", lastMission.doneFlag());
            }

            // The forest ground is compared once the forest mission is over.
            forestAfter(player);

            // The new mission becomes current before the step log is cleared, so each of its steps
            // is logged once on first play.
            mission = active.id();
            lastMission = active;
            stepsSeen.clear();
            textCheck(active);
            // The arrow is resolved now so the record shows where the quest points at the start of
            // the mission.
            QuestWaypointPayload arrow = QuestWaypoints.resolve(player);
            record("start", active.id(), "{\"title\":" + json(text(active.langPrefix() + ".title"))
                    + ",\"summary\":" + json(text(active.langPrefix() + ".summary"))
                    + ",\"level\":" + level(player) + ",\"rank\":" + json(rank(player))
                    + ",\"form\":" + json(lineage(player, active.stage()))
                    + ",\"arrow\":" + json(arrow.present()
                    ? arrow.dimension() + " " + arrow.x() + " " + arrow.y() + " " + arrow.z() : "none")
                    + ",\"steps\":" + json(stepsText(player, active)) + "}");
            due = now + 10;
            return false;
        }

        /**
         * One "step=have/need" pair per step, for example "kill_a=2/5 traits=0/1".
         */
        String stepsText(ServerPlayer player, HollowMissionData.Mission m) {
            StringBuilder out = new StringBuilder();
            for (HollowMissionData.Step s : m.steps()) {
                out.append(s.id()).append('=').append(QuestService.progress(player, m.id(), s.id()))
                        .append('/').append(s.count()).append(' ');
            }
            return out.toString().trim();
        }

        /**
         * Looks up title, summary and each objective's text key in the language map; a missing or
         * blank value and any non-ASCII character are each reported against the mission.
         */
        void textCheck(HollowMissionData.Mission m) {
            if (lang == null) lang = JsonLang.load();
            List<String> keys = new ArrayList<>(List.of(m.langPrefix() + ".title", m.langPrefix() + ".summary"));
            QuestDefinition def = QuestRegistry.get(m.id());
            if (def != null) {
                for (QuestDefinition.Objective o : def.objectives()) {
                    if (o.text() != null && !o.text().isEmpty()) keys.add(o.text());
                }
            }
            for (String key : keys) {
                String value = lang.map().get(key);
                if (value == null || value.isBlank()) finding("TEXT_MISSING", m.id() + " " + key);
                else if (!value.chars().allMatch(c -> c < 128)) {
                    finding("TEXT_NON_ASCII", m.id() + " " + key + ": " + value);
                }
            }
        }

        /**
         * A missing key comes back as a visible "<missing key>" placeholder, so records stay
         * readable and show the absent key.
         */
        String text(String key) {
            if (lang == null) lang = JsonLang.load();
            return lang.map().getOrDefault(key, "<missing " + key + ">");
        }

        /** Diffs the live forest ground against the snapshot taken at the first fight inside it. */
        void forestAfter(ServerPlayer player) {
            // The diff is taken in Hueco Mundo whatever dimension the player is in, and it does
            // nothing when Hueco Mundo is not loaded.
            if (forestAt == null || forestChecked) return;
            ServerLevel hueco = player.level().getServer().getLevel(BleachDimensions.HUECO_MUNDO);
            if (hueco == null) return;
            Map<Long, String> after = snapshot(hueco, forestAt);
            int solidCount = after.size();
            forestChecked = true;
            List<String> changed = new ArrayList<>();
            Set<Long> keys = new java.util.HashSet<>(forestSnapshot.keySet());
            keys.addAll(after.keySet());
            // Positions missing from either map count as air, so both placed and removed blocks
            // show up as changes.
            for (long k : keys) {
                String was = forestSnapshot.getOrDefault(k, "air");
                String is = after.getOrDefault(k, "air");
                if (was.equals(is)) continue;
                net.minecraft.core.BlockPos at = net.minecraft.core.BlockPos.of(k);
                // The first 24 changes are described with their position and biome; each further
                // change adds a "..." entry. The record keeps the first 25 entries and the finding
                // the first 6.
                if (changed.size() < 24) {
                    changed.add(at.toShortString() + " " + was + "->" + is + " ("
                            + hueco.getBiome(at).unwrapKey().map(b -> b.identifier().getPath()).orElse("?") + ")");
                } else changed.add("...");
            }
            record("forest_ground_after", lastMission == null ? null : lastMission.id(),
                    "{\"solid\":" + solidCount + ",\"before\":" + forestBlocks
                            + ",\"changed\":" + json(changed.stream().limit(25).toList().toString()) + "}");
            if (!changed.isEmpty()) {
                finding("FOREST_TERRAIN", "the Menos Forest ground changed during the forest fight: "
                        + forestBlocks + " -> " + solidCount + " non-air blocks; "
                        + changed.stream().limit(6).toList());
            }
        }

        /**
         * The first unfinished step; survive steps wait until nothing else is open, and trait
         * steps behind a pending survive step are passed over.
         */
        HollowMissionData.@Nullable Step openStep(ServerPlayer player, HollowMissionData.Mission m) {
            // Steps are checked in order. For [survive 0/1, kill 0/3, traits 0/1] the kill comes
            // first; once the kill is done, traits is passed over because the survive step is
            // pending, so survive is returned. A traits step listed before the survive step is
            // returned as normal.
            HollowMissionData.Step trial = null;
            for (HollowMissionData.Step s : m.steps()) {
                int have = QuestService.progress(player, m.id(), s.id());
                if (have >= s.count()) continue;
                TaskInfo info = info(m, s);
                if (info != null && info.type().endsWith("survive")) {
                    if (trial == null) trial = s;
                    continue;
                }
                if (s.source() == HollowMissionData.Source.TRAITS && trial != null) continue;
                return s;
            }
            return trial;
        }

        /**
         * A mission whose watch key does not change for {@link #STUCK_TICKS} is reported and
         * force-completed, so one stuck step cannot hold the whole chain.
         */
        void watch(ServerPlayer player, HollowMissionData.Mission m, String key, long now) {
            // A new key only starts the timer. The same key held for more than STUCK_TICKS (4800
            // ticks, 240 seconds) triggers the forced completion.
            String full = m.id() + "/" + key;
            if (!full.equals(watchKey)) {
                watchKey = full;
                watchSince = now;
                return;
            }
            if (now - watchSince > STUCK_TICKS) {
                finding("STUCK", full + " did not move in 240 s; steps " + stepsText(player, m)
                        + "; completed by the dev command (not a pass)");
                record("skipped", m.id(), "{\"steps\":" + json(stepsText(player, m)) + "}");
                QuestService.forceComplete(player, m.id());
                // Clearing the key lets the next mission start a fresh timer, and dropping the
                // target stops any fight on the skipped mission.
                watchKey = "";
                target = null;
                due = now + 60;
            }
        }

        void play(ServerPlayer player, HollowMissionData.Mission m, HollowMissionData.Step s, long now) {
            // add() returns true only the first time, so a step retried across many passes is
            // logged once per mission.
            if (stepsSeen.add(s.id())) {
                record("step", m.id(), "{\"step\":" + json(s.id()) + ",\"source\":" + json(s.source().name())
                        + ",\"text\":" + json(text(m.langPrefix() + "." + s.id()))
                        + ",\"have\":" + QuestService.progress(player, m.id(), s.id())
                        + ",\"need\":" + s.count() + "}");
            }
            switch (s.source()) {
                // A plain KILL step fights a demi with melee only.
                case KILL -> startFight(player, m, s, "demi", "", false, now);
                case KEYED -> {
                    // Keys starting with "demi.move_" fire slot 2 when they end in '2' and slot 1
                    // otherwise; every other keyed step is handled as the Aizen step.
                    if (s.key().startsWith("demi.move_")) {
                        cast(player, m, s, s.key().endsWith("2") ? 2 : 1, now);
                    } else {
                        aizen(player, m, s, now);
                    }
                }
                case TRAITS -> traits(player, m, s, now);
                // Purchase results are ignored because nodes already owned or locked by an
                // exclusive group may be refused; only the capstone's own result is recorded.
                case CAPSTONE -> {
                    // Every trait of phases 1 to 4 is bought, then the capstone.
                    for (int phase = 1; phase <= 4; phase++) {
                        for (String[] node : nodes(player, m.stage(), phase)) {
                            HollowEvolutionPayload.apply(player,
                                    HollowEvolutionPayload.Action.PURCHASE, node[0]);
                        }
                    }
                    boolean ok = HollowEvolutionPayload.apply(player,
                            HollowEvolutionPayload.Action.CAPSTONE, "");
                    record("capstone", m.id(), "{\"ok\":" + ok + "}");
                    due = now + 30;
                }
                case EVOLVE -> {
                    // The level and rank are recorded right after the evolve call; the 60-tick
                    // wait lets the new stage's mission appear.
                    boolean ok = HollowEvolutionPayload.apply(player, HollowEvolutionPayload.Action.EVOLVE, "");
                    record("evolve", m.id(), "{\"ok\":" + ok + ",\"level\":" + level(player)
                            + ",\"rank\":" + json(rank(player)) + "}");
                    due = now + 60;
                }
                case TASK -> task(player, m, s, now);
                default -> due = now + 20;
            }
        }

        /** What one task needs of the player, keyed by the task's type. */
        void task(ServerPlayer player, HollowMissionData.Mission m, HollowMissionData.Step s, long now) {
            // The prey name is normalized through HollowPrey before it is used as a spawner kind.
            TaskInfo info = info(m, s);
            String type = info == null ? "" : info.type();
            String prey = info == null ? "" : HollowPrey.normalize(info.target());
            switch (type) {
                case "kill" -> startFight(player, m, s, prey, "", false, now);
                // The move is used once the target is low; the blows before it are melee.
                case "ability_kill", "signature_finish" -> startFight(player, m,
                        s, prey.isEmpty() ? "any_hollow" : prey, moveFor(m, info), true, now);
                // No finish flag, so the move is used from the first pass of the fight.
                case "signature_hit" -> startFight(player, m,
                        s, prey.isEmpty() ? "any_hollow" : prey, moveFor(m, info), false, now);
                case "use_ability" -> {
                    // No fight target is set here. The move is cast once at the nearest hostile
                    // within 24 blocks, and any progress is picked up through the watch key on the
                    // next pass.
                    String move = moveFor(m, info);
                    int slot = assign(player, move);
                    LivingEntity near = nearestHostile(player, 24);
                    if (near != null) face(player, near, 4);
                    clearCooldowns(player);
                    int before = QuestService.progress(player, m.id(), s.id());
                    if (slot > 0) BattleHotbarUseSlotPayload.use(player, slot);
                    record("cast", m.id(), "{\"step\":" + json(s.id()) + ",\"move\":" + json(move)
                            + ",\"slot\":" + slot + ",\"before\":" + before + "}");
                    due = now + 30;
                }
                // A survive task strikes the nearest hostile until the count is met.
                case "survive", "final_survive" -> trial(player, m, s, now);
                default -> {
                    finding("UNKNOWN_TASK", m.id() + " " + s.id() + " type " + type);
                    due = now + 200;
                }
            }
        }

        /** The move a step trains: the ability the task names, otherwise the stage's moves in turn. */
        String moveFor(HollowMissionData.Mission m, @Nullable TaskInfo info) {
            // Without a named ability, the stage's moves are taken in turn by kill count: with
            // three moves and 4 kills, the index is 4 mod 3 = 1, the second move. floorMod keeps
            // the index from going negative.
            if (info != null && !info.ability().isEmpty()) return info.ability();
            List<String> moves = movesOf(m);
            return moves.isEmpty() ? "" : moves.get(Math.floorMod(kills, moves.size()));
        }

        /**
         * Finds the move in the nine battle slots, or assigns it to slot 3. Returns the slot,
         * or 0 when the move cannot be put in one, reported once per move.
         */
        int assign(ServerPlayer player, String move) {
            // Battle mode is switched on first. Slots are matched case-insensitively after
            // trimming, with a null slot treated as empty, and a move that is already equipped
            // keeps its slot.
            if (move.isEmpty()) return 0;
            BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
            if (vars == null) return 0;
            if (!vars.BattleMode) WeaponDrawService.toggleBattleMode(player);

            String[] slots = {vars.Move1, vars.Move2, vars.Move3, vars.Move4, vars.Move5, vars.Move6, vars.Move7, vars.Move8, vars.Move9};
            for (int i = 0; i < slots.length; i++) {
                if (move.equalsIgnoreCase(slots[i] == null ? "" : slots[i].trim())) return i + 1;
            }
            // Otherwise the move is written into slot 3, replacing whatever was there, and Move3
            // is read back to confirm the assignment was accepted.
            LoadoutAssignPayload.apply(player, new LoadoutAssignPayload(move, 3));
            String moveNow = BleachcraftModVariables.get(player).Move3;
            if (!move.equalsIgnoreCase(moveNow == null ? "" : moveNow.trim())) {
                // The "assign:" key gives each move its own counter, so a refused move is reported
                // only on its first refusal.
                if (castFails.merge("assign:" + move, 1, Integer::sum) == 1) {
                    finding("ASSIGN_REFUSED", move + " could not be put in a battle slot (slots "
                            + String.join(",", slots) + ")");
                }
                return 0;
            }
            return 3;
        }

        void clearCooldowns(ServerPlayer player) {
            // Every ability dispatcher's cooldowns are cleared and reiryoku refilled, so a cast
            // is not refused on a timer or an empty tank.
            BeastHollowSignatureAbilityDispatcher.clearAllCooldowns(player);
            MenosEvolutionAbilityDispatcher.clearAllCooldowns(player);
            AdjuchasEvolutionAbilityDispatcher.clearAllCooldowns(player);
            VastoEvolutionAbilityDispatcher.clearAllCooldowns(player);
            DemiHollowAbilityDispatcher.clearAllCooldowns(player);
            CeroAbilityDispatcher.clearAllCooldowns(player);
            BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
            if (vars != null) vars.CurrentReiryoku = vars.MaxReiryoku;
        }

        /** Slot 1 or 2 is fired at the nearest hostile, or at a demi made for it. */
        void cast(ServerPlayer player, HollowMissionData.Mission m, HollowMissionData.Step s, int slot, long now) {
            // A demi is made when no hostile is within 16 blocks, so the cast always has something
            // to aim at when the spawn works.
            BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
            if (vars != null && !vars.BattleMode) WeaponDrawService.toggleBattleMode(player);

            LivingEntity near = nearestHostile(player, 16);
            if (near == null) near = make(player, "demi");
            if (near != null) face(player, near, 3);
            clearCooldowns(player);

            int before = QuestService.progress(player, m.id(), s.id());
            BattleHotbarUseSlotPayload.use(player, slot);
            String move = slot == 1 ? vars.Move1 : vars.Move2;
            // Progress is compared 6 ticks later, after the cast has resolved. MOVE_NOT_COUNTED is
            // raised on the fourth uncounted cast for this mission, and only while the mission is
            // still active.
            HollowMissions.later(player, 6, p -> {
                int after = QuestService.progress(p, m.id(), s.id());
                record("demi_move", m.id(), "{\"slot\":" + slot + ",\"move\":" + json(move)
                        + ",\"before\":" + before + ",\"after\":" + after + "}");
                if (after <= before && QuestService.state(p, m.id()) == QuestConditions.State.ACTIVE) {
                    if (castFails.merge(m.id(), 1, Integer::sum) == 4) {
                        finding("MOVE_NOT_COUNTED", m.id() + " slot " + slot + " (" + move + ") did not count");
                    }
                }
            });
            due = now + 30;
        }

        /** Up to two traits of the step's phase are bought, one per exclusive group. */
        void traits(ServerPlayer player, HollowMissionData.Mission m, HollowMissionData.Step s, long now) {
            // The step's ref holds the phase number as text; a non-number throws, and tick()
            // reports that as an EXCEPTION finding.
            int phase = Integer.parseInt(s.ref());
            Set<String> groups = new java.util.HashSet<>();
            List<String> bought = new ArrayList<>();
            // For nodes [a,g1], [b,g1], [c,""], [d,g2]: a is bought, b is skipped because g1 is
            // taken, c is bought, and the loop stops at two purchases. A refused purchase does not
            // claim its group.
            for (String[] node : nodes(player, m.stage(), phase)) {
                if (bought.size() >= 2) break;
                if (!node[1].isEmpty() && groups.contains(node[1])) continue;
                if (HollowEvolutionPayload.apply(player, HollowEvolutionPayload.Action.PURCHASE, node[0])) {
                    bought.add(node[0]);
                    if (!node[1].isEmpty()) groups.add(node[1]);
                }
            }
            record("traits", m.id(), "{\"phase\":" + phase + ",\"bought\":" + json(bought.toString())
                    + ",\"after\":" + QuestService.progress(player, m.id(), s.id()) + "}");
            due = now + 40;
        }

        /** A survive step: the nearest hostile is struck while the count runs. */
        void trial(ServerPlayer player, HollowMissionData.Mission m, HollowMissionData.Step s, long now) {
            // Melee strikes at the nearest hostile within 20 blocks; with no hostile the pass only
            // waits.
            LivingEntity near = nearestHostile(player, 20);
            if (near != null) {
                face(player, near, reach(player, near));
                HollowFormCombat.requestAttack(player);
            }
            // Passes come every 6 ticks, so about one pass a window falls inside the first 6 ticks
            // of each 200-tick window, giving roughly one trial record every 10 seconds.
            if (now % 200 < 6) {
                record("trial", m.id(), "{\"step\":" + json(s.id()) + ",\"have\":"
                        + QuestService.progress(player, m.id(), s.id()) + ",\"need\":" + s.count()
                        + ",\"near\":" + json(near == null ? "none" : near.getType().getDescriptionId()) + "}");
            }
            due = now + 6;
        }

        /**
         * A kill step becomes a fight against a prey of the named kind, and the step has to
         * count for the player that struck it.
         */
        void startFight(ServerPlayer player, HollowMissionData.Mission m, HollowMissionData.Step s,
                        String prey, String move, boolean finish, long now) {
            // For gillian_forest prey the player is first moved toward the forest, and the hunt is
            // retried on a later pass.
            if (!(player.level() instanceof ServerLevel level)) return;
            // Forest prey is only hunted inside the Menos Forest.
            if (prey.equals("gillian_forest") && !inForest(player)) {
                toForest(player, m, now);
                return;
            }
            // A prey the spawner made for this player is fought; otherwise the spawner gets 17
            // seconds before a stand-in is made, reported.
            LivingEntity found = ownPrey(player, level, prey);
            String key = m.id() + "/" + s.id();
            // any_hollow and demi never wait for the spawner. Other kinds wait once per step key
            // for 340 ticks (17 seconds): first waiting at tick 5000, the step reports
            // SPAWNER_SLOW at tick 5340 and makes its own prey, and later fights on that step make
            // prey at once.
            if (found == null && !prey.equals("any_hollow") && !prey.equals("demi")
                    && !spawnerAsked.contains(key)) {
                long since = spawnerWait.computeIfAbsent(key, k -> now);
                if (now - since < 340) {
                    due = now + 20;
                    return;
                }
                spawnerAsked.add(key);
                finding("SPAWNER_SLOW", key + " no " + prey + " came from HollowPreySpawner in 17 s ("
                        + dim(player) + "); a stand-in is made");
            } else if (found != null && spawnerAsked.add(key)) {
                record("spawner", m.id(), "{\"step\":" + json(s.id()) + ",\"prey\":" + json(prey)
                        + ",\"came\":" + json(found.getType().getDescriptionId())
                        + ",\"d\":" + Math.round(found.distanceTo(player)) + "}");
            }
            if (found == null) found = make(player, prey);
            // The snapshot is taken at the first forest fight only, around where the player
            // stands.
            if (prey.equals("gillian_forest") && forestAt == null && inForest(player)) {
                forestAt = player.blockPosition();
                forestSnapshot = snapshot(level, forestAt);
                forestBlocks = forestSnapshot.size();
                record("forest_ground", m.id(), "{\"at\":" + json(forestAt.toShortString())
                        + ",\"solid\":" + forestBlocks + "}");
            }
            // The Mode meter is read before the first kill.
            if (kills == 0) {
                BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
                modeBefore = vars == null ? -1 : vars.ModeMeter;
            }
            // Reached only when make() failed all its tries; the long wait keeps a failing spawn
            // from repeating every pass.
            if (found == null) {
                finding("NO_TARGET", key + " could not make " + prey);
                due = now + 200;
                return;
            }
            target = found;
            fightStep = s.id();
            fightAbility = move;
            abilityFinish = finish;
            fightBefore = QuestService.progress(player, m.id(), s.id());
            // A fight ends as KILL_FAILED after 1800 ticks (90 seconds).
            fightUntil = now + 20 * 90;
            fightCasts = 0;
            fightGoneAt = -1L;
            fightStartHealth = found.getHealth();
            // The prey is set on the player.
            if (found instanceof Mob mob) mob.setTarget(player);
            due = now + 2;
        }

        void fight(ServerPlayer player, long now) {
            LivingEntity t = target;
            // The fight works against lastMission, which the lineage probe can change on its own
            // to a checked lineage's mission.
            HollowMissionData.Mission m = lastMission;
            if (t == null || m == null) {
                target = null;
                return;
            }
            // An Aizen target is done when the trial fight ends.
            if (t.entityTags().contains("bc_aizen_trial") && !AizenTrial.inFight(player)) {
                int wins = StoryState.of(player).counter("hollow_vasto.aizen_wins");
                record("aizen_fight_over", m.id(), "{\"wins\":" + wins
                        + ",\"counter\":" + QuestService.progress(player, m.id(), fightStep) + "}");
                target = null;
                due = now + 10;
                return;
            }

            // A target counts as gone when it is dead, removed, or in a different level from the
            // player.
            boolean gone = !t.isAlive() || t.isRemoved() || t.level() != player.level();
            // A target that left without dying is dropped and looked for again.
            if (gone && !t.isDeadOrDying()) {
                record("target_lost", m.id(), "{\"step\":" + json(fightStep) + ",\"target\":"
                        + json(t.getType().getDescriptionId()) + ",\"removed\":"
                        + json(String.valueOf(t.getRemovalReason())) + "}");
                target = null;
                due = now + 10;
                return;
            }
            if (gone) {
                // A dead target is read one pass later, so the quest credit has landed.
                if (fightGoneAt < 0) {
                    fightGoneAt = now;
                    due = now + 5;
                    return;
                }
                int after = QuestService.progress(player, m.id(), fightStep);
                boolean done = QuestService.state(player, m.id()) == QuestConditions.State.COMPLETE;
                // Every death is counted here, including deaths the player did not cause.
                kills++;
                DamageSource cause = t.getLastDamageSource();
                // The kill belongs to the player only when the entity of the last damage source is
                // the player itself.
                boolean mine = cause != null && cause.getEntity() == player;
                if (!mine) {
                    record("died_otherwise", m.id(), "{\"step\":" + json(fightStep) + ",\"cause\":"
                            + json(cause == null ? "none" : cause.getMsgId()) + "}");
                    // TARGET_DIED_OTHERWISE is raised on the third such death for the same step.
                    if (castFails.merge("other:" + fightStep, 1, Integer::sum) == 3) {
                        finding("TARGET_DIED_OTHERWISE", m.id() + " " + fightStep
                                + " targets die without the player's blow ("
                                + (cause == null ? "none" : cause.getMsgId()) + ")");
                    }
                    target = null;
                    due = now + 4;
                    return;
                }
                // The first own kill has to raise the Mode meter.
                if (kills == 1) {
                    BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
                    double modeAfter = vars == null ? -1 : vars.ModeMeter;
                    record("mode_meter", m.id(), "{\"before\":" + modeBefore + ",\"after\":" + modeAfter + "}");
                    if (modeAfter <= modeBefore) {
                        finding("MODE_METER", "no Mode meter gain over the first kill ("
                                + modeBefore + " -> " + modeAfter + ")");
                    }
                }
                // The kill counts when the step rose or the mission completed.
                boolean credited = done || after > fightBefore;
                record("kill", m.id(), "{\"step\":" + json(fightStep) + ",\"target\":"
                        + json(t.getType().getDescriptionId()) + ",\"how\":"
                        + json(fightAbility.isEmpty() ? "m1" : (abilityFinish ? "m1+" : "") + fightAbility)
                        + ",\"before\":" + fightBefore + ",\"after\":" + (done ? "\"done\"" : after)
                        + ",\"credited\":" + credited + "}");
                // The counter is per mission and step, so KILL_NOT_CREDITED is reported at most
                // three times for each.
                if (!credited && castFails.merge("nc:" + m.id() + "/" + fightStep, 1, Integer::sum) <= 3) {
                    finding("KILL_NOT_CREDITED", m.id() + " " + fightStep + " "
                            + t.getType().getDescriptionId() + " by " + (fightAbility.isEmpty() ? "M1" : fightAbility)
                            + " " + fightBefore + "->" + after);
                }
                target = null;
                due = now + 4;
                return;
            }
            if (now > fightUntil) {
                finding("KILL_FAILED", m.id() + " " + fightStep + " " + t.getType().getDescriptionId()
                        + " survived 90 s (health " + Math.round(fightStartHealth) + " -> "
                        + Math.round(t.getHealth()) + " of " + Math.round(t.getMaxHealth())
                        + ", casts " + fightCasts + ")");
                // A failed target is removed unless it is Aizen.
                if (!t.entityTags().contains("bc_aizen_trial")) t.discard();
                target = null;
                due = now + 10;
                return;
            }
            keepAlive(player);
            // With a max health of 50 and the finish flag set, the move starts once health is at
            // or below 20; without the flag it is used from the start.
            boolean useMove = !fightAbility.isEmpty()
                    && (!abilityFinish || t.getHealth() <= t.getMaxHealth() * 0.4f);
            if (useMove) {
                // The player is kept at least 3 blocks out for the move, or at melee reach if that
                // is farther.
                face(player, t, Math.max(3.0, reach(player, t)));
                int slot = assign(player, fightAbility);
                // Passes come every 2 ticks, so the now % 10 < 2 gate fires about once every 10
                // ticks. Cooldowns are cleared right before each cast.
                if (slot > 0 && now % 10 < 2) {
                    clearCooldowns(player);
                    BattleHotbarUseSlotPayload.use(player, slot);
                    fightCasts++;
                }
                // A move that cannot be slotted is dropped, and the rest of the fight is fought in
                // melee.
                if (slot == 0) fightAbility = "";
            } else {
                face(player, t, reach(player, t));
                // Melee strike.
                HollowFormCombat.requestAttack(player);
            }
            due = now + 2;
        }

        /** The distance a melee strike reaches at between these two boxes. */
        double reach(ServerPlayer player, LivingEntity t) {
            // Half of each box width plus 0.9. Two entities 0.6 wide each give 0.3 + 0.3 + 0.9 =
            // 1.5 blocks.
            return player.getBbWidth() * 0.5 + t.getBbWidth() * 0.5 + 0.9;
        }

        void face(ServerPlayer player, Entity t, double distance) {
            if (!(player.level() instanceof ServerLevel level)) return;
            double d = player.distanceTo(t);
            // The player is moved only when outside the band from distance-1.5 to distance+1.2;
            // for a distance of 1.5, anything from 0 to 2.7 blocks is left alone.
            if (d > distance + 1.2 || d < distance - 1.5) {
                // The new spot lies on the horizontal line from the target toward the player, at
                // the target's Y. When the two stand at the same spot, +X is used as the
                // direction.
                Vec3 away = player.position().subtract(t.position()).multiply(1, 0, 1);
                away = away.lengthSqr() < 0.001 ? new Vec3(1, 0, 0) : away.normalize();
                Vec3 at = t.position().add(away.scale(distance));
                player.teleportTo(level, at.x, t.getY(), at.z, Set.of(), player.getYRot(), 0, false);
            }
            player.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                    t.getBoundingBox().getCenter());
        }

        /** The nearest prey tagged for this player within reach that matches the kind. */
        @Nullable
        LivingEntity ownPrey(ServerPlayer player, ServerLevel level, String prey) {
            // Candidates need the bc_hollow_prey tag and this player's UUID as the owner string in
            // persistent data, which make() writes. The nearest match wins, and any_hollow accepts
            // every owned prey.
            LivingEntity best = null;
            String me = player.getUUID().toString();
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(64), candidate -> candidate.isAlive()
                            && candidate.entityTags().contains("bc_hollow_prey")
                            && me.equals(candidate.getPersistentData().getStringOr("bc_hollow_prey_owner", "")))) {
                if (prey.equals("any_hollow") || HollowPreySpawner.matches(prey, e)) {
                    if (best == null || e.distanceToSqr(player) < best.distanceToSqr(player)) best = e;
                }
            }
            return best;
        }

        /**
         * Spawns a prey of the kind through HollowPreySpawner, up to six tries, tags it as this
         * player's and, outside the forest, places it in front of the player where it fits. An
         * unnamed kind becomes a demi.
         */
        @Nullable
        LivingEntity make(ServerPlayer player, String prey) {
            if (!(player.level() instanceof ServerLevel level)) return null;
            // A missing kind or any_hollow is spawned as a demi.
            String kind = prey.equals("any_hollow") || prey.isEmpty()
                    ? "demi"
                    : prey;
            // Up to six spawn attempts; the first one that returns a living entity is tagged, so
            // ownPrey() finds it on later passes.
            for (int attempt = 0; attempt < 6; attempt++) {
                var e = HollowPreySpawner.spawn(level, player, kind);
                if (e instanceof LivingEntity living) {
                    living.addTag("bc_hollow_prey");
                    living.getPersistentData().putString("bc_hollow_prey_owner", player.getUUID().toString());
                    living.getPersistentData().putString("bc_hollow_prey_target", kind);
                    // Forest prey stays where it spawned.
                    if (!kind.equals("gillian_forest")) {
                        // A pitch of 0 keeps the direction horizontal. The prey is set a gap of
                        // half widths plus 2 blocks in front of the player, on ground searched
                        // from the player's Y, and moved only when its box fits there; otherwise
                        // it stays where it spawned.
                        Vec3 look = Vec3.directionFromRotation(0, player.getYRot()).normalize();
                        double d = player.getBbWidth() * 0.5 + living.getBbWidth() * 0.5 + 2.0;
                        Vec3 at = ground(level, player.getX() + look.x * d, player.getZ() + look.z * d, player.getBlockY());
                        if (level.noCollision(living, living.getDimensions(living.getPose()).makeBoundingBox(at))) {
                            living.teleportTo(at.x, at.y, at.z);
                        }
                    }
                    return living;
                }
            }
            return null;
        }

        /** The nearest enemy, or mob targeting the player, within the radius. */
        @Nullable
        LivingEntity nearestHostile(ServerPlayer player, double radius) {
            // Players are never picked. Any Enemy counts, and so does any mob whose current target
            // is this player.
            LivingEntity best = null;
            for (LivingEntity e : player.level().getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(radius), candidate -> candidate.isAlive() && candidate != player
                            && !(candidate instanceof ServerPlayer) && (candidate instanceof Enemy
                                    || candidate instanceof Mob mob && mob.getTarget() == player))) {
                if (best == null || e.distanceToSqr(player) < best.distanceToSqr(player)) best = e;
            }
            return best;
        }

        // The player is in the forest when standing in the Menos Forest biome of Hueco Mundo.
        boolean inForest(ServerPlayer player) {
            return BleachDimensions.HUECO_MUNDO.equals(player.level().dimension())
                    && player.level().getBiome(player.blockPosition()).is(HollowPrey.MENOS_FOREST);
        }

        /**
         * Moves the player to where the quest arrow points, or to the forest marker when there
         * is no arrow; the destination level is resolved by dimension id.
         */
        void toForest(ServerPlayer player, HollowMissionData.Mission m, long now) {
            // Every call counts one hop under the "forest" key.
            QuestWaypointPayload arrow = QuestWaypoints.resolve(player);
            QuestMarkers.Marker marker = QuestMarkers.get(StoryState.of(player), "hollow_menos_forest");
            record("forest_arrow", m.id(), "{\"arrow\":" + json(arrow.present()
                    ? arrow.dimension() + " " + arrow.x() + " " + arrow.y() + " " + arrow.z() : "none")
                    + ",\"marker\":" + json(marker == null ? "none"
                            : marker.dimension() + " " + marker.x() + " " + marker.y() + " " + marker.z())
                    + ",\"at\":" + json(dim(player) + " " + player.blockPosition().toShortString()) + "}");
            // After 12 hops the trip is given up: the 13th call reports FOREST_NOT_REACHED once,
            // and later calls only wait 200 ticks each.
            if (castFails.merge("forest", 1, Integer::sum) > 12) {
                if (castFails.get("forest") == 13) {
                    finding("FOREST_NOT_REACHED", "the arrow did not lead into the Menos Forest after 12 hops");
                }
                due = now + 200;
                return;
            }
            // With no arrow and no marker the call waits. With a marker but no arrow,
            // FOREST_NO_ARROW is reported on every such hop.
            if (!arrow.present()) {
                // Without an arrow the marker is used.
                if (marker == null) {
                    due = now + 100;
                    return;
                }
                finding("FOREST_NO_ARROW", "marker set but no arrow");
            }
            String dimension = arrow.present() ? arrow.dimension() : marker.dimension();
            int x = arrow.present() ? arrow.x() : marker.x();
            int y = arrow.present() ? arrow.y() : marker.y();
            int z = arrow.present() ? arrow.z() : marker.z();
            // When no level has the dimension id, `due` is left unchanged, so the next tick tries
            // again.
            ServerLevel to = level(player, dimension);
            if (to == null) return;
            // The target chunk is loaded before the teleport, and the player arrives at the block
            // centre pitched 20 degrees down.
            to.getChunk(x >> 4, z >> 4);
            player.teleportTo(to, x + 0.5, y, z + 0.5, Set.of(), player.getYRot(), 20, false);
            due = now + 60;
        }


        /** The non-air blocks in a box around the fight point, by packed position. */
        static Map<Long, String> snapshot(ServerLevel level, net.minecraft.core.BlockPos at) {
            // The box is 49 × 49 × 25 = 60025 positions around the point, with each column's chunk
            // loaded first. Keys are packed BlockPos longs and values are block registry paths.
            Map<Long, String> out = new HashMap<>();
            net.minecraft.core.BlockPos.MutableBlockPos p = new net.minecraft.core.BlockPos.MutableBlockPos();
            for (int x = -24; x <= 24; x++) {
                for (int z = -24; z <= 24; z++) {
                    level.getChunk(at.getX() + x >> 4, at.getZ() + z >> 4);
                    for (int y = -8; y <= 16; y++) {
                        p.set(at.getX() + x, at.getY() + y, at.getZ() + z);
                        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(p);
                        if (!state.isAir()) {
                            out.put(p.asLong(),
                                    net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath());
                        }
                    }
                }
            }
            return out;
        }

        /**
         * Counts the non-air blocks in the same box as snapshot().
         */
        static int solidBlocks(ServerLevel level, net.minecraft.core.BlockPos at) {
            int n = 0;
            net.minecraft.core.BlockPos.MutableBlockPos p = new net.minecraft.core.BlockPos.MutableBlockPos();
            for (int x = -24; x <= 24; x++) {
                for (int z = -24; z <= 24; z++) {
                    level.getChunk(at.getX() + x >> 4, at.getZ() + z >> 4);
                    for (int y = -8; y <= 16; y++) {
                        p.set(at.getX() + x, at.getY() + y, at.getZ() + z);
                        if (!level.getBlockState(p).isAir()) n++;
                    }
                }
            }
            return n;
        }

        // ---- the Aizen trial ----

        /**
         * The Aizen step: the player is brought to Hueco Mundo, led by the marker to Aizen and,
         * once the trial fight runs, fights him; after the first win the boundary and the lost
         * round are checked once each.
         */
        void aizen(ServerPlayer player, HollowMissionData.Mission m, HollowMissionData.Step s, long now) {
            if (!(player.level() instanceof ServerLevel level)) return;
            // Outside Hueco Mundo the player is put at its arrival column.
            if (!BleachDimensions.HUECO_MUNDO.equals(level.dimension())) {
                ServerLevel hueco = player.level().getServer().getLevel(BleachDimensions.HUECO_MUNDO);
                if (hueco == null) return;
                net.minecraft.core.BlockPos column = HuecoMundoArrivalData.get(hueco).column()
                        .orElse(net.minecraft.core.BlockPos.ZERO);
                hueco.getChunk(column.getX() >> 4, column.getZ() >> 4);
                Vec3 at = ground(hueco, column.getX() + 0.5, column.getZ() + 0.5, 200);
                player.teleportTo(hueco, at.x, at.y, at.z, Set.of(), 0, 10, false);
                record("aizen_travel", m.id(), "{\"to\":"
                        + json(net.minecraft.core.BlockPos.containing(at).toShortString()) + "}");
                due = now + 60;
                return;
            }
            net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity aizen = AizenTrial.aizen(player);
            // During the trial fight, the boundary probe runs first and then the loss probe, each
            // only after the first win; otherwise Aizen becomes the target with a 120-second
            // limit.
            if (AizenTrial.inFight(player)) {
                if (aizen == null) {
                    due = now + 10;
                    return;
                }
                int wins = StoryState.of(player).counter("hollow_vasto.aizen_wins");
                if (wins >= 1 && !aizenBoundaryTested) {
                    boundary(player, now);
                    return;
                }
                if (wins >= 1 && !aizenLossTested) {
                    loss(player, aizen, now);
                    return;
                }
                target = aizen;
                fightStep = s.id();
                fightAbility = "";
                abilityFinish = false;
                fightBefore = QuestService.progress(player, m.id(), s.id());
                fightUntil = now + 20 * 120;
                fightGoneAt = -1L;
                fightStartHealth = aizen.getHealth();
                due = now + 2;
                return;
            }
            // Before the fight the arrow and the Aizen marker are recorded, then the player is
            // brought beside the marker until Aizen is met.
            QuestWaypointPayload arrow = QuestWaypoints.resolve(player);
            QuestMarkers.Marker marker = QuestMarkers.get(StoryState.of(player), "hollow_aizen");
            // The arrow and marker are recorded until a marker exists; only then does the approach
            // begin.
            if (aizenStage == 0) {
                record("aizen_arrow", m.id(), "{\"arrow\":" + json(arrow.present()
                        ? arrow.dimension() + " " + arrow.x() + " " + arrow.y() + " " + arrow.z() : "none")
                        + ",\"marker\":" + json(marker == null ? "none"
                                : marker.x() + " " + marker.y() + " " + marker.z()) + "}");
                if (marker != null) aizenStage = 1;
                due = now + 25;
                return;
            }
            if (marker == null) {
                due = now + 20;
                return;
            }
            // The player is put 4 blocks on the +Z side of the marker, facing it at yaw 180. The
            // post-increment compares the old count with 20 and the new count's remainder, so
            // AIZEN_NOT_MET first fires when the count reaches 40, then at 60, 80 and so on.
            if (aizen == null || player.distanceTo(aizen) > 5) {
                Vec3 at = ground(level, marker.x() + 0.5, marker.z() + 4.5, marker.y());
                player.teleportTo(level, at.x, at.y, at.z, Set.of(), 180, 0, false);
                if (aizenStage++ > 20 && aizenStage % 20 == 0) {
                    finding("AIZEN_NOT_MET", "no Aizen talk after " + aizenStage + " approaches (aizen "
                            + (aizen != null) + ")");
                }
            }
            due = now + 20;
        }

        /**
         * The fight's edge: the player is put 10 blocks beyond it and has to be back inside
         * 24 blocks of the centre on the next pass.
         */
        void boundary(ServerPlayer player, long now) {
            // Without a centre the probe is marked done and skipped.
            Vec3 centre = AizenTrial.centre(player);
            if (centre == null || !(player.level() instanceof ServerLevel level)) {
                aizenBoundaryTested = true;
                return;
            }
            if (probePos == null) {
                // The player is put 34 blocks east of the centre (the 24-block half-width plus
                // 10); the next pass, 4 ticks later, reads where the player ended up.
                Vec3 out = new Vec3(centre.x + 24.0 + 10.0, player.getY(), centre.z);
                player.teleportTo(level, out.x, out.y, out.z, Set.of(), player.getYRot(), 0, false);
                probePos = out;
                due = now + 4;
                return;
            }
            double dx = Math.abs(player.getX() - centre.x);
            double dz = Math.abs(player.getZ() - centre.z);
            // "Inside" is a square test on X and Z, up to 24 blocks from the centre on each axis.
            boolean inside = dx <= 24.0 && dz <= 24.0;
            record("aizen_boundary", mission, "{\"inside\":" + inside + ",\"dx\":" + Math.round(dx)
                    + ",\"dz\":" + Math.round(dz) + "}");
            if (!inside) {
                finding("BOUNDARY_LEAK", "a player 34 blocks out of the Aizen fight stayed out (dx " + Math.round(dx) + ")");
            }
            probePos = null;
            aizenBoundaryTested = true;
            due = now + 10;
        }

        /**
         * The lost round: the player is struck down by Aizen, and afterwards the player has to
         * be alive, the wins unchanged and the fight running again with Aizen at full health.
         */
        void loss(ServerPlayer player, LivingEntity aizen, long now) {
            // The first call saves the wins, strips the player's effects so the resistance from
            // keepAlive() cannot soften the blow, and drops Aizen to 80%, so a restart shows up as
            // health back at 0.99 or more. The blow is four times the player's max health.
            if (probe == 0 && probeName.isEmpty()) {
                aizenWinsAtLoss = StoryState.of(player).counter("hollow_vasto.aizen_wins");
                player.removeAllEffects();
                aizen.setHealth(aizen.getMaxHealth() * 0.8f);
                if (player.level() instanceof ServerLevel level) {
                    player.hurtServer(level, level.damageSources().mobAttack(aizen), player.getMaxHealth() * 4.0f);
                }
                probeName = "aizen_loss";
                due = now + 60;
                return;
            }
            boolean alive = player.isAlive();
            int wins = StoryState.of(player).counter("hollow_vasto.aizen_wins");
            LivingEntity current = AizenTrial.aizen(player);
            boolean fight = AizenTrial.inFight(player);
            // -1 when Aizen cannot be found, which also fails the 0.99 check below.
            float hp = current == null ? -1.0f : current.getHealth() / current.getMaxHealth();
            record("aizen_loss", mission, "{\"alive\":" + alive + ",\"winsBefore\":" + aizenWinsAtLoss
                    + ",\"winsAfter\":" + wins + ",\"inFight\":" + fight
                    + ",\"aizenHealth\":" + String.format(Locale.ROOT, "%.2f", hp)
                    + ",\"playerHealth\":" + String.format(Locale.ROOT, "%.2f", player.getHealth() / player.getMaxHealth())
                    + "}");
            if (!alive) {
                finding("AIZEN_LOSS_KILLED", "the felling blow killed the player");
            }
            if (wins != aizenWinsAtLoss) {
                finding("AIZEN_LOSS_WINS", "wins " + aizenWinsAtLoss + " -> " + wins + " after a lost round");
            }
            if (!fight || hp < 0.99f) {
                finding("AIZEN_LOSS_NO_RESTART", "after a lost round: in fight " + fight + ", Aizen health " + hp);
            }
            aizenLossTested = true;
            probeName = "";
            due = now + 10;
        }

        // ---- entering a stage ----

        boolean stageEntry(ServerPlayer player, HollowMissionData.Mission m, long now) {
            // Returns false for a stage already entered. On the first mission of a stage it
            // records the entry and, when there are lineages to check, starts the lineage probe.
            String stage = m.stage().id;
            if (!stagesEntered.add(stage)) return false;
            record("stage", m.id(), "{\"stage\":" + json(stage) + ",\"rank\":" + json(rank(player))
                    + ",\"level\":" + level(player) + ",\"form\":" + json(lineage(player, m.stage())) + "}");
            // The lineage the run was given is the one it plays on.
            String plan = switch (m.stage()) {
                case BEAST -> beastPlan;
                case ADJUCHAS -> adjuchasPlan;
                case VASTO -> vastoPlan;
                default -> "";
            };
            lineagesToCheck.clear();
            // With checks, every other lineage of the stage is rerolled into first; the plan's
            // lineage comes last and is the one played out.
            if (checks && (m.stage() == HollowMissionData.Stage.BEAST
                    || m.stage() == HollowMissionData.Stage.ADJUCHAS
                    || m.stage() == HollowMissionData.Stage.VASTO)) {
                for (HollowMissionData.Line line : HollowMissionData.lines()) {
                    if (line.stage() == m.stage() && !line.lineage().equals(plan)) {
                        lineagesToCheck.add(line.lineage());
                    }
                }
            }
            if (!plan.isEmpty()) lineagesToCheck.add(plan);
            if (!lineagesToCheck.isEmpty()) {
                probe = 1;
                probeName = "lineage";
                probeAt = now;
                due = now + 2;
                return true;
            }
            // A new Gillian runs the death and respawn probe.
            if (m.stage() == HollowMissionData.Stage.GILLIAN) {
                probe = 1;
                probeName = "respawn";
                probeAt = now;
                due = now + 2;
                return true;
            }
            return false;
        }

        void probeStep(ServerPlayer player, long now) {
            switch (probeName) {
                case "lineage" -> lineageProbe(player, now);
                case "respawn" -> respawnProbe(player, now);
                // An unknown probe name just clears the probe, so ordinary steps resume.
                default -> probe = 0;
            }
        }

        /**
         * One lineage check: the player is rerolled into the lineage, the lineage's first
         * mission has to become active, and, unless it is the last lineage, one prey of the
         * mission's first kill step is hunted.
         */
        void lineageProbe(ServerPlayer player, long now) {
            // Phases: 1 takes the next lineage and rerolls into it; 2 checks the mission the
            // reroll led to; 4 retries a hunt still waiting for prey; 3 finishes the hunt's fight
            // and goes back to 1.
            HollowMissionData.Mission m = lastMission;
            if (m == null) {
                probe = 0;
                return;
            }
            HollowMissionData.Stage stage = m.stage();
            if (probe == 1) {
                if (lineagesToCheck.isEmpty()) {
                    probe = 0;
                    probeName = "";
                    return;
                }
                // `last` is true when the lineage just taken was the final entry, which is the
                // plan's lineage.
                checking = lineagesToCheck.removeFirst();
                boolean last = lineagesToCheck.isEmpty();
                String current = lineage(player, stage);
                // No reroll happens when the player already holds the lineage, and then no reroll
                // record is written.
                if (!checking.equals(current)) {
                    boolean ok = switch (stage) {
                        case BEAST -> BeastEvolutionService.onExternalBeastTypeReroll(player, "beast_" + checking);
                        case ADJUCHAS -> AdjuchasEvolutionService.onExternalAdjuchasTypeReroll(player, "adjuchas_" + checking);
                        case VASTO -> VastoEvolutionService.onExternalVastoTypeReroll(player, "vasto_" + checking);
                        default -> false;
                    };
                    // Outside the Vasto stage the worn form follows the reroll.
                    if (stage != HollowMissionData.Stage.VASTO) {
                        AppearanceVariables appearance = AppearanceVariables.get(player);
                        if (appearance != null) {
                            appearance.HollowFormType = stage.id + "_" + checking;
                            appearance.syncAppearance(player);
                        }
                    }
                    record("reroll", m.id(), "{\"to\":" + json(checking) + ",\"ok\":" + ok
                            + ",\"from\":" + json(current) + ",\"played\":" + last + "}");
                }
                probe = 2;
                // 40 ticks give the quest log time to switch to the new lineage's first mission.
                due = now + 40;
                return;
            }
            if (probe == 2) {
                HollowMissionData.Mission arrived = activeMission(player);
                // Expected is the first mission of the checked lineage's line.
                String expected = HollowMissionData.line(stage, checking).missions().getFirst().id();
                record("reroll_mission", arrived == null ? null : arrived.id(), "{\"expected\":"
                        + json(expected) + ",\"active\":" + json(QuestService.log(player).active().toString()) + "}");
                if (arrived == null || !arrived.id().equals(expected)) {
                    finding("REROLL_MISSION", "after a reroll to " + checking + " the active mission is "
                            + (arrived == null ? "none" : arrived.id()) + ", not " + expected);
                }
                // On the plan's lineage, the arrived mission is adopted directly without
                // onNewMission(), so step() sees it as current and writes no paid or start record
                // for it.
                if (lineagesToCheck.isEmpty()) {
                    // The run continues on the lineage it was given.
                    if (arrived != null) {
                        mission = arrived.id();
                        lastMission = arrived;
                        textCheck(arrived);
                    }
                    probe = 0;
                    probeName = "";
                    due = now + 10;
                    return;
                }
                // A checked lineage hunts one prey of its mission's first kill step.
                if (arrived != null) {
                    textCheck(arrived);
                    HollowMissionData.Step hunt = null;
                    // The hunt uses the first step whose task type is exactly "kill".
                    for (HollowMissionData.Step s : arrived.steps()) {
                        TaskInfo info = info(arrived, s);
                        if (info != null && info.type().equals("kill")) {
                            hunt = s;
                            break;
                        }
                    }
                    if (hunt != null) {
                        lastMission = arrived;
                        mission = arrived.id();
                        TaskInfo info = info(arrived, hunt);
                        startFight(player, arrived, hunt, HollowPrey.normalize(info.target()), "", false, now);
                        // Without a target yet (spawner wait or forest trip), probe 4 tries again.
                        if (target == null) {
                            probeAt = now;
                            probeHunt = hunt;
                            probe = 4;
                            return;
                        }
                        // Marking the step stops a later replay of this mission from waiting on
                        // the spawner again.
                        spawnerAsked.add(arrived.id() + "/" + hunt.id());
                        probe = 3;
                        return;
                    }
                }
                probe = 1;
                due = now + 10;
                return;
            }
            if (probe == 4) {
                // The hunt is retried until its prey is found or made, for up to STUCK_TICKS.
                if (now - probeAt > STUCK_TICKS) {
                    finding("NO_TARGET", m.id() + " the lineage hunt found no prey");
                    probe = 1;
                    due = now + 10;
                    return;
                }
                // Each pass retries the hunt; startFight() sets `due` itself, whether it waits or
                // finds prey.
                startFight(player, m, probeHunt, HollowPrey.normalize(info(m, probeHunt).target()), "", false, now);
                if (target != null) {
                    spawnerAsked.add(m.id() + "/" + probeHunt.id());
                    probe = 3;
                }
                return;
            }
            if (probe == 3) {
                if (target != null) {
                    fight(player, now);
                    return;
                }
                // Once, on the Beast stage before the last lineage, the skip command is tried
                // on the current mission and its result recorded.
                if (!skipTested && lineagesToCheck.size() == 1
                        && stage == HollowMissionData.Stage.BEAST && lastMission != null) {
                    skipTested = true;
                    String id = lastMission.id();
                    command(player.level().getServer(), "skip quest " + name + " " + id);
                    HollowMissions.later(player, 30, p -> record("skip_quest", id, "{\"state\":"
                            + json(String.valueOf(QuestService.state(p, id))) + ",\"level\":" + level(p)
                            + ",\"active\":" + json(QuestService.log(p).active().toString()) + "}"));
                    due = now + 60;
                    probe = 1;
                    return;
                }
                probe = 1;
                due = now + 10;
            }
        }

        /**
         * The Gillian is killed twice, once at the Hueco Mundo arrival column and once at the
         * overworld spawn, and each respawn has to stand it on a floor, not buried and not
         * below the world.
         */
        void respawnProbe(ServerPlayer player, long now) {
            // Phases 1 to 3 die and respawn in Hueco Mundo, phases 4 to 6 in the overworld. Each
            // trip moves the player, kills them after 40 ticks, then checks where they respawned.
            MinecraftServer server = player.level().getServer();
            switch (probe) {
                // 1/4: to the Hueco Mundo arrival column, then to the overworld spawn
                case 1, 4 -> {
                    ServerLevel to = probe == 1
                            ? server.getLevel(BleachDimensions.HUECO_MUNDO)
                            : server.overworld();
                    if (to == null) {
                        probe = 0;
                        return;
                    }
                    Vec3 at;
                    if (probe == 1) {
                        net.minecraft.core.BlockPos column = HuecoMundoArrivalData.get(to).column()
                                .orElse(net.minecraft.core.BlockPos.ZERO);
                        to.getChunk(column.getX() >> 4, column.getZ() >> 4);
                        // Ground at the arrival column is searched down from Y 200, with position
                        // 0,0 standing in when no column is stored.
                        at = ground(to, column.getX() + 0.5, column.getZ() + 0.5, 200);
                    } else {
                        // The overworld's stored respawn position, with its chunk loaded before
                        // the ground search.
                        net.minecraft.core.BlockPos spawn = to.getRespawnData().pos();
                        to.getChunk(spawn.getX() >> 4, spawn.getZ() >> 4);
                        at = ground(to, spawn.getX() + 0.5, spawn.getZ() + 0.5, 200);
                    }
                    player.teleportTo(to, at.x, at.y, at.z, Set.of(), 0, 0, false);
                    probeDim = to.dimension().identifier().toString();
                    probe++;
                    due = now + 40;
                }
                // 2/5: killed there
                case 2, 5 -> {
                    // Effects are removed so nothing from keepAlive() keeps the kill from landing,
                    // and the death position is recorded first.
                    player.removeAllEffects();
                    record("menos_death", mission, "{\"dim\":" + json(dim(player))
                            + ",\"at\":" + json(player.blockPosition().toShortString())
                            + ",\"rank\":" + json(rank(player)) + "}");
                    if (player.level() instanceof ServerLevel level) {
                        player.hurtServer(level, level.damageSources().genericKill(), Float.MAX_VALUE);
                    }
                    probe++;
                    due = now + 30;
                }
                // 3/6: respawned and read where it stands
                case 3, 6 -> {
                    // While dead, respawn is requested and the phase is held until the player is
                    // alive.
                    if (!player.isAlive() || player.isDeadOrDying()) {
                        respawn(player);
                        due = now + 60;
                        return;
                    }
                    ServerLevel level = player.level();
                    net.minecraft.core.BlockPos feet = player.blockPosition();
                    // The floor test moves the box down 1.5 and trims its top to just below the
                    // feet, so only the space under the player is tested. The buried test uses the
                    // box shrunk by 0.1. "Below" means within one block of the level's minimum Y.
                    boolean floor = !level.noCollision(player, player.getBoundingBox()
                            .move(0, -1.5, 0).setMaxY(player.getY() - 0.01));
                    boolean buried = !level.noCollision(player, player.getBoundingBox().deflate(0.1));
                    boolean below = player.getY() < level.getMinY() + 1;
                    record("menos_respawn", mission, "{\"died\":" + json(probeDim)
                            + ",\"dim\":" + json(dim(player))
                            + ",\"at\":" + json(feet.toShortString())
                            + ",\"minY\":" + level.getMinY()
                            + ",\"floor\":" + floor + ",\"buried\":" + buried
                            + ",\"rank\":" + json(rank(player)) + "}");
                    if (below || buried || !floor) {
                        finding("RESPAWN_BAD", "a Menos that died in " + probeDim + " respawned at "
                                + dim(player) + " " + feet.toShortString() + " (below " + below
                                + ", buried " + buried + ", floor " + floor + ")");
                    }
                    // After the first trip the probe goes on to the overworld; after the second it
                    // clears and ordinary steps resume.
                    if (probe == 3) {
                        probe = 4;
                        due = now + 20;
                    } else {
                        probe = 0;
                        probeName = "";
                        due = now + 20;
                    }
                }
                default -> probe = 0;
            }
        }

        void respawn(ServerPlayer player) {
            // Sends the respawn request through the player's own connection, as a client would.
            player.connection.handleClientCommand(
                    new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
        }

        /** A pending Hollow name: the reveal dialogue is stepped, then the run submits a name. */
        void nameReveal(ServerPlayer player) {
            String box = Dialogues.dialogueId(player);
            // While the reveal dialogue is open, the first reply is picked and the name is not
            // submitted yet.
            if ("hollow_name_reveal".equals(box)) {
                record("name_box", mission, "{\"node\":" + json(Dialogues.currentNode(player)) + "}");
                Dialogues.qaReply(player, 0);
                return;
            }
            // The name is a fixed prefix plus the last character of the player's name; an empty
            // name gives the prefix alone.
            String chosen = "Grimmar" + name.substring(Math.max(0, name.length() - 1));
            HollowNameReveal.submit(player, chosen);
            BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
            record("name", mission, "{\"name\":" + json(vars == null ? null : vars.CharacterName)
                    + ",\"pending\":" + HollowNameReveal.pending(player) + "}");
            if (HollowNameReveal.pending(player)) {
                finding("NAME_PENDING", "the name page's submit left the name pending");
            }
        }

        /**
         * After the mask tear: the tear's event, race and flags are checked, then, unless the
         * Arrancar run takes over, a Reishi bonfire is lit beside the player and the Maiden
         * meeting there is read through.
         */
        void arrancar(ServerPlayer player, long now) {
            StoryState state = StoryState.of(player);
            // The first call, while no probe is marked, runs the checks and lights the bonfire.
            // Later calls read the bonfire dialogue.
            if (probe == 0 && probeName.isEmpty()) {
                BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
                String torn = HollowChainQa.TORN.get(player.getUUID());
                QuestWaypointPayload arrow = QuestWaypoints.resolve(player);
                List<String> flags = new ArrayList<>();
                // The lineage and Vasto flags are built from this runner's plan, so they are
                // checked for the lineages the run was given.
                for (String f : List.of("hollow.mask.torn", "hollow.lineage." + adjuchasPlan,
                        "hollow.vasto." + vastoPlan, "hollow_vasto.complete", "hollow_adjuchas.complete")) {
                    flags.add(f + "=" + state.flag(f));
                }
                record("torn", null, "{\"race\":" + json(race(player)) + ",\"rank\":"
                        + json(rank(player)) + ",\"level\":" + level(player)
                        + ",\"event\":" + json(torn) + ",\"flags\":" + json(flags.toString())
                        + ",\"release\":" + json(vars == null ? null : "" + vars.ArrancarStage)
                        + ",\"active\":" + json(QuestService.log(player).active().toString())
                        + ",\"arrow\":" + json(arrow.present() ? arrow.dimension() + " " + arrow.x() + " " + arrow.z() : "none") + "}");
                if (torn == null) finding("TEAR_NO_EVENT", "HollowMaskTornEvent was not posted");
                // The tear has to leave the player's race on Arrancar with every flag set.
                if (!"arrancar".equals(race(player))) finding("TEAR_RACE", "race after the tear: " + race(player));
                for (String f : flags) if (f.endsWith("=false")) finding("TEAR_FLAG", f);
                // The Arrancar run continues from here when it is on.
                if (ArrancarChainQa.enabled()) {
                    arrancarDone = true;
                    finish(player);
                    return;
                }
                if (QuestService.log(player).active().isEmpty() && !arrow.present()) {
                    finding("ARRANCAR_NO_NEXT_STEP", "after the tear no quest is active and no arrow points anywhere (the Arrancar arc is not built)");
                }
                if (player.level() instanceof ServerLevel level) {
                    // The bonfire goes on the ground 2 blocks east of the player, and the Maiden
                    // rest starts there.
                    net.minecraft.core.BlockPos at = net.minecraft.core.BlockPos.containing(
                            ground(level, player.getX() + 2, player.getZ(), player.getBlockY()));
                    level.setBlockAndUpdate(at, ReishiBonfires.BLOCK.get().defaultBlockState());
                    MaidenMeeting.rest(player, at);
                    probePos = Vec3.atCenterOf(at);
                }
                probeName = "bonfire";
                probeAt = now;
                due = now + 80;
                return;
            }
            // The bonfire dialogue is read through for up to a minute.
            if (Dialogues.active(player)) {
                record("bonfire_dialogue", null, "{\"id\":" + json(Dialogues.dialogueId(player))
                        + ",\"node\":" + json(Dialogues.currentNode(player))
                        + ",\"maiden\":" + json(MaidenMeeting.describe(player)) + "}");
                Dialogues.qaReply(player, 0);
                due = now + 15;
                // The dialogue is read for up to 1200 ticks (60 seconds) from the bonfire start;
                // after that, the bonfire record is written even if the dialogue is still open.
                if (now - probeAt < 20 * 60) return;
            }
            record("bonfire", null, "{\"maiden\":" + json(MaidenMeeting.describe(player))
                    + ",\"resting\":" + MaidenMeeting.resting(player) + "}");
            arrancarDone = true;
            probeName = "";
            finish(player);
        }

        /**
         * The player is kept alive: resistance, regeneration and fire resistance, and a full
         * heal below 35% health outside the Aizen fight.
         */
        void keepAlive(ServerPlayer player) {
            // The effects are re-applied only when resistance is missing. All three last 2400
            // ticks (120 seconds), and resistance and regeneration use amplifier 3.
            if (!player.hasEffect(MobEffects.RESISTANCE)) {
                player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 20 * 120, 3, true, false));
                player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 20 * 120, 3, true, false));
                player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 20 * 120, 0, true, false));
            }
            // No heal during the Aizen fight, so his damage and the forced-loss check are not
            // masked.
            if (player.getHealth() < player.getMaxHealth() * 0.35f && !AizenTrial.inFight(player)) {
                player.setHealth(player.getMaxHealth());
            }
        }

        static int level(ServerPlayer player) {
            BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
            // -1 when the player has no variables; otherwise the floor of the stored level.
            return vars == null ? -1 : (int) Math.floor(vars.Level);
        }

        static String rank(ServerPlayer player) {
            BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
            // The rank is passed through RankData's migration for the hollow race before it is
            // reported.
            return vars == null ? "" : net.mcreator.bleachcraft.data.RankData.migrateRank("hollow", vars.Rank);
        }

        /** The lineage the player holds at the stage. */
        static String lineage(ServerPlayer player, HollowMissionData.Stage stage) {
            return net.mcreator.bleachcraft.story.hollow.HollowMissions.lineageOf(player, stage);
        }

        static String dim(ServerPlayer player) {
            return player.level().dimension().identifier().toString();
        }

        /** Resolves a waypoint's dimension id to the live server level. */
        static @Nullable ServerLevel level(ServerPlayer player, String dimension) {
            for (ServerLevel l : player.level().getServer().getAllLevels()) {
                if (l.dimension().identifier().toString().equals(dimension)) return l;
            }
            return null;
        }

        /**
         * The first free 2-block gap over a solid block at (x, z), searched down from
         * fromY + 8; the heightmap top when nothing fits.
         */
        static Vec3 ground(ServerLevel level, double x, double z, int fromY) {
            int bx = (int) Math.floor(x);
            int bz = (int) Math.floor(z);
            level.getChunk(bx >> 4, bz >> 4);
            // The search top is fromY + 8, clamped inside the level. With a min Y of -64, a max Y
            // of 320 and fromY 64, it starts at 72 and goes down to min Y + 2.
            int top = Math.min(level.getMaxY() - 2, Math.max(fromY + 8, level.getMinY() + 2));
            for (int y = top; y > level.getMinY() + 1; y--) {
                net.minecraft.core.BlockPos feet = new net.minecraft.core.BlockPos(bx, y, bz);
                // A position fits when the feet and head blocks have no collision and the block
                // below has collision.
                if (level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                        && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
                        && !level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty()) {
                    return new Vec3(x, y, z);
                }
            }
            // When no gap is found, the top of the MOTION_BLOCKING_NO_LEAVES heightmap is used.
            return new Vec3(x, level.getHeight(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bx, bz), z);
        }

        /**
         * Appends one JSONL line; the detail is inserted as is, so callers must pass already valid
         * JSON.
         */
        void record(String kind, @Nullable String questId, String detail) {
            write(name + ".jsonl", "{\"kind\":" + json(kind) + ",\"quest\":" + json(questId)
                    + ",\"detail\":" + detail + "}\n", true);
        }

        /**
         * Each finding goes to three places: the in-memory list for the summary, the player's
         * JSONL file as a finding line, and the server log as a warning.
         */
        void finding(String kind, String text) {
            findings.add(kind + " " + text);
            write(name + ".jsonl", "{\"kind\":\"finding\",\"finding\":" + json(kind)
                    + ",\"text\":" + json(text) + "}\n", true);
            BleachcraftMod.LOGGER.warn("[hollow-chain-qa] {} {} {}", name, kind, text);
        }

        /**
         * Marks the runner over, so the tick loop skips it from now on, and writes the end record
         * with the run's totals.
         */
        void finish(ServerPlayer player) {
            over = true;
            record("end", null, "{\"missions\":" + missionsDone + ",\"kills\":" + kills
                    + ",\"findings\":" + findings.size() + ",\"level\":" + level(player)
                    + ",\"race\":" + json(race(player)) + "}");
        }
    }

}
