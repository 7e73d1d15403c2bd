/*
 * Runs an automated client-side Reiatsu rendering audit, switched on by a system property. It
 * first checks that the loaded singleplayer world is the one carrying the ownership marker, then
 * walks an ordered list of scenes. For each scene the integrated server stages blocks, the player
 * and fixture entities; the client waits for that state to arrive, warms up, samples pipeline
 * counters and frame intervals, validates them and grabs a screenshot. Client ticks advance the
 * scene state machine in Run.tick, while FlipFrameEvent callbacks do the warm-up and measuring in
 * Run.frame, and the two share Run's flags such as clientReady, capturing and sampleComplete. A
 * JSON report is rewritten after each capture and on finish, and any exception ends the run with a
 * failed report and stops the client.
 */
package net.mcreator.bleachcraft.client.qa;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.client.render.player.FirstPersonHumanoidRenderer;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuDebugState;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuPassProfiler;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.render.sheathe.SheathedWeaponSnapshotExtractor;
import net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuColor;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuVisualProfile;
import net.mcreator.bleachcraft.entity.CeroEntity;
import net.mcreator.bleachcraft.entity.GiftBallDeluxeBallEntity;
import net.mcreator.bleachcraft.entity.GiftBallEntity;
import net.mcreator.bleachcraft.entity.GiftBereichZoneEntity;
import net.mcreator.bleachcraft.entity.GiftRingEntity;
import net.mcreator.bleachcraft.entity.ReiatsuPoisonEntity;
import net.mcreator.bleachcraft.entity.SpiritArrowEntity;
import net.mcreator.bleachcraft.entity.VollstandigPillarEntity;
import net.mcreator.bleachcraft.inventory.BleachInventoryClientState;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryService;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.weapon.WeaponDrawService;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.FlipFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/** Runs an explicitly owned, marker-checked singleplayer world through end-to-end Reiatsu scenarios. */
public final class ReiatsuClientAudit {
	/**
	 * The constructor resolves this file name inside the expected world folder and requires its
	 * trimmed text to equal MARKER_CONTENT exactly, or the run is refused.
	 */
	public static final String WORLD_MARKER = ".bleachcraft-reiatsu-audit";
	private static final String MARKER_CONTENT = "BleachCraft isolated Reiatsu audit world v1";
	/**
	 * Added to every effect entity and to the summoned item display. At the start of each staging
	 * pass, every entity carrying it is discarded, which clears the previous scene's fixtures. The
	 * item-display scene uses the same tag to find the entity it has just summoned.
	 */
	private static final String ENTITY_TAG = "bleachcraft_reiatsu_audit";
	private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * The L suffixes keep the product, 25 × 60 × 10^9 = 1.5 × 10^12 nanoseconds, in long
	 * arithmetic; in int arithmetic it would overflow.
	 */
	private static final long MAX_RUN_NANOS = 25L * 60L * 1_000_000_000L;
	/**
	 * Both fields are static and shared by the two listeners. run is created lazily on the first
	 * client tick. Once finished is set, both listeners do nothing for the rest of the session.
	 */
	private static Run run;
	private static boolean finished;

	private ReiatsuClientAudit() {
	}

	/**
	 * Boolean.getBoolean is true only when the JVM property equals "true", ignoring case, so
	 * without it no listener is added and the audit costs nothing. The bus argument is not used;
	 * both listeners go on the game event bus.
	 */
	public static void register(IEventBus ignored) {
		if (!Boolean.getBoolean("bleachcraft.reiatsuAudit"))
			return;
		NeoForge.EVENT_BUS.addListener(ReiatsuClientAudit::tick);
		NeoForge.EVENT_BUS.addListener(ReiatsuClientAudit::flip);
	}

	/**
	 * Run is built inside the try so that constructor failures, such as a missing path property, a
	 * wrong marker or bad dimensions, are caught here too. In that case run stays null and no
	 * report writer exists, so the client is stopped directly. Otherwise Run.finish writes a
	 * failed report before stopping.
	 */
	private static void tick(ClientTickEvent.Post ignored) {
		if (finished)
			return;
		var minecraft = Minecraft.getInstance();
		try {
			if (run == null)
				run = new Run();
			run.tick(minecraft);
		} catch (Exception failure) {
			BleachcraftMod.LOGGER.error("Reiatsu client audit failed", failure);
			if (run != null)
				run.finish(minecraft, failure);
			else {
				finished = true;
				minecraft.stop();
			}
		}
	}

	/**
	 * Called once per presented frame. It does nothing until the first tick has created the run.
	 */
	private static void flip(FlipFrameEvent ignored) {
		if (!finished && run != null)
			run.frame();
	}

	/**
	 * Describes one audit scene. An empty item means no weapon is staged and an empty entity means
	 * no effect is spawned. context picks the camera and where the weapon sits: hand, world, gui,
	 * third_person or sheathed. variation picks fixture layout, entity counts and which checks
	 * apply. sampleSeconds is the minimum measured time and warmupFrames is the number of flipped
	 * frames skipped before sampling.
	 */
	private record Scene(String id, String item, String entity, String context, String variation, double sampleSeconds,
			int warmupFrames) {
		static Scene item(String item, String context) {
			// For example, item("deathdealing_staff", "gui") yields id "deathdealing_staff_gui"
			// with a one-second sample after 60 warm-up frames.
			return new Scene(item + "_" + context, item, "", context, "full", 1.0, 60);
		}

		static Scene effect(String entity) {
			// For example, effect("cero") yields id "cero_world", with no item and the world
			// context.
			return new Scene(entity + "_world", "", entity, "world", "full", 1.0, 60);
		}
	}

	/**
	 * Result of server-side staging. entityIds are the entities the client must receive before
	 * rendering. consumers lists the staged item and entity names for the report. The pose is
	 * where the player was teleported; stageScene always sets yaw to 0.
	 */
	private record Stage(List<Integer> entityIds, List<String> consumers, double x, double y, double z, float yaw,
			float pitch) {
	}

	private static final class Run {
		/**
		 * Real path with symbolic links resolved, so the later comparison with the server's world
		 * path compares resolved locations.
		 */
		private final Path expectedWorld;
		private final Path output;
		private final int requestedWidth;
		private final int requestedHeight;
		private final List<Scene> scenes = new ArrayList<>();
		private final List<Map<String, Object>> results = new ArrayList<>();
		/**
		 * Milliseconds between consecutive flipped frames, recorded only while a sample is running
		 * and capped at 300,000 entries.
		 */
		private final List<Double> frameIntervals = new ArrayList<>();
		private final List<Map<String, Object>> lightMotionFrames = new ArrayList<>();
		/**
		 * True while a motion screenshot is being written. It blocks both the next motion grab and
		 * the final scene capture until the callback clears it.
		 */
		private boolean lightMotionCapturePending;
		private long lastLightMotionCapture;
		private final long started = System.nanoTime();
		private int index;
		private int warmupFrames;
		private int stageTicks;
		private long previousFlip;
		private long sampleStarted;
		private boolean worldVerified;
		private boolean platformCreated;
		private boolean waterPoolCreated;
		private boolean nightLightPlatformCreated;
		/**
		 * Null means the ADVANCE_TIME game rule has not been overridden. Otherwise it holds the
		 * value to restore when the run leaves night scenes.
		 */
		private Boolean originalAdvanceTime;
		private boolean clientReady;
		private boolean capturing;
		private boolean sampleComplete;
		private boolean reloadRequested;
		private boolean reloadReady;
		private boolean irisToggleRequested;
		private boolean irisToggleReady;
		private long irisToggleStarted;
		/**
		 * Reflection handles for the Iris shader API. They are loaded on the first Iris toggle
		 * scene and kept for the rest of the run; resetMeasurement does not clear them.
		 */
		private Class<?> irisApiType;
		private Class<?> irisConfigType;
		private Class<?> irisType;
		private Object irisApi;
		private Object irisConfig;
		/**
		 * Set only after the Iris handles load. restoreIrisState and the report use it as the sign
		 * that Iris state was touched.
		 */
		private Boolean originalIrisEnabled;
		private String originalIrisPack;
		private boolean irisStateRestored;
		private Map<String, Object> irisToggleEvidence;
		/**
		 * Per-scene server work. A null stageFuture means the current scene has not been staged
		 * yet; tick clears it after each successful capture to move on.
		 */
		private CompletableFuture<Stage> stageFuture;
		private CompletableFuture<Void> reloadFuture;
		private Stage stage;
		private long sampleFrames;
		private long submissions;
		private long geometryDraws;
		private long geometryPasses;
		private long postPasses;
		private long sparkleDraws;
		private long lightDraws;
		private long worldComposites;
		private long handComposites;
		private long guiComposites;
		/**
		 * -1 marks that no sampled frame has been seen yet. The first sampled frame stores its
		 * allocation count, so the report's difference covers only the sample.
		 */
		private long firstAllocations = -1;
		private long lastAllocations;
		private int peakOutputs;
		private long peakTargetBytes;
		private long warmupGeometryDraws;
		private long warmupGuiComposites;
		private long bodyHandFrames;
		private long vanillaHandFrames;
		private String failureScreenshot;
		private boolean previousHitboxes;
		private boolean hitboxesCaptured;

