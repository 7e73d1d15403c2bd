/*
 * Builds the Reiatsu render pipelines as static constants and picks among them at draw time. The
 * VULKAN_MRT set uses material pipelines that write a main RGBA8 target and three capture targets
 * in one pass. The OPENGL_ORDERED set splits that work into separate single-target surface,
 * capture and depth pipelines. register registers the list from forBackend for the policy that
 * ReiatsuShaderClient reports, with ReiatsuBloomChain's pipelines appended. The material,
 * captureEmission and capturePolicy selectors then map a shader descriptor and debug snapshot to
 * one of these constants.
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
import java.util.stream.Stream;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

public final class ReiatsuPipelines {
	/**
	 * Static fields initialise top to bottom, so these layouts must stay above the pipeline
	 * constants that read them; moved below, the factories would receive null. This is the
	 * material shaders' full binding set: ten samplers and three uniform buffers.
	 */
	private static final BindGroupLayout MATERIAL_LAYOUT = BindGroupLayout.builder()
			.withSampler("Sampler0").withSampler("EnergyAtlas").withSampler("HotspotNoise")
			.withSampler("LabStar1").withSampler("LabStar2").withSampler("LabStar3")
			.withSampler("LabStarSingle").withSampler("LabStarRank1").withSampler("LabStarRank2").withSampler("LabStarRank3")
			.withUniform("ReiatsuMaterial", UniformType.UNIFORM_BUFFER).withUniform("ReiatsuWater", UniformType.UNIFORM_BUFFER)
			.withUniform("ReiatsuPattern", UniformType.UNIFORM_BUFFER).build();
	/**
	 * Capture and bridge pipelines bind only Sampler0 plus the material and water buffers.
	 */
	private static final BindGroupLayout CAPTURE_LAYOUT = BindGroupLayout.builder().withSampler("Sampler0")
			.withUniform("ReiatsuMaterial", UniformType.UNIFORM_BUFFER).withUniform("ReiatsuWater", UniformType.UNIFORM_BUFFER).build();
	private static final BindGroupLayout DEPTH_POST_LAYOUT = BindGroupLayout.builder().withSampler("EmissionSampler")
			.withSampler("ObjectDepthSampler").withSampler("PolicySampler").withSampler("SceneDepthSampler")
			.withUniform("ReiatsuPost", UniformType.UNIFORM_BUFFER).build();
	private static final BindGroupLayout BLUR_LAYOUT = BindGroupLayout.builder().withSampler("InputSampler")
			.withUniform("ReiatsuPost", UniformType.UNIFORM_BUFFER).build();
	private static final BindGroupLayout SPARKLE_LAYOUT = BindGroupLayout.builder()
			.withUniform("ReiatsuSparkle", UniformType.UNIFORM_BUFFER).withUniform("ReiatsuWater", UniformType.UNIFORM_BUFFER).build();
	/**
	 * Composite reads the bloom result alongside the same four inputs that the outline and extract
	 * passes use.
	 */
	private static final BindGroupLayout COMPOSITE_LAYOUT = BindGroupLayout.builder().withSampler("BloomSampler")
			.withSampler("EmissionSampler").withSampler("ObjectDepthSampler").withSampler("PolicySampler")
			.withSampler("SceneDepthSampler").withUniform("ReiatsuPost", UniformType.UNIFORM_BUFFER).build();

	private ReiatsuPipelines() {
	}

	/**
	 * Write masks use one bit per channel with red as 1, so 15 writes RGBA and 7 leaves alpha
	 * untouched; replace is the only material pass here that writes depth.
	 */
	public static final RenderPipeline MATERIAL_REPLACE = material("material_replace", Optional.empty(), 15, true);
	public static final RenderPipeline MATERIAL_ADDITIVE = material("material_additive", Optional.of(BlendFunction.LIGHTNING), 7, false);
	public static final RenderPipeline MATERIAL_TRANSLUCENT_DEBUG = material("material_translucent_debug",
			Optional.of(BlendFunction.TRANSLUCENT), 7, false);
	// Shell pass: no depth writes and capture targets fully masked.
	public static final RenderPipeline MATERIAL_SHELL = material("material_shell", "core/reiatsu/material",
			Optional.of(BlendFunction.LIGHTNING), 7, false, 0);
	/**
	 * Main mask 0 with the default capture mask of -1: nothing reaches target 0, while the capture
	 * targets get full (15) and red-only (1) writes. OUTLINE_BLOOM_ONLY surfaces select this pass.
	 */
	public static final RenderPipeline MATERIAL_CAPTURE = material("material_capture", Optional.empty(), 0, false);

	/**
	 * OpenGL counterparts of the material passes, each drawing to one RGBA8 target; their capture
	 * output comes from the separate GL_EMISSION, GL_POLICY and depth pipelines.
	 */
	public static final RenderPipeline GL_MATERIAL_REPLACE = glSurface("replace", Optional.empty(), 15, true);
	public static final RenderPipeline GL_MATERIAL_ADDITIVE = glSurface("additive", Optional.of(BlendFunction.LIGHTNING), 7, false);
	public static final RenderPipeline GL_MATERIAL_TRANSLUCENT_DEBUG = glSurface("translucent_debug",
			Optional.of(BlendFunction.TRANSLUCENT), 7, false);
	public static final RenderPipeline GL_MATERIAL_CAPTURE = glSurface("capture", Optional.empty(), 0, false);
	/**
	 * Mask 0 with depth writes on, so this pipeline changes only the depth buffer.
	 */
	public static final RenderPipeline GL_BRIDGE_SOLID_DEPTH = glGeometry("bridge_solid_depth", "core/reiatsu/capture",
			CAPTURE_LAYOUT, GpuFormat.RGBA8_UNORM, Optional.empty(), 0, true).build();
	/**
	 * Each list holds replace, additive and translucent-debug variants in that order, matching
	 * captureBlendIndex; emission passes null so no shader define is added.
	 */
	private static final List<RenderPipeline> GL_EMISSION = glCaptures("emission", null);
	private static final List<RenderPipeline> GL_POLICY = glCaptures("policy", "REIATSU_CAPTURE_POLICY");
	public static final RenderPipeline GL_CAPTURE_DEPTH = glCapture("depth", "REIATSU_CAPTURE_DEPTH",
			GpuFormat.R32_FLOAT, Optional.empty(), 0b0001);
	/**
	 * ONE, ONE with MAX keeps the larger of the incoming and stored red value, so overlapping
	 * geometry leaves its maximum depth in the R32 target instead of the last one drawn.
	 */
	public static final RenderPipeline GL_CAPTURE_DEPTH_MAX = glCapture("depth_max", "REIATSU_CAPTURE_DEPTH",
			GpuFormat.R32_FLOAT, Optional.of(new BlendFunction(BlendFactor.ONE, BlendFactor.ONE, BlendOp.MAX)), 0b0001);

	public static final RenderPipeline OUTER_SPARKLE = outerSparkle();
	public static final RenderPipeline OUTLINE = post("outline", "core/reiatsu/screen_triangle", "core/reiatsu/outline",
			DEPTH_POST_LAYOUT, GpuFormat.RGBA8_UNORM, Optional.of(BlendFunction.LIGHTNING), 7);
	public static final RenderPipeline BLOOM_EXTRACT = post("bloom_extract", "core/reiatsu/screen_triangle",
			"core/reiatsu/bloom_extract", DEPTH_POST_LAYOUT, GpuFormat.RGBA16_FLOAT, Optional.empty(), 15);
	/**
	 * Unlike the other post passes, blur uses its own vertex shader and reads only InputSampler.
	 */
	public static final RenderPipeline BLOOM_BLUR = post("bloom_blur", "core/reiatsu/bloom_blur", "core/reiatsu/bloom_blur",
			BLUR_LAYOUT, GpuFormat.RGBA16_FLOAT, Optional.empty(), 15);
	/**
	 * ADDITIVE blending with mask 7 adds the composite onto the RGBA8 target without changing its
	 * alpha.
	 */
	public static final RenderPipeline BLOOM_COMPOSITE = post("bloom_composite", "core/reiatsu/screen_triangle",
			"core/reiatsu/bloom_composite", COMPOSITE_LAYOUT, GpuFormat.RGBA8_UNORM, Optional.of(BlendFunction.ADDITIVE), 7);

	public static void register(RegisterRenderPipelinesEvent event) {
		forBackend(ReiatsuShaderClient.backendPolicy()).forEach(event::registerPipeline);
	}

	/**
	 * The Vulkan reference set; none of the GL_ pipelines appear here.
	 */
	public static List<RenderPipeline> all() {
		return List.of(MATERIAL_REPLACE, MATERIAL_ADDITIVE,
				MATERIAL_SHELL, MATERIAL_TRANSLUCENT_DEBUG,
				MATERIAL_CAPTURE, OUTER_SPARKLE, OUTLINE, BLOOM_EXTRACT, BLOOM_BLUR, BLOOM_COMPOSITE);
	}

	public static List<RenderPipeline> forBackend(ReiatsuBackendPolicy backend) {
		if (backend == ReiatsuBackendPolicy.UNSUPPORTED)
			return List.of();
		// UNSUPPORTED yields an empty list, so nothing is registered; otherwise the bloom-chain
		// pipelines follow the reference set in the returned unmodifiable list.
		return Stream.concat(referenceForBackend(backend).stream(), ReiatsuBloomChain.pipelines().stream()).toList();
	}

	public static List<RenderPipeline> referenceForBackend(ReiatsuBackendPolicy backend) {
		return switch (backend) {
			case VULKAN_MRT -> all();
			// 18 pipelines: the GL surface, bridge, emission, depth and policy variants plus the
			// sparkle, outline and bloom pipelines shared with Vulkan. The capture lists are
			// unpacked by index, so each must keep three entries.
			case OPENGL_ORDERED -> List.of(GL_MATERIAL_REPLACE, GL_MATERIAL_ADDITIVE, GL_MATERIAL_TRANSLUCENT_DEBUG,
					GL_MATERIAL_CAPTURE, GL_BRIDGE_SOLID_DEPTH, GL_EMISSION.get(0), GL_EMISSION.get(1),
					GL_EMISSION.get(2), GL_CAPTURE_DEPTH, GL_CAPTURE_DEPTH_MAX, GL_POLICY.get(0), GL_POLICY.get(1),
					GL_POLICY.get(2), OUTER_SPARKLE, OUTLINE, BLOOM_EXTRACT, BLOOM_BLUR, BLOOM_COMPOSITE);
			case UNSUPPORTED -> List.of();
		};
	}

	public static RenderPipeline material(ReiatsuShaderDescriptor descriptor, ReiatsuDebugState.Snapshot debug,
			ReiatsuBackendPolicy backend) {
		// Vulkan uses the MRT selection; the remaining policy, UNSUPPORTED, throws.
		if (backend == ReiatsuBackendPolicy.VULKAN_MRT)
			return material(descriptor, debug);
		if (backend != ReiatsuBackendPolicy.OPENGL_ORDERED)
			throw new IllegalArgumentException("Unsupported Reiatsu capture backend");
		// On OpenGL an ADDITIVE_OVERLAY descriptor gets the additive or translucent-debug surface
		// whatever its consumer role, and no shell variant is chosen. Example: ADDITIVE_OVERLAY
		// with debug blend TRANSLUCENT returns GL_MATERIAL_TRANSLUCENT_DEBUG.
		return switch (descriptor.surfaceMode()) {
			case REPLACE -> GL_MATERIAL_REPLACE;
			case OUTLINE_BLOOM_ONLY -> GL_MATERIAL_CAPTURE;
			case ADDITIVE_OVERLAY -> debug.blendMode() == ReiatsuDebugState.BlendMode.TRANSLUCENT
					? GL_MATERIAL_TRANSLUCENT_DEBUG : GL_MATERIAL_ADDITIVE;
		};
	}

	public static RenderPipeline captureEmission(ReiatsuShaderDescriptor descriptor, ReiatsuDebugState.Snapshot debug) {
		// Example: REPLACE or OUTLINE_BLOOM_ONLY gives index 0, so gl_capture_emission_replace;
		// ADDITIVE_OVERLAY with a non-translucent debug blend gives 1, the additive variant.
		return GL_EMISSION.get(captureBlendIndex(descriptor, debug));
	}

	public static RenderPipeline capturePolicy(ReiatsuShaderDescriptor descriptor, ReiatsuDebugState.Snapshot debug) {
		// Uses the same index as captureEmission, so for one descriptor and snapshot the emission
		// and policy passes share a blend mode.
		return GL_POLICY.get(captureBlendIndex(descriptor, debug));
	}

	// Index into the replace/additive/translucent_debug capture lists.
	private static int captureBlendIndex(ReiatsuShaderDescriptor descriptor, ReiatsuDebugState.Snapshot debug) {
		if (descriptor.surfaceMode() != ReiatsuShaderDescriptor.SurfaceMode.ADDITIVE_OVERLAY)
			return 0;
		return debug.blendMode() == ReiatsuDebugState.BlendMode.TRANSLUCENT ? 2 : 1;
	}

	public static RenderPipeline material(ReiatsuShaderDescriptor descriptor) {
		// Vulkan selection: a TRANSLUCENT_SHELL consumer drawn as ADDITIVE_OVERLAY gets the shell
		// pass with masked capture targets; other roles get MATERIAL_ADDITIVE.
		return switch (descriptor.surfaceMode()) {
			case REPLACE -> MATERIAL_REPLACE;
			case OUTLINE_BLOOM_ONLY -> MATERIAL_CAPTURE;
			case ADDITIVE_OVERLAY -> descriptor.consumerRole() == ReiatsuConsumerRole.TRANSLUCENT_SHELL
					? MATERIAL_SHELL : MATERIAL_ADDITIVE;
		};
	}

	public static RenderPipeline material(ReiatsuShaderDescriptor descriptor, ReiatsuDebugState.Snapshot debug) {
		// The translucent debug blend is checked first, so it overrides the shell pass for
		// TRANSLUCENT_SHELL consumers too.
		if (descriptor.surfaceMode() == ReiatsuShaderDescriptor.SurfaceMode.ADDITIVE_OVERLAY
				&& debug.blendMode() == ReiatsuDebugState.BlendMode.TRANSLUCENT)
			return MATERIAL_TRANSLUCENT_DEBUG;
		return material(descriptor);
	}

	private static RenderPipeline material(String name, Optional<BlendFunction> blend, int mainWriteMask, boolean writeDepth) {
		return material(name, "core/reiatsu/material", blend, mainWriteMask, writeDepth);
	}

	private static RenderPipeline material(String name, String shader, Optional<BlendFunction> blend,
			int mainWriteMask, boolean writeDepth) {
		// Passes -1 so ordinary material pipelines write the capture targets.
		return material(name, shader, blend, mainWriteMask, writeDepth, -1);
	}

	// A negative captureWriteMask keeps full writes on the capture targets and red-only on the depth target.
	private static RenderPipeline material(String name, String shader, Optional<BlendFunction> blend,
			int mainWriteMask, boolean writeDepth, int captureWriteMask) {
		// Example: -1 gives full 15 and red 1; MATERIAL_SHELL's 0 gives both 0, and any other
		// non-negative mask is applied unchanged to all three capture targets.
		int full = captureWriteMask < 0 ? 15 : captureWriteMask;
		int red = captureWriteMask < 0 ? 1 : captureWriteMask;
		// Targets 1 and 3 share the main blend, so additive passes accumulate there as on target
		// 0; target 2 is never blended, so its red value is overwritten. Depth testing keeps
		// fragments at or above the stored depth, and culling is off so both faces draw.
		return RenderPipeline.builder().withLocation(id("pipeline/reiatsu/" + name))
				.withVertexShader(id("core/reiatsu/material_lab")).withFragmentShader(id("core/reiatsu/material_lab"))
				.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION).withBindGroupLayout(MATERIAL_LAYOUT)
				.withColorTargetState(0, new ColorTargetState(blend, GpuFormat.RGBA8_UNORM, mainWriteMask))
				.withColorTargetState(1, new ColorTargetState(blend, GpuFormat.RGBA16_FLOAT, full))
				.withColorTargetState(2, new ColorTargetState(Optional.empty(), GpuFormat.R32_FLOAT, red))
				.withColorTargetState(3, new ColorTargetState(blend, GpuFormat.RGBA16_FLOAT, full))
				.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, writeDepth))
				.withCull(false).withVertexBinding(0, DefaultVertexFormat.ENTITY)
				.withPrimitiveTopology(PrimitiveTopology.QUADS).build();
	}

	/**
	 * One RGBA8 target with LIGHTNING blending and alpha masked, depth tested but not written,
	 * drawn as points with no vertex binding declared.
	 */
	private static RenderPipeline outerSparkle() {
		Optional<BlendFunction> blend = Optional.of(BlendFunction.LIGHTNING);
		return RenderPipeline.builder().withLocation(id("pipeline/reiatsu/outer_sparkle"))
				.withVertexShader(id("core/reiatsu/outer_sparkle")).withFragmentShader(id("core/reiatsu/outer_sparkle"))
				.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION).withBindGroupLayout(SPARKLE_LAYOUT)
				.withColorTargetState(0, new ColorTargetState(blend, GpuFormat.RGBA8_UNORM, 7))
				.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
				.withCull(false).withPrimitiveTopology(PrimitiveTopology.POINTS).build();
	}

	private static RenderPipeline glSurface(String name, Optional<BlendFunction> blend, int mask, boolean writeDepth) {
		// glGeometry sets the material vertex shader, so it is replaced here with material_lab.
		// REIATSU_SURFACE_ONLY goes on every surface variant and REIATSU_REPLACE only on the one
		// named replace, giving locations such as gl_surface_replace.
		RenderPipeline.Builder builder = glGeometry("surface_" + name, "core/reiatsu/material_lab", MATERIAL_LAYOUT,
				GpuFormat.RGBA8_UNORM, blend, mask, writeDepth)
				.withVertexShader(id("core/reiatsu/material_lab"))
				.withShaderDefine("REIATSU_SURFACE_ONLY");
		if (name.equals("replace"))
			builder.withShaderDefine("REIATSU_REPLACE");
		return builder.build();
	}

	private static List<RenderPipeline> glCaptures(String name, String define) {
		// All three variants write full RGBA16F; only the blend differs.
		return List.of(glCapture(name + "_replace", define, GpuFormat.RGBA16_FLOAT, Optional.empty(), 0b1111),
				glCapture(name + "_additive", define, GpuFormat.RGBA16_FLOAT,
						Optional.of(BlendFunction.LIGHTNING), 0b1111),
				glCapture(name + "_translucent_debug", define, GpuFormat.RGBA16_FLOAT,
						Optional.of(BlendFunction.TRANSLUCENT), 0b1111));
	}

	private static RenderPipeline glCapture(String name, String define, GpuFormat format,
			Optional<BlendFunction> blend, int mask) {
		// Capture pipelines never write depth; a non-null define selects the policy or depth
		// shader variant, while emission adds none.
		RenderPipeline.Builder builder = glGeometry("capture_" + name, "core/reiatsu/capture", CAPTURE_LAYOUT,
				format, blend, mask, false);
		if (define != null)
			builder.withShaderDefine(define);
		return builder.build();
	}

	private static RenderPipeline.Builder glGeometry(String name, String fragmentShader, BindGroupLayout layout,
			GpuFormat format, Optional<BlendFunction> blend, int mask, boolean writeDepth) {
		// Returns the builder unbuilt so callers can add defines or swap the vertex shader first.
		// It sets one unindexed colour target, the entity vertex format and quad topology, and
		// each location gets a gl_ prefix.
		return RenderPipeline.builder().withLocation(id("pipeline/reiatsu/gl_" + name))
				.withVertexShader(id("core/reiatsu/material")).withFragmentShader(id(fragmentShader))
				.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION).withBindGroupLayout(layout)
				.withColorTargetState(new ColorTargetState(blend, format, mask))
				.withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, writeDepth))
				.withCull(false).withVertexBinding(0, DefaultVertexFormat.ENTITY)
				.withPrimitiveTopology(PrimitiveTopology.QUADS);
	}

	private static RenderPipeline post(String name, String vertexShader, String fragmentShader, BindGroupLayout layout,
			GpuFormat format, Optional<BlendFunction> blend, int writeMask) {
		// Post passes set no depth-stencil state and no vertex binding, and they bind only their
		// own layout, not the projection matrices.
		return RenderPipeline.builder().withLocation(id("pipeline/reiatsu/" + name))
				.withVertexShader(id(vertexShader)).withFragmentShader(id(fragmentShader))
				.withBindGroupLayout(layout).withColorTargetState(new ColorTargetState(blend, format, writeMask))
				.withPrimitiveTopology(PrimitiveTopology.TRIANGLES).withCull(false).build();
	}

	private static Identifier id(String path) {
		// All pipeline and shader paths live under the bleachcraft namespace.
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}
}
