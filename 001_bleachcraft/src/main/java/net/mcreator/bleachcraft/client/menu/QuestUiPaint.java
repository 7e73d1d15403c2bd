package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.mcreator.bleachcraft.client.characterflow.CharacterSelectRamps;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * Painted surfaces and text helpers for the quest screen: cached pixel-art cards, strips, plates,
 * chips and bands, solid-fill glyphs (checkboxes, bars, chevrons, rules, scrollbar), and the caps
 * and body text helpers with fitting and wrapping.
 */
public final class QuestUiPaint implements AutoCloseable {

    // ===========================================================================================================
    // PALETTE (24-bit RGB) and grid.
    // ===========================================================================================================
    public static final int INK = 0x06070A, FIELD = 0x0B0D14, LIFT = 0x181C28, FLECK = 0x242938;
    public static final int SILVER = 0xB7BEC9, SILVER_DIM = 0x8B93A0, UNAVAILABLE = 0x5A616E;
    public static final int OFFWHITE = 0xEEF1F5, PAPER = 0xF6F8FB, PAPER_MID = 0xE4E9F0, PAPER_LOW = 0xCCD3DE;
    public static final int REIATSU = 0x7D8FD6, REI_BRIGHT = 0xB9C6F2, ACCENT = 0x2B52F0, ACCENT_RIM = 0x7892FF;
    public static final int RIM_LIGHT = 0x68728C, RIM_DARK = 0x262B3A;
    public static final int LOSS = 0xE2684E, INK_ON_PAPER = 0x0A0C11, CURRENT = 0xF5D547;
    public static final int STEEL = 0x343B50, STEEL_LOW = 0x181C28, STEEL_HOVER = 0x2C3244;
    public static final int TRACK = 0x1E2330;

    public static final int CHIP = 18, CAPS_TOP = 2, CAPS = 10, BODY_LINE = 9, BODY_CAP = 7;
    private static final String ELLIPSIS = "...";

    private final MenuTextures textures;

    public QuestUiPaint(String owner) { this.textures = new MenuTextures(owner); }

    @Override
    public void close() { textures.close(); }

    // ===========================================================================================================
    // METRICS
    // ===========================================================================================================

    /** Screen size and GUI scale with the caps texel {@code u} and the body texel {@code v}. */
    public record Metrics(int width, int height, float guiScale, int u, int v) {
        /** Line advance: nine body texels plus one caps texel of gap. */
        public int line() { return 9 * v + u; }
        /** Body cap height: seven body texels. */
        public int cap() { return 7 * v; }
        /** Top of a ten-texel caps run centred on a body cap starting at {@code y}. */
        public float capOn(float y) { return y + Math.round((cap() - 10 * u) / 2f); }
    }

    public static Metrics metrics() {
        MenuMetrics m = MenuMetrics.of(Minecraft.getInstance());
        return new Metrics(m.width(), m.height(), m.guiScale(), m.t3(), 2 * m.t3());
    }

    // ===========================================================================================================
    // CANVAS PRIMITIVES
    // ===========================================================================================================

    /** Blend one pixel of {@code rgb} at {@code alpha} over the image; nothing at zero alpha. */
    private static void put(NativeImage image, int x, int y, int rgb, float alpha) {
        if (alpha <= 0f) return;
        MenuPaint.over(image, x, y, MenuPaint.argb(Math.round(MenuPaint.clamp01(alpha) * 255f),
                (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF));
    }

    /** A rgb scaled toward black by {@code k}. */
    public static int shade(int rgb, float k) {
        return (Math.round(((rgb >> 16) & 0xFF) * k) << 16)
                | (Math.round(((rgb >> 8) & 0xFF) * k) << 8) | Math.round((rgb & 0xFF) * k);
    }

    /** A rgb pushed toward white by {@code k}. */
    public static int lighten(int rgb, float k) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        return (Math.round(r + (255 - r) * k) << 16) | (Math.round(g + (255 - g) * k) << 8)
                | Math.round(b + (255 - b) * k);
    }

    private static float threshold(int x, int y) { return CharacterSelectRamps.threshold(x, y); }

    // ===========================================================================================================
    // DRAWN CACHE
    // ===========================================================================================================

