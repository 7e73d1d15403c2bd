/*
 * Builds and precompiles the render pipelines for two kido effects, with one Set of seven
 * pipelines per shader variant. Each Set pairs a shader with a uniform block name and a
 * depth-write choice, and the static SETS list fixes which Sets exist and their order. register
 * and precompile both walk forBackend, so they cover the same pipelines for a given backend. A
 * failed precompile sets a static flag that makes enabled return false, and nothing shown clears
 * it.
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
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

public final class KidoPipelines {
	/**
	 * Each Set passes one of these as the name of its own uniform buffer in its bind group layout.
	 */
	public static final String KUROHITSUGI_BLOCK = "Kurohitsugi";
	public static final String GORYU_BLOCK = "GoryuTenmetsu";

	// Same depth test as TEST_ONLY, but with depth writes enabled
	private static final DepthStencilState WRITE = new DepthStencilState(BlutVenePipelines.TEST_ONLY.depthTest(), true,
			1.0F, 4.0F);

	/**
	 * KUROHITSUGI and KUROHITSUGI_SOLID share the kurohitsugi shader and block. Only the name,
	 * which keeps their pipeline locations apart, and depth writing differ.
	 */
	public static final Set KUROHITSUGI = new Set("kurohitsugi", "kurohitsugi", KUROHITSUGI_BLOCK, false);
	public static final Set KUROHITSUGI_SOLID = new Set("kurohitsugi", "kurohitsugi_solid", KUROHITSUGI_BLOCK, true);
	public static final Set GORYU = new Set("goryu_tenmetsu", "goryu_tenmetsu", GORYU_BLOCK, false);

	private static final List<Set> SETS = List.of(KUROHITSUGI, KUROHITSUGI_SOLID, GORYU);

	/**
	 * Written only by precompile. Once true, enabled stays false because nothing here sets it
	 * back.
	 */
	private static boolean disabled;

	private KidoPipelines() {}

	public static boolean enabled() {
		// Both the local compile result and the shared shader client must allow the effects.
		return !disabled && ReiatsuShaderClient.isActive();
	}

	public static void register(RegisterRenderPipelinesEvent event) {
		forBackend(ReiatsuShaderClient.backendPolicy()).forEach(event::registerPipeline);
	}

	/**
	 * Concatenates each Set's list in SETS order. With three Sets that is six pipelines for
	 * VULKAN_MRT, eighteen for OPENGL_ORDERED and none for UNSUPPORTED.
	 */
	public static List<RenderPipeline> forBackend(ReiatsuBackendPolicy backend) {
		List<RenderPipeline> all = new ArrayList<>();
		for (Set set : SETS) all.addAll(set.forBackend(backend));
		return all;
	}

	/**
	 * Precompiles every pipeline for the backend and logs each failure with the device's last
	 * debug messages. The loop keeps going after a failure, so every failing pipeline is reported,
	 * but a single failure is enough to disable both effects.
	 */
	static void precompile(GpuDevice device, ReiatsuBackendPolicy backend) {
		for (RenderPipeline pipeline : forBackend(backend))
			if (!device.precompilePipeline(pipeline).isValid()) {
				BleachcraftMod.LOGGER.error(
						"Kido Reiatsu pipeline {} failed to compile ({}); Kurohitsugi and Goryu Tenmetsu are off this session",
						pipeline.getLocation(), String.join("; ", device.getLastDebugMessages()));
				disabled = true;
			}
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}

	/**
	 * Holds one shader variant's seven pipelines, all built in the constructor. Which of them get
	 * registered depends on the backend.
	 */
	public static final class Set {
		final RenderPipeline mrt, surface, surfaceDepth, emission, depth, policy, bridgeDepth;

		Set(String shader, String name, String block, boolean depthWrite) {
			// Unlike the hollow evolve layout, this one starts with a sampler, Sampler0, then the
			// Set's own block followed by the two shared reiatsu blocks.
			BindGroupLayout layout = BindGroupLayout.builder().withSampler("Sampler0")
					.withUniform(block, UniformType.UNIFORM_BUFFER)
					.withUniform("ReiatsuPattern", UniformType.UNIFORM_BUFFER)
					.withUniform("ReiatsuWater", UniformType.UNIFORM_BUFFER).build();
			// depthWrite affects only the MRT and surface pipelines. The surface-depth, capture
			// and bridge pipelines keep the same depth states in every Set.
			DepthStencilState surfaceState = depthWrite ? WRITE : BlutVenePipelines.TEST_ONLY;
			mrt = builder(shader, name, layout, "mrt", "GB_MRT", surfaceState)
					.withColorTargetState(0, new ColorTargetState(Optional.of(BlutVenePipelines.PREMULTIPLIED),
							GpuFormat.RGBA8_UNORM, 15))
					.withColorTargetState(1, new ColorTargetState(Optional.of(BlutVenePipelines.PREMULTIPLIED),
							GpuFormat.RGBA16_FLOAT, 15))
					.withColorTargetState(2, new ColorTargetState(Optional.empty(), GpuFormat.R32_FLOAT, 1))
					.withColorTargetState(3, new ColorTargetState(Optional.of(BlutVenePipelines.PREMULTIPLIED),
							GpuFormat.RGBA16_FLOAT, 15))
					.build();
			surface = single(shader, name, layout, "surface", "GB_SURFACE", surfaceState, GpuFormat.RGBA8_UNORM,
					Optional.of(BlutVenePipelines.PREMULTIPLIED), 15);
			surfaceDepth = single(shader, name, layout, "surface_depth", "GB_SURFACE_DEPTH", BlutVenePipelines.TEST_ONLY,
					GpuFormat.R32_FLOAT, Optional.of(BlutVenePipelines.DEPTH_MAX), 1);
			emission = single(shader, name, layout, "capture_emission", "GB_CAPTURE_EMISSION",
					BlutVenePipelines.TEST_ONLY, GpuFormat.RGBA16_FLOAT, Optional.of(BlutVenePipelines.PREMULTIPLIED),
					15);
			depth = single(shader, name, layout, "capture_depth", "GB_CAPTURE_DEPTH", BlutVenePipelines.TEST_ONLY,
					GpuFormat.R32_FLOAT, Optional.empty(), 1);
			policy = single(shader, name, layout, "capture_policy", "GB_CAPTURE_POLICY", BlutVenePipelines.TEST_ONLY,
					GpuFormat.RGBA16_FLOAT, Optional.of(BlutVenePipelines.PREMULTIPLIED), 15);
			// Same shape as the hollow evolve bridge pipeline: PREPASS depth state, no blending
			// and a zero mask.
			bridgeDepth = single(shader, name, layout, "bridge_depth", "GB_DEPTH_ONLY", BlutVenePipelines.PREPASS,
					GpuFormat.RGBA8_UNORM, Optional.empty(), 0);
		}

		/**
		 * Maps every pass for any backend, so the caller must ask only for passes in the
		 * registered list.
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

		List<RenderPipeline> forBackend(ReiatsuBackendPolicy backend) {
			return switch (backend) {
				case VULKAN_MRT -> List.of(mrt, bridgeDepth);
				case OPENGL_ORDERED -> List.of(surface, surfaceDepth, emission, depth, policy, bridgeDepth);
				case UNSUPPORTED -> List.of();
			};
		}

		private static RenderPipeline single(String shader, String name, BindGroupLayout layout, String pass,
				String define, DepthStencilState depth, GpuFormat format, Optional<BlendFunction> blend, int mask) {
			return builder(shader, name, layout, pass, define, depth)
					.withColorTargetState(new ColorTargetState(blend, format, mask)).build();
		}

		private static RenderPipeline.Builder builder(String shader, String name, BindGroupLayout layout, String pass,
				String define, DepthStencilState depth) {
			// For KUROHITSUGI_SOLID and pass mrt, the location is
			// bleachcraft:pipeline/reiatsu/kido_kurohitsugi_solid_mrt and both shaders are
			// core/reiatsu/kurohitsugi.
			return RenderPipeline.builder().withLocation(id("pipeline/reiatsu/kido_" + name + "_" + pass))
					.withVertexShader(id("core/reiatsu/" + shader)).withFragmentShader(id("core/reiatsu/" + shader))
					.withShaderDefine(define).withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
					.withBindGroupLayout(layout).withDepthStencilState(depth).withCull(false)
					.withVertexBinding(0, DefaultVertexFormat.ENTITY).withPrimitiveTopology(PrimitiveTopology.QUADS);
		}
	}
}
