package net.mcreator.bleachcraft.client.story;

import net.mcreator.bleachcraft.client.vfx.ScreenSmokeVeil;
import net.mcreator.bleachcraft.story.arcs.arc6.BurnTextPayload;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * The Arc 6 "burn text" overlay: over a smoke veil, the four words of the chosen variant
 * (blade / worship / soul) brush in one at a time, hold, then fade out one by one before the
 * smoke dissipates.
 */
@EventBusSubscriber(modid = "bleachcraft", value = Dist.CLIENT)
public final class BurnTextOverlay {

    private BurnTextOverlay() {}

    private static final Identifier LAYER =
            Identifier.fromNamespaceAndPath("bleachcraft", "arc6_burn_text");

    // Ink crops in source pixels (x, y, w, h), one rect per word, top to bottom. The SOUL
    // variant uses a differently sized source.
    private static final int SRC_W = 941;
    private static final int SRC_H = 1672;
    private static final int[][] BLADE = {{171, 123, 586, 220}, {36, 546, 871, 217}, {350, 976, 228, 216}, {245, 1340, 438, 221}};
    private static final int[][] WORSHIP = {{444, 160, 56, 145}, {35, 562, 873, 152}, {281, 972, 382, 145}, {240, 1374, 464, 152}};
    private static final int[][] SOUL = {{368, 100, 434, 181}, {260, 447, 668, 183}, {156, 791, 860, 177}, {53, 1082, 1061, 181}};
    private static final int SOUL_W = 1162, SOUL_H = 1353;

    // Glow tint per variant.
    private static final int GLOW_BLADE = 0xFFD27A;
    private static final int GLOW_WORSHIP = 0xB8E0FF;
    private static final int GLOW_SOUL = 0xFF6A6A;

    @SubscribeEvent
    public static void register(RegisterGuiLayersEvent event) {
        event.registerAboveAll(LAYER, BurnTextOverlay::render);
    }

    private static Identifier word(BurnTextPayload.Variant variant, int index) {
        String base = switch (variant) {
            case WORSHIP -> "worship";
            case SOUL -> "soul";
            default -> "blade";
        };
        return Identifier.fromNamespaceAndPath("bleachcraft", "textures/gui/arc6_burn/" + base + "_" + (index + 1) + ".png");
    }

    /** Smoke coverage 0..1: rolls in, holds, then dissipates. */
    static double smoke(double t) {
        double outStart = 13.2, outLen = 1.2;
        // Coverage ramps linearly over the first 0.8 s, e.g. 0.4 s gives half coverage.
        if (t < 0.8) return t / 0.8;                                        // unroll
        // Dissipation starts at 13.2 s and reaches zero at 14.4 s, the same total at which render
        // clears the variant.
        if (t > outStart) return Math.max(0, 1 - (t - outStart) / outLen);  // dissipate
        return 1.0;
    }

    /** Reveal 0..1 for word i at time t: brush in, hold, then fade out one by one. */
    static double word(int i, double t) {
        // Words start 0.6 s apart from 0.8 s, each brushing in over 0.6 s, so word 3 is fully on
        // at 3.2 s.
        double onStart = 0.8 + i * 0.6, onLen = 0.6;            // brush in
        double allOn = 3.2, holdEach = 5.0, gap = 1.25;          // hold; space by the next word
        // Word 0 begins fading at 8.2 s and each later word 1.25 s after, so word 3 starts at
        // 11.95 s and is gone by 13.2 s, just as the smoke begins to lift.
        double offStart = allOn + holdEach + i * gap, offLen = 1.25; // first, then one by one
        if (t < onStart) return 0;
        if (t < onStart + onLen) return (t - onStart) / onLen;
        if (t < offStart) return 1;
        return Math.max(0, 1 - (t - offStart) / offLen);
    }

    private static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        BurnTextPayload.Variant variant = BurnTextPayload.clientVariant();
        if (variant == null) return;
        // Timing uses wall-clock nanoseconds, so the sequence keeps running while the game is
        // paused.
        double t = (System.nanoTime() - BurnTextPayload.clientStartNanos()) / 1e9;
        final double total = 13.2 + 1.2;
        // Past 14.4 s the client variant is cleared, which ends the overlay on later frames.
        if (t > total) { BurnTextPayload.clearClient(); return; }

        final int w = g.guiWidth(), h = g.guiHeight();

        // Smoke veil: unroll -> hold -> dissipate, drifting slowly while it holds.
        double cover = smoke(t);
        ScreenSmokeVeil.draw(g, cover, t * 1.1, 0x050506, 0x212126, 1.0);

        // Each variant has its own crops, glow tint and source size.
        final boolean soul = variant == BurnTextPayload.Variant.SOUL;
        final int[][] order = soul ? SOUL : variant == BurnTextPayload.Variant.WORSHIP ? WORSHIP : BLADE;
        final int glow = soul ? GLOW_SOUL :
                variant == BurnTextPayload.Variant.WORSHIP ? GLOW_WORSHIP : GLOW_BLADE;

        final int srcW = soul ? SOUL_W : SRC_W, srcH = soul ? SOUL_H : SRC_H;
        // The source art is scaled to 86% of the screen height and centred; width follows from the
        // same scale.
        double scale = h * 0.86 / srcH;
        double x0 = (w - srcW * scale) / 2.0, y0 = (h - srcH * scale) / 2.0;
        for (int i = 0; i < order.length; i++) {
            double p = word(i, t);
            if (p <= 0) continue;
            int[] r = order[i];
            int dx = (int) Math.round(x0 + r[0] * scale), dy = (int) Math.round(y0 + r[1] * scale);
            // Each drawn word is at least one pixel wide and tall, even on very small GUI sizes.
            int dw = Math.max(1, (int) Math.round(r[2] * scale)), dh = Math.max(1, (int) Math.round(r[3] * scale));
            // Peaks at 1.0 when p is 0.5 and is zero once a word is fully on, so the glow only
            // shows during brushing in and fading out.
            double front = p < 1.0 ? 4.0 * p * (1.0 - p) : 0.0; // loudest while the brush is down

            // 1) a slightly larger tinted copy glows while the word is brushing in or fading out.
            if (front > 0.02) {
                // The glow copy is 6% wider and 12% taller and offset by half the growth to stay
                // centred on the word.
                int gw = (int) Math.round(dw * 1.06), gh = (int) Math.round(dh * 1.12);
                g.blit(RenderPipelines.GUI_TEXTURED, word(variant, i), dx - (gw - dw) / 2, dy - (gh - dh) / 2,
                        0, 0, gw, gh, r[2], r[3], r[2], r[3], argb(front * 0.85, glow));
            }

            // 2) the word itself, strokes brushing in then burning to ash.
            g.blit(RenderPipelines.GUI_TEXTURED, word(variant, i), dx, dy, 0, 0, dw, dh, r[2], r[3], r[2], r[3],
                    argb(Mth.clamp(p, 0, 1), 0xFFFFFF));
        }
    }

    private static int argb(double a, int rgb) {
        // Alpha is clamped into 0..1 before scaling, so it always fits in the top byte.
        int alpha = (int) Math.round(Mth.clamp(a, 0, 1) * 255.0);
        return (alpha << 24) | (rgb & 0x00FFFFFF);
    }
}
