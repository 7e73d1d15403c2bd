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
 * Full-screen smoke veil drawn as a single GUI quad; the smoke itself is
 * produced by the {@code screen_smoke_veil} shader from the quad's fold and
 * crest colours, its progress {@code k} and elapsed seconds.
 */
public final class ScreenSmokeVeil {

    /** Fold/crest colour presets: a pale and a black smoke. */
    public static final int PALE_FOLD = 0x9FB0B8;
    public static final int PALE_CREST = 0xE4EAF3;
    public static final int BLACK_FOLD = 0x050506;
    public static final int BLACK_CREST = 0x212126;
    public static final RenderPipeline PIPELINE = RenderPipeline.builder()
        .withLocation(Identifier.fromNamespaceAndPath("bleachcraft", "pipeline/screen_smoke_veil"))
        .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
        .withVertexShader(Identifier.fromNamespaceAndPath("bleachcraft", "core/screen_smoke_veil"))
        .withFragmentShader(Identifier.fromNamespaceAndPath("bleachcraft", "core/screen_smoke_veil"))
        // Translucent blending over the scene.
        .withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.TRANSLUCENT), GpuFormat.RGBA8_UNORM, 0x07))
        .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .build();

    private ScreenSmokeVeil() {
    }

    public static void register(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(PIPELINE);
    }

    /**
     * Fold and crest colours for a release effect: the pale preset when the
     * effect has no {@code smokeColor}, otherwise derived from the smoke colour
     * (fold darkened and nudged slightly toward {@code tint}, crest brightened).
     */
    public static int[] releaseShade(JsonObject fx) {
        // Without smokeColor the tint is ignored and the pale preset is used.
        if (!fx.has("smokeColor")) {
            return new int[]{PALE_FOLD, PALE_CREST};
        }
        JsonArray source = fx.getAsJsonArray("smokeColor");
        int tint = fx.has("tint") ? fx.get("tint").getAsInt() : 0xFFFFFF;
        int fold = 0;
        int crest = 0;
        for (int c = 0; c < 3; c++) {
            // Reads the first three entries as red, green and blue in 0..1; fewer than three
            // entries throw.
            double authored = source.get(c).getAsDouble();
            // The tint contributes only 8% to the fold.
            double t = ((tint >> (16 - c * 8)) & 0xFF) / 255.0d;
            // Fold is the colour times 0.7544 plus tint times 0.08. Example: 0.5 with a white tint
            // gives 0.4572, which is 117.
            fold = (fold << 8) | channel(authored * 0.82d * 0.92d + t * 0.08d);
            // Crest brightens by 12% and is clamped, so any channel of 0.893 or more saturates at
            // 255.
            crest = (crest << 8) | channel(authored * 1.12d);
        }
        return new int[]{fold, crest};
    }

    private static int channel(double v) {
        return (int) Math.round(Mth.clamp(v, 0.0, 1.0) * 255.0d);
    }

    public static void draw(GuiGraphicsExtractor graphics, double k, double seconds, int fold, int crest, double opacity) {
        // A veil this faint is not drawn at all, which saves a full-screen quad.
        if (k <= 0.003d || opacity <= 0.003d) {
            return;
        }
        int w = graphics.guiWidth();
        int h = graphics.guiHeight();
        int a = (int) Math.round(Mth.clamp(opacity, 0.0d, 1.0d) * 255.0d);
        // Opacity goes into the alpha byte of the fold colour; k is clamped to 0..1 before it
        // reaches the shader.
        graphics.submitGuiElementRenderState(new Quad(new Matrix3x2f(graphics.pose()), w, h, (float) seconds, (float) Mth.clamp(k, 0.0, 1.0), (a << 24) | (fold & 0xFFFFFF), crest));
    }

    private record Quad(Matrix3x2f pose, int w, int h, float seconds, float k, int fold, int crest) implements GuiElementRenderState {
        @Override
        public void buildVertices(VertexConsumer buffer) {
            // UV = (seconds, k); vertex colour = fold with alpha;
            // NORMAL.rgb = the crest colour.
            float nr = ((crest >> 16) & 0xFF) / 255.0f;
            float ng = ((crest >> 8) & 0xFF) / 255.0f;
            float nb = (crest & 0xFF) / 255.0f;
            buffer.addVertexWith2DPose(pose, 0.0f, 0.0f).setUv(seconds, k).setColor(fold).setNormal(nr, ng, nb);
            buffer.addVertexWith2DPose(pose, 0.0f, h).setUv(seconds, k).setColor(fold).setNormal(nr, ng, nb);
            buffer.addVertexWith2DPose(pose, w, h).setUv(seconds, k).setColor(fold).setNormal(nr, ng, nb);
            buffer.addVertexWith2DPose(pose, w, 0.0f).setUv(seconds, k).setColor(fold).setNormal(nr, ng, nb);
        }
        @Override
        public RenderPipeline pipeline() {
            return PIPELINE;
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
            // Bounds cover the whole GUI area, matching the quad drawn.
            return new ScreenRectangle(0, 0, w, h);
        }
    }
}
