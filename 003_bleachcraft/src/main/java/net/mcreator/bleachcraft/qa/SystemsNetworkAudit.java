/*
 * Runs a timed audit on a mod server when a system property enables it. It first checks that the
 * server is offline, dedicated and bound to loopback, then waits for a named client to join. It
 * then walks that player through a list of stations, each with its own dimension, length and
 * sampling rate. On every post-tick event the single active Run records the previous tick's
 * duration, takes pending or periodic heap samples, drives the capture and field-exercise scripts,
 * and moves on once the station's age is reached. The JSON report is rewritten at preparation, at
 * each station change and at the end. Any exception goes to finish, which marks the report failed
 * and halts the server 200 ticks later.
 */
package net.mcreator.bleachcraft.qa;

import com.google.gson.GsonBuilder;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.characterflow.CharacterSlotSnapshot;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.story.academy.FieldExercise;
import net.mcreator.bleachcraft.story.arcs.CapturePoints;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.human.PocNpcs;
import net.mcreator.bleachcraft.story.quest.QuestMarkers;
import net.mcreator.bleachcraft.story.quest.QuestService;
import net.mcreator.bleachcraft.story.quest.SitePreload;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.mcreator.bleachcraft.world.DimensionTravelHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Runs a scripted sequence of stations on a disposable dedicated server and writes
 * tick times, heap samples and a scenario timeline to the output directory.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class SystemsNetworkAudit {
    /**
     * The marker file named by the bleachcraft.systemsAuditMarker property must contain exactly
     * this text, ignoring surrounding whitespace, or prepare refuses to run.
     */
    public static final String MARKER = "BleachCraft isolated systems network audit v1";
    /**
     * Name of the client the audit waits for; nothing starts until a player with this name has
     * been online for 80 ticks.
     */
    public static final String PLAYER = "SystemsQa";
    /**
     * Only waited for when the bleachcraft.systemsAuditObserver property is true; otherwise no
     * observer is set and messages go to the main player alone.
     */
    public static final String OBSERVER = "SystemsObserver";
    /**
     * The one run in progress. It is null when the audit is disabled or after the halt has been
     * issued, which makes the tick handler return at once.
     */
    private static Run active;

    private SystemsNetworkAudit() {}

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        // Boolean.getBoolean is true only when the system property is set to the text true, so the
        // audit is off by default and no Run is created.
        if (!Boolean.getBoolean("bleachcraft.systemsAudit")) return;
        active = new Run(event.getServer());
        // A failed check in prepare still goes through finish, so the report is marked failed and
        // the server halts 200 ticks later instead of waiting for a player.
        try { active.prepare(); } catch (Throwable failure) { active.finish(failure); }
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Comparing the server instance keeps a run from acting on ticks of any other server.
        if (active == null || event.getServer() != active.server) return;
        // Any exception from a station, including a failed require, ends the run as failed rather
        // than propagating out of the tick event.
        try { active.tick(); } catch (Throwable failure) { active.finish(failure); }
    }

    /**
     * One audit step: phase names it and selects its special handling, ticks is its length,
     * sampleEvery spaces periodic heap samples (0 disables them), and histogram adds an end sample
     * that also writes a class histogram file.
     */
    private record Station(String phase, ResourceKey<Level> dimension, int ticks, int sampleEvery, boolean histogram) {}

    /**
     * All mutable audit state lives here and is touched only through the two event handlers.
     */
    private static final class Run {
        final MinecraftServer server;
        final ServerLevel overworld;
        final Path output;
        final long wallStart = System.nanoTime();
        /**
         * Filled in prepare and possibly filtered by the stations property; index walks it in
         * order.
         */
        final List<Station> stations = new ArrayList<>();
        final Map<String, Object> report = new LinkedHashMap<>();
        /**
         * Horizontal blocks moved per tick during walk and sprint, keyed by phase.
         */
        final Map<String, List<Double>> speeds = new LinkedHashMap<>();
        /**
         * One row per heap sample, in the order the samples were taken.
         */
        final List<Map<String, Object>> heap = new ArrayList<>();
        /**
         * Story NPCs spawned for the current station; they are discarded at every station change,
         * so none carry into the next one.
         */
        final List<Entity> npcs = new ArrayList<>();

        /**
         * Every tick of every station, in milliseconds, with the station age it
         * happened at. Only a summary of each list is written to the report.
         */
        final Map<String, List<double[]>> mspt = new LinkedHashMap<>();

        /** The timeline of what was touched and what happened, one ledger per phase. */
        final Map<String, List<String>> scenario = new LinkedHashMap<>();

        /** The tick a sample ran on, left out of the tick times because of its forced collections. */
        int skipTickCount = -1;

        /**
         * Set at station start, sampled on the next tick, so the heap is read after
         * the changeover has taken effect instead of before it.
         */
        String pendingStartSample;
        /**
         * Step counter for the scripted capture_point and field_exercise stations; next resets it
         * to 0 at each station start.
         */
        int stage;

        /**
         * Null until the named client has joined and settled; tick uses that null to know setup
         * has not happened yet.
         */
        ServerPlayer player;

        /** An optional bystander that receives the same audit messages. */
        ServerPlayer observer;

        /**
         * Starts at -1 so that the first call to next moves to station 0.
         */
        int index = -1;
        /**
         * Overworld game time when the current station began; station age and note stamps are
         * measured from it even in other dimensions.
         */
        long stationStart;
        /**
         * Previous position during walk and sprint; next clears it, so the first tick of a station
         * records no speed.
         */
        Vec3 last;
        boolean finished;
        /**
         * Game time at which a finished run halts the server, 200 ticks after finish.
         */
        long stopAt;
        /**
         * Origin of the cleared strip at ground height; later stations return the player to its x
         * and z.
         */
        Vec3 runway;

        Run(MinecraftServer server) {
            this.server = server;
            this.overworld = server.overworld();
            // An unset property gives the empty path, which resolves to the working directory.
            this.output = Path.of(System.getProperty("bleachcraft.systemsAuditOutput", "")).toAbsolutePath().normalize();
        }

        void prepare() throws Exception {
            // These checks run before the game rules are altered, the output directory is created
            // or the runway is built, so a server that fails them is left as it was.
            require(server.isDedicatedServer() && !server.usesAuthentication(), "Disposable offline dedicated server required");
            require("127.0.0.1".equals(server.getLocalIp()), "Loopback bind required");
            require(Files.readString(Path.of(System.getProperty("bleachcraft.systemsAuditMarker", ""))).trim().equals(MARKER), "Marker mismatch");
            Files.createDirectories(output);
            // Mob spawning, weather and time advancement are switched off so that natural spawns
            // and weather do not vary between stations.
            overworld.getGameRules().set(GameRules.SPAWN_MOBS, false, server);
            overworld.getGameRules().set(GameRules.ADVANCE_WEATHER, false, server);
            overworld.getGameRules().set(GameRules.ADVANCE_TIME, false, server);
            // Lengths are in ticks at 20 per second: walk runs 160 ticks (8 s), the idle stations
            // 3600 (3 min), and every station after sprint samples the heap each 300 ticks (15 s).
            stations.add(new Station("walk", Level.OVERWORLD, 160, 0, false));
            stations.add(new Station("sprint", Level.OVERWORLD, 220, 0, false));
            stations.add(new Station("idle_overworld", Level.OVERWORLD, 3600, 300, true));
            stations.add(new Station("story_npcs", Level.OVERWORLD, 3600, 300, true));
            stations.add(new Station("soul_society", BleachDimensions.SOUL_SOCIETY, 3000, 300, false));
            stations.add(new Station("seireitei", BleachDimensions.SOUL_SOCIETY, 2400, 300, true));
            stations.add(new Station("seireitei_preloaded", BleachDimensions.SOUL_SOCIETY, 2400, 300, false));
            stations.add(new Station("silbern", BleachDimensions.SILBERN, 3000, 300, false));
            stations.add(new Station("hueco_mundo", BleachDimensions.HUECO_MUNDO, 3000, 300, true));
            stations.add(new Station("capture_point", Level.OVERWORLD, 3000, 300, true));
            stations.add(new Station("field_exercise", Level.OVERWORLD, 3000, 300, true));
            stations.add(new Station("overworld_return", Level.OVERWORLD, 3600, 300, true));
            /* An optional comma-separated list limits which stations run. */
            String only = System.getProperty("bleachcraft.systemsAuditStations", "");
            if (!only.isBlank()) {
                List<String> wanted = List.of(only.split(","));
                // Names must match phases exactly. If none match, the list ends up empty and the
                // first call to next finishes the run as complete.
                stations.removeIf(station -> !wanted.contains(station.phase()));
            }
            report.put("status", "running");
            // The heap ceiling is stored so that sample rows can be read against it.
            report.put("xmx", Runtime.getRuntime().maxMemory());
            // Writing now leaves a running report on disk even if no player ever joins.
            write();
            BleachcraftMod.LOGGER.info("Systems network audit waiting for {}", PLAYER);
        }

        void tick() throws Exception {
            if (finished) {
                // Once finished, ticks only count down to stopAt. Clearing active before
                // halt(false) keeps any later tick from re-entering the run.
                if (overworld.getGameTime() >= stopAt) {
                    active = null;
                    server.halt(false);
                }
                return;
            }
            // Wall-clock limit of 40 minutes from Run creation (40 × 60 × 10^9 ns), checked every
            // tick, including while waiting for the player.
            require(System.nanoTime() - wallStart < 40L * 60L * 1_000_000_000L, "Fixture timeout");
            if (player == null) {
                ServerPlayer joined = server.getPlayerList().getPlayerByName(PLAYER);
                // Setup waits until the player has existed for 80 ticks (4 s); when an observer is
                // required, both must pass before either is stored.
                if (joined == null || joined.tickCount < 80) return;
                if (Boolean.getBoolean("bleachcraft.systemsAuditObserver")) {
                    ServerPlayer watching = server.getPlayerList().getPlayerByName(OBSERVER);
                    if (watching == null || watching.tickCount < 80) return;
                    this.observer = watching;
                }
                this.player = joined;
                // setUp builds the runway before the observer is placed, because the observer's
                // height comes from runway.y.
                setUp();
                if (observer != null) {
                    setUpPlayer(observer);
                    observer.teleportTo(overworld, 8.5, runway.y, 40.5, java.util.Set.of(), 90.0F, 0.0F, true);
                }
                // The first station starts on the same tick that setup ran.
                next();
                return;
            }
            // A disconnect of the main player fails the run; the observer may leave without
            // effect.
            require(!player.hasDisconnected(), "Client disconnected");
            Station station = stations.get(index);
            // On the first tick after next, game time is one past stationStart, so age starts at
            // 1.
            int age = (int) (overworld.getGameTime() - stationStart);

            // recordTick runs before the start sample, so the sample's tick is only flagged for
            // the following read. Example: next runs at time T. At T+1 (age 1) the changeover tick
            // is dropped and the start sample flags this tick. At T+2 that read is dropped too, so
            // the first stored time is read at age 3 and stored with age 2.
            recordTick(station, age);
            if (pendingStartSample != null) {
                sample(pendingStartSample, false);
                pendingStartSample = null;
            }

            if (station.phase().equals("capture_point")) capturePoint(age);
            if (station.phase().equals("field_exercise")) fieldExercise(age);
            if (station.phase().equals("walk") || station.phase().equals("sprint")) {
                Vec3 now = player.position();
                // Horizontal distance only, so a jump or fall adds nothing; 0.3 blocks along x and
                // 0.4 along z give 0.5.
                if (last != null) speeds.computeIfAbsent(station.phase(), k -> new ArrayList<>()).add(Math.hypot(now.x - last.x, now.z - last.z));
                last = now;
            }
            // With sampleEvery 300, ages 300 and 600 produce labels such as idle_overworld_15s and
            // idle_overworld_30s. At the final age of 3600, the periodic sample and the end sample
            // both run.
            if (station.sampleEvery() > 0 && age > 0 && age % station.sampleEvery() == 0)
                sample(station.phase() + "_" + age / 20 + "s", false);
            // The last station tick is the one where age equals ticks, and next switches stations
            // on that same tick.
            if (age >= station.ticks()) {
                if (station.histogram()) sample(station.phase() + "_end", true);
                next();
            }
        }

        /** Reads the tick that just ran from the server's own ring of tick times. */
        void recordTick(Station station, int age) {
            int count = server.getTickCount();
            long[] ring = server.getTickTimesNanos();
            // The tick that ran a sample is skipped because its forced collections would inflate
            // the time; at age 1 the tick read is the changeover tick, so it is skipped too.
            if (age <= 1 || count - 1 == skipTickCount || ring.length == 0) return;
            // The slot read is count - 1 taken modulo the ring length, and age - 1 is stored with
            // it to match that one-step-back read. The time is rounded to two decimals.
            double ms = ring[Math.floorMod(count - 1, ring.length)] / 1_000_000.0;
            mspt.computeIfAbsent(station.phase(), k -> new ArrayList<>())
                    .add(new double[]{Math.round(ms * 100.0) / 100.0, age - 1});
        }

        /** Records one thing that happened, stamped by game time inside the phase. */
        void note(String phase, String line) {
            scenario.computeIfAbsent(phase, k -> new ArrayList<>())
                    .add((overworld.getGameTime() - stationStart) + "t " + line);
            BleachcraftMod.LOGGER.info("Systems network audit {}: {}", phase, line);
        }

        /**
         * Waits for the capture site marker, sends the player beside the site, then
         * into the ring once a centre is known, and keeps the player within it.
         */
        void capturePoint(int age) {
            String questline = "shinigami_disappearance";
            StoryState state = StoryState.of(player);

            /* First the target is found, then reached. Both are waited for, never guessed. */
            if (stage == 0) {
                // The marker key is built from the questline as
                // capture.shinigami_disappearance.overworld. Until it exists, the run only notes
                // the wait every 100 ticks (5 s).
                QuestMarkers.Marker at = QuestMarkers.get(state, "capture." + questline + ".overworld");
                if (at == null) {
                    if (age % 100 == 0) note("capture_point", "waiting for the site: " + CapturePoints.describe(player));
                    return;
                }
                /* Land 30 blocks east of the site rather than inside it. */
                overworld.getChunk((at.x() + 30) >> 4, at.z() >> 4);
                double y = overworld.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        at.x() + 30, at.z());
                // The +0.5 centres the player in the block column. With stage set to 1, the
                // following ticks wait for CapturePoints to report a centre.
                player.teleportTo(overworld, at.x() + 30.5, y, at.z() + 0.5, java.util.Set.of(), 90.0F, 10.0F, false);
                note("capture_point", "site " + at + ", sent beside it");
                stage = 1;
                return;
            }
            Vec3 centre = CapturePoints.centre(player);
            // Stage 1 ends on the first tick a centre is known; returning keeps the distance check
            // from running on that same tick.
            if (stage == 1 && centre != null) {
                player.teleportTo(overworld, centre.x, centre.y, centre.z + 3.0, java.util.Set.of(), 180.0F, 15.0F, false);
                note("capture_point", "arrived, into the ring: " + CapturePoints.describe(player));
                stage = 2;
                return;
            }
            // The reset point is 3 blocks from the centre, inside the 4-block limit, so a player
            // standing still is not teleported again every tick.
            if (stage == 2 && centre != null && player.position().distanceTo(centre) > 4.0) {
                player.teleportTo(overworld, centre.x, centre.y, centre.z + 3.0, java.util.Set.of(), 180.0F, 15.0F, false);
            }
            // Reached only after the marker was found; writes a state line every 200 ticks (10 s).
            if (age % 200 == 0) note("capture_point", CapturePoints.describe(player));
        }

        /**
         * Once the exercise has run for 800 ticks, cuts down every living training
         * construct a single time, then logs the exercise state periodically.
         */
        void fieldExercise(int age) {
            // May be null; in that case no constructs are cut and the periodic note reads no
            // exercise.
            FieldExercise exercise = FieldExercise.of(player);
            // Stage 0 with an age of at least 800 ticks (40 s) triggers the cut once; afterwards
            // stage 1 leaves only the periodic logging.
            if (stage == 0 && exercise != null && age >= 800) {
                int cut = 0;
                // Only the overworld is scanned, and only living entities tagged
                // bc_training_construct are hit. The noted count is of hits, not of confirmed
                // deaths.
                for (Entity e : overworld.getAllEntities()) {
                    if (e.entityTags().contains("bc_training_construct") && e instanceof LivingEntity living
                            && living.isAlive()) {
                        // The damage comes as a player attack from the audit player, so each hit
                        // is credited to that player.
                        living.hurtServer(overworld, player.damageSources().playerAttack(player), 1_000_000.0F);
                        cut++;
                    }
                }
                note("field_exercise", "constructs cut down: " + cut + ", phase " + exercise.phase());
                stage = 1;
                return;
            }
            // Notes every 200 ticks; on the tick of the cut, the early return skips this note.
            if (age % 200 == 0) note("field_exercise", exercise == null
                    ? "no exercise" : exercise.phase() + ", Huge Hollows alive " + exercise.hollowsAlive() + ", entities " + entities());
        }

        /** Sends a system message to the player and, while connected, to the observer. */
        void tell(Component message) {
            player.sendSystemMessage(message);
            // A disconnected observer is skipped rather than failing the run.
            if (observer != null && !observer.hasDisconnected())
                observer.sendSystemMessage(message);
        }

        /**
         * Prepares a joined player for the run: survival mode, 500 health and invulnerability;
         * race, rank and name set and synced; slot 0 filled with a snapshot marked COMPLETE and
         * made active.
         */
        void setUpPlayer(ServerPlayer who) {
            who.setGameMode(GameType.SURVIVAL);
            who.getAttribute(Attributes.MAX_HEALTH).setBaseValue(500.0D);
            who.setHealth(500.0F);
            who.setInvulnerable(true);
            BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(who);
            // The slot snapshot below is captured only after these values are set and synced.
            vars.Race = "Shinigami";
            vars.Rank = "Human";
            vars.CharacterName = who.getScoreboardName();
            vars.syncPlayerVariables(who);
            CharacterSlotsSavedData data = CharacterSlotsSavedData.get(overworld);
            CharacterSlotsSavedData.PlayerSlots slots = data.getOrCreate(who.getUUID());
            slots.setSlot(0, CharacterSlotSnapshot.capture(who, CharacterSlotSnapshot.CreationStage.COMPLETE));
            slots.setActiveSlot(0);
            data.markChanged();
            CharacterFlowService.close(who);
        }

        void setUp() {
            setUpPlayer(player);
            // Ground is the MOTION_BLOCKING height at x 0, z 0, the first y above the top blocking
            // block.
            int ground = overworld.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0);
            runway = new Vec3(0.5D, ground, 0.5D);
            // Clears a strip 7 blocks wide (x -3 to 3) and 423 long (z -2 to 420): stone one below
            // ground and four air blocks above, giving walk and sprint a flat, open track.
            for (int z = -2; z <= 420; z++) for (int x = -3; x <= 3; x++) {
                // Flag 2 sends the change to clients without neighbour updates.
                overworld.setBlock(new BlockPos(x, ground - 1, z), Blocks.STONE.defaultBlockState(), 2);
                for (int y = ground; y < ground + 4; y++)
                    overworld.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), 2);
            }
            report.put("runway", List.of(runway.x, runway.y, runway.z));
        }

        /**
         * Moves to the following station and sets it up in order: NPC cleanup, placement and
         * travel, the per-phase scripts, the stationStart reset, the announcement and a report
         * write.
         */
        void next() throws Exception {
            index++;
            last = null;
            // Past the last station the run completes normally, and finish schedules the halt.
            if (index >= stations.size()) {
                finish(null);
                return;
            }
            Station station = stations.get(index);
            // NPCs from the previous station are removed before anything new is placed.
            for (Entity npc : npcs) npc.discard();
            npcs.clear();
            // Walk starts at the runway origin. Sprint is not placed, so it continues from where
            // walk ended.
            if (station.phase().equals("walk")) place(Level.OVERWORLD, runway);
            if (station.phase().equals("idle_overworld") || station.phase().equals("overworld_return"))
                place(Level.OVERWORLD, new Vec3(0.5D, runway.y, 0.5D));
            if (station.phase().equals("story_npcs")) {
                Vec3 at = new Vec3(0.5D, runway.y, 0.5D);
                place(Level.OVERWORLD, at);
                List<StoryNpcDefinition> defs = List.of(PocNpcs.KENJI, PocNpcs.HARU, PocNpcs.ELISE,
                        PocNpcs.SHINIGAMI_PATROL, PocNpcs.QUINCY_HUNTER);
                // Five NPCs sit on a circle of radius 5 around the player, 72° apart; the second
                // stands about (+1.55, +4.76) from the centre.
                for (int i = 0; i < defs.size(); i++) {
                    double angle = Math.PI * 2.0 * i / defs.size();
                    Entity npc = StoryNpcPlacement.spawn(overworld, defs.get(i),
                            at.add(Math.cos(angle) * 5.0, 0.0, Math.sin(angle) * 5.0), 0.0F, null);
                    // A null from spawn is skipped, so story_npcs_spawned can be below five.
                    if (npc != null) npcs.add(npc);
                }
                report.put("story_npcs_spawned", npcs.size());
            }
            if (!station.dimension().equals(Level.OVERWORLD)) {
                // A failed trip throws and ends the run as failed; invulnerability is set again
                // once the player has arrived.
                require(DimensionTravelHelper.teleportTo(player, station.dimension()), "Travel to " + station.dimension());
                player.setInvulnerable(true);
            }
            /* The player is placed at the site only after its surroundings have been preloaded. */
            if (station.phase().equals("seireitei_preloaded")) {
                ServerLevel society = server.getLevel(station.dimension());
                BlockPos spot = new BlockPos(600, 0, 600);
                // Placement is deferred to the callback, while the station clock is reset below
                // regardless, so the station age counts from this call rather than from arrival.
                SitePreload.afterLoaded(player, society, spot, 0, p -> {
                    place(station.dimension(), new Vec3(600.5,
                            society.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 600, 600), 600.5));
                    p.setInvulnerable(true);
                    note("seireitei_preloaded", "arrived after the preload");
                });
            }
            /* Loads the origin chunk on demand and places the player on top of it. */
            if (station.phase().equals("seireitei")) {
                ServerLevel society = server.getLevel(station.dimension());
                // The origin chunk is loaded on this tick, before its height is read for
                // placement.
                society.getChunk(0, 0);
                place(station.dimension(), new Vec3(0.5D,
                        society.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0), 0.5D));
                player.setInvulnerable(true);
            }
            // Stage and clock are reset after travel and before the phase scripts below, so their
            // notes are stamped from about 0.
            stage = 0;
            stationStart = overworld.getGameTime();
            if (station.phase().equals("capture_point")) {
                place(Level.OVERWORLD, new Vec3(0.5D, runway.y, 0.5D));
                /* Level 10 and a finished academy before the capture quest is started. */
                net.mcreator.bleachcraft.BleachcraftModVariables.PlayerVariables vars =
                        net.mcreator.bleachcraft.BleachcraftModVariables.get(player);
                vars.Level = 10.0D;
                vars.syncPlayerVariables(player);
                StoryState.of(player).setFlag("academy.graduated", true);
                // The result of the quest start is written to the timeline, so a refused start is
                // visible in the report.
                note("capture_point", "quest start " + QuestService.start(player,
                        "shinigami_disappearance/overworld_points", true));
            }

            if (station.phase().equals("field_exercise")) {
                /* Ends the capture left over from the previous station first. */
                net.mcreator.bleachcraft.story.arcs.CapturePoints.endFor(player);
                place(Level.OVERWORLD, new Vec3(0.5D, runway.y, 0.5D));
                note("field_exercise", "academy start "
                        + net.mcreator.bleachcraft.story.academy.AcademyService.start(player));
                note("field_exercise", "exercise quest "
                        + QuestService.start(player, "academy/field_exercise", true));
                note("field_exercise", "briefing done "
                        + QuestService.advance(player, "academy/field_exercise", "briefing", 1));
                // transferToSite is reached through reflection with setAccessible. Invoking it
                // with a null target requires a static method, and a missing method throws and
                // fails the run.
                Method transfer = net.mcreator.bleachcraft.story.academy.FieldExercise.class
                        .getDeclaredMethod("transferToSite", ServerPlayer.class);
                transfer.setAccessible(true);
                transfer.invoke(null, player);
                note("field_exercise", "transfer asked");
            }
            BleachcraftMod.LOGGER.info("Systems network audit phase {}", station.phase());
            tell(Component.literal("[SYSAUDIT] " + station.phase()));
            // The start sample is taken on the next tick. This write saves the report as it stands
            // at the changeover.
            pendingStartSample = station.phase() + "_start";
            write();
        }

        /**
         * Velocity is zeroed before the teleport so that motion from earlier stations does not
         * carry over; the empty relative set makes the coordinates absolute.
         */
        void place(ResourceKey<Level> dimension, Vec3 at) {
            ServerLevel level = server.getLevel(dimension);
            player.setDeltaMovement(Vec3.ZERO);
            player.teleportTo(level, at.x, at.y, at.z, java.util.Set.of(), 0.0F, 0.0F, true);
        }

        void sample(String label, boolean histogram) throws Exception {
            // Storing the current tick count makes recordTick drop this tick's time on the next
            // tick, because the collections below inflate it.
            skipTickCount = server.getTickCount();
            // Two collection requests are made before usage is read; System.gc is only a request
            // to the JVM.
            System.gc();
            System.gc();
            java.lang.management.MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("label", label);
            row.put("tick", overworld.getGameTime());
            // Byte counts are divided by 1,048,576 to give MiB, so 268,435,456 bytes becomes
            // 256.0.
            row.put("heapUsedMiB", memory.getHeapMemoryUsage().getUsed() / 1048576.0);
            row.put("heapCommittedMiB", memory.getHeapMemoryUsage().getCommitted() / 1048576.0);
            row.put("nonHeapUsedMiB", memory.getNonHeapMemoryUsage().getUsed() / 1048576.0);
            // One column per JVM buffer pool, named after the pool.
            for (java.lang.management.BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(java.lang.management.BufferPoolMXBean.class))
                row.put("buffer_" + pool.getName() + "MiB", pool.getMemoryUsed() / 1048576.0);
            // Chunk and entity totals cover every loaded dimension, not only the station's.
            row.put("loadedChunks", server.getAllLevels().iterator().hasNext() ? chunks() : 0);
            row.put("entities", entities());
            heap.add(row);
            tell(Component.literal("[SYSAUDIT] sample " + label + (histogram ? " histogram" : "")));
            // The histogram text is written to its own file named after the label, such as
            // server-histogram-seireitei_end.txt.
            if (histogram) Files.writeString(output.resolve("server-histogram-" + label + ".txt"), histogram());
        }

        int chunks() {
            int total = 0;
            // Sums the loaded chunk counts of all levels.
            for (ServerLevel level : server.getAllLevels()) total += level.getChunkSource().getLoadedChunksCount();
            return total;
        }

        int entities() {
            int total = 0;
            // Counts every entity in every level by iterating, so the cost grows with the entity
            // count; it runs at each sample and each field-exercise note.
            for (ServerLevel level : server.getAllLevels()) for (Entity ignored : level.getAllEntities()) total++;
            return total;
        }

        void finish(Throwable error) {
            // Repeat calls are ignored, so the first outcome wins and a later error cannot turn a
            // completed run into a failed one.
            if (finished) return;
            finished = true;
            // The halt is set 200 ticks (10 s) ahead, and tick counts down to it after the final
            // message is sent.
            stopAt = overworld.getGameTime() + 200L;
            if (player != null && !player.hasDisconnected())
                tell(Component.literal("[SYSAUDIT] " + (error == null ? "done" : "failed")));
            report.put("status", error == null ? "complete" : "failed");
            if (error != null) {
                // Only the error's toString goes into the report; the full stack trace goes to the
                // log.
                report.put("failure", error.toString());
                BleachcraftMod.LOGGER.error("Systems network audit failed", error);
            }
            // A write failure here is logged rather than thrown, so finish never throws back into
            // the event handlers.
            try { write(); } catch (Exception failure) { BleachcraftMod.LOGGER.error("Cannot write the systems audit", failure); }
        }

        void write() throws Exception {
            // The report is rewritten in full each time. Speeds, heap and scenario are the live
            // collections, so every write shows their current contents.
            report.put("speeds", speeds);
            report.put("heap", heap);

            /* Only a summary of each station's tick times goes into the report. */
            Map<String, Object> ticks = new LinkedHashMap<>();
            // The summaries are rebuilt from the raw tick lists on every write.
            for (Map.Entry<String, List<double[]>> entry : mspt.entrySet()) ticks.put(entry.getKey(), summary(entry.getValue()));
            report.put("mspt", ticks);
            report.put("scenario", scenario);
            // Gson writes map entries in iteration order, so the LinkedHashMap keeps status as the
            // first key.
            Files.writeString(output.resolve("systems-server-audit.json"), new GsonBuilder().setPrettyPrinting().create().toJson(report));
        }
    }

    /** Summary of a milliseconds list for the report. */
    public static Map<String, Object> summary(List<double[]> rows) {
        // Returns an empty map for an empty list. Percentiles take the sorted value at floor(n ×
        // p), clamped to the last index; with 10 values, p50 is index 5 and both p95 and p99 are
        // index 9.
        Map<String, Object> out = new LinkedHashMap<>();
        double[] ms = rows.stream().mapToDouble(r -> r[0]).sorted().toArray();
        if (ms.length == 0) return out;
        out.put("ticks", ms.length);
        out.put("mean", round(Arrays.stream(ms).average().orElse(0.0)));
        out.put("p50", ms[(int) Math.min(ms.length - 1, Math.floor(ms.length * 0.50))]);
        out.put("p95", ms[(int) Math.min(ms.length - 1, Math.floor(ms.length * 0.95))]);
        out.put("p99", ms[(int) Math.min(ms.length - 1, Math.floor(ms.length * 0.99))]);
        out.put("max", ms[ms.length - 1]);
        // over50 counts ticks above 50 ms, the length of one tick at 20 ticks per second.
        out.put("over50", Arrays.stream(ms).filter(v -> v > 50.0).count());
        // The split is at stored age 600, 30 s at 20 ticks per second; a side with no rows reports
        // 0.0.
        out.put("first30sMean", round(rows.stream().filter(r -> r[1] < 30 * 20).mapToDouble(r -> r[0]).average().orElse(0.0)));
        out.put("after30sMean", round(rows.stream().filter(r -> r[1] >= 30 * 20).mapToDouble(r -> r[0]).average().orElse(0.0)));
        // Lists the eight slowest ticks, slowest first, as text like 63.2ms@1450, where the number
        // after @ is the stored station age.
        out.put("worst", rows.stream().sorted((a, b) -> Double.compare(b[0], a[0])).limit(8)
                .map(r -> r[0] + "ms@" + (int) r[1]).toList());
        return out;
    }

    private static double round(double v) {
        // Rounds to two decimals: 12.3456 becomes 1234.56, rounds to 1235 and returns 12.35.
        return Math.round(v * 100.0) / 100.0;
    }

    public static String histogram() {
        try {
            // Calls the gcClassHistogram operation of the JVM's DiagnosticCommand bean with an
            // empty argument array; it returns a text table of loaded classes by instance count
            // and size.
            Object text = ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName("com.sun.management:type=DiagnosticCommand"),
                    "gcClassHistogram", new Object[]{new String[0]}, new String[]{String[].class.getName()});
            return String.valueOf(text);
        } catch (Exception failure) {
            return "histogram unavailable: " + failure;
        }
    }

    private static void require(boolean value, String message) {
        // The IllegalStateException reaches the event handlers, which pass it to finish; its text
        // becomes the report's failure entry.
        if (!value) throw new IllegalStateException(message);
    }
}
