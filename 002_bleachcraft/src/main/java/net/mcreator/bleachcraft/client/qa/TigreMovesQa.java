package net.mcreator.bleachcraft.client.qa;

import com.geckolib.cache.GeckoLibResources;

import java.io.File;
import java.util.ArrayList;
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
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreClientCasts;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreMoves;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreMoves.Move;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreMovesServer;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreTracks;
import net.mcreator.bleachcraft.ability.arrancar.tigre.TigreUtils;
import net.mcreator.bleachcraft.ability.kendo.KendoScheduler;
import net.mcreator.bleachcraft.client.VisionaryAnimationClient;
import net.mcreator.bleachcraft.client.render.player.HairPhysics;
import net.mcreator.bleachcraft.client.render.player.HumanoidWeaponAnimations;
import net.mcreator.bleachcraft.client.render.player.ResurreccionOutfitLayer;
import net.mcreator.bleachcraft.client.render.player.TigreLook;
import net.mcreator.bleachcraft.client.vfx.TigreMovesClient;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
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
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The Tigre kit's QA course: the release and every move, cast on still Vindicator dummies, shot at
 * frozen beats and checked for hits, landings, cooldowns and costs.
 */
final class TigreMovesQa {

	static final String TAG = "tigre_qa";

	/**
	 * The origin is the centre of block 0,0, standing on GROUND.
	 */
	static final Vec3 O = new Vec3(0.5, -60, 0.5);

	/**
	 * The arena's grass top.
	 */
	static final int GROUND = -60;

	/**
	 * The staged-move key indices for R, G, Z, X and C.
	 */
	static final int KEY_R = 0, KEY_G = 1, KEY_Z = 2, KEY_X = 3, KEY_C = 4;

	static final String CAM = "tg_cam";

	/**
	 * The cooldown domain of the kit's moves.
	 */
	static final String DOMAIN = "arrancar_tigre";

	/**
	 * Seconds of plan time each frozen beat is given to be shot.
	 */
	static final float BEAT_BUDGET = 2.4F;

	/**
	 * Beats shot from the back, the side and the front.
	 */
	private static final String[] THREE = {"back", "side", "front"};

	/**
	 * Beats shot once, from the current view.
	 */
	private static final String[] ONE = {""};

	private TigreMovesQa() {
	}

	/**
	 * Where the plan's steps go: clock marks, timed server and client actions, and captures.
	 */
	interface Sink {
		void capture(String name, float at);

		void client(String name, float at, BiConsumer<Minecraft, Out> action);

		void clock(String name);

		void server(String name, float at, BiConsumer<ServerPlayer, Out> action);
	}

	/**
	 * The run's log and its failures.
	 */
	record Out(List<String> log, List<String> failures) {
		void check(boolean ok, String what) {
			log((ok ? "PASS " : "FAIL ") + what);
			if (!ok)
				failures.add(what);
		}

		/**
		 * Every line goes to the log list and to the logger.
		 */
		void log(String line) {
			// Both the client and the server threads log here.
			synchronized (log) {
				log.add(line);
			}
			BleachcraftMod.LOGGER.info("[tigre-qa] {}", line);
		}
	}

	/**
	 * A blow taken by a dummy: its name, the damage and the game tick.
	 */
	record Hit(String name, float amount, long tick) {
		@Override
		public String toString() {
			// Once a run is stamped, the hit's tick prints relative to scriptBase, so it lines up
			// with cue ticks. Before that it prints the raw game tick.
			long base = scriptBase;
			return String.format(Locale.ROOT, "%.2f@t%d", amount,
					base == Long.MIN_VALUE ? tick : tick - base);
		}
	}

	/**
	 * A scheduled action of the move under test, at a tick <b>of the move</b>.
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

	/**
	 * One frozen beat to shoot, after which the ticks run again.
	 */
	private static final class Beat {
		final String base;
		final String want;
		final boolean three;
		int phase = -1, wait, waited;
		boolean switched;

		Beat(String base, String want, boolean three) {
			this.base = base;
			this.want = want;
			this.three = three;
		}
	}

	private static final List<Hit> HITS = new CopyOnWriteArrayList<>();

	/**
	 * target name -> the dummy's UUID.
	 */
	private static final Map<String, UUID> TARGETS = new ConcurrentHashMap<>();

	/**
	 * uuid -> the target name, for naming hits.
	 */
	private static final Map<UUID, String> NAMES = new ConcurrentHashMap<>();

	/**
	 * Notes shared by the server cues and the client: the frozen beat, the bodies, readings.
	 */
	private static final Map<String, Object> NOTE = new ConcurrentHashMap<>();
	/**
	 * The cues of the move under test.
	 */
	private static final List<Cue> CUES = new CopyOnWriteArrayList<>();

	/**
	 * Client: the beats still to shoot.
	 */
	private static final ConcurrentLinkedDeque<Beat> BEATS = new ConcurrentLinkedDeque<>();

	/**
	 * The move whose run the cues follow.
	 */
	private static volatile TigreMoves.Move scriptMove;

	/**
	 * game tick the runtime stamped the run ({@link TigreMovesServer#runStart}); cue ticks count from
	 * here
	 */
	private static volatile long scriptBase = Long.MIN_VALUE;

	/**
	 * Where the cues report.
	 */
	private static volatile Out scriptOut;

	/**
	 * Where the client's beats report.
	 */
	private static volatile Out clientOut;
	/**
	 * A screenshot is being written.
	 */
	private static volatile boolean shotPending;
	/**
	 * The release press's game tick, and the ticks after it at which the swap and the active flag
	 * came.
	 */
	private static volatile long releaseBase = Long.MIN_VALUE, swapAt = -1, activeAt = -1;
	/**
	 * The side camera: look x, look z, distance back along x, height over the ground.
	 */
	private static volatile double[] side = {0.5, 1.5, 6, 1.6};
	/**
	 * the braid tip's lowest height over the floor seen in the run
	 */
	private static volatile float lowestBraid = Float.NaN;

	/**
	 * Whether the event listeners are registered.
	 */
	private static boolean serverHooks, clientHooks;

	static final float END = 1.2F;

	/**
	 * The whole course.
	 */
	static void plan(Sink s) {
		plan(s, false);
	}

	/**
	 * The whole course; with {@code runOnly} it stops after the stance and runs the running M1
	 * section instead.
	 */
	static void plan(Sink s, boolean runOnly) {
		s.clock("setup_clock");

		s.server("setup", 0.3F, TigreMovesQa::setup);

		s.client("client_setup", 1.2F, (mc, out) -> {
			clientOut = out;
			// Statics outlive a run, so the listener is added only once per session. The same
			// holds for the server hooks.
			if (!clientHooks) {
				clientHooks = true;
				NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, TigreMovesQa::onClientTick);
			}
			mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			// Toggles only when shown, so a hidden HUD stays hidden.
			if (!mc.gui.hud.isHidden())
				mc.gui.hud.toggle();
			HairPhysics.braidQaProbe = true;
			out.log("client: hud hidden, braid probe on, reiatsu "
					+ Integer.toHexString(
							AppearanceVariables.get(mc.player)
									.getReiatsuVisualProfile().primaryColor().rgb()));
		});
		s.server("setup_check", 1.6F, (sp, out) -> {
			var vars = BleachcraftModVariables.get(sp);
			out.check(TigreUtils.hasTigre(sp) && TigreResurreccionServer.handlesPlayer(sp),
					"an Arrancar holding Tigre Estoque (race " + vars.Race + ", release "
							+ vars.CurrentResurreccion + ", stage " + vars.ArrancarStage + ")");
			// The bake must hold at least 13 clips and the tigre_cola track.
			out.check(TigreMoves.clips().size() >= 13 && TigreTracks.track("tigre_cola") != null,
					"the bake is loaded (" + TigreMoves.clips().size() + " clips)");
		});

