/*
 * Runs a scripted client-side cloth rendering audit inside one verified singleplayer world when a
 * JVM property enables it, and writes JSON evidence, screenshots and traces to an output folder
 * before stopping the client. A client-tick listener creates a Run on first use and advances its
 * per-scene state machine: reset, stage on the integrated server thread, wait for the synced
 * appearance, warm up, drive input, capture, then check and record. A frame-flip listener drains
 * per-frame trace data into the same Run between ticks. The static finished flag silences both
 * listeners once a failure or the last scene ends the campaign.
 */
package net.mcreator.bleachcraft.client.qa;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.flashstep.FlashstepAbility;
import net.mcreator.bleachcraft.client.customization.HumanoidCustomizationScreen;
import net.mcreator.bleachcraft.client.render.cloth.BleachClothClient;
import net.mcreator.bleachcraft.client.render.cloth.ClothAllocationTelemetry;
import net.mcreator.bleachcraft.client.render.cloth.ClothCoordinator;
import net.mcreator.bleachcraft.client.render.cloth.ClothFrameTrace;
import net.mcreator.bleachcraft.client.render.cloth.ClothProfile;
import net.mcreator.bleachcraft.client.render.player.BleachWearableAssetCatalog;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerRenderSnapshot;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.network.OpenHumanoidCustomizationPayload;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.world.BleachDimensions;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.FlipFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/** Opt-in isolated first-person/third-person cloth evidence campaign. */
public final class ClothClientAudit {
	/**
	 * The marker is a file inside the audit world folder. The Run constructor reads it and refuses
	 * to start unless its trimmed text equals MARKER_CONTENT, so scene staging only runs in a
	 * world prepared for it.
	 */
	public static final String WORLD_MARKER = ".bleachcraft-cloth-audit";
	public static final String MARKER_CONTENT = "BleachCraft isolated cloth audit world v1";
	/**
	 * Shared pretty-printing serializer for every report, trace, pose stream and motion manifest
	 * this class writes.
	 */
	private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Each id becomes the whole GearType of eight scenes (male and female, times the third, first,
	 * preview and customization views). These fifteen ids therefore yield 120 of the 187 scenes in
	 * the default list.
	 */
	private static final List<String> WEARABLES = List.of(
			"shihakusho_kimono", "shihakusho_hakama", "shihakusho_set", "shihakusho_sleeveless", "shihakusho_open_chest",
			"shihakusho_soifon_kimono", "shihakusho_soifon_hakama", "shihakusho_yayahara_kimono",
			"shihakusho_yayahara_hakama", "shihakusho_oetsu_kimono", "shihakusho_oetsu_hakama", "trainee_kimono",
			"trainee_hakama", "fifth_div_captain", "sixth_div_captain");

	/**
	 * run is created on the first client tick after registration, so the constructor's property
	 * checks and file reads happen once the client is ticking. finished is set by finish or by a
	 * failed constructor, and from then on both listeners return at once.
	 */
	private static Run run;
	private static boolean finished;

	private ClothClientAudit() {
	}

	/**
	 * Both listeners are added only when the JVM system property bleachcraft.clothAudit is true;
	 * otherwise the audit registers nothing. The bus argument is not used.
	 */
	public static void register(IEventBus ignored) {
		if (Boolean.getBoolean("bleachcraft.clothAudit")) {
			NeoForge.EVENT_BUS.addListener(ClothClientAudit::tick);
			NeoForge.EVENT_BUS.addListener(ClothClientAudit::flip);
		}
	}

	/**
	 * Every exception ends the campaign. If the Run exists, finish writes a failed report and
	 * stops the client. If the constructor itself threw, run is still null, so the flag is set
	 * here and the client is stopped directly without a final report.
	 */
	private static void tick(ClientTickEvent.Post ignored) {
		if (finished)
			return;
		Minecraft minecraft = Minecraft.getInstance();
		try {
			if (run == null)
				run = new Run();
			run.tick(minecraft);
		} catch (Exception failure) {
			BleachcraftMod.LOGGER.error("Cloth client audit failed", failure);
			if (run != null)
				run.finish(minecraft, failure);
			else {
				finished = true;
				minecraft.stop();
			}
		}
	}

	/**
	 * Forwards each flip to the Run once it exists. Only unchecked exceptions can escape frame,
	 * and they end the campaign the same way tick failures do.
	 */
	private static void flip(FlipFrameEvent ignored) {
		if (!finished && run != null) {
			try {
				run.frame();
			} catch (RuntimeException failure) {
				run.finish(Minecraft.getInstance(), failure);
			}
		}
	}

	/**
	 * One audit case. gear is the exact GearType string staged on the player, empty for the
	 * unequipped case. view is third, first, preview, customization or remote. motion names the
	 * input fixture. enabled is passed to BleachClothClient.setEnabled. remotePlayers is how many
	 * synthetic client-only players are spawned.
	 */
	private record Scene(String id, String gear, boolean female, String view, String motion, boolean enabled, int remotePlayers) {
	}

	/**
	 * Holds all campaign state: configuration fixed by the constructor, per-scene buffers that
	 * tick clears when it stages a new scene, and progress flags that completeScene resets before
	 * index moves on. stageScene and the lifecycle actions run on the server thread. Everything
	 * else runs from the listeners or from callbacks queued with minecraft.execute.
	 */
	private static final class Run {
		private final Path expectedWorld;
		private final Path output;
		private final boolean expectBackend;
		private final String expectedGraphicsBackend;
		private final int sampleTicks;
		/**
		 * Campaign start time for the overall deadline check in tick; lifecycle and staging have
		 * their own shorter limits.
		 */
		private final long started = System.nanoTime();
		private final boolean legacyCounters;
		private final boolean captureMotion;
		private final int captureFps;
		private final int maxMotionFrames;
		private final long timeoutNanos;
		/**
		 * Per-scene buffers for frame records and captured poses accepted inside the measured
		 * window, each capped at 60,000 entries with traceOverflow set past the cap, plus metadata
		 * for each motion screenshot.
		 */
		private final List<ClothFrameTrace.Frame> traceFrames = new ArrayList<>();
		private final List<ClothFrameTrace.CapturedPose> poseFrames = new ArrayList<>();
		private final List<Map<String, Object>> motionFrames = new ArrayList<>();
		/**
		 * Counts, per expected draw key, the measured frames in which that garment's cumulative
		 * draw counter did not increase. It only becomes an error when legacy counters are
		 * enabled.
		 */
		private final Map<String, Long> missingLegacyDraws = new LinkedHashMap<>();
		/**
		 * Draw counters from the previous flip. The value is replaced every frame, warmup
		 * included, so the first measured frame compares against the last warmup frame. The empty
		 * map set at staging skips the legacy check on a scene's first frame.
		 */
		private Map<String, Long> previousLegacyDraws = Map.of();
		private ClothFrameTrace.Window traceWindow = new ClothFrameTrace.Window();
		/**
		 * nanoTime at which the measured window opened, zero until then. Whichever of tick and
		 * frame first sees the end of warmup sets it together with the allocation start sample,
		 * and frames presented earlier are ignored.
		 */
		private long measuredStarted;
		/**
		 * Zero until the first motion screenshot is due, then the nanoTime of the next capture
		 * slot.
		 */
		private long nextMotionCapture;
		private long legacyFrames;
		/**
		 * Frame id of the newest accepted trace frame, -1 before any. Each motion screenshot
		 * records it so a clip frame can be matched to the trace.
		 */
		private long lastTraceFrameId = -1L;
		private ClothAllocationTelemetry.Sample allocationStart;
		private int motionRequested;
		private int motionDropped;
		private boolean motionCaptureInFlight;
		/**
		 * Set when completeScene finds a motion screenshot still in flight. tick then calls
		 * completeScene again once the screenshot callback clears motionCaptureInFlight.
		 */
		private boolean completionPending;
		private boolean traceOverflow;
		private final List<Scene> scenes = new ArrayList<>();
		private final List<Map<String, Object>> results = new ArrayList<>();
		private final List<Double> frameIntervals = new ArrayList<>();
		/**
		 * Per-phase frame intervals and the phase label of each accepted trace frame id, both
		 * reported with the scene result. framePhases stops growing at 60,000 entries.
		 */
		private final Map<String, List<Double>> phaseFrameIntervals = new LinkedHashMap<>();
		private final Map<Long, String> framePhases = new LinkedHashMap<>();
		private final List<Map<String, Object>> samples = new ArrayList<>();
		private final List<RemotePlayer> remotePlayers = new ArrayList<>();
		private final List<String> screenshots = new ArrayList<>();
		/**
		 * The integrated server checked on the first tick in a world. Any later tick that sees a
		 * different or missing server throws, which ends the campaign.
		 */
		private MinecraftServer verifiedServer;
		/**
		 * Future of stageScene on the server thread; null means the current scene has not been
		 * staged yet. reload and flashstep hold the resource reload and the server ability call
		 * for the scenes that use them.
		 */
		private CompletableFuture<Void> staging;
		private CompletableFuture<Void> reload;
		private CompletableFuture<Boolean> flashstep;
		/**
		 * Cloth telemetry taken when the scene became ready. completeScene compares the final
		 * counters and the first sample against it.
		 */
		private Map<String, Object> baseline;
		/**
		 * index selects the current scene. ticks counts client ticks since the scene became ready,
		 * warmup included. capturedCount is the number of finished screenshots, 0 to 3.
		 */
		private int index;
		private int ticks;
		private int capturedCount;
		/**
		 * Timestamp of the previous flip, or zero when the next interval must not be recorded. It
		 * is zeroed after each screenshot so the stall of a capture is not counted as a frame
		 * interval.
		 */
		private long previousFrame;
		private long stageStarted;
		/**
		 * ready means the client has seen the staged outfit and the scene setup has run. capturing
		 * means a screenshot is in flight, and tick does nothing until its callback clears it.
		 */
		private boolean ready;
		private boolean capturing;
		/**
		 * Set on the server thread the first time stageScene builds the Overworld platform, so
		 * later scenes skip the rebuild.
		 */
		private boolean platformCreated;
		/**
		 * Draw keys of the form uuid|channel|profileId that must render for the current scene.
		 * They are built from the local player and any remote players when the scene becomes
		 * ready.
		 */
		private Set<String> expectedDraws = Set.of();
		/**
		 * startPosition and peakTravel record the farthest the player got from its ready position
		 * after warmup. Walk, run_stop and preview_cycle scenes fail if that distance stays below
		 * 0.5 blocks.
		 */
		private Vec3 startPosition;
		private double peakTravel;
		/**
		 * Number of post-warmup ticks in which each timeline phase was actually seen, plus the
		 * tick and time of each phase change. The timeline check needs at least three ticks per
		 * phase.
		 */
		private final Map<String, Long> observedTimelinePhases = new LinkedHashMap<>();
		private final List<Map<String, Object>> timelineTransitions = new ArrayList<>();
		private Vec3 previousMotionPosition;
		private float previousMotionYaw;
		private String previousTimelinePhase = "";
		/**
		 * Flags that latch once the fixture's intended action is observed after warmup;
		 * completeScene requires each one for the matching motion.
		 */
		private boolean airborneSeen;
		private boolean crouchingSeen;
		private boolean swordSwingSeen;
		/**
		 * Progress of the preview_cycle fixture: whether the inventory was opened and closed,
		 * where the player stood at closing, and how far it moved afterward. At least 0.2 blocks
		 * of movement after closing is required.
		 */
		private boolean previewCycleOpened;
		private boolean previewCycleClosed;
		private Vec3 previewClosePosition;
		private double postPreviewTravel;
		/**
		 * Set on the server thread once the Soul Society platform exists, so later dimension
		 * scenes skip rebuilding it.
		 */
		private boolean dimensionPlatformCreated;
		/**
		 * Non-null only while a dimension or respawn scene is running. It switches tick to
		 * tickLifecycle and frame to lifecycleFrame.
		 */
		private Lifecycle lifecycle;

