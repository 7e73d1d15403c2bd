package net.mcreator.bleachcraft.client.hotbar;

import java.util.Arrays;

/**
 * Sparse code-drawn canvas behind the radial hotbar portals.
 */
public final class CirclePixels {

    @FunctionalInterface
    public interface Paint {
        /**
         * @param angle turns clockwise from top, 0..1; add a spin speed for rotating rings.
         * @param x pixel offset from the disc centre.
         * @param y pixel offset from the disc centre.
         * @param distance pixel distance from the disc centre.
         */
        int at(double angle, double x, double y, double distance);
    }

    /**
     * Default canvas edge in pixels; the no-argument constructor uses it, so the backing array
     * holds SIZE * SIZE ARGB ints.
     */
    public static final int SIZE = 104;

    private final int size;
    private final int[] argb;
    private boolean painted;

    public CirclePixels() {
        this(SIZE);
    }

    public CirclePixels(int size) {
        this.size = size;
        this.argb = new int[size * size];
    }

    public int size() {
        return size;
    }

    public int centre() {
        return size / 2;
    }

    /**
     * Returns the live backing array, row-major with index y * size + x, so writes through it skip
     * the painted flag.
     */
    public int[] pixels() {
        return argb;
    }

    public boolean painted() {
        return painted;
    }

    /**
     * Skips the fill when nothing has gone through over since the last clear, so an idle slot
     * costs no array pass.
     */
    public void clear() {
        if (!painted) return;
        Arrays.fill(argb, 0);
        painted = false;
    }

    /**
     * Reads outside the canvas return 0, the same as an untouched transparent pixel.
     */
    public int at(int x, int y) {
        return x < 0 || y < 0 || x >= size || y >= size ? 0 : argb[y * size + x];
    }

    /**
     * Source-over blending of a non-premultiplied ARGB colour, with out-of-range coordinates and
     * fully transparent colours ignored.
     */
    public void over(int x, int y, int color) {
        if (x < 0 || y < 0 || x >= size || y >= size) return;
        int a = color >>> 24;
        if (a == 0) return;
        painted = true;
        int i = y * size + x;
        // Opaque source or empty destination needs no blend: the source replaces the pixel
        // unchanged.
        if (a == 255) {
            argb[i] = color;
            return;
        }
        int d = argb[i];
        int dA = d >>> 24;
        if (dA == 0) {
            argb[i] = color;
            return;
        }
        double SA = a / 255.0;
        double DA = dA / 255.0;
        // Output alpha is SA + DA(1 - SA); e.g. alpha 128 over 255 gives 0.502 + 1 * 0.498 = 1.0,
        // so the result is opaque.
        double OA = SA + DA * (1.0 - SA);
        double DW = DA * (1.0 - SA);
        // Channels are weighted by their alpha share and divided by OA, keeping colours
        // unpremultiplied; OA cannot be 0 here because both alphas are non-zero.
        int r = (int) Math.round(((color >> 16 & 0xFF) * SA + (d >> 16 & 0xFF) * DW) / OA);
        int g = (int) Math.round(((color >> 8 & 0xFF) * SA + (d >> 8 & 0xFF) * DW) / OA);
        int b = (int) Math.round(((color & 0xFF) * SA + (d & 0xFF) * DW) / OA);
        argb[i] = clamp((int) Math.round(OA * 255.0)) << 24 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
    }

    /** Fills a pixel rectangle using nearest-pixel coverage. */
    public void fill(double x, double y, double w, double h, int color) {
        int x0 = (int) Math.round(x);
        int y0 = (int) Math.round(y);
        int x1 = (int) Math.round(x + w);
        int y1 = (int) Math.round(y + h);
        // Corners are rounded before the test, so a rectangle narrower than about half a pixel can
        // round to zero width and draw nothing.
        if (x1 <= x0 || y1 <= y0 || color >>> 24 == 0) return;
        for (int yy = Math.max(0, y0); yy < Math.min(size, y1); yy++)
            for (int xx = Math.max(0, x0); xx < Math.min(size, x1); xx++) over(xx, yy, color);
    }

    public void dot(double x, double y, int color) {
        over((int) Math.round(x), (int) Math.round(y), color);
    }

