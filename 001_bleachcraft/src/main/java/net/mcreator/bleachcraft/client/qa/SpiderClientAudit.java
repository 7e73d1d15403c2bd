/*
 * When a JVM flag is set, runs an unattended client-side render check of a single QA world and
 * records the results. Each client tick confirms the world path, sets quiet and fixed display
 * options, clears startup screens, and parks the invisible player as a camera aimed at the tracked
 * mob. It also queues one screenshot at a time for each named spider's clip and mask state. The
 * two frame handlers switch the hitbox overlay to suit the queued shot and grab it on the third
 * frame. Once the server report passes with at least four shots recorded, or on any throwable,
 * finish writes client-audit.json and stops the client.
 */
package net.mcreator.bleachcraft.client.qa;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.bleachcraft.entity.BawaBawaEntity;
import net.mcreator.bleachcraft.entity.hollow.combat.FishboneCombatReach;
import net.mcreator.bleachcraft.entity.hollow.spider.SpiderHollowEntity;
import net.mcreator.bleachcraft.qa.SpiderCombatAudit;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class SpiderClientAudit {
	/**
	 * Boolean.getBoolean is false when the property is absent, so every handler then returns at
	 * once.
	 */
	private static final boolean ENABLED = Boolean.getBoolean("bleachcraft.spiderClientAudit");
	private static final Set<String> phases = new HashSet<>();
	/**
	 * Each mob state is queued twice, first as its "-scene" key and then as its "-contacts" key,
	 * and never again.
	 */
	private static final Set<String> captured = new HashSet<>();
	/**
	 * Insertion order is kept so the report lists shots in the order they were taken.
	 */
	private static final Map<String, String> screenshots = new LinkedHashMap<>();
	private static boolean finished;
	/**
	 * True from queueing a shot until its grab callback runs; it blocks both new queueing and
	 * finishing.
	 */
	private static boolean pending;
	private static boolean backupProceeded;
	private static String capture;
	private static int settleFrames;
	/**
	 * Entity id the camera follows; when no entity has this id, the camera aims at the audit
	 * capture origin.
	 */
	private static int captureActor;
	private static long started = System.nanoTime();
	/**
	 * Resetting this to 0 forces a camera move on the next tick instead of waiting up to a second.
	 */
	private static long lastCamera;

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		if (!ENABLED || finished)
			return;
		Minecraft mc = Minecraft.getInstance();
		try {
			// A missing property makes this throw, and the catch below reports it through finish
			// as a failure.
			Path expected = Path.of(System.getProperty("bleachcraft.spiderClientAuditWorld")).toAbsolutePath().normalize();
			if (!expected.equals(mc.gameDirectory.toPath().resolve("saves/NeutralHollowsAudit").toAbsolutePath().normalize()))
				throw new IllegalStateException("QA profile mismatch");
			mc.options.pauseOnLostFocus = false;
			mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			// toggle flips the state, so it is called only while the HUD is visible.
			if (!mc.gui.hud.isHidden())
				mc.gui.hud.toggle();
			mc.options.fov().set(55);
			mc.options.getSoundSourceOptionInstance(SoundSource.MASTER).set(0.0D);
			GLFW.glfwHideWindow(mc.getWindow().handle());
			// Skip past the loading error screen when no mod actually failed to load
			if (mc.gui.screen() != null && mc.gui.screen().getClass().getSimpleName().equals("LoadingErrorScreen")) {
				Screen screen = mc.gui.screen();
				Field errors = screen.getClass().getDeclaredField("modLoadErrors");
				errors.setAccessible(true);
				// Any recorded load error ends the run as failed rather than being skipped.
				if (!((List<?>) errors.get(screen)).isEmpty())
					throw new IllegalStateException("Mod loading errors");
				Field next = screen.getClass().getDeclaredField("nextScreenTask");
				next.setAccessible(true);
				((Runnable) next.get(screen)).run();
				return;
			}
			if (!backupProceeded && mc.gui.screen() instanceof BackupConfirmScreen screen) {
				Field field = screen.getClass().getDeclaredField("onProceed");
				field.setAccessible(true);
				// Set before proceeding so the listener fires once even if the screen is still
				// showing on later ticks.
				backupProceeded = true;
				((BackupConfirmScreen.Listener) field.get(screen)).proceed(true, false);
				return;
			}
			if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null) {
				// The wait for a loaded world is measured from class load, with a limit of 300
				// seconds.
				if (System.nanoTime() - started > 300_000_000_000L)
					throw new IllegalStateException("Client load timeout");
				return;
			}
			mc.gui.setScreen(null);
			if (System.nanoTime() - lastCamera > 1_000_000_000L) {
				lastCamera = System.nanoTime();
				Vec3 aim = SpiderCombatAudit.captureOrigin().add(0.0D, 1.80D, 0.0D);
				Entity focus = mc.level.getEntity(captureActor);
				if (focus instanceof SpiderHollowEntity)
					aim = focus.position().add(0.0D, 1.80D, 0.0D);
				if (focus instanceof BawaBawaEntity bawa)
					aim = bawa.hitboxes(0.0F).getFirst().pointAt(0.50D, 0.50D, 0.50D);

				// The camera sits well back from the aim point: about 44 blocks away for BawaBawa
				// and 15.6 for other targets.
				Vec3 camera = aim.add(focus instanceof BawaBawaEntity ? new Vec3(28.0D, 12.0D, 32.0D) : new Vec3(9.0D, 4.2D, 12.0D));
				float yaw = FishboneCombatReach.facing(camera, aim);
				// Pitch is the angle of the drop from camera to aim. For the 9, 4.2, 12 offset,
				// the horizontal run is 15 and atan2(4.2, 15) gives about 15.6 degrees, looking
				// down.
				float pitch = (float) Math.toDegrees(Math.atan2(camera.y - aim.y, camera.subtract(aim).horizontalDistance()));
				mc.player.setInvisible(true);
				mc.player.setNoGravity(true);
				mc.player.setDeltaMovement(Vec3.ZERO);
				mc.player.setPos(camera);
				mc.player.setYRot(yaw);
				mc.player.setYHeadRot(yaw);
				mc.player.setXRot(pitch);
				UUID id = mc.player.getUUID();
				// The same pose and creative mode are applied to the integrated server's player on
				// the server thread, so both sides hold the camera position.
				mc.getSingleplayerServer().execute(() -> {
					ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
					if (player != null) {
						player.setGameMode(GameType.CREATIVE);
						player.setInvisible(true);
						player.setNoGravity(true);
						player.setDeltaMovement(Vec3.ZERO);
						player.setPos(camera);
						player.setYRot(yaw);
						player.setXRot(pitch);
					}
				});
			}
			for (Entity entity : mc.level.entitiesForRendering()) {
				if (entity instanceof SpiderHollowEntity mob && mob.hasCustomName()) {
					phases.add(mob.animationClip() + ":mask=" + mob.missingMask());
					String key = mob.animationClip() + "-mask-" + mob.missingMask();
					// A shot is queued only when none is in flight and the clip has played at
					// least 0.15 s. Because pending is set inside the loop, the first qualifying
					// mob in render order wins that tick.
					if (!pending && mob.animationSeconds(0.0F) >= 0.15D) {
						String scene = key + "-scene";
						String overlay = key + "-contacts";
						if (!captured.contains(scene)) {
							captured.add(scene);
							capture = scene;
							pending = true;
							settleFrames = 0;
							captureActor = mob.getId();
							lastCamera = 0L;
						} else if (!captured.contains(overlay)) {
							captured.add(overlay);
							capture = overlay;
							pending = true;
							settleFrames = 0;
							captureActor = mob.getId();
							lastCamera = 0L;
						}
					}
				}
			}
			Path report = Path.of(System.getProperty("bleachcraft.spiderClientAuditOutput")).resolve("server-audit.json");
			// The server writes server-audit.json; the client finishes only after that file exists
			// and no shot is still pending.
			if (Files.isRegularFile(report) && !pending) {
				JsonObject data = JsonParser.parseString(Files.readString(report)).getAsJsonObject();
				if (!data.get("status").getAsString().equals("passed"))
					throw new IllegalStateException(data.toString());
				// Four shots is, for example, two mob states each taken as scene plus contacts.
				if (screenshots.size() < 4)
					throw new IllegalStateException("Missing rendered fight captures");
				finish(mc, null);
			}
		} catch (Throwable error) {
			finish(mc, error);
		}
	}

	@SubscribeEvent
	public static void before(RenderFrameEvent.Pre event) {
		if (!ENABLED || finished || capture == null)
			return;
		Minecraft mc = Minecraft.getInstance();
		boolean overlay = capture.endsWith("-contacts");
		// Hitboxes are shown only for "-contacts" shots and are switched before the frame renders
		// so the grab matches.
		if (mc.debugEntries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES) != overlay)
			mc.debugEntries.toggleStatus(DebugScreenEntries.ENTITY_HITBOXES);
	}

	@SubscribeEvent
	public static void after(RenderFrameEvent.Post event) {
		if (!ENABLED || finished || capture == null)
			return;
		// settleFrames is 0 when a shot is queued, so the first two frames return and the third is
		// grabbed.
		if (++settleFrames < 3)
			return;
		Minecraft mc = Minecraft.getInstance();
		String key = capture;
		// Clearing the key first means each queued shot is grabbed once, even if grabbing fails.
		capture = null;
		try {
			Path output = Path.of(System.getProperty("bleachcraft.spiderClientAuditOutput"));
			Files.createDirectories(output.resolve("screenshots"));
			// The callback hops to the client thread before touching the shared map and the
			// pending flag.
			Screenshot.grab(output.toFile(), key + ".png", mc.gameRenderer.mainRenderTarget(), 1, message -> mc.execute(() -> {
				screenshots.put(key, output.resolve("screenshots").resolve(key + ".png").toString());
				pending = false;
			}));
		} catch (Throwable error) {
			finish(mc, error);
		}
	}

	private static void finish(Minecraft mc, Throwable error) {
		// Only the first outcome is reported; later calls from the tick or frame handlers do
		// nothing.
		if (finished)
			return;
		finished = true;
		LinkedHashMap<String, Object> report = new LinkedHashMap<>();
		report.put("status", error == null ? "passed" : "failed");
		// Volume and window visibility are recorded so the report shows the quiet, hidden setup
		// actually held.
		report.put("masterVolume", mc.options.getSoundSourceVolume(SoundSource.MASTER));
		report.put("windowHidden", GLFW.glfwGetWindowAttrib(mc.getWindow().handle(), GLFW.GLFW_VISIBLE) == GLFW.GLFW_FALSE);
		report.put("phases", phases);
		report.put("screenshots", screenshots);
		if (error != null) {
			report.put("failure", error.toString());
			error.printStackTrace();
		}
		try {
			Path output = Path.of(System.getProperty("bleachcraft.spiderClientAuditOutput")).resolve("client-audit.json");
			Files.createDirectories(output.getParent());
			Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(report));
		} catch (Exception failure) {
			// A report that fails to write is only printed; the client still stops.
			failure.printStackTrace();
		}
		mc.stop();
	}
}
