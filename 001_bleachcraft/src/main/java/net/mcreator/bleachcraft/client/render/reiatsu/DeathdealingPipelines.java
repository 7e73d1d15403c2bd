/*
 * Builds four shader families of render pipelines and registers the ones the active reiatsu
 * backend uses. Each Family turns one shader into seven pipelines that share a bind layout and
 * differ only by shader define, depth-stencil state and colour targets. register asks
 * ReiatsuShaderClient for the backend policy and hands the list from forBackend to the event. At
 * draw time, Family.pipeline maps a pass to its prebuilt pipeline.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

/** The DEATHDEALING reiatsu custom pipeline families. */
public final class DeathdealingPipelines {
	/** Galaxy shader family. */
	public static final Family GALAXY = new Family("hasshein_galaxy", bind()
			.withSampler("Sampler0")
			.withUniform(DeathdealingMaterial.Block.GALAXY.name, UniformType.UNIFORM_BUFFER)
			.withUniform("ReiatsuPattern", UniformType.UNIFORM_BUFFER)
			.withUniform("ReiatsuWater", UniformType.UNIFORM_BUFFER)
			.build());
	/** Poison shader family. */
	public static final Family POISON = new Family("deathdealing_poison", bind()
			.withSampler("EnergyAtlas")
			.withSampler("HotspotNoise")
			.withSampler("PixelAtlas")
			.withUniform(DeathdealingMaterial.Block.POISON.name, UniformType.UNIFORM_BUFFER)
			.withUniform("ReiatsuPattern", UniformType.UNIFORM_BUFFER)
			.withUniform("ReiatsuWater", UniformType.UNIFORM_BUFFER)
			.build());
	/** Deluxe gift-ball shader family; it binds no samplers. */
	public static final Family DELUXE = new Family("gift_ball_deluxe", bind()
			.withUniform(DeathdealingMaterial.Block.DELUXE.name, UniformType.UNIFORM_BUFFER)
			.withUniform("ReiatsuPattern", UniformType.UNIFORM_BUFFER)
			.withUniform("ReiatsuWater", UniformType.UNIFORM_BUFFER)
			.build());
	/** Dissolve shader family. */
	public static final Family DISSOLVE = new Family("death_dissolve", bind()
			.withSampler("Sampler0")
			.withUniform(DeathdealingMaterial.Block.DISSOLVE.name, UniformType.UNIFORM_BUFFER)
			.withUniform("ReiatsuPattern", UniformType.UNIFORM_BUFFER)
			.withUniform("ReiatsuWater", UniformType.UNIFORM_BUFFER)
			.build());

	/**
	 * This list must stay below the four constants it names, because static fields initialise in
	 * declaration order.
	 */
	private static final List<Family> FAMILIES = List.of(GALAXY, POISON, DELUXE, DISSOLVE);

	/**
	 * An UNSUPPORTED backend registers nothing.
	 */
	public static void register(RegisterRenderPipelinesEvent event) {
		for (RenderPipeline pipeline : forBackend(ReiatsuShaderClient.backendPolicy())) {
			event.registerPipeline(pipeline);
		}
	}

	/**
	 * Pipelines are collected in FAMILIES order, with each family's list appended whole.
	 * OPENGL_ORDERED yields 4 × 6 = 24 pipelines, VULKAN_MRT yields 4 × 2 = 8, and UNSUPPORTED
	 * yields none.
	 */
	public static List<RenderPipeline> forBackend(ReiatsuBackendPolicy backend) {
		List<RenderPipeline> pipelines = new ArrayList<>();
		for (Family family : FAMILIES) {
			pipelines.addAll(family.forBackend(backend));
		}
		return pipelines;
	}

	private DeathdealingPipelines() {
	}

	public static final class Family {
		final RenderPipeline mrt;
		final RenderPipeline surface;
		final RenderPipeline surfaceDepth;
		final RenderPipeline emission;
		final RenderPipeline depth;
		final RenderPipeline policy;
		final RenderPipeline bridgeDepth;

