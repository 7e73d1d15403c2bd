package net.mcreator.bleachcraft.client.qa;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.NpcZanpakutoCaster;
import net.mcreator.bleachcraft.ability.arrancar.NpcArrancarCaster;
import net.mcreator.bleachcraft.ability.arrancar.NpcResurreccion;
import net.mcreator.bleachcraft.ability.deathdealing.GiftBallDeluxeAbility;
import net.mcreator.bleachcraft.ability.deathdealing.HassheinForm;
import net.mcreator.bleachcraft.ability.deathdealing.LethalOverdrive;
import net.mcreator.bleachcraft.ability.senbonzakura.SenbonzakuraNpc;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.characterflow.CharacterSlotSnapshot;
import net.mcreator.bleachcraft.characterflow.CharacterSlotsSavedData;
import net.mcreator.bleachcraft.client.characterflow.CharacterFlowClient;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectScreen;
import net.mcreator.bleachcraft.client.compat.FaceEyePairingCompat;
import net.mcreator.bleachcraft.client.customization.CharacterCreatorScreen;
import net.mcreator.bleachcraft.client.customization.HumanoidCustomizationScreen;
import net.mcreator.bleachcraft.client.deathdealing.HassheinCutsceneClient;
import net.mcreator.bleachcraft.client.kido.KidoCinematicCamera;
import net.mcreator.bleachcraft.client.maiden.MaidenCameraClient;
import net.mcreator.bleachcraft.client.menu.BleachCharacterScreen;
import net.mcreator.bleachcraft.client.menu.RacePickerScreen;
import net.mcreator.bleachcraft.client.menu.TutorialChoiceScreen;
import net.mcreator.bleachcraft.client.menu.TutorialDialogueScreen;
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
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedGpuProof;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof;
import net.mcreator.bleachcraft.client.render.rigid.RigidGroupedScreenMetrics;
import net.mcreator.bleachcraft.client.story.DialogueClient;
import net.mcreator.bleachcraft.client.tutorial.TutorialCameraClient;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraCutsceneClient;
import net.mcreator.bleachcraft.client.vfx.TerrainRebuildClient;
import net.mcreator.bleachcraft.client.visionary.VisionaryCutsceneClient;
import net.mcreator.bleachcraft.client.vollstandig.VollstandigCutsceneClient;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.quincy.VollstandigTransformationServer;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.souls.Souls;
import net.mcreator.bleachcraft.story.core.DialogueReplyPayload;
import net.mcreator.bleachcraft.story.core.Dialogues;
import net.mcreator.bleachcraft.story.core.StoryState;
import net.mcreator.bleachcraft.story.npc.PlacedNpcs;
import net.mcreator.bleachcraft.story.npc.StoryNpc;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.StoryNpcs;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcArchetype;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcs;
import net.mcreator.bleachcraft.weapon.WeaponDrawService;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.clock.ClockTimeMarkers;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientResourceLoadFinishedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;