		/**
		 * The order of checks matters: the world marker is verified before any output is written,
		 * and the output folder is created only after the dimensions and location pass. Each of
		 * these throws, which the static tick turns into an immediate stop.
		 */
		private Run() throws Exception {
			expectedWorld = requiredPath("bleachcraft.reiatsuAuditWorld").toRealPath();
			if (!Files.readString(expectedWorld.resolve(WORLD_MARKER)).trim().equals(MARKER_CONTENT))
				throw new IllegalStateException("Missing isolated Reiatsu world ownership marker");
			output = requiredPath("bleachcraft.reiatsuAuditOutput");
			requestedWidth = Integer.getInteger("bleachcraft.reiatsuAuditWidth", 1280);
			requestedHeight = Integer.getInteger("bleachcraft.reiatsuAuditHeight", 800);
			// Both dimensions are checked together. For example, 1280x800 passes, while 600x800
			// fails on the width bound.
			if (requestedWidth < 640 || requestedWidth > 3840 || requestedHeight < 480 || requestedHeight > 2160)
				throw new IllegalArgumentException("Audit dimensions must be within 640x480..3840x2160");
			// startsWith compares whole path components. Output inside the world folder is
			// rejected so audit files never land in the saved world.
			if (output.startsWith(expectedWorld))
				throw new IllegalStateException("Audit output must be outside the saved world");
			Files.createDirectories(output.resolve("screenshots"));

			// Without benchmark scenes, the default list has 40 scenes: the two empty bookends, 9
			// item/context scenes, 12 bow-material and default-bow scenes, 8 effect scenes, 4
			// gift_ball variations, mixed_radius and 4 bow world variations.
			scenes.add(new Scene("empty_before", "", "", "world", "empty", 1, 80));
			for (String item : List.of("bow_spirit_default", "deathdealing_staff", "colmillo_los_lobos_sword"))
				for (String context : List.of("hand", "world", "gui"))
					scenes.add(Scene.item(item, context));
			// Material bow variants: held in third person, stowed and charging.
			for (String variant : List.of("longbow", "spiderweb", "x_bow")) {
				var item = "bow_spirit_" + variant;
				scenes.add(Scene.item(item, "third_person"));
				scenes.add(Scene.item(item, "sheathed"));
				scenes.add(new Scene(item + "_charging", item, "", "third_person", "charging", 1, 90));
			}
			scenes.add(Scene.item("bow_spirit_default", "third_person"));
			scenes.add(Scene.item("bow_spirit_default", "sheathed"));
			scenes.add(new Scene("bow_charging", "bow_spirit_default", "", "hand", "charging", 1, 90));

			for (String entity : List.of("projectile_bow_spirit_default", "cero", "gift_ball", "gift_ball_deluxe_ball",
					"gift_ring", "reiatsu_poison", "vollstandig_pillar", "gift_bereich_zone"))
				scenes.add(Scene.effect(entity));

			for (String variation : List.of("overlap", "wall", "stress_8", "stress_32"))
				scenes.add(new Scene(variation, "", "gift_ball", "world", variation, 1, 80));
			scenes.add(new Scene("mixed_radius", "", "projectile_bow_spirit_default", "world", "mixed_radius", 1, 90));
			for (String variation : List.of("surface_only", "outline_only", "resized", "reloaded"))
				scenes.add(new Scene("bow_" + variation, "bow_spirit_default", "", "world", variation, 1, 90));
			// parseDouble throws on text that is not a number. NaN and infinity parse but are
			// rejected by the isFinite check.
			double benchmarkSeconds = Double.parseDouble(System.getProperty("bleachcraft.reiatsuAuditBenchmarkSeconds", "0"));
			int benchmarkRuns = Integer.getInteger("bleachcraft.reiatsuAuditBenchmarkRuns", 3);
			if (!Double.isFinite(benchmarkSeconds) || benchmarkSeconds < 0 || benchmarkSeconds > 60 || benchmarkRuns < 1 || benchmarkRuns > 3)
				throw new IllegalArgumentException("Benchmark seconds must be 0..60 and runs 1..3");
			// For example, 5 seconds with 3 runs inserts 12 scenes before empty_after. Each
			// repetition runs the four benchmark shapes in the same order, so the runs can be
			// compared.
			if (benchmarkSeconds > 0) {
				for (int repetition = 1; repetition <= benchmarkRuns; repetition++) {
					scenes.add(new Scene("bench_bow_" + repetition, "bow_spirit_default", "", "hand", "full", benchmarkSeconds, 120));
					scenes.add(new Scene("bench_bow_charging_" + repetition, "bow_spirit_default", "", "hand", "anchor_charging_level", benchmarkSeconds, 600));
					scenes.add(new Scene("bench_8_" + repetition, "", "projectile_bow_spirit_default", "world", "mixed_radius", benchmarkSeconds, 120));
					scenes.add(new Scene("bench_32_" + repetition, "", "gift_ball", "world", "stress_32", benchmarkSeconds, 120));
				}
			}
			scenes.add(new Scene("empty_after", "", "", "world", "empty", 1, 80));
			// An optional comma-separated selection narrows the run; some scenes exist only when selected.
			String selection = System.getProperty("bleachcraft.reiatsuAuditScenes", "").trim();
			if (!selection.isEmpty()) {
				// Set.of throws IllegalArgumentException when an id appears twice. Entries are not
				// trimmed, so ids must be comma-separated without spaces or they fail the
				// unknown-scene check below.
				var requested = Set.of(selection.split(","));
				for (String variation : List.of("iris_disabled", "iris_reenabled"))
					if (requested.contains("bow_" + variation))
						scenes.add(new Scene("bow_" + variation, "bow_spirit_default", "", "world", variation, 1, 90));
				if (requested.contains("bow_green_close_held"))
					scenes.add(new Scene("bow_green_close_held", "bow_spirit_default", "", "third_person", "green_close", 1, 180));
				if (requested.contains("bow_green_close_sheathed"))
					scenes.add(new Scene("bow_green_close_sheathed", "bow_spirit_default", "", "sheathed", "green_close", 1, 180));
				for (String variation : List.of("anchor_charging_level", "anchor_charging_up", "anchor_charging_down"))
					if (requested.contains("bow_" + variation))
						scenes.add(new Scene("bow_" + variation, "bow_spirit_default", "", "hand", variation, 1, 180));
				if (requested.contains("bow_anchor_sheathed_night"))
					scenes.add(new Scene("bow_anchor_sheathed_night", "bow_spirit_default", "", "sheathed", "anchor_sheathed_night", 1, 180));
				for (String variation : List.of("water_air_crossing", "water_underwater_crossing",
						"water_submerged_control", "water_wall_control"))
					if (requested.contains("bow_" + variation))
						scenes.add(new Scene("bow_" + variation, "bow_spirit_default", "", "world", variation, 1, 180));
				for (String variation : List.of("light_night_off", "light_night_default", "light_night_tuned",
						"light_night_wall", "light_night_corner", "light_night_blue_sheathed", "light_night_motion"))
					if (requested.contains("bow_" + variation))
						scenes.add(new Scene("bow_" + variation, "bow_spirit_default", "",
								variation.endsWith("sheathed") ? "sheathed" : "third_person", variation,
								variation.endsWith("motion") ? 3 : 1, 240));
				// The unknown-id check runs after the opt-in scenes are added, so their ids count
				// as known. The removeIf keeps the list's built-in order, not the order written in
				// the property.
				for (String id : requested)
					if (scenes.stream().noneMatch(scene -> scene.id().equals(id)))
						throw new IllegalArgumentException("Unknown Reiatsu audit scene: " + id);
				scenes.removeIf(scene -> !requested.contains(scene.id()));
			}
			// The report file exists from the start, with an empty scene list, even if no world is
			// ever loaded.
			writeReport("waiting_for_world", null);
		}

		/**
		 * Called every client tick. Each call either waits, advancing nothing, or moves the
		 * current scene one step: staging, waiting for the client to receive the staged state,
		 * one-time client setup, optional reload or Iris settling, and finally the screenshot
		 * capture. Any exception propagates to the static tick, which finishes the run as failed.
		 */
		private void tick(Minecraft minecraft) throws Exception {
			if (System.nanoTime() - started > MAX_RUN_NANOS)
				throw new IllegalStateException("Reiatsu audit exceeded 25 minutes");
			var server = minecraft.getSingleplayerServer();
			// A player and level without an integrated server means the client is connected to a
			// remote server, which is refused outright. Missing pieces on their own just mean the
			// world is still loading.
			if (server == null && minecraft.player != null && minecraft.level != null)
				throw new IllegalStateException("Reiatsu audit refuses remote servers");
			if (server == null || minecraft.player == null || minecraft.level == null)
				return;

			// One-time setup. The world check compares real paths. The hitbox overlay's prior
			// state is recorded so finish can restore it, and the overlay is turned off. Then
			// pausing on lost focus, view bobbing, FOV and GUI scale are fixed so scenes render
			// consistently in a hidden window of the requested size.
			if (!worldVerified) {
				var actualWorld = server.getWorldPath(LevelResource.ROOT).toRealPath();
				if (!actualWorld.equals(expectedWorld))
					throw new IllegalStateException("Unexpected world: " + actualWorld);
				worldVerified = true;
				previousHitboxes = minecraft.debugEntries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES);
				hitboxesCaptured = true;
				if (previousHitboxes)
					minecraft.debugEntries.toggleStatus(DebugScreenEntries.ENTITY_HITBOXES);
				minecraft.options.pauseOnLostFocus = false;
				minecraft.getWindow().setWindowed(requestedWidth, requestedHeight);
				hideOwnedWindow(minecraft);
				minecraft.options.bobView().set(false);
				minecraft.options.fov().set(70);
				minecraft.options.guiScale().set(1);
				minecraft.resizeGui();
				if (!ReiatsuShaderClient.isActive())
					throw new IllegalStateException("Reiatsu feature renderer is inactive");
			}
			// Past the last scene, finish is called with no failure. It sets finished, which
			// silences both listeners afterwards.
			if (index >= scenes.size()) {
				finish(minecraft, null);
				return;
			}
			// Stays idle while a screenshot callback is pending; that callback advances or ends
			// the run.
			if (capturing)
				return;

			var scene = scenes.get(index);
			// Before staging, counters are reset and held inputs released, so nothing carries over
			// into the next scene. Staging is handed to the server thread with submit, and this
			// tick returns without waiting for it.
			if (stageFuture == null) {
				resetMeasurement();
				// Release inputs held by the previous scene before staging the next one.
				minecraft.options.keyUse.setDown(false);
				minecraft.options.keyRight.setDown(false);
				minecraft.player.stopUsingItem();
				configureDebug(scene);
				stageFuture = server.submit(() -> stageScene(server, scene));
				BleachcraftMod.LOGGER.info("Reiatsu audit scene {}/{}: {}", index + 1, scenes.size(), scene.id());
				return;
			}
			if (!stageFuture.isDone())
				return;
			// join runs only after isDone, so it never blocks. If staging threw, join rethrows it
			// wrapped in a CompletionException, which fails the run.
			if (stage == null) {
				stage = stageFuture.join();
			}

			if (!minecraft.level.dimension().equals(Level.OVERWORLD))
				return;

