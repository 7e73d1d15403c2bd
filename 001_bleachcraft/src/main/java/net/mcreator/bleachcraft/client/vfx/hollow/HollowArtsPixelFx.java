/*
 * Turns sprite requests into quads on numbered sheets: each helper derives a centre and two
 * half-axes from the camera's right, up and eye vectors, then quad checks the per-sheet cap,
 * builds four corners, picks one horizontal animation frame and hands them to
 * HollowArtsDraw.sprite. Also holds colour conversions, a procedural soft texture generator and
 * small vector helpers.
 */
package net.mcreator.bleachcraft.client.vfx.hollow;

public final class HollowArtsPixelFx {
    /**
     * Sheet indices into NAMES, FRAMES, CAPS and GLOW, all COUNT long; FILES names only sheets 0
     * to 11.
     */
    public static final int PUFF = 0;
    public static final int PUFF_SOFT = 1;
    public static final int PUFF_DARK = 2;
    public static final int SMOKE = 3;
    public static final int RING_THIN = 4;
    public static final int SPARKLE = 5;
    public static final int RING = 6;
    public static final int FLASH = 7;
    public static final int BOLT = 8;
    public static final int SPLASH = 9;
    public static final int RIPPLE = 10;
    public static final int DROP = 11;
    public static final int GLINT = 12;
    public static final int FIREFLY = 13;
    public static final int SPARK = 14;
    public static final int COUNT = 15;

    public static final String[] NAMES = {
            "puff", "puffSoft", "puffDark", "smoke", "ringThin", "sparkle", "ring", "flash", "bolt", "splash",
            "ripple", "drop", "glint", "firefly", "spark"
    };
    static final String[] FILES = {
            "puff", "puff_soft", "puff_dark", "smoke", "ring_thin", "sparkle", "ring", "flash", "bolt", "splash",
            "ripple", "drop"
    };
    /**
     * FRAMES is the frame count laid side by side in each sheet; CAPS is the most quads count may
     * reach per sheet.
     */
    public static final int[] FRAMES = {8, 8, 8, 8, 6, 4, 6, 5, 8, 8, 6, 4, 1, 1, 1};
    static final int[] CAPS = {4000, 4000, 2000, 2000, 600, 6000, 600, 600, 1200, 800, 600, 3000, 6000, 6000, 6000};
    public static final float[] GLOW = {0.55f, 0.65f, 0.7f, 0.3f, 0.8f, 0.8f, 0.7f, 0.9f, 0.95f, 0.35f, 0.35f, 0.35f, 1.0f, 1.0f, 1.0f};

    private final HollowArtsDraw draw;

    /**
     * True for GLINT, FIREFLY and SPARK, the sheets at index 12 and up.
     */
    public static boolean soft(int sheet) {
        return sheet >= GLINT;
    }

    /**
     * Quads accepted per sheet, compared with CAPS; nothing here lowers it.
     */
    final int[] count = new int[COUNT];

    HollowArtsPixelFx(HollowArtsDraw draw) {
        this.draw = draw;
    }

    public double[] right() {
        return draw.right();
    }

    public double[] up() {
        return draw.up();
    }

    public double[] eye() {
        return draw.eye();
    }

    /**
     * c is the centre and ax, ay are half-axes; corners run (-1,1), (1,1), (1,-1), (-1,-1), and
     * flip negates ax to mirror the quad. A non-finite value in c, ax[0] or ay[1] drops the quad
     * before it counts. Frame picks one column: on an 8-frame sheet, 9.7 floors to 9, clamps to 7,
     * giving u 0.875 to 1.0; -2 clamps to 0.
     */
    void quad(int sheet, double[] c, double[] ax, double[] ay, double frame, double[] tint, boolean flip) {
        if (count[sheet] >= CAPS[sheet])
            return;
        if (!Double.isFinite(c[0] + c[1] + c[2] + ax[0] + ay[1]))
            return;
        count[sheet]++;

        double s = flip ? -1.0 : 1.0;
        double[][] p = new double[4][];
        int[][] corners = {{-1, 1}, {1, 1}, {1, -1}, {-1, -1}};
        for (int k = 0; k < 4; k++) {
            int a = corners[k][0];
            int b = corners[k][1];
            p[k] = new double[]{
                    c[0] + ax[0] * a * s + ay[0] * b,
                    c[1] + ax[1] * a * s + ay[1] * b,
                    c[2] + ax[2] * a * s + ay[2] * b
            };
        }

        int frames = FRAMES[sheet];
        double f = Math.max(0.0, Math.min(frames - 1, Math.floor(frame)));
        double u0 = f / frames;
        double u1 = (f + 1.0) / frames;
        draw.sprite(sheet, p, u0, u1, tint);
    }

