/*
 * Runs an opt-in client-side check that a player connected to a loopback dedicated server sees the
 * other named player's Reiatsu appearance and bow state correctly synchronized, and records
 * evidence for each phase. The tick listener creates one Run on first use. That Run polls a
 * server-written server-audit.json for the current phase, waits until both players match the
 * expected state, and aims a detached camera at the remote player. The frame listener adds
 * renderer counters only while that state holds. After enough ticks, frames and time, a screenshot
 * and per-phase JSON are written; the server's done phase, or any failure, writes a final summary
 * and stops the client.
 */
package net.mcreator.bleachcraft.shadercompat;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApi;
import net.mcreator.bleachcraft.BleachcraftModVariables;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuFeatureRenderer;
import net.mcreator.bleachcraft.client.render.reiatsu.ReiatsuShaderClient;
import net.mcreator.bleachcraft.client.weapon.WeaponSlotClientState;
import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuStyleIds;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuVisualProfile;
import net.mcreator.bleachcraft.registry.BleachItems;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.FlipFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

public final class ReiatsuNetworkClientAudit {
	/**
	 * The marker file in the session directory must hold exactly this text, after trimming, before
	 * anything is written there.
	 */
	private static final String MARKER = "BleachCraft isolated Iris network audit v1";
	/**
	 * Created on the first client tick after registration and shared with the frame listener; once
	 * finished is set, both listeners do nothing for the rest of the process.
	 */
	private static Run run;
	private static boolean finished;
	private ReiatsuNetworkClientAudit() {}

	/**
	 * Listeners are added only when the bleachcraft.reiatsuNetworkClient system property is true;
	 * the passed bus is not used.
	 */
	public static void register(IEventBus ignored) {
		if (!Boolean.getBoolean("bleachcraft.reiatsuNetworkClient"))
			return;
		NeoForge.EVENT_BUS.addListener(ReiatsuNetworkClientAudit::tick);
		NeoForge.EVENT_BUS.addListener(ReiatsuNetworkClientAudit::flip);
	}

	/**
	 * Any failure, including one in the Run constructor, ends the client. With a Run it goes
	 * through finish, so the summary is written and the camera restored; without one there is
	 * nothing to write, so the flag is set and the client stopped directly.
	 */
	private static void tick(ClientTickEvent.Post ignored) {
		if (finished)
			return;
		Minecraft mc = Minecraft.getInstance();
		try {
			if (run == null)
				run = new Run();
			run.tick(mc);
		} catch (Exception failure) {
			LogUtils.getLogger().error("Reiatsu network client fixture failed", failure);
			if (run != null)
				run.finish(mc, failure);
			else {
				finished = true;
				mc.stop();
			}
		}
	}

	/**
	 * No frames are counted until the first tick has created a Run.
	 */
	private static void flip(FlipFrameEvent ignored) {
		if (!finished && run != null)
			run.frame();
	}

	/**
	 * Holds one session's configuration, validated once in the constructor, plus counters that are
	 * reset whenever the server's phase changes.
	 */
	private static final class Run {
		private final Path session;
		private final Path output;
		private final String localName;
		private final String remoteName;
		private final String endpoint;
		private final String expectedPack;
		private final long start = System.nanoTime();
		/**
		 * Completed phase evidence keyed by phase name, in capture order; a phase already present
		 * here is never counted or captured again.
		 */
		private final Map<String, Object> phases = new LinkedHashMap<>();
		private String phase = "waiting";
		private long phaseStart;
		/**
		 * Sums of frame() contributions since the current phase began.
		 */
		private long frames;
		private long geometryDraws;
		private long worldComposites;
		private long postPasses;
		private long lightDraws;
		/**
		 * Ticks in this phase on which both players matched; ticks that do not match leave it
		 * unchanged rather than resetting it.
		 */
		private int syncedTicks;
		private boolean validState;
		/**
		 * Blocks both counting and a second capture while a screenshot callback is still
		 * outstanding.
		 */
		private boolean capturePending;
		private Player remote;
		private Map<String, Object> observations = Map.of();
		private int connectedTicks;
		private ArmorStand auditCamera;
		/**
		 * Saved before the first camera override and restored by finish.
		 */
		private Entity previousCamera;
		private CameraType previousCameraType;
		private boolean previousHideGui;

