/*
 * Runs a scripted Hollow Arts test from the client tick. On the first tick with a world, plan()
 * fills a tick-keyed schedule of actions and camera changes; each later tick runs that tick's
 * actions, points the view at a camera stand and logs per-tick state. Work that touches the player
 * or the world is queued onto the integrated server thread through server() and command(), so
 * several fields are written on one thread and read on the other. The render-frame handler takes
 * screenshots at planned times after the cast, and a server tick handler fires planned follow-up
 * presses. latch() turns each step's counter growth into a PASS or FAIL line, and finish() writes
 * everything out and stops the client.
 */
package net.mcreator.bleachcraft.client.qa;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.Animation;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftGameRules;
import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.arrancar.ArrancarKidoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsMath;
import net.mcreator.bleachcraft.ability.arrancar.hollow.HollowArtsServer;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerAssetCatalog;
import net.mcreator.bleachcraft.client.render.player.HumanoidWeaponAnimations;
import net.mcreator.bleachcraft.client.vfx.hollow.HollowArtsCasterHide;
import net.mcreator.bleachcraft.client.vfx.hollow.HollowArtsClient;
import net.mcreator.bleachcraft.client.vfx.hollow.HollowArtsRenderer;
import net.mcreator.bleachcraft.client.vfx.hollow.HollowArtsVfxBatch;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/** Opt-in audit for Hollow Arts, enabled by
 * {@code -Dbleachcraft.hollowArtsAudit=<directory>}.  It builds an arena in the
 * integrated server, casts each scripted move at a dummy, takes screenshots from
 * fixed camera stands and writes a JSON report plus a PASS/FAIL verdict to that
 * directory before stopping the client.  {@code -Dbleachcraft.hollowArtsOnly}
 * limits the run to a comma-separated list of step names or prefixes. */
@EventBusSubscriber(value = Dist.CLIENT, modid = "bleachcraft")
public final class HollowArtsClientAudit {
	/**
	 * The default is empty, and an empty value makes all three event handlers return at once, so
	 * nothing runs unless the property names a directory.
	 */
	private static final String OUTPUT = System.getProperty("bleachcraft.hollowArtsAudit", "");
	/**
	 * Entries are trimmed and empty pieces dropped; an empty list means every step runs, as want()
	 * checks.
	 */
	private static final List<String> ONLY = Arrays.stream(System.getProperty("bleachcraft.hollowArtsOnly", "").split(","))
			.map(String::trim).filter(value -> !value.isEmpty()).toList();
	/**
	 * The arena floor is filled at this height and the origin sits one block above it, so each run
	 * uses the same height whatever the player's starting Y.
	 */
	private static final int FLOOR_Y = 160;
	private static final String DUMMY = "ha_dummy";
	private static final String CAM = "ha_cam";

	/** Vertical field of view used while the audit runs. */
	private static final int LAB_FOV = 46;
	/**
	 * Joined with commas into the player's unlocked list at tick 100, so every move a step casts
	 * is unlocked.
	 */
	private static final String[] IDS = {"cero", "bala", "sonido_burst", "gran_rey_cero", "cero_oscuras",
			"cero_escalonado", "hierro_endurecer", "spiritual_mastery"};
	/**
	 * Lab offset for the Sonido steps; lab() maps it to 24 blocks along +X and 24 along -Z in the
	 * world, off the forward +Z line.
	 */
	private static final double[] AWAY = {-24.0, 0.0, 24.0};
	/**
	 * Maps a camera name to {position, look target} in lab coordinates; camera() looks names up
	 * here and falls back to the player view for an unknown name.
	 */
	private static final Map<String, double[][]> CAMS = new LinkedHashMap<>();
	/**
	 * Maps a client tick number to the actions run on that tick, in scheduling order; filled by
	 * at() during plan() and read by tick().
	 */
	private static final TreeMap<Integer, List<Consumer<Minecraft>>> EVENTS = new TreeMap<>();
	/**
	 * Maps a client tick to a camera name; tick() uses the entry at or before the current tick, so
	 * a camera stays in force until the next entry.
	 */
	private static final TreeMap<Integer, String> VIEW = new TreeMap<>();
	/**
	 * Insertion-ordered, so the JSON report lists keys in the order they were recorded.
	 */
	private static final Map<String, Object> REPORT = new LinkedHashMap<>();
	private static final List<String> SHOTS = new ArrayList<>();
	private static final List<Map<String, Object>> FRAMES = new ArrayList<>();
	private static final Map<String, List<String>> TICKS = new LinkedHashMap<>();
	private static final List<String> VERDICT = new ArrayList<>();
	/**
	 * Written on the server thread in arena() and read on the client thread; null until the arena
	 * is built, and reset() and camera() skip their work while it is null.
	 */
	private static volatile Vec3 origin;
	private static volatile String label = "";
	/**
	 * Pending follow-up presses as {due game time, planned offset}; both added and consumed on the
	 * server thread.
	 */
	private static final List<long[]> PRESSES = new ArrayList<>();
	/**
	 * Queued by the client tick schedule and removed by frame() once the frame time reaches their
	 * game tick; both sides run on the client thread.
	 */
	private static final List<Wanted> WANTED = new ArrayList<>();
	/**
	 * Last camera the stand was teleported for, so the server tp command runs once per camera
	 * change rather than every tick.
	 */
	private static String placed = "";
	/**
	 * Server game time just before the current step's cast. Between the client-side reset at the
	 * cast and the server-side dispatch it holds Long.MIN_VALUE, during which frame() takes no
	 * screenshot and log() writes t-1.
	 */
	private static volatile long castTick = Long.MIN_VALUE;
	private static volatile float dummyHpStart;
	private static volatile float devHpMin;
	private static volatile Vec3 devAtEnd = Vec3.ZERO;
	private static volatile double devMaxY;
	/**
	 * Client ticks since the audit started; the schedule, logFrom and logTo count in these, not in
	 * server game time.
	 */
	private static int ticks;
	/**
	 * Screenshots requested whose save callback has not yet run; the run cannot finish until this
	 * is zero.
	 */
	private static int pending;
	/**
	 * Counts ticks on which the finish conditions held; it is never reset, so the run ends on the
	 * 31st such tick.
	 */
	private static int settle;
	/**
	 * Zero until plan() sets it to ten ticks past the last step's slot.
	 */
	private static int end;
	private static int shotCount;
	/**
	 * Client tick window in which log() records a line for the current step.
	 */
	private static int logFrom;
	private static int logTo;
	private static double lastFrameTime;
	private static boolean finished;
	/**
	 * Stays negative until the first tick saves the player's settings, so finish() restores only
	 * values that were actually read.
	 */
	private static int savedFov = -1;
	private static double savedFovEffect = -1.0;
	/**
	 * Per-move cue counts {cast, hit, end} taken by baseline(); latch() subtracts them.
	 */
	private static final Map<HollowArtsMath.Move, int[]> CUES0 = new LinkedHashMap<>();
	private static Map<String, Integer> draws0 = Map.of();
	private static int frames0;
	private static int failures0;
	/**
	 * Frame times, relative to the cast, at which the caster was hidden; cleared at each cast and
	 * capped at 40 entries.
	 */
	private static final List<String> SEEN_HIDDEN = new ArrayList<>();