			// Waits until the client has applied the teleport. 0.5 is a squared distance, so the
			// player must be within about 0.71 blocks of the staged pose. clientReady skips the
			// check later, since motion scenes move the player on purpose.
			if (!clientReady && minecraft.player.distanceToSqr(stage.x(), stage.y(), stage.z()) > 0.5)
				return;

			// Staging selected hotbar slot 0 on the server. The client copy is forced to match and
			// the server is told, so the held item resolves to the same slot on both sides.
			if (minecraft.player.getInventory().getSelectedSlot() != 0) {
				minecraft.player.getInventory().setSelectedSlot(0);
				minecraft.player.connection.send(new ServerboundSetCarriedItemPacket(0));
			}

			// stageTicks counts only ticks that got past the dimension and position gates. At 20
			// ticks per second, 400 ticks is about 20 seconds before the scene fails, with the
			// held item, stored weapon and still-missing entity ids in the message.
			if (!clientReady && ++stageTicks > 400)
				throw new IllegalStateException("Scene did not become renderable: " + scene.id()
						+ "; held=" + minecraft.player.getMainHandItem()
						+ "; stored=" + WeaponSlotClientState.getWeapon(minecraft.player.getId())
						+ "; missingEntities=" + stage.entityIds().stream().filter(id -> minecraft.level.getEntity(id) == null).toList());
			// Every staged entity must exist client-side before setup, because the setup loop
			// below dereferences each one without a null check.
			for (int id : stage.entityIds())
				if (minecraft.level.getEntity(id) == null)
					return;

			// For weapon scenes outside the world context, this waits for the weapon-slot sync.
			// Sheathed scenes also need the weapon reported as not drawn; other contexts need it
			// in the main hand.
			if (!scene.item().isEmpty() && !scene.context().equals("world")) {
				if (!WeaponSlotClientState.getWeapon(minecraft.player.getId()).is(item(scene.item()).getItem()))
					return;
				if (scene.context().equals("sheathed")
						? WeaponSlotClientState.isDrawn(minecraft.player.getId())
						: !minecraft.player.getMainHandItem().is(item(scene.item()).getItem()))
					return;
			}
			// GUI scenes also wait until the last inventory snapshot received by the client holds
			// the staged weapon in its weapon slot.
			if (scene.context().equals("gui")
					&& !acceptedInventoryWeapon(minecraft).is(item(scene.item()).getItem()))
				return;

			// One-time client setup per scene. The FOV cases are tested in order, so a scene
			// matching several takes the first: a sheathed-night anchor scene is a close material
			// scene and gets 30, not 60. Each entity is ticked twice before its pose and age are
			// pinned.
			if (!clientReady) {
				minecraft.options.guiScale().set(scene.context().equals("gui") ? 2 : 1);
				minecraft.options.fov().set(isCloseMaterialScene(scene) ? 30 : isWaterScene(scene) ? 45 : isNightLightScene(scene) ? 60 : 70);
				// third_person views the player from the front and sheathed from behind, so the
				// stowed weapon on the back is in frame. Every other context uses first person.
				var camera = scene.context().equals("third_person") ? CameraType.THIRD_PERSON_FRONT
						: scene.context().equals("sheathed") ? CameraType.THIRD_PERSON_BACK
								: CameraType.FIRST_PERSON;
				minecraft.options.setCameraType(camera);
				lockCamera(minecraft);
				int entityNumber = 0;
				for (int id : stage.entityIds()) {
					var entity = minecraft.level.getEntity(id);
					if (scene.variation().equals("mixed_radius"))
						applyAuditProfile(entity, entityNumber++);
					entity.tick();
					entity.tick();
					lockArrowFixture(entity);
					entity.tickCount = 40;
				}
				// Resizing here lets the "resized" scene switch to 1152x720. The window is hidden
				// again afterwards, since changing the windowed size may affect its visibility.
				minecraft.getWindow().setWindowed(sceneWidth(scene), sceneHeight(scene));
				hideOwnedWindow(minecraft);
				if (scene.context().equals("gui")) {
					minecraft.gui.setScreen(new InventoryScreen(minecraft.player));
				}
				// The key is held and the item used from the client so the client starts and keeps
				// the bow draw. stageScene already starts using the item on the server side.
				if (isChargingScene(scene)) {
					minecraft.options.keyUse.setDown(true);
					minecraft.gameMode.useItem(minecraft.player, InteractionHand.MAIN_HAND);
				}
				clientReady = true;
			}
			// Reload is requested only once per scene. The scene counts as ready only after the
			// future completes and the loading overlay has gone, and frame() will not start
			// warm-up before reloadReady.
			if (scene.variation().equals("reloaded")) {
				if (!reloadRequested) {
					reloadRequested = true;
					reloadFuture = minecraft.reloadResourcePacks();
				}
				if (!reloadFuture.isDone())
					return;
				reloadFuture.join();
				if (minecraft.gui.overlay() != null)
					return;
				reloadReady = true;
			}
			// Iris toggle scenes return here every tick until Iris reports the requested state.
			// Like reloads, this holds back warm-up in frame().
			if (isIrisToggle(scene) && !advanceIrisToggle(minecraft, scene))
				return;
			// Any screen the game opened, such as one left over from a previous GUI scene, is
			// closed for non-GUI scenes so it does not cover the capture.
			if (!scene.context().equals("gui") && minecraft.gui.screen() != null)
				minecraft.gui.setScreen(null);
			// Camera lock and hidden window are reapplied every tick, so anything that changes the
			// player's rotation between ticks is overwritten before the next frame.
			lockCamera(minecraft);
			hideOwnedWindow(minecraft);
			if (scene.variation().equals("light_night_motion")) {
				// Hold the strafe key only while the sample is being measured.
				minecraft.options.keyRight.setDown(sampleStarted != 0 && !sampleComplete);
				captureLightMotion(minecraft, scene);
			}
			// Every tick, each staged entity's age is held at 40, the value set when it was
			// spawned. Arrows are also re-pinned in pose.
			for (int id : stage.entityIds()) {
				var entity = minecraft.level.getEntity(id);
				lockArrowFixture(entity);
				entity.tickCount = 40;
			}
			// Validate and capture once the sample is complete and no motion capture or overlay is pending.
			if (!sampleComplete || lightMotionCapturePending || minecraft.gui.overlay() != null)
				return;

			// A counter failure is kept rather than thrown, so a screenshot of the failing state
			// is still taken and attached to the report before finish runs.
			Exception counterFailure = null;
			try {
				validateCounters(scene);
			} catch (Exception failure) {
				counterFailure = failure;
			}
			var validationFailure = counterFailure;
			capturing = true;
			var filename = scene.id() + ".png";
			// The result is built now, from the state at capture time. Only the screenshot path is
			// added when the file is confirmed.
			var result = sceneResult(minecraft, scene);
			if (!lightMotionFrames.isEmpty())
				result.put("lightMotionFrames", List.copyOf(lightMotionFrames));
			result.put("counterChecksPassed", validationFailure == null);
			if (validationFailure != null)
				result.put("counterFailure", validationFailure.toString());
			// Screenshot.grab writes into the screenshots subfolder of the given directory, which
			// is why the callback looks there. The callback is passed to minecraft.execute so it
			// runs on the client thread. On success it advances index and clears the per-scene
			// flags, so the next tick stages the next scene.
			Screenshot.grab(output.toFile(), filename, minecraft.gameRenderer.mainRenderTarget(), 1, message -> minecraft.execute(
					() -> {
						try {
							var screenshot = output.resolve("screenshots").resolve(filename);
							if (!Files.isRegularFile(screenshot) || Files.size(screenshot) == 0)
								throw new IllegalStateException("Screenshot failed: " + message.getString());
							result.put("screenshot", screenshot.toString());
							results.add(result);
							if (validationFailure != null) {
								failureScreenshot = screenshot.toString();
								finish(minecraft, validationFailure);
								return;
							}
							index++;
							stageFuture = null;
							stage = null;
							capturing = false;
							clientReady = false;
							writeReport("capturing", null);
						} catch (Exception failure) {
							finish(minecraft, failure);
						}
					}));
		}

		/**
		 * Called on every presented frame. The interval is measured before the early returns so
		 * previousFlip is always the last flip; otherwise the first sampled interval would span
		 * all skipped frames.
		 */
		private void frame() {
			if (worldVerified && Boolean.getBoolean("bleachcraft.reiatsuAudit")
					&& Double.parseDouble(System.getProperty("bleachcraft.reiatsuAuditBenchmarkSeconds", "0")) > 0) {
				// Benchmark runs raise the frame limit so samples are not capped.
				Minecraft.getInstance().gameRenderer.gameRenderState().framerateLimit = 260;
			}
			long now = System.nanoTime();
			long interval = previousFlip == 0 ? 0 : now - previousFlip;
			previousFlip = now;
			if (!clientReady || capturing || sampleComplete || index >= scenes.size()
					|| Minecraft.getInstance().gui.overlay() != null)
				return;
			var scene = scenes.get(index);
			if (scene.variation().equals("reloaded") && !reloadReady)
				return;
			if (isIrisToggle(scene) && !irisToggleReady)
				return;
			var stats = ReiatsuShaderClient.pipelineStats();
			// With 60 warm-up frames, frames 1 to 60 are skipped, and frames 2 to 60 add to the
			// warm-up evidence. Frame 61 only starts the sample and the profiler, and counting
			// begins at frame 62.
			if (++warmupFrames <= scene.warmupFrames()) {
				if (warmupFrames > 1) {
					// Warm-up draws after the first frame count as capture evidence only,
					// not toward the steady-state averages.
					warmupGeometryDraws += stats.geometryDraws();
					warmupGuiComposites += stats.guiComposites();
				}
				return;
			}
			if (sampleStarted == 0) {
				sampleStarted = now;
				ReiatsuPassProfiler.reset();
				ReiatsuPassProfiler.setEnabled(true);
				return;
			}
			// The cap bounds memory in long benchmark scenes. sampleFrames keeps counting past the
			// cap.
			if (interval > 0 && frameIntervals.size() < 300_000)
				frameIntervals.add(interval / 1_000_000.0);
			sampleFrames++;
			// Record which first-person rendering path each sampled frame actually took.
			if (scene.context().equals("hand")) {
				if (FirstPersonHumanoidRenderer.shouldSuppressVanillaHands(Minecraft.getInstance().player))
					bodyHandFrames++;
				else
					vanillaHandFrames++;
			}
			submissions += stats.submissions();
			geometryDraws += stats.geometryDraws();
			geometryPasses += stats.geometryPasses();
			postPasses += stats.postPasses();
			sparkleDraws += stats.sparkleDraws();
			lightDraws += stats.lightDraws();
			worldComposites += stats.worldComposites();
			handComposites += stats.firstPersonComposites();
			guiComposites += stats.guiComposites();
			if (firstAllocations < 0)
				firstAllocations = stats.targetAllocations();
			lastAllocations = stats.targetAllocations();
			peakOutputs = Math.max(peakOutputs, stats.cachedOutputs());
			peakTargetBytes = Math.max(peakTargetBytes, stats.targetBytes());
			// A sample needs both the requested time and at least 20 frames. For example, at 10
			// frames per second a 1-second sample completes only after about 2 seconds.
			sampleComplete = now - sampleStarted >= scene.sampleSeconds() * 1_000_000_000.0
					&& sampleFrames >= 20;
			if (sampleComplete)
				ReiatsuPassProfiler.setEnabled(false);
		}

