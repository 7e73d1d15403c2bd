/*
 * Runs a scripted single-player check of the Shinso moves. plan and planAim hand a Sink a series
 * of named clocks, each followed by timed server steps, client steps and captures. Server steps
 * spawn tagged, still dummies at offsets from the seat O, stand the player there facing +Z, cast
 * through the staged-move keys and later read what happened; client steps read what the client
 * clip clock and renderer show. Static state links the steps: HITS from the damage listener, SEEN
 * from the client payload listener, TARGETS and NAMES for the bodies, NOTE for values one step
 * leaves for another, and the freeze fields read by the server tick listener. The setup step
 * registers the server listeners, so it has to run before any phase; every result goes to Out as a
 * PASS or FAIL line.
 */
package net.mcreator.bleachcraft.client.qa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.mcreator.bleachcraft.BleachcraftGameRules;
import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.WeaponDrawStateManager;
import net.mcreator.bleachcraft.ability.kendo.KendoAbilityDispatcher;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.ability.shinso.ShinsoBankaiServer;
import net.mcreator.bleachcraft.ability.shinso.ShinsoCastBlade;
import net.mcreator.bleachcraft.ability.shinso.ShinsoMoves;
import net.mcreator.bleachcraft.ability.shinso.ShinsoMovesServer;
import net.mcreator.bleachcraft.ability.shinso.ShinsoState;
import net.mcreator.bleachcraft.ability.shinso.ShinsoTracks;
import net.mcreator.bleachcraft.ability.shinso.ShinsoUtils;
import net.mcreator.bleachcraft.ability.shinso.ShinsoWorldCut;
import net.mcreator.bleachcraft.client.VisionaryAnimationClient;
import net.mcreator.bleachcraft.client.render.shinso.ShinsoClipClock;
import net.mcreator.bleachcraft.client.render.shinso.ShinsoSwordRenderer;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraCutsceneClient;
import net.mcreator.bleachcraft.client.vfx.ShinsoClientHandler;
import net.mcreator.bleachcraft.client.vfx.ShinsoCutClient;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.combat.status.BleachStatusService;
import net.mcreator.bleachcraft.combat.status.BleachStatusType;
import net.mcreator.bleachcraft.combat.terrain.CombatImpactConfig;
import net.mcreator.bleachcraft.inventory.BleachInventoryData;
import net.mcreator.bleachcraft.inventory.BleachInventoryStorage;
import net.mcreator.bleachcraft.network.BattleStagedMovePayload;
import net.mcreator.bleachcraft.network.BleachNetwork;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.mcreator.bleachcraft.server.AwakenServerHandler;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Scripted single-player QA of the Shinso moves: it places dummy bodies, casts the moves through
 * their keys and checks the hits, statuses, cooldowns, world cuts and what the client draws.
 */
final class ShinsoMovesQa {

	/**
	 * Every dummy gets this entity tag, and onDamage skips damage to anything without it, so the
	 * player and other mobs add no hits.
	 */
	static final String TAG = "shinso_qa";
	/**
	 * The seat every offset is measured from. An x and z of 0.5 centre it on block 0,0, and y
	 * equals GROUND, so the player stands on the grass layer that setup lays at y -61.
	 */
	static final Vec3 O = new Vec3(0.5, -60, 0.5);
	/**
	 * The first air layer above that grass; pillars, building boxes and dummies all start at this
	 * height.
	 */
	static final int GROUND = -60;

	private ShinsoMovesQa() {
	}

	/**
	 * The schedule a run is built on. plan and planAim call clock before each phase, and the
	 * atSeconds values of the steps that follow start again near zero after every clock.
	 */
	interface Sink {
		void clock(String name);

		/**
		 * A step run with the server player and the shared Out; the steps here that change the
		 * world or read server state go through this or through jobs they queue on KendoScheduler.
		 */
		void server(String name, float atSeconds, BiConsumer<ServerPlayer, Out> fn);

		/**
		 * A step run with the client Minecraft instance; the steps given here set the camera, send
		 * a packet, or read the client clip clock, renderer and cutscene state.
		 */
		void client(String name, float atSeconds, BiConsumer<Minecraft, Out> fn);

		/**
		 * In most phases captures sit between a freezeAt and its unfreeze, so what is recorded
		 * shows the pose the freeze holds.
		 */
		void capture(String name, float atSeconds);
	}

	/**
	 * Shared by client and server steps. log appends under a lock on the log list because both
	 * threads write to it; check turns a condition into a PASS or FAIL line and adds the text of
	 * each failed check to failures.
	 */
	static record Out(List<String> log, List<String> failures) {
		void log(String line) {
			synchronized (log) {
				log.add(line);
			}
			BleachcraftMod.LOGGER.info("[shinso-qa] {}", line);
		}

		/**
		 * A failed check neither throws nor stops the step: it is only recorded, and the step goes
		 * on to its later checks.
		 */
		void check(boolean ok, String what) {
			log((ok ? "PASS " : "FAIL ") + what);
			if (!ok)
				failures.add(what);
		}
	}

	// --- observation, filled on the server thread ------------------------------------------------

	/** One damage application to one target; the status fields are read one tick later. */
	static final class Hit {
		/**
		 * The dummy's name taken from NAMES, or "?" when the damaged body's uuid is not there.
		 */
		final String name;
		/**
		 * The inflicted damage the post event reports; reports compare it with a tolerance, for
		 * example within 0.05 of 12.
		 */
		final float amount;
		/**
		 * Game time of the hit; the Sleeve report saves the last one on k as the start of the
		 * sliver expiry wait.
		 */
		final long tick;
		final String type;
		/**
		 * These start false and -1, and the job onDamage queues fills them one tick after the hit,
		 * so a read in the hit's own tick still sees the defaults. They are volatile so a reader
		 * on another thread sees the values once the job has written them.
		 */
		volatile boolean slow, hitstun, hardCc;
		volatile int slivers = -1;

		Hit(String name, float amount, long tick, String type) {
			this.name = name;
			this.amount = amount;
			this.tick = tick;
			this.type = type;
		}

		@Override
		public String toString() {
			// Example: 12 damage at tick 500 that slowed the body prints "12.00@500 slow s-1"
			// before the one-tick read, and prints the read count, such as s0, after it.
			return String.format(Locale.ROOT, "%.2f@%d%s%s%s s%d", amount, tick,
					slow ? " slow" : "", hitstun ? " hitstun" : "", hardCc ? " stun" : "", slivers);
		}
	}

	/**
	 * Every damage to a tagged body is appended here in order. place clears it, so a report sees
	 * only hits since its phase's place call; the Sleeve phase does not call place and so still
	 * sees Buto's hits on k.
	 */
	private static final List<Hit> HITS = new CopyOnWriteArrayList<>();
	/** A Shinso payload as it reached the client */
	record Seen(int kind, int move, long tick, double t, double value, int targetId, String clip) {
	}

	/**
	 * Filled on the client thread by the listener that client_setup registers, and cleared by
	 * server steps just before an M1 burst; the copy-on-write list lets one thread clear it while
	 * the other adds to it.
	 */
	private static final List<Seen> SEEN = new CopyOnWriteArrayList<>();
	/** target name -> live entity uuid */
	private static final Map<String, UUID> TARGETS = new ConcurrentHashMap<>();
	/**
	 * Maps a uuid back to a name for onDamage. clearTargets removes only the TARGETS entry, but
	 * each spawn has a new uuid, so an old entry here never names a new body.
	 */
	private static final Map<UUID, String> NAMES = new ConcurrentHashMap<>();
	/** Free-form notes one phase leaves for a later one. */
	private static final Set<String> KEEP = ConcurrentHashMap.newKeySet();
	/**
	 * Values are stored boxed: window_until as a Long, korose_slivers and pieces_seen as Integers,
	 * and the rest as Longs or Strings; each reader casts back to the type its writer used.
	 */
	private static final Map<String, Object> NOTE = new ConcurrentHashMap<>();
	/** The move whose freeze is pending: clip name and the tick inside it where to pause */
	private static volatile String freezeClip;
	/**
	 * How many ticks after the swing's start tick onServerTick waits before it freezes; freezeAt
	 * sets this together with the clip.
	 */
	private static volatile int freezeAfter;
	/**
	 * The Out of the step that armed the freeze; it is used only to log the moment the freeze
	 * happens.
	 */
	private static volatile Out freezeOut;
	/**
	 * These flags keep each listener to a single registration on the event bus when a plan runs
	 * again in the same game. This one is set on the server thread, the next on the client thread.
	 */
	private static boolean serverHooks;
	private static boolean clientHooks;

	/**
	 * The last plan step runs at 37 s within its clock, one second short of this value.
	 */
	static final float END = 38f;
	static final float END_AIM = 2f;