	// Camera position and look target, both relative to the arena origin.
	static {
		// Example: lab() puts this stand at world (x, y + 2.6, z - 4.2), behind the player,
		// looking at (x, y + 1.4, z + 2.5), ahead of the player, because lab() negates the X and Z
		// offsets.
		cam("third", 0.0, 2.6, 4.2, 0.0, 1.4, -2.5);
		cam("cero_side", 11.0, 2.2, -4.5, 0.0, 1.4, -4.5);
		cam("cero_target", 2.6, 1.9, -6.2, 0.0, 1.25, -9.0);
		cam("bala_side", 11.0, 2.2, -4.6, 0.0, 1.3, -4.6);
		cam("gran_rey_wide", 24.0, 8.0, -10.5, 0.0, 2.4, -11.5);
		cam("gran_rey_side", 13.0, 2.4, -8.0, 0.0, 1.6, -8.0);
		cam("oscuras_wide", 27.0, 10.0, 7.0, 0.0, 1.6, -14.0);
		cam("oscuras_side", 21.0, 3.2, -13.0, 0.0, 1.6, -13.0);
		cam("sonido_side", 11.0, 2.3, -4.5, 0.0, 1.0, -4.5);
		cam("sonido_front", 2.6, 1.9, -14.5, 0.0, 1.0, -5.0);
		cam("escalonado_side", 11.0, 3.6, -4.2, 0.0, 1.9, -4.4);
		cam("escalonado_wide", 13.0, 7.0, 6.0, 0.0, 1.6, -5.0);
		cam("hierro_front", 0.95, 1.55, -3.2, 0.0, 1.0, 0.0);
		cam("hierro_side", 4.2, 1.6, -0.6, 0.0, 1.0, -0.2);
	}

	private static void cam(String name, double x, double y, double z, double tx, double ty, double tz) {
		CAMS.put(name, new double[][] {{x, y, z}, {tx, ty, tz}});
	}

	private HollowArtsClientAudit() {}

	/**
	 * moves lists the moves whose cues are checked, hits gives the minimum hit-cue growth for each
	 * of them in the same order, damage requires the dummy to lose health, and moves9 requires at
	 * least 7.5 blocks of +Z displacement.
	 */
	private record Expect(HollowArtsMath.Move[] moves, int[] hits, boolean damage, boolean moves9, boolean hierro) {}

	/**
	 * game is the tick after the cast at which the shot is taken; lab appears only in the file
	 * name and the report.
	 */
	private record Wanted(String name, String step, String camera, int game, int lab) {}

