/*
 * Decides on each client tick whether the Sodium terrain path for colored Reiatsu light runs, and
 * marks the affected chunk sections for rebuild whenever that decision flips. On the first tick
 * with Sodium loaded, it looks up Iris's shader-pack query by reflection, and a failed lookup
 * keeps the path off for good. Each tick also samples the level's sky darkening, which renderers
 * read through skyDarken().
 */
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

/** Toggles native Sodium Reiatsu terrain lighting, off while an Iris shader pack is in use. */
@EventBusSubscriber(value = Dist.CLIENT, modid = "bleachcraft")
public final class ReiatsuSodiumTerrainLight {
	/**
	 * These fields are volatile so that reads from other threads see the latest values written by
	 * the tick.
	 */
	private static volatile boolean enabled;
	private static volatile int skyDarken;
	private static volatile Method packInUse;
	private static volatile Object irisApi;
	private static boolean initialized;
	private static boolean unavailable;

	private ReiatsuSodiumTerrainLight() {}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		// Without Sodium nothing updates, including skyDarken.
		if (!ModList.get().isLoaded("sodium"))
			return;
		if (!initialized) {
			initialized = true;
			if (ModList.get().isLoaded("iris")) {
				try {
					Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
					irisApi = api.getMethod("getInstance").invoke(null);
					packInUse = api.getMethod("isShaderPackInUse");
				} catch (ReflectiveOperationException error) {
					unavailable = true;
					LogUtils.getLogger().warn("Cannot query Iris pack state; Sodium Reiatsu terrain adapter remains disabled", error);
				}
			}
		}
		ClientLevel level = Minecraft.getInstance().level;
		skyDarken = level == null ? 0 : level.getSkyDarken();
		boolean next = level != null && !unavailable && !shaderPackInUse();
		if (enabled != next) {
			enabled = next;
			if (level != null) {
				// A set deduplicates the sections, so each one is marked dirty only once even when
				// many lit positions share it, and its geometry is rebuilt under the new setting.
				HashSet<Long> sections = new HashSet<>();
				for (long blockPos : ReiatsuColoredLightEngine.fieldSnapshot().keySet())
					SectionPos.aroundAndAtBlockPos(blockPos, sectionPos -> sections.add(sectionPos));
				for (long section : sections) {
					SectionPos pos = SectionPos.of(section);
					level.setSectionRangeDirty(pos.x(), pos.y(), pos.z(), pos.x(), pos.y(), pos.z());
				}
			}
			LogUtils.getLogger().info("BleachCraft native Sodium Reiatsu terrain lighting: {}", next);
		}
	}

	public static boolean enabled() {
		// Iris is queried again on every call, so a pack turned on between ticks switches the path
		// off at once.
		return enabled && !shaderPackInUse();
	}

	/** Sky darkening of the current level, sampled each client tick; 0 without a level. */
	public static int skyDarken() {
		return skyDarken;
	}

	private static boolean shaderPackInUse() {
		Method query = packInUse;
		// A missing query means Iris is absent or has not been looked up yet. A failed invoke
		// counts as a pack in use, which switches the path off.
		if (query == null)
			return false;
		try {
			return Boolean.TRUE.equals(query.invoke(irisApi));
		} catch (ReflectiveOperationException error) {
			return true;
		}
	}
}