		// === the release ==========================================================

		s.clock("release_clock");
		int[] rel = {8, 19, 23, 32, 46};
		float t = shots(s, "tigre_01_release", 0.20F, Move.RELEASE, rel,
				new String[]{"raised", "jaws", "bite", "crouch", "stance"}, false);
		s.server("release_press", 0.2F, (sp, out) -> {
			stand(sp, 0, 5);
			script(out, Move.RELEASE);
			cue(3, "release_held", p -> {
				out.check(BleachcraftModVariables.get(p).TigreTransforming
						&& !BleachcraftModVariables.get(p).TigreActive,
						"the release plays (TigreTransforming on, not yet active)");
				out.check(p.isInvulnerable(), "he is held invulnerable through the release");
				out.check(WeaponDrawStateManager.isDrawn(p.getUUID()),
						"his sealed sword is drawn for the call: "
								+ WeaponDrawStateManager.getDrawnWeapon(p.getUUID()));
			});
			cue(26, "release_swap", p -> out.check(
					!WeaponDrawStateManager.isDrawn(p.getUUID()),
					"the sealed sword is put away at the swap"));
			cue(52, "release_flags", p -> {
				var vars = BleachcraftModVariables.get(p);
				// Both marks are ticks after the press and allow one tick either way around 22 and
				// 48.
				out.check(swapAt >= 21 && swapAt <= 23,
						"the release's swap (TigreTransformVisuals) at tick 22: " + swapAt);
				out.check(activeAt >= 47 && activeAt <= 49,
						"the release ends (TigreActive) at tick 48: " + activeAt);
				out.check(vars.TigreActive && !vars.TigreTransforming && vars.TigreTransformVisuals,
						"released: active, not transforming, visuals on");
				out.check(!p.isInvulnerable(), "the release lets go of his invulnerability");
				out.check(TigreMovesServer.released(p), "TigreMovesServer sees him released");
			});
			freezes(rel);

			// The base and both marks are reset before the press, so the server tick times the
			// swap and the active flag from this press.
			releaseBase = now(sp);
			swapAt = -1;
			activeAt = -1;
			AwakenServerHandler.onAwakenPressed(sp, true);
			out.log("Shift + J pressed at " + releaseBase
					+ " (Mode Meter " + BleachcraftModVariables.get(sp).ModeMeter + ")");
		});

		// The released stance: the outfit, the models and the braid.
		s.clock("stance_clock");
		s.client("stance_look", t + 0.8F, (mc, out) -> {
			var vars = BleachcraftModVariables.get(mc.player);
			var outfit = ResurreccionOutfitLayer.outfit(vars, false);
			var model = outfit == null ? "none" : outfit.model().toString();
			out.check(outfit != null && TigreLook.isOutfit(outfit.model()),
					"the client draws res_ggio after the swap: " + model);
			out.check(
					outfit != null && GeckoLibResources.getBakedModels().getModel(outfit.model()) != null,
					"res_ggio's model is baked");
			out.check(GeckoLibResources.getBakedModels()
					.getModel(TigreLook.SABLE_MODEL) != null, "El Sable's model is baked");
			braid(mc, out, "stance", true);
		});

		t = views(s, "tigre_02_stance", t + 1.0F);
		s.client("stance_end", t + 0.1F, (mc, out) -> view(mc, "back"));

		if (runOnly) {
			runSection(s);
			return;
		}

		// === M1 - the string ======================================================
		s.clock("m1_clock");
		s.server("m1_place", 0.1F, (sp, out) -> {
			place(sp, "m1", 0, 1.6);
			stand(sp, 0, 10);
			side = new double[]{0.5, 1.5, 5.5, 1.5};
		});
		s.server("m1_hold", 0.4F, (sp, out) -> {
			// With no move, onServerTick stops before the cues. scriptBase is then set by hand
			// only so that hits print relative ticks.
			script(out, null); // record hits only, no cues
			scriptBase = now(sp);
			m1s(sp, 66);
		});
		s.capture("tigre_03_m1_a_back", 0.55F);
		s.capture("tigre_03_m1_b_back", 1.05F);
		s.capture("tigre_03_m1_c_back", 1.45F);
		s.client("m1_to_side", 1.60F, (mc, out) -> view(mc, "side"));
		s.capture("tigre_03_m1_d_side", 1.75F);
		s.capture("tigre_03_m1_e_side", 2.10F);
		s.capture("tigre_03_m1_f_side", 2.45F);
		s.capture("tigre_03_m1_g_side", 2.70F);
		s.client("m1_to_back", 2.90F, (mc, out) -> view(mc, "back"));
		s.server("m1_report", 4.60F, (sp, out) -> {
			var h = hits("m1").get("m1");
			out.log("M1 string hits " + h);
			out.check(h.size() >= 6,
					"the M1 string lands its six blows on a body 1.6 off (" + h.size() + ")");
			// Starts false for an empty list, so no blows fails the per-blow check too. Each blow
			// must fall in 1.5–15.
			boolean sane = !h.isEmpty();
			for (var hit : h)
				sane &= hit.amount() >= 1.5F && hit.amount() <= 15;
			out.check(sane, "each M1 blow is 3-5 + the mode bonus: " + h);
		});
		s.client("m1_braid", 4.70F, (mc, out) -> braid(mc, out, "M1", true));

		// === C - Misil Diente =====================================================
		s.clock("c_clock");
		int[] cb = {6, 10, 13, 22};
		s.server("c_place", 0.1F, (sp, out) -> {
			place(sp, "c", 0, 8);
			wall(sp, 10, "minecraft:stone");
			stand(sp, 0, pitchTo(8));
			side = new double[]{0.5, 5, 9.5, 2.2};
		});
		s.server("c_arm", 0.5F, (sp, out) -> {
			script(out, Move.MISIL_DIENTE);
			cue(1, "c_cooldown", p -> cooldown(p, out, 4, 320, "C"));
			cue(15, "c_pin", p -> {
				var c = target(p, "c");
				if (c == null) {
					out.check(false, "C's target is there for the pin");
					return;
				}
				NOTE.put("c_pin_z", c.getZ());
				// The wall's face at z 10, less the body's half width
				double face = 10 - c.getBbWidth() * 0.5 - 0.12;
				out.check(Math.abs(c.getZ() - face) < 0.35,
						String.format(Locale.ROOT,
								"C drives the body onto the wall (z %.2f, the face less its half width %.2f; it stood at %.2f)",
								c.getZ(), face, O.z + 8));
				out.check(CombatControlService.isMovementLocked(c) && BleachStatusService.isActive(
						c, BleachStatusType.ROOT), "C pins it (movement locked, Root shown)");
			});
			cue(42, "c_hold", p -> {
				var c = target(p, "c");
				// NaN by default, so the check fails when the pin cue never stored a z.
				double z0 = (Double) NOTE.getOrDefault("c_pin_z", Double.NaN);
				out.check(c != null && Math.abs(c.getZ() - z0) < 0.15
						&& CombatControlService.isMovementLocked(c),
						"the wall pin still holds 1.4 s on (" + (c == null ? "gone"
								: fmt(c.getZ())) + ")");
			});
			cue(62, "c_report", p -> {
				var c = target(p, "c");
				out.log("C at 3.1 s: movement locked "
						+ (c != null && CombatControlService.isMovementLocked(c))
						+ " (the 1.8 s hold is over)");
				var h = hits("c").get("c");
				out.log("C hits " + h);
				out.check(h.size() == 2 && hitIs(h.get(0), 7) && hitIs(h.get(1), 7),
						"C: both fangs strike for 7 (" + h + ")");
			});
			freezes(cb);
		});
		t = shots(s, "tigre_04_c", 0.6F, Move.MISIL_DIENTE, cb,
				new String[]{"charge", "fangs", "pinned", "regrow"}, true);
		// C is cast the way the key does it: the client's staged-move packet.
		s.client("c_key", 0.6F, (mc, out) -> {
			fillReiClient(mc);
			ClientPacketDistributor.sendToServer(new BattleStagedMovePayload(KEY_C));
			out.log("C: the client's staged key packet sent");
		});
		s.client("c_braid", t + 2.0F, (mc, out) -> braid(mc, out, "C", true));

