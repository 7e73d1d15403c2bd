package net.mcreator.bleachcraft.client.underbelly;

/**
 * The hotbar Reiatsu frame, as math only.
 *
 * <p>The frame comes from a single strip image of {@code 31} levels, each {@code 10} px wide
 * and {@code 36} px tall. Level {@code k} shows the frame with {@code k} rows of the tinted fill
 * lit from the bottom, plus a bright leading row at the top of the fill.
 *
 * <p>Everything here is plain math on plain data, with no game classes. {@code UnderbellyClient}
 * does the painting.
 */
public final class UnderbellyHudMath {
    private UnderbellyHudMath() {}

    // Strip geometry
    public static final int FRAME_W = 10, FRAME_H = 36, FILL_W = 4, FILL_H = 30, FILL_X = 3, FILL_Y = 3;
    public static final int LEVELS = 31;           // levels 0 (empty) to 30 (full)
    public static final int STRIP_W = 310;         // LEVELS frames side by side
    public static final double TEXEL = 0.03125;
    public static final double HEIGHT_FRACTION = 0.55;
    public static final double OUTSIDE = 0.15;
    /**
     * RAIL_R works out to 12, so slotKey yields keys 0-4, 5, 9-11 and 12-16. Keys 6 to 8 are never
     * produced.
     */
    private static final int ROW_1 = 0, SPECIAL = 5, ROW_6 = 9, RAIL_R = 2 + SPECIAL + 5;

    /** Slot (1-14) -> lock key 0-16, or -1. */
    public static int slotKey(int slot) {
        if (slot >= 1 && slot <= 5) return ROW_1 + slot - 1;
        if (slot >= 6 && slot <= 8) return ROW_6 + slot - 6;
        if (slot == 9) return SPECIAL;
        if (slot >= 10 && slot <= 14) return RAIL_R + slot - 10;
        return -1;
    }

    /** Lit fill rows, bottom-up: fill fraction -> 0-30 (0 = blank, 30 = full). */
    public static int rows(double fraction) {
        // Zero, negatives and NaN all land here, since NaN fails every comparison.
        if (!(fraction > 0)) return 0;
        // This rounds to the nearest level: 0.5 gives 15, 0.01 gives 0, and anything above 1 is
        // held at 30.
        return (int) Math.round((LEVELS - 1) * Math.min(1.0, fraction));
    }

    // ---- recolour ----

    private static double lum(int argb) {
        return (0.3 * (argb >> 16 & 255) + 0.59 * (argb >> 8 & 255) + 0.11 * (argb & 255)) / 255.0;
    }

    /** The fill strip in the picked colour (alpha kept): a colour ramp by luminance, pale peak. */
    public static int[] recolour(int[] fill, int[] rgb) {
        double mx = 0;
        for (int p : fill) mx = Math.max(mx, lum(p));
        double[] c = {rgb[0] / 255.0, rgb[1] / 255.0, rgb[2] / 255.0};
        int[] out = new int[fill.length];
        for (int i = 0; i < fill.length; i++) {
            int p = fill[i];
            // l is luminance over the fill's peak, so the brightest pixel maps to 1. The 0.001
            // floor avoids dividing by zero on an all-black fill.
            double l = lum(p) / Math.max(0.001, mx);
            // k runs from 0.45 to 1.3 over l, and w adds white only above l = 0.85, up to 0.24.
            // For red 200 at l = 1, r clamps to 255 and g and b become 61.
            double k = 0.45 + 0.85 * l, w = Math.max(0.0, l - 0.85) * 1.6;
            int r = channel(c[0] * k + w), g = channel(c[1] * k + w), b = channel(c[2] * k + w);
            out[i] = p & 0xFF000000 | r << 16 | g << 8 | b;
        }
        return out;
    }