	/**
	 * Builds the whole schedule before any of it runs. Setup actions sit at fixed client ticks 40
	 * to 130 and the steps start at tick 160; each step returns the start of the next, so
	 * filtered-out steps leave no gap.
	 */
	private static void plan() {
		at(40, HollowArtsClientAudit::arena);
		// The stand is summoned 3 blocks up and 4 blocks towards -Z from the origin, which arena()
		// set twenty ticks earlier.
		at(60, mc -> command(mc, String.format(Locale.ROOT,
				"summon armor_stand %.3f %.3f %.3f {Invisible:1b,NoGravity:1b,Marker:1b,CustomName:\"%s\",CustomNameVisible:0b,Tags:[\"%s\"]}",
				origin.x, origin.y + 3.0D, origin.z - 4.0D, CAM, CAM)));
		at(80, mc -> command(mc, "unlockhollow arrancar pantera Dev"));
		at(90, mc -> command(mc, "gamemode survival Dev"));
		at(100, mc -> server(mc, player -> {
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
			vars.ArrancarKidoUnlocked = String.join(",", IDS);
			vars.syncPlayerVariables(player);
			// Only the selected hotbar slot and the off hand are emptied; other inventory slots
			// keep their items.
			unarm(player);
			REPORT.put("race", vars.Race);
		}));
		at(130, mc -> {
			// Each clip's baked length, or MISSING, goes into the report only; no verdict line
			// depends on it.
			for (String clip : new String[] {"hollow_cero", "hollow_bala", "hollow_sonido", "hollow_gran_rey",
					"hollow_oscuras", "hollow_escalon_1", "hollow_escalon_2", "hollow_escalon_3",
					"hollow_hierro"}) {
				Animation baked = GeckoLibResources.getBakedAnimations().getAnimation(
						HumanoidPlayerAssetCatalog.HOLLOW_ARTS_ANIMATION, new Identifier[0], clip);
				REPORT.put("baked_" + clip, baked == null ? "MISSING" : baked.length() + "s");
			}
			REPORT.put("renderers", HollowArtsClient.debugSummary());
		});
		// Until the first step schedules its own camera, every tick uses the behind-the-player
		// view.
		view(0, "third");

		// m is the client tick of the next cast; each step() call returns m + length + 20.
		int m = 160;
		var cero = new HollowArtsMath.Move[] {HollowArtsMath.Move.CERO};
		var bala = new HollowArtsMath.Move[] {HollowArtsMath.Move.BALA};
		var sonido = new HollowArtsMath.Move[] {HollowArtsMath.Move.SONIDO};
		var granRey = new HollowArtsMath.Move[] {HollowArtsMath.Move.GRAN_REY};
		var oscuras = new HollowArtsMath.Move[] {HollowArtsMath.Move.OSCURAS};
		var escalon = new HollowArtsMath.Move[] {HollowArtsMath.Move.ESCALON_1,
				HollowArtsMath.Move.ESCALON_2, HollowArtsMath.Move.ESCALON_3};
		var hierro = new HollowArtsMath.Move[] {HollowArtsMath.Move.HIERRO};

		// Example: cero_side casts at tick 160 with length 64, so its reset runs at 144, its latch
		// at 221 and the next step casts at 244. If this step is filtered out, cero_target casts
		// at 160 instead.
		if (want("cero_side"))
			m = step(m, "cero_side", "cero", false, new double[] {0, 0, -9}, 64, "cero_side",
					same(4, 10, 13, 14, 15, 17, 22, 30, 40, 50), null, -1,
					new Expect(cero, new int[] {0}, true, false, false));
		if (want("cero_target"))
			m = step(m, "cero_target", "cero", false, new double[] {0, 0, -9}, 64, "cero_target",
					same(10, 14, 16, 20, 34, 46), null, -1, new Expect(cero, new int[] {0}, true, false, false));
		if (want("cero_special"))
			m = step(m, "cero_special", "cero", true, new double[] {0, 0, -9}, 64, "cero_side",
					same(13, 15, 22, 40), null, -1, new Expect(cero, new int[] {0}, true, false, false));
		if (want("bala_third"))
			m = step(m, "bala_third", "bala", false, new double[] {0, 0, -9}, 50, "third",
					same(4, 7, 8, 9, 11, 13, 15, 18, 20, 24, 30), null, -1,
					new Expect(bala, new int[] {3}, true, false, false));
		if (want("bala_side"))
			m = step(m, "bala_side", "bala", false, new double[] {0, 0, -9}, 50, "bala_side",
					same(8, 9, 10, 13, 18, 19, 22), null, -1, new Expect(bala, new int[] {3}, true, false, false));
		if (want("sonido_side"))
			m = step(m, "sonido_side", "sonido_burst", false, AWAY, 44, "sonido_side",
					same(1, 3, 4, 5, 6, 8, 11, 16, 25), null, -1, new Expect(sonido, new int[] {0}, false, true, false));
		if (want("sonido_front"))
			m = step(m, "sonido_front", "sonido_burst", false, AWAY, 44, "sonido_front", same(3, 5, 6, 8, 16), null, -1,
					new Expect(sonido, new int[] {0}, false, true, false));
		if (want("gran_rey_wide"))
			m = step(m, "gran_rey_wide", "gran_rey_cero", false, new double[] {0, 0, -18}, 120, "gran_rey_wide",
					same(8, 20, 40, 47, 49, 54, 60, 66, 70, 80, 100), null, -1,
					new Expect(granRey, new int[] {1}, true, false, false));
		if (want("gran_rey_side"))
			m = step(m, "gran_rey_side", "gran_rey_cero", false, new double[] {0, 0, -18}, 120, "gran_rey_side",
					same(10, 30, 48, 52, 58, 68), null, -1, new Expect(granRey, new int[] {1}, true, false, false));
		if (want("oscuras_wide"))
			m = step(m, "oscuras_wide", "cero_oscuras", false, new double[] {0, 0, -12}, 191, "oscuras_wide",
					same(12, 24, 50, 76, 84, 86, 89, 93, 101, 115, 126, 151, 176), null, -1,
					new Expect(oscuras, new int[] {1}, true, false, false));
		if (want("oscuras_side"))
			m = step(m, "oscuras_side", "cero_oscuras", false, new double[] {0, 0, -12}, 191, "oscuras_side",
					same(20, 50, 81, 87, 91, 97, 107, 121), null, -1, new Expect(oscuras, new int[] {1}, true, false, false));
		// Follow-up presses are planned 15 and 32 game ticks after the cast. The hits {0, 1, 0}
		// pair with the three moves in order, so only the second must add a hit cue.
		if (want("escalonado_side"))
			m = step(m, "escalonado_side", "cero_escalonado", false, new double[] {0, 0, -8},
					96, "escalonado_side",
					same(2, 4, 5, 8, 17, 20, 22, 26, 33, 35, 40, 45, 47, 52, 60, 66, 80),
					new int[] {15, 32}, -1, new Expect(escalon, new int[] {0, 1, 0}, true, false, false));
		if (want("escalonado_wide"))
			m = step(m, "escalonado_wide", "cero_escalonado", false, new double[] {0, 0, -8},
					96, "escalonado_wide",
					same(4, 20, 34, 46, 50, 64), new int[] {15, 32}, -1,
					new Expect(escalon, new int[] {0, 1, 0}, true, false, false));

		// Each shot is {game tick, lab tick} counted from the cast.
		int[][] hierroShots = {{4, 4}, {9, 9}, {11, 11}, {14, 14}, {20, 20}, {30, 30},
				{38, 38}, {40, 40}, {44, 44}, {171, 62}, {175, 66}, {179, 70}, {185, 76}};
		// Hierro steps pass attack 38: the dummy swings at the player 38 client ticks after the
		// cast, and knockback resistance is 1 for the step. Their later shots use game ticks that
		// differ from the lab tick shown in the name.
		if (want("hierro_front"))
			m = step(m, "hierro_front", "hierro_endurecer", false, new double[] {0.90, 0, 1.30}, 196,
					"hierro_front", hierroShots, null, 38, new Expect(hierro, new int[] {1}, false, false, true));
		if (want("hierro_side"))
			m = step(m, "hierro_side", "hierro_endurecer", false, new double[] {0.90, 0, 1.30}, 196,
					"hierro_side", new int[][] {{11, 11}, {20, 20}, {38, 38}, {42, 42}, {175, 66}}, null, 38, new Expect(hierro, new int[] {1}, false, false, true));
		// tick() considers finishing only after this tick.
		end = m + 10;
	}

