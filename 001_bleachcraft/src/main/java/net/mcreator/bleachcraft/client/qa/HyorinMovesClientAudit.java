/*
 * Drives a scripted audit of the Hyorinmaru moves from client ticks, but only when an output
 * directory is configured. On the first usable tick, plan() fills EVENTS and VIEW, both keyed by
 * audit tick. Each later tick picks the latest scheduled camera, aims or straightens the player,
 * and runs that tick's queued work. World changes go through server() and command(), which queue
 * tasks on the integrated server thread, while screenshots are taken on the client. Results gather
 * in REPORT, DIAG and SHOTS until finish() writes them as JSON and stops the client; arena must
 * run before cameras and resets because they read origin.
 */
package net.mcreator.bleachcraft.client.qa;

import com.google.gson.GsonBuilder;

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
import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftGameRules;
import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruBankaiServer;
import net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruMovesServer;
import net.mcreator.bleachcraft.client.VisionaryAnimationClient;
import net.mcreator.bleachcraft.client.vfx.HyorinMovesClient;
import net.mcreator.bleachcraft.server.AwakenServerHandler;
import net.mcreator.bleachcraft.weapon.WeaponDrawService;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.client.CameraType;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side visual audit of the Hyorinmaru moves.
 *
 * <p>Builds a flat arena with a tagged villager dummy and fixed armour-stand
 * cameras, casts each move on a tick schedule, takes screenshots from the
 * chosen cameras and writes a JSON report to the directory named by the
 * {@code bleachcraft.hyorinMovesAudit} system property.</p>
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class HyorinMovesClientAudit {
	/**
	 * An empty value turns the audit off, because tick() returns at once; otherwise screenshots
	 * and the JSON report are written under this directory.
	 */
	private static final String OUTPUT = System.getProperty("bleachcraft.hyorinMovesAudit", "");
	// Optional comma-separated move list, to audit one effect at a time.
	private static final List<String> ONLY = Arrays.stream(
			System.getProperty("bleachcraft.hyorinMovesOnly", "").split(",")).map(String::trim)
			.filter(s -> !s.isEmpty()).toList();
	// How far the ground drops past the cliff edge.
	private static final int CLIFF_DROP = 12;
	// Distance from the origin, along z, at which the cliff starts.
	private static final int CLIFF_EDGE = 3;
	/**
	 * Absolute height of the arena floor; origin sits one block above it, so the player and dummy
	 * stand on the grass.
	 */
	private static final int FLOOR_Y = 160;
	/**
	 * Tag that every selector and dummy() use to find the target; arena kills anything carrying it
	 * before spawning a fresh villager, so a rerun still has one dummy.
	 */
	private static final String DUMMY = "hm_dummy";

	/**
	 * Each row holds a label, a camera offset and a look-at offset, both relative to origin;
	 * cameras() summons a stand named "hm_" + label, and camera() finds it by that name. For
	 * example, "side" sits 8 blocks along x at z 5 and looks back at (0, 1.3, 5), halfway to a
	 * dummy placed at z 10.
	 */
	private static final Object[][] CAMERAS = {
			// label            camera at (x,y,z)            look at
			{"side",           new double[]{8.0, 2.4, 5.0},  new double[]{0.0, 1.3, 5.0}},
			{"front",          new double[]{2.0, 2.0, 8.0},  new double[]{0.0, 1.5, 0.0}},
			{"back",           new double[]{-1.6, 2.6, -4.0}, new double[]{0.0, 1.4, 6.0}},
			{"behind",         new double[]{-8.0, 9.0, -12.0}, new double[]{0.0, 4.0, 14.0}},
			{"wide",           new double[]{16.0, 7.0, 2.0}, new double[]{0.0, 5.0, 11.0}},
			{"high",           new double[]{9.0, 11.0, -6.0}, new double[]{0.0, 2.0, 4.0}},
			{"close",          new double[]{-1.8, 1.7, 3.8}, new double[]{0.0, 1.9, 0.0}},
			{"rear",           new double[]{0.6, 2.4, -6.0}, new double[]{0.0, 1.8, 0.0}},
			{"hit",            new double[]{4.0, 2.0, 1.0},  new double[]{0.0, 1.2, 1.2}},
			// Views for a dummy standing close to the player.
			{"zside",          new double[]{9.0, 2.4, -3.0}, new double[]{0.0, 1.3, -3.0}},
			{"zclose",         new double[]{2.2, 1.8, 3.0},  new double[]{0.0, 1.2, 0.0}},
			// Views looking down past the cliff edge.
			{"cliff",          new double[]{20.0, 0.5, 5.0}, new double[]{0.0, -6.0, 11.0}},
			{"cliffhigh",      new double[]{-6.0, 6.0, -10.0}, new double[]{0.0, -8.0, 14.0}},
	};
	// Scheduled work, keyed by audit tick.
	private static final TreeMap<Integer, List<Consumer<Minecraft>>> EVENTS = new TreeMap<>();

	/**
	 * Camera label that takes effect from a tick onward; tick() uses floorEntry, so a view holds
	 * until a later entry replaces it.
	 */
	private static final TreeMap<Integer, String> VIEW = new TreeMap<>();
	/**
	 * Keeps insertion order, so the JSON lists entries in the order they were recorded.
	 */
	private static final Map<String, Object> REPORT = new LinkedHashMap<>();
	/**
	 * One diagnostic line per screenshot, keyed by the shot name.
	 */
	private static final Map<String, String> DIAG = new LinkedHashMap<>();
	/**
	 * Messages from the screenshot callbacks, appended on the client thread through mc.execute.
	 */
	private static final List<String> SHOTS = new ArrayList<>();
	/**
	 * Written on the server thread by arena and read on the client thread, hence volatile; it
	 * stays null until the arena exists, and fixtures that need it return early while it is null.
	 */
	private static volatile Vec3 origin;
	/**
	 * Counts only ticks on which the world and integrated server exist, so schedule numbers are
	 * measured from that point; the first pass that runs events sees 1.
	 */
	private static int ticks;
	/**
	 * Screenshots requested but not yet reported back; finishing waits for this to reach zero.
	 */
	private static int pending;
	/**
	 * Zero until plan() sets it, which keeps the finishing check in tick() switched off.
	 */
	private static int end;
	private static int shotCount;
	// Tick range during which the player is turned to face the dummy.
	private static int aimFrom = -1;
	/**
	 * Both bounds are inclusive; while both are -1 the window never matches, because t starts at
	 * 1.
	 */
	private static int aimTo = -1;
	/**
	 * Counts ticks past end on which no capture was pending; it is never reset, so those ticks add
	 * up.
	 */
	private static int settle;
	/**
	 * Once set, tick() does nothing more.
	 */
	private static boolean finished;

	private HyorinMovesClientAudit() {
	}

	/**
	 * Each move helper takes its start tick m and returns the tick where the next one may start,
	 * so a move filtered out by ONLY takes no time.
	 */
	private static void plan() {
		// Arena at tick 40 leaves 20 ticks for its server task, which sets origin, to run before
		// cameras reads it at tick 60.
		at(40, HyorinMovesClientAudit::arena);
		at(60, HyorinMovesClientAudit::cameras);
		// Unlock the mode, fill its meter and enter battle mode.
		at(80, mc -> server(mc, sp -> {
			BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
			vars.ModeUnlocked = true;
			vars.ModeMeter = 600.0;
			vars.syncPlayerVariables(sp);
			// Race and shikai are recorded as they stand before the awakening step at tick 130.
			REPORT.put("race", vars.Race);
			REPORT.put("shikai", vars.CurrentShikai);
			if (!vars.BattleMode) {
				WeaponDrawService.toggleBattleMode(sp);
			}
		}));
		// Draw the weapon if it is sheathed.
		at(100, mc -> server(mc, sp -> {
			if (BleachcraftModVariables.get(sp).WeaponSheathed) {
				WeaponDrawService.toggleWeapon(sp);
			}
		}));
		// Record the held item's tier and awaken to Shikai if it is not there yet.
		at(130, mc -> {
			String tier = CustomZanpakutoData.getTier(mc.player.getMainHandItem());
			REPORT.put("tier_before", tier + " " + mc.player.getMainHandItem());
			// The literal's equals also handles a null tier, which triggers awakening as well.
			if (!"shikai".equals(tier)) {
				server(mc, AwakenServerHandler::onAwakenPressed);
			}
		});
		// Ticks before any move's first shot use this view.
		view(0, "side");

		// The first move starts at 190, so its reset at 178 runs after the setup steps.
		int m = 190;
		// Arguments run first, so move() schedules the cast and shots before aimedAt adds its
		// 40-tick aim window at the same tick; the next start becomes 190 + 130 = 320.
		if (want("dragon")) m = aimedAt(m, 40, move(m, "01_dragon", "hyorinmaru_c", 10.0, 130,
				6, "side", 14, "side", 20, "front", 26, "front", 30, "side", 33, "side", 36, "side", 44, "side", 80, "side"));
		if (want("dragon_aimed")) m = dragonAimed(m);
		if (want("shihai")) m = move(m, "02_shihai", "hyorinmaru_x", 10.0, 60,
				5, "back", 9, "behind", 14, "behind", 20, "behind", 26, "wide", 34, "side");
		if (want("shihai_cliff")) m = shihaiCliff(m);
		if (want("ryusenka")) m = move(m, "03_ryusenka", "hyorinmaru_z", 7.0, 50,
				3, "side", 6, "side", 9, "back", 12, "side", 15, "side", 18, "side", 24, "side");
		if (want("hyoheki")) m = move(m, "04_hyoheki", "hyorinmaru_g", 8.0, 100,
				5, "side", 10, "back", 20, "front", 50, "side", 91, "side", 94, "side");
		if (want("koori_no_ha")) m = kooriNoHa(m);
		if (want("passive")) m = passive(m);
		// Any single Bankai art needs the Bankai release first.
		List<String> bankaiMoves = List.of("tenso", "shinku", "shinku_track", "hyakkaso", "jujika", "zanhyo");
		// With an empty ONLY, want("bankai") is true, so the release is scheduled exactly once.
		if (want("bankai") || bankaiMoves.stream().anyMatch(ONLY::contains)) {
			m = bankai(m);
		}
		if (want("tenso")) m = move(m, "20_tenso", "hyorinmaru_c", 6.0, 210,
				12, "high", 30, "high", 61, "side", 91, "side", 140, "high", 152, "side", 172, "side", 195, "high");
		if (want("shinku")) m = move(m, "21_shinku", "hyorinmaru_x", 10.0, 140,
				6, "side", 12, "side", 18, "back", 30, "side", 45, "side", 60, "side", 72, "side", 95, "side");
		if (want("shinku_track")) m = shinkuTrack(m);
		if (want("hyakkaso")) m = move(m, "22_hyakkaso", "hyorinmaru_z", 12.0, 150,
				8, "wide", 16, "wide", 30, "wide", 46, "side", 60, "side", 72, "wide", 76, "wide", 100, "wide", 132, "wide");
		if (want("jujika")) m = move(m, "23_jujika", "hyorinmaru_g", 10.0, 100,
				5, "side", 10, "side", 12, "wide", 15, "wide", 30, "wide", 50, "front", 81, "wide");
		if (want("zanhyo")) m = move(m, "24_zanhyo", "hyorinmaru_r", 3.0, 70,
				1, "zside", 4, "zside", 10, "zclose", 30, "zclose", 49, "zside", 52, "zside", 58, "zside");

		// tick() begins its finishing countdown only once the audit tick passes this point.
		end = m + 10;
	}

	/**
	 * Casts Dragon while the dummy slides sideways and closer, with the player
	 * turned to face it throughout.
	 */
	private static int dragonAimed(int m) {
		String label = "01a_dragon_aimed";
		// The reset runs 12 ticks before the cast, so the player and the dummy, 10 blocks ahead,
		// are in place when the cast fires.
		reset(m - 12, 10.0);
		at(m, mc -> server(mc, sp -> {
			fillRei(sp);
			REPORT.put(label + "_cast", HyorinmaruMovesServer.tryUse(sp, 1, "hyorinmaru_c"));
		}));
		// The window starts at the audit tick on which this runs, which equals m.
		at(m, mc -> {
			aimFrom = ticks;
			aimTo = ticks + 40;
		});
		// Slide the dummy 6 blocks sideways and 3 blocks closer, one step per tick.
		for (int k = 0; k <= 16; k++) {
			// u runs from 0 to 1 in 17 steps; at k = 8, u = 0.5 and the dummy stands at x + 3, z +
			// 8.5.
			final double u = k / 16.0;
			// The slide covers ticks m + 8 to m + 24, inside the aim window that ends at m + 40.
			final int tick = m + 8 + k;
			at(tick, mc -> {
				Vec3 o = origin;
				if (o != null) {
					command(mc, String.format(Locale.ROOT, "tp @e[tag=%s] %.3f %.2f %.3f 180 0",
							DUMMY, o.x + 6.0 * u, o.y, o.z + 10.0 - 3.0 * u));
				}
			});
		}
		shots(m, label, 14, "high", 24, "high", 28, "high", 31, "high", 34, "high", 38, "side", 44, "high", 80, "high");
		at(m + 100, mc -> server(mc, sp -> REPORT.put(label + "_dummy", dummyState(sp))));
		// Leaves 30 ticks after the state record at m + 100 before the next move's reset.
		return m + 130;
	}

	/** Faces the player at the dummy for {@code ticks2} ticks from {@code m}, then returns {@code length}. */
	private static int aimedAt(int m, int ticks2, int length) {
		// The window starts when this runs, at tick m, and includes tick m + ticks2.
		at(m, mc -> {
			aimFrom = ticks;
			aimTo = ticks + ticks2;
		});
		return length;
	}

	private static boolean want(String key) {
		// Names must match exactly after trimming; an empty list enables every move.
		return ONLY.isEmpty() || ONLY.contains(key);
	}

	/**
	 * Casts Shihai with the ground cut away past the edge and the dummy standing
	 * on the lower floor, then restores the ground.
	 */
	private static int shihaiCliff(int m) {
		String label = "03c_shihai_cliff";
		// The cut is queued before the reset at the same tick, so the lower floor exists before
		// the dummy is moved onto it.
		at(m - 12, mc -> cliff(mc, true));
		// A dummyY of -12 matches CLIFF_DROP: the dummy lands at FLOOR_Y - 11, standing on the
		// lower floor 9 blocks out, past the edge at 3.
		reset(m - 12, 9.0, -12.0);
		at(m, mc -> server(mc, sp -> {
			fillRei(sp);
			REPORT.put(label + "_cast", HyorinmaruMovesServer.tryUse(sp, 1, "hyorinmaru_x"));
		}));
		shots(m, label, 6, "cliff", 9, "cliff", 12, "cliff", 15, "cliff",
				19, "cliff", 24, "cliffhigh", 30, "cliff", 38, "cliff");
		at(m + 46, mc -> server(mc, sp -> REPORT.put(label + "_dummy", dummyState(sp))));
		// The ground is restored at m + 50, before the next move's reset at (m + 66) - 12 = m +
		// 54.
		at(m + 50, mc -> cliff(mc, false));
		return m + 66;
	}

	/** Cuts the floor away past the cliff edge and lays a lower floor, or undoes it. */
	private static void cliff(Minecraft mc, boolean cut) {
		Vec3 o = origin;
		if (o == null) {
			return;
		}
		// Block coordinates of the origin, which sits at a block centre; the fill spans the
		// arena's width along x and its far z limit.
		int x = (int) Math.floor(o.x);
		int z = (int) Math.floor(o.z);
		// Floor level past the edge: cleared when cutting, restored otherwise.
		command(mc, String.format(Locale.ROOT, "fill %d %d %d %d %d %d %s",
				x - 40, FLOOR_Y, z + CLIFF_EDGE, x + 40, FLOOR_Y, z + 50, cut ? "minecraft:air" : "minecraft:grass_block"));
		// Lower floor: laid when cutting, removed otherwise.
		command(mc, String.format(Locale.ROOT, "fill %d %d %d %d %d %d %s",
				x - 40, FLOOR_Y - CLIFF_DROP, z + CLIFF_EDGE, x + 40, FLOOR_Y - CLIFF_DROP, z + 50, cut ? "minecraft:grass_block" : "minecraft:air"));
	}

	/**
	 * Casts Shinku while the dummy slides sideways and closer, with the player
	 * turned to face it throughout.
	 */
	private static int shinkuTrack(int m) {
		String label = "21t_shinku_track";
		reset(m - 12, 10.0);
		at(m, mc -> server(mc, sp -> {
			fillRei(sp);
			REPORT.put(label + "_cast", HyorinmaruMovesServer.tryUse(sp, 1, "hyorinmaru_x"));
		}));
		at(m, mc -> {
			aimFrom = ticks;
			aimTo = ticks + 80;
		});
		// Thirty-seven positions over ticks m + 14 to m + 50, all inside the 80-tick aim window;
		// at k = 18, u = 0.5 and the dummy stands at x + 3.5, z + 8.5.
		for (int k = 0; k <= 36; k++) {
			final double u = k / 36.0;
			final int tick = m + 14 + k;
			at(tick, mc -> {
				Vec3 o = origin;
				if (o != null) {
					command(mc, String.format(Locale.ROOT, "tp @e[tag=%s] %.3f %.2f %.3f %.0f 0",
							DUMMY, o.x + 7.0 * u, o.y, o.z + 10.0 - 3.0 * u, 180.0));
				}
			});
		}
		shots(m, label, 12, "high", 20, "high", 28, "high", 36, "high",
				44, "side", 52, "high", 60, "high", 75, "side");
		at(m + 90, mc -> server(mc, sp -> REPORT.put(label + "_dummy", dummyState(sp))));
		return m + 140;
	}

	/**
	 * shots2 alternates tick offsets and camera labels; the cast result from tryUse for slot 1 is
	 * recorded under label_cast.
	 */
	private static int move(int m, String label, String abilityId, double dummyAt, int length, Object... shots2) {
		reset(m - 12, dummyAt);
		at(m, mc -> server(mc, sp -> {
			fillRei(sp);
			REPORT.put(label + "_cast", HyorinmaruMovesServer.tryUse(sp, 1, abilityId));
		}));
		shots(m, label, shots2);
		// Record the dummy's state shortly before the next move's reset.
		at(m + length - 14, mc -> server(mc, sp -> REPORT.put(label + "_dummy", dummyState(sp))));
		return m + length;
	}

	private static int kooriNoHa(int m) {
		String label = "05_koori_no_ha";
		// The dummy stands 11 blocks ahead for this move.
		reset(m - 12, 11.0);
		at(m, mc -> server(mc, sp -> {
			fillRei(sp);
			REPORT.put(label + "_cast", HyorinmaruMovesServer.tryUse(sp, 1, "hyorinmaru_r"));
		}));
		shots(m, label, 3, "side", 6, "side", 8, "wide",
				11, "wide", 14, "wide", 20, "wide", 27, "wide", 32, "high");
		at(m + 40, mc -> server(mc, sp -> REPORT.put(label + "_dummy", dummyState(sp))));
		return m + 56;
	}

	/**
	 * Five melee hits, ten ticks apart, on a dummy standing just in front of the
	 * player, each passed to the passive's melee hook.
	 */
	private static int passive(int m) {
		String label = "06_passive";
		// At 2.2 blocks the dummy is inside melee reach of the player.
		reset(m - 12, 2.2);
		for (int k = 0; k < 5; k++) {
			// A per-iteration copy so the lambda can capture the hit number.
			final int n = k;
			at(m + k * 10, mc -> server(mc, sp -> {
				LivingEntity dummy = dummy(sp);
				// The swing happens even without a dummy, and the report records whether each hit
				// found one.
				sp.swing(InteractionHand.MAIN_HAND, true);
				if (dummy != null) {
					HyorinmaruMovesServer.onMeleeHit(sp, dummy);
				}
				REPORT.put(label + "_hit" + (n + 1), dummy != null);
			}));
		}
		// Each shot lands three ticks after its hit at m, m + 10, ... m + 40.
		shots(m, label, 3, "hit", 13, "hit", 23, "hit", 33, "hit", 43, "hit", 52, "side", 80, "hit");
		at(m + 96, mc -> server(mc, sp -> REPORT.put(label + "_dummy", dummyState(sp))));
		return m + 110;
	}

	private static int bankai(int m) {
		String label = "10_bankai";
		reset(m - 12, 10.0);
		// Awaken while sneaking releases Bankai.
		at(m, mc -> server(mc, sp -> {
			// Sneaking is set only around the awaken call, then cleared, so later steps run
			// unsneaked.
			sp.setShiftKeyDown(true);
			AwakenServerHandler.onAwakenPressed(sp);
			sp.setShiftKeyDown(false);
			REPORT.put(label + "_released", HyorinmaruBankaiServer.hasAnyState(sp));
		}));
		shots(m, label, 9, "close", 16, "side", 23, "close", 31, "side",
				45, "side", 70, "front", 76, "side", 82, "rear", 88, "close");
		// Take off and rise a little, recording whether flight is allowed.
		at(m + 96, mc -> server(mc, sp -> {
			sp.getAbilities().flying = true;
			sp.onUpdateAbilities();
			sp.teleportTo(sp.getX(), sp.getY() + 2.5, sp.getZ());
			REPORT.put(label + "_mayfly", sp.getAbilities().mayfly);
		}));
		// These rear views follow the takeoff at m + 96.
		shots(m, label, 118, "rear", 123, "rear", 129, "rear", 134, "side");
		at(m + 140, mc -> server(mc, sp -> {
			sp.getAbilities().flying = false;
			sp.onUpdateAbilities();
			// Whether Bankai is still active after flight is switched off at m + 140.
			REPORT.put(label + "_active", HyorinmaruBankaiServer.isActive(sp));
		}));
		return m + 170;
	}

	// ------------------------------------------------------------------ fixtures

	private static void reset(int at, double dummyAt) {
		reset(at, dummyAt, 0.0);
	}

	/**
	 * The commands run on the server in the order they are queued: player, dummy, dummy effects,
	 * dummy data, then player effects.
	 */
	private static void reset(int at, double dummyAt, double dummyY) {
		at(at, mc -> {
			Vec3 o = origin;
			if (o == null) {
				return;
			}
			// Targets the player named Dev; a yaw of 0 faces +z, toward the dummy.
			command(mc, String.format(Locale.ROOT, "tp Dev %.2f %.2f %.2f 0 0",
					o.x, o.y, o.z));
			// A yaw of 180 turns the dummy to face -z, back toward the player.
			command(mc, String.format(Locale.ROOT, "tp @e[tag=%s] %.2f %.2f %.2f 180 0",
					DUMMY, o.x, o.y + dummyY, o.z + dummyAt));
			command(mc, "effect clear @e[tag=" + DUMMY + "]");
			// Full health and zero motion, so each move starts on an undamaged, still target.
			command(mc, "data merge entity @e[tag=" + DUMMY + ",limit=1] {Health:1000f,Motion:[0d,0d,0d]}");
			command(mc, "effect clear Dev");
		});
	}

	private static void shots(int m, String label, Object... shots2) {
		// Steps through offset and label pairs; a trailing odd element is ignored.
		for (int i = 0; i + 1 < shots2.length; i += 2) {
			int dt = (Integer) shots2[i];
			String cam = (String) shots2[i + 1];
			// The view switches 3 ticks before the capture; a later call for the same tick
			// replaces the earlier camera.
			view(m + dt - 3, cam);
			// For example, label 02_shihai, offset 9 and camera behind give 02_shihai_t009_behind.
			String name = String.format(Locale.ROOT, "%s_t%03d_%s", label, dt, cam);
			at(m + dt, mc -> shot(mc, name));
		}
	}

	private static void arena(Minecraft mc) {
		command(mc, "time set noon");
		command(mc, "weather clear");
		command(mc, "gamerule doDaylightCycle false");
		command(mc, "gamerule doWeatherCycle false");
		command(mc, "gamerule doMobSpawning false");
		// Removes cameras and dummies left by an earlier run, so cameras() and the spawn below do
		// not duplicate them.
		command(mc, "kill @e[type=armor_stand,tag=hm_cam]");
		command(mc, "kill @e[tag=" + DUMMY + "]");
		command(mc, "execute as Dev run setelement hyorinmaru");
		server(mc, sp -> {
			// Flat grass floor with clear air above it, centred on the player.
			Vec3 o = new Vec3(Math.floor(sp.getX()) + 0.5, FLOOR_Y + 1.0, Math.floor(sp.getZ()) + 0.5);
			MinecraftServer server = sp.level().getServer();
			CommandSourceStack src = server.createCommandSourceStack().withSuppressedOutput();
			int x = (int) Math.floor(o.x);
			int z = (int) Math.floor(o.z);
			// These fills run directly inside this server task rather than through command(), so
			// they are done before the teleport that follows.
			server.getCommands().performPrefixedCommand(src, String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:grass_block",
					x - 40, FLOOR_Y, z - 30, x + 40, FLOOR_Y, z + 50));
			// Only the layer directly above the floor is cleared.
			server.getCommands().performPrefixedCommand(src, String.format(Locale.ROOT, "fill %d %d %d %d %d %d minecraft:air",
					x - 40, FLOOR_Y + 1, z - 30, x + 40, FLOOR_Y + 1, z + 50));
			sp.teleportTo(sp.level(), o.x, o.y, o.z, Set.of(), 0.0F, 0.0F, false);
			sp.level().getGameRules().set(BleachcraftGameRules.DISABLE_VANILLA_MOBS.get(), false, server);
			// A still, silent villager with high health serves as the target dummy.
			Villager dummy = EntityTypes.VILLAGER.create(sp.level(), EntitySpawnReason.COMMAND);
			if (dummy != null) {
				dummy.setNoAi(true);
				dummy.setSilent(true);
				dummy.setPersistenceRequired();
				dummy.addTag(DUMMY);
				// Max health is raised first, because setHealth is capped at the maximum.
				dummy.getAttribute(Attributes.MAX_HEALTH).setBaseValue(1000.0);
				dummy.setHealth(1000.0F);
				// Placed 10 blocks ahead along +z, facing the player.
				dummy.snapTo(o.x, o.y, o.z + 10.0, 180.0F, 0.0F);
				dummy.setYHeadRot(180.0F);
				dummy.setYBodyRot(180.0F);
				REPORT.put("dummy_spawned", sp.level().addFreshEntity(dummy));
			}
			// origin is set last, after the floor and dummy, so later fixtures see a finished
			// arena.
			origin = o;
			REPORT.put("origin", String.format(Locale.ROOT, "%.1f %.1f %.1f", o.x, o.y, o.z));
		});
	}

	private static void cameras(Minecraft mc) {
		// Cameras are invisible marker armour stands placed relative to the arena origin.
		Vec3 o = origin;
		if (o == null) {
			// The exception reaches the catch in tick(), which ends the audit with a failed
			// report.
			throw new IllegalStateException("The arena was not built");
		}
		for (Object[] cam : CAMERAS) {
			String name = "hm_" + cam[0];
			double[] at = (double[]) cam[1];
			double[] look = (double[]) cam[2];
			// Marker stands have no hitbox, the name lets camera() find the stand, and the tags
			// serve the tp below and the kill in arena.
			command(mc, String.format(Locale.ROOT,
					"summon armor_stand %.2f %.2f %.2f {Invisible:1b,NoGravity:1b,Marker:1b,CustomName:\"%s\",CustomNameVisible:0b,Tags:[\"hm_cam\",\"%s\"]}",
					o.x + at[0], o.y + at[1], o.z + at[2], name, name));
			// The facing form turns the stand so its first-person view points at the look-at
			// offset.
			command(mc, String.format(Locale.ROOT, "tp @e[tag=%s] %.2f %.2f %.2f facing %.2f %.2f %.2f",
					name, o.x + at[0], o.y + at[1], o.z + at[2], o.x + look[0], o.y + look[1], o.z + look[2]));
		}
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		if (OUTPUT.isEmpty() || finished) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		// Nothing runs, and no tick is counted, until a world and the integrated server exist.
		if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null) {
			return;
		}
		try {
			// The post-increment makes the first usable pass build the schedule; Screenshot.grab
			// saves into a screenshots folder under OUTPUT, which is created here.
			if (ticks++ == 0) {
				Files.createDirectories(Path.of(OUTPUT, "screenshots"));
				plan();
			}
			// Keep the captures clean: no open screen, no HUD.
			mc.gui.setScreen(null);
			if (!mc.gui.hud.isHidden()) {
				mc.gui.hud.toggle();
			}
			// Turn clouds off.
			if (mc.options.cloudStatus().get() != CloudStatus.OFF) {
				mc.options.cloudStatus().set(CloudStatus.OFF);
			}
			int t = ticks;
			// If no view applies yet, the side camera is used.
			var view = VIEW.floorEntry(t);
			camera(mc, view == null ? "side" : view.getValue());
			// While aiming, face the client player at the dummy; otherwise face straight ahead.
			LivingEntity seen = t >= aimFrom && t <= aimTo ? clientDummy(mc) : null;
			if (seen != null) {
				// Aims at 60% of the dummy's height, measured from the eyes.
				Vec3 to = seen.position().add(0.0, seen.getBbHeight() * 0.6, 0.0).subtract(mc.player.getEyePosition());
				// A yaw of atan2(-dx, dz) gives 0 for a target straight ahead on +z and -90 for
				// one on +x; the pitch is negative when the target is above the eyes.
				float yaw = (float) Math.toDegrees(Math.atan2(-to.x, to.z));
				float pitch = (float) -Math.toDegrees(Math.atan2(to.y, Math.hypot(to.x, to.z)));
				mc.player.setYRot(yaw);
				mc.player.setXRot(pitch);
				mc.player.yHeadRot = yaw;
				// Turn the server player towards the dummy as well.
				server(mc, sp -> {
					LivingEntity d = dummy(sp);
					if (d == null) {
						return;
					}
					Vec3 v = d.position().add(0.0, d.getBbHeight() * 0.6, 0.0).subtract(sp.getEyePosition());
					float y = (float) Math.toDegrees(Math.atan2(-v.x, v.z));
					float x = (float) -Math.toDegrees(Math.atan2(v.y, Math.hypot(v.x, v.z)));
					sp.setYRot(y);
					sp.setXRot(x);
					sp.setYHeadRot(y);
				});
			} else {
				// Outside the window the player faces +z with level pitch.
				mc.player.setYRot(0.0F);
				mc.player.setXRot(0.0F);
				mc.player.yBodyRot = 0.0F;
				mc.player.yHeadRot = 0.0F;
			}

			// Scheduled work runs after the camera and aim for this tick are set, in the order it
			// was added.
			List<Consumer<Minecraft>> now = EVENTS.get(t);
			if (now != null) {
				for (Consumer<Minecraft> e : now) {
					e.accept(mc);
				}
			}
			// After the plan ends, wait until every queued capture has been saved,
			// then let a further 30 ticks pass before finishing.
			if (end > 0 && t > end) {
				// Captures still pending hold the countdown, and settle only grows on ticks when
				// none are.
				if (pending == 0 && ++settle > 30) {
					finish(mc, null);
				}
			}
			// A hard cap of 3200 audit ticks, ending in a failed report.
			if (t > 3200) {
				throw new IllegalStateException("Audit timeout");
			}
		} catch (Throwable x) {
			finish(mc, x);
		}
	}

	private static void at(int tick, Consumer<Minecraft> work) {
		// Several tasks at one tick run in the order they were added.
		EVENTS.computeIfAbsent(tick, t -> new ArrayList<>()).add(work);
	}

	private static void view(int tick, String camera) {
		VIEW.put(tick, camera);
	}

	private static void server(Minecraft mc, Consumer<ServerPlayer> work) {
		IntegratedServer server = mc.getSingleplayerServer();
		// The player is looked up by UUID inside the task, and the work is skipped if that player
		// is no longer on the server.
		UUID id = mc.player.getUUID();
		// Runs on the server thread with the server-side player.
		server.execute(() -> {
			ServerPlayer sp = server.getPlayerList().getPlayer(id);
			if (sp != null) {
				work.accept(sp);
			}
		});
	}

	private static void command(Minecraft mc, String command) {
		IntegratedServer server = mc.getSingleplayerServer();
		// Runs later on the server thread with a server command source and no chat output.
		server.execute(() -> server.getCommands().performPrefixedCommand(
				server.createCommandSourceStack().withSuppressedOutput(), command));
	}

	private static void camera(Minecraft mc, String name) {
		String tag = "hm_" + name;
		// Finds the stand within 64 blocks whose custom name is "hm_" + name.
		for (ArmorStand stand : mc.level.getEntitiesOfClass(ArmorStand.class, mc.player.getBoundingBox().inflate(64.0))) {
			if (stand.getCustomName() != null && stand.getCustomName().getString().equals(tag)) {
				mc.setCameraEntity(stand);
				mc.options.setCameraType(CameraType.FIRST_PERSON);
				return;
			}
		}
		// With no matching stand, for example before cameras() has run, the view falls back to the
		// player in third-person front view.
		mc.setCameraEntity(mc.player);
		mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
	}

	private static void fillRei(ServerPlayer sp) {
		BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
		// Runs before each cast so reiryoku never blocks a move.
		vars.CurrentReiryoku = 10000.0;
		vars.syncPlayerVariables(sp);
	}

	private static LivingEntity clientDummy(Minecraft mc) {
		List<Villager> found = mc.level.getEntitiesOfClass(Villager.class, mc.player.getBoundingBox().inflate(40.0));
		// Returns null when no villager is near, which turns aiming off for that tick.
		return found.isEmpty() ? null : found.getFirst();
	}

	private static LivingEntity dummy(ServerPlayer sp) {
		List<LivingEntity> found = sp.level().getEntitiesOfClass(LivingEntity.class,
				sp.getBoundingBox().inflate(48.0), e -> e.entityTags().contains(DUMMY));
		return found.isEmpty() ? null : found.getFirst();
	}

	private static String dummyState(ServerPlayer sp) {
		LivingEntity dummy = dummy(sp);
		Vec3 o = origin;
		if (dummy == null || o == null) {
			return "no dummy";
		}
		// Offsets are relative to origin, so a dummy at its reset spot 10 blocks ahead reads 0.00
		// 0.00 10.00.
		Vec3 off = dummy.position().subtract(o);
		return String.format(Locale.ROOT, "health %.1f at %.2f %.2f %.2f effects %s",
				dummy.getHealth(), off.x, off.y, off.z, dummy.getActiveEffects().stream()
						.map(e -> e.getEffect().getRegisteredName() + " " + e.getAmplifier()).toList());
	}

	private static void shot(Minecraft mc, String name) {
		// Diagnostics are captured when the shot is requested, not when the file is written.
		DIAG.put(name, HyorinMovesClient.debugSummary() + " | clip " + clipName(mc)
				+ " | held " + mc.player.getMainHandItem());
		shotCount++;
		// Paired with the decrement in the callback; tick() waits for the count to reach zero
		// before finishing.
		pending++;
		Screenshot.grab(Path.of(OUTPUT).toFile(), name + ".png", mc.gameRenderer.mainRenderTarget(), 1,
				message -> mc.execute(() -> {
					SHOTS.add(name + ": " + message.getString());
					pending--;
				}));
	}

	private static String clipName(Minecraft mc) {
		// Reports the animation active for the client player at the current game time, or none.
		VisionaryAnimationClient.Entry entry = VisionaryAnimationClient.getActiveState(mc.player.getId(), mc.level.getGameTime());
		return entry == null ? "none" : entry.animationName;
	}

	private static void finish(Minecraft mc, Throwable failure) {
		// Set first, so no further ticks run even if the report write fails.
		finished = true;
		REPORT.put("status", failure == null ? "done" : "failed");
		if (failure != null) {
			REPORT.put("failure", failure.toString());
			BleachcraftMod.LOGGER.error("Hyorinmaru moves audit", failure);
		}
		REPORT.put("shots", shotCount);
		REPORT.put("screenshots", SHOTS);
		REPORT.put("diagnostics", DIAG);
		try {
			// A write failure is logged, and the client still stops.
			Files.createDirectories(Path.of(OUTPUT));
			Files.writeString(Path.of(OUTPUT).resolve("hyorin-moves-audit.json"),
					new GsonBuilder().setPrettyPrinting().create().toJson(REPORT));
		} catch (Exception e) {
			BleachcraftMod.LOGGER.error("Hyorinmaru moves audit report", e);
		}
		mc.stop();
	}

}