    private void blit(GuiGraphicsExtractor graphics, String name, Object key,
                      Supplier<NativeImage> paint, float x, float y, int u, float alpha) {
        MenuTextures.Tex tex = textures.get(name, key, paint);
        if (tex != null) MenuTextures.draw(graphics, tex, Math.round(x), Math.round(y), u, MenuPaint.white(alpha));
    }

    // ===========================================================================================================
    // PAINTERS - deterministic in their inputs
    // ===========================================================================================================

    /**
     * A card with top-right and bottom-left corners cut by {@code cut}: an ink outer ring, a lit/dark
     * rim, and a dithered body. {@code glint} adds a fading reiatsu line along the top inside row;
     * {@code spine} (0xRRGGBB, or negative for none) paints a three-column stripe at the left that
     * fades out toward the foot.
     */
    static NativeImage paintCard(int cols, int rows, int spine, float alpha, int cut, float glint) {
        int c = Math.max(1, cols), r = Math.max(1, rows);
        NativeImage t = new NativeImage(c, r, true);
        for (int y = 0; y < r; y++) {
            float v = (y + 0.5f) / r;
            for (int x = 0; x < c; x++) {
                // dTR and dBL are the signed distances inside the diagonal cuts; a negative value
                // marks a pixel lying in a cut-off corner.
                int dTR = (c - 1 - x) + y - cut, dBL = x + (r - 1 - y) - cut;
                // The four rectangle corner pixels stay empty even when cut is zero, which gives a
                // one-pixel rounded corner.
                if (dTR < 0 || dBL < 0 || ((x == 0 || x == c - 1) && (y == 0 || y == r - 1))) continue;
                int ring = Math.min(Math.min(x, y), Math.min(c - 1 - x, r - 1 - y));
                // The ring depth takes the nearest edge, straight or diagonal, so the outline and
                // rim follow the cuts too.
                if (dTR < ring) ring = dTR;
                if (dBL < ring) ring = dBL;
                if (ring == 0) {
                    put(t, x, y, INK, 0.95f);
                } else if (ring == 1) {
                    // Lit along the top, left and top-right cut; dark elsewhere.
                    boolean light = y == 1 || x == 1 || dTR == 1;
                    // The bottom-left cut stays dark even where it meets the lit top or left row.
                    put(t, x, y, light && dBL != 1 ? RIM_LIGHT : RIM_DARK, 1f);
                } else {
                    int colour = threshold(x, y) < 0.32f + 0.42f * v ? INK : FIELD; // ink thickens toward the foot
                    // The lift mask squares its fade, so it is strongest at the top and gone by
                    // the foot.
                    if (threshold(x + 7, y + 3) < 0.34f * (1f - v) * (1f - v)) colour = LIFT;
                    if (threshold(x * 3 + 11, y * 5 + 2) > 0.988f) colour = FLECK;
                    put(t, x, y, colour, alpha);
                    if (ring == 2 && y == 2 && glint > 0f) {
                        // The glint fades out from left to right; with 40 columns, x = 20 gives
                        // half the glint strength before dithering.
                        float a = MenuPaint.dithered((1f - (float) x / c) * glint, 3, x, y);
                        put(t, x, y, REIATSU, a);
                    }
                    if (spine >= 0 && x >= 2 && x < 5) {
                        // The spine fades over the bottom 35 percent of the rows, but over at
                        // least four rows; with 20 rows that is seven rows.
                        float foot = Math.min(1f, (r - 1 - y) / Math.max(4f, r * 0.35f));
                        // Halving y makes the dither pattern two rows tall on the spine.
                        float a = MenuPaint.dithered(foot, 3, x, y / 2);
                        put(t, x, y, x == 4 ? shade(spine, 0.62f) : spine, a);
                    }
                }
            }
        }
        return t;
    }

