/*
 * Runs a client-side visual audit only when a system property enables it. On each client tick it
 * forces display settings, clicks through startup screens and waits for the world to load. It then
 * parks the invisible player as a camera near a named neutral hollow or a BawaBawa entity that is
 * mid-action. The tick handler picks a capture key and shares it with the two render-frame
 * handlers through static fields. The pre-frame handler sets the hitbox overlay to suit the key,
 * and the post-frame handler grabs the screenshot, whose callback clears pending so another
 * capture can be scheduled. When the server's report exists and nothing is pending, finish writes
 * client-audit.json and stops the client; any thrown error takes the same path marked failed.
 */
package net.mcreator.bleachcraft.client.qa;

import com.google.gson.GsonBuilder;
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
import net.mcreator.bleachcraft.entity.hollow.NeutralHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.combat.FishboneCombatReach;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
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
public final class NeutralDuoClientAudit {
	/**
	 * Read once at class load; with the property unset, all three handlers return immediately.
	 */
	private static final boolean ENABLED = Boolean.getBoolean("bleachcraft.duoClientAudit");
	/**
	 * Every animation clip seen, as "bawa:clip" or "registryName:clip"; being a set, a clip
	 * repeated across ticks is kept once.
	 */
	private static final Set<String> phases = new HashSet<>();
	/**
	 * Keys are added when scheduled, not when saved, so each scene or contacts image is attempted
	 * at most once.
	 */
	private static final Set<String> captured = new HashSet<>();
	/**
	 * Insertion order keeps the report's screenshot list in completion order.
	 */
	private static final Map<String, String> screenshots = new LinkedHashMap<>();
	private static boolean finished;
	/**
	 * True from scheduling until the screenshot callback runs; while set, no new capture is chosen
	 * and the run cannot finish.
	 */
	private static boolean pending;
	private static boolean backupProceeded;
	private static String capture;
	/**
	 * Frames rendered since the camera moved for the current capture, reset to 0 on each
	 * scheduling.
	 */
	private static int settleFrames;
	/**
	 * Entity id to frame; it starts at 0, which normally resolves to no entity, so the default aim
	 * is used.
	 */
	private static int captureActor;
	/**
	 * Time of the last camera move; scheduling resets it to 0, forcing a move on the next tick and
	 * holding back the grab until then.
	 */
	private static long lastCamera;

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		if (!ENABLED || finished)
			return;
		Minecraft mc = Minecraft.getInstance();
		try {
			// A missing property makes Path.of fail, so the error path writes a failed report.
			Path expected = Path.of(System.getProperty("bleachcraft.duoClientAuditWorld")).toAbsolutePath().normalize();
			if (!expected.equals(mc.gameDirectory.toPath().resolve("saves/NeutralHollowsAudit").toAbsolutePath().normalize()))
				throw new IllegalStateException("QA profile mismatch");
			// These settings are reapplied every tick, so changes made by the game or a user are
			// undone; finish reports the volume and window state.
			mc.options.pauseOnLostFocus = false;
			mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
			if (!mc.gui.hud.isHidden())
				mc.gui.hud.toggle();
			mc.options.fov().set(55);
			mc.options.getSoundSourceOptionInstance(SoundSource.MASTER).set(0D);
			GLFW.glfwHideWindow(mc.getWindow().handle());
			// Skip past the loading error screen via its private fields when no mod errors are present
			if (mc.gui.screen() != null && mc.gui.screen().getClass().getSimpleName().equals("LoadingErrorScreen")) {
				Object screen = mc.gui.screen();
				Field errors = screen.getClass().getDeclaredField("modLoadErrors");
				errors.setAccessible(true);
				if (!((List<?>) errors.get(screen)).isEmpty())
					throw new IllegalStateException("Mod loading errors");
				Field next = screen.getClass().getDeclaredField("nextScreenTask");
				next.setAccessible(true);
				((Runnable) next.get(screen)).run();
				return;
			}
			// The flag stops the proceed action from firing twice if the screen is still shown on
			// a later tick.
			if (!backupProceeded && mc.gui.screen() instanceof BackupConfirmScreen screen) {
				Field field = screen.getClass().getDeclaredField("onProceed");
				field.setAccessible(true);
				backupProceeded = true;
				((BackupConfirmScreen.Listener) field.get(screen)).proceed(true, false);
				return;
			}
			if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null) {
				// started is set at class load; 300_000_000_000 ns is 300 seconds of waiting for a
				// world.
				if (System.nanoTime() - started > 300_000_000_000L)
					throw new IllegalStateException("Client load timeout");
				return;
			}
			// Closes any screen, such as the pause menu, that would cover the capture.
			mc.gui.setScreen(null);
			// Reposition the camera player around the current capture target at most once per second
			if (System.nanoTime() - lastCamera > 1_000_000_000L) {
				lastCamera = System.nanoTime();
				// Default aim for when captureActor does not resolve to a hollow or BawaBawa.
				Vec3 aim = new Vec3(94.5D, mc.level.getMaxY() - 10, 94.5D);
				Entity focus = mc.level.getEntity(captureActor);
				if (focus instanceof NeutralHollowEntity)
					aim = focus.position().add(0D, 1.8D, 0D);
				if (focus instanceof BawaBawaEntity bawa)
					aim = bawa.hitboxes(0F).getFirst().pointAt(.5D, .5D, .5D);
				// BawaBawa gets a farther, higher offset, presumably to frame its larger hitboxes.
				Vec3 camera = aim.add(focus instanceof BawaBawaEntity ? new Vec3(28D, 12D, 32D) : new Vec3(9D, 4.2D, 12D));
				float yaw = FishboneCombatReach.facing(camera, aim);
				// Pitch is the camera's elevation angle above the aim; for the (9, 4.2, 12)
				// offset, horizontal distance is 15, so atan2(4.2, 15) gives about 15.6 degrees of
				// looking down.
				float pitch = (float) Math.toDegrees(Math.atan2(camera.y - aim.y, camera.subtract(aim).horizontalDistance()));
				mc.player.setInvisible(true);
				mc.player.setNoGravity(true);
				mc.player.setDeltaMovement(Vec3.ZERO);
				mc.player.setPos(camera);
				mc.player.setYRot(yaw);
				mc.player.setYHeadRot(yaw);
				mc.player.setXRot(pitch);
				UUID id = mc.player.getUUID();
				// The same pose is applied to the server's copy of the player, found by UUID on
				// the server thread, so the server does not move the client back.
				mc.getSingleplayerServer().execute(() -> {
					var player = mc.getSingleplayerServer().getPlayerList().getPlayer(id);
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

			for (var visible : mc.level.entitiesForRendering())
				if (visible instanceof BawaBawaEntity bawa && bawa.isAlive()) {
					phases.add("bawa:" + bawa.animationClip());
					// The first qualifying pass schedules the scene image; a later pass with the
					// same clip schedules the hitbox overlay image.
					if (!pending && bawa.animationSeconds(0F) >= .15D) {
						String key = "followup-bawa-" + bawa.animationClip();
						String scene = key + "-scene";
						String overlay = key + "-contacts";
						if (!captured.contains(scene)) {
							captured.add(scene);
							capture = scene;
							pending = true;
							settleFrames = 0;
							captureActor = bawa.getId();
							// Zeroing lastCamera makes the next tick move the camera to this actor
							// before any frame is grabbed.
							lastCamera = 0;
						} else if (!captured.contains(overlay)) {
							captured.add(overlay);
							capture = overlay;
							pending = true;
							settleFrames = 0;
							captureActor = bawa.getId();
							lastCamera = 0;
						}
					}
				}
			for (var visible : mc.level.entitiesForRendering())
				if (visible instanceof NeutralHollowEntity mob && mob.hasCustomName()) {
					phases.add(mob.getDefinition().registryName() + ":" + mob.animationClip());
					// A punch counts as concurrent when a different hollow type with the same duo
					// sequence is also punching within 48 blocks (squared distance under 2304).
					boolean concurrent = !mob.combinedAction() && mob.duoSequence() > 0 && mob.combatAction() == NeutralHollowEntity.Action.PUNCH
							&& mc.level.entitiesForRendering().stream().anyMatch(other -> other instanceof NeutralHollowEntity partner && partner != mob
							&& partner.getDefinition() != mob.getDefinition() && partner.duoSequence() == mob.duoSequence()
							&& partner.combatAction() == NeutralHollowEntity.Action.PUNCH && partner.distanceToSqr(mob) < 48D * 48D);
					// Every concurrent pair shares one key; otherwise a key reads like
					// "individual-<registryName>-<clip>".
					String key = (concurrent ? "concurrent-punch-pair" : (mob.combinedAction() ? "combined" : "individual") + "-" + mob.getDefinition().registryName() + "-" + mob.animationClip());
					if (!pending && mob.inCombatAction() && mob.actionAge() >= 3L) {
						String scene = key + "-scene";
						String overlay = key + "-contacts";
						if (!captured.contains(scene)) {
							captured.add(scene);
							capture = scene;
							pending = true;
							settleFrames = 0;
							captureActor = mob.getId();
							lastCamera = 0;
						} else if (!captured.contains(overlay)
								&& (mob.combatAction() != NeutralHollowEntity.Action.PUNCH || mc.level.getGameTime() >= mob.contactTick())) {
							captured.add(overlay);
							capture = overlay;
							pending = true;
							settleFrames = 0;
							captureActor = mob.getId();
							lastCamera = 0;
						}
					}
				}
			Path report = Path.of(System.getProperty("bleachcraft.duoClientAuditOutput")).resolve("server-audit.json");
			// Waiting for no pending capture keeps an in-flight screenshot from being dropped when
			// the run ends.
			if (Files.isRegularFile(report) && !pending) {
				var data = JsonParser.parseString(Files.readString(report)).getAsJsonObject();
				if (!data.get("status").getAsString().equals("passed"))
					throw new IllegalStateException(data.toString());
				// Four saved images are required even if the server passed.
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
		// The hitbox debug entry is toggled only when it differs, so it is on for contacts images
		// and off for scene images.
		if (mc.debugEntries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES) != overlay)
			mc.debugEntries.toggleStatus(DebugScreenEntries.ENTITY_HITBOXES);
	}

	@SubscribeEvent
	public static void after(RenderFrameEvent.Post event) {
		// Let a few frames render before grabbing the screenshot
		if (!ENABLED || finished || capture == null || lastCamera == 0 || ++settleFrames < 3)
			return;
		Minecraft mc = Minecraft.getInstance();
		String key = capture;
		// Clearing capture before grabbing stops the following frames from grabbing again; pending
		// stays set until the callback.
		capture = null;
		try {
			Path output = Path.of(System.getProperty("bleachcraft.duoClientAuditOutput"));
			Files.createDirectories(output.resolve("screenshots"));
			// The image goes into the screenshots folder under the output path, which is why that
			// folder is created first.
			Screenshot.grab(output.toFile(), key + ".png", mc.gameRenderer.mainRenderTarget(), 1,
					message -> mc.execute(() -> {
						// The callback is routed to the client thread, where tick reads these
						// fields, before the path is recorded and pending is cleared.
						screenshots.put(key, output.resolve("screenshots").resolve(key + ".png").toString());
						pending = false;
					}));
		} catch (Throwable error) {
			finish(mc, error);
		}
	}

	private static void finish(Minecraft mc, Throwable error) {
		// Later calls do nothing, so an error after a successful finish cannot overwrite the
		// report.
		if (finished)
			return;
		finished = true;
		LinkedHashMap<String, Object> report = new LinkedHashMap<>();
		report.put("status", error == null ? "passed" : "failed");
		report.put("masterVolume", mc.options.getSoundSourceVolume(SoundSource.MASTER));
		// A GLFW_VISIBLE value of 0 means the window is hidden.
		report.put("windowHidden", GLFW.glfwGetWindowAttrib(mc.getWindow().handle(), GLFW.GLFW_VISIBLE) == 0);
		report.put("phases", phases);
		report.put("screenshots", screenshots);
		if (error != null) {
			report.put("failure", error.toString());
			error.printStackTrace();
		}
		try {
			Path output = Path.of(System.getProperty("bleachcraft.duoClientAuditOutput")).resolve("client-audit.json");
			Files.createDirectories(output.getParent());
			Files.writeString(output, new GsonBuilder().setPrettyPrinting().create().toJson(report));
		} catch (Exception failure) {
			// A failed report write is only printed; the client still stops below.
			failure.printStackTrace();
		}
		mc.stop();
	}

	/**
	 * Set when the class is initialised, which the load timeout in tick measures from.
	 */
	private static long started = System.nanoTime();
}