		/**
		 * Takes at most one motion screenshot every 150 ms, and only while the light-motion sample
		 * runs. Time and player position are read before the grab, so each entry records when its
		 * frame was requested. The two-digit counter makes names like
		 * "bow_light_night_motion_03.png" sort in capture order.
		 */
		private void captureLightMotion(Minecraft minecraft, Scene scene) {
			if (sampleStarted == 0 || sampleComplete || lightMotionCapturePending)
				return;
			var now = System.nanoTime();
			if (now - lastLightMotionCapture < 150_000_000L)
				return;
			lastLightMotionCapture = now;
			lightMotionCapturePending = true;
			var filename = scene.id() + "_" + String.format(Locale.ROOT, "%02d", lightMotionFrames.size()) + ".png";
			var player = minecraft.player.position();
			double seconds = (now - sampleStarted) / 1e9;
			Screenshot.grab(output.toFile(), filename, minecraft.gameRenderer.mainRenderTarget(), 1, message -> minecraft.execute(() -> {
				var screenshot = output.resolve("screenshots").resolve(filename);
				// A missing file ends the whole run through finish. The pending flag stays set, so
				// no further capture is attempted.
				if (!Files.isRegularFile(screenshot)) {
					finish(minecraft, new IllegalStateException("Motion screenshot failed: " + message.getString()));
					return;
				}
				lightMotionFrames.add(Map.of("seconds", seconds,
						"position", List.of(player.x, player.y, player.z),
						"screenshot", screenshot.toString()));
				lightMotionCapturePending = false;
			}));
		}

		private static boolean isIrisToggle(Scene scene) {
			return scene.variation().equals("iris_disabled") || scene.variation().equals("iris_reenabled");
		}

		/**
		 * Returns true once Iris reports the state this scene wants. On its first call for a
		 * scene, it loads the Iris API by reflection if needed, requires shaders to be enabled and
		 * a pack in use, records the original pack, and requests the change once. Later calls only
		 * poll, failing after 120 seconds.
		 */
		private boolean advanceIrisToggle(Minecraft minecraft, Scene scene) throws Exception {
			boolean enabled = scene.variation().equals("iris_reenabled");
			if (!irisToggleRequested) {
				if (irisApi == null) {
					irisApiType = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
					irisConfigType = Class.forName("net.irisshaders.iris.api.v0.IrisApiConfig");
					irisType = Class.forName("net.irisshaders.iris.Iris");
					irisApi = irisApiType.getMethod("getInstance").invoke(null);
					irisConfig = irisApiType.getMethod("getConfig").invoke(irisApi);
					// The recorded originals come from the first toggle scene that loads the API.
					// Later toggle scenes reuse them, so restoration aims at the state before any
					// toggle.
					boolean initiallyEnabled = (boolean) irisConfigType.getMethod("areShadersEnabled").invoke(irisConfig);
					boolean initiallyActive = (boolean) irisApiType.getMethod("isShaderPackInUse").invoke(irisApi);
					if (!initiallyEnabled || !initiallyActive)
						throw new IllegalStateException("Iris toggle audit requires an initially active shaderpack");
					originalIrisPack = (String) irisType.getMethod("getCurrentPackName").invoke(null);
					originalIrisEnabled = initiallyEnabled;
				}
				irisToggleRequested = true;
				irisToggleStarted = System.nanoTime();
				irisConfigType.getMethod("setShadersEnabledAndApply", boolean.class).invoke(irisConfig, enabled);
			}
			// Wait until Iris reports the requested state without errors and no loading overlay is shown.
			if (System.nanoTime() - irisToggleStarted > 120_000_000_000L)
				throw new IllegalStateException("Iris toggle failed to settle: " + scene.id());
			var state = readIrisState();
			// Both the enabled flag and the in-use flag must match the request, and no loading
			// overlay may be showing, before the scene counts as settled.
			if (minecraft.gui.overlay() != null || !Boolean.valueOf(enabled).equals(state.get("enabled"))
					|| !Boolean.valueOf(enabled).equals(state.get("active")))
				return false;
			// On re-enabling, the active pack must be the one recorded at the start. For example,
			// enabling with a different pack fails even though both flags are true.
			if (enabled && !originalIrisPack.equals(state.get("activePack")))
				throw new IllegalStateException("Iris restored a different shaderpack: " + state);
			irisToggleEvidence = state;
			irisToggleReady = true;
			return true;
		}

		private Map<String, Object> readIrisState() throws Exception {
			// Any stored Iris error fails immediately. If the error is a Throwable it becomes the
			// cause of the exception.
			var error = (Optional<?>) irisType.getMethod("getStoredError").invoke(null);
			if (error.isPresent()) {
				var cause = error.get();
				throw new IllegalStateException("Iris reported a shaderpack error: " + cause,
						cause instanceof Throwable throwable ? throwable : null);
			}
			// Map.of rejects null values, so a null from any of the three reflective calls throws
			// here instead of being recorded.
			return Map.of("enabled", irisConfigType.getMethod("areShadersEnabled").invoke(irisConfig),
					"active", irisApiType.getMethod("isShaderPackInUse").invoke(irisApi),
					"activePack", irisType.getMethod("getCurrentPackName").invoke(null),
					"storedErrorAbsent", true);
		}

		/**
		 * Does nothing unless a toggle scene loaded Iris. It reapplies the original setting only
		 * when the current one differs, then verifies the enabled flag, the in-use flag and the
		 * pack name against the originals.
		 */
		private void restoreIrisState() throws Exception {
			if (originalIrisEnabled == null)
				return;
			boolean current = (boolean) irisConfigType.getMethod("areShadersEnabled").invoke(irisConfig);
			if (current != originalIrisEnabled)
				irisConfigType.getMethod("setShadersEnabledAndApply", boolean.class).invoke(irisConfig, originalIrisEnabled);
			var state = readIrisState();
			if (!originalIrisEnabled.equals(state.get("enabled")) || !originalIrisEnabled.equals(state.get("active"))
					|| !originalIrisPack.equals(state.get("activePack")))
				throw new IllegalStateException("Iris toggle audit could not restore its original state: " + state);
			irisStateRestored = true;
		}