    /**
     * A paper strip with a slanted left edge, a light top row and darker bottom rows; the last
     * {@code run} columns at the right dither out.
     */
    static NativeImage paintStrip(int cols, int rows, int run) {
        int c = Math.max(1, cols), r = Math.max(1, rows);
        NativeImage t = new NativeImage(c, r, true);
        for (int y = 0; y < r; y++) {
            // With 6 rows the slant is 2, 2, 1, 1, 0, 0 from top to bottom, so the edge steps
            // every two rows.
            int slant = (r - 1 - y) / 2; // left edge leans: lower rows start further right
            for (int x = slant; x < c; x++) {
                int far = (c - 1 - x); // distance from the right edge
                // A run of zero would divide by zero here, but this line is only reached when far
                // is below run, so run is then at least one.
                float a = far >= run ? 1f : MenuPaint.dithered((float) far / run, 4, x, y);
                put(t, x, y, y == 0 ? PAPER : y >= r - 2 ? PAPER_LOW : PAPER_MID, a);
            }
        }
        return t;
    }

    /**
     * A chip body: ink outer ring, a {@code rim} ring shaded at the bottom and right, a darker bezel,
     * and a solid {@code ground} body with a lighter top row and darker bottom row.
     */
    static NativeImage paintChip(int cols, int rows, int ground, int rim) {
        int c = Math.max(1, cols), r = Math.max(1, rows);
        NativeImage t = new NativeImage(c, r, true);
        for (int y = 0; y < r; y++) {
            for (int x = 0; x < c; x++) {
                int ring = Math.min(Math.min(x, y), Math.min(c - 1 - x, r - 1 - y));
                if ((x == 0 || x == c - 1) && (y == 0 || y == r - 1)) continue; // corner pixels stay empty
                if (ring == 0) {
                    put(t, x, y, INK, 0.95f);
                } else if (ring == 1) {
                    // The rim is shaded on its last two rows and columns, which covers the bottom
                    // and right rim ring.
                    put(t, x, y, y < r - 2 && x < c - 2 ? rim : shade(rim, 0.72f), 1f);
                } else if (ring == 2) {
                    put(t, x, y, shade(rim, 0.55f), 1f);
                } else {
                    // Rows 3 and r - 4 are the first and last body rows inside the three outer
                    // rings.
                    put(t, x, y, y == 3 ? lighten(ground, 0.16f)
                            : y == r - 4 ? shade(ground, 0.84f) : ground, 1f);
                }
            }
        }
        return t;
    }

    /**
     * A plate of {@code ground} with a slanted left edge, a lightened top row, shaded bottom rows and
     * an ink foot row; when {@code run} is positive the last {@code run} columns at the right dither out.
     */
    static NativeImage paintPlate(int cols, int rows, int ground, int run) {
        int c = Math.max(1, cols), r = Math.max(1, rows);
        NativeImage t = new NativeImage(c, r, true);
        for (int y = 0; y < r; y++) {
            int slant = (r - 1 - y) / 2;
            for (int x = slant; x < c; x++) {
                int far = c - 1 - x;
                // paintPlate guards run <= 0 itself, so callers may pass zero to turn the fade
                // off.
                float a = run <= 0 || far >= run ? 1f : MenuPaint.dithered((float) far / run, 4, x, y);
                if (a <= 0f) continue;
                int colour = y == r - 1 ? INK
                        : y == 0 ? lighten(ground, 0.35f) : y >= r - 3 ? shade(ground, 0.8f) : ground;
                put(t, x, y, colour, y == r - 1 ? 0.9f * a : a);
            }
        }
        return t;
    }

    /**
     * A dark dithered band that fades in from its top edge (or from its bottom edge when
     * {@code flip} is set).
     */
    static NativeImage paintFooterBand(int cols, int rows, boolean flip) {
        int c = Math.max(1, cols), r = Math.max(1, rows);
        NativeImage t = new NativeImage(c, r, true);
        for (int y = 0; y < r; y++) {
            for (int x = 0; x < c; x++) {
                int d = flip ? r - 1 - y : y;
                // The band reaches full strength after 45 percent of its rows; with 20 rows, row 8
                // is the first at full.
                float v = MenuPaint.dithered(Math.min(1f, (d + 1) / (r * 0.45f)), 4, x, y);
                put(t, x, y, threshold(x, y) < 0.6f ? INK : FIELD, 0.92f * v);
            }
        }
        return t;
    }

    // ===========================================================================================================
    // CACHED DRAWS
    // ===========================================================================================================