	/**
	 * Makes shot pairs with equal game and lab ticks; for example same(4, 10) gives {{4, 4}, {10,
	 * 10}}.
	 */
	private static int[][] same(int... lab) {
		int[][] out = new int[lab.length][];
		for (int i = 0; i < lab.length; i++)
			out[i] = new int[] {lab[i], lab[i]};
		return out;
	}

	/**
	 * A step matches when any entry is a prefix of its name, equality included; for example
	 * gran_rey matches both gran_rey steps, and cero matches the three cero steps.
	 */
	private static boolean want(String step) {
		if (ONLY.isEmpty())
			return true;
		for (String only : ONLY)
			if (step.equals(only) || step.startsWith(only)) return true;
		return false;
	}

	/**
	 * Schedules one step around its cast tick m: reset at m-16, camera switch at m-14, counter
	 * baseline at m-2, the cast at m, optional presses and dummy attack, shot requests, and the
	 * verdict at m+length-3.
	 */
	private static int step(int m, String step, String id, boolean special, double[] dummyLab,
			int length, String camera, int[][] shots, int[] presses, int attack, Expect expect) {
		reset(m - 16, dummyLab);
		view(m - 14, camera);
		at(m - 2, mc -> baseline(mc, expect));
		at(m, mc -> {
			// Clearing castTick on the client holds back shots until the server-side dispatch
			// below records the new time.
			label = step;
			castTick = Long.MIN_VALUE;
			logFrom = ticks;
			// Logging stops one tick before latch() runs at m + length - 3.
			logTo = ticks + length - 4;
			SEEN_HIDDEN.clear();
			server(mc, player -> {
				fillRei(player);
				// face() teleports the player to the origin with zero yaw and pitch, so each cast
				// starts from the same spot and direction.
				face(player);
				BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(player);
				vars.Move1 = id;
				vars.syncPlayerVariables(player);
				// Ability and movement locks and all cooldowns left from earlier steps are cleared
				// before dispatching.
				CombatControlService.clearAbilityLock(player);
				CombatControlService.clearMovementLock(player);
				ArrancarKidoAbilityDispatcher.clearAllCooldowns(player);
				var d = dummy(player);
				dummyHpStart = d == null ? 0 : d.getHealth();
				devHpMin = player.getHealth();
				devMaxY = player.getY();
				var knockResist = player.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
				// Knockback resistance is 1 only for steps with a planned dummy attack; every
				// other step sets it back to 0.
				if (knockResist != null) knockResist.setBaseValue(attack >= 0 ? 1 : 0);
				// The time is read before dispatch, so shot and press times count from the tick
				// the cast started.
				long before = player.level().getGameTime();
				boolean handled = special ? ArrancarKidoAbilityDispatcher.onClientUseSpecialCero(player)
						: ArrancarKidoAbilityDispatcher.onClientUseHotbarSlot(player, 1);
				// Written only after dispatch, so client-side shot timing starts once the cast has
				// been handled.
				castTick = before;
				REPORT.put(step + "_cast", "handled " + handled + " at " + before);
			});
		});
		if (presses != null)
			for (int p : presses) at(m + p - 4, mc -> server(mc, player -> PRESSES.add(new long[] {castTick + p, p})));
		if (attack >= 0)
			at(m + attack, mc -> server(mc, player -> {
				var d = dummy(player);
				float hp = player.getHealth();
				// Only a Mob can attack; the report records whether the hit landed and the
				// player's health before and after.
				if (d instanceof Mob mob)
					REPORT.put(step + "_attack", "hit " + mob.doHurtTarget(player.level(), player) + " hp " + hp + " -> " + player.getHealth());
			}));
		for (int[] s : shots) {
			// Names look like hierro_front_g171_L062: the step, then game tick and lab tick
			// zero-padded to three digits.
			String name = String.format(Locale.ROOT, "%s_g%03d_L%03d", step, s[0], s[1]);
			// Queued one client tick early so the shot is already waiting when frame time reaches
			// its game tick.
			at(m + s[0] - 1, mc -> WANTED.add(new Wanted(name, step, camera, s[0], s[1])));
		}
		at(m + length - 3, mc -> latch(mc, step, expect));
		return m + length + 20;
	}

	/** Records cue, draw, batch-frame and failure counts before a step, so the
	 * verdict judges only what grew during that step rather than cumulative
	 * totals. */
	private static void baseline(Minecraft mc, Expect expect) {
		CUES0.clear();
		for (HollowArtsMath.Move move : expect.moves())
			CUES0.put(move, HollowArtsClient.debugCues(move));
		draws0 = HollowArtsClient.debugDraws();
		frames0 = HollowArtsVfxBatch.drawnFrames();
		// Only the count is kept; latch() reads failures from this index onward.
		failures0 = HollowArtsClient.debugFailures().size();
	}