	/**
	 * Builds the moves run: a setup phase, then one clock per move or check, in this order: the
	 * Shikai release, C, Z, X, G, R, the Bankai release, the Bankai moves, and last the timed
	 * expiry and rebuild checks. Later phases lean on earlier ones. The Bankai moves need the
	 * Bankai that the release turns on, and k, j and several NOTE values carry from one phase into
	 * the next.
	 */
	static void plan(Sink s) {
		s.clock("setup_clock");
		s.server("setup", 0.3f, ShinsoMovesQa::setup);
		// The payload listener is registered once. The camera goes to third person back so the
		// captures show the player and the blade.
		s.client("client_setup", 1.0f, (mc, out) -> {
			if (!clientHooks) {
				clientHooks = true;
				ShinsoClientHandler.listen(p -> SEEN.add(new Seen(p.kind(), p.move(), p.tick(),
						p.t(), p.value(), p.targetId(), p.clip())));
			}
			mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
		});

		// --- the Shikai release: J puts Shinso in hand ----------------------------------------------
		s.clock("release_clock");
		s.server("shikai_release", 0.2f, (sp, out) -> {
			out.log("J pressed holding " + held(sp));
			// The false argument is the plain J press; the Bankai phases pass true for Shift + J.
			AwakenServerHandler.onAwakenPressed(sp, false);
		});
		s.capture("shinso_moves_01_shikai_release", 1.0f);
		s.server("shikai_release_check", 2.8f, (sp, out) -> {
			out.check(ShinsoUtils.isHoldingShikai(sp), "the Shikai release (J) puts Shinso in hand: " + held(sp));
			// If the release failed, the Shikai item is put in hand directly so the move phases
			// after it can still run.
			if (!ShinsoUtils.isHoldingShikai(sp))
				arm(sp, new ItemStack(BleachItems.SHIKAI_SHINSO.get()));
		});

		// --- C Ikorose: a line of four, the first three pierced and slowed ---------------------------
		s.clock("c_clock");
		s.server("c_place", 0.1f, (sp, out) -> {
			// Each phase clears the cooldowns first, so moves cast in earlier phases cannot block
			// this one.
			ShinsoMovesServer.clearCooldowns(sp.getUUID());
			// Four bodies straight ahead at 4, 7, 10 and 13 blocks. The report expects one hit on
			// each of the first three and none on the fourth.
			place(sp, "c1", 0, 4, "c2", 0, 7, "c3", 0, 10, "c4", 0, 13);
			stand(sp, 0f, 0f);
			// Freezes the ticks 6 ticks into the Ikorose clip, so the peek at 1.7 s and the
			// capture see a still pose; c_unfreeze at 2.0 s lets the ticks run again.
			freezeAt("shinso_ikorose", 6, out);
		});
		s.client("c_key", 0.8f, (mc, out) -> {
			// Queues the reiryoku fill on the integrated server, then sends staged slot 4 as a
			// packet, so this cast goes through the network path rather than a direct dispatcher
			// call.
			fillReiClient(mc);
			ClientPacketDistributor.sendToServer(new BattleStagedMovePayload(4));
			out.log("C: the client's staged key packet sent");
		});
		s.client("c_peek", 1.7f, (mc, out) -> peek(mc, out, "C Ikorose", 15.0));
		s.capture("shinso_moves_02_c_ikorose", 1.8f);
		s.server("c_unfreeze", 2.0f, (sp, out) -> unfreeze(sp));
		s.server("c_report", 2.5f, (sp, out) -> {
			// hits gives an empty list for each name it is asked for, so get on these names never
			// returns null.
			var h = hits("c1", "c2", "c3", "c4");
			out.log("C hits " + h);
			out.check(h.get("c1").size() == 1 && h.get("c2").size() == 1 && h.get("c3").size() == 1
					&& h.get("c4").isEmpty(), "C pierces the first three in a line, not the fourth");
			for (String n : new String[] { "c1", "c2", "c3" })
				for (Hit hit : h.get(n)) {
					// The bounds allow 12 at full and 60 % of it, 7.2, with 0.01 of slack on each
					// side.
					out.check(hit.amount >= 7.19f && hit.amount <= 12.01f,
							"C on " + n + " deals 12 falling to 60 % at 18 (" + hit + ")");
					out.check(hit.slow, "C pins (slows) " + n);
				}
			// The window is read at the current tick; a null window fails the check and is stored
			// as 0 below.
			ShinsoState.Window w = ShinsoState.window(sp.getUUID(), now(sp));
			out.check(w != null && Math.abs(w.chance() - 0.4) < 1e-6 && Math.abs(w.reach() - 18) < 1e-6
					&& !w.bankai(), "C's hit opens the Shikai window (40 %, 18 blocks): " + w);
			// window_end uses this tick to bound when C's cooldown should have started.
			NOTE.put("window_until", w == null ? 0L : w.untilTick());
		});

		// --- M1 window: rolls shots, C again is refused, cooldown waits for the window to end ------
		s.server("window_m1s", 2.8f, (sp, out) -> {
			fillRei(sp);
			// The press goes through the dispatcher, then straight to tryUse on the same staged
			// slot; the message from tryUse must mention the window. handled is only logged.
			boolean handled = KendoAbilityDispatcher.onStagedMove(sp, 4);
			ShinsoMovesServer.CastResult again = ShinsoMovesServer.tryUse(sp, BattleHotbarSlots.stagedSlot(4), "shinso_c");
			out.check(!ShinsoMovesServer.busy(sp) && !again.cast() && again.message().contains("window"),
					"C again during the window is refused (" + handled + ", '" + again.message() + "')");
			// C's cooldown should still be zero here, because it starts only when the window
			// closes, which window_end checks.
			int cd = BattleHotbarCooldownService.remainingTicks(sp,
					ShinsoMovesServer.cooldownDomain(sp), BattleHotbarSlots.stagedSlot(4));
			out.check(cd == 0, "C's cooldown waits for the window (now " + cd + ")");
			// One body close, at 2.6 blocks, and one at 7.5, for the M1s and the shots they roll.
			place(sp, "w1", 0, 2.6, "w2", 0, 7.5);
			stand(sp, 0f, 0f);
			// Cleared just before the burst, so window_seen counts only payloads from these M1s.
			SEEN.clear();
			NOTE.put("window_m1_from", now(sp));
			// 110 ticks of M1 input, one press a tick, make up the 5.5 s that the client check's
			// message names.
			m1s(sp, 110);
		});
		s.server("window_report", 9.0f, (sp, out) -> {
			var h = hits("w1", "w2");
			out.log("window M1 phase: hits " + h);
			NOTE.put("window_hits", h.toString());
		});
		s.client("window_seen", 9.1f, (mc, out) -> {
			// Counts the payloads seen since the clear. Kind 2 counts as a shot, and move 127
			// among those as an M1 shot; kind 3 with a negative value counts as a hit from a
			// window shot.
			int shots = 0, shotHits = 0, m1Shots = 0;
			for (Seen seen : SEEN) {
				if (seen.kind() == 2) {
					shots++;
					if (seen.move() == 127)
						m1Shots++;
				}
				if (seen.kind() == 3 && seen.value() < 0)
					shotHits++;
			}
			out.log("window: SHOT payloads " + shots + " (M1 " + m1Shots + "), window-shot HITs " + shotHits);
			out.check(shots > 0, "M1s in the window fire window shots (" + shots + " SHOTs over ~5.5 s of M1s at 40 %)");
			out.check(shotHits > 0, "window shots land (HIT with window -1: " + shotHits + ")");
		});
		s.server("window_damage", 9.2f, (sp, out) -> {
			List<Hit> all = new ArrayList<>(hits("w1", "w2").get("w1"));
			all.addAll(hits("w1", "w2").get("w2"));
			// A hit passes if it is 9 within 0.05, or if it lies between 5.39 and 9 with the slow
			// set. 5.39 sits just under 60 % of 9, which is 5.4, so a shot beyond full-damage
			// range still counts.
			boolean nine = false;
			for (Hit hit : all)
				nine |= Math.abs(hit.amount - 9f) < 0.05f
						|| (hit.amount < 9f && hit.amount >= 5.39f && hit.slow);
			out.check(nine, "a window shot deals 9 (full to 10 blocks) and pins: " + all);
		});
		s.server("window_end", 11.2f, (sp, out) -> {
			long now = now(sp);
			ShinsoState.Window w = ShinsoState.window(sp.getUUID(), now);
			int cd = BattleHotbarCooldownService.remainingTicks(sp,
					ShinsoMovesServer.cooldownDomain(sp), BattleHotbarSlots.stagedSlot(4));
			// This is 0 when c_report saw no window, and then the lower bound below drops far
			// below zero.
			long until = (Long) NOTE.getOrDefault("window_until", 0L);
			out.check(w == null, "the window closes after 8 s");
			// 320 ticks is the 16 s cooldown. The lower bound subtracts the ticks since the window
			// ended plus 6 of slack. Example: with until at 1000 and now at 1040, cd must lie
			// between 274 and 320.
			out.check(cd > 0 && cd <= 320 && cd >= 320 - (now - until) - 6,
					"C's 16 s cooldown starts when the window ends (" + cd + " ticks left, "
							+ (now - until) + " ticks after it)");
		});

		// --- Z Sweep, then Drag again --------------------------------------------------------------
		s.clock("z_clock");
		s.server("z_place", 0.1f, (sp, out) -> {
			ShinsoMovesServer.clearCooldowns(sp.getUUID());
			// The names give the bearings. At 8 blocks, (6.93, 4) is 60 degrees to the left; at 10
			// blocks, (9.96, 0.87) is 85 degrees. Positive left is +X, which is the player's left
			// when facing +Z at yaw 0. z_back is 6 behind and z_far is 17.5 ahead.
			place(sp, "z_front", 0, 8, "z_left60", 6.93, 4, "z_right60", -6.93, 4,
					"z_left85", 9.96, 0.87, "z_right85", -9.96, 0.87, "z_back", 0, -6, "z_far", 0, 17.5);
			stand(sp, 0f, 0f);
			// Freezes 5 ticks into the Sweep for the peek and the capture.
			freezeAt("shinso_z_sweep", 5, out);
		});
		s.server("z_cast", 0.8f, (sp, out) -> {
			cast(sp, 2, "Z Sweep", out);
			long cast = now(sp);
			// Ten ticks after the cast, Z is pressed again while the Sweep's recast is open, to
			// start the Drag; the recast state is read before the press.
			KendoScheduler.runLater(sp.level(), 10, () -> {
				boolean recast = ShinsoMovesServer.isActiveRecast(sp, "shinso_z");
				out.log("Drag: Z again at +" + (now(sp) - cast) + " ticks (a recast open: " + recast + ")");
				fillRei(sp);
				boolean handled = KendoAbilityDispatcher.onStagedMove(sp, 2);
				out.check(recast && handled && ShinsoMovesServer.busy(sp),
						"Z again during the Sweep's hit casts the Drag");
				int cd = BattleHotbarCooldownService.remainingTicks(sp,
						ShinsoMovesServer.cooldownDomain(sp), BattleHotbarSlots.stagedSlot(2));
				// Only logged; the length of the cooldown is not checked here.
				out.log("Z's cooldown after the Drag: " + cd + " ticks (the Sweep's 11 s)");
			});
		});
		s.client("z_peek", 1.7f, (mc, out) -> peek(mc, out, "Z Sweep", 12.0));
		s.capture("shinso_moves_03_z_sweep", 1.8f);
		s.server("z_unfreeze", 2.0f, (sp, out) -> unfreeze(sp));
		s.server("z_report", 4.0f, (sp, out) -> {
			var h = hits("z_front", "z_left60", "z_right60", "z_left85", "z_right85", "z_back", "z_far");
			out.log("Z Sweep + Drag hits " + h);
			// Only each body's first hit is checked for 12, so a later Drag hit on the same body
			// does not affect this check.
			for (String n : new String[] { "z_front", "z_left60", "z_right60" })
				out.check(!h.get(n).isEmpty() && Math.abs(h.get(n).get(0).amount - 12) < 0.05f,
						"the Sweep cuts " + n + " for 12");
			out.check(h.get("z_back").isEmpty() && h.get("z_far").isEmpty(),
					"the Sweep spares the one behind and the one past 14 blocks");
			// Any hit of 14 with hitstun set, on any body, counts as the Drag.
			boolean drag = false;
			for (List<Hit> list : h.values())
				for (Hit hit : list)
					drag |= Math.abs(hit.amount - 14) < 0.05f && hit.hitstun;
			out.check(drag, "the Drag hits for 14 and knocks down (hitstun)");
			out.log("the ends of the half circle (85 degrees): left " + h.get("z_left85")
					+ ", right " + h.get("z_right85"));
		});

		// --- X Urozuki: backstab, two on the line, not three ---------------------------------------
		s.clock("x_clock");
		s.server("x_place", 0.1f, (sp, out) -> {
			ShinsoMovesServer.clearCooldowns(sp.getUUID());
			// All three are behind the seat, at 5, 8 and 11 blocks, with the middle one 0.3 to the
			// side.
			place(sp, "x1", 0, -5, "x2", 0.3, -8, "x3", 0, -11);
			stand(sp, 0f, 0f);
			freezeAt("shinso_x_backstab", 4, out);
		});
		// The front camera looks back at the player, so the capture shows the cut behind him.
		s.client("x_front_cam", 0.5f, (mc, out) -> mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT));
		s.server("x_cast", 0.8f, (sp, out) -> cast(sp, 3, "X Urozuki", out));
		s.client("x_peek", 1.7f, (mc, out) -> peek(mc, out, "X Urozuki", 4.5));
		s.capture("shinso_moves_04_x_urozuki_front", 1.8f);
		s.server("x_unfreeze", 2.0f, (sp, out) -> unfreeze(sp));
		s.client("x_back_cam", 2.1f, (mc, out) -> mc.options.setCameraType(CameraType.THIRD_PERSON_BACK));
		s.server("x_report", 2.8f, (sp, out) -> {
			var h = hits("x1", "x2", "x3");
			out.log("X Urozuki hits " + h);
			out.check(h.get("x1").size() == 1 && Math.abs(h.get("x1").get(0).amount - 13) < 0.05f,
					"X finds the one behind him (13)");
			int n = (h.get("x1").isEmpty() ? 0 : 1) + (h.get("x2").isEmpty() ? 0 : 1)
					+ (h.get("x3").isEmpty() ? 0 : 1);
			// Counts bodies hit at all rather than hits; no more than two of the three may be hit.
			out.check(n <= 2, "X goes through two at most (" + n + ")");
			// Removes the bodies, clears the cooldowns and seats the player again, so the next
			// cast has nobody behind it.
			clearTargets(sp);
			ShinsoMovesServer.clearCooldowns(sp.getUUID());
			stand(sp, 0f, 0f);
		});
		// Nobody behind: the cast must go through without an error
		s.server("x_alone", 3.6f, (sp, out) -> cast(sp, 3, "X Urozuki with nobody behind", out));
		s.server("x_alone_report", 4.6f, (sp, out) ->
				out.log("X alone: no error; busy now " + ShinsoMovesServer.busy(sp)));