		private Run() throws Exception {
			session = Path.of(System.getProperty("bleachcraft.reiatsuNetworkSession", "")).toRealPath();
			require(Files.readString(session.resolve(".bleachcraft-iris-network-audit")).trim().equals(MARKER), "Missing session ownership marker");
			localName = System.getProperty("bleachcraft.reiatsuNetworkName", "");
			require(Set.of("ReiatsuCyan", "ReiatsuMagenta").contains(localName), "Unknown fixture identity");
			// The peer is whichever of the two names this client is not, so ReiatsuCyan observes
			// ReiatsuMagenta and the reverse.
			remoteName = localName.equals("ReiatsuCyan") ? "ReiatsuMagenta" : "ReiatsuCyan";
			require(FMLLoader.getCurrent().getGameDir().toRealPath().equals(session.resolve(localName).toRealPath()), "Wrong QA client directory");
			endpoint = System.getProperty("bleachcraft.reiatsuNetworkEndpoint", "");
			require(endpoint.matches("127\\.0\\.0\\.1:[0-9]{4,5}"), "Expected explicit loopback server");
			// An empty pack name means the run expects no shaderpack to be active.
			expectedPack = System.getProperty("bleachcraft.reiatsuNetworkPack", "");
			output = session.resolve(localName).resolve("audit");
			Files.createDirectories(output.resolve("screenshots"));
			// A waiting summary is written immediately, so the output directory holds a report
			// even if the run fails before any phase.
			write(output.resolve("client-audit.json"), summary("waiting", null));
		}

