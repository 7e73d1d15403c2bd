/*
 * Runs a scripted, tick-counted screenshot audit of the Senbonzakura scatter on a single-player
 * client. The client tick handler stages the scene by running server commands at fixed ticks,
 * casts the staged move, and takes screenshots as the blade-break age crosses set thresholds,
 * recording renderer state for each. It then sends M1 input, logs the melee actions that play, and
 * waits for outstanding screenshots before writing a JSON report and stopping the client. Static
 * fields are shared by the tick handler, the screenshot callbacks and the server-thread lambdas,
 * and any thrown failure or timeout ends in the same report path.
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
import net.mcreator.bleachcraft.ability.kendo.KendoAbilityDispatcher;
import net.mcreator.bleachcraft.client.MeleeCombatClient;
import net.mcreator.bleachcraft.client.VisionaryAnimationClient;
import net.mcreator.bleachcraft.client.render.item.ScatteringBladeRenderer;
import net.mcreator.bleachcraft.client.vfx.SenbonzakuraBladeBreak;
import net.mcreator.bleachcraft.network.MeleeCombatInputPayload;
import net.mcreator.bleachcraft.weapon.WeaponDrawService;
import net.mcreator.bleachcraft.zanpakuto.CustomZanpakutoData;
import net.mcreator.bleachcraft.zanpakuto.ZanpakutoVisualState;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Client-side audit of the Senbonzakura scatter: captures screenshots across the scatter and
 * a petal M1 combo, then writes a JSON report and stops the client. Only runs when the
 * bleachcraft.scatterAudit system property names an output directory.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class SenbonzakuraScatterClientAudit {
	/**
	 * An empty value makes every tick return at once, so the audit only runs when the property is
	 * set.
	 */
	private static final String OUTPUT = System.getProperty("bleachcraft.scatterAudit", "");
	/**
	 * Ascending blade-break ages that trigger scatter shots, indexed by shot. For example, an age
	 * of 3.2 with shot at 1 takes "02_scatter_t3_0". At most one shot is taken per tick, so an age
	 * that jumps past several thresholds is caught up over the following ticks.
	 */
	private static final double[] SHOTS = {0.5, 3.0, 5.0, 6.5, 8.0, 9.5, 11.0, 12.5, 20.0, 40.0};
	/**
	 * Insertion-ordered, so JSON keys follow the order in which steps ran. Server-thread lambdas
	 * also put entries here.
	 */
	private static final Map<String, Object> REPORT = new LinkedHashMap<>();
	private static final Map<String, String> DIAG = new LinkedHashMap<>();
	private static final List<String> SHOT_FILES = new ArrayList<>();
	/**
	 * Holds only changes of action; consecutive repeats are collapsed.
	 */
	private static final List<String> M1_CLIPS = new ArrayList<>();
	/**
	 * Counts ticks from the first tick on which level, player and server all exist, and every
	 * scheduled step is keyed to it.
	 */
	private static int ticks;
	private static int shot;
	/**
	 * Number of screenshots whose save callback has not yet run; the report waits until this
	 * reaches zero.
	 */
	private static int pending;
	private static int m1Ticks;
	/**
	 * Counts idle ticks after the M1 phase, and only while no screenshot is pending, because of
	 * short-circuit evaluation.
	 */
	private static int settle;
	private static boolean cast;
	/**
	 * Set by finish so that no later tick does anything.
	 */
	private static boolean finished;

	private SenbonzakuraScatterClientAudit() {
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		if (OUTPUT.isEmpty() || finished)
			return;
		Minecraft mc = Minecraft.getInstance();
		IntegratedServer server = mc.getSingleplayerServer();
		if (mc.level == null || mc.player == null || server == null)
			return;
		try {
			// The post-increment makes the first pass see 0 and create directories. Every later
			// check compares the already-incremented value.
			if (ticks++ == 0)
				Files.createDirectories(Path.of(OUTPUT, "screenshots"));
			// Screens and rotation are reset every tick so that all shots share the same framing.
			mc.gui.setScreen(null);
			mc.player.setYRot(0f);
			mc.player.setXRot(0f);
			mc.player.yBodyRot = 0f;
			UUID id = mc.player.getUUID();
			// View through the nearby camera stand once it exists, otherwise from the front.
			List<ArmorStand> stands = mc.level.getEntitiesOfClass(ArmorStand.class, mc.player.getBoundingBox().inflate(6));
			// The stand summoned at tick 60 is the only one expected within 6 blocks. Until it
			// appears, the front third-person view is used.
			if (!stands.isEmpty()) {
				mc.setCameraEntity(stands.get(0));
				mc.options.setCameraType(CameraType.FIRST_PERSON);
			} else {
				mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
			}

			// Tick 60 runs on the server thread: it sets noon and clear weather, places the camera
			// stand, records race and shikai, and turns battle mode on.
			if (ticks == 60)
				server.execute(() -> {
					ServerPlayer sp = server.getPlayerList().getPlayer(id);
					if (sp == null)
						return;
					CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
					server.getCommands().performPrefixedCommand(source, "time set noon");
					server.getCommands().performPrefixedCommand(source, "weather clear");
					// Face Dev straight ahead and place the camera stand beside him.
					server.getCommands().performPrefixedCommand(source, "execute as Dev at @s run tp @s ~ ~ ~ 0 0");
					server.getCommands().performPrefixedCommand(source,
							"execute at Dev run summon armor_stand ~-2.6 ~0.2 ~1.6 {Invisible:1b,NoGravity:1b,Marker:1b,Tags:[\"scatter_cam\"]}");
					BleachcraftModVariables.PlayerVariables vars = BleachcraftModVariables.get(sp);
					REPORT.put("race", vars.Race);
					REPORT.put("shikai", vars.CurrentShikai);
					// This is a toggle, so it is only called when battle mode is off.
					if (!vars.BattleMode)
						WeaponDrawService.toggleBattleMode(sp);
				});
			// Ten ticks later the stand exists and can be turned to face Dev's eyes.
			if (ticks == 70)
				server.execute(() -> server.getCommands().performPrefixedCommand(
						server.createCommandSourceStack().withSuppressedOutput(),
						"execute as @e[tag=scatter_cam] at @s run tp @s ~ ~ ~ facing entity Dev eyes"));

			// This toggle also runs only when sheathed, so an already drawn weapon stays drawn.
			if (ticks == 90)
				server.execute(() -> {
					ServerPlayer sp = server.getPlayerList().getPlayer(id);
					if (sp != null && BleachcraftModVariables.get(sp).WeaponSheathed)
						WeaponDrawService.toggleWeapon(sp);
				});

			// If the blade is already scattered, cast the staged move once to reassemble it first.
			if (ticks == 120 && CustomZanpakutoData.isBladeHidden(mc.player.getMainHandItem())) {
				REPORT.put("reassembled_first", true);
				server.execute(() -> {
					ServerPlayer sp = server.getPlayerList().getPlayer(id);
					if (sp != null)
						REPORT.put("reassemble_cast", KendoAbilityDispatcher.onStagedMove(sp, 4));
				});
			}

			// The baseline shot comes first on the client; the cast then runs later on the server
			// thread.
			if (ticks == 580 && !cast) { // Capture the baseline, then cast the staged C move.
				grab(mc, "00_before");
				cast = true;
				server.execute(() -> {
					ServerPlayer sp = server.getPlayerList().getPlayer(id);
					if (sp == null)
						return;
					REPORT.put("drawn", !BleachcraftModVariables.get(sp).WeaponSheathed);
					REPORT.put("held", sp.getMainHandItem().toString());
					REPORT.put("staged_c_cast", KendoAbilityDispatcher.onStagedMove(sp, 4));
				});
			}

			// A negative age means the client has no blade break for this player, and it fails
			// every threshold check.
			double age = SenbonzakuraBladeBreak.age(mc.player.getId(), mc.level.getGameTime());
			if (cast && age >= 0 && shot < SHOTS.length && age >= SHOTS[shot]) {
				// For example, shot 0 gives "01_scatter_t0_5".
				String name = String.format("%02d_scatter_t%s", shot + 1, String.valueOf(SHOTS[shot]).replace('.', '_'));
				grab(mc, name);
				ItemStack held = mc.player.getMainHandItem();
				DIAG.put(name, "draw[" + ScatteringBladeRenderer.lastDraw + "] skip[" + ScatteringBladeRenderer.lastSkip
						+ "] held[" + held + " hidden " + CustomZanpakutoData.isBladeHidden(held) + " visual "
						+ ZanpakutoVisualState.resolve(held) + "] clip[" + clipName(mc) + "]");
				shot++;
			}

			// No blade break ever arrived on the client after the cast.
			if (cast && ticks > 600 && age < 0 && shot == 0)
				throw new IllegalStateException("The scatter never reached the client (no blade break)");

			// After the scatter shots, send M1 input and record the melee clips it plays.
			if (shot >= SHOTS.length && m1Ticks < 40) {
				// Input is sent for the first 24 of the 40 M1 ticks. The remaining ticks still
				// record actions so that the combo's end is captured.
				m1Ticks++;
				if (m1Ticks <= 24)
					ClientPacketDistributor.sendToServer(new MeleeCombatInputPayload(true));
				MeleeCombatClient.Action action = MeleeCombatClient.action(id);
				String clip = action == null ? "none" : action.name();
				if (M1_CLIPS.isEmpty() || !M1_CLIPS.get(M1_CLIPS.size() - 1).equals(clip))
					M1_CLIPS.add(clip);
				if (m1Ticks == 6)
					grab(mc, "11_petal_m1");
				if (m1Ticks == 16)
					grab(mc, "12_petal_m1");
			}
			// Once 40 idle ticks pass with no pending screenshot, the report is written.
			if (m1Ticks >= 40 && pending == 0 && ++settle > 40)
				finish(mc, null);
			// This hard cap ends a run that stalls at any stage, and it is reported as a failure.
			if (ticks > 1200)
				throw new IllegalStateException("Audit timeout");
		} catch (Throwable x) {
			// Any error, including the audit's own exceptions, still writes the report and stops
			// the client.
			finish(mc, x);
		}
	}

	/**
	 * Returns the active animation name for the diagnostics, or "none" when no entry is active.
	 */
	private static String clipName(Minecraft mc) {
		VisionaryAnimationClient.Entry entry = VisionaryAnimationClient.getActiveState(mc.player.getId(), mc.level.getGameTime());
		return entry == null ? "none" : entry.animationName;
	}

	private static void grab(Minecraft mc, String name) {
		pending++;
		// The callback hops back to the client thread to record the result and decrement pending.
		// pending is incremented before the grab so the report cannot be written early.
		Screenshot.grab(Path.of(OUTPUT).toFile(), name + ".png", mc.gameRenderer.mainRenderTarget(), 1, message -> mc.execute(() -> {
			SHOT_FILES.add(name + ": " + message.getString());
			pending--;
		}));
	}

	private static void finish(Minecraft mc, Throwable failure) {
		// Set first so that a failure during reporting cannot re-enter through the tick handler.
		finished = true;
		REPORT.put("status", failure == null ? "done" : "failed");
		if (failure != null) {
			REPORT.put("failure", failure.toString());
			BleachcraftMod.LOGGER.error("Senbonzakura scatter audit", failure);
		}
		REPORT.put("screenshots", SHOT_FILES);
		REPORT.put("m1_clips", M1_CLIPS);
		REPORT.put("diagnostics", DIAG);
		try {
			// Creates the directory again so that a report can be written even if the first tick
			// failed before creating it.
			Files.createDirectories(Path.of(OUTPUT));
			Files.writeString(Path.of(OUTPUT).resolve("scatter-audit.json"),
					new GsonBuilder().setPrettyPrinting().create().toJson(REPORT));
		} catch (Exception e) {
			// A write error is only logged, so the client is still stopped.
			BleachcraftMod.LOGGER.error("Senbonzakura scatter audit report", e);
		}
		mc.stop();
	}
}