	/**
	 * Each expected move needs at least one new cast cue, at least its expected hit cues, no new
	 * end cue, and a new draw from each of its renderers; the batch must be enabled and have drawn
	 * a frame. Dummy health and displacement are checked on the server thread, and the finished
	 * line is handed back to the client thread.
	 */
	private static void latch(Minecraft mc, String step, Expect expect) {
		List<String> problems = new ArrayList<>();
		StringBuilder detail = new StringBuilder();
		for (int i = 0; i < expect.moves().length; i++) {
			HollowArtsMath.Move move = expect.moves()[i];
			int[] now = HollowArtsClient.debugCues(move);
			// A move missing from the baseline counts from zero for cast, hit and end.
			int[] was = CUES0.getOrDefault(move, new int[3]);
			int cast = now[0] - was[0];
			int hit = now[1] - was[1];
			int endc = now[2] - was[2];
			detail.append(String.format(Locale.ROOT, "%s cast %d hit %d end %d; ",
					move.name().toLowerCase(), cast, hit, endc));
			if (cast < 1) problems.add(move + " no CAST");
			if (hit < expect.hits()[i]) problems.add(move + " HIT " + hit + " < " + expect.hits()[i]);
			if (endc > 0) problems.add(move + " END " + endc);
			for (HollowArtsRenderer r : HollowArtsClient.renderers(move)) {
				String key = r.getClass().getSimpleName() + "/" + move.name().toLowerCase();
				int drew = HollowArtsClient.debugDraws().getOrDefault(key, 0) - draws0.getOrDefault(key, 0);
				detail.append(key).append(' ').append(drew).append("; ");
				if (drew <= 0) problems.add(key + " never drew");
			}
		}
		int frames = HollowArtsVfxBatch.drawnFrames() - frames0;
		detail.append("batch frames ").append(frames).append(' ').append(HollowArtsVfxBatch.debugStats()).append("; ");
		if (!HollowArtsVfxBatch.enabled()) problems.add("batch off: " + HollowArtsVfxBatch.failure());
		else if (frames <= 0) problems.add("batch drew no frame");
		List<String> fails = HollowArtsClient.debugFailures();
		// Only failures added since the baseline are reported, because the list is read from the
		// index saved then.
		for (int i = failures0; i < fails.size(); i++) problems.add("renderer off: " + fails.get(i));
		if (!SEEN_HIDDEN.isEmpty()) detail.append("hidden at ").append(SEEN_HIDDEN).append("; ");

		server(mc, player -> {
			LivingEntity d = dummy(player);
			float hp = d == null ? 0 : d.getHealth();
			Vec3 o = origin;
			// Positions in the line are relative to the arena origin.
			Vec3 dev = player.position().subtract(o);
			String fx = String.format(Locale.ROOT, "dummy hp %.1f -> %.1f; dev at %.2f %.2f %.2f max y %.2f; dev hp min %.1f",
					dummyHpStart, hp, dev.x, dev.y, dev.z, devMaxY - o.y, devHpMin);
			List<String> all = new ArrayList<>(problems);
			// Health must drop by more than half a point; for example, 1000 to 999.6 still fails.
			if (expect.damage() && !(hp < dummyHpStart - 0.5F)) all.add("the dummy took no damage");
			// Only dev.z is checked, so sideways movement along X does not count.
			if (expect.moves9() && dev.z < 7.5D) all.add("Sonido moved only " + String.format(Locale.ROOT, "%.2f", dev.z));
			String line = (all.isEmpty() ? "PASS " : "FAIL ") + step + ": " + detail + fx
					+ (all.isEmpty() ? "" : " | PROBLEMS " + all);
			// VERDICT is changed only on the client thread, where finish() also reads it.
			mc.execute(() -> {
				VERDICT.add(line);
				BleachcraftMod.LOGGER.info("HOLLOW-QA {}", line);
			});
		});
	}

	/**
	 * Schedules the pre-step reset: the player returns to the origin facing yaw 0, dropped items
	 * are removed, and the dummy is moved to its lab spot, turned towards the origin and given
	 * 1000 health with no motion.
	 */
	private static void reset(int m, double[] dummyLab) {
		at(m, mc -> {
			label = "";
			Vec3 o = origin;
			// While the origin is unset, only the label is cleared.
			if (o == null) return;
			Vec3 d = lab(o, dummyLab);
			command(mc, String.format(Locale.ROOT, "tp Dev %.2f %.2f %.2f 0 0", o.x, o.y, o.z));
			command(mc, "effect clear Dev");
			command(mc, "kill @e[type=item]");
			command(mc, String.format(Locale.ROOT, "tp @e[tag=%s] %.2f %.2f %.2f %.1f 0", DUMMY,
					d.x, d.y, d.z, Math.toDegrees(Math.atan2(d.x - o.x, o.z - d.z))));
			command(mc, "effect clear @e[tag=" + DUMMY + "]");
			command(mc, "data merge entity @e[tag=" + DUMMY + ",limit=1] {Health:1000f,Motion:[0d,0d,0d]}");
			server(mc, player -> {
				LivingEntity dm = dummy(player);
				if (dm != null) {
					CombatControlService.clearType(dm, CombatControlType.HARD_CC);
					CombatControlService.clearMovementLock(dm);
					dm.resetFallDistance();
				}
				player.setHealth(player.getMaxHealth());
				player.resetFallDistance();
			});
		});
	}

	/**
	 * Subtracts the X and Z offsets and adds the Y offset; for example {0, 0, -9} becomes (x, y, z
	 * + 9).
	 */
	private static Vec3 lab(Vec3 o, double[] p) { return new Vec3(o.x - p[0], o.y + p[1], o.z - p[2]); }

	/**
	 * Builds a command-spawned vindicator with every goal removed, zero movement speed and 1000
	 * health, tagged so dummy() can find it. Nothing is spawned if creation returns null.
	 */
	private static void spawnDummy(ServerPlayer player, Vec3 at) {
		var mob = EntityTypes.VINDICATOR.create(player.level(), EntitySpawnReason.COMMAND);
		if (mob == null) return;
		mob.goalSelector.removeAllGoals(goal -> true);
		mob.targetSelector.removeAllGoals(goal -> true);
		mob.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
		mob.setSilent(true);
		mob.setPersistenceRequired();
		mob.addTag(DUMMY);
		mob.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
		mob.getAttribute(Attributes.SCALE).setBaseValue(0.9230769230769231);
		mob.setHealth(1000);
		// Yaw 180 faces -Z, back towards the caster at the origin.
		mob.snapTo(at.x, at.y, at.z, 180F, 0.0F);
		player.level().addFreshEntity(mob);
	}