		private void tick(Minecraft mc) throws Exception {
			long window = mc.getWindow().handle();
			// Keep the fixture window hidden for the whole run
			if (GLFW.glfwGetWindowAttrib(window, GLFW.GLFW_VISIBLE) != 0)
				GLFW.glfwHideWindow(window);
			// Prevents the pause screen from opening when the hidden window loses focus.
			mc.options.pauseOnLostFocus = false;
			// Overall limit measured from Run construction: 570,000,000,000 ns is 570 seconds.
			require(System.nanoTime() - start < 570_000_000_000L, "Network client audit timed out");
			// Nothing is checked until a multiplayer connection with a player and a level exists.
			if (mc.player == null || mc.level == null || mc.getCurrentServer() == null)
				return;
			require(mc.getSingleplayerServer() == null, "Expected a real dedicated-server connection");
			require(endpoint.equals(mc.getCurrentServer().ip) && localName.equals(mc.player.getScoreboardName()), "Wrong connected server or player");
			// On the first connected tick only, hotbar slot 0 is selected locally and the same
			// slot is sent to the server.
			if (connectedTicks++ == 0) {
				mc.player.getInventory().setSelectedSlot(0);
				mc.player.connection.send(new ServerboundSetCarriedItemPacket(0));
			}
			// Written once, at exactly the 40th connected tick, to signal readiness together with
			// this player's UUID.
			if (connectedTicks == 40)
				write(output.resolve("ready.json"), Map.of("status", "ready", "localName", localName, "uuid", mc.player.getUUID().toString(), "connectedTicks", connectedTicks));
			// The server writes the shared phase file into the session root; until that file
			// exists the client only waits.
			Path stateFile = session.resolve("server-audit.json");
			if (!Files.isRegularFile(stateFile))
				return;
			JsonObject state = JsonParser.parseString(Files.readString(stateFile)).getAsJsonObject();
			require(!state.get("status").getAsString().equals("failed"), "Server fixture failed");
			String current = state.get("phase").getAsString();
			// The done phase ends the run, but only after both phases have been captured;
			// otherwise require fails it.
			if (current.equals("done")) {
				require(phases.keySet().containsAll(List.of("drawn", "sheathed")), "Missing completed client phases");
				finish(mc, null);
				return;
			}
			// Any other phase value is ignored.
			if (!Set.of("drawn", "sheathed").contains(current))
				return;
			// A new phase restarts its clock and clears every counter, so sheathed evidence never
			// includes frames counted during drawn.
			if (!current.equals(phase)) {
				phase = current;
				phaseStart = System.nanoTime();
				lightDraws = postPasses = worldComposites = geometryDraws = frames = 0;
				syncedTicks = 0;
				validState = false;
			}
			// The remote player is looked up by name again on each tick; if it is not in the
			// client's level, the tick waits.
			remote = null;
			for (Player player : mc.level.players())
				if (remoteName.equals(player.getScoreboardName())) {
					remote = player;
					break;
				}
			if (remote == null)
				return;
			require(!remote.getUUID().equals(mc.player.getUUID()), "Remote subject is local player");
			// The remote's UUID must equal the one the server recorded under the remote name in
			// its state file.
			require(remote.getUUID().toString().equals(state.getAsJsonObject(remoteName).get("uuid").getAsString()), "Remote UUID differs from dedicated server actor");
			updateAuditCamera(mc);
			// Any open screen is closed on every tick.
			mc.gui.setScreen(null);
			// The last observed state of both players is kept for the summary whether or not it
			// matches.
			validState = matches(mc.player, localName, phase) && matches(remote, remoteName, phase);
			observations = Map.of("local", observed(mc.player), "remote", observed(remote));
			if (validState)
				syncedTicks++;
			else if (System.nanoTime() - phaseStart > 60_000_000_000L)
				throw new IllegalStateException("Player appearance or bow synchronization did not converge");
			// Capture needs at least 40 matching ticks, 30 counted frames and 5 seconds in the
			// phase. It happens at most once per phase and never while a screenshot is pending.
			if (!validState || syncedTicks < 40 || frames < 30 || System.nanoTime() - phaseStart < 5_000_000_000L
					|| capturePending || phases.containsKey(phase))
				return;
			// Light draws are recorded but not required here.
			require(geometryDraws > 0 && worldComposites > 0 && postPasses > 0, "No world Reiatsu geometry and post-processing frames");
			// With a pack name, that pack must be the active Iris shaderpack; without one, no
			// shaderpack may be active.
			if (!expectedPack.isEmpty())
				require(IrisApi.getInstance().isShaderPackInUse() && expectedPack.equals(Iris.getCurrentPackName()), "Requested shaderpack is not active");
			else
				require(!IrisApi.getInstance().isShaderPackInUse(), "Shaderpack active in off fixture");

			Map<String, Object> bridgeEvidence = new LinkedHashMap<>();
			// With a pack, capture also waits for bridge-report.json in the output directory;
			// returning early leaves the phase uncaptured, so the next tick retries.
			if (!expectedPack.isEmpty()) {
				Path bridgeFile = output.resolve("bridge-report.json");
				if (!Files.isRegularFile(bridgeFile))
					return;
				JsonObject bridge = JsonParser.parseString(Files.readString(bridgeFile)).getAsJsonObject();
				require(bridge.get("active").getAsBoolean() && expectedPack.equals(bridge.get("activePack").getAsString()), "Bridge did not confirm active pack");
				// A missing materialLightingFrames counts as 0; either colored light passes or
				// material lighting frames satisfy the lighting condition.
				long materialFrames = bridge.has("materialLightingFrames") ? bridge.get("materialLightingFrames").getAsLong() : 0;
				require(bridge.get("sceneComposites").getAsLong() > 0
						&& (bridge.get("coloredLightPasses").getAsLong() > 0 || materialFrames > 0), "Bridge did not composite Reiatsu surfaces and colored lighting");
				bridgeEvidence.put("sceneComposites", bridge.get("sceneComposites").getAsLong());
				bridgeEvidence.put("coloredLightPasses", bridge.get("coloredLightPasses").getAsLong());
				bridgeEvidence.put("materialLightingFrames", materialFrames);
				bridgeEvidence.put("scopedPasses", bridge.get("scopedPasses").getAsLong());
			}
			// Counting stops from here, and the evidence is snapshotted now, before the screenshot
			// completes.
			capturePending = true;
			String capturedPhase = phase;
			Map<String, Object> captured = phaseEvidence(mc);
			captured.put("bridgeCountersAtCapture", bridgeEvidence);
			// The callback is routed through mc.execute, so its checks and writes run on the
			// client thread. It expects the image under output/screenshots. Because it runs
			// outside tick's try block, its failures go to finish directly.
			Screenshot.grab(output.toFile(), capturedPhase + ".png", mc.gameRenderer.mainRenderTarget(), 1, message -> mc.execute(() -> {
				try {
					Path screenshot = output.resolve("screenshots").resolve(capturedPhase + ".png");
					require(Files.isRegularFile(screenshot) && Files.size(screenshot) > 0, "Native framebuffer screenshot missing");
					captured.put("screenshot", screenshot.toString());
					captured.put("screenshotBytes", Files.size(screenshot));
					// The phase is marked complete only after the screenshot file is verified, and
					// then the running summary is rewritten.
					phases.put(capturedPhase, captured);
					write(output.resolve(capturedPhase + ".json"), captured);
					write(output.resolve("client-audit.json"), summary("running", null));
					capturePending = false;
				} catch (Exception failure) {
					finish(mc, failure);
				}
			}));
		}

