/*
 * Defines a fixed set of seven render pipelines for the gillian_cero shader and registers the
 * subset that the active backend uses. They all share one bind layout and load the same vertex and
 * fragment shader, differing by CG_ define, depth-stencil state and colour targets. register
 * passes the list from forBackend for the current policy to the event, and GillianCeroMaterial
 * looks pipelines up through pipeline(Pass) at draw time.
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

/** Render pipelines for Gillian's cero: one layout and one shader, with a define per variant. */
public final class GillianCeroPipelines {
	/** Mask and energy samplers plus the cero, pattern and water uniform blocks. */
	static final BindGroupLayout LAYOUT = BindGroupLayout.builder()
			.withSampler("CgMask")
			.withSampler("CgEnergy")
			.withUniform(GillianCeroMaterial.BLOCK, UniformType.UNIFORM_BUFFER)
			.withUniform("ReiatsuPattern", UniformType.UNIFORM_BUFFER)
			.withUniform("ReiatsuWater", UniformType.UNIFORM_BUFFER)
			.build();

	/**
	 * MRT writes four targets at once. Targets 0 (RGBA8), 1 and 3 (RGBA16 float) use PREMULTIPLIED
	 * blending and mask 0x0F, and target 2 is an unblended single-channel R32 float with mask
	 * 0x01.
	 */
	public static final RenderPipeline MRT =
			builder("mrt", "CG_MRT", BlutVenePipelines.TEST_ONLY)
			.withColorTargetState(0, new ColorTargetState(Optional.of(BlutVenePipelines.PREMULTIPLIED), GpuFormat.RGBA8_UNORM, 0x0F))
			.withColorTargetState(1, new ColorTargetState(Optional.of(BlutVenePipelines.PREMULTIPLIED), GpuFormat.RGBA16_FLOAT, 0x0F))
			.withColorTargetState(2, new ColorTargetState(Optional.empty(), GpuFormat.R32_FLOAT, 0x01))
			.withColorTargetState(3, new ColorTargetState(Optional.of(BlutVenePipelines.PREMULTIPLIED), GpuFormat.RGBA16_FLOAT, 0x0F))
			.build();
	/**
	 * Each GL_ pipeline draws a single target. LAYOUT is declared above these fields because their
	 * builders read it during static initialisation.
	 */
	public static final RenderPipeline GL_SURFACE = single("surface", "CG_SURFACE", BlutVenePipelines.TEST_ONLY, GpuFormat.RGBA8_UNORM, Optional.of(BlutVenePipelines.PREMULTIPLIED), 0x0F);
	/**
	 * This pipeline blends with DEPTH_MAX, while GL_DEPTH writes the same R32 float format
	 * unblended.
	 */
	public static final RenderPipeline GL_SURFACE_DEPTH = single("surface_depth", "CG_SURFACE_DEPTH", BlutVenePipelines.TEST_ONLY, GpuFormat.R32_FLOAT, Optional.of(BlutVenePipelines.DEPTH_MAX), 0x01);
	public static final RenderPipeline GL_EMISSION = single("capture_emission", "CG_CAPTURE_EMISSION", BlutVenePipelines.TEST_ONLY, GpuFormat.RGBA16_FLOAT, Optional.of(BlutVenePipelines.PREMULTIPLIED), 0x0F);
	public static final RenderPipeline GL_DEPTH = single("capture_depth", "CG_CAPTURE_DEPTH", BlutVenePipelines.TEST_ONLY, GpuFormat.R32_FLOAT, Optional.empty(), 0x01);
	public static final RenderPipeline GL_POLICY = single("capture_policy", "CG_CAPTURE_POLICY", BlutVenePipelines.TEST_ONLY, GpuFormat.RGBA16_FLOAT, Optional.of(BlutVenePipelines.PREMULTIPLIED), 0x0F);
	/**
	 * It uses the PREPASS depth-stencil state with a zero write mask, so no colour channel is
	 * written.
	 */
	public static final RenderPipeline GL_BRIDGE_DEPTH = single("bridge_depth", "CG_DEPTH_ONLY", BlutVenePipelines.PREPASS, GpuFormat.RGBA8_UNORM, Optional.empty(), 0x00);

	private GillianCeroPipelines() {
	}

	public static void register(RegisterRenderPipelinesEvent event) {
		for (RenderPipeline pipeline : forBackend(ReiatsuShaderClient.backendPolicy())) {
			event.registerPipeline(pipeline);
		}
	}

	/**
	 * VULKAN_MRT registers only MRT, one pipeline, whereas each Deathdealing family also adds its
	 * bridge depth pipeline. OPENGL_ORDERED registers six pipelines and UNSUPPORTED registers
	 * none.
	 */
	public static List<RenderPipeline> forBackend(ReiatsuBackendPolicy backend) {
		return switch (backend) {
			case VULKAN_MRT -> List.of(MRT);
			case OPENGL_ORDERED -> List.of(GL_SURFACE, GL_SURFACE_DEPTH, GL_EMISSION,
					GL_DEPTH, GL_POLICY, GL_BRIDGE_DEPTH);
			case UNSUPPORTED -> List.of();
		};
	}

	/**
	 * The switch has no default, so a new Pass constant must be mapped here before this compiles.
	 * It returns any of the seven pipelines, whether or not that pipeline was registered.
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

	private static RenderPipeline single(String variant, String define, DepthStencilState depthStencil,
			GpuFormat format, Optional<BlendFunction> blend, int writeMask) {
		return builder(variant, define, depthStencil)
				.withColorTargetState(new ColorTargetState(blend, format, writeMask))
				.build();
	}

	/**
	 * The location is pipeline/reiatsu/gillian_cero_<variant>, for example gillian_cero_surface.
	 * Culling is off, and vertices use the ENTITY format drawn as quads.
	 */
	private static RenderPipeline.Builder builder(String variant, String define, DepthStencilState depthStencil) {
		return RenderPipeline.builder()
				.withLocation(id("pipeline/reiatsu/gillian_cero_" + variant))
				.withVertexShader(id("core/reiatsu/gillian_cero"))
				.withFragmentShader(id("core/reiatsu/gillian_cero"))
				.withShaderDefine(define)
				.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
				.withBindGroupLayout(LAYOUT)
				.withDepthStencilState(depthStencil)
				.withCull(false)
				.withVertexBinding(0, DefaultVertexFormat.ENTITY)
				.withPrimitiveTopology(PrimitiveTopology.QUADS);
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}
}
