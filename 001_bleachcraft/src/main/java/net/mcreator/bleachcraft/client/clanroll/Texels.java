package net.mcreator.bleachcraft.client.clanroll;

import java.util.Arrays;

/**
 * Pixel-level drawing conveniences over a flat ARGB buffer.
 *
 * <p>Client-only, with zero {@code net.minecraft} references. Dithering is derived from the
 * sampled pixel position, so a frame is reproducible on any hardware. Coordinates are top-left
 * pixel space (x right, y down).</p>
 */
public final class Texels {

    /** Flat ARGB buffer of {@code cols*rows} entries. */
    public final int[] argb;
    public final int cols;
    public final int rows;

    /**
     * Both sides are clamped to at least 1, so a zero or negative size still yields a 1x1 buffer
     * and every index stays valid.
     */
    public Texels(int cols, int rows) {
        this.cols = Math.max(1, cols);
        this.rows = Math.max(1, rows);
        this.argb = new int[this.cols * this.rows];
    }

    // ── query ───────────────────────────────────────────────────────────────

    public int get(int x, int y) {
        // Reads outside the buffer return 0 (fully transparent black) instead of throwing, so
        // callers can sample neighbours freely.
        if (x < 0 || y < 0 || x >= cols || y >= rows) {
            return 0;
        }
        // Row-major layout: pixel (3,2) on a 10-wide buffer is entry 2*10+3 = 23.
        return argb[y * cols + x];
    }

    public int alphaAt(int x, int y) {
        // Unsigned shift keeps the top byte as 0..255; a signed shift would make opaque alpha read
        // as -1.
        return get(x, y) >>> 24;
    }

    public void clear() {
        Arrays.fill(argb, 0);
    }

    // ── draw ────────────────────────────────────────────────────────────────

    /** {@link #put(double, double, int[], double)} with full alpha. */
    public void put(double x, double y, int[] rgb) {
        put(x, y, rgb, 1.0);
    }

    /** Overwrite a single pixel with the given colour and alpha; coordinates are rounded, not truncated. */
    public void put(double x, double y, int[] rgb, double alphaIn) {
        int ix = (int) Math.round(x);
        int iy = (int) Math.round(y);
        // Written as !(alphaIn > 0) so that NaN alpha is rejected along with zero and negatives.
        if (ix < 0 || iy < 0 || ix >= cols || iy >= rows || !(alphaIn > 0)) {
            return;
        }
        // Alpha 0.5 becomes round(127.5) = 128 stored alpha.
        int a = (int) Math.round(clamp01(alphaIn) * 255.0);
        argb[iy * cols + ix] = pack(rgb[0], rgb[1], rgb[2], a);
    }

    /** Stamp the floored pixel opaque. */
    public void set(double x, double y, int[] rgb) {
        // Unlike put, this floors, so 2.9 lands on pixel 2 while put would pick pixel 3.
        int ix = (int) Math.floor(x);
        int iy = (int) Math.floor(y);
        if (ix < 0 || iy < 0 || ix >= cols || iy >= rows) {
            return;
        }
        argb[iy * cols + ix] = pack(rgb[0], rgb[1], rgb[2], 255);
    }

    /** Source-over stamp at {@code (x,y)}: if {@code alpha >= 1} it stamps opaque, otherwise it blends at the floored pixel. */
    public void over(double x, double y, int[] rgb, double alpha) {
        // The negated test also drops NaN alpha.
        if (!(alpha > 0)) {
            return;
        }
        // Full alpha goes through set, so it floors the same way as the blended path below.
        if (alpha >= 1.0) {
            set(x, y, rgb);
            return;
        }
        int ix = (int) Math.floor(x);
        int iy = (int) Math.floor(y);
        if (ix < 0 || iy < 0 || ix >= cols || iy >= rows) {
            return;
        }
        int i = iy * cols + ix;
        int d = argb[i];
        double da = (d >>> 24) / 255.0;
        // Source-over coverage: alpha 0.5 over an opaque pixel gives oa = 0.5 + 1*0.5 = 1.0.
        double oa = alpha + da * (1.0 - alpha);
        // k is the destination's remaining weight; dividing by oa below un-premultiplies the mix.
        // oa is never 0 here because alpha is above 0.
        double k = da * (1.0 - alpha);
        int r = clampByte((rgb[0] * alpha + ((d >> 16) & 0xFF) * k) / oa);
        int g = clampByte((rgb[1] * alpha + ((d >> 8) & 0xFF) * k) / oa);
        int b = clampByte((rgb[2] * alpha + (d & 0xFF) * k) / oa);
        argb[i] = pack(r, g, b, clampByte(oa * 255.0));
    }