		/**
		 * Requires the fixed color for the player's name, three layers with the STARRY, NEBULA,
		 * ENERGY styles in that order, and an enabled light with intensity 2.0 and radius 8.0. In
		 * drawn, the main hand holds the spirit bow, the slot state is drawn and WeaponSheathed is
		 * false; in sheathed, all three are inverted. The weapon slot must hold the bow in both
		 * phases.
		 */
		private boolean matches(Player player, String name, String current) {
			ReiatsuVisualProfile profile = AppearanceVariables.get(player).getReiatsuVisualProfile();
			int color = name.equals("ReiatsuCyan") ? 0x22ddee : 0xee33bb;
			boolean drawn = current.equals("drawn");
			return profile.primaryColor().rgb() == color && profile.layerCount() == 3
					&& profile.styleIds().equals(List.of(ReiatsuStyleIds.STARRY, ReiatsuStyleIds.NEBULA, ReiatsuStyleIds.ENERGY))
					&& profile.light().enabled() && profile.light().intensity() == 2.0 && profile.light().radius() == 8.0
					&& player.getMainHandItem().is(BleachItems.BOW_SPIRIT_DEFAULT.get()) == drawn
					&& WeaponSlotClientState.hasState(player.getId())
					&& WeaponSlotClientState.getWeapon(player.getId()).is(BleachItems.BOW_SPIRIT_DEFAULT.get())
					&& WeaponSlotClientState.isDrawn(player.getId()) == drawn
					&& BleachcraftModVariables.get(player).WeaponSheathed != drawn;
		}

