/*
 * Builds the render pipelines for the letzt_stil_wing shader: one pipeline that writes four color
 * targets in a single draw for the Vulkan path, and six single-target pipelines for the OpenGL
 * path that split the same outputs across separate draws. Every pipeline comes from the shared
 * builder, so shader, vertex format, uniform layouts, quad topology and disabled culling are
 * identical and only the shader define, depth state and color target differ. register hands the
 * event the set chosen by ReiatsuShaderClient.backendPolicy(), and pipeline maps a material pass
 * to its pipeline.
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

public final class LetztStilWingPipelines {
	/**
	 * The shader's own LetztStilWing block plus the ReiatsuPattern and ReiatsuWater blocks;
	 * builder binds this layout after MATRICES_PROJECTION.
	 */
	static final BindGroupLayout LAYOUT = BindGroupLayout.builder().withUniform("LetztStilWing", UniformType.UNIFORM_BUFFER)
			.withUniform("ReiatsuPattern", UniformType.UNIFORM_BUFFER).withUniform("ReiatsuWater", UniformType.UNIFORM_BUFFER).build();

	/**
	 * Targets 0, 1 and 3 blend premultiplied with write mask 15, which sets all four low bits;
	 * target 2 is a single R32 float channel with mask 1 and no blending.
	 */
	public static final RenderPipeline MRT = builder("mrt", "LW_MRT", BlutVenePipelines.TEST_ONLY)
			.withColorTargetState(0, new ColorTargetState(Optional.of(BlutVenePipelines.PREMULTIPLIED), GpuFormat.RGBA8_UNORM, 15))
			.withColorTargetState(1, new ColorTargetState(Optional.of(BlutVenePipelines.PREMULTIPLIED), GpuFormat.RGBA16_FLOAT, 15))
			.withColorTargetState(2, new ColorTargetState(Optional.empty(), GpuFormat.R32_FLOAT, 1))
			.withColorTargetState(3, new ColorTargetState(Optional.of(BlutVenePipelines.PREMULTIPLIED), GpuFormat.RGBA16_FLOAT, 15))
			.build();
	/**
	 * Each OpenGL pipeline carries one target whose format matches an MRT target: RGBA8 for the
	 * surface, RGBA16 float for emission and policy, R32 float for the depth passes.
	 */
	public static final RenderPipeline GL_SURFACE = single("surface", "LW_SURFACE", BlutVenePipelines.TEST_ONLY, GpuFormat.RGBA8_UNORM, Optional.of(BlutVenePipelines.PREMULTIPLIED),
			15);
	/**
	 * Unlike GL_DEPTH, this depth capture blends with DEPTH_MAX rather than overwriting.
	 */
	public static final RenderPipeline GL_SURFACE_DEPTH = single("surface_depth", "LW_SURFACE_DEPTH", BlutVenePipelines.TEST_ONLY, GpuFormat.R32_FLOAT, Optional.of(BlutVenePipelines.DEPTH_MAX),
			1);
	public static final RenderPipeline GL_EMISSION = single("capture_emission", "LW_CAPTURE_EMISSION", BlutVenePipelines.TEST_ONLY, GpuFormat.RGBA16_FLOAT, Optional.of(BlutVenePipelines.PREMULTIPLIED),
			15);
	public static final RenderPipeline GL_DEPTH = single("capture_depth", "LW_CAPTURE_DEPTH", BlutVenePipelines.TEST_ONLY, GpuFormat.R32_FLOAT, Optional.empty(), 1);
	public static final RenderPipeline GL_POLICY = single("capture_policy", "LW_CAPTURE_POLICY", BlutVenePipelines.TEST_ONLY, GpuFormat.RGBA16_FLOAT, Optional.of(BlutVenePipelines.PREMULTIPLIED),
			15);
	/**
	 * Write mask 0 leaves the RGBA8 target untouched, so this pass acts only through the PREPASS
	 * depth state.
	 */
	public static final RenderPipeline GL_BRIDGE_DEPTH = single("bridge_depth", "LW_DEPTH_ONLY", BlutVenePipelines.PREPASS, GpuFormat.RGBA8_UNORM, Optional.empty(), 0);

	private LetztStilWingPipelines() {
	}

	public static void register(RegisterRenderPipelinesEvent event) {
		// The backend policy is read at registration time, so only one of the two sets is ever
		// registered.
		forBackend(ReiatsuShaderClient.backendPolicy()).forEach(event::registerPipeline);
	}

	public static List<RenderPipeline> forBackend(ReiatsuBackendPolicy backend) {
		return switch (backend) {
			case VULKAN_MRT -> List.of(MRT);
			// The order here is the registration order; UNSUPPORTED registers nothing.
			case OPENGL_ORDERED -> List.of(GL_SURFACE, GL_SURFACE_DEPTH, GL_EMISSION, GL_DEPTH, GL_POLICY, GL_BRIDGE_DEPTH);
			case UNSUPPORTED -> List.of();
		};
	}

	/**
	 * The mapping ignores the backend: on Vulkan, SURFACE still returns GL_SURFACE, which register
	 * never handed to the event.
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
	 * The location suffix keeps the pipelines apart, e.g. "mrt" gives
	 * bleachcraft:pipeline/reiatsu/letzt_stil_wing_mrt. Vertex and fragment share one shader, and
	 * the define selects the variant.
	 */
	private static RenderPipeline.Builder builder(String name, String define, DepthStencilState depth) {
		return RenderPipeline.builder()
				.withLocation(id("pipeline/reiatsu/letzt_stil_wing_" + name))
				.withVertexShader(id("core/reiatsu/letzt_stil_wing"))
				.withFragmentShader(id("core/reiatsu/letzt_stil_wing"))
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