    /**
     * Rotates camera right and up by spin; at spin 0, ax is right * w/2 and ay is up * h/2, so w
     * and h are full sizes.
     */
    public void billboard(int sheet, double[] c, double w, double h, double frame, double[] tint, double spin, boolean flip) {
        double cs = Math.cos(spin);
        double sn = Math.sin(spin);
        double[] R = right();
        double[] U = up();
        double[] ax = {(R[0] * cs + U[0] * sn) * (w / 2),
                       (R[1] * cs + U[1] * sn) * (w / 2),
                       (R[2] * cs + U[2] * sn) * (w / 2)};
        double[] ay = {(U[0] * cs - R[0] * sn) * (h / 2),
                       (U[1] * cs - R[1] * sn) * (h / 2),
                       (U[2] * cs - R[2] * sn) * (h / 2)};
        quad(sheet, c, ax, ay, frame, tint, flip);
    }

    public void billboard(int sheet, double[] c, double w, double frame, double[] tint) {
        billboard(sheet, c, w, w, frame, tint, 0.0, false);
    }

    public void billboard(int sheet, double[] c, double w, double frame, double[] tint, boolean flip) {
        billboard(sheet, c, w, w, frame, tint, 0.0, flip);
    }

    /**
     * Square billboard at frame 0, without flipping.
     */
    public void soft(int sheet, double[] c, double w, double[] tint, double spin) {
        billboard(sheet, c, w, w, 0.0, tint, spin, false);
    }

    public void soft(int sheet, double[] c, double w, double[] tint) {
        soft(sheet, c, w, tint, 0.0);
    }

    /**
     * A zero-length dir, or one pointing along the view line so the cross product vanishes, draws
     * nothing. The centre sits len/2 behind c with half-axis D * len/2, so the streak runs from c
     * - D * len to c on the SPARK sheet.
     */
    public void streak(double[] c, double[] dir, double len, double w, double[] tint) {
        if (dir[0] * dir[0] + dir[1] * dir[1] + dir[2] * dir[2] < 1e-8)
            return;
        double[] D = norm(dir);
        double[] e = eye();
        double[] toCam = norm(new double[]{e[0] - c[0], e[1] - c[1], e[2] - c[2]});
        double[] side = cross(D, toCam);
        if (side[0] * side[0] + side[1] * side[1] + side[2] * side[2] < 1e-8)
            return;
        side = scale(norm(side), w / 2);
        double[] ax = scale(D, len / 2);
        quad(SPARK, new double[]{c[0] - D[0] * len / 2, c[1] - D[1] * len / 2, c[2] - D[2] * len / 2}, ax, side, 0.0, tint, false);
    }

    /**
     * The side axis is camera right flattened to horizontal, falling back to +X when camera right
     * is almost vertical. The centre is lifted by h/2 so the bottom edge rests on base.
     */
    public void upright(int sheet, double[] base, double w, double h, double frame, double[] tint, boolean flip) {
        double[] R = right();
        double[] side = {R[0], 0.0, R[2]};
        if (side[0] * side[0] + side[2] * side[2] < 1e-6)
            side = new double[]{1.0, 0.0, 0.0};
        side = scale(norm(side), w / 2);
        double[] ay = {0.0, h / 2, 0.0};
        quad(sheet, new double[]{base[0], base[1] + h / 2, base[2]}, side, ay, frame, tint, flip);
    }

    /**
     * Builds two axes perpendicular to n, crossing with world up unless n is within about 25
     * degrees of vertical, then with +X, so the cross never nears zero. A zero n yields zero axes
     * and a quad with no area that still counts toward the cap.
     */
    public void flat(int sheet, double[] c, double[] n, double w, double frame, double[] tint, double spin) {
        double[] N = norm(n);
        double[] a = Math.abs(N[1]) < 0.9 ? new double[]{0.0, 1.0, 0.0} : new double[]{1.0, 0.0, 0.0};
        double[] ax = norm(cross(N, a));
        double[] ay = norm(cross(N, ax));
        double cs = Math.cos(spin);
        double sn = Math.sin(spin);
        double[] bx = {(ax[0] * cs + ay[0] * sn) * (w / 2),
                       (ax[1] * cs + ay[1] * sn) * (w / 2),
                       (ax[2] * cs + ay[2] * sn) * (w / 2)};
        double[] by = {(ay[0] * cs - ax[0] * sn) * (w / 2),
                       (ay[1] * cs - ax[1] * sn) * (w / 2),
                       (ay[2] * cs - ax[2] * sn) * (w / 2)};
        quad(sheet, c, bx, by, frame, tint, false);
    }

