/*
 * Runs a scripted check of a resurrección move set inside a live game, laying an ordered list of
 * server steps, client steps and timed waits onto a Sink. Each server step builds a fixture of
 * dummies, registers cues and presses one staged key. The move server's tap feeds records into
 * TAP, and onServerTick fires each cue a set number of ticks after the record it is anchored to.
 * Shot cues freeze the world and queue a Beat, which the client tick loop photographs from one or
 * more camera views before unfreezing. section() then waits until every cue has run, no beat is
 * left and no freeze is noted, and only then does the plan move on. Static concurrent collections
 * carry the shared state between the server thread, the client thread and the steps.
 */
package net.mcreator.bleachcraft.client.qa;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftGameRules;
import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.RandomZanpakutoGrant;
import net.mcreator.bleachcraft.ability.arrancar.ResurreccionMoveDispatcher;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoClientCasts;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoFrame;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoMoves;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoMoves.Move;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoMovesServer;
import net.mcreator.bleachcraft.ability.arrancar.murcielago.MurcielagoResurreccionServer;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.client.render.player.HumanoidWeaponAnimations;
import net.mcreator.bleachcraft.client.render.player.MurcielagoForearmCut;
import net.mcreator.bleachcraft.client.vfx.MurcielagoLanceClient;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.combat.mode.TransformationModeService;
import net.mcreator.bleachcraft.combat.scaling.DamageScaling;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuColor;
import net.mcreator.bleachcraft.network.MurcielagoMovePayload;
import net.mcreator.bleachcraft.server.AwakenServerHandler;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Scripted QA of Murcielago's moves: server cues fire at marks on MurcielagoMovesServer's
 * tap, and frozen beats are shot from the client through a camera armor stand.
 */
final class MurcielagoMovesQa {
	/**
	 * Added to every dummy and to the camera stand. onServerTick spares tagged entities when it
	 * discards strays, onIncoming cancels fall damage only for tagged bodies, and onDamage records
	 * hits only on tagged bodies.
	 */
	static final String TAG = "murc_qa";
	/**
	 * Custom name of the armor stand that setup() summons and that view() looks for, within 200
	 * blocks of the player, to use as a camera.
	 */
	static final String CAM = "mu_cam";
	/**
	 * Cooldown domain passed to every BattleHotbarCooldownService call, so clears and reads here
	 * touch only this move set's slots.
	 */
	static final String DOMAIN = "arrancar_murcielago";
	/**
	 * Where stand() puts his feet before each cast. The x and z sit at block centres, and spawn()
	 * measures every dummy's left and ahead offsets from this point.
	 */
	static final Vec3 O = new Vec3(0.5, -60, 0.5);
	/**
	 * The y his feet rest on: setup() lays grass at y -61, so its top surface is at -60.
	 * groundBelow() falls back to it, and crater checks look one block below it.
	 */
	static final int GROUND = -60;
	/**
	 * Staged move indices passed to ResurreccionMoveDispatcher.onStagedMove and
	 * BattleHotbarSlots.stagedSlot. The key letter shown in cast() messages comes from
	 * BattleHotbarSlots.STAGED_KEYS at the same index.
	 */
	static final int KEY_R = 0, KEY_G = 1, KEY_Z = 2, KEY_X = 3, KEY_C = 4;
	/**
	 * Cue anchors. A_CAST matches tap records of kind 0 by move ordinal, A_EVENT matches kind 2 by
	 * event id, and A_BASE times from armedAt instead of from a record. Kind 1 records are END
	 * markers, which only ended() and the section log read.
	 */
	private static final int A_CAST = 0, A_EVENT = 1, A_BASE = 2;

	private MurcielagoMovesQa() {}

	/**
	 * Receiver the plan appends its steps to, in order. Server steps get the player, client steps
	 * get the Minecraft instance, and waitUntil takes a predicate, a timeout and whether a timeout
	 * counts as a failure. The plan passes () -> false with failOnTimeout false to get plain timed
	 * pauses.
	 */
	interface Sink {
		void server(String name, BiConsumer<ServerPlayer, Out> action);
		void client(String name, BiConsumer<Minecraft, Out> action);
		void waitUntil(String name, float timeoutSec, boolean failOnTimeout, BooleanSupplier done);
	}

	/**
	 * Collects one step's log lines and failures. Both lists are locked on themselves while being
	 * added to, since server and client callbacks both write through an Out.
	 */
	record Out(List<String> log, List<String> failures) {
		void log(String line) {
			synchronized (log) { log.add(line); }
			BleachcraftMod.LOGGER.info("[murcielago-qa] {}", line);
		}

		/**
		 * Tallies the check under the SECTION current when it runs, not when its cue was
		 * registered: index 0 counts passes, index 1 counts failures. A failed check is both
		 * logged with a FAIL prefix and added to failures.
		 */
		void check(boolean ok, String what) {
			log((ok ? "PASS " : "FAIL ") + what);
			if (!ok) synchronized (failures) { failures.add(what); }
			int[] pf = TALLY.computeIfAbsent(SECTION, k -> new int[2]);
			pf[ok ? 0 : 1]++;
		}
	}

	/** One observation from MurcielagoMovesServer's tap. */
	record Rec(int kind, MurcielagoMoves.Move move, int event, int castId, long tick, Vec3 pos, Vec3 to,
			Vec3 dir, int[] ids, float[] data, String target, int stun, Vec3 feet) {
		/**
		 * Returns NaN when the record has no data or too few entries. near() on NaN is always
		 * false, because Math.abs(NaN) <= tolerance is false, so a check on an absent datum fails
		 * instead of throwing.
		 */
		float d(int i) { return data != null && i < data.length ? data[i] : Float.NaN; }
	}

	/** One measured landing on a dummy, captured on the server at the damage event. */
	record Hit(String name, float amount, long tick) {
		/**
		 * Renders as name, damage to two places, and game tick; for example "c1 12.00@4810".
		 */
		@Override
		public String toString() { return String.format(Locale.ROOT, "%s %.2f@%d", name, amount, tick); }
	}

	/**
	 * A scheduled check. anchor, what and occurrence choose the tap record, offset is the number
	 * of ticks after that record's tick at which action runs, and done is set just before the
	 * action runs so each cue fires at most once.
	 */
	private static final class Cue {
		final int anchor, what, occurrence, offset;
		final String name;
		final Consumer<ServerPlayer> action;
		volatile boolean done;

		Cue(int anchor, int what, int occurrence, int offset, String name, Consumer<ServerPlayer> action) {
			this.anchor = anchor; this.what = what; this.occurrence = occurrence; this.offset = offset;
			this.name = name; this.action = action;
		}
	}

	/** One frozen visual beat: shot when the server's freeze has come. */
	private static final class Beat {
		final String name, clip;
		final String[] views;
		int phase = -1, wait, waited;
		boolean switched;

		Beat(String name, String clip, String[] views) { this.name = name; this.clip = clip; this.views = views; }
	}

	// fixture + observations
	static volatile String SECTION = "setup";
	/**
	 * Section name to {passes, fails}; end_client prints it sorted by name.
	 */
	static final Map<String, int[]> TALLY = new ConcurrentHashMap<>();
	/**
	 * Every record the tap has delivered, in arrival order. It is only appended to; tapFrom marks
	 * where the current script's records begin, so lookups ignore records from earlier sections.
	 */
	private static final List<Rec> TAP = new CopyOnWriteArrayList<>();
	/**
	 * Damage landed on tagged dummies by a player. script(), place() and several sections empty
	 * it, so a hit list always belongs to the current script.
	 */
	private static final List<Hit> HITS = new CopyOnWriteArrayList<>();
	/**
	 * Dummy name to UUID for the bodies currently placed. clearTargets() empties it, while NAMES
	 * keeps its reverse entries so records about earlier bodies still carry their names.
	 */
	private static final Map<String, UUID> TARGETS = new ConcurrentHashMap<>();
	private static final Map<UUID, String> NAMES = new ConcurrentHashMap<>();
	/** Scratch values that later cues read back: positions, ticks, flags. */
	private static final Map<String, Object> NOTE = new ConcurrentHashMap<>();

	// script engine (server)
	private static final List<Cue> CUES = new CopyOnWriteArrayList<>();
	/**
	 * Beats waiting to be shot; the client works on the head and removes it only after all of its
	 * views are grabbed.
	 */
	private static final ConcurrentLinkedDeque<Beat> BEATS = new ConcurrentLinkedDeque<>();
	/**
	 * One string per dummy, pose and section seen off the standing pose; add() returns true only
	 * the first time, so each case is logged once.
	 */
	private static final Set<String> LAID = ConcurrentHashMap.newKeySet();
	/**
	 * Fall damage events on the player. Sections that can drop him reset it to 0 before casting
	 * and check it again afterwards.
	 */
	private static final AtomicInteger FALLS = new AtomicInteger();
	private static final AtomicInteger STRAYS = new AtomicInteger();
	private static final AtomicInteger SOUNDS = new AtomicInteger();
	private static final List<String> HURT_SOUNDS = new CopyOnWriteArrayList<>();
	/**
	 * TAP's size when script() last ran; records before this index belong to earlier sections.
	 */
	private static volatile int tapFrom;
	private static volatile long armedAt = Long.MIN_VALUE;
	/**
	 * scriptOut is the Out of the server step that last called script(). Tick and damage
	 * callbacks, which get no Out of their own, log through it. clientOut is the client step's
	 * Out, used by the beat and screenshot code.
	 */
	private static volatile Out scriptOut, clientOut;

	// gate engine (client)
	private static volatile boolean shotPending;
	/**
	 * A client-side wait. deadline is in System.nanoTime units, and release runs once when done
	 * turns true or the deadline passes.
	 */
	private record Gate(String name, long deadline, boolean failOnTimeout, BooleanSupplier done, Runnable release, Out out) {}
	private static volatile Gate gate;

	/**
	 * Guard the event listener registration so repeated setup or client steps add each listener
	 * only once.
	 */
	private static boolean serverHooks, clientHooks;
	/**
	 * -1 means no volume was saved, so end_client restores the master volume only after
	 * client_setup has recorded it.
	 */
	private static double masterVolume = -1;

	// ========================================================================== the plan ==========================================================================

	static void plan(Sink s) {
		s.server("setup", MurcielagoMovesQa::setup);

		s.client("client_setup", (mc, out) -> {
			clientOut = out;
			hooks();
			mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			// toggle() flips the HUD, so it is called only when the HUD is visible, to leave it
			// hidden in every case.
			if (!mc.gui.hud.isHidden()) mc.gui.hud.toggle();
			OptionInstance<Double> master = mc.options.getSoundSourceOptionInstance(SoundSource.MASTER);
			masterVolume = master.get();
			// Mutes the run. The listener below still sees every sound, because it counts play
			// events, not what is heard.
			master.set(0.0d);
			// Keeps the game ticking and the camera working when the window loses focus during a
			// long unattended run.
			mc.options.pauseOnLostFocus = false;
			mc.getSoundManager().addListener((sound, events, range) -> {
				SOUNDS.incrementAndGet();
				String id = sound.getIdentifier().toString();
				// Only vanilla hurt/attack sounds count, outside the reset sections.
				if (!SECTION.equals("resets") && id.startsWith("minecraft:")
						&& (id.contains(".hurt") || id.contains("player.attack"))) {
					HURT_SOUNDS.add(SECTION + ": " + id);
				}
			});
			out.log("client: hud hidden, master volume " + masterVolume + " -> 0, reiatsu "
					+ Integer.toHexString(AppearanceVariables.get(mc.player).getReiatsuVisualProfile()
							.primaryColor().rgb()));
		});
		// A fixed one-second pause that never fails, giving the client's changes time to settle
		// before the first server check.
		s.waitUntil("settle", 1.0f, false, () -> false);
		s.server("setup_check", (sp, out) -> {
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
			out.check(MurcielagoResurreccionServer.handlesPlayer(sp),
					"an Arrancar holding Murcielago (race " + vars.Race + ", release "
					+ vars.CurrentResurreccion + ", stage " + vars.ArrancarStage + ")");
			// A floor on the number of baked clips, which tells whether the animation bake loaded
			// at all.
			out.check(MurcielagoMoves.clips().size() >= 22,
					"the bake is loaded (" + MurcielagoMoves.clips().size() + " clips)");
		});
		release(s);
		cForm(s);
		m1(s);
		// The three throws run back to back against the same two bodies; i sets the expected
		// throws left (2 - i) and whether a re-form follows.
		for (int i = 0; i < 3; i++) cThrow(s, i);
		cExpiry(s);
		alas(s);
		moon(s);
		moonTimeout(s);
		gigante(s);
		giganteAuto(s);
		regen(s);
		regenMiss(s);
		resetLogout(s);
		resetDimension(s);
		resetDeath(s);

		// This assignment runs when plan() builds the list, not when the end steps run; the end
		// steps set SECTION again themselves.
		SECTION = "end";
		s.server("end_server", (sp, out) -> {
			SECTION = "end";
			cmd(sp, "tick unfreeze");
			out.log("strays removed over the run: " + STRAYS.get() + "; fall damage events " + FALLS.get());
			// LAID fills from onServerTick whenever a placed dummy leaves the standing pose, so an
			// empty set means every body stayed on its feet.
			out.check(LAID.isEmpty(), "no body was laid down (pose) over the run: " + LAID);
			out.check(MurcielagoResurreccionServer.isActive(sp), "still released at the end (Mode Meter "
					+ fmt(BleachcraftModVariables.get(sp).ModeMeter) + ")");
		});
		s.client("end_client", (mc, out) -> {
			SECTION = "end";
			out.check(BEATS.isEmpty(), "every frozen beat was shot (" + BEATS.size() + " left)");
			out.log("sounds heard over the run: " + SOUNDS.get());
			// Proves the listener fired at all, so the empty hurt-sound list below actually means
			// something.
			out.check(SOUNDS.get() > 0, "the sound listener heard the run's sounds (the hurt-sound check is live)");
			out.check(HURT_SOUNDS.isEmpty(), "no vanilla hurt / attack sound over the run: " + HURT_SOUNDS);
			StringBuilder tally = new StringBuilder();
			// Copied into a TreeMap so the per-section summary prints in name order, each entry as
			// " name passes/fails;".
			for (Map.Entry<String, int[]> e : new TreeMap<>(TALLY).entrySet()) {
				tally.append(String.format(Locale.ROOT, " %s %d/%d;", e.getKey(), e.getValue()[0], e.getValue()[1]));
			}
			out.log("pass/fail per section:" + tally);
			if (masterVolume >= 0) mc.options.getSoundSourceOptionInstance(SoundSource.MASTER).set(masterVolume);
			// Puts the camera back on the player before leaving first person, in case a beat left
			// it on the stand.
			view(mc, "back", null);
			mc.options.setCameraType(CameraType.FIRST_PERSON);
			if (mc.gui.hud.isHidden()) mc.gui.hud.toggle();
			// Detaches the tap so the move server stops feeding records once the run is over.
			MurcielagoMovesServer.qaTap = null;
		});
	}

