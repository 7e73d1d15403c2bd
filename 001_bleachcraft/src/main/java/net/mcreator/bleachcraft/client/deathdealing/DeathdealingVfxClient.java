/*
 * Wires the Hasshein and Enhanced Hirenkyaku client effects into the event buses, once per run. A
 * client tick drives several effect clients, skipping all but the camera while paused.
 * Custom-geometry submission and camera events are routed to their handlers. On logout every
 * client-side store, including the camera shakes, is cleared so nothing carries into the next
 * session. A resource reload listener drops the baked clips.
 */
package net.mcreator.bleachcraft.client.deathdealing;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side Hasshein/Enhanced Hirenkyaku feedback: ticking, geometry
 * submission, camera hooks, logout cleanup and the baked-clip reload.
 */
public final class DeathdealingVfxClient {
	private DeathdealingVfxClient() {}

	private static boolean registered;

	public static void register(net.neoforged.bus.api.IEventBus modBus) {
		// The flag makes repeat calls no-ops, so listeners are never added twice.
		if(registered) return;
		registered = true;
		// The reload hook goes on the mod bus; the other listeners go on the game event bus.
		modBus.addListener(DeathdealingVfxClient::reload);
		// Client tick; everything but the camera skips while paused.
		net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> {
			Minecraft minecraft = Minecraft.getInstance();
			if(!minecraft.isPaused())
				EnhancedHirenkyakuClient.tick(minecraft.level);
			if(!minecraft.isPaused())
				QuickGiftClient.tick();
			if(!minecraft.isPaused())
				GiftBadBeamClient.tick();
			if(!minecraft.isPaused())
				LethalDosageMarkerClient.tick();
			if(!minecraft.isPaused())
				GiftBereichSounds.tick();
			// Camera ticking runs outside the pause checks.
			EnhancedHirenkyakuCamera.tick();
		});
		// Each effect client has its own listener, and each receives the same submission event.
		net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((SubmitCustomGeometryEvent event) -> EnhancedHirenkyakuClient.submit(event));
		net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((SubmitCustomGeometryEvent event) -> QuickGiftClient.submit(event));
		net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((SubmitCustomGeometryEvent event) -> GiftBadBeamClient.submit(event));
		net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((SubmitCustomGeometryEvent event) -> LethalDosageMarkerClient.submit(event));
		net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeCameraAngles event) -> DeathdealingShake.camera(event));
		net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((ViewportEvent.ComputeFov event) -> EnhancedHirenkyakuCamera.fov(event));
		net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
			EnhancedHirenkyakuClient.clear();
			EnhancedHirenkyakuCamera.clear();
			QuickGiftClient.clear();
			GiftBadBeamClient.clear();
			LethalDosageMarkerClient.clear();
			GiftBereichSounds.clear();
			DeathdealingShake.clear();
		});
	}

	private static void reload(AddClientReloadListenersEvent event) {
		// prepare() does no work, so the reload only serves to run apply(), which clears the baked
		// clips each time resources reload.
		event.addListener(Identifier.fromNamespaceAndPath("bleachcraft", "deathdealing_vfx_baked_clips"),
				new SimplePreparableReloadListener<Boolean>() {
					@Override
					protected Boolean prepare(ResourceManager manager, ProfilerFiller profiler) { return true; }
					@Override
					protected void apply(Boolean prepared, ResourceManager manager, ProfilerFiller profiler) {
						DeathdealingBakedClips.clear();
					}
				});
	}
}
