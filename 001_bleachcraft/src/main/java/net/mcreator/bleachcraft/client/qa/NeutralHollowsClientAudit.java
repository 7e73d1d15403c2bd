/*
 * Drives an opt-in client self-test that stages a disposable singleplayer world, spawns four
 * Neutral Hollows and checks their rendered GeckoLib animation against the server-synced clip
 * clock. The client tick handler advances a `Run` state machine through three stages: an
 * initial-tracking check, seven forced visual clips with a screenshot each, then real server
 * interaction, fatal damage and removal. The render hook `observe` feeds per-entity, per-clip
 * frame evidence into shared static maps that the tick side reads to decide when a stage is
 * complete. Any failure, from either thread path, ends the run, writes a JSON report and stops the
 * client.
 */
package net.mcreator.bleachcraft.client.qa;

import com.geckolib.animation.state.AnimationPoint;
import com.geckolib.animation.state.ControllerState;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.constant.DataTickets;
import com.geckolib.renderer.base.GeoRenderState;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.entity.hollow.NeutralHollowEntity;
import net.mcreator.bleachcraft.registry.BleachEntities;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side audit of Neutral Hollow animation rendering. The audit tracks four independent Neutral
 * Hollow instances, requires at least five rendered frames for every synchronized clip, captures
 * screenshots during tracked playback, validates real server interaction and death through client
 * tracking, then verifies clean server/client removal.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class NeutralHollowsClientAudit {
	/**
	 * Read once from a JVM system property, so the audit can only be switched on at launch.
	 */
	public static final boolean ENABLED = Boolean.getBoolean("bleachcraft.neutralHollowsClientAudit");
	/**
	 * `CLIPS`, `DURATIONS` and `SAMPLES` are parallel arrays indexed by `Run.visual`; the first
	 * three clips are the looping ones.
	 */
	private static final List<String> CLIPS = List.of(
			"idle", "walk", "run", "punch_right", "punch_left", "interact", "death");
	private static final int[] DURATIONS = {80, 32, 15, 25, 25, 56, 64};
	/**
	 * How many game ticks before "now" each forced clip is made to start, so the renderer shows it
	 * that far into playback.
	 */
	private static final int[] SAMPLES = {20, 10, 5, 10, 10, 24, 52};
	/**
	 * Keyed "entityId:clip", for example "42:idle"; insertion order is kept so report scenes list
	 * evidence in the order it was first seen.
	 */
	private static final Map<String, Evidence> FRAMES = new LinkedHashMap<>();
	/**
	 * Identity map, so two animation managers count as distinct even if they compare equal; each
	 * must stay bound to a single entity id.
	 */
	private static final Map<Object, Integer> MANAGERS = new IdentityHashMap<>();
	private static Run active;
	private static boolean finished;
	/**
	 * Set by the render path instead of throwing there; the next client tick rethrows it and
	 * finishes the run.
	 */
	private static Throwable renderFailure;

	private NeutralHollowsClientAudit() {}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		// Once `finished` is set, the handler does nothing for the rest of the session.
		if (!ENABLED || finished) return;
		var mc = Minecraft.getInstance();
		try {
			// Building `Run` can throw on missing paths or reflection failure, which leaves
			// `active` null and takes the else branch below.
			if (active == null) active = new Run();
			active.tick(mc);
		} catch (Throwable failure) {
			BleachcraftMod.LOGGER.error("Neutral Hollows client audit failed", failure);
			if (active != null) active.finish(mc, failure); else { finished = true; mc.stop(); }
		}
	}

	/** Records rendered animation evidence; does nothing unless the audit is enabled and running. */
	public static void observe(BakedGeoModel model, GeoRenderState state) {
		// Evidence is only gathered after the world is verified, and collection stops at the first
		// render failure so the original error is kept.
		if (!ENABLED || finished || active == null || !active.verified || renderFailure != null) return;
		try {
			int id = state.getOrDefaultGeckolibData(DataTickets.ANIMATABLE_INSTANCE_ID, -1L).intValue();
			if (!active.ids.contains(id)) return;
			var level = Minecraft.getInstance().level;
			if (level == null || !(level.getEntity(id) instanceof NeutralHollowEntity entity)) return;
			require(!model.isMissingno(), "Missing model for " + entity.getDefinition().registryName());
			if (entity.isDeadOrDying()) {
				Integer overlay = state.getGeckolibData(DataTickets.PACKED_OVERLAY);
				// The high 16 bits of the packed overlay hold the hurt coordinate; they must equal
				// the not-hurt value while the authored death clip plays.
				require(overlay != null && overlay >>> 16 == OverlayTexture.v(false), "Authored death still has vanilla red overlay");
			}
			require(model.getBone("root").isPresent(), "Imported rig root missing");

			Object manager = state.getGeckolibData(DataTickets.ANIMATABLE_MANAGER);
			require(manager != null, "No rendered animation manager");
			// `putIfAbsent` returns the id already bound to this manager, so a second entity
			// rendering through the same manager is caught here.
			Integer previous = MANAGERS.putIfAbsent(manager, id);
			require(previous == null || previous == id, "Two entities shared one animation manager");
			ControllerState[] controllers = state.getGeckolibData(DataTickets.ANIMATION_CONTROLLER_STATES);
			require(controllers != null && controllers.length > 0, "No extracted controller state");
			double seconds = entity.animationSeconds(state.getPartialTick());
			boolean matched = false;
			for (ControllerState controller : controllers) {
				AnimationPoint point = controller.animationPoint();
				if (point == null || !point.animation().name().equals(entity.animationKey())) continue;
				double length = point.animation().length();
				// Example: a looping 4.0 s clip at server time 9.0 s is expected at 1.0 s, while a
				// non-looping 2.5 s clip at 3.0 s is clamped to 2.5 s.
				double expected = entity.animationLooping() && length > 0D
						? seconds % length
						: Math.min(seconds, length);
				double error = Math.abs(point.animTime() - expected);
				// Looping clips may wrap, so compare against the nearer side of the loop boundary
				if (entity.animationLooping() && length > 0D) error = Math.min(error, Math.abs(error - length));
				require(error < 0.081D, "Rendered clock differs from server clock: " + entity.animationKey()
						+ ", controller=" + point.animTime() + ", expected=" + expected);
				String key = id + ":" + entity.animationClip();
				// The first matching frame fixes `firstSeconds`; later frames only raise the
				// count, the last time seen and the worst clock error.
				Evidence evidence = FRAMES.computeIfAbsent(key, ignored -> new Evidence(id, entity.getDefinition().registryName(), entity.animationClip(), seconds));
				evidence.frames++;
				evidence.lastSeconds = seconds;
				evidence.maximumClockError = Math.max(evidence.maximumClockError, error);
				matched = true;
			}
			// A mismatch is tolerated while a forced clip is still settling (the first ten settle
			// ticks) and during the server-driven phases, where clip changes arrive by sync.
			if (!matched && active.settled > 10 && active.nativePhase == 0) throw new IllegalStateException("Rendered animation does not match synced clip " + entity.animationKey());
		} catch (Throwable failure) {
			renderFailure = failure;
		}
	}

	/**
	 * One record per entity and clip, serialized by Gson into report scenes.
	 */
	private static final class Evidence {
		final int entityId;
		final String species;
		final String clip;
		final double firstSeconds;
		int frames;
		double lastSeconds;
		double maximumClockError;

		Evidence(int id, String species, String clip, double seconds) {
			entityId = id;
			this.species = species;
			this.clip = clip;
			lastSeconds = seconds;
			firstSeconds = seconds;
		}
	}

	/**
	 * Holds all per-run state; every method except `stageWorld` and the submitted lambdas runs on
	 * the client thread.
	 */
	private static final class Run {
		final Path expectedWorld;
		final Path output;
		final long started = System.nanoTime();
		final List<Integer> ids = new ArrayList<>();
		final List<Map<String, Object>> scenes = new ArrayList<>();
		final Map<String, EntityDataAccessor<?>> accessors = new LinkedHashMap<>();
		MinecraftServer server;
		CompletableFuture<List<Integer>> staged;
		CompletableFuture<?> action;
		boolean verified;
		boolean tracked;
		boolean screenshotPending;
		int previousFov;
		boolean previousHitboxes;
		/**
		 * Index into `CLIPS` of the forced clip currently shown; once it reaches the list size,
		 * the native phases take over.
		 */
		int visual;
		/**
		 * Client ticks spent on the current forced clip; it only rises while no screenshot is
		 * pending.
		 */
		int settled;
		/**
		 * 0 = not started, 1 = interaction sent, 2 = interaction screenshot taken, 3 = kill sent,
		 * 4 = death screenshot taken, 5 = server cleanup check sent.
		 */
		int nativePhase;
		long phaseStarted;

		Run() throws Exception {
			String world = System.getProperty("bleachcraft.neutralHollowsClientAuditWorld", "");
			String destination = System.getProperty("bleachcraft.neutralHollowsClientAuditOutput", "");
			// Both paths must be given explicitly; an empty or blank property stops the run before
			// anything is touched.
			require(!world.isBlank() && !destination.isBlank(), "Exact disposable world and output paths are required");
			expectedWorld = Path.of(world).toAbsolutePath().normalize();
			output = Path.of(destination).toAbsolutePath().normalize();
			Files.createDirectories(output.resolve("screenshots"));
			// The entity's six synced-data keys are private statics, read here once by reflection
			// and cached by name for `set`.
			for (String name : List.of("CLIP", "START", "DURATION", "SEQUENCE", "LOOP", "YAW")) {
				Field field = NeutralHollowEntity.class.getDeclaredField(name);
				field.setAccessible(true);
				accessors.put(name, (EntityDataAccessor<?>) field.get(null));
			}
		}

		void tick(Minecraft mc) throws Exception {
			require(System.nanoTime() - started < TimeUnit.MINUTES.toNanos(8), "Client audit exceeded eight minutes");
			if (renderFailure != null) throw new IllegalStateException("Native renderer verification failed", renderFailure);
			MinecraftServer current = mc.getSingleplayerServer();
			if (verified) require(current == server, "Audit world changed or disconnected");
			if (current == null) {
				// No integrated server but a loaded level and player means the client joined a
				// remote server.
				if (mc.level != null && mc.player != null) throw new IllegalStateException("Audit refuses remote servers");
				return;
			}
			if (mc.level == null || mc.player == null) return;
			if (!verified) {
				// The world is only modified if the integrated server's root folder is exactly the
				// configured disposable world.
				require(expectedWorld.equals(current.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()), "Unexpected audit world");
				// The player's FOV and hitbox setting are saved so `finish` can restore them; only
				// after this point does `finish` restore anything.
				previousFov = mc.options.fov().get();
				previousHitboxes = mc.debugEntries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES);
				mc.options.fov().set(70);
				verified = true;
				server = current;
				// Fixture building runs on the server thread; the client polls the future on later
				// ticks.
				staged = server.submit(this::stageWorld);
				return;
			}
			// Closes any open screen each tick so nothing covers the rendered view.
			mc.gui.setScreen(null);
			if (!staged.isDone()) return;
			// The future is joined only once, when `ids` is still empty; a staging failure
			// rethrows here.
			if (ids.isEmpty()) ids.addAll(staged.join());
			if (!tracked) {
				if (!ids.stream().allMatch(id -> hasFrames(id, "idle", 5))) return;
				require(MANAGERS.size() == 4, "Four independent tracked animation managers required");
				// Fixtures start 24 to 39 ticks into idle, so a first rendered time under 0.5 s
				// means the client restarted the clip instead of using the synced start.
				for (int id : ids) require(FRAMES.get(id + ":idle").firstSeconds >= 0.5D, "Initial tracking restarted the server-authored idle phase");
				scenes.add(scene("native_initial_tracking_mid_clip", "server-published phase before tracking"));
				// Clearing here means the frames counted for the next clip come only from that
				// clip.
				FRAMES.clear();
				tracked = true;
			}
			if (visual >= CLIPS.size()) {
				nativeActions(mc);
				return;
			}
			String clip = CLIPS.get(visual);
			// Hitboxes are shown for idle and walk only, toggled to match each tick.
			boolean showHitboxes = clip.equals("idle") || clip.equals("walk");
			if (mc.debugEntries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES) != showHitboxes) {
				mc.debugEntries.toggleStatus(DebugScreenEntries.ENTITY_HITBOXES);
			}
			for (int index = 0; index < ids.size(); index++) {
				// Stops this tick if any fixture is not yet present in the client level.
				if (!(mc.level.getEntity(ids.get(index)) instanceof NeutralHollowEntity entity)) return;
				set(entity, "CLIP", clip);
				set(entity, "START", mc.level.getGameTime() - SAMPLES[visual] - index % 2 * 3L);
				set(entity, "DURATION", DURATIONS[visual]);
				set(entity, "SEQUENCE", 100 + visual);
				set(entity, "LOOP", visual < 3);
				set(entity, "YAW", 0F);
				// Body and head rotations are zeroed directly on the client entity so all four
				// face the same way in the capture.
				entity.yHeadRotO = 0F;
				entity.yHeadRot = 0F;
				entity.yBodyRotO = 0F;
				entity.yBodyRot = 0F;
			}
			// Thanks to short-circuiting, `settled` does not advance while a capture is pending.
			// The capture needs 20 settle ticks and 5 frames of this clip per entity.
			if (!screenshotPending && ++settled >= 20 && ids.stream().allMatch(id -> hasFrames(id, clip, 5))) {
				screenshot(mc, String.format("%02d_%s", visual, clip),
						"local visual fixture, two independent instances per species", () -> {
					// Runs on the client thread after the file is confirmed, moving on to the next
					// clip with fresh evidence.
					visual++;
					settled = 0;
					FRAMES.clear();
				});
			}
		}

		void nativeActions(Minecraft mc) throws Exception {
			if (nativePhase == 0) {
				FRAMES.clear();
				phaseStarted = System.nanoTime();
				nativePhase = 1;
				action = server.submit(() -> {
					// The player is put in survival and placed just in front of each fixture,
					// facing it, so the real `interact` path runs; only the second and third
					// fixtures are used.
					ServerPlayer target = server.getPlayerList().getPlayers().getFirst();
					target.setGameMode(GameType.SURVIVAL);
					for (int id : interactionIds()) {
						NeutralHollowEntity entity = (NeutralHollowEntity) server.overworld().getEntity(id);
						require(entity != null, "Native interaction fixture disappeared");
						target.teleportTo(server.overworld(), entity.getX(), 200D, 2D, java.util.Set.of(), 180F, 0F, true);
						entity.interact(target, InteractionHand.MAIN_HAND, Vec3.ZERO);
						require(entity.animationClip().equals("interact"), "Native interaction rejected");
					}
					target.setGameMode(GameType.CREATIVE);
					// Creative mode and a fixed viewpoint are restored so the client can watch the
					// interact clips.
					target.teleportTo(server.overworld(), .25D, 201D, 6.5D, java.util.Set.of(), 180F, -6F, true);
					return null;
				});
				return;
			}
			// `phaseStarted` is reset only when phases 1 and 3 begin, so phases 1 and 2 share one
			// 35 s budget and phases 3 to 5 share another.
			require(System.nanoTime() - phaseStarted < TimeUnit.SECONDS.toNanos(35), "Native client phase timed out: " + nativePhase);
			if (!action.isDone() || screenshotPending) return;
			// `join` rethrows any failure from the submitted server task.
			action.join();
			if (nativePhase == 1) {
				if (!interactionIds().stream().allMatch(id -> hasFrames(id, "interact", 5))) return;
				screenshot(mc, "07_native_interaction", "real server entity.interact, synchronized playback",
						() -> nativePhase = 2);
			} else if (nativePhase == 2) {
				if (!interactionIds().stream().allMatch(id -> {
					Entity candidate = mc.level.getEntity(id);
					return candidate instanceof NeutralHollowEntity e && e.animationClip().equals("idle");
				})) return;
				// The interaction must have rendered at least 2.5 s in before the sync returned
				// the entity to idle.
				for (int id : interactionIds()) require(FRAMES.get(id + ":interact").lastSeconds >= 2.5D, "Native interaction ended early");
				scenes.add(scene("native_interaction_returns_idle", "server interaction lifecycle"));
				FRAMES.clear();
				phaseStarted = System.nanoTime();
				nativePhase = 3;
				action = server.submit(() -> {
					// Moves the player back to the spectator camera before the kills, so the death
					// captures use the same view as the fixtures.
					camera();
					for (int id : ids) {
						NeutralHollowEntity entity = (NeutralHollowEntity) server.overworld().getEntity(id);
						require(entity != null && entity.hurtServer(server.overworld(), entity.damageSources().genericKill(), 10000F), "Native death rejected");
					}
				});
			} else if (nativePhase == 3) {
				if (!ids.stream().allMatch(id -> hasFrames(id, "death", 5)
						&& FRAMES.get(id + ":death").lastSeconds >= 2.0D)) return;
				screenshot(mc, "08_native_death", "real server fatal damage, synchronized authored death",
						() -> nativePhase = 4);
			} else if (nativePhase == 4) {
				// Waits until the client has removed all four entities after their deaths.
				if (ids.stream().anyMatch(id -> mc.level.getEntity(id) != null)) return;
				for (int id : ids) require(FRAMES.get(id + ":death").lastSeconds >= 2.9D, "Native death missed authored final phase");
				scenes.add(scene("native_death_removed", "all four native deaths rendered then client entities removed"));
				nativePhase = 5;
				action = server.submit(() -> {
					require(ids.stream().allMatch(id -> server.overworld().getEntity(id) == null), "Server death cleanup incomplete");
				});
			} else {
				// Reached in phase 5 once the server cleanup check has completed without error.
				finish(mc, null);
			}
		}

		List<Integer> stageWorld() {
			require(server.getPlayerList().getPlayers().size() == 1, "One integrated player required");
			ServerLevel level = server.overworld();
			// A 33 by 37 area gets a stone floor at y 199 and 19 cleared layers above it. Flag 2
			// sends changes to clients without neighbour updates.
			for (int x = -16; x <= 16; x++) for (int z = -8; z <= 28; z++) {
				level.setBlock(new BlockPos(x, 199, z), Blocks.SMOOTH_STONE.defaultBlockState(), 2);
				for (int y = 200; y <= 218; y++) {
					BlockPos pos = new BlockPos(x, y, z);
					// Refuses to clear any column that holds a block entity, rather than
					// overwriting it.
					require(level.getBlockEntity(pos) == null, "Disposable fixture intersects block entity");
					if (!level.getBlockState(pos).isAir()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
				}
			}
			server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "time set 6000");
			ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
			player.getInventory().setItem(0, new ItemStack((ItemLike) BleachItems.HOLLOW_PESCHE_SPAWN_EGG.get()));
			player.getInventory().setItem(1, new ItemStack((ItemLike) BleachItems.HOLLOW_DONDOCHAKKA_SPAWN_EGG.get()));
			// Slot 2 is left empty and selected, so the interaction uses an empty main hand.
			player.getInventory().setItem(2, ItemStack.EMPTY);
			player.getInventory().setSelectedSlot(2);
			camera();
			List<Integer> result = new ArrayList<>();
			for (int index = 0; index < 4; index++) {
				// Indexes 0 and 1 spawn one species and 2 and 3 the other, giving two independent
				// instances of each.
				NeutralHollowEntity entity = index < 2
						? (NeutralHollowEntity) ((EntityType<?>) BleachEntities.HOLLOW_PESCHE.get()).create(level, EntitySpawnReason.COMMAND)
						: (NeutralHollowEntity) ((EntityType<?>) BleachEntities.HOLLOW_DONDOCHAKKA.get()).create(level, EntitySpawnReason.COMMAND);
				require(entity != null, "Neutral Hollow factory returned null");
				entity.setNoAi(true);
				entity.setNoGravity(true);
				entity.setPersistenceRequired();
				// Fixtures are placed at x = -8, -2.5, 3 and 8.5 on the floor line z = 0.
				entity.snapTo(-8D + index * 5.5D, 200D, 0D, 0F, 0F);
				set(entity, "CLIP", "idle");
				set(entity, "START", level.getGameTime() - 24L - index * 5L);
				set(entity, "DURATION", 80);
				set(entity, "LOOP", true);
				require(level.addFreshEntity(entity), "Fixture spawn rejected");
				result.add(entity.getId());
			}
			return result;
		}

		void camera() {
			ServerPlayer player = server.getPlayerList().getPlayers().getFirst();
			player.setGameMode(GameType.SPECTATOR);
			// Spectator camera at z 24, yaw 180 to face the row at z 0, pitched down 13 degrees.
			player.teleportTo(server.overworld(), .25D, 206D, 24D, java.util.Set.of(), 180F, 13F, true);
		}

		List<Integer> interactionIds() {
			// Depends on `ids` already holding the four staged ids.
			return List.of(ids.get(1), ids.get(2));
		}

		boolean hasFrames(int id, String clip, int count) {
			Evidence e = FRAMES.get(id + ":" + clip);
			return e != null && e.frames >= count;
		}

		Map<String, Object> scene(String id, String mode) {
			// The evidence values are copied into a new list, so clearing `FRAMES` later does not
			// empty recorded scenes.
			return new LinkedHashMap<>(Map.of("id", id, "mode", mode, "entities", new ArrayList<>(FRAMES.values())));
		}

		void screenshot(Minecraft mc, String name, String mode, Runnable next) {
			// Blocks stage advancement until the asynchronous capture callback clears it.
			screenshotPending = true;
			Map<String, Object> result = scene(name, mode);
			result.put("native_hitboxes_visible", mc.debugEntries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES));
			result.put("fov", mc.options.fov().get());
			if (visual < CLIPS.size()) {
				require(mc.getWindow().getWidth() >= mc.getWindow().getHeight(), "Fixture capture requires a square or landscape viewport");
				require(ids.stream().allMatch(id -> hasFrames(id, CLIPS.get(visual), 5)),
						"All four entities must reach the real renderer before capture");
			}
			// The grab callback is sent back to the client thread through `execute`; the saved
			// image is expected under the output's "screenshots" folder.
			Screenshot.grab(output.toFile(), name + ".png", mc.gameRenderer.mainRenderTarget(), 1, message -> mc.execute(() -> {
				try {
					Path path = output.resolve("screenshots").resolve(name + ".png");
					require(Files.isRegularFile(path) && Files.size(path) > 0L, "Screenshot missing: " + message.getString());
					result.put("screenshot", path.toString());
					scenes.add(result);
					next.run();
					screenshotPending = false;
					// The report is rewritten with status "running" after each capture, so partial
					// progress is on disk.
					write("running", null);
				} catch (Throwable failure) {
					finish(mc, failure);
				}
			}));
		}

		<T> void set(NeutralHollowEntity entity, String name, T value) {
			@SuppressWarnings("unchecked")
			EntityDataAccessor<T> accessor = (EntityDataAccessor<T>) accessors.get(name);
			entity.getEntityData().set(accessor, value);
		}

		void finish(Minecraft mc, Throwable failure) {
			// Guards against a second call, for example from a failed screenshot callback after
			// the tick path has already finished.
			if (finished) return;
			finished = true;
			// Settings are only restored if they were saved, which happens when the world is
			// verified.
			if (verified) {
				mc.options.fov().set(previousFov);
				if (mc.debugEntries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES) != previousHitboxes) {
					mc.debugEntries.toggleStatus(DebugScreenEntries.ENTITY_HITBOXES);
				}
			}
			try {
				write(failure == null ? "passed" : "failed", failure);
			} catch (Exception reporting) {
				BleachcraftMod.LOGGER.error("Could not write neutral client audit", reporting);
			}
			mc.stop();
		}

		void write(String status, Throwable failure) throws Exception {
			Map<String, Object> report = new LinkedHashMap<>();
			report.put("status", status);
			report.put("at", Instant.now().toString());
			report.put("world", expectedWorld.toString());
			report.put("scenes", scenes);
			report.put("independent_animation_managers", MANAGERS.size());
			report.put("limitations", "Visual clip fixtures are separate from production server interaction/death."
					+ " Initial tracking uses a server-authored mid-clip phase; no two-client network latency claim."
					+ " Screenshots require visual review.");
			if (failure != null) report.put("failure", failure.toString());
			// Each call overwrites the same report file with the latest scenes and status.
			Files.writeString(output.resolve("client-audit.json"), new GsonBuilder().setPrettyPrinting().create().toJson(report));
		}
	}

	private static void require(boolean condition, String message) {
		if (!condition) throw new IllegalStateException(message);
	}
}