    /** Draws every cell of {@code rows} equal to {@code key}, row by row from {@code (x, y)}. */
    public void grid(String[] rows, int x, int y, char key, int color) {
        if (color >>> 24 == 0) return;
        for (int r = 0; r < rows.length; r++) {
            String row = rows[r];
            for (int c = 0; c < row.length(); c++) if (row.charAt(c) == key) over(x + c, y + r, color);
        }
    }

    /** Paints only the pixels whose centre lies in the annulus {@code r0 <= d < r1}. */
    public void disc(int cx, int cy, double r0, double r1, Paint paint) {
        // Scans the square -r..r-1 and tests each pixel centre (x + 0.5, y + 0.5), so the disc is
        // symmetric about the point between four pixels.
        int r = (int) Math.ceil(r1);
        for (int y = -r; y < r; y++) {
            for (int x = -r; x < r; x++) {
                double px = x + 0.5;
                double py = y + 0.5;
                double d = Math.hypot(px, py);
                if (d < r0 || d >= r1) continue;
                int c = paint.at(angle(px, py), px, py, d);
                if (c != 0) over(cx + x, cy + y, c);
            }
        }
    }

    /** Same contract as {@link #disc}, but the outer radius is included. */
    public void band(int cx, int cy, double r0, double r1, Paint paint) {
        int r = (int) Math.ceil(r1);
        for (int y = -r; y < r; y++) {
            for (int x = -r; x < r; x++) {
                double px = x + 0.5;
                double py = y + 0.5;
                double d = Math.hypot(px, py);
                // Unlike disc, a centre exactly at r1 is kept; a 0 from the paint callback still
                // means skip.
                if (d < r0 || d > r1) continue;
                int c = paint.at(angle(px, py), px, py, d);
                if (c != 0) over(cx + x, cy + y, c);
            }
        }
    }

    /** Stamps an ARGB image with its own alpha; {@code alpha} is an extra multiplier capped at 1. */
    public void stamp(int[] src, int w, int h, int x, int y, double alpha) {
        if (src == null || alpha <= 0.0) return;
        double k = Math.min(1.0, alpha);
        for (int sy = 0; sy < h; sy++) {
            int ty = y + sy;
            if (ty < 0 || ty >= size) continue;
            for (int sx = 0; sx < w; sx++) {
                int s = src[sy * w + sx];
                int sa = s >>> 24;
                if (sa == 0) continue;
                // Source alpha is scaled by k and rounded, so a very small alpha can round to 0
                // and then over drops the pixel.
                int a = k >= 1.0 ? sa : (int) Math.round(sa * k);
                over(x + sx, ty, a << 24 | (s & 0xFFFFFF));
            }
        }
    }

    /** 0 = top, 0.25 = right, 0.5 = bottom, 0.75 = left. Add {@code spin * seconds} to rotate. */
    public static double angle(double dx, double dy) {
        // atan2(dx, -dy) puts 0 at straight up and grows clockwise in screen space (y down);
        // adding 1 before % 1 maps negative turns into 0..1.
        return ((Math.atan2(dx, -dy) / (Math.PI * 2)) + 1.0) % 1.0;
    }

    public static int argb(int[] rgb, double alpha) {
        // Alpha is clamped to 0..1, and an alpha that rounds to 0 returns fully transparent 0
        // whatever the RGB.
        double a = alpha < 0 ? 0 : Math.min(1, alpha);
        int ai = (int) Math.round(a * 255.0);
        if (ai == 0) return 0;
        return ai << 24 | clamp(rgb[0]) << 16 | clamp(rgb[1]) << 8 | clamp(rgb[2]);
    }

    public static int argb(int[] rgb) {
        return argb(rgb, 1.0);
    }

    /**
     * Linear blend per channel with no clamping, so t outside 0..1 can give values beyond 0..255
     * until argb clamps them.
     */
    public static int[] mix(int[] a, int[] b, double t) {
        return new int[] {
                (int) Math.round(a[0] + (b[0] - a[0]) * t),
                (int) Math.round(a[1] + (b[1] - a[1]) * t),
                (int) Math.round(a[2] + (b[2] - a[2]) * t)
        };
    }

    public static int[] rgb(int packed) {
        return new int[] {packed >> 16 & 0xFF, packed >> 8 & 0xFF, packed & 0xFF};
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(255, v);
    }
}
