package net.mcreator.bleachcraft.client.render.reiatsu.light;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.HashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.SectionPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Enables the colored terrain-light overlay only when a shader pack does not own those channels. */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class ReiatsuSodiumTerrainLight {
	private static volatile boolean enabled;
	private static volatile int skyDarken;
	private static volatile Method packInUse;
	private static volatile Object irisApi;
	private static boolean initialized;
	private static boolean unavailable;

	private ReiatsuSodiumTerrainLight() {
	}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		// Without Sodium this adapter never enables, and bakesTerrain then applies the light
		// unconditionally.
		if (!ModList.get().isLoaded("sodium")) {
			return;
		}
		// The Iris probe runs once per session. The class is loaded by name, so Iris stays an
		// optional dependency.
		if (!initialized) {
			initialized = true;
			if (ModList.get().isLoaded("iris")) {
				try {
					Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
					irisApi = api.getMethod("getInstance").invoke(null);
					packInUse = api.getMethod("isShaderPackInUse");
				} catch (ReflectiveOperationException unsupportedIris) {
					// Without a usable Iris query the adapter stays disabled.
					unavailable = true;
					LogUtils.getLogger().warn(
							"Cannot query Iris pack state; Sodium Reiatsu terrain adapter remains disabled",
							unsupportedIris);
				}
			}
		}

		ClientLevel level = Minecraft.getInstance().level;
		// Written on the client tick and read through skyDarken(). It is volatile so other threads
		// see the latest value, and it is 0 while no level is loaded.
		skyDarken = level == null ? 0 : level.getSkyDarken();
		boolean shouldEnable = level != null && !unavailable && !shaderPackInUse();
		// Sections are marked dirty only when the state flips, not on every tick.
		if (enabled != shouldEnable) {
			enabled = shouldEnable;
			if (level != null) {
				// Rebuild every section touched by a colored light source so the change shows up.
				HashSet<Long> sections = new HashSet<>();
				for (long block : ReiatsuColoredLightEngine.fieldSnapshot().keySet())
					SectionPos.aroundAndAtBlockPos(block, sections::add);
				for (long section : sections) {
					SectionPos pos = SectionPos.of(section);
					level.setSectionRangeDirty(pos.x(), pos.y(), pos.z(),
							pos.x(), pos.y(), pos.z());
				}
			}
			LogUtils.getLogger().info("BleachCraft native Sodium Reiatsu terrain lighting: {}", shouldEnable);
		}
	}

	/// Whether the Sodium adapter is active and no shader pack is currently in use.
	public static boolean enabled() {
		// Re-queries the pack on each call, so a pack switched on between ticks disables the
		// overlay at once.
		return enabled && !shaderPackInUse();
	}

	/// Whether terrain baking should apply the Reiatsu light: always without Sodium (or while the
	/// mod list is not yet available), otherwise only while the Sodium adapter is enabled.
	public static boolean bakesTerrain() {
		ModList mods = ModList.get();
		return mods == null || !mods.isLoaded("sodium") || enabled();
	}

	/// The level's sky darkening captured on the last client tick.
	public static int skyDarken() {
		return skyDarken;
	}

	private static boolean shaderPackInUse() {
		Method query = packInUse;
		// Null when Iris is absent or never probed; no pack can then be in use.
		if (query == null)
			return false;
		try {
			return Boolean.TRUE.equals(query.invoke(irisApi));
		} catch (ReflectiveOperationException ignored) {
			// A failed query is treated as a pack being in use.
			return true;
		}
	}
}