/**
 * Registers the static handlers on the client event bus. tick returns at once unless an output
 * directory is configured, but framePre and framePost still call the grouped-proof and
 * timeline-observer hooks on every frame.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class FightPerfClientAudit {

	/**
	 * Builds the flag map stored in a window's retained-face sample. The shorter overloads pass
	 * false for the later flags, so every call ends in the five-flag form.
	 */
	static final class RetainedTimingMetadata {
		/**
		 * Name of the system property that requests retained-face performance measurement; the
		 * sample start reads the same key through Boolean.getBoolean.
		 */
		static final String REQUEST_PROPERTY = "bleachcraft.retainedFace.performanceMeasurement";

		/**
		 * Three-flag form: the humanoid work audit and the timeline observer both count as off.
		 */
		static Map<String, Object> create(boolean requested, boolean distinctActors, boolean eyePairFidelity) {
			return create(requested, distinctActors, eyePairFidelity, false);
		}

		/**
		 * Four-flag form: the timeline observer counts as off.
		 */
		static Map<String, Object> create(boolean requested, boolean distinctActors, boolean eyePairFidelity,
				boolean humanoidWorkAudit) {
			return create(requested, distinctActors, eyePairFidelity, humanoidWorkAudit, false);
		}

		// Timing is only a candidate when measurement was requested and no diagnostic mode is active.
		static Map<String, Object> create(boolean requested, boolean distinctActors, boolean eyePairFidelity,
				boolean humanoidWorkAudit, boolean observerIntent) {
			// Worked cases: requested=true with every other flag false yields
			// TIMING_CANDIDATE_PENDING_MATCHED_VALIDATION. requested=true with distinctActors=true
			// yields EXCLUDED_ALL_WINDOWS, and so does requested=false with any other flags.
			// Map.of returns an immutable map, so the sample start copies it with putAll into its
			// own ordered map before adding the start snapshot.
			return Map.of("performanceMeasurementRequested", requested, "qaDistinctActors", distinctActors,
					"fightPerfEyePairFidelity", eyePairFidelity, "humanoidWorkAudit", humanoidWorkAudit,
					"renderTimelineObserver", observerIntent, "timingAnalysis",
					requested && !distinctActors && !eyePairFidelity && !humanoidWorkAudit && !observerIntent
							? "TIMING_CANDIDATE_PENDING_MATCHED_VALIDATION"
							: "EXCLUDED_ALL_WINDOWS");
		}
	}

	/**
	 * Output directory for the report, the progress file, receipts and screenshots. When it is
	 * empty the tick handler returns at once and framePost stops counting frames, so the whole run
	 * stays idle.
	 */
	private static final String OUTPUT = System.getProperty("bleachcraft.fightPerfAudit", "");
	/**
	 * Audit session id. initialize rejects a blank value, and the ownership marker written into
	 * the world carries it, so every later ownership check compares against this value.
	 */
	private static final String SESSION = System.getProperty("bleachcraft.fightPerfSession", "");

	/**
	 * Fixed seed reused for world creation, for the Silbern level random before the teleport and
	 * in each setup, and for each enemy as SEED plus its spawn index.
	 */
	private static final long SEED = 260223L;
	/**
	 * Pinned feet position of the player in Silbern. Actor spots, the scene box, the bedrock
	 * arena, the camera heading checks and every pinning teleport are measured from it.
	 */
	private static final Vec3 CAMERA = new Vec3(18.9D, 78.0D, 1505.0D);
	/**
	 * Half width of the bedrock backing square: 2 * 32 + 1 = 65 cells per side, 4225 cells in all.
	 */
	private static final int ARENA_HALF_WIDTH = 32;
	private static final String ARENA_PROTOCOL = "supported_arena_v1";
	/**
	 * Recorded in the measurement protocol. The S7 warmup gate itself requires
	 * warmupMinimumSeconds() * 20 server ticks, and since that minimum is at least 60 seconds the
	 * gate is at least 60 * 20 = 1200 ticks.
	 */
	private static final int S7_MIN_WARMUP_SERVER_TICKS = 1200;
	/**
	 * Server game ticks at warmup start and at the latest warmup check, written by server tasks
	 * and read by the client tick; -1 means the current window has not started warmup yet.
	 */
	private static volatile long warmupStartServerTick = -1L;
	private static volatile long warmupEndServerTick = -1L;
	/**
	 * Cardinal heading picked by chooseCamera. The client forces the player's look to it every
	 * tick, and the server pins the player to it in setup and maintain.
	 */
	private static volatile float cameraYaw;
	/**
	 * Server ticks that must pass after a character load before scene preparation or setup may
	 * run.
	 */
	private static final int STORY_SETTLE_TICKS = 100;
	/**
	 * Game tick from which story settling is counted; a value of -1 makes the next
	 * observeStorySettle re-anchor at the current tick.
	 */
	private static long storyReadyTick;
	/**
	 * Server ticks since storyReadyTick, written on the server thread and read by the client tick,
	 * which waits for it to reach STORY_SETTLE_TICKS.
	 */
	private static volatile long storySettleTicks;

	/**
	 * Immutable list of the actors spawned for the current scene. Scene checks on both sides
	 * require the living in-scope entities to match it exactly, and proofs reuse it as their actor
	 * set.
	 */
	private static volatile List<UUID> sceneActorIds = List.of();
	/**
	 * Scene box around CAMERA, computed on the first prepareOwnedScene and kept for the whole run;
	 * any entity whose box intersects it counts as a scene actor.
	 */
	private static volatile AABB sceneBounds;
	/**
	 * Description of sceneBounds copied into each preparation receipt and into each window's scene
	 * record.
	 */
	private static Map<String, Object> sceneScope;
	/**
	 * Per-window scene record, stored inside the row; finishScene judges its validity from which
	 * snapshot keys it holds.
	 */
	private static Map<String, Object> scene;
	/**
	 * Counted scene checks during measurement, one per side; finishScene requires both to be
	 * positive.
	 */
	private static int serverSceneChecks;
	private static int clientSceneChecks;
	/**
	 * Camera pose from the first client snapshot taken in a sample phase; later snapshots measure
	 * their drift against it.
	 */
	private static Vec3 sampleCameraPosition;
	private static float sampleCameraYaw;
	private static float sampleCameraPitch;
	/**
	 * Largest drift seen from that reference pose. For third-person scenarios a value above 0.25
	 * block or 0.5 degrees fails the scene at once.
	 */
	private static double cameraMaxPositionDelta;
	private static double cameraMaxYawDelta;
	private static double cameraMaxPitchDelta;
	/**
	 * cameraChecks counts sample-phase camera snapshots; thirdPersonShortenedChecks counts those
	 * where the third-person camera sat closer than 3.75 blocks to the player's eye.
	 */
	private static int cameraChecks;
	private static int thirdPersonShortenedChecks;
	/**
	 * Frames rendered since initialization, counted in framePost. Readiness, the grouped proof and
	 * the eye-pair phase all use it as their frame clock.
	 */
	private static long renderedFrames;
	/**
	 * Anchor of the current SCENE_READY stability window: frame count, wall time and camera pose
	 * at its first ready tick, followed by the count of consecutive ready ticks.
	 */
	private static long readyFrameStart;
	private static long readyStableNs;
	private static Vec3 readyCameraPosition;
	private static float readyCameraYaw;
	private static float readyCameraPitch;
	private static int readyStableTicks;

	/**
	 * Flags published by server tasks: scene ready means every required NPC form is active and no
	 * transformation cutscene runs, and wearer transform ready means the Hasshein form was
	 * applied.
	 */
	private static volatile boolean serverSceneReady;
	private static volatile boolean serverCutsceneActive;
	private static volatile boolean wearerTransformReady;
	/**
	 * Diagnostics from server tasks, always replaced as a whole rather than changed in place, so
	 * the client thread reads one consistent snapshot.
	 */
	private static volatile Map<String, Object> transformObservation = Map.of();
	private static volatile List<Map<String, Object>> actorFormObservations = List.of();
	/**
	 * True once SCENE_READY has applied the scenario's camera type; beginScenario clears it for
	 * each window.
	 */
	private static boolean fixtureViewSelected;
	/**
	 * Synchronized because sceneFailure is also reached from server-thread tasks; sceneFailure
	 * skips a reason that is already present.
	 */
	private static final List<String> SCENE_FAILURES = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Clamped to 1..3, so a request of 5 becomes 3 and a request of 0 becomes 1.
	 */
	private static final int REPEATS = Math.clamp(Integer.getInteger("bleachcraft.fightPerfRepeats", 3), 1, 3);
	/**
	 * Warmup seconds clamped to 10..120 and sample seconds to 30..120; a request of 5 warmup
	 * seconds becomes 10.
	 */
	private static final int WARM_SECONDS = Math.clamp(Integer.getInteger("bleachcraft.fightPerfWarmupSeconds", 10), 10,
			120);
	private static final int SAMPLE_SECONDS = Math.clamp(Integer.getInteger("bleachcraft.fightPerfSampleSeconds", 30),
			30, 120);

	/**
	 * Top-level report, insertion-ordered so the JSON keeps a stable key order; writeReport
	 * serializes it whole on every write.
	 */
	private static final Map<String, Object> REPORT = new LinkedHashMap<>();
	/**
	 * One row per closed window; a complete run holds MATRIX.size() * REPEATS rows, which
	 * writeReport and beginGarmentProof both test.
	 */
	private static final List<Map<String, Object>> RESULTS = new ArrayList<>();
	/**
	 * Scenarios to run in order; index points into it and scenario() reads the current one.
	 */
	private static final List<Scenario> MATRIX = new ArrayList<>();
	/**
	 * UUIDs of the NPCs spawned by setup, in spawn order; workload and readiness checks look each
	 * one up by UUID.
	 */
	private static final List<UUID> NPCS = new ArrayList<>();
	/**
	 * Last seen action sequence per NPC; observe counts every change into MOVE_CHANGES as evidence
	 * that the NPC acts.
	 */
	private static final Map<UUID, Integer> LAST_ACTION = new LinkedHashMap<>();
	/**
	 * Copy of each NPC's tally at sample start, the base from which finishWorkload computes the
	 * per-window delta.
	 */
	private static final Map<UUID, Map<String, Integer>> INITIAL_TALLY = new LinkedHashMap<>();
	private static final Map<UUID, Integer> MOVE_CHANGES = new LinkedHashMap<>();
	/**
	 * Number of sampled server checks in which an NPC's required form was not active.
	 */
	private static final Map<UUID, Integer> REQUIRED_FORM_MISSING = new LinkedHashMap<>();
	/**
	 * Timeline observations, one for every twentieth sampled server check.
	 */
	private static final List<Map<String, Object>> WORKLOAD = new ArrayList<>();
	/**
	 * Sampled-check counters, zeroed by resetWorkload and turned into the workload verdict by
	 * finishWorkload.
	 */
	private static int checks;
	private static int missingChecks;
	private static int playerDeadChecks;
	private static int targetingChecks;
	private static int domeMissingChecks;
	private static int formMissingChecks;
	private static int overdriveChecks;
	private static int serverSampleTicks;
	/**
	 * Game tick at sample start; serverSampleTicks is measured from it.
	 */
	private static long initialGameTick;
	/**
	 * Set and cleared only inside server tasks: true from the post-warmup task until the
	 * sample-end task, and decides which server checks are counted.
	 */
	private static boolean serverSampling;
	/**
	 * Written by server tasks; warmup cannot end until every spawned NPC is alive with its
	 * required form active.
	 */
	private static volatile boolean requiredNpcFormsReady;

	/**
	 * Phases of the run in the order tick walks them. After SAMPLE_END the flow loops back through
	 * SCENE_STOP for the next window, or moves on to a proof phase, or the run finishes.
	 */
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

	/**
	 * One measured scene: plainCount idle no-AI NPCs at plainDistance blocks, an optional dome,
	 * Vollstandig wearer, Overdrive recast and third-person camera, plus enemy archetype ids that
	 * are spawned and pointed at the player.
	 */
	private record Scenario(String id, int plainCount, int plainDistance, boolean dome, boolean wearer,
			boolean overdrive, boolean thirdPerson, List<String> enemies) {
	}

	/**
	 * Current phase, changed through enter except when the failure handler falls back to the
	 * eye-pair phase to drain a screenshot.
	 */
	private static State state = State.TITLE;
	/**
	 * Wall clock marks: audit start, current state entry, last progress write and sample start.
	 */
	private static long startedNs;
	private static long stateNs;
	private static long progressNs;
	private static long sampleNs;
	/**
	 * Position in MATRIX and the 1-based repeat within it; together they form the window id.
	 */
	private static int index;
	private static int repeat = 1;
	/**
	 * Client ticks since the current state was entered; enter resets it.
	 */
	private static int stateTicks;
	/**
	 * Save folder name, taken from the property or a timestamped default, and checked against the
	 * QA name pattern in initialize.
	 */
	private static String worldId;
	private static boolean initialized;
	private static boolean finished;
	private static boolean sampling;
	/**
	 * Whether the 5-second and 25-second screenshots of the current sample have been requested.
	 */
	private static boolean capturedA;
	private static boolean capturedB;
	/**
	 * The render-slice bounds diagnostics start at the first SCENE_READY tick and stop once,
	 * either before warmup or, if the run ends earlier, in finish.
	 */
	private static boolean renderSliceDiagnosticsStarted;
	private static boolean renderSliceDiagnosticsFinished;

	/**
	 * Publishes the startup-policy receipt once when the policy is requested; the receipt is kept
	 * in startupPolicyPrewarmup.
	 */
	private static final FightPerfStartupPolicy STARTUP_POLICY = new FightPerfStartupPolicy();
	private static Map<String, Object> startupPolicyPrewarmup;

	/**
	 * Eye-pair fidelity phase, created only after the last measured window. While it exists, the
	 * first failure is held so a pending screenshot can drain for up to EYE_PAIR_FAILURE_DRAIN_NS,
	 * five seconds.
	 */
	private static FightPerfEyePairFidelity eyePairFidelity;
	private static Throwable eyePairFidelityFailure;
	private static long eyePairFidelityDrainDeadlineNs;
	private static final long EYE_PAIR_FAILURE_DRAIN_NS = 5_000_000_000L;

	/**
	 * Grouped proof progress: whether it is armed, which of its five phases is awaited, and the
	 * frame count at the last phase change. garmentProofDisarmed is set once the garment receipt
	 * has been handled.
	 */
	private static boolean groupedProofStarted;
	private static boolean garmentProofDisarmed;
	private static int groupedProofPhase;
	private static long groupedProofPhaseFrame;

	/**
	 * Camera type and pause-on-focus-loss option from before the run, restored by finish.
	 */
	private static CameraType previousCamera;
	private static boolean previousPause;
	/**
	 * The single outstanding server or background task. States start a new one only after done()
	 * reports the old one finished, and done() rethrows its failure.
	 */
	private static CompletableFuture<Void> work;
	/**
	 * Server being shut down for a restore, kept so the scene reset can confirm it has stopped and
	 * released the world.
	 */
	private static MinecraftServer stoppingServer;
	/**
	 * Normalized absolute path of the world this run created; every ownership check compares the
	 * live server path against it.
	 */
	private static Path ownedWorldPath;
	/**
	 * Receipt of the last template restore, written by the background reset task and copied into
	 * RESETS and into each row.
	 */
	private static Map<String, Object> resetReceipt;
	private static final List<Map<String, Object>> RESETS = new ArrayList<>();
	/**
	 * Result row of the current window, created in beginScenario and added to RESULTS at
	 * SAMPLE_END.
	 */
	private static Map<String, Object> row;
	/**
	 * Screenshot failure messages of the current window; any entry invalidates the window.
	 */
	private static final List<String> SHOT_ERRORS = new ArrayList<>();
	/**
	 * Screenshot callbacks not yet run; SAMPLE_END waits until this is zero.
	 */
	private static int screenshotsPending;

	/**
	 * Fixture character name; the creation call and the server gate use the same literal.
	 */
	private static final String CHARACTER_NAME = "Fightperf";
	/**
	 * Character id taken from the first completed active slot; every later gate check requires the
	 * active id to equal it.
	 */
	private static UUID characterId;
	/**
	 * Set on the server thread once the character is complete, the reward is claimed, no dialogue
	 * runs and the gate passes.
	 */
	private static volatile boolean characterReady;
	/**
	 * rewardAnswered makes the reward reply a one-time send; Integer.MIN_VALUE marks that no token
	 * was sent and is reported as null.
	 */
	private static boolean rewardAnswered;
	private static int rewardReplyToken = Integer.MIN_VALUE;
	/**
	 * Latest server-side character diagnostics from settleCharacter, read by the client tick to
	 * see whether the reward offer is open.
	 */
	private static volatile Map<String, Object> characterSetupServer = Map.of();

	/**
	 * Per-window playability record, stored inside the row; the counters below feed it when the
	 * window closes.
	 */
	private static Map<String, Object> playability;
	private static int clientTickChecks;
	private static int renderFrameChecks;
	private static int serverPlayableChecks;
	private static int obstructingScreenChecks;
	private static int characterGateChecks;
	private static int dialogueChecks;
	private static int worldMissingChecks;
	/**
	 * Synchronized because server tasks add reasons through assertServerPlayable while the client
	 * adds its own.
	 */
	private static final List<String> PLAYABILITY_FAILURES = Collections.synchronizedList(new ArrayList<>());
	/**
	 * First client obstruction reason of the window; once set, the next tick throws it and ends
	 * the run.
	 */
	private static String frameFailure;
	/**
	 * True between a measured framePre and its framePost, so only frames whose start was measured
	 * are ended in the metrics.
	 */
	private static boolean metricFrameStarted;
	/**
	 * Whether slot 0 existed when the character select screen appeared; decides between selecting
	 * it and creating it.
	 */
	private static volatile boolean initialSlotExists;
	/**
	 * auto_create_first until the slot decision is made, then select_slot_0 or create_slot_0; the
	 * CHARACTER_CHOICE select-screen branch acts only while it holds the first value.
	 */
	private static String initialSlotAction = "auto_create_first";

	private FightPerfClientAudit() {
	}

	/**
	 * Before each frame: advances the garment proof in its phase and turns a proof failure into
	 * finish, advances the grouped proof while it is active, and during sampling begins the
	 * frame's metrics only if the playability check finds no obstruction. The proofs are given
	 * renderedFrames + 1 because framePost counts a frame only after it renders.
	 */
	@SubscribeEvent
	public static void framePre(RenderFrameEvent.Pre event) {
		if (state == State.GARMENT_PROOF && !finished) {
			try {
				GarmentGpuProof.frame(renderedFrames + 1L);
				GarmentGpuProof.poll();
			} catch (Throwable failure) {
				finish(Minecraft.getInstance(), failure);
			}
		}
		if (RigidGroupedProof.active()) {
			RigidGroupedProof.frame(renderedFrames + 1L);
			RigidGroupedGpuProof.poll();
		}
		// A failed playability check leaves metricFrameStarted false, so framePost neither ends
		// nor counts this frame.
		if (sampling) {
			RenderTimelineObserver.preFrame();
			checkClientPlayable(Minecraft.getInstance(), false);
			// Only frames that pass the playability check are measured.
			if (frameFailure == null) {
				FightPerfMetrics.framePre();
				HumanoidWorkAudit.framePre();
				metricFrameStarted = true;
				RenderTimelineObserver.beginFrame();
			}
		}
	}

	/**
	 * After each frame: counts it while the audit runs, feeds it to the eye-pair phase, and closes
	 * a measured frame. The frame is rechecked first, and the humanoid work audit is closed in
	 * finally with the completion flag, so every framePre it received is matched by a framePost.
	 */
	@SubscribeEvent
	public static void framePost(RenderFrameEvent.Post event) {
		RenderTimelineObserver.postFrame();
		if (!OUTPUT.isEmpty() && initialized && !finished) {
			renderedFrames += 1L;
		}
		if (!OUTPUT.isEmpty() && initialized && !finished && eyePairFidelity != null && state == State.EYE_PAIR_FIDELITY
				&& eyePairFidelityFailure == null) {
			eyePairFidelity.framePost(Minecraft.getInstance(), renderedFrames);
		}
		// Example: a dialogue opening mid-frame sets frameFailure, so FightPerfMetrics.framePost
		// is skipped, renderFrameChecks does not grow and the work audit receives completed=false.
		if (sampling && metricFrameStarted) {
			boolean completed = false;
			try {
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

    /**
     * Advances the run by at most one state step per client tick and sends every failure to
     * finish. The overall and per-state deadlines, the background-window check and the progress
     * write run before the state switch.
     */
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
            // Fails the run unless the QA background property is set and the game window stays
            // hidden and unfocused.
            verifyBackground(mc);
            // Reports input every tick so the framerate limit tracker treats the hidden client as
            // active rather than idle.
            mc.getFramerateLimitTracker().onInputReceived();
            // Example with twelve scenarios, three repeats and 10-second warmups with 30-second
            // samples: 600 + 36 * (10 + 30 + 180) = 8520 seconds.
            if ((now - startedNs) / 1_000_000_000L > overallDeadlineSeconds()) {
                throw new IllegalStateException("Overall audit deadline exceeded");
            }
            // Each state has its own wall-clock budget from stateDeadlineSeconds, measured from
            // the time enter switched to it.
            if ((now - stateNs) / 1_000_000_000L > stateDeadlineSeconds()) {
                throw new IllegalStateException("State deadline exceeded: " + state);
            }
            // The progress file is rewritten at most once per second here, besides the writes on
            // each state change.
            if (now - progressNs >= 1_000_000_000L) {
                progressNs = now;
                writeProgress("running");
            }
            stateTicks++;
            // A frame-level obstruction found by framePre or framePost ends the run here, on the
            // client tick.
            if (frameFailure != null) {
                throw new IllegalStateException(frameFailure);
            }
            // Bounds diagnostics start once, on the first SCENE_READY tick, and are collected just
            // before warmup.
            if (state == State.SCENE_READY && !renderSliceDiagnosticsStarted) {
                ReiatsuScreenBounds.startDiagnostics(256);
                renderSliceDiagnosticsStarted = true;
            }
            boolean inWorld = mc.player != null && mc.level != null && mc.getSingleplayerServer() != null;
            if (inWorld) {
                // While in a world, losing focus must not pause the game, and the look is pinned
                // to cameraYaw and pitch 4 including the previous-tick values, so interpolated
                // frames show the same pose.
                mc.options.pauseOnLostFocus = false;
                mc.player.setYRot(cameraYaw);
                mc.player.yRotO = cameraYaw;
                mc.player.setXRot(4.0F);
                mc.player.xRotO = 4.0F;
                mc.player.setYHeadRot(cameraYaw);
            }
            // From setup through sample end any missing world, open screen or active dialogue is a
            // failure; ticks count toward clientTickChecks only while sampling.
            if (state == State.SETUP || state == State.TRANSFORM || state == State.SCENE_READY
                    || state == State.WARMUP || state == State.SAMPLE_START
                    || state == State.SAMPLE || state == State.SAMPLE_END) {
                checkClientPlayable(mc, sampling);
                if (frameFailure != null) {
                    throw new IllegalStateException(frameFailure);
                }
            }

            switch (state) {
                // Waits 60 client ticks on the title screen before creating the fixed-seed flat
                // world.
                case TITLE -> {
                    if (stateTicks >= 60) {
                        createWorld(mc);
                        enter(State.LOAD);
                    }
                }
                case LOAD -> {
                    // Once the world is loaded, checks and marks the owned save, then configures
                    // Silbern on the server; a missing dimension fails the run when done()
                    // rethrows it.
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
                // The tutorial choice screen is answered with chooseTutorial(0, false) and the
                // flow moves to race selection. If the character select screen appears instead,
                // after 100 ticks the server is asked whether slot 0 exists and the slot is
                // selected or created; the changed initialSlotAction keeps this from repeating,
                // and the state then waits for the tutorial choice screen.
                case CHARACTER_CHOICE -> {
                    if (mc.gui.screen() instanceof TutorialChoiceScreen
                            && CharacterFlowClient.chooseTutorial(0, false)) {
                        enter(State.CHARACTER_RACE);
                    } else if (mc.gui.screen() instanceof CharacterSelectScreen && stateTicks >= 100
                            && initialSlotAction.equals("auto_create_first")) {
                        if (work == null) {
                            work = server(mc, sp -> {
                                CharacterSlotsSavedData.PlayerSlots slots =
                                        CharacterSlotsSavedData.get(sp.level()).get(sp.getUUID());
                                // Written on the server thread and read by the client only after
                                // done() returns true.
                                initialSlotExists = slots != null && slots.slot(0) != null;
                            });
                        } else if (done()) {
                            // Select the existing first slot, or create it when it is missing.
                            if (initialSlotExists
                                    ? CharacterFlowClient.selectSlot(0)
                                    : CharacterFlowClient.createSlot(0)) {
                                // If selecting or creating is refused, work stays finished and the
                                // next tick repeats the same call.
                                initialSlotAction = initialSlotExists ? "select_slot_0" : "create_slot_0";
                                work = null;
                            }
                        }
                    }
                }
                // Picks Quincy for slot 0 once the race picker is open.
                case CHARACTER_RACE -> {
                    if (mc.gui.screen() instanceof RacePickerScreen
                            && CharacterFlowClient.selectRace(0, "Quincy")) {
                        enter(State.CHARACTER_FINISH);
                    }
                }
                // Finishes creation under the fixture name once one of the three creation screens
                // is open and 20 ticks have passed in this state.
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
                // Runs settleCharacter on the server; after each result either moves on or leaves
                // work null so the next tick queues another run. It moves on in Silbern when the
                // creation reward offer is on screen, or when the character is ready with no
                // screen or dialogue open.
                case CHARACTER_HOME_LOAD -> {
                    if (work == null) {
                        work = server(mc, FightPerfClientAudit::settleCharacter);
                    } else if (done()) {
                        work = null;
                        boolean offerDelivered = "creation_reward".equals(characterSetupServer.get("dialogueId"))
                                && "offer".equals(characterSetupServer.get("dialogueNode"))
                                && mc.gui.screen() instanceof TutorialDialogueScreen;
                        if (inWorld && mc.level.dimension().equals(BleachDimensions.SILBERN)
                                && (offerDelivered || characterReady && mc.gui.screen() == null && !DialogueClient.active())) {
                            enter(State.CHARACTER_SETTLE);
                        }
                    }
                }
                // Each tick answers the reward offer if it is shown, then either teleports and
                // starts the story settle count, or queues another settleCharacter run.
                case CHARACTER_SETTLE -> {
                    if (work != null && !done()) {
                        break;
                    }
                    answerCreationReward(mc);
                    if (characterReady && mc.gui.screen() == null && !DialogueClient.active()) {
                        work = server(mc, sp -> {
                            // Records the completed character's identity, reseeds Silbern,
                            // teleports to CAMERA with yaw 0 and pitch 4, and starts counting
                            // settle ticks from this game tick.
                            REPORT.put("characterFixture", characterFixture(sp));
                            ServerLevel silbern = sp.level().getServer().getLevel(BleachDimensions.SILBERN);
                            if (silbern == null) {
                                throw new IllegalStateException("Silbern dimension unavailable");
                            }
                            silbern.getRandom().setSeed(SEED);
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
                // After more than 100 ticks in Silbern with the teleport task done, polls the
                // server until 100 story ticks have settled, then snapshots environment and
                // settings and requires a playable client before preparing the scene.
                case TELEPORT -> {
                    if (done() && inWorld
                            && mc.level.dimension().equals(BleachDimensions.SILBERN)
                            && stateTicks > 100) {
                        if (storySettleTicks < STORY_SETTLE_TICKS) {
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
                        // On the server: removes in-scope entities, installs the bedrock backing
                        // and picks the camera heading; the chunk flush comes last so the save
                        // that the next states stop and copy holds the prepared scene.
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
                // Once the save task has finished, disconnects and enters SCENE_STOP.
                case PRISTINE_SAVE -> {
                    if (done()) {
                        stopWorld(mc);
                    }
                }
                // Waits until the client holds no level or server and the reset helper reports the
                // old server stopped and the world unlocked, then restores the save from the scene
                // template on a background thread.
                case SCENE_STOP -> {
                    if (mc.level == null && mc.getSingleplayerServer() == null
                            && FightPerfSceneReset.stoppedAndUnlocked(stoppingServer, ownedWorldPath)) {
                        // Save folder path built the same way as in markWorld and handed to the
                        // reset alongside the owned path.
                        Path expected = mc.gameDirectory.toPath()
                                .resolve("saves").resolve(worldId).toAbsolutePath().normalize();
                        work = CompletableFuture.runAsync(() -> {
                            try {
                                resetReceipt = FightPerfSceneReset.reset(
                                        ownedWorldPath, expected, Path.of(OUTPUT, "scene-template"),
                                        SESSION, stoppingServer);
                            } catch (Exception failure) {
                                // Wrapping keeps checked failures inside the future, so done()
                                // rethrows them into the tick's failure handler.
                                throw new CompletionException(failure);
                            }
                        });
                        enter(State.SCENE_RESTORE);
                    }
                }
                // Records the reset receipt and reopens the restored world. enter runs first, so
                // loading is timed against SCENE_LOAD's 240-second budget.
                case SCENE_RESTORE -> {
                    if (done()) {
                        RESETS.add(new LinkedHashMap<>(resetReceipt));
                        REPORT.put("sceneResets", new ArrayList<>(RESETS));
                        work = null;
                        enter(State.SCENE_LOAD);
                        mc.createWorldOpenFlows().openWorld(worldId, () -> {});
                    }
                }
                // After the reload the character select screen appears; slot 0 is selected after
                // 100 ticks, and storyReadyTick = -1 makes the settle count restart at the first
                // server check.
                case SCENE_LOAD -> {
                    if (inWorld && mc.gui.screen() instanceof CharacterSelectScreen
                            && stateTicks >= 100 && CharacterFlowClient.selectSlot(0)) {
                        storyReadyTick = -1L;
                        storySettleTicks = 0L;
                        work = null;
                        enter(State.CHARACTER_SELECT_WAIT);
                    }
                }
                // With the character back in Silbern and no screen or dialogue, requires that no
                // terrain rebuild ghosts survived the reset, then polls the server, which checks
                // playability and empty runtime queues, until 100 settle ticks have passed.
                case CHARACTER_SELECT_WAIT -> {
                    if (inWorld && mc.gui.screen() == null && !DialogueClient.active()
                            && mc.level.dimension().equals(BleachDimensions.SILBERN)
                            && stateTicks >= 20) {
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
                            if (storySettleTicks >= STORY_SETTLE_TICKS) {
                                enter(State.SETUP);
                            }
                        }
                    }
                }
                // Starts the window's server setup once, then continues to TRANSFORM for wearer
                // scenarios or straight to SCENE_READY.
                case SETUP -> {
                    if (work == null) {
                        beginScenario(mc);
                    } else if (done()) {
                        enter(scenario().wearer() ? State.TRANSFORM : State.SCENE_READY);
                    }
                }
                // Polls the server until Vollstandig is active and its cutscene has ended, applies
                // the Hasshein form there and proceeds; each poll result is recorded in the scene.
                case TRANSFORM -> {
                    if (!done()) {
                        break;
                    }
                    scene.put("transformObservation", transformObservation);
                    scene.put("lastCameraObservation", cameraObservation(mc));
                    if (wearerTransformReady) {
                        enter(State.SCENE_READY);
                    } else {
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
                // Waits for a quiet scene: server ready, no cinematic camera, the render camera
                // initialized on the player, and after view selection the declared camera type
                // and, for enemy-free scenarios, the pinned pose. The first quiet window applies
                // the camera type once and starts over; the second records readiness, closes the
                // prewarmup diagnostics and starts warmup.
                case SCENE_READY -> {
                    var cameraObservation = cameraObservation(mc);
                    scene.put("lastCameraObservation", cameraObservation);
                    boolean cinematic = ((Map<?, ?>) cameraObservation.get("cinematics")).values().stream()
                            .anyMatch(Boolean.TRUE::equals);
                    Camera camera = mc.gameRenderer.mainCamera();
                    boolean workDone = done();
                    // Scenarios without enemies keep a stationary camera, so their pose must also
                    // hold still.
                    boolean stationary = scenario().enemies().isEmpty();
                    boolean ready = serverSceneReady
                            && !cinematic
                            && camera != null && camera.isInitialized()
                            && camera.entity() == mc.player
                            && (!fixtureViewSelected
                            || mc.options.getCameraType() == expectedCameraType()
                            && (!stationary || readyCameraPose(mc)));
                    // A move of more than 0.25 block or 0.5 degrees from the anchor pose restarts
                    // the stability window.
                    if (ready && fixtureViewSelected && stationary
                            && readyStableTicks > 0
                            && (camera.position().distanceTo(readyCameraPosition) > 0.25D
                            || Math.abs(Mth.wrapDegrees(camera.yRot() - readyCameraYaw)) > 0.5F
                            || Math.abs(camera.xRot() - readyCameraPitch) > 0.5F)) {
                        ready = false;
                    }
                    if (ready) {
                        // The first ready tick anchors the window's frame count, time and camera
                        // pose.
                        if (readyStableTicks++ == 0) {
                            readyFrameStart = renderedFrames;
                            readyStableNs = now;
                            readyCameraPosition = camera.position();
                            readyCameraYaw = camera.yRot();
                            readyCameraPitch = camera.xRot();
                        }
                        double stableSeconds = (now - readyStableNs) / 1_000_000_000.0D;
                        // Example: 20 consecutive ready ticks, about one second at 20 ticks per
                        // second, plus at least one wall second and two rendered frames.
                        if (readyStableTicks >= 20 && renderedFrames - readyFrameStart >= 2
                                && stableSeconds >= 1.0D) {
                            // The last maintain task is still running; returning without
                            // maintaining lets it finish, so the transition uses a current server
                            // check.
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
                                // Restarting the counters forces a new quiet window measured with
                                // the selected camera type.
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
                            // Stops the bounds diagnostics and stores the prewarmup shader receipt
                            // that the garment and eye-pair phases later require.
                            finishRenderSliceDiagnostics();
                            publishStartupPolicy(mc);
                            // Record the server tick at which warmup starts.
                            work = server(mc, sp -> warmupStartServerTick =
                                    warmupEndServerTick = sp.level().getGameTime());
                            enter(State.WARMUP);
                            return;
                        }
                    } else {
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
                // Snapshots the client scene every 20 ticks from tick 40. Leaves warmup after
                // WARM_SECONDS of client ticks and the wall minimum, with the last task done and
                // every required form ready; S7 also needs the server tick span, which with
                // WARM_SECONDS 10 means 60 seconds and 1200 server ticks.
                case WARMUP -> {
                    if (stateTicks >= 40 && stateTicks % 20 == 0) {
                        clientSceneSnapshot(mc, false);
                    }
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
                        // Clears the playability counters so the sample's record starts at zero.
                        resetPlayability();
                        // On the server: recasts Overdrive for overdrive scenarios, takes the
                        // workload baseline and starts counted sampling.
                        work = server(mc, sp -> {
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
                // Once the server baseline is taken, opens every sample record: retained-face,
                // eye-pair and hair-clip plan start snapshots, metrics, the timeline observer, and
                // the work and skin audits. Any active diagnostic marks timing as excluded.
                // sampling is set only after all records are opened, so framePre measures only
                // frames that follow them.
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
                        // Moves the server playability snapshot taken by resetWorkload from the
                        // row into the playability record.
                        playability.put("sampleStart", row.remove("playabilitySampleStart"));
                        // Reset so only checks made during the sample itself are counted.
                        clientSceneChecks = 0;
                        scene.put("clientStart", clientSceneSnapshot(mc, true));
                        Map<String, Object> eyePairs = new LinkedHashMap<>();
                        eyePairs.put("schema", "bleachcraft-eye-pair-sample-v1");
                        eyePairs.put("start", FaceEyePairingCompat.qaSnapshot());
                        row.put("eyePairGeometry", eyePairs);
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
                                // Linear search of the rendered entities by UUID for each scene
                                // actor.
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
                // Checks client actor identity every tick and the full scene every 20 ticks, grabs
                // screenshots at 5 and 25 seconds, and closes the sample once SAMPLE_SECONDS have
                // passed and the last server check has finished.
                case SAMPLE -> {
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
                    if (!capturedA && seconds >= 5.0D) {
                        capturedA = true;
                        capture(mc, "05s");
                    }
                    if (!capturedB && seconds >= 25.0D) {
                        capturedB = true;
                        capture(mc, "25s");
                    }
                    if (seconds >= SAMPLE_SECONDS && done()) {
                        // Cleared before the metrics end, so framePre starts no further measured
                        // frame.
                        sampling = false;
                        RenderTimelineObserver.cutoff();
                        // finally makes the timeline receipt finish even when ending the metrics
                        // throws.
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
                        // Server side: stops counted sampling and turns the counters into the
                        // workload verdict.
                        work = server(mc, sp -> {
                            serverSampling = false;
                            finishWorkload(sp);
                        });
                        enter(State.SAMPLE_END);
                    } else {
                        maintain(mc, true);
                    }
                }
                // Waits for the workload task and every screenshot callback, then closes the row.
                // Row validity comes from finishWorkload; the scene, playability, screenshot,
                // metric and settings checks can only set it false. Any invalid row ends the run.
                case SAMPLE_END -> {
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
                        // Compared with the snapshot beginScenario stored after setting the camera
                        // type, so a resize or option change during the window invalidates it.
                        if (!settings(mc).equals(REPORT.get("settings"))) {
                            row.put("valid", false);
                            row.put("settingsChanged", true);
                            invalidReasons.add("settings changed during sample");
                        }
                        row.put("invalidReasons", invalidReasons);
                        RESULTS.add(row);
                        writeReport("running", null);
                        if (!Boolean.TRUE.equals(row.get("valid"))) {
                            finish(mc, new IllegalStateException(
                                    "Invalid measurement window " + windowId() + ": "
                                            + String.join("; ", invalidReasons)));
                            break;
                        }
                        // Example with REPEATS 3: repeats 1, 2 and 3 of one scenario run, then
                        // repeat 4 > 3 resets to 1 and moves to the next scenario.
                        if (++repeat > REPEATS) {
                            repeat = 1;
                            index++;
                        }
                        // After the last window at most one follow-up phase runs, chosen in the
                        // order garment proof, grouped proof, eye-pair fidelity.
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
                                // The eye-pair phase needs the last measured scene to be the exact
                                // ten-NPC S2 layout and a pack flag from the prewarmup shader
                                // receipt.
                                if (last.id().equals("S2") && last.plainCount() == 10
                                        && !last.dome() && !last.wearer()
                                        && !last.overdrive() && !last.thirdPerson()
                                        && last.enemies().isEmpty()) {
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
                            // Another window follows, so the world is stopped and restored from
                            // the template again.
                            stopWorld(mc);
                        }
                    }
                }
                // After a held failure, waits for a pending fidelity screenshot until the drain
                // deadline and then reports the failure; otherwise advances the fidelity phase
                // until its tick reports completion.
                case EYE_PAIR_FIDELITY -> {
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
                // Each tick requires the exact S2 fixture, polls the proof and fails on its first
                // reported failure.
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
            // While the eye-pair phase exists, restore is called on it and only the first failure
            // is kept. If a fidelity screenshot is still pending within five seconds of that
            // failure, the run falls back to the eye-pair phase to drain it; other failures go
            // straight to finish.
            Throwable failure = e;
            if (eyePairFidelity != null) {
                // Restore the client, then let a pending fidelity screenshot finish for up to
                // five seconds before the first failure is reported.
                eyePairFidelity.restore(mc);
                long failureNow = System.nanoTime();
                if (eyePairFidelityFailure == null) {
                    eyePairFidelityFailure = failure;
                    eyePairFidelityDrainDeadlineNs = failureNow + EYE_PAIR_FAILURE_DRAIN_NS;
                }
                if (eyePairFidelity.screenshotPending()
                        && failureNow < eyePairFidelityDrainDeadlineNs) {
                    // Set directly rather than through enter, so the state clock, tick count and
                    // progress file stay unchanged.
                    state = State.EYE_PAIR_FIDELITY;
                    return;
                }
                failure = eyePairFidelityFailure;
            }
            finish(mc, failure);
        }
    }

    /**
     * Validates the run and writes the report header. initialized is set first, so a thrown check
     * reaches finish once instead of repeating on every tick.
     */
    private static void initialize(Minecraft mc, long now) throws Exception {
        initialized = true;
        stateNs = now;
        startedNs = now;
        if (SESSION.isBlank()) {
            throw new IllegalArgumentException("fightPerfSession is required");
        }
        // The name must be the MenuQa-FightPerf- prefix followed only by letters, digits,
        // underscores or dashes.
        worldId = System.getProperty("bleachcraft.fightPerfWorld", "MenuQa-FightPerf-" + System.currentTimeMillis());
        if (!worldId.matches("MenuQa-FightPerf-[A-Za-z0-9_-]+")) {
            throw new IllegalArgumentException("Unsafe QA world name");
        }
        if (mc.player != null || mc.getSingleplayerServer() != null) {
            throw new IllegalStateException("Refusing an already open world");
        }
        // Refusing existing folders means the owned world is always one created by this run.
        if (Files.exists(mc.gameDirectory.toPath().resolve("saves").resolve(worldId))) {
            throw new IllegalStateException("Refusing to reuse an existing world: " + worldId);
        }
        // Captured before any change so finish can restore them.
        previousCamera = mc.options.getCameraType();
        previousPause = mc.options.pauseOnLostFocus;
        // Built before the garment envelope check, which validates the scenario list.
        buildMatrix();
        Files.createDirectories(Path.of(OUTPUT));
        REPORT.put("schema", 3);
        REPORT.put("session", SESSION);
        REPORT.put("world", worldId);
        // The garment proof needs a run of its own with no grouped proof, eye-pair phase or work
        // audit, inside the fixed envelope.
        if (GarmentGpuProof.requested()) {
            REPORT.put("garmentGpuProofRequested", true);
            REPORT.put("timingAnalysis", "EXCLUDED_ALL_WINDOWS");
            REPORT.put("measurementValid", false);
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
        REPORT.put("seed", SEED);
        REPORT.put("camera", List.of(CAMERA.x, CAMERA.y, CAMERA.z, 0, 4));
        REPORT.put("warmupSeconds", WARM_SECONDS);
        REPORT.put("sampleSeconds", SAMPLE_SECONDS);
        REPORT.put("repeats", REPEATS);
        REPORT.put("measurementProtocol", Map.of("schema", 1, "id",
                "supported_arena_sustained_v1", "arena", "supported_arena_v1",
                "s7MinimumWarmupServerTicks", S7_MIN_WARMUP_SERVER_TICKS,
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

    /**
     * Builds MATRIX from the full scenario table, or from a comma-separated id list in
     * bleachcraft.fightPerfScenarios.
     */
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
            // Ids are trimmed, so "S2, S3" selects S2 then S3; an unknown id or a repeat such as
            // "S2,S2" fails. Record equality makes the duplicate test compare every field.
            Scenario s = all.stream().filter(value -> value.id().equals(id.trim())).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown scenario: " + id));
            if (MATRIX.contains(s)) {
                throw new IllegalArgumentException("Duplicate scenario: " + id);
            }
            MATRIX.add(s);
        }
    }

    /**
     * Opens a new window on the client thread: builds its row, clears per-window scene, camera,
     * playability and screenshot state, applies the camera type and queues setup.
     */
    private static void beginScenario(Minecraft mc) {
        Scenario s = scenario();
        boolean sustained = s.id().equals("S7");
        row = new LinkedHashMap<>();
        row.put("window", windowId());
        row.put("scenario", s.id());
        row.put("repeat", repeat);
        warmupEndServerTick = -1L;
        warmupStartServerTick = -1L;
        // S7 uses a server-tick clock of warmupMinimumSeconds() * 20, e.g. 60 * 20 = 1200 ticks;
        // other scenarios record 0.
        row.put("warmupPolicy", Map.of("schema", 1,
                "minimumSeconds", warmupMinimumSeconds(),
                "clock", sustained ? "actual_server_ticks_and_wall" : "client_ticks_and_wall",
                "minimumServerTicks", sustained ? warmupMinimumSeconds() * 20 : 0,
                "phase", sustained ? "fixed_sustained_fight" : "standard_warmup"));
        row.put("cameraType", s.thirdPerson() ? "THIRD_PERSON_BACK" : "FIRST_PERSON");
        row.put("expectedNpcCount", s.plainCount() + s.enemies().size());
        row.put("expectedEnemies", s.enemies());
        row.put("nativeWindowStart", backgroundState(mc));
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
        mc.options.setCameraType(s.thirdPerson() ? CameraType.THIRD_PERSON_BACK : CameraType.FIRST_PERSON);
        // The report's settings are replaced with this post-camera snapshot, the baseline that
        // SAMPLE_END compares against.
        REPORT.put("settings", settings(mc));
        row.put("settingsStart", settings(mc));
        work = server(mc, sp -> setup(sp, s));
    }

    /**
     * Builds the window's scene on the server thread: resets ability state, re-prepares the owned
     * scene, checks the arena, resets the player to a fixed Quincy loadout at CAMERA, and spawns
     * the plain and enemy NPCs.
     */
    private static void setup(ServerPlayer sp, Scenario s) {
        assertServerPlayable(sp, false);
        serverSampling = false;
        requiredNpcFormsReady = false;
        GiftBallDeluxeAbility.cleanup(sp);
        VollstandigTransformationServer.clearRuntimeState(sp);
        HassheinForm.qaSet(sp, false);
        ServerLevel level = sp.level();
        // Each restored world is scanned again; this also requires the story settle count to have
        // reached 100.
        scene.put("preparation", prepareOwnedScene(sp));
        scene.put("scope", sceneScope);
        scene.put("arenaBacking", verifySupportedArena(sp));
        NPCS.clear();
        LAST_ACTION.clear();
        INITIAL_TALLY.clear();
        MOVE_CHANGES.clear();
        WORKLOAD.clear();
        // Reseeded before spawning so each window starts from the same random state.
        level.getRandom().setSeed(SEED);

        // Pinned survival player with a large health pool.
        sp.setGameMode(GameType.SURVIVAL);
        // Survival mode, a 20000 maximum health pool and full food; maintain refills health and
        // food on each check.
        sp.setInvulnerable(false);
        sp.setNoGravity(false);
        AttributeInstance max = sp.getAttribute(Attributes.MAX_HEALTH);
        if (max != null) {
            max.setBaseValue(20000.0);
        }
        sp.setHealth(sp.getMaxHealth());
        sp.getFoodData().setFoodLevel(20);
        sp.teleportTo(level, CAMERA.x, CAMERA.y, CAMERA.z, Set.of(), cameraYaw, 4.0F, true);
        sp.setDeltaMovement(Vec3.ZERO);

        BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
        vars.Race = "Quincy";
        vars.ModeUnlocked = true;
        vars.Schrift = true;
        vars.CurrentSchrift = "D";
        // Large mode meter and reiryoku pools so powers do not run dry during the window; maintain
        // sets the meter again on each check.
        vars.ModeMeter = 1.0E9;
        vars.Vollstandig = false;
        vars.GiftBallDeluxeActive = false;
        vars.MaxReiryoku = 1.0E6;
        vars.CurrentReiryoku = 1.0E6;
        sp.getInventory().setSelectedSlot(0);
        // Hotbar slot 0 is emptied and the weapon marked sheathed before the toggle below draws
        // the bow.
        sp.getInventory().setItem(0, ItemStack.EMPTY);
        WeaponDrawStateManager.setSheathed(sp.getUUID());
        vars.BattleMode = false;
        vars.WeaponSheathed = true;
        vars.syncPlayerVariables(sp);

        // Equip the spirit bow and draw it through the ordinary toggle.
        BleachInventoryData equipment = BleachInventoryStorage.loadOrCreate(sp);
        // Equips the bow in the weapon slot with an empty offhand and saves it before the draw
        // toggle.
        equipment.setWeaponSlot(new ItemStack(BleachItems.BOW_SPIRIT_ASKIN.get()));
        equipment.setOffhandWeaponSlot(ItemStack.EMPTY);
        BleachInventoryStorage.save(sp, equipment);
        sp.getPersistentData().remove("bc_sheath_cd_until");
        WeaponDrawService.toggleWeapon(sp);
        BleachNetwork.sendWeaponSlotToTrackingAndSelf(sp);

        if (s.wearer()) {
            // A refused Vollstandig activation fails the setup.
            sp.getPersistentData().remove("bc_vollstandig_last_toggle_tick");
            if (!VollstandigTransformationServer.onActivate(sp)) {
                throw new IllegalStateException("Vollstandig activation refused");
            }
        }

        // Plain NPCs spawn facing the camera (yaw + 180) with AI off; a lone one must stand within
        // 1 block of the declared distance.
        for (int i = 0; i < s.plainCount(); i++) {
            Vec3 at = plainSpot(s, i, cameraYaw);
            Entity spawned = StoryNpcPlacement.spawn(level, StoryNpcs.byId("rhea"), at, cameraYaw + 180.0F, null);
            if (!(spawned instanceof HumanNpcEntity npc)) {
                throw new IllegalStateException("Rhea spawn failed");
            }
            npc.setNoAi(true);
            NPCS.add(npc.getUUID());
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
            // Example for the six S7 enemies: i = 0, 1, 2 sit at across offsets -4, 0 and 4 and 8
            // blocks ahead; i = 3, 4, 5 use the same offsets 12 blocks ahead.
            Vec3 at = sceneSpot((i % 3 - 1) * 4, 8 + i / 3 * 4, cameraYaw);
            HumanNpcEntity npc = RaceNpcs.spawnEnemy(level, archetype.kit(), at, cameraYaw + 180.0F, SEED + i);
            if (npc == null) {
                throw new IllegalStateException("Enemy spawn failed: " + id);
            }
            npc.getRandom().setSeed(SEED + i);
            npc.duel(sp);
            NPCS.add(npc.getUUID());
        }

        // Published to the client thread as an immutable copy.
        sceneActorIds = List.copyOf(NPCS);
        scene.put("expectedActorUuids", sceneActorIds.stream().map(UUID::toString).toList());
        scene.put("expectedActorCount", sceneActorIds.size());
        serverSceneSnapshot(sp, false);
        // Dome-only scenarios spawn Gift Bereich here; dome scenarios with a wearer get it from
        // maintain outside measurement.
        if (s.dome() && !s.wearer()) {
            if (GiftBallDeluxeAbility.qaActivate(sp, true) == null) {
                throw new IllegalStateException("Gift Bereich spawn failed");
            }
            HassheinForm.qaSet(sp, false);
        }
    }

    /**
     * Anchors storyReadyTick on the first call after it was set to -1 and publishes the ticks
     * elapsed since. Example: anchor 5000 and current tick 5100 give 100, enough to settle.
     */
    private static void observeStorySettle(ServerPlayer sp) {
        long tick = sp.level().getGameTime();
        if (storyReadyTick < 0L) {
            storyReadyTick = tick;
        }
        storySettleTicks = tick - storyReadyTick;
    }

    /**
     * Freezes Silbern for repeatable scenes: no mob spawning, no time or weather advance, the
     * clock moved to the noon marker and clear weather, then records the resulting rules in the
     * report.
     */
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
        // Clear weather for 6000 ticks with no rain or thunder.
        server.setWeatherParameters(6000, 0, false, false);
        REPORT.put("worldRules", Map.of(
                "mobSpawning", rules.get(GameRules.SPAWN_MOBS),
                "advanceTime", rules.get(GameRules.ADVANCE_TIME),
                "advanceWeather", rules.get(GameRules.ADVANCE_WEATHER),
                "raining", server.getWeatherData().isRaining(),
                "thundering", server.getWeatherData().isThundering(),
                "clockTicks", server.clockManager().getTotalTicks(clock)));
    }

    /**
     * Fixed envelope for a garment proof run: only S2, one repeat, a 10-second warmup, a 30-second
     * sample, a 1920x1080 window and an explicit OFF or SOLAS profile.
     */
    static final class GarmentProofEnvelope {
        static void validate(List<String> scenarios, int repeats, int warmup, int sample, int width, int height, String profile) {
            if (!scenarios.equals(List.of("S2")) || repeats != 1 || warmup != 10 || sample != 30
                    || width != 1920 || height != 1080 || !(profile.equals("OFF") || profile.equals("SOLAS"))) {
                throw new IllegalStateException(
                        "Garment proof requires explicit OFF/SOLAS, 1920x1080, exact S2, repeat1, warmup10/sample30");
            }
        }
    }

	/**
	 * Requires the server to be in Silbern of the world this run created, and the marker file in
	 * that world to name this session, world and owner. Any read or parse failure is reported as
	 * an ownership failure.
	 */
	private static void assertOwnedFixture(ServerPlayer sp) {
		var actual = sp.level().getServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
		if (ownedWorldPath == null || !actual.equals(ownedWorldPath)
				|| !sp.level().dimension().equals(BleachDimensions.SILBERN))
			throw new IllegalStateException("Scene preparation is restricted to the owned Silbern fixture");
		try {
			var marker = JsonParser
					.parseString(Files.readString(actual.resolve(".bleachcraft-fightperf-qa")))
					.getAsJsonObject();
			if (!SESSION.equals(marker.get("session").getAsString())
					|| !worldId.equals(marker.get("world").getAsString())
					|| !"FightPerfClientAudit".equals(marker.get("owner").getAsString()))
				throw new IllegalStateException("Scene preparation ownership mismatch");
		} catch (Exception e) {
			throw new IllegalStateException("Scene preparation ownership verification failed", e);
		}
	}

	/**
	 * Requires the client in the owned Silbern world with ten recorded actors, each found among
	 * rendered entities as a no-AI rhea NPC.
	 */
	private static void verifyGroupedFixture(Minecraft mc) {
		if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null
				|| ownedWorldPath == null || !mc.level.dimension().equals(
						BleachDimensions.SILBERN)
				|| !mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT).toAbsolutePath()
						.normalize().equals(ownedWorldPath)
				|| sceneActorIds.size() != 10)
			throw new IllegalStateException("Grouped proof lost the exact owned S2 world");
		for (var id : sceneActorIds) {
			Entity found = null;
			for (var entity : mc.level.entitiesForRendering())
				if (id.equals(entity.getUUID())) {
					found = entity;
					break;
				}
			if (!(found instanceof net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity npc)
					|| !"rhea".equals(npc.npcId()) || !npc.isNoAi())
				throw new IllegalStateException("Grouped proof actor missing or changed: " + id);
		}
	}

	/**
	 * Arms the grouped proof on the final exact S2 scene and starts phase 0 in engine-control
	 * mode; an arming failure ends the proof before being rethrown.
	 */
	private static void beginGroupedProof(Minecraft mc) throws Exception {
		var s2 = MATRIX.getLast();
		if (!s2.id().equals("S2") || s2.plainCount() != 10 || s2.dome() || s2.wearer()
				|| s2.overdrive() || s2.thirdPerson() || !s2.enemies().isEmpty())
			throw new IllegalStateException("Grouped proof requires the final scene to be exact S2");
		verifyGroupedFixture(mc);
		net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.arm(SESSION, worldId,
				ownedWorldPath, sceneActorIds);
		groupedProofStarted = true;
		groupedProofPhase = 0;
		groupedProofPhaseFrame = renderedFrames;
		try {
			net.mcreator.bleachcraft.client.render.rigid.RigidGroupedGpuProof.arm(
					SESSION, net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof::gpuReceipt);
			net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.phase(
					net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.Mode.ENGINE_CONTROL,
					null);
		} catch (Throwable failure) {
			endGroupedProof("arm_failure");
			throw failure;
		}
	}

	/**
	 * Empty when unset, which the garment envelope rejects.
	 */
	private static String garmentProofProfile() {
		return System.getProperty("bleachcraft.garmentGpuProof.profile", "");
	}

	/**
	 * Grouped fixture checks, plus ten distinct recorded actors matched on the client and an
	 * ownership marker that still names this session and world.
	 */
	private static void verifyGarmentFixture(Minecraft mc) throws Exception {
		verifyGroupedFixture(mc);
		if (sceneActorIds.stream().distinct().count() != 10
				|| checkClientActors(mc, false).size() != 10)
			throw new IllegalStateException(
					"Garment proof requires the exact ten distinct recorded S2 actors");
		var marker = JsonParser.parseString(Files.readString(ownedWorldPath.resolve(
				".bleachcraft-fightperf-qa"))).getAsJsonObject();
		if (!SESSION.equals(marker.get("session").getAsString())
				|| !worldId.equals(marker.get("world").getAsString())
				|| !"FightPerfClientAudit".equals(marker.get("owner").getAsString()))
			throw new IllegalStateException("Garment proof ownership marker mismatch");
	}

	/**
	 * Arms the garment proof only after every window has closed. The profile must agree with the
	 * prewarmup receipt: SOLAS needs packInUse true and OFF needs false.
	 */
	private static void beginGarmentProof(Minecraft mc) throws Exception {
		if (sampling || RESULTS.size() != MATRIX.size() * REPEATS)
			throw new IllegalStateException("Garment proof cannot arm before every timing window closes");
		verifyGarmentFixture(mc);
		var oracle = REPORT.get("irisImmediatePrewarmup");
		if (!(oracle instanceof Map<?, ?> receipt)
				|| !(receipt.get("packInUse") instanceof Boolean packInUse)
				|| packInUse != garmentProofProfile().equals("SOLAS"))
			throw new IllegalStateException(
					"Garment proof explicit profile differs from actual shader receipt");
		net.mcreator.bleachcraft.client.render.garment.GarmentGpuProof.arm(SESSION, worldId,
				ownedWorldPath, sceneActorIds, garmentProofProfile());
	}

	/**
	 * Writes the garment proof receipt once. A disarm failure is replaced by a failed receipt so
	 * the report and the file still record the outcome, and is rethrown after the write.
	 */
	private static void endGarmentProof(String reason) {
		if (!net.mcreator.bleachcraft.client.render.garment.GarmentGpuProof.requested()
				|| garmentProofDisarmed)
			return;
		Map<String, Object> proof;
		Throwable disarmFailure = null;
		try {
			proof = net.mcreator.bleachcraft.client.render.garment.GarmentGpuProof.disarm(reason);
		} catch (Throwable failure) {
			disarmFailure = failure;
			proof = new LinkedHashMap<>();
			proof.put("schema", "garment-runtime-proof-1");
			proof.put("session", SESSION);
			proof.put("world", worldId);
			proof.put("profile", garmentProofProfile());
			proof.put("requested", true);
			proof.put("complete", false);
			proof.put("coverageComplete", false);
			proof.put("failure", "disarm failed: " + failure);
			proof.put("measurementValid", false);
			proof.put("exclusion", "EXCLUDED_ALL_WINDOWS");
		}
		try {
			REPORT.put("garmentGpuProof", proof);
			Files.createDirectories(java.nio.file.Path.of(OUTPUT));
			Files.writeString(java.nio.file.Path.of(OUTPUT, "garment-gpu-proof.json"),
					json(proof));
		} catch (Exception failure) {
			throw new IllegalStateException("Garment proof terminal receipt failed", failure);
		} finally {
			// Marked even when the write throws, so a later finish does not try again.
			garmentProofDisarmed = true;
		}
		if (disarmFailure != null)
			throw new IllegalStateException("Garment proof disarm failed", disarmFailure);
	}

	/**
	 * Logging out during the garment proof fails the run.
	 */
	@SubscribeEvent
	public static void garmentProofLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		if (state == State.GARMENT_PROOF && !finished)
			finish(Minecraft.getInstance(), new IllegalStateException("Garment proof logout"));
	}

	/**
	 * Advances the grouped proof one phase at a time: engine control, resident, saved replay, then
	 * two fault phases. Each phase needs a frame after the previous change and its own
	 * observation; after phase 4 is observed the proof ends and true tells tick to finish.
	 */
	private static boolean tickGroupedProof(Minecraft mc) throws Exception {
		verifyGroupedFixture(mc);
		net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.frame(renderedFrames);
		net.mcreator.bleachcraft.client.render.rigid.RigidGroupedGpuProof.poll();
		if (net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.failure() != null)
			throw new IllegalStateException("Grouped proof failed: "
					+ net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.failure());
		// Requires a new rendered frame since the last phase change before checking the
		// observation.
		if (renderedFrames <= groupedProofPhaseFrame) return false;
		var observed = switch (groupedProofPhase) {
			case 0 -> net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof
					.phaseObserved("engine_control");
			case 1 -> net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof
					.phaseObserved("resident")
					&& net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof
					.numericObserved()
					&& net.mcreator.bleachcraft.client.render.rigid.RigidGroupedGpuProof
					.settled();
			case 2 -> net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof
					.phaseObserved("saved_replay");
			case 3 -> net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof
					.faultObserved("reservation_refusal", "engine_control");
			case 4 -> net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof
					.faultObserved("pre_output_stale", "saved_replay");
			default -> false;
		};
		if (!observed) return false;
		net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof
				.event("phase_observed_native_call_return", null, groupedProofPhase, 0L);
		groupedProofPhaseFrame = renderedFrames;
		groupedProofPhase++;
		switch (groupedProofPhase) {
			case 1 -> net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.phase(
					net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.Mode.RESIDENT,
					null);
			case 2 -> net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.phase(
					net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.Mode.SAVED_REPLAY,
					null);
			case 3 -> net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.phase(
					net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.Mode.RESIDENT,
					"reservation_refusal");
			case 4 -> net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.phase(
					net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.Mode.RESIDENT,
					"pre_output_stale");
			default -> {
				endGroupedProof("operational_phases_observed_partial_coverage");
				return true;
			}
		}
		return false;
	}

	/**
	 * Disarms the GPU side first. If that throws, the rigid proof is still disarmed and its
	 * receipt written before rethrowing; otherwise the same receipt path runs afterwards.
	 */
	private static void endGroupedProof(String reason) {
		if (!groupedProofStarted) return;
		try {
			net.mcreator.bleachcraft.client.render.rigid.RigidGroupedGpuProof.disarm(reason);
		} catch (Throwable e) {
			var proof = net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof
					.disarm(reason);
			REPORT.put("rigidGroupedProof", proof);
			groupedProofStarted = false;
			try {
				Files.writeString(Path.of(OUTPUT, "rigid-grouped-proof.json"), json(proof));
			} catch (Exception failure) {
				throw new IllegalStateException("Grouped proof receipt write failed", failure);
			}
			throw e;
		}
		var proof = net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof
				.disarm(reason);
		REPORT.put("rigidGroupedProof", proof);
		groupedProofStarted = false;
		try {
			Files.writeString(Path.of(OUTPUT, "rigid-grouped-proof.json"), json(proof));
		} catch (Exception failure) {
			throw new IllegalStateException("Grouped proof receipt write failed", failure);
		}
	}

	/**
	 * A logout while the grouped proof is armed fails it and writes its receipt.
	 */
	@SubscribeEvent
	public static void groupedProofLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		if (!groupedProofStarted) return;
		net.mcreator.bleachcraft.client.render.rigid.RigidGroupedProof.fail("logout");
		endGroupedProof("logout");
	}

	/**
	 * Clears the scene box of every entity except the player, after requiring the owned fixture,
	 * 100 settled ticks and unchanged rules and weather; returns a receipt listing what was
	 * removed. Runs before the pristine save and again in each setup.
	 */
	private static Map<String, Object> prepareOwnedScene(ServerPlayer sp) {
		assertOwnedFixture(sp);
		observeStorySettle(sp);
		if (storySettleTicks < STORY_SETTLE_TICKS)
			throw new IllegalStateException("Story callbacks have not settled");
		var rules = sp.level().getGameRules();
		if (rules.get(GameRules.SPAWN_MOBS) || rules.get(GameRules.ADVANCE_TIME)
				|| rules.get(GameRules.ADVANCE_WEATHER)
				|| sp.level().getServer().getWeatherData().isRaining()
				|| sp.level().getServer().getWeatherData().isThundering())
			throw new IllegalStateException("Fixture world rules/weather changed before cleanup");
		if (sceneBounds == null) {
			double radius = net.mcreator.bleachcraft.ability.deathdealing.GiftBereichTimeline.radius();
			double centreY = net.mcreator.bleachcraft.ability.deathdealing.GiftBereichTimeline.centreY();
			// The box reaches at least 22 blocks from CAMERA and is widened to hold the dome: e.g.
			// radius 30 with a centre offset of -4 gives a half extent of 34.
			double halfExtent = Math.max(22.0, radius + Math.abs(centreY));
			sceneBounds = new AABB(CAMERA, CAMERA).inflate(halfExtent);
			sceneScope = Map.of("schema", 1,
					"origin", vector(CAMERA), "halfExtent", halfExtent,
					"domeRadius", radius, "domeCentreYOffset", centreY,
					"maxPlacementDistance", 22,
					"policy", "bounding-box intersection with fixed all-variant envelope; expected UUIDs remain mandatory everywhere");
		}

		List<Map<String, Object>> removed = new ArrayList<>();
		List<Entity> loaded = new ArrayList<>();
		for (Entity entity : sp.level().getAllEntities())
			if (entity != sp && inSceneScope(entity)) loaded.add(entity);
		for (Entity entity : loaded) {
			removed.add(Map.of("uuid", entity.getUUID().toString(),
					"type", entity.getType().toString(), "name", entity.getName().getString(),
					"feet", vector(entity.position())));
			// Placed story NPCs are also removed from the PlacedNpcs record.
			if (entity instanceof StoryNpc npc && npc.placed())
				PlacedNpcs.get(sp.level()).forget(entity.getUUID());
			entity.discard();
		}
		return Map.of("settleServerTicks", storySettleTicks, "removed", removed,
				"scope", sceneScope,
				"mobSpawning", false, "policy",
				"once after ordinary character callbacks; any later in-scope contamination fails the row");
	}

		/**
		 * Box intersection, so an entity partly inside counts; sceneBounds must already be set by
		 * prepareOwnedScene.
		 */
		private static boolean inSceneScope(Entity entity) {
			return sceneBounds.intersects(entity.getBoundingBox());
		}

	/**
	 * Lays bedrock two blocks below the pinned feet across the 65x65 square, once before the
	 * pristine save, leaving the block above each cell as it was; counts replaced cells and cells
	 * whose top was not sturdy.
	 */
	private static Map<String, Object> prepareSupportedArena(ServerPlayer sp) {
		assertOwnedFixture(sp);
		if (REPORT.containsKey("supportedArena"))
			throw new IllegalStateException("Arena backing may only be installed once before the pristine save");
		int x0 = Mth.floor(CAMERA.x), z0 = Mth.floor(CAMERA.z);
		int floorY = Mth.floor(CAMERA.y) - 2;
		ServerLevel level = sp.level();
		List<BlockState> originalTop = new ArrayList<>();
		int changed = 0, originallyUnsupported = 0;
		for (int x = x0 - ARENA_HALF_WIDTH; x <= x0 + ARENA_HALF_WIDTH; ++x)
			for (int z = z0 - ARENA_HALF_WIDTH; z <= z0 + ARENA_HALF_WIDTH; ++z) {
				BlockPos floor = new BlockPos(x, floorY, z);
				BlockState top = level.getBlockState(floor.above());
				originalTop.add(top);
				if (!top.isFaceSturdy(level, floor.above(), Direction.UP)) ++originallyUnsupported;
				// Any non-bedrock block under the pavement is replaced with bedrock.
				if (!level.getBlockState(floor).is(Blocks.BEDROCK)) {
					// The update flag sends the change to clients without neighbour updates.
					if (!level.setBlock(floor, Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_CLIENTS))
						throw new IllegalStateException("Unable to install owned arena backing at " + floor);
					++changed;
				}
			}
		// The second pass walks the same x-then-z order, so index lines up with originalTop.
		int index = 0;
		for (int x = x0 - ARENA_HALF_WIDTH; x <= x0 + ARENA_HALF_WIDTH; ++x)
			for (int z = z0 - ARENA_HALF_WIDTH; z <= z0 + ARENA_HALF_WIDTH; ++z)
				if (!level.getBlockState(new BlockPos(x, floorY + 1, z)).equals(originalTop.get(index++)))
					throw new IllegalStateException("Arena backing changed original top pavement");

		var receipt = new LinkedHashMap<>(verifySupportedArena(sp));
		receipt.put("changedBlocks", changed);
		receipt.put("topPavementUnchanged", true);
		receipt.put("initiallyUncoveredBackingCells", originallyUnsupported);
		receipt.put("policy", "installed once before pristine snapshot; ordinary AI/powers/damage/flinch remain active; no sampled backing repairs or NPC pinning");
		receipt.put("limitation", "deep craters and their destruction/debris costs are limited by backing; uncovered backing may be visible and must be reviewed in native captures");
		return receipt;
	}

	/**
	 * Requires unbreakable bedrock, shown by a negative destroy speed, in all 4225 backing cells
	 * and returns the verified bounds.
	 */
	private static Map<String, Object> verifySupportedArena(ServerPlayer sp) {
		assertOwnedFixture(sp);
		int x0 = Mth.floor(CAMERA.x), z0 = Mth.floor(CAMERA.z);
		int floorY = Mth.floor(CAMERA.y) - 2, verified = 0;
		for (int x = x0 - ARENA_HALF_WIDTH; x <= x0 + ARENA_HALF_WIDTH; ++x)
			for (int z = z0 - ARENA_HALF_WIDTH; z <= z0 + ARENA_HALF_WIDTH; ++z) {
				BlockPos floor = new BlockPos(x, floorY, z);
				BlockState state = sp.level().getBlockState(floor);
				if (!state.is(Blocks.BEDROCK) || state.getDestroySpeed(sp.level(), floor) >= 0.0F)
					throw new IllegalStateException("Owned arena backing is absent or destructible at " + floor);
				++verified;
			}
		return Map.of("schema", 1, "protocol", "supported_arena_v1",
				"material", "minecraft:bedrock", "verified", true,
				"min", List.of(x0 - ARENA_HALF_WIDTH, floorY, z0 - ARENA_HALF_WIDTH),
				"max", List.of(x0 + ARENA_HALF_WIDTH, floorY, z0 + ARENA_HALF_WIDTH),
				"verifiedBlocks", verified, "backingTopBelowPinnedFeet", 1);
	}

	/**
	 * An entity is a scene actor if it is inside the box or is one of the recorded actors,
	 * wherever it stands.
	 */
	private static boolean isSceneActor(Entity entity) {
		return inSceneScope(entity) || sceneActorIds.contains(entity.getUUID());
	}

	/**
	 * Living, alive entities outside the scene, reported for diagnostics only.
	 */
	private static List<Map<String, Object>> outsideActors(Iterable<? extends Entity> entities, Entity player) {
		List<Map<String, Object>> outside = new ArrayList<>();
		for (Entity entity : entities)
			if (entity instanceof LivingEntity actor && entity != player && entity.isAlive()
					&& !isSceneActor(entity)) outside.add(actorIdentity(actor, player.position()));
		return outside;
	}

	/**
	 * Rotates a right/forward offset by yaw around CAMERA. Example: yaw 0 maps forward 12 to +12
	 * on z; yaw 90 maps it to -12 on x.
	 */
	private static Vec3 sceneSpot(double right, double forward, float yaw) {
		double radians = Math.toRadians(yaw);
		return CAMERA.add(Math.cos(radians) * right - Math.sin(radians) * forward, 0.0,
				Math.sin(radians) * right + Math.cos(radians) * forward);
	}

	/**
	 * A lone NPC stands on the centre line; a crowd of ten is spaced 2.4 apart, from (0 - 4.5) *
	 * 2.4 = -10.8 to 10.8.
	 */
	private static Vec3 plainSpot(Scenario scenario, int index, float yaw) {
		double right = scenario.plainCount() == 1 ? 0.0
				: (index - (scenario.plainCount() - 1) / 2.0) * 2.4;
		return sceneSpot(right, scenario.plainDistance(), yaw);
	}

	/**
	 * True when a block-collider ray that ignores fluids reaches the target without hitting a
	 * block.
	 */
	private static boolean clearRay(Level level, Entity viewer, Vec3 from, Vec3 to) {
		return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, viewer)).getType() == HitResult.Type.MISS;
	}

	/**
	 * Tries yaw 0, 90, 180 and 270 in order and takes the first where all 18 spots have a sturdy
	 * dry floor, room for an actor and clear rays at 1.0 and 1.65 above the feet; the spots are
	 * one at 12 and one at 22 blocks, ten crowd spots and six enemy spots. The chosen heading pins
	 * the player; if none passes, every candidate is reported and the run fails.
	 */
	private static void chooseCamera(ServerPlayer sp) {
		List<Map<String, Object>> candidates = new ArrayList<>();
		Vec3 eye = CAMERA.add(0.0, sp.getEyeHeight(), 0.0);
		for (float yaw : new float[]{0.0f, 90.0f, 180.0f, 270.0f}) {
			List<String> failures = new ArrayList<>();
			List<Vec3> spots = new ArrayList<>();
			spots.add(sceneSpot(0.0, 12.0, yaw));
			spots.add(sceneSpot(0.0, 22.0, yaw));
			Scenario crowd = new Scenario("geometry", 10, 12, false, false, false, false, List.of());
			for (int i = 0; i < 10; i++)
				spots.add(plainSpot(crowd, i, yaw));
			for (int i = 0; i < 6; i++)
				spots.add(sceneSpot(((i % 3) - 1) * 4.0D, 8.0D + i / 3 * 4.0D, yaw));
			for (Vec3 at : spots) {
				BlockPos floor = BlockPos.containing(at.add(0.0, -0.01, 0.0));
				AABB box = new AABB(at.x - 0.4D, at.y, at.z - 0.4D, at.x + 0.4D, at.y + 2.1D, at.z + 0.4D);
				if (!sp.level().getBlockState(floor).isFaceSturdy(sp.level(), floor, Direction.UP)
						|| !sp.level().getFluidState(floor.above()).isEmpty() || !sp.level().noCollision(box))
					failures.add("unsupported/wet/blocked actor placement " + vector(at));
				if (!clearRay(sp.level(), sp, eye, at.add(0.0, 1.65, 0.0))
						|| !clearRay(sp.level(), sp, eye, at.add(0.0, 1.0, 0.0)))
					failures.add("terrain occludes actor " + vector(at));
			}
			// Whether the view 4 blocks behind is clear is recorded but does not decide the
			// heading.
			Vec3 behind = sceneSpot(0.0, -4.0, yaw).add(0.0, sp.getEyeHeight(), 0.0);
			boolean rearClear = clearRay(sp.level(), sp, eye, behind);
			candidates.add(Map.of("yaw", yaw, "verified", failures.isEmpty(), "failures", failures,
					"thirdPersonFullDistanceClear", rearClear));
			if (failures.isEmpty()) {
				cameraYaw = yaw;
				sp.teleportTo(sp.level(), CAMERA.x, CAMERA.y, CAMERA.z, Set.of(), yaw, 4.0f, true);
				REPORT.put("camera",
						List.of(CAMERA.x, CAMERA.y, CAMERA.z, yaw, 4));
				REPORT.put("sceneCamera",
						Map.of("schema", 1, "verified", true, "origin", vector(CAMERA), "yaw", yaw, "pitch",
								4, "candidates", candidates));
				return;
			}
		}
		REPORT.put("sceneCamera",
				Map.of("schema", 1, "verified", false, "origin", vector(CAMERA), "yaw", cameraYaw, "pitch",
						4, "candidates", candidates));
		throw new IllegalStateException(
				"No cardinal camera heading has clear supported S1/crowd/combat geometry: " + candidates);
	}

	private static List<Double> vector(Vec3 value) { return List.of(value.x, value.y, value.z); }

	/**
	 * Records each reason once and returns the exception for the caller to throw.
	 */
	private static IllegalStateException sceneFailure(String reason) {
	    if (!SCENE_FAILURES.contains(reason)) SCENE_FAILURES.add(reason);
	    return new IllegalStateException("Invalid fight scene: " + reason);
	}

	private static List<String> actorUuids(List<? extends Entity> actors) {
	    return actors.stream().map(e -> e.getUUID().toString()).sorted().toList();
	}

	/**
	 * Compares sorted UUID strings, so order does not matter but a missing, extra or doubled actor
	 * does.
	 */
	private static void assertActorIds(List<? extends Entity> actors, String side) {
	    List<String> actual = actorUuids(actors);
	    List<String> expected = sceneActorIds.stream().map(UUID::toString).sorted().toList();
	    if (!actual.equals(expected)) throw sceneFailure(side + " actor UUID mismatch: expected=" + expected
	            + ", actual=" + actual + ", actors=" + actors.stream()
	            .map(e -> e.getName().getString() + "@" + vector(e.position())).toList());
	}

	/**
	 * Collects the living, alive scene actors other than the player on the server and requires
	 * them to be exactly the recorded actors; counts the check when measure is set.
	 */
	private static List<LivingEntity> checkServerActors(ServerPlayer sp, boolean measure) {
	    List<LivingEntity> actors = new ArrayList<>();
	    for (Entity entity : sp.level().getAllEntities())
	        if (entity instanceof LivingEntity living && entity != sp && entity.isAlive() && isSceneActor(entity))
	            actors.add(living);
	    assertActorIds(actors, "server");
	    if (measure) serverSceneChecks++;
	    return actors;
	}

	/**
	 * Server scene receipt with each actor's identity; plain-NPC scenes also need clear sight
	 * lines from the player's eye to each actor's eye and chest, and a lone NPC within 0.25 block
	 * of its distance.
	 */
	private static Map<String, Object> serverSceneSnapshot(ServerPlayer sp, boolean measure) {
	    List<LivingEntity> actors = checkServerActors(sp, measure);
	    List<Map<String, Object>> receipts = new ArrayList<>();
	    for (LivingEntity actor : actors) {
	        Map<String, Object> receipt = actorIdentity(actor, sp.position());
	        if (scenario().plainCount() > 0) {
	            boolean eyeClear = clearRay(sp.level(), sp, sp.getEyePosition(), actor.getEyePosition());
	            boolean bodyClear = clearRay(sp.level(), sp, sp.getEyePosition(),
	                    actor.position().add(0.0, actor.getBbHeight() * 0.55, 0.0));
	            receipt.put("eyeBlockClear", eyeClear);
	            receipt.put("bodyBlockClear", bodyClear);
	            if (!eyeClear || !bodyClear) throw sceneFailure("server terrain occludes plain actor " + receipt);
	            if (scenario().plainCount() == 1 && Math.abs(actor.distanceTo(sp) - scenario().plainDistance()) > 0.25)
	                throw sceneFailure("server plain actor distance changed: " + receipt);
	        }
	        receipts.add(receipt);
	    }
	    return Map.of("actorUuids", actorUuids(actors), "actorCount", actors.size(), "expectedActorCount",
	            sceneActorIds.size(), "actors", receipts, "outsideActors", outsideActors(sp.level().getAllEntities(), sp),
	            "gameTick", sp.level().getGameTime());
	}

	/**
	 * Identity receipt with UUID, NPC id or entity type, feet, eye, distance from the player's
	 * feet and bounding box.
	 */
	private static Map<String, Object> actorIdentity(LivingEntity actor, Vec3 playerFeet) {
	    Map<String, Object> receipt = new LinkedHashMap<>();
	    receipt.put("uuid", actor.getUUID().toString());
	    receipt.put("id", actor instanceof HumanNpcEntity human ? human.npcId() : actor.getType().toString());
	    receipt.put("feet", vector(actor.position()));
	    receipt.put("eye", vector(actor.getEyePosition()));
	    receipt.put("distance", actor.position().distanceTo(playerFeet));
	    AABB bounds = actor.getBoundingBox();
	    receipt.put("bounds", List.of(bounds.minX, bounds.minY, bounds.minZ, bounds.maxX, bounds.maxY, bounds.maxZ));
	    return receipt;
	}

	/**
	 * Client counterpart of checkServerActors, using the entities the client renders.
	 */
	private static List<LivingEntity> checkClientActors(Minecraft mc, boolean measure) {
	    List<LivingEntity> actors = new ArrayList<>();
	    for (Entity entity : mc.level.entitiesForRendering())
	        if (entity instanceof LivingEntity living && entity != mc.player && entity.isAlive() && isSceneActor(entity))
	            actors.add(living);
	    assertActorIds(actors, "client");
	    if (measure) clientSceneChecks++;
	    return actors;
	}

	/**
	 * Projects a world point into normalized device coordinates through the camera's
	 * view-projection matrix. A point with w <= 0 or non-finite w, such as one behind the camera,
	 * returns (2, 2, 2), which insideProjection rejects.
	 */
	private static List<Float> project(Camera camera, Vec3 point) {
	    Vec3 relative = point.subtract(camera.position());
	    Vector4f clip = camera.getViewRotationProjectionMatrix(new Matrix4f())
	            .transform(new Vector4f((float) relative.x, (float) relative.y, (float) relative.z, 1.0f));
	    if (clip.w <= 0.0f || !Float.isFinite(clip.w)) return List.of(2.0f, 2.0f, 2.0f);
	    return List.of(clip.x / clip.w, clip.y / clip.w, clip.z / clip.w);
	}

	/**
	 * Inside a 5 percent margin on x and y and within the depth range; e.g. x = 0.96 fails.
	 */
	private static boolean insideProjection(List<Float> projected) {
	    return projected.stream().allMatch(Float::isFinite) && Math.abs(projected.get(0)) <= 0.95
	            && Math.abs(projected.get(1)) <= 0.95 && Math.abs(projected.get(2)) <= 1.0f;
	}

	private static CameraType expectedCameraType() {
	    return scenario().thirdPerson() ? CameraType.THIRD_PERSON_BACK : CameraType.FIRST_PERSON;
	}

	/**
	 * True when the camera faces cameraYaw and pitch 4 within 0.5 degrees and sits at the expected
	 * distance from the player's eye.
	 */
	private static boolean readyCameraPose(Minecraft mc) {
	    Camera camera = mc.gameRenderer.mainCamera();
	    if (Math.abs(Mth.wrapDegrees(camera.yRot() - cameraYaw)) > 0.5 || Math.abs(camera.xRot() - 4.0f) > 0.5)
	        return false;
	    double distance = camera.position().distanceTo(mc.player.getEyePosition());
	    // Third person needs a clear view back to the player's eye; first person must sit at the eye.
	    if (scenario().thirdPerson())
	        return distance >= 0.5 && distance <= 4.5
	                && clearRay(mc.level, mc.player, camera.position(), mc.player.getEyePosition());
	    return distance <= 0.25;
	}

	/**
	 * Diagnostic snapshot of camera, player, cinematic and readiness state; SCENE_READY treats any
	 * true entry under cinematics as not ready.
	 */
	private static Map<String, Object> cameraObservation(Minecraft mc) {
	    Map<String, Object> observation = new LinkedHashMap<>();
	    Camera camera = mc.gameRenderer.mainCamera();
	    Entity focus = camera == null ? null : camera.entity();
	    observation.put("state", state.name());
	    observation.put("phaseElapsedSeconds", elapsedSeconds());
	    observation.put("expectedCameraType", expectedCameraType().name());
	    observation.put("actualCameraType", mc.options.getCameraType().name());
	    observation.put("playerUuid", mc.player == null ? null : mc.player.getUUID().toString());
	    observation.put("cameraEntityUuid", focus == null ? null : focus.getUUID().toString());
	    observation.put("cameraEntityClass", focus == null ? null : focus.getClass().getName());
	    observation.put("cameraEntityId", focus == null ? null : Integer.valueOf(focus.getId()));
	    observation.put("playerEntityId", mc.player == null ? null : Integer.valueOf(mc.player.getId()));
	    observation.put("sameEntity", focus != null && focus == mc.player);
	    observation.put("initialized", camera != null && camera.isInitialized());
	    observation.put("renderedFrames", renderedFrames);
	    observation.put("clientGameTick", mc.level == null ? null : Long.valueOf(mc.level.getGameTime()));
	    observation.put("serverCutsceneActive", serverCutsceneActive);
	    observation.put("requiredFormsReady", requiredNpcFormsReady);
	    observation.put("serverReady", serverSceneReady);
	    observation.put("actorForms", actorFormObservations);
	    observation.put("viewSelected", fixtureViewSelected);
	    observation.put("cinematics", Map.of("vollstandig", VollstandigCutsceneClient.cameraActive(),
	            "release", SenbonzakuraCutsceneClient.ownsCamera(), "hasshein", HassheinCutsceneClient.cameraActive(),
	            "visionary", VisionaryCutsceneClient.cameraActive(), "tutorial", TutorialCameraClient.active(),
	            "maiden", MaidenCameraClient.active(), "kido", KidoCinematicCamera.active()));
	    if (camera != null && camera.isInitialized()) {
	        observation.put("position", vector(camera.position()));
	        observation.put("yaw", camera.yRot());
	        observation.put("pitch", camera.xRot());
	    }
	    return observation;
	}

	/**
	 * Client scene check: the camera must belong to the player with the declared type, a
	 * third-person camera must sit 0.5 to 4.5 blocks away with a clear ray, and plain scenes must
	 * keep the fixture pose. During sample phases drift is tracked, and each plain NPC must be
	 * visibly framed.
	 */
	private static Map<String, Object> clientSceneSnapshot(Minecraft mc, boolean measure) {
	    scene.put("lastCameraObservation", cameraObservation(mc));
	    List<LivingEntity> actors = checkClientActors(mc, measure);
	    Camera camera = mc.gameRenderer.mainCamera();
	    if (camera == null || !camera.isInitialized()) throw sceneFailure("Render camera is unavailable");
	    boolean plain = scenario().plainCount() > 0;
	    double eyeDistance = camera.position().distanceTo(mc.player.getEyePosition());
	    boolean thirdPerson = scenario().thirdPerson();
	    boolean cameraClear = clearRay(mc.level, mc.player, camera.position(), mc.player.getEyePosition());
	    if (camera.entity() != mc.player || mc.options.getCameraType()
	            != (thirdPerson ? CameraType.THIRD_PERSON_BACK : CameraType.FIRST_PERSON))
	        throw sceneFailure("Render camera entity/type differs from the declared fixture");
	    if (thirdPerson && (eyeDistance < 0.5 || eyeDistance > 4.5 || !cameraClear))
	        throw sceneFailure("Third-person render camera is obstructed or has invalid distance: " + eyeDistance);
	    if (plain && (camera.position().distanceTo(mc.player.getEyePosition()) > 0.25
	            || Math.abs(Mth.wrapDegrees(camera.yRot() - cameraYaw)) > 0.5
	            || Math.abs(camera.xRot() - 4.0f) > 0.5))
	        throw sceneFailure("Actual render camera drifted from the plain-NPC fixture");
	    Quaternionf rotation = camera.rotation();
	    Map<String, Object> pose = new LinkedHashMap<>(Map.of("position", vector(camera.position()), "yaw",
	            camera.yRot(), "pitch", camera.xRot(), "rotation",
	            List.of(rotation.x, rotation.y, rotation.z, rotation.w), "forward",
	            vector(new Vec3(camera.forwardVector())), "up", vector(new Vec3(camera.upVector())), "left",
	            vector(new Vec3(camera.leftVector()))));
	    pose.put("distanceFromPlayerEye", eyeDistance);
	    pose.put("playerEyeRayClear", cameraClear);
	    // A third-person camera under 3.75 blocks from the eye counts as shortened; this is
	    // recorded, and only the 0.5 to 4.5 range fails.
	    pose.put("thirdPersonShortened", thirdPerson && eyeDistance < 3.75);
	    pose.put("playerEyePosition", vector(mc.player.getEyePosition()));
	    pose.put("playerEyeHeight", mc.player.getEyeHeight());
	    pose.put("playerFeetPosition", vector(mc.player.position()));
	    pose.put("cameraType", mc.options.getCameraType().name());
	    pose.put("entityUuid", camera.entity().getUUID().toString());
	    if (state == State.SAMPLE_START || state == State.SAMPLE || state == State.SAMPLE_END) {
	        // The first sampled pose is the reference for drift during the sample.
	        if (sampleCameraPosition == null) {
	            sampleCameraPosition = camera.position();
	            sampleCameraYaw = camera.yRot();
	            sampleCameraPitch = camera.xRot();
	        }
	        cameraChecks++;
	        if (thirdPerson && eyeDistance < 3.75) thirdPersonShortenedChecks++;
	        cameraMaxPositionDelta = Math.max(cameraMaxPositionDelta, camera.position().distanceTo(sampleCameraPosition));
	        cameraMaxYawDelta = Math.max(cameraMaxYawDelta, Math.abs(Mth.wrapDegrees(camera.yRot() - sampleCameraYaw)));
	        cameraMaxPitchDelta = Math.max(cameraMaxPitchDelta, Math.abs(camera.xRot() - sampleCameraPitch));
	        if (thirdPerson && (cameraMaxPositionDelta > 0.25 || cameraMaxYawDelta > 0.5 || cameraMaxPitchDelta > 0.5))
	            throw sceneFailure("Stationary third-person camera changed during the sample");
	    }
	    List<Map<String, Object>> receipts = new ArrayList<>();
	    for (LivingEntity actor : actors) {
	        Map<String, Object> receipt = actorIdentity(actor, mc.player.position());
	        receipt.put("cameraDistance", camera.position().distanceTo(actor.getEyePosition()));
	        if (plain) {
	            Vec3 body = actor.position().add(0.0, actor.getBbHeight() * 0.55, 0.0);
	            Vec3 eye = actor.getEyePosition();
	            List<Float> eyeProjection = project(camera, eye);
	            List<Float> bodyProjection = project(camera, body);
	            boolean frustum = camera.getCullFrustum().isVisible(actor.getBoundingBox());
	            boolean eyeClear = clearRay(mc.level, mc.player, camera.position(), eye);
	            boolean bodyClear = clearRay(mc.level, mc.player, camera.position(), body);
	            // Another actor's box crossing the sight line to this actor's eye or chest counts
	            // as blocking; this is required only for a lone NPC.
	            boolean entityClear = actors.stream().noneMatch(other -> other != actor
	                    && (other.getBoundingBox().clip(camera.position(), eye).isPresent()
	                    || other.getBoundingBox().clip(camera.position(), body).isPresent()));
	            // The NPC must face CAMERA horizontally within about 8 degrees (dot product above
	            // 0.99); required only for a lone NPC.
	            boolean facing = Vec3.directionFromRotation(0.0f, actor.getYRot())
	                    .dot(CAMERA.subtract(actor.position()).multiply(1.0, 0.0, 1.0).normalize()) > 0.99;
	            boolean visible = !actor.isInvisibleTo(mc.player) && frustum && insideProjection(eyeProjection)
	                    && insideProjection(bodyProjection) && eyeClear && bodyClear
	                    && (scenario().plainCount() != 1 || entityClear && facing);
	            receipt.put("visible", visible);
	            receipt.put("frustum", frustum);
	            receipt.put("eyeProjection", eyeProjection);
	            receipt.put("bodyProjection", bodyProjection);
	            receipt.put("eyeBlockClear", eyeClear);
	            receipt.put("bodyBlockClear", bodyClear);
	            receipt.put("entityClear", entityClear);
	            receipt.put("faceTowardCamera", facing);
	            if (!visible)
	                throw sceneFailure("client plain actor is not visibly framed: " + receipt + ", camera=" + pose);
	            if (scenario().plainCount() == 1 && Math.abs(actor.position().distanceTo(mc.player.position())
	                    - scenario().plainDistance()) > 0.25)
	                throw sceneFailure("client plain actor distance changed: " + receipt);
	        }
	        receipts.add(receipt);
	    }
	    return Map.of("actorUuids", actorUuids(actors), "actorCount", actors.size(), "expectedActorCount",
	            sceneActorIds.size(), "plainVisibilityRequired", plain, "camera", pose, "actors", receipts,
	            "outsideActors", outsideActors(mc.level.entitiesForRendering(), mc.player), "gameTick",
	            mc.level.getGameTime());
	}

	/**
	 * Closes the scene record: valid only with no failures, at least one server and one client
	 * check, start and end snapshots from both sides, readiness and a view selection. An invalid
	 * scene marks the row invalid.
	 */
	private static void finishScene() {
		scene.put("schema", 1);
		scene.put("serverChecks", serverSceneChecks);
		scene.put("clientChecks", clientSceneChecks);
		scene.put("cameraConsistency",
				Map.of("checks", cameraChecks, "maxPositionDelta", cameraMaxPositionDelta, "maxYawDelta",
						cameraMaxYawDelta, "maxPitchDelta", cameraMaxPitchDelta, "thirdPersonShortenedChecks",
						thirdPersonShortenedChecks));
		scene.put("failures", new ArrayList<>(SCENE_FAILURES));
		boolean valid = SCENE_FAILURES.isEmpty() && serverSceneChecks > 0 && clientSceneChecks > 0
				&& scene.containsKey("serverStart") && scene.containsKey("serverEnd")
				&& scene.containsKey("clientStart") && scene.containsKey("clientEnd")
				&& scene.containsKey("readiness") && scene.containsKey("viewSelection");
		scene.put("valid", valid);
		if (!valid)
			row.put("valid", false);
	}

	/**
	 * Queues the next server check only after the previous one has finished, so at most one runs
	 * at a time. The task checks playability and actor identity, pins and refills the player,
	 * keeps the meter and NPC health up and updates readiness; while sampling it also counts
	 * workload.
	 */
	private static void maintain(Minecraft mc, boolean measure) {
		if (!done())
			return;
		work = server(mc, sp -> {
			assertServerPlayable(sp, measure && serverSampling);
			checkServerActors(sp, measure && serverSampling);
			// Full server snapshot every 20 game ticks, used as a check and not stored.
			if (sp.level().getGameTime() % 20L == 0L)
				serverSceneSnapshot(sp, false);
			Scenario s = scenario();
			if (state == State.WARMUP)
				warmupEndServerTick = sp.level().getGameTime();
			// A dead player is counted during sampling and skips pinning and healing for this
			// check.
			if (!sp.isAlive()) {
				if (serverSampling)
					playerDeadChecks++;
				return;
			}
			sp.setHealth(sp.getMaxHealth());
			sp.getFoodData().setFoodLevel(20);
			sp.setDeltaMovement(Vec3.ZERO);
			// Teleports back only when the player moved more than 0.1 block (squared distance
			// 0.01).
			if (sp.position().distanceToSqr(CAMERA) > 0.01D)
				sp.teleportTo(sp.level(), CAMERA.x, CAMERA.y, CAMERA.z, Set.of(), cameraYaw, 4.0F,
						true);
			BleachcraftModVariables.get(sp).ModeMeter = 1000000000D;
			// Wearer-and-dome scenarios restore Gift Bereich outside measurement when it is not
			// active.
			if (s.dome() && s.wearer() && !GiftBallDeluxeAbility.isActive(sp) && !measure
					&& GiftBallDeluxeAbility.qaActivate(sp, true) == null)
				throw new IllegalStateException("Gift Bereich spawn failed");
			for (UUID id : NPCS) {
				Entity e = sp.level().getEntity(id);
				if (e instanceof HumanNpcEntity npc && npc.isAlive()) {
					boolean byakuya = npc.npcId().equals("byakuya_bankai_boss");
					boolean starrk = npc.npcId().equals("starrk_resurreccion_boss");
					// A boss counts as released once its tally holds its release key; every other
					// NPC always counts as released.
					boolean released = byakuya
							? npc.tally().containsKey("release_bankai")
							: starrk
									? npc.tally().containsKey("release_resurreccion")
									: true;
					// Unreleased bosses stay below full health outside measurement so they enter their release form
					if (measure || released)
						npc.setHealth(npc.getMaxHealth());
					else
						npc.setHealth(npc.getMaxHealth() * 0.45F);
				}
			}
			observeRequiredForms(sp);
			serverCutsceneActive = VollstandigTransformationServer.isVollstandigCutsceneActive(sp);
			// Ready means every required NPC form is active and no Vollstandig cutscene runs.
			serverSceneReady = requiredNpcFormsReady && !serverCutsceneActive;
			if (serverSampling && measure) {
				observe(sp);
			}
		});
	}

	/**
	 * Server-side character check: publishes diagnostics, and once the active slot is complete and
	 * the flow closed, captures the character id, rejects any dialogue other than the creation
	 * reward, and sets characterReady when the reward is claimed, no dialogue runs and the gate
	 * passes.
	 */
	private static void settleCharacter(ServerPlayer sp) {
		var slots = CharacterSlotsSavedData.get(sp.level()).get(sp.getUUID());
		var slot = slots == null ? null : slots.slot(slots.activeSlot());
		String dialogue = Dialogues.dialogueId(sp);
		Map<String, Object> diagnostic = new LinkedHashMap<>();
		diagnostic.put("activeSlot", slots == null ? -1 : slots.activeSlot());
		diagnostic.put("creationStage", slot == null ? "MISSING" : slot.creationStage().name());
		diagnostic.put("flowOpen", CharacterFlowService.isOpen(sp));
		diagnostic.put("held", CharacterFlowService.isHeld(sp.getUUID()));
		diagnostic.put("dialogueId", dialogue);
		diagnostic.put("dialogueNode", Dialogues.currentNode(sp));
		diagnostic.put("rewardClaimed", StoryState.of(sp).flag("creation_reward.claimed"));
		diagnostic.put("gameTick", sp.level().getGameTime());
		characterSetupServer = diagnostic;
		// Any incomplete stage returns with characterReady unchanged so the client polls again.
		if (slot == null || slot.hasUnsupportedFormat()
				|| slot.creationStage() != CharacterSlotSnapshot.CreationStage.COMPLETE
				|| CharacterFlowService.isOpen(sp) || CharacterFlowService.isHeld(sp.getUUID()))
			return;
		if (characterId == null)
			characterId = slots.activeCharacterId();
		if (dialogue != null && !"creation_reward".equals(dialogue))
			throw new IllegalStateException("Unexpected fixture dialogue: " + dialogue);
		if (!StoryState.of(sp).flag("creation_reward.claimed") || Dialogues.active(sp))
			return;
		assertServerPlayable(sp, false);
		characterReady = true;
	}

	/**
	 * Answers the creation reward offer once with reply index 0: the screen must hold the two
	 * expected beats, the reply goes to the server and the screen is closed.
	 */
	private static void answerCreationReward(Minecraft mc) {
		if (rewardAnswered || !"creation_reward".equals(characterSetupServer.get("dialogueId"))
				|| !"offer".equals(characterSetupServer.get("dialogueNode")))
			return;
		if (!(mc.gui.screen() instanceof TutorialDialogueScreen reward))
			return;
		var beats = reward.script().beats();
		// A reward screen with different beats fails the run instead of being answered.
		if (beats.size() != 2 || beats.get(0).isReply() || !beats.get(1).isReply()
				|| !"Accept these stats as a token of our appreciation.".equals(beats.get(0).key())
				|| !"Thanks...".equals(beats.get(1).key()))
			throw new IllegalStateException("Expected creation reward screen does not match its server dialogue");
		rewardReplyToken = reward.token();
		rewardAnswered = true;
		ClientPacketDistributor.sendToServer(new DialogueReplyPayload(rewardReplyToken, 0));
		DialogueClient.answered(rewardReplyToken);
		if (mc.gui.screen() == reward)
			reward.onClose();
		BleachcraftMod.LOGGER.info("[fight-perf] creation_reward reply sent for token {}", rewardReplyToken);
	}

	/**
	 * Combined client and server view of character setup, written into progress files and failure
	 * reports.
	 */
	private static Map<String, Object> characterSetupDiagnostics() {
		Minecraft mc = Minecraft.getInstance();
		Map<String, Object> diagnostic = new LinkedHashMap<>();
		diagnostic.put("server", new LinkedHashMap<>(characterSetupServer));
		diagnostic.put("clientScreen",
				mc.gui.screen() == null ? null : mc.gui.screen().getClass().getName());
		diagnostic.put("clientDialogueActive", DialogueClient.active());
		diagnostic.put("rewardReplySent", rewardAnswered);
		diagnostic.put("rewardReplyToken",
				rewardReplyToken == Integer.MIN_VALUE ? null : rewardReplyToken);
		diagnostic.put("serverReady", characterReady);
		return diagnostic;
	}

	/**
	 * Character identity recorded before the teleport, together with the lifecycle steps taken.
	 */
	private static Map<String, Object> characterFixture(ServerPlayer sp) {
		Map<String, Object> fixture = assertServerPlayable(sp, false);
		fixture.put("schema", 1);
		fixture.put("lifecycleActions",
				List.of("choose_tutorial_no", "select_race_quincy", "finish_creation"));
		fixture.put("initialSlotAction", initialSlotAction);
		fixture.put("rewardClaimed", StoryState.of(sp).flag("creation_reward.claimed"));
		return fixture;
	}

	/**
	 * Server playability gate: the active slot must be slot 0, complete and owning the captured
	 * character id that Souls also reports, named Fightperf, Quincy and in survival, with the flow
	 * closed and no dialogue. Failures are counted, added to the playability list and thrown; with
	 * count set, leaving Silbern also fails.
	 */
	private static Map<String, Object> assertServerPlayable(ServerPlayer sp, boolean count) {
		var slots = CharacterSlotsSavedData.get(sp.level()).get(sp.getUUID());
		int active = slots == null ? -1 : slots.activeSlot();
		var slot = slots == null ? null : slots.slot(active);
		UUID id = slots == null ? null : slots.activeCharacterId();
		var vars = BleachcraftModVariables.get(sp);
		Map<String, Object> snapshot = new LinkedHashMap<>();
		snapshot.put("playerUuid", sp.getUUID().toString());
		snapshot.put("characterUuid", id == null ? "missing" : id.toString());
		snapshot.put("activeSlot", active);
		snapshot.put("creationStage", slot == null ? "MISSING" : slot.creationStage().name());
		snapshot.put("characterName", vars.CharacterName);
		snapshot.put("race", vars.Race);
		snapshot.put("flowOpen", CharacterFlowService.isOpen(sp));
		snapshot.put("held", CharacterFlowService.isHeld(sp.getUUID()));
		snapshot.put("dialogueActive", Dialogues.active(sp));
		snapshot.put("gameMode", sp.gameMode.getGameModeForPlayer().getName());
		if (count)
			serverPlayableChecks++;
		boolean gated = active != 0 || slot == null || slot.hasUnsupportedFormat()
				|| slot.creationStage() != CharacterSlotSnapshot.CreationStage.COMPLETE || characterId == null
				|| !characterId.equals(id) || !id.equals(Souls.activeCharacterId(sp))
				|| !"Fightperf".equals(vars.CharacterName) || !"Quincy".equals(vars.Race)
				|| CharacterFlowService.isOpen(sp) || CharacterFlowService.isHeld(sp.getUUID())
				|| sp.gameMode.getGameModeForPlayer() != GameType.SURVIVAL;
		if (gated || Dialogues.active(sp)) {
			if (gated)
				characterGateChecks++;
			if (Dialogues.active(sp))
				dialogueChecks++;
			String reason = "Server character is not playable: " + snapshot;
			PLAYABILITY_FAILURES.add(reason);
			throw new IllegalStateException(reason);
		}
		if (count && !sp.level().dimension().equals(BleachDimensions.SILBERN)) {
			worldMissingChecks++;
			String reason = "Server left the measured Silbern world: " + sp.level().dimension();
			PLAYABILITY_FAILURES.add(reason);
			throw new IllegalStateException(reason);
		}
		return snapshot;
	}

	/**
	 * Client playability: world present in Silbern, no screen open and no dialogue. Each
	 * obstructed call is counted, but only the first reason is stored in frameFailure.
	 */
	private static void checkClientPlayable(Minecraft mc, boolean countTick) {
		if (countTick)
			clientTickChecks++;
		boolean missing = mc.player == null || mc.level == null || mc.getSingleplayerServer() == null
				|| !mc.level.dimension().equals(BleachDimensions.SILBERN);
		boolean screen = mc.gui.screen() != null;
		boolean dialogue = DialogueClient.active();
		if (!missing && !screen && !dialogue)
			return;
		if (missing)
			worldMissingChecks++;
		if (screen)
			obstructingScreenChecks++;
		if (dialogue)
			dialogueChecks++;
		String reason = "Client world obstructed: missingWorld=" + missing + ", screen="
				+ (screen ? mc.gui.screen().getClass().getName() : "none") + ", dialogue=" + dialogue;
		if (frameFailure == null) {
			frameFailure = reason;
			PLAYABILITY_FAILURES.add(reason);
		}
	}

	private static void resetPlayability() {
		serverPlayableChecks = 0;
		renderFrameChecks = 0;
		clientTickChecks = 0;
		worldMissingChecks = 0;
		dialogueChecks = 0;
		characterGateChecks = 0;
		obstructingScreenChecks = 0;
		PLAYABILITY_FAILURES.clear();
		frameFailure = null;
		metricFrameStarted = false;
	}

	/**
	 * Closes the playability record: copies identity from the character fixture and is valid only
	 * with no failures, positive tick, frame and server checks and both sample snapshots.
	 */
	private static void finishPlayability() {
		Map<String, Object> identity = (Map<String, Object>) REPORT.get("characterFixture");
		if (identity != null)
			for (String key : List.of("playerUuid", "characterUuid", "activeSlot", "creationStage",
					"characterName", "race"))
				playability.put(key, identity.get(key));
		playability.put("schema", 1);
		playability.put("clientTickChecks", clientTickChecks);
		playability.put("renderFrameChecks", renderFrameChecks);
		playability.put("serverChecks", serverPlayableChecks);
		playability.put("obstructingScreenChecks", obstructingScreenChecks);
		playability.put("characterGateChecks", characterGateChecks);
		playability.put("dialogueChecks", dialogueChecks);
		playability.put("worldMissingChecks", worldMissingChecks);
		playability.put("failures", new ArrayList<>(PLAYABILITY_FAILURES));
		boolean valid = PLAYABILITY_FAILURES.isEmpty() && clientTickChecks > 0 && renderFrameChecks > 0
				&& serverPlayableChecks > 0 && playability.containsKey("sampleStart")
				&& playability.containsKey("sampleEnd");
		playability.put("valid", valid);
		if (!valid)
			row.put("valid", false);
	}

	/**
	 * Runs on the server after warmup: takes the playability and scene start snapshots, zeroes the
	 * counters and captures each NPC's action sequence and tally as the sample baseline.
	 */
	private static void resetWorkload(ServerPlayer sp) {
		row.put("playabilitySampleStart", assertServerPlayable(sp, true));
		serverSceneChecks = 0;
		scene.put("serverStart", serverSceneSnapshot(sp, true));
		serverSampleTicks = 0;
		overdriveChecks = 0;
		formMissingChecks = 0;
		domeMissingChecks = 0;
		targetingChecks = 0;
		playerDeadChecks = 0;
		missingChecks = 0;
		checks = 0;
		initialGameTick = sp.level().getGameTime();
		WORKLOAD.clear();
		LAST_ACTION.clear();
		INITIAL_TALLY.clear();
		MOVE_CHANGES.clear();
		REQUIRED_FORM_MISSING.clear();
		for (UUID id : NPCS) {
			if (sp.level().getEntity(id) instanceof HumanNpcEntity npc) {
				LAST_ACTION.put(id, npc.actionSequence());
				INITIAL_TALLY.put(id, new LinkedHashMap<>(npc.tally()));
			}
		}
		row.put("sampleStartGameTick", initialGameTick);
		row.put("heldItemAtSampleStart",
				BuiltInRegistries.ITEM.getKey(sp.getMainHandItem().getItem()).toString());
	}

	/**
	 * One counted server check: counts alive and player-targeting NPCs, required forms, action
	 * changes, and the dome, form and Overdrive state.
	 */
	private static void observe(ServerPlayer sp) {
		Scenario s = scenario();
		checks++;
		int alive = 0;
		int targeting = 0;
		for (UUID id : NPCS) {
			if (sp.level().getEntity(id) instanceof HumanNpcEntity npc && npc.isAlive()) {
				alive++;
				if (npc.target() != null && npc.target().getUUID().equals(sp.getUUID())) targeting++;
				if (!requiredFormActive(npc)) REQUIRED_FORM_MISSING.merge(id, 1, Integer::sum);
				Integer prior = LAST_ACTION.put(id, npc.actionSequence());
				if (prior != null && prior != npc.actionSequence()) MOVE_CHANGES.merge(id, 1, Integer::sum);
			}
		}
		// Any missing or dead NPC counts this check once, however many are missing.
		if (alive != NPCS.size()) missingChecks++;
		// A check counts as targeting when at least as many NPCs target the player as there are
		// enemies; with no enemies every check counts.
		if (targeting >= s.enemies().size()) targetingChecks++;
		boolean dome = GiftBallDeluxeAbility.isActive(sp);
		boolean form = HassheinForm.isActive(sp);
		boolean overdrive = LethalOverdrive.isActive(sp);
		if (s.dome() && !dome) domeMissingChecks++;
		if (s.wearer() && (!form || !VollstandigTransformationServer.isVollstandigActive(sp))) formMissingChecks++;
		if (overdrive) overdriveChecks++;
		serverSampleTicks = (int) (sp.level().getGameTime() - initialGameTick);
		// Detailed entries at checks 1, 21, 41 and so on.
		if (checks % 20 == 1) {
			Map<String, Object> observation = new LinkedHashMap<>();
			observation.put("gameTick", sp.level().getGameTime());
			observation.put("alive", alive);
			observation.put("targeting", targeting);
			observation.put("dome", dome);
			observation.put("hasshein", form);
			observation.put("overdrive", overdrive);
			observation.put("playerHealth", sp.getHealth());
			List<Map<String, Object>> actions = new ArrayList<>();
			List<Map<String, Object>> geometry = new ArrayList<>();
			for (UUID id : NPCS) {
				if (sp.level().getEntity(id) instanceof HumanNpcEntity npc) {
					geometry.add(Map.of("id", npc.npcId(), "uuid", id.toString(),
							"feet", vector(npc.position()),
							"heightFromPinnedPlayer", npc.getY() - CAMERA.y,
							"horizontalDistance", npc.position().subtract(sp.position()).multiply(1.0D, 0.0D, 1.0D).length(),
							"eyeBlockClear", clearRay(sp.level(), sp, sp.getEyePosition(), npc.getEyePosition()),
							"bodyBlockClear", clearRay(sp.level(), sp, sp.getEyePosition(),
								npc.position().add(0.0D, npc.getBbHeight() * 0.55D, 0.0D))));
					actions.add(Map.of("id", npc.npcId(), "action", npc.actionName(),
							"sequence", npc.actionSequence(),
							"targeting", npc.target() != null && npc.target().getUUID().equals(sp.getUUID()),
							"heldItem", BuiltInRegistries.ITEM.getKey(npc.getMainHandItem().getItem()).toString(),
							"resurreccion", npc.resurreccion(),
							"bankaiActive", SenbonzakuraNpc.npcBankai(npc),
							"holdsBankai", SenbonzakuraNpc.holdsBankai(npc),
							"losLobosActive", NpcResurreccion.released(npc, "loslobos")));
				}
			}
			observation.put("npcActions", actions);
			observation.put("npcGeometry", geometry);
			observation.put("entities", sp.level().getEntities((Entity) null, sp.getBoundingBox().inflate(160.0D), entity -> true).size());
			WORKLOAD.add(observation);
		}
	}

	/**
	 * Closes the server side of a window: end snapshots, a final observe, a per-NPC report with
	 * tally deltas and activity proofs, and the workload verdict that becomes the row's validity.
	 */
	private static void finishWorkload(ServerPlayer sp) {
		playability.put("sampleEnd", assertServerPlayable(sp, true));
		scene.put("serverEnd", serverSceneSnapshot(sp, true));
		observe(sp);
		Scenario s = scenario();
		List<Map<String, Object>> npcs = new ArrayList<>();
		boolean active = true;
		List<String> failures = new ArrayList<>();
		for (UUID id : NPCS) {
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("uuid", id.toString());
			if (sp.level().getEntity(id) instanceof HumanNpcEntity npc) {
				entry.put("id", npc.npcId());
				entry.put("alive", npc.isAlive());
				entry.put("description", npc.describe());
				entry.put("requiredFormMissingChecks", REQUIRED_FORM_MISSING.getOrDefault(id, 0));
				entry.put("requiredFormActiveAtEnd", requiredFormActive(npc));
				if (REQUIRED_FORM_MISSING.getOrDefault(id, 0) != 0 || !requiredFormActive(npc)) {
					active = false;
					failures.add(npc.npcId() + ": required form missing during sample or inactive at end");
				}
				entry.put("tallyBefore", INITIAL_TALLY.getOrDefault(id, Map.of()));
				entry.put("tallyAfter", new LinkedHashMap<>(npc.tally()));
				Map<String, Integer> delta = new LinkedHashMap<>();
				Map<String, Integer> before = INITIAL_TALLY.getOrDefault(id, Map.of());
				npc.tally().forEach((key, value) -> {
					int gain = value - before.getOrDefault(key, 0);
					if (gain > 0) delta.put(key, gain);
				});
				entry.put("tallyDelta", delta);
				// Activity counts when any listed combat key or prefix gained during the sample;
				// quincy_refused_ gains do not count.
				boolean successfulActivity = delta.keySet().stream().anyMatch(key ->
					key.equals("petal") || key.equals("cut_hit") || key.equals("kendo_strike")
						|| key.equals("shot") || key.equals("charged_shot") || key.equals("kaido_done")
						|| key.startsWith("kido_") || key.startsWith("zanpakuto_")
						|| key.startsWith("arrancar_")
						|| key.startsWith("quincy_") && !key.startsWith("quincy_refused_"));
				entry.put("successfulCombatActivity", successfulActivity);
				if (!s.enemies().isEmpty() && !successfulActivity) {
					active = false;
					failures.add(npc.npcId() + ": no successful combat activity; tallyDelta=" + delta);
				}
				int actionChanges = MOVE_CHANGES.getOrDefault(id, 0);
				// Action proof comes from action-sequence changes or from the role's recognized
				// tally activity.
				boolean actionProof = FightPerfActionProof.hasActionProof(npc.npcId(), actionChanges, delta);
				entry.put("actionChanges", actionChanges);
				entry.put("distance", npc.distanceTo(sp));
				entry.put("actionProofBasis", actionChanges > 0 ? "human_npc_action_sequence" :
					actionProof ? "role_successful_activity" : "missing");
				if (!s.enemies().isEmpty() && !actionProof) {
					active = false;
					failures.add(npc.npcId() + ": no action changes or recognized role activity");
				}
				if (npc.npcId().equals("byakuya_bankai_boss")
					&& !npc.tally().containsKey("release_bankai")) {
					active = false;
					failures.add(npc.npcId() + ": no ordinary Bankai release evidence");
				}
				if (npc.npcId().equals("starrk_resurreccion_boss")
					&& !npc.tally().containsKey("release_resurreccion")) {
					active = false;
					failures.add(npc.npcId() + ": no ordinary Resurreccion release evidence");
				}
				if (npc.npcId().equals("byakuya_bankai_boss") && delta.entrySet().stream()
					.noneMatch(count -> count.getValue() > 0 && (count.getKey().equals("petal")
						|| count.getKey().startsWith("zanpakuto_senbonzakura_bankai_")))) {
					active = false;
					failures.add(npc.npcId() + ": no successful Bankai activity during sample");
				}
				if (npc.npcId().equals("starrk_resurreccion_boss") && delta.entrySet().stream()
					.noneMatch(count -> count.getValue() > 0
						&& count.getKey().startsWith("arrancar_los_lobos_"))) {
					active = false;
					failures.add(npc.npcId() + ": no successful Los Lobos activity during sample");
				}
			} else {
				entry.put("missing", true);
				active = false;
				failures.add(id + ": expected NPC missing at sample end");
			}
			npcs.add(entry);
		}
		Map<String, Object> workload = new LinkedHashMap<>();
		workload.put("checks", checks);
		workload.put("serverTicks", serverSampleTicks);
		workload.put("npcMissingChecks", missingChecks);
		workload.put("playerDeadChecks", playerDeadChecks);
		workload.put("allEnemiesTargetingChecks", targetingChecks);
		workload.put("domeMissingChecks", domeMissingChecks);
		workload.put("formMissingChecks", formMissingChecks);
		workload.put("overdriveActiveChecks", overdriveChecks);
		workload.put("overdriveNaturalDurationSeconds", LethalOverdrive.duration());
		workload.put("sampleEndGameTick", sp.level().getGameTime());
		workload.put("expectedTargetUuid", sp.getUUID().toString());
		workload.put("timeline", new ArrayList<>(WORKLOAD));
		workload.put("npcs", npcs);
		// Overdrive must be active in at least 98 percent of checks: with 600 checks, ceil(588.0)
		// = 588.
		boolean overdriveValid = !s.overdrive() || checks > 0
			&& overdriveChecks >= Math.ceil(checks * 0.98D);
		// Enemy scenarios also need every NPC active and 95 percent targeting checks: with 600
		// checks, at least 570.
		boolean valid = checks > 0 && missingChecks == 0 && playerDeadChecks == 0
			&& domeMissingChecks == 0 && formMissingChecks == 0
			&& (s.enemies().isEmpty() || active && targetingChecks >= Math.ceil(checks * 0.95D))
			&& overdriveValid;
		if (checks <= 0) failures.add("no workload checks");
		if (missingChecks != 0) failures.add("NPC missing/dead checks=" + missingChecks);
		if (playerDeadChecks != 0) failures.add("player dead checks=" + playerDeadChecks);
		if (domeMissingChecks != 0) failures.add("dome missing checks=" + domeMissingChecks);
		if (formMissingChecks != 0) failures.add("wearer form missing checks=" + formMissingChecks);
		if (!s.enemies().isEmpty() && targetingChecks < Math.ceil(checks * 0.95D)) {
			failures.add("enemy targeting checks=" + targetingChecks + "/" + checks);
		}
		if (!overdriveValid) {
			failures.add("Overdrive active checks=" + overdriveChecks + "/" + checks);
		}
		workload.put("failures", failures);
		row.put("workload", workload);
		row.put("valid", valid);
		if (!valid) row.put("workloadFailure", String.join("; ", failures));
	}

	/**
	 * While sampling only the readiness flag is updated; otherwise a per-NPC proof of presence,
	 * life, required form and release state is also published.
	 */
	private static void observeRequiredForms(ServerPlayer sp) {
		if (serverSampling) {
			requiredNpcFormsReady = NPCS.stream().allMatch(id -> {
				Entity entity = sp.level().getEntity(id);
				return entity instanceof HumanNpcEntity npc
					&& npc.isAlive() && requiredFormActive(npc);
			});
			return;
		}
		List<Map<String, Object>> observations = new ArrayList<>();
		boolean allReady = true;
		for (UUID id : NPCS) {
			Map<String, Object> proof = new LinkedHashMap<>();
			proof.put("uuid", id.toString());
			if (sp.level().getEntity(id) instanceof HumanNpcEntity npc) {
				boolean active = npc.isAlive() && requiredFormActive(npc);
				boolean bankaiReleasing = NpcZanpakutoCaster.releasing(npc);
				boolean arrancarReleasing = NpcArrancarCaster.releasing(npc);
				String required = switch (npc.npcId()) {
					case "byakuya_bankai_boss" -> "senbonzakura_bankai";
					case "starrk_resurreccion_boss" -> "loslobos";
					default -> "none";
				};
				proof.put("id", npc.npcId());
				proof.put("present", true);
				proof.put("alive", npc.isAlive());
				proof.put("requiredForm", required);
				proof.put("active", active);
				proof.put("reason", active ? "ready" : !npc.isAlive() ? "actor is dead" :
					bankaiReleasing || arrancarReleasing ? "ordinary release in progress" :
						"required form is not active");
				proof.put("bankaiActive", SenbonzakuraNpc.npcBankai(npc));
				proof.put("holdsBankai", SenbonzakuraNpc.holdsBankai(npc));
				proof.put("resurreccion", npc.resurreccion());
				proof.put("canonicalRelease", NpcResurreccion.release(npc));
				proof.put("losLobosActive", NpcResurreccion.released(npc, "loslobos"));
				proof.put("bankaiReleasing", bankaiReleasing);
				proof.put("arrancarReleasing", arrancarReleasing);
				proof.put("health", npc.getHealth());
				proof.put("maxHealth", npc.getMaxHealth());
				proof.put("mainHand", BuiltInRegistries.ITEM.getKey(
					npc.getMainHandItem().getItem()).toString());
				proof.put("action", npc.actionName());
				proof.put("sequence", npc.actionSequence());
				proof.put("tally", new LinkedHashMap<>(npc.tally()));
				proof.put("targetUuid", npc.target() == null ? "none" :
					npc.target().getUUID().toString());
				allReady &= active;
			} else {
				proof.put("id", "missing");
				proof.put("present", false);
				proof.put("alive", false);
				proof.put("active", false);
				proof.put("requiredForm", "unknown");
				proof.put("reason", "expected actor absent");
				allReady = false;
			}
			observations.add(proof);
		}
		actorFormObservations = List.copyOf(observations);
		requiredNpcFormsReady = allReady;
	}

	/**
	 * Bankai for the byakuya boss, Los Lobos release for the starrk boss; every other NPC needs no
	 * form.
	 */
	private static boolean requiredFormActive(HumanNpcEntity npc) {
		return switch (npc.npcId()) {
			case "byakuya_bankai_boss" -> SenbonzakuraNpc.npcBankai(npc);
			case "starrk_resurreccion_boss" -> NpcResurreccion.released(npc, "loslobos");
			default -> true;
		};
	}

	/**
	 * Requests a screenshot of the main render target. Its callback runs on the client thread,
	 * records the file if it exists under OUTPUT/screenshots or else stores the message as an
	 * error, and lowers screenshotsPending.
	 */
	private static void capture(Minecraft mc, String phase) {
		String file = windowId() + "_" + phase + ".png";
		screenshotsPending++;
		List<String> shots = (List<String>) row.computeIfAbsent("screenshots", ignored -> new ArrayList<>());
		Screenshot.grab(Path.of(OUTPUT).toFile(), file, mc.gameRenderer.mainRenderTarget(), 1, message ->
			mc.execute(() -> {
				Path path = Path.of(OUTPUT, "screenshots", file);
				if (Files.isRegularFile(path)) shots.add(path.toString());
				else SHOT_ERRORS.add(message.getString());
				screenshotsPending--;
			}));
	}

	/**
	 * Runs action on the integrated server thread for the local player's server entity and
	 * completes the future with the outcome; throws at once when no integrated server or player
	 * exists.
	 */
	private static CompletableFuture<Void> server(Minecraft mc, Consumer<ServerPlayer> action) {
		IntegratedServer integrated = mc.getSingleplayerServer();
		if (integrated == null || mc.player == null) throw new IllegalStateException("Integrated server/player unavailable");
		UUID playerId = mc.player.getUUID();
		CompletableFuture<Void> future = new CompletableFuture<>();
		integrated.execute(() -> {
			try {
				ServerPlayer sp = integrated.getPlayerList().getPlayer(playerId);
				if (sp == null) throw new IllegalStateException("QA player missing");
				action.accept(sp);
				future.complete(null);
			} catch (Throwable failure) {
				future.completeExceptionally(failure);
			}
		});
		return future;
	}

	/**
	 * True when no task exists or it has finished; join rethrows a failed task's exception into
	 * the tick's handler.
	 */
	private static boolean done() {
		if (work == null) return true;
		if (!work.isDone()) return false;
		work.join();
		return true;
	}

	/**
	 * Keeps the server for the reset's stop check, disconnects and enters SCENE_STOP.
	 */
	private static void stopWorld(Minecraft mc) {
		if (mc.getSingleplayerServer() == null || ownedWorldPath == null) throw new IllegalStateException("Owned world missing before reset");
		stoppingServer = mc.getSingleplayerServer();
		mc.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE);
		work = null;
		enter(State.SCENE_STOP);
	}

	/**
	 * Requires index < MATRIX.size(); callers past the matrix test that first.
	 */
	private static Scenario scenario() {
		return MATRIX.get(index);
	}

	/**
	 * S7 waits at least 60 seconds: WARM_SECONDS 10 gives 60, and 90 gives 90.
	 */
	private static int warmupMinimumSeconds() {
		return scenario().id().equals("S7") ? Math.max(WARM_SECONDS, 60) : WARM_SECONDS;
	}

	/**
	 * E.g. "S2_r3".
	 */
	private static String windowId() {
		return scenario().id() + "_r" + repeat;
	}

	private static double elapsedSeconds() {
		return (System.nanoTime() - stateNs) / 1_000_000_000D;
	}

	/**
	 * Resets the state clock and tick count, restarts the readiness window on SCENE_READY, logs
	 * and writes progress.
	 */
	private static void enter(State next) {
		state = next;
		stateNs = System.nanoTime();
		stateTicks = 0;
		if (next == State.SCENE_READY) {
			readyStableTicks = 0;
			readyFrameStart = renderedFrames;
		}
		BleachcraftMod.LOGGER.info("[fight-perf] {} {}", next,
			index < MATRIX.size() ? windowId() : "complete");
		writeProgress("running");
	}

	/**
	 * Per-state wall budgets: WARMUP for S7 with a 60-second minimum gets 60 * 3 + 30 = 210
	 * seconds; SAMPLE with 30 seconds gets 90.
	 */
	private static long stateDeadlineSeconds() {
		return switch (state) {
			case TITLE -> 60;
			case LOAD, CHARACTER_HOME_LOAD, TELEPORT, SCENE_LOAD -> 240;
			case CHARACTER_CHOICE, CHARACTER_RACE, CHARACTER_FINISH, CHARACTER_SETTLE, CHARACTER_SELECT_WAIT -> 90;
			case PRISTINE_SAVE, SCENE_READY -> 90;
			case SCENE_STOP, SETUP -> 90;
			case SCENE_RESTORE -> 180;
			case TRANSFORM -> 60;
			case WARMUP -> warmupMinimumSeconds() * 3L + 30L;
			case SAMPLE_START, SAMPLE_END -> 30;
			case SAMPLE -> SAMPLE_SECONDS * 2L + 30L;
			case EYE_PAIR_FIDELITY -> 180;
			case GROUPED_PROOF -> 75;
			case GARMENT_PROOF -> 65;
			case DONE -> 10;
		};
	}

    /**
     * A fixed 600 seconds plus 180 seconds per window on top of that window's warmup and sample.
     */
    private static long overallDeadlineSeconds() {
        return 600L + MATRIX.size() * REPEATS * (WARM_SECONDS + SAMPLE_SECONDS + 180L);
    }

    /**
     * Window size and the options that affect frame cost; any change between the start and end of
     * a window invalidates it.
     */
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

    /**
     * Reads the visible and focused attributes from GLFW.
     */
    private static Map<String, Object> backgroundState(Minecraft mc) {
        long handle = mc.getWindow().handle();
        return Map.of(
                "visible", GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_VISIBLE) != 0,
                "focused", GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_FOCUSED) != 0);
    }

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
     * Flat preset in survival mode with SEED, structures on and no bonus chest.
     */
    private static void createWorld(Minecraft mc) {
        mc.createWorldOpenFlows().createFreshLevel(worldId, new LevelSettings(
                "Fight Performance QA",
                GameType.SURVIVAL,
                LevelSettings.DifficultySettings.DEFAULT,
                true,
                WorldDataConfiguration.DEFAULT), new WorldOptions(SEED, true, false),
                registries -> registries
                        .lookupOrThrow(Registries.WORLD_PRESET)
                        .getOrThrow(WorldPresets.FLAT)
                        .value().createWorldDimensions(), mc.gui.screen());
    }

    /**
     * Requires the server's save path to be the expected folder, remembers it as owned and writes
     * the marker file that the ownership checks read back.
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
        Files.writeString(path.resolve(".bleachcraft-fightperf-qa"), json(Map.of(
                "owner", "FightPerfClientAudit",
                "session", SESSION,
                "world", worldId,
                "seed", Long.valueOf(SEED),
                "createdUtc", Instant.now().toString())));
        writeReport("running", null);
    }

    /**
     * Pretty printed with nulls kept, so absent values appear as null.
     */
    private static String json(Object value) {
        return new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(value);
    }

    /**
     * Progress file; write failures are only logged so they do not end the run.
     */
    private static void writeProgress(String status) {
        try {
            Map<String, Object> value = new LinkedHashMap<>();
            value.put("status", status);
            value.put("state", state.name());
            value.put("window", index < MATRIX.size() ? windowId() : "complete");
            value.put("repeat", repeat);
            value.put("updatedUtc", Instant.now().toString());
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
     * The report is valid only when status is done, every window row exists and all are valid; a
     * failure adds the failed state, character diagnostics and the current row.
     */
    private static void writeReport(String status, Throwable failure) {
        try {
            REPORT.put("status", status);
            REPORT.put("results", new ArrayList<>(RESULTS));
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
     * Runs once: stops the bounds diagnostics, writes them and records the prewarmup shader
     * receipt.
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
     * Publishes the startup-policy receipt once, when requested, with the effective switches,
     * process, code origins and real paths.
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

    /**
     * Passes each finished resource reload to the hair-clip diagnostic.
     */
    @SubscribeEvent
    public static void hairClipDiagnosticReload(ClientResourceLoadFinishedEvent event) {
        HairClipReuseDiagnostic.resourcesReloaded();
    }

    /**
     * Adds the end snapshot and partial flag to the window's eye-pair sample if one was started.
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
     * Hair-clip plan counters as end minus start: hits of 100 at start and 250 at end give 150.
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
        sample.put("generationChanged", !start.get("generation").equals(end.get("generation")));
    }

    /**
     * Distinct-actor retained-face diagnostics need eye fidelity, the flag, exact S2 with ten
     * actors and an owned world whose marker matches.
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
     * Ends the humanoid work audit and the skin allocation audit for the row, or only the skin
     * audit if the work audit is not active.
     */
    private static void finishHumanoidWorkSample(boolean partial) {
        if (!HumanoidWorkAudit.active()) {
            if (SkinAllocationAudit.ENABLED && row != null && !row.containsKey("skinAllocationAudit")) {
                row.put("skinAllocationAudit", SkinAllocationAudit.endWindow(partial, Map.of()));
            }
            return;
        }
        humanoidResidentSnapshot();
        Map<String, Object> receipt = HumanoidWorkAudit.endWindow(partial);
        if (SkinAllocationAudit.ENABLED && row != null) {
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
     * Observer finalization failures are recorded in the row instead of thrown.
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
     * Ends the run once: closes armed proofs, open samples and diagnostics, finalizes a partial
     * window, records recording finalization, writes the final report and progress, then restores
     * options and stops the client. Secondary failures become the failure or are added to it as
     * suppressed.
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
        // Proof teardown above may run on later calls; everything below runs only once.
        if (finished) {
            return;
        }
        finished = true;
        RenderTimelineObserver.cutoff();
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
                eyePairFidelity.restore(mc);
                if (failure == null) {
                    failure = fidelityWriteFailure;
                } else {
                    failure.addSuppressed(fidelityWriteFailure);
                }
            }
        }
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
        // A window not yet in RESULTS was interrupted: the failure joins its playability failures
        // so partialWindow shows why.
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
            REPORT.put("retainedFaceBeforeCleanup", RetainedFaceAudit.snapshot());
            RetainedFaceAudit.clearQa();
            REPORT.put("retainedFaceAfterCleanup", RetainedFaceAudit.snapshot());
        }
        try {
            String sampleEnd = RESULTS.isEmpty() ? null : (String) RESULTS.getLast().get("sampleEndUtc");
            Map<String, Object> recording = FightPerfRecordingFinalizer.finish(
                    OUTPUT, SESSION, worldId, sampleEnd);
            if (recording != null) {
                REPORT.put("recordingFinalization", recording);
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
            writeReport(failure == null ? "done" : "failed", failure);
            state = State.DONE;
            writeProgress(failure == null ? "done" : "failed");
        } finally {
            // finally restores the options and stops the client even if writing fails.
            if (previousCamera != null) {
                mc.options.setCameraType(previousCamera);
            }
            mc.options.pauseOnLostFocus = previousPause;
            mc.stop();
        }
    }
}
