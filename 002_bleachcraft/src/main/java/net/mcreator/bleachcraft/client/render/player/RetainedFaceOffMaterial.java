/*
 * Maps the two retained Off eye materials to pipelines in both directions. originalPipeline gives
 * the pipeline each material replaces, and fromOriginal finds the material for a pipeline by
 * identity or returns null. retainedPipeline copies the original's state and swaps in the vertex
 * shader, vertex binding 0 and the instance bind group under a location named after the constant.
 * enabled gates EMISSIVE behind a system property.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Locale;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * The two eye materials the retained Off path draws: the shaded eyes (the cull cutout entity
 * pipeline) and the emissive irises (the face mesh's own emissive pipeline, used only when its
 * system property is set). Each maps its original pipeline to a retained pipeline that keeps the
 * original's state and reads the retained vertices through the own vertex shader.
 */
enum RetainedFaceOffMaterial {
	SHADED, EMISSIVE;

	/** Whether retained drawing may use this material. */
	boolean enabled() {
		// Boolean.getBoolean is true only when the property reads "true", ignoring case; SHADED
		// needs no property.
		return this == SHADED || Boolean.getBoolean(RetainedFaceAudit.OFF_EMISSIVE_ENABLE_PROPERTY);
	}

	/** The pipeline the original face draw of this material uses. */
	RenderPipeline originalPipeline() {
		return this == SHADED ? RenderPipelines.ENTITY_CUTOUT_CULL : FaceMeshMaterials.EMISSIVE;
	}

	/** The material whose original pipeline this is, or null. */
	static RetainedFaceOffMaterial fromOriginal(RenderPipeline pipeline) {
		for (RetainedFaceOffMaterial material : values())
			if (material.originalPipeline() == pipeline)
				return material;
		return null;
	}

	/** The original pipeline with the retained vertex format, instance block and own vertex shader. */
	RenderPipeline retainedPipeline(VertexFormat format, BindGroupLayout instance, Identifier vertexShader) {
		return originalPipeline().toBuilder()
				.withLocation(Identifier.fromNamespaceAndPath("bleachcraft",
						"pipeline/retained_face_off_" + name().toLowerCase(Locale.ROOT)))
				.withVertexShader(vertexShader)
				.withVertexBinding(0, format)
				.withBindGroupLayout(instance)
				.build();
	}
}
