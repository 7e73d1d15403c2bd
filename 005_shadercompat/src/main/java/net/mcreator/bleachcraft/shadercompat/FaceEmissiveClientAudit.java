/*
 * An opt-in client audit controlled by system properties. When it is on, client ticks check that
 * the singleplayer world is the marked audit world. The audit then asks the server thread to set
 * fixed eye and hair values and waits until the client sees them. After that it records a JSON
 * snapshot each time the Reiatsu profile colors or the camera mode change, and it forces a
 * 12-degree field of view in front third-person. All state is static and the world check runs
 * once. Any exception marks the audit failed, writes a failure report when it can and stops the
 * client.
 */
package net.mcreator.bleachcraft.shadercompat;

import com.google.gson.GsonBuilder;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.mcreator.bleachcraft.data.AppearanceVariables;
import net.mcreator.bleachcraft.data.reiatsu.ReiatsuVisualProfile;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class FaceEmissiveClientAudit {
	/**
	 * The world root must hold this file, and its trimmed text must equal MARKER_CONTENT.
	 */
	private static final String WORLD_MARKER = ".bleachcraft-reiatsu-audit";
	private static final String MARKER_CONTENT = "BleachCraft isolated Reiatsu audit world v1";
	private FaceEmissiveClientAudit() {
	}

	/**
	 * Grows for the whole run; each report rewrites the full list.
	 */
	private static final List<Map<String, Object>> snapshots = new ArrayList<>();
	private static String style;
	private static int eyeType;
	private static Path expectedWorld;
	private static Path output;
	private static MinecraftServer verifiedServer;
	private static CompletableFuture<Void> staging;
	private static String previousState;
	private static boolean failed;

	/**
	 * Listeners go to the global NeoForge bus, not to the bus passed in.
	 */
	public static void register(IEventBus ignored) {
		style = System.getProperty("bleachcraft.faceEmissiveAudit", "None");
		// The audit runs only when bleachcraft.reiatsuAudit is "true" and the style property is
		// set to something other than its default, None.
		if (!Boolean.getBoolean("bleachcraft.reiatsuAudit") || style.equals("None")) return;
		eyeType = switch (style) {
			case "Kirara" -> 25;
			case "Grimmjow" -> 11;
			default -> throw new IllegalArgumentException("Unknown face audit style: " + style);
		};
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, FaceEmissiveClientAudit::tick);
		NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, FaceEmissiveClientAudit::fov);
	}

	private static void tick(ClientTickEvent.Post ignored) {
		if (failed) return;
		var minecraft = Minecraft.getInstance();
		try {
			IntegratedServer server = minecraft.getSingleplayerServer();
			// A player and level with no integrated server means a remote connection, which fails
			// the audit. Without a player or level the audit just waits.
			if (server == null && minecraft.player != null && minecraft.level != null) {
				throw new IllegalStateException("Face audit refuses remote servers");
			}
			if (server == null || minecraft.player == null || minecraft.level == null) return;
			if (verifiedServer == null) {
				// toRealPath resolves links and throws if the path is missing, and reading an
				// absent marker throws too. Both failures end the audit.
				expectedWorld = requiredPath("bleachcraft.reiatsuAuditWorld").toRealPath();
				if (!Files.readString(expectedWorld.resolve(WORLD_MARKER)).trim().equals(MARKER_CONTENT)
						|| !server.getWorldPath(LevelResource.ROOT).toRealPath().equals(expectedWorld)) {
					throw new IllegalStateException("Face audit requires the marked, expected Reiatsu audit world");
				}
				output = requiredPath("bleachcraft.reiatsuAuditOutput");
				// Both paths are compared after normalizing, and the output may not lie inside the
				// world directory.
				if (output.startsWith(expectedWorld)) throw new IllegalStateException("Face audit output must be outside world");
				Files.createDirectories(output);
				verifiedServer = server;
				UUID playerId = minecraft.player.getUUID();
				// The edit runs on the server thread and looks the player up by UUID there.
				staging = server.submit(() -> {
					ServerPlayer player = server.getPlayerList().getPlayer(playerId);
					if (player == null) throw new IllegalStateException("Face audit player disappeared");
					var appearance = AppearanceVariables.get(player);
					appearance.EyeType = eyeType;
					appearance.EyeR = 20;
					appearance.EyeG = 230;
					appearance.EyeB = 65;
					appearance.HairType = 3;
					appearance.HairType2 = -1d;
					appearance.syncAppearance(player);
				});
				writeReport("waiting_for_sync", null);
			}
			// Once verified, any other integrated server fails the audit.
			if (server != verifiedServer) throw new IllegalStateException("Face audit server changed");
			if (!staging.isDone()) return;
			// join rethrows a failure of the server task, which the catch below turns into a
			// failed report.
			staging.join();
			if (minecraft.options.getCameraType() == CameraType.THIRD_PERSON_FRONT) {
				// Level the pitch for front-view portrait captures.
				minecraft.player.setXRot(0f);
				minecraft.player.xRotO = 0f;
			}
			var appearance = AppearanceVariables.get(minecraft.player);
			// Waits until the synced values match the requested ones on the client before taking
			// any snapshot.
			if (appearance.EyeType != eyeType || appearance.EyeR != 20 || appearance.EyeG != 230 || appearance.EyeB != 65) return;
			ReiatsuVisualProfile profile = appearance.getReiatsuVisualProfile();
			// The change key joins the three profile colors and the camera type. For example,
			// switching camera views while the colors stay the same adds one snapshot per switch.
			var state = profile.primaryColor().rgb() + ":" + profile.secondaryColor().rgb() + ":"
					+ profile.coreColor().rgb() + ":" + minecraft.options.getCameraType();
			if (!state.equals(previousState)) {
				previousState = state;
				var snapshot = new LinkedHashMap<String, Object>();
				snapshot.put("time", Instant.now().toString());
				snapshot.put("eyeType", appearance.EyeType);
				snapshot.put("eyeRgb", List.of(appearance.EyeR, appearance.EyeG, appearance.EyeB));
				snapshot.put("hairType", appearance.HairType);
				snapshot.put("hairType2", appearance.HairType2);
				snapshot.put("primaryReiatsuRgb", profile.primaryColor().rgb());
				snapshot.put("secondaryReiatsuRgb", profile.secondaryColor().rgb());
				snapshot.put("coreReiatsuRgb", profile.coreColor().rgb());
				snapshot.put("camera", minecraft.options.getCameraType().name());
				snapshot.put("portraitFov", 12);
				snapshots.add(snapshot);
				writeReport("client_appearance_synced", null);
			}
		} catch (Exception exception) {
			// Set first, so later ticks and the FOV hook do nothing.
			failed = true;
			LogUtils.getLogger().error("Face emissive audit failed", exception);
			try {
				writeReport("failed", exception.toString());
			} catch (Exception report) {
				LogUtils.getLogger().error("Cannot write face audit report", report);
			}
			minecraft.stop();
		}
	}

	private static void fov(ViewportEvent.ComputeFov event) {
		var minecraft = Minecraft.getInstance();
		// The override applies only after verification, on that same server, in front third-person
		// view.
		if (!failed && verifiedServer != null && minecraft.getSingleplayerServer() == verifiedServer
				&& minecraft.player != null
				&& minecraft.options.getCameraType() == CameraType.THIRD_PERSON_FRONT) {
			event.setFOV(12f);
		}
	}

	private static Path requiredPath(String property) {
		// An unset or blank property throws, which fails the audit.
		var value = System.getProperty(property, "");
		if (value.isBlank()) throw new IllegalArgumentException("Missing " + property);
		return Path.of(value).toAbsolutePath().normalize();
	}

	private static void writeReport(String status, String failure) throws Exception {
		// Nothing is written before the output path is known, so failures during verification are
		// only logged.
		if (output == null) return;
		var report = new LinkedHashMap<String, Object>();
		report.put("status", status);
		report.put("style", style);
		report.put("world", expectedWorld.toString());
		report.put("expectedEyeType", eyeType);
		report.put("expectedEyeRgb", List.of(20, 230, 65));
		report.put("snapshots", snapshots);
		report.put("failure", failure);
		report.put("scope", "Server-owned appearance, ordinary appearance synchronization; captures and scene lifecycle owned by ReiatsuClientAudit");
		// Overwrites face-audit.json on each call.
		Files.writeString(output.resolve("face-audit.json"), new GsonBuilder().setPrettyPrinting().create().toJson(report));
	}

}