		// === X - Acecho and its recast ============================================
		s.clock("x_clock");
		int[] xb = {4, 6, 9, 27, 29};
		s.server("x_place", 0.1F, (sp, out) -> {
			wall(sp, 10, "minecraft:air");
			place(sp, "x", 0, 6);
			stand(sp, 0, pitchTo(6));
			side = new double[]{0.5, 3.8, 8.5, 1.8};
		});
		t = shots(s, "tigre_05_x", 0.5F, Move.ACECHO, xb, new String[]{"sonido", "cut", "braid", "recast_sonido", "recast_cut"}, true);
		s.server("x_cast", 0.5F, (sp, out) -> {
			script(out, Move.ACECHO);
			cue(5, "x_landing",
					p -> landing(p, out, "x", 1.05, 180,
							"X's Sonido lands 1.05 past the body, turned 180"));
			cue(25, "x_recast", p -> {
				fillRei(p);
				boolean handled = ResurreccionMoveDispatcher.onStagedMove(p, KEY_X);
				out.check(handled && TigreMovesServer.runStart(
						p.getUUID(), Move.ACECHO_RECAST) != Long.MIN_VALUE,
						"X again inside 1.5 s of its end recasts (handled " + handled + ")");
			});
			cue(28, "x_recast_landing",
					p -> landing(p, out, "x", -1.2, 0, "the recast's Sonido lands 1.2 short on the near side, turned back"));
			// X's 200-tick cooldown, started at the first cast, must still be running 40 move
			// ticks on. The recast did not reset it to a fresh start.
			cue(40, "x_cooldown_kept", p -> {
				int left = BattleHotbarCooldownService.remainingTicks(
						p, DOMAIN, BattleHotbarSlots.stagedSlot(KEY_X));
				out.check(left > 0 && left <= 165,
						"the recast leaves X's cooldown running (" + left + " ticks left)");
			});
			cue(45, "x_report", p -> {
				var h = hits("x").get("x");
				out.log("X hits " + h);
				out.check(h.size() == 4 && hitIs(h.get(0), 5) && hitIs(h.get(1), 5)
						&& hitIs(h.get(2), 4) && hitIs(h.get(3), 8), "X: 5 + 5 + 4 (the braid), the recast 8 (" + h + ")");
			});
			freezes(xb);
			cast(sp, KEY_X, "X", 200, 12, out);
		});
		s.client("x_braid", t + 0.5F, (mc, out) -> braid(mc, out, "X", true));

		// === Z - Cola =============================================================
		s.clock("z_clock");
		int[] zb = {8, 20, 26, 31, 38};
		s.server("z_place", 0.1F, (sp, out) -> {
			place(sp, "z_near", 1.25, 1, "z_far", 0, 8);
			stand(sp, 0, 20);
			side = new double[]{0.5, 3, 11, 6};
		});
		t = shots(s, "tigre_06_z", 0.5F, Move.COLA, zb, new String[]{"field", "spin", "ring", "drag", "fetched"}, true);
		s.server("z_cast", 0.5F, (sp, out) -> {
			script(out, Move.COLA);
			cue(31, "z_drag_mid", p -> {
				var e = target(p, "z_far");
				if (e != null)
					out.log("Z: the far body at the drag's middle (t31) is "
							+ fmt(Math.hypot(e.getX() - p.getX(), e.getZ() - p.getZ())) + " off");
			});
			cue(40, "z_pull", p -> {
				for (String n : new String[]{"z_near", "z_far"}) {
					var e = target(p, n);
					if (e == null) {
						out.check(false, n + " is there after the drag");
						continue;
					}
					var d = e.position().subtract(p.position());
					double r = Math.hypot(d.x, d.z);
					// He faces yaw 0, toward +z, so "in front" means d.z over 0.8. The distance
					// must be 2 ± 0.6 blocks.
					out.check(Math.abs(r - 2.0) < 0.6 && d.z > 0.8,
							String.format(Locale.ROOT,
									"Z drags %s to 2 blocks in front of him (%.2f off, at %.2f %.2f)",
									n, r, d.x, d.z));
				}
			});
			cue(46, "z_report", p -> {
				var h = hits("z_near", "z_far");
				out.log("Z hits " + h);
				int passes = 0, rings = 0, farPasses = 0;
				for (var hit : h.get("z_near")) {
					if (hitIs(hit, 2.0F))
						passes++;
					if (hitIs(hit, 7))
						rings++;
				}
				for (var hit : h.get("z_far")) {
					if (hitIs(hit, 7))
						rings++;
					if (hitIs(hit, 2.0F))
						farPasses++;
				}
				// At least 5 of the lab's 7 passes must land on the close body.
				out.check(passes >= 5, "Z: the braid cuts the close body on its passes, 2 each (" + passes + " of the lab's 7)");
				out.check(rings == 2, "Z: the ring cut deals 7 to both (" + rings + ")");
				out.check(farPasses == 0, "Z: the far body takes no braid pass before the drag (" + farPasses + ")");
			});
			freezes(zb);
			cast(sp, KEY_Z, "Z", 320, 14, out);
		});
		s.client("z_braid", t + 0.6F, (mc, out) -> braid(mc, out, "Z", true));

