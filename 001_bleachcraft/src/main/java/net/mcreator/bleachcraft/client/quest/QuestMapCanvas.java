package net.mcreator.bleachcraft.client.quest;

import java.util.Arrays;

/**
 * A small ARGB raster for one theme sprite. At <b>bake-time</b> it carries, per pixel, an
 * alpha from 0–255 — the element's body opacity. <b>Draw-time's</b> own alpha is the
 * element's group opacity, and the two compose once at draw. Source-over blending for any
 * fill.
 */
public final class QuestMapCanvas {
    /** Pixel width. */
    public final int width;
    /** Pixel height. */
    public final int height;
    /** ARGB pixels, row-major, {@code width × height}. */
    public final int[] argb;

    /** A blank — fully transparent — canvas of {@code width × height} pixels. */
    public QuestMapCanvas(int width, int height) {
        // Both sides are raised to at least 1, so a zero or negative size still gives a valid 1×1
        // raster and every loop over width and height runs.
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        this.argb = new int[this.width * this.height];
    }

    /** Wipe the canvas to transparent. */
    public void clear() {
        Arrays.fill(argb, 0);
    }

    /** The ARGB at {@code (x,y)}; transparent when out of bounds. */
    public int get(int x, int y) {
        return x < 0 || y < 0 || x >= width || y >= height ? 0 : argb[y * width + x];
    }

    // --- helpers ----------------------------------------------------------------------

    /** Clamp a value to {@code [0, 1]}. */
    static float clamp01(double v) {
        return v < 0 ? 0 : (v > 1 ? 1 : (float) v);
    }
    /** A cheap, deterministic per-pixel value in {@code [0, 1)} — the dither threshold. */
    static double threshold(double x, double y) {
        // Hashes the position through sin and keeps the fractional part, so the same (x,y) always
        // yields the same threshold and a redrawn sprite dithers identically.
        double s = Math.sin(x * 12.9898 + y * 78.233) * 43758.5453;
        return s - Math.floor(s);
    }
    /**
     * Snap {@code v} (0–1) to one of {@code n} brightness steps with a dither over
     * pixel {@code (x,y)} — so a quantised gradient stays smooth instead of banding.
     * Returns a 0–1 brightness.
     */
    static float level(double v, int n, double x, double y) {
        // Example: v = 0.55, n = 4 gives s = 2.2 and q = 2; the pixel rounds up to step 3 only
        // where its threshold is below 0.2, so about a fifth of pixels take 0.75 and the rest 0.5.
        double s = clamp01(v) * n;
        double q = Math.floor(s);
        double up = q + (s - q > threshold(x, y) ? 1 : 0);
        // v = 1 makes s exactly n with a fraction of 0, so the cap at n only guards the rounding
        // up; the result never exceeds 1.
        return (float) (Math.min(n, up) / (double) n);
    }
    static int rgb(int r, int g, int b) {
        return ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }
    private static int jsRound(double v) {
        // Halves always round toward positive infinity (−2.5 becomes −2), unlike Math.round on a
        // float, so pixel snapping matches on both sides of zero.
        return (int) Math.floor(v + 0.5);
    }
    /** Linear, per-channel blend of two rgb ints by {@code t}. */
    static int mix(int a, int b, double t) {
        int r0 = (a >> 16) & 0xFF, g0 = (a >> 8) & 0xFF, b0 = a & 0xFF;
        int r1 = (b >> 16) & 0xFF, g1 = (b >> 8) & 0xFF, b1 = b & 0xFF;
        return rgb(jsRound(r0 + (r1 - r0) * t), jsRound(g0 + (g1 - g0) * t), jsRound(b0 + (b1 - b0) * t));
    }
    static int lighten(int c, double t) {
        return mix(c, 0xFFFFFF, t);
    }
    static int darken(int c, double t) {
        return mix(c, 0x000000, t);
    }

    // --- primitives (source-over) ------------------------------------------------------

    /** Set one pixel, blending {@code alpha} (0–1) of colour {@code rgb} over what is there. */
    public void dot(double x, double y, int rgb, double alpha) {
        if (alpha <= 0) return;
        set(jsRound(x), jsRound(y), rgb, alpha);
    }
    /** Set one pixel fully — the common case. */
    public void dot(double x, double y, int rgb) {
        dot(x, y, rgb, 1);
    }

