/*
 * Builds an emissive entity render pipeline with no overlay or cardinal lighting, alpha cutout and
 * backface culling, and hands out one render type per texture bound to Sampler0. register adds the
 * pipeline to the pipeline registration event, and emissive is the path that produces render types
 * built on it. Each texture's type is cached, and the texture is recorded against its type on
 * every request.
 */
package net.mcreator.bleachcraft.client.render.player;

import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.function.Function;

import net.mcreator.bleachcraft.client.deathdissolve.RenderTypeTextures;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/** The face-mesh emissive pipeline and its per-texture render types. */
final class FaceMeshMaterials {
	/** Emissive entity pipeline without overlay or cardinal lighting, alpha cut out below 0.1. */
	static final RenderPipeline EMISSIVE = RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
			.withLocation(Identifier.fromNamespaceAndPath("bleachcraft", "pipeline/face_mesh_emissive"))
			.withShaderDefine("NO_OVERLAY")
			.withShaderDefine("NO_CARDINAL_LIGHTING")
			.withShaderDefine("ALPHA_CUTOUT", 0.1F)
			.withDepthStencilState(DepthStencilState.DEFAULT)
			.withColorTargetState(ColorTargetState.DEFAULT)
			.withCull(true)
			.build();

	/**
	 * Memoized by texture identifier, so the same texture always yields the same RenderType
	 * instance rather than a new one per call.
	 */
	private static final Function<Identifier, RenderType> MATERIALS = Util.memoize(texture -> RenderType.create("bleachcraft_face_mesh_emissive",
			RenderSetup.builder(EMISSIVE).withTexture("Sampler0", texture).createRenderSetup()));

	private FaceMeshMaterials() {
	}

	static void register(RegisterRenderPipelinesEvent event) {
		event.registerPipeline(EMISSIVE);
	}

	static RenderType emissive(Identifier texture) {
		RenderType type = MATERIALS.apply(texture);
		// Runs on cache hits too, so the texture pairing is recorded for every type returned.
		RenderTypeTextures.record(type, texture);
		return type;
	}
}
