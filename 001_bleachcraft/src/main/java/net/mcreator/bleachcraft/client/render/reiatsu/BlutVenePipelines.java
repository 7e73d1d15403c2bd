/*
 * Builds the render pipelines for the Blut Vene effect and registers the set that matches the
 * active rendering backend. Vulkan gets one pipeline that writes four colour targets in a single
 * draw, while OpenGL gets single-target passes plus a depth prepass and an occluder. Every
 * pipeline except the occluder comes from one shared builder: the same blut_vene shader, with a
 * shader define picking the variant. pipeline(Pass) maps a material pass to these static
 * instances, so drawing uses the same objects that were registered. Static fields initialise in
 * textual order, so LAYOUT and the depth states must stay declared above the pipelines that use
 * them.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.platform.BlendOp;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/** The Blut Vene pipelines, one set per rendering backend. */
public final class BlutVenePipelines {

	/** Depth bias shared by the test-only and prepass depth states. */
	static final float BIAS_FACTOR = 1.0F;
	/**
	 * Passed with BIAS_FACTOR as the last two DepthStencilState arguments, so the test-only and
	 * prepass states carry identical bias.
	 */
	static final float BIAS_UNITS = 4.0F;

	/**
	 * The second argument is the depth-write flag, so this state tests depth with
	 * GREATER_THAN_OR_EQUAL but leaves the depth buffer unchanged.
	 */
	static final DepthStencilState TEST_ONLY = new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false,
			BIAS_FACTOR, BIAS_UNITS);
	/**
	 * Same compare and bias as TEST_ONLY but with depth writes on; only GL_BRIDGE_DEPTH uses it.
	 */
	static final DepthStencilState PREPASS = new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true, BIAS_FACTOR,
			BIAS_UNITS);
	static final BlendFunction PREMULTIPLIED = BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA;
	/**
	 * ONE/ONE with MAX keeps the larger of the incoming and stored value per pixel, so overlapping
	 * fragments in the R32 target leave the maximum.
	 */
	static final BlendFunction DEPTH_MAX = new BlendFunction(BlendFactor.ONE, BlendFactor.ONE, BlendOp.MAX);

	/**
	 * Names must match the shader's sampler and uniform bindings; this layout is shared by every
	 * pipeline built through builder().
	 */
	static final BindGroupLayout LAYOUT = BindGroupLayout.builder().withSampler("BvSegments").withSampler("BvBranches")
			.withSampler("BvHubs").withSampler("BvCells").withSampler("BvFaces").withSampler("BvInterior")
			.withUniform("BlutVene", UniformType.UNIFORM_BUFFER)
			.withUniform("ReiatsuPattern", UniformType.UNIFORM_BUFFER)
			.withUniform("ReiatsuWater", UniformType.UNIFORM_BUFFER).build();

	/** Vulkan: four targets written in a single pass. */
	public static final RenderPipeline MRT = builder("mrt", "BV_MRT", TEST_ONLY)
			.withColorTargetState(0, new ColorTargetState(Optional.of(PREMULTIPLIED), GpuFormat.RGBA8_UNORM, 0xF))
			.withColorTargetState(1, new ColorTargetState(Optional.of(PREMULTIPLIED), GpuFormat.RGBA16_FLOAT, 0xF))
			.withColorTargetState(2, new ColorTargetState(Optional.empty(), GpuFormat.R32_FLOAT, 0x1))
			.withColorTargetState(3, new ColorTargetState(Optional.of(PREMULTIPLIED), GpuFormat.RGBA16_FLOAT, 0xF))
			.build();

	/** OpenGL staged pass 1: surface colour. */
	public static final RenderPipeline GL_SURFACE = single("surface", "BV_SURFACE", TEST_ONLY,
			GpuFormat.RGBA8_UNORM, Optional.of(PREMULTIPLIED), 0xF);

	/** OpenGL staged pass 1, separate R32 target, max-blended. */
	public static final RenderPipeline GL_SURFACE_DEPTH = single("surface_depth", "BV_SURFACE_DEPTH", TEST_ONLY,
			GpuFormat.R32_FLOAT, Optional.of(DEPTH_MAX), 0x1);

	/** OpenGL staged pass 2: emission, no depth writes. */
	public static final RenderPipeline GL_EMISSION = single("capture_emission", "BV_CAPTURE_EMISSION", TEST_ONLY,
			GpuFormat.RGBA16_FLOAT, Optional.of(PREMULTIPLIED), 0xF);

	/** OpenGL staged pass 3: captured depth into an R32 target, unblended. */
	public static final RenderPipeline GL_DEPTH = single("capture_depth", "BV_CAPTURE_DEPTH", TEST_ONLY,
			GpuFormat.R32_FLOAT, Optional.empty(), 0x1);

	/** OpenGL staged pass 4: capture policy. */
	public static final RenderPipeline GL_POLICY = single("capture_policy", "BV_CAPTURE_POLICY", TEST_ONLY,
			GpuFormat.RGBA16_FLOAT, Optional.of(PREMULTIPLIED), 0xF);

	/** OpenGL: depth-only prepass with colour writes masked off. */
	public static final RenderPipeline GL_BRIDGE_DEPTH = single("bridge_depth", "BV_DEPTH_ONLY", PREPASS,
			GpuFormat.RGBA8_UNORM, Optional.empty(), 0x0);

	/** Depth-only occluder pipeline with its own sampler layout. */
	static final BindGroupLayout OCCLUDER_LAYOUT = BindGroupLayout.builder().withSampler("Sampler0").build();
	/**
	 * Built apart from builder() because it uses a different fragment shader, a one-sampler
	 * layout, no shader define and an unbiased depth state that writes depth, with colour mask
	 * 0x0.
	 */
	public static final RenderPipeline GL_OCCLUDER = RenderPipeline.builder(new RenderPipeline.Snippet[0])
			.withLocation(id("pipeline/reiatsu/blut_vene_occluder"))
			.withVertexShader(id("core/reiatsu/material"))
			.withFragmentShader(id("core/reiatsu/blut_vene_occluder"))
			.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
			.withBindGroupLayout(OCCLUDER_LAYOUT)
			.withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0x0))
			.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
			.withCull(false)
			.withVertexBinding(0, DefaultVertexFormat.ENTITY)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.build();

	private BlutVenePipelines() {}

	/**
	 * Registers only the current backend's pipelines; for UNSUPPORTED the list is empty and
	 * nothing is registered.
	 */
	public static void register(RegisterRenderPipelinesEvent event) {
		forBackend(ReiatsuShaderClient.backendPolicy()).forEach(event::registerPipeline);
	}

	/**
	 * Exhaustive switch expression with no default, so a new policy constant needs its own case
	 * here.
	 */
	public static List<RenderPipeline> forBackend(ReiatsuBackendPolicy backend) {
		return switch (backend) {
			case VULKAN_MRT -> List.of(MRT);
			case OPENGL_ORDERED -> List.of(GL_SURFACE, GL_SURFACE_DEPTH, GL_EMISSION, GL_DEPTH, GL_POLICY,
					GL_BRIDGE_DEPTH, GL_OCCLUDER);
			case UNSUPPORTED -> List.of();
		};
	}

	/**
	 * MRT resolves to the Vulkan pipeline and the rest to OpenGL ones; no pass maps to
	 * GL_OCCLUDER, which is reached only through its field.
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

	/**
	 * Adds a single colour target with the given blend and write mask: 0xF writes all four
	 * channels, 0x1 only the first, 0x0 none.
	 */
	private static RenderPipeline single(String name, String define, DepthStencilState depth, GpuFormat format,
			Optional<BlendFunction> blend, int mask) {
		return builder(name, define, depth).withColorTargetState(new ColorTargetState(blend, format, mask)).build();
	}

	private static RenderPipeline.Builder builder(String name, String define, DepthStencilState depth) {
		// For name "mrt" the location becomes bleachcraft:pipeline/reiatsu/blut_vene_mrt. Both
		// stages load the same shader, and culling is off, so both faces of each quad are drawn.
		return RenderPipeline.builder(new RenderPipeline.Snippet[0]).withLocation(id("pipeline/reiatsu/blut_vene_" + name))
				.withVertexShader(id("core/reiatsu/blut_vene")).withFragmentShader(id("core/reiatsu/blut_vene"))
				.withShaderDefine(define)
				.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION).withBindGroupLayout(LAYOUT)
				.withDepthStencilState(depth)
				.withCull(false).withVertexBinding(0, DefaultVertexFormat.ENTITY)
				.withPrimitiveTopology(PrimitiveTopology.QUADS);
	}

	/**
	 * Places every pipeline and shader path in the bleachcraft namespace.
	 */
	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}

}