		/**
		 * Runs on the server thread through submit. It discards the previous fixtures, builds or
		 * clears the block fixtures for this scene, resets the player's gear and profile, places
		 * the weapon and effect entities, and teleports the player. The returned Stage tells the
		 * client thread what to wait for.
		 */
		private Stage stageScene(MinecraftServer server, Scene scene) {
			var level = server.overworld();
			if (server.getPlayerList().getPlayerCount() != 1)
				throw new IllegalStateException("Audit requires one integrated player");
			var player = server.getPlayerList().getPlayers().getFirst();
			// Effect-only and world-context scenes run with the server tick rate frozen; scenes
			// with a weapon on the player keep ticking. The report labels the two cases as
			// frozen_effect_fixture and live_player_pose_clock.
			server.tickRateManager().setFrozen(scene.item().isEmpty() || scene.context().equals("world"));

			var previousEntities = new ArrayList<Entity>();
			for (var candidate : level.getAllEntities())
				if (candidate.entityTags().contains(ENTITY_TAG))
					previousEntities.add(candidate);
			previousEntities.forEach(Entity::discard);

			// The stone floor is 49 by 45 blocks at y 199 with 15 layers of air above it.
			// platformCreated keeps it from being rebuilt on later scenes.
			if (!platformCreated) {
				// One-time stone floor with cleared air above it.
				for (int x = -24; x <= 24; x++)
					for (int z = -12; z <= 32; z++) {
						level.setBlock(new BlockPos(x, 199, z), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
						for (int y = 200; y <= 214; y++)
							level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), 2);
					}
				platformCreated = true;
			}
			// The 4 by 6 patch at z = -1 lies between the camera at z = -6 and the fixtures near z
			// = 1. It is stone bricks only for the "wall" variation and is reset to air for every
			// other scene.
			for (int x = 0; x <= 3; x++)
				for (int y = 200; y <= 205; y++)
					level.setBlock(new BlockPos(x, y, -1),
							scene.variation().equals("wall") ? Blocks.STONE_BRICKS.defaultBlockState() : Blocks.AIR.defaultBlockState(),
							2);
			// Runs for water scenes and once more for the first scene after one. That scene is not
			// a water scene, so every block is set to air, and waterPoolCreated then drops back to
			// false. In water scenes the top layer, y 204, stays air above water at y 200 to 203
			// inside the brick rim.
			if (isWaterScene(scene) || waterPoolCreated) {
				// Stone-rimmed water pool for water scenes; cleared back to air afterwards.
				for (int x = -10; x <= 10; x++)
					for (int z = -12; z <= 8; z++)
						for (int y = 200; y <= 204; y++) {
							boolean boundary = x == -10 || x == 10 || z == -12 || z == 8;
							boolean foregroundWall = scene.variation().equals("water_wall_control")
									&& z == -1 && x >= -2 && x <= 2;
							var block = !isWaterScene(scene) || y == 204 ? Blocks.AIR
									: boundary || foregroundWall ? Blocks.STONE_BRICKS : Blocks.WATER;
							level.setBlock(new BlockPos(x, y, z), block.defaultBlockState(), 2);
						}
				waterPoolCreated = isWaterScene(scene);
			}
			// Follows the same build-then-clear pattern as the pool. The first scene after a
			// night-light scene resets the floor strips to smooth stone and the air above, and
			// resets nightLightPlatformCreated to false.
			if (isNightLightScene(scene) || nightLightPlatformCreated) {
				// Night-light floor of grass, gravel and stone strips; plain stone again afterwards.
				for (int x = -6; x <= 6; x++)
					for (int z = -12; z <= 4; z++) {
						level.setBlock(new BlockPos(x, 198, z), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
						var floor = !isNightLightScene(scene) ? Blocks.SMOOTH_STONE
								: x < -2 ? Blocks.GRASS_BLOCK : x < 2 ? Blocks.GRAVEL : Blocks.SMOOTH_STONE;
						level.setBlock(new BlockPos(x, 199, z), floor.defaultBlockState(), 2);
						for (int y = 200; y <= 202; y++)
							level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), 2);
					}
				if (isNightLightScene(scene)) {
					// A poppy as a fixed lit reference, optionally behind walls.
					level.setBlock(new BlockPos(-3, 200, -8), Blocks.POPPY.defaultBlockState(), 2);
					if (scene.variation().equals("light_night_wall") || scene.variation().equals("light_night_corner"))
						for (int z = -9; z <= -3; z++)
							level.setBlock(new BlockPos(-2, 200, z), Blocks.STONE_BRICKS.defaultBlockState(), 2);
					if (scene.variation().equals("light_night_corner"))
						for (int x = -2; x <= 2; x++)
							level.setBlock(new BlockPos(x, 200, -8), Blocks.STONE_BRICKS.defaultBlockState(), 2);
				}
				nightLightPlatformCreated = isNightLightScene(scene);
			}
			// The time rule's original value is saved only on the first night scene, so
			// consecutive night scenes do not overwrite it. It is restored on the first later
			// scene that is not a night scene.
			if (isNightScene(scene)) {
				if (originalAdvanceTime == null)
					originalAdvanceTime = level.getGameRules().get(GameRules.ADVANCE_TIME);
				level.getGameRules().set(GameRules.ADVANCE_TIME, false, server);
			} else if (originalAdvanceTime != null) {
				level.getGameRules().set(GameRules.ADVANCE_TIME, originalAdvanceTime, server);
				originalAdvanceTime = null;
			}
			// Each scene sets time and weather explicitly: night scenes use 18000 and every other
			// scene 6000.
			server.getCommands().performPrefixedCommand(
					server.createCommandSourceStack().withLevel(level),
					isNightScene(scene) ? "time set 18000" : "time set 6000");
			server.getCommands().performPrefixedCommand(
					server.createCommandSourceStack().withLevel(level), "weather clear");
			player.setGameMode(GameType.CREATIVE);
			player.getAbilities().flying = true;
			// The motion probe flies at a tenth of the normal speed.
			player.getAbilities().setFlyingSpeed(scene.variation().equals("light_night_motion") ? 0.005F : 0.05F);
			player.onUpdateAbilities();
			// The player is reset every scene: empty inventory and offhand, slot 0, sheathed
			// weapon state, battle mode off, and a race chosen by the item, Quincy for the spirit
			// bows and the staff and Human otherwise. The Bleach weapon slots are also cleared and
			// saved.
			player.getInventory().clearContent();
			player.stopUsingItem();
			player.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
			player.getInventory().setSelectedSlot(0);
			WeaponDrawStateManager.setSheathed(player.getUUID());
			var variables = BleachcraftModVariables.get(player);
			variables.BattleMode = false;
			variables.WeaponSheathed = true;
			variables.Race = scene.item().startsWith("bow_spirit_") || scene.item().equals("deathdealing_staff")
					? "Quincy" : "Human";
			variables.syncPlayerVariables(player);
			var equipment = BleachInventoryStorage.loadOrCreate(player);
			equipment.setWeaponSlot(ItemStack.EMPTY);
			equipment.setOffhandWeaponSlot(ItemStack.EMPTY);
			BleachInventoryStorage.save(player, equipment);
			var appearance = AppearanceVariables.get(player);
			// Every scene gets a fixture profile built from the defaults with a fixed primary
			// colour and glow radius 1.2. Green-close and night-light scenes then override parts
			// of it.
			var fixtureProfile = ReiatsuVisualProfile.defaults().toBuilder()
					.primaryColor(new ReiatsuColor(0x4A90D9)).glowRadius(1.2);
			if (scene.variation().equals("green_close")) {
				var green = new ReiatsuColor(0x35E667);
				fixtureProfile.primaryColor(green).secondaryColor(green).coreColor(green);
			}
			if (isNightLightScene(scene)) {
				var color = new ReiatsuColor(scene.variation().endsWith("blue_sheathed") ? 0x0066FF : 0xFF0000);
				boolean defaults = scene.variation().equals("light_night_off") || scene.variation().equals("light_night_default");
				// validateCounters reads these two numbers back as intensity and radius: 0.3 and
				// 2.0 for the off and default scenes, 1.0 and 4.0 for the others. Light is enabled
				// except in light_night_off.
				fixtureProfile.primaryColor(color).secondaryColor(color).light(!scene.variation().equals("light_night_off"),
						defaults ? 0.3 : 1.0, defaults ? 2.0 : 4.0);
			}
			appearance.setReiatsuVisualProfile(fixtureProfile.build());
			appearance.syncAppearance(player);

			if (!scene.item().isEmpty() && !scene.context().equals("world")) {
				equipment.setWeaponSlot(item(scene.item()));
				BleachInventoryStorage.save(player, equipment);
				// Sheathed scenes leave the weapon stored. Other contexts clear the sheath
				// cooldown key before toggling the weapon to drawn, and fail if the server did not
				// put the item in the main hand.
				if (!scene.context().equals("sheathed")) {
					player.getPersistentData().remove("bc_sheath_cd_until");
					WeaponDrawService.toggleWeapon(player);
					if (!player.getMainHandItem().is(item(scene.item()).getItem()))
						throw new IllegalStateException("Server did not draw the staged item: " + scene.id());
					if (isChargingScene(scene))
						player.startUsingItem(InteractionHand.MAIN_HAND);
				}
				if (scene.context().equals("gui"))
					player.getInventory().setItem(10, item(scene.item()));
			}
			// Syncs the weapon slot to the player and its trackers. GUI scenes also get an
			// inventory snapshot, which the client-side checks read through
			// acceptedInventoryWeapon.
			BleachNetwork.sendWeaponSlotToTrackingAndSelf(player);
			if (scene.context().equals("gui")) {
				var snapshot = BleachInventoryService.openSnapshot(player);
				BleachNetwork.sendBleachInventorySnapshotTo(player, snapshot.getSnapshot(), "", false);
			}
			player.inventoryMenu.broadcastChanges();

			var ids = new ArrayList<Integer>();
			var consumers = new ArrayList<String>();
			if (!scene.item().isEmpty()) {
				consumers.add(scene.item());
				if (scene.context().equals("world")) {
					// A tagged, fixed item display so the next scene can remove it again.
					var command = "summon minecraft:item_display 0 201.5 1 {Tags:[\""
							+ ENTITY_TAG + "\"],item:{id:\"bleachcraft:" + scene.item()
							+ "\",count:1},item_display:\"fixed\",transformation:{scale:[3.0f,3.0f,3.0f]}}";
					if (isWaterScene(scene))
						command = "summon minecraft:item_display 0 " + waterBowY(scene)
								+ " 1 {Tags:[\""
								+ ENTITY_TAG + "\"],item:{id:\"bleachcraft:" + scene.item()
								+ "\",count:1},item_display:\"fixed\",transformation:{translation:[0.0f,0.0f,0.0f],left_rotation:[0.0f,0.0f,0.0f,1.0f],scale:[3.0f,3.0f,3.0f],right_rotation:[0.0f,0.0f,0.0f,1.0f]}}";
					server.getCommands().performPrefixedCommand(
							server.createCommandSourceStack().withLevel(level), command);
					// Any entity still carrying the tag here is taken as the summoned display. If
					// none is found, the summon is treated as failed.
					for (var entity : level.getAllEntities())
						if (entity.entityTags().contains(ENTITY_TAG))
							ids.add(entity.getId());
					if (ids.isEmpty())
						throw new IllegalStateException("Fixed item summon failed: " + scene.item());
				}
			}
			if (!scene.entity().isEmpty()) {
				// For example, stress_32 gives 32 entities, stress_8 and mixed_radius give 8,
				// overlap and wall give 2, and every other variation gives 1.
				int count = scene.variation().equals("stress_32") ? 32
						: scene.variation().equals("stress_8") || scene.variation().equals("mixed_radius") ? 8
								: scene.variation().equals("overlap") || scene.variation().equals("wall") ? 2 : 1;
				for (int number = 0; number < count; number++) {
					// With more than two entities they form rows of 8: entity 9 sits at x = (1 −
					// 3.5) × 1.3 = −3.25 and y = 200.8 + 1 × 1.25 = 202.05. With two entities, x
					// is −0.5 and 0.5 and z is 1 and 2.2, so the pair overlaps in depth. Colours
					// alternate between two values by entity number.
					double x = count > 2 ? (number % 8 - 3.5) * 1.3 : count == 2 ? number - 0.5 : 0;
					double y = count > 2 ? 200.8 + (number / 8) * 1.25 : 201.5;
					double z = count == 2 ? 1 + number * 1.2 : 1;
					var entity = effect(level, scene.entity(), new Vec3(x, y, z), number % 2 == 0 ? 0x4A90D9 : 0xF05A92);
					if (scene.variation().equals("mixed_radius"))
						applyAuditProfile(entity, number);
					ids.add(entity.getId());
					consumers.add(scene.entity());
				}
			}
			// The pillar fixture is viewed from higher and farther back, at y 219 and z −35. Every
			// other scene stands at y 200, z −6. Later branches override pitch for water,
			// night-light and anchor scenes.
			double cameraY = scene.entity().equals("vollstandig_pillar") ? 219.0 : 200.0;
			double cameraZ = scene.entity().equals("vollstandig_pillar") ? -35.0 : -6.0;
			float pitch = scene.entity().equals("gift_bereich_zone") ? 12.0F : 0.0F;
			if (isWaterScene(scene)) {
				// Higher standing point for the air crossing, lower inside the pool otherwise.
				cameraY = scene.variation().equals("water_air_crossing") ? 203.5 : 201.6;
				pitch = scene.variation().equals("water_air_crossing") ? 10.0F
						: scene.variation().equals("water_underwater_crossing") ? -5.5F : 10.0F;
			}
			if (isNightLightScene(scene))
				pitch = scene.context().equals("sheathed") ? 35.0F : -35.0F;
			// The charging-anchor screenshots pivot the camera upward or downward
			// while the weapon remains in the hand.
			if (scene.variation().equals("anchor_charging_up"))
				pitch = -35.0F;
			if (scene.variation().equals("anchor_charging_down"))
				pitch = 35.0F;
			// The teleport sets yaw 0 and the chosen pitch. Velocity is zeroed so the player does
			// not drift from the pose the client waits for.
			if (!player.teleportTo(level, 0, cameraY, cameraZ, Set.of(), 0, pitch, true))
				throw new IllegalStateException("Audit camera teleport failed");
			player.setDeltaMovement(Vec3.ZERO);
			return new Stage(List.copyOf(ids), List.copyOf(consumers), 0, cameraY, cameraZ, 0, pitch);
		}

		/**
		 * Spawns one effect fixture and freezes it. Cero goes through its own spawn factory,
		 * offset 3 blocks along −x and aimed along +x. Every other name is created from the entity
		 * registry, configured by its type, and added to the level. All of them are then tagged,
		 * made gravity-free, stopped, snapped in place and aged to 40 ticks.
		 */
		private Entity effect(ServerLevel level, String name, Vec3 position, int color) {
			Entity entity;
			if (name.equals("cero"))
				entity = CeroEntity.spawnStyledExplicit(level, null, position.add(-3, 0, 0),
						new Vec3(1, 0, 0), 0, 0, 0.35F, 0.15F, 6, 0, 10_000, 0, color, 1, 0, true);
			else {
				var type = BuiltInRegistries.ENTITY_TYPE.getValue(
						Identifier.fromNamespaceAndPath("bleachcraft", name));
				entity = type.create(level, EntitySpawnReason.COMMAND);
				if (entity == null)
					throw new IllegalStateException("Missing audit entity: " + name);
				entity.setPos(position);
				// Set both current and previous yaw so the arrow does not interpolate between poses.
				if (entity instanceof SpiritArrowEntity arrow) {
					arrow.configureSpiritShot(0.0F, false, 0, color, 1.0F);
					arrow.setYRot(90.0F);
					arrow.yRotO = 90.0F;
				} else if (entity instanceof GiftBallEntity ball) {
					ball.setBloomColor(color);
					ball.setChargeLevel(1);
				} else if (entity instanceof GiftBallDeluxeBallEntity deluxe) {
					deluxe.setBloomColor(color);
					deluxe.setBallScale(0.7F);
					deluxe.setAnimTick(40);
				} else if (entity instanceof GiftRingEntity ring) {
					ring.setRingScale(2.0F);
					ring.setChargeLevel(2);
				} else if (entity instanceof ReiatsuPoisonEntity poison) {
					poison.setBloomColor(color);
					poison.setCurrentPhase(1);
					poison.setCurrentScale(1.5F);
				} else if (entity instanceof VollstandigPillarEntity pillar) {
					// The pillar and zone ignore the computed spawn position and use fixed points
					// at (0, 199, 5).
					pillar.setPos(0, 199, 5);
					pillar.setReiatsuColor(color);
				} else if (entity instanceof GiftBereichZoneEntity zone) {
					zone.updateVisual(new Vec3(0, 199, 5), 4, 1, 1);
					zone.setBloomColor(color);
				}
				if (!level.addFreshEntity(entity))
					throw new IllegalStateException("Entity rejected: " + name);
			}
			if (entity == null)
				throw new IllegalStateException("Factory failed: " + name);
			entity.addTag(ENTITY_TAG);
			entity.setNoGravity(true);
			entity.setDeltaMovement(Vec3.ZERO);
			// snapTo with the entity's current position and rotation resets the previous values
			// too, so the renderer does not interpolate from an earlier pose.
			entity.snapTo(entity.position(), entity.getYRot(), entity.getXRot());
			entity.tickCount = 40;
			return entity;
		}

		/**
		 * Throws if the sampled scene breaks its expectations. The client must have received the
		 * staged profile and fluid state, the weapon must be in place, the window must have the
		 * expected size, and the counters must match the context: nothing for the empty scene,
		 * geometry and composites otherwise. The caller stores the exception rather than throwing
		 * it at once.
		 */
		private void validateCounters(Scene scene) {
			var minecraft = Minecraft.getInstance();
			var window = minecraft.getWindow();
			// Night-light scenes must see the staged profile on the client.
			if (isNightLightScene(scene)) {
				var profile = AppearanceVariables.get(minecraft.player).getReiatsuVisualProfile();
				boolean defaults = scene.variation().equals("light_night_off") || scene.variation().equals("light_night_default");
				int expectedColor = scene.variation().endsWith("blue_sheathed") ? 0x0066FF : 0xFF0000;
				if (profile.primaryColor().rgb() != expectedColor || profile.light().enabled() != !scene.variation().equals("light_night_off")
						|| Math.abs(profile.light().intensity() - (defaults ? 0.3 : 1.0)) > 1.0e-5
						|| Math.abs(profile.light().radius() - (defaults ? 2.0 : 4.0)) > 1.0e-5)
					throw new IllegalStateException("Night light fixture did not receive the authoritative owner profile");
			}
			if (isWaterScene(scene)) {
				// Only the air-crossing camera should be out of water. The other water scenes
				// stand inside the pool, so the camera must report water fog.
				var expected = scene.variation().equals("water_air_crossing") ? FogType.NONE : FogType.WATER;
				if (minecraft.gameRenderer.mainCamera().getFluidInCamera() != expected)
					throw new IllegalStateException("Water fixture camera medium mismatch: expected " + expected
							+ ", got " + minecraft.gameRenderer.mainCamera().getFluidInCamera());
			}
			if (scene.context().equals("gui")
					&& !acceptedInventoryWeapon(minecraft).is(item(scene.item()).getItem()))
				throw new IllegalStateException("Inventory snapshot does not contain the expected equipped weapon icon");
			if (!scene.item().isEmpty() && !scene.context().equals("world") && !scene.context().equals("sheathed")
					&& !minecraft.player.getMainHandItem().is(item(scene.item()).getItem()))
				throw new IllegalStateException("Captured hand does not hold expected " + scene.item());
			if (isChargingScene(scene)
					&& (!minecraft.player.isUsingItem() || minecraft.player.getTicksUsingItem() < 5))
				throw new IllegalStateException("Charging fixture never reached an active bow draw");
			// The night-sparkle scene must keep the default sparkle settings and actually draw sparkles.
			if (scene.variation().equals("anchor_sheathed_night")) {
				var profile = AppearanceVariables.get(minecraft.player).getReiatsuVisualProfile();
				if (!profile.sparkle().equals(ReiatsuVisualProfile.defaults().sparkle()) || sparkleDraws == 0)
					throw new IllegalStateException("Night sparkle fixture needs the default outer sparkles and nonzero sparkle draws");
			}
			// Resizing may not take effect, so the real framebuffer size is checked. For example,
			// the resized scene must report 1152x720.
			if (window.getWidth() != sceneWidth(scene) || window.getHeight() != sceneHeight(scene))
				throw new IllegalStateException("Unexpected audit framebuffer " + window.getWidth() + "x" + window.getHeight()
						+ "; expected " + sceneWidth(scene) + "x" + sceneHeight(scene));
			// The empty scenes return early, since geometry and composite checks would always fail
			// for them.
			if (scene.variation().equals("empty")) {
				if (geometryDraws != 0 || postPasses != 0 || sparkleDraws != 0)
					throw new IllegalStateException("Empty fixture emitted Reiatsu draws/post effects");
				return;
			}
			// GUI scenes also count warm-up geometry, so draws that occurred only during warm-up
			// still satisfy the check.
			long observedGeometry = geometryDraws + (scene.context().equals("gui") ? warmupGeometryDraws : 0);
			if (observedGeometry == 0)
				throw new IllegalStateException("No Reiatsu geometry in " + scene.id());
			if (scene.context().equals("hand") && !scene.variation().equals("surface_only")) {
				// Each first-person path that was taken must have produced its own composite.
				if (bodyHandFrames > 0 && worldComposites == 0)
					throw new IllegalStateException("Custom first-person body path produced no world composite in " + scene.id());
				if (vanillaHandFrames > 0 && handComposites == 0)
					throw new IllegalStateException("Vanilla first-person hand path produced no first-person composite in " + scene.id());
			}
			if (!scene.variation().equals("surface_only")) {
				if (scene.context().equals("world") || scene.context().equals("third_person")
						|| scene.context().equals("sheathed")) {
					if (worldComposites == 0)
						throw new IllegalStateException("No world composite in " + scene.id());
				}
				// GUI composites recorded during warm-up count as well.
				if (scene.context().equals("gui") && guiComposites + warmupGuiComposites == 0)
					throw new IllegalStateException("No GUI composite in " + scene.id());
			}
			// Surface-only disables outline, bloom, sparkle and light, so any post pass at all
			// fails the scene.
			if (scene.variation().equals("surface_only") && postPasses != 0)
				throw new IllegalStateException("Surface-only fixture emitted post passes");
		}

		/**
		 * Builds the per-scene report entry. It records what the client actually observed, such as
		 * the received profile, camera, framebuffer, window visibility, frame-limiter state and
		 * weapon state, next to sampled means, percentiles and allocation deltas. Blocks are added
		 * only for matching scene kinds.
		 */
		private Map<String, Object> sceneResult(Minecraft minecraft, Scene scene) {
			var result = new LinkedHashMap<String, Object>();
			result.put("id", scene.id());
			result.put("context", scene.context());
			if (isNightLightScene(scene)) {
				// Record the profile the client actually received, not merely the staged input.
				var profile = AppearanceVariables.get(minecraft.player).getReiatsuVisualProfile();
				result.put("nightLightFixture", Map.of("acceptedPrimaryColor", profile.primaryColor().hex(),
						"acceptedLightEnabled", profile.light().enabled(),
						"acceptedLightIntensity", profile.light().intensity(),
						"acceptedLightRadius", profile.light().radius(),
						"requestedDayTime", 18_000, "poppyPosition", List.of(-3, 200, -8),
						"floorY", 199,
						"fovDegrees", 60,
						"wall", scene.variation().equals("light_night_wall") || scene.variation().equals("light_night_corner"),
						"corner", scene.variation().equals("light_night_corner")));
			}
			if (isWaterScene(scene)) {
				var camera = minecraft.gameRenderer.mainCamera();
				var cameraPosition = camera.position();
				result.put("waterFixture", Map.of("cameraFluid", camera.getFluidInCamera().name(),
						"cameraPosition", List.of(cameraPosition.x, cameraPosition.y, cameraPosition.z),
						"bowPosition", List.of(0.0, waterBowY(scene), 1.0), "displayScale", 3,
						"sourceWaterBlocksY", List.of(200, 203), "surfaceY", 203 + 8.0 / 9.0,
						"wallPresent", scene.variation().equals("water_wall_control"),
						"fovDegrees", 45,
						"profileRoute", "Unmodified bow ItemStack and ordinary ItemDisplay owner/descriptor resolution; no green palette override"));
			}
			if (scene.variation().equals("green_close")) {
				result.put("materialComparison", Map.of("paletteRgb", "35E667", "fovDegrees", 30,
						"paletteChannels", "primary, secondary and core use identical green",
						"poseClock", "live player animation after 180 warmup frames; shader time uses existing fixed audit property"));
			}
			if (scene.variation().startsWith("anchor_"))
				result.put("anchoringFixture", Map.of("lookPitchDegrees", stage.pitch(), "fovDegrees", minecraft.options.fov().get(),
						"shaderTime", System.getProperty("bleachcraft.reiatsuAuditTime", "12.0"),
						"requestedDayTime", isNightScene(scene) ? 18_000 : 6_000,
						"sparkleEnabled", AppearanceVariables.get(minecraft.player).getReiatsuVisualProfile().sparkle().enabled(),
						"sparkleIntensity", AppearanceVariables.get(minecraft.player).getReiatsuVisualProfile().sparkle().intensity(),
						"sparkleDensity", AppearanceVariables.get(minecraft.player).getReiatsuVisualProfile().sparkle().density(),
						"sparkleSize", AppearanceVariables.get(minecraft.player).getReiatsuVisualProfile().sparkle().size(),
						"sparkleSpeed", AppearanceVariables.get(minecraft.player).getReiatsuVisualProfile().sparkle().speed(),
						"coverage", "Native held/stowed model, fixed shader time, live authored player pose; inspect material landmarks and outer particles in the framebuffer capture"));
			if (scene.context().equals("gui"))
				result.put("inventoryStorage", Map.of("slot", "weapon",
						"acceptedItem", acceptedInventoryWeapon(minecraft).toString(),
						"source", "BleachInventoryService.openSnapshot via BleachInventoryOpenPayload",
						"coverage", "equipped weapon slot icon and live character preview; physical grid excludes weapons"));
			result.put("simulationMode", !scene.item().isEmpty() && !scene.context().equals("world")
					? "live_player_pose_clock" : "frozen_effect_fixture");
			result.put("variation", scene.variation());
			result.put("consumers", stage.consumers());
			if (scene.variation().equals("mixed_radius"))
				result.put("auditProfiles", "Eight self-owned arrow fixtures receive matching server/client profiles with radii 0.6, 1.2, 2.4, 4.0 and alternating blue/pink. This exercises profile resolution and radius batching, including the enhanced five-level boundary, not network synchronization.");
			var arrowStates = new ArrayList<Map<String, Object>>();
			for (int id : stage.entityIds())
				if (minecraft.level.getEntity(id) instanceof SpiritArrowEntity arrow) {
					var velocity = arrow.getDeltaMovement();
					arrowStates.add(Map.of("entityId", id,
							"position", List.of(arrow.getX(), arrow.getY(), arrow.getZ()),
							"rotationYawPitch", List.of(arrow.getYRot(), arrow.getXRot()),
							"previousRotationYawPitch", List.of(arrow.yRotO, arrow.xRotO),
							"velocity", List.of(velocity.x, velocity.y, velocity.z)));
				}
			if (!arrowStates.isEmpty())
				result.put("arrowFixtureStates", arrowStates);
			result.put("camera", List.of(stage.x(), stage.y(), stage.z(), stage.yaw(), stage.pitch()));
			// The camera as actually rendered.
			var capturedCamera = minecraft.gameRenderer.mainCamera();
			result.put("capturedCamera", List.of(capturedCamera.position().x, capturedCamera.position().y,
					capturedCamera.position().z, capturedCamera.yRot(), capturedCamera.xRot()));
			result.put("framebuffer", List.of(minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight()));
			result.put("requestedFramebuffer", List.of(sceneWidth(scene), sceneHeight(scene)));
			result.put("windowHidden", GLFW.glfwGetWindowAttrib(minecraft.getWindow().handle(), GLFW.GLFW_VISIBLE) == GLFW.GLFW_FALSE);
			result.put("sampleFrames", sampleFrames);
			result.put("passTimings", ReiatsuPassProfiler.snapshot());
			// When the benchmark override is active the limit is at least 260 and the reason is
			// reported as NONE; otherwise the tracker's throttle reason is used.
			int effectiveLimit = minecraft.gameRenderer.gameRenderState().framerateLimit;
			result.put("frameLimiter", Map.of(
					"limit", effectiveLimit,
					"reason", effectiveLimit >= 260 ? "NONE"
							: minecraft.getFramerateLimitTracker().getThrottleReason().toString(),
					"backgroundReason", minecraft.getFramerateLimitTracker().getThrottleReason().toString(),
					"source", "effective render-state limit after QA FlipFrame override",
					"vsync", minecraft.options.enableVsync().get()));
			result.put("masterVolume", minecraft.options.getSoundSourceVolume(SoundSource.MASTER));
			result.put("guiScale", minecraft.options.guiScale().get());
			result.put("handPathFrames", Map.of(
					"customBodyWorldPass", bodyHandFrames,
					"vanillaFirstPersonPass", vanillaHandFrames));
			result.put("weaponState", Map.of(
					"storedWeapon", WeaponSlotClientState.getWeapon(minecraft.player.getId()).toString(),
					"drawn", WeaponSlotClientState.isDrawn(minecraft.player.getId()),
					"drawnSlot", WeaponSlotClientState.getDrawnSlot(minecraft.player.getId()),
					"usingItem", minecraft.player.isUsingItem(),
					"useTicks", minecraft.player.getTicksUsingItem(),
					"quincyStowParts", SheathedWeaponSnapshotExtractor.capture(minecraft.player)
							.quincyParts().size()));
			result.put("clientState", Map.of(
					"heldItem", minecraft.player.getMainHandItem().toString(),
					"selectedSlot", minecraft.player.getInventory().getSelectedSlot(),
					"cameraType", minecraft.options.getCameraType().toString(),
					"spectator", minecraft.player.isSpectator(),
					"sleeping", minecraft.player.isSleeping(),
					"hudHidden", minecraft.gui.hud.isHidden(),
					"paused", minecraft.isPaused(),
					"screen", minecraft.gui.screen() == null ? "none" : minecraft.gui.screen().getClass().getName()));
			result.put("warmupFrames", scene.warmupFrames());
			result.put("requestedSampleSeconds", scene.sampleSeconds());
			result.put("frameIntervalMs", Map.of("p50", percentile(0.50), "p95", percentile(0.95), "p99", percentile(0.99)));
			result.put("frameIntervalSamplesMs", List.copyOf(frameIntervals));
			result.put("meanPerFrame", Map.of("submissions", mean(submissions), "geometryDraws", mean(geometryDraws),
					"geometryPasses", mean(geometryPasses), "postPasses", mean(postPasses),
					"sparkleDraws", mean(sparkleDraws), "lightDraws", mean(lightDraws),
					"worldComposites", mean(worldComposites), "firstPersonComposites", mean(handComposites),
					"guiComposites", mean(guiComposites)));
			result.put("targetAllocationsDuringSample", lastAllocations - firstAllocations);
			result.put("peakCachedOutputs", peakOutputs);
			result.put("peakTargetBytes", peakTargetBytes);
			result.put("guiCaptureEvidenceIncludingWarmup", Map.of(
					"geometryDraws", warmupGeometryDraws + geometryDraws,
					"guiComposites", warmupGuiComposites + guiComposites));
			// This is always true here; tick overwrites it afterwards with the real validation
			// outcome.
			result.put("counterChecksPassed", true);
			result.put("resourceReloadCompleted", scene.variation().equals("reloaded") && reloadReady);
			result.put("loadingOverlayAbsent", minecraft.gui.overlay() == null);
			if (isIrisToggle(scene))
				result.put("irisToggle", irisToggleEvidence);
			return result;
		}

		/**
		 * Per-frame average over the sampled frames. It returns 0 when nothing was sampled, which
		 * avoids division by zero.
		 */
		private double mean(long total) {
			return sampleFrames == 0 ? 0 : (double) total / sampleFrames;
		}

		/**
		 * Only the "resized" variation changes size, to 1152x720; all others use the requested
		 * window size.
		 */
		private int sceneWidth(Scene scene) {
			return scene.variation().equals("resized") ? 1152 : requestedWidth;
		}

		private int sceneHeight(Scene scene) {
			return scene.variation().equals("resized") ? 720 : requestedHeight;
		}

		/**
		 * Sets both the current and previous rotations of player, head and body, so rendering does
		 * not interpolate between the staged pose and any earlier one.
		 */
		private void lockCamera(Minecraft minecraft) {
			minecraft.player.setYRot(stage.yaw());
			minecraft.player.setXRot(stage.pitch());
			minecraft.player.yRotO = stage.yaw();
			minecraft.player.xRotO = stage.pitch();
			minecraft.player.yHeadRot = minecraft.player.yHeadRotO = stage.yaw();
			minecraft.player.yBodyRot = minecraft.player.yBodyRotO = stage.yaw();
		}

		/**
		 * Each call pins arrows to yaw 90 and pitch 0 with no motion, previous values included.
		 * Other entities are left unchanged.
		 */
		private void lockArrowFixture(Entity entity) {
			if (entity instanceof SpiritArrowEntity arrow) {
				arrow.setNoGravity(true);
				arrow.setDeltaMovement(Vec3.ZERO);
				arrow.setYRot(90.0F);
				arrow.yRotO = 90.0F;
				arrow.setXRot(0.0F);
				arrow.xRotO = 0.0F;
			}
		}

		/**
		 * The window is hidden only when GLFW reports it visible, so repeated calls each tick do
		 * no extra work.
		 */
		private void hideOwnedWindow(Minecraft minecraft) {
			long handle = minecraft.getWindow().handle();
			// Count as input so the framerate limiter does not throttle the hidden window as idle.
			minecraft.getFramerateLimitTracker().onInputReceived();
			if (GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_VISIBLE) != GLFW.GLFW_FALSE)
				GLFW.glfwHideWindow(handle);
		}

		/**
		 * Nearest-rank percentile over a sorted copy. For example, 200 samples at 0.95 pick index
		 * ceil(190) − 1 = 189, the 190th smallest. With one sample every percentile returns it,
		 * and an empty list gives 0.
		 */
		private double percentile(double fraction) {
			if (frameIntervals.isEmpty())
				return 0;
			var ordered = frameIntervals.stream().sorted().toList();
			return ordered.get(Math.min(ordered.size() - 1, (int) Math.ceil(ordered.size() * fraction) - 1));
		}

		private static boolean isNightLightScene(Scene scene) {
			return scene.variation().startsWith("light_night_");
		}

		private static boolean isNightScene(Scene scene) {
			return isNightLightScene(scene) || scene.variation().equals("anchor_sheathed_night");
		}

		private static boolean isChargingScene(Scene scene) {
			return scene.variation().equals("charging") || scene.variation().startsWith("anchor_charging_");
		}

		private static boolean isCloseMaterialScene(Scene scene) {
			// The three material bow variants count as close scenes whatever their variation, so
			// all their scenes use FOV 30.
			return scene.variation().equals("green_close")
					|| scene.variation().equals("anchor_sheathed_night")
					|| java.util.List.of("bow_spirit_longbow", "bow_spirit_spiderweb", "bow_spirit_x_bow")
							.contains(scene.item());
		}

		private static boolean isWaterScene(Scene scene) {
			return scene.variation().startsWith("water_");
		}

		/**
		 * The crossing scenes use 203.9, just above the surfaceY of 203 + 8/9 ≈ 203.889 recorded
		 * in the report. The others use 202.0, inside the water layers.
		 */
		private static double waterBowY(Scene scene) {
			return scene.variation().equals("water_air_crossing")
					|| scene.variation().equals("water_underwater_crossing") ? 203.9 : 202.0;
		}

		/**
		 * Decodes the last inventory snapshot the client received and returns its weapon slot. It
		 * reflects the staged state only after the server's snapshot has arrived.
		 */
		private static ItemStack acceptedInventoryWeapon(Minecraft minecraft) {
			return BleachInventoryData.fromNbt(BleachInventoryClientState.getLastSnapshot(),
					minecraft.level.registryAccess()).getWeaponSlot();
		}

		/**
		 * Clears every per-scene flag, counter and list before staging. World fixture flags, saved
		 * game-rule values and Iris handles and originals are kept, since they span scenes.
		 */
		private void resetMeasurement() {
			ReiatsuPassProfiler.setEnabled(false);
			ReiatsuPassProfiler.reset();
			lightMotionFrames.clear();
			lightMotionCapturePending = false;
			lastLightMotionCapture = 0;
			warmupFrames = 0;
			stageTicks = 0;
			sampleStarted = 0;
			sampleComplete = false;
			reloadRequested = false;
			reloadReady = false;
			irisToggleRequested = false;
			irisToggleReady = false;
			irisToggleStarted = 0;
			irisToggleEvidence = null;
			reloadFuture = null;
			lightDraws = sparkleDraws = postPasses = geometryPasses = geometryDraws = sampleFrames = warmupGuiComposites = warmupGeometryDraws = peakTargetBytes = submissions = vanillaHandFrames = bodyHandFrames = guiComposites = handComposites = worldComposites = 0;
			firstAllocations = -1;
			lastAllocations = 0;
			peakOutputs = 0;
			frameIntervals.clear();
		}

		/**
		 * Releases the strafe key even on repeated calls, before the finished latch. Cleanup and
		 * Iris-restore errors are attached to the original failure, or become the failure when
		 * there was none, so the report still names what went wrong. The report is written after
		 * restoration, so it includes whether Iris was restored, and the client stops even if
		 * writing fails.
		 */
		private void finish(Minecraft minecraft, Throwable failure) {
			minecraft.options.keyRight.setDown(false);
			if (finished)
				return;
			finished = true;
			try {
				minecraft.options.keyUse.setDown(false);
				if (hitboxesCaptured && minecraft.debugEntries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES)
						!= previousHitboxes)
					minecraft.debugEntries.toggleStatus(DebugScreenEntries.ENTITY_HITBOXES);
			} catch (Exception cleanupFailure) {
				if (failure == null)
					failure = cleanupFailure;
				else
					failure.addSuppressed(cleanupFailure);
			} finally {
				try {
					restoreIrisState();
				} catch (Exception restoreFailure) {
					if (failure == null)
						failure = restoreFailure;
					else
						failure.addSuppressed(restoreFailure);
					BleachcraftMod.LOGGER.error("Unable to restore Iris toggle state; runner must restore config backup", restoreFailure);
				}
			}
			try {
				writeReport(failure == null ? "captured" : "failed", failure);
			} catch (Exception reportFailure) {
				BleachcraftMod.LOGGER.error("Unable to write Reiatsu client audit report", reportFailure);
			}
			minecraft.stop();
		}

		/**
		 * Overwrites the same JSON file each time. completedScenes counts only results whose
		 * counter checks passed, while capturedScenes counts every screenshot taken, failed
		 * captures included.
		 */
		private void writeReport(String status, Throwable failure) throws Exception {
			var report = new LinkedHashMap<String, Object>();
			report.put("status", status);
			report.put("at", Instant.now().toString());
			report.put("world", expectedWorld.toString());
			report.put("backend", RenderSystem.getDevice().getDeviceInfo().backendName());
			report.put("device", RenderSystem.getDevice().getDeviceInfo().toString());
			report.put("bloomMode", System.getProperty("bleachcraft.reiatsuBloomMode", "reference"));
			report.put("shaderTime", System.getProperty("bleachcraft.reiatsuAuditTime", "12.0"));
			report.put("expectedScenes", scenes.size());
			report.put("completedScenes", results.stream().filter(
					result -> Boolean.TRUE.equals(result.get("counterChecksPassed"))).count());
			report.put("capturedScenes", results.size());
			report.put("scenes", results);
			if (originalIrisEnabled != null) {
				report.put("irisToggleOriginalPack", originalIrisPack);
				report.put("irisToggleStateRestored", irisStateRestored);
			}
			report.put("measurement", "Wall-clock intervals between FlipFrameEvent callbacks, including presentation limits and other frame work. These are not CPU submission durations or GPU execution timings.");
			report.put("asserted", List.of("exact marked isolated world", "frozen effect fixtures and live player pose clocks",
					"scene entities received by client", "selected context emits Reiatsu counters",
					"empty/surface-only post invariants", "screenshot files", "resource reload completed"));
			report.put("requiresReview", List.of("visual quality and depth occlusion", "backend image parity",
					"shader time freezes material but does not prove every engine animation matches",
					"no GPU post-processing timings collected", "multiple-player profile/network behavior and world re-entry remain separate fixtures",
					"Vanilla FIRST_PERSON fallback is only covered when handPathFrames.vanillaFirstPersonPass is nonzero; normal custom first-person body equipment uses WORLD."));
			if (failure != null)
				report.put("failure", failure.toString());
			if (failureScreenshot != null)
				report.put("failureScreenshot", failureScreenshot);
			Files.writeString(output.resolve("reiatsu-client-audit.json"), JSON.toJson(report));
		}
	}

	/**
	 * All debug features are reset first, so settings from the previous scene never carry over.
	 * surface_only turns off outline, bloom, sparkle and light; outline_only turns off bloom only.
	 */
	private static void configureDebug(Scene scene) {
		ReiatsuDebugState.reset();
		if (scene.variation().equals("surface_only")) {
			ReiatsuDebugState.set(ReiatsuDebugState.Feature.OUTLINE, false);
			ReiatsuDebugState.set(ReiatsuDebugState.Feature.BLOOM, false);
			ReiatsuDebugState.set(ReiatsuDebugState.Feature.SPARKLE, false);
			ReiatsuDebugState.set(ReiatsuDebugState.Feature.LIGHT, false);
		} else if (scene.variation().equals("outline_only"))
			ReiatsuDebugState.set(ReiatsuDebugState.Feature.BLOOM, false);
	}

	private static ItemStack item(String name) {
		return new ItemStack(BuiltInRegistries.ITEM.getValue(
				Identifier.fromNamespaceAndPath("bleachcraft", name)));
	}

	// Gives each mixed-radius arrow its own colour and glow radius, owned by the arrow itself.
	private static void applyAuditProfile(Entity entity, int number) {
		// Fails fast on anything but an arrow. Radii cycle by entity number, so entity 5 gets
		// radii[1] = 1.2 and an odd-number colour. The arrow is set as its own owner.
		if (!(entity instanceof SpiritArrowEntity arrow))
			throw new IllegalStateException("Mixed-radius fixture requires arrows");
		arrow.setOwnerUUID(arrow.getUUID());
		double[] radii = {0.6, 1.2, 2.4, 4.0};
		AppearanceVariables.get(arrow).setReiatsuVisualProfile(ReiatsuVisualProfile.defaults().toBuilder()
				.primaryColor(new ReiatsuColor(number % 2 == 0 ? 0x4A90D9 : 0xF05A92))
				.glowRadius(radii[number % radii.length]).build());
	}

	/**
	 * A blank or missing property throws. The path is made absolute and normalized but symbolic
	 * links are not resolved; the constructor resolves the world path separately.
	 */
	private static Path requiredPath(String property) {
		var value = System.getProperty(property, "");
		if (value.isBlank())
			throw new IllegalArgumentException("Missing explicit " + property);
		return Path.of(value).toAbsolutePath().normalize();
	}
}
