package net.mcreator.bleachcraft.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Consumer;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.FlipFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The render-thread binding of {@link StaticGpuResourceLifecycle}: releases run on the
 * render thread, failures go to the mod log.
 */
public final class StaticGpuResourceLifecycleClient {
	private static final StaticGpuResourceLifecycle RESOURCES = new StaticGpuResourceLifecycle(
			RenderSystem::assertOnRenderThread,
			(name, failure) ->
					BleachcraftMod.LOGGER.warn("Static GPU resource release failed for {}; ownership retained for a later release", name, failure));
	/**
	 * Guarded by the class lock that register holds.
	 */
	private static boolean listening;

	private StaticGpuResourceLifecycleClient() {
	}

	/**
	 * Registers an owner; the first call also hooks logout to request a release and each
	 * frame flip to drain it.
	 */
	public static synchronized void register(Object identity, String name, Consumer<StaticGpuResourceLifecycle> release) {
		RESOURCES.register(identity, name, release);
		if (listening) {
			return;
		}
		// The listeners are added only once, however many owners register.
		listening = true;
		// Logout only raises the flag; the actual release runs at the next frame flip on the
		// render thread.
		NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> RESOURCES.requestRelease());
		NeoForge.EVENT_BUS.addListener((FlipFrameEvent event) -> RESOURCES.drainRequested());
	}

	/** Requests a release at the next frame flip; safe from any thread. */
	public static void requestRelease() {
		RESOURCES.requestRelease();
	}

	/** Releases everything at once; must run on the render thread. */
	public static void close() {
		// Any pending request is cleared, so the next frame flip does not release again.
		RESOURCES.releaseNow();
	}
}