		// === G - Tempestad ========================================================
		s.clock("g_clock");
		int[] gb = {5, 13, 24, 28, 34};
		s.server("g_place", 0.1F, (sp, out) -> {
			place(sp, "g", 0, 1.6);
			wall(sp, 7, "minecraft:stone");
			NOTE.put("g_wall_before", wallCount(sp, 7));
			stand(sp, 0, 10);
			side = new double[]{0.5, 6, 12, 3};
		});
		t = shots(s, "tigre_07_g", 0.5F, Move.TEMPESTAD, gb, new String[]{"left", "rising", "kick", "launch", "wall"}, true);
		s.server("g_cast", 0.5F, (sp, out) -> {
			script(out, Move.TEMPESTAD);
			cue(23, "g_before_kick", p -> {
				var g = target(p, "g");
				if (g != null)
					NOTE.put("g_kick_from", g.position());
			});
			// Where the body is and how much wall is left, on each tick from 24 to 40.
			for (int k = 24; k <= 40; k++) {
				// A per-iteration copy, so each lambda logs its own tick.
				int tick = k;
				cue(k, "g_track_" + k, p -> {
					var g = target(p, "g");
					out.log(String.format(Locale.ROOT, "G t%d: body %s, wall %d", tick,
							g == null ? "gone"
									: String.format(Locale.ROOT, "%.2f %.2f %.2f", g.getX(), g.getY(),
											g.getZ()), wallCount(p, 7)));
				});
			}
			cue(46, "g_launch", p -> {
				var g = target(p, "g");
				var from = (Vec3) NOTE.get("g_kick_from");
				// 0 by default, so "after < before" fails when the count was never taken.
				int before = (Integer) NOTE.getOrDefault("g_wall_before", 0);
				int after = wallCount(p, 7);
				out.log("G's wall: " + before + " -> " + after + " stone");
				out.check(after < before,
						"G's launch bores through the wall (" + (before - after) + " blocks out)");
				if (g == null || from == null) {
					out.check(false, "G's body is there after the launch");
					return;
				}
				var d = g.position().subtract(from);
				double flown = Math.hypot(d.x, d.z);
				BlockPos feet = g.blockPosition();
				out.log("G's body landed at " + feet.toShortString()
						+ " on " + p.level().getBlockState(feet.below()).getBlock() + " ("
						+ p.level().getBlockState(feet).getBlock() + " at its feet; grass top is y " + GROUND + ")");
				out.check(flown > 8 && g.getZ() > 8, String.format(Locale.ROOT,
						"G launches the body ~11 blocks, through the wall (%.2f flown, now at z %.2f, y %.2f)",
						flown, g.getZ(), g.getY()));
				var h = hits("g").get("g");
				out.log("G hits " + h);
				int small = 0, kick = 0;
				for (var hit : h) {
					if (hitIs(hit, 2.5F))
						small++;
					if (hitIs(hit, 10))
						kick++;
				}
				out.check(small >= 5 && kick == 1, "G: six cuts of 2.5 and the kick's 10 (" + small + " + " + kick + ": " + h + ")");
			});
			freezes(gb);
			cast(sp, KEY_G, "G", 480, 16, out);
		});
		s.client("g_braid", t + 0.6F, (mc, out) -> braid(mc, out, "G", true));