		/**
		 * Locations take the form pipeline/reiatsu/<shader>_<variant>, so GALAXY's surface variant
		 * becomes bleachcraft:pipeline/reiatsu/hasshein_galaxy_surface.
		 */
		Family(String shader, BindGroupLayout binds) {
			// The mrt variant writes four colour targets at once. Index 0 is RGBA8 and indices 1
			// and 3 are RGBA16 float, all with PREMULTIPLIED blending and mask 0x0F, while index 2
			// is a single-channel R32 float with no blending and mask 0x01.
			mrt = pipeline(shader, binds, "mrt", "GB_MRT", BlutVenePipelines.TEST_ONLY)
					.withColorTargetState(0, new ColorTargetState(Optional.of(BlutVenePipelines.PREMULTIPLIED), GpuFormat.RGBA8_UNORM, 0x0F))
					.withColorTargetState(1, new ColorTargetState(Optional.of(BlutVenePipelines.PREMULTIPLIED), GpuFormat.RGBA16_FLOAT, 0x0F))
					.withColorTargetState(2, new ColorTargetState(Optional.empty(), GpuFormat.R32_FLOAT, 0x01))
					.withColorTargetState(3, new ColorTargetState(Optional.of(BlutVenePipelines.PREMULTIPLIED), GpuFormat.RGBA16_FLOAT, 0x0F))
					.build();
			surface = single(shader, binds, "surface", "GB_SURFACE", BlutVenePipelines.TEST_ONLY, GpuFormat.RGBA8_UNORM, Optional.of(BlutVenePipelines.PREMULTIPLIED), 0x0F);
			// Surface depth blends its R32 float value with DEPTH_MAX, while capture_depth below
			// writes the same format unblended.
			surfaceDepth = single(shader, binds, "surface_depth", "GB_SURFACE_DEPTH", BlutVenePipelines.TEST_ONLY, GpuFormat.R32_FLOAT, Optional.of(BlutVenePipelines.DEPTH_MAX), 0x01);
			emission = single(shader, binds, "capture_emission", "GB_CAPTURE_EMISSION", BlutVenePipelines.TEST_ONLY, GpuFormat.RGBA16_FLOAT, Optional.of(BlutVenePipelines.PREMULTIPLIED), 0x0F);
			depth = single(shader, binds, "capture_depth", "GB_CAPTURE_DEPTH", BlutVenePipelines.TEST_ONLY, GpuFormat.R32_FLOAT, Optional.empty(), 0x01);
			policy = single(shader, binds, "capture_policy", "GB_CAPTURE_POLICY", BlutVenePipelines.TEST_ONLY, GpuFormat.RGBA16_FLOAT, Optional.of(BlutVenePipelines.PREMULTIPLIED), 0x0F);
			// Bridge depth uses the PREPASS depth-stencil state and a zero write mask, so none of
			// its RGBA8 colour channels is written.
			bridgeDepth = single(shader, binds, "bridge_depth", "GB_DEPTH_ONLY", BlutVenePipelines.PREPASS, GpuFormat.RGBA8_UNORM, Optional.empty(), 0x00);
		}

		/**
		 * The switch has no default, so adding a Pass constant stops this from compiling until a
		 * case for it is added here.
		 */
		public RenderPipeline pipeline(ReiatsuCustomMaterial.Pass pass) {
			return switch (pass) {
				case MRT -> mrt;
				case SURFACE -> surface;
				case SURFACE_DEPTH -> surfaceDepth;
				case EMISSION -> emission;
				case DEPTH -> depth;
				case POLICY -> policy;
				case BRIDGE_DEPTH -> bridgeDepth;
			};
		}

		/**
		 * VULKAN_MRT uses the four-target mrt pipeline plus bridge depth, and OPENGL_ORDERED uses
		 * the six single-target variants.
		 */
		List<RenderPipeline> forBackend(ReiatsuBackendPolicy backend) {
			return switch (backend) {
				case VULKAN_MRT -> List.of(mrt, bridgeDepth);
				case OPENGL_ORDERED -> List.of(surface, surfaceDepth, emission, depth, policy, bridgeDepth);
				case UNSUPPORTED -> List.of();
			};
		}

		/**
		 * Adds one colour target to the shared base; an empty blend means the target is written
		 * without blending.
		 */
		private static RenderPipeline single(String shader, BindGroupLayout binds, String variant, String define,
				DepthStencilState depthStencil, GpuFormat format, Optional<BlendFunction> blend, int writeMask) {
			return pipeline(shader, binds, variant, define, depthStencil)
					.withColorTargetState(new ColorTargetState(blend, format, writeMask))
					.build();
		}

		/**
		 * The builder is returned unbuilt so the caller can add colour targets. Both shader stages
		 * load the same id, and MATRICES_PROJECTION is bound before the family's own layout.
		 */
		private static RenderPipeline.Builder pipeline(String shader, BindGroupLayout binds, String variant,
				String define, DepthStencilState depthStencil) {
			return RenderPipeline.builder()
					.withLocation(id("pipeline/reiatsu/" + shader + "_" + variant))
					.withVertexShader(id("core/reiatsu/" + shader))
					.withFragmentShader(id("core/reiatsu/" + shader))
					.withShaderDefine(define)
					.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
					.withBindGroupLayout(binds)
					.withDepthStencilState(depthStencil)
					.withCull(false)
					.withVertexBinding(0, DefaultVertexFormat.ENTITY)
					.withPrimitiveTopology(PrimitiveTopology.QUADS);
		}
	}

	private static BindGroupLayout.Builder bind() {
		return BindGroupLayout.builder();
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}
}
