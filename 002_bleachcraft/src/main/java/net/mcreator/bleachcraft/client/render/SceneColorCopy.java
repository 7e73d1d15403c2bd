package net.mcreator.bleachcraft.client.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.Optional;

import net.mcreator.bleachcraft.BleachcraftMod;
import net.minecraft.resources.Identifier;

/**
 * Copies the scene colour into another texture, either by drawing a full-screen triangle
 * that samples the source or, when that is not possible, by a texture-to-texture blit.
 */
public final class SceneColorCopy {
	/** Usage flags a destination texture needs for either copy path. */
	public static final int DESTINATION_USAGE = 13;
	/**
	 * The sampler name must match the one bound in copy.
	 */
	private static final BindGroupLayout LAYOUT = BindGroupLayout.builder()
			.withSampler("InSampler")
			.build();
	/** Full-screen triangle that writes the sampled source colour unblended. */
	private static final RenderPipeline PIPELINE = RenderPipeline
			.builder()
			.withLocation(Identifier.fromNamespaceAndPath("bleachcraft", "pipeline/color_copy"))
			.withVertexShader(Identifier.fromNamespaceAndPath("bleachcraft", "core/explode_screen"))
			.withFragmentShader(Identifier.fromNamespaceAndPath("bleachcraft", "core/color_copy"))
			.withBindGroupLayout(LAYOUT)
			.withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 15))
			.withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
			.withCull(false)
			.build();

	/** Forces the blit path for every copy. */
	private static final boolean FORCE_BLIT = Boolean.getBoolean("bleachcraft.vfx.blitCopy");
	/**
	 * Null until the first copy that passes the other checks; after that it caches whether the
	 * pipeline compiled.
	 */
	private static Boolean drawable;

	private SceneColorCopy() {
	}

	/** A full copy from {@code texture}/{@code view} into {@code target}/{@code targetView}. */
	public static void copy(
			CommandEncoder encoder, GpuTexture texture, GpuTextureView view, GpuTexture target, GpuTextureView targetView) {
		// The copy extent is the source's level-0 size.
		int w = texture.getWidth(0);
		int h = texture.getHeight(0);
		if (!canDraw(texture, view, target, targetView, w, h)) {
			// The blit copies level 0 from origin to origin over the source's full extent.
			encoder.copyTextureToTexture(texture, target, 0, 0, 0, 0, 0, w, h);
			return;
		}
		// No clear: the pipeline writes all four channels over the full extent.
		RenderPassDescriptor descriptor = RenderPassDescriptor
				.create(() -> "BleachCraft scene colour copy")
				.withColorAttachment(targetView)
				.withRenderArea(new RenderPass.RenderArea(0, 0, w, h));
		try (RenderPass pass = encoder.createRenderPass(descriptor)) {
			pass.setPipeline(PIPELINE);
			// Nearest sampling keeps the copy texel-exact.
			pass.bindTexture("InSampler", view,
					RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
			// Three vertices and one instance draw the single full-screen triangle; no vertex
			// buffer is bound.
			pass.draw(3, 1, 0, 0);
		}
	}

	/**
	 * Whether the draw path can be used: both views open, the source sampleable (usage bit 4),
	 * the target a matching RGBA8 render attachment (usage bit 8), and the pipeline compiled.
	 */
	private static boolean canDraw(
			GpuTexture texture, GpuTextureView view, GpuTexture target, GpuTextureView targetView, int w, int h) {
		// Closed or missing views are rejected before any usage or size checks run.
		if (FORCE_BLIT || view == null || targetView == null || view.isClosed() || targetView.isClosed()) {
			return false;
		}
		// The target must match the source size exactly, because the render area is the source
		// extent.
		if ((texture.usage() & 4) == 0
				|| (target.usage() & 8) == 0
				|| target.getFormat() != GpuFormat.RGBA8_UNORM
				|| target.getWidth(0) != w || target.getHeight(0) != h) {
			return false;
		}
		if (drawable == null) {
			try {
				// Compilation is tried only once; an invalid result or an exception caches false,
				// so the warning is logged once and every later copy uses the blit.
				drawable = RenderSystem.getDevice().precompilePipeline(PIPELINE).isValid();
			} catch (RuntimeException ignored) {
				drawable = false;
			}
			if (!drawable) {
				BleachcraftMod.LOGGER.warn("Scene colour copy pipeline did not compile; VFX scene copies use the blit");
			}
		}
		return drawable;
	}
}
