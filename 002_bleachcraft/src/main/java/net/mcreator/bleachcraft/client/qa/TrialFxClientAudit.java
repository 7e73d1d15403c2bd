/*
 * Runs an unattended client-side capture pass over trial visual effects, active only when the
 * bleachcraft.trialFxAudit property names an output directory. Each client tick advances a state
 * machine held in static fields. It can first create a flat world from the menu. Once a
 * singleplayer world is loaded it clears the character picker, hides the HUD and clouds, and fixes
 * time, weather and camera through server commands. From tick 160 it plays each effect in turn and
 * screenshots it as its age passes fractions of its length, then writes a JSON report and stops
 * the client.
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
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.characterflow.CharacterFlowService;
import net.mcreator.bleachcraft.client.characterflow.CharacterFlowClient;
import net.mcreator.bleachcraft.client.characterflow.CharacterSelectScreen;
import net.mcreator.bleachcraft.client.trialfx.TrialFxClient;
import net.mcreator.bleachcraft.network.TrialFxPayload;
import net.mcreator.bleachcraft.network.TrialFxPortedNames;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class TrialFxClientAudit {
	/**
	 * An empty value disables the audit: tick returns at once.
	 */
	private static final String OUTPUT = System.getProperty("bleachcraft.trialFxAudit", "");
	private static final boolean CREATE_FLAT = Boolean.getBoolean("bleachcraft.trialFxCreateFlat");
	private static final String FLAT_WORLD = "TrialFxQaFlat";
	private static final float[] SHOTS =
			shots(System.getProperty("bleachcraft.trialFxShots", ""));

	/** Per-effect capture marks; an entry here replaces the default SHOTS for that effect. */
	private static final Map<String, float[]> SHOTS_FOR = Map.of(
			"tobiume", new float[] {0.20f, 0.37f, 0.59f, 0.80f},
			"giant_shader", new float[] {0.109f, 0.356f, 0.578f, 0.829f},
			"impact_shader", new float[] {0.1317f, 0.30f, 0.50f, 0.75f},
			"bankai_ichigo", new float[] {0.268f, 0.30f, 0.50f, 0.75f},
			"kenpachi_shader", new float[] {0.0839f, 0.30f, 0.50f, 0.75f});
	/**
	 * Parses comma-separated fractions of an effect's length, so "0.1, 0.5" gives {0.1f, 0.5f}; a
	 * blank list gives the defaults, and a non-numeric entry throws NumberFormatException while
	 * the class initializes.
	 */
	private static float[] shots(String list) {
		if (list.isBlank())
			return new float[] {0.12f, 0.30f, 0.50f, 0.75f};
		String[] parts = list.split(",");
		float[] out = new float[parts.length];
		for (int i = 0; i < parts.length; i++)
			out[i] = Float.parseFloat(parts[i].trim());
		return out;
	}

	/** Names ending in "_pfx" map to their shot-table key. */
	private static String shotName(String name) {
		// For example "tobiume_pfx" becomes "tobiume", so both variants share the shot marks and
		// camera cases.
		return name.endsWith("_pfx") ? name.substring(0, name.length() - 4) : name;
	}

	/**
	 * Insertion order is kept, so the JSON keys appear in the order they were put.
	 */
	private static final Map<String, Object> REPORT = new LinkedHashMap<>();
	private static final List<String> SHOT_FILES = new ArrayList<>();
	private static final List<String> MISSED = new ArrayList<>();
	private static List<String> effects;
	/**
	 * ticks counts in-world ticks, menuTicks counts menu ticks before the flat world is made,
	 * effect and shot index the current effect and mark, pending counts screenshot saves not yet
	 * reported, and idle counts waiting ticks.
	 */
	private static int ticks, menuTicks, effect, shot, pending, idle;
	private static boolean flatRequested, playing, finished;
	private static double groundY;

	private TrialFxClientAudit() {}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		if (OUTPUT.isEmpty() || finished)
			return;
		Minecraft mc = Minecraft.getInstance();
		// Fires once, after more than 40 ticks on a menu screen with no overlay and no level
		// loaded.
		if (CREATE_FLAT && !flatRequested && mc.level == null && mc.gui.overlay() == null
				&& mc.gui.screen() != null && ++menuTicks > 40) {
			flatRequested = true;
			createFlatWorld(mc);
			return;
		}
		IntegratedServer server = mc.getSingleplayerServer();
		if (mc.level == null || mc.player == null || server == null)
			return;
		try {
			// First in-world tick: trialFxOnly narrows the list, and names not in
			// TrialFxPayload.EFFECTS are dropped.
			if (ticks++ == 0) {
				Files.createDirectories(Path.of(OUTPUT));
				String only = System.getProperty("bleachcraft.trialFxOnly", "");
				effects = only.isBlank() ? TrialFxPortedNames.NAMES
						: Arrays.stream(only.split(",")).map(String::trim)
								.filter(TrialFxPayload.EFFECTS::contains).toList();
				REPORT.put("effects", effects);
				passCharacterSelect(mc);
			}
			if (mc.gui.screen() instanceof CharacterSelectScreen)
				passCharacterSelect(mc);
			// Reapplied every tick, so a screen opened later is closed again and the HUD stays
			// hidden.
			mc.options.pauseOnLostFocus = false;
			mc.gui.setScreen(null);
			if (!mc.gui.hud.isHidden())
				mc.gui.hud.toggle();
			if (mc.options.cloudStatus().get() != CloudStatus.OFF)
				mc.options.cloudStatus().set(CloudStatus.OFF);
			// Ground height at column 0,0 anchors all placement; with groundY 64 the camera sits
			// at y 67.5 looking toward y 65.8.
			if (ticks == 20) {
				groundY = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0);
				REPORT.put("ground_y", groundY);
				command(mc, "time set noon");
				command(mc, "weather clear");
				command(mc, "gamerule advance_time false");
				command(mc, "gamerule doDaylightCycle false");
				command(mc, "gamemode spectator @a");
				command(mc, String.format(Locale.ROOT,
						"tp @a -9.5 %.1f -3.5 facing 0.5 %.1f 6.5",
						groundY + 3.5, groundY + 1.8));
				mc.options.fov().set(55);
				mc.options.fovEffectScale().set(0.0);
			}
			// Repeats the tick-20 teleport shortly before captures begin at tick 160.
			if (ticks == 150)
				command(mc, String.format(Locale.ROOT,
						"tp @a -9.5 %.1f -3.5 facing 0.5 %.1f 6.5",
						groundY + 3.5, groundY + 1.8));
			if (ticks == 158) {
				REPORT.put("camera", String.format(
						"%.2f %.2f %.2f yaw %.1f pitch %.1f",
						mc.player.getX(), mc.player.getY(), mc.player.getZ(),
						mc.player.getYRot(), mc.player.getXRot()));
				REPORT.put("ground_block", mc.level.getBlockState(
						BlockPos.containing(0.5, groundY - 0.5, 0.5)).toString());
			}
			if (ticks < 160)
				return;
			// After the last effect, waits until every screenshot callback has run and then more
			// than 40 further ticks before finishing.
			if (effect >= effects.size()) {
				if (pending == 0 && ++idle > 40)
					finish(mc, null);
				return;
			}
			String name = effects.get(effect);
			// Positions the camera for the effect, then starts it at (0.5, groundY, 0.5); the next
			// ticks poll its age.
			if (!playing) {
				if (shotName(name).equals("clash"))
					command(mc, String.format(Locale.ROOT,
							"tp @a 5.0 %.1f 15.0 facing 0.5 %.1f 0.5",
							groundY + 3.5, groundY + 2.0));
				else if (shotName(name).equals("giant_shader"))
					command(mc, String.format(Locale.ROOT,
							"tp @a -20.5 %.1f -20.5 facing 0.5 %.1f 0.5",
							groundY + 12.0, groundY + 2.0));
				else
					command(mc, String.format(Locale.ROOT,
							"tp @a -9.5 %.1f -3.5 facing 0.5 %.1f 6.5",
							groundY + 3.5, groundY + 1.8));
				command(mc, String.format(Locale.ROOT,
						"bcvfx trial %s 0.5 %.1f 0.5 0", name, groundY));
				playing = true;
				shot = 0;
				idle = 0;
				return;
			}
			float age = TrialFxClient.age(name);
			float length = TrialFxClient.length(name);
			// An effect whose age stays negative with no shot taken for over 100 ticks is recorded
			// as missed and skipped.
			if (age < 0 && shot == 0 && ++idle > 100) {
				MISSED.add(name);
				next();
				return;
			}
			float[] shots = SHOTS_FOR.getOrDefault(shotName(name), SHOTS);
			// Takes at most one shot per tick: with length 40 and mark 0.30 the shot fires once
			// age reaches 12, saved as e.g. 03_name_2.
			if (shot < shots.length && age >= shots[shot] * length) {
				grab(mc, String.format("%02d_%s_%d", effect + 1, name, shot + 1));
				shot++;
			}
			// Once every mark is shot, moves on after the effect's age has read negative for more
			// than 20 ticks; idle is shared with the miss check and reset in next.
			if (shot >= shots.length && age < 0 && ++idle > 20)
				next();
			// 7200 in-world ticks bounds the whole run; the exception is reported as a failure
			// below.
			if (ticks > 7200)
				throw new IllegalStateException("Audit timeout");
		} catch (Throwable error) {
			// Any error ends the run with status "failed".
			finish(mc, error);
		}
	}

	private static void next() {
		effect++;
		playing = false;
		idle = 0;
	}

	private static void command(Minecraft mc, String command) {
		IntegratedServer server = mc.getSingleplayerServer();
		// Runs on the server thread with suppressed output, so the command takes effect after this
		// call returns, not during it.
		server.execute(() -> server.getCommands().performPrefixedCommand(
				server.createCommandSourceStack().withSuppressedOutput(), command));
	}

	private static void createFlatWorld(Minecraft mc) {
		REPORT.put("flat_world_created", FLAT_WORLD);
		// Creates a creative world on the flat preset with a random seed.
		mc.createWorldOpenFlows().createFreshLevel(FLAT_WORLD, new LevelSettings(
				"Trial VFX QA (flat)", GameType.CREATIVE,
				LevelSettings.DifficultySettings.DEFAULT, true, WorldDataConfiguration.DEFAULT),
				WorldOptions.defaultWithRandomSeed(),
				registries -> registries.lookupOrThrow(Registries.WORLD_PRESET)
						.getOrThrow(WorldPresets.FLAT).value().createWorldDimensions(),
				mc.gui.screen());
	}

	/** Dismiss the character picker for the audited player. */
	private static void passCharacterSelect(Minecraft mc) {
		IntegratedServer server = mc.getSingleplayerServer();
		UUID id = mc.player.getUUID();
		// The server half runs on the server thread and looks the player up by UUID, doing nothing
		// if absent; the client then drops its own hold and closes the screen.
		server.execute(() -> {
			ServerPlayer sp = server.getPlayerList().getPlayer(id);
			if (sp == null)
				return;
			CharacterFlowService.close(sp);
			CharacterFlowService.releaseHold(sp);
		});
		CharacterFlowClient.dropHold();
		mc.gui.setScreen(null);
	}

	private static void grab(Minecraft mc, String name) {
		// Counted before the grab and uncounted in the save callback on the client thread, so
		// finishing waits for files to be written.
		pending++;
		Screenshot.grab(Path.of(OUTPUT).toFile(), name + ".png",
				mc.gameRenderer.mainRenderTarget(), 1, message -> mc.execute(() -> {
					SHOT_FILES.add(name + ": " + message.getString());
					pending--;
				}));
	}

	private static void finish(Minecraft mc, Throwable failure) {
		// Set first so later ticks return at once; the report is written on success and failure
		// alike, a write error is only logged, and the client stops either way.
		finished = true;
		REPORT.put("status", failure == null ? "done" : "failed");
		if (failure != null) {
			REPORT.put("failure", failure.toString());
			BleachcraftMod.LOGGER.error("Trial VFX audit", failure);
		}
		REPORT.put("missed", MISSED);
		REPORT.put("screenshots", SHOT_FILES);
		try {
			Files.createDirectories(Path.of(OUTPUT));
			Files.writeString(Path.of(OUTPUT).resolve("trial-fx-audit.json"),
					new GsonBuilder().setPrettyPrinting().create().toJson(REPORT));
		} catch (Exception e) {
			BleachcraftMod.LOGGER.error("Trial VFX audit report", e);
		}
		mc.stop();
	}
}