    /** The card from {@link #paintCard}, cached per size, spine, alpha, cut and glint. */
    public void card(GuiGraphicsExtractor graphics, String name, float x, float y, int cols, int rows,
                     int u, int spine, float alpha, int cut, float glint) {
        // The key includes every painter input, because the cache repaints only when the key
        // changes.
        blit(graphics, name, cols + "x" + rows + "/" + spine + "/" + alpha + "/" + cut + "/" + glint,
                () -> paintCard(cols, rows, spine, alpha, cut, glint), x, y, u, 1f);
    }

    public void strip(GuiGraphicsExtractor graphics, String name, float x, float y, int cols, int rows,
                      int u, int run) {
        blit(graphics, name, cols + "x" + rows + "/" + run, () -> paintStrip(cols, rows, run), x, y, u, 1f);
    }

    /** @param ground 0xRRGGBB body colour of the plate. */
    public void plate(GuiGraphicsExtractor graphics, String name, float x, float y, int cols, int rows,
                      int u, int ground, int run, float alpha) {
        blit(graphics, name, cols + "x" + rows + "/" + ground + "/" + run,
                () -> paintPlate(cols, rows, ground, run), x, y, u, alpha);
    }

    /** The chip body from {@link #paintChip}, cached per size, ground and rim. */
    public void chipBody(GuiGraphicsExtractor graphics, String name, float x, float y, int cols, int rows,
                         int u, int ground, int rim, float alpha) {
        blit(graphics, name, cols + "x" + rows + "/" + ground + "/" + rim,
                () -> paintChip(cols, rows, ground, rim), x, y, u, alpha);
    }

    /** The footer band, from {@code y} down to the bottom of the screen. */
    public void footerBand(GuiGraphicsExtractor graphics, float y, Metrics m) {
        // Columns round up so the band covers the full screen width even when the width is not a
        // multiple of u.
        int cols = (m.width() + m.u() - 1) / m.u();
        int rows = Math.max(1, (m.height() - Math.round(y) + m.u() - 1) / m.u());
        blit(graphics, "footer", cols + "x" + rows,
                () -> paintFooterBand(cols, rows, false), 0, y, m.u(), 1f);
    }

    /** The header band, from the top of the screen down to {@code bottom}, fading downward. */
    public void headerBand(GuiGraphicsExtractor graphics, float bottom, Metrics m) {
        int cols = (m.width() + m.u() - 1) / m.u();
        // bottom / m.u() is float division here, so rows round to the nearest texel and are never
        // below one.
        int rows = Math.max(1, Math.round(bottom / m.u()));
        blit(graphics, "header", cols + "x" + rows, () -> paintFooterBand(cols, rows, true), 0, 0, m.u(), 1f);
    }

    /** A labelled chip at least {@code minW} wide. Returns the chip width. */
    public int chip(GuiGraphicsExtractor graphics, Font font, Metrics m, float x, float y,
                    String label, int ground, int rim, int ink, int minW) {
        int u = m.u();
        int w = Math.max(minW, chipWidth(font, m, label));
        // Chip width snaps to whole texels; the returned width is cols * u, which can differ from
        // w.
        int cols = Math.round(w / (float) u);
        chipBody(graphics, "chip/" + label + "/" + ground + "/" + rim + "/" + cols,
                x, y, cols, CHIP, u, ground, rim, 1f);
        // The label is centred on the snapped width, four texels below the chip top.
        up(graphics, font, label, x + Math.round((cols * u - upWidth(font, label, u, 1f)) / 2f),
                y + 4 * u, u, ink, 1f, 1f);
        return cols * u;
    }

    public static int chipWidth(Font font, Metrics m, String label) {
        return upWidth(font, label, m.u(), 1f) + 14 * m.u(); // label plus seven texels each side
    }

    /** A key hint cap with a centred caps label. Returns the cap width. */
    public int keycap(GuiGraphicsExtractor graphics, Font font, Metrics m, String label, float x, float y) {
        int u = m.u();
        int w = keycapWidth(font, m, label);
        // w / u uses integer division; keycapWidth always includes at least the 18-texel minimum.
        chipBody(graphics, "key/" + label + "/" + w, x, y, w / u, CHIP, u, TRACK, SILVER_DIM, 1f);
        up(graphics, font, label, x + Math.round((w - upWidth(font, label, u, 1f)) / 2f),
                y + 4 * u, u, SILVER, 1f, 1f);
        return w;
    }

