/*
 * Drives players through the story quest order on the server tick, one small step at a time, and
 * appends what it sees and finds to a JSONL file per player in the output directory. A Runner
 * holds all of a player's driving state and a `due` tick, and each call runs one phase: levelling
 * at a rest, a running melee, evaluating a played objective, observing the current quest and
 * travelling to its waypoint, or checking what the waypoint points at and then playing the
 * objective. Play goes through real interactions such as entity clicks, weapon toggles, combat
 * input and bonfire use. The result is judged only by whether the quest log's stage or count
 * moved, and objectives that do not move are retried and then skipped through SkipQuest. Once
 * every runner is over, a summary goes to done.txt and the server can be halted.
 */
package net.mcreator.bleachcraft.story.arcs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.kido.spells.KidoSpellbook;
import net.mcreator.bleachcraft.ability.quincy.ginto.GintoHeizen;
import net.mcreator.bleachcraft.combat.QuincyBasicCombatService;
import net.mcreator.bleachcraft.combat.lockon.TargetAssistService;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.combat.melee.MeleeWeaponResolver;
import net.mcreator.bleachcraft.entity.TargetDummyEntity;
import net.mcreator.bleachcraft.faction.FactionIdentity;
import net.mcreator.bleachcraft.faction.Factions;
import net.mcreator.bleachcraft.network.QuincyM1Payload;
import net.mcreator.bleachcraft.souls.Souls;
import net.mcreator.bleachcraft.souls.SoulsCurve;
import net.mcreator.bleachcraft.souls.SoulsRules;
import net.mcreator.bleachcraft.souls.SoulsTuning;
import net.mcreator.bleachcraft.story.arcs.seat.Tournament;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.maiden.MaidenMeeting;
import net.mcreator.bleachcraft.story.npc.StoryNpc;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.quest.ObjectiveType;
import net.mcreator.bleachcraft.story.quest.QuestConditions;
import net.mcreator.bleachcraft.story.quest.QuestDefinition;
import net.mcreator.bleachcraft.story.quest.QuestLog;
import net.mcreator.bleachcraft.story.quest.QuestNpcMarkerPayload;
import net.mcreator.bleachcraft.story.quest.QuestNpcMarkers;
import net.mcreator.bleachcraft.story.quest.QuestRegistry;
import net.mcreator.bleachcraft.story.quest.QuestRules;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.quest.QuestWaypointPayload;
import net.mcreator.bleachcraft.story.quest.QuestWaypoints;
import net.mcreator.bleachcraft.weapon.WeaponDrawService;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.DimensionTravelHelper;
import net.mcreator.bleachcraft.world.RaceHomeRespawn;
import net.mcreator.bleachcraft.world.bonfire.ArrivalBonfire;
import net.mcreator.bleachcraft.world.bonfire.ReishiBonfireBlock;
import net.mcreator.bleachcraft.world.tutorial.TutorialIslandService;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Headless QA driver that walks players through the story quest chain: each quest is played
 * the plain way (travel, talk, fight, rest) or skipped, and every waypoint, NPC, bonfire and
 * target is checked on the way. Results go to one JSONL file per player.
 *
 * <p>Enabled by {@code -Dbleachcraft.storyChainQa=<dir>}. {@code storyChainQaFrom} skips ahead
 * to the listed quest ids, {@code storyChainQaPlayers=N} starts automatically once N players are
 * ready, and {@code storyChainQaHalt} stops the server when all runners are done.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class StoryChainQa {
    private StoryChainQa() {}

    /**
     * Output directory for the JSONL files and done.txt. An empty value, which is the default,
     * turns the whole driver off through enabled().
     */
    static final String OUT = System.getProperty("bleachcraft.storyChainQa", "");
    /**
     * Number of ready players that triggers the automatic start. With 0 or less, the tick handler
     * never auto-starts, so runners begin only through explicit start() calls.
     */
    static final int PLAYERS = Integer.getInteger("bleachcraft.storyChainQaPlayers", 0);

    public static boolean enabled() { return !OUT.isEmpty(); }

    static final int SETTLE = 70;     // ticks after a move before the result is judged
    static final int AFTER_SKIP = 90; // ticks after a skip before the next quest
    /**
     * Budget of counted steps (played, skipped and gate-skipped quests). It is checked only in
     * observe() when no quest is open, and reaching it finishes the runner.
     */
    static final int MAX_STEPS = 160;
    /**
     * Comma-separated quest ids. Until one of them is the current quest, or the next quest when
     * none is open, observe() skips quests one by one.
     */
    static final String FROM = System.getProperty("bleachcraft.storyChainQaFrom", "");

    /**
     * Runners keyed by player UUID. Entries are only ever added, so finished runners stay here and
     * done() and summary() keep covering them.
     */
    private static final Map<UUID, Runner> RUNNERS = new ConcurrentHashMap<>();
    /**
     * Server tick at which each qualifying player was first seen by the auto-start scan. The
     * 600-tick readiness wait counts from this value.
     */
    private static final Map<UUID, Long> SEEN = new ConcurrentHashMap<>();
    /**
     * Set when the automatic start fires, so it happens at most once per server run even if more
     * players join later.
     */
    private static boolean autoStarted;
    /**
     * Makes the done.txt write, the summary log and the optional halt happen once, on the first
     * tick on which done() is true.
     */
    private static boolean doneWritten;

    /**
     * Freezes time and weather, turns off mob spawning and sends the player home, so every run
     * starts from the same state.
     */
    public static void prepare(ServerPlayer player) {
        // Each command runs through the server's own command source with its feedback suppressed.
        // Time is fixed at 6000 with the daylight cycle and weather frozen and mob spawning off,
        // so no stray mob or night changes a run.
        MinecraftServer server = player.level().getServer();
        for (String command : new String[] {
                "gamerule advance_time false", "time set 6000",
                "weather clear", "gamerule advance_weather false",
                "gamerule spawn_mobs false" }) {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(), command);
        }
        // Sending the player home after the world rules are set gives every run the same starting
        // place.
        TutorialIslandService.sendHome(player);
    }

    /**
     * Creates at most one runner per player, and only while the driver is enabled. A second call
     * for the same player is ignored, and the runner's constructor empties that player's JSONL
     * file.
     */
    public static void start(ServerPlayer player) {
        if (!enabled() || RUNNERS.containsKey(player.getUUID())) return;
        RUNNERS.put(player.getUUID(), new Runner(player));
        BleachcraftMod.LOGGER.info("[story-chain-qa] start for {}", player.getGameProfile().name());
    }

    /**
     * True only when at least one runner exists and every runner is over. With no runners it stays
     * false, so the done handling cannot fire before anything has started.
     */
    public static boolean done() {
        return !RUNNERS.isEmpty() && RUNNERS.values().stream().allMatch(r -> r.over);
    }

    /**
     * One line per runner: its name, its counted steps, the number of findings and then the
     * findings list itself, in the order they were found.
     */
    public static String summary() {
        StringBuilder out = new StringBuilder();
        for (Runner runner : RUNNERS.values()) {
            out.append(runner.name).append(": ").append(runner.steps).append(" steps, ")
                    .append(runner.findings.size()).append(" findings ").append(runner.findings).append('\n');
        }
        return out.toString();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Each post-tick does three things in order: the optional auto-start scan, one tick for
        // each runner whose player is online and not over, and then the one-time done handling.
        if (!enabled()) return;
        MinecraftServer server = event.getServer();
        // The scan runs once a second (every 20 ticks) and stops for good once the automatic start
        // has fired.
        if (PLAYERS > 0 && !autoStarted && server.getTickCount() % 20 == 0) {
            List<ServerPlayer> ready = new ArrayList<>();
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                FactionIdentity.Faction main = Factions.ofPlayer(player).main();
                // Only players whose main faction is Shinigami or Quincy can become ready. Other
                // players are never started automatically and never get a SEEN entry.
                if (main != FactionIdentity.Faction.SHINIGAMI && main != FactionIdentity.Faction.QUINCY) continue;
                // The first scan that sees a qualifying player stores that tick, and the player
                // counts as ready 600 ticks (30 s) later. For example, a player first seen at tick
                // 1200 is ready from the scan at tick 1800, because 1800 - 1200 = 600.
                long since = SEEN.computeIfAbsent(player.getUUID(), id -> (long) server.getTickCount());
                if (server.getTickCount() - since >= 600) ready.add(player);
            }
            // Starts only when enough players are ready at the same scan. Every ready player is
            // prepared before any runner is created, and ready players beyond PLAYERS are started
            // too.
            if (ready.size() >= PLAYERS) {
                autoStarted = true;
                ready.forEach(StoryChainQa::prepare);
                ready.forEach(StoryChainQa::start);
            }
        }
        // The runner of an offline player is skipped and keeps its state, so it resumes when the
        // player is back. Its `due` tick may by then already have passed.
        for (Runner runner : RUNNERS.values()) {
            ServerPlayer player = server.getPlayerList().getPlayer(runner.id);
            if (player == null || runner.over) continue;
            runner.tick(player, server.getTickCount());
        }
        // done() is checked every tick, so the summary is written on the first tick after the last
        // runner turned over.
        if (!doneWritten && done()) {
            doneWritten = true;
            write("done.txt", summary(), false);
            BleachcraftMod.LOGGER.info("[story-chain-qa] done\n{}", summary());
            // Halting is opt-in through a separate boolean system property. Without it, the server
            // keeps running after the summary is written.
            if (Boolean.getBoolean("bleachcraft.storyChainQaHalt")) server.halt(false);
        }
    }

    /**
     * Ownership checks based on the entities' persistent data. The targeting helpers use them so
     * that the driver only acts on entities meant for this player.
     */
    static final class QuestEventsAccess {
        /** A Reishi node belongs to its owner; other nodes follow the usual ownership rule. */
        static boolean mineNode(Entity e, ServerPlayer player) {
            String me = player.getUUID().toString();
            // getStringOr yields an empty string when the Reishi owner key is absent. In that case
            // the entity falls back to the general owner keys in mine().
            String reishi = e.getPersistentData().getStringOr("bc_hear_reishi_owner", "");
            return reishi.isEmpty() ? mine(e, player) : reishi.equals(me);
        }

        /**
         * An entity is the player's unless one of the owner keys names someone else. Target
         * dummies always match, an entity with neither key matches, and a key holding the player's
         * own UUID string matches.
         */
        static boolean mine(Entity e, ServerPlayer player) {
            if (e instanceof TargetDummyEntity) return true;
            String me = player.getUUID().toString();
            // Both keys must pass: a foreign owner in either key rejects the entity, even if the
            // other key names the player.
            for (String key : List.of("bc_trainee_owner", "bc_academy_owner")) {
                String owner = e.getPersistentData().getStringOr(key, "");
                if (!owner.isEmpty() && !owner.equals(me)) return false;
            }
            return true;
        }
    }

    /**
     * Writes into the OUT directory and creates it on demand. With append, the text is added to
     * the file, which is created if missing; without it, the file is replaced. An IOException is
     * only logged, so a failed write never stops a runner.
     */
    static void write(String file, String text, boolean append) {
        try {
            Path dir = Path.of(OUT);
            Files.createDirectories(dir);
            if (append) {
                Files.writeString(dir.resolve(file), text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } else {
                Files.writeString(dir.resolve(file), text, StandardCharsets.UTF_8);
            }
        } catch (IOException exception) {
            BleachcraftMod.LOGGER.warn("[story-chain-qa] write {}", file, exception);
        }
    }

    /**
     * Quotes a string for the JSONL records by escaping backslashes and double quotes only; a null
     * value becomes the JSON literal null. Callers build every detail object from these pieces.
     */
    private static String json(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * All of one player's driving state. tick() picks the phase from levelStage, meleeTarget,
     * evaluating and checking, so each phase must clear its own flag to hand control on, and `due`
     * paces every phase.
     */
    static final class Runner {
        final UUID id;
        final String name;
        /**
         * Finding texts in the order they arrived. Each one is also written as a record, and
         * summary() prints the whole list.
         */
        final List<String> findings = new ArrayList<>();
        /**
         * Counts played quests, skipped quests and guide-gate skips. It goes into every record and
         * is compared with MAX_STEPS.
         */
        int steps;
        /**
         * Once set, the tick handler stops calling this runner and done() counts it as finished.
         */
        boolean over;
        /**
         * Server tick at or after which the next phase may run. Each phase sets it to pace itself,
         * for example 20 ticks for one second.
         */
        long due;
        /**
         * True between observe(), which moves the player, and check(), which judges the waypoint
         * after SETTLE ticks.
         */
        boolean checking;
        /**
         * Id of the quest being driven. It is null while no quest is open, and during a guide
         * visit it holds the next quest in order.
         */
        String quest;
        /**
         * Position key of the quest at the last observe(), built from quest id, stage and count,
         * and used to detect a quest that does not move.
         */
        String lastQuest;
        /**
         * Number of consecutive observe() calls that saw the same position key. At 4 the runner
         * ends with a STUCK finding.
         */
        int sameQuest;
        /**
         * Waypoint the player was sent to in observe(). check() compares it with the waypoint
         * resolved after settling.
         */
        QuestWaypointPayload arrow = QuestWaypointPayload.NONE;
        /**
         * Set after one extra trip in check(), so a waypoint that keeps moving is followed at most
         * once per observe.
         */
        boolean followed;
        /**
         * True while evaluate() owns the ticks, after an objective has been played or prepared.
         */
        boolean evaluating;
        /**
         * Objective put off until the weapon toggle lands. evaluate() plays it once the sheathed
         * state matches, or after its wait runs out.
         */
        QuestDefinition.@Nullable Objective deferred;
        /**
         * Game time until which a SURVIVE objective keeps the player healed. It is 0 when no
         * survival is running.
         */
        long surviveUntil;
        /**
         * The WeaponSheathed value the deferred objective waits for.
         */
        boolean deferredSheathed;
        /**
         * Set to 1 while levelStep() runs at a rest and back to 0 when it ends.
         */
        int levelStage;
        /**
         * Number of levelStep() calls since the rest began. Above 60 the attempt gives up with
         * LEVEL_NOT_BOUGHT.
         */
        int levelWait;
        /**
         * Guide trips made while no quest is open. After two trips the next quest is skipped in
         * instead, and the counter resets when a quest moves.
         */
        int guideTries;
        /**
         * Idle waits in evaluate() when nothing was played. After three waits the objective is
         * skipped.
         */
        int arcWaits;
        /**
         * Set by a seat-bout INTERACT that started a bout. evaluate() then looks for the opponent
         * and fights it.
         */
        boolean tournamentBout;
        /**
         * Limits the talk to the quest giver to once per quest step. It is reset when the quest
         * moves.
         */
        boolean giverTalked;
        // Set once one of the FROM quests has been reached; until then quests are skipped.
        boolean reachedFrom;
        // Alternates the Quincy bow between charging and releasing.
        boolean bowDown;
        // The quest the player last went to the rest to level up for.
        @Nullable String levelledFor;
        /**
         * Waits for a running capture search. observe() allows 30 waits of 20 ticks (about 30 s)
         * and then goes on regardless.
         */
        int searchWaits;
        /**
         * NPC ids of the current objective, possibly several separated by '|'. It is used by the
         * fallback bout after an INTERACT talk.
         */
        @Nullable String playNpc;
        /**
         * Makes the fallback bout after an INTERACT talk happen at most once per check.
         */
        boolean bouted;
        // Quest stage and count before the objective was played, to see whether it moved.
        int playStage;
        int playCount;
        // Dialogue replies (and other retries) spent on the current objective.
        int replies;
        /**
         * Retries on the current objective. The count is also passed to Dialogues.qaReply, and
         * evaluate() caps it separately for each reason.
         */
        int playAttempts;
        /**
         * Capture step: 1 means hold the point, 2 means click its target, and 0 means no capture
         * is running.
         */
        int captureStage;
        /**
         * Objectives whose quest moved, reported as played in the end record.
         */
        int playedSteps;
        /**
         * Game time the next capture step waits for.
         */
        long captureDue;
        /**
         * Id, type name and play description of the current step, kept for evaluate() and its
         * records. A null playedHow means the step was not driven.
         */
        String playObjective;
        String playType;
        String playedHow;
        // Kill notes of the current step, written into its record.
        String killLog = "";
        // The last bow release in words: the ray, the aim and the distance.
        String bowNote = "";
        /**
         * Objectives skipped because no way of playing them was found. They are listed in the end
         * record.
         */
        final List<String> notDriven = new ArrayList<>();
        // The running melee: a target struck every few ticks until it dies, the quest moves or time is up.
        @Nullable Entity meleeTarget;
        /**
         * Game time at which the melee ends unless it gets extended.
         */
        long meleeUntil;
        /**
         * Either KILL, STRIKE or BOUT. It decides when the melee stops and whether kill notes and
         * kill findings are written.
         */
        String meleeKind = "";
        /**
         * Objective count when the melee started. The count is compared with it to see whether the
         * strikes were credited.
         */
        int meleeBefore;
        /**
         * Melee kills made on the current objective, including the spare tries.
         */
        int meleeKills;
        // How many strikes actually lowered the target's health.
        int meleeHurts;
        // Deadline extensions used on this fight, and the hurt count at the last extension.
        int meleeExtensions;
        int meleeHurtsAtCheck;
        // The target's health when the melee began and when it was last seen.
        float meleeHealth;
        float meleeLast;
        // One note per melee kill of the current objective.
        final List<String> killNotes = new ArrayList<>();
        // A guide NPC to talk to on the next evaluation.
        @Nullable String pendingGuide;

        /**
         * Truncates the player's JSONL file so each run's records start fresh.
         */
        Runner(ServerPlayer player) {
            this.id = player.getUUID();
            this.name = player.getGameProfile().name();
            write(name + ".jsonl", "", false);
        }

        /**
         * Runs one phase per call once `due` is reached, in a fixed priority: levelling, melee,
         * evaluation, observing, then checking. A runtime exception becomes an EXCEPTION finding,
         * the four phase flags are cleared, and observe() runs again after AFTER_SKIP ticks, so
         * one failure does not end the chain.
         */
        void tick(ServerPlayer player, long now) {
            if (now < due) return;
            try {
                if (levelStage > 0) levelStep(player, now);
                else if (meleeTarget != null) meleeStep(player, now);
                else if (evaluating) evaluate(player, now);
                else if (!checking) observe(player, now);
                else check(player, now);
            } catch (RuntimeException exception) {
                finding(player, "EXCEPTION", quest + ": " + exception);
                BleachcraftMod.LOGGER.warn("[story-chain-qa] {}", name, exception);
                checking = false; evaluating = false; meleeTarget = null; levelStage = 0;
                due = now + AFTER_SKIP;
            }
        }

        /**
         * Finds the current quest and sends the player to its waypoint. Before that it may skip
         * towards FROM, wait for a capture search, raise a gated level, rest to buy levels, visit
         * a guide NPC, skip in a quest that nobody offers, or end the runner as stuck.
         */
        void observe(ServerPlayer player, long now) {
            List<String> order = SkipQuest.order(player);
            quest = SkipQuest.current(player, order);
            if (!FROM.isEmpty() && !reachedFrom) {
                List<String> wanted = List.of(FROM.split(","));
                // Skipping goes on while neither the current quest nor, when nothing is open, the
                // next quest in order is one of the FROM ids. For example, with FROM=a,b, no open
                // quest and b as the next quest, the start point counts as reached.
                if ((quest == null || !wanted.contains(quest)) && !(quest == null && wanted.contains(SkipQuest.next(player, order, -1)))) {
                    SkipQuest.skip(player, null);
                    due = now + AFTER_SKIP;
                    return;
                }
                reachedFrom = true;
                record(player, "from", quest, "{}");
            }
            // Let a running capture search finish before moving the player.
            if (quest != null && CapturePoints.searching(player) && searchWaits < 30) {
                searchWaits++;
                due = now + 20;
                return;
            }
            searchWaits = 0;
            // A quest gated above what the player can afford gets its level raised; a player that
            // can afford a level goes to the rest and buys it first.
            int stepLevel = quest == null ? 0 : StoryArcs.stepLevelNeeded(player, quest);
            // A returned level of 0 means the quest has no step gate. The level is raised only
            // when the player cannot buy one, so a gated quest with affordable souls goes to the
            // rest below instead.
            if (stepLevel > 0 && !affordsLevel(player)) {
                record(player, "gate", quest, "{\"stepLevel\":" + stepLevel + "}");
                SkipQuest.raiseLevel(player, stepLevel);
                CapturePoints.onQuestSaved(player);
                due = now + 40;
                return;
            }
            // Rests at most once per quest, because levelledFor records the quest; after
            // levelling, the same quest goes on even if more levels are affordable. The levelling
            // phase starts only when goRest() found and used a bonfire.
            if (affordsLevel(player) && !Objects.equals(levelledFor, quest) && goRest(player)) {
                levelledFor = quest;
                levelStage = 1; levelWait = 0;
                due = now + 40;
                return;
            }
            // No open quest: the chain may be over, a guide NPC may be visited, or the next quest
            // is skipped in.
            if (quest == null) {
                String next = SkipQuest.next(player, order, -1);
                // The runner ends here when there is no next quest in order or when the step
                // budget is used up.
                if (next == null || steps >= MAX_STEPS) { finish(player); return; }
                String guide = QuestNpcMarkers.guideNpc(player, QuestService.log(player));
                // A guide NPC points at the next quest: go there and talk to it first.
                if (guide != null && guideTries < 2 && player.level() instanceof ServerLevel here) {
                    guideTries++;
                    QuestWaypointPayload to = QuestWaypoints.resolve(player);
                    if (to.present()) travel(player, to);
                    // Treats the next quest as the one being played, so evaluate() can see it
                    // start after the guide talk.
                    quest = next; playStage = -1; playCount = 0;
                    playObjective = "guide " + guide; playType = "TALK_TO"; playNpc = null;
                    playedHow = talkLater(guide); replies = 0;
                    evaluating = true;
                    due = now + SETTLE;
                    return;
                }
                // After two tries, the guide lines currently shown to the player are recorded with
                // the gate before the next quest is skipped in.
                guideTries = 0;
                StringBuilder guideNow = new StringBuilder();
                for (QuestNpcMarkerPayload.GuideLine line : QuestNpcMarkers.resolve(player).guide()) {
                    guideNow.append(guideNow.isEmpty() ? "" : ", ").append(line.npcName()).append(' ').append(line.questTitle());
                }
                record(player, "gate", next, "{\"guide\":" + json(guideNow.toString()) + "}");
                SkipQuest.skip(player, null);
                due = now + AFTER_SKIP;
                steps++;
                return;
            }
            QuestLog.Progress open = QuestService.log(player).get(quest);
            // Position key such as quest#1/3, meaning stage 1 with count 3; a negative stage reads
            // the count of stage 0, and a quest missing from the log gives #-1. Four repeats in a
            // row stop the runner.
            String at = quest + "#" + (open == null ? -1 : open.stage() + "/" + open.count(Math.max(0, open.stage())));
            if (at.equals(lastQuest)) {
                sameQuest++;
                if (sameQuest >= 4) {
                    finding(player, "STUCK", quest + " does not move (played and skipped)");
                    over = true;
                    return;
                }
            } else {
                sameQuest = 0;
            }
            lastQuest = at;
            // Heals and protects the player before travelling, so the trip and the settle wait
            // cannot kill them.
            keepAlive(player);
            arrow = QuestWaypoints.resolve(player);
            if (arrow.present()) travel(player, arrow);
            // check() runs after SETTLE ticks, once the player has arrived.
            checking = true;
            due = now + SETTLE;
        }

        /**
         * Judges the waypoint after settling, checks that what it points at is present, plays the
         * current objective, and hands over to evaluate().
         */
        void check(ServerPlayer player, long now) {
            checking = false;
            QuestWaypointPayload moved = QuestWaypoints.resolve(player);
            // Travels once more when the arrow changed after arrival: it appeared, changed
            // dimension, or moved more than 8 blocks in x plus z. For example, an arrow at 100,200
            // that is now at 105,204 is 5 + 4 = 9 away, so the player travels again.
            if (moved.present() && !followed && (!arrow.present() || !moved.dimension().equals(arrow.dimension())
                    || Math.abs(moved.x() - arrow.x()) + Math.abs(moved.z() - arrow.z()) > 8)) {
                followed = true;
                arrow = moved;
                // Keeps the previous quest when none is open now.
                quest = SkipQuest.current(player, SkipQuest.order(player)) == null ? quest
                        : SkipQuest.current(player, SkipQuest.order(player));
                travel(player, moved);
                checking = true;
                due = now + SETTLE;
                return;
            }
            followed = false;
            QuestDefinition definition = QuestRegistry.get(quest);
            QuestLog.Progress progress = QuestService.log(player).get(quest);
            QuestDefinition.Objective objective = definition == null || progress == null ? null
                    : QuestRules.current(definition, progress);
            QuestWaypoints.Goal goal = QuestWaypoints.goal(definition, progress);
            QuestWaypointPayload later = QuestWaypoints.resolve(player);
            // A "?" type marks a step with no current objective, such as a quest that is unknown
            // or not in the log.
            String type = objective == null ? "?" : objective.type().name();
            StringBuilder detail = new StringBuilder("{\"objective\":").append(json(objective == null ? null : objective.id()))
                    .append(",\"type\":").append(json(type))
                    .append(",\"goal\":").append(json(goal == null ? null : goal.kind() + " " + goal.key()))
                    .append(",\"arrow\":").append(json(arrow.present() ? arrow.dimension() + " " + arrow.x() + " " + arrow.y() + " " + arrow.z() : "none"))
                    .append(",\"arrowAfter\":").append(json(later.present() ? later.dimension() + " " + later.x() + " " + later.y() + " " + later.z() : "none"))
                    .append(",\"at\":").append(json(player.level().dimension().identifier() + " " + player.blockPosition().toShortString()));
            // A goal whose waypoint does not resolve is reported as NO_ARROW.
            if (goal != null && !later.present()) {
                finding(player, "NO_ARROW", quest + " " + type + " " + goal.kind() + " " + goal.key());
            }
            // Types that should point somewhere but have no goal are reported as NO_PLACE.
            if (goal == null && placeExpected(type)) {
                finding(player, "NO_PLACE", quest + " " + type + " has no waypoint");
            }
            // Goes to a waypoint that appeared only after settling. It is judged on a later round.
            if (later.present() && !arrow.present()) travel(player, later);
            // Check that what the arrow points at is really there.
            if (goal != null && later.present() && player.level() instanceof ServerLevel level) {
                switch (goal.kind()) {
                    // The goal key may hold several NPC ids separated by '|'. Copies owned by
                    // another player are listed by the first 8 characters of the owner's UUID, and
                    // copies without an owner count as the player's.
                    case NPC -> {
                        // The player's own copies of the NPC, and the owners of other players' copies.
                        List<Entity> mine = new ArrayList<>();
                        List<String> others = new ArrayList<>();
                        List<String> ids = List.of(goal.key().split("\\|"));
                        for (Entity e : level.getAllEntities()) {
                            if (e instanceof StoryNpc npc && npc.definition() != null
                                    && ids.contains(npc.definition().id())) {
                                UUID owner = npc.npcOwner();
                                if (owner != null && !owner.equals(player.getUUID())) {
                                    others.add(owner.toString().substring(0, 8));
                                } else {
                                    mine.add(e);
                                }
                            }
                        }
                        // Picks the player's copy nearest to the arrow, not to the player.
                        Entity near = null;
                        for (Entity e : mine) {
                            if (near == null || e.distanceToSqr(later.x(), later.y(), later.z())
                                    < near.distanceToSqr(later.x(), later.y(), later.z())) {
                                near = e;
                            }
                        }
                        detail.append(",\"npc\":").append(json(near == null ? "missing"
                                : near.blockPosition().toShortString() + " d=" + Math.round(Math.sqrt(
                                near.distanceToSqr(player)))))
                                .append(",\"mine\":").append(mine.size())
                                .append(",\"othersCopies\":").append(json(others.toString()));
                        if (near == null) {
                            finding(player, "NPC_MISSING", quest + " " + goal.key() + " not loaded in "
                                    + level.dimension().identifier() + " near the arrow");
                        } else if (near.distanceTo(player) > 24.0F) {
                            finding(player, "NPC_FAR", quest + " " + goal.key() + " "
                                    + Math.round(near.distanceTo(player)) + " blocks from the arrow");
                        } else if (!level.noCollision(near, near.getBoundingBox().deflate(0.15))) {
                            finding(player, "NPC_IN_BLOCK", quest + " " + goal.key() + " at "
                                    + near.blockPosition().toShortString());
                        }
                        // More than one of the player's own copies is reported as a duplicate,
                        // independently of the checks above.
                        if (mine.size() > 1) {
                            finding(player, "NPC_DUPLICATE", quest + " " + goal.key() + " x" + mine.size());
                        }
                    }
                    case BONFIRE -> {
                        // Searches a 9x9x9 cube around the arrow (4 blocks each way) and stops at
                        // the first bonfire block.
                        BlockPos at = new BlockPos(later.x(), later.y(), later.z());
                        boolean found = false;
                        for (BlockPos pos : BlockPos.betweenClosed(at.offset(-4, -4, -4), at.offset(4, 4, 4))) {
                            if (level.getBlockState(pos).getBlock() instanceof ReishiBonfireBlock) {
                                found = true;
                                break;
                            }
                        }
                        detail.append(",\"bonfire\":").append(found);
                        if (!found) finding(player, "NO_BONFIRE", quest + " arrow " + at.toShortString() + " in " + later.dimension());
                    }
                    case TAG -> {
                        // Counts living entities carrying the goal tag in a box reaching 64 blocks
                        // sideways and 32 up and down from the arrow.
                        int count = level.getEntities((Entity) null, new AABB(later.x() - 64, later.y() - 32, later.z() - 64,
                                later.x() + 64, later.y() + 32, later.z() + 64),
                                e -> e.isAlive() && e.entityTags().contains(goal.key())).size();
                        detail.append(",\"targets\":").append(count);
                        if (count == 0) finding(player, "NO_TARGETS", quest + " tag " + goal.key() + " none near the arrow");
                    }
                    default -> { }
                }
            }
            // Stage and count before play; evaluate() and the melee compare against them. A quest
            // missing from the log gives stage -1 and count 0.
            playStage = progress == null ? -1 : progress.stage();
            playCount = progress == null || playStage < 0 || objective == null ? 0 : progress.count(playStage);
            // Play the current objective unless the quest is already complete.
            playedHow = null;
            killLog = "";
            // Complete quests are not played. playedHow then stays null and the record says "not
            // driven".
            if (objective != null && player.level() instanceof ServerLevel here
                    && QuestService.state(player, quest) != QuestConditions.State.COMPLETE) {
                // INTERACT and KILL objectives of oasis quests travel to Hueco Mundo first. Only
                // when no trip is needed does play() handle the objective.
                playedHow = (objective.type() == ObjectiveType.INTERACT || objective.type() == ObjectiveType.KILL)
                        ? toHueco(player, here, definition) : null;
                if (playedHow == null) playedHow = play(player, here, definition, objective, goal);
                if ("KILL".equals(type)) detail.append(",\"kills\":").append(json(killLog));
            }
            detail.append(",\"played\":").append(json(playedHow == null ? "not driven" : playedHow)).append('}');
            record(player, "step", quest, detail.toString());
            playObjective = objective == null ? null : objective.id();
            playNpc = objective == null || objective.npc().isEmpty() ? null : objective.npc();
            bouted = false;
            playType = type;
            replies = 0;
            evaluating = true;
            // CAST objectives wait 80 ticks before evaluation, others 20, so the cast has time to
            // land.
            due = now + ("CAST".equals(type) ? 80 : 20);
        }

        /** Remembers a guide NPC to talk to on the next evaluation. */
        String talkLater(String npc) {
            // Only stores the name. The talk itself happens on the next evaluate(), after the trip
            // has settled.
            pendingGuide = npc;
            return "talk to the guide " + npc;
        }

        /**
         * Waits for the effects of play and then decides whether the step counts as played, is
         * retried, or is skipped. Earlier branches each use up the tick and return, in this order:
         * guide talk, open dialogue, rest, capture, deferred objective, fallback bout, tournament
         * bout and survival; only then is the quest's movement judged.
         */
        void evaluate(ServerPlayer player, long now) {
            if (pendingGuide != null && player.level() instanceof ServerLevel here) {
                String npc = pendingGuide;
                pendingGuide = null;
                // A guide that cannot be found clears playedHow, so the judging below treats the
                // step as not driven.
                if (!talk(player, here, npc)) playedHow = null;
                due = now + 20;
                return;
            }
            // Answer an open dialogue until it closes.
            if (Dialogues.active(player) && replies < 40) {
                replies++;
                Dialogues.qaReply(player, playAttempts);
                due = now + 12;
                return;
            }
            // Leave a rest once the quest has moved, or after a while in any case.
            if (MaidenMeeting.resting(player) && replies < 60) {
                replies++;
                QuestLog.Progress during = QuestService.log(player).get(quest);
                // The rest counts as done when the quest is complete, has left the log, or is at a
                // new stage.
                boolean metNow = QuestService.state(player, quest) == QuestConditions.State.COMPLETE
                        || during == null || during.stage() != playStage;
                if (metNow || replies > 40) MaidenMeeting.leaveRest(player);
                due = now + 20;
                return;
            }
            // A running capture keeps control of the ticks until it ends.
            if (captureStage > 0 && advanceCapture(player, now)) return;
            // An objective waiting for the weapon toggle is played once the toggle has landed.
            if (deferred != null && player.level() instanceof ServerLevel lvl) {
                BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
                // replies serves as the wait counter here, since drawFirst() reset it to 0. After
                // ten checks the objective is played in whatever state the weapon is.
                if (vars != null && vars.WeaponSheathed != deferredSheathed && replies++ < 10) { // up to 5 s to draw
                    due = now + 10;
                    return;
                }
                QuestDefinition.Objective objective = deferred;
                deferred = null;
                QuestDefinition definition = QuestRegistry.get(quest);
                // No goal is passed, so an INTERACT node objective is not clicked on this path.
                if (definition != null) playedHow = play(player, lvl, definition, objective, null);
                due = now + 20;
                return;
            }
            // An INTERACT talk that did not move the quest: fight the NPC instead.
            if ("INTERACT".equals(playType) && "talk".equals(playedHow) && playNpc != null
                    && !bouted && player.level() instanceof ServerLevel arena) {
                // A talk that moved the stage or the count falls through to the normal judging
                // below. Only an unchanged quest leads to the bout.
                QuestLog.Progress still = QuestService.log(player).get(quest);
                if (still == null || still.stage() != playStage
                        || still.count(Math.max(0, playStage)) > playCount) {
                } else {
                    // These bouts are fought bare-handed: sheathe the weapon first.
                    BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
                    // Trainee Quincy quests and certain NPC ids are fought unarmed. The sheathe
                    // toggle is retried up to 6 times, 30 ticks apart, before the bout starts
                    // anyway.
                    boolean bare = quest.startsWith("quincy_trainee/") || playNpc.contains("daichi");
                    if (bare && vars != null && !vars.WeaponSheathed && replies++ < 6) {
                        WeaponDrawService.toggleWeapon(player);
                        due = now + 30;
                        return;
                    }
                    // Set before the search, so only one bout attempt is made even when no NPC is
                    // found.
                    bouted = true;
                    List<String> ids = List.of(playNpc.split("\\|"));
                    // The first living matching NPC within 24 blocks that has no owner or belongs
                    // to the player gets a 900-tick (45 s) melee.
                    for (Iterator iterator = arena.getEntities((Entity) null, player.getBoundingBox().inflate(24),
                            e1 -> e1 instanceof StoryNpc n
                                    && n.definition() != null && ids.contains(n.definition().id())
                                    && e1.isAlive() && (n.npcOwner() == null
                                    || n.npcOwner().equals(player.getUUID()))).iterator(); iterator.hasNext();) {
                        Entity e = (Entity) iterator.next();
                        startMelee(player, arena, e, "BOUT", 900);
                        playedHow = "talk + bout (melee)";
                        break;
                    }
                    due = now + 40;
                    return;
                }
            }
            // A tournament bout: find the opponent and fight it.
            if (tournamentBout && player.level() instanceof ServerLevel ring) {
                // The tournament's own opponent is preferred, and a dead one counts as none.
                Entity opponent = Tournament.opponentOf(player);
                if (opponent != null && !opponent.isAlive()) opponent = null;
                if (opponent == null) {
                    // Fall back to the nearest living bout entity that is not another player's.
                    String me = player.getUUID().toString();
                    List<String> seen = new ArrayList<>();
                    // Bout entities carry the bc_seat_bout tag, and the same key in their
                    // persistent data names the owner. An empty owner is accepted.
                    for (Entity e : ring.getEntities((Entity) null, player.getBoundingBox().inflate(64),
                            e1 -> e1.isAlive() && e1.entityTags().contains("bc_seat_bout"))) {
                        String owner = e.getPersistentData().getStringOr("bc_seat_bout", "");
                        seen.add(e.getType().getDescriptionId() + " owner=" + owner + " d=" + Math.round(e.distanceTo(player)));
                        if ((owner.isEmpty() || owner.equals(me))
                                && (opponent == null || e.distanceToSqr(player) < opponent.distanceToSqr(player))) {
                            opponent = e;
                        }
                    }
                    // Reported once, on the fifteenth wait, together with every bout entity seen
                    // nearby.
                    if (replies == 14) {
                        finding(player, "BOUT_OPPONENT", quest + " no opponent: in bout "
                                + Tournament.inBout(player) + ", near " + seen + ", me " + me);
                    }
                }
                if (opponent == null && replies++ < 15) { // about 15 s for the opponent to appear
                    due = now + 20;
                    return;
                }
                // Cleared whether or not an opponent was found, so a missing opponent falls
                // through to the judging below.
                tournamentBout = false;
                if (opponent != null) {
                    QuestDefinition.Objective sword = new QuestDefinition.Objective("bout", ObjectiveType.STRIKE, 1, "",
                            null, "", false, "", false, null, "sword", 0, "");
                    BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
                    // Bouts are fought with the weapon drawn. The melee lasts 2400 ticks, which is
                    // 2 minutes.
                    if (vars != null && vars.WeaponSheathed) WeaponDrawService.toggleWeapon(player);
                    startMelee(player, ring, opponent, "BOUT", 2400);
                    playedHow = "bracket accept + bout (melee)";
                    due = now + 30;
                    return;
                }
            }
            // During SURVIVE, the player is healed every 20 ticks until the game time passes
            // surviveUntil.
            if (surviveUntil > 0 && player.level().getGameTime() < surviveUntil) {
                keepAlive(player);
                due = now + 20;
                return;
            }
            surviveUntil = 0;
            evaluating = false;
            QuestLog.Progress progress = QuestService.log(player).get(quest);
            boolean complete = QuestService.state(player, quest) == QuestConditions.State.COMPLETE;
            // A step played from no quest (playStage -1) counts as moved when the quest has any
            // state other than NONE. Otherwise it moved when complete, gone from the log, at
            // another stage, or with a higher count; for example, stage 2 count 1 before and stage
            // 2 count 2 now is moved.
            boolean moved = playStage < 0 ? QuestService.state(player, quest) != QuestConditions.State.NONE
                    : complete || progress == null || progress.stage() != playStage
                    || progress.count(playStage) > playCount;
            // A moved quest resets the per-step tries and counts as both a played step and a
            // counted step.
            if (moved) {
                arcWaits = 0;
                giverTalked = false;
                guideTries = 0;
                record(player, "played", quest, "{\"objective\":" + json(playObjective) + ",\"how\":"
                        + json(playedHow == null ? "reached" : playedHow) + ",\"complete\":" + complete
                        + (killNotes.isEmpty() ? "" : ",\"kills\":" + json(killNotes.toString())) + "}");
                killNotes.clear();
                playedSteps++;
                playAttempts = 0;
                steps++;
                // A completed quest gets a longer pause before the next one.
                due = now + (complete ? 90 : 10);
            } else if (playedHow != null && (playedHow.startsWith("travel to ")
                    || playedHow.startsWith("talk to the giver")) && playAttempts < 4) {
                // After travelling or talking to the giver, look at the quest again.
                playAttempts++;
                // Travel and giver talks only prepare the objective, so the quest is observed
                // again, up to 4 times and 60 ticks apart.
                checking = false;
                // Clearing lastQuest keeps these repeated observes from counting towards STUCK.
                lastQuest = null;
                due = now + 60;
                return;
            } else if ("waiting for the arena".equals(playedHow) && playAttempts < 40) {
                // A busy arena is waited for up to 40 times, 100 ticks (5 s) apart, before the
                // step is reported.
                playAttempts++;
                checking = false;
                lastQuest = null;
                due = now + 100;
                return;
            } else if (playedHow != null && playAttempts < 2) {
                // Played but not credited yet: retry before reporting it.
                playAttempts++;
                // Two such retries are made, 20 ticks apart, and each one runs observe() and
                // check() again.
                checking = false;
                lastQuest = null;
                due = now + 20;
                return;
            } else if (playedHow == null && arcWaits < 3) {
                // Nothing was played: wait in case the quest moves by itself.
                arcWaits++;
                // Stays in evaluate(), so the earlier branches such as dialogues and rests get
                // another chance.
                evaluating = true;
                due = now + 100;
                return;
            } else {
                // Gives up on the step. A played but uncredited objective becomes
                // OBJECTIVE_NOT_CREDITED, together with the combat state; an objective that was
                // not driven goes to notDriven. Both are recorded and skipped.
                arcWaits = 0;
                playAttempts = 0;
                if (playedHow != null) {
                    BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
                    MeleeWeaponResolver.Selection melee = MeleeWeaponResolver.resolve(player);
                    finding(player, "OBJECTIVE_NOT_CREDITED", quest + " " + playObjective + " (" + playType
                            + ") played as " + playedHow + (bowNote.isEmpty() ? "" : "; last bow release: " + bowNote)
                            + "; hurts " + meleeHurts + ", battleMode " + (vars != null && vars.BattleMode)
                            + ", sheathed " + (vars != null && vars.WeaponSheathed)
                            + ", melee " + (melee == null ? "none" : melee.profile().family())
                            + ", hand " + player.getMainHandItem().getItem());
                } else {
                    notDriven.add(quest + " " + playObjective + " (" + playType + ")");
                }
                record(player, "skipped", quest, "{\"objective\":" + json(playObjective) + ",\"type\":" + json(playType)
                        + ",\"why\":" + json(playedHow == null ? "not driven" : "not credited") + "}");
                String result = SkipQuest.skip(player, quest);
                // A skip result starting with "!" means SkipQuest refused the skip, and it is
                // reported as a finding.
                if (result.startsWith("!")) finding(player, "SKIP_REFUSED", result);
                steps++;
                due = now + AFTER_SKIP;
                return;
            }
        }

        /**
         * Plays the current objective the way a player would.
         *
         * <p>Returns how it was played, or {@code null} when it was not driven.
         */
        @Nullable String play(ServerPlayer player, ServerLevel level, QuestDefinition definition,
                QuestDefinition.Objective objective, QuestWaypoints.@Nullable Goal goal) {
            // Dispatches on the objective type. The returned text steers evaluate(): the prefixes
            // "travel to " and "talk to the giver" mean only preparation, and "drawing the weapon"
            // means the objective was deferred until the toggle lands.
            switch (objective.type()) {
                case KILL -> {
                    if (objective.kill() == null) return null;
                    if (drawFirst(player, objective)) return "drawing the weapon";
                    // No target around yet: talk to the quest giver once first.
                    if (!giverTalked && target(player, level, objective.kill()) == null
                            && !definition.giver().isEmpty()) {
                        // With no target near, the giver is talked to once per quest step. If that
                        // talk fails, the melee goes on with a made target.
                        giverTalked = true;
                        if (talk(player, level, definition.giver())) {
                            return "talk to the giver " + definition.giver();
                        }
                    }
                    killNotes.clear();
                    meleeKills = 0;
                    // Patrol kills must also count when the target dies without a player hit.
                    if ("bc_trainee_patrol".equals(objective.kill().tag())) ownerCase(player, level, definition, objective);
                    // nextKill() finds or makes the first target and starts its melee; meleeStep()
                    // chains any further kills.
                    return nextKill(player, level, definition, objective) ? "melee kills" : null;
                }
                case CAST -> {
                    // Counts as played as soon as the cast or Ginto use went through.
                    return cast(player, level, objective) ? "cast " + objective.key() : null;
                }
                case STRIKE -> {
                    if (objective.kill() == null) return null;
                    if (drawFirst(player, objective)) return "drawing the weapon";
                    LivingEntity dummy = target(player, level, objective.kill());
                    if (dummy == null) return null;
                    // A strike melee lasts 300 ticks (15 s) and ends early once the objective
                    // moves.
                    startMelee(player, level, dummy, "STRIKE", 300);
                    return "melee strikes";
                }
                case SURVIVE -> {
                    // A SURVIVE objective with an NPC is started by talking to that NPC instead of
                    // waiting.
                    if (!objective.npc().isEmpty()) return talk(player, level, objective.npc()) ? "talk" : null;
                    // The objective's count is in seconds: 20 ticks each plus 60 spare ticks. For
                    // example, a count of 10 gives 260 ticks of healing.
                    surviveUntil = level.getGameTime() + objective.count() * 20L + 60;
                    return "survive " + objective.count() + " s";
                }
                case TALK_TO, TURN_IN -> {
                    // TURN_IN talks to the NPC that QuestRules names for the turn-in, and TALK_TO
                    // talks to the objective's own NPC.
                    String npc = objective.type() == ObjectiveType.TURN_IN
                            ? QuestRules.turnInNpc(definition, objective) : objective.npc();
                    return talk(player, level, npc) ? "talk" : null;
                }
                case INTERACT -> {
                    // Seat bouts start through the tournament.
                    if (objective.key().matches("(shinigami|quincy)_seat\\.bout\\.[0-9]")) {
                        // Keys like shinigami_seat.bout.3 with exactly one digit start a bout
                        // through the tournament instead of an NPC talk.
                        boolean quincy = objective.key().startsWith("quincy");
                        // When no bout can start, a busy arena is waited for; otherwise the
                        // objective is not driven.
                        if (!Tournament.startBout(player, quincy)) {
                            return Tournament.arenaBusy(player, quincy) ? "waiting for the arena" : null;
                        }
                        tournamentBout = true;
                        return "bracket accept";
                    }
                    // Objectives the driver does not play.
                    if (Set.of("arc6.trial_won", "hear_ink", "hear_meditate", "hear_worthy", "hear_blood")
                            .contains(objective.key())) {
                        return null;
                    }
                    // Only props tagged bc_arc6_prop whose bc_arc6_owner is this player's UUID,
                    // within 32 blocks, are used.
                    if ("arc6.pour".equals(objective.key())) {
                        // Use the nearest source placed for this player, or talk to the NPC when none is there.
                        Entity source = null;
                        for (Entity e : level.getEntities((Entity) null, player.getBoundingBox().inflate(32),
                                e1 -> e1.entityTags().contains("bc_arc6_prop")
                                        && player.getUUID().toString()
                                                .equals(e1.getPersistentData().getStringOr("bc_arc6_owner", "")))) {
                            if (source == null || e.distanceToSqr(player) < source.distanceToSqr(player)) source = e;
                        }
                        if (source == null) {
                            return talk(player, level, objective.npc()) ? "talk (the source placed)" : null;
                        }
                        // Stands 1.5 blocks east facing west (yaw 90) and clicks the prop at half
                        // a block up.
                        player.teleportTo(level, source.getX() + 1.5, source.getY(), source.getZ(),
                                java.util.Set.of(), 90.0f, 0.0f, false);
                        player.interactOn(source, net.minecraft.world.InteractionHand.MAIN_HAND,
                                new net.minecraft.world.phys.Vec3(0, 0.5, 0));
                        playNpc = null;
                        return "source used";
                    }
                    // The hollow kills happen in Hueco Mundo.
                    if ("hear_kill".equals(objective.key())
                            && !player.level().dimension().equals(BleachDimensions.HUECO_MUNDO)) {
                        DimensionTravelHelper.teleportTo(player, BleachDimensions.HUECO_MUNDO);
                        return "travel to bleachcraft:hueco_mundo";
                    }
                    if ("hear_kill".equals(objective.key())) {
                        // A copy of the objective that drawFirst() checks, so the weapon is drawn
                        // before the hollow melee.
                        QuestDefinition.Objective sword = new QuestDefinition.Objective(objective.id(), objective.type(),
                                objective.count(), objective.text(), null, "", false, "", false, null, "sword", 0, "");
                        if (drawFirst(player, sword)) return "drawing the weapon";
                        killNotes.clear();
                        meleeKills = 0;
                        // The targets are mindless demi hollows: one nearby that belongs to the
                        // player, or one made beside them.
                        QuestDefinition.KillTarget hollow = new QuestDefinition.KillTarget(List.of("bleachcraft:hollow_demi_mindless"), null, null, "", false, false, "");
                        LivingEntity target = target(player, level, hollow);
                        if (target == null) target = makeTarget(player, level, hollow);
                        if (target == null) return null;
                        startMelee(player, level, target, "KILL", 600);
                        return "melee hollow kills";
                    }
                    // Node objectives: click the node, or talk to the giver once if there is none.
                    if (goal != null && goal.kind() == QuestWaypoints.Goal.Kind.NODE) {
                        if (clickNode(player, level, objective.key())) return "node click";
                        if (!giverTalked && !definition.giver().isEmpty()) {
                            giverTalked = true;
                            if (talk(player, level, definition.giver())) {
                                return "talk to the giver " + definition.giver();
                            }
                        }
                        return null;
                    }
                    // Any other INTERACT is a talk to its NPC, or not driven when it names none.
                    return objective.npc().isEmpty()
                            ? null : (talk(player, level, objective.npc()) ? "talk" : null);
                }
                case KONSO -> {
                    if (drawFirst(player, objective)) return "drawing the weapon";
                    // Konso needs the weapon drawn first, like the kill objectives.
                    return konso(player, level) ? "konso" : null;
                }
                case REST -> { return rest(player, level) ? "rest" : null; }
                case CAPTURE_POINT -> {
                    // Travel to the objective's dimension first when no capture point is found here.
                    Vec3 centre = CapturePoints.centre(player);
                    // Travels only when no capture point is near, the area names a dimension, and
                    // it is not the current one. A dimension id that matches no loaded level is
                    // not travelled to.
                    if (centre == null && objective.area() != null
                            && !objective.area().dimension().isEmpty()
                            && !objective.area().dimension().equals(
                            player.level().dimension().identifier().toString())) {
                        for (ServerLevel other : level.getServer().getAllLevels()) {
                            if (other.dimension().identifier().toString().equals(objective.area().dimension())) {
                                DimensionTravelHelper.teleportTo(player, other.dimension());
                                return "travel to " + objective.area().dimension();
                            }
                        }
                    }
                    if (centre == null) return null;
                    // Lands 2 blocks south of the centre, facing north (yaw 180) and looking
                    // slightly down. advanceCapture() then holds the point and clicks its target.
                    player.teleportTo(level, centre.x, centre.y, centre.z + 2, java.util.Set.of(), 180.0F, 15.0F, false);
                    captureStage = 1;
                    // The hold begins 40 ticks later.
                    captureDue = level.getGameTime() + 40;
                    return "capture hold";
                }
                case EXPLORE -> {
                    // The area completes on entry; only a different dimension needs a trip.
                    QuestDefinition.Area area = objective.area();
                    // Only a named dimension other than the current one needs a trip. Otherwise
                    // the objective reports "reached" at once.
                    if (area != null && !area.dimension().isEmpty()
                            && !area.dimension().equals(player.level().dimension().identifier().toString())) {
                        for (ServerLevel other : level.getServer().getAllLevels()) {
                            if (other.dimension().identifier().toString().equals(area.dimension())) {
                                DimensionTravelHelper.teleportTo(player, other.dimension());
                                return "travel to " + area.dimension();
                            }
                        }
                    }
                    return "reached";
                }
                default -> { return null; }
            }
        }

        /** Sends the player to Hueco Mundo for the oasis quests. */
        @Nullable String toHueco(ServerPlayer player, ServerLevel level, QuestDefinition definition) {
            // Applies only to quests whose id contains _oasis/, and only while the player is
            // outside Hueco Mundo.
            if (definition.id().contains("_oasis/") && !player.level().dimension().equals(BleachDimensions.HUECO_MUNDO)) {
                DimensionTravelHelper.teleportTo(player, BleachDimensions.HUECO_MUNDO);
                return "travel to bleachcraft:hueco_mundo";
            }
            return null;
        }

        /**
         * Toggles the weapon when it is not in the state the objective wants ("unarmed" wants it
         * sheathed) and defers the objective until the toggle has landed.
         */
        boolean drawFirst(ServerPlayer player, QuestDefinition.Objective objective) {
            BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
            if (vars == null) return false;
            boolean wantDrawn = !"unarmed".equals(objective.key());
            // A WeaponSheathed value equal to wantDrawn means the weapon is in the wrong state.
            // For example, wantDrawn true with a sheathed weapon leads to a toggle.
            if (vars.WeaponSheathed != wantDrawn) return false;
            WeaponDrawService.toggleWeapon(player);
            // evaluate() waits until WeaponSheathed equals deferredSheathed and then plays the
            // objective.
            deferred = objective;
            deferredSheathed = !wantDrawn;
            replies = 0;
            return true;
        }

        /**
         * Casts at a target with full reiryoku: Ginto when the key is empty or not a known kido
         * spell, the kido spell otherwise.
         */
        boolean cast(ServerPlayer player, ServerLevel level, QuestDefinition.Objective objective) {
            boolean ginto = objective.key().isEmpty() || !KidoSpellbook.isKnown(objective.key());
            BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
            // Without a kill target, the cast goes at a target dummy. A dummy is made only in that
            // case, never for a named kill target.
            QuestDefinition.KillTarget kind = objective.kill() != null ? objective.kill()
                    : new QuestDefinition.KillTarget(List.of("bleachcraft:target_dummy"), null, null, "", false, false, "");
            LivingEntity target = target(player, level, kind);
            if (target == null && objective.kill() == null) target = makeTarget(player, level, kind);
            if (target == null) return false;
            // Stand beside the target and face it.
            if (target != null) {
                // Stands 2.5 blocks east facing west (yaw 90), and lookAt then aims the eyes at
                // the target.
                player.teleportTo(level, target.getX() + 2.5, target.getY(), target.getZ(), Set.of(), 90, 0, false);
                player.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
            }
            if (vars != null) {
                // Tops reiryoku up to its maximum so the cast has its full pool; a current value
                // above the maximum is kept. The change is synced to the client.
                vars.CurrentReiryoku = Math.max(vars.CurrentReiryoku, vars.MaxReiryoku);
                vars.syncPlayerVariables(player);
            }
            if (ginto) return GintoHeizen.tryUse(player);
            KidoSpellbook.CastResult result = KidoSpellbook.tryUse(player, objective.key(), target);
            // Any non-null cast result counts as a cast.
            return result != null;
        }

        /**
         * Steps a capture point along: first hold it, then click its target. Returns false when
         * the player is not in a server level.
         */
        boolean advanceCapture(ServerPlayer player, long now) {
            // Each call waits 10 ticks until captureDue. Stage 1 holds the point for 40 through
            // CapturePoints; stage 2, 80 ticks later, stands 3 blocks south of the click target,
            // clicks it and ends the capture.
            if (player.level() instanceof ServerLevel level) {
                if (level.getGameTime() < captureDue) { due = now + 10; return true; }
                switch (captureStage) {
                    case 1 -> {
                        CapturePoints.qaCaptureIn(player, 40);
                        captureStage = 2;
                        captureDue = level.getGameTime() + 80;
                    }
                    case 2 -> {
                        Entity click = CapturePoints.clickTarget(player);
                        if (click != null) {
                            player.teleportTo(level, click.getX(), click.getY(), click.getZ() + 3,
                                    java.util.Set.of(), 180.0F, 0.0F, false);
                            player.interactOn(click, net.minecraft.world.InteractionHand.MAIN_HAND,
                                    new net.minecraft.world.phys.Vec3(0, 0.5, 0));
                        }
                        captureStage = 0;
                        captureDue = level.getGameTime() + 40;
                    }
                    default -> captureStage = 0;
                }
                due = now + 10;
                return true;
            }
            // Outside a server level the capture is dropped and evaluate() goes on to the other
            // checks.
            captureStage = 0;
            return false;
        }

        /** Stands next to the nearest matching NPC and talks to it through the real interaction. */
        boolean talk(ServerPlayer player, ServerLevel level, String npc) {
            if (npc == null || npc.isEmpty()) return false;
            // The nearest NPC within 40 blocks that matches one of the ids and has no owner or
            // belongs to the player is chosen.
            List<String> ids = List.of(npc.split("\\|"));
            Entity best = null;
            for (Entity e : level.getEntities((Entity) null, player.getBoundingBox().inflate(40),
                    e1 -> e1 instanceof StoryNpc s
                            && s.definition() != null && ids.contains(s.definition().id())
                            && (s.npcOwner() == null || s.npcOwner().equals(player.getUUID())))) {
                if (best == null || e.distanceToSqr(player) < best.distanceToSqr(player)) best = e;
            }
            if (best == null) return false;
            // Teleports 1.5 blocks east only when the NPC is more than 2.5 blocks away, then
            // clicks it at half its height.
            if (best.distanceTo(player) > 2.5) {
                player.teleportTo(level, best.getX() + 1.5, best.getY(), best.getZ(), Set.of(), 90, 0, false);
            }
            player.interactOn(best, InteractionHand.MAIN_HAND, new Vec3(0, best.getBbHeight() * 0.5, 0));
            return true;
        }

        /** Clicks the nearest node of the key, or a Reishi node, that belongs to the player. */
        boolean clickNode(ServerPlayer player, ServerLevel level, String key) {
            Entity best = null;
            // Within 96 blocks, an Interaction entity matches by its bc_trainee_node key or by the
            // bc_hear_reishi tag, and it must pass mineNode().
            for (Entity e : level.getEntities((Entity) null, player.getBoundingBox().inflate(96),
                    e1 -> e1 instanceof Interaction
                            && (key.equals(e1.getPersistentData().getStringOr("bc_trainee_node", ""))
                            || e1.entityTags().contains("bc_hear_reishi"))
                            && QuestEventsAccess.mineNode(e1, player))) {
                if (best == null || e.distanceToSqr(player) < best.distanceToSqr(player)) best = e;
            }
            if (best == null) return false;
            player.teleportTo(level, best.getX() + 1.0, best.getY(), best.getZ(), Set.of(), 90, 0, false);
            player.interactOn(best, InteractionHand.MAIN_HAND, new Vec3(0, 0.5, 0));
            return true;
        }

        /** Interacts with the nearest living "plus" human NPC of the player, for Konso. */
        boolean konso(ServerPlayer player, ServerLevel level) {
            Entity best = null;
            // Only living human NPCs whose id contains "plus" and that pass mine() within 64
            // blocks count, and the nearest one is used.
            for (Entity e : level.getEntities((Entity) null, player.getBoundingBox().inflate(64),
                    e1 -> e1 instanceof HumanNpcEntity h && h.isAlive() && h.npcId().contains("plus")
                            && QuestEventsAccess.mine(e1, player))) {
                if (best == null || e.distanceToSqr(player) < best.distanceToSqr(player)) best = e;
            }
            if (best == null) return false;
            player.teleportTo(level, best.getX() + 1.2, best.getY(), best.getZ(), Set.of(), 90, 0, false);
            player.interactOn(best, InteractionHand.MAIN_HAND, new Vec3(0, best.getBbHeight() * 0.5, 0));
            return true;
        }

        /** Right-clicks the first bonfire found near the player. */
        boolean rest(ServerPlayer player, ServerLevel level) {
            BlockPos feet = player.blockPosition();
            // Scans a 17x9x17 box around the feet and uses the first bonfire block in iteration
            // order, not the nearest one. The block is used without an item, as a right-click on
            // its top face.
            for (BlockPos pos : BlockPos.betweenClosed(feet.offset(-8, -4, -8), feet.offset(8, 4, 8))) {
                BlockState state = level.getBlockState(pos);
                if (state.getBlock() instanceof ReishiBonfireBlock) {
                    BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos.immutable(), false);
                    state.useWithoutItem(level, player, hit);
                    return true;
                }
            }
            return false;
        }

        /** Whether the carried souls pay for the next level. */
        static boolean affordsLevel(ServerPlayer player) {
            BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
            if (vars == null) return false;
            // The stored level goes through SoulsRules.levelOf, and the cost of that level is
            // compared with the carried souls.
            int level = SoulsRules.levelOf(vars.Level);
            return vars.CarriedSouls >= SoulsCurve.levelCost(level);
        }

        /** Teleports to the nearest known bonfire, here or in the home dimension, and rests there. */
        boolean goRest(ServerPlayer player) {
            if (!(player.level() instanceof ServerLevel here)) return false;
            ServerLevel level = here;
            // Looks in the current level first and then in the race's home dimension. Bonfires
            // come from the arrival bonfire record, not from a block scan.
            BlockPos best = nearestBonfire(player, level);
            if (best == null) {
                ResourceKey<Level> home = RaceHomeRespawn.homeFor(player);
                ServerLevel homeLevel = home == null ? null : level.getServer().getLevel(home);
                if (homeLevel != null) {
                    best = nearestBonfire(player, homeLevel);
                    level = homeLevel;
                }
            }
            if (best == null) return false;
            // Loads the chunk before teleporting, so the bonfire block is present for rest().
            level.getChunk(best.getX() >> 4, best.getZ() >> 4);
            // Lands 2.5 blocks east of the bonfire, well inside the 8-block reach of the scan in
            // rest().
            player.teleportTo(level, best.getX() + 2.5, best.getY(), best.getZ() + 0.5, Set.of(), 90, 10, false);
            return rest(player, level);
        }

        static @Nullable BlockPos nearestBonfire(ServerPlayer player, ServerLevel level) {
            BlockPos best = null;
            // Only recorded positions that still hold a bonfire block count, and each chunk is
            // loaded to read its block.
            for (BlockPos pos : ArrivalBonfire.Data.get(level).bonfires()) {
                level.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
                if (level.getBlockState(pos).getBlock() instanceof ReishiBonfireBlock
                        && (best == null || pos.distSqr(player.blockPosition()) < best.distSqr(player.blockPosition()))) {
                    best = pos;
                }
            }
            return best;
        }

        /**
         * Waits at the rest until levelling is allowed, then buys up to 40 levels in one go,
         * cycling through the purchasable stats. Meanwhile it answers dialogues with the
         * stat-sheet option and rests again when the rest was left; after 60 calls it gives up.
         */
        void levelStep(ServerPlayer player, long now) {
            levelWait++;
            if (MaidenMeeting.mayLevel(player)) {
                BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
                double from = vars == null ? 0 : vars.Level;
                int bought = 0;
                List<String> stats = SoulsTuning.PURCHASABLE_STATS;
                while (bought < 40 && affordsLevel(player)) {
                    // Stats are picked round-robin. With three stats, the purchases go to stat 0,
                    // 1, 2, 0 and so on.
                    SoulsRules.Purchase result = Souls.buyLevel(player, stats.get(bought % stats.size()));
                    // Stops at the first purchase that is not OK, even when souls remain.
                    if (result != SoulsRules.Purchase.OK) break;
                    bought++;
                }
                record(player, "levelled", quest, "{\"from\":" + json(String.valueOf(from)) + ",\"bought\":" + bought + "}");
                MaidenMeeting.leaveRest(player);
                levelStage = 0;
                due = now + 40;
                return;
            }
            // Answers any open dialogue with the stat-sheet choice. Otherwise, at levelWait 10, 30
            // and 50, rests again if the rest was left.
            if (Dialogues.active(player)) {
                Dialogues.qaReply(player, 0, "open_stat_sheet");
            } else if (levelWait % 20 == 10 && !MaidenMeeting.resting(player)) {
                goRest(player);
            }
            // The phase is called every 12 ticks, so giving up after 61 calls takes about 36 s.
            if (levelWait > 60) {
                finding(player, "LEVEL_NOT_BOUGHT", quest + ": the rest's stat sheet never opened, in "
                        + player.level().dimension().identifier() + " at " + player.blockPosition().toShortString()
                        + "; rest: " + MaidenMeeting.describe(player)
                        + "; box: " + Dialogues.describe(player)
                        + "; hurt by: " + (player.getLastHurtByMob() == null ? "-" : player.getLastHurtByMob().getType().getDescriptionId()
                        + " " + (player.tickCount - player.getLastHurtByMobTimestamp()) + " ticks ago")
                        + "; hunted by: " + player.level().getEntitiesOfClass(Mob.class,
                        player.getBoundingBox().inflate(12),
                        m -> m instanceof Enemy && m.isAlive()
                                && m.getTarget() == player)
                        .stream().map(m -> m.getType().getDescriptionId()).toList());
                MaidenMeeting.leaveRest(player);
                levelStage = 0;
            }
            due = now + 12;
        }

        /** Opens a timed melee on a target, remembering the quest count it starts from. */
        void startMelee(ServerPlayer player, ServerLevel level, Entity target, String kind, int ticks) {
            meleeTarget = target;
            meleeKind = kind;
            meleeHurts = 0;
            meleeExtensions = 0;
            meleeHurtsAtCheck = 0;
            // Non-living targets start with health 0, and hurts are then never counted.
            meleeHealth = meleeLast = target instanceof LivingEntity hp ? hp.getHealth() : 0;
            // Deadline in game time, compared in meleeStep().
            meleeUntil = level.getGameTime() + ticks;
            QuestLog.Progress progress = QuestService.log(player).get(quest);
            // Count of the stage captured in check(); it is 0 when there was no stage.
            meleeBefore = progress == null || playStage < 0 ? 0 : progress.count(playStage);
        }

        /** Takes the objective's nearest kill target, makes one when none is around, and starts the melee. */
        boolean nextKill(ServerPlayer player, ServerLevel level, QuestDefinition definition,
                QuestDefinition.Objective objective) {
            // Uses the nearest owned match within 48 blocks before making a new target beside the
            // player.
            LivingEntity target = target(player, level, objective.kill());
            if (target == null) {
                target = makeTarget(player, level, objective.kill());
                // A tagged target had to be made up: report where the tagged entities actually are.
                if (target != null && !objective.kill().tag().isEmpty() && meleeKills == 0) {
                    List<String> where = new ArrayList<>();
                    // Lists every entity carrying the tag in all levels, with its distance to the
                    // player. This happens only for the first kill of the objective.
                    for (ServerLevel any : level.getServer().getAllLevels()) {
                        for (Entity e : any.getAllEntities()) {
                            if (e.entityTags().contains(objective.kill().tag())) {
                                where.add(any.dimension().identifier().getPath() + " "
                                        + e.blockPosition().toShortString()
                                        + (e.isAlive() ? "" : " dead")
                                        + " d=" + Math.round(e.distanceTo(player)));
                            }
                        }
                    }
                    finding(player, "ARC_TARGET_MISSING", definition.id() + " no " + objective.kill().tag()
                            + " within 48 blocks; a QA stand-in was used; loaded: " + where);
                }
            }
            if (target == null) {
                finding(player, "NO_TARGETS", definition.id() + " could not find or make a target");
                return false;
            }
            // Human NPC targets get 1800 ticks and other targets 600.
            startMelee(player, level, target, "KILL", target instanceof HumanNpcEntity ? 1800 : 600);
            return true;
        }

        /** Follows and strikes the fight target until its quest progress moves, it dies or time is up. */
        void meleeStep(ServerPlayer player, long now) {
            // Each call strikes once and then waits 2 ticks. The fight ends when the target is
            // gone, the stage moved, the time is up, or a BOUT's count rose.
            Entity target = meleeTarget;
            if (!(player.level() instanceof ServerLevel level) || target == null) {
                meleeTarget = null;
                return;
            }
            QuestDefinition definition = QuestRegistry.get(quest);
            QuestLog.Progress progress = QuestService.log(player).get(quest);
            boolean complete = QuestService.state(player, quest) == QuestConditions.State.COMPLETE;
            boolean moved = complete || progress == null || progress.stage() != playStage;
            // After a move, the count is taken as one above the start; otherwise it is read from
            // the stage that was played. For example, meleeBefore 2 with an unchanged stage and a
            // count of 3 now is credited.
            int count = moved || playStage < 0 ? meleeBefore + 1 : progress.count(playStage);
            // A target that changed level also counts as gone.
            boolean gone = !target.isAlive() || target.isRemoved() || target.level() != level;
            boolean timeUp = level.getGameTime() > meleeUntil;
            // A kill target still being hurt and below half health gets more time, up to four times.
            if (timeUp && !gone && !moved && "KILL".equals(meleeKind)
                    && meleeExtensions < 4 && meleeHurts > meleeHurtsAtCheck
                    && target instanceof LivingEntity h && h.getHealth() < h.getMaxHealth() * 0.5F) {
                // Each extension gives 600 more ticks and needs new hurts since the previous one.
                meleeExtensions++;
                meleeHurtsAtCheck = meleeHurts;
                meleeUntil = level.getGameTime() + 600;
                timeUp = false;
            }
            if ("STRIKE".equals(meleeKind) && count > meleeBefore && !moved && !timeUp && !gone) {
            }
            // A BOUT ends as soon as its count rose, even while the opponent is still alive.
            if (gone || moved || timeUp || ("BOUT".equals(meleeKind) && count > meleeBefore)) {
                meleeTarget = null;
                if ("KILL".equals(meleeKind)) {
                    // The note reads like 2->3 or 2->done, with " (alive)" added when the target
                    // lived.
                    String note = (moved ? meleeBefore + "->done" : meleeBefore + "->" + count)
                            + (gone ? "" : " (alive)");
                    killNotes.add(note);
                    killLog = killNotes.toString();
                    // Alive and not moved gives KILL_FAILED; dead but with the count unchanged
                    // gives KILL_NOT_CREDITED.
                    if (!gone && !moved) {
                        finding(player, "KILL_FAILED", quest + " target survived the melee"
                                + (target instanceof LivingEntity h ? String.format(Locale.ROOT, " (health %.0f -> %.0f of %.0f, hurt %d times)",
                                meleeHealth, h.getHealth(), h.getMaxHealth(), meleeHurts) : ""));
                    } else if (!moved && count <= meleeBefore) {
                        finding(player, "KILL_NOT_CREDITED", quest + " melee kill " + note);
                    }
                    // Keep killing while the objective still wants kills, with a few spare tries.
                    meleeKills++;
                    QuestDefinition.Objective objective = definition == null || progress == null || moved
                            ? null : QuestRules.current(definition, progress);
                    // Chains the next kill only when this target died, the stage held, and fewer
                    // than count + 4 kills were made. For example, a count of 5 allows up to 9
                    // kills.
                    if (!moved && objective != null && gone && meleeKills < objective.count() + 4) {
                        if (objective.type() == ObjectiveType.KILL) {
                            nextKill(player, level, definition, objective);
                        } else if ("hear_kill".equals(objective.key())) {
                            QuestDefinition.KillTarget hollow = new QuestDefinition.KillTarget(
                                    List.of("bleachcraft:hollow_demi_mindless"), null, null, "", false, false, "");
                            LivingEntity next = target(player, level, hollow);
                            if (next == null) next = makeTarget(player, level, hollow);
                            if (next != null) startMelee(player, level, next, "KILL", 600);
                        }
                    }
                }
                due = now + 10;
                return;
            }
            // Keeps the player between 0.5 and 2.4 blocks away by moving them 1.6 blocks east of
            // the target.
            if (player.distanceTo(target) > 2.4 || player.distanceTo(target) < 0.5) {
                Vec3d side = new Vec3d(target.getX() + 1.6, target.getY(), target.getZ());
                player.teleportTo(level, side.x, side.y, side.z, java.util.Set.of(), player.getYRot(), 0, false);
            }
            player.lookAt(EntityAnchorArgument.Anchor.EYES, target.getBoundingBox().getCenter());
            keepAlive(player); // strikes and incoming blows must not end the play
            if (target instanceof LivingEntity hp) {
                // Counts strikes that lowered the target's health since the previous call.
                if (hp.getHealth() < meleeLast) meleeHurts++;
                meleeLast = hp.getHealth();
            }
            // Players who are not valid Quincy ranged users use melee input when a melee weapon
            // resolves, and a vanilla attack otherwise.
            if (!QuincyBasicCombatService.isValidQuincyRangedUser(player)) {
                if (MeleeWeaponResolver.resolve(player) != null) {
                    MeleeCombatService.handleInput(player, true);
                } else if (target instanceof LivingEntity living) {
                    // No melee weapon: a plain vanilla attack.
                    living.invulnerableTime = 0;
                    player.resetAttackStrengthTicker();
                    player.attack(living);
                }
            } else {
                // Quincy bow: alternate charging and releasing, and describe each release.
                bowDown = !bowDown;
                if (!bowDown) {
                    String item = BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()).toString();
                    Vec3[] ray = QuincyBasicCombatService.auditHitscanRay(player, item);
                    // Checks whether the 24-block hitscan ray passes through the target's box
                    // grown by 0.3.
                    boolean through = ray != null && target.getBoundingBox().inflate(0.3)
                            .clip(ray[0], ray[0].add(ray[1].scale(24))).isPresent();
                    bowNote = item + " ray " + (ray == null ? "none" : through ? "through the target" : "misses the target")
                            + ", using item " + player.isUsingItem() + ", rot " + Math.round(player.getYRot())
                            + "/" + Math.round(player.getXRot()) + ", d " + String.format(Locale.ROOT, "%.1f", player.distanceTo(target))
                            + (target instanceof LivingEntity la ? ", hostile " + TargetAssistService
                                    .isHostileTarget(player, la) + ", allied " + player.isAlliedTo(la) : "");
                }
                // START on one call and RELEASE on the next, so each release follows one 2-tick
                // charge.
                QuincyBasicCombatService.handleInput(player, bowDown ? QuincyM1Payload.Action.START : QuincyM1Payload.Action.RELEASE,
                        bowDown ? 0 : 2);
            }
            due = now + 2;
        }

        /**
         * Plain coordinate holder for the side position in meleeStep().
         */
        record Vec3d(double x, double y, double z) {}

        /** Kills a patrol target without the player's hand and checks that the kill still counts for the owner. */
        void ownerCase(ServerPlayer player, ServerLevel level, QuestDefinition definition,
                QuestDefinition.Objective objective) {
            // Progress is read before and after; the target is hit with 1000 magic damage up to
            // 200 times, with invulnerability cleared each time, so no player lands the kill.
            LivingEntity target = target(player, level, objective.kill());
            if (target == null) target = makeTarget(player, level, objective.kill());
            if (target == null) return;
            int before = QuestService.progress(player, definition.id(), objective.id());
            for (int i = 0; i < 200 && target.isAlive(); i++) {
                target.invulnerableTime = 0;
                target.hurtServer(level, level.damageSources().magic(), 1000F);
            }
            int after = QuestService.progress(player, definition.id(), objective.id());
            killNotes.add("mob " + before + "->" + after);
            if (after > before) killNotes.add("OWNER_CREDIT ok");
            else finding(player, "OWNER_CREDIT_FAILED", definition.id() + " a non-player kill did not count for the owner");
        }

        /** Kills the objective's targets on the spot until the count is reached; returns one note per target. */
        String kills(ServerPlayer player, ServerLevel level, QuestDefinition definition,
                QuestDefinition.Objective objective) {
            QuestDefinition.KillTarget kill = objective.kill();
            int index = definition.indexOf(objective.id());
            List<String> out = new ArrayList<>();
            // The first patrol target is killed without the player, to test owner credit.
            boolean ownerCase = "bc_trainee_patrol".equals(kill.tag());
            // Loops up to count + 4 times while the quest stays at this objective's stage and the
            // count is not reached.
            for (int attempt = 0; attempt < objective.count() + 4; attempt++) {
                int before = QuestService.progress(player, definition.id(), objective.id());
                QuestLog.Progress progress = QuestService.log(player).get(definition.id());
                // Stops when the objective was left or met.
                if (progress == null || progress.stage() != index || before >= objective.count()) break;
                LivingEntity target = target(player, level, kill);
                if (target == null) target = makeTarget(player, level, kill);
                if (target == null) {
                    finding(player, "NO_TARGETS", definition.id() + " could not find or make a target");
                    break;
                }
                String how;
                if (ownerCase) {
                    ownerCase = false;
                    how = "mob";
                    for (int i = 0; i < 200 && target.isAlive(); i++) {
                        target.invulnerableTime = 0;
                        target.hurtServer(level, level.damageSources().magic(), 1000F);
                    }
                } else {
                    how = "melee";
                    // Melee kills stand 1.2 blocks east of the target and attack it up to 400
                    // times with the cooldown reset.
                    player.teleportTo(level, target.getX() + 1.2, target.getY(), target.getZ(), Set.of(), player.getYRot(), 0, false);
                    for (int i = 0; i < 400 && target.isAlive(); i++) {
                        target.invulnerableTime = 0;
                        player.resetAttackStrengthTicker();
                        player.attack(target);
                    }
                }
                int after = QuestService.progress(player, definition.id(), objective.id());
                QuestLog.Progress now = QuestService.log(player).get(definition.id());
                // A kill is credited when the count rose by exactly one or the stage moved on.
                boolean moved = after == before + 1 || now == null || now.stage() != index;
                out.add(how + " " + before + "->" + (now != null && now.stage() == index ? after : "done")
                        + (target.isAlive() ? " (alive)" : ""));
                // A target still alive after the loop ends the whole run of kills.
                if (target.isAlive()) {
                    finding(player, "KILL_FAILED", definition.id() + " " + target.getType().getDescriptionId()
                            + " survived 400 melee hits");
                    break;
                }
                if (!moved) {
                    finding(player, "KILL_NOT_CREDITED", definition.id() + " " + how + " kill "
                            + before + "->" + after);
                } else if (how.equals("mob")) {
                    out.add("OWNER_CREDIT ok");
                }
            }
            return out.toString();
        }

        /** The nearest living non-player entity within 48 blocks that matches the kill target and is the player's. */
        static @Nullable LivingEntity target(ServerPlayer player, ServerLevel level, QuestDefinition.KillTarget kill) {
            // A candidate must be a living non-player entity that matches the kill facts and
            // passes the ownership check.
            Predicate<Entity> facts = new Predicate<Entity>() {
                @Override public boolean test(Entity e) {
                    return e instanceof LivingEntity living && living.isAlive() && !(e instanceof ServerPlayer)
                            && QuestRules.matches(kill, QuestService.killFacts(living))
                            && QuestEventsAccess.mine(e, player);
                }
            };
            LivingEntity best = null;
            for (Entity e : level.getEntities((Entity) null, player.getBoundingBox().inflate(48), facts)) {
                if (best == null || e.distanceToSqr(player) < best.distanceToSqr(player)) best = (LivingEntity) e;
            }
            return best;
        }

        static @Nullable LivingEntity makeTarget(ServerPlayer player, ServerLevel level, QuestDefinition.KillTarget kill) {
            // Uses the first listed entity type, or a mindless demi hollow when none is listed. An
            // unknown or non-living type gives null.
            String type = kill.entities().isEmpty() ? "bleachcraft:hollow_demi_mindless" : kill.entities().getFirst();
            EntityType<?> entityType = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(type));
            Entity entity = entityType == null ? null : entityType.create(level, EntitySpawnReason.COMMAND);
            if (!(entity instanceof LivingEntity living)) return null;
            // Placed 2.5 blocks east of the player.
            living.snapTo(player.getX() + 2.5, player.getY(), player.getZ(), 0, 0);
            if (!kill.tag().isEmpty()) living.addTag(kill.tag());
            // Tagged targets are owned by the player so that their kills count for them.
            String owner = player.getUUID().toString();
            if (!kill.tag().isEmpty()) {
                // bc_academy* tags and bc_training_construct use the academy owner key, and other
                // tags the trainee key; mine() checks both.
                living.getPersistentData().putString(kill.tag().startsWith("bc_academy") || kill.tag().equals("bc_training_construct")
                        ? "bc_academy_owner" : "bc_trainee_owner", owner);
            }
            if (living instanceof Mob mob) mob.setNoAi(true); // a fixed target, not a fighter
            // Returns null when the level refuses the entity.
            return level.addFreshEntity(living) ? living : null;
        }

        static boolean placeExpected(String type) {
            // Objective types whose goal should carry a waypoint, used for the NO_PLACE finding.
            return switch (type) {
                case "TALK_TO", "TURN_IN", "EXPLORE", "CAPTURE_POINT", "KILL", "KONSO" -> true;
                default -> false;
            };
        }

        void travel(ServerPlayer player, QuestWaypointPayload to) {
            // Interrupts a rest and dismounts first. An unknown dimension id falls back to the
            // current level.
            if (MaidenMeeting.resting(player)) MaidenMeeting.interrupt(player);
            player.stopRiding();
            ServerLevel target = null;
            for (ServerLevel level : player.level().getServer().getAllLevels()) {
                if (level.dimension().identifier().toString().equals(to.dimension())) target = level;
            }
            if (target == null) target = player.level();
            // For an NPC goal, land beside the marker rather than on it.
            QuestDefinition q = QuestRegistry.get(quest);
            QuestLog.Progress log = q == null ? null : QuestService.log(player).get(quest);
            QuestWaypoints.Goal goal = QuestWaypoints.goal(q, log);
            boolean npc = goal != null && goal.kind() == QuestWaypoints.Goal.Kind.NPC;
            // NPC goals start 2 blocks off in x and z, and then try eight offsets for a spot with
            // two free blocks and a solid floor.
            int x = to.x() + (npc ? 2 : 0);
            int z = to.z() + (npc ? 2 : 0);
            target.getChunk(x >> 4, z >> 4);
            if (npc) {
                // Prefer a free spot with solid ground around the NPC.
                int[][] sides = new int[][] {{2, 2}, {-2, 2}, {2, -2}, {-2, -2}, {2, 0}, {-2, 0}, {0, 2}, {0, -2}};
                for (int[] side : sides) {
                    BlockPos feet = new BlockPos(to.x() + side[0], to.y(), to.z() + side[1]);
                    if (target.getBlockState(feet).getCollisionShape(target, feet).isEmpty()
                            && target.getBlockState(feet.above()).getCollisionShape(target, feet.above()).isEmpty()
                            && !target.getBlockState(feet.below()).getCollisionShape(target, feet.below()).isEmpty()) {
                        x = feet.getX();
                        z = feet.getZ();
                        break;
                    }
                }
            }
            // Climbs from the arrow height up to 12 blocks looking for two free blocks, and uses
            // the motion-blocking height without leaves if none is found. For example, with the
            // arrow at y 64, a solid block at 64 and air at 65 and 66, the player lands at 65.
            int y = to.y();
            // Climb up to 12 blocks to a free two-block space, else use the surface height.
            for (int up = 0; up <= 12; up++) {
                BlockPos feet = new BlockPos(x, to.y() + up, z);
                if (target.getBlockState(feet).getCollisionShape(target, feet).isEmpty()
                        && target.getBlockState(feet.above()).getCollisionShape(target, feet.above()).isEmpty()) {
                    y = to.y() + up;
                    break;
                }
                if (up == 12) y = target.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            }
            // Lands at the block centre, keeping the yaw and pitching down by 10.
            player.teleportTo(target, x + 0.5, y, z + 0.5, Set.of(), player.getYRot(), 10, false);
        }

        /** Keeps the player alive and at full health during the run. */
        void keepAlive(ServerPlayer player) {
            // Resistance V, Regeneration IV and Fire Resistance, each for 2400 ticks (2 minutes),
            // ambient and without particles; health is then set to its maximum.
            player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 2400, 4, true, false));
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 2400, 3, true, false));
            player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 2400, 0, true, false));
            player.setHealth(player.getMaxHealth());
        }

        /**
         * Appends one JSON line carrying the current step count. The detail text must already be
         * valid JSON.
         */
        void record(ServerPlayer player, String kind, @Nullable String questId, String detail) {
            write(name + ".jsonl", "{\"kind\":" + json(kind) + ",\"quest\":" + json(questId)
                    + ",\"step\":" + steps + ",\"detail\":" + detail + "}\n", true);
        }

        void finding(ServerPlayer player, String kind, String text) {
            // Kept in memory for the summary, appended to the file, and logged as a warning.
            findings.add(kind + " " + text);
            write(name + ".jsonl", "{\"kind\":\"finding\",\"finding\":" + json(kind) + ",\"text\":" + json(text) + "}\n", true);
            BleachcraftMod.LOGGER.warn("[story-chain-qa] {} {} {}", name, kind, text);
        }

        void finish(ServerPlayer player) {
            // Marks the runner over and writes the end record. The level is -1 when the player's
            // variables are missing.
            over = true;
            record(player, "end", null, "{\"steps\":" + steps + ",\"played\":" + playedSteps
                    + ",\"notDriven\":" + json(notDriven.toString())
                    + ",\"findings\":" + findings.size() + ",\"level\":" + json(String.valueOf(BleachcraftModVariables.get(player) == null ? -1 : BleachcraftModVariables.get(player).Level)) + "}");
        }
    }
}