    /** Source-over stamp with full alpha. */
    public void over(double x, double y, int[] rgb) {
        over(x, y, rgb, 1.0);
    }

    /** {@link #dot(double, double, int[], double, int)} with the {@code levels=4} quantisation. */
    public void dot(double x, double y, int[] rgb, double alpha) {
        dot(x, y, rgb, alpha, 4);
    }

    /**
     * Dithered coverage dot at {@code (x,y)}: the coverage {@code alpha} is quantised to
     * {@code levels} through {@link ClanRollPortals#screen} at the floored pixel position, and the
     * resulting alpha, if any, is blended source-over.
     */
    public void dot(double x, double y, int[] rgb, double alpha, int levels) {
        // The threshold comes from the floored position, the same pixel that over writes, so a
        // given pixel always dithers the same way.
        double q = ClanRollPortals.screen(alpha, levels, (int) Math.floor(x), (int) Math.floor(y));
        if (q > 0) {
            over(x, y, rgb, q);
        }
    }

    /** A hard-edged disc of radius {@code r} centred at {@code (cx,cy)}, testing pixel centres. */
    public void disc(double cx, double cy, double r, int[] rgb, double alpha) {
        // Bounds compare the int counter against the double edge, so the box covers every pixel
        // whose centre could fall inside the radius.
        for (int y = (int) Math.floor(cy - r); y <= cy + r; y++) {
            for (int x = (int) Math.floor(cx - r); x <= cx + r; x++) {
                // Distance is measured from the pixel centre, hence the +0.5 on each axis.
                double d = hypot(x + 0.5 - cx, y + 0.5 - cy);
                if (d <= r) {
                    over(x, y, rgb, alpha);
                }
            }
        }
    }