	// ========================================================================== the sections ==========================================================================

	private static void release(Sink s) {
		s.server("release_press", (sp, out) -> {
			SECTION = "release";
			stand(sp, 0.0f, 5.0f);
			// Clears any earlier value so onServerTick records the release afresh. It stores now
			// minus release_at, as a Long tick count, the first tick
			// MurcielagoResurreccionServer.isActive turns true.
			NOTE.remove("released");
			NOTE.put("release_at", now(sp));
			AwakenServerHandler.onAwakenPressed(sp, true);
			out.log("Shift + J pressed at " + now(sp) + " (Mode Meter " + BleachcraftModVariables.get(sp).ModeMeter + ")");
			out.check(MurcielagoResurreccionServer.isTransforming(sp),
					"Shift + J starts the release (MurcielagoTransforming)");
		});
		// Fails the run if the release is not active within 20 s; the following 0.8 s pause lets
		// the transform visuals settle before the state is read.
		s.waitUntil("release_wait", 20.0f, true, () -> NOTE.containsKey("released"));
		s.waitUntil("release_settle", 0.8f, false, () -> false);
		s.server("release_check", (sp, out) -> {
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
			Object at = NOTE.get("released");
			out.check(vars.MurcielagoActive && !vars.MurcielagoTransforming && vars.MurcielagoTransformVisuals,
					"released: active, not transforming, visuals on (active after " + at
					+ " ticks; TRANSFORM_TICKS 120)");
			out.check(MurcielagoMovesServer.released(sp), "MurcielagoMovesServer sees him released");
			out.check(!MurcielagoMovesServer.lanceHeld(sp) && !MurcielagoMovesServer.busy(sp),
					"no lance and no move before C");
		});
	}

	private static void cForm(Sink s) {
		s.server("c_form", (sp, out) -> {
			SECTION = "C";
			// place() unfreezes, clears old bodies and spawns "m1" 2.4 ahead. The M1 section
			// spawns nothing of its own and swings at this same body.
			place(sp, "m1", 0, 2.4);
			stand(sp, 0.0f, 10.0f);
			script(out);
			// Offsets 3, 12, 16 and 18 count ticks from the LUZ_FORM cast record of this script:
			// planted, formed, shot, ready.
			cue(A_CAST, Move.LUZ_FORM.ordinal(), 0, 3, "c_planted", p -> {
				out.check(CombatControlService.isMovementLocked(p),
						"C's form plants him (t3, windup to the formed beat 0.42 s)");
			});
			cue(A_CAST, Move.LUZ_FORM.ordinal(), 0, 12, "c_formed", p -> {
				// Event id 0 is the one the messages call FORM. Because script() reset the
				// baseline, occurrence 0 is this cast's form, not one from an earlier section.
				Rec cast = nth(A_CAST, Move.LUZ_FORM.ordinal(), 0), form = nth(A_EVENT, 0, 0);
				out.check(cast != null && form != null
						&& form.tick() - cast.tick() == MurcielagoMovesServer.formedTick(),
						"the lance forms at the form beat t" + MurcielagoMovesServer.formedTick()
						+ " (" + (form != null && cast != null
						? "t" + (form.tick() - cast.tick()) : "no FORM") + ")");
				out.check(form != null && near(form.d(1), 20.0f, 0.1f) && near(form.d(2), 3.0f, 0.01f),
						"FORM holds it 20 s for 3 throws (" + (form == null ? "-" : Arrays.toString(form.data()))
						+ ")");
				out.check(MurcielagoMovesServer.lanceHeld(p), "the lance is held after the form");
				// cooldownIs needs an exact 0: while the lance is held, C must have no cooldown
				// running.
				cooldownIs(p, out, KEY_C, 0, "C's cooldown waits for the lance to go (0 while held)");
			});
			shot(A_CAST, Move.LUZ_FORM.ordinal(), 0, 16, "murc_01_lance_held", null, "back", "side");
			cue(A_CAST, Move.LUZ_FORM.ordinal(), 0, 18, "c_ready", p -> {
				out.check(MurcielagoMovesServer.lanceReady(p) && !MurcielagoMovesServer.busy(p),
						"the form's run is over at 0.7 s: the lance ready, nothing busy");
			});
			// Cast last, after every cue is registered, so the cast record can match them. Cost 16
			// and press cooldown 0 make cast() check that no cooldown starts at the press.
			cast(sp, out, KEY_C, "C (form)", 16.0, 0);
		});
		section(s, "c_form", 25.0f);
	}

	private static void m1(Sink s) {
		s.server("m1_go", (sp, out) -> {
			SECTION = "M1";
			stand(sp, 0.0f, 10.0f);
			script(out);
			// Where the body stands before M1 4's push.
			cue(A_CAST, Move.LANCE_M1_4.ordinal(), 0, 4, "m1_4_before", p -> {
				LivingEntity e = target(p, "m1");
				if (e != null) NOTE.put("m1_before_push", e.position());
			});
			// The third swing's frozen beat at its hit tick.
			shot(A_CAST, Move.LANCE_M1_3.ordinal(), 0, MurcielagoMovesServer.m1HitTick(2), "murc_02_m1_3",
					Move.LANCE_M1_3.clip, "back", "side");
			cue(A_CAST, Move.LANCE_M1_4.ordinal(), 0, 22, "m1_report", p -> {
				double scale = DamageScaling.meleeFor(p);
				// Applying the mode bonus to a base of 1 and subtracting 1 gives the flat amount
				// it adds. For example, if it returns 3.0, every swing is expected to deal 2 more.
				double bonus = TransformationModeService.applyModeMeleeBonus(p, 1.0f) - 1.0f;
				List<Hit> h = hits("m1");
				out.log(String.format(Locale.ROOT, "M1 hits %s (Zanjutsu x%.2f, mode bonus %.2f)",
						h, scale, bonus));
				// The whole string, in order: four casts.
				List<Rec> casts = recs(A_CAST, -1).stream().filter(r -> r.move() != null && r.move().m1()).toList();
				out.check(casts.size() >= 4 && casts.get(0).move() == Move.LANCE_M1_1
						&& casts.get(3).move() == Move.LANCE_M1_4,
						"the lance string swings M1 1-4 in order ("
						+ casts.stream().map(r -> r.move().name()).toList() + ")");
				// Each next swing fires at the previous clip's end.
				if (casts.size() >= 4) {
					// Tick gaps between consecutive casts, compared with each clip's length within
					// 1 tick. For example, a 12-tick first clip wants the second cast 11 to 13
					// ticks after the first.
					int[] gap = {(int) (casts.get(1).tick() - casts.get(0).tick()),
							(int) (casts.get(2).tick() - casts.get(1).tick()),
							(int) (casts.get(3).tick() - casts.get(2).tick())};
					int[] want = {Move.LANCE_M1_1.facts().ticks(), Move.LANCE_M1_2.facts().ticks(),
							Move.LANCE_M1_3.facts().ticks()};
					out.check(Math.abs(gap[0] - want[0]) <= 1 && Math.abs(gap[1] - want[1]) <= 1
							&& Math.abs(gap[2] - want[2]) <= 1,
							"the string chains at each clip's end (" + Arrays.toString(gap)
							+ " ticks; the clips " + Arrays.toString(want) + ")");
				}
				// Damage is the measured list scaled by Zanjutsu, plus the flat mode bonus.
				boolean dmg = h.size() >= 4;
				for (int i = 0; i < Math.min(4, h.size()); i++) {
					// Expected swing damage is the base list value times the Zanjutsu scale plus
					// the flat bonus; with a base of 4, scale 1.5 and bonus 2, that is 8.0. hitIs
					// also accepts 1.5 times that.
					float want = (float) (MurcielagoMoves.M1_DAMAGE[i] * scale + bonus);
					dmg &= hitIs(h.get(i), want);
				}
				out.check(dmg, "M1 1-4 deal 4 / 4 / 5 / 7 x Zanjutsu + the mode bonus (" + h + ")");
				// HIT records whose second datum is 0 come from the M1 string. d(3) is the swing
				// index, and the stun comes from onTap, measured as the ticks from the hit to the
				// end of the hitstun.
				List<Rec> hr = hitRecs(0);
				boolean stun = hr.size() >= 4;
				StringBuilder st = new StringBuilder();
				for (int i = 0; i < Math.min(4, hr.size()); i++) {
					Rec r = hr.get(i);
					st.append(String.format(Locale.ROOT, " M1 %d idx %d size %.1f stun %d;",
							i + 1, (int) r.d(3), r.d(2), r.stun()));
					int want = MurcielagoMovesServer.m1StunTicks(i);
					stun &= (int) r.d(3) == i && Math.abs(r.stun() - want) <= 1;
				}
				out.check(stun, "each M1 HIT has its index and stun 8 ticks (M1 4: 12):" + st);
				Vec3 before = (Vec3) NOTE.get("m1_before_push");
				LivingEntity e = target(p, "m1");
				// He faces +Z from stand(), so the push is the change in the body's z since the
				// snapshot; NaN when either end is absent, and then the range check fails.
				double pushed = before != null && e != null ? e.getZ() - before.z : Double.NaN;
				out.check(pushed > 1.0 && pushed < 2.0,
						"M1 4 knocks the body back 1.5 along his facing (" + fmt(pushed) + ")");
			});
			// Queues one melee press per tick for 46 ticks, so the string keeps chaining through
			// all four swings.
			m1s(sp, 46);
		});
		section(s, "m1", 20.0f);
	}