		/**
		 * An unspawned armor stand serves as the camera. The previous camera, camera type and HUD
		 * state are saved only on the first call, so finish can restore them.
		 */
		private void updateAuditCamera(Minecraft mc) {
			if (auditCamera == null) {
				auditCamera = new ArmorStand(mc.level, 0, 0, 0);
				previousCamera = mc.getCameraEntity();
				previousCameraType = mc.options.getCameraType();
				previousHideGui = mc.gui.hud.isHidden();
			}
			// The eye sits 2.5 blocks from the remote toward the local player in drawn, or 2.5
			// blocks on the far side in sheathed, 1.55 above the remote's feet, and it aims at a
			// point 1.05 above them. Example: local at (10,0,0), remote at the origin, drawn gives
			// an eye at (2.5,1.55,0) and a direction of (-2.5,-0.5,0).
			Vec3 towardObserver = mc.player.position().subtract(remote.position()).normalize();
			double distance = phase.equals("sheathed") ? -2.5 : 2.5;
			Vec3 eye = remote.position().add(towardObserver.scale(distance)).add(0, 1.55, 0);
			Vec3 direction = remote.position().add(0, 1.05, 0).subtract(eye);
			// Subtracting the stand's eye height puts its eye exactly at eye.
			auditCamera.setPos(eye.x, eye.y - auditCamera.getEyeHeight(), eye.z);
			// For direction (-2.5,-0.5,0), the yaw atan2(2.5,0) is 90 degrees and the pitch
			// -atan2(-0.5,2.5) is about 11.3 degrees, which tilts the view downward.
			auditCamera.setYRot((float) Math.toDegrees(Math.atan2(-direction.x, direction.z)));
			auditCamera.setYHeadRot(auditCamera.getYRot());
			auditCamera.setXRot((float) -Math.toDegrees(Math.atan2(direction.y, direction.horizontalDistance())));
			// Setting the old position and rotation equal to the new ones stops frame
			// interpolation from blending in the previous placement.
			auditCamera.setOldPosAndRot();
			mc.setCameraEntity(auditCamera);
			// First person on the stand, with the HUD hidden, leaves only the world in the frame.
			mc.options.setCameraType(CameraType.FIRST_PERSON);
			if (!mc.gui.hud.isHidden())
				mc.gui.hud.toggle();
		}

		/**
		 * Records the same fields that matches checks, as plain values for the JSON summary.
		 */
		private Map<String, Object> observed(Player player) {
			ReiatsuVisualProfile profile = AppearanceVariables.get(player).getReiatsuVisualProfile();
			LinkedHashMap<String, Object> result = new LinkedHashMap<>();
			result.put("uuid", player.getUUID().toString());
			result.put("primaryColor", profile.primaryColor().rgb());
			result.put("layers", profile.layerCount());
			result.put("styles", profile.styleIds().stream().map(Object::toString).toList());
			result.put("light", profile.light());
			result.put("mainHand", player.getMainHandItem().toString());
			result.put("hasWeaponState", WeaponSlotClientState.hasState(player.getId()));
			result.put("weaponSlot", WeaponSlotClientState.getWeapon(player.getId()).toString());
			result.put("drawn", WeaponSlotClientState.isDrawn(player.getId()));
			result.put("weaponSheathed", BleachcraftModVariables.get(player).WeaponSheathed);
			return result;
		}

		/**
		 * Runs on each frame flip. It counts only while both players are valid and the phase is
		 * neither captured nor waiting on a screenshot, adding the values reported by
		 * pipelineStats.
		 */
		private void frame() {
			if (!validState || capturePending || phases.containsKey(phase))
				return;
			ReiatsuFeatureRenderer.PipelineStats stats = ReiatsuShaderClient.pipelineStats();
			frames++;
			geometryDraws += stats.geometryDraws();
			worldComposites += stats.worldComposites();
			postPasses += stats.postPasses();
			lightDraws += stats.lightDraws();
		}