    public static int keycapWidth(Font font, Metrics m, String label) {
        return Math.max(18 * m.u(), upWidth(font, label, m.u(), 1f) + 12 * m.u()); // six texels each side, 18 minimum
    }

    // ===========================================================================================================
    // SOLID PRIMITIVES
    // ===========================================================================================================

    /** Solid fill that skips fully transparent or empty rectangles. */
    public static void fill(GuiGraphicsExtractor graphics, float x0, float y0, float x1, float y1, int rgb, float alpha) {
        int a = Math.round(MenuPaint.clamp01(alpha) * 255f);
        // The check runs after rounding, so alphas below about 0.002 draw nothing.
        if (a <= 0 || x1 <= x0 || y1 <= y0) return;
        graphics.fill(Math.round(x0), Math.round(y0), Math.round(x1), Math.round(y1), (a << 24) | (rgb & 0xFFFFFF));
    }

    /** A diamond of radius {@code r} in GUI pixels, solid or as an outline when {@code hollow}. */
    public static void diamond(GuiGraphicsExtractor graphics, float cx, float cy, int r, int rgb, float alpha, boolean hollow) {
        int x = Math.round(cx), y = Math.round(cy);
        for (int dy = -r; dy <= r; dy++) {
            int half = r - Math.abs(dy);
            // The top and bottom tips always draw as single pixels, so the hollow outline stays
            // closed.
            if (hollow && half > 0 && Math.abs(dy) < r) { // inner rows: only the two edge pixels
                fill(graphics, x - half, y + dy, x - half + 1, y + dy + 1, rgb, alpha);
                fill(graphics, x + half, y + dy, x + half + 1, y + dy + 1, rgb, alpha);
            } else {
                fill(graphics, x - half, y + dy, x + half + 1, y + dy + 1, rgb, alpha);
            }
        }
    }

    /**
     * A 9-texel status box for {@code state} "current", "done" or anything else: ink border, a rim
     * coloured by state, and a tick for "done" or a centre dot for "current".
     */
    public static void checkbox(GuiGraphicsExtractor graphics, float x, float y, int u, String state) {
        int n = 9, rim = state.equals("current") ? ACCENT : state.equals("done") ? SILVER_DIM : UNAVAILABLE;
        fill(graphics, x, y, x + n * u, y + n * u, INK, 0.95f); // outer border
        fill(graphics, x + u, y + u, x + (n - 1) * u, y + (n - 1) * u, rim, 1f);
        fill(graphics, x + 2 * u, y + 2 * u, x + (n - 2) * u, y + (n - 2) * u,
                state.equals("done") ? SILVER_DIM : FIELD, 1f);
        if (state.equals("done")) {
            // Tick as five two-texel-tall steps.
            int[][] tick = {{2, 4}, {3, 5}, {4, 4}, {5, 3}, {6, 2}};
            // Each step is two texels tall and overlaps the next by one, so the tick forms a
            // connected stroke.
            for (int[] p : tick) fill(graphics, x + p[0] * u, y + p[1] * u, x + (p[0] + 1) * u, y + (p[1] + 2) * u, INK, 1f);
        }
        if (state.equals("current")) {
            fill(graphics, x + 4 * u, y + 4 * u, x + 5 * u, y + 5 * u, REI_BRIGHT, 1f);
        }
    }