	/**
	 * Throw i of the lance's three: the crosshair body and the one behind it are pierced.
	 */
	private static void cThrow(Sink s, int i) {
		s.server("c_throw_" + (i + 1), (sp, out) -> {
			SECTION = "C";
			// Only the first throw places the bodies; throws 2 and 3 reuse them, and script()
			// empties the hit log so each throw counts only its own hits.
			if (i == 0) place(sp, "c1", 0, 7, "c2", 0, 10);
			// Aims at the body 7 ahead; pitchTo(7.0) comes to about 5.33 degrees downward.
			stand(sp, 0.0f, pitchTo(7.0));
			script(out);
			int release = MurcielagoMovesServer.throwReleaseTick();
			cue(A_CAST, Move.LUZ_THROW.ordinal(), 0, release + 1, "throw_release", p -> {
				Rec cast = nth(A_CAST, Move.LUZ_THROW.ordinal(), 0), th = nth(A_EVENT, 1, 0);
				out.check(cast != null && th != null && th.tick() - cast.tick() == release,
						"throw " + (i + 1) + " lets go at t" + release + " ("
						+ (th != null && cast != null ? "t" + (th.tick() - cast.tick()) : "none") + ")");
				if (th == null) return;
				LivingEntity c1 = target(p, "c1"), c2 = target(p, "c2");
				// -9 stands in for an absent body's id, so Arrays.equals fails instead of matching
				// an empty list.
				int[] want = {c1 == null ? -9 : c1.getId(), c2 == null ? -9 : c2.getId()};
				out.check(Arrays.equals(th.ids(), want),
						"throw " + (i + 1) + " will pierce the crosshair body and the one behind it, in order ("
						+ Arrays.toString(th.ids()) + " vs " + Arrays.toString(want) + ")");
				// d(5) carries the throws left after this one (2, 1, 0 for i = 0, 1, 2) and d(1)
				// the speed.
				out.check(near(th.d(5), 2 - i, 0.01f) && near(th.d(1), 80.0f, 0.1f),
						"throw " + (i + 1) + ": 80 b/s, " + (2 - i) + " throws left ("
						+ Arrays.toString(th.data()) + ")");
				out.log(String.format(Locale.ROOT, "throw %d from %s (his feet %s) dir %s to %s",
						i + 1, v(th.pos()), v(p.position()), v(th.dir()), v(th.to())));
			});
			if (i == 0) {
				// Frozen just after the release.
				shot(A_CAST, Move.LUZ_THROW.ordinal(), 0, release + 1, "murc_03_throw_flight",
						Move.LUZ_THROW.clip, "back", "wide");
			}
			// Both bodies take 12 - the pierce reaches the body behind the crosshair hit.
			cue(A_CAST, Move.LUZ_THROW.ordinal(), 0, release + 8, "throw_hits", p -> {
				List<Hit> h1 = hits("c1"), h2 = hits("c2");
				out.log("throw " + (i + 1) + " hits c1 " + h1 + " c2 " + h2);
				out.check(h1.size() == 1 && hitIs(h1.get(0), 12.0f),
						"throw " + (i + 1) + " strikes the crosshair body for 12 (" + h1 + ")");
				out.check(h2.size() == 1 && hitIs(h2.get(0), 12.0f),
						"throw " + (i + 1) + " pierces on into the body behind for 12 (" + h2 + ")");
				List<Rec> hr = hitRecs(1);
				// Source 1 is the pierce. Both HITs must carry this throw's index in d(3) and a
				// stun within 1 tick of 8.
				boolean stun = hr.size() == 2;
				for (Rec r : hr) stun &= Math.abs(r.stun() - 8) <= 1 && (int) r.d(3) == i;
				out.check(stun, "both pierce HITs: index " + i + ", stun 8 ticks ("
						+ hr.stream().map(r -> r.target() + " " + r.stun()).toList() + ")");
			});
			if (i < 2) {
				// Waits until the re-form's own form beat has passed (its start plus the form
				// delay, plus 2), so the FORM record below is the re-form's.
				cue(A_CAST, Move.LUZ_THROW.ordinal(), 0,
						MurcielagoMovesServer.reformStartTick() + MurcielagoMovesServer.formedTick() + 2,
						"reform", p -> {
					Rec cast = nth(A_CAST, Move.LUZ_THROW.ordinal(), 0);
					// Occurrence 0 of LUZ_FORM and of event 0 since this script's baseline is the
					// re-form, because the first form was recorded in an earlier section.
					Rec re = nth(A_CAST, Move.LUZ_FORM.ordinal(), 0), form = nth(A_EVENT, 0, 0);
					out.check(cast != null && re != null
							&& re.tick() - cast.tick() == MurcielagoMovesServer.reformStartTick(),
							"the lance re-forms after throw " + (i + 1) + " (the form clip at t"
							+ MurcielagoMovesServer.reformStartTick() + ": "
							+ (re != null && cast != null ? "t" + (re.tick() - cast.tick()) : "none") + ")");
					out.check(form != null && near(form.d(2), 2 - i, 0.01f),
							"the re-form's FORM carries " + (2 - i) + " throws left ("
							+ (form == null ? "-" : Arrays.toString(form.data())) + ")");
					// The cooldown waits for the lance, not the move's recover clip.
					cooldownIs(p, out, KEY_C, 0, "C's cooldown still waits after throw " + (i + 1));
				});
				cue(A_CAST, Move.LUZ_THROW.ordinal(), 0,
						MurcielagoMovesServer.throwRunTicks(2 - i) + 2, "ready_again", p -> {
					out.check(MurcielagoMovesServer.lanceReady(p),
							"the lance is ready again after throw " + (i + 1) + "'s re-form");
				});
			} else {
				cue(A_CAST, Move.LUZ_THROW.ordinal(), 0, release + 2, "lance_gone", p -> {
					// Event 9, called LANCE_GONE in the messages; d(1) is the way the lance went,
					// 0 here for thrown, 1 for the timed end and 2 for cleared in the later
					// sections.
					Rec cast = nth(A_CAST, Move.LUZ_THROW.ordinal(), 0), gone = nth(A_EVENT, 9, 0);
					out.check(gone != null && cast != null && gone.tick() - cast.tick() == release
							&& (int) gone.d(1) == 0,
							"the third throw ends the lance (LANCE_GONE, thrown, at the release: "
							+ (gone == null ? "none" : Arrays.toString(gone.data())) + ")");
					out.check(!MurcielagoMovesServer.lanceHeld(p), "no lance after the third throw");
					// 14 s, started when the lance goes.
					int left = BattleHotbarCooldownService.remainingTicks(p, DOMAIN,
							BattleHotbarSlots.stagedSlot(KEY_C));
					// 14 s is 280 ticks, and this cue runs 2 ticks after the lance went, so about
					// 278 remain; 276 to 280 allows a tick either way.
					out.check(left >= 276 && left <= 280,
							"C's 14 s cooldown starts when the lance goes (" + left + " ticks left, 2 after)");
				});
				// No re-form after the third throw.
				cue(A_CAST, Move.LUZ_THROW.ordinal(), 0,
						Move.LUZ_THROW.facts().ticks() + 3, "throw3_end", p -> {
					out.check(!MurcielagoMovesServer.busy(p)
							&& nth(A_CAST, Move.LUZ_FORM.ordinal(), 0) == null,
							"no re-form after the third throw");
				});
			}
			// Throws cost nothing and start no cooldown at the press; the cooldown is only checked
			// once the lance goes.
			cast(sp, out, KEY_C, "C (throw " + (i + 1) + ")", 0.0, 0);
		});
		section(s, "c_throw_" + (i + 1), 25.0f);
	}

	/**
	 * The held lance expires 20 s after its form, and C's cooldown starts then.
	 */
	private static void cExpiry(Sink s) {
		s.server("c_expiry", (sp, out) -> {
			SECTION = "C";
			clearTargets(sp);
			BattleHotbarCooldownService.clear(sp, DOMAIN);
			stand(sp, 0.0f, 5.0f);
			script(out);
			// Both expiry cues anchor on the FORM event (event 0), not on the cast, so the hold is
			// timed from the form beat.
			int hold = MurcielagoMoves.tick(20.0);
			cue(A_EVENT, 0, 0, hold - 2, "c_still_held", p -> {
				out.check(MurcielagoMovesServer.lanceHeld(p), "the lance is still held 19.9 s after its form");
			});
			cue(A_EVENT, 0, 0, hold + 2, "c_expired", p -> {
				Rec form = nth(A_EVENT, 0, 0), gone = nth(A_EVENT, 9, 0);
				// -1 when either record is absent, which fails the tolerance check below.
				long after = form != null && gone != null ? gone.tick() - form.tick() : -1;
				// 20 s, measured from the FORM event.
				out.check(gone != null && (int) gone.d(1) == 1 && Math.abs(after - hold) <= 1L,
						"the lance goes 20 s after its form (LANCE_GONE time, " + after + " ticks)");
				out.check(!MurcielagoMovesServer.lanceHeld(p), "no lance after the 20 s");
				int left = BattleHotbarCooldownService.remainingTicks(p, DOMAIN, BattleHotbarSlots.stagedSlot(KEY_C));
				// The cooldown must have started at the expiry: 2 ticks after it, the same 276 to
				// 280 window as the third throw.
				out.check(left >= 276 && left <= 280, "C's cooldown starts at the 20 s end (" + left + " ticks left)");
			});
			cast(sp, out, KEY_C, "C (form, 20 s hold)", 16.0, 0);
		});
		// The longest section timeout, because the hold alone lasts 20 s.
		section(s, "c_expiry", 40.0f);
	}

	/**
	 * X: one body point-blank in front, and one 12 out on each blade's line.
	 */
	private static void alas(Sink s) {
		s.server("x_go", (sp, out) -> {
			SECTION = "X";
			clearTargets(sp);
			HITS.clear();
			// Blade lines start 0.6 ahead of the origin at yaw 0, the point the body "xp" stands
			// on.
			Vec3 from = O.add(MurcielagoFrame.ahead(0).scale(0.6));
			spawn(sp, "xp", 0.0, 1.8);
			String[] names = {"x_a", "x_b", "x_c"};
			for (int b = 0; b < 3; b++) {
				// Each blade's body sits 12 out along that blade's fan angle. spawn() takes
				// offsets from O, so at.x - O.x is the left offset and at.z - O.z the ahead
				// offset.
				Vec3 at = from.add(MurcielagoFrame.fan(0, MurcielagoMoves.BLADE_FAN_DEG[b])
						.scale(12.0));
				spawn(sp, names[b], at.x - O.x, at.z - O.z);
			}
			stand(sp, 0.0f, 5.0f);
			script(out);
			// His feet before X, to measure the move's own travel at the report.
			NOTE.put("x_from", sp.position());
			int rel = MurcielagoMoves.tick(0.3);
			cue(A_CAST, Move.ALAS.ordinal(), 0, rel + 1, "x_release", p -> {
				Rec cast = nth(A_CAST, Move.ALAS.ordinal(), 0);
				List<Rec> blades = recs(A_EVENT, 3);
				boolean ok = blades.size() == 3 && cast != null;
				StringBuilder sb = new StringBuilder();
				for (Rec b : blades) {
					// Each blade must leave exactly rel ticks after the cast, and within 0.15 of
					// 1.25 above the cast record's origin. A null cast makes this line throw,
					// which onServerTick turns into a failed check.
					ok &= b.tick() - cast.tick() == rel
							&& Math.abs(b.pos().y - (cast.pos().y + 1.25)) < 0.15;
					sb.append(String.format(Locale.ROOT, " [%d: t%d from %s dir %s range %.1f]",
							(int) b.d(5), b.tick() - (cast == null ? 0 : cast.tick()),
							v(b.pos()), v(b.dir()), b.d(3)));
				}
				out.check(ok, "X looses three blades at t" + rel + " from 1.25 up:" + sb);
			});
			// Frozen just after the blades leave.
			shot(A_CAST, Move.ALAS.ordinal(), 0, rel + 3, "murc_04_blades", Move.ALAS.clip, "back");
			cue(A_CAST, Move.ALAS.ordinal(), 0, rel + 14, "x_report", p -> {
				Map<String, List<Hit>> h = new LinkedHashMap<>();
				for (String n : new String[]{"xp", "x_a", "x_b", "x_c"}) h.put(n, hits(n));
				out.log("X hits " + h);
				// The point-blank body takes all three blades: 10 each.
				boolean pb = h.get("xp").size() == 3;
				for (Hit hit : h.get("xp")) pb &= hitIs(hit, 10.0f);
				out.check(pb, "X point-blank: the body in front takes all three blades, 10 each ("
						+ h.get("xp") + ")");
				for (String n : names) {
					List<Hit> l = h.get(n);
					out.check(l.size() == 1 && hitIs(l.get(0), 10.0f),
							"X: the body 12 out on blade " + n + "'s line takes one cut of 10 (" + l + ")");
				}
				// Source 2 is the blades: 3 on the point-blank body plus 1 on each of the three
				// line bodies makes 6.
				List<Rec> hr = hitRecs(2);
				boolean stun = hr.size() == 6;
				for (Rec r : hr) stun &= Math.abs(r.stun() - MurcielagoMoves.tick(0.35)) <= 1;
				out.check(stun, "every blade HIT stuns 7 ticks ("
						+ hr.stream().map(r -> r.target() + " " + r.stun()).toList() + ")");
				Vec3 from0 = (Vec3) NOTE.get("x_from");
				double moved = from0 == null ? Double.NaN : p.getZ() - from0.z;
				double side = from0 == null ? Double.NaN : Math.abs(p.getX() - from0.x);
				// Travel is the change along z (ahead) and any change in x (sideways) since the
				// cast.
				out.check(Math.abs(moved - 0.4) < 0.15 && side < 0.05,
						"X's travel: 0.4 forward, no drift (" + fmt(moved) + " ahead, "
						+ fmt(side) + " aside)");
			});
			// X is the one move in this pass whose cooldown starts at the press, 240 ticks, which
			// cast() checks right after the press.
			cast(sp, out, KEY_X, "X", 14.0, 240);
		});
		section(s, "x", 20.0f);
	}

