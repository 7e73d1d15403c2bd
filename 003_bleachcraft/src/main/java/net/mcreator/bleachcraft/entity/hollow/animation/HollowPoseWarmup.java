package net.mcreator.bleachcraft.entity.hollow.animation;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.util.Util;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Forces the Hollow pose sampler classes to load once per server, on a
 * background thread, the moment the server finishes starting, so the first
 * user does not pay the loading cost on the server thread.
 */
@EventBusSubscriber(modid = "bleachcraft")
public final class HollowPoseWarmup {

	static final String[] CLASSES = {
		"net.mcreator.bleachcraft.entity.hollow.spider.SpiderPose",
		"net.mcreator.bleachcraft.entity.hollow.animation.FishboneDPose",
		"net.mcreator.bleachcraft.entity.hollow.animation.AcidwirePose",
		"net.mcreator.bleachcraft.entity.hollow.animation.NeutralDuoPose",
	};

	@SubscribeEvent
	public static void onServerStarted(ServerStartedEvent event) {
		// The loader is captured on the event thread so the background task resolves names against
		// the mod's own classes.
		ClassLoader loader = HollowPoseWarmup.class.getClassLoader();
		Util.backgroundExecutor().execute(() -> {
			long startNanos = System.nanoTime();
			for (String name : CLASSES) {
				try {
					// Passing true runs static initialisers, which is the work being moved off the
					// server thread.
					Class.forName(name, true, loader);
				} catch (Throwable failure) {
					BleachcraftMod.LOGGER.warn(
						"Hollow pose warm-up: {} failed to load", name, failure);
				}
			}
			// Elapsed nanoseconds divided by 1,000,000 give whole milliseconds, e.g. 2,500,000 ns
			// logs as 2 ms.
			BleachcraftMod.LOGGER.info(
				"Hollow pose samplers loaded off the server thread in {} ms",
				(System.nanoTime() - startNanos) / 1_000_000L);
		});
	}

	private HollowPoseWarmup() {}
}