    /** Blend a single pixel onto the canvas ({@code a} 0–1). */
    public void set(int x, int y, int rgb, double a) {
        if (x < 0 || y < 0 || x >= width || y >= height) return;
        // Alpha is quantised to 0–255 before blending; anything under about 0.002 rounds to 0 and
        // leaves the pixel untouched.
        int sa = Math.round(clamp01(a) * 255);
        if (sa <= 0) return;
        p(x, y, rgb, sa);
    }
    /** Blend one pixel on with alpha {@code sa} (0–255): a straight overwrite when the source is opaque or the pixel beneath is blank, else a source-over blend. */
    private void p(int x, int y, int rgb, int sa) {
        int i = y * width + x, d = argb[i];
        int da = d >>> 24;
        // An opaque source or a blank destination needs no blend; this also keeps the division
        // below from ever seeing out = 0.
        if (sa == 255 || da == 0) { argb[i] = (sa << 24) | (rgb & 0xFFFFFF); return; }
        // Straight (non-premultiplied) source-over: out = sa + da·(1 − sa). Example: sa = 128 over
        // da = 255 gives na ≈ 0.502, a0 ≈ 0.498 and out = 1, so the colour is an even mix and
        // stays opaque.
        float na = sa / 255f, a0 = (da / 255f) * (1 - na), out = na + a0;
        // Each channel is divided by out to un-premultiply, so a translucent result keeps
        // full-strength colour and does not darken.
        int r = Math.round((((rgb >> 16) & 0xFF) * na + ((d >> 16) & 0xFF) * a0) / out);
        int g = Math.round((((rgb >> 8) & 0xFF) * na + ((d >> 8) & 0xFF) * a0) / out);
        int b = Math.round(((rgb & 0xFF) * na + (d & 0xFF) * a0) / out);
        argb[i] = (Math.round(out * 255) << 24) | rgb(r, g, b);
    }
    /** Blend a {@code w × h} rectangle of one colour ({@code a} 0–1). */
    public void fill(int x, int y, int w, int h, int rgb, double a) {
        for (int yy = y; yy < y + h; yy++)
            for (int xx = x; xx < x + w; xx++) set(xx, yy, rgb, a);
    }
    /** Fill a disc (ceil/floor bounds), pixel-centred ({@code px = bx + 0.5}); the caller supplies the colour. */
    public void disc(double cx, double cy, double r, int rgb, double a) {
        // Bounds are widened with floor and ceil so every pixel whose centre lies within r is
        // visited; the test below decides which are drawn.
        for (int y = (int) Math.floor(cy - r); y <= Math.ceil(cy + r); y++)
            for (int x = (int) Math.floor(cx - r); x <= Math.ceil(cx + r); x++) {
                double d = Math.hypot((x + 0.5) - cx, (y + 0.5) - cy);
                if (d <= r) dot(x, y, rgb, a);
            }
    }
    /**
     * Draw a ring band {@code |d − r| < width}. When {@code keep} is given only pixels at
     * angles it accepts are drawn.
     */
    public void ring(double cx, double cy, double r, int rgb, double a, Keep keep, double width) {
        // The scan box reaches r + 2 past the centre, so a band width above 2 is clipped at the
        // box edges.
        for (int y = (int) Math.floor(cy - r - 2); y <= cy + r + 2; y++)
            for (int x = (int) Math.floor(cx - r - 2); x <= cx + r + 2; x++) {
                double d = Math.hypot((x + 0.5) - cx, (y + 0.5) - cy);
                // The angle is taken at the pixel centre in screen coordinates, where y grows
                // downward, so positive angles lie below the centre.
                if (Math.abs(d - r) < width && (keep == null || keep.at(Math.atan2((y + 0.5) - cy, (x + 0.5) - cx))))
                    dot(x, y, rgb, a);
            }
    }
    /** An angle test for a ring — {@code true} keeps the pixel at that {@linkplain Math#atan2 angle}. */
    @FunctionalInterface
    public interface Keep {
        boolean at(double angle);
    }

    // --- compose ----------------------------------------------------------------------

    /**
     * Draw {@code src} onto this canvas at {@code (dx,dy)}, its non-transparent pixels blended
     * over what is there, the whole of {@code src} faded by {@code alpha}.
     */
    public void draw(QuestMapCanvas src, int dx, int dy, double alpha) {
        for (int y = 0; y < src.height; y++)
            for (int x = 0; x < src.width; x++) {
                int c = src.argb[y * src.width + x];
                int a = c >>> 24;
                // The source pixel's own alpha is multiplied by the draw alpha, so body opacity
                // baked in and group opacity given here compose once.
                if (a != 0) set(dx + x, dy + y, c & 0xFFFFFF, (a / 255.0) * alpha);
            }
    }

    /** Functional source for an alpha-field: the coverage 0–1 at a pixel. */
    @FunctionalInterface
    public interface Field {
        double at(int x, int y);
    }

    /**
     * Bake an alpha-field as a dithered block. Each pixel's {@code coverage} (0–1) becomes
     * one of {@code levels} steps (dithered by position against the per-pixel threshold),
     * scaled to {@code peak} alpha, with a flat {@code rgb}.
     */
    public static QuestMapCanvas ditherField(int width, int height, int rgb, int peak, int levels, Field coverage) {
        QuestMapCanvas c = new QuestMapCanvas(width, height);
        for (int y = 0; y < c.height; y++)
            for (int x = 0; x < c.width; x++) {
                // Same quantise-and-dither as level(): each pixel's coverage lands on one of
                // levels steps, and a step of 0 leaves the pixel blank.
                double v = clamp01(coverage.at(x, y)) * levels;
                double q = Math.floor(v);
                int lv = (int) Math.min(levels, q + (v - q > threshold(x, y) ? 1 : 0));
                // Example: levels = 4, step 2 and peak = 200 give alpha 0.5 × 200 / 255 ≈ 0.39.
                if (lv > 0) c.set(x, y, rgb, (lv / (double) levels) * peak / 255.0);
            }
        return c;
    }
}
