/*
 * Runs a fixed script of client-tick steps against the integrated singleplayer server and records,
 * per step window or checkpoint, frame times, thread CPU and allocation, GC activity, heap, static
 * cache sizes and class histograms in a JSON report. tick walks STEPS one at a time: a step's
 * begin action runs when it starts, the step lasts a set number of client ticks, then its end
 * action runs. Steps marked for a world wait until one has been open long enough. Server-side work
 * is queued through server() and runs later on the server thread, passing results back through
 * SPAWNED and SERVER_SNAPSHOT. The frame events feed timing only while beginWindow and endWindow
 * hold sampling on, and any throwable ends the run through finish, which writes the report and
 * stops the client.
 */
package net.mcreator.bleachcraft.client.qa;

import com.google.gson.GsonBuilder;
import com.sun.management.ThreadMXBean;

import java.io.File;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.story.npc.NpcKind;
import net.mcreator.bleachcraft.story.npc.StoryNpc;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.mcreator.bleachcraft.story.npc.StoryNpcPlacement;
import net.mcreator.bleachcraft.story.npc.StoryNpcs;
import net.mcreator.bleachcraft.story.npc.human.HumanNpcEntity;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcArchetype;
import net.mcreator.bleachcraft.story.npc.human.RaceNpcs;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * Automated client-side performance and leak audit for story NPCs.
 *
 * <p>Enabled with -Dbleachcraft.npcPerfAudit=DIR. One run creates a disposable
 * flat world, drives a fixed step script (timed sample windows over spawned NPC
 * scenes, a fight, spawn/remove rounds, dimension trips and relogs) and writes a
 * JSON report, class histograms and JFR dumps to DIR, then stops the client.</p>
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class NpcPerfClientAudit {
	/**
	 * An empty value switches the whole audit off, because tick returns at once; any other value
	 * is the directory for the report, the histograms and the JFR files.
	 */
	private static final String OUTPUT = System.getProperty("bleachcraft.npcPerfAudit", "");

	// -- Scene and tuning ---------------------------------------------------

	private static final double PX = 0.5;
	/**
	 * Every overworld teleport and every spawned NPC uses this height, and the nether trips reuse
	 * PX and PZ with a different height.
	 */
	private static final double PY = -60;
	private static final double PZ = 0.5;

	/**
	 * Prepended to each CACHE_CLASSES entry before Class.forName, so those entries are relative
	 * class names.
	 */
	private static final String P = "net.mcreator.bleachcraft.";

	/** Classes whose static maps and collections are sized in each report entry. */
	private static final String[] CACHE_CLASSES = {
			"client.npc.HumanNpcClient", "client.npc.HumanNpcRenderer",
			"client.render.player.HumanoidNpcPuppets", "client.weapon.WeaponSlotClientState",
			"client.weapon.WeaponSheatheClient", "client.VisionaryAnimationClient",
			"client.MeleeCombatClient", "client.WeaponGuardClient",
			"client.deathdissolve.NpcArrivalClient", "client.deathdissolve.DeathDissolveClient",
			"client.deathdissolve.BladeTracker", "client.healthbar.HealthBarClient",
			"client.render.player.HumanoidAbilityLayer", "client.render.player.HairPhysics",
			"client.render.player.GarmentPhysics", "client.render.player.ResurreccionOutfitMotion",
			"client.render.player.ResurreccionOutfitCloth", "client.render.player.ZangetsuBankaiOutfitCloth",
			"client.render.player.HumanoidPlayerRenderer", "client.render.player.HumanoidWeaponAnimations",
			"client.render.player.WeaponSheathePose", "client.render.player.HumanoidPlayerPoseBridge",
			"client.render.player.DefaultHumanoidLocomotion", "client.render.player.ClothCanonicalCoverage",
			"client.render.player.ZanpakutoLocomotionPose", "client.render.player.HassheinOutfitLayer",
			"story.npc.human.ShinigamiDuelBrain", "story.npc.human.DivisionPicker" };

	/** Class-name fragments picked out of each class histogram. */
	private static final String[] HISTOGRAM_KEYS = {
			"HumanNpcPuppet", "HumanNpcEntity", "multiplayer.ClientLevel", "ServerLevel",
			"DynamicTexture", "NativeImage", "GlTexture", "GlBuffer", "AvatarRenderState",
			"HumanoidPlayerRenderInstance", "PlayerHair", "GarmentCloth",
			"HumanoidAbilityLayer$Drawn", "RemotePlayer", "ChunkAccess", "LevelChunk",
			"GeoModel", "BakedGeoModel", "AnimationController", "HumanoidPlayerRenderSnapshot",
			"TextureTarget", "GpuTexture" };

	// -- Report state ---------------------------------------------------------

	private static final Map<String, Object> REPORT = new LinkedHashMap<>();
	/**
	 * Window and checkpoint entries in run order; writeReport rewrites the whole file with all of
	 * them after each addition, so a run that stops early still leaves its entries on disk.
	 */
	private static final List<Map<String, Object>> RESULTS = new ArrayList<>();

	/**
	 * Filled once by buildSteps on the first active tick; stepIndex is the index of the next step
	 * to start.
	 */
	private static final List<Step> STEPS = new ArrayList<>();
	/** NPCs our spawn steps created, removed again between windows. */
	private static final List<UUID> SPAWNED = new CopyOnWriteArrayList<>();
	/** Notes written by server work and copied into each window's result. */
	private static final Map<String, Object> SERVER_SNAPSHOT = new ConcurrentHashMap<>();

	/**
	 * Incremented on every out-of-world tick and again on every deferred-step tick, and never
	 * reset here, so the 8000 limit in tick is checked against this running total.
	 */
	private static int menuTicks;
	private static int stepIndex;
	/**
	 * Ticks counted in the current step; -1 marks a world step that is waiting for a world to be
	 * open.
	 */
	private static int stepTick;
	/**
	 * Reset to zero on any tick without a world, so the wait before a deferred step restarts after
	 * each reopen.
	 */
	private static int inWorldTicks;
	/**
	 * Incremented by each relog_join step and copied into every checkpoint.
	 */
	private static int relogs;

	private static boolean created;
	private static boolean finished;
	/**
	 * Options are applied once per run, on the first tick with a world open.
	 */
	private static boolean optionsSet;
	private static boolean built;
	/**
	 * Step in progress, or null between steps; finish uses it to name the step where a failure
	 * happened.
	 */
	private static Step current;
	/**
	 * Folder name chosen by createWorld and passed back to openWorld by the relog_join steps, so
	 * they reopen the same world.
	 */
	private static String worldId;
	/**
	 * Yaw forced onto the player on every in-world tick; steps change it to face the scene or turn
	 * away from it.
	 */
	private static float lookYaw;
	/**
	 * While true, tick refills the player's health every 10 in-world ticks; only the fight steps
	 * turn it on and off.
	 */
	private static boolean healPlayer;
	/**
	 * Set on the first tick to the id of the thread running tick; endWindow reads its CPU time and
	 * allocation as the render thread.
	 */
	private static long renderThread = -1;
	/**
	 * Found by thread name; while it is -1, beginWindow and endWindow report zero server CPU and
	 * allocation.
	 */
	private static long serverThread = -1;

	/**
	 * Gate for both frame events; set at the end of beginWindow and cleared by endWindow and
	 * finish.
	 */
	private static boolean sampling;
	private static String windowName;
	/**
	 * Time of the latest Pre event, used by framePost to time the frame's work.
	 */
	private static long preNs;
	/**
	 * Time of the previous Pre event; zero means no frame yet in this window, so the first frame
	 * adds no interval.
	 */
	private static long lastPreNs;
	/**
	 * Sum of Pre-to-Post time over the window.
	 */
	private static long renderNs;
	/**
	 * Monotonic start used for the window duration, while windowStartEpoch only timestamps the
	 * entry.
	 */
	private static long windowStartNs;
	private static long windowStartEpoch;
	/**
	 * Counts Pre events; FRAME_MS ends with one entry fewer because the first frame has no
	 * previous one.
	 */
	private static int frames;
	private static final List<Double> FRAME_MS = new ArrayList<>();
	/**
	 * Baselines taken in beginWindow and subtracted in endWindow; the names starting with s belong
	 * to the server thread.
	 */
	private static long cpu0;
	private static long alloc0;
	private static long sCpu0;
	private static long sAlloc0;
	private static long gcCount0;
	private static long gcMs0;
	private static long sTicks0;

	/**
	 * Only static members; no instances are made.
	 */
	private NpcPerfClientAudit() {}

	// -- Step script ----------------------------------------------------------

	private record Step(String name, boolean world, int ticks,
			Consumer<Minecraft> begin, Consumer<Minecraft> end) {
		/**
		 * Form for steps with no end action; world true means the step only starts and counts
		 * ticks while a world is open, and ticks is its length in client ticks.
		 */
		Step(String name, boolean world, int ticks, Consumer<Minecraft> begin) {
			this(name, world, ticks, begin, null);
		}
	}

	// -- Tick driver ----------------------------------------------------------

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		// After finish the handler does nothing more, because finished stays true for the rest of
		// the session.
		if (OUTPUT.isEmpty() || finished) return;
		Minecraft mc = Minecraft.getInstance();
		try {
			if (renderThread < 0) renderThread = Thread.currentThread().threadId();
			// A world counts only when a client level, a local player and an integrated server all
			// exist, so a multiplayer connection never does.
			boolean inWorld = mc.level != null && mc.player != null && mc.getSingleplayerServer() != null;
			if (inWorld) {
				// Keeps the game running when the window loses focus, and closes whatever screen
				// is open on each tick so frames keep showing the world.
				mc.options.pauseOnLostFocus = false;
				if (mc.gui.screen() != null) mc.gui.setScreen(null);
				inWorldTicks++;
				// Looked up by name on every in-world tick until found, and again after each
				// return to the menu.
				if (serverThread < 0) serverThread = findThread("Server thread");
				if (!optionsSet) setOptions(mc);
				// Facing is pinned per scripted step, previous-tick rotation included.
				mc.player.setYRot(lookYaw);
				// The previous-tick rotations are set too, so interpolation between ticks does not
				// swing the camera.
				mc.player.yRotO = lookYaw;
				mc.player.setXRot(4.0F);
				mc.player.xRotO = 4.0F;
				mc.player.setYHeadRot(lookYaw);
				// Every 10th in-world tick queues a health refill on the server thread.
				if (healPlayer && inWorldTicks % 10 == 0) {
					server(mc, sp -> sp.setHealth(sp.getMaxHealth()));
				}
			} else {
				menuTicks++;
				// Any tick out of world restarts the settle count used for deferred steps.
				inWorldTicks = 0;
				// The server thread is looked up again once a world is open.
				serverThread = -1;
			}

			// The script is built lazily on the first tick that passes the gate.
			if (!built) {
				built = true;
				buildSteps();
			}
			if (current == null) {
				// With no step left, the run ends with status done.
				if (stepIndex >= STEPS.size()) {
					finish(mc, null);
					return;
				}
				current = STEPS.get(stepIndex++);
				stepTick = 0;
				// A world step reached while no world is open does not run begin now; the -1
				// marker defers it.
				if (current.world() && !inWorld) {
					stepTick = -1; // defer until a (re)opened world is ready
				} else {
					beginStep(mc);
				}
			}
			// A deferred step starts only once the world has been open for more than 60
			// consecutive ticks; after relog_join, for example, relog_in counts its own 200 ticks
			// from that point.
			if (stepTick < 0) {
				// Menu phase: wait out screen transitions between worlds.
				if (inWorld && inWorldTicks > 60) {
					stepTick = 0;
					beginStep(mc);
				}
				// Reaching this limit throws, which the catch below turns into a failed run.
				if (++menuTicks > 8000) throw new IllegalStateException("World never (re)opened at " + current.name());
				// Returns even on the tick where begin ran, so that tick is not counted toward the
				// step's length.
				return;
			}
			// If the world closes during a world step, its count pauses instead of advancing.
			if (current.world() && !inWorld) return;
			stepTick++;
			// A step of N ticks runs its end action on its Nth counted tick; a 300-tick measure
			// step, for example, closes its window after 300 client ticks.
			if (stepTick >= current.ticks()) {
				if (current.end() != null) current.end().accept(mc);
				current = null;
			}
		} catch (Throwable x) {
			// Any failure in tick or in a step action, including the 8000-tick limit, ends the
			// whole run.
			NpcPerfClientAudit.finish(mc, x);
		}
	}

	/**
	 * Logs every step as it starts, including those with a null begin that only act at their end.
	 */
	private static void beginStep(Minecraft mc) {
		BleachcraftMod.LOGGER.info("[npc-perf] step {}", current.name());
		if (current.begin() != null) current.begin().accept(mc);
	}

	/**
	 * Takes the first live thread with exactly this name and returns -1 if none exists;
	 * getAllStackTraces captures every thread's stack on each call.
	 */
	private static long findThread(String name) {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals(name)) return t.threadId();
		}
		return -1;
	}

	// -- Frame sampling (render side) -------------------------------------------

	/** Records frame intervals and the time between the frame's pre and post
	 *  events while a window is sampling. */
	@SubscribeEvent
	public static void framePre(RenderFrameEvent.Pre event) {
		if (!sampling) return;
		long now = System.nanoTime();
		// The gap between successive Pre events is one frame's wall time; Pre events at 100.0 ms
		// and 104.2 ms add 4.2.
		if (lastPreNs != 0) FRAME_MS.add((now - lastPreNs) / 1_000_000.0);
		lastPreNs = now;
		preNs = now;
		frames++;
	}

	@SubscribeEvent
	public static void framePost(RenderFrameEvent.Post event) {
		// The preNs check skips Post events that arrive before any Pre event has been seen.
		if (sampling && preNs != 0) renderNs += System.nanoTime() - preNs;
	}

	// -- Script --------------------------------------------------------------

	private static void buildSteps() {
		// World creation is the end action of a menu step, so it runs after 90 ticks on the title
		// screen.
		STEPS.add(new Step("create_world", false, 90, null, mc -> createWorld(mc)));
		// As a world step it is deferred until the new world has been open for over 60 ticks, then
		// it marks the world folder.
		STEPS.add(new Step("world_ready", true, 100, mc -> markWorld(mc)));
		// Freezes time and weather, stops mob spawning and removes every non-player entity, then
		// makes the player invulnerable in creative at the standing point.
		STEPS.add(new Step("setup", true, 60, mc -> server(mc, sp -> {
			MinecraftServer server = sp.level().getServer();
			CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
			for (String c : new String[]{ "time set noon", "weather clear",
					"gamerule advance_time false", "gamerule advance_weather false",
					"gamerule doMobSpawning false", "gamerule spawn_mobs false", "gamerule doDaylightCycle false",
					"kill @e[type=!player]" })
				server.getCommands().performPrefixedCommand(source, c);
			sp.setGameMode(GameType.CREATIVE);
			sp.setInvulnerable(true);
			sp.teleportTo(sp.level(), PX, PY, PZ, Set.of(), 0, 0, true);
		})));
		// First retained-heap reading, taken without a histogram.
		STEPS.add(new Step("settle", true, 200, mc -> checkpoint(mc, "start", false)));

		// 1. Render/server budget by scene size: 0/10/25/50.
		window("baseline_0", 0, "mix", 0, 0, 80, 300, true);
		// These windows skip cleanup because the next window's spawn step calls cleanupNow first,
		// so each scene replaces the last.
		window("mix_10_view", 10, "mix", 12, 0, 100, 300, false);
		window("mix_25_view", 25, "mix", 12, 0, 100, 300, false);
		window("mix_50_view", 50, "mix", 12, 0, 100, 400, false);
		// A one-tick step turns the camera away, so the 50-NPC scene stays loaded but behind the
		// player while mix_50_behind samples it without spawning again.
		STEPS.add(new Step("turn_back", true, 1, mc -> lookYaw = 180));
		measure("mix_50_behind", 400);
		STEPS.add(new Step("turn_front", true, 1, mc -> lookYaw = 0));
		cleanup();

		// 2. Budget by group, then at distance and out of view.
		window("passive_25_view", 25, "passive", 12, 0, 100, 300, false);
		window("generated_25_view", 25, "generated", 12, 0, 100, 300, false);
		window("plus_25_view", 25, "plus", 12, 0, 100, 300, false);
		window("drawn_25_view", 25, "drawn", 12, 0, 100, 300, false);
		// These windows use the depth-band layout; 25 NPCs between 30 and 48 stand from z 30.5 to
		// 48.5, one every 0.75 blocks.
		window("generated_25_mid_30_48", 25, "generated", 12, 0, 100, 300, false, 30, 48);
		window("generated_25_culled_62_90", 25, "generated", 12, 0, 100, 300, false, 62, 90);
		window("passive_25_unformed_30_48", 25, "passive", 12, 0, 100, 300, false, 30, 48);

		// 3. Drawn combat: twelve enemies provoked by the player.
		STEPS.add(new Step("fight_setup", true, 5, mc -> server(mc, sp -> {
			sp.setGameMode(GameType.SURVIVAL);
			sp.setInvulnerable(false);
			sp.getAttribute(Attributes.MAX_HEALTH).setBaseValue(2000);
			sp.setHealth(2000);
			healPlayer = true;
		})));
		STEPS.add(new Step("fight_spawn", true, 60, mc -> {
			lookYaw = 0;
			cleanupNow(mc);
			// The band layout applies because 14 is greater than 6, so the 12 NPCs spread from z
			// 6.5 to 14.5 and the column count is not used.
			spawn(mc, 12, "drawn", 6, 6, 14);
		}));
		STEPS.add(new Step("fight_provoke", true, 80, mc -> server(mc, sp -> {
			// A player-attributed hit provokes each spawned NPC.
			ServerLevel level = sp.level();
			for (UUID id : SPAWNED) {
				Entity e = level.getEntity(id);
				if (e instanceof HumanNpcEntity npc) {
					// One point of damage from a player-attack source is what marks each NPC as
					// hit by the player.
					npc.hurtServer(level, level.damageSources().playerAttack(sp), 1.0F);
				}
			}
		})));
		measure("fight_12", 300);
		// Restores creative, invulnerability and health refills to their state before the fight.
		STEPS.add(new Step("fight_teardown", true, 5, mc -> server(mc, sp -> {
			healPlayer = false;
			sp.setGameMode(GameType.CREATIVE);
			sp.setInvulnerable(true);
		})));
		cleanup();

		// The dump result text, or the failure, is stored in the report under this tag.
		STEPS.add(new Step("jfr_dump_perf", true, 2, mc -> dumpJfr("perf")));

		// 4. Retire/reclaim loop: spawn 50 NPCs and remove them again, four
		// rounds; even rounds kill them, odd rounds remove them.
		STEPS.add(new Step("leak_before", true, 5, mc -> checkpoint(mc, "leak_before", true)));
		for (int round = 1; round <= 4; round++) {
			// Copies into effectively final locals so each lambda keeps its own round number and
			// mode.
			int r = round;
			boolean kill = round % 2 == 0;
			// With nearZ 5 and farZ 0 the grid layout applies, so 50 NPCs in 12 columns make 5
			// rows.
			STEPS.add(new Step("leak_spawn_" + r, true, 120, mc -> spawn(mc, 50, "mix", 12, 5, 0)));
			STEPS.add(new Step("leak_remove_" + r, true, 60, mc -> removeAll(mc, kill)));
			// Retention is checked after rounds 2 and 4, so each check follows one remove round
			// and one kill round.
			if (round == 2 || round == 4) STEPS.add(new Step("leak_check_" + r, true, 5,
					mc2 -> checkpoint(mc2, "leak_after_round_" + r, true)));
		}

		// 5. Dimension trips with a live scene.
		STEPS.add(new Step("dim_spawn", true, 100, mc -> spawn(mc, 25, "generated", 12, 5, 0)));
		for (int trip = 1; trip <= 3; trip++) {
			// The player goes to the nether at height 200 with gravity off, so it hovers there
			// while the 25-NPC overworld scene stays behind.
			STEPS.add(new Step("to_nether_" + trip, true, 120, mc -> server(mc, sp -> {
				ServerLevel nether = sp.level().getServer().getLevel(Level.NETHER);
				sp.teleportTo(nether, PX, 200, PZ, Set.of(), 0, 0, true);
				sp.setNoGravity(true);
			})));
			STEPS.add(new Step("to_overworld_" + trip, true, 120, mc -> server(mc, sp -> {
				// Gravity is restored before the teleport back to the standing point.
				sp.setNoGravity(false);
				sp.teleportTo(sp.level().getServer().overworld(), PX, PY, PZ, Set.of(), 0, 0, true);
			})));
		}
		STEPS.add(new Step("dim_check", true, 5, mc -> checkpoint(mc, "after_dimension_trips", true)));
		cleanup();

		// 6. World repeats: a scene is saved, then the world is left and
		// reopened three times with checkpoints at the title screen and in world.
		STEPS.add(new Step("relog_spawn", true, 100, mc -> spawn(mc, 25, "generated", 12, 5, 0)));
		// Saves all chunks so the scene is on disk before the world is left.
		STEPS.add(new Step("relog_save", true, 40,
				mc -> server(mc, sp -> sp.level().getServer().saveAllChunks(true, true, true))));
		for (int n = 1; n <= 3; n++) {
			int k = n;
			// A menu step, so it runs without deferral while still in world; the disconnect is
			// queued with mc.execute and does not run inside the tick handler.
			STEPS.add(new Step("relog_leave_" + k, false, 2,
					mc -> mc.execute(() -> mc.disconnectFromWorld(ClientLevel.DEFAULT_QUIT_MESSAGE))));
			// The checkpoint is the end action, taken after 100 ticks at the title screen with no
			// world loaded.
			STEPS.add(new Step("relog_title_" + k, false, 100, null,
					mc -> checkpoint(mc, "relog_" + k + "_at_title", true)));
			// Reopens the same world by worldId; the next step is deferred until it has been open
			// long enough.
			STEPS.add(new Step("relog_join_" + k, false, 2, null, mc -> {
				mc.createWorldOpenFlows().openWorld(worldId, () -> { });
				relogs++;
			}));
			// Null begin, so after the deferral this step only counts 200 ticks and then takes the
			// in-world checkpoint.
			STEPS.add(new Step("relog_in_" + k, true, 200, null,
					mc -> checkpoint(mc, "relog_" + k + "_in_world", true)));
		}

		// 7. Wrap-up: clear, settle, final retention check.
		STEPS.add(new Step("final", true, 5, mc -> cleanupNow(mc)));
		STEPS.add(new Step("final_check", true, 60, null, mc -> checkpoint(mc, "final", true)));
		// The last step; on the tick after it ends, tick finds no step left and calls finish.
		STEPS.add(new Step("jfr_dump_final", true, 2, mc -> dumpJfr("final")));
	}

	/** Spawns the scene, settles for {@code warm} ticks, then samples the window.
	 *  {@code cleanAfter} clears the scene once the sample closes. */
	private static void window(String name, int count, String group, int cols,
							   float yaw, int warm, int sample, boolean cleanAfter) {
		// The defaults nearZ 5 and farZ 0 pick the grid layout starting five blocks ahead.
		window(name, count, group, cols, yaw, warm, sample, cleanAfter, 5, 0);
	}

	/** {@code farZ > nearZ} spreads the count over a depth range instead of a
	 *  tight near cluster. */
	private static void window(String name, int count, String group, int cols,
							   float yaw, int warm, int sample, boolean cleanAfter,
							   int nearZ, int farZ) {
		// The scene is cleared and respawned when this step starts; its warm ticks pass before the
		// measure step begins.
		STEPS.add(new Step("spawn_" + name, true, warm, mc -> {
			lookYaw = yaw;
			cleanupNow(mc);
			if (count > 0) spawn(mc, count, group, cols, nearZ, farZ);
		}));
		measure(name, sample);
		if (cleanAfter) cleanup();
	}

	/**
	 * One step covers the whole sample: begin takes the baselines and end writes the entry.
	 */
	private static void measure(String name, int ticks) {
		STEPS.add(new Step("measure_" + name, true, ticks,
				mc -> beginWindow(mc, name), mc -> endWindow(mc, name)));
	}

	private static void cleanup() {
		// Removal is queued on the server, so 60 ticks are left for it to take effect before the
		// next step.
		STEPS.add(new Step("cleanup", true, 60, mc -> cleanupNow(mc)));
	}

	private static void cleanupNow(Minecraft mc) {
		// Always uses discard or placement removal, never kill.
		removeAll(mc, false);
	}

	// -- Spawning and removal (server work via the player) ------------------------

	/**
	 * @param group passive | generated | plus | drawn | mix. Spawns go through
	 *              the placement API and RaceNpcs.spawnShinigami/spawnPlus/spawnEnemy.
	 * @param cols  columns of the grid
	 * @param nearZ grid depth start (blocks in front of the player's spawn)
	 * @param farZ  when greater than nearZ, spawns spread across the whole
	 *              [nearZ, farZ] band instead of a tight cluster
	 */
	private static void spawn(Minecraft mc, int count, String group, int cols, int nearZ, int farZ) {
		// Everything runs later on the server thread; spawn returns before any NPC exists, which
		// is why spawn steps last their warm ticks.
		server(mc, sp -> {
			ServerLevel level = sp.level();
			// Rebuilt on each call from the human-bodied passive definitions; if there are none,
			// passive spawns give null and are left out of the placed count.
			List<StoryNpcDefinition> passive = new ArrayList<>();
			for (StoryNpcDefinition d : StoryNpcs.all()) {
				if (d.body() == StoryNpcDefinition.Body.HUMAN && d.kind() == NpcKind.PASSIVE) passive.add(d);
			}
			RaceNpcArchetype[] drawnKits = {
					RaceNpcArchetype.ENEMY_SIXTH_SWORDSMAN, RaceNpcArchetype.ENEMY_ELEVENTH_BERSERKER,
					RaceNpcArchetype.ENEMY_ONMITSUKIDO_ASSASSIN, RaceNpcArchetype.ENEMY_KIDO_CORPS_ARTILLERY,
					RaceNpcArchetype.ENEMY_THIRTEENTH_SPELLBLADE, RaceNpcArchetype.ENEMY_NINTH_ENFORCER,
					RaceNpcArchetype.NAMED_ICHIGO_SPAR, RaceNpcArchetype.ENEMY_FOURTH_MEDIC,
					RaceNpcArchetype.ENEMY_FIFTH_TRAPPER };
			RaceNpcs.ShinigamiRank[] ranks = RaceNpcs.ShinigamiRank.values();
			int placed = 0;
			// Ceiling division, at least one; 50 over 12 columns gives 5. It is only reported in
			// the snapshot.
			int rows = Math.max(1, (count + cols - 1) / cols);
			for (int i = 0; i < count; i++) {
				int row = i / cols;
				int col = i % cols;
				double z;
				double x;
				if (farZ > nearZ) {
					// Spreads indices evenly from nearZ to farZ, and a single NPC goes to the
					// middle; x steps by (i * 7) % 11, so indices 0, 1 and 2 stand at x -9.5, 4.5
					// and -3.5.
					double t = count == 1 ? 0.5 : (double) i / (count - 1);
					z = 0.5 + nearZ + t * (farZ - nearZ);
					x = 0.5 + (((i * 7) % 11) - 5) * 2.0;
				} else {
					// Rows are 2.6 blocks apart and columns 1.7 apart, centred on x 0.5; with 12
					// columns, column 0 is at x -8.85 and column 11 at 9.85.
					z = 0.5 + nearZ + row * 2.6;
					x = 0.5 + (col - (cols - 1) / 2.0) * 1.7;
				}
				Vec3 at = new Vec3(x, PY, z);
				// Each block of ten indices gives 4 passive, 3 generated, 1 plus and 2 drawn, so
				// 50 in the mix makes 20, 15, 5 and 10.
				String kind = group.equals("mix")
						? (i % 10 < 4 ? "passive" : i % 10 < 7 ? "generated" : i % 10 < 8 ? "plus" : "drawn")
						: group;
				Entity e = null;
				try {
					// Any group other than passive, generated or plus takes the drawn branch;
					// ranks and kits cycle by index, and each seed is a fixed multiple of i + 1,
					// so the same index gets the same seed in every run.
					e = switch (kind) {
						case "passive" -> passive.isEmpty() ? null
								: StoryNpcPlacement.spawn(level, passive.get(i % passive.size()), at, 180, sp.getUUID());
						case "generated" -> RaceNpcs.spawnShinigami(level, ranks[i % ranks.length], at, 180, 7919L * (i + 1));
						case "plus" -> RaceNpcs.spawnPlus(level, at, i % 3 == 0, 104729L * (i + 1));
						default -> {
							RaceNpcArchetype kit = drawnKits[i % drawnKits.length];
							yield RaceNpcs.spawnEnemy(level, kit.kit(), at, 180, 31L * (i + 1));
						}
					};
				} catch (RuntimeException ex) {
					BleachcraftMod.LOGGER.warn("[npc-perf] spawn {} failed: {}", kind, ex.toString());
				}
				// Only spawns that returned an entity are tracked for later removal.
				if (e != null) {
					SPAWNED.add(e.getUUID());
					placed++;
				}
			}
			// Overwritten by each spawn and copied into the next window's entry.
			SERVER_SNAPSHOT.put("lastSpawn", group + " requested " + count + " placed " + placed + " rows " + rows);
		});
	}

	/** Removes every NPC our spawns created - placed story NPCs through the
	 *  placement removal API, everything else via discard; or kills all of them. */
	private static void removeAll(Minecraft mc, boolean kill) {
		// Copies and clears on the client thread before queuing, so spawns issued afterwards go
		// into the fresh list and are not removed by this batch.
		List<UUID> ids = new ArrayList<>(SPAWNED);
		SPAWNED.clear();
		if (ids.isEmpty()) return;
		server(mc, sp -> {
			ServerLevel level = sp.level();
			for (UUID id : ids) {
				// Ids whose entity is not found in the level, such as those already gone, are
				// skipped.
				Entity e = level.getEntity(id);
				if (e == null) continue;
				// Kill goes through the entity's death; otherwise placed story NPCs go through the
				// placement API and all others are discarded.
				if (kill) {
					e.kill(level);
				} else if (e instanceof StoryNpc story && story.placed()) {
					StoryNpcPlacement.remove(level.getServer(), id);
				} else {
					e.discard();
				}
			}
		});
	}

	// -- Measurement ----------------------------------------------------------

	private static ThreadMXBean tmx() {
		// The com.sun.management variant adds per-thread allocated bytes to the standard bean.
		return (ThreadMXBean) ManagementFactory.getThreadMXBean();
	}

	private static long[] gc() {
		long c = 0, t = 0;
		for (GarbageCollectorMXBean b : ManagementFactory.getGarbageCollectorMXBeans()) {
			// Clamps at zero because a collector reports -1 when its count or time is undefined.
			c += Math.max(0, b.getCollectionCount());
			t += Math.max(0, b.getCollectionTime());
		}
		return new long[]{ c, t };
	}

	private static void beginWindow(Minecraft mc, String name) {
		windowName = name;
		// Clears the frame accumulators; lastPreNs zero makes the window's first frame start a
		// fresh interval.
		FRAME_MS.clear();
		frames = 0;
		renderNs = 0;
		lastPreNs = 0;
		ThreadMXBean t = tmx();
		cpu0 = t.getThreadCpuTime(renderThread);
		alloc0 = t.getThreadAllocatedBytes(renderThread);
		sCpu0 = serverThread < 0 ? 0 : t.getThreadCpuTime(serverThread);
		sAlloc0 = serverThread < 0 ? 0 : t.getThreadAllocatedBytes(serverThread);
		long[] g = gc();
		gcCount0 = g[0];
		gcMs0 = g[1];
		// Server tick baseline; endWindow divides server CPU and allocation by the ticks run since
		// then.
		sTicks0 = mc.getSingleplayerServer().getTickCount();
		windowStartNs = System.nanoTime();
		windowStartEpoch = System.currentTimeMillis();
		// Census of the NPCs around the player at window start.
		server(mc, sp -> {
			int total = 0;
			int drawn = 0;
			int fighting = 0;
			int generated = 0;
			int enemies = 0;
			for (HumanNpcEntity npc : sp.level().getEntitiesOfClass(HumanNpcEntity.class, sp.getBoundingBox().inflate(300))) {
				total++;
				if (npc.drawn()) drawn++;
				if (npc.fighting()) fighting++;
				if (npc.generated()) generated++;
				if (npc.enemy()) enemies++;
			}
			SERVER_SNAPSHOT.put("window_start_npcs", "total=" + total + " drawn=" + drawn + " fighting=" + fighting
					+ " generated=" + generated + " enemies=" + enemies);
		});
		// Sampling starts only after every baseline is taken.
		sampling = true;
	}

	private static void endWindow(Minecraft mc, String name) {
		// Stops sampling first so frame events no longer change the counters while they are read.
		sampling = false;
		long wallNs = System.nanoTime() - windowStartNs;
		ThreadMXBean t = tmx();
		long cpu = t.getThreadCpuTime(renderThread) - cpu0;
		long alloc = t.getThreadAllocatedBytes(renderThread) - alloc0;
		long sCpu = serverThread < 0 ? 0 : t.getThreadCpuTime(serverThread) - sCpu0;
		long sAlloc = serverThread < 0 ? 0 : t.getThreadAllocatedBytes(serverThread) - sAlloc0;
		long[] g = gc();
		// At least one tick, so the per-tick figures never divide by zero.
		long sTicks = Math.max(1, mc.getSingleplayerServer().getTickCount() - sTicks0);
		List<Double> sorted = new ArrayList<>(FRAME_MS);
		sorted.sort(Double::compare);

		Map<String, Object> r = new LinkedHashMap<>();
		r.put("window", name);
		r.put("epoch_start_ms", windowStartEpoch);
		r.put("epoch_end_ms", System.currentTimeMillis());
		r.put("seconds", round(wallNs / 1e9));
		r.put("frames", frames);
		// 300 frames over 5.0 seconds of wall time gives 60.0.
		r.put("fps_avg", round(frames / (wallNs / 1e9)));
		// Average frame time comes from wall time over frames, not from the mean of FRAME_MS.
		r.put("frame_ms_avg", round((wallNs / 1e6) / Math.max(1, frames)));
		r.put("frame_ms_p50", round(pct(sorted, 0.50)));
		r.put("frame_ms_p95", round(pct(sorted, 0.95)));
		r.put("frame_ms_p99", round(pct(sorted, 0.99)));
		r.put("frame_ms_max", round(sorted.isEmpty() ? 0 : sorted.get(sorted.size() - 1)));
		r.put("render_call_ms_avg", round((renderNs / 1e6) / Math.max(1, frames)));
		r.put("render_thread_cpu_ms_per_frame", round((cpu / 1e6) / Math.max(1, frames)));
		// 4.0 seconds of render-thread CPU over 5.0 seconds of wall time gives 0.8.
		r.put("render_thread_cpu_share_of_wall", round((double) cpu / wallNs));
		r.put("render_thread_alloc_kb_per_frame", round((alloc / 1024.0) / Math.max(1, frames)));
		r.put("server_ticks", sTicks);
		r.put("server_thread_cpu_ms_per_tick", round((sCpu / 1e6) / sTicks));
		r.put("server_thread_alloc_kb_per_tick", round((sAlloc / 1024.0) / sTicks));
		// The server's own running average, not limited to this window.
		r.put("server_avg_tick_ms_reported", round(mc.getSingleplayerServer().getAverageTickTimeNanos() / 1e6));
		r.put("gc_collections", g[0] - gcCount0);
		r.put("gc_ms", g[1] - gcMs0);
		MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		// Heap in whole MiB, read without forcing a collection, unlike checkpoint.
		r.put("heap_used_mb_no_gc", heap.getUsed() >> 20);
		r.put("client_entities", mc.level.getEntityCount());
		r.put("client_human_npcs", countClientNpcs(mc));
		r.put("caches", caches());
		r.put("server_snapshot", new LinkedHashMap<>(SERVER_SNAPSHOT));
		RESULTS.add(r);
		// The file is rewritten after every window.
		writeReport();
		BleachcraftMod.LOGGER.info("[npc-perf] {} fps {} frame {} ms (p99 {}), render cpu {} ms/frame, alloc {} KB/frame, server cpu {} ms/tick",
				name, r.get("fps_avg"), r.get("frame_ms_avg"), r.get("frame_ms_p99"), r.get("render_thread_cpu_ms_per_frame"),
				r.get("render_thread_alloc_kb_per_frame"), r.get("server_thread_cpu_ms_per_tick"));
	}

	private static int countClientNpcs(Minecraft mc) {
		int n = 0;
		// Counts only the entities the client level offers for rendering.
		for (Entity e : mc.level.entitiesForRendering()) {
			if (e instanceof HumanNpcEntity) n++;
		}
		return n;
	}

	private static double pct(List<Double> sorted, double p) {
		if (sorted.isEmpty()) return 0;
		// Nearest rank by floor(p * n), clamped to the last entry; with 200 frames p95 is index
		// 190 and p99 index 198, and with one frame every percentile is that frame.
		return sorted.get(Math.min(sorted.size() - 1, (int) Math.floor(p * sorted.size())));
	}

	private static Map<String, Integer> caches() {
		Map<String, Integer> out = new LinkedHashMap<>();
		for (String name : CACHE_CLASSES) {
			try {
				// Loads the class without initialising it here; a missing class ends up in the
				// catch.
				Class<?> c = Class.forName(P + name, false, NpcPerfClientAudit.class.getClassLoader());
				for (Field f : c.getDeclaredFields()) {
					if (!Modifier.isStatic(f.getModifiers())) continue;
					// Only static fields whose declared type is a Map, a Collection or a fastutil
					// type; a null value, or one that is neither Map nor Collection, gets size -1
					// and is left out.
					if (!(Map.class.isAssignableFrom(f.getType()) || Collection.class.isAssignableFrom(f.getType())
							|| f.getType().getName().contains("fastutil"))) continue;
					f.setAccessible(true);
					Object v = f.get(null);
					int size = v instanceof Map<?, ?> m ? m.size() : v instanceof Collection<?> col ? col.size() : -1;
					if (size >= 0) out.put(c.getSimpleName() + "." + f.getName(), size);
				}
			} catch (Throwable ignored) {
				out.put(name, -1);
			}
		}
		// The vanilla texture registry keyed by path, with its DynamicTexture count.
		try {
			// Read by reflection from TextureManager's byPath field; if any of this fails, only
			// the -1 entry is written.
			Field field = TextureManager.class.getDeclaredField("byPath");
			field.setAccessible(true);
			Map<?, ?> map = (Map<?, ?>) field.get(Minecraft.getInstance().getTextureManager());
			int dynamic = 0;
			for (Object v : map.values()) {
				if (v instanceof DynamicTexture) dynamic++;
			}
			out.put("TextureManager.byPath", map.size());
			out.put("TextureManager.byPath.DynamicTexture", dynamic);
		} catch (Throwable x) {
			out.put("TextureManager.byPath", -1);
		}
		return out;
	}

	/**
	 * Runs on the client thread and blocks it for about 0.45 seconds of sleep, plus the histogram
	 * when asked for.
	 */
	private static void checkpoint(Minecraft mc, String tag, boolean histogram) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("checkpoint", tag);
		r.put("epoch_ms", System.currentTimeMillis());
		try {
			// Several forced collections before the retained heap is read.
			for (int i = 0; i < 3; i++) {
				System.gc();
				Thread.sleep(150);
			}
		} catch (InterruptedException ignored) {
			// Restores the interrupt flag, and the checkpoint goes on with whatever has been
			// collected so far.
			Thread.currentThread().interrupt();
		}
		MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
		r.put("heap_used_mb_after_gc", mem.getHeapMemoryUsage().getUsed() >> 20);
		r.put("heap_committed_mb", mem.getHeapMemoryUsage().getCommitted() >> 20);
		// Non-heap and direct/mapped pool heights.
		r.put("non_heap_used_mb", mem.getNonHeapMemoryUsage().getUsed() >> 20);
		for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
			// One entry per buffer pool, named after the pool, such as direct and mapped.
			r.put("buffer_pool_" + pool.getName() + "_mb", pool.getMemoryUsed() >> 20);
		}
		r.put("in_world", mc.level != null);
		if (mc.level != null) r.put("client_human_npcs", countClientNpcs(mc));
		r.put("relogs_done", relogs);
		r.put("caches", caches());
		if (histogram) r.put("histogram", histogram(tag));
		RESULTS.add(r);
		writeReport();
		BleachcraftMod.LOGGER.info("[npc-perf] checkpoint {} heap after gc {} MB", tag, r.get("heap_used_mb_after_gc"));
	}

	// -- JFR / HotSpot diagnostics (in-process, via the platform MBean) -------------

	/** Runs a HotSpot diagnostic command on a fresh daemon thread and waits for
	 *  it at most 90 seconds; the thread is shut down afterwards either way. */
	private static String diagnostic(String operation, String... args) throws Exception {
		// A new single-thread executor per call, marked daemon so it never keeps the JVM alive.
		ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "npc-perf-diagnostic");
			t.setDaemon(true);
			return t;
		});
		try {
			Future<String> future = executor.submit(() -> {
				MBeanServer server = ManagementFactory.getPlatformMBeanServer();
				ObjectName name = new ObjectName("com.sun.management:type=DiagnosticCommand");
				// DiagnosticCommand operations take one String[] argument, hence the wrapped args
				// and the matching signature.
				return String.valueOf(server.invoke(name, operation, new Object[]{ args },
						new String[]{ String[].class.getName() }));
			});
			// A timeout or a failure in the command is thrown to the caller, and both callers
			// record it in the report.
			return future.get(90, TimeUnit.SECONDS);
		} finally {
			executor.shutdownNow();
		}
	}

	private static void dumpJfr(String tag) {
		try {
			// Separators become forward slashes before the path is passed as the command's
			// filename argument.
			String file = Path.of(OUTPUT, "npcperf-" + tag + ".jfr").toAbsolutePath().toString()
					.replace(File.separatorChar, '/');
			String result = diagnostic("jfrDump", "filename=" + file);
			// Keeps at most the first 300 characters of the command's reply.
			REPORT.put("jfr_dump_" + tag, result.length() > 300 ? result.substring(0, 300) : result);
		} catch (Throwable x) {
			REPORT.put("jfr_dump_" + tag, "failed: " + x);
		}
	}

	/** Only the watched classes, two numbers each (instances, bytes). The full
	 *  histogram is written to the histograms directory. */
	private static Map<String, Object> histogram(String tag) {
		Map<String, Object> out = new LinkedHashMap<>();
		try {
			String text = diagnostic("gcClassHistogram");
			// Splits on any line break.
			List<String> lines = Arrays.asList(text.split("\\R"));
			Path dir = Path.of(OUTPUT, "histograms");
			Files.createDirectories(dir);
			// The full histogram goes to a file named after the tag, overwriting any earlier one
			// with the same tag.
			Files.write(dir.resolve(tag + ".txt"), lines, StandardCharsets.UTF_8);
			Map<String, String> wanted = new LinkedHashMap<>();
			for (String line : lines) {
				for (String key : HISTOGRAM_KEYS) {
					// A line may match several keys; lambda classes are skipped.
					if (line.contains(key) && !line.contains("$$Lambda")) {
						// "  313:        100500        2409600  com.example.Foo"
						String[] parts = line.trim().split("\\s+");
						// Columns are rank, instances, bytes and class name; merge keeps the first
						// value, so a class matched by two keys is recorded once.
						if (parts.length >= 4) wanted.merge(parts[3], parts[1] + " instances, " + parts[2] + " bytes",
								(a, b) -> a);
					}
				}
			}
			out.putAll(wanted);
			for (String line : lines) {
				// The histogram's Total line is kept as it stands.
				if (line.trim().startsWith("Total")) out.put("total_line", line.trim());
			}
		} catch (Throwable x) {
			out.put("error", x.toString());
		}
		return out;
	}

	// -- Plumbing -----------------------------------------------------------------

	private static void setOptions(Minecraft mc) {
		// The flag is set first, so the options are not applied again even if one of these calls
		// throws.
		optionsSet = true;
		mc.options.enableVsync().set(false);
		mc.options.framerateLimit().set(260);
		mc.options.renderDistance().set(8);
		mc.options.simulationDistance().set(8);
		mc.options.fov().set(110);
		mc.options.bobView().set(false);
		mc.options.setCameraType(CameraType.FIRST_PERSON);
		// Records the applied settings and the current window size in the report.
		REPORT.put("options", Map.of("vsync", false, "maxFps", 260, "renderDistance", 8,
				"simulationDistance", 8, "fov", 110, "window",
				mc.getWindow().getWidth() + "x" + mc.getWindow().getHeight()));
	}

	private static void createWorld(Minecraft mc) {
		created = true;
		// A millisecond timestamp in the name gives each run a new world folder.
		worldId = "MenuQa-NpcPerf-" + System.currentTimeMillis();
		REPORT.put("world", worldId);
		// Flat world preset with a random seed; the current screen is passed as the screen to
		// return to.
		mc.createWorldOpenFlows().createFreshLevel(worldId,
				new LevelSettings("NPC Perf QA", GameType.CREATIVE,
						LevelSettings.DifficultySettings.DEFAULT, true, WorldDataConfiguration.DEFAULT),
				WorldOptions.defaultWithRandomSeed(),
				registries -> registries.lookupOrThrow(Registries.WORLD_PRESET)
						.getOrThrow(WorldPresets.FLAT).value().createWorldDimensions(),
				mc.gui.screen());
	}

	private static void markWorld(Minecraft mc) {
		try {
			// Writes a marker file in the world's root folder; any failure is stored in the report
			// and the run goes on.
			Path root = mc.getSingleplayerServer().getWorldPath(LevelResource.ROOT)
					.toAbsolutePath().normalize();
			REPORT.put("world_path", root.toString());
			Files.writeString(root.resolve(".bleachcraft-npcperf-qa"),
					"Disposable NPC perf/leak audit world (NpcPerfClientAudit), created " + Instant.now() + "\n");
		} catch (Exception x) {
			REPORT.put("marker_error", x.toString());
		}
	}

	/**
	 * Requires mc.player to be present when called; the work is queued on the server thread.
	 */
	private static void server(Minecraft mc, Consumer<ServerPlayer> work) {
		IntegratedServer server = mc.getSingleplayerServer();
		UUID id = mc.player.getUUID();
		server.execute(() -> {
			// The player is looked up by UUID when the task runs; if they are gone, the work is
			// dropped.
			ServerPlayer sp = server.getPlayerList().getPlayer(id);
			if (sp != null) {
				// Failures are logged and noted in the snapshot but do not stop the audit.
				try {
					work.accept(sp);
				} catch (RuntimeException x) {
					BleachcraftMod.LOGGER.error("[npc-perf] server work failed", x);
					SERVER_SNAPSHOT.put("error", x.toString());
				}
			}
		});
	}

	private static double round(double v) {
		// Rounds to three decimals, so 16.66666 becomes 16.667.
		return Math.round(v * 1000.0) / 1000.0;
	}

	private static void writeReport() {
		try {
			// Copies the report state, then serialises it with null values kept and the whole file
			// rewritten.
			Map<String, Object> out = new LinkedHashMap<>(REPORT);
			out.put("results", new ArrayList<>(RESULTS));
			Files.createDirectories(Path.of(OUTPUT));
			Files.writeString(Path.of(OUTPUT, "npc-perf-audit.json"),
					new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(out));
		} catch (Exception e) {
			BleachcraftMod.LOGGER.error("[npc-perf] report", e);
		}
	}

	private static void finish(Minecraft mc, Throwable failure) {
		// Runs at most once, whether the script ended or a failure came in.
		if (finished) return;
		finished = true;
		sampling = false;
		REPORT.put("status", failure == null ? "done" : "failed");
		if (failure != null) {
			REPORT.put("failure", failure.toString() + " at step " + (current == null ? "?" : current.name()));
			BleachcraftMod.LOGGER.error("[npc-perf] audit", failure);
		}
		// Thread ids are stored so the CPU and allocation figures can be matched to threads in the
		// JFR dumps.
		REPORT.put("thread_ids", Arrays.asList(renderThread, serverThread));
		writeReport();
		// Stops the client once the final report is written.
		mc.stop();
	}
}