    /**
     * A progress bar: ink frame, track, and a reiatsu fill snapped down to twelfths of
     * {@code fraction}, with a shine row that turns off-white while {@code flash > 0}.
     */
    public static void bar(GuiGraphicsExtractor graphics, float x0, float y, float x1, int u, float fraction, float flash) {
        fill(graphics, x0, y, x1, y + 4 * u, INK, 0.95f); // frame
        fill(graphics, x0 + u, y + u, x1 - u, y + 3 * u, TRACK, 1f); // empty track
        // Snapping to twelfths means a fraction of 0.5 fills 6 of 12 steps, while 0.49 fills only
        // 5.
        float steps = (float) Math.floor(MenuPaint.clamp01(fraction) * 12f) / 12f;
        // The fill width rounds to whole GUI pixels inside the one-texel frame on each side.
        float fx = x0 + u + Math.round((x1 - x0 - 2 * u) * steps);
        fill(graphics, x0 + u, y + u, fx, y + 3 * u, REIATSU, 1f); // fill
        fill(graphics, x0 + u, y + u, fx, y + 2 * u, flash > 0 ? OFFWHITE : REI_BRIGHT, 1f); // shine row
    }

    /** A right-pointing chevron of four one-texel columns, vertically centred on {@code cy}. */
    public static void chevron(GuiGraphicsExtractor graphics, float x, float cy, int u, int rgb) {
        for (int i = 0; i < 4; i++) {
            // Column i spans from cy - (3 - i)u to cy + (4 - i)u: seven texels at i = 0, down to
            // one texel at i = 3.
            fill(graphics, x + i * u, cy - (3 - i) * u, x + (i + 1) * u, cy + (4 - i) * u, rgb, 1f);
        }
    }

    /** A horizontal rule from {@code x0} to {@code x1} that dithers out toward {@code x1}. */
    public static void rule(GuiGraphicsExtractor graphics, float x0, float x1, float y, int u, int rgb, float alpha) {
        for (float x = x0; x < x1; x += u) {
            // Dither phase follows absolute texel coordinates.
            float k = MenuPaint.dithered(1f - (x - x0) / Math.max(1f, x1 - x0), 3, Math.round(x / u), Math.round(y / u));
            if (k > 0f) fill(graphics, x, y, x + u, y + u, rgb, alpha * k);
        }
    }

    /**
     * A vertical scrollbar, drawn only when {@code total} exceeds {@code view}; the thumb is sized
     * to the visible fraction with a 16-texel minimum.
     */
    public static void scrollbar(GuiGraphicsExtractor graphics, float x, float y0, float y1, int u,
                                 float scroll, float total, float view) {
        if (total <= view) return;
        fill(graphics, x, y0, x + 4 * u, y1, INK, 0.9f);
        fill(graphics, x + u, y0 + u, x + 3 * u, y1 - u, 0x222736, 1f); // channel
        // The thumb is sized to the visible fraction but never shorter than 16 texels, even for
        // very long content.
        float th = Math.max(16 * u, Math.round((y1 - y0) * view / total));
        // This cannot divide by zero, because total > view is checked above. A scroll value
        // outside 0 to total - view moves the thumb past the track.
        float ty = y0 + Math.round((y1 - y0 - th) * scroll / (total - view));
        fill(graphics, x, ty, x + 4 * u, ty + th, SILVER, 1f);
        fill(graphics, x + u, ty + u, x + 3 * u, ty + th - u, OFFWHITE, 1f);
    }

    // ===========================================================================================================
    // TEXT
    // ===========================================================================================================

    /** Caps text via {@link MenuType} at a whole-texel scale, placed by its cap top. */
    public static void up(GuiGraphicsExtractor graphics, Font font, String text, float x, float capTop,
                          int texel, int rgb, float tracking, float alpha) {
        int a = Math.round(MenuPaint.clamp01(alpha) * 255f);
        if (a <= 0 || text.isEmpty()) return;
        // rgb is not masked here, so a value with bits above 24 would spill into the alpha byte.
        MenuType.draw(graphics, font, text, Math.round(x), Math.round(capTop) - 2 * texel, // glyph origin sits two texels above the cap top
                texel, tracking, (a << 24) | rgb);
    }

    /** {@link #up} anchored at its right edge {@code right}. */
    public static void upRight(GuiGraphicsExtractor graphics, Font font, String text, float right, float capTop,
                               int texel, int rgb, float tracking, float alpha) {
        up(graphics, font, text, right - upWidth(font, text, texel, tracking), capTop, texel, rgb, tracking, alpha);
    }

    public static int upWidth(Font font, String text, int texel, float tracking) {
        return text.isEmpty() ? 0 : MenuType.width(font, text, texel, tracking);
    }