	/**
	 * Runs at tick 40. It fixes time, weather and difficulty and removes existing vindicators and
	 * armour stands; then, on the server thread, it builds the floor, teleports the player, sets
	 * origin and spawns the dummy.
	 */
	private static void arena(Minecraft mc) {
		command(mc, "time set noon");
		command(mc, "weather clear");
		command(mc, "difficulty normal");
		command(mc, "gamerule doDaylightCycle false");
		command(mc, "gamerule doMobSpawning false");
		// Clear leftover dummies and camera stands from an earlier run.
		command(mc, "kill @e[type=vindicator]");
		command(mc, "kill @e[type=armor_stand]");
		server(mc, player -> {
			// The origin is the centre of the player's current block column, one block above the
			// floor.
			Vec3 o = new Vec3(Math.floor(player.getX()) + 0.5D, FLOOR_Y + 1, Math.floor(player.getZ()) + 0.5D);
			MinecraftServer server = player.level().getServer();
			CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
			int x = (int) Math.floor(o.x), z = (int) Math.floor(o.z);
			// The floor spans 97 blocks along X and 101 along Z (z-30 to z+70), reaching further
			// towards +Z than towards -Z; the air fill clears the 24 layers above it.
			server.getCommands().performPrefixedCommand(source, String.format(Locale.ROOT,
					"fill %d %d %d %d %d %d minecraft:grass_block", x - 48, FLOOR_Y, z - 30,
					x + 48, FLOOR_Y, z + 70));
			server.getCommands().performPrefixedCommand(source, String.format(Locale.ROOT,
					"fill %d %d %d %d %d %d minecraft:air", x - 48, FLOOR_Y + 1, z - 30,
					x + 48, FLOOR_Y + 24, z + 70));
			player.teleportTo(player.level(), o.x, o.y, o.z, java.util.Set.of(), 0.0F, 0.0F, false);
			player.level().getGameRules().set(
					BleachcraftGameRules.DISABLE_VANILLA_MOBS.get(), false, server);
			// Set on the server thread after the teleport; client code reads it through the
			// volatile field.
			origin = o;
			// The dummy stands 9 blocks in front of the caster.
			spawnDummy(player, new Vec3(o.x, o.y, o.z + 9D));
			REPORT.put("dummy_spawned", dummy(player) != null);
		});
	}