		// --- G Serpent's Return: 8 then 10 ---------------------------------------------------------
		s.clock("g_clock");
		s.server("g_place", 0.1f, (sp, out) -> {
			ShinsoMovesServer.clearCooldowns(sp.getUUID());
			// One body 6 blocks ahead; both cuts of the Serpent are expected to land on it.
			place(sp, "g1", 0, 6);
			stand(sp, 0f, 0f);
			// The freeze comes 13 ticks in, later than in the other phases, so the peek and
			// capture here come later too, at 2.0 and 2.1 s.
			freezeAt("shinso_g_serpent", 13, out);
		});
		s.server("g_cast", 0.8f, (sp, out) -> cast(sp, 1, "G Serpent's Return", out));
		s.client("g_peek", 2.0f, (mc, out) -> peek(mc, out, "G Serpent's Return", 8.0));
		s.capture("shinso_moves_05_g_serpent", 2.1f);
		s.server("g_unfreeze", 2.3f, (sp, out) -> unfreeze(sp));
		s.server("g_report", 4.0f, (sp, out) -> {
			var h = hits("g1").get("g1");
			out.log("G hits " + h);
			// HITS keeps damage order, so index 0 is the first cut and index 1 the second.
			out.check(h.size() == 2 && Math.abs(h.get(0).amount - 8) < 0.05f
					&& Math.abs(h.get(1).amount - 10) < 0.05f, "G cuts twice: 8 then 10");
		});

		// --- R Senkaimon Shove: four, and a knockback of 17 blocks ---------------------------------
		s.clock("r_clock");
		s.server("r_place", 0.1f, (sp, out) -> {
			ShinsoMovesServer.clearCooldowns(sp.getUUID());
			// r1 starts 4 blocks ahead, and after the Shove it should end up near 17.
			place(sp, "r1", 0, 4);
			stand(sp, 0f, 0f);
		});
		s.server("r_cast", 0.8f, (sp, out) -> cast(sp, 0, "R Senkaimon Shove", out));
		s.server("r_report", 2.8f, (sp, out) -> {
			var h = hits("r1").get("r1");
			LivingEntity r1 = target(sp, "r1");
			// How far ahead of the seat r1 ended up; NaN when it is dead or gone, and NaN fails
			// the range check.
			double z = r1 == null ? Double.NaN : r1.getZ() - O.z;
			out.log("R hits " + h + "; r1 now " + fmt(z) + " blocks ahead");
			out.check(h.size() == 1 && Math.abs(h.get(0).amount - 4) < 0.05f, "R chips 4 on contact");
			out.check(z >= 15.5 && z <= 18.5,
					"R drives it back to about 17 blocks, as the lab's dummy (" + fmt(z) + ")");
			// the wall: stone 11..12 blocks ahead, a new target in front of it
			ShinsoMovesServer.clearCooldowns(sp.getUUID());
			// A stone wall 7 wide on x -3..3, 4 high and 2 deep. Its near face at z 11 is 10.5
			// blocks from the seat, so r2, placed 5 ahead, meets it while being thrown.
			cmd(sp, "fill -3 -60 11 3 -57 12 minecraft:stone");
			// place discards r1 and clears HITS, so the wall report sees only r2's hits.
			place(sp, "r2", 0, 5);
			stand(sp, 0f, 0f);
		});
		s.server("r_wall_cast", 3.4f, (sp, out) -> cast(sp, 0, "R into a wall", out));
		s.server("r_wall_report", 5.6f, (sp, out) -> {
			var h = hits("r2").get("r2");
			LivingEntity r2 = target(sp, "r2");
			out.log("R into a wall: hits " + h + "; r2 at " + fmt(r2 == null ? Double.NaN : r2.getZ() - O.z));
			boolean slam = false;
			for (Hit hit : h)
				slam |= Math.abs(hit.amount - 10) < 0.05f && hit.hardCc;
			// The slam is a hit of 10 with hard CC set; hardCc is read one tick after the hit.
			out.check(slam, "a wall stops it: 10 and a 1 s stun");
			// Takes the wall away so later phases have open ground.
			cmd(sp, "fill -3 -60 11 3 -57 12 minecraft:air");
		});

		// --- the Bankai release: Shift+J with the meter starts the cut, then 6.2 s of it ------------
		s.clock("bankai_clock");
		// town clears the targets and builds the houses and columns into the release's blade path
		// before the press.
		s.server("bankai_town", 0.1f, ShinsoMovesQa::town);
		s.server("bankai_press", 1.0f, (sp, out) -> {
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
			// The meter is set to 1000 again and synced right before the press.
			vars.ModeMeter = 1000.0;
			vars.syncPlayerVariables(sp);
			stand(sp, 0f, 0f);
			NOTE.put("release_tick", now(sp));
			// true is Shift + J; the two checks after it read the state the press left in the same
			// tick.
			AwakenServerHandler.onAwakenPressed(sp, true);
			out.check(ShinsoBankaiServer.isReleasing(sp), "Shift + J with the meter starts the release");
			out.check(ShinsoUtils.isHoldingBankai(sp), "Kamishini no Yari is in hand at the press: " + held(sp));
			long release = now(sp);
			ServerLevel level = sp.level();
			// log the cut's jobs along the release
			KendoScheduler.runLater(level, 70, () ->
					out.log("release +70 ticks: the cut's jobs " + jobs()));
			KendoScheduler.runLater(level, 120, () ->
					out.log("release +120 ticks: the cut's jobs " + jobs()));
			// expiry_wait adds 74 ticks to this tick to get the release cut's time for the rebuild
			// checks.
			NOTE.put("release_start", release);
		});
		s.capture("shinso_moves_07_release_bankai_caption", 2.15f);
		s.client("bankai_cutscene", 2.3f, (mc, out) -> {
			// The cutscene must be both active and owning the camera; the camera at partial tick 0
			// is only logged, next to the player's position.
			boolean active = SenbonzakuraCutsceneClient.cutsceneActive();
			boolean owns = SenbonzakuraCutsceneClient.ownsCamera();
			double[] cam = SenbonzakuraCutsceneClient.camera(0f);
			out.check(active && owns, "the release's cutscene runs and owns the caster's camera ("
					+ SenbonzakuraCutsceneClient.class.getSimpleName() + ")");
			out.log("the cutscene camera " + (cam == null ? "none" : Arrays.toString(cam))
					+ "; player at " + mc.player.position());
		});
		s.server("bankai_held", 2.5f, (sp, out) -> {
			// The player is moved 3 blocks and hurt for 5. The release must keep him invulnerable,
			// with the hurt refused, and must pull him back to within 0.2 blocks of his spot 2
			// ticks later.
			Vec3 before = sp.position();
			sp.teleportTo(sp.level(), before.x + 3, before.y, before.z, Set.of(),
					sp.getYRot(), sp.getXRot(), false);
			boolean hurt = sp.hurtServer(sp.level(), sp.damageSources().generic(), 5f);
			out.check(sp.isInvulnerable() && !hurt, "he is invulnerable through the release (hurt " + hurt + ")");
			KendoScheduler.runLater(sp.level(), 2, () -> out.check(sp.position().distanceTo(before) < 0.2,
					"he is held in place (moved 3 blocks, back to " + fmt(sp.position().distanceTo(before))
							+ " from the anchor)"));
		});
		s.capture("shinso_moves_08_release_name_caption", 3.5f);
		s.capture("shinso_moves_09_release_sweep", 4.25f);
		s.client("bankai_pieces", 4.6f, (mc, out) -> {
			// The count at 4.6 s is kept so the check at 5.0 s passes if pieces were seen at
			// either moment; that check takes the larger of the two counts.
			int now = ShinsoCutClient.pieces();
			NOTE.put("pieces_seen", now);
			out.log("falling pieces on this client at 3.6 s: " + now);
		});
		s.capture("shinso_moves_10_release_pieces_falling", 4.8f);
		s.client("bankai_pieces2", 5.0f, (mc, out) -> {
			int now = Math.max(ShinsoCutClient.pieces(), (Integer) NOTE.getOrDefault("pieces_seen", 0));
			out.check(now > 0, "the cut's pieces reach this client (" + now + ")");
		});
		s.capture("shinso_moves_11_release_pieces_down", 5.5f);
		// rt was placed by town where the blade passes chest high; a single hit of 20 on it is
		// expected.
		s.server("bankai_cut_report", 6.0f, (sp, out) -> {
			townCount(sp, out, "after the cut");
			var h = hits("rt").get("rt");
			out.log("the town cut on the body in its path: " + h);
			out.check(h.size() == 1 && Math.abs(h.get(0).amount - 20) < 0.05f,
					"the town cut hits a body it passes through once for 20");
		});
		s.server("bankai_after", 7.8f, (sp, out) -> {
			// 7.8 s is 6.8 s after the press at 1.0 s, which is past the 6.2 s release.
			out.check(ShinsoBankaiServer.isActive(sp) && !ShinsoBankaiServer.isReleasing(sp),
					"the release ends after 6.2 s with the Bankai on");
			out.check(!sp.isInvulnerable() && !sp.isNoGravity(), "he is let go after the release");
			out.log("after the release: holding " + held(sp) + ", meter "
					+ fmt(BleachcraftModVariables.get(sp).ModeMeter));
		});

		// --- Bankai C Ikorose: 40 blocks, the falloff, the window it opens -------------------------
		s.clock("bc_clock");
		s.server("bc_place", 0.1f, (sp, out) -> {
			ShinsoMovesServer.clearCooldowns(sp.getUUID());
			// Bodies at 10, 20, 30 and 38 blocks; the first three should be hit and bc4 should
			// not.
			place(sp, "bc1", 0, 10, "bc2", 0, 20, "bc3", 0, 30, "bc4", 0, 38);
			stand(sp, 0f, 0f);
			freezeAt("shinso_b_ikorose", 6, out);
		});
		s.server("bc_cast", 0.8f, (sp, out) -> cast(sp, 4, "Bankai C Ikorose", out));
		s.client("bc_peek", 1.7f, (mc, out) -> peek(mc, out, "Bankai C Ikorose", 35.0));
		s.capture("shinso_moves_12_bankai_c", 1.8f);
		s.server("bc_unfreeze", 2.0f, (sp, out) -> unfreeze(sp));
		s.server("bc_report", 2.5f, (sp, out) -> {
			var h = hits("bc1", "bc2", "bc3", "bc4");
			out.log("Bankai C hits " + h);
			out.check(h.get("bc1").size() == 1 && h.get("bc2").size() == 1 && h.get("bc3").size() == 1
					&& h.get("bc4").isEmpty(), "Bankai C goes 40 blocks through three, not the fourth");
			// These targets fit a straight drop from 16 at 15 blocks to 9.6, which is 60 %, at 40
			// blocks: 0.256 per block. So 20 blocks gives 16 − 5 × 0.256 = 14.72, and 30 gives 16
			// − 15 × 0.256 = 12.16. bc1 at 10 blocks is inside the full range. The tolerance is
			// 0.9.
			float[] want = { 16f, 14.72f, 12.16f };
			String[] names = { "bc1", "bc2", "bc3" };
			for (int i = 0; i < 3; i++)
				for (Hit hit : h.get(names[i]))
					out.check(Math.abs(hit.amount - want[i]) < 0.9f && hit.slivers >= 1,
							"Bankai C on " + names[i] + " ~" + want[i] + " (falloff 15..40) and a sliver (" + hit + ")");
			ShinsoState.Window w = ShinsoState.window(sp.getUUID(), now(sp));
			out.check(w != null && w.bankai() && Math.abs(w.chance() - 0.55) < 1e-6
					&& Math.abs(w.reach() - 40) < 1e-6, "Bankai C opens its window (55 %, 40 blocks): " + w);
		});