    public void flat(int sheet, double[] c, double[] n, double w, double frame, double[] tint) {
        flat(sheet, c, n, w, frame, tint, 0.0);
    }

    /**
     * sRGB decode: below 0.04045 it divides by 12.92, else computes ((c + 0.055) / 1.055)^2.4,
     * written as multipliers.
     */
    public static double srgbToLinear(double c) {
        return c < 0.04045 ? c * 0.0773993808 : Math.pow(c * 0.9478672986 + 0.0521327014, 2.4);
    }

    /**
     * sRGB encode, with 0.41666 standing for 1/2.4.
     */
    public static double linearToSrgb(double c) {
        return c < 0.0031308 ? c * 12.92 : 1.055 * Math.pow(c, 0.41666) - 0.055;
    }

    /**
     * Splits 0xRRGGBB into 8-bit channels scaled to 0..1, passes each through srgbToLinear twice
     * and appends alpha a; bits above 24 are masked away. Channel 255 stays 1.0 and 0 stays 0.
     */
    public static double[] tint(int rgb, double a) {
        return new double[]{
                srgbToLinear(srgbToLinear(((rgb >> 16) & 255) / 255.0)),
                srgbToLinear(srgbToLinear(((rgb >> 8) & 255) / 255.0)),
                srgbToLinear(srgbToLinear((rgb & 255) / 255.0)),
                a
        };
    }

    public static double[] tint(int rgb) {
        return tint(rgb, 1.0);
    }

    /**
     * Builds a 64x64 texture as ARGB ints: alpha from a, red from w, green and blue zero. Pixel
     * centres map to u, v in -1..1. Kind 0 is a core with axis rays, kind 1 a round glow, and any
     * other kind a streak brightening toward +u and fading past u = 0.92. Only kind 2 gets the
     * rectangular edge fade; others fade radially, full out to r = 0.73 and zero from r = 0.98.
     */
    public static int[] softTexture(int kind) {
        int N = 64;
        int[] out = new int[N * N];
        for (int y = 0; y < N; y++)
            for (int x = 0; x < N; x++) {
                double u = (x + 0.5) / N * 2 - 1;
                double v = (y + 0.5) / N * 2 - 1;
                double r = Math.hypot(u, v);
                double a;
                double w;
                if (kind == 0) {
                    double core = Math.exp(-r * r * 60);
                    double rays = Math.exp(-Math.abs(u) * 28) * Math.exp(-v * v * 3) + Math.exp(-Math.abs(v) * 28) * Math.exp(-u * u * 3);
                    a = Math.min(1, core + rays * 0.9 + Math.exp(-r * r * 9) * 0.25);
                    w = Math.min(1, core * 1.5 + rays * 0.4);
                } else if (kind == 1) {
                    a = Math.min(1, Math.exp(-r * r * 18) + Math.exp(-r * r * 4) * 0.35);
                    w = Math.exp(-r * r * 40);
                } else {
                    double head = (u + 1) / 2;
                    double across = Math.exp(-v * v * 90);
                    a = across * Math.pow(head, 1.6) * (u < 0.92 ? 1 : Math.max(0, 1 - (u - 0.92) * 12));
                    w = across * Math.pow(head, 6);
                }
                double win = kind == 2 ? Math.min(1, (1 - Math.abs(v)) * 4) * Math.min(1, (1 - Math.abs(u)) * 8)
                        : Math.max(0, Math.min(1, (0.98 - r) / 0.25));
                a *= win;
                w *= win;
                int R = (int) Math.round(255 * w);
                int A = (int) Math.round(255 * a);
                out[y * N + x] = (A << 24) | (R << 16);
            }
        return out;
    }

    static double len(double[] a) {
        return Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
    }

    /**
     * A zero vector comes back as zeros instead of dividing by zero.
     */
    static double[] norm(double[] a) {
        double l = len(a);
        if (l == 0)
            l = 1;
        return new double[]{a[0] / l, a[1] / l, a[2] / l};
    }

    static double[] scale(double[] a, double k) {
        return new double[]{a[0] * k, a[1] * k, a[2] * k};
    }

    static double[] cross(double[] a, double[] b) {
        return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
}