		/**
		 * Reads all settings from JVM system properties and validates them before anything else.
		 * It then builds the scene list in a fixed order and writes a first report with status
		 * waiting_for_world. Any invalid setting throws, which tick turns into stopping the
		 * client.
		 */
		private Run() throws Exception {
			// toRealPath requires the folder to exist and resolves links, so the later comparison
			// with the server's real world path matches even when the property spells the path
			// differently.
			expectedWorld = requiredPath("bleachcraft.clothAuditWorld").toRealPath();
			output = requiredPath("bleachcraft.clothAuditOutput");
			expectBackend = Boolean.parseBoolean(System.getProperty("bleachcraft.clothAuditExpectBackend", "true"));
			expectedGraphicsBackend = System.getProperty("bleachcraft.clothAuditBackend", "OPENGL").toUpperCase(Locale.ROOT);
			// Measured length of normal scenes; captures fall at one, two and three thirds of it.
			// The check below accepts 30 to 3600.
			sampleTicks = Integer.getInteger("bleachcraft.clothAuditSampleTicks", 1200);
			legacyCounters = Boolean.getBoolean("bleachcraft.clothAuditLegacyCounters");
			captureMotion = Boolean.getBoolean("bleachcraft.clothAuditCaptureMotion");
			captureFps = Integer.getInteger("bleachcraft.clothAuditCaptureFps", 15);
			maxMotionFrames = Integer.getInteger("bleachcraft.clothAuditMaxMotionFrames", 900);
			// Seconds converted to nanoseconds. The default 14,400 s is four hours, or 1.44e13 ns,
			// well inside a long.
			timeoutNanos = Long.getLong("bleachcraft.clothAuditTimeoutSeconds", 14_400L) * 1_000_000_000L;
			if (!Files.readString(expectedWorld.resolve(WORLD_MARKER)).trim().equals(MARKER_CONTENT))
				throw new IllegalStateException("Missing isolated cloth world ownership marker");
			// Path.startsWith compares whole name elements, so an output folder anywhere inside
			// the world folder is rejected.
			if (output.startsWith(expectedWorld))
				throw new IllegalStateException("Output must be outside the audit world");
			if (sampleTicks < 30 || sampleTicks > 3600)
				throw new IllegalArgumentException("Sample ticks must be 30..3600; full normal acceptance requires at least 1200");
			if (captureFps < 1 || captureFps > 30 || maxMotionFrames < 1 || maxMotionFrames > 1800)
				throw new IllegalArgumentException("Motion recording must be1..30FPS and1..1800frames");
			// Continuous tracing is configured on unless legacy counters were requested. The same
			// 512 figure is later reported as queuedPoseLimit, and finish reconfigures tracing off
			// with it.
			ClothFrameTrace.configure(!legacyCounters, 512);
			if (!Set.of("OPENGL", "VULKAN").contains(expectedGraphicsBackend))
				throw new IllegalArgumentException("Audit graphics backend must be OPENGL or VULKAN");
			// Screenshot.grab writes into a screenshots subfolder of the folder it is given, so
			// that folder must exist before capture checks the file.
			Files.createDirectories(output.resolve("screenshots"));
			// Builds the wearable matrix. For example, trainee_hakama with female and first gives
			// the id trainee_hakama_female_first. World views run the timeline fixture, while the
			// two screen views stay idle.
			for (String wearable : WEARABLES)
				for (boolean female : List.of(false, true))
					for (String view : List.of("third", "first", "preview", "customization"))
						scenes.add(
								new Scene(wearable + (female ? "_female_" : "_male_") + view, wearable, female, view,
										view.equals("third") || view.equals("first") ? "timeline" : "idle", true, 0));
			// The reference outfit used by most non-matrix scenes:
			// slots|torso=shihakusho_kimono;legs=shihakusho_hakama;torso_outer=sixth_div_captain.
			String standard = outfit("shihakusho_kimono", "shihakusho_hakama", "sixth_div_captain");
			// Per gender this adds nine motion fixtures, three fifth-division overlap swings with
			// different torsos and one combined-set walk, 26 scenes in total.
			for (boolean female : List.of(false, true)) {
				String gender = female ? "female" : "male";
				for (String motion : List.of("walk", "run_stop", "turn", "crouch", "jump", "swing", "teleport", "flashstep", "reload"))
					scenes.add(new Scene("motion_" + gender + "_" + motion, standard, female, "third", motion, true, 0));
				for (String torso : List.of("shihakusho_kimono", "shihakusho_soifon_kimono", "trainee_kimono"))
					scenes.add(new Scene("fifth_overlap_" + gender + "_" + torso,
							outfit(torso, "shihakusho_hakama", "fifth_div_captain"), female, "third", "swing", true, 0));
				scenes.add(new Scene("atomic_fifth_" + gender,
						"slots|torso=shihakusho_set;legs=shihakusho_set;torso_outer=fifth_div_captain", female,
						"third", "walk", true, 0));
			}
			// Five families times two genders give ten preview_cycle scenes. Only fifth and sixth
			// carry a cloak; the others stage an empty torso_outer slot.
			for (String family : List.of("standard", "yayahara", "oetsu", "fifth", "sixth"))
				for (boolean female : List.of(false, true)) {
					String torso = family.equals("yayahara") ? "shihakusho_yayahara_kimono"
							: family.equals("oetsu") ? "shihakusho_oetsu_kimono" : "shihakusho_kimono";
					String legs = family.equals("yayahara") ? "shihakusho_yayahara_hakama"
							: family.equals("oetsu") ? "shihakusho_oetsu_hakama" : "shihakusho_hakama";
					String cloak = family.equals("fifth") ? "fifth_div_captain"
							: family.equals("sixth") ? "sixth_div_captain" : "";
					scenes.add(new Scene("family_preview_cycle_" + family + (female ? "_female" : "_male"),
							outfit(torso, legs, cloak), female, "third", "preview_cycle", true, 0));
				}
			// Three paired benchmark runs whose order alternates: repetition 1 runs off then on, 2
			// runs on then off, and 3 runs off then on. This gives benchmark_1_off,
			// benchmark_1_on, benchmark_2_on, benchmark_2_off and so on.
			for (int repetition = 1; repetition <= 3; repetition++)
				for (boolean enabled : repetition % 2 == 0 ? List.of(true, false) : List.of(false, true))
					scenes.add(new Scene("benchmark_" + repetition + (enabled ? "_on" : "_off"), standard, false,
							"third", "run_stop", enabled, 0));
			// Eighteen more benchmarks with the same alternation. The preview and customization
			// scopes use the swing fixture on their screens. remote_eight uses the remote view
			// with eight synthetic players running run_stop. Their ids also begin with benchmark_,
			// so isBenchmark treats them as benchmarks.
			for (String scope : List.of("preview", "customization", "remote_eight"))
				for (int repetition = 1; repetition <= 3; repetition++)
					for (boolean enabled : repetition % 2 == 0 ? List.of(true, false) : List.of(false, true))
						scenes.add(new Scene(
								"benchmark_" + scope + "_" + repetition + (enabled ? "_on" : "_off"), standard, false,
								scope.equals("remote_eight") ? "remote" : scope,
								scope.equals("remote_eight") ? "run_stop" : "swing", enabled,
								scope.equals("remote_eight") ? 8 : 0));
			// These ids start with reference_benchmark_, not benchmark_, so they run as normal
			// scenes with the sampleTicks duration, three screenshots and the full checks.
			for (String scope : List.of("local", "preview", "customization", "remote_eight"))
				scenes.add(new Scene("reference_benchmark_" + scope, standard, false,
						scope.equals("local") ? "third" : scope.equals("remote_eight") ? "remote" : scope,
						scope.equals("local") || scope.equals("remote_eight") ? "run_stop" : "swing", true,
						scope.equals("remote_eight") ? 8 : 0));
			// Crowd scenes with two and eight synthetic remote players walking in place, then an
			// unequipped case whose empty gear must leave no active garments.
			scenes.add(new Scene("two_remote_players", standard, false, "remote", "walk", true, 2));
			scenes.add(new Scene("crowd_eight", standard, false, "remote", "walk", true, 8));
			scenes.add(new Scene("unequipped", "", false, "third", "idle", true, 0));
			// Vanilla fallback and lifecycle scenes are only available through an explicit scene selection.
			String selection = System.getProperty("bleachcraft.clothAuditScenes", "").trim();
			// A non-empty comma-separated selection adds the opt-in vanilla fallback and lifecycle
			// scenes, rejects any unknown id and keeps only the requested scenes in list order.
			// Items are not trimmed, and Set.of throws on a repeated id.
			if (!selection.isEmpty()) {
				for (boolean female : List.of(false, true)) {
					String gender = female ? "female" : "male";
					for (String view : List.of("third", "first", "preview", "customization"))
						scenes.add(new Scene("vanilla_fallback_" + gender + "_" + view, standard, female, view, "idle", true, 0));
					scenes.add(new Scene("lifecycle_preview_cycle_" + gender, standard, female, "third", "preview_cycle", true, 0));
					scenes.add(new Scene("lifecycle_dimension_" + gender, standard, female, "third", "dimension", true, 0));
					scenes.add(new Scene("lifecycle_respawn_" + gender, standard, female, "third", "respawn", true, 0));
				}
				Set<String> requested = Set.of(selection.split(","));
				for (String id : requested)
					if (scenes.stream().noneMatch(scene -> scene.id().equals(id)))
						throw new IllegalArgumentException("Unknown cloth audit scene: " + id);
				scenes.removeIf(scene -> !requested.contains(scene.id()));
			}
			// Writing the report before any world loads means an output file exists even if the
			// client never reaches the audit world.
			writeReport("waiting_for_world", null);
		}

