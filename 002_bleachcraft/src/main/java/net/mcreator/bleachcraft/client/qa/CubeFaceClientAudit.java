/*
 * Runs a scripted visual check of cube-style faces when the bleachcraft.cubeFaceAudit property
 * names an output directory. The client tick handler first waits on the menu and creates a flat
 * creative world. Once the world and the integrated server exist, it clears stray screens and
 * steps through PLAN, one act per tick, honouring the shared wait countdown. Acts change client
 * options, queue appearance changes and teleports on the server thread, record CHECKS and request
 * screenshots that raise the pending counter. After the last act and the last screenshot callback,
 * finish writes the JSON report and stops the client.
 */
package net.mcreator.bleachcraft.client.qa;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.client.customization.CustomizationSections;
import net.mcreator.bleachcraft.client.menu.BleachCharacterScreen;
import net.mcreator.bleachcraft.story.npc.StoryNpcDefinition;
import net.minecraft.client.CameraType;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Client-side cube-face audit, enabled with -Dbleachcraft.cubeFaceAudit=<dir>.
 * It creates a flat creative world, runs a fixed plan of acts and writes the
 * screenshots plus a JSON report into that directory, then stops the client.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class CubeFaceClientAudit {

	/**
	 * An empty value disables the audit: tick returns at once on every call.
	 */
	private static final String OUTPUT = System.getProperty("bleachcraft.cubeFaceAudit", "");
	private static final String FLAT_WORLD = "CubeFaceQaFlat";
	/**
	 * Insertion order is kept so the JSON report lists its keys in the order they were put.
	 */
	private static final Map<String, Object> REPORT = Collections.synchronizedMap(new LinkedHashMap<>());
	private static final Map<String, Boolean> CHECKS = new LinkedHashMap<>();
	private static final List<String> SHOT_FILES = new ArrayList<>();
	private static final List<String> STEPS = new ArrayList<>();
	private static final List<Act> PLAN = new ArrayList<>();

	/**
	 * Counts ticks once a world, player and server exist. Zero triggers the one-time setup, and
	 * the count drives the overall timeout.
	 */
	private static int ticks;
	private static int menuTicks;
	/**
	 * Ticks spent in the current act, reset when it completes. Ticks skipped by the wait countdown
	 * are not counted.
	 */
	private static int actTicks;
	/**
	 * Ticks to skip before the next act or the finish. Acts may set it, and a completed act always
	 * leaves at least 10.
	 */
	private static int wait;
	private static int act;
	/**
	 * Screenshots requested but not yet confirmed. finish is only called once this is back to
	 * zero.
	 */
	private static int pending;
	private static boolean flatRequested;
	private static boolean finished;
	/**
	 * Floored player height taken by the first act. NPC spawns and every tp use it as the Y
	 * coordinate, so the camera and the row share one ground level.
	 */
	private static double groundY;

	private CubeFaceClientAudit() {
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		if (OUTPUT.isEmpty() || finished)
			return;
		Minecraft mc = Minecraft.getInstance();
		// Wait a moment on the menu, then create the flat world once.
		if (!flatRequested && mc.level == null && mc.gui.overlay() == null && mc.gui.screen() != null
				&& ++menuTicks > 40) {
			// The flag is set before the world is requested, so it is asked for only once even
			// while the level is still loading.
			flatRequested = true;
			createFlatWorld(mc);
			return;
		}
		IntegratedServer server = mc.getSingleplayerServer();
		// Nothing below runs until a singleplayer world is up. The acts need the integrated server
		// to run commands and change appearance data.
		if (mc.level == null || mc.player == null || server == null)
			return;
		try {
			// The first in-world tick creates the output directory and clears the character flow
			// before any act runs.
			if (ticks++ == 0) {
				Files.createDirectories(Path.of(OUTPUT));
				passCharacterSelect(mc);
			}
			// Dismiss the character-select screen whenever it shows up.
			if (mc.gui.screen() instanceof net.mcreator.bleachcraft.client.characterflow.CharacterSelectScreen) {
				passCharacterSelect(mc);
			}
			// An unfocused window must not turn the capture into a menu screenshot.
			mc.options.pauseOnLostFocus = false;
			// Close any screen other than the character creator.
			if (mc.gui.screen() != null && !(mc.gui.screen() instanceof net.mcreator.bleachcraft.client.menu.BleachCharacterScreen)) {
				mc.gui.setScreen(null);
			}
			// Only writes the option when it differs, so the setting is not rewritten every tick.
			if (mc.options.cloudStatus().get() != CloudStatus.OFF) {
				mc.options.cloudStatus().set(CloudStatus.OFF);
			}
			// At the game's 20 ticks per second, this caps the whole run at about five minutes.
			if (ticks > 6000)
				throw new IllegalStateException("Audit timeout in act " + act);
			if (wait > 0) {
				wait--;
				return;
			}
			// Waiting for pending to reach zero makes sure every screenshot callback has added its
			// line before the report is written.
			if (act >= PLAN.size()) {
				if (pending == 0)
					finish(mc, null);
				return;
			}
			// An act that keeps returning false, such as waiting for a screen, fails on its 801st
			// attempt.
			if (++actTicks > 800)
				throw new IllegalStateException("Act " + act + " never finished");
			if (PLAN.get(act).run(mc)) {
				STEPS.add("act " + act + " done at tick " + ticks);
				act++;
				actTicks = 0;
				// Math.max keeps a longer wait set by the act itself, for example 200 in the first
				// act.
				wait = Math.max(wait, 10);
			}
		} catch (Throwable x) {
			finish(mc, x);
		}
	}

	/**
	 * Builds the acts in run order. An act that returns true advances the plan, and one that
	 * returns false is retried on the next tick.
	 */
	private static void plan() {
		PLAN.add(mc -> {
			IntegratedServer server = mc.getSingleplayerServer();
			UUID id = mc.player.getUUID();
			// Read on the client before the server task runs, so the spawns and the teleport below
			// use this value.
			groundY = Math.floor(mc.player.getY());
			mc.options.setCameraType(CameraType.FIRST_PERSON);
			mc.options.fov().set(70);
			style(false);
			// One real NPC per cube face, derived from the game's own mapping,
			// then placed by the game's own spawner.
			List<StoryNpcDefinition> row = new ArrayList<>();
			// For each face 1 to 5, the first human, non-silhouette definition that maps to it is
			// taken. A face with no match leaves the row shorter and fails the check below.
			for (int face = 1; face <= 5; face++) {
				for (StoryNpcDefinition definition : net.mcreator.bleachcraft.story.npc.StoryNpcs.all()) {
					if (definition.body() == StoryNpcDefinition.Body.HUMAN && !definition.look().silhouette()
							&& net.mcreator.bleachcraft.customization.CubeFaces
									.fromClassicEyes(definition.look().eyes(), definition.look().female()) == face) {
						row.add(definition);
						break;
					}
				}
			}
			REPORT.put("row", row.stream().map(d -> d.id() + " eyes " + d.look().eyes() + " -> face "
					+ net.mcreator.bleachcraft.customization.CubeFaces.fromClassicEyes(d.look().eyes(),
							d.look().female())).toList());
			CHECKS.put("one NPC per cube face", row.size() == 5);
			// Runs later on the server thread. The 200-tick wait set below gives the spawns and
			// the teleport time to reach the client.
			server.execute(() -> {
				ServerPlayer sp = server.getPlayerList().getPlayer(id);
				ServerLevel level = sp.level();
				server.getCommands().performPrefixedCommand(sp.createCommandSourceStack().withSuppressedOutput(),
						"time set noon");
				server.getCommands().performPrefixedCommand(sp.createCommandSourceStack().withSuppressedOutput(),
						"gamerule doDaylightCycle false");
				server.getCommands().performPrefixedCommand(sp.createCommandSourceStack().withSuppressedOutput(),
						"weather clear");
				server.getCommands().performPrefixedCommand(sp.createCommandSourceStack().withSuppressedOutput(),
						"gamerule doMobSpawning false");
				for (int i = 0; i < row.size(); i++) {
					net.minecraft.world.entity.Entity placed = net.mcreator.bleachcraft.story.npc.StoryNpcPlacement.spawn(
							level, row.get(i), new net.minecraft.world.phys.Vec3(-2.4 + 1.2 * i + 0.5, groundY, 0.5),
							0.0F, null);
					// With AI off and yaw 0 (facing +z), every NPC keeps facing the camera. The
					// camera stands at z 3.1 looking back with yaw 180.
					if (placed instanceof net.minecraft.world.entity.Mob mob) {
						mob.setNoAi(true);
						mob.setYRot(0.0F);
						mob.setYHeadRot(0.0F);
						mob.setYBodyRot(0.0F);
					}
				}
				tp(server, sp, 0.5, 3.1, 180.0F, 5.0F);
			});
			wait = 200;
			return true;
		});
		// Check that the cube face model and clips loaded and that the player's
		// appearance data is at version 1.
		PLAN.add(mc -> {
			// Check results do not stop the plan; a false value only turns the final status into
			// "checks failed".
			CHECKS.put("cube face model loaded", !com.geckolib.cache.GeckoLibResources
					.getBakedModels().getModel(id("cube_head_faces")).isMissingno());
			CHECKS.put("face clips loaded", net.mcreator.bleachcraft.client.render.player.CubeFaceClips.get("face_idle") != null);
			net.mcreator.bleachcraft.data.AppearanceVariables own =
					net.mcreator.bleachcraft.data.AppearanceVariables.get(mc.player);
			CHECKS.put("player appearance migrated", own.AppearanceVersion == 1);
			grab(mc, "01_row_classic");
			return true;
		});
		PLAN.add(mc -> {
			// The style switch and the short wait are in their own act, so the next frame is
			// rendered in cube style before the shot.
			style(true);
			wait = 4;
			return true;
		});
		PLAN.add(mc -> {
			grab(mc, "02_row_cube");
			return true;
		});
		PLAN.add(mc -> {
			// The teleport is queued on the server, and the 6-tick wait lets it reach the client
			// before the near shot.
			look(mc, 0.5, 2.2, 180.0F, 0.0F);
			mc.options.fov().set(45);
			wait = 6;
			return true;
		});
		PLAN.add(mc -> {
			grab(mc, "02b_row_cube_near");
			return true;
		});
		PLAN.add(mc -> {
			look(mc, 0.5, 1.45, 180.0F, 4.0F);
			mc.options.fov().set(30);
			wait = 6;
			return true;
		});
		// Shots 03 and 04 come from the same spot, one in cube style and one in classic, for
		// comparison.
		PLAN.add(mc -> {
			grab(mc, "03_close_cube");
			style(false);
			wait = 4;
			return true;
		});
		PLAN.add(mc -> {
			grab(mc, "04_close_classic");
			style(true);
			return true;
		});
		// Far shot of the row.
		PLAN.add(mc -> {
			look(mc, 0.5, 21.0, 180.0F, 2.0F);
			mc.options.fov().set(30);
			wait = 20;
			return true;
		});
		PLAN.add(mc -> {
			grab(mc, "05_row_far_cube");
			return true;
		});
		// The server sets face 2 with red lashes; the player is then viewed
		// from the front in third person.
		PLAN.add(mc -> {
			IntegratedServer server = mc.getSingleplayerServer();
			UUID id = mc.player.getUUID();
			server.execute(() -> {
				ServerPlayer sp = server.getPlayerList().getPlayer(id);
				net.mcreator.bleachcraft.data.AppearanceVariables appearance =
						net.mcreator.bleachcraft.data.AppearanceVariables.get(sp);
				appearance.CubeFace = 2.0;
				appearance.LashR = 220.0;
				appearance.LashG = 30.0;
				appearance.LashB = 40.0;
				appearance.syncAppearance(sp);
			});
			// x 8.5 puts the player clear of the row, which spans x -1.9 to 2.9. With the front
			// third-person camera, the player's own face is photographed.
			look(mc, 8.5, 10.5, 0.0F, 0.0F);
			mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
			mc.options.fov().set(30);
			wait = 20;
			return true;
		});
		PLAN.add(mc -> {
			net.mcreator.bleachcraft.data.AppearanceVariables own =
					net.mcreator.bleachcraft.data.AppearanceVariables.get(mc.player);
			// Reads the client's copy, so this only passes if the sync arrived within the 20-tick
			// wait.
			CHECKS.put("set face reached the client", (int) own.CubeFace == 2 && (int) own.LashR == 220);
			grab(mc, "06_self_face2_red_lashes");
			return true;
		});
		// Pitch the head up and down, then turn it to the right.
		PLAN.add(mc -> {
			// Negative pitch tilts the view upward; 40 below tilts it down.
			mc.player.setXRot(-45.0F);
			wait = 10;
			return true;
		});
		PLAN.add(mc -> {
			grab(mc, "06_look_up");
			mc.player.setXRot(40.0F);
			wait = 10;
			return true;
		});
		PLAN.add(mc -> {
			grab(mc, "06_look_down");
			mc.player.setXRot(0.0F);
			// Yaw and head rotation are set 45 degrees past the body rotation, so the head turns
			// relative to the body.
			mc.player.setYRot(mc.player.yBodyRot + 45.0F);
			mc.player.setYHeadRot(mc.player.yBodyRot + 45.0F);
			wait = 4;
			return true;
		});
		PLAN.add(mc -> {
			grab(mc, "06_look_head_right");
			return true;
		});
		// Turning: yaw changes across consecutive ticks before the shot.
		int[] spin = {0};
		PLAN.add(mc -> {
			mc.player.setYRot(mc.player.getYRot() - 8.0F);
			mc.player.setYHeadRot(mc.player.getYRot());
			if (++spin[0] < 5) {
				return false;
			}
			grab(mc, "06_look_turning_left");
			mc.player.setYRot(mc.player.yBodyRot);
			mc.player.setYHeadRot(mc.player.yBodyRot);
			wait = 10;
			return true;
		});
		// Switch the cube head through the server and photograph it.
		for (int head = 2; head <= 2; head++) {
			final int pick = head;
			PLAN.add(mc -> {
				IntegratedServer server = mc.getSingleplayerServer();
				UUID id = mc.player.getUUID();
				server.execute(() -> {
					ServerPlayer sp = server.getPlayerList().getPlayer(id);
					net.mcreator.bleachcraft.data.AppearanceVariables appearance =
							net.mcreator.bleachcraft.data.AppearanceVariables.get(sp);
					appearance.CubeHead = pick;
					appearance.syncAppearance(sp);
				});
				wait = 10;
				return true;
			});
			// Record whether the head reached this client, then photograph it.
			PLAN.add(mc -> {
				CHECKS.put("head " + pick + " reached the client",
						(int) net.mcreator.bleachcraft.data.AppearanceVariables.get(mc.player).CubeHead == pick);
				grab(mc, "06_self_face2_head" + pick);
				return true;
			});
		}
		// Face 6 (tear marks) on heads 2 and 1, with fixed eye, skin and lash colours.
		for (int head : new int[]{2, 1}) {
			PLAN.add(mc -> {
				IntegratedServer server = mc.getSingleplayerServer();
				UUID id = mc.player.getUUID();
				server.execute(() -> {
					ServerPlayer sp = server.getPlayerList().getPlayer(id);
					net.mcreator.bleachcraft.data.AppearanceVariables appearance =
							net.mcreator.bleachcraft.data.AppearanceVariables.get(sp);
					appearance.CubeFace = 6.0;
					appearance.CubeHead = head;
					appearance.EyeR = 40.0;
					appearance.EyeG = 150.0;
					appearance.EyeB = 100.0;
					appearance.SkinR = 235.0;
					appearance.SkinG = 238.0;
					appearance.SkinB = 232.0;
					appearance.LashR = 30.0;
					appearance.LashG = 30.0;
					appearance.LashB = 34.0;
					appearance.syncAppearance(sp);
				});
				wait = 10;
				return true;
			});
			PLAN.add(mc -> {
				net.mcreator.bleachcraft.data.AppearanceVariables own =
						net.mcreator.bleachcraft.data.AppearanceVariables.get(mc.player);
				CHECKS.put("tear marks on head " + head + " reached the client",
						(int) own.CubeFace == 6 && (int) own.CubeHead == head);
				grab(mc, "06_self_tear_marks_head" + head);
				return true;
			});
		}
		PLAN.add(mc -> {
			// Back to first person, then open the creator from the server.
			mc.options.setCameraType(CameraType.FIRST_PERSON);
			mc.options.fov().set(70);
			IntegratedServer server = mc.getSingleplayerServer();
			UUID id = mc.player.getUUID();
			// Opening is requested on the server. The next act polls until the creator screen
			// shows up on the client.
			server.execute(() -> net.mcreator.bleachcraft.customization.HumanoidCustomizationService.open(
					server.getPlayerList().getPlayer(id), false,
					net.mcreator.bleachcraft.network.OpenHumanoidCustomizationPayload.ReturnDestination.NONE));
			return true;
		});
		// Once the creator is open, switch it to the eyes tab through its private openTab method.
		PLAN.add(mc -> {
			// Returns false until the creator is showing, which is bounded by the 800-tick act
			// limit.
			Screen current = mc.gui.screen();
			if (current instanceof BleachCharacterScreen screen) {
				// If the method is missing or throws, the exception ends the audit through the
				// catch in tick.
				java.lang.reflect.Method open = screen.getClass().getDeclaredMethod(
						"openTab", CustomizationSections.Tab.class);
				open.setAccessible(true);
				open.invoke(screen, CustomizationSections.Tab.EYES);
				wait = 40;
				return true;
			}
			return false;
		});
		PLAN.add(mc -> {
			grab(mc, "07_creator_eye_style_cube");
			return true;
		});
		PLAN.add(mc -> {
			// The last act closes the creator and restores classic style. tick then waits only for
			// pending screenshots.
			mc.gui.setScreen(null);
			style(false);
			return true;
		});
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}

	/** Cycles the face style once if it is not the wanted one. */
	private static void style(boolean cube) {
		if (net.mcreator.bleachcraft.client.render.player.FaceStyle.cube() != cube) {
			net.mcreator.bleachcraft.client.render.player.FaceStyle.cycle(1);
		}
	}

	/** Teleports the player on the server to the given spot and rotation. */
	private static void look(Minecraft mc, double x, double z, float yaw, float pitch) {
		IntegratedServer server = mc.getSingleplayerServer();
		UUID id = mc.player.getUUID();
		// Uses the shared groundY as the height, so the look calls only change x, z and rotation.
		server.execute(() -> tp(server, server.getPlayerList().getPlayer(id), x, z, yaw, pitch));
	}

	private static void tp(MinecraftServer server, ServerPlayer sp, double x, double z, float yaw, float pitch) {
		// Locale.ROOT keeps a dot as the decimal separator whatever the system locale is, so the
		// command text always parses.
		server.getCommands().performPrefixedCommand(sp.createCommandSourceStack().withSuppressedOutput(),
				String.format(java.util.Locale.ROOT, "tp @s %.2f %.2f %.2f %.1f %.1f",
						x, groundY, z, yaw, pitch));
	}

	/** Creates a creative flat world with a random seed. */
	private static void createFlatWorld(Minecraft mc) {
		REPORT.put("flat_world_created", FLAT_WORLD);
		// The flat preset is looked up from the world-preset registry supplied during world
		// creation.
		mc.createWorldOpenFlows().createFreshLevel(FLAT_WORLD,
				new LevelSettings("Cube Face QA (flat)", GameType.CREATIVE, LevelSettings.DifficultySettings.DEFAULT,
						true, WorldDataConfiguration.DEFAULT),
				WorldOptions.defaultWithRandomSeed(), registries -> registries.lookupOrThrow(Registries.WORLD_PRESET)
						.getOrThrow(WorldPresets.FLAT).value().createWorldDimensions(),
				mc.gui.screen());
	}

	private static void passCharacterSelect(Minecraft mc) {
		IntegratedServer server = mc.getSingleplayerServer();
		UUID id = mc.player.getUUID();
		server.execute(() -> {
			ServerPlayer sp = server.getPlayerList().getPlayer(id);
			// A missing server player makes the call do nothing on the server side, while the
			// client hold is still dropped below.
			if (sp == null) {
				return;
			}
			net.mcreator.bleachcraft.characterflow.CharacterFlowService.close(sp);
			net.mcreator.bleachcraft.characterflow.CharacterFlowService.releaseHold(sp);
		});
		net.mcreator.bleachcraft.client.characterflow.CharacterFlowClient.dropHold();
		mc.gui.setScreen(null);
	}

	private static void grab(Minecraft mc, String name) {
		// Incremented before the request and decremented in the callback, which mc.execute moves
		// onto the client thread, so pending and SHOT_FILES are only touched there.
		pending++;
		Screenshot.grab(Path.of(OUTPUT).toFile(), name + ".png", mc.gameRenderer.mainRenderTarget(), 1,
				message -> mc.execute(() -> {
					SHOT_FILES.add(name + ": " + message.getString());
					pending--;
				}));
	}

	private static void finish(Minecraft mc, Throwable failure) {
		finished = true;
		// With no checks recorded, all is false, so an empty run cannot report "pass". A failure
		// outranks both check outcomes.
		boolean all = !CHECKS.isEmpty() && !CHECKS.containsValue(Boolean.FALSE);
		REPORT.put("status", failure != null ? "failed" : all ? "pass" : "checks failed");
		if (failure != null) {
			REPORT.put("failure", failure.toString()
					+ (failure.getCause() == null ? "" : " / " + failure.getCause()));
			BleachcraftMod.LOGGER.error("Cube face audit", failure);
		}
		REPORT.put("checks", CHECKS);
		REPORT.put("steps", STEPS);
		REPORT.put("screenshots", SHOT_FILES);
		try {
			// Created again because a failure can happen before the first in-world tick created
			// the directory.
			Files.createDirectories(Path.of(OUTPUT));
			Files.writeString(Path.of(OUTPUT).resolve("cube-face-audit.json"),
					new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(REPORT));
		} catch (Exception e) {
			BleachcraftMod.LOGGER.error("Cube face audit report", e);
		}
		// The client stops even if writing the report failed.
		mc.stop();
	}

	/** One acceptance act; returns true once it has fully finished. */
	private interface Act {
		/**
		 * Returning false reruns the act on the next tick. A thrown exception ends the whole audit
		 * as failed.
		 */
		boolean run(Minecraft mc) throws Exception;
	}

	static {
		// The plan is filled once at class initialization, before the first tick can run an act.
		plan();
	}
}
