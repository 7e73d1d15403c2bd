/*
 * Drives a scripted client-side capture of the Tiburon moves when the
 * bleachcraft.tiburonMovesAudit system property names an output folder, and does nothing
 * otherwise. On the first client tick plan() fills a tick-keyed schedule of work and camera
 * changes. Each later tick runs the work due at that tick, switches to the camera chosen for it
 * and, inside a step's log window, records per-tick state. Work that touches the world goes to the
 * integrated server through server() and command(); the cast tick, step label and pose strings are
 * shared between those tasks, the frame, sound and pose hooks, and the screenshot callbacks. The
 * arena must exist before the cameras are summoned, each move step is reset 14 ticks before its
 * cast, and the report is written only after the schedule ends and every pending screenshot has
 * reported back.
 */
package net.mcreator.bleachcraft.client.qa;

import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.animation.Animation;
import com.geckolib.renderer.base.BoneSnapshots;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftGameRules;
import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.arrancar.ResurreccionMoveDispatcher;
import net.mcreator.bleachcraft.ability.arrancar.TiburonMovesServer;
import net.mcreator.bleachcraft.ability.arrancar.TiburonResurreccionServer;
import net.mcreator.bleachcraft.ability.arrancar.TiburonUtils;
import net.mcreator.bleachcraft.ability.arrancar.TiburonWater;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.client.characterflow.CharacterFlowClient;
import net.mcreator.bleachcraft.client.render.player.HumanoidPlayerAssetCatalog;
import net.mcreator.bleachcraft.client.render.player.HumanoidWeaponAnimations;
import net.mcreator.bleachcraft.client.vfx.TiburonMovesClient;
import net.mcreator.bleachcraft.client.vfx.TiburonVfxBatch;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.cooldown.BattleHotbarCooldownService;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarGlobalBuffer;
import net.mcreator.bleachcraft.combat.hotbar.BattleHotbarSlots;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.network.BattleStagedMovePayload;
import net.minecraft.client.CameraType;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class TiburonMovesClientAudit {
	/**
	 * Output folder for screenshots and the JSON report; an empty value turns every handler and
	 * hook into a no-op.
	 */
	private static final String OUTPUT = System.getProperty("bleachcraft.tiburonMovesAudit", "");
	/**
	 * Comma-separated step filter, trimmed with blanks dropped, so "lagota, m1" gives [lagota,
	 * m1]; an empty list means every step runs.
	 */
	private static final List<String> ONLY = Arrays
			.stream(System.getProperty("bleachcraft.tiburonMovesOnly", "").split(",")).map(String::trim)
			.filter(s -> !s.isEmpty()).toList();

	/**
	 * Y of the grass layer; the player and dummy stand one block above it.
	 */
	private static final int FLOOR_Y = 160;
	private static final String DUMMY = "tib_dummy";
	/**
	 * Pixels per block used by world() to turn camera offsets into block distances.
	 */
	private static final double B = 16.0;
	/**
	 * Value written into the move server's cast id counter before each cast so every pass starts
	 * from the same id.
	 */
	private static final int SEED = 1337;
	private static final int LAB_FOV = 50;
	private static final String KIT_DOMAIN = "arrancar_tiburon";

	/**
	 * Insertion-ordered so cameras() summons the stands in the order they are declared.
	 */
	private static final Map<String, double[][]> CAMS = new LinkedHashMap<>();

	/**
	 * Stores the eye as row 0 and the look target as row 1, which is the layout cameras() reads
	 * back.
	 */
	private static void cam(String name, double x, double y, double z, double tx, double ty, double tz) {
		CAMS.put(name, new double[][] {{x, y, z}, {tx, ty, tz}});
	}

	static {
		// Camera eye and look target as pixel offsets from the arena origin (see world()).
		cam("third", 0, 36, 63, 0, 22, -40);
		cam("lagota_side", 210, 34, -80, 0, 22, -80);
		cam("lagota_near", 34, 30, 8, 5, 22, -22);
		cam("lagota_hit", 170, 60, -100, 0, 26, -165);
		cam("ola_side", 200, 50, -70, 0, 24, -70);
		cam("ola_near", 70, 40, -150, 0, 26, -100);
		cam("ola_behind", 20, 50, 70, 0, 26, -90);
		cam("trident_side", 190, 40, -56, 0, 24, -56);
		cam("trident_near", 60, 36, 30, 0, 26, -16);
		cam("trident_hit", 70, 34, -80, 0, 20, -112);
		cam("tsunami_front", 520, 140, -560, 0, 40, -180);
		cam("tsunami_side", 900, 90, -170, 0, 50, -170);
		cam("tsunami_behind", -140, 160, 330, 0, 40, -110);
		cam("cascada_wide", 420, 200, 120, 0, 120, -160);
		cam("cascada_side", 480, 120, -160, 0, 120, -160);
		cam("cascada_near", 140, 50, -40, 0, 60, -160);
		cam("cascada_third", 0, 60, 70, 0, 90, -160);
		cam("m1_side", 110, 34, -20, 0, 24, -20);
		cam("m1_near", 50, 40, 30, 0, 24, -16);
	}

	/**
	 * Client tick to work list; several entries may share a tick and run in the order they were
	 * added.
	 */
	private static final TreeMap<Integer, List<Consumer<Minecraft>>> EVENTS = new TreeMap<>();
	/**
	 * Camera switch points; tick() uses the latest entry at or before the current tick, so a
	 * camera stays until the next entry.
	 */
	private static final TreeMap<Integer, String> VIEW = new TreeMap<>();
	/**
	 * JSON report root, filled by both client and server-thread work and written once by finish().
	 */
	private static final Map<String, Object> REPORT = new LinkedHashMap<>();
	private static final List<String> SHOTS = new ArrayList<>();
	private static final List<Map<String, Object>> FRAMES = new ArrayList<>();
	private static final List<String> SOUNDS = new ArrayList<>();
	/**
	 * Per-step tick logs keyed by step label, in first-logged order.
	 */
	private static final Map<String, List<String>> TICKS = new LinkedHashMap<>();

	/**
	 * Arena centre, set on the server thread by arena(); null until then, and most helpers skip
	 * their work while it is null.
	 */
	private static volatile Vec3 origin;
	private static volatile String label = "";
	/**
	 * Server game time read just before the current cast; Long.MIN_VALUE means no cast has been
	 * recorded yet, shown as "?" in sounds, NaN in frames and -1 in tick logs.
	 */
	private static volatile long castTick = Long.MIN_VALUE;
	private static volatile String castMove = "";
	/**
	 * Client ticks handled so far; the first handled tick makes it 1, and scheduled work runs when
	 * it equals the planned tick.
	 */
	private static int ticks;
	/**
	 * Screenshots requested but not yet confirmed by their callback; finish waits for zero.
	 */
	private static int pending;
	/**
	 * Counts ticks that met the end condition; only increments while that condition holds.
	 */
	private static int settle;
	/**
	 * Last planned tick plus 10; zero until plan() runs, which keeps tick() from finishing early.
	 */
	private static int end;
	private static int shotCount;
	private static int logFrom;
	private static int logTo;
	private static double lastFrameTime;
	private static boolean finished;
	/**
	 * The -1 values mark options not yet saved, so finish() restores only what tick() actually
	 * recorded.
	 */
	private static int savedFov = -1;
	private static double savedFovEffect = -1;
	private static double savedVolume = -1;
	/**
	 * Water block count taken at cast time, used by the step's end report to compute how many
	 * blocks the move placed.
	 */
	private static long waterBefore;
	/**
	 * Extra ticks after each move's budget during which water is still sampled and before the next
	 * step starts.
	 */
	private static final int WATER_TAIL = 100;

	// Latest bone poses reported through observeRaw and observePlayer.
	private static volatile String lastRaw = "";
	private static volatile String lastFinal = "";

	private TiburonMovesClientAudit() {
	}

	private static void plan() {
		// Repeats the menu and character-flow close at several points during start-up.
		for (int tick : new int[] {5, 20, 35, 60, 100})
			at(tick, mc -> {
				server(mc, CharacterFlowService::close);
				CharacterFlowClient.dropHold();
				mc.gui.setScreen(null);
			});
		// Builds the arena and spawns the dummy; cameras() at tick 60 needs the origin this sets
		// on the server thread.
		at(40, TiburonMovesClientAudit::arena);
		at(60, TiburonMovesClientAudit::cameras);
		// Unlocks the release for the player named Dev; later server work assumes this player
		// holds the kit.
		at(80, mc -> command(mc, "unlockhollow arrancar tiburon Dev"));
		// Fills the mode meter and turns the release on, then records the race and release fields
		// the server now holds.
		at(100, mc -> server(mc, sp -> {
			var vars = BleachcraftModVariables.get(sp);
			vars.ModeMeter = 600;
			vars.syncPlayerVariables(sp);
			TiburonResurreccionServer.setActive(sp, true);
			REPORT.put("race", vars.Race);
			REPORT.put("release", vars.CurrentResurreccion);
			REPORT.put("arrancar_stage", vars.ArrancarStage);
		}));
		at(120, mc -> server(mc, sp -> {
			REPORT.put("has_tiburon", TiburonUtils.hasTiburon(sp));
			REPORT.put("released", TiburonResurreccionServer.isActive(sp));
			REPORT.put("holding_tiburon", TiburonUtils.isHoldingTiburon(sp));
			REPORT.put("battle_mode", BleachcraftModVariables.get(sp).BattleMode);
			REPORT.put("weapon", String.valueOf(TiburonUtils.currentWeapon(sp)));
		}));
		// Checks on the client which clips are baked; each clip reports its length and bone count,
		// or MISSING.
		at(130, mc -> {
			var input = HumanoidWeaponAnimations.capture(mc.player);
			REPORT.put("client_family", String.valueOf(input.family()));
			for (String clip : new String[] {"tiburon_idle", "tiburon_lagota", "tiburon_ola_azul", "tiburon_trident",
					"tiburon_tsunami", "tiburon_cascada", "tiburon_melee_1", "tiburon_melee_4"}) {
				Animation baked = GeckoLibResources.getBakedAnimations().getAnimation(
						HumanoidPlayerAssetCatalog.TIBURON_ANIMATION, new Identifier[0], clip);
				REPORT.put("baked_" + clip,
						baked == null ? "MISSING"
								: baked.length() + "s " + baked.boneAnimations().length + " bones");
			}
		});

		// The third-person camera covers everything until the first move's view switch.
		view(0, "third");
		at(160, mc -> {
			// Staged move 4 sent through the client packet path.
			server(mc, sp -> {
				fillRei(sp);
				face(sp);
				BattleHotbarCooldownService.clear(sp, KIT_DOMAIN);
				BattleHotbarGlobalBuffer.clear(sp);
			});
			// Goes through the real network payload rather than the dispatcher, so the cooldown
			// read ten ticks later shows whether the packet path was handled.
			ClientPacketDistributor.sendToServer(new BattleStagedMovePayload(4));
		});
		at(170, mc -> server(mc,
				sp -> REPORT.put("packet_c_cooldown", BattleHotbarCooldownService.remainingTicks(sp,
						KIT_DOMAIN, BattleHotbarSlots.stagedSlot(4)))));

		// Shot offsets are ticks after each step's cast.
		int m = 240;
		// Moves start at tick 240 after set-up; each array lists shot offsets after the cast for
		// one move and is reused for every camera pass of that move.
		final int[] gota = {5, 9, 16, 21, 23, 25, 27, 30, 36, 44};
		final int[] ola = {2, 4, 5, 6, 7, 8, 9, 10, 12, 15, 20};
		final int[] trident = {4, 8, 10, 11, 12, 13, 15, 19, 26};
		final int[] tsunami = {6, 16, 28, 33, 36, 40, 44, 47, 50, 56, 70};
		final int[] cascada = {6, 10, 12, 14, 20, 40, 70, 100, 116, 128};

		// Look mode plans a short run of every move with a few shots each; since the filter is
		// then non-empty and only holds "look", want() rejects all later steps unless they are
		// also listed.
		if (ONLY.contains("look")) {
			m = move(m, "look_lagota", "tiburon_c", 4, 10, 60, true, "lagota_side", new int[] {16, 27, 36});
			m = move(m, "look_ola", "tiburon_x", 3, 8, 60, false, "ola_side", new int[] {5, 10});
			m = move(m, "look_trident", "tiburon_z", 2, 7, 50, false, "trident_side", new int[] {12, 19});
			m = move(m, "look_tsunami", "tiburon_g", 1, 10, 110, false, "tsunami_side", new int[] {28, 40, 50});
			m = move(m, "look_cascada", "tiburon_r", 0, 10, 150, false, "cascada_third", new int[] {14, 40, 100});
			m = m1(m, "look_m1", "m1_side", 3, new int[] {5, 17, 29});
		}

		// Each move is recorded once per camera; only the first pass casts through the staged
		// dispatcher, the others call the move server directly with the same move id.
		if (want("lagota"))
			m = move(m, "lagota_third", "tiburon_c", 4, 10, 60, true, "third", gota);
		if (want("lagota"))
			m = move(m, "lagota_side", "tiburon_c", 4, 10, 60, false, "lagota_side", gota);
		if (want("lagota"))
			m = move(m, "lagota_near", "tiburon_c", 4, 10, 60, false, "lagota_near", gota);
		if (want("lagota"))
			m = move(m, "lagota_hit", "tiburon_c", 4, 10, 60, false, "lagota_hit", gota);

		if (want("olaazul"))
			m = move(m, "ola_side", "tiburon_x", 3, 8, 60, true, "ola_side", ola);
		if (want("olaazul"))
			m = move(m, "ola_near", "tiburon_x", 3, 8, 60, false, "ola_near", ola);
		if (want("olaazul"))
			m = move(m, "ola_behind", "tiburon_x", 3, 8, 60, false, "ola_behind", ola);
		if (want("olaazul"))
			m = move(m, "ola_third", "tiburon_x", 3, 8, 60, false, "third", ola);

		if (want("trident"))
			m = move(m, "trident_third", "tiburon_z", 2, 7, 50, true, "third", trident);
		if (want("trident"))
			m = move(m, "trident_side", "tiburon_z", 2, 7, 50, false, "trident_side", trident);
		if (want("trident"))
			m = move(m, "trident_near", "tiburon_z", 2, 7, 50, false, "trident_near", trident);
		if (want("trident"))
			m = move(m, "trident_hit", "tiburon_z", 2, 7, 50, false, "trident_hit", trident);

		if (want("tsunami"))
			m = move(m, "tsunami_front", "tiburon_g", 1, 10, 110, true, "tsunami_front", tsunami);
		if (want("tsunami"))
			m = move(m, "tsunami_side", "tiburon_g", 1, 10, 110, false, "tsunami_side", tsunami);
		if (want("tsunami"))
			m = move(m, "tsunami_behind", "tiburon_g", 1, 10, 110, false, "tsunami_behind", tsunami);
		if (want("tsunami"))
			m = move(m, "tsunami_third", "tiburon_g", 1, 10, 110, false, "third", tsunami);

		// Combos and melee return their own step lengths, so m always points at the next free
		// tick.
		if (want("combo"))
			m = combo(m);
		if (want("combozx"))
			m = comboZX(m);
		if (want("cascada"))
			m = move(m, "cascada_wide", "tiburon_r", 0, 10, 150, true, "cascada_wide", cascada);
		if (want("cascada"))
			m = move(m, "cascada_near", "tiburon_r", 0, 10, 150, false, "cascada_near", cascada);
		if (want("cascada"))
			m = move(m, "cascada_third", "tiburon_r", 0, 10, 150, false, "cascada_third", cascada);
		if (want("cascada"))
			m = move(m, "cascada_side", "tiburon_r", 0, 10, 150, false, "cascada_side", cascada);
		if (want("m1"))
			m = m1(m, "m1_third", "third", 3, new int[] {3, 5, 8, 15, 17, 22, 27, 29, 34, 39, 41, 46, 52});
		if (want("m1"))
			m = m1(m, "m1_side", "m1_side", 3, new int[] {3, 5, 8, 15, 17, 22, 27, 29, 34, 39, 41, 46, 52});
		if (want("m1"))
			m = m1(m, "m1_near", "m1_near", 3, new int[] {3, 5, 8, 15, 17, 22, 27, 29, 34, 39, 41, 46, 52});
		if (want("m1"))
			m = m1(m, "m1_close", "m1_side", 2, new int[] {5, 17, 29, 41});

		// The ten-tick margin lets the last scheduled work run before the settle count starts.
		end = m + 10;
	}

	/**
	 * Example: with the filter [tiburon] the "tiburon" steps run and "cascada" does not; with no
	 * filter both run.
	 */
	private static boolean want(String step) {
		return ONLY.isEmpty() || ONLY.contains(step);
	}

	/**
	 * Casts a move through the staged dispatcher or directly, then schedules its
	 * shots, water counts and final dummy state.
	 */
	private static int move(int m, String step, String moveId, int stagedIndex, double dummyZ, int budget,
			boolean cast, String cam, int[] frames) {
		// The reset runs 14 ticks early so the teleports, floor rebuild and dummy heal have landed
		// before the cast.
		reset(m - 14, dummyZ);
		at(m, mc -> {
			label = step;
			castMove = moveId;
			// Cleared on the client first so shots or sounds before the server task runs are not
			// timed against the previous step.
			castTick = Long.MIN_VALUE;
			logFrom = ticks;
			// Logging stops four ticks before the budget ends; example: cast at 240 with budget 60
			// logs ticks 240 to 296.
			logTo = ticks + budget - 4;
			server(mc, sp -> {
				fillRei(sp);
				face(sp);
				CombatControlService.clearAbilityLock(sp);
				seed();
				long before = sp.level().getGameTime();
				// The dispatcher path clears cooldowns and the global buffer first, then reports
				// both whether it handled the index and the remaining cooldown of that staged
				// slot.
				if (cast) {
					BattleHotbarCooldownService.clear(sp, KIT_DOMAIN);
					BattleHotbarGlobalBuffer.clear(sp);
					boolean handled = ResurreccionMoveDispatcher.onStagedMove(sp, stagedIndex);
					int cd = BattleHotbarCooldownService.remainingTicks(sp, KIT_DOMAIN,
							BattleHotbarSlots.stagedSlot(stagedIndex));
					REPORT.put(step + "_cast",
							"onStagedMove(" + stagedIndex + ") handled " + handled + ", cooldown " + cd);
				} else {
					// The direct path records the move server's result text for this move id.
					REPORT.put(step + "_cast", TiburonMovesServer.tryUse(sp, 1, moveId).toString());
				}
				// Assigned after the cast, but holds the game time read before it, so shot and
				// sound times count from the cast tick.
				castTick = before;
				REPORT.put(step + "_server_tick", before);
				waterBefore = TiburonWater.placedCount(sp.level());
			});
		});
		// Shot names pad the offset to three digits, e.g. lagota_third_t005, and the view switches
		// three ticks ahead so the camera is in place.
		for (int dt : frames) {
			String name = String.format(Locale.ROOT, "%s_t%03d", step, dt);
			view(m + dt - 3, cam);
			at(m + dt, mc -> shot(mc, name, step, cam, dt));
		}
		// Samples water every five ticks; with budget 60 that is ticks 5 to 155, appended as "5:n
		// 10:n ..." to one report entry.
		for (int dt = 5; dt < budget + WATER_TAIL; dt += 5) {
			int at = dt;
			at(m + dt, mc -> server(mc,
					sp -> REPORT.merge(step + "_water_timeline", at + ":" + waterIn(sp.level()),
							(a, b) -> a + " " + b)));
		}
		// Final dummy state and water counts are taken 15 ticks before the budget ends.
		at(m + budget - 15, mc -> server(mc, sp -> {
			REPORT.put(step + "_dummy_end", dummyState(sp));
			var level = sp.level();
			REPORT.put(step + "_water_placed", TiburonWater.placedCount(level) - waterBefore);
			REPORT.put(step + "_water_left", waterIn(level));
		}));
		// Example: m 240 with budget 60 returns 400, leaving the 100-tick water tail before the
		// next reset at 386.
		return m + budget + WATER_TAIL;
	}

	/**
	 * Casts G, then C 40 ticks later.
	 */
	private static int combo(int m) {
		// The dummy sits 8 blocks ahead for this combo.
		String step = "combo_g_c";
		reset(m - 14, 8);
		at(m, mc -> {
			label = step;
			castMove = "tiburon_g";
			castTick = Long.MIN_VALUE;
			logFrom = ticks;
			logTo = ticks + 110;
			server(mc, sp -> {
				fillRei(sp);
				face(sp);
				seed();
				castTick = sp.level().getGameTime();
				REPORT.put(step + "_g", TiburonMovesServer.tryUse(sp, 1, "tiburon_g").toString());
			});
		});
		// Clears the ability lock left by G so C can start, and records how many server ticks
		// separate the two casts.
		at(m + 40, mc -> server(mc, sp -> {
			CombatControlService.clearAbilityLock(sp);
			REPORT.put(step + "_c_tick", sp.level().getGameTime() - castTick);
			REPORT.put(step + "_c", TiburonMovesServer.tryUse(sp, 1, "tiburon_c").toString());
		}));
		for (int dt : new int[] {36, 42, 50, 56, 60, 62, 66, 70, 76}) {
			String name = String.format(Locale.ROOT, "%s_t%03d", step, dt);
			view(m + dt - 3, "tsunami_front");
			at(m + dt, mc -> shot(mc, name, step, "tsunami_front", dt));
		}
		at(m + 100, mc -> server(mc, sp -> REPORT.put(step + "_dummy_end", dummyState(sp))));
		// Shots end at 76 and the dummy report at 100, so 115 ticks cover the combo.
		return m + 115;
	}

	/**
	 * Casts Z, then X, and films both from the side with the dummy 7 blocks ahead.
	 */
	private static int comboZX(int m) {
		String step = "combo_z_x";
		reset(m - 14, 7);
		at(m, mc -> {
			label = step;
			castMove = "tiburon_z";
			castTick = Long.MIN_VALUE;
			logFrom = ticks;
			logTo = ticks + 70;
			server(mc, sp -> {
				fillRei(sp);
				face(sp);
				seed();
				castTick = sp.level().getGameTime();
				REPORT.put(step + "_z", TiburonMovesServer.tryUse(sp, 1, "tiburon_z").toString());
			});
		});
		// X is cast 27 ticks after Z.
		at(m + 27, mc -> server(mc, sp -> {
			CombatControlService.clearAbilityLock(sp);
			face(sp);
			REPORT.put(step + "_x_tick", sp.level().getGameTime() - castTick);
			REPORT.put(step + "_x", TiburonMovesServer.tryUse(sp, 1, "tiburon_x").toString());
		}));
		for (int dt : new int[] {14, 18, 22, 27, 31, 34, 36, 40}) {
			String name = String.format(Locale.ROOT, "%s_t%03d", step, dt);
			view(m + dt - 3, "ola_side");
			at(m + dt, mc -> shot(mc, name, step, "ola_side", dt));
		}
		at(m + 60, mc -> server(mc, sp -> REPORT.put(step + "_dummy_end", dummyState(sp))));
		return m + 75;
	}

	/**
	 * Holds the melee input for 50 ticks through the melee service.
	 */
	private static int m1(int m, String step, String cam, double dummyZ, int[] frames) {
		// Melee steps skip the reiryoku fill and cast id seed; the cast tick is the server time
		// when the player is placed.
		reset(m - 14, dummyZ);
		at(m, mc -> {
			label = step;
			castMove = "m1";
			castTick = Long.MIN_VALUE;
			logFrom = ticks;
			logTo = ticks + 60;
			server(mc, sp -> {
				face(sp);
				castTick = sp.level().getGameTime();
			});
		});
		// Sends one held-input call per tick for ticks m to m+49.
		for (int k = 0; k < 50; k++)
			at(m + k, mc -> server(mc, sp -> MeleeCombatService.handleInput(sp, true)));
		for (int dt : frames) {
			String name = String.format(Locale.ROOT, "%s_t%03d", step, dt);
			view(m + dt - 3, cam);
			at(m + dt, mc -> shot(mc, name, step, cam, dt));
		}
		at(m + 55, mc -> server(mc, sp -> REPORT.put(step + "_dummy_end", dummyState(sp))));
		// The dummy report at 55 falls after the last input at 49, and 70 ticks leaves room before
		// the next reset.
		return m + 70;
	}

	/**
	 * Moves the player and dummy back into place, rebuilds the floor and clears the
	 * dummy's effects, health and control states.
	 */
	private static void reset(int at, double dummyZ) {
		// Clears the label first so the tick log pauses during the reset.
		at(at, mc -> {
			label = "";
			Vec3 o = origin;
			if (o == null)
				return;
			command(mc, String.format(Locale.ROOT, "tp Dev %.2f %.2f %.2f 0 0", o.x, o.y, o.z));
			// Yaw 180 turns the dummy to face the player, who faces yaw 0 towards positive z.
			command(mc, String.format(Locale.ROOT, "tp @e[tag=%s] %.2f %.2f %.2f 180 0", DUMMY, o.x, o.y,
					o.z + dummyZ));
			// The rebuilt area spans x within 20 blocks of the origin and z from 12 behind to 36
			// ahead, covering the dummy positions used.
			int x0 = (int) Math.floor(o.x) - 20;
			int x1 = (int) Math.floor(o.x) + 20;
			int z0 = (int) Math.floor(o.z) - 12;
			int z1 = (int) Math.floor(o.z) + 36;
			command(mc, String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:air", x0, FLOOR_Y + 1, z0, x1,
					FLOOR_Y + 4, z1));
			command(mc, String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:dirt", x0, FLOOR_Y - 4, z0, x1,
					FLOOR_Y - 1, z1));
			command(mc, String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:grass_block", x0, FLOOR_Y, z0,
					x1, FLOOR_Y, z1));
			command(mc, "effect clear @e[tag=" + DUMMY + "]");
			// Restores the dummy's full health and stops any knockback motion left from the
			// previous step.
			command(mc, "data merge entity @e[tag=" + DUMMY + ",limit=1] {Health:1000f,Motion:[0d,0d,0d]}");
			// Queued after the commands, so it clears control states on the dummy already moved
			// into place.
			server(mc, sp -> {
				LivingEntity d = dummy(sp);
				if (d == null)
					return;
				CombatControlService.clearType(d, CombatControlType.HARD_CC);
				CombatControlService.clearMovementLock(d);
				d.resetFallDistance();
			});
		});
	}

	/**
	 * Freezes time and weather, removes earlier camera stands and dummies, then builds the floor
	 * around the player on the server thread.
	 */
	private static void arena(Minecraft mc) {
		command(mc, "time set noon");
		command(mc, "weather clear");
		command(mc, "difficulty normal");
		command(mc, "gamerule doDaylightCycle false");
		command(mc, "gamerule doMobSpawning false");
		command(mc, "kill @e[type=armor_stand,tag=tib_cam]");
		command(mc, "kill @e[tag=" + DUMMY + "]");

		server(mc, sp -> {
			// The origin is the centre of the block under the player, one block above the grass
			// layer.
			Vec3 o = new Vec3(Math.floor(sp.getX()) + 0.5, FLOOR_Y + 1, Math.floor(sp.getZ()) + 0.5);
			MinecraftServer server = sp.level().getServer();
			CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
			int x = (int) Math.floor(o.x);
			int z = (int) Math.floor(o.z);
			// The dirt is filled in slabs along z.
			for (int z0 = z - 30; z0 <= z + 70; z0 += 51)
				server.getCommands().performPrefixedCommand(source,
						String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:dirt", x - 40, FLOOR_Y - 6, z0,
								x + 40, FLOOR_Y - 1, Math.min(z0 + 50, z + 70)));
			// Grass and a 24-block air layer cover x within 40 blocks and z from 30 behind to 70
			// ahead of the origin.
			server.getCommands().performPrefixedCommand(source,
					String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:grass_block", x - 40, FLOOR_Y,
							z - 30, x + 40, FLOOR_Y, z + 70));
			server.getCommands().performPrefixedCommand(source,
					String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:air", x - 40, FLOOR_Y + 1, z - 30,
							x + 40, FLOOR_Y + 24, z + 70));
			// Places the player at the origin facing yaw 0, towards the dummy.
			sp.teleportTo(sp.level(), o.x, o.y, o.z, Set.of(), 0F, 0F, false);

			// Sets the mod's mob game rule to false and records the value read back.
			sp.level().getGameRules().set(BleachcraftGameRules.DISABLE_VANILLA_MOBS.get(), false, server);
			REPORT.put("disable_vanilla_mobs",
					sp.level().getGameRules().get(BleachcraftGameRules.DISABLE_VANILLA_MOBS.get()));
			// A Vindicator with no goals and no movement speed serves as the dummy.
			Vindicator dummy = EntityTypes.VINDICATOR.create(sp.level(), EntitySpawnReason.COMMAND);
			if (dummy != null) {
				dummy.goalSelector.removeAllGoals(g -> true);
				dummy.targetSelector.removeAllGoals(g -> true);
				dummy.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
				dummy.setSilent(true);
				dummy.setPersistenceRequired();
				dummy.addTag(DUMMY);
				dummy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000);
				dummy.setHealth(1000F);
				// Ten blocks ahead of the player, facing back at yaw 180.
				dummy.snapTo(o.x, o.y, o.z + 10, 180F, 0F);
				REPORT.put("dummy_spawned", sp.level().addFreshEntity(dummy));
			}
			// Set last so the cameras and other helpers only see an origin once the arena and
			// dummy are in place.
			origin = o;
		});
	}

	/**
	 * Summons one invisible, gravity-free marker stand per camera, named and tagged tib_<name>,
	 * and turns it to face its look target.
	 */
	private static void cameras(Minecraft mc) {
		Vec3 o = origin;
		// Failing here ends the run through tick()'s catch with a failed report.
		if (o == null)
			throw new IllegalStateException("The arena was not built");
		for (var entry : CAMS.entrySet()) {
			String name = "tib_" + entry.getKey();
			Vec3 at = world(o, entry.getValue()[0]);
			Vec3 look = world(o, entry.getValue()[1]);
			command(mc, String.format(Locale.ROOT,
					"summon armor_stand %.3f %.3f %.3f {Invisible:1b,NoGravity:1b,Marker:1b,CustomName:\"%s\",CustomNameVisible:0b,Tags:[\"tib_cam\",\"%s\"]}",
					at.x, at.y, at.z, name, name));
			command(mc, String.format(Locale.ROOT, "tp @e[tag=%s] %.3f %.3f %.3f facing %.3f %.3f %.3f", name, at.x,
					at.y, at.z, look.x, look.y, look.z));
		}
	}

	/**
	 * Negates x and z offsets, so for the "third" camera the eye at (0, 36, 63) lands 2.25 blocks
	 * up and 3.94 blocks behind the origin, and its target (0, 22, -40) lands 2.5 blocks ahead.
	 */
	private static Vec3 world(Vec3 o, double[] px) {
		return new Vec3(o.x - px[0] / B, o.y + px[1] / B, o.z - px[2] / B);
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		if (OUTPUT.isEmpty() || finished)
			return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null)
			return;
		try {
			// The first tick saves the player's view and volume settings, mutes the master volume
			// and builds the schedule.
			if (ticks++ == 0) {
				Files.createDirectories(Path.of(OUTPUT, "screenshots"));
				savedFov = mc.options.fov().get();
				savedFovEffect = mc.options.fovEffectScale().get();
				savedVolume = mc.options.getSoundSourceOptionInstance(SoundSource.MASTER).get();
				mc.options.getSoundSourceOptionInstance(SoundSource.MASTER).set(0.0D);
				plan();
			}
			// Forced every tick so menus, HUD, clouds and FOV changes cannot spoil a shot.
			mc.gui.setScreen(null);
			if (!mc.gui.hud.isHidden())
				mc.gui.hud.toggle();
			if (mc.options.cloudStatus().get() != CloudStatus.OFF)
				mc.options.cloudStatus().set(CloudStatus.OFF);
			if (mc.options.fov().get() != LAB_FOV)
				mc.options.fov().set(LAB_FOV);
			if (mc.options.fovEffectScale().get() != 0.0D)
				mc.options.fovEffectScale().set(0.0D);

			int t = ticks;
			// Falls back to "third" before any view entry applies.
			var entry = VIEW.floorEntry(t);
			camera(mc, entry == null ? "third" : entry.getValue());
			// Keeps the local player's view fixed at yaw 0 and pitch 0 so every pass shares the
			// same pose.
			mc.player.setYRot(0);
			mc.player.setXRot(0);
			mc.player.yBodyRot = 0;
			mc.player.yHeadRot = 0;

			// Only work planned for exactly this tick runs; a tick skipped by the early return is
			// never replayed.
			List<Consumer<Minecraft>> now = EVENTS.get(t);
			if (now != null)
				for (Consumer<Minecraft> e : now)
					e.accept(mc);
			// Logs only while a step label is set and the tick is inside that step's window.
			if (!label.isEmpty() && t >= logFrom && t <= logTo)
				log(mc);

			// Finishes after 31 ticks past the end with no pending screenshot; the short-circuit
			// stops settle from counting while shots are outstanding.
			if (end > 0 && t > end && pending == 0 && ++settle > 30)
				finish(mc, null);
			// A run still going after 12000 handled ticks ends as a failure through the catch
			// below.
			if (t > 12000)
				throw new IllegalStateException("Audit timeout");
		} catch (Throwable x) {
			finish(mc, x);
		}
	}

	// Records the partial game time of the latest rendered frame.
	@SubscribeEvent
	public static void frame(RenderFrameEvent.Post event) {
		if (OUTPUT.isEmpty() || finished)
			return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null)
			return;
		// Adds the partial tick so shot times carry a fraction, e.g. 245.5 minus a cast tick of
		// 240 gives 5.5.
		lastFrameTime = mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
	}

	// Logs Tiburon and swoosh sounds with their tick relative to the cast.
	@SubscribeEvent
	public static void sound(PlaySoundEvent event) {
		// Ignores events with no original sound, and all events when disabled or finished.
		if (OUTPUT.isEmpty() || finished || event.getOriginalSound() == null)
			return;
		String id = String.valueOf(event.getOriginalSound().getIdentifier());
		// Keeps only ids containing "tiburon" or "swoosh".
		if (!id.contains("tiburon") && !id.contains("swoosh"))
			return;
		Minecraft mc = Minecraft.getInstance();
		long now = mc.level == null ? 0 : mc.level.getGameTime();
		// Each entry reads as the label, the tick since cast (or "?"), then the sound id.
		SOUNDS.add(String.format(Locale.ROOT, "%s t%s %s", label,
				castTick == Long.MIN_VALUE ? "?" : String.valueOf(now - castTick), id));
	}

	// Per-step tick log: dummy state, client clip, water summary and raw pose.
	private static void log(Minecraft mc) {
		// The label is read now so a step change before the server task runs cannot file the line
		// under the next step.
		String step = label;
		var input = HumanoidWeaponAnimations.capture(mc.player);
		String clip = input.action() == null ? "none"
				: input.action().name() + "@" + (mc.level.getGameTime() - input.action().startTick());
		String water = TiburonMovesClient.debugSummary();
		String raw = lastRaw;
		server(mc, sp -> {
			// Time since cast is taken on the server, or -1 before the cast is recorded.
			long t = castTick == Long.MIN_VALUE ? -1 : sp.level().getGameTime() - castTick;
			TICKS.computeIfAbsent(step, k -> new ArrayList<>()).add(String.format(Locale.ROOT, "t%d %s | clip %s | %s | raw %s",
					t, dummyState(sp), clip, water, raw));
		});
	}

	/**
	 * Appends work to the list for that tick; nothing removes entries, so planning a tick twice
	 * runs both.
	 */
	private static void at(int tick, Consumer<Minecraft> work) {
		EVENTS.computeIfAbsent(tick, k -> new ArrayList<>()).add(work);
	}

	/**
	 * A later call for the same tick replaces the earlier camera.
	 */
	private static void view(int tick, String camera) {
		VIEW.put(tick, camera);
	}

	/**
	 * Runs the work on the integrated server thread, looking the player up by UUID there; if the
	 * player is missing the work is skipped.
	 */
	private static void server(Minecraft mc, Consumer<ServerPlayer> work) {
		IntegratedServer server = mc.getSingleplayerServer();
		UUID id = mc.player.getUUID();
		server.execute(() -> {
			ServerPlayer sp = server.getPlayerList().getPlayer(id);
			if (sp != null)
				work.accept(sp);
		});
	}

	/**
	 * Runs a command as the server with its output suppressed, queued on the server thread.
	 */
	private static void command(Minecraft mc, String command) {
		IntegratedServer server = mc.getSingleplayerServer();
		server.execute(() -> server.getCommands().performPrefixedCommand(
				server.createCommandSourceStack().withSuppressedOutput(), command));
	}

	/**
	 * Switches the view to the marker stand whose custom name is tib_<name>, shown in first
	 * person.
	 */
	private static void camera(Minecraft mc, String name) {
		String tag = "tib_" + name;
		// Only stands within 96 blocks of the player are searched; the farthest camera,
		// tsunami_side, sits 56.25 blocks out.
		for (ArmorStand stand : mc.level.getEntitiesOfClass(ArmorStand.class,
				mc.player.getBoundingBox().inflate(96))) {
			if (stand.getCustomName() != null && stand.getCustomName().getString().equals(tag)) {
				mc.setCameraEntity(stand);
				mc.options.setCameraType(CameraType.FIRST_PERSON);
				return;
			}
		}
		// Without a matching stand the view falls back to the player in third-person back view.
		mc.setCameraEntity(mc.player);
		mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
	}

	/**
	 * Sets current reiryoku to 10000 and syncs it so a cast is not refused for lack of energy.
	 */
	private static void fillRei(ServerPlayer sp) {
		var vars = BleachcraftModVariables.get(sp);
		vars.CurrentReiryoku = 10000.0;
		vars.syncPlayerVariables(sp);
	}

	/**
	 * Puts the player back on the origin if it exists and zeroes yaw, pitch, head and body
	 * rotation.
	 */
	private static void face(ServerPlayer sp) {
		Vec3 o = origin;
		if (o != null)
			sp.teleportTo(sp.level(), o.x, o.y, o.z, Set.of(), 0F, 0F, false);
		sp.setYRot(0F);
		sp.setXRot(0F);
		sp.setYHeadRot(0F);
		sp.yBodyRot = 0F;
	}

	/**
	 * Sets the move server's private CAST_IDS counter by reflection; a failure is recorded in the
	 * report instead of stopping the run.
	 */
	private static void seed() {
		try {
			Field field = TiburonMovesServer.class.getDeclaredField("CAST_IDS");
			field.setAccessible(true);
			((AtomicInteger) field.get(null)).set(SEED);
		} catch (ReflectiveOperationException e) {
			REPORT.put("seed_failure", e.toString());
		}
	}

	/**
	 * Finds the first living entity tagged as the dummy within 80 blocks of the player, or null.
	 */
	private static LivingEntity dummy(ServerPlayer sp) {
		List<LivingEntity> found = sp.level().getEntitiesOfClass(LivingEntity.class,
				sp.getBoundingBox().inflate(80), e -> e.entityTags().contains(DUMMY));
		return found.isEmpty() ? null : found.getFirst();
	}

	/**
	 * Counts water blocks in a box of x ±24, z from 16 behind to 40 ahead and y 6 below to 4 above
	 * the floor, 49 by 57 by 11 positions; returns -1 before the arena exists.
	 */
	private static int waterIn(ServerLevel level) {
		Vec3 o = origin;
		if (o == null)
			return -1;
		int n = 0;
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
		for (int x = (int) Math.floor(o.x) - 24; x <= (int) Math.floor(o.x) + 24; x++)
			for (int z = (int) Math.floor(o.z) - 16; z <= (int) Math.floor(o.z) + 40; z++)
				for (int y = FLOOR_Y - 6; y <= FLOOR_Y + 4; y++)
					if (level.getFluidState(pos.set(x, y, z)).is(FluidTags.WATER))
						n++;
		return n;
	}

	/**
	 * Describes the dummy relative to the origin, e.g. "hp 1000.0 at 0.00 0.00 10.00" after a
	 * reset, with CC, LOCK, SLOW and AIR added for active control, movement lock, slowness or
	 * leaving the ground.
	 */
	private static String dummyState(ServerPlayer sp) {
		LivingEntity dummy = dummy(sp);
		Vec3 o = origin;
		if (dummy == null || o == null)
			return "no dummy";
		Vec3 off = dummy.position().subtract(o);
		return String.format(Locale.ROOT, "hp %.1f at %.2f %.2f %.2f%s%s%s%s", dummy.getHealth(), off.x, off.y, off.z,
				CombatControlService.isHardCc(dummy) ? " CC" : "",
				CombatControlService.isMovementLocked(dummy) ? " LOCK" : "",
				dummy.hasEffect(MobEffects.SLOWNESS) ? " SLOW" : "", dummy.onGround() ? "" : " AIR");
	}

	// Report the local player's bone poses: the raw clip pose and the final pose.
	public static void observeRaw(UUID player, String actionName, BoneSnapshots snapshots) {
		// Keeps only snapshots of the local player, prefixed with the action name, and overwrites
		// the previous one.
		if (OUTPUT.isEmpty() || snapshots == null)
			return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.player != null && mc.player.getUUID().equals(player))
			lastRaw = actionName + " " + bones(snapshots);
	}

	public static void observePlayer(UUID player, BoneSnapshots snapshots) {
		if (OUTPUT.isEmpty() || snapshots == null)
			return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.player != null && mc.player.getUUID().equals(player))
			lastFinal = bones(snapshots);
	}

	/**
	 * Lists the two arms, the right item and the body as degrees rounded to whole numbers, e.g. a
	 * rotX of 1.5708 radians prints 90; missing bones are skipped.
	 */
	private static String bones(BoneSnapshots snapshots) {
		StringBuilder out = new StringBuilder();
		for (String bone : new String[] {"bipedRightArm", "bipedLeftArm", "rightItem", "bipedBody"})
			snapshots.get(bone).ifPresent(b -> out.append(String.format(Locale.ROOT, "%s(%.0f %.0f %.0f) ", bone,
					Math.toDegrees(b.getRotX()), Math.toDegrees(b.getRotY()), Math.toDegrees(b.getRotZ()))));
		return out.toString().trim();
	}

	/**
	 * Records a frame's metadata at once and saves its image asynchronously; pending stays raised
	 * until the screenshot callback runs on the client thread.
	 */
	private static void shot(Minecraft mc, String name, String step, String camera, int dt) {
		shotCount++;
		pending++;
		Map<String, Object> f = new LinkedHashMap<>();
		f.put("name", name);
		f.put("step", step);
		f.put("move", castMove);
		f.put("camera", camera);
		f.put("planned_t", dt);
		// Actual time since the cast rounded to three decimals, NaN before the cast is recorded.
		f.put("t", castTick == Long.MIN_VALUE ? Double.NaN
				: Math.round((lastFrameTime - castTick) * 1000.0) / 1000.0);
		var input = HumanoidWeaponAnimations.capture(mc.player);
		f.put("model", input.family() + " " + (input.action() == null ? "none"
				: input.action().name() + " t=" + (mc.level.getGameTime() - input.action().startTick()) + "/"
						+ input.action().durationTicks()));
		f.put("raw", lastRaw);
		f.put("final", lastFinal);
		f.put("water", TiburonMovesClient.debugSummary());
		FRAMES.add(f);
		// The client clip shows its name and elapsed ticks over its duration, or "none" without an
		// action.
		Screenshot.grab(Path.of(OUTPUT).toFile(), name + ".png", mc.gameRenderer.mainRenderTarget(), 1,
				message -> mc.execute(() -> {
					SHOTS.add(name + ": " + message.getString());
					pending--;
				}));
	}

	/**
	 * Marks the run finished first so the handlers stop, then fills the report with status, counts
	 * and logs.
	 */
	private static void finish(Minecraft mc, Throwable failure) {
		finished = true;
		REPORT.put("status", failure == null ? "done" : "failed");
		if (failure != null) {
			REPORT.put("failure", failure.toString());
			BleachcraftMod.LOGGER.error("Tiburon moves audit", failure);
		}
		REPORT.put("batch", TiburonVfxBatch.enabled() ? "on" : "OFF");
		REPORT.put("shots", shotCount);
		REPORT.put("frames", FRAMES);
		REPORT.put("sounds", SOUNDS);
		REPORT.put("ticks", TICKS);
		REPORT.put("screenshots", SHOTS);
		// Restores only the settings saved on the first tick, ignoring failures so the report is
		// still written.
		try {
			if (savedFov > 0)
				mc.options.fov().set(savedFov);
			if (savedFovEffect >= 0)
				mc.options.fovEffectScale().set(savedFovEffect);
			if (savedVolume >= 0)
				mc.options.getSoundSourceOptionInstance(SoundSource.MASTER).set(savedVolume);
		} catch (RuntimeException ignored) {
		}
		try {
			Files.createDirectories(Path.of(OUTPUT));
			// Special float values are enabled because frames taken before a cast hold NaN times,
			// which Gson otherwise refuses to write.
			Files.writeString(Path.of(OUTPUT).resolve("tiburon-moves-audit.json"),
					new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create().toJson(REPORT));
		} catch (Exception e) {
			BleachcraftMod.LOGGER.error("Tiburon moves audit report", e);
		}
		// Closes the client once the report has been written or its failure logged.
		mc.stop();
	}
}
