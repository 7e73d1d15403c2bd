package net.mcreator.bleachcraft.client.qa;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.compat.FaceEyePairingCompat;
import net.mcreator.bleachcraft.client.npc.HumanNpcClient;
import net.mcreator.bleachcraft.client.render.garment.GarmentGpuProof;
import net.mcreator.bleachcraft.client.render.garment.GarmentGpuStaging;
import net.mcreator.bleachcraft.client.render.player.GarmentPhysics;
import net.mcreator.bleachcraft.client.render.player.HairClipPlanCache;
import net.mcreator.bleachcraft.client.render.player.HairClipReuseDiagnostic;
import net.mcreator.bleachcraft.client.render.player.HairPhysics;
import net.mcreator.bleachcraft.client.render.player.HassheinRestPayloadCache;
import net.mcreator.bleachcraft.client.render.player.RetainedFaceAudit;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuPassProfiler;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuScreenBounds;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupCore;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedScreenMetrics;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientResourceLoadFinishedEvent;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class FightPerfClientAudit {
    private static final String OUTPUT = System.getProperty("bleachcraft.fightPerfAudit", "");
    private static final String SESSION = System.getProperty("bleachcraft.fightPerfSession", "");
    private static volatile List<UUID> sceneActorIds = List.of();
    private static Map<String, Object> scene;
    private static volatile Map<String, Object> transformObservation = Map.of();
    /**
     * Out-of-range properties are clamped, not rejected: repeats stay in 1..3, warmup 10..120 s
     * and sample 30..120 s. Asking for 5 s of warmup still runs 10 s.
     */
    private static final int REPEATS = Math.clamp(Integer.getInteger("bleachcraft.fightPerfRepeats", 3), 1, 3);
    private static final int WARM_SECONDS = Math.clamp(Integer.getInteger("bleachcraft.fightPerfWarmupSeconds", 10), 10, 120);
    private static final int SAMPLE_SECONDS = Math.clamp(Integer.getInteger("bleachcraft.fightPerfSampleSeconds", 30), 30, 120);
    private static final Map<String, Object> REPORT = new LinkedHashMap<>();
    private static final List<Map<String, Object>> RESULTS = new ArrayList<>();
    private static final List<Scenario> MATRIX = new ArrayList<>();

    private enum State { TITLE, LOAD, CHARACTER_CHOICE, CHARACTER_RACE, CHARACTER_FINISH, CHARACTER_HOME_LOAD, CHARACTER_SETTLE, TELEPORT, PRISTINE_SAVE, SCENE_STOP, SCENE_RESTORE, SCENE_LOAD, CHARACTER_SELECT_WAIT, SETUP, TRANSFORM, SCENE_READY, WARMUP, SAMPLE_START, SAMPLE, SAMPLE_END, EYE_PAIR_FIDELITY, GROUPED_PROOF, GARMENT_PROOF, DONE }

    private static State state = State.TITLE;
    private static long startedNs;
    private static int index;
    private static int repeat = 1;
    private static String worldId;
    private static boolean finished;
    private static boolean sampling;
    private static boolean renderSliceDiagnosticsStarted;
    private static boolean renderSliceDiagnosticsFinished;
    private static final FightPerfStartupPolicy STARTUP_POLICY = new FightPerfStartupPolicy();
    private static Map<String, Object> startupPolicyPrewarmup;
    private static FightPerfEyePairFidelity eyePairFidelity;
    private static boolean groupedProofStarted;
    private static boolean garmentProofDisarmed;
    private static CameraType previousCamera;
    private static boolean previousPause;
    private static Path ownedWorldPath;
    private static Map<String, Object> row;
    private static Map<String, Object> playability;
    private static final List<String> PLAYABILITY_FAILURES = Collections.synchronizedList(new ArrayList<>());
    private static boolean metricFrameStarted;

    private static long overallDeadlineSeconds() {
        // Budget is a fixed 600 s plus, per scenario and repeat, warmup + sample + 180 s of setup
        // slack. With 4 scenarios, 3 repeats and the 10/30 s minimums: 600 + 12 × 220 = 3240 s.
        return 600L + MATRIX.size() * REPEATS * (WARM_SECONDS + SAMPLE_SECONDS + 180L);
    }

    private static Map<String, Object> settings(Minecraft mc) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("width", mc.getWindow().getWidth());
        out.put("height", mc.getWindow().getHeight());
        out.put("vsync", mc.options.enableVsync().get());
        out.put("maxFps", mc.options.framerateLimit().get());
        out.put("renderDistance", mc.options.renderDistance().get());
        out.put("simulationDistance", mc.options.simulationDistance().get());
        out.put("fov", mc.options.fov().get());
        out.put("bobView", mc.options.bobView().get());
        return out;
    }

    private static Map<String, Object> backgroundState(Minecraft mc) {
        long handle = mc.getWindow().handle();
        return Map.of(
                "visible", GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_VISIBLE) != 0,
                "focused", GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_FOCUSED) != 0);
    }

    /**
     * Fails fast unless background QA was requested and the window is neither visible nor focused.
     */
    private static void verifyBackground(Minecraft mc) {
        if (!Boolean.getBoolean("bleachcraft.qaBackground")) {
            throw new IllegalStateException("Background QA is required");
        }
        Map<String, Object> window = backgroundState(mc);
        if (Boolean.TRUE.equals(window.get("visible")) || Boolean.TRUE.equals(window.get("focused"))) {
            throw new IllegalStateException("QA window became visible or focused: " + window);
        }
    }

    /**
     * Flat survival world with a fixed seed, so every run generates the same terrain. The marker
     * records the same seed.
     */
    private static void createWorld(Minecraft mc) {
        mc.createWorldOpenFlows().createFreshLevel(worldId, new LevelSettings(
                "Fight Performance QA",
                GameType.SURVIVAL,
                LevelSettings.DifficultySettings.DEFAULT,
                true,
                WorldDataConfiguration.DEFAULT), new WorldOptions(260223L, true, false),
                registries -> registries
                        .lookupOrThrow(Registries.WORLD_PRESET)
                        .getOrThrow(WorldPresets.FLAT)
                        .value().createWorldDimensions(), mc.gui.screen());
    }

    /**
     * The running server's world must sit exactly at saves/<worldId> after normalization.
     * Otherwise nothing is marked and the audit fails. Later ownership checks rely on
     * `ownedWorldPath` and the marker file written here.
     */
    private static void markWorld(Minecraft mc) throws Exception {
        Path path = mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT)
                .toAbsolutePath().normalize();
        Path expected = mc.gameDirectory.toPath().resolve("saves").resolve(worldId)
                .toAbsolutePath().normalize();
        if (!path.equals(expected)) {
            throw new IllegalStateException("Unexpected world path: " + path);
        }
        ownedWorldPath = path;
        REPORT.put("world_path", path.toString());
        // configureRetainedQa re-reads owner, session and world from this marker. Keep these keys
        // and values in step with that check.
        Files.writeString(path.resolve(".bleachcraft-fightperf-qa"), json(Map.of(
                "owner", "FightPerfClientAudit",
                "session", SESSION,
                "world", worldId,
                "seed", Long.valueOf(260223L),
                "createdUtc", Instant.now().toString())));
        writeReport("running", null);
    }

    /**
     * Nulls are serialized, so absent diagnostics show up as explicit nulls rather than missing
     * keys.
     */
    private static String json(Object value) {
        return new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(value);
    }

    /**
     * Progress writes are best-effort: errors are logged, never thrown.
     */
    private static void writeProgress(String status) {
        try {
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("status", status);
            value.put("state", state.name());
            // windowId() is called only while index is still inside MATRIX.
            value.put("window", index < MATRIX.size() ? windowId() : "complete");
            value.put("repeat", repeat);
            value.put("updatedUtc", Instant.now().toString());
            // Nanoseconds to seconds: 1_500_000_000 ns reports as 1.5.
            value.put("elapsedSeconds", (System.nanoTime() - startedNs) / 1_000_000_000.0);
            value.put("world", worldId);
            value.put("session", SESSION);
            if (FightPerfStartupPolicy.requested()) {
                value.put("startupPolicyPrewarmupPublished", startupPolicyPrewarmup != null);
            }
            value.put("characterSetup", characterSetupDiagnostics());
            value.put("transformObservation", transformObservation);
            if (scene != null) {
                value.put("lastCameraObservation", scene.get("lastCameraObservation"));
                value.put("readinessWaiting", scene.get("readinessWaiting"));
            }
            Files.createDirectories(Path.of(OUTPUT));
            Files.writeString(Path.of(OUTPUT, "fight-perf-progress.json"), json(value));
        } catch (Exception failure) {
            BleachcraftMod.LOGGER.error("[fight-perf] progress write", failure);
        }
    }

    /**
     * The report is valid only when the status is "done", every scenario × repeat produced a row
     * (4 × 3 needs 12), and every row is itself valid. A failed write is logged and does not
     * interrupt the audit.
     */
    private static void writeReport(String status, Throwable failure) {
        try {
            REPORT.put("status", status);
            REPORT.put("results", new ArrayList<>(RESULTS));
            // RESULTS is copied so later appends do not change an already published report.
            REPORT.put("valid", status.equals("done")
                    && RESULTS.size() == MATRIX.size() * REPEATS
                    && RESULTS.stream().allMatch(result -> Boolean.TRUE.equals(result.get("valid"))));
            if (failure != null) {
                REPORT.put("failure", failure.toString());
                REPORT.put("failedState", state.name());
                REPORT.put("characterSetupFailure", characterSetupDiagnostics());
                if (row != null) {
                    REPORT.put("partialWindow", row);
                }
            }
            Files.createDirectories(Path.of(OUTPUT));
            Files.writeString(Path.of(OUTPUT, "fight-perf-audit.json"), json(REPORT));
        } catch (Exception failureToWrite) {
            BleachcraftMod.LOGGER.error("[fight-perf] report write", failureToWrite);
        }
    }

    /**
     * The flag is set before stopping, so a failed write cannot stop the diagnostics twice.
     * finish() uses the same flag to choose the aborted path.
     */
    private static void finishRenderSliceDiagnostics() throws Exception {
        if (renderSliceDiagnosticsFinished) {
            return;
        }
        renderSliceDiagnosticsFinished = true;
        Map<String, Object> bounds = ReiatsuScreenBounds.stopDiagnostics();
        Files.createDirectories(Path.of(OUTPUT));
        Files.writeString(Path.of(OUTPUT, "bounds-prewarmup.json"), json(bounds));
        REPORT.put("boundsPrewarmup", bounds);
        REPORT.put("irisImmediatePrewarmup", IrisImmediateVertexAudit.run(Path.of(OUTPUT)));
    }

    /**
     * Publishes once, and only when requested. It must run after markWorld: `ownedWorldPath` must
     * be set, and toRealPath throws unless the output, game and world directories all exist.
     */
    private static void publishStartupPolicy(Minecraft mc) throws Exception {
        if (!FightPerfStartupPolicy.requested() || startupPolicyPrewarmup != null) {
            return;
        }
        LinkedHashMap<String, Boolean> effective = new LinkedHashMap<>();
        effective.put("hassheinRestPayloadsDisabled", HassheinRestPayloadCache.disabled());
        effective.put("garmentGpuEnabled", GarmentGpuStaging.enabled());
        effective.put("garmentGpuProofRequested", GarmentGpuProof.requested());
        effective.put("garmentGpuProofActive", GarmentGpuProof.active());
        effective.put("rigidGroupedEnabled", RigidGroupCore.enabled());
        RigidGroupedScreenMetrics.Snapshot rigidMetrics = RigidGroupedScreenMetrics.snapshot();
        effective.put("rigidGroupedScreenMetricsEnabled", rigidMetrics.enabled());
        effective.put("rigidGroupedScreenMetricsProductionEnabled", rigidMetrics.productionEnabled());
        effective.put("rigidGroupedProofRequested", RigidGroupedProof.requested());
        effective.put("rigidGroupedProofActive", RigidGroupedProof.active());
        // Admission diagnostics count as effective only when the property is set and the grouped
        // proof was also requested.
        effective.put("rigidAdmissionDiagnosticsEnabled", Boolean.getBoolean(
                "bleachcraft.fightPerfRigidAdmissionDiagnostics") && RigidGroupedProof.requested());
        effective.put("retainedFaceEnabled", RetainedFaceAudit.ENABLED);
        effective.put("retainedFaceDistinctActors", RetainedFaceAudit.QA
                && Boolean.getBoolean("bleachcraft.retainedFace.qaDistinctActors"));
        effective.put("retainedFacePerformanceMeasurement",
                Boolean.getBoolean("bleachcraft.retainedFace.performanceMeasurement"));
        effective.put("hairClipReuseDiagnosticEnabled", HairClipReuseDiagnostic.ENABLED);
        effective.put("humanoidWorkAuditEnabled", HumanoidWorkAudit.enabled());
        effective.put("renderTimelineObserverConfigured", RenderTimelineObserver.configured());
        effective.put("reiatsuPassProfilerConfigured", ReiatsuPassProfiler.configured());
        effective.put("eyePairFidelityEnabled", FightPerfEyePairFidelity.enabled());
        effective.put("qaBackgroundEnabled", Boolean.getBoolean("bleachcraft.qaBackground"));
        effective.put("recordingFinalizerEnabled", Boolean.getBoolean("bleachcraft.fightPerfFinalizeRecording"));
        Map<String, Object> receipt = STARTUP_POLICY.publish(new FightPerfStartupPolicy.Context(
                SESSION, worldId, Path.of(OUTPUT).toRealPath(), mc.gameDirectory.toPath().toRealPath(),
                ownedWorldPath.toRealPath(), state.name(), windowId(), repeat, index),
                FightPerfStartupPolicy.currentProcess(), Map.of(
                        "audit", FightPerfStartupPolicy.codeOrigin(FightPerfClientAudit.class),
                        "hassheinCache", FightPerfStartupPolicy.codeOrigin(HassheinRestPayloadCache.class)),
                FightPerfStartupPolicy.actualProperties(), effective);
        REPORT.put("startupPolicyPrewarmup", receipt);
        startupPolicyPrewarmup = receipt;
    }

    @SubscribeEvent
    public static void hairClipDiagnosticReload(ClientResourceLoadFinishedEvent event) {
        HairClipReuseDiagnostic.resourcesReloaded();
    }

    /**
     * Fills in the sample map already stored in the row. It does nothing when no start sample was
     * recorded.
     */
    private static void finishEyePairSample(boolean partial) {
        if (row == null || !(row.get("eyePairGeometry") instanceof Map<?, ?> raw)) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> sample = (Map<String, Object>) raw;
        sample.put("end", FaceEyePairingCompat.qaSnapshot());
        sample.put("partial", partial);
    }

    /**
     * Deltas are end minus start per counter; for example, hits going from 120 to 150 gives 30.
     * The start snapshot must hold every listed counter and "generation", or the unboxing throws.
     */
    private static void finishHairClipPlanSample(boolean partial) {
        if (row == null || !(row.get("hairClipPlanCache") instanceof Map<?, ?> raw)) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> sample = (Map<String, Object>) raw;
        Map<String, Object> start = (Map<String, Object>) sample.get("start");
        Map<String, Object> end = HairClipPlanCache.snapshot();
        Map<String, Object> delta = new LinkedHashMap<>();
        for (String name : List.of("hits", "misses", "admissions", "completedReplays",
                "replayedCommands", "evictions", "clears")) {
            delta.put(name, ((Number) end.get(name)).longValue() - ((Number) start.get(name)).longValue());
        }
        sample.put("end", end);
        sample.put("delta", delta);
        sample.put("partial", partial);
        // Marks windows where the cache generation moved during sampling.
        sample.put("generationChanged", !start.get("generation").equals(end.get("generation")));
    }

    /**
     * Preconditions: fidelity enabled, the distinct-actor flag set, scenario S2 with exactly 10
     * actors, and an integrated server. The world path and the marker must also match this
     * session's owned world. Any mismatch throws before actors are configured.
     */
    private static void configureRetainedQa(Minecraft mc) throws Exception {
        if (!FightPerfEyePairFidelity.enabled()
                || !Boolean.getBoolean("bleachcraft.retainedFace.qaDistinctActors")
                || !"S2".equals(scenario().id()) || sceneActorIds.size() != 10
                || mc.getSingleplayerServer() == null) {
            throw new IllegalStateException(
                    "Retained diagnostic requires explicit fidelity/distinct-actor flags and exact owned S2");
        }
        Path actual = mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT)
                .toAbsolutePath().normalize();
        if (ownedWorldPath == null || !actual.equals(ownedWorldPath)) {
            throw new IllegalStateException("Retained diagnostic world path is not owned");
        }
        JsonObject marker = JsonParser.parseString(
                Files.readString(actual.resolve(".bleachcraft-fightperf-qa"))).getAsJsonObject();
        if (!SESSION.equals(marker.get("session").getAsString())
                || !worldId.equals(marker.get("world").getAsString())
                || !"FightPerfClientAudit".equals(marker.get("owner").getAsString())) {
            throw new IllegalStateException("Retained diagnostic world marker differs");
        }
        RetainedFaceAudit.configureActors(sceneActorIds);
    }

    /**
     * With the work audit inactive, the skin audit is still closed once, with an empty receipt.
     * The containsKey check keeps an earlier result from being overwritten.
     */
    private static void finishHumanoidWorkSample(boolean partial) {
        if (!HumanoidWorkAudit.active()) {
            if (SkinAllocationAudit.ENABLED && row != null && !row.containsKey("skinAllocationAudit")) {
                row.put("skinAllocationAudit", SkinAllocationAudit.endWindow(partial, Map.of()));
            }
            return;
        }
        // Resident counts are taken before endWindow so they fall inside the window being closed.
        humanoidResidentSnapshot();
        Map<String, Object> receipt = HumanoidWorkAudit.endWindow(partial);
        if (SkinAllocationAudit.ENABLED && row != null) {
            // The skin audit receives the humanoid receipt, so it must be closed after
            // HumanoidWorkAudit.
            row.put("skinAllocationAudit", SkinAllocationAudit.endWindow(partial, receipt));
        }
        if (row != null) {
            row.put("humanoidWorkAudit", receipt);
        }
        metricFrameStarted = false;
    }

    private static void humanoidResidentSnapshot() {
        HumanNpcClient.auditResidents();
        HairPhysics.auditResidents();
        GarmentPhysics.auditResidents();
    }

    private static void finishRetainedFaceSample(boolean partial) {
        if (row == null || !(row.get("retainedFaceGeometry") instanceof Map<?, ?> raw)) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> sample = (Map<String, Object>) raw;
        sample.put("end", RetainedFaceAudit.snapshot());
        sample.put("partial", partial);
    }

    /**
     * A finalization error becomes a marker in the row instead of propagating, so teardown
     * continues.
     */
    private static void finishRenderTimelineSample() {
        try {
            Map<String, Object> receipt = RenderTimelineObserver.finish();
            if (receipt != null && row != null) {
                row.put("renderTimelineObserver", receipt);
            }
        } catch (RuntimeException observerFailure) {
            if (row != null) {
                row.put("renderTimelineObserverFailure", "FINALIZATION_FAILED");
            }
        }
    }

    /**
     * Runs teardown exactly once. The two proofs are closed ahead of the `finished` guard, so a
     * repeated call still reaches them. Every later failure is either adopted as the primary
     * failure or attached as suppressed, so one teardown error never hides another.
     */
    private static void finish(Minecraft mc, Throwable failure) {
        if (GarmentGpuProof.requested() && !garmentProofDisarmed) {
            try {
                endGarmentProof(failure == null ? "audit_finish" : "audit_failure: " + failure);
            } catch (Throwable proofFailure) {
                if (failure == null) {
                    failure = proofFailure;
                } else {
                    failure.addSuppressed(proofFailure);
                }
            }
        }
        if (groupedProofStarted) {
            if (failure != null) {
                RigidGroupedProof.fail(failure.toString());
            }
            try {
                endGroupedProof(failure == null ? "audit_finish" : "audit_failure");
            } catch (Throwable proofFailure) {
                if (failure == null) {
                    failure = proofFailure;
                } else {
                    failure.addSuppressed(proofFailure);
                }
            }
        }
        if (finished) {
            return;
        }
        finished = true;
        // The timeline observer is cut off before metrics are closed, so teardown work is not
        // attributed to the sample.
        RenderTimelineObserver.cutoff();
        // Captured before the flag is cleared, because the partial diagnostic samples below depend
        // on whether a window was mid-sample.
        boolean sampleWasActive = sampling;
        if (sampling) {
            sampling = false;
            try {
                if (row != null) {
                    row.put("partialMetrics", FightPerfMetrics.end());
                }
            } catch (Throwable ignored) {
            }
        }
        finishRenderTimelineSample();
        if (eyePairFidelity != null) {
            try {
                REPORT.put("eyePairFidelity", eyePairFidelity.complete(mc, failure));
            } catch (Throwable fidelityWriteFailure) {
                // If completing the fidelity run throws, restore is called directly so the client
                // is not left in the fidelity configuration.
                eyePairFidelity.restore(mc);
                if (failure == null) {
                    failure = fidelityWriteFailure;
                } else {
                    failure.addSuppressed(fidelityWriteFailure);
                }
            }
        }
        // Only a diagnostic that started but never reached the normal finish is stopped here. It
        // goes to a separate "aborted" file so it is never mistaken for a complete prewarmup
        // result.
        if (renderSliceDiagnosticsStarted && !renderSliceDiagnosticsFinished) {
            renderSliceDiagnosticsFinished = true;
            Map<String, Object> aborted = ReiatsuScreenBounds.stopDiagnostics();
            REPORT.put("boundsPrewarmupAborted", aborted);
            try {
                Files.createDirectories(Path.of(OUTPUT));
                Files.writeString(Path.of(OUTPUT, "bounds-prewarmup-aborted.json"), json(aborted));
            } catch (Exception diagnosticWriteFailure) {
                BleachcraftMod.LOGGER.error("[fight-perf] aborted diagnostic write", diagnosticWriteFailure);
            }
        }
        if (sampleWasActive) {
            if (row != null) {
                row.put("hairClipReuseDiagnostic", HairClipReuseDiagnostic.endWindow(
                        windowId(), SESSION, true));
            }
            finishHairClipPlanSample(true);
            finishEyePairSample(true);
            finishRetainedFaceSample(true);
        }
        finishHumanoidWorkSample(failure != null);
        // A row already committed to RESULTS is not finalized a second time. The failure text is
        // added at most once.
        if (row != null && playability != null && !RESULTS.contains(row)) {
            if (failure != null && !PLAYABILITY_FAILURES.contains(failure.toString())) {
                PLAYABILITY_FAILURES.add(failure.toString());
            }
            finishPlayability();
            if (scene != null) {
                finishScene();
            }
        }
        if (failure != null) {
            BleachcraftMod.LOGGER.error("[fight-perf] audit failed", failure);
        }
        if (RetainedFaceAudit.ENABLED) {
            // Snapshots before and after clearing show what the cleanup released.
            REPORT.put("retainedFaceBeforeCleanup", RetainedFaceAudit.snapshot());
            RetainedFaceAudit.clearQa();
            REPORT.put("retainedFaceAfterCleanup", RetainedFaceAudit.snapshot());
        }
        try {
            // The last committed window's end time bounds the recording. It is null when no window
            // completed.
            String sampleEnd = RESULTS.isEmpty() ? null : (String) RESULTS.getLast().get("sampleEndUtc");
            Map<String, Object> recording = FightPerfRecordingFinalizer.finish(
                    OUTPUT, SESSION, worldId, sampleEnd);
            if (recording != null) {
                REPORT.put("recordingFinalization", recording);
                // Once a recording was finalized, timing from every window is marked excluded. A
                // status other than COMPLETE turns the run into a failure.
                REPORT.put("timingAnalysis", "EXCLUDED_ALL_WINDOWS");
                if (!"COMPLETE".equals(recording.get("status"))) {
                    Throwable recordingFailure = new IllegalStateException(
                            "QA recording finalization failed: " + recording.get("failure"));
                    if (failure == null) {
                        failure = recordingFailure;
                    } else {
                        failure.addSuppressed(recordingFailure);
                    }
                }
            }
            // The report is written before state becomes DONE, so "failedState" still names the
            // state the run failed in.
            writeReport(failure == null ? "done" : "failed", failure);
            state = State.DONE;
            writeProgress(failure == null ? "done" : "failed");
        } finally {
            if (previousCamera != null) {
                mc.options.setCameraType(previousCamera);
            }
            mc.options.pauseOnLostFocus = previousPause;
            mc.stop();
        }
    }
}
