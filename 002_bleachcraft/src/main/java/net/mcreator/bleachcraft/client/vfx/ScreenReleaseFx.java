/*
 * Draws two full-screen release accents as GUI quads with separate pipelines that share one vertex
 * shader: lashes blend additively and streaks translucently. Each draw reads a named keyframe
 * schedule from the effect JSON at the current time in ticks and skips the quad when the intensity
 * is 0.005 or less. Time and intensity travel in the UV, the first colour in the vertex colour and
 * the second in the normal as 0-1 floats, because the quads have no texture or uniforms. JSON
 * colours are linear RGB encoded to sRGB, with fixed fallbacks, and both pipelines must be
 * registered before use.
 */
package net.mcreator.bleachcraft.client.vfx;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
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
 * Full-screen release accents: additive lashes drawn under the veil and
 * translucent streaks drawn over it, each driven by a keyframe schedule
 * and colours read from the effect JSON.
 */
public final class ScreenReleaseFx {
	public static final RenderPipeline LASHES = pipeline("screen_release_lashes", BlendFunction.ADDITIVE);
	public static final RenderPipeline STREAKS = pipeline("screen_release_streaks", BlendFunction.TRANSLUCENT);

	private ScreenReleaseFx() {
	}

	/**
	 * Only the fragment shader differs by name; the vertex shader and vertex format are common to
	 * both effects.
	 */
	private static RenderPipeline pipeline(String name, BlendFunction blend) {
		return RenderPipeline.builder()
				.withLocation(Identifier.fromNamespaceAndPath("bleachcraft", "pipeline/" + name))
				.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
				.withVertexShader(Identifier.fromNamespaceAndPath("bleachcraft", "core/screen_smoke_veil"))
				.withFragmentShader(Identifier.fromNamespaceAndPath("bleachcraft", "core/" + name))
				.withColorTargetState(new ColorTargetState(Optional.of(blend),
						GpuFormat.RGBA8_UNORM, 7))
				.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
				.withPrimitiveTopology(PrimitiveTopology.QUADS)
				.build();
	}

	public static void register(RegisterRenderPipelinesEvent event) {
		event.registerPipeline(LASHES);
		event.registerPipeline(STREAKS);
	}

	/** The lashes, drawn under the veil. */
	public static void drawUnderVeil(GuiGraphicsExtractor graphics, JsonObject fx, double seconds) {
		// Schedules are keyed in ticks, so seconds are scaled by 20: 1.5 s reads the schedule at
		// tick 30.
		double k = schedule(fx, "lashes", seconds * 20.0);
		if (k > 0.005) {
			draw(graphics, LASHES, k, seconds,
					srgb(fx, "green", 0x2F9A6A), srgb(fx, "bright", 0x6FF9BC));
		}
	}

	/** The streaks, drawn over the veil. */
	public static void drawOverVeil(GuiGraphicsExtractor graphics, JsonObject fx, double seconds) {
		double k = schedule(fx, "streaks", seconds * 20.0);
		if (k > 0.005) {
			draw(graphics, STREAKS, k, seconds,
					srgb(fx, "streakCore", 0x050806), srgb(fx, "streakRim", 0x1D6346));
		}
	}

	private static void draw(GuiGraphicsExtractor graphics, RenderPipeline pipeline,
			double k, double seconds, int colourA, int colourB) {
		int w = graphics.guiWidth();
		int h = graphics.guiHeight();
		// The first colour gets forced opaque alpha; the second is passed as-is because only its
		// RGB bytes are unpacked later.
		graphics.submitGuiElementRenderState(new Quad(pipeline, new Matrix3x2f(graphics.pose()), w, h,
				(float) seconds, (float) Mth.clamp(k, 0.0, 1.0), 0xFF000000 | (colourA & 0xFFFFFF), colourB));
	}

	/** Keyframe schedule of [tick, value] pairs, smoothstep-interpolated; time is in ticks. */
	static double schedule(JsonObject fx, String name, double time) {
		// A missing JSON or key yields 0, which makes the caller skip the draw.
		if (fx == null || !fx.has(name)) return 0.0;
		JsonArray keys = fx.getAsJsonArray(name);
		if (keys.isEmpty()) return 0.0;
		// Each key is a [tick, value] pair; the loop returns at the first key whose tick is at
		// least time, so keys must be in ascending tick order.
		double t0 = keys.get(0).getAsJsonArray().get(0).getAsDouble();
		double v0 = keys.get(0).getAsJsonArray().get(1).getAsDouble();
		// Before the first key the first value holds.
		if (time <= t0) return v0;
		for (int i = 1; i < keys.size(); i++) {
			double t1 = keys.get(i).getAsJsonArray().get(0).getAsDouble();
			double v1 = keys.get(i).getAsJsonArray().get(1).getAsDouble();
			if (time <= t1) {
				// Smoothstep between neighbouring keyframes.
				double f = (time - t0) / Math.max(1e-6, t1 - t0);
				return v0 + (v1 - v0) * f * f * (3.0 - 2.0 * f);
			}
			t0 = t1;
			v0 = v1;
		}
		// After the last key the last value holds.
		return v0;
	}

	/** Reads a linear 0-1 RGB array and encodes it as packed sRGB. */
	static int srgb(JsonObject fx, String name, int fallback) {
		// A present array must have at least three numeric elements; only the first three are
		// read.
		if (fx == null || !fx.has(name) || !fx.get(name).isJsonArray()) return fallback;
		JsonArray c = fx.getAsJsonArray(name);
		int out = 0;
		for (int i = 0; i < 3; i++) {
			double v = Mth.clamp(c.get(i).getAsDouble(), 0.0, 1.0);
			// The sRGB transfer curve: linear 0.5 becomes about 0.7354, which rounds to 188
			// (0xBC).
			double s = v <= 0.0031308 ? v * 12.92 : 1.055 * Math.pow(v, 1.0 / 2.4) - 0.055;
			// Shifts in red, then green, then blue, giving 0xRRGGBB with alpha left zero.
			out = (out << 8) | (int) Math.round(Mth.clamp(s, 0.0, 1.0) * 255.0);
		}
		return out;
	}

	private record Quad(RenderPipeline pipeline, Matrix3x2f pose, int w, int h,
			float seconds, float k, int colourA, int colourB)
			implements GuiElementRenderState {
		@Override
		public void buildVertices(VertexConsumer consumer) {
			// The second colour is unpacked to 0-1 floats because the normal attribute carries it.
			float r = ((colourB >> 16) & 0xFF) / 255.0f;
			float g = ((colourB >> 8) & 0xFF) / 255.0f;
			float b = (colourB & 0xFF) / 255.0f;
			consumer.addVertexWith2DPose(pose, 0.0f, 0.0f).setUv(seconds, k).setColor(colourA)
					.setNormal(r, g, b);
			consumer.addVertexWith2DPose(pose, 0.0f, h).setUv(seconds, k).setColor(colourA)
					.setNormal(r, g, b);
			consumer.addVertexWith2DPose(pose, w, h).setUv(seconds, k).setColor(colourA)
					.setNormal(r, g, b);
			consumer.addVertexWith2DPose(pose, w, 0.0f).setUv(seconds, k).setColor(colourA)
					.setNormal(r, g, b);
		}

		@Override
		public TextureSetup textureSetup() {
			return TextureSetup.noTexture();
		}

		@Override
		public @Nullable ScreenRectangle scissorArea() {
			return null;
		}

		@Override
		public @Nullable ScreenRectangle bounds() {
			return new ScreenRectangle(0, 0, w, h);
		}
	}
}