		/**
		 * Per-tick state machine for the current scene. In order it handles the global and
		 * lifecycle deadlines, server identity checks, one-time world verification, end of
		 * campaign, staging reset, waiting for staging and client sync, scene setup and deferred
		 * completion. It then hides the window, branches for lifecycle scenes, and finally runs
		 * warmup, motion, observation and capture scheduling.
		 */
		private void tick(Minecraft minecraft) throws Exception {
			if (System.nanoTime() - started > timeoutNanos)
				throw new IllegalStateException("Cloth audit exceeded its configured campaign deadline");
			// Each lifecycle scene gets 180 s from its Lifecycle creation to finish transition and
			// recovery; the error carries the current evidence snapshot.
			if (lifecycle != null && System.nanoTime() - lifecycle.started > 180_000_000_000L)
				throw new IllegalStateException("Real lifecycle transition/recovery timed out: " + lifecycle.evidence(minecraft));
			MinecraftServer server = minecraft.getSingleplayerServer();
			// Once verified, the same integrated server must stay; leaving the world makes
			// getSingleplayerServer null and fails here.
			if (verifiedServer != null && server != verifiedServer)
				throw new IllegalStateException("Audit world disconnected or changed");
			// A player without an integrated server means a remote connection, which the audit
			// refuses to act on.
			if (server == null && minecraft.player != null)
				throw new IllegalStateException("Audit refuses remote servers");
			// Menus and loading screens simply wait.
			if (server == null || minecraft.player == null || minecraft.level == null)
				return;
			// One-time checks on the first tick in a world: the real world path must equal the
			// audit world, exactly one player may be connected, and the render device's backend
			// name must contain the requested backend. Pause on lost focus is turned off because
			// the window is hidden later.
			if (verifiedServer == null) {
				if (!server.getWorldPath(LevelResource.ROOT).toRealPath().equals(expectedWorld))
					throw new IllegalStateException("Refusing scene changes in unexpected world");
				if (server.getPlayerList().getPlayerCount() != 1)
					throw new IllegalStateException("Audit requires one integrated player");
				verifiedServer = server;
				minecraft.options.pauseOnLostFocus = false;
				if (!RenderSystem.getDevice().getDeviceInfo().backendName().toUpperCase(Locale.ROOT)
						.contains(expectedGraphicsBackend))
					throw new IllegalStateException("Unexpected graphics backend; requested " + expectedGraphicsBackend);
			}
			// Past the last scene the campaign ends successfully; finish writes the captured
			// report and stops the client.
			if (index >= scenes.size()) {
				finish(minecraft, null);
				return;
			}
			// Staging plus waiting for the client to see the staged outfit may take at most 90 s.
			if (System.nanoTime() - stageStarted > 90_000_000_000L && staging != null && !ready)
				throw new IllegalStateException("Cloth scene staging timed out: " + scenes.get(index).id());
			Scene scene = scenes.get(index);
			if (capturing)
				return;
			// First tick of a scene. Keys are released, remote players dropped, screens closed and
			// the cloth switch set, and every per-scene buffer is cleared before staging, so
			// nothing from the previous scene enters this one's evidence.
			if (staging == null) {
				releaseInput(minecraft);
				removeRemotePlayers(minecraft);
				minecraft.gui.setScreen(null);
				BleachClothClient.setEnabled(scene.enabled());
				ready = false;
				capturedCount = 0;
				ticks = 0;
				screenshots.clear();
				samples.clear();
				frameIntervals.clear();
				phaseFrameIntervals.clear();
				framePhases.clear();
				previousFrame = 0L;
				traceFrames.clear();
				poseFrames.clear();
				motionFrames.clear();
				missingLegacyDraws.clear();
				previousLegacyDraws = Map.of();
				traceWindow = new ClothFrameTrace.Window();
				legacyFrames = 0L;
				nextMotionCapture = 0L;
				measuredStarted = 0L;
				allocationStart = null;
				motionDropped = 0;
				motionRequested = 0;
				traceOverflow = false;
				completionPending = false;
				motionCaptureInFlight = false;
				ClothFrameTrace.reset();
				// Pose capture stays off for legacy-counter runs and benchmark scenes.
				ClothFrameTrace.configurePoseCapture(!legacyCounters && !isBenchmark(scene),
					System.getProperty("bleachcraft.clothAuditPoseGarment", ""), poseKeyLimit());
				// Motion screenshots go into motion/<scene id>/screenshots, which must exist
				// before Screenshot.grab writes there.
				if (captureMotion && !isBenchmark(scene))
					Files.createDirectories(output.resolve("motion").resolve(scene.id()).resolve("screenshots"));
				stageStarted = System.nanoTime();
				// Staging runs on the server thread; a failure inside it is rethrown by join on a
				// later tick and caught by the listener.
				staging = server.submit(() -> stageScene(server, scene));
				BleachcraftMod.LOGGER.info("Cloth audit {}/{}: {}", index + 1, scenes.size(), scene.id());
				return;
			}
			if (!staging.isDone())
				return;
			staging.join();
			// The scene is set up only after the client sees the synced GearType, Gender and Race
			// that stageScene wrote; until then each tick returns here. Lifecycle scenes also wait
			// until the client is in the Overworld, since staging teleports the player there and
			// the client may still be in another dimension.
			if (!ready) {
				AppearanceVariables appearance = AppearanceVariables.get(minecraft.player);
				if (!appearance.GearType.equals(scene.gear()) || !appearance.Gender.equals(scene.female() ? "Female" : "Male")
						|| !expectedRace(scene).equals(BleachcraftModVariables.get(minecraft.player).Race))
					return;
				if (isLifecycle(scene) && !minecraft.level.dimension().equals(Level.OVERWORLD))
					return;
				// Only the third view uses the front third-person camera. Every other view uses
				// first person, with the preview and customization screens drawn on top. The
				// toggle after this flips the HUD only when its hidden state equals isPreview,
				// which means it is in the wrong state for this view.
				minecraft.options.setCameraType(scene.view().equals("third") ? CameraType.THIRD_PERSON_FRONT : CameraType.FIRST_PERSON);
				// Preview scenes show the HUD; world scenes hide it.
				if (minecraft.gui.hud.isHidden() == isPreview(scene))
					minecraft.gui.hud.toggle();
				// Yaw is zeroed and first-person pitch set to 60. The previous-tick values are set
				// too, so the first rendered frames do not interpolate from the old angles.
				minecraft.player.setYRot(0.0F);
				minecraft.player.yRotO = 0.0F;
				minecraft.player.setXRot(scene.view().equals("first") ? 60.0F : 0.0F);
				minecraft.player.xRotO = minecraft.player.getXRot();
				// Screen views open the screen under test; their expected draws use the PREVIEW
				// channel.
				if (scene.view().equals("preview"))
					minecraft.gui.setScreen(new InventoryScreen(minecraft.player));
				if (scene.view().equals("customization"))
					minecraft.gui.setScreen(new HumanoidCustomizationScreen(false,
							OpenHumanoidCustomizationPayload.ReturnDestination.NONE, 17_000L + index));
				// Remote players spawn before expected draws are computed, because each remote
				// player's garments add WORLD draw keys alongside the local player's keys on the
				// scene channel.
				createRemotePlayers(minecraft, scene);
				Set<String> expected = new LinkedHashSet<>();
				String channel = channel(scene);
				expected.addAll(expectedDraws(minecraft.player, channel));
				for (RemotePlayer remote : remotePlayers)
					expected.addAll(expectedDraws(remote, "WORLD"));
				expectedDraws = Set.copyOf(expected);
				// baseline is the counter snapshot every completion check diffs against, and
				// startPosition is the reference for peakTravel.
				baseline = BleachClothClient.telemetry();
				startPosition = minecraft.player.position();
				peakTravel = 0.0;
				observedTimelinePhases.clear();
				timelineTransitions.clear();
				previousTimelinePhase = "";
				previousMotionPosition = startPosition;
				previousMotionYaw = minecraft.player.getYRot();
				swordSwingSeen = false;
				crouchingSeen = false;
				airborneSeen = false;
				previewCycleClosed = false;
				previewCycleOpened = false;
				previewClosePosition = null;
				postPreviewTravel = 0.0;
				// Creating the Lifecycle here captures the current player, level and appearance as
				// the originals the transition must replace.
				lifecycle = isLifecycle(scene) ? new Lifecycle(minecraft, scene) : null;
				ready = true;
			}
			// A completion deferred by an in-flight motion screenshot is retried here once the
			// screenshot callback has run.
			if (completionPending && !motionCaptureInFlight) {
				completeScene(minecraft, scenes.get(index));
				return;
			}
			// Keep the game window hidden while the audit runs.
			long window = minecraft.getWindow().handle();
			// The window is checked on every ready tick and hidden again if it became visible.
			if (GLFW.glfwGetWindowAttrib(window, GLFW.GLFW_VISIBLE) != 0)
				GLFW.glfwHideWindow(window);
			// Lifecycle scenes use their own tick logic and skip the motion fixtures below.
			if (lifecycle != null) {
				tickLifecycle(minecraft, scene);
				return;
			}
			// A stray screen is closed unless the scene tests a screen or the preview_cycle
			// fixture opened the inventory itself.
			if (!isPreview(scene) && !scene.motion().equals("preview_cycle") && minecraft.gui.screen() != null)
				minecraft.gui.setScreen(null);
			// On the first scene only, warmup cannot end until the client has the platform blocks
			// at (0,199,-8) under the spawn point and at (0,199,0). ticks stops counting
			// meanwhile, and the scene fails 90 s after staging began.
			if (index == 0 && ticks >= warmupTicks() && capturedCount == 0
					&& (!minecraft.level.getBlockState(new BlockPos(0, 199, -8)).is(Blocks.SMOOTH_STONE)
					|| !minecraft.level.getBlockState(new BlockPos(0, 199, 0)).is(Blocks.SMOOTH_STONE))) {
				if (System.nanoTime() - stageStarted > 90_000_000_000L)
					throw new IllegalStateException("Client did not receive the isolated platform blocks");
				return;
			}
			// ticks advances before motion, so motion sees the same tick value that observation
			// and capture use below.
			ticks++;
			motion(minecraft, scene);
			// Observation starts after warmup so settling motion is not counted. The airborne
			// threshold of 200.1 sits just above the platform top at y=200.
			if (ticks > warmupTicks()) {
				peakTravel = Math.max(peakTravel, minecraft.player.position().distanceTo(startPosition));
				airborneSeen |= !minecraft.player.onGround() && minecraft.player.getY() > 200.1;
				crouchingSeen |= minecraft.player.isCrouching();
				swordSwingSeen |= minecraft.player.swinging && minecraft.player.getMainHandItem().is(BleachItems.ASAUCHI.get());
				if (scene.motion().equals("timeline"))
					observeTimeline(minecraft, ticks - warmupTicks());
				if (previewClosePosition != null)
					postPreviewTravel = Math.max(postPreviewTravel, minecraft.player.position().distanceTo(previewClosePosition));
			}
			if (ticks <= warmupTicks())
				return;
			// The reload fixture starts one resource reload after warmup and holds measurement
			// until it completes; completeScene clears reload for the next scene.
			if (scene.motion().equals("reload")) {
				if (reload == null) {
					reload = minecraft.reloadResourcePacks();
					return;
				}
				if (!reload.isDone())
					return;
				reload.join();
			}
			int sampleTick = ticks - warmupTicks();
			// Opens the measured window here if frame has not already done so.
			if (measuredStarted == 0L) {
				measuredStarted = System.nanoTime();
				allocationStart = ClothAllocationTelemetry.capture();
			}
			// Benchmarks take no screenshots. They end once at least 30 s have passed since the
			// window opened and 600 frame intervals were recorded.
			if (isBenchmark(scene)) {
				if (System.nanoTime() - measuredStarted >= 30_000_000_000L
						&& frameIntervals.size() >= 600)
					completeScene(minecraft, scene);
				return;
			}
			// Three captures are spaced over the scene; with sampleTicks 1200 they fall at sample
			// ticks 400, 800 and 1200. While a capture is in flight tick returns early, so the
			// next threshold is only tested afterward.
			if (sampleTick >= duration(scene) * (capturedCount + 1) / 3 && capturedCount < 3)
				capture(minecraft, scene);
		}

