/*
 * Builds the glass display's render pipeline once, as a static, and hands it to the pipeline
 * registration event through register, which the client wiring adds to the mod bus. solid(texture)
 * turns that pipeline into a RenderType bound to the given texture as Sampler0. It creates one
 * instance per texture identifier and caches it, so repeated calls from the renderer each frame
 * return the same RenderType.
 */
package net.mcreator.bleachcraft.client.mount.display;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.function.Function;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/**
 * The render pipeline for the glass display, drawn translucent with its own
 * {@code core/submarine_glass_display} shader, and the render types built on it per texture.
 */
final class SubmarineGlassDisplayMaterials {
	private static final Identifier SHADER =
			Identifier.fromNamespaceAndPath("bleachcraft", "core/submarine_glass_display");

	/**
	 * Blending is translucent and uses the ENTITY vertex format with quad topology. The depth test
	 * passes on greater-or-equal and still writes depth.
	 */
	static final RenderPipeline SOLID = RenderPipeline.builder()
			.withLocation(Identifier.fromNamespaceAndPath("bleachcraft", "pipeline/submarine_glass_display"))
			.withVertexShader(SHADER)
			.withFragmentShader(SHADER)
			.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
			.withBindGroupLayout(BindGroupLayouts.SAMPLER0)
			.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
			.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
			.withVertexBinding(0, DefaultVertexFormat.ENTITY)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.build();

	/**
	 * Util.memoize keeps one RenderType per texture. sortOnUpload sorts the translucent geometry
	 * before it is uploaded.
	 */
	private static final Function<Identifier, RenderType> SOLID_TYPES = Util.memoize(texture ->
			RenderType.create(
					"bleachcraft_submarine_glass_display",
					RenderSetup.builder(SOLID)
							.withTexture("Sampler0", texture)
							.sortOnUpload()
							.createRenderSetup()));

	private SubmarineGlassDisplayMaterials() {}

	static void register(RegisterRenderPipelinesEvent event) {
		event.registerPipeline(SOLID);
	}

	static RenderType solid(Identifier texture) {
		return SOLID_TYPES.apply(texture);
	}
}