    /** Fit caps {@code text} into {@code width}, cutting it and appending an ellipsis when too wide. */
    public static String upFit(Font font, String text, int texel, int width, float tracking) {
        if (upWidth(font, text, texel, tracking) <= width) return text;
        String s = text;
        while (!s.isEmpty() && upWidth(font, s + ELLIPSIS, texel, tracking) > width) s = s.substring(0, s.length() - 1);
        return s.stripTrailing() + ELLIPSIS;
    }

    private static Component body(String text, boolean bold) {
        Component c = Component.literal(text);
        // The style is applied to a copy, so the literal is never styled in place.
        return bold ? c.copy().withStyle(ChatFormatting.BOLD) : c;
    }

    /** Vanilla font text scaled by the integer factor {@code v}. */
    public static void body(GuiGraphicsExtractor graphics, Font font, String text, float x, float y,
                            int v, int rgb, boolean bold, boolean shadow, float alpha) {
        int a = Math.round(MenuPaint.clamp01(alpha) * 255f);
        if (a <= 0 || text.isEmpty()) return;
        Matrix3x2fStack pose = graphics.pose();
        // popMatrix runs in finally, so a throwing text draw cannot leave the pose stack
        // unbalanced.
        pose.pushMatrix();
        try {
            pose.translate(Math.round(x), Math.round(y));
            pose.scale(v, v); // integer scale keeps the font's pixels whole
            graphics.text(font, body(text, bold), 0, 0, (a << 24) | rgb, shadow);
        } finally {
            pose.popMatrix();
        }
    }

    public static int bodyWidth(Font font, String text, int v, boolean bold) {
        // The width is measured with the same bold style as the draw, so bold text is measured at
        // its drawn width.
        return font.width(body(text, bold)) * v;
    }

    /**
     * Break {@code text} into lines at most {@code width} wide (whitespace runs collapse), splitting
     * any word that is too wide character by character. At most {@code maxLines} lines are kept;
     * the last then ends in an ellipsis.
     */
    public static List<String> wrap(String text, int width, Measure measure, int maxLines) {
        List<String> lines = new ArrayList<>();
        if (text == null || text.isBlank()) return lines;
        StringBuilder line = new StringBuilder();
        for (String word : text.strip().split("\\s+")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (measure.width(candidate) <= width) {
                line.setLength(0); line.append(candidate);
                continue;
            }
            if (!line.isEmpty()) lines.add(line.toString());
            line.setLength(0);
            if (measure.width(word) <= width) { line.append(word); continue; }
            StringBuilder part = new StringBuilder(); // hard-split the too-long word
            for (char ch : word.toCharArray()) {
                // Each part keeps at least one character, so a single glyph wider than width still
                // makes progress and becomes its own line.
                if (!part.isEmpty() && measure.width(part.toString() + ch) > width) {
                    lines.add(part.toString()); part.setLength(0);
                }
                part.append(ch);
            }
            // The last piece of a split word stays open, so the next word can join it on the same
            // line.
            line.append(part);
        }
        if (!line.isEmpty()) lines.add(line.toString());
        // A maxLines of zero or less would fail here whenever any line exists, so callers must
        // pass at least one.
        if (lines.size() > maxLines) {
            List<String> kept = new ArrayList<>(lines.subList(0, maxLines));
            String last = kept.get(maxLines - 1);
            while (!last.isEmpty() && measure.width(last + ELLIPSIS) > width) last = last.substring(0, last.length() - 1);
            kept.set(maxLines - 1, last.stripTrailing() + ELLIPSIS);
            return kept;
        }
        return lines;
    }

    /** A text width measure used by {@link #wrap}. */
    @FunctionalInterface
    public interface Measure {
        int width(String text);
    }

    /** Split {@code "Tag: Title"} at the first ": "; without one, the tag is empty. */
    public static String[] splitTitle(String title) {
        int i = title.indexOf(": ");
        // The check is i > 0, so a title that starts with ": " keeps its whole text as the title
        // with an empty tag.
        return i > 0 ? new String[]{title.substring(0, i), title.substring(i + 2)} : new String[]{"", title};
    }

}