		/**
		 * Runs on the server thread and puts the single player into the scene's known state. It
		 * builds platforms on first use, applies respawn settings for respawn scenes, sets
		 * creative mode on the ground and the scene's main-hand item, and teleports to (0,200,-8)
		 * facing yaw 0. It then applies the staged appearance and race, clears transformation
		 * flags, and sets midday and clear weather. Appearance and variables are synced so tick
		 * can confirm the staging on the client.
		 */
		private void stageScene(MinecraftServer server, Scene scene) {
			ServerLevel level = server.overworld();
			// getFirst relies on tick having verified exactly one connected player.
			ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
			if (!platformCreated) {
				createPlatform(level);
				platformCreated = true;
			}
			// The dimension scene also needs a landing platform in the Soul Society.
			if (scene.motion().equals("dimension") && !dimensionPlatformCreated) {
				ServerLevel destination = server.getLevel(BleachDimensions.SOUL_SOCIETY);
				if (destination == null)
					throw new IllegalStateException("Lifecycle target Soul Society is not loaded");
				createPlatform(destination);
				dimensionPlatformCreated = true;
			}
			if (scene.motion().equals("respawn")) {
				// Hardcore worlds are refused because death there does not lead to a normal
				// respawn.
				if (server.isHardcore())
					throw new IllegalStateException("Respawn audit requires a non-hardcore copied world");
				// Without immediate respawn the client shows the death screen and requests the respawn itself.
				level.getGameRules().set(GameRules.IMMEDIATE_RESPAWN, false, server);
				// The forced respawn point is the platform spawn, so the replacement player lands
				// where lifecycleReady expects smooth stone below it.
				player.setRespawnPosition(new ServerPlayer.RespawnConfig(LevelData.RespawnData.of(Level.OVERWORLD,
						new BlockPos(0, 200, -8), 0.0F, 0.0F), true), false);
			}
			// Creative mode with flight off lets the fixtures walk and jump on the platform, and
			// clearing velocity stops momentum from the previous scene carrying over.
			player.setGameMode(GameType.CREATIVE);
			player.getAbilities().flying = false;
			player.onUpdateAbilities();
			player.setDeltaMovement(Vec3.ZERO);
			player.setItemSlot(EquipmentSlot.MAINHAND,
					scene.motion().equals("swing") || scene.motion().equals("timeline") ? new ItemStack(BleachItems.ASAUCHI.get()) : ItemStack.EMPTY);
			player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
			if (!player.teleportTo(level, 0.0, 200.0, -8.0, Set.of(), 0.0F, 0.0F, true))
				throw new IllegalStateException("Scene teleport failed");
			// Fixed gender, gear and skin colour for each scene, then synced so the client can
			// confirm the staging.
			AppearanceVariables appearance = AppearanceVariables.get(player);
			appearance.Gender = scene.female() ? "Female" : "Male";
			appearance.GearType = scene.gear();
			appearance.SkinR = 225.0;
			appearance.SkinG = 183.0;
			appearance.SkinB = 151.0;
			appearance.syncAppearance(player);
			BleachcraftModVariables.PlayerVariables variables = BleachcraftModVariables.get(player);
			variables.Race = expectedRace(scene);
			// Vanilla fallback scenes stage a Hollow with this rank. completeScene then expects
			// the custom body to be ineligible and the wardrobe hidden.
			if (scene.id().startsWith("vanilla_fallback_"))
				variables.Rank = "Adjuchas";
			// Clears every transformation and gift flag so no release outfit replaces the staged
			// gear. Battle mode is on only for the flashstep fixture, with full reiryoku and a
			// reset flashstep state.
			variables.GiftBallDeluxeActive = false;
			variables.LosLobosTransformVisuals = false;
			variables.LosLobosActive = false;
			variables.PanteraTransformVisuals = false;
			variables.PanteraActive = false;
			variables.TiburonTransformVisuals = false;
			variables.TiburonActive = false;
			variables.BattleMode = scene.motion().equals("flashstep");
			variables.CurrentReiryoku = 100.0;
			FlashstepAbility.resetState(player);
			variables.syncPlayerVariables(player);
			// The same time of day and weather for every scene keeps the screenshots comparable.
			server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "time set 6000");
			server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "weather clear");
		}

		/**
		 * Builds a 37 by 97 smooth-stone floor at y=199 spanning x -18..18 and z -48..48, and
		 * clears six layers of air above it. Flag 2 sends each change to clients without neighbour
		 * updates. The bounds leave room around the route limits of 16 and 44 that timelineMotion
		 * enforces.
		 */
		private static void createPlatform(ServerLevel level) {
			// Smooth-stone floor at y=199 with clear air above it.
			for (int x = -18; x <= 18; x++)
				for (int z = -48; z <= 48; z++) {
					level.setBlock(new BlockPos(x, 199, z), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
					for (int y = 200; y <= 205; y++)
						level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), 2);
				}
		}

		/**
		 * Lifecycle state machine, run once per tick. It captures the before sample on the
		 * original player and submits the server action. For respawn it waits on the death screen
		 * and requests the respawn. It then waits for the replacement player (and level for
		 * dimension scenes), settles for 40 ticks, and runs the recovery window with two more
		 * captures.
		 */
		private void tickLifecycle(Minecraft minecraft, Scene scene) {
			Lifecycle state = lifecycle;
			releaseInput(minecraft);
			ticks++;
			// Before the action, the player and level must stay the originals.
			if (capturedCount == 0) {
				if (minecraft.player != state.originalPlayer || minecraft.level != state.originalLevel)
					throw new IllegalStateException("Player or level changed before the lifecycle action");
				// The first capture needs at least 30 ticks beyond warmup, 70 in total, and a
				// fully settled scene.
				if (ticks >= warmupTicks() + 30 && lifecycleReady(minecraft, scene)) {
					// Record the cloth handles and generations owned before the lifecycle action.
					state.originalHandles = ownedHandles();
					state.originalGenerations.clear();
					state.originalHandles.forEach(handle -> state.originalGenerations.add(handle.state().generation()));
					capture(minecraft, scene);
				}
				return;
			}
			// The action runs once on the server thread. A dimension scene teleports the player to
			// the Soul Society platform and reports whether it landed there. A respawn scene kills
			// the player and reports whether it is dying.
			if (state.action == null) {
				state.action = verifiedServer.submit(() -> {
					ServerPlayer player = verifiedServer.getPlayerList().getPlayer(state.originalPlayer.getUUID());
					if (player == null || !player.level().dimension().equals(Level.OVERWORLD))
						throw new IllegalStateException("Lifecycle source player is not in the staged Overworld");
					if (scene.motion().equals("dimension")) {
						ServerLevel destination = verifiedServer.getLevel(BleachDimensions.SOUL_SOCIETY);
						if (destination == null)
							throw new IllegalStateException("Lifecycle target disappeared");
						return player.teleportTo(destination, 0.0, 200.0, -8.0, Set.of(), 0.0F, 0.0F, true)
								&& player.level() == destination;
					}
					player.kill(player.level());
					return player.isDeadOrDying();
				});
				return;
			}
			if (!state.action.isDone())
				return;
			if (!state.action.join())
				throw new IllegalStateException("Native lifecycle action did not succeed");
			// Respawn waits until the client shows a real death screen for a dead player, then
			// counts 20 such ticks before asking the client to respawn. A new player object
			// appearing before that request fails the scene.
			if (scene.motion().equals("respawn") && !state.respawnRequested) {
				if (minecraft.player != state.originalPlayer)
					throw new IllegalStateException("Player respawned before the audit's native request");
				if (!minecraft.player.isDeadOrDying() || !(minecraft.gui.screen() instanceof DeathScreen))
					return;
				state.deathObserved = true;
				state.deathScreen = minecraft.gui.screen().getClass().getName();
				state.deathTicks++;
				if (state.deathTicks >= 20) {
					minecraft.player.respawn();
					state.respawnRequested = true;
				}
				return;
			}
			// Until the client swaps in a new player object, and for dimension scenes a new level,
			// there is nothing to recover.
			if (minecraft.player == state.originalPlayer)
				return;
			if (scene.motion().equals("dimension") && minecraft.level == state.originalLevel)
				return;
			// First tick after the replacement. It records the new player and level and snapshots
			// the counters, then discards earlier trace data. It recomputes expected draws for the
			// new player in the WORLD channel and asks the server for its view of the player.
			if (state.receivedPlayer == null) {
				state.receivedPlayer = minecraft.player;
				state.receivedLevel = minecraft.level;
				state.replacementCounters = BleachClothClient.telemetry();
				state.replacementAtNanos = System.nanoTime();
				// Only frames after the replacement count toward recovery.
				traceFrames.clear();
				poseFrames.clear();
				traceWindow = new ClothFrameTrace.Window();
				ClothFrameTrace.reset();
				expectedDraws = expectedDraws(minecraft.player, "WORLD");
				state.serverState = verifiedServer.submit(() -> {
					ServerPlayer player = verifiedServer.getPlayerList().getPlayer(state.originalPlayer.getUUID());
					if (player == null)
						throw new IllegalStateException("Replacement player missing on server");
					AppearanceVariables appearance = AppearanceVariables.get(player);
					return Map.of("dimension", player.level().dimension().identifier().toString(), "gear", appearance.GearType,
							"gender", appearance.Gender, "race", BleachcraftModVariables.get(player).Race,
							"alive", player.isAlive());
				});
			}
			// From here on the replacement must remain the only one.
			if (minecraft.player != state.receivedPlayer || minecraft.level != state.receivedLevel)
				throw new IllegalStateException("Unexpected second player/level replacement during lifecycle recovery");
			if (!state.serverState.isDone())
				return;
			state.serverState.join();
			// The settling count restarts whenever the scene is not ready, but once the recovery
			// window has begun, losing readiness fails the scene.
			if (!lifecycleReady(minecraft, scene)) {
				if (state.recoveryStartedNanos != 0L)
					throw new IllegalStateException("Native recovery became unavailable during its continuous window");
				state.recoveryTicks = 0;
				return;
			}
			state.recoveryTicks++;
			// After 40 settled ticks (2 s) the recovery window opens, and the measured window and
			// allocation baseline move with it.
			if (state.recoveryTicks == 40) {
				state.recoveryStartedNanos = System.nanoTime();
				measuredStarted = state.recoveryStartedNanos;
				allocationStart = ClothAllocationTelemetry.capture();
				// Every handle owned before the replacement must already be closed when the measured window opens.
				state.priorWorkersDrainedAtStart = !state.originalHandles.isEmpty()
						&& state.originalHandles.stream().allMatch(handle -> handle.state().closed());
			}
			// Captures come at 640 and 1240 recovery ticks, which is 600 and 1200 ticks into the
			// window. Because tick returns while capturing, recoveryTicks does not advance during
			// a screenshot.
			if (state.recoveryTicks >= 40 + (capturedCount == 1 ? 600 : 1200))
				capture(minecraft, scene);
		}

		/**
		 * True when the client is in the expected dimension: the Overworld before the first
		 * capture, the target afterwards. The player must also be alive and standing on the
		 * platform, with the original appearance snapshot and expected race, no open screen, and a
		 * front third-person camera on itself.
		 */
		private boolean lifecycleReady(Minecraft minecraft, Scene scene) {
			String expectedDimension = capturedCount == 0 ? Level.OVERWORLD.identifier().toString() : lifecycle.targetDimension;
			return minecraft.level.dimension().identifier().toString().equals(expectedDimension)
					&& minecraft.player.isAlive() && minecraft.player.onGround()
					&& minecraft.level.getBlockState(minecraft.player.blockPosition().below()).is(Blocks.SMOOTH_STONE)
					&& lifecycle.originalAppearance.equals(HumanoidPlayerRenderSnapshot.capture(minecraft.player))
					&& expectedRace(scene).equals(BleachcraftModVariables.get(minecraft.player).Race)
					&& minecraft.gui.screen() == null && minecraft.getCameraEntity() == minecraft.player
					&& minecraft.options.getCameraType() == CameraType.THIRD_PERSON_FRONT;
		}

		/**
		 * Evidence for one dimension or respawn transition. The originals are captured on
		 * creation; the rest is filled in by tickLifecycle and lifecycleFrame, and read by
		 * capture, checkLifecycle and the timeout and failure reports.
		 */
		private static final class Lifecycle {
			private final long started = System.nanoTime();
			private final ClientLevel originalLevel;
			private final LocalPlayer originalPlayer;
			private final HumanoidPlayerRenderSnapshot originalAppearance;
			private final String targetDimension;
			private CompletableFuture<Boolean> action;
			private CompletableFuture<Map<String, Object>> serverState;
			private LocalPlayer receivedPlayer;
			private ClientLevel receivedLevel;
			private Map<String, Object> replacementCounters;
			private boolean deathObserved;
			private boolean respawnRequested;
			private int deathTicks;
			private int recoveryTicks;
			private String deathScreen = "none";
			private long replacementAtNanos;
			private long recoveryStartedNanos;
			private long staleEpochFrames;
			private long staleViewFrames;
			private boolean priorWorkersDrainedAtStart;
			/**
			 * Cloth handles owned before the action, and every render generation seen until the
			 * action was submitted. Frames in the recovery window that still publish one of these
			 * generations count as stale.
			 */
			private List<ClothCoordinator.Handle> originalHandles = List.of();
			private final Set<Long> originalGenerations = new LinkedHashSet<>();

			private Lifecycle(Minecraft minecraft, Scene scene) {
				originalLevel = minecraft.level;
				originalPlayer = minecraft.player;
				originalAppearance = HumanoidPlayerRenderSnapshot.capture(originalPlayer);
				// A respawn scene targets the Overworld, a dimension scene the Soul Society.
				targetDimension = (scene.motion().equals("dimension") ? BleachDimensions.SOUL_SOCIETY : Level.OVERWORLD)
						.identifier().toString();
			}

			/**
			 * Builds a fresh snapshot without blocking: the action and server-state futures are
			 * joined only once done and not failed. The identityHashCode values show whether the
			 * player and level objects were replaced.
			 */
			private Map<String, Object> evidence(Minecraft minecraft) {
				Map<String, Object> evidence = new LinkedHashMap<>();
				evidence.put("actionSubmitted", action != null);
				evidence.put("actionSucceeded", action != null && action.isDone() && !action.isCompletedExceptionally() && action.join());
				evidence.put("originalDimension", originalLevel.dimension().identifier().toString());
				evidence.put("targetDimension", targetDimension);
				evidence.put("currentDimension", minecraft.level == null ? "none" : minecraft.level.dimension().identifier().toString());
				evidence.put("originalPlayerIdentity", System.identityHashCode(originalPlayer));
				evidence.put("currentPlayerIdentity", System.identityHashCode(minecraft.player));
				evidence.put("originalLevelIdentity", System.identityHashCode(originalLevel));
				evidence.put("currentLevelIdentity", System.identityHashCode(minecraft.level));
				evidence.put("playerReplaced", minecraft.player != null && minecraft.player != originalPlayer);
				evidence.put("levelReplaced", minecraft.level != null && minecraft.level != originalLevel);
				evidence.put("playerUuidPreserved", minecraft.player != null && originalPlayer.getUUID().equals(minecraft.player.getUUID()));
				evidence.put("appearancePreserved",
						minecraft.player != null && originalAppearance.equals(HumanoidPlayerRenderSnapshot.capture(minecraft.player)));
				evidence.put("deathObserved", deathObserved);
				evidence.put("deathScreen", deathScreen);
				evidence.put("deathTicksBeforeRequest", deathTicks);
				evidence.put("nativeRespawnRequested", respawnRequested);
				evidence.put("recoveryTicks", recoveryTicks);
				evidence.put("recoveryWindowNanos", recoveryStartedNanos == 0L ? 0L : System.nanoTime() - recoveryStartedNanos);
				evidence.put("settlingExcludedTicks", 40);
				evidence.put("replacementAtNanos", replacementAtNanos);
				evidence.put("originalGenerations", Set.copyOf(originalGenerations));
				evidence.put("originalOwnedHandleCount", originalHandles.size());
				evidence.put("priorWorkersDrainedAtStart", priorWorkersDrainedAtStart);
				evidence.put("priorWorkersRemainClosed", originalHandles.stream().allMatch(handle -> handle.state().closed()));
				evidence.put("staleEpochFrames", staleEpochFrames);
				evidence.put("staleViewFrames", staleViewFrames);
				evidence.put("serverState", serverState != null && serverState.isDone() && !serverState.isCompletedExceptionally() ? serverState.join() : Map.of());
				return evidence;
			}
		}

		/**
		 * Adds client-only RemotePlayers to the current level. Each UUID is derived from the
		 * index, so an index maps to the same UUID in every run, and entity ids count down from
		 * -20000. Players stand 2.5 blocks apart in rows of four. With eight players the x offsets
		 * are -3.75, -1.25, 1.25 and 3.75 at z=-1 and z=2; with two they are -1.25 and 1.25.
		 */
		private void createRemotePlayers(Minecraft minecraft, Scene scene) {
			for (int i = 0; i < scene.remotePlayers(); i++) {
				UUID id = UUID.nameUUIDFromBytes(("bleachcraft-cloth-audit-" + i).getBytes(StandardCharsets.UTF_8));
				RemotePlayer player = new RemotePlayer(minecraft.level, new GameProfile(id, "ClothAudit" + i));
				player.setId(-20_000 - i);
				double x = ((i % 4) - Math.min(3, scene.remotePlayers() - 1) / 2.0) * 2.5;
				// Rows of four, facing back toward the local player.
				player.snapTo(x, 200.0, -1.0 + (i / 4) * 3.0, 180.0F, 0.0F);
				// No gravity keeps them at y=200, since motion sets their position every tick.
				player.setNoGravity(true);
				player.yHeadRotO = 180.0F;
				player.yHeadRot = 180.0F;
				player.yBodyRotO = 180.0F;
				player.yBodyRot = 180.0F;
				// Even indices are male in the oetsu set with the sixth-division cloak, and odd
				// ones female in the yayahara set with the fifth-division cloak, so crowds mix
				// both bodies and cloaks.
				AppearanceVariables appearance = AppearanceVariables.get(player);
				appearance.Gender = i % 2 == 0 ? "Male" : "Female";
				appearance.GearType = outfit(i % 2 == 0 ? "shihakusho_oetsu_kimono" : "shihakusho_yayahara_kimono",
						i % 2 == 0 ? "shihakusho_oetsu_hakama" : "shihakusho_yayahara_hakama",
						i % 2 == 0 ? "sixth_div_captain" : "fifth_div_captain");
				// Race is set only on the client copy, and addEntity puts the player into the
				// client level only.
				BleachcraftModVariables.get(player).Race = "Shinigami";
				minecraft.level.addEntity(player);
				remotePlayers.add(player);
			}
		}

		/**
		 * Sets held keys and direct player actions for every non-timeline fixture, using the tick
		 * count since warmup (zero during warmup).
		 */
		private void motion(Minecraft minecraft, Scene scene) {
			int sampleTick = Math.max(0, ticks - warmupTicks());
			if (scene.motion().equals("timeline")) {
				timelineMotion(minecraft, sampleTick);
				return;
			}
			// A 160-tick cycle: ticks 1 to 99 move, while 100 to 159 and 0 stand still, so each
			// cycle ends with a stop.
			int actionTick = sampleTick % 160;
			boolean moving = actionTick > 0 && actionTick < 100;
			// Preview cycles keep moving for the whole scene except its last few ticks.
			if (scene.motion().equals("preview_cycle"))
				moving = sampleTick > 0 && sampleTick < duration(scene) - 5;
			boolean walking = scene.motion().equals("walk") || scene.motion().equals("run_stop") || scene.motion().equals("preview_cycle");
			// Forward is held only for local walking fixtures; remote scenes and screen views keep
			// the local player in place.
			minecraft.options.keyUp.setDown(walking && moving && scene.remotePlayers() == 0 && !isPreview(scene));
			if (walking && !isPreview(scene) && scene.remotePlayers() == 0)
				minecraft.player.setYRot((sampleTick / 160 % 2) * 180.0F);
			minecraft.options.keyShift.setDown(scene.motion().equals("crouch") && moving);
			// Jump is held for three ticks, 28 to 30, of each cycle.
			minecraft.options.keyJump.setDown(scene.motion().equals("jump") && actionTick >= 28 && actionTick < 31);
			minecraft.player.setSprinting(scene.motion().equals("run_stop") && moving);
			// Turn rotates 3 degrees per tick, a full turn every 120 ticks.
			if (scene.motion().equals("turn"))
				minecraft.player.setYRot(sampleTick * 3.0F);
			// One swing every 15 ticks, starting at tick 1.
			if (scene.motion().equals("swing") && sampleTick % 15 == 1)
				minecraft.player.swing(InteractionHand.MAIN_HAND);
			// The inventory opens at half the duration and closes at five sixths, which is 600 and
			// 1000 with 1200 ticks. The captures at 400, 800 and 1200 therefore show world,
			// inventory and world, as completeScene requires. The HUD is shown while the inventory
			// is open and hidden again after.
			if (scene.motion().equals("preview_cycle")) {
				if (!previewCycleOpened && sampleTick >= duration(scene) / 2) {
					minecraft.gui.setScreen(new InventoryScreen(minecraft.player));
					if (minecraft.gui.hud.isHidden())
						minecraft.gui.hud.toggle();
					previewCycleOpened = true;
				}
				if (previewCycleOpened && !previewCycleClosed && sampleTick >= duration(scene) * 5 / 6) {
					minecraft.gui.setScreen(null);
					if (!minecraft.gui.hud.isHidden())
						minecraft.gui.hud.toggle();
					previewCycleClosed = true;
					previewClosePosition = minecraft.player.position();
				}
			}
			// The real ability runs once, at half the duration, on the server thread;
			// completeScene requires the future to report success.
			if (scene.motion().equals("flashstep") && sampleTick == duration(scene) / 2 && flashstep == null)
				flashstep = verifiedServer.submit(() -> FlashstepAbility.tryUse(verifiedServer.getPlayerList().getPlayers().getFirst()));
			// Teleports the player 10 blocks along x and turns it around at half the duration; the
			// result is not checked.
			if (scene.motion().equals("teleport") && sampleTick == duration(scene) / 2)
				verifiedServer.execute(() -> {
					ServerPlayer player = verifiedServer.getPlayerList().getPlayers().getFirst();
					player.teleportTo(verifiedServer.overworld(), 10.0, 200.0, -8.0, Set.of(), 180.0F, 0.0F, true);
				});
			// Remote players sway up to 0.25 blocks along x on a sine of the tick and animate
			// walking during the moving part of the cycle.
			for (int i = 0; i < remotePlayers.size(); i++) {
				RemotePlayer player = remotePlayers.get(i);
				double x = ((i % 4) - Math.min(3, remotePlayers.size() - 1) / 2.0) * 2.5 + Math.sin(sampleTick * 0.12 + i) * 0.25;
				player.setPos(x, 200.0, -1.0 + (i / 4) * 3.0);
				player.walkAnimation.update(moving ? 0.6F : 0.0F, 0.4F, 1.0F);
			}
		}

		/** Repeating 600-tick script of native motion phases. */
		private static String timelinePhase(int tick) {
			// Phase boundaries inside each 600-tick cycle: idle 0-39, walk 40-119, run 120-199,
			// stop 200-239, turn 240-279, crouch 280-359, jump 360-439, sword 440-519, settle
			// 520-599. For example, tick 650 gives 50, which is walk.
			int phase = tick % 600;
			return phase < 40 ? "idle" : phase < 120 ? "walk" : phase < 200 ? "run"
					: phase < 240 ? "stop" : phase < 280 ? "turn" : phase < 360 ? "crouch"
					: phase < 440 ? "jump" : phase < 520 ? "sword" : "settle";
		}

		/** Drives the timeline phases through real key input and player actions. */
		private void timelineMotion(Minecraft minecraft, int tick) {
			// Receives the same post-warmup tick as observeTimeline, so both use the same phase.
			// Walking and running flip yaw every 40 ticks to go back and forth. Turn adds 4
			// degrees a tick, 160 degrees over its 40 ticks. Jump holds the key for ticks 5 to 8
			// of each 40-tick block, giving two jumps in the phase.
			String phase = timelinePhase(tick);
			boolean walking = phase.equals("walk") || phase.equals("run");
			if (walking)
				minecraft.player.setYRot((tick / 40 % 2) * 180.0F);
			if (phase.equals("turn"))
				minecraft.player.setYRot(minecraft.player.getYRot() + 4.0F);
			minecraft.options.keyUp.setDown(walking);
			minecraft.options.keyShift.setDown(phase.equals("crouch"));
			minecraft.options.keyJump.setDown(phase.equals("jump") && tick % 40 >= 5 && tick % 40 < 9);
			minecraft.player.setSprinting(phase.equals("run"));
			if (phase.equals("sword") && tick % 15 == 1)
				minecraft.player.swing(InteractionHand.MAIN_HAND);
			// The route must stay within |x| 16 and |z| 44, inside the platform edge at 18 and 48;
			// leaving it fails the scene.
			if (Math.abs(minecraft.player.getX()) > 16.0 || Math.abs(minecraft.player.getZ()) > 44.0)
				throw new IllegalStateException("Native motion left the bounded QA platform route");
		}

		/**
		 * Logs each phase change and counts ticks in which the player's real state matches the
		 * scripted phase, comparing position and yaw with the previous tick. Idle, stop and settle
		 * fall to the default case, which needs a stationary player on the ground.
		 */
		private void observeTimeline(Minecraft minecraft, int tick) {
			String phase = timelinePhase(tick);
			if (!phase.equals(previousTimelinePhase)) {
				timelineTransitions.add(Map.of("phase", phase, "tick", tick, "atNanos", System.nanoTime()));
				previousTimelinePhase = phase;
			}
			double travel = minecraft.player.position().distanceTo(previousMotionPosition);
			float turn = Math.abs(Mth.wrapDegrees(minecraft.player.getYRot() - previousMotionYaw));
			boolean observed = switch (phase) {
				case "walk" -> travel > 0.01 && !minecraft.player.isSprinting();
				case "run" -> travel > 0.01 && minecraft.player.isSprinting();
				case "turn" -> turn > 1.0F;
				case "crouch" -> minecraft.player.isCrouching();
				case "jump" -> !minecraft.player.onGround() && minecraft.player.getY() > 200.1;
				case "sword" -> minecraft.player.swinging && minecraft.player.getMainHandItem().is(BleachItems.ASAUCHI.get());
				default -> travel < 0.01 && minecraft.player.onGround();
			};
			if (observed)
				observedTimelinePhases.merge(phase, 1L, Long::sum);
			previousMotionPosition = minecraft.player.position();
			previousMotionYaw = minecraft.player.getYRot();
		}

		/**
		 * Runs on each frame flip. The trace queues are drained on every call, even during warmup
		 * or staging, so frames do not pile up. Only a ready scene past warmup records intervals,
		 * trace frames, poses, legacy draw gaps and motion screenshots.
		 */
		private void frame() {
			long now = System.nanoTime();
			List<ClothFrameTrace.Frame> completed = ClothFrameTrace.drain();
			List<ClothFrameTrace.CapturedPose> capturedPoses = ClothFrameTrace.drainQa();
			Map<String, Long> currentDraws = drawCounts(BleachClothClient.telemetry());
			if (ready && lifecycle != null) {
				lifecycleFrame(completed, capturedPoses, now);
			} else if (ready && ticks > warmupTicks()) {
				if (measuredStarted == 0L) {
					measuredStarted = now;
					allocationStart = ClothAllocationTelemetry.capture();
				}
				Scene scene = scenes.get(index);
				// Phase label for frame statistics: the timeline phase for timeline scenes, swing
				// or recovery for swing scenes, otherwise moving or recovery from the 160-tick
				// cycle.
				String phase = scene.motion().equals("timeline") ? timelinePhase(ticks - warmupTicks())
						: scene.motion().equals("swing") ? (Minecraft.getInstance().player.swinging ? "swing" : "recovery")
						: (ticks - warmupTicks()) % 160 < 100 ? "moving" : "recovery";
				// Intervals are skipped while a screenshot is in flight and right after
				// previousFrame was zeroed, and stop growing at 300,000 samples.
				if (!capturing && previousFrame != 0L && frameIntervals.size() < 300_000) {
					double interval = (now - previousFrame) / 1_000_000.0;
					frameIntervals.add(interval);
					phaseFrameIntervals.computeIfAbsent(phase, ignored -> new ArrayList<>()).add(interval);
				}
				// Preview cycles expect world draws outside the inventory and preview draws while it is open.
				Set<String> visible = scene.motion().equals("preview_cycle")
						? expectedDraws(Minecraft.getInstance().player,
								Minecraft.getInstance().gui.screen() == null ? "WORLD" : "PREVIEW") : expectedDraws;
				// Each accepted frame is checked against the visible draw keys, or against an
				// empty set when cloth is disabled or no backend is expected.
				for (ClothFrameTrace.Frame frame : completed) {
					// Frames presented before the measured window are ignored.
					if (frame.presentedAtNanos() < measuredStarted)
						continue;
					traceWindow.accept(frame, expectBackend && scene.enabled() ? visible : Set.of());
					lastTraceFrameId = frame.frameId();
					if (framePhases.size() < 60_000)
						framePhases.put(frame.frameId(), phase);
					else
						traceOverflow = true;
					// Past the retention limit the overflow is reported as a scene error.
					if (traceFrames.size() < 60_000)
						traceFrames.add(frame);
					else
						traceOverflow = true;
				}
				// Poses are kept only if their frame was accepted above.
				Set<Long> acceptedFrames = completed.stream()
						.filter(frame -> frame.presentedAtNanos() >= measuredStarted)
						.map(ClothFrameTrace.Frame::frameId).collect(Collectors.toSet());
				for (ClothFrameTrace.CapturedPose pose : capturedPoses)
					if (acceptedFrames.contains(pose.frameId())) {
						if (poseFrames.size() < 60_000)
							poseFrames.add(pose);
						else
							traceOverflow = true;
					}
				// Legacy check: each visible garment's cumulative draw counter must advance every frame.
				if (expectBackend && scene.enabled() && !scene.gear().isEmpty() && !previousLegacyDraws.isEmpty()) {
					// Counts one legacy frame, plus a gap for each visible key whose cumulative
					// counter did not grow since the previous flip.
					legacyFrames++;
					for (String key : visible)
						if (currentDraws.getOrDefault(key, 0L) <= previousLegacyDraws.getOrDefault(key, 0L))
							missingLegacyDraws.merge(key, 1L, Long::sum);
				}
				// Motion screenshots are driven from frame, so capture slots are tested on every
				// presented frame.
				if (captureMotion && !isBenchmark(scene))
					captureMotionFrame(Minecraft.getInstance(), scene, now);
			}
			// Updated on every flip, so each legacy comparison spans exactly one frame.
			previousLegacyDraws = currentDraws;
			previousFrame = now;
		}

		/**
		 * Lifecycle variant of frame. Frames before the action only add original generations, and
		 * frames inside the recovery window are traced and checked for stale views and
		 * generations.
		 */
		private void lifecycleFrame(List<ClothFrameTrace.Frame> completed,
				List<ClothFrameTrace.CapturedPose> capturedPoses, long now) {
			Lifecycle state = lifecycle;
			for (ClothFrameTrace.Frame frame : completed) {
				// Frames drained before the lifecycle action record the original render generations.
				if (state.receivedPlayer == null && state.action == null)
					for (ClothFrameTrace.Observation item : frame.observations())
						if (item.publication() != null)
							state.originalGenerations.add(item.publication().renderGeneration());
				// Nothing before the recovery window counts toward the trace.
				if (state.recoveryStartedNanos == 0L || frame.presentedAtNanos() < state.recoveryStartedNanos)
					continue;
				traceWindow.accept(frame, expectBackend ? expectedDraws : Set.of());
				lastTraceFrameId = frame.frameId();
				if (traceFrames.size() < 60_000)
					traceFrames.add(frame);
				else
					traceOverflow = true;
				// A stale view is an expected cloth draw on any channel other than WORLD. A stale
				// epoch is a publication whose render generation belongs to the pre-action set.
				for (ClothFrameTrace.Observation item : frame.observations()) {
					if (item.expected() != null && item.expected().clothExpected()
							&& !item.expected().key().channel().equals("WORLD"))
						state.staleViewFrames++;
					if (item.publication() != null && state.originalGenerations.contains(item.publication().renderGeneration()))
						state.staleEpochFrames++;
				}
			}
			if (state.recoveryStartedNanos == 0L)
				return;
			// Here poses are filtered by capture time, not by frame id.
			for (ClothFrameTrace.CapturedPose pose : capturedPoses)
				if (pose.captureNanos() >= state.recoveryStartedNanos) {
					if (poseFrames.size() < 60_000)
						poseFrames.add(pose);
					else
						traceOverflow = true;
				}
			// Motion screenshots only start inside the recovery window.
			if (captureMotion)
				captureMotionFrame(Minecraft.getInstance(), scenes.get(index), now);
		}

		/**
		 * Returns the cloth handles the client currently owns. They are read from the private
		 * static SESSIONS map of BleachClothClient and the handle field of each entry, holding the
		 * lock on the class object while reading. Missing fields become an IllegalStateException.
		 */
		private static List<ClothCoordinator.Handle> ownedHandles() {
			synchronized (BleachClothClient.class) {
				try {
					// Reads the client's private session ledger by reflection.
					Field sessions = BleachClothClient.class.getDeclaredField("SESSIONS");
					sessions.setAccessible(true);
					List<ClothCoordinator.Handle> result = new ArrayList<>();
					for (Object entry : ((Map<?, ?>) sessions.get(null)).values()) {
						Field handle = entry.getClass().getDeclaredField("handle");
						handle.setAccessible(true);
						result.add((ClothCoordinator.Handle) handle.get(entry));
					}
					return List.copyOf(result);
				} catch (ReflectiveOperationException failure) {
					throw new IllegalStateException("Owned lifecycle handle evidence unavailable", failure);
				}
			}
		}

		/**
		 * Extracts the drawsByGarment map as garment key to count. A missing or non-map entry
		 * gives an empty map, and non-numeric counts are skipped.
		 */
		private static Map<String, Long> drawCounts(Map<String, Object> telemetry) {
			Map<String, Long> counts = new LinkedHashMap<>();
			if (telemetry.get("drawsByGarment") instanceof Map<?, ?> values)
				values.forEach((key, value) -> {
					if (value instanceof Number number)
						counts.put(key.toString(), number.longValue());
				});
			return counts;
		}

		/**
		 * Turns one key's captured poses into a serializable stream. Timestamps are relative to
		 * the first pose; each bone delta and the model-to-simulation matrix become 16 floats;
		 * each collider box becomes bounds plus transform. Every pose must share the first pose's
		 * key, and the list must not be empty since getFirst is used.
		 */
		private static Map<String, Object> poseSequence(List<ClothFrameTrace.CapturedPose> values) {
			List<Map<String, Object>> poses = new ArrayList<>();
			long origin = values.getFirst().captureNanos();
			for (ClothFrameTrace.CapturedPose value : values) {
				if (!value.key().equals(values.getFirst().key()))
					throw new IllegalArgumentException("One pose stream requires one exact Key");
				Map<String, float[]> bones = new LinkedHashMap<>();
				value.pose().boneDeltas().forEach((name, matrix) -> bones.put(name, matrix.get(new float[16])));
				Map<String, Object> pose = new LinkedHashMap<>();
				pose.put("profile", value.key().garmentId());
				pose.put("bones", bones);
				pose.put("modelToSimulation", value.pose().modelToSimulation().get(new float[16]));
				pose.put("colliders", value.pose().boxes().stream().map(box -> Map.of(
						"bounds", new float[] {
								box.minX(), box.minY(), box.minZ(),
								box.maxX(), box.maxY(), box.maxZ()
						},
						"transform", box.boxToModel().get(new float[16]))).toList());
				poses.add(Map.of("timestampNanos", value.captureNanos() - origin,
						"poseSequence", value.poseSequence(),
						"renderFrameId", value.frameId(), "generation", value.generation(), "pose", pose));
			}
			return Map.of("schema", 1, "profile", values.getFirst().key().garmentId(),
				"sourceKey", values.getFirst().key(),
					"fixture", Map.of("synthetic", false,
							"label", "Actual continuous evaluated client poses; presentation proof is in the companion frame trace"),
					"captureOriginNanos", origin, "poses", poses);
		}

		/** Records numbered screenshots at the configured frame rate for later review. */
		private void captureMotionFrame(Minecraft minecraft, Scene scene, long now) {
			// Schedules screenshots on a fixed grid. At 15 FPS the interval is 66,666,666 ns. If a
			// flip arrives 150 ms after the due slot, due is 1 + 2 = 3, the schedule moves ahead
			// 200 ms, and two slots count as dropped.
			if (motionRequested >= maxMotionFrames)
				return;
			long interval = 1_000_000_000L / captureFps;
			if (nextMotionCapture == 0L)
				nextMotionCapture = now;
			if (now < nextMotionCapture)
				return;
			// Only the newest due slot is captured; missed slots are counted as dropped.
			long due = 1L + (now - nextMotionCapture) / interval;
			nextMotionCapture += due * interval;
			motionDropped += (int) Math.min(Integer.MAX_VALUE, due - 1L);
			// Only one screenshot is in flight at a time; a due slot that finds one pending is
			// dropped as well.
			if (motionCaptureInFlight) {
				motionDropped++;
				return;
			}
			motionCaptureInFlight = true;
			// Sequence numbers start at 1, giving file names like frame_000001.png.
			int sequence = ++motionRequested;
			long traceId = lastTraceFrameId;
			String filename = String.format(Locale.ROOT, "frame_%06d.png", sequence);
			Path directory = output.resolve("motion").resolve(scene.id());
			// The callback runs on the client thread and records whether the file appeared. A
			// missing file counts as dropped, and clearing the flag lets the next slot and any
			// pending completion proceed.
			Screenshot.grab(directory.toFile(), filename, minecraft.gameRenderer.mainRenderTarget(), 1,
					message -> minecraft.execute(() -> {
						Path image = directory.resolve("screenshots").resolve(filename);
						boolean exists = Files.isRegularFile(image);
						motionFrames.add(Map.of("sequence", sequence, "requestedAtNanos", now,
								"completedAtNanos", System.nanoTime(), "traceFrameId", traceId,
								"path", image.toString(), "written", exists));
						if (!exists)
							motionDropped++;
						motionCaptureInFlight = false;
					}));
		}

		/**
		 * Takes one of the three evidence captures. A telemetry copy with player, screen, camera
		 * and wardrobe state is stored first, then a screenshot is requested. The callback, on the
		 * client thread, requires a non-empty file, counts the capture, ends capturing and zeroes
		 * previousFrame. The third capture completes the scene, and any failure there ends the
		 * campaign.
		 */
		private void capture(Minecraft minecraft, Scene scene) {
			capturing = true;
			String filename = scene.id() + "_" + (capturedCount + 1) + ".png";
			Map<String, Object> sample = new LinkedHashMap<>(BleachClothClient.telemetry());
			sample.put("tick", ticks);
			sample.put("position", List.of(minecraft.player.getX(), minecraft.player.getY(), minecraft.player.getZ()));
			sample.put("screen", minecraft.gui.screen() == null ? "none" : minecraft.gui.screen().getClass().getName());
			sample.put("camera", minecraft.options.getCameraType().toString());
			sample.put("mainHand", minecraft.player.getMainHandItem().toString());
			sample.put("onGround", minecraft.player.onGround());
			sample.put("swinging", minecraft.player.swinging);
			sample.put("crouching", minecraft.player.isCrouching());
			sample.put("terrainBelowPlayer", minecraft.level.getBlockState(minecraft.player.blockPosition().below()).toString());
			HumanoidPlayerRenderSnapshot appearance = HumanoidPlayerRenderSnapshot.capture(minecraft.player);
			sample.put("race", BleachcraftModVariables.get(minecraft.player).Race);
			sample.put("gear", AppearanceVariables.get(minecraft.player).GearType);
			sample.put("gender", AppearanceVariables.get(minecraft.player).Gender);
			sample.put("customBodyEligible", HumanoidPlayerRenderSnapshot.isEligible(minecraft.player));
			sample.put("wardrobeHideAll", appearance.wardrobePolicy().hideAll());
			sample.put("releaseOutfitActive", appearance.wardrobePolicy().releaseOutfitActive());
			// Draw keys for this sample: WORLD for lifecycle scenes, PREVIEW for the second
			// preview_cycle capture taken with the inventory open, otherwise the keys computed at
			// scene setup.
			Set<String> captureDraws = lifecycle != null ? expectedDraws(minecraft.player, "WORLD")
					: scene.motion().equals("preview_cycle")
					? expectedDraws(minecraft.player, capturedCount == 1 ? "PREVIEW" : "WORLD")
					: expectedDraws;
			sample.put("expectedDrawKeys", captureDraws);
			// Lifecycle samples are labelled before, recovered and settled, and carry the full
			// evidence snapshot that checkLifecycle inspects.
			if (lifecycle != null) {
				sample.put("lifecyclePhase", capturedCount == 0 ? "before" : capturedCount == 1 ? "recovered" : "settled");
				sample.put("lifecycle", lifecycle.evidence(minecraft));
			}
			samples.add(sample);
			Screenshot.grab(output.toFile(), filename, minecraft.gameRenderer.mainRenderTarget(), 1,
					message -> minecraft.execute(() -> {
						try {
							Path screenshot = output.resolve("screenshots").resolve(filename);
							if (!Files.isRegularFile(screenshot) || Files.size(screenshot) == 0L)
								throw new IllegalStateException("Screenshot failed: " + message.getString());
							screenshots.add(screenshot.toString());
							capturedCount++;
							capturing = false;
							previousFrame = 0L;
							if (capturedCount == 3)
								completeScene(minecraft, scene);
						} catch (Exception failure) {
							finish(minecraft, failure);
						}
					}));
		}

		/**
		 * Checks the finished scene, writes its trace, pose and motion files, appends the result
		 * and rewrites the report. Any error marks the report failed and throws, which ends the
		 * campaign. Otherwise the per-scene progress fields reset and index advances, so the next
		 * tick stages the next scene. If a motion screenshot is still in flight, it only sets
		 * completionPending and returns.
		 */
		@SuppressWarnings("unchecked")
		private void completeScene(Minecraft minecraft, Scene scene) throws Exception {
			long measuredEnded = System.nanoTime();
			ClothAllocationTelemetry.Sample allocationEnd = ClothAllocationTelemetry.capture();
			// Wait for an in-flight motion screenshot before finishing the scene.
			if (motionCaptureInFlight) {
				completionPending = true;
				return;
			}
			completionPending = false;
			releaseInput(minecraft);
			Map<String, Object> after = BleachClothClient.telemetry();
			List<String> errors = new ArrayList<>();
			// Only the first scene checks for failures already counted before staging; every scene
			// checks that the counter did not grow during it.
			if (index == 0 && number(baseline, "failures") > 0.0)
				errors.add("Cloth backend failed before the first scene was staged");
			if (scene.motion().equals("flashstep") && (flashstep == null || !flashstep.isDone() || !flashstep.join()))
				errors.add("Actual FlashstepAbility.tryUse did not succeed");
			if (number(after, "failures") > number(baseline, "failures"))
				errors.add("Backend failure counter increased");
			if (!Double.isFinite(number(after, "maxDisplacement")))
				errors.add("Non-finite displacement");
			String channel = channel(scene);
			// When cloth should run, steps and the scene channel's submissions must grow. Each
			// sample must also show new draws for its expected keys compared with the previous
			// sample, the first being compared with baseline.
			if (expectBackend && scene.enabled() && !scene.gear().isEmpty()) {
				if (number(after, "steps") <= number(baseline, "steps"))
					errors.add("No cloth simulation steps observed");
				if (number(after, channel) <= number(baseline, channel))
					errors.add("No " + channel + " cloth submissions observed");
				Map<String, Object> previous = baseline;
				for (int sampleIndex = 0; sampleIndex < samples.size(); sampleIndex++) {
					List<String> drawErrors = new ArrayList<>();
					Set<String> captureDraws = (Set<String>) samples.get(sampleIndex).get("expectedDrawKeys");
					checkDraws(captureDraws, previous, samples.get(sampleIndex), drawErrors);
					for (String error : drawErrors)
						errors.add("Sample " + (sampleIndex + 1) + ": " + error);
					previous = samples.get(sampleIndex);
				}
			}
			// With cloth disabled or no backend expected, neither steps nor the total of drawn
			// garments may grow.
			if (!scene.enabled() || !expectBackend) {
				if (number(after, "steps") > number(baseline, "steps"))
					errors.add("Cloth advanced while disabled or backend absent");
				if (drawTotal(after) > drawTotal(baseline))
					errors.add("Cloth rendered while disabled or backend absent");
			}
			if (scene.gear().isEmpty() && scene.remotePlayers() == 0 && number(after, "activeGarments") != 0.0)
				errors.add("Unequipped scene retained cloth sessions");
			// Local walking fixtures must move at least 0.5 blocks from the ready position.
			if ((scene.motion().equals("walk") || scene.motion().equals("run_stop")) && scene.remotePlayers() == 0
					&& peakTravel < 0.5)
				errors.add("Walking/running fixture did not move");
			// Each timeline phase must be observed in at least three ticks.
			if (scene.motion().equals("timeline")) {
				for (String phase : List.of("idle", "walk", "run", "stop", "turn", "crouch", "jump", "sword", "settle"))
					if (observedTimelinePhases.getOrDefault(phase, 0L) < 3L)
						errors.add("Native timeline phase did not occur: " + phase);
			}
			if (scene.motion().equals("jump") && !airborneSeen)
				errors.add("Jump fixture never became airborne");
			if (scene.motion().equals("crouch") && !crouchingSeen)
				errors.add("Crouch fixture never crouched");
			if (scene.motion().equals("swing") && !swordSwingSeen)
				errors.add("Asauchi swing fixture never swung its sword");
			if (scene.id().startsWith("vanilla_fallback_")) {
				for (Map<String, Object> sample : samples) {
					if (!"Hollow".equals(sample.get("race")) || !Boolean.FALSE.equals(sample.get("customBodyEligible"))
							|| !Boolean.TRUE.equals(sample.get("wardrobeHideAll"))
							|| !Boolean.FALSE.equals(sample.get("releaseOutfitActive")))
						errors.add("Vanilla-compatible fixture did not preserve the intended visible wardrobe/body policy");
				}
			}
			// The preview cycle must open and close the inventory, move before opening, and move
			// at least 0.2 blocks after closing. Its three samples must show no screen, the
			// inventory screen class, then no screen.
			if (scene.motion().equals("preview_cycle")) {
				if (!previewCycleOpened || !previewCycleClosed || peakTravel < 0.5 || postPreviewTravel < 0.2)
					errors.add("Moving preview open/close cycle did not resume movement after closing");
				if (!"none".equals(samples.get(0).get("screen"))
						|| !samples.get(1).get("screen").toString().endsWith(".BleachInventoryScreen")
						|| !"none".equals(samples.get(2).get("screen")))
					errors.add("Preview lifecycle captures must show world, inventory, then world");
			}
			if (lifecycle != null)
				checkLifecycle(minecraft, scene, errors);
			// Screen views need their screen active at every capture, matched by class name
			// suffix.
			if (isPreview(scene)) {
				String suffix = scene.view().equals("preview") ? ".BleachInventoryScreen" : ".HumanoidCustomizationScreen";
				if (samples.stream().anyMatch(sample -> !sample.get("screen").toString().endsWith(suffix)))
					errors.add("Requested preview screen was not active at every capture");
			}
			// continuousExpected decides whether the trace window must pass. The second argument
			// is true only for scenes that expect cloth and are not idle, not screen views and not
			// lifecycle scenes.
			boolean continuousExpected = expectBackend && scene.enabled() && !scene.gear().isEmpty();
			Map<String, Object> continuous = traceWindow.report(continuousExpected,
					continuousExpected && !scene.motion().equals("idle") && !isPreview(scene) && lifecycle == null);
			// Remote scenes need traced moving remote cloth and a coverage entry keyed by each
			// staged remote player's UUID.
			if (continuousExpected && scene.remotePlayers() > 0) {
				if (!Boolean.TRUE.equals(continuous.get("remoteMovingPhysicsProven")))
					errors.add("Remote workload has no continuously traced moving remote cloth; local physics or all-rigid coverage cannot prove this feature");
				if (!(continuous.get("remotePlayerCoverage") instanceof Map<?, ?> coverage)
						|| remotePlayers.stream().anyMatch(player -> !coverage.containsKey(player.getUUID().toString())))
					errors.add("Remote eligible/admitted coverage is missing a staged visible player");
			}
			// A scene whose only continuous errors are a missing measured reference stays pending rather than failed.
			List<String> continuousErrors = (List<String>) continuous.get("errors");
			// referencePending is true only when every continuous error mentions the missing
			// measured reference.
			boolean referencePending = continuousExpected && !legacyCounters && !continuousErrors.isEmpty()
					&& continuousErrors.stream().allMatch(error ->
							error.contains("measured unrestricted reference response is missing or static"));
			if (continuousExpected && !legacyCounters && !Boolean.TRUE.equals(continuous.get("passed")) && !referencePending)
				errors.add("Continuous presentation failed: " + continuous.get("errors"));
			if (traceOverflow)
				errors.add("Per-scene frame trace exceeded60000frames");
			if (continuousExpected && legacyCounters && !missingLegacyDraws.isEmpty())
				errors.add("Legacy per-frame draw gaps: " + missingLegacyDraws);
			// Frame trace and pose streams are written even for failing scenes, before the error
			// is thrown.
			Path tracePath = output.resolve(scene.id() + "-frames.json");
			Files.writeString(tracePath, JSON.toJson(traceFrames));
			Map<String, Object> poseEvidence = writePoseStreams(output, scene.id(), poseFrames);
			if (ClothFrameTrace.droppedPoses() != 0L)
				errors.add("Pose-capture queue overflow: " + ClothFrameTrace.droppedPoses());
			if (ClothFrameTrace.skippedPoseKeys() != 0L)
				errors.add("Pose capture omitted eligible garment/view keys: " + ClothFrameTrace.skippedPoseKeys());
			// Motion metadata is reported for every scene; the capture.json file is only written
			// when motion recording ran.
			Map<String, Object> motionEvidence = Map.of("enabled", captureMotion && !isBenchmark(scene),
					"targetFps", captureFps, "maxFrames", maxMotionFrames, "requested", motionRequested,
					"droppedCaptureSlots", motionDropped, "frames", List.copyOf(motionFrames),
					"limitation", "Recording pass only; timestamps expose dropped/late frames. Never used for performance acceptance.");
			if (captureMotion && !isBenchmark(scene))
				Files.writeString(output.resolve("motion").resolve(scene.id()).resolve("capture.json"), JSON.toJson(motionEvidence));
			Map<String, Object> result = new LinkedHashMap<>();
			result.put("continuous", continuous);
			result.put("referencePending", referencePending);
			result.put("continuousRequired", continuousExpected);
			result.put("tracePath", tracePath.toString());
			result.putAll(poseEvidence);
			result.put("capturedPoses", poseFrames.size());
			result.put("legacyCounterBaseline", legacyCounters);
			result.put("legacyPresentedFrames", legacyFrames);
			result.put("legacyMissingDrawFrames", Map.copyOf(missingLegacyDraws));
			result.put("publicationEvidenceAvailable", !legacyCounters && !traceFrames.isEmpty());
			result.put("motionEvidence", motionEvidence);
			result.put("benchmark", isBenchmark(scene));
			result.put("measuredDurationNanos", measuredStarted == 0L ? 0L : measuredEnded - measuredStarted);
			result.put("allocation", ClothAllocationTelemetry.report(allocationStart, allocationEnd, frameIntervals.size()));
			// Normal scenes must have run at least 1200 post-warmup ticks and lifecycle scenes
			// 1240 recovery ticks; benchmarks are exempt.
			result.put("normalDurationRequirementMet", isBenchmark(scene)
					|| (lifecycle != null ? lifecycle.recoveryTicks >= 1240 : ticks - warmupTicks() >= 1200));
			result.put("startupExcludedTicks", warmupTicks());
			result.put("lifecycleContinuousGate", true);
			result.put("id", scene.id());
			result.put("gear", scene.gear());
			result.put("female", scene.female());
			result.put("view", scene.view());
			result.put("motion", scene.motion());
			result.put("enabled", scene.enabled());
			result.put("syntheticRemotePlayers", scene.remotePlayers());
			result.put("remoteCoveragePolicy", "All staged visible garments remain required. Whole remote players may use declared canonical fallback; only actual admitted PHYSICS frames establish remote motion. Admission transitions never restart the scene quality window.");
			result.put("expectedDrawKeys", expectedDraws);
			result.put("peakTravel", peakTravel);
			result.put("observedNativeTimelineTicks", Map.copyOf(observedTimelinePhases));
			result.put("timelineTransitions", List.copyOf(timelineTransitions));
			result.put("previewMotionPolicy", "Inventory forces its existing idle preview; customization uses its existing idle screen pose. Underlying player swings do not establish animated preview cloth.");
			result.put("airborneSeen", airborneSeen);
			result.put("crouchingSeen", crouchingSeen);
			result.put("swordSwingSeen", swordSwingSeen);
			result.put("expectedRace", expectedRace(scene));
			result.put("previewCycleOpened", previewCycleOpened);
			result.put("previewCycleClosed", previewCycleClosed);
			result.put("postPreviewTravel", postPreviewTravel);
			if (lifecycle != null) {
				result.put("lifecycle", lifecycle.evidence(minecraft));
				result.put("afterReplacementBeforeRecovery", lifecycle.replacementCounters);
			}
			result.put("actualFlashstepStarted", flashstep != null && flashstep.isDone() && flashstep.join());
			result.put("screenshots", List.copyOf(screenshots));
			result.put("samples", List.copyOf(samples));
			result.put("before", baseline);
			result.put("after", after);
			result.put("frameIntervalSamplesMs", List.copyOf(frameIntervals));
			result.put("frameIntervalSamplesByPhaseMs", Map.copyOf(phaseFrameIntervals));
			result.put("framePhases", Map.copyOf(framePhases));
			// Nearest-rank percentiles of all recorded intervals, in milliseconds.
			result.put("frameIntervalMs", Map.of("p50", percentile(0.50), "p95", percentile(0.95), "p99", percentile(0.99)));
			result.put("counterChecksPassed", errors.isEmpty());
			result.put("errors", errors);
			results.add(result);
			// The report is rewritten after every scene, so partial results survive a later
			// failure.
			writeReport(errors.isEmpty() ? "capturing" : "failed", null);
			if (!errors.isEmpty())
				throw new IllegalStateException(scene.id() + ": " + String.join("; ", errors));
			// Resetting staging to null makes the next tick start the next scene.
			index++;
			staging = null;
			reload = null;
			flashstep = null;
			lifecycle = null;
			ready = false;
		}

		/**
		 * Adds errors when the lifecycle evidence does not show a real transition and recovery. It
		 * requires a successful action with a replacement player and a replaced level exactly for
		 * dimension scenes. Respawn scenes need an observed death screen and native respawn
		 * request. Server state must match the staged outfit in the target dimension, and each
		 * sample must pass identity, appearance and counter checks.
		 */
		@SuppressWarnings("unchecked")
		private void checkLifecycle(Minecraft minecraft, Scene scene, List<String> errors) {
			Lifecycle state = lifecycle;
			if (state.action == null || !state.action.isDone() || !state.action.join() || state.receivedPlayer == null
					|| state.replacementCounters == null) {
				errors.add("Native lifecycle action did not produce a replacement player");
				return;
			}
			boolean dimension = scene.motion().equals("dimension");
			// For example, a respawn scene whose receivedLevel differs from the original fails
			// here, as does a dimension scene that kept its level.
			if (dimension != (state.receivedLevel != state.originalLevel))
				errors.add("Dimension transfer must replace ClientLevel; same-dimension respawn must retain it");
			if (!dimension && (!state.deathObserved || !state.respawnRequested || state.deathTicks < 20))
				errors.add("Real death screen and native client respawn request were not both observed");
			Map<String, Object> serverState = state.serverState.join();
			if (!scene.gear().equals(serverState.get("gear")) || !(scene.female() ? "Female" : "Male").equals(serverState.get("gender"))
					|| !expectedRace(scene).equals(serverState.get("race"))
					|| !state.targetDimension.equals(serverState.get("dimension")) || !Boolean.TRUE.equals(serverState.get("alive")))
				errors.add("Server replacement did not retain the staged live outfit/body in the target dimension");
			// Sample 0 is taken before the action, so it must show no replacement. Samples 1 and 2
			// must show a replaced player, and a replaced level only in dimension scenes.
			for (int i = 0; i < samples.size(); i++) {
				Map<String, Object> sample = samples.get(i);
				Map<String, Object> evidence = (Map<String, Object>) sample.get("lifecycle");
				if (!Boolean.valueOf(i > 0).equals(evidence.get("playerReplaced"))
						|| !Boolean.valueOf(dimension && i > 0).equals(evidence.get("levelReplaced"))
						|| !Boolean.TRUE.equals(evidence.get("playerUuidPreserved"))
						|| !Boolean.TRUE.equals(evidence.get("appearancePreserved"))
						|| !scene.gear().equals(sample.get("gear")) || !(scene.female() ? "Female" : "Male").equals(sample.get("gender"))
						|| !expectedRace(scene).equals(sample.get("race"))
						|| !Boolean.TRUE.equals(sample.get("customBodyEligible"))
						|| !Boolean.FALSE.equals(sample.get("wardrobeHideAll"))
						|| !Boolean.FALSE.equals(sample.get("releaseOutfitActive")) || !"none".equals(sample.get("screen")))
					errors.add("Lifecycle sample " + (i + 1) + " has stale identity, view or synchronized appearance");
				if (i == 0)
					continue;
				// Recovery samples must not add preview or first-person cloth submissions.
				if (number(sample, "PREVIEW") != number(state.replacementCounters, "PREVIEW")
						|| number(sample, "FIRST_PERSON") != number(state.replacementCounters, "FIRST_PERSON"))
					errors.add("Lifecycle recovery submitted a stale preview or first-person cloth view");
				// Only the first recovery sample is checked for fresh draws against the
				// replacement snapshot. Every recovery sample must show new simulation steps, one
				// active instance and one active garment per expected key.
				if (expectBackend) {
					Set<String> expected = (Set<String>) sample.get("expectedDrawKeys");
					if (i == 1)
						checkDraws(expected, state.replacementCounters, sample, errors);
					Map<String, Object> previous = i == 1 ? state.replacementCounters : samples.get(i - 1);
					if (number(sample, "steps") <= number(previous, "steps"))
						errors.add("Cloth did not resume simulation after replacement");
					// Exactly one instance with one garment session per expected draw key.
					if (number(sample, "activeGarments") != expected.size() || number(sample, "activeInstances") != 1.0)
						errors.add("Lifecycle recovery retained stale garment/view sessions or omitted a current garment");
				}
			}
			if (!lifecycleReady(minecraft, scene))
				errors.add("Lifecycle scene did not remain settled in the intended world view");
			// 1240 recovery ticks are the 40 settling ticks plus the 1200-tick window.
			if (state.recoveryStartedNanos == 0L || state.recoveryTicks < 1240)
				errors.add("Native recovery lacks a60second continuous window after2seconds settling");
			// Every handle owned before the action must have been closed when the window opened
			// and must still be closed now.
			if (expectBackend && (!state.priorWorkersDrainedAtStart
					|| state.originalHandles.stream().anyMatch(handle -> !handle.state().closed())))
				errors.add("Prior-generation owned workers did not prove retirement before recovery measurement");
			if (state.staleEpochFrames != 0L || state.staleViewFrames != 0L)
				errors.add("Native recovery presented a stale generation or view");
		}

		/**
		 * Nearest-rank percentile. With 10 sorted intervals, p50 picks index ceil(5)-1 = 4, the
		 * fifth smallest, and p95 picks ceil(9.5)-1 = 9, the largest. An empty list gives 0.
		 */
		private double percentile(double fraction) {
			if (frameIntervals.isEmpty())
				return 0.0;
			List<Double> sorted = frameIntervals.stream().sorted().toList();
			return sorted.get(Math.max(0, Math.min(sorted.size() - 1, (int) Math.ceil(fraction * sorted.size()) - 1)));
		}

		/**
		 * A prefix test, so reference_benchmark_ scenes are not benchmarks.
		 */
		private static boolean isBenchmark(Scene scene) {
			return scene.id().startsWith("benchmark_");
		}

		/**
		 * Benchmarks end by elapsed time and frame count, not by this duration; normal scenes use
		 * sampleTicks for capture spacing and fixture timing.
		 */
		private int duration(Scene scene) {
			return isBenchmark(scene) ? 600 : sampleTicks;
		}

		/**
		 * Depends on the current index, so it must be called while index points at a scene. It
		 * returns 200 ticks for benchmarks and 40 (2 s) otherwise.
		 */
		private int warmupTicks() {
			// Benchmarks get a longer warmup so the cloth has settled before measuring.
			return isBenchmark(scenes.get(index)) ? 200 : 40;
		}

		/**
		 * Removes the synthetic players from the client level if one is still loaded; the list is
		 * cleared either way.
		 */
		private void removeRemotePlayers(Minecraft minecraft) {
			if (minecraft.level != null)
				for (RemotePlayer player : remotePlayers)
					minecraft.level.removeEntity(player.getId(), Entity.RemovalReason.DISCARDED);
			remotePlayers.clear();
		}

		/**
		 * Ends the campaign once; the static flag makes repeated calls return. Tracing is
		 * reconfigured off, and input and remote players are cleared only if a world was verified.
		 * A report write failure is only logged, and then the client is stopped.
		 */
		private void finish(Minecraft minecraft, Throwable failure) {
			if (ClothClientAudit.finished)
				return;
			ClothClientAudit.finished = true;
			ClothFrameTrace.configure(false, 512);
			if (verifiedServer != null) {
				releaseInput(minecraft);
				removeRemotePlayers(minecraft);
			}
			try {
				writeReport(failure == null ? "captured" : "failed", failure);
			} catch (Exception writeFailure) {
				BleachcraftMod.LOGGER.error("Cloth audit report failed", writeFailure);
			}
			minecraft.stop();
		}

		/**
		 * Rewrites cloth-client-audit.json in the output folder with the status, environment, all
		 * scene results so far and fixed notes on what the evidence does and does not show. A
		 * failure adds its text and, during a lifecycle scene, the current lifecycle evidence.
		 */
		private void writeReport(String status, Throwable failure) throws Exception {
			Map<String, Object> report = new LinkedHashMap<>();
			report.put("status", status);
			report.put("at", Instant.now().toString());
			report.put("world", expectedWorld.toString());
			report.put("backend", RenderSystem.getDevice().getDeviceInfo().toString());
			report.put("expectedGraphicsBackend", expectedGraphicsBackend);
			report.put("auditCamera",
				"World/first-person HUD hidden; inventory/customization HUD enabled. Source FOV retained. Normal quality windows exclude40ticks (2seconds) of startup; every benchmark segment has the same200tick conditioning warmup.");
			// Records whether three other client mods are loaded, by mod id, as context for the
			// measurements.
			report.put("irisPresent", ModList.get().isLoaded("iris"));
			report.put("sodiumPresent", ModList.get().isLoaded("sodium"));
			report.put("physicsModPresent", ModList.get().isLoaded("physicsmod"));
			report.put("clothStatus", BleachClothClient.status());
			report.put("expectedBackend", expectBackend);
			report.put("expectedScenes", scenes.size());
			report.put("capturedScenes", results.size());
			report.put("scenes", results);
			report.put("measurement",
				"FlipFrameEvent wall-clock intervals; not GPU timings. Benchmark phases prohibit media, run repeating movement for30s and at least600frames, and alternate OFF/ON,ON/OFF,OFF/ON. Continuous quality must pass independently.");
			report.put("legacyCounterBaseline", legacyCounters);
			report.put("legacyLimitation",
				"Old cumulative counters provide per-frame draw differences but no publication mode, source timestamp, blend validity or effective source age. Legacy capture never establishes the new quality gate.");
			report.put("requiresReview", List.of(
				"Continuous trace and separately recorded motion clips require review; three screenshots alone do not establish continuous quality",
				"Synthetic RemotePlayers exercise isolated client rendering, not network synchronization or two actual clients",
				"Installed Iris/Sodium presence does not establish enabled shader pack compatibility; record actual pack/settings in prepared audit manifest",
				"Dimension/respawn acceptance requires the explicit lifecycle_dimension/lifecycle_respawn scene filters; these are excluded from the default matrix",
				"Flashstep fixtures call the actual server ability; screenshots and positions still need review for the intended movement and recovery"));
			if (failure != null)
				report.put("failure", failure.toString());
			if (failure != null && lifecycle != null)
				report.put("lifecycleInProgress", lifecycle.evidence(Minecraft.getInstance()));
			Files.writeString(output.resolve("cloth-client-audit.json"), JSON.toJson(report));
		}
	}

	/**
	 * Builds the slot-based GearType string; an empty cloak leaves torso_outer= with no value.
	 */
	private static String outfit(String torso, String legs, String cloak) {
		return "slots|torso=" + torso + ";legs=" + legs + ";torso_outer=" + cloak;
	}

	/**
	 * Only vanilla fallback scenes stage a Hollow; all others stage Shinigami.
	 */
	private static String expectedRace(Scene scene) {
		return scene.id().startsWith("vanilla_fallback_") ? "Hollow" : "Shinigami";
	}

	/**
	 * Screen views are the inventory preview and the customization screen.
	 */
	private static boolean isPreview(Scene scene) {
		return scene.view().equals("preview") || scene.view().equals("customization");
	}

	/**
	 * Scenes that replace the client player, driven by tickLifecycle.
	 */
	private static boolean isLifecycle(Scene scene) {
		return scene.motion().equals("dimension") || scene.motion().equals("respawn");
	}

	/**
	 * Maps a view both to the counter name whose growth completeScene requires and to the channel
	 * part of the local player's expected draw keys.
	 */
	private static String channel(Scene scene) {
		return switch (scene.view()) {
			case "first", "remote" -> "FIRST_PERSON";
			case "preview", "customization" -> "PREVIEW";
			default -> "WORLD";
		};
	}

	/**
	 * Builds one key per renderable wearable of the player, in the form uuid|channel|profileId.
	 * Each wearable is resolved for the player's body and damage stage, a bone mask is chosen
	 * against all visible wearables, and the matching cloth profile id is used. A missing asset or
	 * profile throws rather than producing a shorter set.
	 */
	static Set<String> expectedDraws(AbstractClientPlayer player, String channel) {
		HumanoidPlayerRenderSnapshot snapshot = HumanoidPlayerRenderSnapshot.capture(player);
		List<HumanoidPlayerRenderSnapshot.WearableState> visible = snapshot.renderableWearables();
		Set<String> expected = new LinkedHashSet<>();
		for (HumanoidPlayerRenderSnapshot.WearableState wearable : visible) {
			BleachWearableAssetCatalog.ResolvedAsset asset = BleachWearableAssetCatalog.resolve(wearable.id(), snapshot.female(), wearable.damageStage());
			if (asset == null)
				throw new IllegalStateException("Missing wardrobe asset: " + wearable.id());
			BleachWearableAssetCatalog.BoneMask mask = BleachWearableAssetCatalog.effectiveMask(asset, visible);
			ClothProfile profile = snapshot.clothProfile(asset.id(), mask.name());
			if (profile == null)
				throw new IllegalStateException("Missing cloth profile: " + wearable.id() + "/" + mask.name());
			expected.add(player.getUUID() + "|" + channel + "|" + profile.id());
		}
		return Set.copyOf(expected);
	}

	/**
	 * Adds an error for each expected key whose counter did not strictly grow between two
	 * telemetry maps. visibleDrawsByGarment is used when both maps have it, otherwise
	 * drawsByGarment. An absent key counts as 0, so a key missing from both maps fails.
	 */
	static void checkDraws(Set<String> expected, Map<String, Object> before, Map<String, Object> after, List<String> errors) {
		String counter = before.containsKey("visibleDrawsByGarment") && after.containsKey("visibleDrawsByGarment")
				? "visibleDrawsByGarment" : "drawsByGarment";
		Object beforeValue = before.get(counter);
		Object afterValue = after.get(counter);
		if (!(beforeValue instanceof Map<?, ?> beforeDraws) || !(afterValue instanceof Map<?, ?> afterDraws)) {
			errors.add("Actual per-garment draw evidence unavailable");
			return;
		}
		for (String key : expected) {
			long previous = beforeDraws.get(key) instanceof Number value ? value.longValue() : 0L;
			long current = afterDraws.get(key) instanceof Number value ? value.longValue() : 0L;
			if (current <= previous)
				errors.add("No executed complete garment geometry for " + key);
		}
	}

	/**
	 * floorMod keeps negative ticks in range: tick -1 becomes 599, which is settle.
	 */
	static String networkMotionPhase(long tick) {
		return Run.timelinePhase(Math.floorMod(tick, 600));
	}

	/**
	 * Package-level access to the pose stream format built by Run.poseSequence.
	 */
	static Map<String, Object> capturedPoseSequence(List<ClothFrameTrace.CapturedPose> poses) {
		return Run.poseSequence(poses);
	}

	/** Maximum number of distinct pose streams per scene: 1..32, default 8. */
	static int poseKeyLimit() {
		// Read from the property on every call, so writePoseStreams reports the same limit that
		// staging configured.
		int value = Integer.getInteger("bleachcraft.clothAuditPoseKeys", 8);
		if (value < 1 || value > 32)
			throw new IllegalArgumentException("clothAuditPoseKeys must be 1..32");
		return value;
	}

	/**
	 * Groups poses by exact key in first-seen order and writes one numbered stream file per key,
	 * such as scene-poses-01.json, with a SHA-256 of the written bytes. More than 32 keys throws.
	 * The manifest file is written only when there were poses, and poseSequencePath is set only
	 * when there is exactly one stream.
	 */
	static Map<String, Object> writePoseStreams(Path output, String sceneId,
			List<ClothFrameTrace.CapturedPose> poses) throws Exception {
		Map<ClothFrameTrace.Key, List<ClothFrameTrace.CapturedPose>> byKey = new LinkedHashMap<>();
		for (ClothFrameTrace.CapturedPose pose : poses)
			byKey.computeIfAbsent(pose.key(), ignored -> new ArrayList<>()).add(pose);
		if (byKey.size() > 32)
			throw new IllegalStateException("More than32 exact pose streams");
		List<Map<String, Object>> streams = new ArrayList<>();
		for (Map.Entry<ClothFrameTrace.Key, List<ClothFrameTrace.CapturedPose>> entry : byKey.entrySet()) {
			Path path = output.resolve(sceneId + "-poses-" + String.format(Locale.ROOT, "%02d", streams.size() + 1) + ".json");
			Files.writeString(path, JSON.toJson(capturedPoseSequence(entry.getValue())));
			String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
				.digest(Files.readAllBytes(path)));
			streams.add(Map.of("key", entry.getKey(), "profile", entry.getKey().garmentId(), "path", path.toString(),
					"sha256", hash, "frames", entry.getValue().size(),
					"captureOriginNanos", entry.getValue().getFirst().captureNanos(),
					"generations", entry.getValue().stream().map(ClothFrameTrace.CapturedPose::generation).distinct().toList()));
		}
		Map<String, Object> evidence = new LinkedHashMap<>();
		Path manifest = output.resolve(sceneId + "-pose-streams.json");
		evidence.put("schema", 2);
		evidence.put("scene", sceneId);
		evidence.put("streams", streams);
		evidence.put("maximumKeys", poseKeyLimit());
		evidence.put("queuedPoseLimit", 512);
		evidence.put("scenePoseLimit", 60_000);
		evidence.put("droppedQueuedPoses", ClothFrameTrace.droppedPoses());
		evidence.put("skippedEligibleKeyOffers", ClothFrameTrace.skippedPoseKeys());
		if (!poses.isEmpty())
			Files.writeString(manifest, JSON.toJson(evidence));
		return Map.of("poseSequencePath", streams.size() == 1 ? streams.getFirst().get("path") : "",
				"poseSequencePaths", streams.stream().map(stream -> stream.get("path")).toList(),
				"poseManifestPath", streams.isEmpty() ? "" : manifest.toString(),
				"poseStreams", streams,
				"droppedQueuedPoses", ClothFrameTrace.droppedPoses(),
				"skippedEligibleKeyOffers", ClothFrameTrace.skippedPoseKeys());
	}

	/**
	 * Sum of all numeric drawsByGarment counts; 0 when the map is absent.
	 */
	static long drawTotal(Map<String, Object> counters) {
		if (counters.get("drawsByGarment") instanceof Map<?, ?> draws)
			return draws.values().stream().filter(Number.class::isInstance).map(Number.class::cast).mapToLong(Number::longValue).sum();
		return 0L;
	}

	/**
	 * A missing or blank property throws. The value is made absolute against the working directory
	 * and normalized.
	 */
	private static Path requiredPath(String property) {
		String value = System.getProperty(property, "").trim();
		if (value.isEmpty())
			throw new IllegalArgumentException("Missing " + property);
		return Path.of(value).toAbsolutePath().normalize();
	}

	/**
	 * Absent or non-numeric values read as 0.0, so a counter missing from both snapshots never
	 * shows growth.
	 */
	private static double number(Map<String, Object> stats, String key) {
		Object value = stats.get(key);
		return value instanceof Number number ? number.doubleValue() : 0.0;
	}

	/**
	 * Releases every key the fixtures hold and stops sprinting, so held input from one scene or
	 * lifecycle step does not carry into the next.
	 */
	private static void releaseInput(Minecraft minecraft) {
		minecraft.options.keyUp.setDown(false);
		minecraft.options.keyShift.setDown(false);
		minecraft.options.keyJump.setDown(false);
		if (minecraft.player != null)
			minecraft.player.setSprinting(false);
	}
}