		// --- the Bankai M1s leave up to five slivers -----------------------------------------------
		s.server("bc_m1s", 2.8f, (sp, out) -> {
			// place discards the bc bodies and clears HITS before the M1 burst.
			place(sp, "bw1", 0, 2.6, "bw2", 0, 9);
			stand(sp, 0f, 0f);
			SEEN.clear();
			// 60 ticks, or 3 s, of M1 presses.
			m1s(sp, 60);
		});
		s.server("bc_m1_report", 6.2f, (sp, out) -> {
			var h = hits("bw1", "bw2");
			LivingEntity bw1 = target(sp, "bw1");
			// The live count from ShinsoState, which is then compared with the CUSTOM_STACK status
			// stacks.
			int slivers = bw1 == null ? -1 : ShinsoState.slivers(bw1, now(sp));
			out.log("Bankai M1s in the window: hits " + h + "; slivers in bw1 " + slivers);
			out.check(slivers >= 1 && slivers <= 5,
					"Bankai M1 hits leave slivers, at most five (" + slivers + ")");
			int status = bw1 == null ? 0 : BleachStatusService.getMaxStacks(bw1, BleachStatusType.CUSTOM_STACK);
			out.check(status == slivers, "the sliver status line shows the count (" + status + ")");
		});
		s.client("bc_m1_seen", 6.3f, (mc, out) -> {
			int shots = 0;
			for (Seen seen : SEEN)
				if (seen.kind() == 2)
					shots++;
			out.log("Bankai window: SHOT payloads " + shots);
		});

		// --- Bankai Z Buto: Z again casts Renjin's thrusts -----------------------------------------
		s.clock("buto_clock");
		s.server("buto_place", 0.1f, (sp, out) -> {
			ShinsoMovesServer.clearCooldowns(sp.getUUID());
			// k is 12 ahead, and k_side is 3 to the left at 16; k stays on for the Sleeve phase.
			place(sp, "k", 0, 12, "k_side", 3, 16);
			stand(sp, 0f, 0f);
		});
		s.server("buto_cast", 0.8f, (sp, out) -> {
			cast(sp, 2, "Bankai Z Buto", out);
			// Renjin is the recast: Z pressed again 7 ticks into Buto.
			KendoScheduler.runLater(sp.level(), 7, () -> {
				boolean recast = ShinsoMovesServer.isActiveRecast(sp, "shinso_z");
				fillRei(sp);
				boolean handled = KendoAbilityDispatcher.onStagedMove(sp, 2);
				out.check(recast && handled && ShinsoMovesServer.busy(sp),
						"Z again during Buto casts Renjin");
				LivingEntity k = target(sp, "k");
				out.log("slivers in k before Renjin: " + (k == null ? -1 : ShinsoState.slivers(k, now(sp))));
			});
		});
		s.capture("shinso_moves_13_renjin", 1.5f);
		s.server("buto_report", 3.4f, (sp, out) -> {
			var h = hits("k", "k_side");
			LivingEntity k = target(sp, "k");
			out.log("Buto + Renjin hits " + h + "; slivers in k "
					+ (k == null ? -1 : ShinsoState.slivers(k, now(sp))));
			List<Hit> kh = h.get("k");
			// The first hit on k must be Buto's 15 and must leave one sliver; after that, hits of
			// 4 count as Renjin's thrusts.
			out.check(!kh.isEmpty() && Math.abs(kh.get(0).amount - 15) < 0.05f
					&& kh.get(0).slivers == 1, "Buto: 15 and a sliver");
			int renjin = 0;
			for (Hit hit : kh)
				if (Math.abs(hit.amount - 4) < 0.05f)
					renjin++;
			out.check(renjin >= 1, "Renjin's thrusts hit for 4 each (" + renjin + " on k)");
		});

		// --- Bankai X the Sleeve: slivers to 5, the flash step 2.5 blocks behind -------------------
		s.clock("sleeve_clock");
		s.server("sleeve_place", 0.1f, (sp, out) -> {
			ShinsoMovesServer.clearCooldowns(sp.getUUID());
			// k is reused rather than placed again, so it keeps its slivers from Buto; skipping
			// place also keeps the earlier hits in HITS, so the report takes the last one.
			LivingEntity k = target(sp, "k");
			if (k != null)
				k.teleportTo(O.x, O.y, O.z + 6);
			LivingEntity side = target(sp, "k_side");
			if (side != null)
				side.discard();
			stand(sp, 0f, 0f);
			// Freezes 7 ticks into the Sleeve.
			freezeAt("shinso_b_sleeve", 7, out);
			out.log("slivers in k before the Sleeve: " + (k == null ? -1 : ShinsoState.slivers(k, now(sp))));
		});
		s.server("sleeve_cast", 0.8f, (sp, out) -> cast(sp, 3, "Bankai X the Sleeve", out));
		s.client("sleeve_peek", 1.7f, (mc, out) -> peek(mc, out, "the Sleeve", 2.0));
		s.capture("shinso_moves_14_sleeve", 1.8f);
		s.server("sleeve_unfreeze", 2.0f, (sp, out) -> unfreeze(sp));
		s.server("sleeve_report", 2.6f, (sp, out) -> {
			LivingEntity k = target(sp, "k");
			var h = hits("k").get("k");
			// The last hit on k is the Sleeve's, because Buto's and Renjin's hits are still in
			// HITS.
			Hit last = h.isEmpty() ? null : h.get(h.size() - 1);
			// Positive when the player ended further along +Z than k, that is past it; the check
			// expects about 2.5.
			double past = k == null ? Double.NaN : sp.getZ() - k.getZ();
			float yaw = Mth.wrapDegrees(sp.getYRot());
			out.log("the Sleeve: k's hits " + h + "; he stands " + fmt(past)
					+ " past it, yaw " + fmt(yaw) + ", at " + sp.position());
			out.check(last != null && Math.abs(last.amount - 18) < 0.05f, "the Sleeve cuts for 18");
			out.check(k != null && ShinsoState.slivers(k, now(sp)) == 5,
					"slivers stack to five and no more ("
							+ (k == null ? -1 : ShinsoState.slivers(k, now(sp))) + ")");
			out.check(past > 1 && past < 4.5,
					"the flash step lands him about 2.5 past the target (" + fmt(past) + ")");
			// The tick of the Sleeve's hit starts the expiry wait in expiry_wait; the current tick
			// is used when no hit was recorded.
			NOTE.put("sliver_last", last == null ? now(sp) : last.tick);
			// k is moved aside and kept for the sliver expiry check at the end
			if (k != null)
				k.teleportTo(O.x - 26, O.y, O.z - 12);
			// k is moved out of the way and its name added to KEEP, so clearTargets in kmSetup and
			// later place calls leave it for the expiry check.
			KEEP.add("k");
		});

		// --- Bankai G Thirteen Kilometres: through j and j2 twice, the columns in its path ----------
		s.clock("km_clock");
		s.server("km_place", 0.1f, ShinsoMovesQa::kmSetup);
		s.server("km_cast", 0.8f, (sp, out) -> {
			// Stored before the cast; expiry_wait adds 21 ticks to it as the Thirteen Kilometres
			// cut time.
			NOTE.put("last_cut", now(sp));
			cast(sp, 1, "Bankai G Thirteen Kilometres", out);
		});
		s.client("km_peek", 1.7f, (mc, out) -> peek(mc, out, "Thirteen Kilometres", 30.0));
		s.capture("shinso_moves_15_thirteen_km", 1.8f);
		s.server("km_unfreeze", 2.0f, (sp, out) -> unfreeze(sp));
		s.capture("shinso_moves_16_thirteen_km_after", 2.6f);
		s.server("km_report", 3.8f, (sp, out) -> {
			var h = hits("j", "j2");
			out.log("Thirteen Kilometres hits " + h);
			for (String n : new String[] { "j", "j2" }) {
				var list = h.get(n);
				// Each body needs exactly two hits, each of 15.
				boolean two = list.size() == 2 && Math.abs(list.get(0).amount - 15) < 0.05f
						&& Math.abs(list.get(1).amount - 15) < 0.05f;
				out.check(two, "Thirteen Kilometres passes through " + n + " twice for 15 (" + list + ")");
			}
			columnsCount(sp, out, "after G");
		});

		// --- Bankai R Korose: refused without slivers; then 10 a sliver, healing blocked, thrown back
		s.clock("korose_clock");
		s.server("korose_none", 0.1f, (sp, out) -> {
			ShinsoMovesServer.clearCooldowns(sp.getUUID());
			// This phase does not call place, so j keeps the slivers it took from G. j is moved
			// aside, j2 is removed, and a fresh kn with no slivers is put 8 ahead.
			LivingEntity j = target(sp, "j");
			if (j != null)
				j.teleportTo(O.x + 22, O.y, O.z - 18);
			LivingEntity j2 = target(sp, "j2");
			if (j2 != null)
				j2.discard();
			spawn(sp, "kn", 0, 8);
			stand(sp, 0f, 0f);
		});
		s.server("korose_none_cast", 0.8f, (sp, out) -> {
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
			// 5000 rather than the usual 10000, so the check can tell that the refused cast cost
			// nothing.
			vars.CurrentReiryoku = 5000.0;
			vars.syncPlayerVariables(sp);
			boolean handled = KendoAbilityDispatcher.onStagedMove(sp, 0);
			ShinsoMovesServer.CastResult direct = ShinsoMovesServer.tryUse(sp,
					BattleHotbarSlots.stagedSlot(0), "shinso_r");
			int cd = BattleHotbarCooldownService.remainingTicks(sp,
					ShinsoMovesServer.cooldownDomain(sp), BattleHotbarSlots.stagedSlot(0));
			// All four must hold: no move running, no cooldown, reiryoku still at 5000, and a
			// message containing "No slivers".
			out.check(!ShinsoMovesServer.busy(sp)
					&& cd == 0 && Math.abs(BleachcraftModVariables.get(sp).CurrentReiryoku - 5000.0) < 1e-6
					&& direct.message().contains("No slivers"),
					"Korose on a body with no slivers: no cast, no cost, no cooldown ('"
							+ direct.message() + "', handled " + handled + ")");
		});
		s.server("korose_place", 1.6f, (sp, out) -> {
			// kn is removed, and j comes back 8 ahead at full health; its current sliver count is
			// saved for the damage check.
			LivingEntity kn = target(sp, "kn");
			if (kn != null)
				kn.discard();
			LivingEntity j = target(sp, "j");
			if (j != null) {
				j.teleportTo(O.x, O.y, O.z + 8);
				j.setHealth(j.getMaxHealth());
			}
			// This is -1 when j is gone; the damage check then expects -10 and fails.
			NOTE.put("korose_slivers", j == null ? -1 : ShinsoState.slivers(j, now(sp)));
			out.log("j carries " + NOTE.get("korose_slivers") + " slivers");
			stand(sp, 0f, 0f);
			// Freezes 13 ticks into Korose.
			freezeAt("shinso_b_korose", 13, out);
		});
		s.server("korose_cast", 2.2f, (sp, out) -> cast(sp, 0, "Bankai R Korose", out));
		// A minimum of 0 skips the extension check, so only the clip clock is checked here.
		s.client("korose_peek", 3.1f, (mc, out) -> peek(mc, out, "Korose", 0.0));
		s.capture("shinso_moves_17_korose", 3.2f);
		s.server("korose_unfreeze", 3.4f, (sp, out) -> unfreeze(sp));
		s.server("korose_heal", 3.7f, (sp, out) -> {
			LivingEntity j = target(sp, "j");
			if (j == null)
				return;
			float before = j.getHealth();
			// Heals 20 and expects the health to rise by no more than 0.001.
			j.heal(20f);
			out.check(j.getHealth() <= before + 0.001, "Korose blocks healing ("
					+ fmt(before) + " -> " + fmt(j.getHealth()) + ")");
		});
		s.server("korose_report", 4.4f, (sp, out) -> {
			LivingEntity j = target(sp, "j");
			var h = hits("j").get("j");
			Hit last = h.isEmpty() ? null : h.get(h.size() - 1);
			int had = (Integer) NOTE.getOrDefault("korose_slivers", -1);
			out.log("Korose: j's hits " + h + "; j now " + fmt(j == null ? Double.NaN : j.getZ() - O.z) + " ahead");
			// Example: if j carried 3 slivers, the last hit must be 30 within 0.05.
			out.check(last != null && Math.abs(last.amount - 10f * had) < 0.05f,
					"Korose deals 10 a sliver (" + had + " -> " + last + ")");
			out.check(j != null && ShinsoState.slivers(j, now(sp)) == 0
					&& BleachStatusService.getMaxStacks(j, BleachStatusType.CUSTOM_STACK) == 0,
					"Korose uses the slivers up");
			// j started 8 ahead, so anything past 8.6 means it was thrown away from the player.
			out.check(j != null && j.getZ() - O.z > 8.6,
					"Korose throws it back (" + fmt(j == null ? Double.NaN : j.getZ() - O.z) + ")");
		});

