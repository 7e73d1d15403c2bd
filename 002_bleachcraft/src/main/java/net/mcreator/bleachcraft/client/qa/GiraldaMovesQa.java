/*
 * Runs a scripted in-game check of the Giralda moves on a flat test floor and reports PASS and
 * FAIL lines through an Out for each step. plan hands a Sink timed server steps, client steps and
 * screenshot captures, section by section. Each section places named dummy vindicators, casts a
 * move through the real dispatcher and queues cues timed either on the move's clip clock or on the
 * start of a route step. A server tick listener takes that clock from the move's run start, fires
 * the cues, presses route keys and tracks the glide and body flights, while a damage listener
 * records hits on tagged bodies. Freeze cues stop the game ticks and leave a label in NOTE; the
 * client tick listener waits for each beat's label, shoots its views and unfreezes.
 */
package net.mcreator.bleachcraft.client.qa;

import com.geckolib.cache.GeckoLibResources;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftGameRules;
import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RandomZanpakutoGrant;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.arrancar.ResurreccionMoveDispatcher;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaBeaks;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaClientBeaks;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaClientCasts;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaHover;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaMoves;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaMovesServer;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaTracks;
import net.mcreator.bleachcraft.ability.arrancar.giralda.GiraldaUtils;
import net.mcreator.bleachcraft.client.render.player.GiraldaLook;
import net.mcreator.bleachcraft.client.render.player.HumanoidWeaponAnimations;
import net.mcreator.bleachcraft.client.render.player.ResurreccionOutfitLayer;
import net.mcreator.bleachcraft.client.vfx.GiraldaBeaksClient;
import net.mcreator.bleachcraft.combat.control.AirHoldService;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarGlobalBuffer;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.mcreator.bleachcraft.combat.scaling.DamageScaling;
import net.mcreator.bleachcraft.combat.status.BleachStatusService;
import net.mcreator.bleachcraft.combat.status.BleachStatusType;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuColor;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.BattleStagedMovePayload;
import net.mcreator.bleachcraft.server.AwakenServerHandler;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

final class GiraldaMovesQa {
	/**
	 * Tag put on every dummy and on the camera stand. purgeStrays spares entities that carry it,
	 * and onDamage records hits only on them.
	 */
	static final String TAG = "giralda_qa";
	/**
	 * Custom name of the invisible armor stand spawned in setup; view finds the side and front
	 * camera by this name.
	 */
	static final String CAM = "gl_cam";
	/**
	 * Cooldown domain under which the staged slots' cooldowns are read by the checks and cleared
	 * by prep.
	 */
	static final String DOMAIN = "arrancar_giralda";
	/**
	 * The spot he stands on in every section. Bodies are placed relative to it, with +x as his
	 * left and +z as ahead, since he stands at yaw 0.
	 */
	static final Vec3 O = new Vec3(0.5, -60.0, 0.5);
	/**
	 * Feet height on the floor that setup fills at -61; every "up" in the checks is y minus this.
	 */
	static final int GROUND = -60;
	/**
	 * Staged key indices as keyIndex hands them to the dispatcher; the section casts pass the same
	 * numbers directly, 0 for R up to 4 for C.
	 */
	static final int KEY_R = 0;
	static final int KEY_G = 1;
	static final int KEY_Z = 2;
	static final int KEY_X = 3;
	static final int KEY_C = 4;
	/**
	 * Seconds reserved per beat when a section's end time is sized; runBeats and routeSection
	 * scale it by 1, 0.75 or 0.5 for three, two or one views.
	 */
	static final float BEAT_BUDGET = 2.4F;
	/**
	 * View sets a beat is shot from. ONE holds an empty name, so onClientTick neither switches the
	 * view nor adds a suffix to the shot's name.
	 */
	static final String[] THREE = { "back", "side", "front" };
	static final String[] TWO = { "back", "side" };
	static final String[] ONE = { "" };
	/**
	 * Gravity modifier ids that hasMod looks for: BODY_HOLD on a bitten or held body, ROOT_HOLD on
	 * him.
	 */
	static final Identifier BODY_HOLD = Identifier.fromNamespaceAndPath("bleachcraft", "giralda_body_hold");
	static final Identifier ROOT_HOLD = Identifier.fromNamespaceAndPath("bleachcraft", "giralda_root_hold");
	static final float END = 1.2F;

	private GiraldaMovesQa() {
	}

	/**
	 * Collects one step's log and failures. check writes a PASS or FAIL line and appends the
	 * description to failures only when it fails.
	 */
	record Out(List<String> log, List<String> failures) {
		void log(String line) {
			// Locked because cues on the server thread and beats on the client thread can log into
			// the same Out.
			synchronized (log) {
				log.add(line);
			}
			BleachcraftMod.LOGGER.info("[giralda-qa] {}", line);
		}

		void check(boolean ok, String what) {
			log((ok ? "PASS " : "FAIL ") + what);
			if (!ok)
				failures.add(what);
		}
	}

	/**
	 * The schedule that plan writes into: timed server and client steps, screenshot captures and
	 * named clocks. Each section opens with clock and gives its later steps small times in
	 * seconds, such as 0.10 to place and 0.50 to cast, so the times count within that section.
	 */
	interface Sink {
		void server(String name, float at, BiConsumer<ServerPlayer, Out> cue);

		void client(String name, float at, BiConsumer<Minecraft, Out> cue);

		void capture(String name, float at);

		void clock(String name);
	}

	/**
	 * One damage event on a tagged body: the body's name, the damage dealt and the game tick it
	 * landed on.
	 */
	record Hit(String name, float amount, long tick) {
		@Override
		public String toString() {
			// Prints the tick relative to the script's clock once that clock is set. For example,
			// 8 damage on game tick 1007 with the move run from 1000 reads 8.00@t7.
			long base = scriptBase;
			return String.format(Locale.ROOT, "%.2f@t%d", amount, base == Long.MIN_VALUE ? tick : tick - base);
		}
	}

	/**
	 * A one-shot action that falls due once the clip tick, counted from scriptBase, reaches tick.
	 * onServerTick sets done before running the action, so it fires once.
	 */
	private static final class Cue {
		final int tick;
		final String name;
		final Consumer<ServerPlayer> action;
		volatile boolean done;

		Cue(int tick, String name, Consumer<ServerPlayer> action) {
			this.tick = tick;
			this.name = name;
			this.action = action;
		}
	}

	// A cue timed from the start of a route step instead of the script's clock
	private static final class StepCue {
		/**
		 * The route step whose start begins the count, and the number of ticks after that start at
		 * which the action runs.
		 */
		final int step;
		final int offset;
		final String name;
		final Consumer<ServerPlayer> action;
		volatile boolean done;

		StepCue(int step, int offset, String name, Consumer<ServerPlayer> action) {
			this.step = step;
			this.offset = offset;
			this.name = name;
			this.action = action;
		}
	}

	// A frozen beat the client shoots from each of its views
	private static final class Beat {
		final String base;
		/**
		 * The freeze label this beat waits for: move id @ clip tick for a single move, or
		 * route#step+offset for a route, matching what freezeOn writes.
		 */
		final String want;
		final String[] views;
		/**
		 * Whether this beat also checks that the mouse can still turn him mid-cast.
		 */
		boolean cam;
		/**
		 * -1 until its freeze is seen, then the index of the view being shot; once it passes the
		 * last view, the beat finishes.
		 */
		int phase = -1;
		/**
		 * wait is the number of client ticks to idle before the next action; waited counts ticks
		 * spent waiting for the freeze.
		 */
		int wait;
		int waited;
		/**
		 * switched marks that the current view is set and ready to shoot; turned and yawBefore
		 * carry the camera-turn check across two ticks.
		 */
		boolean switched;
		boolean turned;
		float yawBefore;

		Beat(String base, String want, String[] views, boolean cam) {
			this.base = base;
			this.want = want;
			this.views = views;
			this.cam = cam;
		}
	}

	/**
	 * A key route in flight. stepRoute presses each step's key on its beat and fills the per-step
	 * arrays, which report and the step cues then read.
	 */
	private static final class Route {
		final String id;
		final String body;
		final Out out;
		final List<String> steps;
		/**
		 * moves holds the wanted move for each clip name, or null for a clip that is no move; got
		 * holds the move that actually started, which can differ for an X step.
		 */
		final GiraldaMoves.Move[] moves;
		final GiraldaMoves.Move[] got;
		/**
		 * starts is the game tick each step's run began, at the tick its key fell due, and slips
		 * how many ticks late it started; MIN values mark steps that were never reached.
		 */
		final long[] starts;
		final long[] at;
		final int[] slips;
		/**
		 * Game tick the route was started on. Step 0 falls due on it, and the logged step times
		 * are relative to it.
		 */
		final long from;
		/**
		 * Index of the next step to press; reaching steps.size() means every step started.
		 */
		int next;
		/**
		 * firstTry marks the first press of the current step so its state is logged once; lastTry
		 * keeps presses to one per game tick.
		 */
		long firstTry = Long.MIN_VALUE;
		long lastTry = Long.MIN_VALUE;
		/**
		 * Game tick on which stepRoute turns him toward the body again, set from the Cero's fire
		 * time.
		 */
		long reaimAt = Long.MIN_VALUE;
		boolean done;

		Route(String id, String body, List<String> steps, long from, Out out) {
			this.id = id;
			this.body = body;
			this.steps = steps;
			this.from = from;
			this.out = out;
			int n = steps.size();
			moves = new GiraldaMoves.Move[n];
			got = new GiraldaMoves.Move[n];
			starts = new long[n];
			at = new long[n];
			slips = new int[n];
			for (int i = 0; i < n; i++) {
				moves[i] = GiraldaMoves.Move.byClip(steps.get(i));
				starts[i] = Long.MIN_VALUE;
				at[i] = Long.MIN_VALUE;
				slips[i] = Integer.MIN_VALUE;
			}
		}
	}

	/**
	 * Per-body flight state for watch: whether it is airborne, for how long, where it left the
	 * ground, and when and with how many hits it last landed. posed and bounced keep each fault to
	 * one report.
	 */
	private static final class Watch {
		boolean air;
		boolean posed;
		boolean bounced;
		int airTicks;
		int hitsAtLand;
		Vec3 lift;
		long landedAt = Long.MIN_VALUE;
	}

	/**
	 * The glide's record: server heights sampled by tickGlide and client heights sampled by
	 * clientTick, both read by the glide report.
	 */
	private static final class Glide {
		final long start;
		final double y0;
		final float health0;
		/**
		 * The last two server heights, so a drop can be averaged over two ticks.
		 */
		double y1;
		double y2 = Double.NaN;
		double maxDrop;
		/**
		 * Ticks from the start until he is 2 blocks lower, and until he lands; -1 until reached.
		 */
		long twoBlocks = -1L;
		long landed = -1L;
		final StringBuilder samples = new StringBuilder();
		/**
		 * Written on the client thread and read by the server-side report.
		 */
		volatile double clientY = Double.NaN;
		volatile double clientMaxDrop;
		volatile int clientTicks;

		// Drops of 2 or more in one tick are the teleport, not the glide
		void clientTick(double y) {
			if (!Double.isNaN(clientY) && clientY - y < 2.0)
				clientMaxDrop = Math.max(clientMaxDrop, clientY - y);
			clientY = y;
			clientTicks++;
		}

		Glide(long start, double y0, float health0) {
			this.start = start;
			this.y0 = y0;
			y1 = y0;
			this.health0 = health0;
		}
	}

	/**
	 * Every recorded hit in order of arrival; prep clears it for each section.
	 */
	private static final List<Hit> HITS = new CopyOnWriteArrayList<>();
	/**
	 * Body name to entity id, and the reverse map for onDamage; both are filled only when the
	 * spawn succeeded.
	 */
	private static final Map<String, UUID> TARGETS = new ConcurrentHashMap<>();
	private static final Map<UUID, String> NAMES = new ConcurrentHashMap<>();
	/**
	 * Loose notes shared between threads and cues: frozen (labels joined with |), frozen_tick,
	 * recue, arrow, bodies, strays and per-section readings.
	 */
	private static final Map<String, Object> NOTE = new ConcurrentHashMap<>();
	/**
	 * Cues on the move's clip clock, cleared by script; the step cues below are cleared by both
	 * script and prep.
	 */
	private static final List<Cue> CUES = new CopyOnWriteArrayList<>();
	private static final List<StepCue> STEP_CUES = new CopyOnWriteArrayList<>();
	/**
	 * Beats the client still has to shoot, head first; a section's client step fills it just
	 * before the cast.
	 */
	private static final ConcurrentLinkedDeque<Beat> BEATS = new ConcurrentLinkedDeque<>();
	/**
	 * Extra client checks keyed by beat name; seen runs the matching one once that beat freezes.
	 */
	private static final Map<String, BiConsumer<Minecraft, Out>> BEAT_CHECKS = new ConcurrentHashMap<>();
	static final double M1_TARGET = 2.6;
	/**
	 * Flight trackers per body name, cleared by prep.
	 */
	private static final Map<String, Watch> WATCH = new ConcurrentHashMap<>();
	/**
	 * The z row and height of each solid wall built, so that prep can fill it back with air.
	 */
	private static final List<int[]> WALLS = new CopyOnWriteArrayList<>();
	/**
	 * The move whose run start sets the clip clock; while it is null, no cue fires and watch stays
	 * idle.
	 */
	private static volatile GiraldaMoves.Move scriptMove;
	/**
	 * Game tick the scripted move's run began. It stays Long.MIN_VALUE until onServerTick first
	 * sees a run start, and it moves when Z's counter re-cues.
	 */
	private static volatile long scriptBase = Long.MIN_VALUE;
	private static volatile Out scriptOut;
	private static volatile Out clientOut;
	/**
	 * Set while a screenshot is being written; onClientTick takes no step until the callback
	 * clears it.
	 */
	private static volatile boolean shotPending;
	private static volatile Route route;
	private static volatile Glide glide;
	/**
	 * Release timing: releaseBase is the press tick, and swapAt and activeAt hold the elapsed
	 * ticks at which the visuals and the active flag first showed, -1 until then.
	 */
	private static volatile long releaseBase = Long.MIN_VALUE;
	private static volatile long swapAt = -1L;
	private static volatile long activeAt = -1L;
	/**
	 * Side camera: the x and z it looks at, how far along -x it stands and how high. The default
	 * {0.5, 1.5, 6.0, 1.6} looks at (0.5, -59, 1.5) from (-5.5, -58.4, 1.5).
	 */
	private static volatile double[] side = { 0.5, 1.5, 6.0, 1.6 };
	/**
	 * Last game tick the server listener saw. Frozen ticks repeat it, so the recorders advance
	 * only when it changes.
	 */
	private static long lastTick = Long.MIN_VALUE;
	/**
	 * Keep each listener registered once, however many times plan runs.
	 */
	private static boolean serverHooks;
	private static boolean clientHooks;

