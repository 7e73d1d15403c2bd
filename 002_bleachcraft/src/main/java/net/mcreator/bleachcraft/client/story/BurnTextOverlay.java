package net.mcreator.bleachcraft.client.story;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Optional;

import net.mcreator.bleachcraft.client.vfx.ScreenSmokeVeil;
import net.mcreator.bleachcraft.story.arcs.arc6.BurnTextPayload;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

import org.joml.Matrix3x2f;
import org.jspecify.annotations.Nullable;

/** Renders the burning-words cinematic for {@link BurnTextPayload#clientVariant()} on a
 *  GUI layer above everything else. Each word PNG is drawn through the burn_text
 *  pipeline, with smoke from {@link ScreenSmokeVeil} behind it. Timing is wall-clock
 *  time since {@link BurnTextPayload#clientStartNanos()}. */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class BurnTextOverlay {
    private BurnTextOverlay() {}
    private static final Identifier LAYER = Identifier.fromNamespaceAndPath("bleachcraft", "arc6_burn_text");

    @SubscribeEvent
    public static void register(RegisterGuiLayersEvent event) {
        event.registerAboveAll(LAYER, BurnTextOverlay::render);
    }

    /** Source art size the word rects are placed in. */
    private static final int SRC_W = 941, SRC_H = 1672;
    // Source-pixel word rects (x, y, w, h) in the 941×1672 frame.
    private static final int[][] BLADE = {
        {171, 123, 586, 220}, {36, 546, 871, 217}, {350, 976, 228, 216}, {245, 1340, 438, 221}};
    private static final int[][] WORSHIP = {
        {444, 160, 56, 145}, {35, 562, 873, 152}, {281, 972, 382, 145}, {240, 1374, 464, 152}};
    // Soul word rects, in the 1162×1353 frame.
    private static final int[][] SOUL = {
        {368, 100, 434, 181}, {260, 447, 668, 183}, {156, 791, 860, 177}, {53, 1082, 1061, 181}};
    private static final int SOUL_W = 1162, SOUL_H = 1353;
    /** Glow tint per variant. */
    private static final int GLOW_BLADE = 0xFFD27A, GLOW_WORSHIP = 0xB8E0FF, GLOW_SOUL = 0xFF6A6A;

    private static Identifier word(BurnTextPayload.Variant v, int i) {
        // Files are numbered from 1, so word i uses base_(i+1).png: blade_1 to blade_4 for the
        // four rects.
        String base = switch (v) { case WORSHIP -> "worship"; case SOUL -> "soul"; default -> "blade"; };
        return Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/arc6_burn/" + base + "_" + (i + 1) + ".png");
    }

    /** Each word burns in over this many seconds. */
    static final double BURN_IN_S = 0.9;

    private static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        BurnTextPayload.Variant v = BurnTextPayload.clientVariant();
        if (v == null) { return; }
        double t = (System.nanoTime() - BurnTextPayload.clientStartNanos()) / 1e9;
        // The sequence ends at 14.4 s, which is 13.2 s (smoke starts clearing) plus the 1.2 s the
        // smoke takes to clear. The client state is cleared and nothing is drawn this frame.
        if (t > 14.399999999999999) { // finished — clear the client state
            BurnTextPayload.clearClient();
            return;
        }
        int w = g.guiWidth(), h = g.guiHeight();

        // Smoke behind the words, covering the screen for most of the sequence.
        double cover = smoke(t);
        // Drawn before the words so the words sit on top. Smoke time runs 1.1× faster than the
        // sequence clock.
        ScreenSmokeVeil.draw(g, cover, t * 1.1, /*core*/ 0x050506, /*light*/ 0x212126, 1.0);

        // Pick this variant’s rect set (in the art’s own pixel space).
        boolean soul = v == BurnTextPayload.Variant.SOUL;
        // Any variant other than SOUL or WORSHIP uses the BLADE rects, glow and frame, matching
        // the "blade" default in word().
        int[][] rects = soul ? SOUL : (v == BurnTextPayload.Variant.WORSHIP ? WORSHIP : BLADE);
        int glow = soul ? GLOW_SOUL : (v == BurnTextPayload.Variant.WORSHIP ? GLOW_WORSHIP : GLOW_BLADE);
        int srcW = soul ? SOUL_W : SRC_W, srcH = soul ? SOUL_H : SRC_H;

        // Map the art rects to the screen: fit 86% of the height, centered.
        double scale = (h * 0.86) / srcH;
        double x0 = (w - srcW * scale) / 2, y0 = (h - srcH * scale) / 2;

        for (int i = 0; i < rects.length; i++) {
            double in = burnIn(i, t);   // 0→1 burn-in
            double out = burnOut(i, t); // 0→1 burn-out
            // Words not yet started, or fully burned out, are not submitted at all.
            if (in <= 0.001 || out >= 0.999) continue; // not started, or gone
            int[] r = rects[i];
            // Source-pixel rect → screen rect under the fit-height mapping.
            double dx = x0 + r[0] * scale, dy = y0 + r[1] * scale;
            double dw = r[2] * scale, dh = r[3] * scale;
            // Extra margin around the word rect on every side.
            double m = dh * 0.12;
            AbstractTexture tex = Minecraft.getInstance().getTextureManager().getTexture(word(v, i));
            // Clamp-to-edge makes the margin UVs, which lie outside 0..1, repeat the edge texels
            // instead of wrapping to the far side of the PNG.
            TextureSetup ts = TextureSetup.singleTexture(tex.getTextureView(),
                RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            // The tint alpha is forced to 0xFF. The seed (i+1)/8 gives each of the four words a
            // distinct value: 0.125, 0.25, 0.375 and 0.5.
            g.submitGuiElementRenderState(new WordQuad(new Matrix3x2f(g.pose()),
                (float) (dx - m), (float) (dy - m), (float) (dx + dw + m), (float) (dy + dh + m),
                (float) (m / dw), (float) (m / dh), // margin in UV units (outside 0..1)
                0xFF000000 | glow, (float) in, (float) out, (i + 1) / 8.0f, ts, w, h));
        }
    }

    /** Smoke cover: ramps in over the first 0.8 s, holds full, then clears over
     *  the last 1.2 s. */
    static double smoke(double t) {
        final double REVEAL_AT = 13.2;               // start clearing 1.2 s before the end
        if (t < 0.8) return t / 0.8;                 // haze in over 0.8 s
        // Clamped at 0, so the cover never goes negative between 14.4 s and the end check.
        if (t > REVEAL_AT) return Math.max(0, 1.0 - (t - REVEAL_AT) / 1.2);
        return 1.0; // full cover in between
    }

    /** 0→1 burn-in of word {@code i} over {@link #BURN_IN_S}, starting at 0.8 s
     *  and staggered 0.6 s per word. */
    static double burnIn(int i, double t) {
        final double FADE_IN_DONE = 0.8, STAGGER = 0.6;
        // Word i starts at 0.8 + 0.6·i s and is fully in 0.9 s later. Word 0 runs 0.8–1.7 s and
        // word 3 runs 2.6–3.5 s.
        double onsetStart = FADE_IN_DONE + i * STAGGER;
        return Mth.clamp((t - onsetStart) / BURN_IN_S, 0, 1);
    }

    /** 0→1 burn-out of word {@code i}: starts at 8.2 s, each word taking 1.25 s,
     *  staggered 1.25 s apart. */
    static double burnOut(int i, double t) {
        final double FADE_IN_DONE = 3.2, FADE_OUT_LEN = 1.25, FADE_OUT_STAGGER = 1.25;
        // This works out to 8.2 + 1.25·i s. Word 0 burns out over 8.2–9.45 s and word 3 over
        // 11.95–13.2 s, finishing just as the smoke starts to clear.
        double offsetStart = FADE_IN_DONE + FADE_OUT_LEN * 4 + i * FADE_OUT_STAGGER;
        return Mth.clamp((t - offsetStart) / FADE_OUT_LEN, 0, 1);
    }

    private record WordQuad(Matrix3x2f pose, float x0, float y0, float x1, float y1,
            float mu, float mv, int tint, float in, float out, float seed,
            TextureSetup textureSetup, int w, int h) implements GuiElementRenderState {
        /** UVs extend past 0..1 by the margin (mu/mv) on every side; burn-in, burn-out
         *  and seed travel in the normal. */
        @Override public void buildVertices(VertexConsumer consumer) {
            // The corners are emitted in order around the rectangle, as QUADS topology needs.
            // Every vertex carries the same in/out/seed values.
            consumer.addVertexWith2DPose(pose, x0, y0).setUv(-mu, -mv).setColor(tint).setNormal(in, out, seed);
            consumer.addVertexWith2DPose(pose, x0, y1).setUv(-mu, 1 + mv).setColor(tint).setNormal(in, out, seed);
            consumer.addVertexWith2DPose(pose, x1, y1).setUv(1 + mu, 1 + mv).setColor(tint).setNormal(in, out, seed);
            consumer.addVertexWith2DPose(pose, x1, y0).setUv(1 + mu, -mv).setColor(tint).setNormal(in, out, seed);
        }
        @Override public RenderPipeline pipeline() { return PIPELINE; }
        @Override public @Nullable ScreenRectangle scissorArea() { return null; }
        /**
         * The bounds are the whole screen, so the quad is never culled by the GUI bounds check.
         */
        @Override public @Nullable ScreenRectangle bounds() { return new ScreenRectangle(0, 0, w, h); }
    }

    public static final RenderPipeline PIPELINE = RenderPipeline.builder()
        .withLocation(Identifier.fromNamespaceAndPath("bleachcraft", "pipeline/burn_text"))
        .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
        .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
        .withVertexShader(Identifier.fromNamespaceAndPath("bleachcraft", "core/burn_text"))
        .withFragmentShader(Identifier.fromNamespaceAndPath("bleachcraft", "core/burn_text"))
        .withColorTargetState(new ColorTargetState(Optional.of(BlendFunction.TRANSLUCENT), GpuFormat.RGBA8_UNORM, 7))
        .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR_NORMAL)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .build();

    @SubscribeEvent
    public static void registerPipeline(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(PIPELINE);
    }
}