	private static void moon(Sink s) {
		s.server("z_go", (sp, out) -> {
			SECTION = "Z";
			// Earlier moves may have dug craters, so the floor is rebuilt before anything that
			// depends on ground height.
			resetGround(sp);
			clearTargets(sp);
			HITS.clear();
			// One body under each of the three slams.
			spawn(sp, "z1", 0.0, 5.0);   // ahead
			spawn(sp, "z2", 4.0, 10.0);  // ahead + 4 left
			spawn(sp, "z3", -3.5, 13.0); // ahead + 3.5 right
			stand(sp, 0.0f, 10.0f);
			FALLS.set(0);
			script(out);
			String[] aims = {"z1", "z2", "z3"};
			// Occurrence k of MOON_HOVER is the rise for k = 0 and the bounces for k = 1 and 2;
			// dive is a final copy of k so each lambda keeps its own value.
			for (int k = 0; k < 3; k++) {
				int dive = k;
				cue(A_CAST, Move.MOON_HOVER.ordinal(), k, 1, "z_hover_" + k, p -> {
					NOTE.put("hover_at_" + dive, p.position());
					// Height over the first solid block under him: with his feet at -54.0, the
					// scan finds the grass at -61 and returns -60, so up is 6.0.
					double up = p.getY() - groundBelow(p);
					out.check(Math.abs(up - 6.0) < 0.6,
							(dive == 0 ? "the rise" : "bounce " + dive) + " lifts him 6 over the ground ("
							+ fmt(up) + ")");
					cooldownIs(p, out, KEY_Z, 0, "Z's cooldown waits for the move's end (hover "
							+ (dive + 1) + ")");
				});
				cue(A_CAST, Move.MOON_HOVER.ordinal(), k, 4, "z_aim_" + k, p -> {
					// Turned at t4 so that the recast at t6 dives toward this body.
					LivingEntity t = target(p, aims[dive]);
					if (t != null) lookAt(p, t.position());
				});
				cue(A_CAST, Move.MOON_HOVER.ordinal(), k, 6, "z_dive_" + k, p -> {
					Vec3 h0 = (Vec3) NOTE.get("hover_at_" + dive);
					if (h0 != null) {
						double drift = Math.hypot(p.getX() - h0.x, p.getZ() - h0.z);
						out.check(drift < 0.1 && Math.abs(p.getY() - h0.y) < 0.15,
								"the hover holds him still (" + fmt(drift) + " drift)");
					}
					// The same key, in the hover, is the recast into the dive.
					boolean handled = ResurreccionMoveDispatcher.onStagedMove(p, KEY_Z);
					Rec slam1 = nth(A_CAST, Move.MOON_SLAM.ordinal(), dive);
					out.check(handled && slam1 != null, "Z again in the hover dives (" + (dive + 1) + ")");
					// Where the aimed body stands at the dive, for the slam-vs-aim check.
					LivingEntity t = target(p, aims[dive]);
					// Where the aimed body stands at the dive; each slam's landing point is
					// measured against it at the report.
					if (t != null) NOTE.put("z_aim_" + dive, t.position());
				});
			}
			// The first dive and the second slam, frozen.
			shot(A_CAST, Move.MOON_SLAM.ordinal(), 0, 2, "murc_05_z_dive", Move.MOON_SLAM.clip, "back");
			shot(A_CAST, Move.MOON_SLAM.ordinal(), 1, 5, "murc_06_z_slam", Move.MOON_SLAM.clip, "wide");
			// Runs 6 ticks after the recover clip would end, when the whole move should be over.
			cue(A_CAST, Move.MOON_RECOVER.ordinal(), 0, Move.MOON_RECOVER.facts().ticks() + 6,
					"z_report", p -> {
				List<Rec> slams = recs(A_EVENT, 4);
				out.check(slams.size() == 3, "three slams (" + slams.size() + ")");
				for (int k = 0; k < Math.min(3, slams.size()); k++) {
					Vec3 aim = (Vec3) NOTE.get("z_aim_" + k);
					Vec3 at = slams.get(k).pos();
					// Horizontal distance only; NaN when the aim was never noted, and then the off
					// < 1.0 check fails.
					double off = aim == null ? Double.NaN : Math.hypot(at.x - aim.x, at.z - aim.z);
					out.check(off < 1.0, "slam " + (k + 1) + " lands at the look point (" + fmt(off)
							+ " from " + aims[k] + "'s feet)");
					Rec cast = nth(A_CAST, Move.MOON_SLAM.ordinal(), k);
					out.check(cast != null && slams.get(k).tick() - cast.tick()
							== MurcielagoMoves.tick(0.2),
							"slam " + (k + 1) + "'s impact at t4 ("
							+ (cast == null ? "-" : "t" + (slams.get(k).tick() - cast.tick())) + ")");
				}
				for (String n : aims) {
					List<Hit> h = hits(n);
					out.check(h.size() == 1 && hitIs(h.get(0), 12.0f),
							"Z: " + n + " takes its slam's 12 once (" + h + ")");
				}
				List<Rec> hr = hitRecs(3);
				boolean stun = hr.size() == 3;
				for (Rec r : hr) stun &= Math.abs(r.stun() - MurcielagoMoves.tick(0.5)) <= 1;
				out.check(stun, "every slam HIT stuns 10 ticks ("
						+ hr.stream().map(r -> r.target() + " " + r.stun()).toList() + ")");
				out.check(recs(A_CAST, MurcielagoMoves.Move.MOON_BOUNCE.ordinal()).size() == 2,
						"two bounces between the slams");
				out.check(FALLS.get() == 0, "no fall damage through Z (" + FALLS.get() + ")");
				out.check(p.onGround() && !MurcielagoMovesServer.busy(p), "Z ends on the ground");
				// The cooldown starts at the move's end, not at the hover.
				int left = BattleHotbarCooldownService.remainingTicks(p, DOMAIN,
						BattleHotbarSlots.stagedSlot(KEY_Z));
				// 18 s is 360 ticks, and the report runs about 6 ticks after the move ended, so
				// roughly 354 are left; the window is 349 to 360.
				out.check(left > 348 && left <= 360,
						"Z's 18 s cooldown starts at the move's end (" + left
						+ " left, ~6 ticks after the recover)");
				out.check(!hasGravityHold(p), "his gravity is back");
			});
			// The pop is measured three ticks after each slam.
			for (int k = 0; k < 3; k++) {
				int slam = k;
				// Three ticks after each slam, the body's rise is measured from the feet its HIT
				// record captured; it is logged, not checked.
				cue(A_EVENT, 4, k, 3, "z_pop_" + k, p -> {
					Rec hit = hitRecs(3).stream()
							.filter(r -> r.target().equals(aims[slam])).findFirst().orElse(null);
					LivingEntity t = target(p, aims[slam]);
					double up = hit != null && t != null ? t.getY() - hit.feet().y : Double.NaN;
					// Logged with his position and the slam point.
					Rec s0 = nth(A_EVENT, 4, slam);
					out.log("Z slam " + (slam + 1) + ": " + aims[slam] + " popped " + fmt(up)
							+ " (0.6 over 3 ticks); he is at "
							+ v(p.position()) + ", the slam point " + (s0 == null ? "-" : v(s0.pos())));
				});
			}
			cast(sp, out, KEY_Z, "Z", 14.0, 0);
		});
		section(s, "z", 30.0f);
	}

	/** No recast: the hover runs out at 2 s and the recover glides him down. */
	private static void moonTimeout(Sink s) {
		s.server("zt_go", (sp, out) -> {
			SECTION = "Z";
			resetGround(sp);
			clearTargets(sp);
			BattleHotbarCooldownService.clear(sp, DOMAIN);
			stand(sp, 0.0f, 10.0f);
			FALLS.set(0);
			script(out);
			// Without a recast, the recover should begin this many ticks after the hover cast.
			int window = MurcielagoMoves.tick(2.0);
			// last[0] holds the previous tick's y (NaN until the first sample) and last[1] the
			// largest one-tick drop seen; an array lets the lambdas update it.
			double[] last = {Double.NaN, 0};
			// 51 cues, one per recover tick from 0 to 50, each taking one y sample, so the largest
			// drop covers the whole glide.
			for (int k = 0; k <= 50; k++) {
				int t = k;
				cue(A_CAST, Move.MOON_RECOVER.ordinal(), 0, k, "zt_glide_" + k, p -> {
					// The largest one-tick drop over the glide.
					if (!Double.isNaN(last[0])) last[1] = Math.max(last[1], last[0] - p.getY());
					last[0] = p.getY();
					if (t == 0) {
						// The hover ran out and the recover started.
						Rec hover = nth(A_CAST, Move.MOON_HOVER.ordinal(), 0);
						Rec rec = nth(A_CAST, Move.MOON_RECOVER.ordinal(), 0);
						out.check(hover != null && rec != null
								&& Math.abs(rec.tick() - hover.tick() - window) <= 1,
								"no recast: the hover runs out at 2 s ("
								+ (hover == null || rec == null ? "-"
								: rec.tick() - hover.tick()) + " ticks)");
					}
				});
			}
			// Runs after the last sample, when he should be on the ground.
			cue(A_CAST, Move.MOON_RECOVER.ordinal(), 0, 52, "zt_report", p -> {
				out.check(last[1] <= 0.32,
						"the recover glides him down at most 0.3 a tick (" + fmt(last[1]) + ")");
				out.check(p.onGround() && !MurcielagoMovesServer.busy(p),
						"the glide lands him and the move ends");
				out.check(FALLS.get() == 0, "no fall damage after the glide (" + FALLS.get() + ")");
				int left = BattleHotbarCooldownService.remainingTicks(p, DOMAIN,
						BattleHotbarSlots.stagedSlot(KEY_Z));
				// The cooldown started at the landing somewhere inside the glide, so the window is
				// wider than the other Z check.
				out.check(left > 320 && left < 360,
						"Z's cooldown started at the landing (" + left + " left)");
			});
			cast(sp, out, KEY_Z, "Z (no recast)", 14.0, 0);
		});
		section(s, "z_timeout", 25.0f);
	}

	private static void gigante(Sink s) {
		// On the ground 10 ahead of the origin, the point the hold is turned toward.
		Vec3 lookPoint = new Vec3(0.5, GROUND, 10.5);
		s.server("g_go", (sp, out) -> {
			SECTION = "G";
			resetGround(sp);
			clearTargets(sp);
			BattleHotbarCooldownService.clear(sp, DOMAIN);
			HITS.clear();
			// Bodies at the look point, 6 and 11 aside of it, and 14 past it.
			spawn(sp, "g0", 0.0, 10.0);
			spawn(sp, "g6", 6.0, 10.0);
			spawn(sp, "g11", -11.0, 10.0);
			spawn(sp, "g14", 0.0, 24.0);
			stand(sp, 0.0f, 10.0f);
			FALLS.set(0);
			script(out);
			// The leap carries him back and up.
			cue(A_CAST, Move.GIGANTE_LEAP.ordinal(), 0, 4, "g_planted", p -> {
				out.log("G leap t4: his feet " + v(p.position()));
			});
			cue(A_CAST, Move.GIGANTE_HOLD.ordinal(), 0, 1, "g_held", p -> {
				Rec leap = nth(A_CAST, Move.GIGANTE_LEAP.ordinal(), 0);
				// The giant lance forms at the leap's arm-up beat.
				Rec form = nth(A_EVENT, 0, 0);
				// The giant form must come at the leap's arm-up, measured from the leap cast, and
				// d(3) carries the lance's scale.
				out.check(form != null && leap != null
						&& form.tick() - leap.tick() == MurcielagoMoves.tick(0.38)
						&& near(form.d(3), 2.2f, 0.01f),
						"the giant lance forms at the leap's arm-up t"
						+ MurcielagoMoves.tick(0.38) + " at 2.2x ("
						+ (form != null && leap != null
						? "t" + (form.tick() - leap.tick()) + " " + Arrays.toString(form.data()) : "none") + ")");
				// He faces +Z, so back is O.z minus his z and up is his y over the ground.
				double back = O.z - p.getZ(), up = p.getY() - GROUND;
				out.check(Math.abs(back - 4.0) < 0.5 && Math.abs(up - 7.0) < 0.5,
						"the leap carries him back 4 and up 7 (" + fmt(back) + " back, " + fmt(up) + " up)");
			});
			cue(A_CAST, Move.GIGANTE_HOLD.ordinal(), 0, 3, "g_aim", p -> lookAt(p, lookPoint));
			// Frozen in the hold.
			shot(A_CAST, Move.GIGANTE_HOLD.ordinal(), 0, 6, "murc_07_g_hold", Move.GIGANTE_HOLD.clip, "side");
			// G again in the hold throws.
			cue(A_CAST, Move.GIGANTE_HOLD.ordinal(), 0, 20, "g_recast", p -> {
				// The recast is the same key while holding, pressed 20 ticks into the hold.
				boolean handled = ResurreccionMoveDispatcher.onStagedMove(p, KEY_G);
				out.check(handled && nth(A_CAST, Move.GIGANTE_THROW.ordinal(), 0) != null,
						"G again in the hold throws the giant lance");
			});
			// Frozen at the blast.
			shot(A_EVENT, 5, 0, 1, "murc_08_g_blast", null, "back", "blast");
			cue(A_EVENT, 5, 0, 2, "g_blast", p -> {
				Rec blast = nth(A_EVENT, 5, 0);
				double off = Math.hypot(blast.pos().x - lookPoint.x, blast.pos().z - lookPoint.z);
				out.check(off < 1.2 && near(blast.d(1), 12.0f, 0.01f),
						"the blast lands at the look point, radius 12 (" + fmt(off) + " off, " + v(blast.pos()) + ")");
				Rec th = nth(A_EVENT, 1, 0);
				out.check(th != null && near(th.d(2), 1.0f, 0.01f),
						"the giant THROW (giant 1, " + (th == null ? "-" : Arrays.toString(th.data())) + ")");
				for (String n : new String[]{"g0", "g6", "g11"}) {
					Rec hr = hitRecs(4).stream().filter(r -> r.target().equals(n)).findFirst().orElse(null);
					List<Hit> h = hits(n);
					// Falloff by the distance from the blast to the nearest point of the body's box.
					if (hr != null && h.size() == 1) {
						LivingEntity e = target(p, n);
						double w = e == null ? 0.3 : e.getBbWidth() * 0.5;
						double hgt = e == null ? 1.95 : e.getBbHeight();
						AABB box = new AABB(hr.feet().x - w, hr.feet().y, hr.feet().z - w,
								hr.feet().x + w, hr.feet().y + hgt, hr.feet().z + w);
						double d = closest(box, blast.pos()).distanceTo(blast.pos());
						float want = MurcielagoMoves.gDamageAt(d);
						// Both the damage event and the HIT record's d(4) must match the falloff
						// value; a body with no record or a hit count other than one fails
						// outright.
						out.check(hitIs(h.get(0), want) && Math.abs(hr.d(4) - want) < 0.05,
								String.format(Locale.ROOT, "G's falloff: %s %.2f off takes %.2f "
										+ "(35 -> 15 over 12: %.2f)", n, d, h.get(0).amount(), want));
						out.check(Math.abs(hr.stun() - MurcielagoMoves.tick(1.75)) <= 1,
								"G stuns " + n + " 1.75 s (" + hr.stun() + " ticks)");
						NOTE.put("g_hit_" + n, hr.feet());
					} else {
						out.check(false, "G's blast strikes " + n + " once (" + h + ")");
					}
				}
				out.check(hits("g14").isEmpty(), "the body 14 off is out of the blast ("
						+ hits("g14") + ")");
			});
			// The knock-back, a few ticks after the return (0.45 s).
			cue(A_EVENT, 5, 0, MurcielagoMoves.tick(0.45) + 4,
					"g_knock", p -> {
				Rec blast = nth(A_EVENT, 5, 0);
				for (String n : new String[]{"g0", "g6", "g11"}) {
					Vec3 at = (Vec3) NOTE.get("g_hit_" + n);
					LivingEntity e = target(p, n);
					if (at == null || e == null) continue;
					double moved = Math.hypot(e.getX() - at.x, e.getZ() - at.z);
					double away = Math.hypot(e.getX() - blast.pos().x, e.getZ() - blast.pos().z)
							- Math.hypot(at.x - blast.pos().x, at.z - blast.pos().z);
					// g6 needs only a shorter slide; g0 stands at the blast point, so it has no
					// away direction to check.
					boolean free = !n.equals("g6");
					// Moved is the horizontal slide from the hit point, away is the gain in
					// distance from the blast. g6 needs only 0.8 of slide, the others 2.2, all
					// under 3.6; away must be at least 0.7 of the slide except for g0.
					out.check((free ? moved > 2.2 : moved > 0.8) && moved < 3.6
							&& (n.equals("g0") || away > 0.7 * moved),
							String.format(Locale.ROOT, "G knocks %s back 3.2 away from the blast "
									+ "(%.2f moved, %.2f farther; y %.2f)", n, moved, away, e.getY()));
					out.check(e.getPose() == Pose.STANDING,
							"G's knock-back leaves " + n + " standing (" + e.getPose() + ")");
				}
			});
			// He lands and G ends.
			cue(A_CAST, Move.GIGANTE_LAND.ordinal(), 0, MurcielagoMoves.Move.GIGANTE_LAND.facts().ticks() + 3,
					"g_land", p -> {
				out.check(p.onGround() && !MurcielagoMovesServer.busy(p),
						"he glides down and lands (murc_gigante_land) and G ends");
				out.check(FALLS.get() == 0, "no fall damage through G (" + FALLS.get() + ")");
				out.check(!hasGravityHold(p), "his gravity is back after G");
				out.log("G landed at " + v(p.position()));
				// The dig: the blast carves a crater around its centre.
				Rec blast = nth(A_EVENT, 5, 0);
				if (blast != null) {
					// One block below the ground at the blast's x and z, the block the crater
					// should have removed.
					BlockPos centre = BlockPos.containing(blast.pos().x, GROUND - 1, blast.pos().z);
					out.check(p.level().getBlockState(centre).isAir(),
							"the blast dug its crater (the ground at its centre: "
							+ p.level().getBlockState(centre).getBlock() + ")");
				}
			});
			cast(sp, out, KEY_G, "G", 20.0, 560);
		});
		section(s, "g", 35.0f);
	}

