/*
 * Identifies the submarine glass display pipeline while an Iris pack is active, and connects the
 * display's own shader hook to the Iris bridge. install() passes the hook a condition that reads
 * the bridge instance each time it is evaluated. drawOverFinalImage() does anything only after a
 * successful install; it then counts frames and the draws the hook reports. Mapping counts
 * recorded by callers are exposed alongside these through diagnostics().
 */
package net.mcreator.bleachcraft.shadercompat;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.logging.LogUtils;

import java.util.Map;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.vertices.ImmediateState;
import net.mcreator.bleachcraft.client.mount.display.SubmarineGlassDisplayShaderPack;
import net.minecraft.resources.Identifier;

public final class GlassDisplayCompatibility {
	/**
	 * isDisplay requires both the namespace and the path to equal these values exactly, with case
	 * significant.
	 */
	static final String NAMESPACE = "bleachcraft";
	static final String PATH = "pipeline/submarine_glass_display";

	private static long materialMappings;
	private static long shadowMappings;
	private static long overlayFrames;
	private static long overlayDraws;
	private static boolean installed;

	private GlassDisplayCompatibility() {
	}

	public static boolean handles(RenderPipeline pipeline) {
		Identifier location = pipeline.getLocation();
		return IrisReiatsuBridge.instance != null
				&& !ImmediateState.bypass
				&& Iris.isPackInUseQuick()
				&& isDisplay(location.getNamespace(), location.getPath());
	}

	public static boolean isDisplay(String namespace, String path) {
		return NAMESPACE.equals(namespace) && PATH.equals(path);
	}

	/**
	 * Hands the display shader a check for whether the Iris bridge is active.
	 */
	static void install() {
		try {
			// If the hook cannot be linked, installed stays false, which keeps drawOverFinalImage
			// a no-op.
			SubmarineGlassDisplayShaderPack
					.activeWhen(() -> IrisReiatsuBridge.instance != null
							&& IrisReiatsuBridge.instance.active());
			installed = true;
		} catch (LinkageError olderMainMod) {
			// BleachCraft build without the display shader hook; overlay drawing stays off.
			LogUtils.getLogger().info(
					"BleachCraft glass display shader-pack hook unavailable in this BleachCraft build");
		}
	}

	/**
	 * Draws the displays over the pack's finished image, if the hook was installed.
	 */
	static void drawOverFinalImage() {
		if (!installed) return;
		// Frames are counted on every call after install, but overlayDraws only when the hook
		// reports that it drew. The difference between the two gives the frames where nothing was
		// drawn.
		overlayFrames++;
		if (SubmarineGlassDisplayShaderPack.drawOverFinalImage()) {
			overlayDraws++;
		}
	}

	public static void recordMapping(boolean shadow) {
		if (shadow) {
			shadowMappings++;
		} else {
			materialMappings++;
		}
	}

	public static Map<String, Object> diagnostics() {
		return Map.of(
				"materialMappings", materialMappings,
				"shadowMappings", shadowMappings,
				"overlayFrames", overlayFrames,
				"overlayDraws", overlayDraws,
				"packModeInstalled", installed,
				"contract", "Recorded in the world pass, drawn over the pack's finished image with the display's own shader, blending and depth test; nothing drawn in the pack's passes");
	}
}
