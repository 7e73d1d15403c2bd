/*
 * Runs a client-side audit only when the bleachcraft.systemsClientAudit property is set. On the
 * first client tick it creates a Run, which checks a marker file and prepares the output folder.
 * Each later tick measures the time between the tick's Pre and Post events, hides the window,
 * mutes sound and, depending on the phase, holds the walk or sprint keys and records stride
 * samples. The server drives the run through system chat lines prefixed "[SYSAUDIT] ", which set
 * the phase, request memory samples or end the run. Texture changes, heap samples and per-phase
 * tick times go into a JSON report, and once the run is finished the client disconnects and stops.
 * With the observer property set, the client moves nothing and records another player's strides
 * instead.
 */
package net.mcreator.bleachcraft.client.qa;

import com.google.gson.GsonBuilder;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.mcreator.bleachcraft.qa.SystemsNetworkAudit;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class SystemsClientAudit {
	/**
	 * Both flags are read once from system properties when the class loads.
	 */
	private static final boolean ENABLED = Boolean.getBoolean("bleachcraft.systemsClientAudit");
	private static final boolean OBSERVER = Boolean.getBoolean("bleachcraft.systemsAuditObserverClient");
	private static Run active;
	/**
	 * Stamped in tickPre and 0 until the first Pre event, so no time is recorded before then.
	 */
	private static long tickStartNs;

	@SubscribeEvent
	public static void tickPre(ClientTickEvent.Pre event) {
		if (ENABLED)
			tickStartNs = System.nanoTime();
	}

	@SubscribeEvent
	public static void tick(ClientTickEvent.Post event) {
		if (!ENABLED)
			return;
		Minecraft mc = Minecraft.getInstance();
		// Measured before this handler's own work, so the time covers only what ran between the
		// Pre and Post events.
		if (active != null && tickStartNs != 0L)
			active.clientTick((System.nanoTime() - tickStartNs) / 1_000_000D, mc.getFps());

		// If the Run constructor throws, active stays null and the client is stopped; errors later
		// on end the run through finish.
		try {
			if (active == null)
				active = new Run();
			active.tick(mc);
		} catch (Throwable error) {
			BleachcraftMod.LOGGER.error("Systems client audit failed", error);
			if (active != null) {
				active.finish(mc, error);
			} else {
				mc.stop();
			}
		}
	}

	/** Probes the textures again once the GUI has been drawn. */
	@SubscribeEvent
	public static void guiRecorded(RenderGuiEvent.Post event) {
		if (!ENABLED || active == null || active.finished)
			return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null)
			return;
		try {
			active.probeTextures(mc);
		} catch (Throwable error) {
			BleachcraftMod.LOGGER.warn("Texture probe failed", error);
		}
	}

	@SubscribeEvent
	public static void chat(ClientChatReceivedEvent.System event) {
		if (!ENABLED || active == null)
			return;
		String text = event.getMessage().getString();
		if (!text.startsWith("[SYSAUDIT] "))
			return;
		// Audit messages are cancelled so they never appear in the chat.
		event.setCanceled(true);
		try {
			active.message(Minecraft.getInstance(), text.substring("[SYSAUDIT] ".length()).trim());
		} catch (Throwable error) {
			active.finish(Minecraft.getInstance(), error);
		}
	}

	private static final class Run {
		/**
		 * An empty property resolves to the working directory.
		 */
		final Path output = Path.of(System.getProperty("bleachcraft.systemsAuditOutput", "")).toAbsolutePath().normalize();
		final long start = System.nanoTime();
		final Map<String, List<double[]>> strides = new LinkedHashMap<>();
		final List<Map<String, Object>> heap = new ArrayList<>();
		final Map<String, Object> report = new LinkedHashMap<>();
		String phase = "waiting";
		final Map<String, List<double[]>> clientTicks = new LinkedHashMap<>();
		final Map<String, List<Double>> fps = new LinkedHashMap<>();
		int ticksSeen;
		boolean skipNextTick;
		boolean finished;
		/**
		 * Reset by each server message; it drives both the six-minute stall check and the
		 * 20-second shutdown wait.
		 */
		long lastProgress = System.nanoTime();

		Run() throws Exception {
			// The marker file must hold exactly this text after trimming, otherwise the run
			// aborts.
			require(Files.readString(Path.of(System.getProperty("bleachcraft.systemsAuditMarker", ""))).trim()
					.equals("BleachCraft isolated systems network audit v1"), "Missing marker");
			Files.createDirectories(output);
			report.put("xmx", Runtime.getRuntime().maxMemory());
		}

		/** Records the tick time per phase. The tick after a sample is skipped, since it includes the
		 *  forced garbage collection. */
		void clientTick(double ms, int framesPerSecond) {
			if (finished || OBSERVER || phase.equals("waiting"))
				return;
			// This flag is set by sample, whose forced garbage collection falls inside the
			// following tick.
			if (skipNextTick) {
				skipNextTick = false;
				return;
			}
			// Rounded to two decimals, so 12.3456 ms becomes 12.35.
			clientTicks.computeIfAbsent(phase, k -> new ArrayList<>()).add(new double[]{Math.round(ms * 100D) / 100D, 0});
			// ticksSeen counts across all phases, so frames per second are taken on every 20th
			// recorded tick overall.
			if (++ticksSeen % 20 == 0)
				fps.computeIfAbsent(phase, k -> new ArrayList<>()).add((double) framesPerSecond);
		}

		void tick(Minecraft mc) throws Exception {
			// Repeated every tick so the hidden window does not pause the game and sound stays at
			// zero.
			mc.options.pauseOnLostFocus = false;
			mc.options.getSoundSourceOptionInstance(SoundSource.MASTER).set(0D);
			GLFW.glfwHideWindow(mc.getWindow().handle());
			if (finished) {
				release(mc);
				// Stop once the connection has closed, or 20 s after the last server message.
				if (mc.getConnection() == null || System.nanoTime() - lastProgress > 20_000_000_000L)
					mc.stop();
				return;
			}
			// 2,700,000,000,000 ns is 45 minutes for the whole run, and 360,000,000,000 ns is six
			// minutes without a server message. A failed check throws, and the tick handler then
			// finishes the run as failed.
			require(System.nanoTime() - start < 2_700_000_000_000L, "Client fixture timeout");
			require(System.nanoTime() - lastProgress < 360_000_000_000L, "No progress from the server for 6 minutes");
			if (mc.gui.screen() != null && mc.gui.screen().getClass().getSimpleName().equals("LoadingErrorScreen")) {
				// Run the screen's continue callback to get past the loading error screen.
				Screen screen = mc.gui.screen();
				// Reads the screen's private nextScreenTask field by reflection.
				Field next = screen.getClass().getDeclaredField("nextScreenTask");
				next.setAccessible(true);
				((Runnable) next.get(screen)).run();
				return;
			}
			if (mc.level == null || mc.player == null)
				return;
			// Any other open screen is closed so the key presses reach the player.
			if (mc.gui.screen() != null)
				mc.gui.setScreen(null);
			probeTextures(mc);
			boolean walk = phase.equals("walk");
			boolean sprint = phase.equals("sprint");
			if (OBSERVER) {
				if (walk || sprint) {
					for (AbstractClientPlayer other : mc.level.players()) {
						if (other == mc.player || !other.getScoreboardName().equals("SystemsQa"))
							continue;
						// Each row holds the horizontal distance moved since the last tick, the
						// tick count, sprinting as 1 or 0, and the walk animation speed.
						strides.computeIfAbsent(phase, k -> new ArrayList<>()).add(new double[]{
								Math.hypot(other.getX() - other.xo, other.getZ() - other.zo), other.tickCount,
								other.isSprinting() ? 1D : 0D, other.walkAnimation.speed()});
					}
				}
				return;
			}
			// Outside the walk and sprint phases, both keys are released.
			mc.options.keyUp.setDown(walk || sprint);
			mc.options.keySprint.setDown(sprint);
			// The sprint flag is also set directly, alongside holding the sprint key.
			if (sprint)
				mc.player.setSprinting(true);
			// Face a fixed direction so the strides are comparable.
			if (walk || sprint) {
				mc.player.setYRot(0F);
				mc.player.setXRot(0F);
				LocalPlayer player = mc.player;
				// Each row holds the horizontal step since the last tick (0.3 in x and 0.4 in z
				// give 0.5), then the movement speed, and sprinting and on-ground as 1 or 0.
				strides.computeIfAbsent(phase, k -> new ArrayList<>()).add(new double[]{
						Math.hypot(player.getX() - player.xo, player.getZ() - player.zo), player.getAttributeValue(Attributes.MOVEMENT_SPEED),
						player.isSprinting() ? 1D : 0D, player.onGround() ? 1D : 0D});
			}
		}

		/**
		 * Ids seen on the previous pass, compared with the current pass to spot released textures.
		 */
		Set<String> lastTextures = Set.of();
		/**
		 * The last texture object for each id, compared by identity to spot a replaced texture.
		 */
		final Map<String, Object> lastObjects = new HashMap<>();
		final List<String> textureEvents = new ArrayList<>();

		void probeTextures(Minecraft mc) throws Exception {
			// Reads the TextureManager's private byPath map by reflection; this runs on each tick
			// and again after the GUI is drawn.
			Field field = TextureManager.class.getDeclaredField("byPath");
			field.setAccessible(true);
			@SuppressWarnings("unchecked")
			Map<Identifier, AbstractTexture> byPath = (Map<Identifier, AbstractTexture>) field.get(mc.getTextureManager());
			Set<String> now = new HashSet<>();
			boolean changed = false;
			for (var entry : byPath.entrySet()) {
				now.add(entry.getKey().toString());
				Object before = lastObjects.put(entry.getKey().toString(), entry.getValue());
				if (before != null && before != entry.getValue()) {
					textureEvents.add(mc.level.getGameTime() + " replaced " + entry.getKey());
					changed = true;
				}
				// A texture whose view cannot be read is skipped for this check.
				try {
					GpuTextureView view = entry.getValue().getTextureView();
					if (view != null && view.isClosed()) {
						textureEvents.add(mc.level.getGameTime() + " closed-but-registered " + entry.getKey());
						changed = true;
					}
				} catch (RuntimeException ignored) {
				}
			}
			// Drops ids that are no longer registered, so a later re-registration is not reported
			// as a replacement.
			lastObjects.keySet().retainAll(now);
			for (String id : lastTextures) {
				if (!now.contains(id)) {
					textureEvents.add(mc.level.getGameTime() + " released " + id);
					changed = true;
				}
			}
			lastTextures = now;
			// Keep the event list bounded and write the report only when something changed.
			while (textureEvents.size() > 400)
				textureEvents.remove(0);
			if (changed) {
				report.put("textureEvents", textureEvents);
				write("running", null);
			}
		}

		void message(Minecraft mc, String text) throws Exception {
			// Any message from the server counts as progress.
			lastProgress = System.nanoTime();
			// "sample <label>" takes a memory sample, and "histogram" as a third word also writes
			// a histogram file. "done" or "failed" ends the run, and any other text becomes the
			// phase name.
			if (text.startsWith("sample ")) {
				String[] parts = text.split(" ");
				sample(parts[1], parts.length > 2 && parts[2].equals("histogram"));
				return;
			}
			if (!text.equals("done") && !text.equals("failed")) {
				phase = text;
				return;
			}
			if (text.equals("failed"))
				report.put("serverFailed", true);
			finish(mc, null);
		}

		void sample(String label, boolean histogram) throws Exception {
			// The two collections below fall inside the next client tick, which clientTick then
			// leaves out.
			skipNextTick = true;
			System.gc();
			System.gc();
			MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("label", label);
			// Byte counts divided by 1,048,576 give MiB, so 524,288,000 bytes give 500.0.
			row.put("heapUsedMiB", memory.getHeapMemoryUsage().getUsed() / 1_048_576D);
			row.put("heapCommittedMiB", memory.getHeapMemoryUsage().getCommitted() / 1_048_576D);
			row.put("nonHeapUsedMiB", memory.getNonHeapMemoryUsage().getUsed() / 1_048_576D);
			for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class))
				row.put("buffer_" + pool.getName() + "MiB", pool.getMemoryUsed() / 1_048_576D);
			Minecraft mc = Minecraft.getInstance();
			int entities = 0;
			if (mc.level != null) {
				// Counts entities by iterating the client level's render list.
				for (Entity ignored : mc.level.entitiesForRendering())
					entities++;
			}
			row.put("entities", entities);
			heap.add(row);
			if (histogram && !OBSERVER) {
				Files.writeString(output.resolve((OBSERVER ? "observer-histogram-" : "client-histogram-") + label + ".txt"),
						SystemsNetworkAudit.histogram());
			}
			// The report file is rewritten after each sample.
			write("running", null);
		}

		void finish(Minecraft mc, Throwable error) {
			// Only the first call has any effect, so an error after a normal finish is not
			// reported.
			if (finished)
				return;
			finished = true;
			release(mc);
			String s = error == null ? "complete" : "failed";
			try {
				// A failure to write is only logged, so the disconnect below still happens.
				write(s, error);
			} catch (Exception failure) {
				BleachcraftMod.LOGGER.error("Cannot write the systems client audit", failure);
			}
			// After the disconnect, tick stops the client once the connection is gone or 20 s have
			// passed.
			if (mc.getConnection() != null)
				mc.getConnection().getConnection().disconnect(Component.literal("audit done"));
		}

		/**
		 * Each call rewrites the whole report file with the current state.
		 */
		void write(String status, Throwable failure) throws Exception {
			report.put("status", status);
			report.put("phase", phase);
			report.put("strides", strides);
			report.put("heap", heap);
			Map<String, Object> ticks = new LinkedHashMap<>();
			for (Map.Entry<String, List<double[]>> entry : clientTicks.entrySet()) {
				// Tick times for each phase are summarised by SystemsNetworkAudit.summary, minus
				// three of its keys, and then the rounded mean and the lowest frames per second
				// are added, both 0 when none were taken.
				LinkedHashMap<String, Object> row = new LinkedHashMap<>(SystemsNetworkAudit.summary(entry.getValue()));
				row.remove("first30sMean");
				row.remove("after30sMean");
				row.remove("worst");
				List<Double> f = fps.getOrDefault(entry.getKey(), List.of());
				row.put("fpsMean", f.isEmpty() ? 0L : Math.round(f.stream().mapToDouble(v -> v).average().orElse(0)));
				row.put("fpsMin", f.isEmpty() ? 0D : f.stream().mapToDouble(v -> v).min().orElse(0));
				ticks.put(entry.getKey(), row);
			}
			report.put("clientTicks", ticks);
			report.put("masterVolume", Minecraft.getInstance().options.getSoundSourceVolume(SoundSource.MASTER));
			if (failure != null)
				report.put("failure", failure.toString());
			// The file name depends on whether this client is the observer.
			Files.writeString(output.resolve(OBSERVER ? "systems-observer-audit.json" : "systems-client-audit.json"),
					new GsonBuilder().create().toJson(report));
		}
	}

	/** Lets go of the movement keys the fixture held down. */
	private static void release(Minecraft mc) {
		// Does nothing when the options are not yet set.
		if (mc.options == null)
			return;
		mc.options.keyUp.setDown(false);
		mc.options.keySprint.setDown(false);
	}

	private SystemsClientAudit() {
	}

	/**
	 * Throws IllegalStateException with the message, which in tick leads to finish with that
	 * error.
	 */
	private static void require(boolean value, String message) {
		if (!value)
			throw new IllegalStateException(message);
	}
}
