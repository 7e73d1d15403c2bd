/*
 * Builds a bloom pyramid from captured emission. An extract pass writes level 0 at half
 * resolution, down passes halve it again and again, and up passes walk back from the coarsest
 * level, blending each step with the matching down level as detail. Every stage draws twice, into
 * a color target and into a source-depth target, with the same inputs and uniform slice. Targets
 * and uniform storage persist across calls and are rebuilt only when the input size changes.
 * Callers draw the returned views with the composite pipeline themselves, call endFrame each frame
 * and close the chain when done.
 */
package net.mcreator.bleachcraft.client.render.reiatsu;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.systems.ScissorState;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.renderer.DynamicUniformStorage;
import net.minecraft.resources.Identifier;

/** Progressive bloom pyramid of up to five levels, rendering a color and a source-depth target per level. */
final class ReiatsuBloomChain implements AutoCloseable {
	/**
	 * continuousLevels clamps the level count to 3 through 5, so the arrays are sized for the
	 * maximum of five.
	 */
	private static final int MAX_LEVELS = 5;
	private static final int USAGE = 12;

	/**
	 * Sampler names must match the bind calls in render, and layout appends the ReiatsuPost
	 * uniform to each layout.
	 */
	private static final BindGroupLayout EXTRACT_LAYOUT = layout("EmissionSampler", "ObjectDepthSampler",
			"PolicySampler", "SceneDepthSampler");
	private static final BindGroupLayout FILTER_LAYOUT = layout("InputSampler", "SourceDepthSampler", "SceneDepthSampler");
	private static final BindGroupLayout UPSAMPLE_LAYOUT = layout("InputSampler", "SourceDepthSampler",
			"DetailSampler", "DetailDepthSampler", "SceneDepthSampler");
	private static final BindGroupLayout COMPOSITE_LAYOUT = layout("BloomSampler", "BloomDepthSampler",
			"EmissionSampler", "ObjectDepthSampler", "PolicySampler", "SceneDepthSampler");
	private static final RenderPipeline EXTRACT_COLOR = pipeline("extract", EXTRACT_LAYOUT, false);
	private static final RenderPipeline EXTRACT_DEPTH = pipeline("extract", EXTRACT_LAYOUT, true);
	private static final RenderPipeline DOWN_COLOR = pipeline("down", FILTER_LAYOUT, false);
	private static final RenderPipeline DOWN_DEPTH = pipeline("down", FILTER_LAYOUT, true);
	private static final RenderPipeline UP_COLOR = pipeline("up", UPSAMPLE_LAYOUT, false);
	private static final RenderPipeline UP_DEPTH = pipeline("up", UPSAMPLE_LAYOUT, true);
	/**
	 * The composite adds onto an RGBA8 target; this class never draws it and only exposes it
	 * through compositePipeline.
	 */
	private static final RenderPipeline COMPOSITE = RenderPipeline.builder()
			.withLocation(id("pipeline/reiatsu/bloom_pyramid_composite"))
			.withVertexShader(id("core/reiatsu/screen_triangle"))
			.withFragmentShader(id("core/reiatsu/bloom_pyramid_composite"))
			.withBindGroupLayout(COMPOSITE_LAYOUT)
			.withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.ADDITIVE),
					GpuFormat.RGBA8_UNORM, 7))
			.withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
			.withCull(false)
			.build();

	static List<RenderPipeline> pipelines() {
		return List.of(EXTRACT_COLOR, EXTRACT_DEPTH, DOWN_COLOR, DOWN_DEPTH, UP_COLOR, UP_DEPTH, COMPOSITE);
	}

	static RenderPipeline compositePipeline() {
		return COMPOSITE;
	}

	private final TargetPair[] down = new TargetPair[MAX_LEVELS];
	/**
	 * There is one fewer up target than down levels because the coarsest down level is the
	 * starting input of the upsample walk, not an output.
	 */
	private final TargetPair[] up = new TargetPair[MAX_LEVELS - 1];
	private DynamicUniformStorage<ReiatsuUniforms.Post> uniforms;
	/**
	 * The full input size, not any level size; zero means no targets are held.
	 */
	private int width;
	private int height;

	/**
	 * All four inputs must match the emission size, or an IllegalArgumentException is thrown
	 * before any target is touched. The returned views belong to this chain and stay valid until a
	 * size change or close.
	 */
	Result render(GpuTextureView emission, GpuTextureView objectDepth, GpuTextureView policy, GpuTextureView sceneDepth,
			ReiatsuUniforms.Post values, ScissorState finalClip) {
		int requestedWidth = emission.getWidth(0);
		int requestedHeight = emission.getHeight(0);
		requireSize(objectDepth, requestedWidth, requestedHeight);
		requireSize(policy, requestedWidth, requestedHeight);
		requireSize(sceneDepth, requestedWidth, requestedHeight);
		int levels = levelCount(values.blurRadius());
		ensureSize(requestedWidth, requestedHeight, levels);

		drawPair("extract", EXTRACT_COLOR, EXTRACT_DEPTH, down[0], writeUniform(values, 0.0F), pass -> {
			bind(pass, "EmissionSampler", emission);
			bind(pass, "ObjectDepthSampler", objectDepth);
			bind(pass, "PolicySampler", policy);
			bind(pass, "SceneDepthSampler", sceneDepth);
		});
		for (int level = 1; level < levels; level++) {
			TargetPair source = down[level - 1];
			drawPair("down " + level, DOWN_COLOR, DOWN_DEPTH, down[level], writeUniform(values, 0.0F), pass -> {
				bind(pass, "InputSampler", source.colorView);
				bind(pass, "SourceDepthSampler", source.depthView);
				bind(pass, "SceneDepthSampler", sceneDepth);
			});
		}

		// up[level] blends the coarser result with down[level], weighted by coarseWeight. With 3
		// levels, up[1] is built from down[2] and down[1], then up[0] from up[1] and down[0].
		TargetPair result = down[levels - 1];
		for (int level = levels - 2; level >= 0; level--) {
			TargetPair source = result;
			TargetPair detail = down[level];
			drawPair("up " + level, UP_COLOR, UP_DEPTH, up[level], writeUniform(values, coarseWeight(values.blurRadius(), level)), pass -> {
				bind(pass, "InputSampler", source.colorView);
				bind(pass, "SourceDepthSampler", source.depthView);
				bind(pass, "DetailSampler", detail.colorView);
				bind(pass, "DetailDepthSampler", detail.depthView);
				bind(pass, "SceneDepthSampler", sceneDepth);
			});
			result = up[level];
		}
		// One extract pair, levels-1 down pairs and levels-1 up pairs, two passes each, give
		// 4*levels-2 passes: 10 for 3 levels, 18 for 5.
		return new Result(result.colorView, result.depthView, 4 * levels - 2);
	}

	/**
	 * Radius 1.2 gives 3 levels, 2.4 gives 4, and 4.8 or more gives 5. A radius of 1.5 maps to
	 * about 3.32, which rounds up to 4.
	 */
	static int levelCount(float radius) {
		return (int) Math.ceil(continuousLevels(radius));
	}

	/**
	 * The padding grows with the level count: 3 levels give 4*8+2 = 34, and 5 levels give 130.
	 */
	static int supportPadding(float radius) {
		return 4 * (1 << levelCount(radius)) + 2;
	}

	/**
	 * Output levels 0 and 1 get the base weight, 0.65 scaled down for radii under 1.2 (radius 0.6
	 * gives 0.325). Deeper levels fade by the fractional level count: with 3.32 continuous levels,
	 * level 2 gets 0.65*0.32, about 0.21.
	 */
	static float coarseWeight(float radius, int outputLevel) {
		float safeRadius = safeRadius(radius);
		float baseWeight = 0.65F * Math.min(1.0F, safeRadius / 1.2F);
		if (outputLevel < 2) {
			return baseWeight;
		}
		return baseWeight * Math.clamp(continuousLevels(safeRadius) - outputLevel - 1.0F, 0.0F, 1.0F);
	}

	private static float continuousLevels(float radius) {
		return Math.clamp(3.0F + (float) (Math.log(safeRadius(radius) / 1.2F) / Math.log(2.0D)), 3.0F, 5.0F);
	}

	/**
	 * Non-finite radii fall back to 1.2, which gives exactly three levels; any other radius is
	 * floored at 0.1.
	 */
	private static float safeRadius(float radius) {
		return Float.isFinite(radius) ? Math.max(0.1F, radius) : 1.2F;
	}

	void endFrame() {
		// uniforms stays null until the first render allocates it.
		if (uniforms != null) {
			uniforms.endFrame();
		}
	}

	/**
	 * 12 bytes per pixel is one RGBA16_FLOAT texel (8) plus one R32_FLOAT texel (4). Unallocated
	 * levels count as zero.
	 */
	long estimatedBytes() {
		long bytes = 0;
		for (TargetPair target : down) {
			bytes += target == null ? 0 : target.estimatedBytes();
		}
		for (TargetPair target : up) {
			bytes += target == null ? 0 : target.estimatedBytes();
		}
		return bytes;
	}

	private void ensureSize(int requestedWidth, int requestedHeight, int levels) {
		// A size change drops all targets. closeTargets zeroes the size, so the requested size is
		// stored again afterwards.
		if (width != requestedWidth || height != requestedHeight) {
			closeTargets();
			width = requestedWidth;
			height = requestedHeight;
		}
		GpuDevice device = RenderSystem.getDevice();
		try {
			if (uniforms == null) {
				uniforms = new DynamicUniformStorage<>("BleachCraft Reiatsu Bloom Pyramid",
						ReiatsuUniforms.POST_SIZE, 32);
			}
			int levelWidth = width;
			int levelHeight = height;
			for (int level = 0; level < levels; level++) {
				// Each level halves the previous size, rounding up, starting from the full size,
				// so level 0 is already half resolution: 1081 rows become 541, 271, 136 and so on.
				levelWidth = Math.max(1, (levelWidth + 1) / 2);
				levelHeight = Math.max(1, (levelHeight + 1) / 2);
				// Existing targets are kept. A smaller level count leaves deeper levels allocated,
				// and a larger one only adds the missing ones.
				if (down[level] == null) {
					down[level] = new TargetPair(device, "down " + level, levelWidth, levelHeight);
				}
				if (level < levels - 1 && up[level] == null) {
					up[level] = new TargetPair(device, "up " + level, levelWidth, levelHeight);
				}
			}
		} catch (RuntimeException | Error allocationFailure) {
			closeTargets();
			throw allocationFailure;
		}
	}

	private GpuBufferSlice writeUniform(ReiatsuUniforms.Post values, float coarseWeight) {
		// Every slice carries the full input size, not the level size. render writes one slice per
		// stage, 2*levels-1 in all.
		return uniforms.writeUniform(new ReiatsuUniforms.Post(width, height, values.outlineEnabled(),
				values.bloomEnabled(), coarseWeight, 0.0F, values.blurRadius(), values.extractionIntensity()));
	}

	private static void drawPair(String stage, RenderPipeline colorPipeline, RenderPipeline depthPipeline,
			TargetPair output, GpuBufferSlice uniform, Consumer<RenderPass> inputs) {
		// Both passes share the uniform slice and rerun the same binding callback.
		draw(stage + " color", colorPipeline, output.colorView, uniform, inputs);
		draw(stage + " depth", depthPipeline, output.depthView, uniform, inputs);
	}

	private static void draw(String stage, RenderPipeline pipeline, GpuTextureView output, GpuBufferSlice uniform,
			Consumer<RenderPass> inputs) {
		// The render area and scissor span the whole output, and the three-vertex draw covers it
		// with the screen triangle.
		RenderPassDescriptor descriptor = RenderPassDescriptor.create(() -> "BleachCraft Reiatsu bloom pyramid " + stage)
				.withColorAttachment(output)
				.withRenderArea(new RenderPass.RenderArea(0, 0, output.getWidth(0), output.getHeight(0)));
		try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(descriptor)) {
			pass.setPipeline(pipeline);
			pass.enableScissor(0, 0, output.getWidth(0), output.getHeight(0));
			inputs.accept(pass);
			pass.setUniform("ReiatsuPost", uniform);
			pass.draw(3, 1, 0, 0);
		}
	}

	private static void bind(RenderPass pass, String name, GpuTextureView texture) {
		// Every input, depth included, is sampled with nearest filtering and clamp-to-edge.
		pass.bindTexture(name, texture, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
	}

	private static void requireSize(GpuTextureView texture, int width, int height) {
		if (texture.getWidth(0) != width || texture.getHeight(0) != height) {
			throw new IllegalArgumentException("Reiatsu bloom capture and scene textures must have matching dimensions");
		}
	}

	private static BindGroupLayout layout(String... samplers) {
		BindGroupLayout.Builder builder = BindGroupLayout.builder();
		for (String sampler : samplers) {
			builder.withSampler(sampler);
		}
		return builder.withUniform("ReiatsuPost", UniformType.UNIFORM_BUFFER).build();
	}

	/**
	 * The color and depth variants share one fragment shader. They differ only in target format,
	 * write mask, location suffix and the REIATSU_PYRAMID_DEPTH define.
	 */
	private static RenderPipeline pipeline(String stage, BindGroupLayout layout, boolean depth) {
		RenderPipeline.Builder builder = RenderPipeline.builder()
				.withLocation(id("pipeline/reiatsu/bloom_pyramid_" + stage + (depth ? "_depth" : "_color")))
				.withVertexShader(id("core/reiatsu/screen_triangle"))
				.withFragmentShader(id("core/reiatsu/bloom_pyramid_" + stage))
				.withBindGroupLayout(layout)
				.withColorTargetState(new ColorTargetState(Optional.empty(),
						depth ? GpuFormat.R32_FLOAT : GpuFormat.RGBA16_FLOAT,
						depth ? 1 : 15))
				.withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
				.withCull(false);
		if (depth) {
			builder.withShaderDefine("REIATSU_PYRAMID_DEPTH");
		}
		return builder.build();
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("bleachcraft", path);
	}

	@Override
	public void close() {
		closeTargets();
		if (uniforms != null) {
			uniforms.close();
			uniforms = null;
		}
	}

	private void closeTargets() {
		// Zeroing width and height below makes the next ensureSize treat the size as changed.
		for (int level = 0; level < down.length; level++) {
			if (down[level] != null) {
				down[level].close();
				down[level] = null;
			}
		}
		for (int level = 0; level < up.length; level++) {
			if (up[level] != null) {
				up[level].close();
				up[level] = null;
			}
		}
		width = 0;
		height = 0;
	}

	/**
	 * passCount counts only the pyramid passes, not the composite.
	 */
	record Result(GpuTextureView color, GpuTextureView sourceDepth, int passCount) {
	}

	private static final class TargetPair implements AutoCloseable {
		private GpuTexture color;
		private GpuTextureView colorView;
		private GpuTexture depth;
		private GpuTextureView depthView;

		private TargetPair(GpuDevice device, String label, int width, int height) {
			// On failure, whatever was already created is closed before the error is rethrown;
			// close tolerates null fields.
			try {
				color = device.createTexture("BleachCraft Reiatsu bloom " + label + " color", USAGE,
						GpuFormat.RGBA16_FLOAT, width, height, 1, 1);
				colorView = device.createTextureView(color);
				depth = device.createTexture("BleachCraft Reiatsu bloom " + label + " source depth", USAGE,
						GpuFormat.R32_FLOAT, width, height, 1, 1);
				depthView = device.createTextureView(depth);
			} catch (RuntimeException | Error allocationFailure) {
				close();
				throw allocationFailure;
			}
		}

		private long estimatedBytes() {
			return (long) colorView.getWidth(0) * colorView.getHeight(0) * 12L;
		}

		@Override
		public void close() {
			// Views close before their textures, and the isClosed checks skip objects already
			// closed.
			if (colorView != null && !colorView.isClosed()) {
				colorView.close();
			}
			if (depthView != null && !depthView.isClosed()) {
				depthView.close();
			}
			if (color != null && !color.isClosed()) {
				color.close();
			}
			if (depth != null && !depth.isClosed()) {
				depth.close();
			}
		}
	}
}
