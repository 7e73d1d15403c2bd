package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectRamps;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The dialogue box: a slanted ribbon painted over the inventory panel ground,
 * with a drop shadow and hairline on its left spine, top bands and a fading
 * bottom rule. It opens by a wipe from the spine, and its text types in letter
 * by letter.
 */
final class DialogueBox {
    /** Text texel as a fraction of the gui height. */
    static final float LINE_TEXEL = 0.0035714286f;
    /** Text-line advance in box texels. */
    static final int LINE_HEIGHT = 19;
    /** Box texels of padding above and below the text block. */
    static final int LINE_PAD = 7;
    /** Type-in rate. */
    static final float LETTERS_PER_SECOND = 40f;
    private static final int RIBBON_SHADOW = 16;
    private static final float RIBBON_SHADOW_PEAK = 0.62f;
    private static final int RIBBON_HAIRLINE_GAP = 2;

    /**
     * Layout fractions of the gui size: box bottom, left edge at the top and at
     * the foot, right edge, right-hand fade width and text inset.
     */
    record Layout(float bottom, float leftTop, float leftFoot, float right, float fade, float textInset) {}

    static final Layout WIDE = new Layout(0.90f, 0.200f, 0.175f, 0.84f, 0.09f, 0.035f);
    static final Layout PORTRAIT = new Layout(0.93f, 0.270f, 0.245f, 0.90f, 0.09f, 0.035f);

    /** The most text rows a box frame shows. */
    static final int MAX_LINES = 3;

    /**
     * The pixel-snapped box geometry: the text texel {@code tt}, line advance and
     * padding, the vertical extent {@code y0..y1}, the slanted left edge at top
     * and foot, the right edge, the fade width, the text block origin and width,
     * and how many line rows the frame shows (2 or 3).
     */
    record Geometry(
            int tt, int lineH, int padY,
            int y0, int y1, int x0Top, int x0Foot, int x1, int fade,
            int textX, int textY, int textW, int lines) {

        static Geometry of(MenuMetrics m, int tt, Layout layout) {
            return of(m, tt, layout, 2);
        }

        static Geometry of(MenuMetrics m, int tt, Layout layout, int lines) {
            // The row count is clamped to 2..3, so a request for 1 still leaves room for two rows
            // and one for 5 shows three.
            int rows = Math.max(2, Math.min(MAX_LINES, lines));
            int w = m.width();
            int h = m.height();
            int lineH = LINE_HEIGHT * tt;
            int padY = LINE_PAD * tt;
            int y1 = Math.round(h * layout.bottom());
            // Box height grows upward from a fixed bottom. For example, at tt 2 with 3 rows: 3*38
            // + 2*14 = 142 px above y1.
            int y0 = y1 - (rows * lineH + 2 * padY);
            int x0Top = Math.round(w * layout.leftTop());
            int x0Foot = Math.round(w * layout.leftFoot());
            int x1 = Math.round(w * layout.right());
            int fade = Math.round(w * layout.fade());
            // The text starts from the top left edge, not the slanted foot, so the inset is
            // measured from the widest part of the slant.
            int textX = Math.round(x0Top + w * layout.textInset());
            return new Geometry(tt, lineH, padY, y0, y1, x0Top, x0Foot, x1, fade,
                    textX, y0 + padY, x1 - fade - textX, rows);
        }
    }

    private DialogueBox() {}

    /**
     * Cumulative per-letter delays: a fixed time per glyph plus a pause after
     * commas and a longer one after end-of-sentence marks.
     */
    static float[] letterTimes(String text) {
        // Each entry is the time that letter appears, and the first letter is always at 0. An
        // empty string gives an empty array.
        float[] times = new float[text.length()];
        float t = 0f;
        for (int i = 0; i < text.length(); i++) {
            times[i] = t;
            char c = text.charAt(i);
            // The pause is added after the mark, so it delays the next letter, not the mark
            // itself. For example, "Hi." puts the letters at 0, 0.025 and 0.05, and anything after
            // the stop waits until 0.325.
            float beat = (c == '.' || c == '?' || c == '!') ? 0.25f : (c == ',' ? 0.10f : 0f);
            t += 0.025f + beat;
        }
        return times;
    }

