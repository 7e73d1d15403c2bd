package net.mcreator.bleachcraft.client.qa;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import net.mcreator.bleachcraft.ability.deathdealing.GiftBallDeluxeAbility;
import net.mcreator.bleachcraft.ability.deathdealing.HassheinForm;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.client.characterflow.CharacterFlowClient;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectScreen;
import net.mcreator.bleachcraft.client.compat.FaceEyePairingCompat;
import net.mcreator.bleachcraft.client.customization.CharacterCreatorScreen;
import net.mcreator.bleachcraft.client.customization.HumanoidCustomizationScreen;
import net.mcreator.bleachcraft.client.menu.BleachCharacterScreen;
import net.mcreator.bleachcraft.client.menu.RacePickerScreen;
import net.mcreator.bleachcraft.client.menu.TutorialChoiceScreen;
import net.mcreator.bleachcraft.client.menu.TutorialDialogueScreen;
import net.mcreator.bleachcraft.client.render.garment.GarmentGpuProof;
import net.mcreator.bleachcraft.client.render.player.HairClipPlanCache;
import net.mcreator.bleachcraft.client.render.player.HairClipReuseDiagnostic;
import net.mcreator.bleachcraft.client.render.player.RetainedFaceAudit;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuScreenBounds;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof;
import net.mcreator.bleachcraft.client.story.DialogueClient;
import net.mcreator.bleachcraft.client.vfx.TerrainRebuildClient;
import net.mcreator.bleachcraft.quincy.VollstandigTransformationServer;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class FightPerfClientAudit {
    /**
     * With no output property the whole audit is inert: tick returns before touching the client.
     */
    private static final String OUTPUT = System.getProperty("bleachcraft.fightPerfAudit", "");
    private static final String SESSION = System.getProperty("bleachcraft.fightPerfSession", "");
    private static final Vec3 CAMERA = new Vec3(18.9D, 78.0D, 1505.0D);
    /**
     * -1 means no warmup has been recorded yet. The S7 warmup check refuses to pass while the
     * start tick is still negative.
     */
    private static volatile long warmupStartServerTick = -1L;
    private static volatile long warmupEndServerTick = -1L;
    private static volatile float cameraYaw;
    private static long storyReadyTick;
    private static volatile long storySettleTicks;
    private static volatile List<UUID> sceneActorIds = List.of();
    private static Map<String, Object> scene;
    private static int clientSceneChecks;
    private static long renderedFrames;
    private static long readyFrameStart;
    private static long readyStableNs;
    private static Vec3 readyCameraPosition;
    private static float readyCameraYaw;
    private static float readyCameraPitch;
    private static int readyStableTicks;
    private static volatile boolean serverSceneReady;
    private static volatile boolean serverCutsceneActive;
    private static volatile boolean wearerTransformReady;
    private static volatile Map<String, Object> transformObservation = Map.of();
    private static boolean fixtureViewSelected;
    /**
     * System properties are clamped rather than rejected. A requested sample of 20 seconds runs
     * for 30, and a requested 500 repeats runs 3.
     */
    private static final int REPEATS = Math.clamp(Integer.getInteger("bleachcraft.fightPerfRepeats", 3), 1, 3);
    private static final int WARM_SECONDS = Math.clamp(Integer.getInteger("bleachcraft.fightPerfWarmupSeconds", 10), 10, 120);
    private static final int SAMPLE_SECONDS = Math.clamp(Integer.getInteger("bleachcraft.fightPerfSampleSeconds", 30), 30, 120);
    private static final Map<String, Object> REPORT = new LinkedHashMap<>();
    private static final List<Map<String, Object>> RESULTS = new ArrayList<>();
    private static final List<Scenario> MATRIX = new ArrayList<>();
    private static boolean serverSampling;
    private static volatile boolean requiredNpcFormsReady;

    private enum State {
        TITLE,
        LOAD,
        CHARACTER_CHOICE,
        CHARACTER_RACE,
        CHARACTER_FINISH,
        CHARACTER_HOME_LOAD,
        CHARACTER_SETTLE,
        TELEPORT,
        PRISTINE_SAVE,
        SCENE_STOP,
        SCENE_RESTORE,
        SCENE_LOAD,
        CHARACTER_SELECT_WAIT,
        SETUP,
        TRANSFORM,
        SCENE_READY,
        WARMUP,
        SAMPLE_START,
        SAMPLE,
        SAMPLE_END,
        EYE_PAIR_FIDELITY,
        GROUPED_PROOF,
        GARMENT_PROOF,
        DONE
    }

    private record Scenario(String id, int plainCount, int plainDistance, boolean dome, boolean wearer,
            boolean overdrive, boolean thirdPerson, List<String> enemies) {}

    private static State state = State.TITLE;
    private static long startedNs;
    private static long stateNs;
    private static long progressNs;
    private static long sampleNs;
    private static int index;
    private static int repeat = 1;
    private static int stateTicks;
    private static String worldId;
    private static boolean initialized;
    private static boolean finished;
    private static boolean sampling;
    private static boolean capturedA;
    private static boolean capturedB;
    private static boolean renderSliceDiagnosticsStarted;
    private static FightPerfEyePairFidelity eyePairFidelity;
    private static Throwable eyePairFidelityFailure;
    private static long eyePairFidelityDrainDeadlineNs;
    private static CompletableFuture<Void> work;
    private static MinecraftServer stoppingServer;
    private static Path ownedWorldPath;
    private static Map<String, Object> resetReceipt;
    private static final List<Map<String, Object>> RESETS = new ArrayList<>();
    private static Map<String, Object> row;
    private static final List<String> SHOT_ERRORS = new ArrayList<>();
    private static int screenshotsPending;
    private static volatile boolean characterReady;
    private static volatile Map<String, Object> characterSetupServer = Map.of();
    private static Map<String, Object> playability;
    private static String frameFailure;
    private static volatile boolean initialSlotExists;
    private static String initialSlotAction = "auto_create_first";

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (OUTPUT.isEmpty() || finished) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        try {
            long now = System.nanoTime();
            if (!initialized) {
                initialize(mc, now);
            }
            verifyBackground(mc);
            // Reporting input each tick keeps the framerate limiter from treating the unattended
            // client as idle.
            mc.getFramerateLimitTracker().onInputReceived();
            // Both deadlines use whole seconds from integer division and throw into the catch
            // below, which ends the audit with that failure.
            if ((now - startedNs) / 1_000_000_000L > overallDeadlineSeconds()) {
                throw new IllegalStateException("Overall audit deadline exceeded");
            }
            if ((now - stateNs) / 1_000_000_000L > stateDeadlineSeconds()) {
                throw new IllegalStateException("State deadline exceeded: " + state);
            }
            // Progress is written at most about once per second.
            if (now - progressNs >= 1_000_000_000L) {
                progressNs = now;
                writeProgress("running");
            }
            stateTicks++;
            // A frame failure recorded since the last tick aborts before any state work runs.
            if (frameFailure != null) {
                throw new IllegalStateException(frameFailure);
            }
            // Render-slice diagnostics start once, on the first tick spent in SCENE_READY, and are
            // finished when the scene moves on to warmup.
            if (state == State.SCENE_READY && !renderSliceDiagnosticsStarted) {
                ReiatsuScreenBounds.startDiagnostics(256);
                renderSliceDiagnosticsStarted = true;
            }
            // Being in a world here also requires the integrated server, so work can be handed to
            // it.
            boolean inWorld = mc.player != null && mc.level != null && mc.getSingleplayerServer() != null;
            if (inWorld) {
                // Focus loss must not pause the singleplayer game during an unattended run.
                mc.options.pauseOnLostFocus = false;
                // The view direction is pinned every tick, including the previous-frame values, so
                // interpolation cannot drift the camera between ticks.
                mc.player.setYRot(cameraYaw);
                mc.player.yRotO = cameraYaw;
                mc.player.setXRot(4.0F);
                mc.player.xRotO = 4.0F;
                mc.player.setYHeadRot(cameraYaw);
            }
            // Playability is checked in every state that has a scene. Only SAMPLE passes the
            // sampling flag as true.
            if (state == State.SETUP || state == State.TRANSFORM || state == State.SCENE_READY
                    || state == State.WARMUP || state == State.SAMPLE_START
                    || state == State.SAMPLE || state == State.SAMPLE_END) {
                checkClientPlayable(mc, sampling);
                if (frameFailure != null) {
                    throw new IllegalStateException(frameFailure);
                }
            }

            switch (state) {
                case TITLE -> {
                    // The title screen is given 60 ticks, about three seconds at 20 ticks per
                    // second, before the world is created.
                    if (stateTicks >= 60) {
                        createWorld(mc);
                        enter(State.LOAD);
                    }
                }
                case LOAD -> {
                    // A null work marks that nothing has been submitted yet. The first in-world
                    // tick submits the server setup, and later ticks wait for it to complete.
                    if (inWorld && work == null) {
                        markWorld(mc);
                        work = server(mc, sp -> {
                            ServerLevel silbern = sp.level().getServer().getLevel(BleachDimensions.SILBERN);
                            if (silbern == null) {
                                throw new IllegalStateException("Silbern dimension unavailable");
                            }
                            configureFixtureWorld(silbern);
                        });
                    } else if (inWorld && done()) {
                        work = null;
                        enter(State.CHARACTER_CHOICE);
                    }
                }
                // The flow can open either the tutorial choice or the slot screen. The slot branch
                // runs at most once, because initialSlotAction stops matching after a select or
                // create succeeds.
                case CHARACTER_CHOICE -> {
                    if (mc.gui.screen() instanceof TutorialChoiceScreen
                            && CharacterFlowClient.chooseTutorial(0, false)) {
                        enter(State.CHARACTER_RACE);
                    } else if (mc.gui.screen() instanceof CharacterSelectScreen && stateTicks >= 100
                            && initialSlotAction.equals("auto_create_first")) {
                        // The server is asked first whether slot 0 already exists, so the client
                        // knows whether to select it or create it.
                        if (work == null) {
                            work = server(mc, sp -> {
                                CharacterSlotsSavedData.PlayerSlots slots =
                                        CharacterSlotsSavedData.get(sp.level()).get(sp.getUUID());
                                initialSlotExists = slots != null && slots.slot(0) != null;
                            });
                        } else if (done()) {
                            // Select the existing first slot, or create it when it is missing.
                            if (initialSlotExists
                                    ? CharacterFlowClient.selectSlot(0)
                                    : CharacterFlowClient.createSlot(0)) {
                                initialSlotAction = initialSlotExists ? "select_slot_0" : "create_slot_0";
                                work = null;
                            }
                        }
                    }
                }
                case CHARACTER_RACE -> {
                    if (mc.gui.screen() instanceof RacePickerScreen
                            && CharacterFlowClient.selectRace(0, "Quincy")) {
                        enter(State.CHARACTER_FINISH);
                    }
                }
                case CHARACTER_FINISH -> {
                    if (stateTicks >= 20
                            && (mc.gui.screen() instanceof HumanoidCustomizationScreen
                            || mc.gui.screen() instanceof CharacterCreatorScreen
                            || mc.gui.screen() instanceof BleachCharacterScreen)
                            && CharacterFlowClient.finishCreationOnce("Fightperf")) {
                        work = null;
                        enter(State.CHARACTER_HOME_LOAD);
                    }
                }
                case CHARACTER_HOME_LOAD -> {
                    if (work == null) {
                        work = server(mc, FightPerfClientAudit::settleCharacter);
                    } else if (done()) {
                        work = null;
                        // The creation reward offer being on screen counts as settled, as does a
                        // ready character with no screen or dialogue open. Either way, the player
                        // must already be in Silbern.
                        boolean offerDelivered = "creation_reward".equals(characterSetupServer.get("dialogueId"))
                                && "offer".equals(characterSetupServer.get("dialogueNode"))
                                && mc.gui.screen() instanceof TutorialDialogueScreen;
                        if (inWorld && mc.level.dimension().equals(BleachDimensions.SILBERN)
                                && (offerDelivered || characterReady && mc.gui.screen() == null && !DialogueClient.active())) {
                            enter(State.CHARACTER_SETTLE);
                        }
                    }
                }
                case CHARACTER_SETTLE -> {
                    // A settle request still in flight is waited on before another is sent.
                    if (work != null && !done()) {
                        break;
                    }
                    answerCreationReward(mc);
                    if (characterReady && mc.gui.screen() == null && !DialogueClient.active()) {
                        work = server(mc, sp -> {
                            REPORT.put("characterFixture", characterFixture(sp));
                            ServerLevel silbern = sp.level().getServer().getLevel(BleachDimensions.SILBERN);
                            if (silbern == null) {
                                throw new IllegalStateException("Silbern dimension unavailable");
                            }
                            // A fixed seed makes the dimension's random sequence start the same
                            // way in every run.
                            silbern.getRandom().setSeed(260223L);
                            sp.teleportTo(
                                    silbern, CAMERA.x, CAMERA.y, CAMERA.z, Set.of(), 0.0F, 4.0F, true);
                            storyReadyTick = silbern.getGameTime();
                            storySettleTicks = 0L;
                        });
                        enter(State.TELEPORT);
                    } else {
                        work = server(mc, FightPerfClientAudit::settleCharacter);
                    }
                }
                case TELEPORT -> {
                    if (done() && inWorld
                            && mc.level.dimension().equals(BleachDimensions.SILBERN)
                            && stateTicks > 100) {
                        // The settle observation is resubmitted only after the previous one
                        // completes, because the enclosing condition requires done().
                        if (storySettleTicks < 100L) {
                            // Keep observing the story settle until 100 ticks have been counted.
                            work = server(mc, FightPerfClientAudit::observeStorySettle);
                            break;
                        }
                        REPORT.put("environment", FightPerfMetrics.snapshotEnvironment());
                        REPORT.put("settings", settings(mc));
                        checkClientPlayable(mc, false);
                        if (frameFailure != null) {
                            throw new IllegalStateException(frameFailure);
                        }
                        work = server(mc, sp -> {
                            assertServerPlayable(sp, false);
                            REPORT.put("pristinePreparation", prepareOwnedScene(sp));
                            REPORT.put("supportedArena", prepareSupportedArena(sp));
                            chooseCamera(sp);
                            // Save the prepared scene before the world is stopped.
                            sp.level().getServer().saveAllChunks(true, true, true);
                        });
                        enter(State.PRISTINE_SAVE);
                    }
                }
                case PRISTINE_SAVE -> {
                    if (done()) {
                        stopWorld(mc);
                    }
                }
                case SCENE_STOP -> {
                    // The reset may only begin once the client has left the world, the integrated
                    // server is gone, and the world folder is no longer locked.
                    if (mc.level == null && mc.getSingleplayerServer() == null
                            && FightPerfSceneReset.stoppedAndUnlocked(stoppingServer, ownedWorldPath)) {
                        // The reset is told the exact absolute save folder for this world, which
                        // it checks the owned path against.
                        Path expected = mc.gameDirectory.toPath()
                                .resolve("saves").resolve(worldId).toAbsolutePath().normalize();
                        // The reset runs off the client thread. Checked failures are wrapped so
                        // they complete the future exceptionally instead of being lost.
                        work = CompletableFuture.runAsync(() -> {
                            try {
                                resetReceipt = FightPerfSceneReset.reset(
                                        ownedWorldPath, expected, Path.of(OUTPUT, "scene-template"),
                                        SESSION, stoppingServer);
                            } catch (Exception failure) {
                                throw new CompletionException(failure);
                            }
                        });
                        enter(State.SCENE_RESTORE);
                    }
                }
                case SCENE_RESTORE -> {
                    if (done()) {
                        // The receipt is copied, so each reset keeps its own entry in the report.
                        RESETS.add(new LinkedHashMap<>(resetReceipt));
                        REPORT.put("sceneResets", new ArrayList<>(RESETS));
                        work = null;
                        enter(State.SCENE_LOAD);
                        mc.createWorldOpenFlows().openWorld(worldId, () -> {});
                    }
                }
                case SCENE_LOAD -> {
                    if (inWorld && mc.gui.screen() instanceof CharacterSelectScreen
                            && stateTicks >= 100 && CharacterFlowClient.selectSlot(0)) {
                        // After a reload the story settle is counted from scratch. -1 marks that
                        // no ready tick has been seen in this world yet.
                        storyReadyTick = -1L;
                        storySettleTicks = 0L;
                        work = null;
                        enter(State.CHARACTER_SELECT_WAIT);
                    }
                }
                case CHARACTER_SELECT_WAIT -> {
                    if (inWorld && mc.gui.screen() == null && !DialogueClient.active()
                            && mc.level.dimension().equals(BleachDimensions.SILBERN)
                            && stateTicks >= 20) {
                        // Client terrain ghosts left over after the reset mean state leaked across
                        // worlds, so the run stops.
                        if (TerrainRebuildClient.ghosts() != 0) {
                            throw new IllegalStateException(
                                    "Terrain rebuild client ghosts survived scene reset");
                        }
                        if (work == null) {
                            work = server(mc, sp -> {
                                assertServerPlayable(sp, false);
                                observeStorySettle(sp);
                                try {
                                    FightPerfSceneReset.verifyRuntimeQueues(sp.level());
                                } catch (Exception failure) {
                                    throw new IllegalStateException(
                                            "Scene reset runtime verification failed", failure);
                                }
                            });
                        } else if (done()) {
                            work = null;
                            // Each completed server check adds to the settle count. Another check
                            // is submitted until 100 settle ticks have been seen.
                            if (storySettleTicks >= 100L) {
                                enter(State.SETUP);
                            }
                        }
                    }
                }
                case SETUP -> {
                    if (work == null) {
                        beginScenario(mc);
                    } else if (done()) {
                        // Only wearer scenarios pass through the transformation step.
                        enter(scenario().wearer() ? State.TRANSFORM : State.SCENE_READY);
                    }
                }
                case TRANSFORM -> {
                    if (!done()) {
                        break;
                    }
                    scene.put("transformObservation", transformObservation);
                    scene.put("lastCameraObservation", cameraObservation(mc));
                    if (wearerTransformReady) {
                        enter(State.SCENE_READY);
                    } else {
                        // This polls the server once per completed request until the
                        // transformation is active and its cutscene has finished.
                        work = server(mc, sp -> {
                            boolean active = VollstandigTransformationServer.isVollstandigActive(sp);
                            serverCutsceneActive = VollstandigTransformationServer.isVollstandigCutsceneActive(sp);
                            transformObservation = Map.of(
                                    "active", active,
                                    "cutsceneActive", serverCutsceneActive,
                                    "gameTick", sp.level().getGameTime());
                            // Once the transformation is active and its cutscene has ended, apply the form.
                            if (active && !serverCutsceneActive) {
                                HassheinForm.qaSet(sp, true);
                                wearerTransformReady = true;
                            }
                        });
                    }
                }
                case SCENE_READY -> {
                    var cameraObservation = cameraObservation(mc);
                    scene.put("lastCameraObservation", cameraObservation);
                    // The cast assumes cameraObservation always holds a "cinematics" map. Any
                    // single true entry counts as a running cinematic and blocks readiness.
                    boolean cinematic = ((Map<?, ?>) cameraObservation.get("cinematics")).values().stream()
                            .anyMatch(Boolean.TRUE::equals);
                    Camera camera = mc.gameRenderer.mainCamera();
                    boolean workDone = done();
                    boolean stationary = scenario().enemies().isEmpty();
                    // Before the view has been selected, only server readiness, no cinematic and a
                    // camera focused on the local player are required. After selection, the camera
                    // type must also match. Stationary scenarios (no enemies) must additionally
                    // hold the ready pose.
                    boolean ready = serverSceneReady
                            && !cinematic
                            && camera != null && camera.isInitialized()
                            && camera.entity() == mc.player
                            && (!fixtureViewSelected
                            || mc.options.getCameraType() == expectedCameraType()
                            && (!stationary || readyCameraPose(mc)));
                    // Once a baseline exists, drift beyond 0.25 blocks or 0.5 degrees cancels
                    // readiness and restarts the count. Yaw is wrapped first, so 359.8 against 0.1
                    // counts as 0.3 degrees, not 359.7.
                    if (ready && fixtureViewSelected && stationary
                            && readyStableTicks > 0
                            && (camera.position().distanceTo(readyCameraPosition) > 0.25D
                            || Math.abs(Mth.wrapDegrees(camera.yRot() - readyCameraYaw)) > 0.5F
                            || Math.abs(camera.xRot() - readyCameraPitch) > 0.5F)) {
                        ready = false;
                    }
                    if (ready) {
                        // The post-increment means the baseline frame, time and camera pose are
                        // captured only on the first ready tick of a run.
                        if (readyStableTicks++ == 0) {
                            readyFrameStart = renderedFrames;
                            readyStableNs = now;
                            readyCameraPosition = camera.position();
                            readyCameraYaw = camera.yRot();
                            readyCameraPitch = camera.xRot();
                        }
                        double stableSeconds = (now - readyStableNs) / 1_000_000_000.0D;
                        // All three must hold together: 20 ready client ticks, at least 2 frames
                        // rendered since the baseline, and one full second of wall time.
                        if (readyStableTicks >= 20 && renderedFrames - readyFrameStart >= 2
                                && stableSeconds >= 1.0D) {
                            // These early returns skip both the readinessWaiting update at the
                            // bottom and maintain for this tick.
                            if (!workDone) {
                                scene.put("readinessWaiting", Map.of(
                                        "elapsedSeconds", elapsedSeconds(),
                                        "stableClientTicks", readyStableTicks,
                                        "renderedFrames", renderedFrames - readyFrameStart,
                                        "transitionReason",
                                        "waiting for the final authoritative server check"));
                                return;
                            }
                            cameraObservation = cameraObservation(mc);
                            // The benchmark view is switched exactly once. Zeroing the stable
                            // count forces a fresh baseline with the new camera, so warmup never
                            // starts on a pose captured before the switch.
                            if (!fixtureViewSelected) {
                                // Select the requested benchmark view once, then wait for a stable
                                // camera again before warmup.
                                CameraType prior = mc.options.getCameraType();
                                Map<String, Object> selection = new LinkedHashMap<>();
                                selection.put("schema", 1);
                                selection.put("applied", true);
                                selection.put("selectionCount", 1);
                                selection.put("priorCameraType", prior.name());
                                selection.put("requestedCameraType", expectedCameraType().name());
                                selection.put("elapsedSeconds", elapsedSeconds());
                                selection.put("selectedUtc", Instant.now().toString());
                                selection.put("selectedRenderFrame", renderedFrames);
                                selection.put("quietSeconds", stableSeconds);
                                selection.put("quietClientTicks", readyStableTicks);
                                selection.put("quietRenderedFrames", renderedFrames - readyFrameStart);
                                selection.put("reason",
                                        "ordinary forms and cinematic handback complete; select requested benchmark view once");
                                selection.put("observation", cameraObservation);
                                mc.options.setCameraType(expectedCameraType());
                                fixtureViewSelected = true;
                                scene.put("viewSelection", selection);
                                readyStableTicks = 0;
                                readyFrameStart = renderedFrames;
                                scene.put("readinessWaiting", Map.of(
                                        "elapsedSeconds", elapsedSeconds(),
                                        "stableClientTicks", 0,
                                        "renderedFrames", 0,
                                        "transitionReason",
                                        "waiting for the actual camera after the single view selection"));
                                return;
                            }
                            scene.put("readiness", Map.of(
                                    "schema", 1,
                                    "verified", true,
                                    "elapsedSeconds", elapsedSeconds(),
                                    "stableClientTicks", readyStableTicks,
                                    "renderedFrames", renderedFrames - readyFrameStart,
                                    "stableSeconds", stableSeconds,
                                    "observation", cameraObservation,
                                    "transitionReason",
                                    "ordinary releases ended; camera focus, type and rendered frames ready"));
                            finishRenderSliceDiagnostics();
                            publishStartupPolicy(mc);
                            // Record the server tick at which warmup starts.
                            work = server(mc, sp -> warmupStartServerTick =
                                    warmupEndServerTick = sp.level().getGameTime());
                            enter(State.WARMUP);
                            return;
                        }
                    } else {
                        // Any non-ready tick discards the stability run, so the 20 ticks, 2 frames
                        // and one second must all be met without interruption.
                        readyStableTicks = 0;
                        readyFrameStart = renderedFrames;
                    }
                    scene.put("readinessWaiting", Map.of(
                            "elapsedSeconds", elapsedSeconds(),
                            "stableClientTicks", readyStableTicks,
                            "renderedFrames", renderedFrames - readyFrameStart,
                            "transitionReason", ready
                                    ? "waiting for stable rendered frames"
                                    : "waiting for ordinary release/camera completion"));
                    maintain(mc, false);
                }
                case WARMUP -> {
                    // From tick 40, a client snapshot is taken every 20 ticks during warmup.
                    if (stateTicks >= 40 && stateTicks % 20 == 0) {
                        clientSceneSnapshot(mc, false);
                    }
                    // Leaving warmup needs the client tick count, the elapsed-seconds minimum,
                    // finished server work and NPC forms all at once. S7 also needs a recorded
                    // start tick and a server-tick span of at least warmupMinimumSeconds × 20. For
                    // example, 10 seconds needs 200 game ticks.
                    if (stateTicks >= WARM_SECONDS * 20 && elapsedSeconds() >= warmupMinimumSeconds()
                            && done() && requiredNpcFormsReady
                            && (!scenario().id().equals("S7")
                            || warmupStartServerTick >= 0L
                            && warmupEndServerTick - warmupStartServerTick
                            >= warmupMinimumSeconds() * 20L)) {
                        row.put("warmupActualSeconds", elapsedSeconds());
                        row.put("warmupStartServerTick", warmupStartServerTick);
                        row.put("warmupEndServerTick", warmupEndServerTick);
                        row.put("warmupActualServerTicks", warmupEndServerTick - warmupStartServerTick);
                        row.put("sampleStartUtc", Instant.now().toString());
                        resetPlayability();
                        work = server(mc, sp -> {
                            // A refused recast in an overdrive scenario fails the window before
                            // sampling starts.
                            if (scenario().overdrive() && !GiftBallDeluxeAbility.recast(sp)) {
                                throw new IllegalStateException("Lethal Overdrive recast refused");
                            }
                            resetWorkload(sp);
                            serverSampling = true;
                        });
                        enter(State.SAMPLE_START);
                    } else {
                        maintain(mc, false);
                    }
                }
                case SAMPLE_START -> {
                    if (done()) {
                        if (RetainedFaceAudit.ENABLED) {
                            if (Boolean.getBoolean("bleachcraft.retainedFace.qaDistinctActors")) {
                                configureRetainedQa(mc);
                            }
                            Map<String, Object> retained = new LinkedHashMap<>();
                            retained.put("schema", "bleachcraft-retained-face-sample-v1");
                            retained.putAll(RetainedTimingMetadata.create(
                                    Boolean.getBoolean("bleachcraft.retainedFace.performanceMeasurement"),
                                    Boolean.getBoolean("bleachcraft.retainedFace.qaDistinctActors"),
                                    FightPerfEyePairFidelity.enabled(),
                                    HumanoidWorkAudit.enabled(),
                                    RenderTimelineObserver.requestedFor(
                                            SESSION, scenario().id(), OUTPUT)));
                            retained.put("start", RetainedFaceAudit.snapshot());
                            row.put("retainedFaceGeometry", retained);
                        }
                        // The start snapshot moves from the row into the playability record, so it
                        // appears only once.
                        playability.put("sampleStart", row.remove("playabilitySampleStart"));
                        clientSceneChecks = 0;
                        scene.put("clientStart", clientSceneSnapshot(mc, true));
                        Map<String, Object> eyePairs = new LinkedHashMap<>();
                        eyePairs.put("schema", "bleachcraft-eye-pair-sample-v1");
                        eyePairs.put("start", FaceEyePairingCompat.qaSnapshot());
                        row.put("eyePairGeometry", eyePairs);
                        // Any active diagnostic marks the window as excluded from timing analysis.
                        // The garment proof and skin allocation audit also make the measurement
                        // invalid.
                        if (RenderTimelineObserver.prepare(
                                SESSION, windowId(), scenario().id(), OUTPUT)) {
                            row.put("timingAnalysis", "EXCLUDED_ALL_WINDOWS");
                        }
                        if (RigidGroupedProof.requested()) {
                            row.put("timingAnalysis", "EXCLUDED_ALL_WINDOWS");
                            row.put("rigidGroupedProofRequested", true);
                        }
                        if (GarmentGpuProof.requested()) {
                            row.put("timingAnalysis", "EXCLUDED_ALL_WINDOWS");
                            row.put("measurementValid", false);
                            row.put("garmentGpuProofRequested", true);
                        }
                        FightPerfMetrics.begin(windowId());
                        if (HumanoidWorkAudit.enabled()) {
                            row.put("timingAnalysis", "EXCLUDED_ALL_WINDOWS");
                            HumanoidWorkAudit.beginWindow(SESSION, windowId(), mc.level);
                            HumanoidWorkAudit.register(mc.player, "localPlayer");
                            // Register the client entity of every scene actor; a missing one fails the scene.
                            for (UUID actor : sceneActorIds) {
                                Entity entity = null;
                                for (Entity candidate : mc.level.entitiesForRendering()) {
                                    if (candidate.getUUID().equals(actor)) {
                                        entity = candidate;
                                        break;
                                    }
                                }
                                if (entity == null) {
                                    throw sceneFailure("Work audit actor missing: " + actor);
                                }
                                HumanoidWorkAudit.register(entity, "sceneNpc");
                            }
                            humanoidResidentSnapshot();
                        }
                        if (SkinAllocationAudit.ENABLED) {
                            row.put("timingAnalysis", "EXCLUDED_ALL_WINDOWS");
                            row.put("measurementValid", false);
                            SkinAllocationAudit.beginWindow(SESSION, windowId());
                        }
                        HairClipReuseDiagnostic.beginWindow(windowId(), SESSION);
                        Map<String, Object> clipPlans = new LinkedHashMap<>();
                        clipPlans.put("schema", "bleachcraft-hair-clip-plan-sample-v1");
                        clipPlans.put("window", windowId());
                        clipPlans.put("auditSession", SESSION);
                        clipPlans.put("start", HairClipPlanCache.snapshot());
                        row.put("hairClipPlanCache", clipPlans);
                        sampling = true;
                        sampleNs = System.nanoTime();
                        RenderTimelineObserver.start();
                        capturedA = false;
                        capturedB = false;
                        enter(State.SAMPLE);
                    }
                }
                case SAMPLE -> {
                    // Skin allocation data is invalidated when the client level no longer matches
                    // the level the window began with.
                    if (SkinAllocationAudit.ENABLED
                            && !HumanoidWorkAudit.windowLevelMatches(mc.level)) {
                        SkinAllocationAudit.invalidateLevel();
                    }
                    if (!inWorld) {
                        throw new IllegalStateException("World lost during sample");
                    }
                    checkClientActors(mc, true);
                    if (stateTicks % 20 == 0) {
                        clientSceneSnapshot(mc, false);
                    }
                    double seconds = (now - sampleNs) / 1_000_000_000.0D;
                    // Each screenshot is taken once per window. Because the sample lasts at least
                    // 30 seconds and these checks run before the end check in the same tick, both
                    // the 5 s and 25 s shots are always requested before sampling stops.
                    if (!capturedA && seconds >= 5.0D) {
                        capturedA = true;
                        capture(mc, "05s");
                    }
                    if (!capturedB && seconds >= 25.0D) {
                        capturedB = true;
                        capture(mc, "25s");
                    }
                    // Sampling ends only after the configured duration and once any outstanding
                    // server work has completed.
                    if (seconds >= SAMPLE_SECONDS && done()) {
                        sampling = false;
                        RenderTimelineObserver.cutoff();
                        // The timeline sample is closed even when collecting the metrics throws,
                        // so the observer is not left running into the next window.
                        try {
                            row.put("metrics", FightPerfMetrics.end());
                        } finally {
                            finishRenderTimelineSample();
                        }
                        finishHumanoidWorkSample(false);
                        finishEyePairSample(false);
                        finishRetainedFaceSample(false);
                        row.put("hairClipReuseDiagnostic",
                                HairClipReuseDiagnostic.endWindow(windowId(), SESSION, false));
                        finishHairClipPlanSample(false);
                        // Server-side sampling stops only after the client has closed all of its
                        // window data.
                        work = server(mc, sp -> {
                            serverSampling = false;
                            finishWorkload(sp);
                        });
                        enter(State.SAMPLE_END);
                    } else {
                        maintain(mc, true);
                    }
                }
                case SAMPLE_END -> {
                    // The window is not scored until server work has finished and every requested
                    // screenshot has reported back.
                    if (done() && screenshotsPending == 0) {
                        scene.put("clientEnd", clientSceneSnapshot(mc, true));
                        finishScene();
                        finishPlayability();
                        List<String> invalidReasons = new ArrayList<>();
                        if (row.containsKey("workloadFailure")) {
                            invalidReasons.add(String.valueOf(row.get("workloadFailure")));
                        }
                        if (!Boolean.TRUE.equals(scene.get("valid"))) {
                            invalidReasons.add("scene invalid: " + scene.get("failures"));
                        }
                        if (!Boolean.TRUE.equals(playability.get("valid"))) {
                            invalidReasons.add("playability invalid: " + playability.get("failures"));
                        }
                        row.put("screenshotErrors", new ArrayList<>(SHOT_ERRORS));
                        if (!SHOT_ERRORS.isEmpty()) {
                            row.put("valid", false);
                            invalidReasons.add("screenshot errors: " + SHOT_ERRORS);
                        }
                        // This assumes SAMPLE stored a metrics map. Either validity flag being
                        // anything other than true invalidates the row.
                        Map<String, Object> metrics = (Map<String, Object>) row.get("metrics");
                        if (!Boolean.TRUE.equals(metrics.get("duration_valid"))
                                || !Boolean.TRUE.equals(metrics.get("frame_distribution_valid"))) {
                            row.put("valid", false);
                            invalidReasons.add("metrics invalid: duration_valid="
                                    + metrics.get("duration_valid")
                                    + ", frame_distribution_valid="
                                    + metrics.get("frame_distribution_valid"));
                        }
                        row.put("nativeWindowEnd", backgroundState(mc));
                        row.put("sampleEndUtc", Instant.now().toString());
                        row.put("settingsEnd", settings(mc));
                        // Settings are compared with the snapshot taken once before the pristine
                        // save. Any change during a window makes that window invalid.
                        if (!settings(mc).equals(REPORT.get("settings"))) {
                            row.put("valid", false);
                            row.put("settingsChanged", true);
                            invalidReasons.add("settings changed during sample");
                        }
                        row.put("invalidReasons", invalidReasons);
                        RESULTS.add(row);
                        writeReport("running", null);
                        // A row counts as valid only when its valid entry is exactly true. The
                        // first invalid window ends the whole audit with the collected reasons.
                        if (!Boolean.TRUE.equals(row.get("valid"))) {
                            finish(mc, new IllegalStateException(
                                    "Invalid measurement window " + windowId() + ": "
                                            + String.join("; ", invalidReasons)));
                            break;
                        }
                        // Each scenario is measured REPEATS times in a row before moving on. With
                        // 3 repeats, scenario 0 runs as repeats 1, 2 and 3, then index advances.
                        if (++repeat > REPEATS) {
                            repeat = 1;
                            index++;
                        }
                        // After the last scenario, at most one follow-up runs: the garment proof
                        // wins over the grouped proof, which wins over eye-pair fidelity.
                        if (index >= MATRIX.size()) {
                            if (GarmentGpuProof.requested()) {
                                beginGarmentProof(mc);
                                enter(State.GARMENT_PROOF);
                                break;
                            }
                            if (RigidGroupedProof.requested()) {
                                beginGroupedProof(mc);
                                enter(State.GROUPED_PROOF);
                                break;
                            }
                            if (FightPerfEyePairFidelity.enabled()) {
                                Scenario last = MATRIX.getLast();
                                // Eye-pair fidelity reuses the final measured scene, so that scene
                                // must be exactly S2 with ten plain actors, no dome, wearer,
                                // overdrive or enemies, and first-person view.
                                if (last.id().equals("S2") && last.plainCount() == 10
                                        && !last.dome() && !last.wearer()
                                        && !last.overdrive() && !last.thirdPerson()
                                        && last.enemies().isEmpty()) {
                                    // The fidelity pass needs the shader pack flag from the
                                    // pre-warmup receipt. Without that receipt it fails instead of
                                    // guessing.
                                    if (REPORT.get("irisImmediatePrewarmup") instanceof Map<?, ?> receipt
                                            && receipt.get("packInUse") instanceof Boolean packInUse) {
                                        eyePairFidelity = new FightPerfEyePairFidelity(
                                                mc, Path.of(OUTPUT), sceneActorIds, packInUse);
                                        enter(State.EYE_PAIR_FIDELITY);
                                        break;
                                    }
                                    throw new IllegalStateException(
                                            "Eye fidelity requires the actual prewarmup shader receipt");
                                }
                                throw new IllegalStateException(
                                        "Eye fidelity requires the final measured scene to be exact S2");
                            }
                            finish(mc, null);
                        } else {
                            // More windows remain. The world is stopped, so the next window starts
                            // again from the saved pristine scene.
                            stopWorld(mc);
                        }
                    }
                }
                case EYE_PAIR_FIDELITY -> {
                    // A failure was caught earlier while fidelity ran. Each tick just waits here
                    // until the pending screenshot is written or the drain deadline passes, then
                    // finishes with that stored failure.
                    if (eyePairFidelityFailure != null) {
                        if (eyePairFidelity.screenshotPending()
                                && now < eyePairFidelityDrainDeadlineNs) {
                            break;
                        }
                        finish(mc, eyePairFidelityFailure);
                    } else if (eyePairFidelity.tick(mc, renderedFrames)) {
                        finish(mc, null);
                    }
                }
                case GROUPED_PROOF -> {
                    if (tickGroupedProof(mc)) {
                        finish(mc, null);
                    }
                }
                case GARMENT_PROOF -> {
                    verifyGarmentFixture(mc);
                    GarmentGpuProof.poll();
                    if (GarmentGpuProof.failure() != null) {
                        throw new IllegalStateException("Garment proof failed: "
                                + GarmentGpuProof.failure());
                    }
                    if (GarmentGpuProof.complete()) {
                        finish(mc, null);
                    }
                }
                default -> {
                }
            }
        } catch (Throwable e) {
            // Every failure in a tick ends up here, including deadline, frame and scene failures.
            // Only the first failure seen while eye-pair fidelity is active is kept and reported.
            // Later failures still restore the client again but do not replace that first cause.
            Throwable failure = e;
            if (eyePairFidelity != null) {
                // Restore the client, then let a pending fidelity screenshot finish for up to
                // five seconds before the first failure is reported.
                eyePairFidelity.restore(mc);
                long failureNow = System.nanoTime();
                if (eyePairFidelityFailure == null) {
                    eyePairFidelityFailure = failure;
                    eyePairFidelityDrainDeadlineNs = failureNow + 5_000_000_000L;
                }
                if (eyePairFidelity.screenshotPending()
                        && failureNow < eyePairFidelityDrainDeadlineNs) {
                    // Going back into EYE_PAIR_FIDELITY lets that state's drain branch keep
                    // waiting on the pending screenshot. It reports the stored failure once the
                    // screenshot completes or the five seconds run out.
                    state = State.EYE_PAIR_FIDELITY;
                    return;
                }
                failure = eyePairFidelityFailure;
            }
            finish(mc, failure);
        }
    }
}