	/** No second press: the giant lance throws itself after 3 s. */
	private static void giganteAuto(Sink s) {
		s.server("ga_go", (sp, out) -> {
			SECTION = "G";
			resetGround(sp);
			clearTargets(sp);
			BattleHotbarCooldownService.clear(sp, DOMAIN);
			stand(sp, 0, 10.0f);
			FALLS.set(0);
			script(out);
			// Aim the blast 2.5 ahead of where he holds.
			cue(A_CAST, Move.GIGANTE_HOLD.ordinal(), 0, 3, "ga_aim", p -> {
				// Aims 2.5 ahead of his own position so the blast lands near where he will come
				// down, to see that his landing spot survives.
				lookAt(p, new Vec3(p.getX(), GROUND, p.getZ() + 2.5));
				NOTE.put("ga_hold_at", p.position());
			});
			cue(A_CAST, Move.GIGANTE_THROW.ordinal(), 0, 1, "ga_throw", p -> {
				Rec hold = nth(A_CAST, Move.GIGANTE_HOLD.ordinal(), 0);
				Rec th = nth(A_CAST, Move.GIGANTE_THROW.ordinal(), 0);
				long after = hold != null && th != null ? th.tick() - hold.tick() : -1;
				// The automatic throw must come 3 s after the hold cast, within a tick; -1 when
				// either record is absent.
				out.check(Math.abs(after - MurcielagoMoves.tick(3.0)) <= 1,
						"no recast: the giant lance throws itself at 3 s (" + after + " ticks)");
			});
			cue(A_CAST, Move.GIGANTE_LAND.ordinal(), 0, MurcielagoMoves.Move.GIGANTE_LAND.facts().ticks() + 3,
					"ga_land", p -> {
				Rec blast = nth(A_EVENT, 5, 0);
				// The block half a block below his feet, which must still be solid for the landing
				// to count.
				BlockPos under = BlockPos.containing(p.getX(), p.getY() - 0.5, p.getZ());
				double dist = blast == null ? Double.NaN
						: Math.hypot(p.getX() - blast.pos().x, p.getZ() - blast.pos().z);
				out.log(String.format(Locale.ROOT, "G auto: blast at %s, he landed %.2f from it at %s on %s",
						blast == null ? "-" : v(blast.pos()), dist, v(p.position()),
						p.level().getBlockState(under).getBlock()));
				// The dig spares his feet.
				out.check(p.onGround() && Math.abs(p.getY() - GROUND) < 0.1
						&& !p.level().getBlockState(under).isAir(),
						"the dig spares his feet: he lands on the ground he left (y " + fmt(p.getY())
						+ ", " + p.level().getBlockState(under).getBlock() + ")");
				BlockPos centre = blast == null ? null
						: BlockPos.containing(blast.pos().x, GROUND - 1, blast.pos().z);
				out.log("G auto: the ground at the blast centre "
						+ (centre == null ? "-" : p.level().getBlockState(centre).getBlock()));
				out.check(FALLS.get() == 0, "no fall damage through G (" + FALLS.get() + ")");
			});
			cast(sp, out, KEY_G, "G (no recast)", 20.0, 560);
		});
		section(s, "g_auto", 30.0f);
	}

	private static void regen(Sink s) {
		s.server("r_go", (sp, out) -> {
			SECTION = "R";
			resetGround(sp);
			clearTargets(sp);
			BattleHotbarCooldownService.clear(sp, DOMAIN);
			HITS.clear();
			// "rg" is the body the dash should catch, 6 ahead; "rb" stands 2.5 left and 8 ahead,
			// close enough to be splashed by the stab.
			spawn(sp, "rg", 0, 6);
			spawn(sp, "rb", 2.5, 8);
			stand(sp, 0, 5.0f);
			// Low food and half health before the cast, so the regrow's heal can be measured.
			sp.getFoodData().setFoodLevel(10);
			sp.getFoodData().setSaturation(0);
			// Half health leaves room for the heal, so it is not capped at the maximum.
			sp.setHealth(sp.getMaxHealth() * 0.5f);
			script(out);
			cue(A_CAST, Move.REGEN_GRAB.ordinal(), 0, 0, "r_caught", p -> {
				LivingEntity e = target(p, "rg");
				// Stopped short of the caught body's feet.
				double gap = e == null ? Double.NaN : e.getZ() - p.getZ();
				// Offset 0 runs on the grab cast's own tick; the gap to the caught body along z
				// must be the server's grab distance within 0.3.
				out.check(Math.abs(gap - MurcielagoMovesServer.grabDistance(0.3)) < 0.3,
						"the dash stops 0.8 short of the body it catches (" + fmt(gap) + ")");
				NOTE.put("r_grab_tick", now(p));
			});
			// Frozen in the grab.
			shot(A_CAST, Move.REGEN_GRAB.ordinal(), 0, 4, "murc_09_r_grab", Move.REGEN_GRAB.clip, "side");
			cue(A_CAST, Move.REGEN_GRAB.ordinal(), 0, Move.REGEN_GRAB.facts().ticks() - 2, "r_slam", p -> {
				Rec grab = nth(A_EVENT, 6, 0), cast = nth(A_CAST, Move.REGEN_GRAB.ordinal(), 0);
				out.check(grab != null && cast != null && grab.tick() - cast.tick()
						== MurcielagoMoves.tick(0.12), "GRAB at t2 of the grab slam");
				List<Hit> h = hits("rg");
				out.check(h.size() == 1 && hitIs(h.get(0), 12.0f),
						"the grab slam deals 12 (" + h + ")");
				// The forearm is lost here, at the slam.
				Rec lost = recs(A_EVENT, 7).stream().filter(r -> (int) r.d(1) == 0).findFirst().orElse(null);
				out.check(lost != null && cast != null && lost.tick() - cast.tick()
						== MurcielagoMoves.tick(0.55),
						"the forearm is lost at the slam (REGROW phase 0 at t11)");
				out.check(hits("rb").isEmpty(), "the bystander is untouched before the stab");
			});
			cue(A_CAST, Move.REGEN_REGROW.ordinal(), 0, 5, "r_regrow_held", p -> {
				out.check(CombatControlService.isMovementLocked(p), "the regrow plants him");
				LivingEntity e = target(p, "rg");
				if (e == null) return;
				Vec3 ahead = MurcielagoFrame.ahead(p.getYRot());
				Vec3 d = e.position().subtract(p.position());
				// front is the dot product with his facing and aside the size of the cross
				// product; a body 0.8 ahead, straight in front, gives 0.8 and 0.
				double front = d.x * ahead.x + d.z * ahead.z, aside = Math.abs(d.x * ahead.z - d.z * ahead.x);
				out.check(Math.abs(front - 0.8) < 0.3 && aside < 0.3,
						"the grabbed body is held at his front (" + fmt(front) + " ahead, "
						+ fmt(aside) + " aside)");
				out.check(CombatControlService.isMovementLocked(e)
						&& CombatControlService.isControlled(e, CombatControlType.HITSTUN),
						"the grabbed body is locked and stunned");
				out.check(e.getPose() == Pose.STANDING, "the grabbed body stands (" + e.getPose() + ")");
			});
			shot(A_CAST, Move.REGEN_REGROW.ordinal(), 0, 12, "murc_10_r_regrow", Move.REGEN_REGROW.clip, "side");
			// His health one tick before and one tick after the regrow's end.
			int healAt = MurcielagoMoves.tick(MurcielagoMovesServer.regrowEnd());
			cue(A_CAST, Move.REGEN_REGROW.ordinal(), 0, healAt - 1, "r_pre_heal", p -> NOTE.put("r_hp", p.getHealth()));
			cue(A_CAST, Move.REGEN_REGROW.ordinal(), 0, healAt + 1, "r_heal", p -> {
				// Defaults to NaN if the earlier cue did not run, which fails the comparison.
				float before = (float) NOTE.getOrDefault("r_hp", Float.NaN);
				float want = MurcielagoMovesServer.healAmount(p);
				out.check(Math.abs(p.getHealth() - before - want) < 0.05,
						String.format(Locale.ROOT, "the regrow heals 10 %% of his max HP at its end "
								+ "(%.2f -> %.2f, +%.2f of %.2f)", before, p.getHealth(), want, p.getMaxHealth()));
			});
			shot(A_CAST, Move.REGEN_STAB.ordinal(), 0, MurcielagoMoves.tick(0.45) + 1, "murc_11_r_stab",
					Move.REGEN_STAB.clip, "side");
			cue(A_CAST, Move.REGEN_STAB.ordinal(), 0, MurcielagoMoves.tick(0.45) + 3, "r_stab", p -> {
				Rec stab = nth(A_EVENT, 8, 0), cast = nth(A_CAST, Move.REGEN_STAB.ordinal(), 0);
				out.check(stab != null && cast != null && stab.tick() - cast.tick()
						== MurcielagoMoves.tick(0.45), "the stab at t9 of murc_regen_stab");
				List<Hit> g = hits("rg"), b = hits("rb");
				// Two hits on the grabbed body: the slam's 12 first, then the stab's 28.
				out.check(g.size() == 2 && hitIs(g.get(1), 28.0f),
						"the stab deals 28 to the grabbed body (" + g + ")");
				out.check(b.size() == 1 && hitIs(b.get(0), 14.0f),
						"and 14 to the bystander within 4 of the tip (" + b + ")");
				Rec splash = hitRecs(4).stream().filter(r -> r.target().equals("rb")).findFirst().orElse(null);
				out.check(splash != null && Math.abs(splash.stun() - 8) <= 1,
						"the splash stuns the bystander 0.4 s ("
						+ (splash == null ? "-" : splash.stun()) + ")");
				// The grabbed body's stun runs to 0.5 s past the stab.
				LivingEntity e = target(p, "rg");
				// Absolute tick at which the hitstun ends, compared with the stab's tick plus 0.5
				// s, allowing 2 ticks.
				long until = e == null ? 0 : CombatControlService.getControlUntil(e, CombatControlType.HITSTUN);
				long grabTick = (long) NOTE.getOrDefault("r_grab_tick", 0L);
				out.check(stab != null && Math.abs(until - stab.tick() - MurcielagoMoves.tick(0.5)) <= 2,
						"the grabbed body is stunned to 0.5 s after the stab ("
						+ (stab == null ? "-" : until - stab.tick())
						+ " ticks after; " + (until - grabTick) + " from the grab, ~2.9 s)");
				// A new script began with this section, so occurrence 0 of event 5 here is the
				// stab's own blast.
				Rec blast = nth(A_EVENT, 5, 0);
				out.check(blast != null && near(blast.d(1), 4.0f, 0.01f), "the stab's blast, radius 4");
				if (stab != null) out.log("R stab: tip " + v(stab.pos()) + " grip " + v(stab.to())
						+ " axis " + v(stab.dir()) + "; his feet " + v(p.position()));
			});
			cue(A_CAST, Move.REGEN_STAB.ordinal(), 0, Move.REGEN_STAB.facts().ticks() + 4, "r_dig", p -> {
				Rec stab = nth(A_EVENT, 8, 0);
				if (stab == null) return;
				// The cell 1.7 past the tip along his facing.
				Vec3 past = stab.pos().add(MurcielagoFrame.ahead(p.getYRot()).scale(1.7));
				BlockPos under = BlockPos.containing(past.x, stab.pos().y - 0.5, past.z);
				out.check(p.level().getBlockState(under).isAir(), "the stab digs its crater past the tip ("
						+ under.toShortString() + ": " + p.level().getBlockState(under).getBlock() + ")");
				out.check(!MurcielagoMovesServer.busy(p) && p.onGround(), "R ends with him on his feet");
				out.check(p.getY() > GROUND - 0.1,
						String.format(Locale.ROOT, "the stab's dig spares his feet (the lab's 1.2 guard): "
								+ "he stands at y %.2f, %.2f from the tip", p.getY(),
								Math.hypot(p.getX() - stab.pos().x, p.getZ() - stab.pos().z)));
			});
			cast(sp, out, KEY_R, "R", 24.0, 800);
		});
		section(s, "r", 30.0f);
		// Restores the food and health lowered for the heal measure before the next section
		// starts.
		s.server("r_restore", (sp, out) -> {
			sp.getFoodData().setFoodLevel(20);
			sp.setHealth(sp.getMaxHealth());
		});
	}

