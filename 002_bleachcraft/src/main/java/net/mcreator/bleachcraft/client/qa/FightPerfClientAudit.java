package net.mcreator.bleachcraft.client.qa;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.mcreator.bleachcraft.client.render.garment.GarmentGpuProof;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedGpuProof;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * Registered for the client side only. The handlers are static and read shared static state.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class FightPerfClientAudit {

	static final class RetainedTimingMetadata {
		static final String REQUEST_PROPERTY = "bleachcraft.retainedFace.performanceMeasurement";

		/**
		 * The shorter overloads pass false for every diagnostic flag they do not take.
		 */
		static Map<String, Object> create(boolean requested, boolean distinctActors, boolean eyePairFidelity) {
			return create(requested, distinctActors, eyePairFidelity, false);
		}

		static Map<String, Object> create(boolean requested, boolean distinctActors, boolean eyePairFidelity,
				boolean humanoidWorkAudit) {
			return create(requested, distinctActors, eyePairFidelity, humanoidWorkAudit, false);
		}

		// Timing is only a candidate when measurement was requested and no diagnostic mode is active.
		static Map<String, Object> create(boolean requested, boolean distinctActors, boolean eyePairFidelity,
				boolean humanoidWorkAudit, boolean observerIntent) {
			// Map.of gives no fixed iteration order, and every key here must stay distinct or it
			// throws.
			return Map.of("performanceMeasurementRequested", requested, "qaDistinctActors", distinctActors,
					"fightPerfEyePairFidelity", eyePairFidelity, "humanoidWorkAudit", humanoidWorkAudit,
					"renderTimelineObserver", observerIntent, "timingAnalysis",
					requested && !distinctActors && !eyePairFidelity && !humanoidWorkAudit && !observerIntent
							? "TIMING_CANDIDATE_PENDING_MATCHED_VALIDATION"
							: "EXCLUDED_ALL_WINDOWS");
		}
	}

	/**
	 * With the property unset this is empty, and framePost then never counts frames or drives the
	 * eye-pair check.
	 */
	private static final String OUTPUT = System.getProperty("bleachcraft.fightPerfAudit", "");
	private static final String SESSION = System.getProperty("bleachcraft.fightPerfSession", "");

	private static final long SEED = 260223L;
	private static final Vec3 CAMERA = new Vec3(18.9D, 78.0D, 1505.0D);
	private static final int ARENA_HALF_WIDTH = 32;
	private static final String ARENA_PROTOCOL = "supported_arena_v1";
	private static final int S7_MIN_WARMUP_SERVER_TICKS = 1200;
	private static volatile long warmupStartServerTick = -1L;
	private static volatile long warmupEndServerTick = -1L;
	private static volatile float cameraYaw;
	private static final int STORY_SETTLE_TICKS = 100;
	private static long storyReadyTick;
	private static volatile long storySettleTicks;

	private static volatile List<UUID> sceneActorIds = List.of();
	private static volatile AABB sceneBounds;
	private static Map<String, Object> sceneScope;
	private static Map<String, Object> scene;
	private static int serverSceneChecks;
	private static int clientSceneChecks;
	private static Vec3 sampleCameraPosition;
	private static float sampleCameraYaw;
	private static float sampleCameraPitch;
	private static double cameraMaxPositionDelta;
	private static double cameraMaxYawDelta;
	private static double cameraMaxPitchDelta;
	private static int cameraChecks;
	private static int thirdPersonShortenedChecks;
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
	private static volatile List<Map<String, Object>> actorFormObservations = List.of();
	private static boolean fixtureViewSelected;
	/**
	 * A synchronized list, so each add and read is done under the list's own lock.
	 */
	private static final List<String> SCENE_FAILURES = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Out-of-range values are pulled into range rather than rejected: 5 gives 3 and 0 gives 1.
	 * With the property unset, 3 is used.
	 */
	private static final int REPEATS = Math.clamp(Integer.getInteger("bleachcraft.fightPerfRepeats", 3), 1, 3);
	/**
	 * The warmup is never shorter than 10 seconds: a setting of 5 becomes 10, and 500 becomes 120.
	 */
	private static final int WARM_SECONDS = Math.clamp(Integer.getInteger("bleachcraft.fightPerfWarmupSeconds", 10), 10,
			120);
	/**
	 * Sampling runs for 30 to 120 seconds. A setting of 10 becomes 30.
	 */
	private static final int SAMPLE_SECONDS = Math.clamp(Integer.getInteger("bleachcraft.fightPerfSampleSeconds", 30),
			30, 120);

	/**
	 * Insertion order is kept, so report keys come out in the order they were added.
	 */
	private static final Map<String, Object> REPORT = new LinkedHashMap<>();
	private static final List<Map<String, Object>> RESULTS = new ArrayList<>();
	private static final List<Scenario> MATRIX = new ArrayList<>();
	private static final List<UUID> NPCS = new ArrayList<>();
	private static final Map<UUID, Integer> LAST_ACTION = new LinkedHashMap<>();
	private static final Map<UUID, Map<String, Integer>> INITIAL_TALLY = new LinkedHashMap<>();
	private static final Map<UUID, Integer> MOVE_CHANGES = new LinkedHashMap<>();
	private static final Map<UUID, Integer> REQUIRED_FORM_MISSING = new LinkedHashMap<>();
	private static final List<Map<String, Object>> WORKLOAD = new ArrayList<>();
	private static int checks;
	private static int missingChecks;
	private static int playerDeadChecks;
	private static int targetingChecks;
	private static int domeMissingChecks;
	private static int formMissingChecks;
	private static int overdriveChecks;
	private static int serverSampleTicks;
	private static long initialGameTick;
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
			boolean overdrive, boolean thirdPerson, List<String> enemies) {
	}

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
	private static boolean renderSliceDiagnosticsFinished;

	private static final FightPerfStartupPolicy STARTUP_POLICY = new FightPerfStartupPolicy();
	private static Map<String, Object> startupPolicyPrewarmup;

	private static FightPerfEyePairFidelity eyePairFidelity;
	private static Throwable eyePairFidelityFailure;
	private static long eyePairFidelityDrainDeadlineNs;
	/**
	 * 5_000_000_000 ns is 5 seconds.
	 */
	private static final long EYE_PAIR_FAILURE_DRAIN_NS = 5_000_000_000L;

	private static boolean groupedProofStarted;
	private static boolean garmentProofDisarmed;
	private static int groupedProofPhase;
	private static long groupedProofPhaseFrame;

	private static CameraType previousCamera;
	private static boolean previousPause;
	private static CompletableFuture<Void> work;
	private static MinecraftServer stoppingServer;
	private static Path ownedWorldPath;
	private static Map<String, Object> resetReceipt;
	private static final List<Map<String, Object>> RESETS = new ArrayList<>();
	private static Map<String, Object> row;
	private static final List<String> SHOT_ERRORS = new ArrayList<>();
	private static int screenshotsPending;

	private static final String CHARACTER_NAME = "Fightperf";
	private static UUID characterId;
	private static volatile boolean characterReady;
	private static boolean rewardAnswered;
	private static int rewardReplyToken = Integer.MIN_VALUE;
	private static volatile Map<String, Object> characterSetupServer = Map.of();

	private static Map<String, Object> playability;
	private static int clientTickChecks;
	private static int renderFrameChecks;
	private static int serverPlayableChecks;
	private static int obstructingScreenChecks;
	private static int characterGateChecks;
	private static int dialogueChecks;
	private static int worldMissingChecks;
	private static final List<String> PLAYABILITY_FAILURES = Collections.synchronizedList(new ArrayList<>());
	private static String frameFailure;
	private static boolean metricFrameStarted;
	private static volatile boolean initialSlotExists;
	private static String initialSlotAction = "auto_create_first";

	private FightPerfClientAudit() {
	}

	@SubscribeEvent
	public static void framePre(RenderFrameEvent.Pre event) {
		// Any failure in the garment proof ends the run through finish instead of escaping the
		// render event.
		if (state == State.GARMENT_PROOF && !finished) {
			try {
				// renderedFrames only grows in framePost, so the frame about to draw is
				// renderedFrames + 1. After 10 counted frames, pre passes 11 and post then raises
				// the counter to 11, so both phases see the same number.
				GarmentGpuProof.frame(renderedFrames + 1L);
				GarmentGpuProof.poll();
			} catch (Throwable failure) {
				finish(Minecraft.getInstance(), failure);
			}
		}
		// The grouped proof gets the same frame number as the garment proof for the frame about to
		// draw.
		if (RigidGroupedProof.active()) {
			RigidGroupedProof.frame(renderedFrames + 1L);
			RigidGroupedGpuProof.poll();
		}
		if (sampling) {
			RenderTimelineObserver.preFrame();
			checkClientPlayable(Minecraft.getInstance(), false);
			// Only frames that pass the playability check are measured.
			if (frameFailure == null) {
				FightPerfMetrics.framePre();
				HumanoidWorkAudit.framePre();
				// Marks that metrics were opened for this frame, so framePost only closes frames
				// that framePre opened, even if sampling changes in between.
				metricFrameStarted = true;
				RenderTimelineObserver.beginFrame();
			}
		}
	}

	@SubscribeEvent
	public static void framePost(RenderFrameEvent.Post event) {
		RenderTimelineObserver.postFrame();
		if (!OUTPUT.isEmpty() && initialized && !finished) {
			// Frames are counted only while an audit run is active: output is set, setup has run
			// and the run has not finished.
			renderedFrames += 1L;
		}
		// Eye-pair work stops receiving frames as soon as a failure is recorded for it.
		if (!OUTPUT.isEmpty() && initialized && !finished && eyePairFidelity != null && state == State.EYE_PAIR_FIDELITY
				&& eyePairFidelityFailure == null) {
			eyePairFidelity.framePost(Minecraft.getInstance(), renderedFrames);
		}
		if (sampling && metricFrameStarted) {
			boolean completed = false;
			try {
				// Playability is checked again after the frame, so a failure found here drops the
				// frame from FightPerfMetrics and the humanoid audit gets completed = false.
				if (frameFailure == null) {
					checkClientPlayable(Minecraft.getInstance(), false);
				}
				if (frameFailure == null) {
					FightPerfMetrics.framePost();
					renderFrameChecks++;
					completed = true;
				}
			} finally {
				HumanoidWorkAudit.framePost(completed);
				metricFrameStarted = false;
			}
		}
	}

}