	/**
	 * Runs setup, each move section in turn and the logout and dimension resets, then the end
	 * checks. The death reset comes last because it seals the release that every earlier section
	 * needs, and the final checks read that sealed state.
	 */
	static void plan(Sink layers) {
		layers.clock("setup_clock");
		layers.server("setup", 0.30F, GiraldaMovesQa::setup);
		layers.client("client_setup", 1.20F, (mc, out) -> {
			clientOut = out;
			// The client tick listener is added once; a later run reuses it.
			if (!clientHooks) {
				clientHooks = true;
				NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, GiraldaMovesQa::onClientTick);
			}
			// Beats shot from the back view use this third-person camera, and view switches away
			// and back from it.
			mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			// toggle flips the hud, so it is called only while the hud shows.
			if (!mc.gui.hud.isHidden())
				mc.gui.hud.toggle();
			// Keeps the game running when the window loses focus during the run.
			mc.options.pauseOnLostFocus = false;
			out.log("client: hud hidden, reiatsu "
					+ Integer.toHexString(AppearanceVariables.get(mc.player).getReiatsuVisualProfile().primaryColor().rgb()));
		});
		layers.server("setup_check", 1.60F, (sp, out) -> {
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
			out.check(GiraldaUtils.hasGiralda(sp) && GiraldaResurreccionServer.handlesPlayer(sp), "an Arrancar holding Giralda (race " + vars.Race
					+ ", release " + vars.CurrentResurreccion + ", stage " + vars.ArrancarStage + ")");
			// The bake counts as loaded with at least 15 clips and the giralda_paso track present.
			out.check(GiraldaMoves.clips().size() >= 15 && GiraldaTracks.track("giralda_paso") != null, "the bake is loaded (" + GiraldaMoves.clips().size()
					+ " clips, routes " + GiraldaMoves.routes().keySet() + ")");
			out.log("NPC stuns dodgeable: not applicable here (no NPC caster; GiraldaMovesServer runs DodgeRule only for an NPC caster's beaks)");
		});
		release(layers);
		stance(layers);
		savate(layers);
		picotear(layers);
		doble(layers);
		paso(layers);
		cuello(layers);
		pasoAir(layers);
		baronArrow(layers);
		baronBlow(layers);
		baronUnprovoked(layers);
		cero(layers);
		ave(layers);
		menton(layers);
		pico(layers);
		baronRoute(layers);
		aveRoute(layers);
		// Each reset builds the platform event by hand and passes it straight to the server
		// handler, so no real logout or dimension change takes place.
		reset(layers, "giralda_18_reset_logout", "rl", "logout",
				sp -> GiraldaMovesServer.onLoggedOut(new PlayerEvent.PlayerLoggedOutEvent(sp)));
		reset(layers, "giralda_19_reset_dimension", "rdim", "dimension change",
				sp -> GiraldaMovesServer.onChangedDimension(new PlayerEvent.PlayerChangedDimensionEvent(sp, Level.OVERWORLD, Level.NETHER)));
		layers.clock("end_clock");
		layers.client("end_client", 0.30F, (mc, out) -> {
			// Every queued beat should have been shot and polled by this point.
			out.check(BEATS.isEmpty(), "every frozen beat was shot (" + BEATS.size() + " left)");
			out.log("client at the end: " + GiraldaBeaksClient.debugSummary() + " | vfx " + vfxSummary());
			// Leaves the client on his own back view.
			view(mc, "back");
		});
		layers.server("end_server", 0.50F, (sp, out) -> {
			scriptMove = null;
			route = null;
			// Clears any freeze still standing before the last checks.
			cmd(sp, "tick unfreeze");
			out.log("strays removed over the run: " + NOTE.getOrDefault("strays", 0));
			out.check(GiraldaResurreccionServer.isActive(sp),
					"still released at the end (Mode Meter " + fmt(BleachcraftModVariables.get(sp).ModeMeter) + ")");
		});
		// The death handlers get the same built death event; this ends the release, so it runs
		// after the end checks.
		reset(layers, "giralda_20_reset_death", "rdeath", "death", sp -> {
			LivingDeathEvent death = new LivingDeathEvent(sp, sp.damageSources().generic());
			GiraldaMovesServer.onDeath(death);
			GiraldaResurreccionServer.onGiraldaDeath(death);
		});
		layers.clock("final_clock");
		layers.server("final_server", 0.20F, (sp, out) -> {
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
			out.check(!GiraldaResurreccionServer.isActive(sp) && !vars.GiraldaActive && !vars.GiraldaTransformVisuals,
					"death seals the release (active " + vars.GiraldaActive + ", visuals " + vars.GiraldaTransformVisuals + ")");
			out.check(!GiraldaHover.applied(sp), "the hover's modifiers go with the release");
			cmd(sp, "tick unfreeze");
		});
		layers.client("final_client", 0.50F, (mc, out) -> {
			view(mc, "back");
			// Gives the hud back, toggling only if it is still hidden.
			if (mc.gui.hud.isHidden())
				mc.gui.hud.toggle();
		});
	}

	/// --- Sections -------------------------------------------------------

	private static void release(Sink s) {
		// Release beats freeze at clip ticks of the release and are shot once each from the back
		// view, while the client checks the sealed sword, the outfit and the beaks on six of them.
		s.clock("release_clock");
		String tag = "giralda_01_release";
		// Clip ticks to freeze on, paired by index with what. Beat i takes the name index i+1, so
		// rel[1] = 9 becomes beat 02, "drawn", at 0.45 s.
		int[] rel = { 5, 9, 14, 20, 23, 26, 28, 34, 42, 52 };
		String[] what = { "close", "drawn", "rise", "rising", "swap", "burst", "after_burst", "beaks", "peck", "stance" };
		// Beat 2 freezes at tick 9, when the sword should be between 0.2 and 0.34 of the way out.
		BEAT_CHECKS.put(beatName(tag, 2, "drawn"), (mc, out) -> {
			double d = GiraldaLook.sealedDraw(mc.player);
			out.check(d > 0.2 && d < 0.34, "0.45 s: the sealed sword comes out of its sheath (" + fmt(d) + " of the blade; a third by 0.5 s)");
		});
		BEAT_CHECKS.put(beatName(tag, 4, "rising"), (mc, out) -> {
			double d = GiraldaLook.sealedDraw(mc.player);
			out.check(Math.abs(d - 1.0 / 3) < 0.02, "1.0 s, before the swap: the sealed sword a third drawn (" + fmt(d) + ")");
		});
		BEAT_CHECKS.put(beatName(tag, 7, "after_burst"), (mc, out) -> {
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(mc.player);
			ResurreccionOutfitLayer.Outfit outfit = ResurreccionOutfitLayer.outfit(vars, false);
			out.check(outfit != null && GiraldaLook.isOutfit(outfit.model()),
					"the client draws res_dordoni after the swap (" + (outfit == null ? "none" : outfit.model()) + ")");
			out.check(GiraldaLook.sealedDraw(mc.player) == 0, "the sealed sword is gone after the swap");
			out.check(GiraldaBeaksClient.live() >= 1, "the client simulates his beaks after the swap (" + GiraldaBeaksClient.live() + ")");
		});
		BEAT_CHECKS.put(beatName(tag, 8, "beaks"), (mc, out) -> {
			GiraldaClientBeaks.Snapshot beaks = GiraldaClientBeaks.get(mc.player.getId());
			out.check(beaks != null && beaks.left() != null && beaks.right() != null
					&& beaks.left().shown() && beaks.right().shown(), "1.7 s: both beaks are forming (" + beaks(beaks) + ")");
		});
		BEAT_CHECKS.put(beatName(tag, 9, "peck"), (mc, out) -> {
			GiraldaClientBeaks.Snapshot beaks = GiraldaClientBeaks.get(mc.player.getId());
			out.log("2.1 s: the release's peck: " + beaks(beaks));
		});
		BEAT_CHECKS.put(beatName(tag, 10, "stance"), (mc, out) -> {
			GiraldaClientBeaks.Snapshot beaks = GiraldaClientBeaks.get(mc.player.getId());
			out.check(beaks != null && beaks.left() != null && beaks.right() != null
					&& !drawn(beaks.left()) && !drawn(beaks.right()),
					"2.6 s: both beaks are drawn back into the spouts (" + beaks(beaks) + ")");
		});
		// A camAt of -1 gives no beat the camera-turn check.
		float end = runBeats(s, tag, 0.20F, GiraldaMoves.Move.RELEASE, rel, what, ONE, -1);
		s.server("release_place", 0.10F, (sp, out) -> {
			// Faces the body 6 ahead; the side camera looks at z 3 from 8 back along -x and 2.2
			// up.
			prep(sp, 0, pitchTo(6), new double[] { 0.5, 3.0, 8, 2.2 });
			place(sp, "rel", 0, 6);
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
			vars.ModeMeter = 1000.0;
			vars.syncPlayerVariables(sp);
		});
		s.server("release_press", 0.20F, (sp, out) -> {
			// script clears the cues, so every cue and freeze below has to be registered after it.
			script(out, GiraldaMoves.Move.RELEASE);
			freezes(GiraldaMoves.Move.RELEASE, rel);
			LivingEntity dummy = target(sp, "rel");
			// The body's z before the peck, kept for the push check at tick 44.
			NOTE.put("rel_z0", dummy == null ? Double.NaN : dummy.getZ());
			cue(3, "release_held", p -> {
				BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(p);
				out.check(vars.GiraldaTransforming && !vars.GiraldaActive,
						"the release plays (GiraldaTransforming on, not yet active)");
				out.check(p.isInvulnerable(), "he is held invulnerable through the release");
				out.check(vars.WeaponSheathed && !WeaponDrawStateManager.isDrawn(p.getUUID()),
						"his sealed sword stays in its sheath on the server (WeaponSheathed " + vars.WeaponSheathed + ")");
				out.check(CombatControlService.isHardCc(p), "the release holds him (hard CC)");
			});
			cue(44, "release_peck", p -> {
				List<Hit> hits = hits("rel").get("rel");
				out.log("the release's peck: " + hits);
				// One hit of 6 within a tick of clip tick 42.
				out.check(hits.size() == 1 && hitIs(hits.get(0), 6) && Math.abs(rel(hits.get(0)) - 42) <= 1,
						"the release's right beak pecks the body 6 ahead for 6 at 2.12 s (t42): " + hits);
				LivingEntity e = target(p, "rel");
				double z0 = (Double) NOTE.getOrDefault("rel_z0", Double.NaN);
				// Pushed about 1.2 further along +z, with a tolerance of 0.45.
				out.check(e != null && Math.abs(e.getZ() - z0 - 1.2) < 0.45,
						"the peck pushes it 1.2 back (" + (e == null ? "gone" : fmt(e.getZ() - z0)) + ")");
			});
			cue(58, "release_flags", p -> {
				BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(p);
				// swapAt and activeAt count from releaseBase and are recorded by onServerTick.
				out.check(swapAt >= 22 && swapAt <= 24,
						"the release's swap (GiraldaTransformVisuals) at tick 23 (1.15 s): " + swapAt);
				out.check(activeAt >= 55 && activeAt <= 57,
						"the release ends (GiraldaActive) at tick 56 (2.8 s): " + activeAt);
				out.check(vars.GiraldaActive && !vars.GiraldaTransforming && vars.GiraldaTransformVisuals,
						"released: active, not transforming, visuals on");
				out.check(!p.isInvulnerable(), "the release lets go of his invulnerability");
				out.check(!CombatControlService.isHardCc(p), "the release lets go of him");
				out.check(GiraldaMovesServer.released(p), "GiraldaMovesServer sees him released");
			});
			// Set right before the press so elapsed ticks count from it; the two marks go back to
			// -1 so fresh readings are taken.
			releaseBase = now(sp);
			swapAt = -1L;
			activeAt = -1L;
			// The release press itself, the Shift + J named in the log.
			AwakenServerHandler.onAwakenPressed(sp, true);
			out.log("Shift + J pressed at " + releaseBase + " (Mode Meter " + fmt(BleachcraftModVariables.get(sp).ModeMeter) + ")");
		});
		s.server("release_end", end, (sp, out) -> sectionEnd(sp, out, tag));
	}

	// Released, he hovers: no fall damage and a slow glide down
	private static void stance(Sink s) {
		s.clock("stance_clock");
		s.server("stance_place", 0.10F, (sp, out) -> {
			// A close side camera looking at z 0.5 from 4.5 back and 1.4 up.
			prep(sp, 0, 10, new double[] { 0.5, 0.5, 4.5, 1.4 });
			out.check(GiraldaHover.hovers(sp) && GiraldaHover.applied(sp),
					"released, the hover is on: no fall damage, safe fall (GiraldaHover)");
		});
		s.client("stance_look", 0.50F, (mc, out) -> {
			HumanoidWeaponAnimations.Input input = HumanoidWeaponAnimations.capture(mc.player);
			out.check(input.family() == HumanoidWeaponAnimations.Family.GIRALDA, "the released stance is the GIRALDA family (" + input.family() + ")");
			out.check(HumanoidWeaponAnimations.hovers(input), "the stance hovers (giralda_idle carries the 0.35 lift)");
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(mc.player);
			ResurreccionOutfitLayer.Outfit outfit = ResurreccionOutfitLayer.outfit(vars, false);
			out.check(outfit != null && GeckoLibResources.getBakedModels().getModel(outfit.model()) != null,
					"res_dordoni's model is baked (" + (outfit == null ? "none" : outfit.model()) + ")");
			GiraldaClientBeaks.Snapshot beaks = GiraldaClientBeaks.get(mc.player.getId());
			out.check(GiraldaBeaksClient.live() >= 1 && beaks != null && beaks.left() != null && beaks.right() != null
					&& !drawn(beaks.left()) && !drawn(beaks.right()),
					"both beaks are drawn back into the spouts in the stance (" + beaks(beaks) + ")");
			out.log("stance: " + GiraldaBeaksClient.debugSummary() + " | vfx " + vfxSummary());
		});
		// views shoots back, side and front and returns the time when the camera is back behind
		// him.
		float end = views(s, "giralda_02_stance", 0.70F);
		// The glide: set off 8 up and watched on both sides until he lands
		s.server("glide_start", end + 0.30F, (sp, out) -> {
			// Zeroes motion so the drop starts from rest.
			sp.setDeltaMovement(Vec3.ZERO);
			// 8 blocks over the origin, at yaw 0 and pitch 10.
			sp.teleportTo(sp.level(), O.x, O.y + 8, O.z, Set.of(), 0, 10, false);
			// A fresh record with his start height and health; tickGlide and the client tick fill
			// it until landed is set.
			glide = new Glide(now(sp), O.y + 8, sp.getHealth());
			out.log("glide: off 8 blocks at " + now(sp));
		});
		s.capture("giralda_02_stance_glide_back", end + 1.10F);
		s.server("glide_report", end + 4.20F, (sp, out) -> {
			// Cleared first, so the recorders stop touching it.
			Glide g = glide;
			glide = null;
			if (g == null) {
				out.check(false, "the glide was watched");
				return;
			}
			out.log("glide: feet per tick " + g.samples);
			out.check(g.landed > 0, "he glides down 8 blocks and lands (" + g.landed + " ticks)");
			// The first 2 blocks should take 10 to 20 ticks, 0.5 to 1 s.
			out.check(g.twoBlocks >= 10 && g.twoBlocks <= 20, "the first 2 blocks take about 0.7 s (" + g.twoBlocks + " ticks)");
			// The client's largest one-tick drop is bounded at 0.37, and over 20 client ticks must
			// have been sampled; the server's two-tick average is only logged.
			out.check(g.clientTicks > 20 && g.clientMaxDrop <= 0.37,
					"the glide sinks no faster than 0.35 a tick (fastest " + fmt(g.clientMaxDrop)
							+ " in one of the client's " + g.clientTicks + " ticks; the server read " + fmt(g.maxDrop) + " over two ticks of its reports)");
			// Health may not fall by more than 0.01.
			out.check(sp.getHealth() >= g.health0 - 0.01F, "no fall damage (health " + fmt(g.health0) + " -> " + fmt(sp.getHealth()) + ")");
		});
	}

	// M1: the savate string from 2.6 off, M1 4 popping the body and M1 5 slamming it onto its feet
	private static void savate(Sink s) {
		String tag = "giralda_03_m1";
		// Route beats as {step, offset}: the route step index and the ticks after that step
		// started. For example, {3, 6} is 6 ticks into M1 4.
		int[][] beats = { { 0, 2 }, { 1, 3 }, { 2, 3 }, { 3, 2 }, { 3, 6 }, { 4, 4 }, { 4, 6 }, { 4, 14 } };
		String[] what = { "fouette", "chasse", "pirouette", "chin_pop", "popped", "leg_drop", "beak", "stunned" };
		// Beats 1 and 2 check which beak lashes: the right on M1 1 and the left on M1 2.
		BEAT_CHECKS.put(beatName(tag, 1, "fouette"), (mc, out) -> lashing(mc, out, 'R', "M1 1 (0.1 s): the right beak lashes"));
		BEAT_CHECKS.put(beatName(tag, 2, "chasse"), (mc, out) -> lashing(mc, out, 'L', "M1 2 (0.15 s): the left beak lashes"));
		// Runs the savate route from 2.6 off with no wall (back 0); the lambda adds step cues once
		// the Route exists.
		routeSection(s, tag, "savate", "m1", 2.6, 0, new double[] { 0.5, 1.6, 5.0, 1.5 }, beats,
				what, THREE, (sp, r) -> {
				Out out = r.out;
				// 5 ticks into step 3, M1 4, the body should be held in the air.
				stepCue(3, 5, "m1_popped", p -> {
					LivingEntity e = target(p, "m1");
					out.check(e != null && AirHoldService.isHeld(e), "M1 4 pops the body into AirHoldService (" + bodyState(e) + ")");
				});
				stepCue(4, 8, "m1_slammed", p -> {
					LivingEntity e = target(p, "m1");
					out.check(e != null && Math.abs(e.getY() - GROUND) < 0.12 && hitstun(e),
							"M1 5's leg drop and beak slam it onto its feet at the ground, stunned (" + bodyState(e) + ")");
				});
				stepCue(4, 16, "m1_report", p -> {
					List<Hit> hits = hits("m1").get("m1");
					// Expected lash damage: base 3, 3, 4, 3, 5 scaled by the Zanjutsu multiplier
					// plus the mode bonus. With a multiplier of 1.2 and a bonus of 0.5, M1 3
					// expects 4 x 1.2 + 0.5 = 5.3.
					float[] want = { kick(p, 3), kick(p, 3), kick(p, 4), kick(p, 3), kick(p, 5) };
					out.log(String.format(Locale.ROOT, "M1 hits %s (Zanjutsu x%.3f, mode bonus %.1f; beak 3 x the Zanjutsu)",
							hits, DamageScaling.meleeFor(p), bonus(p)));
					// Six hits in all: five lashes and the beak.
					out.check(hits.size() == 6, "the string lands five lashes from 2.6 off and M1 5's beak (" + hits.size() + ")");
					for (int i = 0; i < Math.min(5, hits.size()); i++)
						out.check(hitIs(hits.get(i), want[i]),
								String.format(Locale.ROOT, "M1 %d lashes for %.2f (%s)", i + 1, want[i], hits.get(i)));
					if (hits.size() >= 6) {
						// The beak takes 3 x the Zanjutsu multiplier and passes with or without
						// the mode bonus.
						float beak = (float) (3 * DamageScaling.meleeFor(p));
						out.check(hitIs(hits.get(5), beak) || hitIs(hits.get(5), beak + bonus(p)),
								String.format(Locale.ROOT, "M1 5's right beak strikes for %.2f (%s)", beak, hits.get(5)));
					}
				});
			}, null);
	}

	// C: the left beak bites the body, reels it up in front of him and holds it until it lets go
	private static void picotear(Sink s) {
		s.clock("c_clock");
		String tag = "giralda_04_c";
		// Clip ticks 4 to 35 to freeze on; camAt 4 gives the fifth beat, "held" at tick 30, the
		// camera-turn check.
		int[] cb = { 4, 7, 12, 17, 30, 35 };
		String[] what = { "strike", "bite", "reel", "reeled", "held", "let_go" };
		s.server("c_place", 0.10F, (sp, out) -> {
			prep(sp, 0, pitchTo(9), new double[] { 0.5, 5.0, 9.5, 2.2 });
			place(sp, "c", 0, 9);
		});
		// Beats are queued at 0.55, before the key is sent at 0.60.
		float end = runBeats(s, tag, 0.60F, GiraldaMoves.Move.PICOTEAR, cb, what, THREE, 4);
		// Armed at 0.50, before the key goes out at 0.60, so the cues and freezes are in place
		// when the run starts.
		s.server("c_arm", 0.50F, (sp, out) -> {
			script(out, GiraldaMoves.Move.PICOTEAR);
			freezes(GiraldaMoves.Move.PICOTEAR, cb);
			cue(1, "c_cast", p -> {
				// This cue fires one tick into the run, which needs runStart to have given the
				// clock.
				out.check(GiraldaMovesServer.runStart(p.getUUID(), GiraldaMoves.Move.PICOTEAR) != Long.MIN_VALUE,
						"C: the client's staged key packet casts El Uno Picotear");
				// Rei was filled to 10000 before the press, so the spend is 10000 minus what is
				// left.
				double spent = 10000.00 - BleachcraftModVariables.get(p).CurrentReiryoku;
				out.check(Math.abs(spent - 14) < 0.01, "C costs 14.0 Rei (spent " + fmt(spent) + ")");
				// C's cooldown should start at 240 ticks.
				cooldown(p, out, 4, 240, "C");
			});
			cue(8, "c_bite", p -> {
				LivingEntity c = target(p, "c");
				List<Hit> hits = hits("c").get("c");
				out.check(hits.size() == 1 && hitIs(hits.get(0), 8) && Math.abs(rel(hits.get(0)) - 7) <= 1,
						"C: the left beak strikes for 8 at 0.34 s (t7): " + hits);
				out.check(c != null && CombatControlService.isMovementLocked(c) && BleachStatusService.isActive(c, BleachStatusType.ROOT) && hasMod(c,
						BODY_HOLD),
						"C bites it: movement locked, Root shown, held up (" + bodyState(c) + ")");
			});
			cue(17, "c_reeled", p -> {
				LivingEntity c = target(p, "c");
				if (c == null) {
					out.check(false, "C's body is there after the reel");
					return;
				}
				// He faces +z, so ahead is the z difference and his right is -x.
				double ahead = c.getZ() - p.getZ();
				double right = -(c.getX() - p.getX());
				NOTE.put("c_held", c.position());
				out.log(String.format(Locale.ROOT, "C reeled: %.2f ahead, %.2f right, feet %.2f up (the mouth at 1.55 in his frame)",
						ahead, right, c.getY() - GROUND));
				// Within 0.35 of 1.30 ahead and 0.10 right, and more than 0.2 off the ground.
				out.check(Math.abs(ahead - 1.30) < 0.35 && Math.abs(right - 0.10) < 0.35 && c.getY() - GROUND > 0.2,
						String.format(Locale.ROOT, "C reels it to (0.1, 1.55, -1.3) in his frame by 0.78 s (%.2f ahead, %.2f right, %.2f up)", ahead, right,
								c.getY() - GROUND));
			});
			cue(30, "c_hold", p -> {
				LivingEntity c = target(p, "c");
				// The position noted at the reel; staying within 0.2 of it at tick 30 shows the
				// hold kept the body still.
				Vec3 was = (Vec3) NOTE.get("c_held");
				out.check(c != null && was != null && c.position().distanceTo(was) < 0.2 && CombatControlService.isMovementLocked(c)
						&& BleachStatusService.isActive(c, BleachStatusType.ROOT),
						"the bite still holds it at 1.5 s (" + bodyState(c) + ")");
			});
			cue(36, "c_free", p -> {
				LivingEntity c = target(p, "c");
				out.check(c != null && !CombatControlService.isMovementLocked(c) && !BleachStatusService.isActive(c, BleachStatusType.ROOT) && !hasMod(c,
						BODY_HOLD), "the beak lets go at 1.6 s: no lock, no Root, its gravity back (" + bodyState(c) + ")");
			});
			cue(50, "c_down", p -> {
				LivingEntity c = target(p, "c");
				out.check(c != null && Math.abs(c.getY() - GROUND) < 0.10, "let go, it comes down onto its feet (" + bodyState(c) + ")");
			});
		});
		// The press goes through the client's staged key packet
		s.client("c_key", 0.60F, (mc, out) -> {
			// Fills Rei on the server thread before the packet is sent.
			fillReiClient(mc);
			// Staged index 4 is C.
			ClientPacketDistributor.sendToServer(new BattleStagedMovePayload(4));
			out.log("C: the client's staged key packet sent");
		});
		s.server("c_end", end, (sp, out) -> sectionEnd(sp, out, tag));
	}

	// C again inside its window recasts Picotear Doble: the right beak slams the bitten body down and the left lets go
	private static void doble(Sink s) {
		s.clock("doble_clock");
		String tag = "giralda_05_doble";
		// Ticks on Picotear's clock from the first C; Doble, recast at t20, should slam at t24,
		// 0.22 s later.
		int[] db = { 22, 24, 27, 34 };
		String[] what = { "strike", "slam", "stunned", "still_stunned" };
		s.server("doble_place", 0.10F, (sp, out) -> {
			prep(sp, 0, pitchTo(9), new double[] { 0.5, 2.0, 6.0, 1.8 });
			place(sp, "cd", 0, 9);
		});
		float end = runBeats(s, tag, 0.50F, GiraldaMoves.Move.PICOTEAR, db, what, THREE, 2);
		s.server("doble_cast", 0.50F, (sp, out) -> {
			script(out, GiraldaMoves.Move.PICOTEAR);
			freezes(GiraldaMoves.Move.PICOTEAR, db);
			cue(20, "doble_recast", p -> {
				double rei = BleachcraftModVariables.get(p).CurrentReiryoku;
				// Rei read just before the recast, so recast can check that nothing was spent.
				recast(p, out, 4, GiraldaMoves.Move.PICOTEAR_DOBLE, "C again at 1.0 s recasts Picotear Doble", rei);
				int left = BattleHotbarCooldownService.remainingTicks(p, DOMAIN, BattleHotbarSlots.stagedSlot(4));
				// Still running: 240 ticks minus the 20 or so gone leaves about 220, bounded at
				// 222.
				out.check(left > 0 && left <= 222, "the recast leaves C's cooldown running (" + left + " ticks left)");
			});
			cue(27, "doble_slam", p -> {
				LivingEntity c = target(p, "cd");
				List<Hit> hits = hits("cd").get("cd");
				// The first hit is C's strike of 8, the second is Doble's 10 within a tick of t24.
				out.check(hits.size() == 2 && hitIs(hits.get(0), 8) && hitIs(hits.get(1), 10) && Math.abs(rel(hits.get(1)) - 24) <= 1,
						"C 8, then Doble's right beak 10 at 0.22 s of it (t24): " + hits);
				out.check(c != null && Math.abs(c.getY() - GROUND) < 0.12 && hitstun(c),
						"Doble slams it onto its feet at the ground, stunned (" + bodyState(c) + ")");
				out.check(c != null && !BleachStatusService.isActive(c, BleachStatusType.ROOT) && !CombatControlService.isMovementLocked(c)
						&& !hasMod(c, BODY_HOLD), "the left beak lets go (no Root, no lock, gravity back)");
			});
			cue(34, "doble_stun", p -> {
				LivingEntity c = target(p, "cd");
				out.check(c != null && hitstun(c), "Doble's stun holds 0.7 s (" + bodyState(c) + ")");
			});
			// The real press, after the cues are queued; cast checks that the run starts on this
			// same tick.
			cast(sp, 4, "C", GiraldaMoves.Move.PICOTEAR, 240, 14, out);
		});
		s.server("doble_end", end, (sp, out) -> sectionEnd(sp, out, tag));
	}

	// X: the Sonido behind the body, the side kick 0.2 s in and its launch into the wall behind him
	private static void paso(Sink s) {
		s.clock("x_clock");
		String tag = "giralda_06_x";
		int[] xb = { 2, 4, 7, 10, 16 };
		String[] what = { "sonido", "kick", "flight", "splat", "landed" };
		s.server("x_place", 0.10F, (sp, out) -> {
			prep(sp, 0, pitchTo(3), new double[] { 0.5, 1.8, 7.0, 2 });
			place(sp, "x", 0, 3);
			// A stone wall 4 high across x -2..2 in block row z -1, so its face is at z 0, behind
			// him.
			wall(sp, -1, 4, "minecraft:stone");
		});
		float end = runBeats(s, tag, 0.50F, GiraldaMoves.Move.PASO, xb, what, THREE, 2);
		s.server("x_cast", 0.50F, (sp, out) -> {
			script(out, GiraldaMoves.Move.PASO);
			freezes(GiraldaMoves.Move.PASO, xb);
			// landing compares his z past the body and his yaw against 180.
			cue(3, "x_landing", p -> landing(p, out, "x", 0.95, 180, "X's Sonido lands 0.95 behind the body, turned 180"));
			cue(5, "x_kick", p -> {
				List<Hit> hits = hits("x").get("x");
				out.check(hits.size() == 1 && hitIs(hits.get(0), 10) && Math.abs(rel(hits.get(0)) - 4) <= 1,
						"X: the side kick for 10 at 0.2 s (t4): " + hits);
			});
			cue(12, "x_wall", p -> {
				LivingEntity c = target(p, "x");
				// The wall face is at z 0, so the body's centre should stop half its width from
				// it.
				double face = c == null ? 0.30 : c.getBbWidth() * 0.5;
				out.check(c != null && Math.abs(c.getZ() - face) < 0.35,
						String.format(Locale.ROOT, "X's launch is stopped by the wall behind him (z %s; the face plus half its width %.2f)",
								c == null ? "gone" : fmt(c.getZ()), face));
			});
			cue(20, "x_down", p -> {
				LivingEntity c = target(p, "x");
				out.check(c != null && Math.abs(c.getY() - GROUND) < 0.10 && hitstun(c),
						"it slides down the wall and is stunned there (" + bodyState(c) + ")");
			});
			// X is staged index 3, with a 200-tick cooldown and a cost of 12 Rei.
			cast(sp, 3, "X", GiraldaMoves.Move.PASO, 200, 12, out);
		});
		s.server("x_end", end, (sp, out) -> sectionEnd(sp, out, tag));
	}

	// X again inside its window recasts Cuello: the collar grab, knee, roundhouse and the back kick into the wall
	private static void cuello(Sink s) {
		s.clock("cuello_clock");
		String tag = "giralda_07_cuello";
		int[] cb = { 23, 26, 30, 34, 40 };
		String[] what = { "grab", "knee", "roundhouse", "back_kick", "wall" };
		s.server("cuello_place", 0.10F, (sp, out) -> {
			prep(sp, 0, pitchTo(5), new double[] { 0.5, -1.0, 8.0, 2 });
			place(sp, "xc", 0, 5);
			// Wall row z -5, so its face is at z -4.
			wall(sp, -5, 4, "minecraft:stone");
		});
		float end = runBeats(s, tag, 0.50F, GiraldaMoves.Move.PASO, cb, what, THREE, 1);
		s.server("cuello_cast", 0.50F, (sp, out) -> {
			script(out, GiraldaMoves.Move.PASO);
			freezes(GiraldaMoves.Move.PASO, cb);
			cue(20, "cuello_recast", p -> {
				double rei = BleachcraftModVariables.get(p).CurrentReiryoku;
				recast(p, out, 3, GiraldaMoves.Move.CUELLO, "X again at 1.0 s recasts Cuello", rei);
				int left = BattleHotbarCooldownService.remainingTicks(p, DOMAIN, BattleHotbarSlots.stagedSlot(3));
				// 200 ticks minus the 20 gone leaves about 180, bounded at 182.
				out.check(left > 0 && left <= 182, "the recast leaves X's cooldown running (" + left + " ticks left)");
			});
			cue(22, "cuello_front", p -> {
				LivingEntity c = target(p, "xc");
				if (c == null) {
					out.check(false, "Cuello's body is there");
					return;
				}
				double d = Math.hypot(c.getX() - p.getX(), c.getZ() - p.getZ());
				// The yaw that would face the body, in the same atan2(-dx, dz) form used
				// throughout; turn is how far his yaw is from it.
				float face = (float) Math.toDegrees(Math.atan2(-(c.getX() - p.getX()), c.getZ() - p.getZ()));
				float turn = Math.abs(Mth.wrapDegrees(p.getYRot() - face));
				out.check(Math.abs(d - 0.95) < 0.45 && turn < 30,
						String.format(Locale.ROOT, "Cuello's Sonido lands 0.95 in front of it, facing it (%.2f off, %.0f deg off)", d, turn));
			});
			cue(24, "cuello_grab", p -> {
				LivingEntity c = target(p, "xc");
				out.check(c != null && CombatControlService.isHardCc(c), "Cuello's collar grab holds it (hard CC: " + bodyState(c) + ")");
			});
			cue(32, "cuello_hang", p -> {
				LivingEntity c = target(p, "xc");
				out.check(c != null && c.getY() - GROUND > 0.15 && hitstun(c), "the roundhouse hangs it in the air (" + bodyState(c) + ")");
			});
			cue(44, "cuello_wall", p -> {
				LivingEntity c = target(p, "xc");
				// Face at -4 plus half the body's width.
				double face = -4.0 + (c == null ? 0.30 : c.getBbWidth() * 0.5);
				List<Hit> hits = hits("xc").get("xc");
				out.check(hits.size() == 4 && hitIs(hits.get(0), 10) && hitIs(hits.get(1), 4) && hitIs(hits.get(2), 4) && hitIs(hits.get(3), 9),
						"X 10, then Cuello's knee 4, roundhouse 4, back kick 9: " + hits);
				// Timed only when all four hits are present, so the indices exist.
				if (hits.size() == 4)
					out.check(Math.abs(rel(hits.get(1)) - 26) <= 1 && Math.abs(rel(hits.get(2)) - 30) <= 1 && Math.abs(rel(hits.get(3)) - 34) <= 1,
							"Cuello's hits at 0.3 / 0.48 / 0.72 s of it (t26 / t30 / t34): " + hits);
				out.check(c != null && Math.abs(c.getZ() - face) < 0.40,
						String.format(Locale.ROOT, "the back kick launches it into the wall (z %s, the face plus half its width %.2f)",
								c == null ? "gone" : fmt(c.getZ()), face));
			});
			cue(56, "cuello_down", p -> {
				LivingEntity c = target(p, "xc");
				out.check(c != null && Math.abs(c.getY() - GROUND) < 0.10, "it slides down the wall onto its feet (" + bodyState(c) + ")");
			});
			cast(sp, 3, "X", GiraldaMoves.Move.PASO, 200, 12, out);
		});
		s.server("cuello_end", end, (sp, out) -> sectionEnd(sp, out, tag));
	}

	/// --- Air catch -------------------------------------------------------------------------

	// X on a body popped into the air is the air catch: the Sonido over it and the kick that spikes it to the ground
	private static void pasoAir(Sink s) {
		s.clock("xair_clock");
		String tag = "giralda_08_x_air";
		int[] ab = { 1, 3, 4, 6, 11 };
		String[] what = { "sonido", "beside", "spike", "spiked", "landed" };
		s.server("xair_place", 0.10F, (sp, out) -> {
			// Pitched 18 degrees further up than level with the body 2 ahead.
			prep(sp, 0, pitchTo(2) - 18, new double[] { 0.5, 2.0, 5.0, 1.8 });
			place(sp, "xa", 0, 2);
		});
		s.server("xair_pop", 0.25F, (sp, out) -> {
			LivingEntity xa = target(sp, "xa");
			// Two tick counts for a 1.5 rise, handed to AirHoldService.launch and printed in the
			// log.
			int[] tk = GiraldaMovesServer.popTicks(1.5);
			// Popped at 0.25, before X is pressed at 0.65, so X sees an airborne body.
			boolean up = xa != null && AirHoldService.launch(sp, xa, 1.5, tk[0], tk[1], TAG, null);
			out.log("X air: the body popped 1.5 into AirHoldService (" + up + ", " + tk[0] + " / " + tk[1] + " ticks)");
		});
		float end = runBeats(s, tag, 0.65F, GiraldaMoves.Move.PASO_AIR, ab, what, THREE, 3);
		s.server("xair_cast", 0.65F, (sp, out) -> {
			script(out, GiraldaMoves.Move.PASO_AIR);
			freezes(GiraldaMoves.Move.PASO_AIR, ab);
			LivingEntity xa0 = target(sp, "xa");
			out.log("X air: the body " + bodyState(xa0) + " when X is pressed");
			// Logs him and the body on each of the first four ticks; t copies the loop variable
			// for the lambda.
			for (int tk = 1; tk <= 4; tk++) {
				int t = tk;
				cue(tk, "xair_track_" + tk, p -> {
					LivingEntity xa = target(p, "xa");
					out.log(String.format(Locale.ROOT, "X air t%d: him %.2f %.2f %.2f (%.2f up)%s | body %s", t, p.getX(), p.getY(), p.getZ(),
							p.getY() - GROUND, holdState(p), bodyState(xa)));
				});
			}
			cue(3, "xair_beside", p -> {
				LivingEntity xa = target(p, "xa");
				if (xa == null) {
					out.check(false, "the air catch's body is there");
					return;
				}
				double d = Math.hypot(xa.getX() - p.getX(), xa.getZ() - p.getZ());
				double up = p.getY() - xa.getY();
				// He should be about 1.05 from it horizontally and 0.55 above it, within 0.45 and
				// 0.40.
				out.check(Math.abs(d - 1.05) < 0.45 && Math.abs(up - 0.55) < 0.40,
						String.format(Locale.ROOT, "the air catch's Sonido puts him 1.05 short of it and 0.55 over it (%.2f off, %.2f over)",
								d, up));
			});
			cue(6, "xair_spiked", p -> {
				LivingEntity xa = target(p, "xa");
				List<Hit> hits = hits("xa").get("xa");
				out.check(hits.size() == 1 && hitIs(hits.get(0), 9) && Math.abs(rel(hits.get(0)) - 4) <= 1,
						"X air: the kick down for 9 at 0.18 s (t4): " + hits);
				out.check(xa != null && Math.abs(xa.getY() - GROUND) < 0.12 && hitstun(xa) && !AirHoldService.isHeld(xa),
						"the spike drives it onto its feet at the ground, stunned 0.75 s (" + bodyState(xa) + ")");
			});
			// His feet should be within 0.10 of the ground by tick 12.
			cue(12, "xair_landed", p -> out.check(Math.abs(p.getY() - GROUND) < 0.10,
					"he lands by 0.5 s (feet " + fmt(p.getY() - GROUND) + " up)"));
			cue(19, "xair_stun", p -> {
				LivingEntity xa = target(p, "xa");
				out.check(xa != null && hitstun(xa), "the spike's stun still holds at 0.95 s (" + bodyState(xa) + ")");
			});
			cast(sp, 3, "X (air)", GiraldaMoves.Move.PASO_AIR, 200, 12, out);
		});
		s.server("xair_end", end, (sp, out) -> sectionEnd(sp, out, tag));
	}

	/// --- Barón -------------------------------------------------------------------------

	// Z armed, the body 6 off shoots an arrow at him: the counter splits it and the wind blade flies back at the archer
	private static void baronArrow(Sink s) {
		s.clock("z_arrow_clock");
		String tag = "giralda_09_z_arrow";
		int[] zb = { 3, 8, 11, 16 };
		String[] what = { "incoming", "kick", "blade_hit", "popped" };
		s.server("z_arrow_place", 0.10F, (sp, out) -> {
			prep(sp, 0, pitchTo(6), new double[] { 0.5, 3.0, 8, 2 });
			place(sp, "za", 0, 6);
		});
		float end = runBeats(s, tag, 0.50F, GiraldaMoves.Move.BARON, zb, what, THREE, 1);
		s.server("z_arrow_cast", 0.50F, (sp, out) -> {
			script(out, GiraldaMoves.Move.BARON);
			// His health before the arrow, for the no-damage check.
			NOTE.put("health_z", sp.getHealth());
			cue(2, "z_arrow_shot", p -> {
				LivingEntity za = target(p, "za");
				if (za != null)
					NOTE.put("arrow", arrow(p, za, 2.0));
				out.log("Z: the body 6 off shoots an arrow at him at t2");
			});
			freezes(GiraldaMoves.Move.BARON, zb);
			cue(9, "z_arrow_counter", p -> {
				// recue is written by onServerTick when Z's run start moves.
				Object re = NOTE.get("recue");
				out.check(re != null, "the arrow fires the counter: the cast is re-cued to its kick (" + re + ")");
				UUID uuid = (UUID) NOTE.get("arrow");
				Entity arrow = uuid == null ? null : p.level().getEntity(uuid);
				out.check(uuid != null && (arrow == null || arrow.isRemoved()), "the arrow is split (gone: " + (arrow == null || arrow.isRemoved()) + ")");
				float h0 = (Float) NOTE.getOrDefault("health_z", p.getHealth());
				out.check(p.getHealth() >= h0 - 0.01F, "the arrow does not hurt him (health " + fmt(h0) + " -> " + fmt(p.getHealth()) + ")");
				long lock = CombatControlService.getAbilityLockUntil(p);
				int guard = GiraldaMovesServer.guardTicks(GiraldaMoves.Move.BARON.facts());
				// The lock tick minus the re-cued base should equal the guard ticks from Barón's
				// facts, within one tick.
				out.check(Math.abs(lock - scriptBase - guard) <= 1,
						"after the counter the ability lock ends at the re-cued cancel (clip tick " + (lock - scriptBase) + ", cancel t" + guard + ")");
			});
			// At t11 the next key must still be held back, by the buffer or by the lock.
			cue(11, "z_arrow_guard_held", p -> out.check(BattleHotbarGlobalBuffer.isBuffered(p) || CombatControlService.isAbilityLocked(p),
					"the next key still waits at re-cued t11 (buffered " + BattleHotbarGlobalBuffer.isBuffered(p) + ", locked "
							+ CombatControlService.isAbilityLocked(p) + ")"));
			// At t12 both are clear and an element move is allowed.
			cue(12, "z_arrow_guard_free",
					p -> out.check(!BattleHotbarGlobalBuffer.isBuffered(p) && !CombatControlService.isAbilityLocked(p)
							&& CombatControlService.canAct(p, CombatAction.ELEMENT_MOVE),
							"the next key is free at the re-cued cancel t12 (buffered " + BattleHotbarGlobalBuffer.isBuffered(p) + ", locked "
									+ CombatControlService.isAbilityLocked(p) + ")"));
			cue(14, "z_arrow_blade", p -> {
				LivingEntity za = target(p, "za");
				List<Hit> hits = hits("za").get("za");
				out.check(hits.size() == 1 && hitIs(hits.get(0), 18), "the counter's wind blade flies back at the archer for 18: " + hits);
				out.check(za != null && AirHoldService.isHeld(za), "and pops it 3 up (" + bodyState(za) + ")");
			});
			cast(sp, 2, "Z", GiraldaMoves.Move.BARON, 240, 12, out);
		});
		s.server("z_arrow_end", end, (sp, out) -> sectionEnd(sp, out, tag));
	}

	// Z armed, the body beside him strikes him: the blow is absorbed and the blade flies at the attacker
	private static void baronBlow(Sink s) {
		s.clock("z_blow_clock");
		String tag = "giralda_10_z_blow";
		int[] zb = { 8, 11, 16 };
		String[] what = { "kick", "blade_hit", "popped" };
		s.server("z_blow_place", 0.10F, (sp, out) -> {
			// The side camera shifts to x 1.5 to frame the body beside him.
			prep(sp, 0, 10, new double[] { 1.5, 1.0, 6.0, 1.8 });
			// 1.5 to his left and 0.5 ahead.
			place(sp, "zm", 1.5, 0.5);
		});
		// camAt 0 gives the first beat, "kick", the camera-turn check.
		float end = runBeats(s, tag, 0.50F, GiraldaMoves.Move.BARON, zb, what, TWO, 0);
		s.server("z_blow_cast", 0.50F, (sp, out) -> {
			script(out, GiraldaMoves.Move.BARON);
			cue(3, "z_blow", p -> {
				LivingEntity zm = target(p, "zm");
				if (zm == null)
					return;
				NOTE.put("health_z", p.getHealth());
				// Clears his hurt cooldown so the blow is not ignored by invulnerability frames.
				p.invulnerableTime = 0;
				// A 4-point mob attack from the body at t3, while Z is armed.
				p.hurtServer(p.level(), p.damageSources().mobAttack(zm), 4);
				out.log("Z: the body beside him strikes him at t3 (health " + fmt(p.getHealth()) + ")");
			});
			freezes(GiraldaMoves.Move.BARON, zb);
			cue(9, "z_blow_counter", p -> {
				out.check(NOTE.get("recue") != null, "the blow fires the counter: re-cued (" + NOTE.get("recue") + ")");
				float h0 = (Float) NOTE.getOrDefault("health_z", p.getHealth());
				out.check(p.getHealth() >= h0 - 0.01F, "the blow is absorbed (health " + fmt(h0) + " -> " + fmt(p.getHealth()) + ")");
				LivingEntity zm = target(p, "zm");
				if (zm != null) {
					float face = (float) Math.toDegrees(Math.atan2(-(zm.getX() - p.getX()), zm.getZ() - p.getZ()));
					out.log(String.format(Locale.ROOT, "Z after the blow: his yaw %.0f (the attacker at %.0f)", p.getYRot(), face));
				}
			});
			cue(14, "z_blow_blade", p -> {
				LivingEntity zm = target(p, "zm");
				List<Hit> hits = hits("zm").get("zm");
				out.check(hits.size() == 1 && hitIs(hits.get(0), 18), "the blade flies at the attacker for 18: " + hits);
				out.check(zm != null && AirHoldService.isHeld(zm), "and pops it 3 up (" + bodyState(zm) + ")");
			});
			cast(sp, 2, "Z", GiraldaMoves.Move.BARON, 240, 12, out);
		});
		s.server("z_blow_end", end, (sp, out) -> sectionEnd(sp, out, tag));
	}

	// Z with nothing coming: the window's end fires the short blade at the body in front of him
	private static void baronUnprovoked(Sink s) {
		s.clock("z_free_clock");
		String tag = "giralda_11_z_unprovoked";
		int[] zb = { 6, 8, 10, 16 };
		String[] what = { "window", "kick", "blade_hit", "popped" };
		s.server("z_free_place", 0.10F, (sp, out) -> {
			prep(sp, 0, pitchTo(4), new double[] { 0.5, 2.5, 6.0, 1.8 });
			place(sp, "zu", 0, 4);
		});
		// Two views, with no camera-turn beat.
		float end = runBeats(s, tag, 0.50F, GiraldaMoves.Move.BARON, zb, what, TWO, -1);
		s.server("z_free_cast", 0.50F, (sp, out) -> {
			script(out, GiraldaMoves.Move.BARON);
			freezes(GiraldaMoves.Move.BARON, zb);
			cue(14, "z_free_blade", p -> {
				LivingEntity zu = target(p, "zu");
				List<Hit> hits = hits("zu").get("zu");
				// With nothing coming, Barón's run start must not move.
				out.check(NOTE.get("recue") == null,
						"unprovoked, the cast is not re-cued (" + NOTE.get("recue") + ")");
				// 12 on the body 4 ahead, landing between clip ticks 8 and 11.
				out.check(hits.size() == 1 && hitIs(hits.get(0), 12) && rel(hits.get(0)) >= 8
						&& rel(hits.get(0)) <= 11,
						"the window's end fires the short blade: 12 on the body 4 off just after t8: " + hits);
				out.check(zu != null && AirHoldService.isHeld(zu), "and pops it 3 up (" + bodyState(zu) + ")");
			});
			cast(sp, 2, "Z", GiraldaMoves.Move.BARON, 240, 12, out);
		});
		s.server("z_free_end", end, (sp, out) -> sectionEnd(sp, out, tag));
	}

	/// --- Cero ------------------------------------------------------------------------------

	// G: the swipe's gust launches the near body, the beam strikes it where it landed and only the first body on its line is struck
	private static void cero(Sink s) {
		s.clock("g_clock");
		String tag = "giralda_12_g";
		int[] gb = { 2, 6, 12, 15, 20, 32 };
		String[] what = { "swipe", "gust_flight", "charge", "beam", "beam_launch", "landed" };
		s.server("g_place", 0.10F, (sp, out) -> {
			prep(sp, 0, pitchTo(5.1), new double[] { 0.5, 6.0, 12, 3 });
			// Two bodies on his line, g 1.6 ahead and g_far 14 ahead, to check that the beam stops
			// at the first.
			place(sp, "g", 0, 1.6, "g_far", 0, 14);
		});
		float end = runBeats(s, tag, 0.50F, GiraldaMoves.Move.CERO, gb, what, THREE, 2);
		s.server("g_cast", 0.50F, (sp, out) -> {
			script(out, GiraldaMoves.Move.CERO);
			freezes(GiraldaMoves.Move.CERO, gb);
			LivingEntity g0 = target(sp, "g");
			// g's start, for measuring the gust's launch.
			if (g0 != null)
				NOTE.put("g_from", g0.position());
			cue(3, "g_swipe", p -> {
				List<Hit> hits = hits("g").get("g");
				out.check(hits.size() == 1 && hitIs(hits.get(0), 3) && Math.abs(rel(hits.get(0)) - 2) <= 1,
						"G: the swipe's gust for 3 at 0.11 s (t2): " + hits);
			});
			cue(13, "g_gust_landed", p -> {
				LivingEntity g = target(p, "g");
				Vec3 from = (Vec3) NOTE.get("g_from");
				out.check(g != null && from != null && Math.abs(g.getZ() - from.z - 3.5) < 0.8,
						"the gust launches it 3.5 (" + (g == null || from == null ? "gone" : fmt(g.getZ() - from.z)) + ")");
				// The landing point replaces it, so the beam's launch at tick 36 is measured from
				// there.
				if (g != null)
					NOTE.put("g_from", g.position());
			});
			cue(17, "g_beam", p -> {
				// Both names are asked for, so each has a list that is empty if never hit.
				Map<String, List<Hit>> hits = hits("g", "g_far");
				out.check(hits.get("g").size() == 2 && hitIs(hits.get("g").get(1), 26) && Math.abs(rel(hits.get("g").get(1)) - 15) <= 1,
						"the beam strikes it where it landed for 26 at 0.76 s (t15): " + hits.get("g"));
				out.check(hits.get("g_far").isEmpty(), "only the first body on the beam is struck (the far one: " + hits.get("g_far") + ")");
			});
			cue(36, "g_launch", p -> {
				LivingEntity g = target(p, "g");
				Vec3 from = (Vec3) NOTE.get("g_from");
				out.check(g != null && from != null && Math.abs(g.getZ() - from.z - 6.0) < 1.2,
						"the beam launches it 6 (" + (g == null || from == null ? "gone" : fmt(g.getZ() - from.z)) + ")");
			});
			// G is staged index 1, with a 400-tick cooldown and a cost of 16 Rei.
			cast(sp, 1, "G", GiraldaMoves.Move.CERO, 400, 16, out);
		});
		s.server("g_end", end, (sp, out) -> sectionEnd(sp, out, tag));
	}

	/// --- Ave Mellizos ------------------------------------------------------------------------------

	private static void ave(Sink s) {
		s.clock("r_clock");
		String tag = "giralda_13_r";
		int[] rb = { 9, 16, 22, 34, 45, 49, 54, 60, 72 };
		String[] what = { "rise", "erupt", "dive1", "dives", "seize", "sonido_past", "baron", "launch", "landed" };
		s.server("r_place", 0.10F, (sp, out) -> {
			prep(sp, 0, pitchTo(7), new double[] { 0.5, 3.5, 12, 3 });
			place(sp, "r", 0, 7);
		});
		float end = runBeats(s, tag, 0.50F, GiraldaMoves.Move.AVE_MELLIZOS, rb, what, THREE, 3);
		s.server("r_cast", 0.50F, (sp, out) -> {
			script(out, GiraldaMoves.Move.AVE_MELLIZOS);
			freezes(GiraldaMoves.Move.AVE_MELLIZOS, rb);
			// Hits him at t5 during the rise; an armoured rise absorbs the blow.
			cue(5, "r_armour", p -> {
				LivingEntity dummy = target(p, "r");
				float before = p.getHealth();
				// Clears his hurt cooldown so the test blow is not skipped.
				p.invulnerableTime = 0;
				p.hurtServer(p.level(), dummy == null ? p.damageSources().generic() : p.damageSources().mobAttack(dummy), 4);
				out.check(p.getHealth() >= before - 0.01F, "Ave's rise is armoured: a blow at 0.25 s is absorbed (health " + fmt(before) + " -> "
						+ fmt(p.getHealth()) + ")");
			});
			// Logs his height on each of the first 14 ticks.
			for (int tk = 1; tk <= 14; tk++) {
				int t = tk;
				cue(tk, "r_rise_" + tk, p -> out.log(String.format(Locale.ROOT, "R t%d: feet %.2f up%s", t, p.getY() - GROUND, holdState(p))));
			}
			cue(14, "r_risen", p -> out.check(Math.abs(p.getY() - GROUND - 1.6) < 0.35,
					"he rises 1.6 by 0.45 s and holds there (feet " + fmt(p.getY() - GROUND) + " up at 0.7 s)"));
			// hitIs(hit, 3) accepts 2.7 to 3.3 or 4.05 to 4.95, so the count covers dives with or
			// without the 1.5 factor.
			cue(44, "r_dives", p -> {
				List<Hit> hits = hits("r").get("r");
				int threes = 0;
				for (Hit hit : hits)
					if (hitIs(hit, 3))
						threes++;
				out.check(threes == 8, "the eight dives strike for 3 each from 1.12 s to 2.1 s (" + threes + ": " + hits + ")");
			});
			cue(46, "r_seize", p -> {
				LivingEntity dummy = target(p, "r");
				List<Hit> hits = hits("r").get("r");
				// The latest hit so far should be the seize's 6.
				out.check(!hits.isEmpty() && hitIs(hits.get(hits.size() - 1), 6), "the seize strikes for 6 at 2.24 s: " + hits);
				out.check(dummy != null && CombatControlService.isHardCc(dummy), "the two beaks seize it (hard CC: " + bodyState(dummy) + ")");
			});
			cue(49, "r_lifted", p -> {
				LivingEntity dummy = target(p, "r");
				out.check(dummy != null && Math.abs(dummy.getY() - GROUND - 1.4) < 0.50,
						"the seize lifts it 1.4 by 2.42 s (" + bodyState(dummy) + ")");
			});
			cue(50, "r_past", p -> landing(p, out, "r", 1.30, 180, "the Sonido past lands 1.3 beyond the body, turned 180"));
			// Logs him and the body on every tick from 46 to 60, through the seize, the Sonido
			// past and the Barón.
			for (int tk = 46; tk <= 60; tk++) {
				int t = tk;
				cue(tk, "r_track_" + tk, p -> {
					LivingEntity dummy = target(p, "r");
					out.log(String.format(Locale.ROOT, "R t%d: him %.2f %.2f %.2f yaw %.0f motion %.2f %.2f %.2f | body %s", t, p.getX(), p.getY(),
							p.getZ(), p.getYRot(), p.getDeltaMovement().x, p.getDeltaMovement().y, p.getDeltaMovement().z, bodyState(dummy)));
				});
			}
			// The body's spot just before the Barón, for the launch distance.
			cue(53, "r_before_baron", p -> {
				LivingEntity r = target(p, "r");
				if (r != null)
					NOTE.put("r_from", r.position());
			});
			cue(56, "r_baron", p -> {
				List<Hit> hits = hits("r").get("r");
				// The latest hit should be 24, within 2 ticks of t54.
				out.check(!hits.isEmpty() && hitIs(hits.get(hits.size() - 1), 24) && Math.abs(rel(hits.get(hits.size() - 1)) - 54) <= 2,
						"the giant Barón strikes for 24 at 2.7 s (t54): " + hits);
			});
			cue(70, "r_landed",
					p -> out.check(Math.abs(p.getY() - GROUND) < 0.10,
							"he lands by 3.4 s (feet " + fmt(p.getY() - GROUND) + " up)"));
			cue(84, "r_launch", p -> {
				LivingEntity r = target(p, "r");
				Vec3 from = (Vec3) NOTE.get("r_from");
				// Horizontal distance flown; -1 when either end is missing, which fails the check.
				double flown = r == null || from == null ? -1 : Math.hypot(r.getX() - from.x, r.getZ() - from.z);
				out.check(flown > 11.5 && flown < 16.5 && Math.abs(r.getY() - GROUND) < 0.10,
						"the Barón launches it ~14 blocks (" + fmt(flown) + ", " + bodyState(r) + ")");
			});
			// R is staged index 0, with a 1000-tick cooldown and a cost of 24 Rei.
			cast(sp, 0, "R", GiraldaMoves.Move.AVE_MELLIZOS, 1000, 24, out);
		});
		s.server("r_end", end, (sp, out) -> sectionEnd(sp, out, tag));
	}

	/// --- Routes: the lab's combo rhythm (each next move at the last move's cancel) --------------

	private static void menton(Sink s) {
		int[][] beats = { { 3, 2 }, { 4, 1 }, { 4, 4 }, { 5, 4 }, { 5, 6 }, { 5, 12 } };
		String[] what = { "chin_pop", "sonido_up", "spike", "leg_drop", "beak", "stunned" };
		// 2.6 off with no wall, two views; routeSection gives the first beat the camera-turn
		// check.
		routeSection(s, "giralda_14_route_menton", "menton", "rm", 2.6, 0, new double[] { 0.5, 1.6, 5.0, 1.6 }, beats, what, TWO,
				(sp, r) -> {
					Out out = r.out;
					stepCue(4, 6, "menton_spiked", p -> {
						LivingEntity e = target(p, "rm");
						out.check(e != null && Math.abs(e.getY() - GROUND) < 0.12 && hitstun(e), "menton: the air catch spikes it to the ground, stunned ("
								+ bodyState(e) + ")");
					});
					stepCue(5, 16, "menton_report", p -> {
						List<Hit> hits = hits("rm").get("rm");
						// The air catch's 9 is flat and the rest are kicks; the seventh hit, M1
						// 5's beak, is counted but not matched.
						float[] want = { kick(p, 3), kick(p, 3), kick(p, 4), kick(p, 3), 9, kick(p, 5) };
						out.log("menton hits " + hits);
						out.check(hits.size() == 7, "menton lands four lashes, the air catch, M1 5's chop and its beak (" + hits.size() + ")");
						for (int i = 0; i < Math.min(want.length, hits.size()); i++)
							out.check(hitIs(hits.get(i), want[i]), String.format(Locale.ROOT, "menton step %d strikes for %.2f (%s)", i + 1, want[i],
									hits.get(i)));
					});
				}, r -> r.out.check(r.got[4] == GiraldaMoves.Move.PASO_AIR,
						"menton: X on the popped body is the air catch (" + r.got[4] + ")"));
	}

	private static void pico(Sink s) {
		int[][] beats = { { 0, 7 }, { 0, 14 }, { 1, 2 }, { 4, 4 }, { 5, 4 }, { 6, 3 }, { 6, 14 }, { 6, 22 } };
		String[] what = { "bite", "reeled", "kick1", "doble", "paso_kick", "grab", "back_kick", "wall" };
		// 9 off with a wall at z -7 behind him.
		routeSection(s, "giralda_15_route_pico", "pico", "rp", 9, -7, new double[] { 0.5, 0, 9, 2.4 }, beats,
				what, TWO, (sp, r) -> {
					Out out = r.out;
					stepCue(0, 8, "pico_bite", p -> {
						LivingEntity e = target(p, "rp");
						out.check(e != null && CombatControlService.isMovementLocked(e) && BleachStatusService.isActive(e, BleachStatusType.ROOT),
								"pico: bitten (" + bodyState(e) + ")");
					});
					stepCue(4, 6, "pico_doble", p -> {
						LivingEntity e = target(p, "rp");
						out.check(e != null && Math.abs(e.getY() - GROUND) < 0.12 && hitstun(e)
								&& !BleachStatusService.isActive(e, BleachStatusType.ROOT),
								"pico: Doble slams it, the left lets go (" + bodyState(e) + ")");
					});
					stepCue(6, 26, "pico_report", p -> {
						LivingEntity e = target(p, "rp");
						List<Hit> hits = hits("rp").get("rp");
						// Nine blows: the bite, four kicks, Doble's 10, X's 10 and Cuello's 4, 4
						// and 9.
						float[] want = { 8, kick(p, 3), kick(p, 3), kick(p, 4), 10, 10, 4, 4, 9 };
						out.log("pico hits " + hits);
						out.check(hits.size() == want.length, "pico lands all nine blows (" + hits.size() + ")");
						for (int i = 0; i < Math.min(want.length, hits.size()); i++)
							out.check(hitIs(hits.get(i), want[i]), String.format(Locale.ROOT, "pico blow %d for %.2f (%s)", i + 1, want[i], hits.get(i)));
						// The wall at z -7: its face is at -6, the body stops half its width before it
						double face = -6 + (e == null ? 0.30 : e.getBbWidth() * 0.5);
						out.check(e != null && Math.abs(e.getZ() - face) < 0.60,
								"pico: Cuello's back kick ends it at the wall 7 behind him (z " + (e == null ? "gone" : fmt(e.getZ())) + ", face "
										+ fmt(face) + ")");
					});
				}, r -> r.out.check(r.slips[5] == 0,
						"pico: X gets through 0.36 s after Doble (slip " + r.slips[5] + " ticks)"));
	}

	private static void baronRoute(Sink s) {
		int[][] beats = { { 0, 5 }, { 0, 11 }, { 1, 2 }, { 1, 4 }, { 2, 2 }, { 2, 15 }, { 2, 26 } };
		String[] what = { "incoming", "blade_hit", "air_catch", "spike", "swipe", "beam", "landed" };
		// 8 off with no wall.
		routeSection(s, "giralda_16_route_baron", "baron", "rb", 8, 0, new double[] { 0.5, 5, 10, 2.6 }, beats,
				what, TWO, (sp, r) -> {
					Out out = r.out;
					// Fires the arrow 4 ticks into step 0, Z, which starts with the route.
					stepCue(0, 4, "baron_arrow", p -> {
						LivingEntity e = target(p, "rb");
						if (e != null)
							NOTE.put("arrow", arrow(p, e, 2.0));
						NOTE.put("health_z", p.getHealth());
					});
					stepCue(0, 9, "baron_counter", p -> {
						out.check(NOTE.get("recue") != null, "baron: the arrow fires the counter (" + NOTE.get("recue") + ")");
						float h0 = (Float) NOTE.getOrDefault("health_z", p.getHealth());
						out.check(p.getHealth() >= h0 - 0.01F, "baron: the arrow does not hurt him");
					});
					stepCue(2, 30, "baron_report", p -> {
						List<Hit> hits = hits("rb").get("rb");
						out.log("baron hits " + hits);
						// The first hit should be the blade's 18 and the second the air catch's 9;
						// the beam's 26 may land anywhere after.
						boolean blade = !hits.isEmpty() && hitIs(hits.get(0), 18);
						boolean spike = hits.size() > 1 && hitIs(hits.get(1), 9);
						boolean beam = false;
						for (Hit hit : hits)
							beam |= hitIs(hit, 26);
						out.check(blade && spike && beam, "baron: the blade 18, the air catch 9, the Cero's beam 26 ("
								+ hits + ")");
					});
				}, r -> {
					// Step 1 must resolve to the air catch, and steps 1 and 2 must start on their
					// beats.
					r.out.check(r.got[1] == GiraldaMoves.Move.PASO_AIR,
							"baron: X on the popped body is the air catch (" + r.got[1] + ")");
					r.out.check(r.slips[1] == 0, "baron: X air gets through 0.62 s after Z (slip " + r.slips[1] + " ticks)");
					r.out.check(r.slips[2] == 0, "baron: G gets through 0.36 s after X air (slip " + r.slips[2] + " ticks)");
				});
	}

	private static void aveRoute(Sink s) {
		int[][] beats = { { 0, 7 }, { 4, 2 }, { 5, 9 }, { 5, 22 }, { 5, 45 }, { 5, 54 }, { 5, 72 } };
		String[] what = { "bite", "pop", "rise", "dive1", "seize", "baron", "landed" };
		// 9 off with no wall; step 5 is Ave Mellizos.
		routeSection(s, "giralda_17_route_ave", "ave", "ra", 9, 0, new double[] { 0.5, 3, 12, 3 }, beats,
				what, TWO, (sp, r) -> {
					Out out = r.out;
					stepCue(5, 76, "ave_report", p -> {
						List<Hit> hits = hits("ra").get("ra");
						out.log("ave hits " + hits);
						int threes = 0;
						boolean seize = false, baron = false;
						// Only the hits from Ave's own start count towards its dives, seize and Barón
						long aveFrom = r.starts[5] == Long.MIN_VALUE ? Long.MAX_VALUE : r.starts[5];
						for (Hit hit : hits) {
							// Hits before Ave's start are skipped. If Ave never started, aveFrom
							// is Long.MAX_VALUE, every hit is skipped and the check fails.
							if (hit.tick() < aveFrom)
								continue;
							if (hitIs(hit, 3))
								threes++;
							seize |= hitIs(hit, 6);
							baron |= hitIs(hit, 24);
						}
						out.check(hits.size() >= 5, "ave: the bite and the four lashes land before Ave (" + hits + ")");
						out.check(!hits.isEmpty() && hitIs(hits.get(0), 8), "ave: the bite for 8 (" + hits + ")");
						out.check(threes == 8 && seize && baron,
								"ave: Ave Mellizos' eight dives, the seize and the giant Barón land (" + threes + " dives)");
					});
				}, null);
	}

	// A reset mid-bite: the running cast ends and the held body is let go
	private static void reset(Sink s, String tag, String name, String what, Consumer<ServerPlayer> reset) {
		s.clock(tag + "_clock");
		s.server(tag + "_place", 0.10F, (sp, out) -> {
			prep(sp, 0, pitchTo(9), new double[] { 0.5, 4.0, 9, 2.2 });
			place(sp, name, 0, 9);
		});
		// Captures at 1.00 and 1.30 s, about clip ticks 10 and 16 of the cast at 0.50, either side
		// of the reset at t12.
		s.capture(tag + "_before_back", 1.00F);
		s.capture(tag + "_after_back", 1.30F);
		s.server(tag + "_cast", 0.50F, (sp, out) -> {
			script(out, GiraldaMoves.Move.PICOTEAR);
			// The reset comes at t12, while the bite holds the body.
			cue(12, tag + "_reset", p -> {
				LivingEntity c = target(p, name);
				out.log(what + ": the body before the reset " + bodyState(c));
				out.check(c != null && CombatControlService.isMovementLocked(c), what + ": the bite holds the body when the reset comes");
				reset.accept(p);
				out.log(what + ": reset at t12");
			});
			cue(14, tag + "_after", p -> {
				LivingEntity c = target(p, name);
				// The run start has to be gone, back to Long.MIN_VALUE.
				out.check(GiraldaMovesServer.runStart(p.getUUID(), GiraldaMoves.Move.PICOTEAR) == Long.MIN_VALUE, what + " ends his running cast");
				out.check(c != null && !CombatControlService.isMovementLocked(c) && !BleachStatusService.isActive(c, BleachStatusType.ROOT)
						&& !hasMod(c, BODY_HOLD), what + " lets the held body go: no lock, no Root, its gravity back (" + bodyState(c) + ")");
				out.check(!hasMod(p, ROOT_HOLD), what + " gives him his gravity back");
			});
			cue(34, tag + "_down", p -> {
				LivingEntity c = target(p, name);
				out.check(c != null && Math.abs(c.getY() - GROUND) < 0.10, what + ": the let-go body comes down onto its feet (" + bodyState(c) + ")");
			});
			cast(sp, 4, "C (" + what + ")", GiraldaMoves.Move.PICOTEAR, 240, 14, out);
		});
		// The section ends at 3.80 s; no beats are queued here.
		s.server(tag + "_end", 3.80F, (sp, out) -> sectionEnd(sp, out, tag));
	}

	// A key route: each next key at the last move's cancel, an M1 after an M1 at its chain, the beats frozen by step and offset
	private static void routeSection(Sink s, String tag, String name, String you, double face, int back, double[] sidecam, int[][] beats,
			String[] what, String[] views, BiConsumer<ServerPlayer, Route> onCast, Consumer<Route> reported) {
		// A route missing from the bake gives an empty list; the go step then fails once and casts
		// nothing.
		List<String> steps = GiraldaMoves.routes().getOrDefault(name, List.of());
		s.clock(tag + "_clock");
		s.server(tag + "_place", 0.10F, (sp, out) -> {
			prep(sp, 0, pitchTo(face), sidecam);
			place(sp, you, 0, face);
			// A wall is built only when back is nonzero.
			if (back != 0)
				wall(sp, back, 4, "minecraft:stone");
		});
		float cast = 0.50F;
		// Queued just before the go step. Each beat waits for its route label, and only the first
		// beat tests the camera.
		s.client(tag + "_beats", cast - 0.05F, (mc, out) -> {
			clientOut = out;
			if (!BEATS.isEmpty()) {
				out.check(false, tag + ": beats left from before (" + BEATS.size() + ")");
				BEATS.clear();
			}
			for (int i = 0; i < beats.length; i++)
				BEATS.add(new Beat(String.format(Locale.ROOT, "%s_%02d_%s", tag, i + 1, what[i]), stepLabel(name, beats[i][0], beats[i][1]), views, i == 0));
		});
		s.server(tag + "_go", cast, (sp, out) -> {
			if (steps.isEmpty()) {
				out.check(false, "route " + name + " is in giralda_moves.json");
				return;
			}
			GiraldaMoves.Move first = GiraldaMoves.Move.byClip(steps.get(0));
			// script arms the clip clock on the first step's move; later steps are timed by the
			// Route.
			script(out, first);
			// Cleared so report can run once more for this route.
			NOTE.remove("route_reported_" + name);
			// from is this tick, so step 0 falls due at once.
			Route r = new Route(name, you, steps, now(sp), out);
			out.log("route " + name + ": " + steps + " at the body " + face + " off (the lab's rhythm: each next key at the last move's cancel, an M1 after an M1 at its chain)");
			// onCast runs after the Route exists, so its step cues can use r.out.
			if (onCast != null)
				onCast.accept(sp, r);
			for (int[] b : beats)
				stepFreeze(name, b[0], b[1]);
			// Stored as a no-op when null, so report always finds an entry to take.
			NOTE.put("route_done_" + name, reported == null ? (Consumer<Route>) x -> {
			} : reported);
			// Set last, so stepRoute presses nothing until the cues and freezes above are queued.
			route = r;
		});
		// The route's own gaps and last clip, then the beats' shots
		float factor = views.length == 3 ? 1 : views.length == 2 ? 0.75F : 0.5F;
		// For example, 8 beats from two views add 8 x 2.4 x 0.75 = 14.4 s on top of the cast time,
		// the route's own seconds and 1 s.
		float end = cast + routeSeconds(steps) + beats.length * BEAT_BUDGET * factor + 1.0F;
		s.server(tag + "_end", end, (sp, out) -> {
			Route r = route;
			// Acts only if the running route is this one; report does nothing if stepRoute already
			// reported.
			if (r != null && r.id.equals(name)) {
				out.check(r.next >= r.steps.size(), "route " + name + ": every step was cast (" + r.next + " of " + r.steps.size() + ")");
				report(r);
			}
			route = null;
			sectionEnd(sp, out, tag);
		});
	}

	// Logs each step's start and slip once per route, then runs the route's own checks if every step was cast
	@SuppressWarnings("unchecked")
	private static void report(Route r) {
		// putIfAbsent makes any second call for the same route a no-op.
		if (NOTE.putIfAbsent("route_reported_" + r.id, Boolean.TRUE) != null)
			return;
		StringBuilder line = new StringBuilder("route " + r.id + " steps:");
		// One bracket per step: index, clip without giralda_, the move that started, its start
		// offset and its slip, with a dash where unknown.
		for (int i = 0; i < r.steps.size(); i++)
			line.append(String.format(Locale.ROOT, " [%d %s %s at +%s slip %s]", i, r.steps.get(i).replace("giralda_", ""),
					r.got[i] == null ? "-" : r.got[i].id,
					r.starts[i] == Long.MIN_VALUE ? "-" : String.valueOf(r.starts[i] - r.from),
					r.slips[i] == Integer.MIN_VALUE ? "-" : String.valueOf(r.slips[i])));
		r.out.log(line.toString());
		// Starts from step 1, which has a previous step; steps that never started are skipped.
		for (int i = 1; i < r.steps.size(); i++) {
			if (r.slips[i] == Integer.MIN_VALUE)
				continue;
			r.out.check(r.slips[i] == 0, String.format(Locale.ROOT, "route %s: %s at the lab's rhythm, %d ticks after %s (started %d late)", r.id,
					r.steps.get(i).replace("giralda_", ""), gapTicks(r.steps.get(i - 1), r.steps.get(i)),
					r.steps.get(i - 1).replace("giralda_", ""), r.slips[i]));
		}
		// Taken out of NOTE so the route's own checks run at most once, and only if every step was
		// cast.
		Consumer<Route> done = (Consumer<Route>) NOTE.remove("route_done_" + r.id);
		if (done != null && r.next >= r.steps.size())
			done.accept(r);
	}

	/**
	 * For example, gaps of 12 and 8 ticks and a last clip of 1.5 s give 1.0 + 1.5 + 0.8 = 3.3 s;
	 * an unknown last clip counts as 1 s.
	 */
	private static float routeSeconds(List<String> steps) {
		int ticks = 0;
		for (int i = 1; i < steps.size(); i++)
			ticks += gapTicks(steps.get(i - 1), steps.get(i));
		GiraldaMoves.Clip last = steps.isEmpty() ? null : GiraldaMoves.clip(steps.get(steps.size() - 1));
		return ticks / 20F + (last == null ? 1 : (float) last.length()) + 0.8F;
	}

	// The lab's rhythm between two steps: an M1 after an M1 waits its chain, any other next waits the previous cancel
	static int gapTicks(String prev, String next) {
		GiraldaMoves.Clip f = GiraldaMoves.clip(prev);
		// An unknown previous clip waits 10 ticks.
		if (f == null)
			return 10;
		double gap;
		// Both names contain _m1_ only for an M1 after an M1; otherwise cancel, then chain, then
		// the clip length serve, whichever is finite first.
		if (prev.contains("_m1_") && next.contains("_m1_") && Double.isFinite(f.chain()))
			gap = f.chain();
		else if (Double.isFinite(f.cancel()))
			gap = f.cancel();
		else if (Double.isFinite(f.chain()))
			gap = f.chain();
		else
			gap = f.length();
		// The chosen gap is in seconds and is turned into ticks here.
		return GiraldaMoves.tick(gap);
	}

	/// --- Runner, recorders, scene ----------------------------------------------------------------------------------

	private static void sectionEnd(ServerPlayer sp, Out out, String tag) {
		// Unfreezes so no freeze outlasts its section.
		cmd(sp, "tick unfreeze");
		out.log(tag + " over (hits " + HITS + ")");
	}

	/**
	 * For example, ("giralda_04_c", 5, "held") gives giralda_04_c_05_held, the key for BEAT_CHECKS
	 * and the base of the shot names.
	 */
	static String beatName(String name, int index, String what) {
		return String.format(Locale.ROOT, "%s_%02d_%s", name, index, what);
	}

	/**
	 * For example, ("pico", 4, 4) gives pico#4+4, the same label stepFreeze freezes on.
	 */
	private static String stepLabel(String routeId, int step, int off) {
		return routeId + "#" + step + "+" + off;
	}

	/**
	 * Queues the client beats for one move and returns the section's end time. For the release,
	 * with last tick 52, 10 beats and one view: 0.20 + 2.6 + 10 x 2.4 x 0.5 + 1.0 = 15.8 s.
	 */
	private static float runBeats(Sink s, String name, float castAt, GiraldaMoves.Move move, int[] ticks, String[] what,
			String[] views, int camAt) {
		s.client(name + "_beats", castAt - 0.05F, (mc, out) -> {
			clientOut = out;
			// Beats left over from an earlier section are failed and dropped before the new ones
			// go in.
			if (!BEATS.isEmpty()) {
				out.check(false, name + ": beats left from before (" + BEATS.size() + ")");
				BEATS.clear();
			}
			for (int i = 0; i < ticks.length; i++)
				BEATS.add(new Beat(beatName(name, i + 1, what[i]), move.id + "@" + ticks[i], views, i == camAt));
		});
		float factor = views.length == 3 ? 1 : views.length == 2 ? 0.75F : 0.5F;
		return castAt + ticks[ticks.length - 1] / 20F + ticks.length * BEAT_BUDGET * factor + 1.0F;
	}

	/**
	 * Shoots back, side and front 0.2 s apart, logging beak headings 0.05 s before each shot, then
	 * returns to the back view.
	 */
	private static float views(Sink s, String base, float at) {
		float step = 0.2F;
		s.client(base + "_heads_back", at - 0.05F, (mc, out) -> headings(mc, out, base + "_back"));
		s.capture(base + "_back", at);
		s.client(base + "_to_side", at + step, (mc, out) -> view(mc, "side"));
		s.client(base + "_heads_side", at + 2 * step - 0.05F, (mc, out) -> headings(mc, out, base + "_side"));
		s.capture(base + "_side", at + 2 * step);
		s.client(base + "_to_front", at + 3 * step, (mc, out) -> view(mc, "front"));
		s.client(base + "_heads_front", at + 4 * step - 0.05F, (mc, out) -> headings(mc, out, base + "_front"));
		s.capture(base + "_front", at + 4 * step);
		s.client(base + "_to_back", at + 5 * step, (mc, out) -> view(mc, "back"));
		return at + 5 * step;
	}

	private static void headings(Minecraft mc, Out out, String what) {
		if (mc.player == null)
			return;
		GiraldaClientBeaks.Snapshot b = GiraldaClientBeaks.get(mc.player.getId());
		float body = mc.player.yBodyRot;
		StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "%s: look %.0f, body %.0f, camera entity %s",
				what, mc.player.getYRot(), body, mc.getCameraEntity() == mc.player ? "him" : "stand"));
		// ok starts false with no snapshot. A shown beak passes only within 60 degrees of his body
		// yaw; hidden beaks pass.
		boolean ok = b != null;
		if (b != null) {
			for (GiraldaBeaks.Beak k : new GiraldaBeaks.Beak[] { b.left(), b.right() }) {
				if (k == null || k.dir() == null)
					continue;
				// Heading from the beak direction's x and z, in the same atan2(-x, z) yaw form as
				// the rest of the file.
				float yaw = (float) Math.toDegrees(Math.atan2(-k.dir()[0], k.dir()[2]));
				float off = Mth.wrapDegrees(yaw - body);
				line.append(String.format(Locale.ROOT, ", beak %c heading %.0f (%.0f off his body)%s",
						k.side(), yaw, off, k.shown() ? "" : " hidden"));
				ok &= !k.shown() || Math.abs(off) < 60;
			}
		}
		out.log(line.toString());
		out.check(ok, what + ": every drawn beak head faces his way (" + line + ")");
	}

	private static void lashing(Minecraft mc, Out out, char side, String what) {
		GiraldaClientBeaks.Snapshot b = mc.player == null ? null : GiraldaClientBeaks.get(mc.player.getId());
		GiraldaBeaks.Beak k = b == null ? null : side == 'L' ? b.left() : b.right();
		GiraldaBeaks.Phase phase = k == null ? null : k.phase();
		// Passes while the beak is shown with a trail and is in its LASH or BACK phase.
		out.check(k != null && k.shown() && k.trail() != null
				&& (phase == GiraldaBeaks.Phase.LASH || phase == GiraldaBeaks.Phase.BACK),
				what + " (" + beaks(b) + (k == null ? "" : ", phase " + k.phase().lab() + ", on " + fmt(k.on())) + ")");
	}

	// Walks the head beat through: wait for its freeze, shoot each view, turn the camera once if asked, then unfreeze
	private static void onClientTick(ClientTickEvent.Post event) {
		Beat b = BEATS.peekFirst();
		Minecraft mc = Minecraft.getInstance();
		// The glide is sampled first, on every client tick until it lands, whether or not a beat
		// is waiting.
		Glide g = glide;
		if (g != null && g.landed < 0 && mc.player != null)
			g.clientTick(mc.player.getY());
		if (b == null || mc.player == null || mc.level == null)
			return;
		Out out = clientOut;
		if (b.phase < 0) {
			if (!frozenOn(b.want)) {
				// 600 client ticks, about 30 s at 20 per second, then every queued beat is
				// dropped.
				if (++b.waited > 600) {
					if (out != null)
						out.check(false, b.base + ": its freeze (" + b.want + ") never came (" + NOTE.get("frozen") + ")");
					BEATS.clear();
				}
				return;
			}
			if (out != null)
				seen(mc, out, b.base, b.want);
			b.phase = 0;
			// Two ticks for the frozen frame to settle before the first view.
			b.wait = 2;
			return;
		}
		if (b.wait > 0) {
			b.wait--;
			return;
		}
		if (shotPending)
			return;
		if (b.phase < b.views.length) {
			if (!b.switched) {
				// An empty view name keeps the current camera.
				if (!b.views[b.phase].isEmpty())
					view(mc, b.views[b.phase]);
				b.switched = true;
				// Three ticks after a switch before shooting.
				b.wait = 3;
				return;
			}
			grab(mc, b.views[b.phase].isEmpty() ? b.base : b.base + "_" + b.views[b.phase]);
			b.phase++;
			b.switched = false;
			return;
		}
		// Returns to his own back view after the side and front shots.
		if (b.views.length > 1)
			view(mc, "back");
		if (b.cam && !b.turned) {
			b.turned = true;
			b.yawBefore = mc.player.getYRot();
			// Vanilla's turn scales input by 0.15, so 200 units turn him about 30 degrees; the
			// check below asks for more than 20.
			mc.player.turn(200.0, 0.0);
			b.wait = 2;
			return;
		}
		if (b.cam) {
			float turned = Math.abs(Mth.wrapDegrees(mc.player.getYRot() - b.yawBefore));
			if (out != null)
				out.check(turned > 20, b.base + ": the camera is never locked (the mouse turned him " + fmt(turned) + " deg mid-cast)");
			// Turns him back by the same amount.
			mc.player.turn(-200.0, 0.0);
			b.cam = false;
			b.wait = 1;
			return;
		}
		// The beat is done and leaves the queue.
		BEATS.pollFirst();
		// Labels frozen on the same tick that later beats still wait for keep the ticks frozen
		List<String> rest = new ArrayList<>();
		Object f = NOTE.get("frozen");
		if (f instanceof String labels) {
			for (String l : labels.split("\\|")) {
				if (l.equals(b.want))
					continue;
				for (Beat q : BEATS) {
					if (q.want.equals(l)) {
						rest.add(l);
						break;
					}
				}
			}
		}
		if (!rest.isEmpty()) {
			NOTE.put("frozen", String.join("|", rest));
			return;
		}
		NOTE.remove("frozen");
		IntegratedServer server = mc.getSingleplayerServer();
		// The unfreeze command runs on the server thread.
		if (server != null)
			server.execute(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(), "tick unfreeze"));
	}

	/**
	 * True when want is one of the |-joined labels frozen now.
	 */
	private static boolean frozenOn(String want) {
		Object f = NOTE.get("frozen");
		if (f instanceof String labels) {
			for (String l : labels.split("\\|"))
				if (l.equals(want))
					return true;
		}
		return false;
	}

	private static void grab(Minecraft mc, String name) {
		// Set before the write; cleared by the callback on the client thread, or at once if grab
		// throws.
		shotPending = true;
		try {
			// The output folder comes from the bleachcraft.menuAuditOutput property, defaulting to
			// menu-qa.
			File dir = new File(System.getProperty("bleachcraft.menuAuditOutput", "menu-qa"));
			Screenshot.grab(dir, name + ".png", mc.gameRenderer.mainRenderTarget(), 1,
					message -> mc.execute(() -> shotPending = false));
		} catch (RuntimeException failure) {
			shotPending = false;
			if (clientOut != null)
				clientOut.log("shot " + name + " failed: " + failure);
		}
	}

	private static void seen(Minecraft mc, Out out, String base, String want) {
		Object frozen = NOTE.get("frozen");
		out.check(frozenOn(want), base + ": frozen on its beat (" + frozen + ", wanted " + want + ")");
		long gt = mc.level.getGameTime();
		HumanoidWeaponAnimations.Input input = HumanoidWeaponAnimations.capture(mc.player);
		String clip = input.action() == null ? "none" : input.action().name() + "@" + (gt - input.action().startTick());
		GiraldaClientCasts.Cast cast = GiraldaClientCasts.get(mc.player.getId());
		if (cast != null && !cast.cut()) {
			GiraldaMoves.Clip facts = GiraldaMoves.clip(cast.clip());
			long age = gt - cast.startTick();
			// The clip is compared only while under its length minus 3 ticks, since near the end
			// the body can have left it.
			if (facts != null && age >= 0 && age < facts.lengthTicks() - 3)
				out.check(input.action() != null && input.action().name().equals(cast.clip()),
						base + ": the body plays " + cast.clip() + " (" + clip + ")");
			// For a re-cued Barón, the client's cast start should equal the server's moved base.
			if (cast.move() == GiraldaMoves.Move.BARON.ordinal() && NOTE.get("recue") != null
					&& scriptMove == GiraldaMoves.Move.BARON && scriptBase != Long.MIN_VALUE)
				out.check(cast.startTick() == scriptBase,
						base + ": the client has the counter's re-cued clock (cast from " + cast.startTick() + ", server " + scriptBase + ")");
		}
		StringBuilder bodies = new StringBuilder();
		// Every named vindicator within 48 is logged; any not standing, or pitched over 5 degrees,
		// fails.
		for (LivingEntity e : mc.level.getEntitiesOfClass(LivingEntity.class, mc.player.getBoundingBox().inflate(48.0),
				x -> x.getType() == EntityTypes.VINDICATOR)) {
			if (e.getCustomName() == null)
				continue;
			String n = e.getCustomName().getString();
			bodies.append(String.format(Locale.ROOT, " %s %.2f %.2f %.2f", n, e.getX(), e.getY(), e.getZ()));
			if (e.getPose() == Pose.STANDING && Math.abs(e.getXRot()) <= 5)
				continue;
			out.check(false, base + ": " + n + " is drawn laid down or leaned (pose " + e.getPose() + ", pitch " + fmt(e.getXRot()) + ")");
		}
		out.log(String.format(Locale.ROOT,
				"%s: clip %s (family %s) | cast %s %s | client tick %d | %s | %s | vfx %s | client bodies%s | server %s",
				base, clip, input.family(), cast == null ? "none" : cast.clip() + " from " + cast.startTick(),
				cast == null ? "" : events(cast), gt, beaks(GiraldaClientBeaks.get(mc.player.getId())),
				GiraldaBeaksClient.debugSummary(), vfxSummary(), bodies, NOTE.getOrDefault("bodies", "")));
		BiConsumer<Minecraft, Out> check = BEAT_CHECKS.get(base);
		if (check != null)
			check.accept(mc, out);
	}

	private static String events(GiraldaClientCasts.Cast cast) {
		// Counts events per kind 0 to 11; kinds outside that range are skipped.
		int[] n = new int[12];
		for (GiraldaClientCasts.Event e : cast.events())
			if (e.kind() >= 0 && e.kind() < n.length)
				n[e.kind()]++;
		return String.format(Locale.ROOT,
				"events hit %d bite %d free %d grab %d seize %d pop %d slam %d launch %d wall %d counter %d fire %d blink %d%s",
				n[0], n[1], n[2], n[3], n[4], n[5], n[6], n[7], n[8], n[9], n[10], n[11], cast.cut() ? " (cut)" : "");
	}

	private static String beaks(GiraldaClientBeaks.Snapshot b) {
		if (b == null)
			return "beaks none";
		// Counts only the shown Ave beaks.
		int ave = 0;
		if (b.ave() != null)
			for (GiraldaBeaks.Beak a : b.ave())
				if (a != null && a.shown())
					ave++;
		return String.format(Locale.ROOT, "beaks L %s R %s ave %d cols %.2f", beak(b.left()), beak(b.right()), ave, b.colsOn());
	}

	private static boolean drawn(GiraldaBeaks.Beak k) {
		// A beak counts as out once it is more than 0.02 on.
		return k != null && k.on() > 0.02;
	}

	private static String beak(GiraldaBeaks.Beak k) {
		if (k == null || !k.shown())
			return "hidden";
		return String.format(Locale.ROOT, "%s on %.2f size %.2f jaw %.2f head %s", k.phase(), k.on(), k.size(), k.jaw(),
				k.head() == null ? "-" : String.format(Locale.ROOT, "%.2f,%.2f,%.2f", k.head()[0], k.head()[1], k.head()[2]));
	}

	// The moves' client vfx summary, when that class is there
	private static String vfxSummary() {
		try {
			Object o = Class.forName("net.mcreator.bleachcraft.client.vfx.GiraldaMovesClient").getMethod("debugSummary").invoke(null);
			return String.valueOf(o);
		} catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
			return "-";
		}
	}

	private static void script(Out out, GiraldaMoves.Move move) {
		// Resets the script for a new move: drops the cues, clears the clock so onServerTick takes
		// it from the move's next run start, and forgets the last freeze, re-cue and arrow. Must
		// come before cue and freezes.
		CUES.clear();
		STEP_CUES.clear();
		scriptOut = out;
		scriptBase = Long.MIN_VALUE;
		scriptMove = move;
		NOTE.remove("frozen");
		NOTE.remove("recue");
		NOTE.remove("arrow");
	}

	private static void cue(int tick, String name, Consumer<ServerPlayer> action) {
		CUES.add(new Cue(tick, name, action));
	}

	private static void stepCue(int step, int offset, String name, Consumer<ServerPlayer> action) {
		STEP_CUES.add(new StepCue(step, offset, name, action));
	}

	private static void freezes(GiraldaMoves.Move move, int... ticks) {
		// Labels use move.id@tick, the same form runBeats gives its beats.
		for (int tick : ticks)
			cue(tick, "freeze_" + tick, p -> freezeOn(p, move.id + "@" + tick));
	}

	private static void stepFreeze(String routeId, int step, int off) {
		stepCue(step, off, "freeze_" + step + "_" + off, p -> freezeOn(p, stepLabel(routeId, step, off)));
	}

	// Freezes the ticks and records the bodies; labels frozen on the same game tick are joined with |
	private static void freezeOn(ServerPlayer p, String label) {
		// For example, labels a and b frozen on game tick 1050 give "a|b"; a label on a later tick
		// replaces them.
		cmd(p, "tick freeze");
		// The snapshot of him and every body is what seen logs as the server side.
		StringBuilder bodies = new StringBuilder(String.format(Locale.ROOT, " him %.2f %.2f %.2f yaw %.0f", p.getX(), p.getY(), p.getZ(), p.getYRot()));
		for (Map.Entry<String, UUID> entry : TARGETS.entrySet()) {
			LivingEntity e = target(p, entry.getKey());
			if (e != null)
				bodies.append(" | ").append(entry.getKey()).append(' ').append(bodyState(e));
		}
		NOTE.put("bodies", bodies.toString());
		long now = now(p);
		Object cur = NOTE.get("frozen");
		Object at = NOTE.get("frozen_tick");
		NOTE.put("frozen", cur instanceof String c && at instanceof Long t && t == now ? c + "|" + label : label);
		NOTE.put("frozen_tick", now);
		Out out = scriptOut;
		if (out != null)
			out.log("ticks frozen at " + label + ":" + bodies);
	}

	private static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		if (server.getPlayerList().getPlayers().isEmpty())
			return;
		// Only the first player is scripted.
		ServerPlayer sp = server.getPlayerList().getPlayers().get(0);
		long now = now(sp);
		// Frozen ticks still fire this event; only fresh game ticks advance the recorders
		boolean fresh = now != lastTick;
		lastTick = now;
		long base = releaseBase;
		// Release timing is read on every tick, frozen or not.
		if (base != Long.MIN_VALUE) {
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
			long el = now - base;
			if (swapAt < 0 && vars.GiraldaTransformVisuals)
				swapAt = el;
			if (activeAt < 0 && vars.GiraldaActive)
				activeAt = el;
		}
		// Strays are purged every 5 fresh ticks.
		if (fresh && serverHooks && now % 5 == 0)
			purgeStrays(sp);
		if (fresh) {
			tickGlide(sp, now);
			if (scriptMove != null)
				watch(sp, now);
			stepRoute(sp, now);
		}
		GiraldaMoves.Move move = scriptMove;
		if (move == null)
			return;
		long start = GiraldaMovesServer.runStart(sp.getUUID(), move);
		// The move's first run start sets the clock; until then no cue fires.
		if (scriptBase == Long.MIN_VALUE) {
			if (start == Long.MIN_VALUE)
				return;
			scriptBase = start;
			if (scriptOut != null)
				scriptOut.log(move.id + " runs from game tick " + start);
		} else if (move == GiraldaMoves.Move.BARON && start != Long.MIN_VALUE && start != scriptBase) {
			String re = String.format(Locale.ROOT, "re-cued at clip tick %d to %d (start %d -> %d)",
					now - scriptBase, now - start, scriptBase, start);
			NOTE.put("recue", re);
			if (scriptOut != null)
				scriptOut.log("Z's counter " + re);
			scriptBase = start;
		}
		// While frozen, now does not move, so no new cue falls due; after a pause several cues can
		// fire on the same tick.
		long at = now - scriptBase;
		for (Cue c : CUES) {
			if (!c.done && at >= c.tick) {
				c.done = true;
				run(sp, c.name, c.action);
			}
		}
		Route r = route;
		if (r != null) {
			for (StepCue c : STEP_CUES) {
				// A step cue falls due offset ticks after its step started; an unstarted step
				// holds it back.
				if (!c.done && c.step < r.starts.length && r.starts[c.step] != Long.MIN_VALUE && now >= r.starts[c.step] + c.offset) {
					c.done = true;
					run(sp, c.name, c.action);
				}
			}
		}
	}

	private static void run(ServerPlayer sp, String name, Consumer<ServerPlayer> action) {
		// A throwing cue fails its check and is logged, and the listener keeps going.
		try {
			action.accept(sp);
		} catch (RuntimeException failure) {
			if (scriptOut != null)
				scriptOut.check(false, name + " threw " + failure);
			BleachcraftMod.LOGGER.error("[giralda-qa] cue {}", name, failure);
		}
	}

	// Presses the route's next key on its beat and records when the move actually started
	private static void stepRoute(ServerPlayer sp, long now) {
		Route r = route;
		if (r == null || r.done)
			return;
		// Re-aims at the body one tick before the Cero fires.
		if (r.reaimAt != Long.MIN_VALUE && now >= r.reaimAt) {
			LivingEntity e = target(sp, r.body);
			if (e != null)
				aim(sp, e);
			r.out.log("route " + r.id + ": the look follows the body to the Cero's fire (" + bodyState(e) + ")");
			r.reaimAt = Long.MIN_VALUE;
		}
		// With every step started, the route reports and finishes once no re-aim is pending.
		if (r.next >= r.steps.size()) {
			report(r);
			if (r.reaimAt == Long.MIN_VALUE)
				r.done = true;
			return;
		}
		long at;
		// Step 0 falls due on from; each later step falls due at the previous start plus gapTicks.
		if (r.next == 0) {
			at = r.from;
		} else {
			int p = r.next - 1;
			long s = GiraldaMovesServer.runStart(sp.getUUID(), r.got[p]);
			// A re-cued Z moves its start, and the next step's beat moves with it.
			if (r.got[p] == GiraldaMoves.Move.BARON && s != Long.MIN_VALUE && s != r.starts[p]) {
				r.out.log(String.format(Locale.ROOT, "route %s: Z re-cued (start %d -> %d)", r.id, r.starts[p] - r.from, s - r.from));
				r.starts[p] = s;
			}
			at = r.starts[p] + gapTicks(r.steps.get(p), r.steps.get(r.next));
		}
		r.at[r.next] = at;
		// Not yet due, or already pressed this tick.
		if (now < at || r.lastTry == now)
			return;
		r.lastTry = now;
		GiraldaMoves.Move want = r.moves[r.next];
		// A step that is no move ends the route.
		if (want == null) {
			r.out.check(false, "route " + r.id + ": step " + r.steps.get(r.next) + " is no Giralda move");
			r.done = true;
			return;
		}
		if (r.firstTry == Long.MIN_VALUE) {
			r.firstTry = now;
			long lock = CombatControlService.getAbilityLockUntil(sp);
			r.out.log(String.format(Locale.ROOT,
					"route %s: press %s at +%d (buffered %s, ability lock %s, feet locked %s, melee %s, moves %s)",
					r.id, r.steps.get(r.next).replace("giralda_", ""), now - r.from,
					BattleHotbarGlobalBuffer.isBuffered(sp), lock > now ? lock - now + "t" : "no",
					CombatControlService.isMovementLocked(sp), CombatControlService.canAct(sp, CombatAction.MELEE),
					CombatControlService.canAct(sp, CombatAction.ELEMENT_MOVE)));
		}
		// An M1 goes through melee input; other keys turn him to the body, fill Rei and press the
		// staged key.
		if (want.m1()) {
			MeleeCombatService.handleInput(sp, true);
		} else {
			LivingEntity e = target(sp, r.body);
			if (e != null)
				aim(sp, e);
			fillRei(sp);
			ResurreccionMoveDispatcher.onStagedMove(sp, keyIndex(want.key));
		}
		// X picks the ground or the air version by the body's state, so either one counts for an X step
		GiraldaMoves.Move got = want;
		long s = GiraldaMovesServer.runStart(sp.getUUID(), want);
		// A run that started before this beat belongs to an earlier press, so the other X is
		// tried.
		if ((want == GiraldaMoves.Move.PASO_AIR || want == GiraldaMoves.Move.PASO) && (s == Long.MIN_VALUE || s < at)) {
			GiraldaMoves.Move other = want == GiraldaMoves.Move.PASO_AIR ? GiraldaMoves.Move.PASO : GiraldaMoves.Move.PASO_AIR;
			long o = GiraldaMovesServer.runStart(sp.getUUID(), other);
			if (o != Long.MIN_VALUE && o >= at) {
				got = other;
				s = o;
			}
		}
		// Counts once the run started on or after the due tick. For example, due at 1200 and
		// started at 1202 gives a slip of 2.
		if (s != Long.MIN_VALUE && s >= at) {
			int i = r.next;
			r.starts[i] = s;
			r.slips[i] = (int) (s - at);
			r.got[i] = got;
			r.out.log(String.format(Locale.ROOT, "route %s: step %d %s started at +%d (%d late)%s", r.id, i, got.id, s - r.from, s - at,
					got != want ? " (wanted " + want.id + ")" : ""));
			// Re-aim one tick before the Cero's fire, which is s plus the fire time in ticks,
			// minus 1.
			if (got == GiraldaMoves.Move.CERO && got.facts() != null && got.facts().cero() != null)
				r.reaimAt = s + GiraldaMoves.tick(got.facts().cero().fire()) - 1;
			r.next++;
			r.firstTry = Long.MIN_VALUE;
		} else if (now - at >= 40) {
			r.out.check(false, String.format(Locale.ROOT, "route %s: %s was refused for 2 s from its beat (+%d)", r.id,
					r.steps.get(r.next).replace("giralda_", ""), at - r.from));
			r.done = true;
			report(r);
		}
	}

	/**
	 * Any other key character, including c, maps to C.
	 */
	private static int keyIndex(char key) {
		return switch (key) {
			case 'r' -> KEY_R;
			case 'g' -> KEY_G;
			case 'z' -> KEY_Z;
			case 'x' -> KEY_X;
			default -> KEY_C;
		};
	}

	// Turns him to look at the body's chest without moving him
	private static void aim(ServerPlayer sp, LivingEntity e) {
		Vec3 eye = sp.getEyePosition();
		// Aims at 0.55 of the body's height from his eyes.
		Vec3 to = e.position().add(0.0, e.getBbHeight() * 0.55, 0.0).subtract(eye);
		float yaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
		float pitch = (float) -Math.toDegrees(Math.atan2(to.y, Math.hypot(to.x, to.z)));
		// All six axes relative with zero offsets keep his position and motion; only yaw and pitch
		// are set outright.
		sp.teleportTo(sp.level(), 0.0, 0.0, 0.0,
				EnumSet.of(Relative.X, Relative.Y, Relative.Z, Relative.DELTA_X, Relative.DELTA_Y, Relative.DELTA_Z), yaw, pitch, false);
		sp.setYHeadRot(yaw);
	}

	// Flags bodies that lie down, bounce with no blow or land from a flight unstunned
	private static void watch(ServerPlayer sp, long now) {
		Out out = scriptOut;
		if (out == null)
			return;
		for (Map.Entry<String, UUID> entry : TARGETS.entrySet()) {
			String name = entry.getKey();
			LivingEntity e = target(sp, name);
			if (e == null)
				continue;
			Watch w = WATCH.computeIfAbsent(name, k -> new Watch());
			// Reported once per body.
			if (!w.posed && (e.getPose() != Pose.STANDING || Math.abs(e.getXRot()) > 5)) {
				w.posed = true;
				out.check(false, name + " is laid down or leaned (pose " + e.getPose() + ", pitch " + fmt(e.getXRot()) + "): stun only");
			}
			double above = e.getY() - GROUND;
			int hits = hitsOf(name);
			// Held covers air hold, movement lock and hard CC.
			boolean held = AirHoldService.isHeld(e) || CombatControlService.isMovementLocked(e) || CombatControlService.isHardCc(e);
			if (above > 0.2) {
				// The lift point resets on every held tick, so flight is measured from where the
				// hold let go.
				if (!w.air || held) {
					w.air = true;
					w.airTicks = 0;
					w.lift = e.position();
				}
				w.airTicks++;
				// A bounce is a rise above 0.3 within 6 ticks of landing, with no new hit and no
				// hold.
				if (!w.bounced && w.landedAt != Long.MIN_VALUE && now - w.landedAt <= 6 && above > 0.3 && hits == w.hitsAtLand && !held) {
					w.bounced = true;
					out.check(false, name + " bounces up " + fmt(above) + " after landing with no blow: stun only");
				}
				continue;
			}
			// Landing is under 0.06; a flight of 3 or more ticks and over 1.5 blocks has to end
			// stunned.
			if (above < 0.06 && w.air) {
				w.air = false;
				double travel = w.lift == null ? 0.0 : Math.hypot(e.getX() - w.lift.x, e.getZ() - w.lift.z);
				if (w.airTicks >= 3 && travel > 1.5)
					out.check(hitstun(e) || CombatControlService.isHardCc(e),
							String.format(Locale.ROOT, "%s lands stunned after a %.2f-block flight (%d ticks: %s)", name, travel, w.airTicks, bodyState(e)));
				w.landedAt = now;
				w.hitsAtLand = hits;
			}
		}
	}

	private static void tickGlide(ServerPlayer sp, long now) {
		Glide g = glide;
		if (g == null || g.landed >= 0)
			return;
		double y = sp.getY();
		long t = now - g.start;
		if (!Double.isNaN(g.y2))
			g.maxDrop = Math.max(g.maxDrop, (g.y2 - y) / 2.0);
		g.y2 = g.y1;
		g.y1 = y;
		// Samples only the first 60 ticks, 3 s.
		if (t <= 60)
			g.samples.append(String.format(Locale.ROOT, " %.2f", y - GROUND));
		if (g.twoBlocks < 0 && g.y0 - y >= 2.0)
			g.twoBlocks = t;
		// Landing counts after 2 ticks, within 0.05 of the ground.
		if (t > 2 && y - GROUND < 0.05)
			g.landed = t;
	}

	private static void setup(ServerPlayer sp, Out out) {
		ServerLevel level = sp.level();
		MinecraftServer server = level.getServer();
		if (!serverHooks) {
			serverHooks = true;
			// Listeners are registered once; the flag guards every later run.
			NeoForge.EVENT_BUS.addListener(LivingDamageEvent.Post.class, GiraldaMovesQa::onDamage);
			NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, GiraldaMovesQa::onServerTick);
		}
		// Pins time and weather, stops spawning, sets normal difficulty and kills every entity
		// that is not a player.
		for (String line : new String[] { "gamerule advance_time false", "gamerule doDaylightCycle false", "time set 6000", "weather clear",
				"gamerule advance_weather false", "gamerule doWeatherCycle false", "gamerule doMobSpawning false", "gamerule spawn_mobs false", "difficulty normal",
				"kill @e[type=!player]" })
			cmd(sp, line);
		level.getGameRules().set(BleachcraftGameRules.DISABLE_VANILLA_MOBS.get(), false, server);
		level.getGameRules().set(GameRules.SPAWN_MOBS, false, server);
		level.getGameRules().set(GameRules.SPAWN_MONSTERS, false, server);
		level.getGameRules().set(BleachcraftGameRules.COMBAT_DESTRUCTION.get(), true, server);
		level.getGameRules().set(BleachcraftGameRules.COMBAT_DESTRUCTION_REBUILD.get(), true, server);
		// A flat grass floor with the air above it cleared
		for (int cx = -48; cx < 48; cx += 16) {
			for (int cz = -32; cz < 48; cz += 16) {
				cmd(sp, String.format(Locale.ROOT, "fill %d -61 %d %d -61 %d minecraft:grass_block", cx, cz, cx + 15, cz + 15));
				cmd(sp, String.format(Locale.ROOT, "fill %d -60 %d %d -40 %d minecraft:air", cx, cz, cx + 15, cz + 15));
			}
		}
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		// Makes him a stage 3 Arrancar whose release is Giralda, with a full Mode Meter, 10000 Rei
		// and battle mode on.
		vars.ArrancarStage = 3.0;
		vars.Resurreccion = true;
		vars.CurrentResurreccion = "giralda";
		vars.ModeMeter = 1000.0;
		vars.CurrentReiryoku = 10000.0;
		vars.BattleMode = true;
		vars.syncPlayerVariables(sp);
		AppearanceVariables appearance = AppearanceVariables.get(sp);
		// His reiatsu colour, which client_setup logs.
		appearance.updateReiatsuVisualProfile(p -> p.toBuilder().primaryColor(new ReiatsuColor(0xFF3236)).build());
		appearance.syncAppearance(sp);
		RandomZanpakutoGrant.ensureArrancarWeapon(sp);
		ItemStack weapon = BleachInventoryStorage.loadOrCreate(sp).getWeaponSlot();
		// The camera stand goes 6 along -x and 1.6 up, tagged so purges spare it.
		cmd(sp, String.format(Locale.ROOT,
				"summon armor_stand %.2f %.2f %.2f {Invisible:1b,NoGravity:1b,Marker:1b,CustomName:\"%s\",Tags:[\"%s\"]}",
				O.x - 6.0, O.y + 1.6, O.z, CAM, TAG));
		stand(sp, 0, 5);
		out.log("setup: race " + vars.Race + ", release " + vars.CurrentResurreccion + ", weapon slot " + weapon + "; baked clips "
				+ GiraldaMoves.clips().size() + "; destruction " + CombatImpactConfig.destructionEnabled(level));
	}

	private static void purgeStrays(ServerPlayer sp) {
		// Removes every living thing within 64 that is not a player, an armor stand or tagged;
		// each entity kind is logged once and all are counted.
		for (LivingEntity e : sp.level().getEntitiesOfClass(LivingEntity.class, sp.getBoundingBox().inflate(64.0),
				x -> !(x instanceof Player) && !(x instanceof ArmorStand) && !x.entityTags().contains(TAG))) {
			String kind = String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()));
			if (NOTE.putIfAbsent("stray_" + kind, Boolean.TRUE) == null && scriptOut != null)
				scriptOut.log(String.format(Locale.ROOT, "stray %s%s at %.1f %.1f %.1f (game tick %d): removed (strays are removed from here on)", kind,
						e.getCustomName() == null ? "" : " '" + e.getCustomName().getString() + "'", e.getX(), e.getY(), e.getZ(), now(sp)));
			Integer n = (Integer) NOTE.getOrDefault("strays", 0);
			NOTE.put("strays", n + 1);
			e.discard();
		}
	}

	private static void prep(ServerPlayer sp, float yaw, float pitch, double[] sideCam) {
		// Resets the scene for a section: unfreezes, removes the last bodies, hits, trackers and
		// walls, stops any route, clears cooldowns and the key buffer, refills Rei, Mode Meter and
		// health, and places him.
		cmd(sp, "tick unfreeze");
		clearTargets(sp);
		purgeStrays(sp);
		HITS.clear();
		WATCH.clear();
		for (int[] w : WALLS)
			wall(sp, w[0], w[1], "minecraft:air");
		WALLS.clear();
		// Clearing route stops an old route from pressing keys in the new section.
		route = null;
		STEP_CUES.clear();
		BattleHotbarCooldownService.clear(sp, DOMAIN);
		BattleHotbarGlobalBuffer.clear(sp);
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		vars.CurrentReiryoku = 10000.0;
		vars.ModeMeter = 1000.0;
		vars.syncPlayerVariables(sp);
		sp.setHealth(sp.getMaxHealth());
		stand(sp, yaw, pitch);
		// The side camera for this section's view calls.
		side = sideCam;
	}

	private static void wall(ServerPlayer sp, int z, int height, String block) {
		// Fills x -2..2 in row z from the ground up; for example, height 4 covers y -60 to -57.
		cmd(sp, String.format(Locale.ROOT, "fill -2 %d %d 2 %d %d %s", GROUND, z, GROUND + height - 1, z, block));
		if (!block.endsWith(":air"))
			WALLS.add(new int[] { z, height });
	}

	// Spawns bodies from (name, left, ahead) triples
	private static void place(ServerPlayer sp, Object... nameLeftAhead) {
		// Any leftover past the last full triple is ignored.
		for (int i = 0; i + 2 < nameLeftAhead.length; i += 3)
			spawn(sp, (String) nameLeftAhead[i], ((Number) nameLeftAhead[i + 1]).doubleValue(), ((Number) nameLeftAhead[i + 2]).doubleValue());
	}

	// A still, silent vindicator with 1000 health, facing him
	private static void spawn(ServerPlayer sp, String name, double left, double ahead) {
		ServerLevel level = sp.level();
		Vindicator dummy = EntityTypes.VINDICATOR.create(level, EntitySpawnReason.COMMAND);
		if (dummy == null)
			return;
		// With its goals removed and speed 0, the body stays still unless moved by the moves.
		dummy.goalSelector.removeAllGoals(g -> true);
		dummy.targetSelector.removeAllGoals(g -> true);
		dummy.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
		dummy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
		dummy.setHealth(1000.0F);
		dummy.setSilent(true);
		dummy.setPersistenceRequired();
		dummy.addTag(TAG);
		dummy.setCustomName(Component.literal(name));
		double x = O.x + left;
		double z = O.z + ahead;
		// The yaw from the body to the origin, so it faces him.
		float yaw = (float) Math.toDegrees(Math.atan2(-(O.x - x), O.z - z));
		dummy.snapTo(x, O.y, z, yaw, 0.0F);
		dummy.setYHeadRot(yaw);
		dummy.setYBodyRot(yaw);
		// Registered in the maps only when the spawn succeeded.
		if (level.addFreshEntity(dummy)) {
			TARGETS.put(name, dummy.getUUID());
			NAMES.put(dummy.getUUID(), name);
		}
	}

	private static void clearTargets(ServerPlayer sp) {
		// Discards each body still loaded and empties the map.
		Iterator<Map.Entry<String, UUID>> it = TARGETS.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, UUID> entry = it.next();
			Entity e = sp.level().getEntity(entry.getValue());
			if (e != null)
				e.discard();
			it.remove();
		}
	}

	static LivingEntity target(ServerPlayer sp, String name) {
		UUID id = TARGETS.get(name);
		Entity e = id == null ? null : sp.level().getEntity(id);
		// Null when the name is unknown, the entity is not loaded, not living or dead.
		return e instanceof LivingEntity living && living.isAlive() ? living : null;
	}

	// The body shoots an arrow at his chest
	private static UUID arrow(ServerPlayer sp, LivingEntity from, double speed) {
		ServerLevel level = sp.level();
		Arrow arrow = new Arrow(level, from, new ItemStack(Items.ARROW), null);
		Vec3 chest = sp.position().add(0.0, 1.1, 0.0);
		// Flat direction toward him, used only to start the arrow 0.7 out from the body.
		Vec3 dir = chest.subtract(from.position()).multiply(1.0, 0.0, 1.0).normalize();
		Vec3 start = from.position().add(0.0, from.getBbHeight() * 0.62, 0.0).add(dir.scale(0.7));
		arrow.setPos(start.x, start.y, start.z);
		Vec3 to = chest.subtract(start);
		// Aims at his chest with a lift of 3% of the horizontal distance.
		arrow.shoot(to.x, to.y + to.horizontalDistance() * 0.03, to.z, (float) speed, 0.0F);
		// Low base damage.
		arrow.setBaseDamage(0.5);
		level.addFreshEntity(arrow);
		return arrow.getUUID();
	}

	private static Map<String, List<Hit>> hits(String... names) {
		// Every requested name gets a list, empty if never hit, so get on a requested name is
		// never null.
		Map<String, List<Hit>> out = new LinkedHashMap<>();
		for (String n : names)
			out.put(n, new ArrayList<>());
		for (Hit hit : HITS)
			if (out.containsKey(hit.name()))
				out.get(hit.name()).add(hit);
		return out;
	}

	private static int hitsOf(String name) {
		int n = 0;
		for (Hit hit : HITS)
			if (hit.name().equals(name))
				n++;
		return n;
	}

	private static long rel(Hit hit) {
		// A hit's tick on the script's clock, or the raw game tick before the clock is set.
		long base = scriptBase;
		return base == Long.MIN_VALUE ? hit.tick() : hit.tick() - base;
	}

	// A hit matches its damage, or its damage x1.5
	private static boolean hitIs(Hit hit, float want) {
		return near(hit.amount(), want) || near(hit.amount(), want * 1.5F);
	}

	private static boolean near(float amount, float want) {
		// The tolerance is 10% of want or 0.05, whichever is larger; for want 8 it accepts 7.2 to
		// 8.8.
		return Math.abs(amount - want) <= Math.max(0.05F, want * 0.1F);
	}

	private static float kick(ServerPlayer sp, double dmg) {
		// Base damage times the Zanjutsu multiplier, plus the mode bonus.
		return (float) (dmg * DamageScaling.meleeFor(sp)) + bonus(sp);
	}

	private static float bonus(ServerPlayer sp) {
		// What the mode bonus adds to a 1-point hit, which kick then adds as a flat amount.
		return TransformationModeService.applyModeMeleeBonus(sp, 1.0F) - 1.0F;
	}

	private static boolean hitstun(LivingEntity e) {
		return CombatControlService.isControlled(e, CombatControlType.HITSTUN);
	}

	private static String holdState(ServerPlayer p) {
		// Reads the client player's gravity, motion and height next to the server's.
		LocalPlayer c = Minecraft.getInstance().player;
		return String.format(Locale.ROOT, " | gravity server %.3f client %s, client vy %s feet %s",
				p.getAttributeValue(Attributes.GRAVITY),
				c == null ? "-" : String.format(Locale.ROOT, "%.3f", c.getAttributeValue(Attributes.GRAVITY)),
				c == null ? "-" : String.format(Locale.ROOT, "%.3f", c.getDeltaMovement().y),
				c == null ? "-" : String.format(Locale.ROOT, "%.2f", c.getY() - GROUND));
	}

	private static boolean hasMod(LivingEntity e, Identifier id) {
		AttributeInstance g = e.getAttribute(Attributes.GRAVITY);
		return g != null && g.hasModifier(id);
	}

	// Position plus flags: L locked, R rooted, H hitstun, C hard CC, A air held, G gravity held
	private static String bodyState(LivingEntity e) {
		if (e == null)
			return "gone";
		return String.format(Locale.ROOT, "%.2f %.2f %.2f (%.2f up)%s%s%s%s%s%s", e.getX(), e.getY(), e.getZ(), e.getY() - GROUND,
				CombatControlService.isMovementLocked(e) ? " L" : "",
				BleachStatusService.isActive(e, BleachStatusType.ROOT) ? " R" : "", hitstun(e) ? " H" : "",
				CombatControlService.isHardCc(e) ? " C" : "", AirHoldService.isHeld(e) ? " A" : "",
				hasMod(e, BODY_HOLD) ? " G" : "");
	}

	private static void onDamage(LivingDamageEvent.Post event) {
		LivingEntity e = event.getEntity();
		// Server side only, tagged bodies only; an unknown id is named "?".
		if (!e.level().isClientSide() && e.entityTags().contains(TAG))
			HITS.add(new Hit(NAMES.getOrDefault(e.getUUID(), "?"), event.getInflictedDamage(), e.level().getGameTime()));
	}

	private static void landing(ServerPlayer sp, Out out, String name, double past, float yaw, String what) {
		LivingEntity e = target(sp, name);
		if (e == null) {
			out.check(false, what + ": the body is there");
			return;
		}
		// along is how far past the body he is in +z, across is the x offset, and turn is his
		// yaw's distance from the wanted one.
		double along = sp.getZ() - e.getZ();
		double across = sp.getX() - e.getX();
		float turn = Math.abs(Mth.wrapDegrees(sp.getYRot() - yaw));
		out.check(Math.abs(along - past) < 0.45 && Math.abs(across) < 0.45 && turn < 25,
				String.format(Locale.ROOT, "%s (%.2f along, %.2f across, yaw %.0f)", what, along, across, sp.getYRot()));
	}

	private static void stand(ServerPlayer sp, float yaw, float pitch) {
		// Zero motion, back on the origin, with body and head turned to the yaw.
		sp.setDeltaMovement(Vec3.ZERO);
		sp.teleportTo(sp.level(), O.x, O.y, O.z, Set.of(), yaw, pitch, false);
		sp.setYHeadRot(yaw);
		sp.setYBodyRot(yaw);
	}

	private static float pitchTo(double d) {
		// For example, d 6 gives about 3.5 degrees down and d 9 about 2.4.
		return (float) Math.toDegrees(Math.atan2(0.3700000000000001, d));
	}

	private static void cast(ServerPlayer sp, int stagedIndex, String what, GiraldaMoves.Move expect, int cd, double cost, Out out) {
		// Fills Rei, presses the staged key and checks the run starts on this same tick, the Rei
		// spent and the cooldown.
		fillRei(sp);
		double before = BleachcraftModVariables.get(sp).CurrentReiryoku;
		long t0 = now(sp);
		boolean handled = ResurreccionMoveDispatcher.onStagedMove(sp, stagedIndex);
		double spent = before - BleachcraftModVariables.get(sp).CurrentReiryoku;
		long start = GiraldaMovesServer.runStart(sp.getUUID(), expect);
		out.check(handled && start == t0, what + ": key " + BattleHotbarSlots.STAGED_KEYS[stagedIndex].toUpperCase(Locale.ROOT) + " casts " + expect.id
				+ " (handled " + handled + ", run from " + (start == Long.MIN_VALUE ? "none" : String.valueOf(start - t0)) + ")");
		out.check(Math.abs(spent - cost) < 0.01, what + " costs " + cost + " Rei (spent " + fmt(spent) + ")");
		cooldown(sp, out, stagedIndex, cd, what);
	}

	private static void recast(ServerPlayer sp, Out out, int stagedIndex, GiraldaMoves.Move expect, String what, double reiBefore) {
		long t0 = now(sp);
		// Whether the window allows the recast is only logged.
		boolean bypass = GiraldaMovesServer.isCooldownBypassAllowed(sp, "giralda_" + BattleHotbarSlots.STAGED_KEYS[stagedIndex]);
		boolean handled = ResurreccionMoveDispatcher.onStagedMove(sp, stagedIndex);
		long start = GiraldaMovesServer.runStart(sp.getUUID(), expect);
		out.check(handled && start == t0, what + " (window open " + bypass + ", handled " + handled + ", run "
				+ (start == Long.MIN_VALUE ? "none" : String.valueOf(start - t0)) + ")");
		double spent = reiBefore - BleachcraftModVariables.get(sp).CurrentReiryoku;
		out.check(Math.abs(spent) < 0.01, what + ": no Rei (spent " + fmt(spent) + ")");
	}

	private static void cooldown(ServerPlayer sp, Out out, int stagedIndex, int cd, String what) {
		int left = BattleHotbarCooldownService.remainingTicks(sp, DOMAIN, BattleHotbarSlots.stagedSlot(stagedIndex));
		// Passes with between cd - 5 and cd ticks left.
		out.check(left > cd - 6 && left <= cd, what + "'s cooldown starts at " + cd + " ticks (" + left + " left)");
	}

	// Side and front views look through the camera stand; anything else is his own third-person back view
	private static void view(Minecraft mc, String kind) {
		if (mc.player == null || mc.level == null)
			return;
		if (kind.equals("side") || kind.equals("front")) {
			ArmorStand cam = null;
			// Looks for the camera stand by name within 160.
			for (ArmorStand a : mc.level.getEntitiesOfClass(ArmorStand.class, mc.player.getBoundingBox().inflate(160.0))) {
				if (a.getCustomName() != null && CAM.equals(a.getCustomName().getString())) {
					cam = a;
					break;
				}
			}
			if (cam != null) {
				Vec3 look;
				Vec3 at;
				if (kind.equals("side")) {
					double[] c = side;
					// The side view uses the section's side array.
					look = new Vec3(c[0], O.y + 1.0, c[1]);
					at = new Vec3(c[0] - c[2], O.y + c[3], c[1]);
				} else {
					Vec3 p = mc.player.position();
					// The front view looks at his chest height from frontSpot's spot.
					look = p.add(0.0, 1.15, 0.0);
					at = frontSpot(mc, p, look);
				}
				double dx = look.x - at.x;
				double dy = look.y - at.y;
				double dz = look.z - at.z;
				float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
				float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
				cam.setPos(at.x, at.y, at.z);
				// Setting the old position and rotation too keeps the frame from interpolating
				// from the stand's last spot.
				cam.xo = at.x;
				cam.yo = at.y;
				cam.zo = at.z;
				cam.setYRot(yaw);
				cam.setXRot(pitch);
				cam.yRotO = yaw;
				cam.xRotO = pitch;
				cam.setYHeadRot(yaw);
				mc.setCameraEntity(cam);
				// First person through the stand shows what the stand sees.
				mc.options.setCameraType(CameraType.FIRST_PERSON);
				return;
			}
		}
		mc.setCameraEntity(mc.player);
		mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
	}

	// Picks a free spot in front of him whose line to him no body blocks, nearest the default spot
	private static Vec3 frontSpot(Minecraft mc, Vec3 p, Vec3 look) {
		double r = Math.toRadians(mc.player.getYRot());
		// Forward and left from his yaw.
		Vec3 fwd = new Vec3(-Math.sin(r), 0.0, Math.cos(r));
		Vec3 left = new Vec3(Math.cos(r), 0.0, Math.sin(r));
		List<AABB> boxes = new ArrayList<>();
		for (LivingEntity e : mc.level.getEntitiesOfClass(LivingEntity.class, mc.player.getBoundingBox().inflate(24.0),
				x -> x.getType() == EntityTypes.VINDICATOR))
			boxes.add(e.getBoundingBox().inflate(0.15));
		// The default spot is 3.6 ahead, 2.6 to his left and 2 up.
		Vec3 best = p.add(fwd.scale(3.6)).add(left.scale(2.6)).add(0.0, 2.0, 0.0);
		double bestScore = Double.NEGATIVE_INFINITY;
		// 24 candidates: three distances ahead, four sideways and two heights.
		for (double ahead : new double[] { 3.6, 4.6, 2.8 }) {
			for (double sideways : new double[] { 2.6, -2.6, 3.4, -3.4 }) {
				for (double up : new double[] { 2.0, 2.8 }) {
					Vec3 at = p.add(fwd.scale(ahead)).add(left.scale(sideways)).add(0.0, up, 0.0);
					// Spots inside a block are skipped.
					if (!mc.level.getBlockState(BlockPos.containing(at)).isAir())
						continue;
					double clear = 6.0;
					boolean blocked = false;
					for (AABB box : boxes) {
						// clear is the distance to the nearest body box, capped at 6.
						clear = Math.min(clear, Math.sqrt(box.distanceToSqr(at)));
						// Blocked when the line to his chest crosses a body box that does not
						// contain his chest.
						if (box.clip(at, look).isPresent() && !box.contains(look))
							blocked = true;
					}
					// A block costs 10 and each block further ahead than 3.6 costs 0.1; for
					// example, 4.6 ahead costs 0.1.
					double score = clear - (blocked ? 10 : 0) - (ahead - 3.6) * 0.1;
					if (score > bestScore) {
						bestScore = score;
						best = at;
					}
				}
			}
		}
		return best;
	}

	private static void fillRei(ServerPlayer sp) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		vars.CurrentReiryoku = 10000.0;
		vars.syncPlayerVariables(sp);
	}

	private static void fillReiClient(Minecraft mc) {
		IntegratedServer server = mc.getSingleplayerServer();
		if (server == null || mc.player == null)
			return;
		ServerPlayer sp = server.getPlayerList().getPlayer(mc.player.getUUID());
		if (sp != null)
			server.execute(() -> fillRei(sp));
	}

	private static long now(ServerPlayer sp) {
		return sp.level().getGameTime();
	}

	private static void cmd(ServerPlayer sp, String line) {
		MinecraftServer server = sp.level().getServer();
		// Runs with suppressed output.
		server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(), line);
	}

	static String fmt(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}
}