		/**
		 * The caller adds the bridge counters and screenshot details to this map; "passed" means
		 * every check leading up to capture succeeded.
		 */
		private Map<String, Object> phaseEvidence(Minecraft mc) {
			LinkedHashMap<String, Object> report = new LinkedHashMap<>();
			report.put("status", "passed");
			report.put("phase", phase);
			report.put("localName", localName);
			report.put("remoteName", remoteName);
			report.put("remoteUuid", remote.getUUID().toString());
			report.put("remoteEntityId", remote.getId());
			report.put("remotePrimaryColor", AppearanceVariables.get(remote).getReiatsuVisualProfile().primaryColor().rgb());
			report.put("remoteLayerCount", AppearanceVariables.get(remote).getReiatsuVisualProfile().layerCount());
			report.put("remoteStyleIds", AppearanceVariables.get(remote).getReiatsuVisualProfile().styleIds().stream().map(Object::toString).toList());
			report.put("remoteDrawn", WeaponSlotClientState.isDrawn(remote.getId()));
			report.put("remoteMainHandIsBow", remote.getMainHandItem().is(BleachItems.BOW_SPIRIT_DEFAULT.get()));
			report.put("localMainHandIsBow", mc.player.getMainHandItem().is(BleachItems.BOW_SPIRIT_DEFAULT.get()));
			report.put("remoteColoredLight", AppearanceVariables.get(remote).getReiatsuVisualProfile().light());
			report.put("syncedTicks", syncedTicks);
			report.put("frames", frames);
			report.put("geometryDraws", geometryDraws);
			report.put("worldComposites", worldComposites);
			report.put("postPasses", postPasses);
			report.put("lightDraws", lightDraws);
			report.put("shaderPack", Iris.getCurrentPackName());
			report.put("windowHidden", GLFW.glfwGetWindowAttrib(mc.getWindow().handle(), GLFW.GLFW_VISIBLE) == 0);
			report.put("cameraView", phase.equals("sheathed") ? "remote_back" : "remote_front");
			report.put("cameraIsUnspawnedClientEntity", mc.getCameraEntity() == auditCamera);
			report.put("localHandsHidden", mc.gui.hud.isHidden());
			report.put("screenshotsRequireHumanReview", true);
			report.put("counterScope", "Frame totals include both local and remote submissions; screenshot and synchronized remote state establish which actor is in view");
			return report;
		}

		/**
		 * phases carries every evidence map captured so far, and failure is added only when a
		 * Throwable is given.
		 */
		private Map<String, Object> summary(String status, Throwable failure) {
			LinkedHashMap<String, Object> report = new LinkedHashMap<>();
			report.put("status", status);
			report.put("localName", localName);
			report.put("remoteName", remoteName);
			report.put("endpoint", endpoint);
			report.put("phases", phases);
			report.put("lastObservedState", observations);
			report.put("realRemotePlayerObserved", remote != null);
			report.put("inputControlUsed", false);
			report.put("limitations", "Two fixed drawn/sheathed actors; screenshots require visual review. No reconnect, dimension-change or pack-reload acceptance.");
			if (failure != null) report.put("failure", failure.toString());
			return report;
		}

		/**
		 * The shared finished flag makes repeated calls do nothing. The camera state is restored
		 * only if the audit camera was installed, and the client is stopped even when the summary
		 * write fails.
		 */
		private void finish(Minecraft mc, Throwable failure) {
			if (finished)
				return;
			finished = true;
			if (auditCamera != null) {
				mc.setCameraEntity(previousCamera);
				mc.options.setCameraType(previousCameraType);
				if (mc.gui.hud.isHidden() != previousHideGui)
					mc.gui.hud.toggle();
			}
			try {
				write(output.resolve("client-audit.json"), summary(failure == null ? "passed" : "failed", failure));
			} catch (Exception error) {
				LogUtils.getLogger().error("Cannot write network client evidence", error);
			}
			mc.stop();
		}
	}

	/**
	 * Writes to a .writing sibling and then moves it over the target, so the target is replaced by
	 * a complete file instead of being written in place.
	 */
	private static void write(Path target, Map<String, Object> report) throws Exception {
		Path temporary = target.resolveSibling(target.getFileName() + ".writing");
		Files.writeString(temporary, new GsonBuilder().setPrettyPrinting().create().toJson(report));
		Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Each failed check becomes an IllegalStateException carrying the message, which tick catches
	 * and records as the run's failure.
	 */
	private static void require(boolean condition, String message) {
		if (!condition)
			throw new IllegalStateException(message);
	}
}