    /**
     * A straight line from {@code (x0,y0)} to {@code (x1,y1)}, sampled into 4-connected pixels:
     * whenever the sampler moves on both axes at once it adds a corner pixel, so the line is a
     * single 4-connected stroke. Each pixel is drawn once.
     */
    public void line(double x0, double y0, double x1, double y1, int[] rgb, double alpha) {
        // One step per pixel along the longer axis; at least 1 so a zero-length line still draws
        // its start pixel and avoids dividing by zero.
        int n = Math.max(1, (int) Math.ceil(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0))));
        int lx = 0, ly = 0;
        boolean started = false;
        for (int k = 0; k <= n; k++) {
            int x = (int) Math.floor(x0 + (x1 - x0) * k / n);
            int y = (int) Math.floor(y0 + (y1 - y0) * k / n);
            // Repeated samples of the same pixel are skipped, so a partly transparent line does
            // not blend any pixel twice.
            if (started && x == lx && y == ly) {
                continue;
            }
            if (started && x != lx && y != ly) {
                // Example: a step from (2,3) to (3,4) also draws (3,3).
                over(x, ly, rgb, alpha); // corner pixel: close the diagonal gap to a 4-connected stroke
            }
            over(x, y, rgb, alpha);
            lx = x;
            ly = y;
            started = true;
        }
    }

    /** {@link #poly(double[][], int[], double, int[])} with full alpha and no edge rim. */
    public void poly(double[][] pts, int[] rgb) {
        poly(pts, rgb, 1.0, null);
    }

    /**
     * Per-pixel polygon fill of {@code pts[i] = {x,y}}. An interior pixel takes {@code rgb} at the
     * given alpha; a pixel with any neighbour outside the polygon takes {@code edge} when it is
     * non-null, giving a 1-px rim. Even-odd rule; concave polygons fill between every crossing pair.
     */
    public void poly(double[][] pts, int[] rgb, double alpha, int[] edge) {
        // Fewer than three points enclose no area, so nothing is drawn.
        if (pts.length < 3) {
            return;
        }
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (double[] p : pts) {
            minX = Math.min(minX, p[0]);
            maxX = Math.max(maxX, p[0]);
            minY = Math.min(minY, p[1]);
            maxY = Math.max(maxY, p[1]);
        }
        // The bounding box is scanned pixel by pixel, so cost grows with box area times vertex
        // count, and rim tests add four more point tests per inside pixel.
        for (int y = (int) Math.floor(minY); y <= maxY; y++) {
            for (int x = (int) Math.floor(minX); x <= maxX; x++) {
                if (!insidePoly(pts, x + 0.5, y + 0.5)) {
                    continue;
                }
                // A pixel counts as rim when any of its four edge-adjacent centres falls outside
                // the polygon.
                boolean rim = edge != null
                        && (!insidePoly(pts, x - 0.5, y + 0.5) || !insidePoly(pts, x + 1.5, y + 0.5)
                                || !insidePoly(pts, x + 0.5, y - 0.5) || !insidePoly(pts, x + 0.5, y + 1.5));
                // Opaque fills stamp directly; partial alpha is turned into an on/off dither with
                // six levels instead of a true blend.
                if (alpha >= 1.0) {
                    set(x, y, rim ? edge : rgb);
                } else {
                    dot(x, y, rim ? edge : rgb, alpha, 6); // kept-pixel threshold dither
                }
            }
        }
    }

    /**
     * Source-over paste of {@code src} into this buffer at offset {@code (dx,dy)}, only pixels that
     * land on-canvas. Each source pixel's alpha is scaled by {@code alpha}, capped at 1.
     */
    public void blit(Texels src, int dx, int dy, double alpha) {
        // Negated test also rejects NaN.
        if (!(alpha > 0)) {
            return;
        }
        for (int y = 0; y < src.rows; y++) {
            int ty = y + dy;
            if (ty < 0 || ty >= rows) {
                continue;
            }
            for (int x = 0; x < src.cols; x++) {
                int tx = x + dx;
                if (tx < 0 || tx >= cols) {
                    continue;
                }
                int s = src.argb[y * src.cols + x];
                int sa = s >>> 24;
                // Fully transparent source pixels are skipped, leaving the destination untouched.
                if (sa == 0) {
                    continue;
                }
                // A source pixel at alpha 128 pasted with alpha 0.5 blends at about 0.25.
                double a = (sa / 255.0) * Math.min(1.0, alpha);
                over(tx, ty, new int[] {(s >> 16) & 0xFF, (s >> 8) & 0xFF, s & 0xFF}, a);
            }
        }
    }

    /** Even-odd ray-cast point-in-polygon test. */
    static boolean insidePoly(double[][] pts, double px, double py) {
        boolean in = false;
        for (int i = 0, j = pts.length - 1; i < pts.length; j = i++) {
            double xi = pts[i][0], yi = pts[i][1], xj = pts[j][0], yj = pts[j][1];
            // The half-open crossing test (yi > py) != (yj > py) counts a vertex lying exactly on
            // the ray only once and skips horizontal edges, so the division never sees yj == yi.
            if (((yi > py) != (yj > py)) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }

    // ── pixel + numeric helpers (package-shared) ───────────────────────────

    static int pack(int r, int g, int b, int a) {
        // Alpha is not masked, so callers must pass 0..255 or the upper bits spill.
        return (a << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }

    static int clampByte(double v) {
        // Rounds half to even, so 127.5 becomes 128 and 126.5 becomes 126.
        return v <= 0 ? 0 : v >= 255 ? 255 : (int) Math.rint(v);
    }

    static double clamp01(double v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    /**
     * Overflow-safe {@code sqrt(a*a + b*b)}: a compensated two-term sum rescaled by the larger
     * magnitude, which avoids the naive form's overflow / underflow.
     */
    static double hypot(double a, double b) {
        double x = Math.abs(a);
        double y = Math.abs(b);
        double max = Math.max(x, y);
        // Both inputs zero: returned early, which avoids dividing by max.
        if (max == 0) {
            return 0;
        }
        double sum = 0, compensation = 0, summand, preliminary;
        // Each term is scaled by the larger magnitude, so one addend is exactly 1 and nothing can
        // overflow.
        summand = (x / max) * (x / max) - compensation;
        preliminary = sum + summand;
        compensation = preliminary - sum - summand;
        sum = preliminary;
        summand = (y / max) * (y / max) - compensation;
        preliminary = sum + summand;
        sum = preliminary;
        return Math.sqrt(sum) * max;
    }

    /** A stable [0,1) threshold for an ordered dither, a function of the sampled pixel only. */
    static double threshold(double x, double y) {
        // StrictMath keeps the sine bit-identical across JVMs, so the threshold pattern is the
        // same on every machine.
        double v = StrictMath.sin(x * 12.9898 + y * 78.233) * 43758.5453;
        // Keeping only the fractional part maps v into [0,1).
        return v - Math.floor(v);
    }
}
