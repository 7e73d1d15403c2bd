/*
 * Builds the fixed set of render pipelines for the hollow_evolve shader and hands out the ones a
 * backend needs. Every pipeline comes from the same builder, so they all share one vertex and
 * fragment shader, the entity vertex format, quads, no culling and the same two bind group
 * layouts. They differ only in shader define, depth state and color targets. register picks the
 * list for the active backend policy, and pipeline maps a material pass to its pipeline object.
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

public final class HollowEvolvePipelines {
	/**
	 * Three uniform buffers and no sampler. It must stay declared above the pipelines: static
	 * fields initialize in order, and builder reads LAYOUT while building them, so moving it below
	 * would let them see it still null.
	 */
	static final BindGroupLayout LAYOUT = BindGroupLayout.builder()
			.withUniform("HollowEvolve", UniformType.UNIFORM_BUFFER)
			.withUniform("ReiatsuPattern", UniformType.UNIFORM_BUFFER)
			.withUniform("ReiatsuWater", UniformType.UNIFORM_BUFFER).build();

	/**
	 * The one Vulkan-path pipeline writing four targets at once. Targets 0, 1 and 3 blend
	 * premultiplied, while target 2 is an R32_FLOAT written without blending and with a mask of 1.
	 */
	public static final RenderPipeline MRT = builder("mrt", "HE_MRT", BlutVenePipelines.TEST_ONLY)
			.withColorTargetState(0, new ColorTargetState(Optional.of(BlutVenePipelines.PREMULTIPLIED),
					GpuFormat.RGBA8_UNORM, 15))
			.withColorTargetState(1, new ColorTargetState(Optional.of(BlutVenePipelines.PREMULTIPLIED),
					GpuFormat.RGBA16_FLOAT, 15))
			.withColorTargetState(2, new ColorTargetState(Optional.empty(), GpuFormat.R32_FLOAT, 1))
			.withColorTargetState(3, new ColorTargetState(Optional.of(BlutVenePipelines.PREMULTIPLIED),
					GpuFormat.RGBA16_FLOAT, 15))
			.build();

	/**
	 * The OpenGL path splits the same output into separate one-target pipelines, one per pass.
	 * SURFACE_DEPTH blends with DEPTH_MAX rather than overwriting.
	 */
	public static final RenderPipeline GL_SURFACE = single("surface", "HE_SURFACE", BlutVenePipelines.TEST_ONLY,
			GpuFormat.RGBA8_UNORM, Optional.of(BlutVenePipelines.PREMULTIPLIED), 15);
	public static final RenderPipeline GL_SURFACE_DEPTH = single("surface_depth", "HE_SURFACE_DEPTH",
			BlutVenePipelines.TEST_ONLY, GpuFormat.R32_FLOAT, Optional.of(BlutVenePipelines.DEPTH_MAX), 1);
	public static final RenderPipeline GL_EMISSION = single("capture_emission", "HE_CAPTURE_EMISSION",
			BlutVenePipelines.TEST_ONLY, GpuFormat.RGBA16_FLOAT, Optional.of(BlutVenePipelines.PREMULTIPLIED), 15);
	public static final RenderPipeline GL_DEPTH = single("capture_depth", "HE_CAPTURE_DEPTH",
			BlutVenePipelines.TEST_ONLY, GpuFormat.R32_FLOAT, Optional.empty(), 1);
	public static final RenderPipeline GL_POLICY = single("capture_policy", "HE_CAPTURE_POLICY",
			BlutVenePipelines.TEST_ONLY, GpuFormat.RGBA16_FLOAT, Optional.of(BlutVenePipelines.PREMULTIPLIED), 15);
	/**
	 * Shared by both backends; it uses the PREPASS depth state with no blending and a zero color
	 * mask.
	 */
	public static final RenderPipeline GL_BRIDGE_DEPTH = single("bridge_depth", "HE_DEPTH_ONLY",
			BlutVenePipelines.PREPASS, GpuFormat.RGBA8_UNORM, Optional.empty(), 0);

	private HollowEvolvePipelines() {}

	public static void register(RegisterRenderPipelinesEvent event) {
		forBackend(ReiatsuShaderClient.backendPolicy()).forEach(event::registerPipeline);
	}

	/**
	 * VULKAN_MRT yields two pipelines, OPENGL_ORDERED six and UNSUPPORTED none, so nothing is
	 * registered when the backend is unsupported.
	 */
	public static List<RenderPipeline> forBackend(ReiatsuBackendPolicy backend) {
		return switch (backend) {
			case VULKAN_MRT -> List.of(MRT, GL_BRIDGE_DEPTH);
			case OPENGL_ORDERED -> List.of(GL_SURFACE, GL_SURFACE_DEPTH, GL_EMISSION, GL_DEPTH, GL_POLICY,
					GL_BRIDGE_DEPTH);
			case UNSUPPORTED -> List.of();
		};
	}

	/**
	 * Returns a pipeline for every pass regardless of backend. A caller asking for a pass that the
	 * current backend's list leaves out gets a pipeline that register did not register.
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

	private static RenderPipeline single(String name, String define, DepthStencilState depth, GpuFormat format,
			Optional<BlendFunction> blend, int mask) {
		return builder(name, define, depth).withColorTargetState(new ColorTargetState(blend, format, mask)).build();
	}

	private static RenderPipeline.Builder builder(String name, String define, DepthStencilState depth) {
		// The location becomes bleachcraft:pipeline/reiatsu/hollow_evolve_ plus the name, e.g.
		// hollow_evolve_surface_depth, so each name passed in must be distinct.
		return RenderPipeline.builder().withLocation(id("pipeline/reiatsu/hollow_evolve_" + name))
				.withVertexShader(id("core/reiatsu/hollow_evolve"))
				.withFragmentShader(id("core/reiatsu/hollow_evolve"))
				.withShaderDefine(define).withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
				.withBindGroupLayout(LAYOUT).withDepthStencilState(depth).withCull(false)
				.withVertexBinding(0, DefaultVertexFormat.ENTITY).withPrimitiveTopology(PrimitiveTopology.QUADS);
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}
}