    /** Greedy word wrap at a text width, measured at the given texel. */
    static List<String> wrap(Font font, String text, int texel, int width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Words are split on single spaces only. Repeated spaces give empty words, which are kept
        // as extra spaces in the line.
        for (String word : text.split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            // A word is never broken: the first word of a line is always accepted, even if it
            // alone is wider than the width.
            if (!line.isEmpty() && MenuType.width(font, candidate, texel, 0f) > width) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        // Empty text still gives one empty line, because split returns [""] and candidate stays
        // empty.
        if (!line.isEmpty()) {
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * The text texel for a box: {@link #LINE_TEXEL} of the gui height, shrunk a
     * texel at a time until {@code text} wraps into at most {@code maxLines}
     * rows of the text width.
     */
    static int lineTexel(Font font, MenuMetrics m, Layout layout, String text) {
        return lineTexel(font, m, layout, text, 2);
    }

    static int lineTexel(Font font, MenuMetrics m, Layout layout, String text, int maxLines) {
        // The loop stops at texel 1 even if the text still does not fit, so the result is never
        // below 1.
        int tt = MenuMetrics.texel(m.height(), LINE_TEXEL);
        while (tt > 1) {
            // The fit is measured with a 2-row geometry. The text width does not depend on the row
            // count, so this matches the drawn box.
            Geometry g = Geometry.of(m, tt, layout);
            if (wrap(font, text, tt, g.textW()).size() <= maxLines) {
                break;
            }
            tt--;
        }
        return tt;
    }

    /** Number of lines {@code text} wraps into at the given texel. */
    static int linesAt(Font font, MenuMetrics m, Layout layout, String text, int tt) {
        Geometry g = Geometry.of(m, tt, layout);
        return wrap(font, text, tt, g.textW()).size();
    }

    /**
     * Draw the box frame from a cached texture, revealing it left to right as
     * {@code open} goes from 0 to 1 and fading it in over the first quarter.
     */
    static void draw(GuiGraphicsExtractor graphics, MenuTextures textures, MenuMetrics m, Geometry box, float open) {
        if (open <= 0f) {
            return;
        }
        int t1 = m.t1();
        // The texture origin sits left of and above the box to leave room for the shadow and spine
        // on the left and the top bands above.
        int ox = box.x0Foot() - 21 * t1;
        int oy = box.y0() - 4 * t1;
        // The extra columns and rows give slack for the rounded spine and the bottom rule painted
        // on row `bottom`.
        int cols = Math.ceilDiv(box.x1() - ox, t1) + 2;
        int rows = Math.ceilDiv(box.y1() - oy, t1) + 3;
        // The cache key includes the geometry, so any layout change paints a new texture. The
        // texture is always fully open, and `open` only clips what is drawn.
        MenuTextures.Tex tex = textures.get("box", m.key() + "|" + box,
                () -> paint(box, t1, ox, oy, cols, rows, 1f));
        if (tex == null) {
            return;
        }
        int spine = 23; // columns always shown, covering the shadow and spine
        // When open is 0.5, the 23 spine columns plus half the rest are drawn. The spine and
        // shadow show at once, and the body wipes in.
        int shown = Math.min(cols, spine + Math.round((cols - spine) * MenuPaint.clamp01(open)));
        MenuTextures.drawRegion(graphics, tex, ox, oy, t1, 0, 0, shown, rows, MenuPaint.white(MenuPaint.clamp01(open * 4f)));
    }

    private static NativeImage paint(Geometry box, int t1, int ox, int oy, int cols, int rows, float open) {
        NativeImage image = new NativeImage(cols, rows, true);
        NativeImage ground = InventoryArt.panelBody(cols, rows, false);
        try {
            {
                int top = Math.round((float) (box.y0() - oy) / t1);
                int bottom = Math.round((float) (box.y1() - oy) / t1);
                float right = (float) (box.x1() - ox) / t1;
                float fade = (float) box.fade() / t1;
                for (int row = top - 2; row <= bottom; row++) {
                    // Rows above the top reuse the top spine position so the bands line up with
                    // the spine. The -2.5 offset centres the 5-column spine on the edge.
                    int left = Math.round(spine(box, t1, ox, top, bottom, Math.max(top, row)) - 2.5f);
                    float limit = left + (right - left) * open;
                    if (row >= top && row < bottom) {
                        // Body: the panel ground, dithered out towards the right edge.
                        for (int x = left + 5; x < right && x < limit; x++) {
                            float k = x > right - fade ? (right - x) / fade : 1f;
                            if (MenuPaint.dithered(k, 4, x, row) <= 0f) {
                                continue;
                            }
                            // Ground reads are clamped because x and row can reach past the image
                            // edge on the far right or bottom.
                            int colour = ground.getPixel(Math.min(cols - 1, x), Math.min(rows - 1, row));
                            int alpha = (colour >>> 24) & 0xFF;
                            if (alpha == 0) {
                                continue;
                            }
                            put(image, x, row, (colour >> 16) & 0xFF, (colour >> 8) & 0xFF, colour & 0xFF, 0.94f);
                        }
                        // Drop shadow left of the spine.
                        for (int d = 1; d <= RIBBON_SHADOW; d++) {
                            // Shadow falls off from the peak next to the spine. For example, d=1
                            // gives about 0.62*(16/17)^1.7, roughly 0.56, and d=16 gives almost
                            // none.
                            float a = (float) Math.pow(1f - d / (RIBBON_SHADOW + 1f), 1.7) * RIBBON_SHADOW_PEAK;
                            a = MenuPaint.dithered(a, 6, left - d, row);
                            if (a > 0f) {
                                put(image, left - d, row, 0x04, 0x05, 0x0E, a);
                            }
                        }
                        // Hairline just inside the spine.
                        int hair = left + 5 + RIBBON_HAIRLINE_GAP;
                        if (MenuPaint.dithered(0.60f, 4, hair, row) > 0f) {
                            put(image, hair, row, 0x7D, 0x8F, 0xD6, 0.90f);
                        }
                    }
                    // The spine: darker outer columns around a light core with slight grain.
                    for (int d = 0; d < 5; d++) {
                        boolean edge = d == 0 || d == 4;
                        // Spine pixels above the grain threshold are drawn at 80% opacity, which
                        // gives the light core a slight texture.
                        boolean gone = CharacterSelectRamps.threshold(left + d, row) > 0.82f;
                        float opacity = gone ? 0.8f : 1f;
                        if (edge) {
                            put(image, left + d, row, 0x96, 0xA0, 0xB4, opacity);
                        } else {
                            put(image, left + d, row, 0xEC, 0xF0, 0xF6, 0.95f * opacity);
                        }
                    }
                }
                // Top bands, fading out over the right half.
                int bandLeft = Math.round(spine(box, t1, ox, top, bottom, top) + 2.5f);
                float bandRight = right - fade * 0.5f;
                for (int row = top - 2; row < top; row++) {
                    for (int x = bandLeft; x < bandRight; x++) {
                        if (x >= bandLeft + (bandRight - bandLeft) * open) {
                            continue;
                        }
                        float s = (x - bandLeft) / (bandRight - bandLeft);
                        // The bands are solid over the left half, then fall linearly to zero at
                        // bandRight.
                        float k = s < 0.5f ? 1f : 1f - (s - 0.5f) / 0.5f;
                        if (MenuPaint.dithered(k, 4, x, row) <= 0f) {
                            continue;
                        }
                        // Of the two band rows, the upper one is light and the lower one dark.
                        if (row == top - 2) {
                            put(image, x, row, 0xEC, 0xF0, 0xF6, 1f);
                        } else {
                            put(image, x, row, 0x96, 0xA0, 0xB4, 1f);
                        }
                    }
                }
                // Bottom rule, fading out towards the right.
                int ruleLeft = Math.round(spine(box, t1, ox, top, bottom, bottom) + 2.5f);
                for (int x = ruleLeft; x < right; x++) {
                    if (x >= ruleLeft + (right - ruleLeft) * open) {
                        continue;
                    }
                    float t = (x - ruleLeft) / (right - ruleLeft);
                    // The rule starts at 0.8 coverage at its left end and fades to 0 at `right`.
                    float k = 0.80f * (float) Math.pow(1f - t, 1.1);
                    if (MenuPaint.dithered(k, 5, x, bottom) > 0f) {
                        put(image, x, bottom, 0xB7, 0xBE, 0xC9, 1f);
                    }
                }
            }
        } finally {
            ground.close();
        }
        return image;
    }

    /**
     * The spine x in texture texels at texture row {@code row}, interpolated
     * from the top left edge to the foot left edge.
     */
    private static float spine(Geometry box, int t1, int ox, int top, int bottom, int row) {
        // The divisor is kept at 1 or more so a box with top equal to bottom does not divide by
        // zero. Rows outside the box are clamped to the ends.
        float f = MenuPaint.clamp01((float) (row - top) / Math.max(1, bottom - top));
        return (box.x0Top() + (box.x0Foot() - box.x0Top()) * f - ox) / t1;
    }

    private static void put(NativeImage image, int x, int y, int r, int g, int b, float alpha) {
        if (alpha <= 0f) {
            return;
        }
        // Pixels are composited over what is already painted, so drawing order matters: the spine
        // paints over the shadow and the body.
        MenuPaint.over(image, x, y, MenuPaint.argb(Math.round(MenuPaint.clamp01(alpha) * 255f), r, g, b));
    }
}