    private static int channel(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(255 * v)));
    }

    /** Blends the colour toward white by {@code t}, fully opaque. */
    public static int toWhite(int[] rgb, double t) {
        // With t = 0.65, a channel of 100 becomes round(100 + 155 * 0.65) = 201.
        int r = (int) Math.round(rgb[0] + (255 - rgb[0]) * t);
        int g = (int) Math.round(rgb[1] + (255 - rgb[1]) * t);
        int b = (int) Math.round(rgb[2] + (255 - rgb[2]) * t);
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    /**
     * The strip for one colour: {@link #LEVELS} frames side by side, frame {@code k} with
     * {@code k} rows of the tinted fill composited from the bottom and a bright leading row
     * at the top of the fill. Frame 0 is the bare frame.
     */
    public static int[] strip(int[] frame, int[] fill, int[] rgb) {
        int[] tinted = recolour(fill, rgb);
        int hot = toWhite(rgb, 0.65), hot2 = toWhite(rgb, 0.35);
        int[] out = new int[STRIP_W * FRAME_H];
        for (int k = 0; k < LEVELS; k++) {
            int ox = k * FRAME_W;
            for (int y = 0; y < FRAME_H; y++)
                for (int x = 0; x < FRAME_W; x++)
                    out[y * STRIP_W + ox + x] = frame[y * FRAME_W + x];
            if (k == 0) continue;
            // Level 1 lights only row 32, the bottom fill row; level 30 starts at row 3, which is
            // FILL_Y.
            int top = FILL_Y + FILL_H - k;   // level k lights rows top..FILL_Y+FILL_H-1
            for (int r = 0; r < k; r++) {
                // The source rows are the last k of the fill image, so the texture stays in place
                // and is revealed from the bottom rather than squashed.
                int sy = FILL_H - k + r;     // the bottom rows of the recoloured fill
                for (int x = 0; x < FILL_W; x++) {
                    int i = (top + r) * STRIP_W + ox + FILL_X + x;
                    out[i] = over(out[i], tinted[sy * FILL_W + x]);
                }
            }
            // The leading row overwrites the composited pixels: three at 65% toward white and the
            // fourth at 35%.
            for (int x = 0; x < 3; x++) out[top * STRIP_W + ox + FILL_X + x] = hot;
            out[top * STRIP_W + ox + FILL_X + 3] = hot2;
        }
        return out;
    }

    /** Source-over, straight alpha. */
    static int over(int dst, int src) {
        int sa = src >>> 24;
        if (sa == 255) return src;
        if (sa == 0) return dst;
        int da = dst >>> 24;
        // b is the destination's share left under the source and o is the resulting alpha. The
        // colour sums are divided by o so the result stays straight alpha, not premultiplied.
        double a = sa / 255.0, b = da / 255.0 * (1 - a), o = a + b;
        if (o <= 0) return 0;
        int r = (int) Math.round(((src >> 16 & 255) * a + (dst >> 16 & 255) * b) / o);
        int g = (int) Math.round(((src >> 8 & 255) * a + (dst >> 8 & 255) * b) / o);
        int bl = (int) Math.round(((src & 255) * a + (dst & 255) * b) / o);
        return (int) Math.round(o * 255) << 24 | r << 16 | g << 8 | bl;
    }

    // ---- camera geometry ----

    /**
     * The anchor beside the target: sideways from the camera-to-target direction by half the
     * width plus a margin, at {@link #HEIGHT_FRACTION} of the target's height.
     */
    public static double[] anchor(double tx, double ty, double tz, double width, double height,
                                  double cx, double cz) {
        double dx = tx - cx, dz = tz - cz, m = Math.hypot(dx, dz);
        // A camera straight above the target gives no horizontal direction, so -z is used instead.
        if (m < 1e-6) { dx = 0; dz = -1; } else { dx /= m; dz /= m; }
        // For a 0.6-wide target this is 0.3 + 0.15 + 0.15625 = 0.60625 blocks.
        double out = width / 2.0 + OUTSIDE + 0.15625;
        // (-dz, dx) is the unit direction turned a quarter turn in the horizontal plane.
        return new double[]{tx - dz * out, ty + height * HEIGHT_FRACTION, tz + dx * out};
    }

    /**
     * Horizontal right axis for a quad at {@code (ax, az)} facing the camera, or {@code null}
     * when the camera stands on the anchor.
     */
    public static double[] right(double ax, double az, double camX, double camZ) {
        double nx = camX - ax, nz = camZ - az, m = Math.hypot(nx, nz);
        if (m < 1e-6) return null;
        nx /= m;
        nz /= m;
        return new double[]{nz, -nx};
    }
}
