/*
 * Drives a fixed, tick-numbered script on the client that sets up a singleplayer scene, triggers
 * the Daiguren release and its later stages, and captures screenshots from named armor-stand
 * cameras. Each client tick, `tick` compares a running counter against scheduled tick numbers.
 * Server-side changes are queued onto the integrated server thread through `server` and `command`.
 * Captures go through `shot` and `grab`, which record diagnostics and count unfinished screenshots
 * in `pending`. `finish` waits until `pending` is zero, then writes `REPORT`, `SHOTS` and `DIAG`
 * as JSON and stops the client.
 */
package net.mcreator.bleachcraft.client.qa;

import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.ability.hyorinmaru.HyorinmaruBankaiServer;
import net.mcreator.bleachcraft.client.VisionaryAnimationClient;
import net.mcreator.bleachcraft.client.vfx.DaigurenClient;
import net.mcreator.bleachcraft.client.vfx.DaigurenMotion;
import net.mcreator.bleachcraft.server.AwakenServerHandler;
import net.mcreator.bleachcraft.weapon.WeaponDrawService;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Scripted client-side capture of the Daiguren release, run only when the
 * bleachcraft.daigurenAudit system property names an output directory.
 * Writes screenshots and a JSON report, then stops the client.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class DaigurenClientAudit {
	/**
	 * An empty value turns the whole audit off, because `tick` returns at once.
	 */
	private static final String OUTPUT = System.getProperty("bleachcraft.daigurenAudit", "");
	/**
	 * Offsets in ticks after `RELEASE + 1`, paired by index with `RELEASE_CAMS`; both arrays must
	 * keep the same length.
	 */
	private static final int[] RELEASE_SHOTS = {3, 6, 9, 11, 14, 17, 20, 23, 26, 29, 31, 33, 36, 42, 50, 58};
	private static final String[] RELEASE_CAMS = {"dg_close", "dg_side", "dg_close", "dg_side",
			"dg_front", "dg_side", "dg_front", "dg_side", "dg_front", "dg_side", "dg_close", "dg_side",
			"dg_front", "dg_side", "dg_front", "dg_close"};
	/**
	 * Script anchors in ticks: `SETUP` is 60 and `RELEASE` is 220, so the first release shot falls
	 * on tick 224 (220 + 1 + 3).
	 */
	private static final int SETUP = 60;
	private static final int RELEASE = 220;
	/**
	 * Insertion-ordered, so the JSON keys come out in the order they were recorded.
	 */
	private static final Map<String, Object> REPORT = new LinkedHashMap<>();
	private static final Map<String, String> DIAG = new LinkedHashMap<>();
	private static final List<String> SHOTS = new ArrayList<>();
	/**
	 * `ticks` counts only the ticks that reached the script; `pending` counts screenshots whose
	 * callback has not run yet.
	 */
	private static int ticks;
	private static int pending;
	private static boolean finished;

	private DaigurenClientAudit() {}

	/**
	 * Runs `work` later on the server thread, after finding the player again by UUID there; if
	 * that player is gone, nothing happens.
	 */
	private static void server(Minecraft mc, java.util.function.Consumer<ServerPlayer> work) {
		IntegratedServer server = mc.getSingleplayerServer();
		UUID id = mc.player.getUUID();
		server.execute(() -> {
			ServerPlayer sp = server.getPlayerList().getPlayer(id);
			if (sp != null) work.accept(sp);
		});
	}

	/**
	 * Queues a command on the server with a suppressed-output source, so it runs after this tick
	 * rather than immediately.
	 */
	private static void command(Minecraft mc, String command) {
		IntegratedServer server = mc.getSingleplayerServer();
		server.execute(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(), command));
	}

	/**
	 * Picks the armor stand within 16 blocks whose custom name equals `tag` and views through it
	 * in first person. If none is found, for example before the stands are summoned, it falls back
	 * to the player in third-person front view.
	 */
	private static void camera(Minecraft mc, String tag) {
		for (ArmorStand stand : mc.level.getEntitiesOfClass(ArmorStand.class, mc.player.getBoundingBox().inflate(16))) {
			if (stand.getCustomName() != null && stand.getCustomName().getString().equals(tag)) {
				mc.setCameraEntity(stand);
				mc.options.setCameraType(net.minecraft.client.CameraType.FIRST_PERSON);
				return;
			}
		}
		mc.setCameraEntity(mc.player);
		mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_FRONT);
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		// Ticks before a world and integrated server exist are skipped and not counted, so tick 1
		// is the first playable tick.
		if (OUTPUT.isEmpty() || finished) return;
		var mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null) return;
		try {
			// Made once on the first counted tick; the screenshot grabber writes its images into
			// this subfolder of the output directory.
			if (ticks++ == 0) Files.createDirectories(Path.of(OUTPUT, "screenshots"));
			mc.gui.setScreen(null);
			int t = ticks;
			if (t == SETUP) {
				command(mc, "time set noon");
				command(mc, "weather clear");
				command(mc, "kill @e[type=armor_stand,tag=dg_cam]");
				command(mc, "execute as Dev at @s run tp @s ~ ~ ~ 0 0");
				// Each row holds a camera tag, a spawn offset relative to the player, and an aim
				// point used ten ticks later.
				var cams = new String[][] {
						{"dg_front", "~2.6 ~1.8 ~6.0", "~ ~2.2 ~"},
						{"dg_back", "~0.6 ~2.4 ~-6.0", "~ ~1.8 ~"},
						{"dg_side", "~6.2 ~1.8 ~0.4", "~ ~2.0 ~"},
						{"dg_petals", "~0.3 ~2.9 ~-3.2", "~ ~2.6 ~-0.5"},
						{"dg_close", "~-1.8 ~1.7 ~3.8", "~ ~1.9 ~"}
				};
				for (String[] cam : cams) {
					command(mc, "execute at Dev run summon armor_stand " + cam[1]
							+ " {Invisible:1b,NoGravity:1b,Marker:1b,CustomName:\"" + cam[0]
							+ "\",CustomNameVisible:0b,Tags:[\"dg_cam\",\"" + cam[0] + "\"]}");
				}
				command(mc, "execute as Dev run setelement hyorinmaru");
				server(mc, sp -> {
					var vars = BleachcraftModVariables.get(sp);
					vars.ModeUnlocked = true;
					vars.ModeMeter = 600.0;
					vars.syncPlayerVariables(sp);
					REPORT.put("race", vars.Race);
					REPORT.put("shikai", vars.CurrentShikai);
					if (!vars.BattleMode) WeaponDrawService.toggleBattleMode(sp);
				});
			}
			// Stands summoned at `SETUP` are turned toward their aim points here, once the summon
			// commands have had time to run.
			if (t == SETUP + 10) {
				var cams2 = new String[][] {
						{"dg_front", "~2.6 ~1.8 ~6.0", "~ ~2.2 ~"},
						{"dg_back", "~0.6 ~2.4 ~-6.0", "~ ~1.8 ~"},
						{"dg_side", "~6.2 ~1.8 ~0.4", "~ ~2.0 ~"},
						{"dg_petals", "~0.3 ~2.9 ~-3.2", "~ ~2.6 ~-0.5"},
						{"dg_close", "~-1.8 ~1.7 ~3.8", "~ ~1.9 ~"}
				};
				for (String[] aim : cams2) {
					command(mc, "execute at Dev run tp @e[tag=" + aim[0] + "] " + aim[1] + " facing " + aim[2]);
				}
			}
			if (t == SETUP + 30) {
				server(mc, sp -> {
					if (BleachcraftModVariables.get(sp).WeaponSheathed) WeaponDrawService.toggleWeapon(sp);
				});
			}
			// Awaken is pressed once only if the held item does not already report the "shikai"
			// tier.
			if (t == SETUP + 60) {
				String tier = CustomZanpakutoData.getTier(mc.player.getMainHandItem());
				REPORT.put("tier_before", tier + " " + mc.player.getMainHandItem());
				if (!"shikai".equals(tier)) server(mc, sp -> AwakenServerHandler.onAwakenPressed(sp));
			}
			// The loop walks backward and keeps overwriting `cam`, so it ends on the earliest shot
			// whose tick is still ahead. At t = 225, the shot at offset 6 (tick 227) wins, which
			// gives "dg_side". After tick 279, no shot matches and `cam` stays "dg_front". The
			// stage blocks below override this choice.
			String cam = "dg_front";
			for (int i = RELEASE_SHOTS.length - 1; i >= 0; i--) {
				if (t <= RELEASE + 1 + RELEASE_SHOTS[i]) cam = RELEASE_CAMS[i];
			}
			camera(mc, cam);
			mc.player.setYRot(0f);
			mc.player.yBodyRot = 0f;
			if (t == RELEASE - 10) {
				grab(mc, "00_before");
				REPORT.put("held_before", mc.player.getMainHandItem().toString() + " tier " + CustomZanpakutoData.getTier(mc.player.getMainHandItem()));
			}
			// The sneak flag is held only around the awaken press, then cleared.
			if (t == RELEASE) {
				server(mc, sp -> {
					sp.setShiftKeyDown(true);
					AwakenServerHandler.onAwakenPressed(sp);
					sp.setShiftKeyDown(false);
					REPORT.put("released", HyorinmaruBankaiServer.hasAnyState(sp));
				});
			}
			// Names are built from the index, the offset and the camera tag without its first
			// three characters; index 0 gives "01_release_t03_close".
			for (int i = 0; i < RELEASE_SHOTS.length; i++) {
				if (t == RELEASE + 1 + RELEASE_SHOTS[i]) {
					shot(mc, String.format("%02d_release_t%02d_%s", i + 1, RELEASE_SHOTS[i], RELEASE_CAMS[i].substring(3)));
				}
			}
			// `f` is tick 300. Each shot is taken one tick after its camera window opens.
			int f = RELEASE + 80;
			if (t == f) shot(mc, "20_formed_front");
			if (t == f + 2) camera(mc, "dg_side");
			if (t >= f + 2 && t < f + 6) camera(mc, "dg_side");
			if (t == f + 5) shot(mc, "21_formed_side");
			if (t >= f + 6 && t < f + 10) camera(mc, "dg_back");
			if (t == f + 9) shot(mc, "22_formed_back");
			if (t >= f + 14 && t < f + 18) camera(mc, "dg_close");
			if (t == f + 17) shot(mc, "24_formed_close");
			// Ticks 310–313 use the player's own back view instead of a stand.
			if (t >= f + 10 && t < f + 14) {
				mc.setCameraEntity(mc.player);
				mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
			}
			if (t == f + 13) shot(mc, "23_formed_f5");
			// The player is lifted 2.5 blocks so that flight starts clear of the ground.
			if (t == f + 20) server(mc, sp -> {
				sp.getAbilities().flying = true;
				sp.onUpdateAbilities();
				sp.teleportTo(sp.getX(), sp.getY() + 2.5, sp.getZ());
				REPORT.put("mayfly", sp.getAbilities().mayfly);
			});
			if (t >= f + 20 && t < f + 70) camera(mc, "dg_back");
			if (t == f + 45) shot(mc, "30_flight_back_a");
			if (t == f + 51) shot(mc, "31_flight_back_b");
			if (t == f + 57) shot(mc, "32_flight_back_c");
			if (t == f + 70) server(mc, sp -> {
				sp.getAbilities().flying = false;
				sp.onUpdateAbilities();
			});
			// The petal stage starts at tick 410, with four steps 40 ticks apart.
			int p0 = f + 110;
			if (t >= p0 - 5) camera(mc, "dg_petals");
			for (int k = 0; k < 4; k++) {
				int at = p0 + k * 40;
				int melt = k + 1;
				// For step k = 0, `melt` is 1 and the fraction is 11/12 − 0.01 ≈ 0.9067, which is
				// about 544 when the start value is 600.
				if (t == at) server(mc, sp -> setMeterFraction(sp, (12.0 - melt) / 12.0 - 0.01));
				if (t == at + 4) shot(mc, String.format("4%d_petal%d_crack", k, melt));
				if (t == at + 14) shot(mc, String.format("4%d_petal%d_fall", k, melt));
			}
			// `e0` is tick 590; the meter is set to zero there.
			int e0 = p0 + 180;
			if (t >= e0 - 5) camera(mc, "dg_front");
			if (t == e0 - 2) shot(mc, "50_before_end");
			if (t == e0) server(mc, sp -> setMeterFraction(sp, 0.0));
			if (t == e0 + 4) shot(mc, "51_end_t3");
			if (t == e0 + 10) shot(mc, "52_end_t9");
			if (t == e0 + 18) shot(mc, "53_end_t17");
			if (t == e0 + 40) shot(mc, "54_after");
			// `settle` rises only once every screenshot callback has returned, so finishing needs
			// 31 such ticks after tick 630, that is tick 661 at the earliest.
			if (t > e0 + 40 && pending == 0 && ++settle > 30) finish(mc, null);
			// The throw goes to the catch below, which records a failed run.
			if (t > 2400) throw new IllegalStateException("Audit timeout");
		} catch (Throwable x) {
			finish(mc, x);
		}
	}

	private static int settle;

	/**
	 * Scales the stored start value, which defaults to 600, and clamps the result at zero before
	 * syncing it to the client.
	 */
	private static void setMeterFraction(ServerPlayer sp, double fraction) {
		var vars = BleachcraftModVariables.get(sp);
		double start = sp.getPersistentData().getDoubleOr("bc_hyor_bankai_meter_start", 600.0);
		vars.ModeMeter = Math.max(0, start * fraction);
		vars.syncPlayerVariables(sp);
	}

	/**
	 * Records the per-part ice counts, the held item, the flying state and the active clip before
	 * the capture. An absent armor result is recorded as "no ice".
	 */
	private static void shot(Minecraft mc, String name) {
		DaigurenMotion.Armor armor = DaigurenClient.armor(mc.player, 0f);
		DIAG.put(name, armor == null ? "no ice" : "body " + armor.body().size()
				+ " rightArm " + armor.rightArm().size() + " leftArm " + armor.leftArm().size()
				+ " legs " + armor.rightLeg().size() + "/" + armor.leftLeg().size()
				+ " held " + mc.player.getMainHandItem() + " flying " + mc.player.getAbilities().flying
				+ " clip " + clipName(mc));
		grab(mc, name);
	}

	private static String clipName(Minecraft mc) {
		VisionaryAnimationClient.Entry entry = VisionaryAnimationClient.getActiveState(mc.player.getId(), mc.level.getGameTime());
		return entry == null ? "none" : entry.animationName;
	}

	/**
	 * The callback is sent back to the client thread, so `SHOTS` and `pending` change there.
	 */
	private static void grab(Minecraft mc, String name) {
		pending++;
		Screenshot.grab(Path.of(OUTPUT).toFile(), name + ".png", mc.gameRenderer.mainRenderTarget(), 1, message -> mc.execute(() -> {
			SHOTS.add(name + ": " + message.getString());
			pending--;
		}));
	}

	/**
	 * `finished` is set first so that later ticks do nothing. The client stops even if writing the
	 * report fails.
	 */
	private static void finish(Minecraft mc, Throwable failure) {
		finished = true;
		REPORT.put("status", failure == null ? "done" : "failed");
		if (failure != null) {
			REPORT.put("failure", failure.toString());
			BleachcraftMod.LOGGER.error("Daiguren audit", failure);
		}
		REPORT.put("screenshots", SHOTS);
		REPORT.put("diagnostics", DIAG);
		try {
			Files.createDirectories(Path.of(OUTPUT));
			Files.writeString(Path.of(OUTPUT).resolve("daiguren-audit.json"),
					new GsonBuilder().setPrettyPrinting().create().toJson(REPORT));
		} catch (Exception e) {
			BleachcraftMod.LOGGER.error("Daiguren audit report", e);
		}
		mc.stop();
	}
}
