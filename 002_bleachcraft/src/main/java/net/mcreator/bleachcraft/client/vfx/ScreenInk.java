/*
 * Registers a custom pipeline for a screen-space ink effect and submits one full-screen GUI quad
 * that samples a coverage texture. texel packs a coverage value into the red channel of an opaque
 * pixel for that texture, and draw queues the quad with time and opacity stored in every vertex's
 * UV, since the quad uses no other per-draw inputs. The pipeline has to be registered through
 * register in RegisterRenderPipelinesEvent before draw can use it.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

/**
 * Draws an ink coverage field as a full-screen quad through a custom pipeline.
 *
 * <p>The field is a mask, not colour: texels encode the ink intensity in the
 * red channel, and the shader decides the material.</p>
 */
public final class ScreenInk {
	/**
	 * A 64 by 36 grid has the 16:9 ratio of a widescreen display.
	 */
	public static final int COLS = 64;
	public static final int ROWS = 36;

	public static final RenderPipeline PIPELINE = RenderPipeline.builder()
			.withLocation(Identifier.fromNamespaceAndPath("bleachcraft", "pipeline/screen_ink"))
			.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
			.withBindGroupLayout(BindGroupLayouts.SAMPLER0)
			.withVertexShader(Identifier.fromNamespaceAndPath("bleachcraft", "core/screen_ink"))
			.withFragmentShader(Identifier.fromNamespaceAndPath("bleachcraft", "core/screen_ink"))
			.withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.TRANSLUCENT),
					GpuFormat.RGBA8_UNORM, 7))
			.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.build();

	private ScreenInk() {
	}

	public static void register(RegisterRenderPipelinesEvent event) {
		event.registerPipeline(PIPELINE);
	}

	/** Packs coverage into the red channel of an opaque ARGB texel. */
	public static int texel(float coverage) {
		// Coverage is clamped to 0-1 and rounded: 0.5 gives round(127.5) = 128, so 0xFF800000;
		// green and blue stay zero.
		return 0xFF000000 | (Math.round(Mth.clamp(coverage, 0f, 1f) * 255f) << 16);
	}

	/** Submits the field as a screen quad; time and opacity travel in the UVs. */
	public static void draw(GuiGraphicsExtractor graphics, GpuTextureView field,
			double seconds, double opacity) {
		// Near-invisible opacities skip the submission entirely.
		if (opacity <= 0.003) return;
		int w = graphics.guiWidth();
		int h = graphics.guiHeight();
		// Linear filtering smooths the coarse field across the screen, and clamp-to-edge stops the
		// border texels from wrapping around.
		TextureSetup setup = TextureSetup.singleTexture(field,
				RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
		// The pose is copied because the quad is built later, after the caller may have changed
		// the graphics pose.
		graphics.submitGuiElementRenderState(new Quad(new Matrix3x2f(graphics.pose()), w, h,
				(float) seconds, (float) Mth.clamp(opacity, 0.0, 1.0), setup));
	}

	private record Quad(Matrix3x2f pose, int w, int h, float seconds, float opacity,
			TextureSetup textureSetup) implements GuiElementRenderState {
		@Override
		public void buildVertices(VertexConsumer consumer) {
			// Corners go top-left, bottom-left, bottom-right, top-right; every vertex has the same
			// UV, so the shader reads seconds and opacity as constants, and colour -1 is opaque
			// white.
			consumer.addVertexWith2DPose(pose, 0.0f, 0.0f).setUv(seconds, opacity).setColor(-1)
					.setNormal(0.0f, 0.0f, 0.0f);
			consumer.addVertexWith2DPose(pose, 0.0f, h).setUv(seconds, opacity).setColor(-1)
					.setNormal(0.0f, 0.0f, 0.0f);
			consumer.addVertexWith2DPose(pose, w, h).setUv(seconds, opacity).setColor(-1)
					.setNormal(0.0f, 0.0f, 0.0f);
			consumer.addVertexWith2DPose(pose, w, 0.0f).setUv(seconds, opacity).setColor(-1)
					.setNormal(0.0f, 0.0f, 0.0f);
		}

		@Override
		public RenderPipeline pipeline() {
			return PIPELINE;
		}

		@Override
		public @Nullable ScreenRectangle scissorArea() {
			// No scissor, so the quad is not clipped.
			return null;
		}

		@Override
		public @Nullable ScreenRectangle bounds() {
			return new ScreenRectangle(0, 0, w, h);
		}
	}
}