	/**
	 * Drives the schedule from the client tick counter once a world, a player and an integrated
	 * server exist. Any exception, the timeout included, ends the run through finish() as a
	 * failure.
	 */
	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		if (OUTPUT.isEmpty() || finished) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null) return;
		try {
			// First counted tick only: creates the output directory, saves the view settings
			// overridden below and builds the plan.
			if (ticks++ == 0) {
				Files.createDirectories(Path.of(OUTPUT));
				savedFov = mc.options.fov().get();
				savedFovEffect = mc.options.fovEffectScale().get();
				plan();
			}
			// Screens are closed and the HUD is kept hidden on every tick, so neither appears in a
			// shot.
			mc.gui.setScreen(null);
			if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
			// No clouds, a fixed FOV and no FOV effects keep the screenshots comparable.
			if (mc.options.cloudStatus().get() != net.minecraft.client.CloudStatus.OFF)
				mc.options.cloudStatus().set(net.minecraft.client.CloudStatus.OFF);
			if (mc.options.fov().get() != LAB_FOV) mc.options.fov().set(LAB_FOV);
			if (mc.options.fovEffectScale().get() != 0D) mc.options.fovEffectScale().set(0D);
			int t = ticks;
			// With no camera entry at or before this tick, the third view is used.
			camera(mc, VIEW.floorEntry(t) == null ? "third" : VIEW.floorEntry(t).getValue());
			// Keep the player facing straight ahead on every tick.
			mc.player.setYRot(0); mc.player.yBodyRot = 0; mc.player.yHeadRot = 0; mc.player.setXRot(0);
			var now = EVENTS.get(t);
			if (now != null) for (var e : now) e.accept(mc);
			// Logs only while a step label is set and the tick is inside that step's window.
			if (!label.isEmpty() && t >= logFrom && t <= logTo) log(mc);
			// Finishing needs the planned end passed, no screenshot awaiting its callback and no
			// queued shot; settle is incremented only when all of those hold.
			if (end > 0 && t > end && pending == 0 && WANTED.isEmpty() && ++settle > 30) finish(mc, null);
			// 18000 client ticks is a hard cap; the exception is caught below and finishes the run
			// as failed.
			if (t > 18_000) throw new IllegalStateException("Audit timeout");
		} catch (Throwable failure) {
			finish(mc, failure);
		}
	}

	/**
	 * Fires due presses on the server thread before each server tick; only the first listed player
	 * is handled, because the loop returns after it.
	 */
	@SubscribeEvent
	public static void serverTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Pre event) {
		if (OUTPUT.isEmpty() || PRESSES.isEmpty()) return;
		for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
			long now = player.level().getGameTime();
			var due = PRESSES.iterator();
			while (due.hasNext()) {
				long[] p = due.next();
				if (now < p[0]) continue;
				due.remove();
				boolean open = HollowArtsServer.chainOpen(player);
				// The key uses the actual delay since the cast, so a press that fires late shows a
				// t that differs from its planned offset.
				REPORT.put(label + "_press_t" + (now - castTick), "planned " + p[1] + " chain "
						+ (open ? "open" : "closed") + " handled "
						+ ArrancarKidoAbilityDispatcher.onClientUseHotbarSlot(player, 1));
			}
			return;
		}
	}

	/**
	 * Runs after every rendered frame, so shots land at sub-tick times: lastFrameTime is game time
	 * plus the partial tick.
	 */
	@SubscribeEvent
	public static void frame(RenderFrameEvent.Post event) {
		if (OUTPUT.isEmpty() || finished) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null) return;
		float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		lastFrameTime = mc.level.getGameTime() + partial;
		if (!WANTED.isEmpty() && castTick != Long.MIN_VALUE) {
			double t = lastFrameTime - castTick;
			var shots = WANTED.iterator();
			while (shots.hasNext()) {
				Wanted w = shots.next();
				// A shot is taken on the first frame whose time since the cast reaches 0.02 ticks
				// before its game tick; for game tick 4 that is 3.98.
				if (t < w.game() - 0.02D) continue;
				shots.remove();
				shot(mc, w.name(), w.step(), w.camera(), w.game(), w.lab());
			}
		}
		// Record the frame times, relative to the cast, at which the local caster is hidden.
		if (!label.isEmpty() && castTick != Long.MIN_VALUE
				&& HollowArtsCasterHide.hidden(mc.player.getId(), partial)) {
			String at = String.format(Locale.ROOT, "%.1f", lastFrameTime - castTick);
			if (SEEN_HIDDEN.size() < 40) SEEN_HIDDEN.add(at);
		}
	}

	/**
	 * Captures client-side animation, cast and motion state first, then, on the server thread,
	 * appends one line to the step's list with server-side position, health and dummy state.
	 */
	private static void log(Minecraft mc) {
		String step = label;
		HumanoidWeaponAnimations.Input c = HumanoidWeaponAnimations.capture(mc.player);
		String clip = c.action() == null ? "none"
				: c.action().name() + "@" + (mc.level.getGameTime() - c.action().startTick());
		String casts = casts(mc);
		var cp = mc.player;
		String client = String.format(Locale.ROOT, "client y %.2f vy %.3f%s%s%s",
				cp.getY() - (origin == null ? 0 : origin.y), cp.getDeltaMovement().y,
				cp.isNoGravity() ? " NOGRAV" : "", cp.onGround() ? " GROUND" : "",
				cp.getAbilities().flying ? " FLY" : "");
		server(mc, player -> {
			long t = castTick == Long.MIN_VALUE ? -1 : player.level().getGameTime() - castTick;
			Vec3 o = origin, at = o == null ? Vec3.ZERO : player.position().subtract(o);
			// These running extremes start from the values set at the cast and feed latch()'s
			// report line.
			devHpMin = Math.min(devHpMin, player.getHealth());
			devMaxY = Math.max(devMaxY, player.getY());
			var d = dummy(player);
			Vec3 dAt = d == null || o == null ? Vec3.ZERO : d.position().subtract(o);
			TICKS.computeIfAbsent(step, key -> new ArrayList<>()).add(String.format(Locale.ROOT,
					"t%d dev %.2f %.2f %.2f yaw %.1f hp %.1f%s%s | %s | dummy %.1f at %.2f %.2f %.2f | clip %s | %s",
					t, at.x, at.y, at.z, player.getYRot(), player.getHealth(),
					player.isNoGravity() ? " NOGRAV" : "",
					CombatControlService.isMovementLocked(player) ? " LOCK" : "", client,
					d == null ? 0 : d.getHealth(), dAt.x, dAt.y, dAt.z, clip, casts));
		});
	}

	/**
	 * Lists only the local player's client casts, with target and hit positions relative to the
	 * origin.
	 */
	private static String casts(Minecraft mc) {
		float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
		StringBuilder out = new StringBuilder();
		for (HollowArtsClient.Cast cast : HollowArtsClient.casts()) {
			if (cast.casterId != mc.player.getId()) continue;
			out.append(String.format(Locale.ROOT, "%s#%d lab %.1f rgb %06x tgt %s hits %d%s; ",
					cast.move.name().toLowerCase(), cast.castId, cast.labTick(partial), cast.rgb,
					cast.hasTarget() ? String.format(Locale.ROOT, "%.2f %.2f %.2f",
					cast.target.x - origin.x, cast.target.y - origin.y, cast.target.z - origin.z) : "-",
					cast.hits().size(), cast.ended() ? " END" : ""));
			for (var hit : cast.hits())
				out.append(String.format(Locale.ROOT, "[hit v%d lab %.1f at %.2f %.2f %.2f id %d] ",
						hit.value(), hit.labTick(), hit.target().x - origin.x,
						hit.target().y - origin.y, hit.target().z - origin.z, hit.targetId()));
		}
		return out.toString();
	}

	/**
	 * at() appends, so several actions for one tick run in the order they were scheduled.
	 */
	private static void at(int tick, Consumer<Minecraft> work) { EVENTS.computeIfAbsent(tick, key -> new ArrayList<>()).add(work); }

	private static void view(int tick, String camera) { VIEW.put(tick, camera); }

	/**
	 * The player is looked up by UUID when the task runs on the server thread, and the work is
	 * dropped if the player is gone.
	 */
	private static void server(Minecraft mc, Consumer<ServerPlayer> work) {
		var server = mc.getSingleplayerServer(); var id = mc.player.getUUID();
		server.execute(() -> { var player = server.getPlayerList().getPlayer(id); if (player != null) work.accept(player); });
	}

	/**
	 * Commands are queued to the server thread and run with output suppressed, in the order they
	 * were queued.
	 */
	private static void command(Minecraft mc, String command) {
		var server = mc.getSingleplayerServer();
		server.execute(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(), command));
	}

	/**
	 * Moves the CAM-named stand to the named camera and views through it in first person. If the
	 * origin, the camera name or the stand is missing, it falls back to the player in third-person
	 * back view.
	 */
	private static void camera(Minecraft mc, String name) {
		Vec3 o = origin; double[][] c = CAMS.get(name);
		if (o != null && c != null) {
			for (var stand : mc.level.getEntitiesOfClass(ArmorStand.class,
					mc.player.getBoundingBox().inflate(160.0D))) {
				if (stand.getCustomName() == null || !stand.getCustomName().getString().equals(CAM)) continue;
				Vec3 at = lab(o, c[0]);
				Vec3 look = lab(o, c[1]);
				Vec3 d = look.subtract(at);
				// For the third camera, d = (0, -1.2, 6.7) gives yaw 0 and pitch about 10.2
				// degrees, looking slightly down.
				float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
				float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
				// The server-side stand is teleported once per camera change; the client copy
				// below is set every tick.
				if (!name.equals(placed)) {
					placed = name;
					command(mc, String.format(Locale.ROOT, "tp @e[tag=%s] %.4f %.4f %.4f %.3f %.3f",
							CAM, at.x, at.y, at.z, yaw, pitch));
				}
				stand.setPos(at.x, at.y, at.z);
				// Previous positions and rotations are set equal to the current ones, so frame
				// interpolation has nothing to blend and the view holds still between ticks.
				stand.xo = at.x; stand.yo = at.y; stand.zo = at.z;
				stand.xOld = at.x; stand.yOld = at.y; stand.zOld = at.z;
				stand.setYRot(yaw); stand.setXRot(pitch); stand.yRotO = yaw; stand.xRotO = pitch;
				mc.setCameraEntity(stand); mc.options.setCameraType(CameraType.FIRST_PERSON); return;
			}
		}
		mc.setCameraEntity(mc.player); mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
	}

	private static void unarm(ServerPlayer player) {
		int slot = player.getInventory().getSelectedSlot();
		player.getInventory().setItem(slot, ItemStack.EMPTY);
		player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
	}

	/**
	 * Sets reiryoku to 10000 and health to maximum, then syncs the player variables.
	 */
	private static void fillRei(ServerPlayer player) {
		var vars = BleachcraftModVariables.get(player);
		vars.CurrentReiryoku = 10_000D;
		player.setHealth(player.getMaxHealth());
		vars.syncPlayerVariables(player);
	}

	private static void face(ServerPlayer player) {
		Vec3 o = origin;
		if (o != null) player.teleportTo(player.level(), o.x, o.y, o.z, java.util.Set.of(), 0.0F, 0.0F, false);
		player.setYRot(0);
		player.setXRot(0);
		player.setYHeadRot(0);
		player.yBodyRot = 0;
	}

	/**
	 * Returns the first living entity tagged as the dummy within 80 blocks of the player, or null.
	 */
	private static LivingEntity dummy(ServerPlayer player) {
		var list = player.level().getEntitiesOfClass(LivingEntity.class,
				player.getBoundingBox().inflate(80.0D), entity -> entity.entityTags().contains(DUMMY));
		return list.isEmpty() ? null : list.getFirst();
	}

	/**
	 * Marks the shot pending until the screenshot callback runs on the client thread. It records
	 * timing, animation, casts, camera and player position in a frame entry, then grabs the main
	 * render target.
	 */
	private static void shot(Minecraft mc, String name, String step, String camera, int game, int labTick) {
		shotCount++;
		pending++;
		Map<String, Object> frame = new LinkedHashMap<>();
		frame.put("name", name);
		frame.put("step", step);
		frame.put("camera", camera);
		frame.put("planned_game", game);
		frame.put("planned_lab", labTick);
		// Time since the cast, rounded to three decimals, or NaN if no cast is recorded; the
		// report's Gson is set to write NaN.
		frame.put("t", castTick == Long.MIN_VALUE ? Double.NaN : Math.round((lastFrameTime - castTick) * 1000) / 1000D);
		HumanoidWeaponAnimations.Input c = HumanoidWeaponAnimations.capture(mc.player);
		frame.put("model", c.family() + " " + (c.action() == null ? "none"
				: c.action().name() + " t=" + (mc.level.getGameTime() - c.action().startTick()) + "/" + c.action().durationTicks()));
		frame.put("casts", casts(mc));
		frame.put("batch", HollowArtsVfxBatch.debugStats());
		Vec3 o = origin == null ? Vec3.ZERO : origin;
		Vec3 camPos = mc.gameRenderer.mainCamera().position();
		Entity ce = mc.getCameraEntity();
		frame.put("camera", String.format(Locale.ROOT, "cam %.2f %.2f %.2f entity %s at %.2f %.2f %.2f yaw %.1f pitch %.1f fov %d",
				camPos.x - o.x, camPos.y - o.y, camPos.z - o.z,
				ce == null ? "none" : ce.getType().toShortString(),
				ce == null ? 0 : ce.getX() - o.x, ce == null ? 0 : ce.getY() - o.y, ce == null ? 0 : ce.getZ() - o.z,
				ce == null ? 0 : ce.getYRot(), ce == null ? 0 : ce.getXRot(), mc.options.fov().get()));
		frame.put("player", String.format(Locale.ROOT, "%.2f %.2f %.2f", mc.player.getX() - o.x, mc.player.getY() - o.y, mc.player.getZ() - o.z));
		FRAMES.add(frame);
		Screenshot.grab(Path.of(OUTPUT).toFile(), name + ".png", mc.gameRenderer.mainRenderTarget(), 1,
				message -> mc.execute(() -> { SHOTS.add(name + ": " + message.getString()); pending--; }));
	}

	/**
	 * Marks the run finished first so tick() and frame() stop, adds totals and collected logs to
	 * the report, restores the saved view settings, and writes the JSON report and verdict before
	 * stopping the client.
	 */
	private static void finish(Minecraft mc, Throwable failure) {
		finished = true;
		REPORT.put("status", failure == null ? "done" : "failed");
		if (failure != null) {
			REPORT.put("failure", failure.toString());
			BleachcraftMod.LOGGER.error("Hollow Arts audit", failure);
			VERDICT.add("FAIL audit: " + failure);
		}
		REPORT.put("verdict", VERDICT);
		REPORT.put("renderer_failures", HollowArtsClient.debugFailures());
		REPORT.put("batch", HollowArtsVfxBatch.debugStats());
		REPORT.put("draws", HollowArtsClient.debugDraws());
		REPORT.put("shots", shotCount);
		REPORT.put("frames", FRAMES);
		REPORT.put("ticks", TICKS);
		REPORT.put("screenshots", SHOTS);
		// A failure while restoring settings is ignored, so the report is still written.
		try {
			if (savedFov > 0) mc.options.fov().set(savedFov);
			if (savedFovEffect >= 0D) mc.options.fovEffectScale().set(savedFovEffect);
		} catch (RuntimeException ignored) {}
		// Write the report before stopping the client.
		try {
			Files.createDirectories(Path.of(OUTPUT));
			Files.writeString(Path.of(OUTPUT, "hollow-arts-audit.json"),
					new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create().toJson(REPORT));
			// An empty verdict list passes, because allMatch over no lines is true; a thrown
			// failure always fails the run.
			boolean ok = failure == null && VERDICT.stream().allMatch(value -> value.startsWith("PASS"));
			Files.writeString(Path.of(OUTPUT, "verdict.txt"), (ok ? "PASS" : "FAIL") + System.lineSeparator()
					+ String.join(System.lineSeparator(), VERDICT) + System.lineSeparator());
			BleachcraftMod.LOGGER.info("HOLLOW-QA verdict {}", ok ? "PASS" : "FAIL");
		} catch (Exception exception) {
			BleachcraftMod.LOGGER.error("Hollow Arts audit report", exception);
		}
		mc.stop();
	}
}
