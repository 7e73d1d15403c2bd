package net.mcreator.bleachcraft.client.qa;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.deathdealing.GiftBallDeluxeAbility;
import net.mcreator.bleachcraft.ability.deathdealing.HassheinForm;
import net.mcreator.bleachcraft.client.render.garment.GarmentGpuProof;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.quincy.VollstandigTransformationServer;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.StoryNpcs;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcArchetype;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcs;
import net.mcreator.bleachcraft.weapon.WeaponDrawService;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.clock.ClockTimeMarkers;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class FightPerfClientAudit {
    private static final String OUTPUT = System.getProperty("bleachcraft.fightPerfAudit", "");
    private static final String SESSION = System.getProperty("bleachcraft.fightPerfSession", "");
    private static final Vec3 CAMERA = new Vec3(18.9, 78.0, 1505.0);
    private static volatile long warmupStartServerTick = -1L;
    private static volatile long warmupEndServerTick = -1L;
    private static volatile float cameraYaw;
    private static long storyReadyTick;
    private static volatile long storySettleTicks;
    private static volatile List<UUID> sceneActorIds = List.of();
    private static Map<String, Object> sceneScope;
    private static int serverSceneChecks;
    private static int clientSceneChecks;
    private static Vec3 sampleCameraPosition;
    private static double cameraMaxPositionDelta;
    private static double cameraMaxYawDelta;
    private static double cameraMaxPitchDelta;
    private static int cameraChecks;
    private static int thirdPersonShortenedChecks;
    private static volatile boolean serverSceneReady;
    private static volatile boolean serverCutsceneActive;
    private static volatile boolean wearerTransformReady;
    private static volatile Map<String, Object> transformObservation = Map.of();
    private static volatile List<Map<String, Object>> actorFormObservations = List.of();
    private static final List<String> SCENE_FAILURES = Collections.synchronizedList(new ArrayList<>());
    /**
     * Out-of-range properties are pulled into range rather than rejected. For example, a warmup of
     * 5 becomes 10 and a sample of 500 becomes 120; repeats always stay between 1 and 3.
     */
    private static final int REPEATS = Math.clamp(Integer.getInteger("bleachcraft.fightPerfRepeats", 3), 1, 3);
    private static final int WARM_SECONDS = Math.clamp(Integer.getInteger("bleachcraft.fightPerfWarmupSeconds", 10), 10, 120);
    private static final int SAMPLE_SECONDS = Math.clamp(Integer.getInteger("bleachcraft.fightPerfSampleSeconds", 30), 30, 120);
    private static final Map<String, Object> REPORT = new LinkedHashMap<>();
    private static final List<Scenario> MATRIX = new ArrayList<>();
    private static final List<UUID> NPCS = new ArrayList<>();
    private static final Map<UUID, Integer> LAST_ACTION = new LinkedHashMap<>(), MOVE_CHANGES = new LinkedHashMap<>();
    private static final Map<UUID, Map<String, Integer>> INITIAL_TALLY = new LinkedHashMap<>();
    private static final List<Map<String, Object>> WORKLOAD = new ArrayList<>();
    private static final List<String> SHOT_ERRORS = new ArrayList<>();
    private static volatile boolean requiredNpcFormsReady;
    private record Scenario(String id, int plainCount, int plainDistance, boolean dome, boolean wearer,
            boolean overdrive, boolean thirdPerson, List<String> enemies) {}
    private static long startedNs, stateNs;
    private static int repeat = 1;
    private static String worldId;
    private static boolean initialized, serverSampling, fixtureViewSelected;
    private static CameraType previousCamera;
    private static boolean previousPause;
    private static CompletableFuture<Void> work;
    private static Map<String, Object> row, scene, resetReceipt;
    private static int screenshotsPending;
    private static Map<String, Object> playability;

    private static void initialize(Minecraft mc, long now) throws Exception {
        // This is set before any validation can throw, so a failed start is not attempted again on
        // a later call.
        initialized = true;
        stateNs = now;
        startedNs = now;
        if (SESSION.isBlank()) {
            throw new IllegalArgumentException("fightPerfSession is required");
        }
        worldId = System.getProperty("bleachcraft.fightPerfWorld", "MenuQa-FightPerf-" + System.currentTimeMillis());
        // The name is later resolved under the saves directory, so only ASCII letters, digits,
        // underscore and hyphen may follow the prefix; a slash or a dot segment is rejected here,
        // before any file is touched.
        if (!worldId.matches("MenuQa-FightPerf-[A-Za-z0-9_-]+")) {
            throw new IllegalArgumentException("Unsafe QA world name");
        }
        // The audit must create its own world, so it refuses to start while any world is open.
        if (mc.player != null || mc.getSingleplayerServer() != null) {
            throw new IllegalStateException("Refusing an already open world");
        }
        // An existing save folder with this name is never overwritten.
        if (Files.exists(mc.gameDirectory.toPath().resolve("saves").resolve(worldId))) {
            throw new IllegalStateException("Refusing to reuse an existing world: " + worldId);
        }
        // These are captured before beginScenario changes the camera type.
        previousCamera = mc.options.getCameraType();
        previousPause = mc.options.pauseOnLostFocus;
        // The matrix must be built before the garment envelope check and the scenarioOrder entry,
        // because both read MATRIX.
        buildMatrix();
        Files.createDirectories(Path.of(OUTPUT));
        REPORT.put("schema", 3);
        REPORT.put("session", SESSION);
        REPORT.put("world", worldId);
        if (GarmentGpuProof.requested()) {
            REPORT.put("garmentGpuProofRequested", true);
            REPORT.put("timingAnalysis", "EXCLUDED_ALL_WINDOWS");
            REPORT.put("measurementValid", false);
            // Garment proof is exclusive with the grouped, eye and humanoid diagnostics, so by the
            // grouped check below garment and grouped can never both be requested.
            if (RigidGroupedProof.requested() || FightPerfEyePairFidelity.enabled()
                    || HumanoidWorkAudit.enabled()) {
                throw new IllegalStateException("Garment proof requires its own explicit diagnostic run");
            }
            GarmentProofEnvelope.validate(MATRIX.stream().map(Scenario::id).toList(),
                    REPEATS, WARM_SECONDS, SAMPLE_SECONDS, mc.getWindow().getWidth(),
                    mc.getWindow().getHeight(), garmentProofProfile());
        }
        if (RigidGroupedProof.requested()) {
            if (FightPerfEyePairFidelity.enabled()) {
                throw new IllegalStateException("Grouped and eye proof phases must use separate explicit runs");
            }
            REPORT.put("timingAnalysis", "EXCLUDED_ALL_WINDOWS");
            REPORT.put("rigidGroupedProofRequested", true);
        }
        REPORT.put("seed", 260223L);
        REPORT.put("camera", List.of(CAMERA.x, CAMERA.y, CAMERA.z, 0, 4));
        REPORT.put("warmupSeconds", WARM_SECONDS);
        REPORT.put("sampleSeconds", SAMPLE_SECONDS);
        REPORT.put("repeats", REPEATS);
        REPORT.put("measurementProtocol", Map.of("schema", 1, "id",
                "supported_arena_sustained_v1", "arena", "supported_arena_v1",
                "s7MinimumWarmupServerTicks", 1200,
                "requestedMinimumWarmupSeconds", WARM_SECONDS,
                "phase", "S7 fixed sustained-fight warmup after readiness; no damage-budget exhaustion guarantee"));
        REPORT.put("scenarioOrder", MATRIX.stream().map(Scenario::id).toList());
        REPORT.put("normalization", List.of(
                "Fresh fixed-seed Silbern world, fixed matrix order and camera",
                "Survival player healed and pinned every server check; NPCs healed without changing maximum health or phase",
                "Gift Bereich QA hook skips the forming cutscene; Hasshein form hook normalizes the fully formed wearer",
                "Overdrive uses the ordinary recast and duration, triggered after warmup; expiration is recorded",
                "Before every window the fully stopped owned world is restored byte-for-byte from the pristine saved scene",
                "A named Quincy is created through the ordinary character lifecycle and accepts its creation reward before the pristine save",
                "Every restored scene selects its completed character once; client screens/dialogue and server character gates invalidate measurement",
                "After each completed character load wait 100 server ticks for ordinary story callbacks, then remove ambient actors once in the owned fixture",
                "Supported-arena v1: one 65x65 bedrock backing layer two blocks below pinned player feet, installed before pristine save; original top pavement is preserved",
                "Backing limits deep crater/destruction/debris work; this protocol is a new baseline and cannot establish unrestricted terrain-destruction performance",
                "S7 waits at least 1200 actual server ticks and 60 wall seconds after readiness, or the longer configured minimum; this selects a sustained-fight phase without resetting damage/CC/AI or guaranteeing budget exhaustion",
                "One finite cardinal-heading geometry check chooses a clear fixed camera before the pristine save; scene identity and plain NPC visibility are checked throughout",
                "The scene-template SHA-256 manifest is verified before and after each restore; runtime destruction queues must be empty"));
        writeProgress("running");
    }

    private static void buildMatrix() {
        List<Scenario> all = List.of(
                new Scenario("S7", 0, 12, true, true, true, false,
                        List.of("byakuya_bankai_boss", "starrk_resurreccion_boss", "uryu_boss", "first_lieutenant",
                                "kido_corps_binder", "fourth_medic")),
                new Scenario("S0", 0, 12, false, false, false, false, List.of()),
                new Scenario("S1_12", 1, 12, false, false, false, false, List.of()),
                new Scenario("S1_22", 1, 22, false, false, false, false, List.of()),
                new Scenario("S2", 10, 12, false, false, false, false, List.of()),
                new Scenario("S3", 0, 12, true, false, false, false, List.of()),
                new Scenario("S4_first", 0, 12, false, true, false, false, List.of()),
                new Scenario("S4_third", 0, 12, false, true, false, true, List.of()),
                new Scenario("S4_overdrive_first", 0, 12, true, true, true, false, List.of()),
                new Scenario("S4_overdrive_third", 0, 12, true, true, true, true, List.of()),
                new Scenario("S5", 0, 12, false, false, false, false, List.of("byakuya_bankai_boss")),
                new Scenario("S6", 0, 12, false, false, false, false, List.of("starrk_resurreccion_boss")));
        String selected = System.getProperty("bleachcraft.fightPerfScenarios", "").trim();
        if (selected.isEmpty()) {
            MATRIX.addAll(all);
            return;
        }
        // Explicit selection keeps the requested order and rejects unknown or repeated ids.
        for (String id : selected.split(",")) {
            Scenario s = all.stream().filter(value -> value.id().equals(id.trim())).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown scenario: " + id));
            if (MATRIX.contains(s)) {
                throw new IllegalArgumentException("Duplicate scenario: " + id);
            }
            MATRIX.add(s);
        }
    }

    private static void beginScenario(Minecraft mc) {
        Scenario s = scenario();
        // Only S7 counts warmup in actual server ticks, at 20 per second. A 60-second minimum
        // gives 1200 ticks, which matches s7MinimumWarmupServerTicks in the protocol.
        boolean sustained = s.id().equals("S7");
        row = new LinkedHashMap<>();
        row.put("window", windowId());
        row.put("scenario", s.id());
        row.put("repeat", repeat);
        // -1 means the warmup boundary has not been recorded for this window yet.
        warmupEndServerTick = -1L;
        warmupStartServerTick = -1L;
        row.put("warmupPolicy", Map.of("schema", 1,
                "minimumSeconds", warmupMinimumSeconds(),
                "clock", sustained ? "actual_server_ticks_and_wall" : "client_ticks_and_wall",
                "minimumServerTicks", sustained ? warmupMinimumSeconds() * 20 : 0,
                "phase", sustained ? "fixed_sustained_fight" : "standard_warmup"));
        row.put("cameraType", s.thirdPerson() ? "THIRD_PERSON_BACK" : "FIRST_PERSON");
        // For example, S2 expects 10 NPCs and S7 expects 6.
        row.put("expectedNpcCount", s.plainCount() + s.enemies().size());
        row.put("expectedEnemies", s.enemies());
        row.put("nativeWindowStart", backgroundState(mc));
        // This copies the receipt so later changes to it do not alter the row, and it fails with a
        // NullPointerException if no restore has produced a receipt before this window begins.
        row.put("sceneReset", new LinkedHashMap<>(resetReceipt));
        playability = new LinkedHashMap<>();
        row.put("playability", playability);
        resetPlayability();
        scene = new LinkedHashMap<>();
        row.put("scene", scene);
        SCENE_FAILURES.clear();
        clientSceneChecks = 0;
        serverSceneChecks = 0;
        sceneActorIds = List.of();
        sampleCameraPosition = null;
        thirdPersonShortenedChecks = 0;
        cameraChecks = 0;
        cameraMaxPitchDelta = 0.0;
        cameraMaxYawDelta = 0.0;
        cameraMaxPositionDelta = 0.0;
        serverSceneReady = false;
        serverCutsceneActive = false;
        wearerTransformReady = false;
        transformObservation = Map.of();
        actorFormObservations = List.of();
        fixtureViewSelected = false;
        SHOT_ERRORS.clear();
        screenshotsPending = 0;
        // The camera type is set before settings are captured, so settingsStart records this
        // scenario's view.
        mc.options.setCameraType(s.thirdPerson() ? CameraType.THIRD_PERSON_BACK : CameraType.FIRST_PERSON);
        REPORT.put("settings", settings(mc));
        row.put("settingsStart", settings(mc));
        work = server(mc, sp -> setup(sp, s));
    }

    private static void setup(ServerPlayer sp, Scenario s) {
        assertServerPlayable(sp, false);
        serverSampling = false;
        requiredNpcFormsReady = false;
        // Dome, Vollstandig and Hasshein state from a previous window are cleared before the scene
        // is prepared.
        GiftBallDeluxeAbility.cleanup(sp);
        VollstandigTransformationServer.clearRuntimeState(sp);
        HassheinForm.qaSet(sp, false);
        ServerLevel level = sp.level();
        scene.put("preparation", prepareOwnedScene(sp));
        scene.put("scope", sceneScope);
        scene.put("arenaBacking", verifySupportedArena(sp));
        NPCS.clear();
        LAST_ACTION.clear();
        INITIAL_TALLY.clear();
        MOVE_CHANGES.clear();
        WORKLOAD.clear();
        // The level random is reseeded for every window, so each window draws from the same
        // starting sequence. It uses the same seed that is written to the report.
        level.getRandom().setSeed(260223L);

        // Pinned survival player with a large health pool.
        sp.setGameMode(GameType.SURVIVAL);
        sp.setInvulnerable(false);
        sp.setNoGravity(false);
        AttributeInstance max = sp.getAttribute(Attributes.MAX_HEALTH);
        if (max != null) {
            // The base value is raised before healing, so setHealth fills the new 20000 maximum.
            // If the attribute is absent, the player is healed to the existing maximum.
            max.setBaseValue(20000.0);
        }
        sp.setHealth(sp.getMaxHealth());
        sp.getFoodData().setFoodLevel(20);
        // An empty relative set makes the position and rotation absolute. Pitch 4 matches the
        // camera entry in the report.
        sp.teleportTo(level, CAMERA.x, CAMERA.y, CAMERA.z, Set.of(), cameraYaw, 4.0F, true);
        sp.setDeltaMovement(Vec3.ZERO);

        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
        vars.Race = "Quincy";
        vars.ModeUnlocked = true;
        vars.Schrift = true;
        vars.CurrentSchrift = "D";
        vars.ModeMeter = 1.0E9;
        vars.Vollstandig = false;
        vars.GiftBallDeluxeActive = false;
        vars.MaxReiryoku = 1.0E6;
        vars.CurrentReiryoku = 1.0E6;
        // The slot, sheath state and BattleMode are cleared first, so the toggle below always
        // starts from a sheathed state and draws the bow.
        sp.getInventory().setSelectedSlot(0);
        sp.getInventory().setItem(0, ItemStack.EMPTY);
        WeaponDrawStateManager.setSheathed(sp.getUUID());
        vars.BattleMode = false;
        vars.WeaponSheathed = true;
        vars.syncPlayerVariables(sp);

        // Equip the spirit bow and draw it through the ordinary toggle.
        BleachInventoryData equipment = BleachInventoryStorage.loadOrCreate(sp);
        equipment.setWeaponSlot(new ItemStack(BleachItems.BOW_SPIRIT_ASKIN.get()));
        equipment.setOffhandWeaponSlot(ItemStack.EMPTY);
        BleachInventoryStorage.save(sp, equipment);
        // This is removed before the toggle so a value left by an earlier window does not carry
        // into this one.
        sp.getPersistentData().remove("bc_sheath_cd_until");
        WeaponDrawService.toggleWeapon(sp);
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(sp);

        if (s.wearer()) {
            // This is cleared for the same reason before activation. If activation is refused, the
            // whole window fails.
            sp.getPersistentData().remove("bc_vollstandig_last_toggle_tick");
            if (!VollstandigTransformationServer.onActivate(sp)) {
                throw new IllegalStateException("Vollstandig activation refused");
            }
        }

        for (int i = 0; i < s.plainCount(); i++) {
            Vec3 at = plainSpot(s, i, cameraYaw);
            Entity spawned = StoryNpcPlacement.spawn(level, StoryNpcs.byId("rhea"), at, cameraYaw + 180.0F, null);
            if (!(spawned instanceof HumanNpcEntity npc)) {
                throw new IllegalStateException("Rhea spawn failed");
            }
            npc.setNoAi(true);
            NPCS.add(npc.getUUID());
            // The distance is enforced only when a single plain NPC is placed, within 1 block. For
            // S1_22 the actual distance must be between 21 and 23.
            if (Math.abs(npc.distanceTo(sp) - s.plainDistance()) > 1.0F && s.plainCount() == 1) {
                throw new IllegalStateException("Rhea placement moved away from the declared distance");
            }
        }

        // Enemies are laid out three per row in front of the camera, each with its own seed.
        for (int i = 0; i < s.enemies().size(); i++) {
            String id = s.enemies().get(i);
            RaceNpcArchetype archetype = RaceNpcArchetype.byId(id);
            if (archetype == null || archetype.kit() == null) {
                throw new IllegalStateException("Enemy kit unavailable: " + id);
            }
            // i % 3 - 1 gives lateral offsets of -4, 0 and 4 blocks, and i / 3 moves each row 4
            // blocks further out from 8. The six S7 enemies fill rows at 8 and 12 blocks.
            Vec3 at = sceneSpot((i % 3 - 1) * 4, 8 + i / 3 * 4, cameraYaw);
            // Each enemy gets seed 260223 + i, both at spawn and on its own random, so enemy order
            // in the scenario fixes each enemy's seed.
            HumanNpcEntity npc = RaceNpcs.spawnEnemy(level, archetype.kit(), at, cameraYaw + 180.0F, 260223L + i);
            if (npc == null) {
                throw new IllegalStateException("Enemy spawn failed: " + id);
            }
            npc.getRandom().setSeed(260223L + i);
            npc.duel(sp);
            NPCS.add(npc.getUUID());
        }

        // An immutable copy is published through the volatile field, so readers never see NPCS
        // while it is being modified.
        sceneActorIds = List.copyOf(NPCS);
        scene.put("expectedActorUuids", sceneActorIds.stream().map(UUID::toString).toList());
        scene.put("expectedActorCount", sceneActorIds.size());
        serverSceneSnapshot(sp, false);
        // The dome is activated here only when there is no wearer. Hasshein is reset afterwards,
        // so the dome does not leave the wearer form on.
        if (s.dome() && !s.wearer()) {
            if (GiftBallDeluxeAbility.qaActivate(sp, true) == null) {
                throw new IllegalStateException("Gift Bereich spawn failed");
            }
            HassheinForm.qaSet(sp, false);
        }
    }

    private static void observeStorySettle(ServerPlayer sp) {
        long tick = sp.level().getGameTime();
        // A negative ready tick marks the first observation. After that, settle ticks are the game
        // ticks elapsed since that first tick.
        if (storyReadyTick < 0L) {
            storyReadyTick = tick;
        }
        storySettleTicks = tick - storyReadyTick;
    }

    private static void configureFixtureWorld(ServerLevel level) {
        MinecraftServer server = level.getServer();
        GameRules rules = level.getGameRules();
        rules.set(GameRules.SPAWN_MOBS, false, server);
        rules.set(GameRules.ADVANCE_TIME, false, server);
        rules.set(GameRules.ADVANCE_WEATHER, false, server);
        Holder<WorldClock> clock = level.dimensionType().defaultClock()
                .orElseThrow(() -> new IllegalStateException("Silbern has no default clock"));
        if (!server.clockManager().moveToTimeMarker(clock, ClockTimeMarkers.NOON)) {
            throw new IllegalStateException("Fixture noon time marker unavailable");
        }
        // The arguments give 6000 ticks of clear weather with no rain or thunder.
        server.setWeatherParameters(6000, 0, false, false);
        // The resulting rule, weather and clock values are read back after they are set, so the
        // report shows the state that was actually applied.
        REPORT.put("worldRules", Map.of(
                "mobSpawning", rules.get(GameRules.SPAWN_MOBS),
                "advanceTime", rules.get(GameRules.ADVANCE_TIME),
                "advanceWeather", rules.get(GameRules.ADVANCE_WEATHER),
                "raining", server.getWeatherData().isRaining(),
                "thundering", server.getWeatherData().isThundering(),
                "clockTicks", server.clockManager().getTotalTicks(clock)));
    }

    static final class GarmentProofEnvelope {
        static void validate(List<String> scenarios, int repeats, int warmup, int sample, int width, int height, String profile) {
            // Warmup 10 and sample 30 are the lowest values the clamps allow, so any larger
            // requested value disqualifies the run. Any scenario list other than exactly S2 is
            // rejected, including S2 plus others.
            if (!scenarios.equals(List.of("S2")) || repeats != 1 || warmup != 10 || sample != 30
                    || width != 1920 || height != 1080 || !(profile.equals("OFF") || profile.equals("SOLAS"))) {
                throw new IllegalStateException(
                        "Garment proof requires explicit OFF/SOLAS, 1920x1080, exact S2, repeat1, warmup10/sample30");
            }
        }
    }

}
