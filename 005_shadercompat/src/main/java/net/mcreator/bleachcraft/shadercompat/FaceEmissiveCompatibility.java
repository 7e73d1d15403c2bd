/*
 * Recognizes the face-mesh emissive render pipeline at the moments it should be handled under an
 * Iris shader pack. It also tallies the material mappings, shadow mappings and opaque draws that
 * callers report, and diagnostics() exposes those counts next to a fixed description of the
 * shading.
 */
package net.mcreator.bleachcraft.shadercompat;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Map;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.vertices.ImmediateState;
import net.minecraft.resources.Identifier;

public final class FaceEmissiveCompatibility {
	private static long materialMappings;
	private static long shadowMappings;
	private static long opaqueDraws;

	private FaceEmissiveCompatibility() {
	}

	/**
	 * True only when the bridge instance exists, immediate-state bypass is off, a pack is in use,
	 * and both the namespace and the path match exactly.
	 */
	public static boolean handles(RenderPipeline pipeline) {
		Identifier location = pipeline.getLocation();
		return IrisReiatsuBridge.instance != null
				&& !ImmediateState.bypass
				&& Iris.isPackInUseQuick()
				&& "bleachcraft".equals(location.getNamespace())
				&& "pipeline/face_mesh_emissive".equals(location.getPath());
	}

	public static void recordMapping(boolean shadow) {
		if (shadow) {
			shadowMappings++;
		} else {
			materialMappings++;
		}
	}

	public static void recordOpaqueDraw() {
		opaqueDraws++;
	}

	public static Map<String, Object> diagnostics() {
		return Map.of(
				"materialMappings", materialMappings,
				"shadowMappings", shadowMappings,
				"opaqueDraws", opaqueDraws,
				"contract", "Pack emissive-eye shading with authored texture, vertex tint, depth writing and culling; opaque per draw");
	}
}