		// --- the sliver expiry on k and the town's rebuild, checked later on the scheduler ----------
		s.clock("wait_clock");
		s.server("expiry_wait", 0.1f, (sp, out) -> {
			long last = ((Number) NOTE.getOrDefault("sliver_last", now(sp))).longValue();
			// 400 ticks is the 20 s expiry counted from the last sliver, plus 12 ticks of slack.
			// Example: last at 5000 and now at 5300 gives a due of 112.
			long due = last + 400 + 12 - now(sp);
			LivingEntity k = target(sp, "k");
			out.log("k's slivers now " + (k == null ? -1 : ShinsoState.slivers(k, now(sp)))
					+ "; their expiry checked in " + due + " ticks");
			// Math.max makes a due time that has already passed run on the next tick instead of
			// with a zero or negative delay.
			KendoScheduler.runLater(sp.level(), (int) Math.max(1, due), () -> {
				LivingEntity kk = target(sp, "k");
				int left = kk == null ? -1 : ShinsoState.slivers(kk, now(sp));
				int status = kk == null ? -1
						: BleachStatusService.getMaxStacks(kk, BleachStatusType.CUSTOM_STACK);
				out.check(left == 0 && status == 0,
						"slivers go back 20 s after the last went in (count " + left + ", status " + status + ")");
			});
			// the rebuild checks count from the later of the two cuts
			long lastCut = Math.max(
					((Number) NOTE.getOrDefault("release_start", now(sp))).longValue() + 74,
					((Number) NOTE.getOrDefault("last_cut", 0L)).longValue() + 21);
			// Example: a release start of 10000 and a G cast at 10900 give max(10074, 10921) =
			// 10921, so the reads fall at ticks 11621 and 11761. townCount only logs the +700 read
			// and checks the full rebuild at +840.
			for (int after : new int[] { 700, 840 })
				KendoScheduler.runLater(sp.level(), (int) Math.max(1, lastCut + after - now(sp)),
						() -> townCount(sp, out, "rebuild +" + after + " ticks after the last cut"));
			out.log("the town's rebuild checks are due " + (lastCut + 840 - now(sp)) + " ticks from now");
		});

		// --- Shift+J ends the Bankai ----------------------------------------------------------------
		s.server("bankai_end", 36.0f, (sp, out) -> {
			// Shift + J again, long after the release, must end the Bankai and leave the Shikai in
			// hand.
			AwakenServerHandler.onAwakenPressed(sp, true);
			out.check(ShinsoUtils.isHoldingShikai(sp) && !ShinsoBankaiServer.isActive(sp),
					"Shift + J ends the Bankai back to Shinso: " + held(sp));
		});

