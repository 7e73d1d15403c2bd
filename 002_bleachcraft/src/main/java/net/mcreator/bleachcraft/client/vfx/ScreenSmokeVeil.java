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
 * Fumo cobrindo a tela toda, desenhado como um {@code GuiElementRenderState}
 * próprio com um pipeline e shader dedicados.
 */
public final class ScreenSmokeVeil {

	/** Dobra e crista da paleta pálida. */
	public static final int PALE_FOLD = 0x9FB0B8;

	public static final int PALE_CREST = 0xE4EAF3;

	public static final int BLACK_FOLD = 0x050506;

	public static final int BLACK_CREST = 0x212126;

	/**
	 * The vertex format must match the calls in buildVertices: position, uv, colour and normal on
	 * every vertex.
	 */
	public static final RenderPipeline PIPELINE = RenderPipeline.builder()
			.withLocation(Identifier.fromNamespaceAndPath("bleachcraft", "pipeline/screen_smoke_veil"))
			.withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
			.withVertexShader(Identifier.fromNamespaceAndPath("bleachcraft", "core/screen_smoke_veil"))
			.withFragmentShader(Identifier.fromNamespaceAndPath("bleachcraft", "core/screen_smoke_veil"))
			.withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.TRANSLUCENT), GpuFormat.RGBA8_UNORM, 0x7))
			.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.build();

	private ScreenSmokeVeil() {
	}

	/** Registra o pipeline. */
	public static void register(RegisterRenderPipelinesEvent event) {
		event.registerPipeline(PIPELINE);
	}

	/** Paleta guardada no {@code fx}, derivada de smokeColor e tint, ou a pálida por padrão. */
	public static int[] releaseShade(JsonObject fx) {
		// Both keys must be present. The stored values are returned as they are, with no clamp or
		// mask.
		if (fx.has("veilFold") && fx.has("veilCrest"))
			return new int[] {fx.get("veilFold").getAsInt(), fx.get("veilCrest").getAsInt()};
		if (!fx.has("smokeColor"))
			return new int[] {PALE_FOLD, PALE_CREST};
		JsonArray c = fx.getAsJsonArray("smokeColor");
		// With no tint, each tint channel is 1.0, so white adds 0.08 to every fold channel.
		int tint = fx.has("tint") ? fx.get("tint").getAsInt() : 0xFFFFFF;
		int fold = 0;
		int crest = 0;
		// smokeColor needs at least three entries, read as red, green, blue. Red is shifted in
		// first, so it ends up in the high byte.
		for (int i = 0; i < 3; i++) {
			double smoke = c.get(i).getAsDouble();
			double t = ((tint >> (16 - 8 * i)) & 0xFF) / 255.0;
			// Example: smoke 0.5 with a tint channel of 255 gives 0.5*0.82*0.92 + 0.08 ≈ 0.457,
			// which becomes 117. The crest is 0.5*1.12 = 0.56, which becomes 143.
			fold = (fold << 8) | channel(smoke * 0.82 * 0.92 + t * 0.08);
			crest = (crest << 8) | channel(smoke * 1.12);
		}
		return new int[] {fold, crest};
	}

	private static int channel(double v) {
		// The clamp keeps each result within 0..255, so shifting it never spills into the
		// neighbouring byte.
		return (int) Math.round(Mth.clamp(v, 0.0, 1.0) * 255.0);
	}

	/**
	 * Cobre a tela toda com o fumo.
	 * k e opacity até 0.003 não desenham nada.
	 */
	public static void draw(GuiGraphicsExtractor graphics, double k, double seconds, int fold, int crest, double opacity) {
		if (k <= 0.003 || opacity <= 0.003)
			return;
		int w = graphics.guiWidth();
		int h = graphics.guiHeight();
		// Opacity becomes the alpha byte and replaces any alpha already in fold. For example, 0.5
		// gives 128.
		int a = (int) Math.round(Mth.clamp(opacity, 0.0, 1.0) * 255.0);
		graphics.submitGuiElementRenderState(new Quad(new Matrix3x2f(graphics.pose()), w, h,
				(float) seconds, (float) Mth.clamp(k, 0.0, 1.0), (a << 24) | (fold & 0xFFFFFF), crest));
	}

	/** Um quad do tamanho da tela; cor, uv e normal por vértice levam os parâmetros ao shader. */
	private record Quad(
			Matrix3x2f pose, int w, int h, float seconds, float k, int fold, int crest) implements GuiElementRenderState {

		@Override
		public void buildVertices(VertexConsumer consumer) {
			// A crista entra pelo normal: a cor do vértice já leva a dobra.
			float r = ((crest >> 16) & 0xFF) / 255f;
			float g = ((crest >> 8) & 0xFF) / 255f;
			float b = (crest & 0xFF) / 255f;
			// uv does not address a texture here. It carries seconds and k. The four corners go in
			// order for a quad.
			consumer.addVertexWith2DPose(pose, 0, 0).setUv(seconds, k).setColor(fold).setNormal(r, g, b);
			consumer.addVertexWith2DPose(pose, 0, h).setUv(seconds, k).setColor(fold).setNormal(r, g, b);
			consumer.addVertexWith2DPose(pose, w, h).setUv(seconds, k).setColor(fold).setNormal(r, g, b);
			consumer.addVertexWith2DPose(pose, w, 0).setUv(seconds, k).setColor(fold).setNormal(r, g, b);
		}

		@Override
		public RenderPipeline pipeline() {
			return PIPELINE;
		}

		/** Sem textura: tudo vem do shader. */
		@Override
		public TextureSetup textureSetup() {
			return TextureSetup.noTexture();
		}

		@Override
		public @Nullable ScreenRectangle scissorArea() {
			// null means no scissor, so the quad is never clipped.
			return null;
		}

		@Override
		public @Nullable ScreenRectangle bounds() {
			// The bounds are always the whole GUI area.
			return new ScreenRectangle(0, 0, w, h);
		}
	}
}