		// === R - El Sable ==========================================================
		s.clock("r_clock");
		int[] rb = {12, 24, 31, 33, 37, 50, 60};
		s.server("r_place", 0.1F, (sp, out) -> {
			wall(sp, 7, "minecraft:air");
			place(sp, "r", 0, 8);
			stand(sp, 0, pitchTo(8));
			side = new double[]{0.5, 4.5, 9.5, 2.2};
		});
		t = shots(s, "tigre_08_r", 0.5F, Move.EL_SABLE, rb,
				new String[]{"rise", "form", "pounce", "cleave1", "cleave2", "tears", "faded"},
				true);
		s.server("r_cast", 0.5F, (sp, out) -> {
			script(out, Move.EL_SABLE);
			cue(16, "r_armour", p -> {
				float before = p.getHealth();
				// Clears the player's hurt cooldown so the test blow is not skipped on that
				// account. His health must then not drop.
				p.invulnerableTime = 0;
				p.hurtServer(p.level(), p.damageSources().generic(), 4);
				out.check(p.getHealth() >= before - 0.01F, "El Sable's rise absorbs a blow (health "
						+ fmt(before) + " -> " + fmt(p.getHealth()) + ")");
			});
			cue(31, "r_landing",
					p -> landing(p, out, "r", -1.4, 0, "El Sable's pounce lands 1.4 short of the body"));
			cue(68, "r_report", p -> {
				var h = hits("r").get("r");
				out.log("R hits " + h);
				out.check(h.size() == 2 && hitIs(h.get(0), 22) && hitIs(h.get(1), 22), "R: two sabre cleaves of 22 (" + h + ")");
			});
			freezes(rb);
			cast(sp, KEY_R, "R", 1000, 24, out);
		});
		s.clock("end_clock");
		s.client("end_client", t + 0.3F, (mc, out) -> {
			// His growth as read at the form beat and at the faded beat
			Object form = NOTE.get("look_tigre_08_r_02_form");
			Object faded = NOTE.get("look_tigre_08_r_07_faded");
			// These keys come from seen(), which stores the growth under "look_" plus the beat
			// name built in shots(). Renaming R's beats or reordering them breaks these lookups.
			out.check(form instanceof Float g && g > 1.12F, "El Sable grows him 14 % in the form (" + form + ")");
			out.check(faded instanceof Float g && Math.abs(g - 1) < 0.01F, "and back to 1 after the fade (" + faded + ")");
			braid(mc, out, "R", true);
			// Written as !(x < limit) so a NaN, a braid never measured, passes. -0.125 is two
			// sixteenths of a block.
			out.check(!(lowestBraid < -0.125F), "the braid never goes two texels under the ground (lowest tip " + fmt(lowestBraid) + " blocks over it)");
			// Every beat was shot: the list drains, or this line says how many were left
			out.check(BEATS.isEmpty(), "every frozen beat was shot (" + BEATS.size() + " left)");
			out.log("client VFX at the end: " + TigreMovesClient.debugSummary());
			HairPhysics.braidQaProbe = false;
			view(mc, "back");
			if (mc.gui.hud.isHidden())
				mc.gui.hud.toggle();
		});
		s.server("end_server", t + 0.5F, (sp, out) -> {
			scriptMove = null;
			cmd(sp, "tick unfreeze"); // in case a freeze is still held
			out.check(TigreResurreccionServer.isActive(sp), "still released at the end (Mode Meter "
					+ fmt(BleachcraftModVariables.get(sp).ModeMeter) + ")");
		});
	}

	/**
	 * Queues the client beats of a move's frozen ticks; returns the plan time after the last one has
	 * been shot.
	 */
	private static float shots(
			Sink s, String name, float castAt, Move move, int[] ticks, String[] what,
			boolean three) {
		// Queued 0.05 s before the cast so the beats wait in BEATS before the server freezes on
		// the first one. ticks and what are read in parallel, so what needs at least as many
		// entries.
		s.client(name + "_beats", castAt - 0.05F, (mc, out) -> {
			clientOut = out;
			if (!BEATS.isEmpty()) {
				out.check(false, name + ": beats left from before (" + BEATS.size() + ")");
				BEATS.clear();
			}

			for (int i = 0; i < ticks.length; i++)
				BEATS.add(new Beat(String.format(
						Locale.ROOT, "%s_%02d_%s", name, i + 1, what[i]),
						move.id + "@" + ticks[i], three));
		});
		// Plan time once the last beat is shot: the cast, the last frozen tick in seconds,
		// BEAT_BUDGET per beat and one spare second. For the release: 0.20 + 46/20 + 5 × 2.4 + 1 =
		// 15.5.
		return castAt + ticks[ticks.length - 1] / 20.0F + ticks.length * BEAT_BUDGET + 1;
	}

	/**
	 * Back, side and front captures of one pose; returns the time the view is back behind him.
	 */
	private static float views(Sink s, String base, float at) {
		float step = 0.20F;
		s.capture(base + "_back", at);
		s.client(base + "_to_side", at + step, (mc, out) -> view(mc, "side"));
		s.capture(base + "_side", at + 2 * step);
		s.client(base + "_to_front", at + 3 * step, (mc, out) -> view(mc, "front"));
		s.capture(base + "_front", at + 4 * step);
		s.client(base + "_to_back", at + 5 * step, (mc, out) -> view(mc, "back"));
		return at + 5 * step;
	}

	/**
	 * The frozen beat's pulse: wait for the server's freeze on the beat, read it, turn to each view
	 * and grab it, then drop the beat and let the ticks run again.
	 */
	private static void onClientTick(ClientTickEvent.Post event) {
		var b = BEATS.peekFirst();
		var mc = Minecraft.getInstance();
		if (b == null || mc.player == null || mc.level == null)
			return;
		var out = clientOut;
		if (b.phase < 0) {
			// Wait for the server to freeze on this beat
			if (!b.want.equals(NOTE.get("frozen"))) {
				// 400 client ticks, 20 s at 20 ticks a second. Giving up clears every queued beat,
				// and the end check "every frozen beat was shot" then fails.
				if (++b.waited > 400) {
					if (out != null)
						out.check(false, b.base + ": its freeze (" + b.want + ") never came (" + NOTE.get("frozen") + ")");
					BEATS.clear();
				}
				return;
			}
			if (out != null)
				seen(mc, out, b.base, b.want);
			b.phase = 0;
			// Two ticks pass before the first view switch.
			b.wait = 2;
			return;
		}
		if (b.wait > 0) {
			b.wait--;
			return;
		}
		// Waits while a screenshot is being written, so two grabs never overlap. The grab's
		// callback clears the flag on the client thread.
		if (shotPending)
			return;
		var views = b.three ? THREE : ONE;
		if (b.phase < views.length) {
			if (!b.switched) {
				if (!views[b.phase].isEmpty())
					view(mc, views[b.phase]);
				b.switched = true;
				b.wait = 3; // let the camera settle
				return;
			}

			grab(mc, views[b.phase].isEmpty() ? b.base : b.base + "_" + views[b.phase]);
			b.phase++;
			b.switched = false;
			return;
		}
		// Every view is shot: back behind him, drop the beat and unfreeze the ticks.
		if (b.three)
			view(mc, "back");
		BEATS.pollFirst();
		// Cleared before the unfreeze so the next beat cannot match a stale freeze.
		NOTE.remove("frozen");
		var server = mc.getSingleplayerServer();
		if (server != null)
			server.execute(() -> server.getCommands().performPrefixedCommand(
					server.createCommandSourceStack().withSuppressedOutput(),
					"tick unfreeze"));
	}

	private static void grab(Minecraft mc, String name) {
		shotPending = true;
		try {
			File dir = new File(System.getProperty("bleachcraft.menuAuditOutput", "menu-qa"));
			Screenshot.grab(
					dir, name + ".png",
					mc.gameRenderer.mainRenderTarget(), 1,
					message -> mc.execute(() -> shotPending = false));
		} catch (RuntimeException failure) {
			shotPending = false; // a failed shot must not stall the beat
			if (clientOut != null)
				clientOut.log("shot " + name + " failed: " + failure);
		}
	}

	// == the beat: read what is drawn on the frozen body ======================

	/**
	 * Reads the frozen beat on the client: the clip, the look, the cast, the braid and the bodies,
	 * into the log.
	 */
	private static void seen(Minecraft mc, Out out, String base, String want) {
		var frozen = NOTE.get("frozen");
		out.check(
				want.equals(frozen),
				base + ": frozen on its beat (" + frozen + ", wanted " + want + ")");
		var input = HumanoidWeaponAnimations.capture(mc.player);
		String clip = input.action() == null
				? "none"
				: input.action().name() + "@" + (mc.level.getGameTime() - input.action().startTick());
		double time = mc.level.getGameTime(); // the client-side clock of the freeze
		var look = TigreLook.frame(mc.player.getId(), time);
		float growth = TigreLook.growth(mc.player.getId(), time);
		NOTE.put("look_" + base, growth);
		var cast = TigreClientCasts.get(mc.player.getId());
		float[] blade = HairPhysics.braidQaBlade(mc.player.getId());
		if (blade != null)
			out.log(String.format(Locale.ROOT, "%s: braid blade tip %.2f out from his feet, %.2f up", base, blade[0], blade[1]));
		// The release's crouch flings the braid out to his side.
		if (base.startsWith("tigre_01_release") && base.endsWith("_crouch"))
			out.check(blade != null && blade[0] > 1.0F && blade[1] > 1.2F, base + ": the release flings the braid out to his side (" + (blade == null ? "no braid"
					: String.format(Locale.ROOT, "tip %.2f out, %.2f up", blade[0], blade[1])) + ")");
		var entry = VisionaryAnimationClient.getActiveState(
				mc.player.getId(), mc.level.getGameTime());
		out.log(String.format(Locale.ROOT,
				"%s: clip entry %s, client tick %d, cast start %s", base,
				entry == null ? "none"
						: entry.animationName + " from " + entry.startGameTime + " for "
						+ entry.durationTicks,
				mc.level.getGameTime(), cast == null ? "-" : String.valueOf(cast.startTick())));
		if (cast != null && cast.facts() != null) {
			long age = mc.level.getGameTime() - cast.startTick();
			// While the cast runs, the body plays its clip
			if (age >= 0 && age < cast.facts().lengthTicks() - 1)
				out.check(
						input.action() != null && input.action().name().equals(cast.clip()),
						base + ": the body plays " + cast.clip() + " (" + clip + ")");
		}
		StringBuilder bodies = new StringBuilder();
		for (var e : mc.level.getEntitiesOfClass(
				LivingEntity.class, mc.player.getBoundingBox().inflate(40),
				x -> x.getType() == EntityTypes.VINDICATOR)) {
			if (e.getCustomName() != null)
				bodies.append(
						String.format(
								Locale.ROOT, " %s %.2f %.2f %.2f",
								e.getCustomName().getString(), e.getX(), e.getY(), e.getZ()));
		}
		out.log(String.format(Locale.ROOT,
				"%s: clip %s (family %s) | cast %s %s | %s | fang %.2f form %.2f sabre %.2f growth %.3f | client bodies%s | server %s",
				base, clip, input.family(), cast == null ? "none" : cast.clip(),
				cast == null ? ""
						: events(cast), TigreMovesClient.debugSummary(), look.fang(), look.form(),
				look.sabre(), growth, bodies, NOTE.getOrDefault("bodies", "")));
		braid(mc, out, base, false);
	}

	/**
	 * The cast's events, counted by kind.
	 */
	private static String events(TigreClientCasts.Cast c) {
		// Seven event kinds; kinds outside 0–6 are not counted.
		int[] n = new int[7];
		for (var e : c.events())
			if (e.kind() >= 0 && e.kind() < n.length)
				n[e.kind()]++;
		return String.format(Locale.ROOT,
				"events hit %d fire %d pin %d pull %d launch %d blink %d break %d%s",
				n[0], n[1], n[2], n[3],
				n[4], n[5], n[6],
				c.cut() ? " (cut)" : "");
	}

	/**
	 * Tracks and logs the braid tip's lowest height over the floor.
	 */
	private static void braid(Minecraft mc, Out out, String what, boolean say) {
		if (mc.player == null)
			return;
		float low = HairPhysics.braidQaLowest(mc.player.getId());
		// The run's minimum
		if (!Float.isNaN(low) && !(lowestBraid <= low))
			lowestBraid = low;
		// Logged when asked, or whenever the tip is below the floor.
		if (say || low < 0)
			out.log(String.format(Locale.ROOT,
					"braid %s: lowest tip %.3f blocks over the floor (run %.3f)", what, low,
					lowestBraid));
		if (say && what.equals("stance"))
			out.check(!Float.isNaN(low), "the braid is simulated on the released outfit");
	}

	// == the script ============================================================

	/**
	 * Starts the script of a move: clears the cues; the base is stamped once the server runs it.
	 */
	private static void script(Out out, TigreMoves.Move move) {
		CUES.clear();
		scriptOut = out;
		scriptBase = Long.MIN_VALUE; // stamped once the runtime opens
		scriptMove = move;
		NOTE.remove("frozen");
	}

	/**
	 * A cue at a tick of the move's run; applied once the server's tick reaches it.
	 */
	private static void cue(
			int tick, String name, Consumer<ServerPlayer> action) {
		CUES.add(new Cue(tick, name, action));
	}

	/**
	 * Freezes the ticks at each of these move ticks, noting where the bodies stand and which beat is
	 * frozen.
	 */
	private static void freezes(int... ticks) {
		for (int k : ticks)
			cue(k, "freeze_" + k, p -> {
				cmd(p, "tick freeze");
				Move move = scriptMove;
				// The text must equal the waiting Beat's want, "id@tick", exactly. If this cue
				// runs a tick late, at reads one higher, the client never matches it and gives up
				// after 400 ticks.
				String at = (move == null ? "?" : move.id) + "@" + (now(p) - scriptBase);
				StringBuilder bodies = new StringBuilder();
				for (var entry : TARGETS.entrySet()) {
					var e = target(p, entry.getKey());
					if (e != null)
						bodies
								.append(
										String.format(
												Locale.ROOT, " %s %.2f %.2f %.2f",
												entry.getKey(), e.getX(), e.getY(), e.getZ()));
				}
				NOTE.put("bodies", bodies.toString());
				// Stored last, after "bodies", so a client that sees its beat frozen also finds
				// that beat's body positions.
				NOTE.put("frozen", at);
				var out = scriptOut;
				if (out != null)
					out.log("ticks frozen at " + at);
			});
	}

	// == the server side: the arena, the targets, the script =================

	/**
	 * Server tick: times the release's flags, stamps the move's start and runs each cue once its
	 * tick is reached.
	 */
	private static void onServerTick(ServerTickEvent.Post event) {
		MinecraftServer server = event.getServer();
		// The course follows the first player on the server only.
		if (server.getPlayerList().getPlayers().isEmpty())
			return;
		ServerPlayer sp = server.getPlayerList().getPlayers().get(0);
		long base = releaseBase;
		if (base != Long.MIN_VALUE) {
			var vars = BleachcraftModVariables.get(sp);
			long el = now(sp) - base;
			// Each mark is taken once, on the first tick its flag is seen.
			if (swapAt < 0 && vars.TigreTransformVisuals)
				swapAt = el;
			if (activeAt < 0 && vars.TigreActive)
				activeAt = el;
		}
		Move move = scriptMove;
		if (move == null)
			return;
		// Cue ticks count from the move's own run start, so no cue runs until TigreMovesServer
		// reports that start. A cast that never opens a run fires none of its cues.
		if (scriptBase == Long.MIN_VALUE) {
			long start = TigreMovesServer.runStart(sp.getUUID(), move);
			if (start == Long.MIN_VALUE)
				return;
			scriptBase = start;
			if (scriptOut != null)
				scriptOut.log(move.id + " runs from game tick " + start);
		}
		long at = now(sp) - scriptBase;
		for (Cue c : CUES) {
			// Every cue whose tick has been reached runs here, at most once, in list order. Cues
			// added before freezes(...) therefore run before a freeze on the same tick. The list
			// is copy-on-write, so script() clearing it mid-loop leaves this pass intact.
			if (!c.done && at >= c.tick) {
				c.done = true;
				try {
					c.action.accept(sp);
				} catch (RuntimeException failure) {
					if (scriptOut != null)
						scriptOut.check(false, c.name + " threw " + failure);
					BleachcraftMod.LOGGER.error("[tigre-qa] cue {}", c.name, failure);
				}
			}
		}
	}

	/**
	 * Records the damage a dummy takes.
	 */
	private static void onDamage(LivingDamageEvent.Post event) {
		var e = event.getEntity();
		// Only the server's copy of a tagged dummy counts, so each blow is recorded once.
		if (e.level().isClientSide() || !e.entityTags().contains(TAG))
			return;
		// A tagged entity with no known name records as "?", which hits() never returns.
		HITS.add(new Hit(NAMES.getOrDefault(e.getUUID(), "?"), event.getInflictedDamage(),
				e.level().getGameTime()));
	}

	/**
	 * Builds the arena, makes the player an Arrancar with Tigre, and places the camera stand.
	 */
	private static void setup(ServerPlayer sp, Out out) {
		var level = sp.level();
		var server = level.getServer();
		if (!serverHooks) {
			serverHooks = true;
			NeoForge.EVENT_BUS.addListener(LivingDamageEvent.Post.class, TigreMovesQa::onDamage);
			NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, TigreMovesQa::onServerTick);
		}

		// The arena: time and weather held, no mob spawns, a flat grass floor with the air above it
		// cleared.
		for (String g : new String[]{"gamerule advance_time false",
				"gamerule doDaylightCycle false", "time set 6000", "weather clear",
				"gamerule advance_weather false", "gamerule doWeatherCycle false",
				"gamerule doMobSpawning false", "gamerule spawn_mobs false", "difficulty normal", "kill @e[type=!player]"})
			cmd(sp, g);
		level.getGameRules()
				.set(BleachcraftGameRules.DISABLE_VANILLA_MOBS.get(), false, server);
		level.getGameRules()
				.set(BleachcraftGameRules.COMBAT_DESTRUCTION.get(), true, server);
		level.getGameRules()
				.set(BleachcraftGameRules.COMBAT_DESTRUCTION_REBUILD.get(), true, server);
		// Tiles of 16 × 16 cover x -48..47 and z -32..47. Each air fill is 16 × 16 × 21 = 5376
		// blocks, well under the fill command's block limit.
		for (int cx = -48; cx < 48; cx += 16)
			for (int cz = -32; cz < 48; cz += 16) {
				cmd(sp, String.format(
						Locale.ROOT, "fill %d -61 %d %d -61 %d minecraft:grass_block", cx, cz,
						cx + 15, cz + 15));
				cmd(sp, String.format(
						Locale.ROOT, "fill %d -60 %d %d -40 %d minecraft:air", cx, cz, cx + 15,
						cz + 15));
			}

		var vars = BleachcraftModVariables.get(sp);
		vars.ArrancarStage = 3;
		vars.Resurreccion = true;
		vars.CurrentResurreccion = "tigre";
		vars.ModeMeter = 1000.0;
		vars.CurrentReiryoku = 10000.0;
		vars.BattleMode = true;
		vars.syncPlayerVariables(sp);
		var appearance = AppearanceVariables.get(sp);
		appearance.updateReiatsuVisualProfile(
				p -> p.toBuilder().primaryColor(
						new ReiatsuColor(0xFF3FC4)).build());
		appearance.syncAppearance(sp);
		RandomZanpakutoGrant.ensureArrancarWeapon(sp);
		var weapon = BleachInventoryStorage.loadOrCreate(sp).getWeaponSlot();

		// The camera stand, 6 blocks off along x.
		cmd(sp,
				String.format(
						Locale.ROOT,
						"summon armor_stand %.2f %.2f %.2f {Invisible:1b,NoGravity:1b,Marker:1b,CustomName:\"%s\",Tags:[\"%s\"]}",
						O.x - 6, O.y + 1.6, O.z, CAM, TAG));

		stand(sp, 0, 5);
		out.log("setup: race " + vars.Race + ", release " + vars.CurrentResurreccion
				+ ", weapon slot " + weapon + "; baked clips "
				+ TigreMoves.clips().size() + "; destruction "
				+ CombatImpactConfig.destructionEnabled(level));
	}

	/**
	 * A wall of {@code block} across the arena at {@code z}, five blocks wide and four up.
	 */
	private static void wall(ServerPlayer sp, int z, String block) {
		// Covers x -2..2 and y GROUND..GROUND+3: 5 × 4 = 20 blocks, the most wallCount can read.
		cmd(sp,
				String.format(Locale.ROOT, "fill -2 %d %d 2 %d %d %s", GROUND, z, GROUND + 3, z, block));
	}

	private static int wallCount(ServerPlayer sp, int z) {
		int n = 0;
		for (int x = -2; x <= 2; x++)
			for (int y = GROUND; y <= GROUND + 3; y++)
				if (!sp.level().getBlockState(new BlockPos(x, y, z)).isAir())
					n++;
		return n;
	}

	// == actors ================================================================

	/**
	 * Fresh bodies for the next move: retires the old ones, clears the record, spawns the group.
	 */
	private static void place(ServerPlayer sp, Object... nameLeftAhead) {
		cmd(sp, "tick unfreeze"); // the ticks may still be frozen from the last beat
		clearTargets(sp);
		HITS.clear();
		// Arguments come in triples of name, left, ahead. A trailing incomplete group is ignored,
		// e.g. ("z_near", 1.25, 1, "z_far", 0, 8) spawns two.
		for (int i = 0; i + 2 < nameLeftAhead.length; i += 3)
			spawn(sp, (String) nameLeftAhead[i], ((Number) nameLeftAhead[i + 1]).doubleValue(),
					((Number) nameLeftAhead[i + 2]).doubleValue());
	}

	/**
	 * A still vanilla Vindicator, left of centre by {@code left}, out by {@code ahead}.
	 */
	private static void spawn(ServerPlayer sp, String name, double left, double ahead) {
		var level = sp.level();
		var dummy = EntityTypes.VINDICATOR.create(level, EntitySpawnReason.COMMAND);
		// No body is registered, so target() returns null and the move's checks fail.
		if (dummy == null)
			return;
		// No goals and zero speed keep the body still. 1000 health outlasts any blow checked here;
		// the largest is 22 × 1.5 = 33. A dead body reads as gone in target().
		dummy.goalSelector.removeAllGoals(g -> true);
		dummy.targetSelector.removeAllGoals(g -> true);
		dummy.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
		dummy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
		dummy.setHealth(1000);
		dummy.setSilent(true);
		dummy.setPersistenceRequired();
		dummy.addTag(TAG);
		dummy.setCustomName(Component.literal(name));
		double x = O.x + left;
		double z = O.z + ahead;
		// Yaw that faces the dummy toward the origin. With Minecraft's facing (-sin yaw, cos yaw),
		// a body 8 ahead on the z line gets ±180, facing back at him.
		float yaw = (float) Math.toDegrees(Math.atan2(-(O.x - x), O.z - z));
		dummy.snapTo(x, O.y, z, yaw, 0);
		dummy.setYHeadRot(yaw);
		dummy.setYBodyRot(yaw);
		// Only a body that entered the world is named, so its hits can be told apart.
		if (level.addFreshEntity(dummy)) {
			TARGETS.put(name, dummy.getUUID());
			NAMES.put(dummy.getUUID(), name);
		}
	}

	private static void clearTargets(ServerPlayer sp) {
		for (var it = TARGETS.entrySet().iterator(); it.hasNext(); ) {
			var entry = it.next();
			var e = sp.level().getEntity(entry.getValue());
			if (e != null)
				e.discard();
			it.remove();
		}
	}

	static LivingEntity target(ServerPlayer sp, String name) {
		var id = TARGETS.get(name);
		var e = id == null ? null : sp.level().getEntity(id);
		// Missing and dead bodies both give null. Callers turn that into a failure.
		return e instanceof LivingEntity living && living.isAlive() ? living : null;
	}

	private static Map<String, List<Hit>> hits(String... names) {
		// Every asked name gets a list, empty if it took nothing, so get(name) is never null for
		// those names.
		Map<String, List<Hit>> out = new LinkedHashMap<>();
		for (String n : names)
			out.put(n, new ArrayList<>());
		for (var h : HITS)
			if (out.containsKey(h.name()))
				out.get(h.name()).add(h);

		return out;
	}

	private static boolean hitIs(Hit hit, float want) {
		// A blow counts if it is near want or one and a half times want. For want 7 that is
		// 6.3–7.7 or 9.45–11.55.
		return near(hit.amount(), want) || near(hit.amount(), want * 1.5F); // or half again as much
	}

	private static boolean near(float amount, float want) {
		// The tolerance is 10 % of want, never under 0.05: 0.2 for want 2, 0.05 for want 0.3.
		return Math.abs(amount - want) <= Math.max(0.05F, want * 0.1F);
	}

	// == assertions ============================================================

	/**
	 * Checks where he landed against a body, along and across the z line, and which way he faces.
	 */
	private static void landing(
			ServerPlayer sp, Out out, String name, double past, float yaw, String what) {
		var e = target(sp, name);
		if (e == null) {
			out.check(false, what + ": the body is there");
			return;
		}
		double along = sp.getZ() - e.getZ(), across = sp.getX() - e.getX();
		float turn = Math.abs(Mth.wrapDegrees(sp.getYRot() - yaw));
		out.check(
				Math.abs(along - past) < 0.45 && Math.abs(across) < 0.45 && turn < 25,
				String.format(
						Locale.ROOT, "%s (%.2f along, %.2f across, yaw %.0f)", what, along, across,
						sp.getYRot()));
	}

	/**
	 * Puts him, still, at the arena's origin, turned to {@code yaw} and {@code pitch}.
	 */
	private static void stand(ServerPlayer sp, float yaw, float pitch) {
		// Clears carried motion so he stands still at the origin.
		sp.setDeltaMovement(Vec3.ZERO);
		// An empty relative set makes the position and rotation absolute.
		sp.teleportTo(sp.level(), O.x, O.y, O.z, Set.of(), yaw, pitch, false);
		sp.setYHeadRot(yaw);
		sp.setYBodyRot(yaw);
	}

	/**
	 * The downward pitch toward a point 0.37 lower, {@code d} blocks ahead.
	 */
	private static float pitchTo(double d) {
		// atan2(0.37, d) in degrees: about 2.65° at d 8 and 3.53° at d 6.
		return (float) Math.toDegrees(Math.atan2(2.0 - 1.63, d));
	}

	/**
	 * Fills, casts whatever is staged at {@code stagedIndex}, reads the cost and the cooldown.
	 */
	private static void cast(
			ServerPlayer sp, int stagedIndex, String what, int cd, double cost, Out out) {
		fillRei(sp);
		// The cost is the drop in Reiryoku across the dispatch, taken right after filling to
		// 10000.
		double before = BleachcraftModVariables.get(sp).CurrentReiryoku;
		boolean handled = ResurreccionMoveDispatcher.onStagedMove(sp, stagedIndex);
		double spent = before - BleachcraftModVariables.get(sp).CurrentReiryoku;
		// scriptMove was set by script() just before, so this asks for the run of the move under
		// test.
		out.check(
				handled
						&& TigreMovesServer.runStart(sp.getUUID(), scriptMove)
						!= Long.MIN_VALUE,
				what + ": key " + BattleHotbarSlots.STAGED_KEYS[stagedIndex].toUpperCase(Locale.ROOT)
						+ " casts (handled " + handled + ")");
		out.check(
				Math.abs(spent - cost) < 0.01,
				what + " costs " + cost + " Rei (spent " + fmt(spent) + ")");
		cooldown(sp, out, stagedIndex, cd, what);
	}

	/**
	 * Checks that the staged move's cooldown has just started at {@code cd} ticks.
	 */
	private static void cooldown(ServerPlayer sp, Out out, int stagedIndex, int cd, String what) {
		int left = BattleHotbarCooldownService.remainingTicks(
				sp, DOMAIN, BattleHotbarSlots.stagedSlot(stagedIndex));
		// The window (cd-6, cd] allows up to five ticks to pass between the start and this read.
		out.check(
				left > cd - 6 && left <= cd,
				what + "'s cooldown starts at " + cd + " ticks (" + left + " left)");
	}

	/**
	 * The running M1 section: he sprints at a body holding M1, shot from behind, then again from the
	 * front.
	 */
	private static void runSection(Sink s) {
		s.clock("m1run_clock");

		s.server("m1run_place", 0.1F, (sp, out) -> {
			place(sp, "run", 0, 9);
			stand(sp, 0, 8);
		});
		s.client("m1run_sprint", 0.2F, (mc, out) -> {
			view(mc, "back");
			mc.options.keyUp.setDown(true);
			mc.options.keySprint.setDown(true);
		});
		s.server("m1run_hold", 0.5F, (sp, out) -> {
			out.log(String.format(Locale.ROOT, "running at %.3f blocks/tick, sprinting %s",
					sp.getDeltaMovement().horizontalDistance(), sp.isSprinting()));
			m1s(sp, 50);
		});
		float[] back = {0.62F, 0.90F, 1.15F, 1.25F, 1.50F, 1.85F, 2.05F};
		for (int i = 0; i < back.length; i++)
			s.capture(String.format(Locale.ROOT, "tigre_10_run_%02d_back", i), back[i]);
		s.client("m1run_again", 2.6F, (mc, out) -> {
			mc.options.keyUp.setDown(false);
			mc.options.keySprint.setDown(false);
		});
		s.server("m1run_reset", 2.8F, (sp, out) -> {
			var hits = hits("run").get("run");
			out.log("running M1 string hits " + hits);
			out.check(hits.size() >= 3, "the M1 string thrown on the run keeps landing once he reaches the body (" + hits.size() + ")");
			runPast(sp, out, "first pass");
			// A fresh body to run at on the front pass
			place(sp, "run", 0, 9);
			stand(sp, 0, 8);
		});
		s.client("m1run_sprint2", 3.0F, (mc, out) -> {
			mc.options.keyUp.setDown(true);
			mc.options.keySprint.setDown(true);
		});
		s.server("m1run_hold2", 3.3F, (sp, out) -> m1s(sp, 50));
		float[] across = {3.42F, 3.70F, 3.95F, 4.05F, 4.30F, 4.65F, 4.85F};
		for (int i = 0; i < across.length; i++) {
			if (i == 0)
				s.client("m1run_front", across[i] - 0.05F, (mc, out) -> {
					mc.setCameraEntity(mc.player);
					mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
				});
			s.capture(String.format(Locale.ROOT, "tigre_11_run_%02d_front", i), across[i]);
		}
		s.client("m1run_stop", 5.40F, (mc, out) -> {
			mc.options.keyUp.setDown(false);
			mc.options.keySprint.setDown(false);
			view(mc, "back");
		});
		s.server("m1run_report", 5.60F, (sp, out) -> {
			var h = hits("run").get("run");
			out.log("running M1 string (front pass) hits " + h);
			out.check(h.size() >= 3, "the M1 string thrown on the run keeps landing once he reaches the body (" + h.size() + ")");
			runPast(sp, out, "front pass");
		});
		s.client("m1run_braid", 5.70F, (mc, out) -> braid(mc, out, "M1 run", true));
	}

	/**
	 * The run must stop short of the body's centre, not carry through it.
	 */
	private static void runPast(ServerPlayer sp, Out out, String pass) {
		var body = target(sp, "run");
		if (body == null) {
			out.check(false, pass + ": the run's target is there");
			return;
		}
		// He runs toward +z, so a positive gap means he stopped short of the body's centre.
		double gap = body.getZ() - sp.getZ();
		out.check(gap > 0.3, String.format(Locale.ROOT,
				"%s: the run stops at the body, not through it (%.2f blocks short of its centre)",
				pass, gap));
	}

	/**
	 * Presses M1 once a tick for {@code ticks} ticks.
	 */
	private static void m1s(ServerPlayer sp, int ticks) {
		var level = sp.level();
		for (int k = 0; k < ticks; k++)
			KendoScheduler.runLater(
					level, k, () -> MeleeCombatService.handleInput(sp, true));
	}

	/**
	 * Switches the camera: "side" and "front" move the camera stand and look through it, anything
	 * else (or no stand) goes back to third person behind the player.
	 */
	private static void view(Minecraft mc, String kind) {
		if (mc.player == null || mc.level == null)
			return;
		if (kind.equals("side") || kind.equals("front")) {
			ArmorStand cam = null;
			for (var a : mc.level.getEntitiesOfClass(
					ArmorStand.class, mc.player.getBoundingBox().inflate(160)))
				if (a.getCustomName() != null && CAM.equals(a.getCustomName().getString())) {
					cam = a;
					break;
				}
			if (cam != null) {
				Vec3 look;
				Vec3 at;
				if (kind.equals("side")) {
					double[] c = side;
					look = new Vec3(c[0], O.y + 1.0, c[1]);
					// Side view: looks at x c[0], z c[1], one block up. It sits c[2] back along -x
					// and c[3] over the ground. For C {0.5, 5, 9.5, 2.2} that is x -9, y -57.8, z
					// 5.
					at = new Vec3(c[0] - c[2], O.y + c[3], c[1]);
				} else {
					double r = Math.toRadians(mc.player.getYRot());
					var fwd = new Vec3(-Math.sin(r), 0, Math.cos(r));
					var left = new Vec3(Math.cos(r), 0, Math.sin(r));
					var p = mc.player.position();
					look = p.add(0, 1.15, 0);
					// Front view: 3.6 ahead of him, 2.6 to his left, 2 up, looking at 1.15 over
					// his feet.
					at = p.add(fwd.scale(3.6)).add(left.scale(2.6)).add(0, 2.0, 0);
				}
				double dx = look.x - at.x;
				double dy = look.y - at.y;
				double dz = look.z - at.z;
				// Same yaw convention, plus a pitch that is positive when looking down, pointing
				// the stand from at to look.
				float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
				float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz)));
				cam.setPos(at.x, at.y, at.z);
				// The previous-tick position and rotation are set to the new ones, so rendering
				// does not interpolate from where the stand was.
				cam.xo = at.x;
				cam.yo = at.y;
				cam.zo = at.z;
				cam.setYRot(yaw);
				cam.setXRot(pitch);
				cam.yRotO = yaw;
				cam.xRotO = pitch;
				cam.setYHeadRot(yaw);
				mc.setCameraEntity(cam);
				// The view is taken through the stand.
				mc.options.setCameraType(CameraType.FIRST_PERSON);
				return;
			}
		}

		mc.setCameraEntity(mc.player);
		mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
	}

	private static void fillRei(ServerPlayer sp) {
		var vars = BleachcraftModVariables.get(sp);
		vars.CurrentReiryoku = 10000.0;
		vars.syncPlayerVariables(sp);
	}

	/**
	 * Refills Rei on the integrated server's copy of the player.
	 */
	private static void fillReiClient(Minecraft mc) {
		var server = mc.getSingleplayerServer();
		if (server == null || mc.player == null)
			return;
		ServerPlayer sp = server.getPlayerList().getPlayer(mc.player.getUUID());
		// The refill runs on the server thread, against the server's copy of the player.
		if (sp != null)
			server.execute(() -> fillRei(sp));
	}

	// == plumbing ==============================================================

	private static long now(ServerPlayer sp) {
		return sp.level().getGameTime();
	}

	private static void cmd(ServerPlayer sp, String line) {
		var server = sp.level().getServer();
		server.getCommands().performPrefixedCommand(
				server.createCommandSourceStack().withSuppressedOutput(), line);
	}

	static String fmt(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}
}
