/*
 * Defines the render pipelines for the ransotengai shader. One four-target pipeline serves the
 * Vulkan path, and six one-target pipelines serve the OpenGL path, where the same outputs are
 * produced by separate draws. All of them go through the shared builder, so they share shader,
 * ENTITY vertex format, uniform layouts, quad topology and no culling. They differ only in shader
 * define, depth state and color target. register picks the set for
 * ReiatsuShaderClient.backendPolicy(), and pipeline resolves a material pass, as used by
 * RansotengaiStrandMaterial.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

public final class RansotengaiPipelines {
	/**
	 * Holds the Ransotengai block, whose name matches RansotengaiStrandMaterial.BLOCK, plus the
	 * shared ReiatsuPattern and ReiatsuWater blocks.
	 */
	static final BindGroupLayout LAYOUT = BindGroupLayout.builder().withUniform("Ransotengai", UniformType.UNIFORM_BUFFER)
			.withUniform("ReiatsuPattern", UniformType.UNIFORM_BUFFER).withUniform("ReiatsuWater", UniformType.UNIFORM_BUFFER).build();

	/**
	 * Write mask 15 sets all four low bits on the premultiplied RGBA8 and RGBA16 float targets;
	 * the R32 float target 2 has mask 1 and no blend.
	 */
	public static final RenderPipeline MRT = builder("mrt", "RT_MRT", BlutVenePipelines.TEST_ONLY)
			.withColorTargetState(0, new ColorTargetState(Optional.of(BlutVenePipelines.PREMULTIPLIED), GpuFormat.RGBA8_UNORM, 15))
			.withColorTargetState(1, new ColorTargetState(Optional.of(BlutVenePipelines.PREMULTIPLIED), GpuFormat.RGBA16_FLOAT, 15))
			.withColorTargetState(2, new ColorTargetState(Optional.empty(), GpuFormat.R32_FLOAT, 1))
			.withColorTargetState(3, new ColorTargetState(Optional.of(BlutVenePipelines.PREMULTIPLIED), GpuFormat.RGBA16_FLOAT, 15))
			.build();
	/**
	 * Every OpenGL pipeline carries a single target mirroring one MRT target's format.
	 */
	public static final RenderPipeline GL_SURFACE = single("surface", "RT_SURFACE", BlutVenePipelines.TEST_ONLY, GpuFormat.RGBA8_UNORM, Optional.of(BlutVenePipelines.PREMULTIPLIED), 15);
	/**
	 * This pass blends depth with DEPTH_MAX, whereas GL_DEPTH writes without blending.
	 */
	public static final RenderPipeline GL_SURFACE_DEPTH = single("surface_depth", "RT_SURFACE_DEPTH", BlutVenePipelines.TEST_ONLY, GpuFormat.R32_FLOAT, Optional.of(BlutVenePipelines.DEPTH_MAX), 1);
	public static final RenderPipeline GL_EMISSION = single("capture_emission", "RT_CAPTURE_EMISSION", BlutVenePipelines.TEST_ONLY, GpuFormat.RGBA16_FLOAT, Optional.of(BlutVenePipelines.PREMULTIPLIED), 15);
	public static final RenderPipeline GL_DEPTH = single("capture_depth", "RT_CAPTURE_DEPTH", BlutVenePipelines.TEST_ONLY, GpuFormat.R32_FLOAT, Optional.empty(), 1);
	public static final RenderPipeline GL_POLICY = single("capture_policy", "RT_CAPTURE_POLICY", BlutVenePipelines.TEST_ONLY, GpuFormat.RGBA16_FLOAT, Optional.of(BlutVenePipelines.PREMULTIPLIED), 15);
	/**
	 * With mask 0 no color channel is written; only the PREPASS depth state has an effect.
	 */
	public static final RenderPipeline GL_BRIDGE_DEPTH = single("bridge_depth", "RT_DEPTH_ONLY", BlutVenePipelines.PREPASS, GpuFormat.RGBA8_UNORM, Optional.empty(), 0);

	private RansotengaiPipelines() {
	}

	/**
	 * Registers only the set for the current backend policy, so the other backend's pipelines stay
	 * unregistered.
	 */
	public static void register(RegisterRenderPipelinesEvent event) {
		forBackend(ReiatsuShaderClient.backendPolicy()).forEach(event::registerPipeline);
	}

	public static List<RenderPipeline> forBackend(ReiatsuBackendPolicy backend) {
		return switch (backend) {
			case VULKAN_MRT -> List.of(MRT);
			// The list order is the registration order; UNSUPPORTED yields an empty list.
			case OPENGL_ORDERED -> List.of(GL_SURFACE, GL_SURFACE_DEPTH, GL_EMISSION, GL_DEPTH, GL_POLICY, GL_BRIDGE_DEPTH);
			case UNSUPPORTED -> List.of();
		};
	}

	/**
	 * The result does not depend on the backend, so on Vulkan a SURFACE pass returns a pipeline
	 * register never passed to the event.
	 */
	public static RenderPipeline pipeline(ReiatsuCustomMaterial.Pass pass) {
		return switch (pass) {
			case MRT -> MRT;
			case SURFACE -> GL_SURFACE;
			case SURFACE_DEPTH -> GL_SURFACE_DEPTH;
			case EMISSION -> GL_EMISSION;
			case DEPTH -> GL_DEPTH;
			case POLICY -> GL_POLICY;
			case BRIDGE_DEPTH -> GL_BRIDGE_DEPTH;
		};
	}

	private static RenderPipeline single(String name, String define, DepthStencilState depth, GpuFormat format, Optional<BlendFunction> blend, int mask) {
		return builder(name, define, depth).withColorTargetState(new ColorTargetState(blend, format, mask)).build();
	}

	/**
	 * Locations differ only by suffix, e.g. "surface_depth" gives
	 * bleachcraft:pipeline/reiatsu/ransotengai_surface_depth. A single shader serves both stages,
	 * with the define choosing the variant.
	 */
	private static RenderPipeline.Builder builder(String name, String define, DepthStencilState depth) {
		return RenderPipeline.builder()
				.withLocation(id("pipeline/reiatsu/ransotengai_" + name))
				.withVertexShader(id("core/reiatsu/ransotengai"))
				.withFragmentShader(id("core/reiatsu/ransotengai"))
				.withShaderDefine(define)
				.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
				.withBindGroupLayout(LAYOUT)
				.withDepthStencilState(depth)
				.withCull(false)
				.withVertexBinding(0, DefaultVertexFormat.ENTITY)
				.withPrimitiveTopology(PrimitiveTopology.QUADS);
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}
}