	private static void regenMiss(Sink s) {
		s.server("rm_go", (sp, out) -> {
			SECTION = "R";
			resetGround(sp);
			clearTargets(sp);
			BattleHotbarCooldownService.clear(sp, DOMAIN);
			stand(sp, 0, 5.0f);
			script(out);
			// With no body to catch, the run should go dash then miss and never grab; checked 3
			// ticks into the miss.
			cue(A_CAST, Move.REGEN_MISS.ordinal(), 0, 3, "rm_miss", p -> {
				Rec dash = nth(A_CAST, Move.REGEN_DASH.ordinal(), 0);
				Rec miss = nth(A_CAST, Move.REGEN_MISS.ordinal(), 0);
				out.check(dash != null && miss != null && nth(A_CAST, Move.REGEN_GRAB.ordinal(), 0) == null,
						"no body: the dash ends in murc_regen_miss");
				out.check(CombatControlService.isMovementLocked(p), "the miss's end lag plants him");
				// A miss sets R's 20 s cooldown.
				int left = BattleHotbarCooldownService.remainingTicks(p, DOMAIN,
						BattleHotbarSlots.stagedSlot(KEY_R));
				// 20 s is 400 ticks; after 3 ticks about 397 remain, and the window is 393 to 400.
				out.check(left <= 400 && left > 392,
						"a miss sets R's cooldown to 20 s (" + left + " left)");
				// The dash's length is his z change from the origin.
				out.check(Math.abs(p.getZ() - O.z - 10.0) < 0.5,
						"the dash runs its 10 blocks (" + fmt(p.getZ() - O.z) + ")");
			});
			cast(sp, out, KEY_R, "R (miss)", 24.0, 800);
		});
		section(s, "r_miss", 15.0f);
	}

	private static void resetLogout(Sink s) {
		s.server("reset_logout", (sp, out) -> {
			SECTION = "resets";
			resetGround(sp);
			clearTargets(sp);
			BattleHotbarCooldownService.clear(sp, DOMAIN);
			spawn(sp, "rl", 0, 5);
			stand(sp, 0.0f, 5.0f);
			script(out);
			// Log him out mid-grab, then check the run is torn down.
			cue(A_CAST, Move.REGEN_GRAB.ordinal(), 0, 6, "rl_reset", p -> {
				LivingEntity e = target(p, "rl");
				out.check(e != null && CombatControlService.isMovementLocked(e),
						"logout: the grab holds the body when it comes");
				// ended() looks only for END records from this tick on, so END records from before
				// the reset do not count.
				NOTE.put("reset_tick", now(p));
				MurcielagoMovesServer.onLoggedOut(new PlayerEvent.PlayerLoggedOutEvent(p));
			});
			cue(A_CAST, Move.REGEN_GRAB.ordinal(), 0, 8, "rl_after", p -> {
				LivingEntity e = target(p, "rl");
				out.check(!MurcielagoMovesServer.busy(p) && !MurcielagoMovesServer.lanceHeld(p),
						"logout ends the run (not busy, no lance)");
				out.check(ended(), "logout sends END for the running segment");
				out.check(e != null && !CombatControlService.isMovementLocked(e),
						"logout lets the held body go (no lock)");
				out.check(!CombatControlService.isMovementLocked(p), "logout un-plants him");
			});
			cast(sp, out, KEY_R, "R (logout reset)", 24.0, 800);
		});
		section(s, "reset_logout", 15.0f);
	}

	private static void resetDimension(Sink s) {
		s.server("reset_dimension", (sp, out) -> {
			SECTION = "resets";
			resetGround(sp);
			clearTargets(sp);
			BattleHotbarCooldownService.clear(sp, DOMAIN);
			stand(sp, 0.0f, 5.0f);
			script(out);
			// The dimension handler is called mid-hover with a built event naming a move from the
			// overworld to the nether; he never actually leaves the level.
			cue(A_CAST, Move.MOON_HOVER.ordinal(), 0, 5, "rd_reset", p -> {
				out.check(hasGravityHold(p) && MurcielagoMovesServer.diveRecastOpen(p),
						"dimension: he hovers, gravity held, when it comes");
				NOTE.put("reset_tick", now(p));
				// A simulated dimension change mid-hover.
				MurcielagoMovesServer.onChangedDimension(new PlayerEvent.PlayerChangedDimensionEvent(
						p, Level.OVERWORLD, Level.NETHER));
			});
			cue(A_CAST, Move.MOON_HOVER.ordinal(), 0, 7, "rd_after", p -> {
				out.check(!MurcielagoMovesServer.busy(p) && !MurcielagoMovesServer.diveRecastOpen(p),
						"a dimension change ends the run");
				out.check(ended(), "a dimension change sends END for the hover");
				out.check(!hasGravityHold(p), "a dimension change gives him his gravity back");
			});
			cast(sp, out, KEY_Z, "Z (dimension reset)", 14.0, 0);
		});
		section(s, "reset_dimension", 15.0f);
		// Two seconds to let him come down after the hover ends, before the death section moves
		// him.
		s.waitUntil("reset_dimension_fall", 2.0f, false, () -> false);
	}

	private static void resetDeath(Sink s) {
		s.server("reset_death", (sp, out) -> {
			SECTION = "resets";
			resetGround(sp);
			sp.setHealth(sp.getMaxHealth());
			BattleHotbarCooldownService.clear(sp, DOMAIN);
			stand(sp, 0.0f, 5.0f);
			script(out);
			// Anchored on the FORM event, so the death lands 3 ticks after the lance has formed
			// and is held.
			cue(A_EVENT, 0, 0, 3, "rdeath_reset", p -> {
				out.check(MurcielagoMovesServer.lanceHeld(p), "death: the lance is held when it comes");
				NOTE.put("reset_tick", now(p));
				// Calls the death handler directly with a built event and generic damage; he does
				// not actually die.
				MurcielagoMovesServer.onDeath(new LivingDeathEvent(p, p.damageSources().generic()));
			});
			cue(A_EVENT, 0, 0, 5, "rdeath_after", p -> {
				Rec gone = nth(A_EVENT, 9, 0);
				out.check(!MurcielagoMovesServer.lanceHeld(p) && !MurcielagoMovesServer.busy(p),
						"death clears the lance and the run");
				out.check(gone != null && (int) gone.d(1) == 2, "death sends LANCE_GONE (cleared)");
				cooldownIs(p, out, KEY_C, 0, "a cleared lance starts no cooldown");
			});
			cast(sp, out, KEY_C, "C (death reset)", 16.0, 0);
		});
		section(s, "reset_death", 15.0f);
	}

	// ========================================================================== engine ==========================================================================

	private static void section(Sink s, String name, float timeout) {
		// The section is done when every cue has run, no beat is left and no freeze is noted; past
		// the timeout, the wait is counted as a failure.
		s.waitUntil(name + "_wait", timeout, true,
				() -> CUES.stream().allMatch(c -> c.done) && BEATS.isEmpty() && !NOTE.containsKey("frozen"));
		s.server(name + "_end", (sp, out) -> {
			List<String> left = new ArrayList<>();
			// Names cues that never fired, for instance because their anchor record never arrived,
			// before CUES is cleared for the next script.
			for (Cue c : CUES) if (!c.done) left.add(c.name);
			out.check(left.isEmpty(), name + ": every cue ran (" + left + ")");
			CUES.clear();
			NOTE.remove("frozen");
			// Unfreezes in case the wait ended while a shot's freeze was still in force.
			cmd(sp, "tick unfreeze");
			// Logs this script's records as "CAST move@tick", "END@tick" or "EVn@tick"; the min()
			// guards the start index.
			out.log(name + ": tapped " + TAP.subList(Math.min(tapFrom, TAP.size()), TAP.size()).stream()
					.map(r -> (r.kind() == 0
							? "CAST " + (r.move() == null ? "?" : r.move().name())
							: r.kind() == 1 ? "END" : "EV" + r.event()) + "@" + r.tick()).toList());
		});
		s.client(name + "_client", (mc, out) -> {
			// Beats still queued on the client fail here and are dropped, so the next section's
			// freeze does not match a stale beat.
			if (!BEATS.isEmpty()) {
				out.check(false, name + ": beats left unshot (" + BEATS.size() + ")");
				BEATS.clear();
			}
			view(mc, "back", null);
		});
		s.waitUntil(name + "_gap", 0.6f, false, () -> false);
	}

	/** Arm a fresh script baseline: cues rebuild, the tap mark resets, the hit log empties. */
	private static void script(Out out) {
		// Must run before cue() and shot(), which append to CUES, and before cast(), because
		// tapFrom has to be set before the cast's record arrives.
		CUES.clear();
		scriptOut = out;
		tapFrom = TAP.size();
		HITS.clear();
		NOTE.remove("frozen");
	}

	/** Register a cue that runs on the server when its mark on the tape comes. */
	private static void cue(int anchor, int what, int occurrence, int offset, String name,
			Consumer<ServerPlayer> action) {
		// Only registers; onServerTick fires it once its anchor record is on the tape and offset
		// ticks have passed.
		CUES.add(new Cue(anchor, what, occurrence, offset, name, action));
	}

	/** Freeze the world at a cue and queue a beat that shoots the given views. */
	private static void shot(int anchor, int what, int occurrence, int offset, String name,
			String clip, String... views) {
		// The cue is named "shot_" plus the beat name. The beat is queued and the world frozen,
		// and NOTE "frozen" holds the beat's name, which beats() matches before shooting.
		cue(anchor, what, occurrence, offset, "shot_" + name, p -> {
			BEATS.add(new Beat(name, clip, views));
			cmd(p, "tick freeze");
			NOTE.put("frozen", name);
			// Log where every body stands at the freeze.
			StringBuilder bodies = new StringBuilder();
			// Logs each placed body's position at the freeze, to compare against the screenshot.
			for (Map.Entry<String, UUID> e : TARGETS.entrySet()) {
				LivingEntity t = target(p, e.getKey());
				if (t != null) bodies.append(' ').append(e.getKey()).append(' ').append(v(t.position()));
			}
			Out out = scriptOut;
			if (out != null) {
				out.log("frozen for " + name + " at " + now(p) + ": him " + v(p.position())
						+ " yaw " + fmt(p.getYRot()) + ", bodies" + bodies);
			}
		});
	}

	/** Nth matching record at or after the script baseline (anchor CAST matches by move). */
	private static Rec nth(int anchor, int what, int n) {
		List<Rec> l = recs(anchor, what);
		// Null when fewer than n + 1 records match, which cues treat as "not yet".
		return n < l.size() ? l.get(n) : null;
	}

	/**
	 * Matching records since the script baseline, in order: CAST records by move ordinal, or
	 * event records by event id. A CAST anchor with {@code what < 0} matches every cast.
	 */
	private static List<Rec> recs(int anchor, int what) {
		List<Rec> out = new ArrayList<>();
		List<Rec> all = TAP;
		// Starts at the baseline, bounded by the list's size; CopyOnWriteArrayList lets this read
		// run while the tap appends.
		for (int i = Math.min(tapFrom, all.size()); i < all.size(); i++) {
			Rec r = all.get(i);
			if (anchor == A_CAST && r.kind() == 0
					&& (what < 0 || r.move() != null && r.move().ordinal() == what)) out.add(r);
			if (anchor == A_EVENT && r.kind() == 2 && r.event() == what) out.add(r);
		}
		return out;
	}

	/**
	 * HIT events (event 2) from one source, the record's second datum.
	 */
	private static List<Rec> hitRecs(int source) {
		// HIT is event 2, and its second datum names the source: 0 for M1, 1 for the pierce, 2 for
		// the blades, 3 for the slams and 4 for the blasts, as the sections use them.
		return recs(A_EVENT, 2).stream().filter(r -> (int) r.d(1) == source).toList();
	}

	private static boolean ended() {
		// With no reset noted the default is Long.MAX_VALUE, so no record qualifies and the result
		// is false.
		long at = (long) NOTE.getOrDefault("reset_tick", Long.MAX_VALUE);
		List<Rec> all = TAP;
		for (int i = Math.min(tapFrom, all.size()); i < all.size(); i++) {
			if (all.get(i).kind() == 1 && all.get(i).tick() >= at) return true;
		}
		return false;
	}

	// ========================================================================== the taps ==========================================================================

	private static void onTap(MurcielagoMovePayload p) {
		String name = null;
		int stun = -1;
		Vec3 feet = null;
		// Only HIT events with at least one id get a name, stun and feet; every other record keeps
		// null, -1 and null.
		if (p.kind() == 2 && p.event() == 2 && p.ids() != null && p.ids().length > 0) {
			MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
			Entity e = null;
			if (server != null) {
				// The payload gives only an entity id, so each level is searched until one holds
				// it.
				for (ServerLevel level : server.getAllLevels()) {
					e = level.getEntity(p.ids()[0]);
					if (e != null) break;
				}
			}
			if (e instanceof LivingEntity living) {
				// Named bodies use their placed name; any other entity is labelled by its type.
				name = NAMES.getOrDefault(living.getUUID(), living.getType().toShortString());
				// Hitstun end minus the payload's tick: the stun in ticks from the moment of the
				// hit.
				stun = (int) (CombatControlService.getControlUntil(living, CombatControlType.HITSTUN) - p.tick());
				// Where the body stood when hit.
				feet = living.position();
			}
		}
		// For CAST records the stored position is the payload's origin; for other records it is
		// the payload's pos.
		TAP.add(new Rec(p.kind(),
				p.kind() == A_CAST ? Move.byOrdinal(p.move()) : Move.byOrdinal(p.move()),
				p.event(), p.castId(), p.tick(),
				p.kind() == A_CAST ? p.origin() : p.pos(), p.to(), p.dir(), p.ids(), p.data(),
				name, stun, feet));
	}

	// ========================================================================== the script driver ==========================================================================

	private static boolean hasGravityHold(ServerPlayer sp) {
		AttributeInstance g = sp.getAttribute(Attributes.GRAVITY);
		// True only while the modifier with the id below is present on the GRAVITY attribute;
		// false if the attribute is absent.
		return g != null && g.hasModifier(GRAVITY_HOLD);
	}