		// A summary only; columns and town are the last strings that columnsCount and townCount
		// left in NOTE.
		s.server("final", 37.0f, (sp, out) -> {
			out.log("columns: " + NOTE.getOrDefault("columns", "?") + "; town: " + NOTE.getOrDefault("town", "?"));
			out.log("hits in all: " + HITS.size());
		});
	}

	// =============================================================================================
	// Aim coverage: casts aimed up or down at raised or sunken bodies, and the drawn blade tip traced
	// frame by frame for back-and-forth snaps.
	// =============================================================================================

	/** The drawn blade-tip points of the traced clip */
	private static final List<Vec3> TRACE = new CopyOnWriteArrayList<>();
	/**
	 * Set by trace on the server thread and read by onFrame on the render thread, hence volatile;
	 * null stops the tracing.
	 */
	private static volatile String traceClip;
	/**
	 * Keeps the frame listener to a single registration.
	 */
	private static boolean frameHook;

	/**
	 * Builds the aim run. Each phase seats the player, puts a body above or below at a known spot,
	 * pitches him at its chest, casts, and checks both the hit and the facing the client draws;
	 * the later phases trace the drawn blade tip and count snaps.
	 */
	static void planAim(Sink s) {
		s.clock("setup_clock");
		s.server("setup", 0.3f, ShinsoMovesQa::setup);
		s.server("arm_shikai", 1.0f, (sp, out) ->
				arm(sp, new ItemStack(BleachItems.SHIKAI_SHINSO.get())));
		s.client("client_setup", 1.2f, (mc, out) -> {
			if (!frameHook) {
				frameHook = true;
				// onFrame runs after every rendered frame but does nothing until trace names a
				// clip.
				NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Post.class, ShinsoMovesQa::onFrame);
			}
			mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
		});

		// --- R faces the crosshair: a body 3 up on a pillar ----------------------------------------
		s.clock("r_up_clock");
		s.server("r_up_place", 0.1f, (sp, out) -> {
			ShinsoMovesServer.clearCooldowns(sp.getUUID());
			// With no triples, place only clears the old bodies and HITS.
			place(sp);
			raised(sp, "r_up", 7, 3);
			lookAt(sp, 7, 3);
		});
		s.server("r_up_cast", 0.6f, (sp, out) -> cast(sp, 0, "R up at a body on a pillar", out));
		// With up set to true, the client's facing pitch must exceed 0.1.
		s.client("r_up_peek", 0.9f, (mc, out) -> facingPeek(mc, out, "R up", true));
		s.capture("shinso_aim_01_r_up", 1.0f);
		s.server("r_up_report", 2.6f, (sp, out) -> {
			var h = hits("r_up").get("r_up");
			out.log("R up: hits " + h);
			out.check(!h.isEmpty(), "R faces the crosshair: the Shove meets a body"
					+ " 3 blocks up a pillar (" + h + ")");
		});

		// --- Z faces the crosshair: the Sweep reaches a body 3 down in a trench ----------------------
		s.clock("z_down_clock");
		s.server("z_down_place", 0.1f, (sp, out) -> {
			ShinsoMovesServer.clearCooldowns(sp.getUUID());
			place(sp);
			// The trench is dug first, so raised can drop the body onto its floor 3 blocks below
			// ground.
			trench(sp);
			raised(sp, "z_down", 8, -3);
			lookAt(sp, 8, -3);
		});
		s.server("z_down_cast", 0.6f, (sp, out) -> {
			// Tracing is armed before the cast so that the first frames of the Sweep are kept.
			trace("shinso_z_sweep");
			cast(sp, 2, "Z down into a trench", out);
		});
		s.client("z_down_peek", 0.85f, (mc, out) -> facingPeek(mc, out, "Z down", false));
		s.capture("shinso_aim_02_z_down", 0.9f);
		s.server("z_down_report", 2.2f, (sp, out) -> {
			var h = hits("z_down").get("z_down");
			out.log("Z down: hits " + h);
			out.check(!h.isEmpty() && Math.abs(h.get(0).amount - 12) < 0.05f,
					"Z faces the crosshair: the Sweep cuts a body 3 down a trench (" + h + ")");
			// The Sweep is allowed up to 3 snaps.
			jitter(out, "the Sweep (aimed down)", 3);
			// Refills the trench so the next phase stands on flat ground again.
			fillTrench(sp);
		});

		// --- M1s face the crosshair: the extending swings reach a body 2 blocks up -------------------
		s.clock("m1_up_clock");
		s.server("m1_up_place", 0.1f, (sp, out) -> {
			ShinsoMovesServer.clearCooldowns(sp.getUUID());
			place(sp);
			raised(sp, "m_up", 5, 2);
			lookAt(sp, 5, 2);
			// 70 ticks of M1, queued at once while the player is pitched up.
			m1s(sp, 70);
		});
		s.client("m1_up_peek", 1.4f, (mc, out) -> facingPeek(mc, out, "an M1 up", false));
		s.server("m1_up_report", 4.5f, (sp, out) -> {
			var h = hits("m_up").get("m_up");
			out.log("M1s up: hits " + h);
			out.check(!h.isEmpty(), "the extending M1s face the crosshair: they reach"
					+ " a body 2 blocks up a pillar 5 out (" + h + ")");
		});

		// --- traces of the drawn tip ----------------------------------------------------------------
		s.clock("g_trace_clock");
		s.server("g_trace_cast", 0.3f, (sp, out) -> {
			ShinsoMovesServer.clearCooldowns(sp.getUUID());
			place(sp);
			stand(sp, 0f, 0f);
			trace("shinso_g_serpent");
			cast(sp, 1, "G Serpent's Return (traced)", out);
		});
		s.server("g_trace_report", 2.0f, (sp, out) -> jitter(out, "Serpent's Return", 4));

		s.clock("km_trace_clock");
		s.server("km_trace_arm", 0.3f, (sp, out) -> {
			ShinsoMovesServer.clearCooldowns(sp.getUUID());
			// The Bankai item is put in hand directly, with no release, for the trace.
			arm(sp, new ItemStack(BleachItems.BANKAI_SHINSO.get()));
			stand(sp, 0f, 0f);
		});
		s.server("km_trace_go", 0.8f, (sp, out) -> {
			trace("shinso_b_13km");
			cast(sp, 1, "Bankai G Thirteen Kilometres (traced)", out);
		});
		s.capture("shinso_aim_03_thirteen_km", 1.1f);
		s.server("km_trace_report", 2.8f, (sp, out) -> {
			jitter(out, "Thirteen Kilometres", 4);
			// Puts the Shikai item back in hand afterwards.
			arm(sp, new ItemStack(BleachItems.SHIKAI_SHINSO.get()));
		});
	}

	/** A body `ahead` blocks out, raised `up` blocks on a stone pillar (or sunk below ground when negative) */
	private static void raised(ServerPlayer sp, String name, double ahead, int up) {
		// The block column under the body: the floor of the seat's x, and the floor of the seat's
		// z plus ahead.
		int x = (int) Math.floor(O.x), z = (int) Math.floor(O.z + ahead);
		// For up 3 the stone fills y -60 to -58, so the body stands at -57, which is GROUND + up;
		// for zero or negative up, no pillar is built.
		if (up > 0)
			cmd(sp, String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:stone",
					x, GROUND, z, x, GROUND + up - 1, z));
		// spawn sets the body on GROUND, and the teleport then lifts it onto the pillar or drops
		// it into a trench.
		spawn(sp, name, 0, ahead);
		LivingEntity e = target(sp, name);
		if (e != null)
			e.teleportTo(O.x, GROUND + up, O.z + ahead);
	}

	/** Digs a trench 5 wide and 3 deep, from 2 to 10 blocks ahead */
	private static void trench(ServerPlayer sp) {
		// Air from y -63 to -61, which removes the grass layer as well, over x -2..2 and z 2..10.
		cmd(sp, String.format(Locale.ROOT, "fill -2 %d 2 2 %d 10 minecraft:air", GROUND - 3, GROUND - 1));
	}

	private static void fillTrench(ServerPlayer sp) {
		// Puts back dirt at -63..-62 and grass at -61, the layers that trench removed.
		cmd(sp, String.format(Locale.ROOT, "fill -2 %d 2 2 %d 10 minecraft:dirt", GROUND - 3, GROUND - 2));
		cmd(sp, String.format(Locale.ROOT, "fill -2 %d 2 2 %d 10 minecraft:grass_block", GROUND - 1, GROUND - 1));
	}

	/** Stands facing +Z, pitched at the chest of a body `up` blocks up and `ahead` blocks out */
	private static void lookAt(ServerPlayer sp, double ahead, int up) {
		// 1.62 is the standing eye height, and the chest is taken as 1.404 above the body's feet.
		// Example: ahead 7 and up 3 give a rise of 4.404 − 1.62 = 2.784; atan2 gives about 21.7
		// degrees, so the pitch is −21.7, because a negative pitch looks up.
		double eye = 1.62, chest = up + 1.404;
		stand(sp, 0f, (float) -Math.toDegrees(Math.atan2(chest - eye, ahead)));
	}

	/**
	 * Clears the old points before naming the clip, so one trace never mixes two casts.
	 */
	private static void trace(String clip) {
		TRACE.clear();
		traceClip = clip;
	}

	/**
	 * Runs on the render thread each frame and samples only while the client's clip clock plays
	 * the traced clip.
	 */
	private static void onFrame(RenderFrameEvent.Post event) {
		String clip = traceClip;
		Minecraft mc = Minecraft.getInstance();
		if (clip == null || mc.player == null || mc.level == null)
			return;
		// Uses the frame's partial tick so the clip time matches the frame being drawn.
		ShinsoClipClock.Playing playing = ShinsoClipClock.now(mc.player,
				mc.getDeltaTracker().getGameTimeDeltaPartialTick(false));
		if (playing == null || !playing.clip().name().equals(clip))
			return;
		ShinsoSwordRenderer.Drawn drawn = ShinsoSwordRenderer.drawn(mc.player.getId(),
				mc.level.getGameTime());
		if (drawn == null || drawn.points().length == 0)
			return;
		// The last drawn point is taken as the tip.
		Vec3 tip = drawn.points()[drawn.points().length - 1];
		// A tip is added only if it moved since the last stored point, so frames that repeat a
		// pose, such as between ticks or while frozen, add no points.
		if (TRACE.isEmpty() || !TRACE.get(TRACE.size() - 1).equals(tip))
			TRACE.add(tip);
		if (TRACE.size() > 4000)
			traceClip = null; // stop tracing once the trace grows this long
	}

	/**
	 * Counts frame-to-frame reversals of the drawn tip's movement: a blade that sweeps on does not
	 * snap back and forth.
	 */
	private static void jitter(Out out, String what, int allowed) {
		// Copies the trace, then stops tracing so no new frames arrive during the count.
		List<Vec3> pts = new ArrayList<>(TRACE);
		traceClip = null;
		int snaps = 0;
		double worst = 0;
		for (int i = 2; i < pts.size(); i++) {
			Vec3 a = pts.get(i - 1).subtract(pts.get(i - 2));
			Vec3 b = pts.get(i).subtract(pts.get(i - 1));
			double la = a.length(), lb = b.length();
			// idle frames and the blade's rest pose jitter by fractions of a block: ignore those
			if (la < 0.3 || lb < 0.3)
				continue;
			// A reversal is a turn of more than about 104.5 degrees, the angle whose cosine is
			// −0.25. Example: a = (1, 0, 0) and b = (−0.5, 0.1, 0) give a dot product of −0.5,
			// which is below −0.25 × 1 × 0.51 ≈ −0.13, so it counts as a snap.
			if (a.dot(b) < -0.25 * la * lb) {
				snaps++;
				// worst keeps the shorter of the two steps, which is the size of the snap.
				worst = Math.max(worst, Math.min(la, lb));
			}
		}
		out.log(String.format(Locale.ROOT,
				"%s: %d drawn frames, %d back-and-forth snaps (largest %.2f blocks)",
				what, pts.size(), snaps, worst));
		// A trace of fewer than 8 frames fails whatever the snap count.
		out.check(pts.size() >= 8 && snaps <= allowed,
				what + ": the drawn blade sweeps without snapping back and forth ("
						+ snaps + " snaps over " + pts.size() + " frames, at most " + allowed + ")");
	}

	/**
	 * Reads the clip the client plays at partial tick 0 and asks ShinsoCastBlade how that clip's
	 * track faces the live aim point; pitch and yaw come in radians and are logged in degrees.
	 */
	private static void facingPeek(Minecraft mc, Out out, String what, boolean up) {
		if (mc.player == null)
			return;
		ShinsoClipClock.Playing playing = ShinsoClipClock.now(mc.player, 0f);
		ShinsoCastBlade.Facing facing = playing == null ? null
				: ShinsoCastBlade.facing(playing.clip(), playing.track(), playing.live().aimPoint());
		out.log(String.format(Locale.ROOT, "%s on the client: %s, facing %s", what,
				playing == null ? "no clip" : playing.clip().name(),
				facing == null ? "none" : String.format(Locale.ROOT, "pitch %.1f yaw %.1f",
						Math.toDegrees(facing.pitch()), Math.toDegrees(facing.yaw()))));
		// With up set, the pitch must be above 0.1; otherwise a pitch beyond 0.05 in either
		// direction passes.
		out.check(facing != null && (up ? facing.pitch() > 0.1 : Math.abs(facing.pitch()) > 0.05),
				what + ": the client draws the move faced at the crosshair");
	}

	/**
	 * Sets the ground, game rules and player state the phases rely on. The damage and tick
	 * listeners are registered here, once per game.
	 */
	private static void setup(ServerPlayer sp, Out out) {
		ServerLevel level = sp.level();
		MinecraftServer server = level.getServer();
		if (!serverHooks) {
			serverHooks = true;
			NeoForge.EVENT_BUS.addListener(LivingDamageEvent.Post.class, ShinsoMovesQa::onDamage);
			NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, ShinsoMovesQa::onServerTick);
		}
		// a quiet training square: flat, day, no weather, no one
		for (String line : new String[] { "gamerule advance_time false", "gamerule doDaylightCycle false",
				"time set 6000", "weather clear", "gamerule advance_weather false", "gamerule doWeatherCycle false",
				"gamerule doMobSpawning false", "gamerule spawn_mobs false", "difficulty normal", "kill @e[type=!player]" })
			cmd(sp, line);
		// combat destruction on, with the rebuild
		level.getGameRules().set(BleachcraftGameRules.DISABLE_VANILLA_MOBS.get(), false, server);
		// Destruction and its rebuild are switched on because the town and column phases count the
		// blocks the cuts take out and later put back.
		level.getGameRules().set(BleachcraftGameRules.COMBAT_DESTRUCTION.get(), true, server);
		level.getGameRules().set(BleachcraftGameRules.COMBAT_DESTRUCTION_REBUILD.get(), true, server);
		// flatten the ground around the origin
		for (int cx = -80; cx < 80; cx += 16)
			for (int cz = -48; cz < 80; cz += 16) {
				// Ten 16-wide strips across x -80..79 times eight across z -48..79. Each gets
				// grass at y -61 and air from -60 to -36 above it, which is 16 × 16 × 25 = 6400
				// blocks per air fill.
				cmd(sp, String.format(Locale.ROOT, "fill %d -61 %d %d -61 %d minecraft:grass_block",
						cx, cz, cx + 15, cz + 15));
				cmd(sp, String.format(Locale.ROOT, "fill %d -60 %d %d -36 %d minecraft:air",
						cx, cz, cx + 15, cz + 15));
			}
		// Sets shinso as the Shikai, unlocks the mode, sets the meter to 1000 and reiryoku to
		// 10000, turns on battle mode, then syncs it all to the client.
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		vars.CurrentShikai = "shinso";
		vars.Shikai = true;
		vars.ModeUnlocked = true;
		vars.ModeMeter = 1000.0;
		vars.CurrentReiryoku = 10000.0;
		vars.BattleMode = true;
		vars.syncPlayerVariables(sp);
		// A sealed custom zanpakuto, initialised for shinso, goes into the Bleach inventory weapon
		// slot and into the hand; each place gets its own copy.
		ItemStack sealed = new ItemStack(BleachItems.ZANPAKUTO_CUSTOM.get());
		CustomZanpakutoData.initializeNew(sealed, "shinso");
		BleachInventoryData inventory = BleachInventoryStorage.loadOrCreate(sp);
		inventory.setWeaponSlot(sealed.copy());
		BleachInventoryStorage.save(sp, inventory);
		arm(sp, sealed);
		stand(sp, 0f, 0f);
		out.log("setup: element " + vars.CurrentShikai + ", holding " + held(sp)
				+ " (tier " + CustomZanpakutoData.getTier(sp.getMainHandItem()) + "); baked clips "
				+ ShinsoMoves.clips().size() + ", tracks " + ShinsoTracks.all().size()
				+ "; destruction " + CombatImpactConfig.destructionEnabled(level));
	}

	/**
	 * Puts a copy into the selected hotbar slot, marks the weapon as drawn in that slot, clears
	 * WeaponSheathed and syncs it, then sends the weapon slot to the player and to those tracking
	 * him.
	 */
	private static void arm(ServerPlayer sp, ItemStack stack) {
		int slot = sp.getInventory().getSelectedSlot();
		sp.getInventory().setItem(slot, stack.copy());
		WeaponDrawStateManager.setDrawn(sp.getUUID(), stack.copy(), slot);
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		vars.WeaponSheathed = false;
		vars.syncPlayerVariables(sp);
		BleachNetwork.sendWeaponSlotToTrackingAndSelf(sp);
	}

	// --- the Bankai cut's building site ------------------------------------------------------------

	private record Site(String name, double bearing, double dist, int half, String block) {
	}

	// houses are 5 blocks wide, columns 3
	private static final Site[] TOWN = {
			new Site("house_a", 35, 24, 2, "minecraft:stone_bricks"),
			new Site("house_b", 0, 34, 2, "minecraft:oak_planks"),
			new Site("house_c", -25, 44, 2, "minecraft:stone"),
			new Site("house_d", 15, 50, 2, "minecraft:spruce_planks"),
			new Site("column_a", -48, 22, 1, "minecraft:oak_planks"),
			new Site("column_b", 50, 30, 1, "minecraft:stone"),
			new Site("column_c", -8, 27, 1, "minecraft:stone_bricks"),
			new Site("column_d", 25, 40, 1, "minecraft:birch_planks")};
	/** Region per building name: x min,y,z min,x max,y,z max */
	private static final Map<String, int[]> BOXES = new LinkedHashMap<>();
	/** Non-air block count per building before the cut */
	private static final Map<String, Integer> BEFORE = new HashMap<>();

	/**
	 * Builds the town for the release. It samples where the release blade passes from the seat at
	 * yaw 0, then fills each TOWN site as a solid box tall enough to reach that height. BOXES and
	 * BEFORE are reset; BOXES is filled here and BEFORE by the closing townCount, and kmSetup
	 * later adds its own columns to both.
	 */
	private static void town(ServerPlayer sp, Out out) {
		ShinsoMovesServer.clearCooldowns(sp.getUUID());
		clearTargets(sp);
		// sample the release's blade path so each building is built up into it
		ShinsoMoves.Clip clip = ShinsoBankaiServer.clip();
		// The cut window is the part of the clip that cuts; if there is none, no lines are sampled
		// and every building gets the default height.
		double[] w = ShinsoBankaiServer.cutWindow(clip);
		List<ShinsoWorldCut.Line> lines = w == null ? List.of()
				: ShinsoWorldCut.lines(ShinsoBankaiServer.blade(clip), w[0], w[1], O, 0f);
		out.log("the release: clip " + (clip == null ? "absent" : clip.name() + " " + clip.length() + " s")
				+ ", cut window " + (w == null ? "none" : fmt(w[0]) + ".." + fmt(w[1]))
				+ ", " + lines.size() + " samples; blade height by distance " + heights(lines));
		BOXES.clear();
		BEFORE.clear();
		for (Site site : TOWN) {
			// The bearing is in degrees from straight ahead: x uses sin and z uses cos, so 0 is +Z
			// and positive bearings turn toward +X, the left. Example: house_b at bearing 0 and
			// distance 34 gets cx 0 and cz 34.
			double a = Math.toRadians(site.bearing);
			int cx = (int) Math.floor(O.x + site.dist * Math.sin(a));
			int cz = (int) Math.floor(O.z + site.dist * Math.cos(a));
			// The search radius is half + 1.5: 3.5 for a house and 2.5 for a column.
			double y = bladeY(lines, cx + 0.5, cz + 0.5, site.half + 1.5);
			// The top is the blade height rounded up plus 3, kept between GROUND + 5 and GROUND +
			// 12; with no sample nearby it is GROUND + 9. Example: a blade at y −55.4 gives −55 +
			// 3 = −52, which lies inside −55..−48.
			int top = Double.isNaN(y) ? GROUND + 9 : Math.max(GROUND + 5, Math.min(GROUND + 12, (int) Math.ceil(y) + 3));
			int[] box = new int[] { cx - site.half, GROUND, cz - site.half,
					cx + site.half, top, cz + site.half };
			cmd(sp, String.format(Locale.ROOT, "fill %d %d %d %d %d %d %s", box[0], box[1], box[2],
					box[3], box[4], box[5], site.block));
			BOXES.put(site.name, box);
			out.log(site.name + " at " + cx + " " + cz + " (" + site.bearing + " deg, " + site.dist
					+ "): blade " + (Double.isNaN(y) ? "misses it" : "at y " + fmt(y)) + ", built to y " + top);
		}
		// This first count stores each building's block total into BEFORE.
		townCount(sp, out, "before the cut");
		// one body where the blade passes chest high
		Vec3 spot = chestSpot(lines, 4.0, 30.0);
		// The spot is searched between 4 and 30 blocks. If the blade never passes chest high
		// there, no rt is placed, a failed check is logged, and bankai_cut_report then finds no
		// hit.
		if (spot != null) {
			spawn(sp, "rt", spot.x - O.x, spot.z - O.z);
			out.log("a body where the blade passes chest high: " + fmt(spot.x - O.x) + " " + fmt(spot.z - O.z));
		} else
			out.check(false, "the release's blade never passes chest high within 30 blocks (no body placed)");
		stand(sp, 0f, 0f);
	}

	/**
	 * Counts non-air blocks in the release's buildings. A call labelled "before" records BEFORE
	 * and returns. An "after" call checks that blocks were removed from at least 4 buildings. A
	 * label containing 840 checks for a full rebuild. Names that start with neither house nor
	 * column_ are left out, which drops G's g_col_ columns.
	 */
	private static void townCount(ServerPlayer sp, Out out, String when) {
		Map<String, Integer> now = new LinkedHashMap<>();
		int total = 0, before = 0;
		for (Map.Entry<String, int[]> e : BOXES.entrySet()) {
			if (!e.getKey().startsWith("house") && !e.getKey().startsWith("column_"))
				; // skip G's columns, counted in columnsCount
			else {
				int n = count(sp, e.getValue());
				now.put(e.getKey(), n);
				total += n;
				// BEFORE falls back to the current count, so a building with no recorded total
				// adds nothing to the number gone.
				before += BEFORE.getOrDefault(e.getKey(), n);
				if (when.startsWith("before"))
					BEFORE.put(e.getKey(), n);
			}
		}
		if (when.startsWith("before")) {
			out.log("the town " + when + ": " + now);
			return;
		}
		out.log("the town " + when + ": " + now + " (" + (before - total) + " of " + before + " gone)");
		NOTE.put("town", when + " " + now);
		if (when.startsWith("after")) {
			out.check(before - total > 0,
					"the town cut takes blocks out of the buildings (" + (before - total) + ")");
			int cut = 0;
			for (Map.Entry<String, Integer> e : now.entrySet())
				if (e.getValue() < BEFORE.getOrDefault(e.getKey(), 0))
					cut++;
			// At least 4 of the 8 TOWN buildings must have lost blocks.
			out.check(cut >= 4, "the sweep cuts through most of the buildings (" + cut + " of " + now.size() + ")");
		} else if (when.contains("840"))
			out.check(total == before, "the town is rebuilt after 30 s (" + total + " of " + before + ")");
		// the +700 read is only logged
	}

	// --- Bankai G Thirteen Kilometres: columns of its own to come down --------------------------------

	private static final Site[] COLUMNS = {
			new Site("g_col_a", 0, 20, 1, "minecraft:stone"),
			new Site("g_col_b", -20, 27, 1, "minecraft:oak_planks"),
			new Site("g_col_c", 15, 33, 1, "minecraft:stone_bricks")};

	/**
	 * Sets up the G phase. It samples where the Thirteen Kilometres blade passes with the seat at
	 * yaw 0, builds the three COLUMNS into that path, records their counts in BEFORE straight
	 * away, and puts j and j2 where the blade passes chest high. Earlier targets are cleared
	 * first, except names in KEEP such as k.
	 */
	private static void kmSetup(ServerPlayer sp, Out out) {
		ShinsoMovesServer.clearCooldowns(sp.getUUID());
		clearTargets(sp);
		// columns built up into the path the Thirteen Kilometres blade takes
		ShinsoMoves.Clip clip = ShinsoMoves.clip(ShinsoMoves.Move.THIRTEEN_KM);
		// The clip's cut window, taken at 1.0; if there is none, no lines are sampled, and the
		// columns and bodies fall back to their defaults.
		double[] w = ShinsoWorldCut.window(clip, 1.0);
		List<ShinsoWorldCut.Line> lines = w == null ? List.of()
				: ShinsoWorldCut.lines(ShinsoWorldCut.track(clip, null), w[0], w[1], O, 0f);
		out.log("Thirteen Kilometres: window " + (w == null ? "none" : fmt(w[0]) + ".." + fmt(w[1]))
				+ "; blade height by distance " + heights(lines));
		for (Site site : COLUMNS) {
			double a = Math.toRadians(site.bearing);
			int cx = (int) Math.floor(O.x + site.dist * Math.sin(a));
			int cz = (int) Math.floor(O.z + site.dist * Math.cos(a));
			double y = bladeY(lines, cx + 0.5, cz + 0.5, site.half + 1.5);
			int top = Double.isNaN(y) ? GROUND + 9 : Math.max(GROUND + 5, Math.min(GROUND + 12, (int) Math.ceil(y) + 3));
			int[] box = new int[] { cx - site.half, GROUND, cz - site.half,
					cx + site.half, top, cz + site.half };
			cmd(sp, String.format(Locale.ROOT, "fill %d %d %d %d %d %d %s", box[0], box[1], box[2],
					box[3], box[4], box[5], site.block));
			BOXES.put(site.name, box);
			BEFORE.put(site.name, count(sp, box));
			out.log(site.name + " at " + cx + " " + cz + ": blade "
					+ (Double.isNaN(y) ? "misses it" : "at y " + fmt(y)) + ", built to y " + top);
		}
		// one body near and one far, where the blade passes chest high (fixed spots otherwise)
		Vec3 near = chestSpot(lines, 6.0, 16.0);
		// The near spot is searched from 6 to 16 blocks and the far one from 18 to 36; the fixed
		// spots 0,12 and -4,24 are used when none is found.
		Vec3 far = chestSpot(lines, 18.0, 36.0);
		if (near != null)
			spawn(sp, "j", near.x - O.x, near.z - O.z);
		else
			spawn(sp, "j", 0.0, 12.0);
		if (far != null)
			spawn(sp, "j2", far.x - O.x, far.z - O.z);
		else
			spawn(sp, "j2", -4.0, 24.0);
		out.log("G's bodies: j at " + (near == null ? "0 12 (no chest-high spot)"
				: fmt(near.x - O.x) + " " + fmt(near.z - O.z)) + ", j2 at "
				+ (far == null ? "-4 24 (no chest-high spot)" : fmt(far.x - O.x) + " " + fmt(far.z - O.z)));
		stand(sp, 0f, 0f);
		// Freezes 7 ticks into the Thirteen Kilometres clip, held until km_unfreeze at 2.0 s.
		freezeAt("shinso_b_13km", 7, out);
	}

	/**
	 * Compares each G column's block count with the count kmSetup saved, logs them as now/before
	 * together with the world-cut jobs, and passes when at least one column lost blocks.
	 */
	private static void columnsCount(ServerPlayer sp, Out out, String when) {
		Map<String, String> now = new LinkedHashMap<>();
		int cut = 0;
		for (Site site : COLUMNS) {
			int[] box = BOXES.get(site.name);
			if (box != null) {
				int n = count(sp, box);
				int had = BEFORE.getOrDefault(site.name, n);
				now.put(site.name, n + "/" + had);
				if (n < had)
					cut++;
			}
		}
		NOTE.put("columns", when + " " + now);
		out.log("G's columns " + when + ": " + now + "; jobs " + jobs());
		out.check(cut > 0, "Thirteen Kilometres cuts the columns it passes (" + cut + " of " + now.size() + ")");
	}

	/**
	 * Counts non-air blocks in the box, with bounds inclusive on every axis. Example: a 5 × 5
	 * house box from GROUND to GROUND + 8 covers 5 × 9 × 5 = 225 blocks.
	 */
	private static int count(ServerPlayer sp, int[] box) {
		int n = 0;
		for (int x = box[0]; x <= box[3]; x++)
			for (int y = box[1]; y <= box[4]; y++)
				for (int z = box[2]; z <= box[5]; z++)
					if (!sp.level().getBlockState(new BlockPos(x, y, z)).isAir())
						n++;
		return n;
	}

	/** The blade's height at a ground column: the sample nearest in x/z within range, else NaN */
	private static double bladeY(List<ShinsoWorldCut.Line> lines, double x, double z, double within) {
		// Compares squared horizontal distances with within squared, ignoring y, so the nearest
		// sample inside the radius wins; NaN is returned when no sample lies inside it.
		double best = within * within, y = Double.NaN;
		for (ShinsoWorldCut.Line line : lines)
			for (double[] p : line.points()) {
				double d = (p[0] - x) * (p[0] - x) + (p[2] - z) * (p[2] - z);
				if (d < best) {
					best = d;
					y = p[1];
				}
			}
		return y;
	}

	/** The farthest spot within the distance range where the blade passes at chest height, or null */
	private static Vec3 chestSpot(List<ShinsoWorldCut.Line> lines, double from, double to) {
		// A sample counts when it is 0.8 to 1.6 above the ground and its ground distance from the
		// seat lies within [from, to]. The farthest such sample wins and is returned at ground
		// height.
		Vec3 best = null;
		double far = -1;
		for (ShinsoWorldCut.Line line : lines)
			for (double[] p : line.points()) {
				double h = p[1] - GROUND, d = Math.hypot(p[0] - O.x, p[2] - O.z);
				if (h < 0.8 || h > 1.6 || d < from || d > to)
					continue;
				if (d > far) {
					far = d;
					best = new Vec3(p[0], GROUND, p[2]);
				}
			}
		return best;
	}

	/** The blade's height bands by ground distance, for the log */
	private static String heights(List<ShinsoWorldCut.Line> lines) {
		// Uses rings from 5 to 60 blocks from the seat in steps of 5, each one block wide. A ring
		// with samples prints as, for example, "20:1.10..2.40" in heights above ground; empty
		// rings print nothing.
		StringBuilder b = new StringBuilder();
		for (int d = 5; d <= 60; d += 5) {
			double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
			for (ShinsoWorldCut.Line line : lines)
				for (double[] p : line.points()) {
					double r = Math.hypot(p[0] - O.x, p[2] - O.z);
					if (Math.abs(r - d) > 0.5)
						continue;
					lo = Math.min(lo, p[1] - GROUND);
					hi = Math.max(hi, p[1] - GROUND);
				}
			if (lo <= hi)
				b.append(d).append(':').append(fmt(lo)).append("..").append(fmt(hi)).append(' ');
		}
		return b.toString().trim();
	}

	/**
	 * Gives one entry per world-cut job: its clip, the blocks taken, the plan's block count or a
	 * note that there is no plan yet, and whether it is done.
	 */
	private static String jobs() {
		StringBuilder b = new StringBuilder();
		for (ShinsoWorldCut.Job job : ShinsoWorldCut.jobs())
			b.append(job.clip()).append(" taken ").append(job.taken())
					.append(job.plan() == null ? " (no plan yet)" : " of plan " + job.plan().blocks())
					.append(job.done() ? " done" : "").append("; ");
		return b.isEmpty() ? "none under way" : b.toString();
	}

	// --- the line of bodies and how it is read ----------------------------------------------------

	/** Clears the targets and hits, then spawns a body per (name, left, ahead) triple */
	private static void place(ServerPlayer sp, Object... nameLeftAhead) {
		// Previous bodies, except those in KEEP, and all hits are cleared first, so each phase's
		// reports start empty.
		clearTargets(sp);
		HITS.clear();
		// Reads the arguments as triples of name, left and ahead; the i + 2 bound ignores a
		// trailing partial triple. The numbers are read as Number so int and double literals both
		// work.
		for (int i = 0; i + 2 < nameLeftAhead.length; i += 3)
			spawn(sp, (String) nameLeftAhead[i], ((Number) nameLeftAhead[i + 1]).doubleValue(),
					((Number) nameLeftAhead[i + 2]).doubleValue());
	}

	/** Spawns one still dummy; offsets are left/ahead of the seat, yaw faces the seat */
	private static void spawn(ServerPlayer sp, String name, double left, double ahead) {
		// A Vindicator stripped of every AI goal and given zero movement speed neither walks nor
		// picks targets.
		ServerLevel level = sp.level();
		Vindicator dummy = EntityTypes.VINDICATOR.create(level, EntitySpawnReason.COMMAND);
		if (dummy == null)
			return;
		dummy.goalSelector.removeAllGoals(g -> true);
		dummy.targetSelector.removeAllGoals(g -> true);
		dummy.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
		// 1000 health so the bodies outlast the casts
		dummy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
		// The health is set after the maximum is raised, so the body starts at the full 1000.
		dummy.setHealth(1000.0f);
		dummy.setSilent(true);
		// Persistence keeps the body from despawning between phases.
		dummy.setPersistenceRequired();
		dummy.addTag(TAG);
		dummy.setCustomName(Component.literal(name));
		double x = O.x + left, z = O.z + ahead;
		// A yaw that faces the seat. Example: a body 4 ahead has dx 0 and dz −4, so atan2 gives
		// ±180 degrees, facing −Z back toward the player.
		float yaw = (float) Math.toDegrees(Math.atan2(-(O.x - x), O.z - z));
		dummy.snapTo(x, GROUND, z, yaw, 0f);
		dummy.setYHeadRot(yaw);
		dummy.setYBodyRot(yaw);
		// Only a body the level accepted goes into TARGETS and NAMES.
		if (level.addFreshEntity(dummy)) {
			TARGETS.put(name, dummy.getUUID());
			NAMES.put(dummy.getUUID(), name);
		}
	}

	/**
	 * Discards every tracked body whose name is not in KEEP and forgets it; kept names stay in
	 * TARGETS so target can still find them.
	 */
	private static void clearTargets(ServerPlayer sp) {
		for (var it = TARGETS.entrySet().iterator(); it.hasNext();) {
			var entry = it.next();
			if (KEEP.contains(entry.getKey()))
				continue;
			Entity e = sp.level().getEntity(entry.getValue());
			if (e != null)
				e.discard();
			it.remove();
		}
	}

	/**
	 * Returns null when the name is unknown, the entity is not loaded or not living, or it is
	 * dead; reports treat null as a failure or as -1.
	 */
	static LivingEntity target(ServerPlayer sp, String name) {
		UUID id = TARGETS.get(name);
		Entity e = id == null ? null : sp.level().getEntity(id);
		return e instanceof LivingEntity living && living.isAlive() ? living : null;
	}

	/**
	 * Groups HITS by name, in the order the names are given. Hits on names not asked for are
	 * skipped, and every name asked for gets a list, empty if it was never hit.
	 */
	private static Map<String, List<Hit>> hits(String... names) {
		Map<String, List<Hit>> out = new LinkedHashMap<>();
		for (String n : names)
			out.put(n, new ArrayList<>());
		for (Hit hit : HITS)
			if (out.containsKey(hit.name))
				out.get(hit.name).add(hit);
		return out;
	}

	/**
	 * Records each damage to a tagged body on the server side, then reads its slow, hitstun, hard
	 * CC and sliver count into the same Hit one tick later.
	 */
	private static void onDamage(LivingDamageEvent.Post event) {
		LivingEntity e = event.getEntity();
		if (e.level().isClientSide() || !e.entityTags().contains(TAG))
			return;
		String name = NAMES.getOrDefault(e.getUUID(), "?");
		Hit hit = new Hit(name, event.getInflictedDamage(), e.level().getGameTime(),
				event.getSource().getMsgId());
		HITS.add(hit);
		KendoScheduler.runLater((ServerLevel) e.level(), 1, () -> {
			hit.slow = BleachStatusService.isActive(e, BleachStatusType.SLOW);
			hit.hitstun = CombatControlService.isControlled(e, CombatControlType.HITSTUN);
			hit.hardCc = CombatControlService.isControlled(e, CombatControlType.HARD_CC);
			hit.slivers = ShinsoState.slivers(e, e.level().getGameTime());
		});
	}

	// --- player seat, casting, timings ------------------------------------------------------------

	private static void stand(ServerPlayer sp, float yaw, float pitch) {
		// Zeroes the velocity, teleports to the seat in absolute coordinates with the given yaw
		// and pitch, then sets the head and body yaw so the whole pose matches at once. Yaw 0
		// faces +Z.
		sp.setDeltaMovement(Vec3.ZERO);
		sp.teleportTo(sp.level(), O.x, O.y, O.z, Set.of(), yaw, pitch, false);
		sp.setYHeadRot(yaw);
		sp.setYBodyRot(yaw);
	}

	/**
	 * Fills reiryoku, presses the staged key through the dispatcher, and checks both that the
	 * dispatcher handled the press and that a Shinso move is now running. The phases here pass 0
	 * for R, 1 for G, 2 for Z, 3 for X and 4 for C.
	 */
	private static void cast(ServerPlayer sp, int stagedIndex, String what, Out out) {
		fillRei(sp);
		boolean handled = KendoAbilityDispatcher.onStagedMove(sp, stagedIndex);
		boolean started = ShinsoMovesServer.busy(sp);
		out.check(handled && started, what + ": key "
				+ BattleHotbarSlots.STAGED_KEYS[stagedIndex].toUpperCase(Locale.ROOT)
				+ " casts (handled " + handled + ", running " + started + ", holding " + held(sp) + ")");
	}

	/**
	 * Queues one melee press per tick for the given number of ticks, starting at a delay of 0;
	 * every press is queued up front.
	 */
	private static void m1s(ServerPlayer sp, int ticks) {
		ServerLevel level = sp.level();
		for (int k = 0; k < ticks; k++)
			KendoScheduler.runLater(level, k, () -> MeleeCombatService.handleInput(sp, true));
	}

	/**
	 * Sets reiryoku to 10000 and syncs it; cast calls this before each press.
	 */
	private static void fillRei(ServerPlayer sp) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		vars.CurrentReiryoku = 10000.0;
		vars.syncPlayerVariables(sp);
	}

	/**
	 * Called from a client step, so it finds the same player on the integrated server and queues
	 * the fill on the server thread; without an integrated server it does nothing.
	 */
	private static void fillReiClient(Minecraft mc) {
		IntegratedServer server = mc.getSingleplayerServer();
		if (server == null || mc.player == null)
			return;
		ServerPlayer sp = server.getPlayerList().getPlayer(mc.player.getUUID());
		if (sp != null)
			server.execute(() -> fillRei(sp));
	}

	/** Arms a tick freeze the given number of ticks into the named swing, so captures and reads see
	 *  a still pose; unfreeze() lets the ticks run again. */
	private static void freezeAt(String clip, int after, Out out) {
		// onServerTick reads these fields every tick, and a new call replaces any freeze still
		// pending.
		freezeClip = clip;
		freezeAfter = after;
		freezeOut = out;
	}

	/**
	 * While a freeze is pending, each server tick checks the first listed player's current swing.
	 * Once the swing plays the named clip and at least freezeAfter ticks have passed since its
	 * start, the pending clip is cleared, so the freeze fires once, and the tick freeze command
	 * runs. Example: a start at 1000 with after 6 freezes at tick 1006.
	 */
	private static void onServerTick(ServerTickEvent.Post event) {
		String clip = freezeClip;
		if (clip == null)
			return;
		MinecraftServer server = event.getServer();
		if (server.getPlayerList().getPlayers().isEmpty())
			return;
		ServerPlayer sp = server.getPlayerList().getPlayers().get(0);
		ShinsoState.Swing swing = ShinsoState.swing(sp.getUUID());
		long now = now(sp);
		if (swing != null && clip.equals(swing.clip()) && now >= swing.startTick() + freezeAfter) {
			freezeClip = null;
			cmd(sp, "tick freeze");
			Out out = freezeOut;
			if (out != null)
				out.log("ticks frozen " + (now - swing.startTick()) + " ticks into " + clip);
		}
	}

	/**
	 * Also drops a pending freeze, so one that never fired, for instance because the cast failed,
	 * cannot freeze a later phase.
	 */
	private static void unfreeze(ServerPlayer sp) {
		freezeClip = null;
		cmd(sp, "tick unfreeze");
	}

	/**
	 * What the cast looks like on the client right now: the clip clock, the active Visionary cue,
	 * the blade extension the clip asks for and what the renderer last drew.
	 */
	private static void peek(Minecraft mc, Out out, String what, double minExtension) {
		// Without a client player and level, the step logs and checks nothing.
		if (mc.player == null || mc.level == null)
			return;
		ShinsoClipClock.Playing playing = ShinsoClipClock.now(mc.player, 0f);
		VisionaryAnimationClient.Entry cue = VisionaryAnimationClient
				.getActiveState(mc.player.getId(), mc.level.getGameTime());
		ShinsoCastBlade.Now blade = playing == null ? null : playing.blade();
		double drawn = ShinsoSwordRenderer.lastExtension;
		out.log(String.format(Locale.ROOT, "%s on the client: clock %s, body cue %s, blade ext %s, drawn ext %.2f (%d quads)",
				what,
				playing == null ? "none" : playing.clip().name() + " at " + fmt(playing.shown()) + " s",
				cue == null ? "none" : cue.animationName,
				blade == null ? "none" : fmt(blade.ext()),
				drawn, ShinsoSwordRenderer.lastQuads));
		out.check(playing != null, what + ": the clip plays on the client (ShinsoClipClock)");
		// A minimum of 0 skips the extension check, as Korose's peek does.
		if (minExtension > 0)
			out.check(drawn >= minExtension, what + ": the blade is drawn extended ("
					+ fmt(drawn) + " >= " + minExtension + ")");
	}

	/**
	 * The game time of the player's level; all of the tick bookkeeping here uses it.
	 */
	private static long now(ServerPlayer sp) {
		return sp.level().getGameTime();
	}

	/**
	 * The registry path of the main-hand item, or "nothing" for an empty hand.
	 */
	private static String held(ServerPlayer sp) {
		ItemStack stack = sp.getMainHandItem();
		return stack.isEmpty() ? "nothing" : BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
	}

	/**
	 * Runs the command as the server's own command source with its output suppressed, so fills and
	 * rule changes print nothing to chat.
	 */
	private static void cmd(ServerPlayer sp, String line) {
		MinecraftServer server = sp.level().getServer();
		server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(), line);
	}

	/**
	 * Two decimals with Locale.ROOT, so the decimal mark is always a dot; NaN prints as NaN.
	 */
	static String fmt(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}
}