	private static final Identifier GRAVITY_HOLD = Identifier.fromNamespaceAndPath("bleachcraft", "murcielago_gravity_hold");

	private static double groundBelow(ServerPlayer sp) {
		// Scans from the block containing his feet downward, at most 32 blocks, and returns the
		// top face of the first non-air block; if the scan finds nothing it returns GROUND.
		BlockPos.MutableBlockPos at = BlockPos.containing(sp.getX(), sp.getY(), sp.getZ()).mutable();
		for (int i = 0; i < 32; i++) {
			at.move(0, -1, 0);
			if (!sp.level().getBlockState(at).isAir()) return at.getY() + 1;
		}
		return GROUND;
	}

	private static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		// The script drives the first listed player only; with no player online nothing runs.
		if (server.getPlayerList().getPlayers().isEmpty()) return;
		ServerPlayer sp = server.getPlayerList().getPlayers().get(0);
		ServerLevel level = sp.level();
		long now = now(sp);
		// Records the ticks from the press to the release once, the first tick the release is
		// active after release_press stored its start.
		if (!NOTE.containsKey("released") && MurcielagoResurreccionServer.isActive(sp)
				&& NOTE.get("release_at") instanceof Long at) NOTE.put("released", now - at);
		// Every 5 ticks, discards any living entity within 96 blocks that is not a player, an
		// armor stand or a tagged body, so only the placed dummies stay in play.
		if ((now % 5) == 0) {
			for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
					sp.getBoundingBox().inflate(96.0),
					x -> !(x instanceof Player) && !(x instanceof ArmorStand)
							&& !x.entityTags().contains(TAG))) {
				e.discard();
				STRAYS.incrementAndGet();
			}
		}
		// Note any dummy that leaves the standing pose.
		for (Map.Entry<String, UUID> entry : TARGETS.entrySet()) {
			LivingEntity e = target(sp, entry.getKey());
			if (e != null && e.getPose() != Pose.STANDING
					&& LAID.add(entry.getKey() + " " + e.getPose() + " in " + SECTION) && scriptOut != null) {
				scriptOut.log("laid down: " + entry.getKey() + " " + e.getPose());
			}
		}
		// Cues are checked in registration order, so cues due on the same tick run in the order
		// they were added.
		for (Cue c : CUES) {
			if (c.done) continue;
			long base;
			// For A_BASE the base is armedAt; for the other anchors the base is the tick of the
			// chosen record, and a cue whose record has not arrived waits.
			if (c.anchor == A_BASE) {
				base = armedAt;
			} else {
				Rec r = nth(c.anchor, c.what, c.occurrence);
				if (r == null) continue;
				base = r.tick();
			}
			if (now - base < c.offset) continue;
			// Marked done before running, so an action that throws is not retried on the next
			// tick.
			c.done = true;
			try {
				c.action.accept(sp);
			} catch (RuntimeException failure) {
				// A cue that throws becomes a failed check under its name, and the stack trace
				// goes to the error log.
				if (scriptOut != null) scriptOut.check(false, c.name + " threw " + failure);
				BleachcraftMod.LOGGER.error("[murcielago-qa] cue {}", c.name, failure);
			}
		}
	}

	// ========================================================================== the gate ==========================================================================

	private static void hooks() {
		if (clientHooks) return;
		clientHooks = true;
		NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, MurcielagoMovesQa::onClientTick);
	}

	static void gate(String name, float timeoutSec, boolean failOnTimeout, BooleanSupplier done,
			Runnable release, Out out) {
		hooks();
		// Replaces any pending gate. The deadline is taken from System.nanoTime, so it runs on
		// wall-clock time and keeps running while the world is frozen.
		gate = new Gate(name, System.nanoTime() + (long) (timeoutSec * 1e9f), failOnTimeout, done, release, out);
	}

	private static void onClientTick(ClientTickEvent.Post event) {
		Gate g = gate;
		if (g != null) {
			boolean ok;
			try {
				// A predicate that throws counts as not done, so the gate runs on until its
				// deadline.
				ok = g.done().getAsBoolean();
			} catch (RuntimeException failure) {
				ok = false;
			}
			if (ok || System.nanoTime() > g.deadline()) {
				// Cleared before release runs, so release can install the next gate without this
				// tick overwriting it.
				gate = null;
				if (!ok && g.failOnTimeout() && g.out() != null) g.out().check(false, g.name() + " timed out");
				g.release().run();
			}
		}
		// Beats advance on every client tick, whether a gate is pending or not.
		beats();
	}

	private static void beats() {
		Beat b = BEATS.peekFirst();
		Minecraft mc = Minecraft.getInstance();
		if (b == null || mc.player == null || mc.level == null) return;
		Out out = clientOut;
		if (b.phase < 0) {
			// Wait until the server's freeze for this beat has reached the client.
			if (b.name.equals(NOTE.get("frozen")) && !mc.level.tickRateManager().runsNormally()) {
				if (out != null) seen(mc, out, b);
				b.phase = 0;
				// Two idle ticks, then each view takes one tick to switch and three to render.
				// With views back and side, the shots are taken about 5 and 9 ticks after the
				// freeze is seen.
				b.wait = 2;
				return;
			}
			// After 400 client ticks with no matching freeze, the beat fails and the whole queue
			// is dropped, so the section's wait can end.
			if (++b.waited > 400) {
				if (out != null) out.check(false, b.name + ": its freeze never came (" + NOTE.get("frozen") + ")");
				BEATS.clear();
			}
			return;
		}
		if (b.wait > 0) {
			b.wait--;
			return;
		}
		// Waits for the previous screenshot's callback before moving the camera or grabbing again.
		if (shotPending) return;
		if (b.phase < b.views.length) {
			if (!b.switched) {
				// Let the new view render a few frames before the grab.
				view(mc, b.views[b.phase], b);
				b.switched = true;
				b.wait = 3;
				return;
			}
			grab(mc, b.name + "_" + b.views[b.phase]);
			b.phase++;
			b.switched = false;
			return;
		}
		// All views are shot: the camera is reset and the beat removed, the freeze note is
		// cleared, and the unfreeze command is handed to the integrated server's own thread.
		view(mc, "back", null);
		BEATS.pollFirst();
		NOTE.remove("frozen");
		IntegratedServer server = mc.getSingleplayerServer();
		if (server != null) {
			server.execute(() -> server.getCommands().performPrefixedCommand(
					server.createCommandSourceStack().withSuppressedOutput(), "tick unfreeze"));
		}
	}

	private static void grab(Minecraft mc, String name) {
		shotPending = true;
		try {
			// The output folder comes from the system property bleachcraft.menuAuditOutput,
			// defaulting to menu-qa in the working directory.
			File dir = new File(System.getProperty("bleachcraft.menuAuditOutput", "menu-qa"));
			Screenshot.grab(dir, name + ".png", mc.gameRenderer.mainRenderTarget(), 1,
					message -> mc.execute(() -> shotPending = false));
			if (clientOut != null) clientOut.log("shot " + name);
		} catch (RuntimeException failure) {
			// A failure to start the capture clears the flag at once, so beats are not stuck
			// waiting for a callback that will never come.
			shotPending = false;
			if (clientOut != null) clientOut.log("shot " + name + " failed: " + failure);
		}
	}

	/** What the client sees for this beat: the clip, the lance state, the forearm cut. */
	private static void seen(Minecraft mc, Out out, Beat b) {
		var input = HumanoidWeaponAnimations.capture(mc.player);
		long time = mc.level.getGameTime();
		// The playing action's name and its age in ticks, such as "name@5", or "none".
		String clip = input.action() == null ? "none" : input.action().name() + "@"
				+ (time - input.action().startTick());
		MurcielagoClientCasts.Cast cast = MurcielagoClientCasts.get(mc.player.getId());
		boolean lance = MurcielagoClientCasts.lanceHeld(mc.player.getId(), time);
		double cut = MurcielagoForearmCut.cut(mc.player.getId(), time);
		out.log(String.format(Locale.ROOT, "%s: clip %s (family %s) | cast %s from %s "
						+ "| lance held %s, stance lance %s | forearm cut %s | at %s",
				b.name, clip, input.family(),
				cast == null ? "none" : cast.clip(), cast == null ? "-" : String.valueOf(cast.startTick()),
				lance, MurcielagoLanceClient.stanceLance(mc.player.getId(), time),
				Double.isNaN(cut) ? "NaN (whole arm)" : fmt(cut),
				v(mc.player.position())));
		if (b.clip != null) {
			// Checked only for beats given a clip; the action's name must equal it exactly.
			out.check(input.action() != null && input.action().name().equals(b.clip),
					b.name + ": the body plays " + b.clip + " (" + clip + ")");
		}
		// Beats are matched by name: a name containing "lance_held" adds the lance checks, one
		// containing "r_regrow" the forearm cut check.
		if (b.name.contains("lance_held")) {
			out.check(lance, b.name + ": the client holds the lance (MurcielagoClientCasts.lanceHeld)");
			out.check(input.family().name().equals("MURCIELAGO_LANCE"),
					b.name + ": the lance stance family (" + input.family() + ")");
		}
		if (b.name.contains("r_regrow")) {
			// NaN means the arm is whole; mid-regrow the cut must lie strictly between 11 and 18.
			out.check(!Double.isNaN(cut) && cut < 18 && cut > 11,
					b.name + ": the forearm is cut mid-regrow (rig y " + fmt(cut) + ")");
		}
	}

	/** The back view over his shoulder, or the camera stand placed for the given kind. */
	private static void view(Minecraft mc, String kind, Beat beat) {
		if (mc.player == null || mc.level == null) return;
		if (kind.equals("back")) {
			mc.setCameraEntity(mc.player);
			mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			return;
		}
		ArmorStand cam = null;
		for (ArmorStand a : mc.level.getEntitiesOfClass(ArmorStand.class,
				mc.player.getBoundingBox().inflate(200.0))) {
			// Uses the first armor stand within 200 blocks whose custom name equals CAM; if there
			// is none, every non-back view falls back to the back view.
			if (a.getCustomName() != null && CAM.equals(a.getCustomName().getString())) { cam = a; break; }
		}
		if (cam == null) {
			mc.setCameraEntity(mc.player);
			mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			return;
		}
		Vec3 p = mc.player.position();
		double r = Math.toRadians(mc.player.getYRot());
		// Minecraft yaw 0 faces +Z: forward is (-sin, 0, cos), and right is (-cos, 0, -sin), which
		// at yaw 0 points to -X, matching "left is +X".
		Vec3 fwd = new Vec3(-Math.sin(r), 0, Math.cos(r));
		Vec3 right = new Vec3(-Math.cos(r), 0, -Math.sin(r));
		Vec3 look;
		Vec3 at;
		switch (kind) {
			// Close beside him.
			case "side" -> {
				look = p.add(fwd.scale(0.6)).add(0, 1.1, 0);
				at = look.add(right.scale(5.5)).add(0, 0.4, 0);
			}
			// Wide, from the side and above.
			case "wide" -> {
				look = p.add(fwd.scale(6.0)).add(0, 1.0, 0);
				at = look.add(right.scale(11.0)).add(fwd.scale(-2.0)).add(0, 2.5, 0);
			}
			// Far and high, looking at the ground ahead of him.
			default -> {
				look = new Vec3(p.x, GROUND + 2, p.z).add(fwd.scale(9.0));
				at = new Vec3(p.x, GROUND + 7, p.z).add(right.scale(17.0)).add(fwd.scale(4.0));
			}
		}
		double dx = look.x - at.x, dy = look.y - at.y, dz = look.z - at.z;
		// Yaw and pitch toward the look point. For a stand straight to his right looking left
		// along +X, dx > 0 and dz = 0, so the yaw is -90, which faces +X.
		float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
		float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
		cam.setPos(at.x, at.y, at.z);
		// The previous position and rotation are set as well, so the first rendered frame does not
		// blend in from the stand's old spot.
		cam.xo = at.x; cam.yo = at.y; cam.zo = at.z;
		cam.setYRot(yaw); cam.setXRot(pitch); cam.yRotO = yaw; cam.xRotO = pitch; cam.setYHeadRot(yaw);
		mc.setCameraEntity(cam);
		// First person through the stand, so the frame is taken from its eyes.
		mc.options.setCameraType(CameraType.FIRST_PERSON);
	}

	// ========================================================================== fixture mechanics ==========================================================================

	private static void setup(ServerPlayer sp, Out out) {
		ServerLevel level = sp.level();
		MinecraftServer server = level.getServer();
		// The damage, incoming-damage and server tick listeners are registered once; later setups
		// only re-point the tap.
		if (!serverHooks) {
			serverHooks = true;
			NeoForge.EVENT_BUS.addListener(LivingDamageEvent.Post.class, MurcielagoMovesQa::onDamage);
			NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, MurcielagoMovesQa::onIncoming);
			NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, MurcielagoMovesQa::onServerTick);
		}
		// From here on every move server tap record goes to onTap.
		MurcielagoMovesServer.qaTap = MurcielagoMovesQa::onTap;

		// Mark the world as a disposable QA world.
		try {
			// Writes a JSON marker at the world's root naming this harness and marking the world
			// disposable; a write failure becomes a failed check.
			Path marker = server.getWorldPath(LevelResource.ROOT)
					.resolve(".bleachcraft-qa-owner.json");
			Files.writeString(marker, "{\"owner\":\"murcielago-port native QA (MurcielagoMovesQa)\""
					+ ",\"created\":\"" + Instant.now() + "\",\"disposable\":true}\n");
			out.log("ownership marker " + marker.toAbsolutePath().normalize());
		} catch (Exception e) {
			out.check(false, "the world's ownership marker is written (" + e + ")");
		}

		// A still, empty world: fixed time and weather, no mobs, combat destruction on.
		for (String line : new String[]{
			"gamerule advance_time false",
			"time set 6000",
			"weather clear",
			"gamerule advance_weather false",
			"difficulty normal",
			"kill @e[type=!player]",
		}) {
			cmd(sp, line);
		}
		// Turns off natural spawns and turns on combat block destruction with rebuild, which the
		// crater checks rely on.
		level.getGameRules().set(BleachcraftGameRules.DISABLE_VANILLA_MOBS.get(), false, server);
		level.getGameRules().set(GameRules.SPAWN_MOBS, false, server);
		level.getGameRules().set(GameRules.SPAWN_MONSTERS, false, server);
		level.getGameRules().set(BleachcraftGameRules.COMBAT_DESTRUCTION.get(), true, server);
		level.getGameRules().set(BleachcraftGameRules.COMBAT_DESTRUCTION_REBUILD.get(), true, server);

		// One flat floor: grass at y -61, air above.
		for (int cx = -48; cx < 48; cx += 16) {
			for (int cz = -32; cz < 48; cz += 16) {
				cmd(sp, String.format(Locale.ROOT, "fill %d -61 %d %d -61 %d minecraft:grass_block",
						cx, cz, cx + 15, cz + 15));
				cmd(sp, String.format(Locale.ROOT, "fill %d -60 %d %d -40 %d minecraft:air",
						cx, cz, cx + 15, cz + 15));
			}
		}

		// Makes him a stage 3 Arrancar with this release selected, a full Mode Meter and ample
		// Reiryoku, then syncs the variables to the client.
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		vars.ArrancarStage = 3.0;
		vars.Resurreccion = true;
		vars.CurrentResurreccion = "murcielago";
		vars.ModeMeter = 1000.0;
		vars.CurrentReiryoku = 10000.0;
		vars.BattleMode = true;
		vars.syncPlayerVariables(sp);
		// A fixed reiatsu colour.
		AppearanceVariables appearance = AppearanceVariables.get(sp);
		// Fixes the reiatsu primary colour so every run's screenshots are coloured alike.
		appearance.updateReiatsuVisualProfile(original ->
				original.toBuilder().primaryColor(new ReiatsuColor(0x22D39A)).build());
		appearance.syncAppearance(sp);
		RandomZanpakutoGrant.ensureArrancarWeapon(sp);

		// The camera stand is invisible, has no gravity and is a marker, and it carries TAG so the
		// stray sweep leaves it alone; view() moves it for each shot.
		cmd(sp, String.format(Locale.ROOT,
				"summon armor_stand %.2f %.2f %.2f {Invisible:1b,NoGravity:1b,Marker:1b,"
						+ "CustomName:\"%s\",Tags:[\"%s\"]}",
				O.x - 6.0, O.y + 1.6, O.z, CAM, TAG));
		// Face +Z: ahead is +Z, left is +X.
		stand(sp, 0.0f, 5.0f);
		out.log("setup: race " + vars.Race + ", release " + vars.CurrentResurreccion
				+ "; baked clips " + MurcielagoMoves.clips().size() + "; max health "
				+ sp.getMaxHealth());
	}

	private static void resetGround(ServerPlayer sp) {
		// Same grid as setup(), with two layers of dirt under the grass as well, which fills in
		// craters dug below the floor.
		for (int cx = -48; cx < 48; cx += 16) {
			for (int cz = -32; cz < 48; cz += 16) {
				cmd(sp, String.format(Locale.ROOT, "fill %d -63 %d %d -62 %d minecraft:dirt", cx, cz, cx + 15, cz + 15));
				cmd(sp, String.format(Locale.ROOT, "fill %d -61 %d %d -61 %d minecraft:grass_block", cx, cz, cx + 15, cz + 15));
				cmd(sp, String.format(Locale.ROOT, "fill %d -60 %d %d -40 %d minecraft:air", cx, cz, cx + 15, cz + 15));
			}
		}
	}

	/** Place dummies (name, left, ahead) after clearing the old ones and the hit log. */
	private static void place(ServerPlayer sp, Object... nameLeftAhead) {
		cmd(sp, "tick unfreeze");
		clearTargets(sp);
		HITS.clear();
		// Reads (name, left, ahead) triples; a trailing partial triple is ignored.
		for (int i = 0; i + 2 < nameLeftAhead.length; i += 3) {
			spawn(sp, (String) nameLeftAhead[i], ((Number) nameLeftAhead[i + 1]).doubleValue(),
					((Number) nameLeftAhead[i + 2]).doubleValue());
		}
	}

	/** Offset: left+ right-, ahead. */
	private static void spawn(ServerPlayer sp, String name, double left, double ahead) {
		ServerLevel level = sp.level();
		Vindicator dummy = EntityTypes.VINDICATOR.create(level, EntitySpawnReason.COMMAND);
		if (dummy == null) return;
		// No goals, no target selection and zero speed keep the vindicator still; 1000 health
		// keeps it alive through every section.
		dummy.goalSelector.removeAllGoals(g -> true);
		dummy.targetSelector.removeAllGoals(g -> true);
		dummy.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
		dummy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
		dummy.setHealth(1000.0f);
		dummy.setPersistenceRequired();
		dummy.addTag(TAG);
		dummy.setCustomName(Component.literal(name));
		double x = O.x + left, z = O.z + ahead;
		// Face the origin, where he stands.
		float yaw = (float) Math.toDegrees(Math.atan2(-(O.x - x), (O.z) - z));
		dummy.snapTo(x, O.y, z, yaw, 0.0f);
		dummy.setYHeadRot(yaw);
		dummy.setYBodyRot(yaw);
		// A body is registered by name only if the world accepted it; otherwise target() returns
		// null for that name and its checks fail.
		if (level.addFreshEntity(dummy)) {
			TARGETS.put(name, dummy.getUUID());
			NAMES.put(dummy.getUUID(), name);
		}
	}

	private static void clearTargets(ServerPlayer sp) {
		// The iterator removes each entry after discarding the body, so TARGETS is empty
		// afterwards even for bodies that could not be found.
		for (Iterator<Map.Entry<String, UUID>> it = TARGETS.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, UUID> entry = it.next();
			Entity e = sp.level().getEntity(entry.getValue());
			if (e != null) e.discard();
			it.remove();
		}
	}

	static LivingEntity target(ServerPlayer sp, String name) {
		UUID id = TARGETS.get(name);
		Entity e = id == null ? null : sp.level().getEntity(id);
		// Null for an unknown name, an entity not in his level, a non-living entity or a dead one.
		return e instanceof LivingEntity l && l.isAlive() ? l : null;
	}

	private static List<Hit> hits(String name) {
		List<Hit> out = new ArrayList<>();
		for (Hit hit : HITS) if (hit.name().equals(name)) out.add(hit);
		return out;
	}

	/**
	 * A landed hit matches the wanted damage, or 1.5x of it.
	 */
	private static boolean hitIs(Hit hit, float want) {
		// The tolerance is 5 % of the wanted damage, at least 0.05, or a hit near 1.5 times it
		// within 7.5 %. For 12, that accepts 11.4 to 12.6 or 17.1 to 18.9.
		return near(hit.amount(), want, Math.max(0.05f, want * 0.05f))
				|| near(hit.amount(), want * 1.5f, Math.max(0.05f, want * 0.075f));
	}

	private static boolean near(float got, float want, float tolerance) {
		// Inclusive at the edge; any NaN argument gives false.
		return Math.abs(got - want) <= tolerance;
	}

	/**
	 * Tagged dummies take no fall damage.
	 */
	private static void onIncoming(LivingIncomingDamageEvent event) {
		LivingEntity e = event.getEntity();
		// Fall damage is cancelled only on the server and only for tagged bodies, so knock-ups
		// never count as the move's hits.
		if (!e.level().isClientSide() && e.entityTags().contains(TAG)
				&& event.getSource().is(DamageTypeTags.IS_FALL)) event.setCanceled(true);
	}

	private static void onDamage(LivingDamageEvent.Post event) {
		LivingEntity e = event.getEntity();
		if (e.level().isClientSide()) return;
		// Fall damage to the player is counted and logged, and never enters the hit log.
		if (e instanceof ServerPlayer && event.getSource().is(DamageTypeTags.IS_FALL)) {
			FALLS.incrementAndGet();
			if (scriptOut != null) {
				scriptOut.log("fall damage " + fmt(event.getInflictedDamage()) + " in " + SECTION);
			}
			return;
		}
		if (!e.entityTags().contains(TAG)) return;
		// Only damage whose source entity is a player lands in the hit log, with the inflicted
		// amount after reductions and the game tick.
		if (!(event.getSource().getEntity() instanceof Player)) return;
		HITS.add(new Hit(NAMES.getOrDefault(e.getUUID(), "?"), event.getInflictedDamage(), e.level().getGameTime()));
	}

	// ========================================================================== helpers ==========================================================================

	private static void stand(ServerPlayer sp, float yaw, float pitch) {
		// Unfreezes first so the teleport and the rotation reach the client; velocity and fall
		// distance are cleared so nothing from the previous move carries into the next cast.
		cmd(sp, "tick unfreeze");
		sp.setDeltaMovement(Vec3.ZERO);
		sp.teleportTo(sp.level(), O.x, O.y, O.z, Set.of(), yaw, pitch, false);
		sp.setYHeadRot(yaw);
		sp.setYBodyRot(yaw);
		sp.resetFallDistance();
	}

	/** Look at a point, exactly: the pitch from the eye height. */
	private static void lookAt(ServerPlayer sp, Vec3 point) {
		Vec3 eye = sp.getEyePosition();
		double dx = point.x - eye.x, dy = point.y - eye.y, dz = point.z - eye.z;
		float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
		float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
		// Keeps his position and changes only the rotation; the pitch is taken from his eye to the
		// point, so a point below the eye gives a positive, downward pitch.
		sp.teleportTo(sp.level(), sp.getX(), sp.getY(), sp.getZ(), Set.of(), yaw, pitch, false);
		sp.setYHeadRot(yaw);
		if (scriptOut != null) scriptOut.log(String.format(Locale.ROOT,
				"look at %s: yaw %.1f pitch %.1f from %s", v(point), yaw, pitch, v(sp.position())));
	}

	/**
	 * The downward pitch that aims at a body standing the given distance ahead.
	 */
	private static float pitchTo(double distance) {
		// The atan2 of a fixed rise over the distance minus 0.5, in degrees; for 7 that is about
		// 5.33.
		return (float) Math.toDegrees(Math.atan2(0.6060000000000001, distance - 0.5));
	}

	/** One activation straight through the staged dispatcher, with its cost measured. */
	private static void cast(ServerPlayer sp, Out out, int stagedIndex, String what, double cost,
			int pressCooldown) {
		// Fills Reiryoku first so the cost is the difference across the single dispatch below.
		fillRei(sp);
		double before = BleachcraftModVariables.get(sp).CurrentReiryoku;
		boolean handled = ResurreccionMoveDispatcher.onStagedMove(sp, stagedIndex);
		double spent = before - BleachcraftModVariables.get(sp).CurrentReiryoku;
		// Needs both the dispatcher to report the key as handled and at least one CAST record
		// since the baseline.
		out.check(handled && !recs(A_CAST, -1).isEmpty(),
				what + ": key " + BattleHotbarSlots.STAGED_KEYS[stagedIndex].toUpperCase(Locale.ROOT)
						+ " casts (handled " + handled + ", " + recs(A_CAST, -1).size() + " CAST)");
		out.check(Math.abs(spent - cost) < 0.01,
				what + " costs " + cost + " Rei (spent " + fmt(spent) + ")");
		// Some moves start their cooldown at the press; the rest start none there.
		if (pressCooldown > 0) {
			int left = BattleHotbarCooldownService.remainingTicks(sp, DOMAIN,
					BattleHotbarSlots.stagedSlot(stagedIndex));
			// With a press cooldown, the remaining ticks must be in (pressCooldown - 3,
			// pressCooldown]; with none, they must be exactly 0.
			out.check(left > pressCooldown - 3 && left <= pressCooldown,
					what + "'s cooldown starts at the press: " + pressCooldown + " ticks ("
							+ left + " left)");
		} else {
			cooldownIs(sp, out, stagedIndex, 0, what + " starts no cooldown at the press");
		}
	}

	private static void cooldownIs(ServerPlayer sp, Out out, int stagedIndex, int want, String what) {
		int left = BattleHotbarCooldownService.remainingTicks(sp, DOMAIN,
				BattleHotbarSlots.stagedSlot(stagedIndex));
		out.check(left == want, what + " (" + left + " left)");
	}

	/** The nearest point of the box to p. */
	private static Vec3 closest(AABB box, Vec3 p) {
		// Clamps each axis of p into the box; for a point inside the box this returns p itself.
		return new Vec3(Math.clamp(p.x, box.minX, box.maxX), Math.clamp(p.y, box.minY, box.maxY),
				Math.clamp(p.z, box.minZ, box.maxZ));
	}

	private static void m1s(ServerPlayer sp, int ticks) {
		ServerLevel level = sp.level();
		for (int k = 0; k < ticks; k++) {
			// Schedules one melee press at each delay from 0 to ticks - 1.
			KendoScheduler.runLater(level, k, () -> MeleeCombatService.handleInput(sp, true));
		}
	}

	private static void fillRei(ServerPlayer sp) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		vars.CurrentReiryoku = 10000.0;
		vars.syncPlayerVariables(sp);
	}

	private static long now(ServerPlayer sp) {
		// Game time of his level, the clock that cue offsets and tap ticks are compared on.
		return sp.level().getGameTime();
	}

	private static void cmd(ServerPlayer sp, String line) {
		MinecraftServer server = sp.level().getServer();
		// Runs as the server with output suppressed; performPrefixedCommand accepts the command
		// with or without a leading slash.
		server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(), line);
	}

	static String fmt(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	static String v(Vec3 p) {
		return p == null ? "-" : String.format(Locale.ROOT, "(%.2f %.2f %.2f)", p.x, p.y, p.z);
	}
}
