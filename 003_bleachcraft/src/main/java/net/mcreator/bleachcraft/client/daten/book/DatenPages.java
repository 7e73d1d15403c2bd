package net.mcreator.bleachcraft.client.daten.book;

import static net.mcreator.bleachcraft.client.daten.book.DatenSprites.rgb;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * Pixel-art page renderer for the Wandenreich orders book.
 *
 * <p>Every page is composed from a handful of primitives (parchment noise, pixel fonts, dotted
 * rules, wax seals, a compass rose and a pace map) onto a 128x160 per-page canvas.
 *
 * <p>Everything here is deterministic given the {@link View}, so painting also yields the page's
 * hit boxes.
 *
 * <p>Nothing in this class reads world light: parchment shading is noise and the gold shimmer is
 * a schedule.
 */
public final class DatenPages {
    private DatenPages() {
    }

    // ===================================================================
    // Geometry (book-pixel space)
    // ===================================================================

    /** One page's paintable canvas. */
    public static final int PW = 128;
    public static final int PH = 160;

    /** The whole opened book. */
    public static final int BW = 292;
    public static final int BH = 200;
    /** X offset of the right canvas. */
    public static final int SX = PW + 12; // 140
    /** Left/right page origin in BOOK pixels. */
    public static final int PL_X = 12;
    public static final int PR_X = SX;
    /** Canvas top in BOOK pixels. */
    public static final int PY = 14;

    // ===================================================================
    // Palette - all page art comes from these tokens, nothing anti-aliased
    // ===================================================================

    /** Ink: the main text colour. */
    static final int INK = rgb(0x2a, 0x1c, 0x16);
    static final int FADED = rgb(0x78, 0x5c, 0x44);
    static final int RULE = rgb(0x62, 0x48, 0x34);

    /**
     * The seven parchment ramp levels, light to dark. The parchment bake stores indices into
     * this ramp.
     */
    static final int[] PARCH = {
            rgb(0xf4, 0xe8, 0xc8), // lightest
            rgb(0xec, 0xdc, 0xb6),
            rgb(0xe0, 0xcc, 0xa2),
            rgb(0xd0, 0xb6, 0x8a),
            rgb(0xba, 0x9c, 0x70),
            rgb(0x96, 0x76, 0x50),
            rgb(0x68, 0x4e, 0x34)  // darkest: spine stitching
    };
    /** Near-white gold: the roaming catch-light on every gilded letter. */
    static final int GOLD_HI = rgb(0xff, 0xf6, 0xc8);
    /** Reishi tones, shared with the sprite atlas so the two stay one palette. */
    static final int REI_LIT = DatenSprites.REI_LIT;
    static final int REI_MID = DatenSprites.REI;
    static final int REI_DEEP = DatenSprites.REI_DEEP;
    /** Leather ramp for the sender roundel. */
    static final int[] LEATHER = {rgb(0x0e, 0x0d, 0x12), rgb(0x16, 0x14, 0x1a), rgb(0x20, 0x1d, 0x24), rgb(0x2c, 0x28, 0x30)};
    /** Sea on the map. */
    static final int SEA = rgb(0x46, 0x5c, 0x70);

    // ===================================================================
    // Metrics shared between painter and hit tester
    // ===================================================================

    /** Index list: top of the first row. */
    static final int LIST_TOP = 28;
    static final int ROW = 27; // row pitch + separator
    static final int ROWS_SHOWN = 4;
    /** Glyphs per second the writing-on animation reveals text at. */
    static final int WRITE_RATE = 34;

    /** Map pixels per pace. */
    static final double MAP_SCALE = 0.11;

    // ===================================================================
    // Small typed helpers
    // ===================================================================

    /** Gold ramp shades. */
    enum Gilt { LIT, MID, DARK }

    static int giltBase(Gilt g) {
        return switch (g) {
            case LIT -> DatenSprites.GOLD_LIT;
            case MID -> DatenSprites.GOLD;
            case DARK -> DatenSprites.GOLD_DARK;
        };
    }

    /** Difficulty label, level (1..4), page ink colour and HUD colour. */
    public record Difficulty(String label, int level, int ink, int hud) {
    }

    public static Difficulty difficulty(@Nullable String id) {
        return switch (id == null ? "" : id) {
            case "medium" -> new Difficulty("Medium", 2, rgb(0x22, 0x4a, 0xac), rgb(0x48, 0x94, 0xff));
            case "hard" -> new Difficulty("Hard", 3, rgb(0xb2, 0x24, 0x1c), rgb(0xff, 0x48, 0x48));
            case "impossible" -> new Difficulty("Impossible", 4, rgb(0x6c, 0x24, 0x8e), rgb(0xb8, 0x5c, 0xff));
            default -> new Difficulty("Easy", 1, rgb(0x26, 0x78, 0x3e), rgb(0x48, 0xe0, 0x68));
        };
    }

    /** Priority label. */
    public static String priorityLabel(String priority) {
        return switch (priority == null ? "" : priority) {
            case "urgent" -> "Urgent";
            case "emergency" -> "Emergency";
            default -> "Routine";
        };
    }

    /** Which seal (if any) a priority earns. */
    public static String sealOf(String priority) {
        return switch (priority == null ? "" : priority) {
            case "urgent" -> "red";
            case "emergency" -> "reishi";
            default -> "";
        };
    }

    /** One clickable box, in BOOK pixels. {@code key} is a stable hover id. */
    public record Hit(int x, int y, int w, int h, String act, String key, @Nullable String label) {
        boolean contains(int bx, int by) {
            return bx >= x && by >= y && bx < x + w && by < y + h;
        }
    }

    // ===================================================================
    // The view model - pure data, no game state
    // ===================================================================

    public record View(
            String page,
            int sel,
            int listTop,
            List<DatenOrder> listed,
            String tracked,
            @Nullable DatenReport report,
            String incomingId,
            double now,
            double writeAt,
            double stampAt,
            /** Stable id of the control under the cursor ("row:3" etc) - drives hover highlights. */
            String hoverKey,
            boolean live
    ) {
        public View {
            listed = listed == null ? List.of() : listed;
            tracked = tracked == null ? "" : tracked;
            incomingId = incomingId == null ? "" : incomingId;
            hoverKey = hoverKey == null ? "" : hoverKey;
        }

        /** A copy with no hover and no hit collection. */
        View frozen() {
            return new View(page, sel, listTop, listed, tracked, report, incomingId, now, writeAt, stampAt, "", false);
        }

        @Nullable DatenOrder selected() {
            if (listed.isEmpty()) {
                return null;
            }
            return sel >= 0 && sel < listed.size() ? listed.get(sel) : listed.get(0);
        }

        @Nullable DatenOrder trackedOrder() {
            for (DatenOrder o : listed) {
                if (o.id().equals(tracked) && o.active()) {
                    return o;
                }
            }
            return null;
        }
    }

    // ===================================================================
    // Deterministic value noise - the parchment's grain, baked once
    // ===================================================================

    /** Sin-fract hash in [0, 1). */
    static double th(double x, double y) {
        double v = Math.sin(x * 12.9898 + y * 78.233) * 43758.5453;
        return v - Math.floor(v);
    }

    /** Seeded value-noise grid for smooth fields (the parchment's broad brightness), tiled so any
     *  canvas size samples it seamlessly. */
    private static final int NOISE_N = 64;
    private static final double[] NOISE_GRID = new double[NOISE_N * NOISE_N];
    static {
        long seed = 29;
        for (int i = 0; i < NOISE_GRID.length; i++) {
            // Park-Miller step: the seed stays in 1..2147483646, so every grid value lies strictly
            // between 0 and 1. The product fits a long (at most about 3.6e13), and a fixed seed
            // gives the same grain every run.
            seed = seed * 16807 % 2147483647L;
            NOISE_GRID[i] = (double) seed / 2147483647.0;
        }
    }

    private static double noiseAt(int x, int y) {
        // floorMod, not %, so negative cells wrap into the grid too; cell -1 reads column 63,
        // which keeps the 64-cell tiling seamless in both directions.
        return NOISE_GRID[Math.floorMod(y, NOISE_N) * NOISE_N + Math.floorMod(x, NOISE_N)];
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    /** Smooth value noise at any scale, wrapping every 64 cells. */
    static double noise(double x, double y) {
        int xi = (int) Math.floor(x);
        int yi = (int) Math.floor(y);
        // Smoothstep on the fraction, so slopes meet flat at cell borders and the bilinear blend
        // shows no creases.
        double fx = smooth(x - xi);
        double fy = smooth(y - yi);
        // Bilinear blend of the four corner values: first along x on the upper and lower rows,
        // then along y.
        double a = noiseAt(xi, yi) + (noiseAt(xi + 1, yi) - noiseAt(xi, yi)) * fx;
        double b = noiseAt(xi, yi + 1) + (noiseAt(xi + 1, yi + 1) - noiseAt(xi, yi + 1)) * fx;
        return a + (b - a) * fy;
    }

    /** The pace map's terrain height: three noise octaves. */
    private static double height(double x, double y) {
        // Octave weights add to 1.0, so the height keeps the 0..1 range of a single noise call.
        // The map's water (0.42) and high-ground (0.60) thresholds depend on that.
        return 0.60 * noise(x / 22 + 7, y / 22 + 3)
                + 0.30 * noise(x / 9 + 1, y / 9 + 9)
                + 0.10 * noise(x / 4, y / 4);
    }

    /**
     * Five-armed emblem silhouette (a thin ring, a centre pip and five tapering arms, the top one
     * longest), used for the parchment's faint emboss.
     */
    static boolean emblemMask(double cx, double cy, double r, double x, double y) {
        double vx = x - cx;
        double vy = y - cy;
        double d = Math.hypot(vx, vy);
        // Ring at 74% of r, about 3 px wide (|d - ring| < 1.6). It is drawn before the arms so the
        // ring shows where it crosses them.
        if (Math.abs(d - r * 0.74) < 1.6) {
            return true; // the thin ring
        }
        // Centre pip of radius 4.5, independent of r.
        if (d < 4.5) {
            return true;
        }
        for (int k = 0; k < 5; k++) {
            // Arm 0 points straight up, because screen y grows downward. The others follow at 72
            // degree steps.
            double a = -Math.PI / 2 + k * 2 * Math.PI / 5;
            double dx = Math.cos(a);
            double dy = Math.sin(a);
            // The top arm is 1.12r long and the rest 0.92r. With r = 40 that is 44.8 px against
            // 36.8 px.
            double len = (k == 0 ? r * 1.12 : r * 0.92);
            double along = vx * dx + vy * dy;
            // along is the projection onto the arm, across is the perpendicular distance. Pixels
            // behind the centre are skipped so each arm runs only one way.
            double across = Math.abs(-vx * dy + vy * dx);
            if (along < 0 || along > len) {
                continue;
            }
            // Taper: 2.6 px half-width at the root down to 1.2 px at the tip.
            double width = 2.6 - (along / len) * 1.4;
            if (across < width) {
                return true;
            }
            // A wider 5.5 px knob on the last 3 px of every arm.
            if (along > len - 3 && across < 5.5) {
                return true;
            }
        }
        return false;
    }

    // ===================================================================
    // Parchment - faded tan with cloudy grain (cached per side: same every open)
    // ===================================================================

    private static byte[] parchmentL, parchmentR;

    /** Parchment as {@link #PARCH} ramp indices 0..6, cached per side. */
    static synchronized byte[] parchment(boolean left) {
        if (left && parchmentL != null) {
            return parchmentL;
        }
        if (!left && parchmentR != null) {
            return parchmentR;
        }
        // One ramp index per pixel (0..6), row-major as y * PW + x.
        byte[] idx = new byte[PW * PH];
        // The emboss sits 2 px toward the spine on each page: x 62 on the left page, 66 on the
        // right.
        int wmx = 64 + (left ? -2 : 2); // emboss centre per page
        // Foxing spots as {x, y, radius} in page-local pixels, fixed per side.
        int[][] fox = left
                ? new int[][]{{14, 132, 5}, {24, 18, 3}}
                : new int[][]{{112, 30, 4}, {104, 138, 6}};
        for (int y = 0; y < PH; y++) {
            for (int x = 0; x < PW; x++) {
                // Offsetting x by 200 keeps the right page from mirroring the left page's grain.
                // 200 is beyond PW, so the two samples never overlap.
                int gx = left ? x : x + 200; // the right page samples the noise further along
                // Two noise octaves: broad tone, then finer mottling
                double v = 0.20 + (noise(gx / 19.0, y / 19.0) - 0.5) * 0.9
                        + (noise(gx / 5.0, y / 5.0) - 0.5) * 0.45;
                // Fibre speckle, stretched horizontally
                double fibre = th(gx * 3.1, y * 0.7);
                // About 3.5% of pixels become dark fibres (+0.9) and 3% become pale flecks (-0.5).
                if (fibre > 0.965) {
                    v += 0.9;
                } else if (fibre < 0.03) {
                    v -= 0.5;
                }
                // Foxed blemishes, softly darker
                for (int[] f : fox) {
                    // d is the distance in spot radii, so darkening fades linearly from +0.8 at
                    // the centre to 0 at the rim.
                    double d = Math.hypot(x - f[0], y - f[1]) / f[2];
                    if (d < 1) {
                        v += 0.8 * (1 - d);
                    }
                }
                // Age at the outer edge and darken under the spine the way a bound book does
                int outer = left ? x : 127 - x;
                int spine = left ? 127 - x : x;
                int edge = Math.min(outer, Math.min(y, 159 - y));
                if (edge < 6) {
                    // Quadratic edge ageing over 6 px: +0.9 at the border, about +0.025 five
                    // pixels in.
                    v += 0.9 * Math.pow((6 - edge) / 6.0, 2);
                }
                if (spine < 18) {
                    // Spine shadow over 18 px, much stronger (+3.4 at the fold), so it can reach
                    // the darkest ramp steps.
                    v += 3.4 * Math.pow((18 - spine) / 18.0, 2.2);
                }
                // The base offset of 1 puts plain parchment at ramp index 1. The dither term of
                // ±0.475 breaks up banding between levels.
                int i = (int) Math.floor(1.0 + v + (th(x, y) - 0.5) * 0.95);
                // About 62% of mask pixels go one step darker, so the emblem reads as a faint,
                // broken emboss.
                if (emblemMask(wmx, 88, 40, x, y) && th(x * 1.7, y * 1.3) < 0.62) {
                    i++; // faint emboss
                }
                // The fold column is always forced to the darkest level, whatever the noise gave.
                if (spine == 0) {
                    i = 6; // stitching
                }
                // Clamp into 0..6 before the byte cast, so PARCH lookups never index out of range.
                idx[y * PW + x] = (byte) Math.max(0, Math.min(6, i));
            }
        }
        if (left) {
            parchmentL = idx;
        } else {
            parchmentR = idx;
        }
        return idx;
    }

    // ===================================================================
    // The page canvas - a retained 128x160 int image
    // ===================================================================

    public static final class Canvas {
        public final int[] rgb = new int[PW * PH];
        /**
         * Parallel to rgb: marks which pixels count as ink for bleed(). set() clears it, ink()
         * sets it.
         */
        final byte[] ink = new byte[PW * PH]; // 0 paper, 1 ink - for the bleed pass
        final boolean left;
        /** Book-space x origin of this page (left 12, right 140). Drives gold catch-light phase
         *  so the two pages shimmer as one sheet. */
        final int ox;
        final double now;

        /** Optional clip (inclusive x0,y0 / exclusive x1,y1) for masked drawing like the map. */
        int @Nullable [] clip;
        /** Collects hit boxes; null when none are wanted. */
        final @Nullable List<Hit> hits;
        /** Hovered hit key - drives highlights. */
        final String hoverKey;

        Canvas(boolean left, int ox, double now, @Nullable List<Hit> hits, @Nullable String hoverKey) {
            this.left = left;
            this.ox = ox;
            this.now = now;
            this.hits = hits;
            this.hoverKey = hoverKey == null ? "" : hoverKey;
            byte[] idx = parchment(left);
            // Each Canvas gets its own rgb copy built from the shared parchment indices. Drawing
            // never touches the cache.
            for (int i = 0; i < PW * PH; i++) {
                rgb[i] = PARCH[idx[i]];
            }
            // Corners are drawn last in construction, so page painters draw over them and never
            // under them.
            corners();
        }

        private boolean clipped(int x, int y) {
            int[] c = clip;
            // The clip is half-open: x0 and y0 are inside, x1 and y1 are outside. A null clip
            // means no clipping.
            return c != null && (x < c[0] || y < c[1] || x >= c[2] || y >= c[3]);
        }

        /** Raw pixel set (no bleed record). */
        void set(int x, int y, int c) {
            if (x < 0 || y < 0 || x >= PW || y >= PH || clipped(x, y)) {
                return;
            }
            rgb[y * PW + x] = c;
            // Plain set() also clears the ink flag. Gold, seals and sprite pixels drawn over ink
            // therefore stop feeding the bleed, and only the last writer of a pixel decides.
            ink[y * PW + x] = 0;
        }

        /** Set + mark as ink so the bleed pass picks it up. */
        void ink(int x, int y, int c) {
            set(x, y, c);
            // Repeats set()'s bounds and clip test, so a pixel that set() skipped is not marked as
            // ink either.
            if (x >= 0 && y >= 0 && x < PW && y < PH && !clipped(x, y)) {
                ink[y * PW + x] = 1;
            }
        }

        void blend(int x, int y, int c, double a) {
            // Zero or negative alpha is a no-op. Alpha above 1 is capped to a full replace.
            if (x < 0 || y < 0 || x >= PW || y >= PH || a <= 0 || clipped(x, y)) {
                return;
            }
            rgb[y * PW + x] = DatenSprites.mix(rgb[y * PW + x], c, Math.min(1, a));
        }

        void fill(int x, int y, int w, int h, int c) {
            // No clamping here: set() discards off-page or clipped pixels one at a time, so
            // rectangles may overhang the page.
            for (int j = y; j < y + h; j++) {
                for (int i = x; i < x + w; i++) {
                    set(i, j, c);
                }
            }
        }

        void inkRect(int x, int y, int w, int h, int c) {
            for (int j = y; j < y + h; j++) {
                for (int i = x; i < x + w; i++) {
                    ink(i, j, c);
                }
            }
        }

        int text(String s, int x, int y, int c) {
            // Returns whatever DatenFont.draw returns, used by callers as the x after the text.
            return DatenFont.draw(this::ink, s, x, y, c, 1);
        }

        int text(String s, int x, int y, int c, int scale) {
            return DatenFont.draw(this::ink, s, x, y, c, scale);
        }

        /** Right-aligned small text. */
        int textR(String s, int right, int y, int c) {
            // Right-aligned means the text's measured width ends exactly at right.
            return text(s, right - DatenFont.measure(s), y, c);
        }

        /** Left edge of the writable text column (9 on the left page, 11 on the right). */
        int x0() {
            return left ? 9 : 11;
        }

        /** Right edge of the writable text column. */
        int x1() {
            return left ? 117 : 119;
        }

        /** Horizontal text centre. */
        int centreX() {
            // Column midpoint: (9+117)/2 = 63 on the left page, (11+119)/2 = 65 on the right.
            return (int) Math.round((x0() + x1()) / 2.0);
        }

        /** Centred small text on the margins. */
        void textC(String s, int y, int c) {
            text(s, (int) Math.round(centreX() - DatenFont.measure(s) / 2.0), y, c);
        }

        /** Blit a baked sprite at a page-local position. */
        void spr(String name, int x, int y) {
            DatenSprites.draw(this::set, name, x, y);
        }

        /**
         * Animated gold colour for a pixel: the ramp shade plus a roaming near-white catch-light
         * that sweeps continuously across both pages as one sheet.
         */
        int gold(int x, int y, Gilt level) {
            int c = giltBase(level);
            // The band runs diagonally: x plus 0.6 per row, minus 70 px per second, repeating
            // every 260 px. Java's % keeps the sign of the dividend, so s can be negative here.
            double s = (ox + x + (14 + y) * 0.6 - now * 70) % 260;
            // Folds negative remainders back into 0..260. For example, s = -3 becomes 257, which
            // is outside the bright band.
            double d = Math.abs(s < 0 ? s + 260 : s);
            // Within 2 px of the band start: full near-white. From 2 to under 5 px: a 45% blend.
            // Elsewhere: the plain ramp shade.
            if (d < 2) {
                return GOLD_HI;
            }
            if (d < 5) {
                return DatenSprites.mix(c, GOLD_HI, 0.45);
            }
            return c;
        }

        /**
         * Gilds whatever {@code draw} plots: every pixel gets a 1px ink shadow down-right and a
         * three-shade gold bevel (lit above, dark below) with the animated catch-light.
         */
        void gilded(Consumer<DatenFont.Setter> draw) {
            // First pass only records the shape: draw goes into a set, with no pixels written yet.
            // Shadow and bevel need to know the whole glyph first.
            Set<Long> mask = new HashSet<>();
            List<int[]> order = new ArrayList<>();
            draw.accept((x, y, c) -> {
                // Duplicate plots are dropped, so each pixel is shaded once. order keeps the draw
                // sequence so the output is repeatable.
                if (mask.add(key(x, y))) {
                    order.add(new int[]{x, y});
                }
            });
            for (int[] p : order) {
                for (int[] d : new int[][]{{1, 0}, {0, 1}, {1, 1}}) {
                    // Shadow only where the glyph itself is absent, so the 1 px ink outline never
                    // overwrites gold.
                    if (!mask.contains(key(p[0] + d[0], p[1] + d[1]))) {
                        set(p[0] + d[0], p[1] + d[1], INK);
                    }
                }
            }
            for (int[] p : order) {
                boolean up = mask.contains(key(p[0], p[1] - 1));
                boolean down = mask.contains(key(p[0], p[1] + 1));
                set(p[0], p[1], gold(p[0], p[1], !up ? Gilt.LIT : !down ? Gilt.DARK : Gilt.MID));
            }
        }

        private static long key(int x, int y) {
            // x goes in the high 32 bits, y in the low 32. Masking y stops a negative y from
            // sign-extending over x's bits, so negative coordinates still give distinct keys.
            return ((long) x << 32) ^ (y & 0xffffffffL);
        }

        /** Animated gold corner brackets at the outer top and bottom corners. */
        private void corners() {
            // Outer corner 3 px in from the page edge. dir makes the arm run inward on either
            // page.
            int outerX = left ? 3 : PW - 4;
            int dir = left ? 1 : -1;
            // Pairs of {row, vertical direction}: top corner going down, bottom corner going up.
            for (int[] yd : new int[][]{{3, 1}, {PH - 4, -1}}) {
                int y0 = yd[0];
                int dy = yd[1];
                for (int i = 0; i < 9; i++) { // horizontal arm heading inward
                    set(outerX + dir * i, y0, gold(outerX + dir * i, y0, i < 2 ? Gilt.LIT : Gilt.MID));
                }
                for (int j = 1; j < 9; j++) { // vertical arm
                    set(outerX, y0 + dy * j, gold(outerX, y0 + dy * j, Gilt.MID));
                }
                for (int i = 2; i < 6; i++) { // inner angle, dark gold
                    set(outerX + dir * i, y0 + dy * 2, gold(0, 0, Gilt.DARK));
                }
                for (int j = 3; j < 6; j++) {
                    set(outerX + dir * 2, y0 + dy * j, gold(0, 0, Gilt.DARK));
                }
                set(outerX + dir * 4, y0 + dy * 4, gold(outerX, y0, Gilt.LIT));
            }
        }

        /**
         * Ink bleed: paper pixels next to ink take on a little of its colour. Runs once per page
         * after all drawing.
         */
        void bleed() {
            // Reads come from a snapshot, so bled pixels never become sources for their neighbours
            // and the tint stays one pixel deep.
            int[] src = rgb.clone();
            // The 1 px border is skipped so the four neighbour indices stay inside the array.
            for (int y = 1; y < PH - 1; y++) {
                for (int x = 1; x < PW - 1; x++) {
                    int i = y * PW + x;
                    if (ink[i] != 0) {
                        continue;
                    }
                    int n = 0, from = -1;
                    // Left, right, up, down. When several are ink, from ends on the last one
                    // found, and that neighbour's colour is the one used.
                    for (int j : new int[]{i - 1, i + 1, i - PW, i + PW}) {
                        if (ink[j] != 0) {
                            n++;
                            from = j;
                        }
                    }
                    if (n != 0) {
                        // Tint grows with contact: one ink neighbour gives 13%, four give 28%.
                        double a = 0.08 + 0.05 * n;
                        rgb[i] = DatenSprites.mix(src[i], src[from], a);
                    }
                }
            }
        }

        /** Registers a hit box in BOOK coords. No-op when no hits are collected. */
        void hit(int x, int y, int w, int h, String act, String key) {
            if (hits != null) {
                // Local coordinates are moved into book space here (page origin x, PY down). A
                // null key falls back to the action name.
                hits.add(new Hit(ox + x, PY + y, w, h, act, key == null ? act : key, null));
            }
        }
    }

    // ===================================================================
    // Formatting helpers
    // ===================================================================

    static String clock(double s) {
        // Negative or fractional seconds are floored at 0. The minutes are not capped: 3725 s
        // shows as "62:05".
        int t = (int) Math.max(0, Math.floor(s));
        return String.format(Locale.ROOT, "%02d:%02d", t / 60, t % 60);
    }

    /** 8-point cardinal for a bearing in radians. */
    static String cardinal(double bearing) {
        // Double modulo normalises negative angles to 0..360.
        double deg = (Math.toDegrees(bearing) % 360 + 360) % 360;
        String[] dirs = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // The % 8 folds rounding past north back to N. For example, 350° gives 7.78, which rounds
        // to 8 and then becomes index 0.
        return dirs[(int) Math.round(deg / 45.0) % 8];
    }

    static String roman(int n) {
        String[] r = {"", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
        // Only 0..10 have numerals. Other values print as decimal, and 0 gives an empty string.
        return n >= 0 && n < r.length ? r[n] : String.valueOf(n);
    }

    /** Truncate-with-.. to a pixel width - titles are data, never trusted to fit. */
    static String fitted(String s, int maxPx) {
        // Fitting strings are returned unchanged, without the dots.
        if (DatenFont.measure(s) <= maxPx) {
            return s;
        }
        String cut = s;
        // Trims one character at a time until text plus ".." fits. If nothing fits, the result is
        // just "..". Trailing spaces are stripped so the dots sit right after the text.
        while (!cut.isEmpty() && DatenFont.measure(cut.stripTrailing() + "..") > maxPx) {
            cut = cut.substring(0, cut.length() - 1);
        }
        return cut.stripTrailing() + "..";
    }

    static double clamp01(double v) {
        return Math.max(0, Math.min(1, v));
    }

    // ===================================================================
    // Shared page furniture
    // ===================================================================

    /** Heading glyphs scale 2x when they fit; long titles fall back to 1x. */
    static void heading(Canvas p, String title) {
        int y = 4;
        int x0 = p.x0(), x1 = p.x1();
        int width = x1 - x0 - 4;
        // 2x only if the doubled title fits the column minus 4 px. Otherwise the whole heading
        // falls back to 1x.
        int scale = DatenFont.measure(title, 2) <= width ? 2 : 1;
        int w = DatenFont.measure(title, scale);
        // Centre the heading on the text column
        int cx = x0, cx1 = x1;
        int x = (int) Math.round((cx + cx1) / 2.0 - w / 2.0);
        // Illuminated initial: the first letter gilded at the title's glyph size
        String first = title.substring(0, 1);
        // Drawing with a do-nothing setter only measures: it gives the x just after the capital
        // without marking any pixels.
        int afterCap = DatenFont.draw((a, b, c) -> { /* advance probe */ }, first, x, y, INK, scale) + scale;
        // At 1x the glyphs are half as tall, so they drop 4 px to sit in the same heading band as
        // 2x text.
        int dy = scale == 1 ? 4 : 0; // 1x text sits lower in the heading band
        p.gilded(pen -> DatenFont.draw(pen, first, x, y + dy, INK, scale));
        p.text(title.substring(1), afterCap + scale, y + dy, INK, scale);
        // The heading's gold rule always sits at y 23, which LIST_TOP and the page layouts below
        // it assume.
        rule(p, 23);
    }

    /**
     * The divider: a two-line gold bar broken by a gold diamond at the centre, with ink dots
     * at its ends. Spans the text column so both pages close off identically.
     */
    static void rule(Canvas p, int y) {
        int x0 = p.x0(), x1 = p.x1();
        int c = p.centreX();
        for (int x = x0 + 4; x <= x1 - 4; x++) {
            // A 7 px gap around the centre leaves room for the diamond.
            if (Math.abs(x - c) > 3) {
                p.set(x, y, p.gold(x, y, Gilt.MID));
                p.set(x, y + 1, p.gold(x, y + 1, Gilt.DARK));
            }
        }
        for (int j = -3; j <= 3; j++) {
            for (int i = -3; i <= 3; i++) {
                // Manhattan distance gives a diamond: ink outline at 3, gold inside with a LIT
                // centre pixel.
                int d = Math.abs(i) + Math.abs(j);
                if (d == 3) {
                    p.set(c + i, y + j, INK);
                } else if (d < 3) {
                    p.set(c + i, y + j, p.gold(c + i, y + j, d == 0 ? Gilt.LIT : Gilt.MID));
                }
            }
        }
        p.set(x0 + 2, y, INK);
        p.set(x1 - 2, y, INK);
    }

    /** A dotted rule for the label/value rhythm. */
    static void dotted(Canvas p, int x0, int x1, int y) {
        // Every other pixel, drawn as ink so the dots also bleed.
        for (int x = x0; x <= x1; x += 2) {
            p.ink(x, y, RULE);
        }
    }

    /** Folio number under each page, between small rules. */
    static void folio(Canvas p, int n) {
        String s = String.valueOf(n);
        int w = DatenFont.measure(s);
        int x = (int) Math.round(p.centreX() - w / 2.0);
        // Folios sit on a fixed baseline at y 151, below the prompt row at 141.
        p.text(s, x, 151, FADED);
        p.ink(x - 5, 154, FADED);
        p.ink(x - 4, 154, FADED);
        p.ink(x + w + 3, 154, FADED);
        p.ink(x + w + 4, 154, FADED);
    }

    /** A key cap outline with the key name, then the label; highlighted while hovered. */
    static void prompt(Canvas p, String key, String label, boolean left, String act) {
        // A null or empty label draws nothing and registers no hit box.
        if (label == null || label.isEmpty()) {
            return;
        }
        // Key cap width is the key text plus 5 px of border and padding. The label follows 3 px
        // after.
        int kw = DatenFont.measure(key) + 5;
        int w = kw + 3 + DatenFont.measure(label);
        // Left prompts hug the column's left edge, right prompts end at its right edge.
        int x = left ? p.x0() : p.x1() - w;
        int y = 141;
        // Hover ids use "prompt:" plus the action, the same key passed to hit() below, so the
        // highlight follows the registered box.
        boolean hot = p.hoverKey.equals("prompt:" + act);
        if (hot) {
            p.fill(x + 1, y - 1, kw - 2, 10, DatenSprites.mix(REI_LIT, PARCH[1], 0.30));
        }
        p.inkRect(x, y - 2, kw, 1, INK);
        p.inkRect(x, y + 9, kw, 1, INK);
        p.inkRect(x, y - 1, 1, 10, INK);
        p.inkRect(x + kw - 1, y - 1, 1, 10, INK);
        p.text(key, x + 3, y, hot ? REI_DEEP : INK);
        p.text(label, x + kw + 3, y, hot ? REI_DEEP : INK);
        // The hit box is 1 px wider on each side and taller than the drawn cap, for easier
        // clicking.
        p.hit(x - 1, y - 3, w + 2, 14, act, "prompt:" + act);
    }

    // --- Glyph furniture ----------------------------------------------

    /** Bevelled cartouche of an order kind, tinted by its difficulty colour. */
    static void cartouche(Canvas p, DatenOrder o, int x, int y, int s) {
        // ramp() returns a shade ramp from the difficulty's ink colour. Indices 1..3 are used
        // below.
        int[] t = DatenSprites.ramp(difficulty(o.difficulty()).ink());
        // Chamfered square mask
        int n = 20 * s;
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                // Sum of distances to the two nearest sides. Cutting where it is below 2s chamfers
                // each corner by 2s.
                int a = Math.min(i, n - 1 - i) + Math.min(j, n - 1 - j); // distance to nearest slant
                if (a >= 2 * s) {
                    int edge = Math.min(Math.min(i, j), Math.min(n - 1 - i, n - 1 - j));
                    // Cells just inside the chamfer or outer edge are ink outline. Then comes an
                    // s-wide tinted bevel, then a mottled fill that darkens toward the bottom.
                    if (a >= 3 * s && edge >= s) {
                        if (edge < 2 * s) {
                            p.set(x + i, y + j, t[1]);
                        } else {
                            p.set(x + i, y + j, th(x + i, y + j) < 0.5 - j / (double) n * 0.4
                                    ? DatenSprites.mix(PARCH[2], t[1], 0.35)
                                    : DatenSprites.mix(PARCH[3], t[1], 0.50));
                        }
                    } else {
                        p.ink(x + i, y + j, t[3]);
                    }
                }
            }
        }
        // The kind sprite sits 2s in from the corner and uses the same scale s.
        DatenSprites.draw(p::set, o.kind(), x + 2 * s, y + 2 * s, s, null, null, Integer.MAX_VALUE);
    }

    /** Filled/empty lozenges in difficulty colour - the uniform sigil for difficulty across screens. */
    static void lozenges(Canvas p, String difficulty, int x, int y) {
        Difficulty d = difficulty(difficulty);
        int[] t = DatenSprites.ramp(d.ink());
        for (int i = 0; i < 4; i++) {
            // Always four slots, with the first level of them filled. A level above 4 therefore
            // still shows four.
            boolean filled = i < d.level();
            DatenSprites.draw(p::set, filled ? "lozenge" : "lozengeEmpty", x + i * 6, y, 1, t,
                    filled ? null : (xx, yy, c, a) -> FADED, Integer.MAX_VALUE);
        }
    }

    /** Seal ramps: lit, mid, dark, rim. */
    private static final int[] SEAL_RED = {rgb(0xe2, 0x54, 0x46), rgb(0xb6, 0x24, 0x20), rgb(0x78, 0x14, 0x16), rgb(0x42, 0x0a, 0x0e)};
    private static final int[] SEAL_REISHI = {rgb(0xc4, 0xf6, 0xff), rgb(0x46, 0xba, 0xf6), rgb(0x1a, 0x60, 0xb6), rgb(0x0a, 0x26, 0x5c)};
    static final int[] SEAL_WAX = {rgb(0xd6, 0x46, 0x3a), rgb(0xa0, 0x1c, 0x1c), rgb(0x68, 0x10, 0x14), rgb(0x38, 0x08, 0x0c)};

    /**
     * A wax seal: an irregular shaded blob with a contact shadow and an embossed ring; the reishi
     * kind pulses and breathes a soft aura. {@code mark} is "cross", or a run of "!" marks.
     */
    static void seal(Canvas p, int cx, int cy, int r, String kind, String mark) {
        // Any kind other than "reishi" or "red" gets the wax ramp.
        int[] s = kind.equals("reishi") ? SEAL_REISHI : (kind.equals("red") ? SEAL_RED : SEAL_WAX);
        int lit = s[0];
        int midC = s[1];
        int dark = s[2];
        int rim = s[3];
        // pulse runs 0..1 at about 0.8 Hz. It is always 0 for non-reishi seals.
        double pulse = kind.equals("reishi") ? (Math.sin(p.now * 5) + 1) / 2 : 0;
        if (kind.equals("reishi")) {
            // Aura reaches 2 to 4 px beyond the seal as the pulse grows.
            int ring = r + 2 + (int) Math.floor(pulse * 3);
            for (int j = -ring - 1; j <= ring + 1; j++) {
                for (int i = -ring - 1; i <= ring + 1; i++) {
                    double d = Math.hypot(i, j);
                    if (d > r + 0.5 && d <= ring + 0.5) {
                        // The aura fades outward from the seal edge and is halved at the pulse's
                        // low point.
                        p.blend(cx + i, cy + j, REI_LIT, 0.55 * (1 - (d - r) / (ring - r + 1)) * (0.5 + pulse * 0.5));
                    }
                }
            }
        }
        // Contact shadow, offset down-right
        for (int j = -r - 2; j <= r + 2; j++) {
            for (int i = -r - 2; i <= r + 2; i++) {
                // Same wobble as the seal body, shifted 1 px down-right, so the shadow peeks out
                // on that side only.
                double a = Math.atan2(j - 1, i - 1);
                if (Math.hypot(i - 1, j - 1) <= wobble(r, a)) {
                    p.blend(cx + i, cy + j, rgb(0x3c, 0x28, 0x1c), 0.45);
                }
            }
        }
        // The bounding box is r + 2 because wobble can exceed r by up to 0.95.
        for (int j = -r - 2; j <= r + 2; j++) {
            for (int i = -r - 2; i <= r + 2; i++) {
                double a = Math.atan2(j, i);
                double d = Math.hypot(i, j);
                double rr = wobble(r, a);
                if (d > rr) {
                    continue;
                }
                int c;
                // Outermost 1 px of the wobbling edge is rim colour.
                if (d > rr - 1.0) {
                    c = rim;
                } else if (d > r * 0.72 && d < r * 0.72 + 1.0) {
                    // Emboss ring at 72% radius: dark on the upper-left half, lit on the
                    // lower-right.
                    c = (i + j) < 0 ? dark : lit; // tiny embossed ring
                } else {
                    // Shading falls off along a diagonal, so the upper-left is brightest, and
                    // light also dims toward the rim.
                    double light = -(i * 0.6 + j * 0.8) / r * 0.5 + 0.5 - d / (r * 3.0);
                    c = light > 0.62 ? lit : (light > 0.25 ? midC : dark);
                    if (light > 0.45 && light < 0.62 && th(cx + i, cy + j) < 0.5) {
                        c = lit; // sparse flecks
                    }
                }
                // Mid tones brighten while the pulse is above 0.7, so the reishi seal appears to
                // breathe.
                if (kind.equals("reishi") && pulse > 0.7 && c == midC) {
                    c = DatenSprites.mix(midC, lit, 0.40);
                }
                p.set(cx + i, cy + j, c);
            }
        }
        if (mark.equals("cross")) {
            // Embossed cross: highlight up-left, rim colour on top
            int k = r >= 12 ? 2 : 1;
            // Offsets the cross so it is centred. For example, k = 2 starts it 9 px up and left of
            // the centre.
            int x = cx - 4 * k - (k - 1);
            int y = cy - 4 * k - (k - 1);
            // Highlight pass drawn 1 px up-left first, then the rim-coloured cross on top. The
            // order gives the engraved look.
            DatenSprites.draw((xx, yy, col) -> p.set(xx - 1, yy - 1, lit), "cross", x, y, k, null, null, Integer.MAX_VALUE);
            DatenSprites.draw((xx, yy, col) -> p.set(xx, yy, rim), "cross", x, y, k, null, null, Integer.MAX_VALUE);
            return;
        }
        if (mark.isEmpty()) {
            return;
        }
        // At r ≥ 7 the marks are 2 px wide and 5 px tall. Smaller seals get 1x3 marks.
        boolean big = r >= 7;
        int bw = big ? 2 : 1;
        int bh = big ? 5 : 3;
        int n = mark.length();
        // Width of the whole run. For example, "!!" at the big size is 2*2 + 2 = 6 px.
        int total = n * bw + (n - 1) * 2;
        // Centres the stem plus the 1 px gap plus the dot vertically.
        int top = cy - (bh + 1 + bw) / 2;
        for (int pass = 0; pass < 2; pass++) {
            int off = pass == 0 ? -1 : 0; // engraved highlight under the rim-coloured mark
            int c = pass == 0 ? lit : rim;
            for (int q = 0; q < n; q++) {
                int x0 = cx - total / 2 + q * (bw + 2);
                for (int j = 0; j < bh; j++) {
                    for (int i = 0; i < bw; i++) {
                        p.set(x0 + i + off, top + j + off, c);
                    }
                }
                // The dot sits one pixel below the stem and is a bw x bw square.
                for (int j = 0; j < bw; j++) {
                    for (int i = 0; i < bw; i++) {
                        p.set(x0 + i + off, top + bh + 1 + j + off, c);
                    }
                }
            }
        }
    }

    /** The wobble that makes every seal an irregular blob. */
    private static double wobble(int r, double a) {
        // Two sine terms distort the radius by at most ±0.95 px. Adding r to the phase makes each
        // size's outline differ.
        return r + Math.sin(a * 7 + r) * 0.55 + Math.sin(a * 3 + 1) * 0.4;
    }

    /** A seal for the order's priority: red for Urgent, reishi for Emergency, none for Routine. */
    static void urgencySeal(Canvas p, DatenOrder o, int cx, int cy, int r) {
        String s = sealOf(o.priority());
        if (s.equals("red")) {
            seal(p, cx, cy, r, "red", "!");
        } else if (s.equals("reishi")) {
            // Emergency seals show "!!" only when big enough (r ≥ 7) to fit them.
            seal(p, cx, cy, r, "reishi", r >= 7 ? "!!" : "!");
        }
    }

    /** The sender roundel: leather disc with a gold rim and the sender's gilded mark. */
    static void roundel(Canvas p, DatenSender sender, int cx, int cy) {
        int r = 6;
        for (int j = -r - 1; j <= r + 1; j++) {
            for (int i = -r - 1; i <= r + 1; i++) {
                double d = Math.hypot(i, j);
                if (d > r + 0.5) {
                    continue;
                }
                // Ring bands: 1 px ink edge, then a gold rim about 1.5 px wide, then the leather
                // disc.
                if (d > r - 0.5) {
                    p.set(cx + i, cy + j, INK);
                } else if (d > r - 2) {
                    p.set(cx + i, cy + j, p.gold(cx + i, cy + j, (i + j) < 0 ? Gilt.LIT : Gilt.DARK));
                } else {
                    // Leather speckle thins toward the bottom of the disc.
                    p.set(cx + i, cy + j, LEATHER[1 + (th(cx + i, cy + j) < 0.30 - j / (r * 4.0) ? 1 : 0)]);
                }
            }
        }
        // A 9-px-wide sprite name is drawn as a sprite. Anything else is drawn as centred text.
        if (DatenSprites.width(sender.mark()) == 9) {
            p.gilded(pen -> DatenSprites.draw(pen, sender.mark(), cx - 4, cy - 4));
        } else {
            p.gilded(pen -> DatenFont.draw(pen, sender.mark(), cx - DatenFont.measure(sender.mark()) / 2, cy - 3, INK, 1));
        }
    }

    /** Bordered segments drawn filled from the left: progress vs a goal. */
    static void tally(Canvas p, int have, int need, int x, int y, int w, int h) {
        // need ≤ 0 draws nothing, which also avoids dividing by zero below.
        if (need <= 0) {
            return;
        }
        int gap = 2;
        // Width per segment after 2 px gaps, floored. For example, w = 108 and need = 4 give (108
        // - 6) / 4 = 25 px each.
        int each = (int) Math.floor((w - gap * (need - 1)) / (double) need);
        for (int i = 0; i < need; i++) {
            int bx = x + i * (each + gap);
            p.inkRect(bx, y, each, 1, INK);
            p.inkRect(bx, y + h - 1, each, 1, INK);
            p.inkRect(bx, y, 1, h, INK);
            p.inkRect(bx + each - 1, y, 1, h, INK);
            // have above need just fills every segment, and negative have fills none.
            if (i < have) {
                for (int j = 1; j < h - 1; j++) {
                    for (int k = 1; k < each - 1; k++) {
                        // Top inner row lit, then a diagonal stipple of mid and deep tones.
                        p.set(bx + k, y + j, j == 1 ? REI_LIT : ((k + j) % 3 == 0 ? REI_DEEP : REI_MID));
                    }
                }
            }
        }
    }

    /** The reward sprite that best matches a reward line's text. */
    static String paySprite(String line) {
        String s = line.toLowerCase(Locale.ROOT);
        // Any text containing "souls", case-insensitive, gets the soul icon. Everything else gets
        // the cross.
        return s.contains("souls") ? "soul" : "cross";
    }

    /**
     * A small animated hourglass: the upper sand settles, grains drop through the neck, and every
     * few seconds the glass rocks briefly. {@code large} draws the bigger version with a falling
     * stream.
     */
    static void hourglass(Canvas p, int x, int y, boolean large) {
        // Position-based phase, so several hourglasses on one page do not tick in step.
        double t = p.now + x * 0.37 + y * 0.13; // per-instance phase
        // Rocks for a brief moment every 4.2 seconds.
        boolean rocking = t % 4.2 < 0.18;
        // During the 0.18 s rock window, the lean flips every 1/22 s between +1 and -1.
        int lean = rocking && (int) Math.floor(t * 22) % 2 != 0 ? 1 : (rocking ? -1 : 0);
        int settle = (int) Math.floor(t * 1.3) % 3; // upper sand shifting
        int drop = (int) Math.floor(t * 5) % 3; // falling grain cadence

        String[] rows;
        if (!large) { // 6x7
            rows = new String[]{
                    "yYYYYz",
                    settle == 0 ? ".oYYo." : settle == 1 ? ".oYzo." : ".ozYo.",
                    settle == 2 ? ".o.Yo." : ".oY.o.",
                    drop == 0 ? "..oo.." : "..zo..",
                    drop == 1 ? ".oY.o." : drop == 2 ? ".o.Yo." : ".o..o.",
                    settle == 1 ? ".oYYo." : ".ozYo.",
                    "yYYYYz"};
        } else { // 12x14
            int stream = (int) Math.floor(t * 8) % 2;
            int fall = (int) Math.floor(t * 6) % 3;
            rows = new String[]{
                    "yyyyyyyyyyyz",
                    "zYYYYYYYYYzz",
                    ".oo......oo.",
                    settle == 0 ? ".o.YYYYYY.o." : settle == 1 ? ".o..YYYYY.o." : ".o.YYYYY..o.",
                    "..oYYYzYYo..",
                    "...oYYYYo...",
                    "....oYzo....",
                    ".....oo.....",
                    stream != 0 ? "....o.Yo...." : "....oY.o....",
                    fall == 0 ? "...o.Y..o..." : "...o....o...",
                    fall == 1 ? "..o..Y...o.." : "..o......o..",
                    fall == 2 ? ".o...YYY..o." : (settle == 1 ? ".o..YYY...o." : ".o...YY...o."),
                    ".ooYYzYYYYoo",
                    "yYYYYYYYYYzz"};
        }
        // Lean the upper rows by padding them left or right.
        int half = rows.length / 2;
        String[] shifted = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            // Only the upper rows lean (one fewer in the large glass). Unshifted rows are padded
            // one dot each side so every row keeps the same width.
            int shift = i < half - (large ? 1 : 0) ? lean : 0;
            shifted[i] = shift > 0 ? ".." + rows[i] : (shift < 0 ? rows[i] + ".." : "." + rows[i] + ".");
        }
        // The x - 1 cancels the padding dot on the left, so a still glass lands exactly at x.
        DatenSprites.drawRows(p::set, shifted, x - 1, y, 1, null, null, Integer.MAX_VALUE);
    }

    // ===================================================================
    // The pace map - terrain, heading fan, course and the marker
    // ===================================================================

    /** The pace map: terrain, the heading fan and course, the target marker, compass and frame. */
    static void drawMap(Canvas p, DatenOrder o, int x0, int y0, int x1, int y1) {
        // The player mark sits 6 px below the frame's centre.
        int cx = (int) Math.round((x0 + x1) / 2.0);
        int cy = (int) Math.round((y0 + y1) / 2.0) + 6;
        // 1.6 terrain units per page pixel. The +300 below moves the sampled window away from the
        // noise origin.
        double k = 1.6; // page pixels -> terrain cells

        BiFunction<Integer, Integer, Double> hAt =
                (x, y) -> height((x - cx) * k + 300, (y - cy) * k + 300);

        // Terrain and overlays are clipped to the inside of the frame. The frame itself is drawn
        // after the clip is cleared.
        p.clip = new int[]{x0 + 1, y0 + 1, x1, y1};
        for (int y = y0 + 1; y < y1; y++) {
            for (int x = x0 + 1; x < x1; x++) {
                double h = hAt.apply(x, y);
                boolean water = h < 0.42;
                if (water) {
                    p.blend(x, y, rgb(0x96, 0xa0, 0xa2), 0.22); // haze
                    // Wave dashes on every fourth row, 3 px on and 4 px off, shifted 3 px per wave
                    // row.
                    boolean wave = y % 4 == 0 && (x + (y / 4) * 3) % 7 < 3;
                    if (wave) {
                        p.ink(x, y, DatenSprites.mix(SEA, PARCH[2], 0.25));
                    }
                } else if (h > 0.60) {
                    p.blend(x, y, rgb(0x96, 0x76, 0x50), 0.12); // high-ground shading
                }
                // Shoreline wherever the pixel to the right or below lies on the other side of the
                // 0.42 water line.
                boolean shore = (water != (hAt.apply(x + 1, y) < 0.42))
                        || (water != (hAt.apply(x, y + 1) < 0.42));
                if (shore) {
                    p.ink(x, y, RULE);
                } else if (!water && Math.floor(h / 0.07) != Math.floor(hAt.apply(x + 1, y) / 0.07) && (x + y) % 3 == 0) {
                    p.blend(x, y, RULE, 0.45);
                }
            }
        }
        // Map symbols on land: hill marks on high ground, small trees lower down.
        for (int gy = y0 + 4; gy < y1 - 4; gy += 8) {
            for (int gx = x0 + 4; gx < x1 - 4; gx += 9) {
                // A 9x8 grid, jittered by a repeatable hash so the symbols do not line up.
                int jx = gx + (int) Math.floor(th(gx, gy) * 5);
                int jy = gy + (int) Math.floor(th(gy, gx) * 4);
                double h = hAt.apply(jx, jy);
                if (h > 0.62) {
                    // A five-pixel chevron as the hill mark. The tree below needs a narrower
                    // mid-height band.
                    for (int[] d : new int[][]{{0, 2}, {1, 1}, {2, 0}, {3, 1}, {4, 2}}) {
                        p.ink(jx + d[0], jy + d[1], RULE);
                    }
                    p.ink(jx + 2, jy + 1, FADED);
                } else if (h > 0.47 && h < 0.56 && th(jx * 3, jy) > 0.45) {
                    for (int[] d : new int[][]{{1, 0}, {0, 1}, {1, 1}, {2, 1}, {1, 2}}) {
                        p.ink(jx + d[0], jy + d[1], rgb(0x46, 0x5c, 0x36));
                    }
                    p.ink(jx + 1, jy + 3, RULE);
                }
            }
        }
        int[] t = DatenSprites.ramp(difficulty(o.difficulty()).ink());
        // Normalises any bearing to -π..π, the same range atan2 gives in the fan test below.
        double ang = Math.atan2(Math.sin(o.bearing()), Math.cos(o.bearing()));
        // Bearing 0 points up, and angles grow clockwise on screen, which is why dy is -cos.
        double dx = Math.sin(ang), dy = -Math.cos(ang);
        double r = o.distance() * MAP_SCALE;
        // Ray distance to the frame's inner edge (3 px margin) on each axis. A near-zero component
        // never hits that side, so it gets infinity.
        double tx = dx > 1e-6 ? (x1 - 3 - cx) / dx : (dx < -1e-6 ? (x0 + 3 - cx) / dx : Double.POSITIVE_INFINITY);
        double ty = dy > 1e-6 ? (y1 - 3 - cy) / dy : (dy < -1e-6 ? (y0 + 3 - cy) / dy : Double.POSITIVE_INFINITY);
        double edge = Math.min(tx, ty);
        // The target counts as on the map only if it sits at least 6 px inside the frame edge.
        // Otherwise the fan and course stop 6 px short of the edge.
        boolean onMap = r <= edge - 6;
        double reach = onMap ? r : edge - 6;

        // Heading fan: a hatched wedge either side of the bearing, its edges dotted
        for (int y = y0 + 1; y < y1; y++) {
            for (int x = x0 + 1; x < x1; x++) {
                int vx = x - cx;
                int vy = y - cy;
                double dd = Math.hypot(vx, vy);
                // The fan starts 6 px from the player, leaving room for the player mark.
                if (dd < 6 || dd > reach) {
                    continue;
                }
                // atan2(vx, -vy) measures the same clockwise-from-up angle as ang. The wrap below
                // keeps the difference within 0..π.
                double diff = Math.abs(Math.atan2(vx, -vy) - ang);
                if (diff > Math.PI) {
                    diff = 2 * Math.PI - diff;
                }
                double deg = Math.toDegrees(diff);
                if (deg > 24) {
                    continue;
                }
                // ±24° wedge: dotted edges in the outer 1.5°, hatching inside, which gets denser
                // toward the far end.
                if (deg > 22.5) {
                    if ((Math.round(dd) & 1) == 0) {
                        p.ink(x, y, t[3]);
                    }
                } else if ((x - y + 300) % 3 == 0) {
                    p.blend(x, y, t[2], 0.35 + 0.45 * (dd / reach));
                }
            }
        }
        // The course: a dashed line from you toward the target
        for (int s = 8; s < reach - (onMap ? 14 : 4); s++) {
            if (s / 3 % 2 == 0) {
                p.ink((int) Math.round(cx + dx * s), (int) Math.round(cy + dy * s), t[3]);
            }
        }

        // On the map: a hatched ring around the target; off it: a diamond at the edge with a pulsing arrow.
        int pulse = (int) Math.floor(p.now * 3) % 3;
        if (onMap) {
            int zx = (int) Math.round(cx + dx * r);
            int zy = (int) Math.round(cy + dy * r);
            int big = 11;
            for (int j = -big - 4; j <= big + 4; j++) {
                for (int i = -big - 4; i <= big + 4; i++) {
                    double d = Math.hypot(i, j);
                    // Crosshatch inside the ring, with floorMod so negative sums still hatch
                    // evenly.
                    if (d <= big - 1 && (Math.floorMod(zx + i + zy + j, 3) == 0 || Math.floorMod(zx + i - zy - j + 300, 3) == 0)) {
                        p.blend(zx + i, zy + j, t[2], 0.5);
                    }
                    if (Math.abs(d - big) < 0.55) {
                        p.ink(zx + i, zy + j, t[3]);
                    }
                    // Pulsing dotted halo that steps out 2 to 4 px beyond the ring, three beats
                    // per second.
                    if (Math.abs(d - (big + 2 + pulse)) < 0.5 && ((i + j) & 1) == 0) {
                        p.set(zx + i, zy + j, REI_MID);
                    }
                }
            }
            for (int j = -2; j <= 2; j++) {
                for (int i = -2; i <= 2; i++) {
                    if (Math.abs(i) + Math.abs(j) <= 2) {
                        p.set(zx + i, zy + j, (Math.abs(i) + Math.abs(j)) == 2 ? INK : t[2]);
                    }
                }
            }
        } else {
            // Off-map marker sits 2 px in from the clipped edge along the bearing.
            int mx = (int) Math.round(cx + dx * (edge - 2));
            int my = (int) Math.round(cy + dy * (edge - 2));
            for (int j = -5; j <= 5; j++) {
                for (int i = -5; i <= 5; i++) {
                    int d = Math.abs(i) + Math.abs(j);
                    if (d == 5) {
                        p.set(mx + i, my + j, INK);
                    } else if (d < 5) {
                        p.set(mx + i, my + j, d < 2 ? t[1] : t[2]);
                    }
                }
            }
            // The arrowhead grows by one step on every third pulse beat. Its width tapers from 1
            // px at s = 6 to 0 at s = 9.
            for (int s = 6; s <= 8 + (pulse == 2 ? 1 : 0); s++) {
                for (int w = -1; w <= 1; w++) {
                    p.set((int) Math.round(mx + dx * s - dy * w * (9 - s) / 3.0),
                            (int) Math.round(my + dy * s + dx * w * (9 - s) / 3.0), REI_MID);
                }
            }
        }
        // Your own spark at the origin
        int[][] you = {{0, -3, REI_LIT}, {-1, -2, REI_MID}, {0, -2, REI_LIT}, {1, -2, REI_MID},
                {-2, -1, REI_MID}, {0, -1, REI_MID}, {2, -1, REI_MID},
                {-2, 0, REI_DEEP}, {0, 0, REI_DEEP}, {2, 0, REI_DEEP}, {0, 1, REI_DEEP}};
        for (int[] d : you) {
            p.set(cx + d[0], cy + d[1], d[2]);
        }
        // The clip must be cleared before the compass and frame, or both would be cut at the map's
        // edge.
        p.clip = null;
        compass(p, x1 - 11, y0 + 19);

        // Frame: ink border, an outer rule, and gilded corner blocks.
        for (int x = x0; x <= x1; x++) {
            p.ink(x, y0, INK);
            p.ink(x, y1, INK);
            p.ink(x, y0 - 2, RULE);
            p.ink(x, y1 + 2, RULE);
        }
        for (int y = y0; y <= y1; y++) {
            p.ink(x0, y, INK);
            p.ink(x1, y, INK);
            p.ink(x0 - 2, y, RULE);
            p.ink(x1 + 2, y, RULE);
        }
        // Gold blocks cover the crossings of the two frame lines at each corner.
        for (int[] q : new int[][]{{x0 - 2, y0 - 2}, {x1 - 1, y0 - 2}, {x0 - 2, y1 - 1}, {x1 - 1, y1 - 1}}) {
            for (int j = 0; j < 4; j++) {
                for (int i = 0; i < 4; i++) {
                    int qx = q[0] + i;
                    int qy = q[1] + j;
                    p.set(qx, qy, i == 0 || j == 0 ? p.gold(qx, qy, Gilt.LIT)
                            : (i == 3 || j == 3 ? INK : p.gold(qx, qy, Gilt.MID)));
                }
            }
        }
    }

    /** A compass rose in the map's corner, its north point half red, with an N above. */
    static void compass(Canvas p, int cx, int cy) {
        for (int j = -9; j <= 9; j++) {
            for (int i = -9; i <= 9; i++) {
                if (Math.hypot(i, j) < 7.5) {
                    p.blend(cx + i, cy + j, PARCH[0], 0.6);
                }
            }
        }
        // Faint diagonals under the points give the rose its eight-way look.
        for (int s = -6; s <= 6; s++) {
            p.ink(cx + s, cy + s, FADED);
            p.ink(cx + s, cy - s, FADED);
        }
        for (int s = 1; s <= 8; s++) {
            // Point half-width shrinks from 2 px near the centre to 0 at the tip.
            int w = Math.max(0, (int) Math.round((8 - s) / 3.0));
            for (int q = -w; q <= w; q++) {
                p.set(cx + q, cy - s, q <= 0 ? INK : DatenSprites.R_RED); // north point's right half red
                p.set(cx + q, cy + s, q <= 0 ? INK : PARCH[3]);
                p.set(cx + s, cy + q, q <= 0 ? INK : PARCH[3]);
                p.set(cx - s, cy + q, q <= 0 ? INK : PARCH[3]);
            }
        }
        for (int s = 1; s <= 8; s++) {
            p.ink(cx, cy - s, INK);
            p.ink(cx, cy + s, INK);
            p.ink(cx + s, cy, INK);
            p.ink(cx - s, cy, INK);
        }
        for (int j = -1; j <= 1; j++) {
            for (int i = -1; i <= 1; i++) {
                p.set(cx + i, cy + j, p.gold(cx + i, cy + j, (i + j) < 0 ? Gilt.LIT : Gilt.MID));
            }
        }
        // An N on a pale paper chip above the needle
        for (int j = -8; j <= -1; j++) {
            for (int i = -4; i <= 3; i++) {
                p.blend(cx + i, cy - 9 + j, PARCH[0], 0.75);
            }
        }
        p.text("N", cx - 2, cy - 17, INK);
    }

    /** Letter body: an illuminated first letter in a gilded box, the rest word-wrapped beside and
     *  below it, up to {@code maxLines} lines. */
    static void letter(Canvas p, String body, int x0, int y, int x1, int maxLines) {
        // An empty body draws nothing, not even the initial box.
        if (body.isEmpty()) {
            return;
        }
        String first = body.substring(0, 1);
        int box = 19;
        for (int j = 0; j < box; j++) {
            for (int i = 0; i < box; i++) {
                int edge = Math.min(Math.min(i, j), Math.min(box - 1 - i, box - 1 - j));
                if (edge == 0) {
                    p.ink(x0 + i, y + j, INK);
                } else if (edge == 1) {
                    p.set(x0 + i, y + j, p.gold(x0 + i, y + j, (i + j) < box ? Gilt.LIT : Gilt.DARK));
                } else {
                    p.set(x0 + i, y + j, ((i + j) % 4) == 0 ? REI_MID : REI_DEEP);
                }
            }
        }
        int gw = DatenFont.measure(first, 2);
        p.gilded(pen -> DatenFont.draw(pen, first, x0 + (box - gw) / 2, y + 3, INK, 2));
        // The limit -1 keeps empty pieces from double or trailing spaces, so spacing inside the
        // text is kept.
        String[] words = body.substring(1).split(" ", -1);
        String line = "";
        int n = 0, yy = y + 1;
        for (String word : words) {
            String next = line.isEmpty() ? word : line + " " + word;
            // The first two lines sit beside the 19 px initial box and are narrower. From the
            // third line on, text uses the full width under it.
            int width = n < 2 ? x1 - x0 - box - 3 : x1 - x0;
            // A single word wider than the line is still placed on its own line rather than
            // dropped.
            if (DatenFont.measure(next) > width && !line.isEmpty()) {
                p.text(line, n < 2 ? x0 + box + 3 : x0, yy, INK);
                yy += 10;
                // Stops after maxLines lines. Any words left over are not shown.
                if (++n >= maxLines) {
                    return;
                }
                line = word;
            } else {
                line = next;
            }
        }
        if (!line.isEmpty() && n < maxLines) {
            p.text(line, n < 2 ? x0 + box + 3 : x0, yy, INK);
        }
    }

    // ===================================================================
    // Writing-on: a per-glyph reveal stream for animated field text
    // ===================================================================

    /** Writes strings in sequence at {@link #WRITE_RATE} glyphs per second, each glyph fading in
     *  from reishi, with a quill at the tail while writing. */
    static final class Writer {
        private final Canvas p;
        private final double t;
        private int used, total;
        private int @Nullable [] pen;

        Writer(Canvas p, double writeAt, double delay) {
            this.p = p;
            // t counts seconds since this writer's start. It is negative during the delay, so
            // nothing shows yet.
            this.t = p.now - writeAt - delay;
        }

        void write(String s, int x, int y, int c, int maxPx) {
            // Fitting happens before counting, so reveal timing follows the glyphs actually shown.
            s = maxPx < Integer.MAX_VALUE ? fitted(s, maxPx) : s;
            int start = used;
            // used and total advance even for strings not yet revealed. Later writes therefore
            // wait their turn in one shared timeline.
            used += s.length();
            total += s.length();
            // Glyphs of this string due by now. For example, at t = 1 s, 34 glyphs are due
            // overall, so with 20 already used, 14 show here.
            int count = Math.max(0, Math.min(s.length(), (int) Math.floor(t * WRITE_RATE) - start));
            if (count <= 0) {
                return;
            }
            int end = DatenFont.draw(p::ink, s, x, y,
                    (i, ch) -> {
                        double age = t - (start + i) / (double) WRITE_RATE;
                        // Each glyph fades from reishi blue to its final colour over its first 0.4
                        // s.
                        return age < 0.4 ? DatenSprites.mix(REI_MID, c, age / 0.4) : c;
                    }, 1, count);
            if (count < s.length()) {
                // The nib goes after the last partly written string. Finished strings leave it
                // where it was.
                pen = new int[]{end + 2, y};
            }
        }

        void write(String s, int x, int y, int c) {
            write(s, x, y, c, Integer.MAX_VALUE);
        }

        /** Seconds since writing finished, or -1 while still writing. */
        double finished() {
            // Compares the reveal count against every glyph queued so far. It is only meaningful
            // after all writes of the frame.
            return t * WRITE_RATE >= total ? t - total / (double) WRITE_RATE : -1;
        }

        /** Draws the travelling nib at the tail - call once per frame, after the writes. */
        void quill() {
            if (pen != null && finished() < 0) {
                p.spr("quill", pen[0], pen[1] - 6);
            }
        }
    }

    /** Writes centred lines on in sequence, one colour per line. */
    static void writeLines(Canvas p, String[] lines, int[] colours, int y, double writeAt, double delay) {
        Writer w = new Writer(p, writeAt, delay);
        for (int i = 0; i < lines.length; i++) {
            w.write(lines[i], (int) Math.round(p.centreX() - DatenFont.measure(lines[i]) / 2.0), y + i * 10, colours[i]);
        }
        w.quill();
    }

    // ===================================================================
    // The page compositions
    // ===================================================================

    static String stateWord(DatenOrder o, String tracked) {
        if (o.active()) {
            return o.id().equals(tracked) ? "Under way - marked" : "Under way";
        }
        return "Awaiting your answer";
    }

    static String okLabel(DatenOrder o, String tracked, String page) {
        if (o.offered()) {
            return "Accept";
        }
        if (!o.id().equals(tracked)) {
            return "Mark";
        }
        return page.equals("map") ? "Task" : "Map";
    }

    /** Distance in paces and the cardinal bearing. */
    private static String distanceLine(DatenOrder o) {
        return o.distance() + " paces " + cardinal(o.bearing());
    }

    /** Folio base for an order's inside pages: four folios per order. */
    private static int folioBase(View v, DatenOrder o) {
        return v.listed().indexOf(o) * 4;
    }

    /** Paints one page of the view. {@code hits} collects click targets while the view is live. */
    public static Canvas paint(View v, boolean left, @Nullable List<Hit> hits) {
        // Hit boxes are collected only for live views. A frozen view paints the same pixels but
        // registers no targets.
        Canvas p = new Canvas(left, left ? PL_X : PR_X, v.now(), v.live() ? hits : null, v.hoverKey());
        switch (v.page()) {
            case "index" -> {
                if (left) indexLeft(p, v); else indexRight(p, v);
            }
            case "map" -> {
                if (left) mapLeft(p, v, v.selected(), false); else letterRight(p, v);
            }
            case "task" -> {
                if (left) taskLeft(p, v); else detailsRight(p, v);
            }
            case "active" -> {
                if (left) mapLeft(p, v, v.trackedOrder(), true); else underwayRight(p, v);
            }
            case "report" -> {
                if (left) reportLeft(p, v); else rewardRight(p, v);
            }
            case "incoming" -> {
                if (left) courierLeft(p, v); else incomingRight(p, v);
            }
            default -> {
            }
        }
        // Bleed must run after every page painter so it sees the final ink layout.
        p.bleed();
        return p;
    }

    // --- Blank pages ----------------------------------------------------

    private static int[] blankL, blankR;

    /** Cached blank page: parchment grain plus faint ruled lines. */
    static synchronized int[] blankLeaf(boolean left) {
        if (left && blankL != null) {
            return blankL;
        }
        if (!left && blankR != null) {
            return blankR;
        }
        // Origin 0 and time 0 fix the corner catch-light, so the cached blank never animates. The
        // returned array is shared and must not be written.
        Canvas p = new Canvas(left, 0, 0, null, "");
        for (int y = 30; y < 140; y += 10) {
            // Every third ruled line stops 30 px short, like a paragraph end.
            for (int x = p.x0(); x < p.x1() - (y % 30 == 0 ? 30 : 0); x++) {
                if (th(x, y) < 0.55) {
                    p.set(x, y + 3, PARCH[3]);
                }
            }
        }
        if (left) {
            blankL = p.rgb;
        } else {
            blankR = p.rgb;
        }
        return p.rgb;
    }

    // --- INDEX: order list (left) + selected entry (right) --------------

    private static void indexLeft(Canvas p, View v) {
        heading(p, "Orders");
        List<DatenOrder> orders = v.listed();
        // Clamps scrolling so the last page of rows is full. With four or fewer orders it stays at
        // 0.
        int top = Math.max(0, Math.min(v.listTop(), orders.size() - ROWS_SHOWN));
        int x0 = p.x0(), x1 = p.x1();
        for (int k = 0; k < ROWS_SHOWN && top + k < orders.size(); k++) {
            DatenOrder o = orders.get(top + k);
            int i = top + k;
            int y = LIST_TOP + k * ROW;
            if (i == v.sel()) {
                for (int j = y; j < y + ROW - 3; j++) {
                    for (int x = x0 - 2; x <= x1 + 1; x++) {
                        p.blend(x, j, REI_LIT, th(x, j) < 0.5 ? 0.32 : 0.24);
                    }
                }
                for (int j = y; j < y + ROW - 3; j++) {
                    p.set(x0 - 2, j, REI_MID);
                }
                // The pointer bobs between x 1 and 2, three times a second.
                p.spr("pointer", ((int) Math.floor(p.now * 3)) % 2 != 0 ? 1 : 2, y + 8);
            }
            cartouche(p, o, x0 + 1, y + 1, 1);
            // The urgency seal sits on the cartouche's corner like a stamp.
            urgencySeal(p, o, x0 + 18, y + 2, 4);
            boolean marked = o.id().equals(v.tracked());
            // The title leaves 6 px for the ribbon tab when this order is the marked one.
            int titleW = (x1 - (x0 + 26)) - (marked ? 6 : 0);
            p.text(fitted(o.title(), titleW), x0 + 26, y + 2, INK);
            lozenges(p, o.difficulty(), x0 + 25, y + 14);
            String tl = clock(o.secondsLeft());
            // Under a minute left, the timer blinks in the difficulty colour twice a second.
            boolean blink = o.secondsLeft() < 60 && (int) Math.floor(p.now * 2) % 2 != 0;
            p.textR(tl, x1, y + 13, blink ? difficulty(o.difficulty()).ink() : INK);
            hourglass(p, x1 - DatenFont.measure(tl) - 9, y + 13, false);
            if (marked) {
                p.spr("ribbon", x1 - 3, y - 1); // ribbon tab on the marked order
            }
            // No separator after the last visible row or the last order.
            if (k < ROWS_SHOWN - 1 && i < orders.size() - 1) {
                dotted(p, x0 + 1, x1, y + ROW - 2);
            }
            // Row hover and click ids share the "row:" + index form, with the absolute list index,
            // not the visible slot.
            p.hit(x0 - 2, y, x1 - x0 + 4, ROW - 3, "row:" + i, "row:" + i);
        }
        if (orders.isEmpty()) {
            p.textC("No directives.", 70, FADED);
        }
        // Pager arrows, drawn in delicate ink, only where they have somewhere to go
        if (top > 0) {
            arrow(p, 26, true);
        }
        if (top + ROWS_SHOWN < orders.size()) {
            arrow(p, 135, false);
        }
        prompt(p, "Esc", "Close", true, "back");
        folio(p, 1);
    }

    private static void arrow(Canvas p, int y, boolean up) {
        for (int r = 0; r < 3; r++) {
            for (int q = -r; q <= r; q++) {
                p.ink(p.centreX() + q, up ? y + r : y - r, FADED);
            }
        }
    }

    private static void indexRight(Canvas p, View v) {
        DatenOrder o = v.selected();
        if (o == null) {
            heading(p, "Order");
            folio(p, 2);
            return;
        }
        Difficulty d = difficulty(o.difficulty());
        // Order number is the 1-based list position in Roman numerals. Past X it falls back to
        // digits.
        heading(p, "Order " + roman(v.listed().indexOf(o) + 1));
        int x0 = p.x0(), x1 = p.x1();
        cartouche(p, o, x0, 29, 2);
        urgencySeal(p, o, x0 + 36, 31, 6);
        List<String> lines = DatenFont.wrap(o.title(), x1 - x0 - 48);
        lines = lines.subList(0, Math.min(2, lines.size()));
        for (int i = 0; i < lines.size(); i++) {
            p.text(lines.get(i), x0 + 48, 31 + i * 11, INK);
        }
        String label = DatenOrder.kindLabel(o.kind());
        // The kind label is shown only when it differs from the title, to avoid repeating the same
        // text.
        if (!label.equals(o.title())) {
            p.text(label, x0 + 48, 31 + lines.size() * 11 + 2, FADED);
        }
        int y = 76;
        p.text("From", x0, y, FADED);
        p.textR(fitted(o.from().shortName(), 70), x1, y, INK);
        y += 13;
        dotted(p, x0, x1, y - 3);
        lozenges(p, o.difficulty(), x0, y + 1);
        p.textR(d.label(), x1, y, d.ink());
        y += 13;
        dotted(p, x0, x1, y - 3);
        p.text("Time left", x0, y, FADED);
        String s = clock(o.secondsLeft());
        p.textR(s, x1, y, INK);
        hourglass(p, x1 - DatenFont.measure(s) - 9, y, false);
        y += 13;
        dotted(p, x0, x1, y - 3);
        p.text("Distance", x0, y, FADED);
        p.textR(distanceLine(o), x1, y, INK);
        y += 13;
        dotted(p, x0, x1, y - 3);
        p.text(stateWord(o, v.tracked()), x0, y + 1, o.active() ? REI_DEEP : INK);
        prompt(p, "Enter", "Open", false, "ok");
        folio(p, 2);
    }

    // --- MAP: the pace map (+ Underway's map) --------------------------

    private static void mapLeft(Canvas p, View v, @Nullable DatenOrder o, boolean active) {
        if (active) {
            heading(p, "Map");
            if (o == null) {
                p.textC("No directive", 70, FADED);
                p.textC("under way.", 80, FADED);
                prompt(p, "Esc", "Back", true, "back");
                folio(p, 7);
                return;
            }
        } else if (o == null) {
            return;
        } else {
            heading(p, "Map");
        }
        int x0 = p.x0(), x1 = p.x1();
        drawMap(p, o, x0 + 2, 30, x1 - 2, 117);
        p.textC(fitted(o.title(), x1 - x0), 121, INK);
        p.textC(o.distance() + " paces - " + cardinal(o.bearing()), 131, difficulty(o.difficulty()).ink());
        prompt(p, "Esc", "Back", true, "back");
        folio(p, 3 + folioBase(v, o));
    }

    private static void letterRight(Canvas p, View v) {
        DatenOrder o = v.selected();
        if (o == null) {
            return;
        }
        heading(p, "Letter");
        int x0 = p.x0(), x1 = p.x1();
        DatenSender sender = o.from();
        roundel(p, sender, x0 + 7, 35);
        // Long sender names wrap to two lines instead of running off the right edge
        List<String> names = DatenFont.wrap(sender.name(), x1 - x0 - 18);
        names = names.subList(0, Math.min(2, names.size()));
        // A one-line name gets a "From" caption above it. A two-line name uses both rows instead.
        if (names.size() == 1) {
            p.text("From", x0 + 18, 28, FADED);
            p.text(names.get(0), x0 + 18, 37, INK);
        } else {
            for (int i = 0; i < names.size(); i++) {
                p.text(names.get(i), x0 + 18, 29 + i * 9, INK);
            }
        }
        letter(p, o.brief(), x0, 51, x1, 7);
        String sign = "- " + sender.shortName();
        p.textR(fitted(sign, x1 - x0 - 24), x1, 125, FADED);
        // Routine orders get no seal, so the corner stays bare.
        if (!sealOf(o.priority()).isEmpty()) {
            urgencySeal(p, o, x0 + 9, 128, 8);
        }
        prompt(p, "Enter", okLabel(o, v.tracked(), "map"), false, "ok");
        folio(p, 4 + folioBase(v, o));
    }

    private static void taskLeft(Canvas p, View v) {
        DatenOrder o = v.selected();
        if (o == null) {
            return;
        }
        heading(p, "Task");
        int x0 = p.x0(), x1 = p.x1();
        int y = LIST_TOP + 1;
        p.text("Goal", x0, y, FADED);
        y += 11;
        List<String> goal = DatenFont.wrap(o.goal(), x1 - x0);
        for (int i = 0; i < Math.min(3, goal.size()); i++) {
            p.text(goal.get(i), x0, y, INK);
            y += 10;
        }
        y += 2;
        tally(p, o.have(), o.need(), x0, y, x1 - x0, 6);
        p.text(o.have() + " of " + o.need(), x0, y + 9, INK);
        y += 22;
        dotted(p, x0, x1, y - 3);
        p.text("Pay", x0, y + 1, FADED);
        y += 12;
        for (String r : o.rewards()) {
            p.spr(paySprite(r), x0, y - 1);
            p.text(r, x0 + 12, y, INK);
            y += 12;
        }
        if (o.shared() > 0) {
            dotted(p, x0, x1, y);
            p.text("With", x0, y + 4, FADED);
            p.text(o.shared() + " Quincy near", x0 + 24, y + 4, REI_DEEP);
        }
        // The back action reads "Abandon" for an active order and "Decline" otherwise.
        prompt(p, "Esc", o.active() ? "Abandon" : "Decline", true, "back");
        folio(p, 5 + folioBase(v, o));
    }

    private static void detailsRight(Canvas p, View v) {
        DatenOrder o = v.selected();
        if (o == null) {
            return;
        }
        Difficulty d = difficulty(o.difficulty());
        heading(p, "Details");
        int x0 = p.x0(), x1 = p.x1();
        cartouche(p, o, x0, 29, 1);
        List<String> lines = DatenFont.wrap(o.title(), x1 - x0 - 24);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            p.text(lines.get(i), x0 + 24, 30 + i * 10, INK);
        }
        int y = 56;
        lozenges(p, o.difficulty(), x0, y + 1);
        p.textR(d.label(), x1, y, d.ink());
        y += 13;
        dotted(p, x0, x1, y - 3);
        p.text("Urgency", x0, y, FADED);
        String pl = priorityLabel(o.priority());
        p.textR(pl, x1, y, INK);
        if (!sealOf(o.priority()).isEmpty()) {
            urgencySeal(p, o, x1 - DatenFont.measure(pl) - 8, y + 3, 4);
        }
        y += 13;
        dotted(p, x0, x1, y - 3);
        p.text("Time left", x0, y, FADED);
        String s = clock(o.secondsLeft());
        p.textR(s, x1, y, INK);
        hourglass(p, x1 - DatenFont.measure(s) - 9, y, false);
        y += 13;
        dotted(p, x0, x1, y - 3);
        p.text("Distance", x0, y, FADED);
        p.textR(distanceLine(o), x1, y, INK);
        y += 13;
        dotted(p, x0, x1, y - 3);
        p.text("Place", x0, y, FADED);
        p.textR(fitted(o.place(), x1 - x0 - 30), x1, y, INK);
        y += 13;
        dotted(p, x0, x1, y - 3);
        p.text(stateWord(o, v.tracked()), x0, y + 1, o.active() ? REI_DEEP : INK);
        prompt(p, "Enter", okLabel(o, v.tracked(), "task"), false, "ok");
        folio(p, 6 + folioBase(v, o));
    }

    private static void underwayRight(Canvas p, View v) {
        DatenOrder o = v.trackedOrder();
        heading(p, "Underway");
        int x0 = p.x0(), x1 = p.x1();
        if (o == null) {
            folio(p, 8);
            return;
        }
        Difficulty d = difficulty(o.difficulty());
        cartouche(p, o, x0, 29, 1);
        List<String> lines = DatenFont.wrap(o.title(), x1 - x0 - 30);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            p.text(lines.get(i), x0 + 24, 30 + i * 10, INK);
        }
        int y = 55;
        List<String> goal = DatenFont.wrap(o.goal(), x1 - x0);
        for (int i = 0; i < Math.min(2, goal.size()); i++) { // up to two goal lines
            p.text(goal.get(i), x0, y, INK);
            y += 10;
        }
        // A two-line goal takes 3 px from each of the following gaps so the pay row still fits
        // above the prompt.
        int tight = goal.size() > 1 ? 3 : 0; // a two-line goal tightens the rest to keep it on the page
        y += 2;
        tally(p, o.have(), o.need(), x0, y, x1 - x0, 8);
        y += 11;
        p.text(o.have() + " of " + o.need(), x0, y, INK);
        lozenges(p, o.difficulty(), x1 - 23, y + 1);
        y += 14 - tight;
        dotted(p, x0, x1, y - 3);
        hourglass(p, x0, y + 1, true);
        String s = clock(o.secondsLeft());
        p.text(s, x0 + 17, y, d.ink(), 2);
        p.text("left", x0 + 21 + DatenFont.measure(s, 2), y + 7, FADED);
        y += 21 - tight;
        p.text("Distance", x0, y, FADED);
        p.textR(distanceLine(o), x1, y, INK);
        y += tight > 0 ? 11 : 12;
        p.text("Pay", x0, y, FADED);
        int right = x1;
        // Pay is laid out right to left: the standing text and its cross first, then the souls to
        // their left in the remaining space.
        if (!o.standing().isEmpty()) {
            int standW = DatenFont.measure(o.standing());
            p.textR(o.standing(), right, y, INK);
            p.spr("cross", right - standW - 11, y - 1);
            right -= standW + 15;
        }
        if (!o.souls().isEmpty()) {
            p.textR(o.souls(), right, y, INK);
            p.spr("soul", right - DatenFont.measure(o.souls()) - 8, y);
        }
        prompt(p, "Enter", "Open", false, "ok");
        folio(p, 4 + folioBase(v, o));
    }

    // --- REPORT: the stamped report (left) + the reward (right) ---------

    private static void reportLeft(Canvas p, View v) {
        DatenReport rep = v.report();
        heading(p, "Report");
        if (rep == null) {
            p.textC("No directive", 70, FADED);
            p.textC("reported yet.", 80, FADED);
            prompt(p, "Esc", "Back", true, "back");
            folio(p, 9);
            return;
        }
        double t = clamp01((p.now - v.stampAt()) / 0.32);
        // Ceiling to quarters makes the stamp drop in four beats over 0.32 s. The radius goes 26,
        // then 24, 21, 19, and finally 16.
        double steps = Math.ceil(t * 4) / 4; // the stamp lands across four discrete beats, not a slide
        int r = (int) Math.round(16 + (1 - steps) * 10);
        if (t >= 1) {
            // Droplets appear only once the stamp has fully landed.
            for (int k = 0; k < 9; k++) { // wax droplets around the seal once it has landed
                double a = k * 0.7 + 0.3;
                double dd = 22 + k % 3 * 2;
                p.set((int) Math.round(p.centreX() + Math.cos(a) * dd),
                        (int) Math.round(58 + Math.sin(a) * dd * 0.8), SEAL_WAX[2]);
            }
        }
        seal(p, p.centreX(), 58, r, "wax", "cross");
        p.textC("Directive fulfilled -", 86, INK);
        p.textC("reported to Silbern", 97, FADED);
        dotted(p, p.x0() + 8, p.x1() - 8, 110);
        p.textC(fitted(rep.title(), p.x1() - p.x0()), 115, INK);
        lozenges(p, rep.difficulty(), p.centreX() - 11, 127);
        prompt(p, "Esc", "Back", true, "back");
        folio(p, 9);
    }

    private static void rewardRight(Canvas p, View v) {
        DatenReport rep = v.report();
        heading(p, "Reward");
        if (rep == null) {
            prompt(p, "Enter", "Close", false, "ok");
            folio(p, 10);
            return;
        }
        Difficulty d = difficulty(rep.difficulty());
        int x0 = p.x0(), x1 = p.x1();
        int y = LIST_TOP + 4;
        p.text("Received", x0, y, FADED);
        y += 13;
        for (String r : rep.rewards()) {
            p.spr(paySprite(r), x0 + 2, y - 1);
            p.text(r, x0 + 14, y, INK);
            y += 13;
        }
        if (!rep.bonus().isEmpty()) {
            DatenSprites.draw(p::set, "lozenge", x0 + 2, y + 1, 1, DatenSprites.ramp(d.ink()), null, Integer.MAX_VALUE);
            p.text(rep.bonus(), x0 + 14, y, d.ink());
        }
        y += 18;
        dotted(p, x0, x1, y - 4);
        p.text("For the Wandenreich.", x0, y + 2, INK);
        p.text("Signed at Silbern,", x0, y + 16, FADED);
        p.textR("- " + rep.from().shortName(), x1, y + 28, FADED);
        roundel(p, rep.from(), x0 + 7, y + 34);
        prompt(p, "Enter", "Close", false, "ok");
        folio(p, 10);
    }

    // --- INCOMING: the half-seen Schatten courier, then the offer -------

    private static void courierLeft(Canvas p, View v) {
        heading(p, "Courier");
        double t = p.now - v.writeAt();
        int cx = p.centreX(), poolY = 104;
        // A pool of shadow ink spreading out, its rim wavering.
        double spread = clamp01(t / 0.7);
        // ry never drops below 1, which keeps the divisions by ry below defined.
        int rx = (int) Math.round(4 + spread * 38), ry = Math.max(1, (int) Math.round(1 + spread * 8));
        for (int j = -ry - 3; j <= ry + 3; j++) {
            for (int i = -rx - 6; i <= rx + 6; i++) {
                double a = Math.atan2(j / (double) ry, i / (double) rx);
                // Two sine waves make the pool's rim ripple over time.
                double edge = 1 + 0.12 * Math.sin(a * 9 + t * 2) + 0.08 * Math.sin(a * 4 - t);
                double d = Math.hypot(i / (double) rx, j / (double) ry);
                if (d < edge) {
                    p.set(cx + i, poolY + j, d < edge - 0.25 ? DatenSprites.K : DatenSprites.mix(DatenSprites.K, DatenSprites.D, 0.5));
                } else if (d < edge + 0.18 && th(cx + i, poolY + j) < 0.5) {
                    p.set(cx + i, poolY + j, DatenSprites.mix(PARCH[4], DatenSprites.K, 0.6));
                }
            }
        }
        // The courier rises out of the pool, clipped at its surface.
        double rise = clamp01((t - 0.5) / 0.9);
        // Floored to 1/14 steps, so the figure climbs in visible notches up to 28 px.
        double steps = Math.floor(rise * 14) / 14; // climbs in discrete steps
        int shown = (int) Math.round(28 * steps);
        if (shown > 0) {
            // Clip at the pool's surface so the part of the courier still below it is hidden.
            p.clip = new int[]{0, 0, PW, poolY};
            p.spr("schatten", cx - 10, poolY - shown);
            p.clip = null;
            // Eyes show only after the full rise, hidden one quarter of each 2 s cycle to blink.
            if (rise >= 1 && (int) Math.floor(t * 2) % 4 != 0) { // two glinting eyes, blinking
                p.set(cx - 2, poolY - shown + 4, REI_LIT);
                p.set(cx + 1, poolY - shown + 4, REI_LIT);
            }
        }
        writeLines(p, new String[]{"A Schatten courier", "brings a directive."},
                new int[]{INK, FADED}, 116, v.writeAt(), 0.9);
        prompt(p, "Esc", "Later", true, "back");
        folio(p, 11);
    }

    private static void incomingRight(Canvas p, View v) {
        DatenOrder o = null;
        for (DatenOrder x : v.listed()) {
            // No break here: if several ids match, the last match wins.
            if (x.id().equals(v.incomingId())) {
                o = x;
            }
        }
        if (o == null) {
            // Falls back to the first offered order when no id matches.
            for (DatenOrder x : v.listed()) {
                if (x.offered()) {
                    o = x;
                    break;
                }
            }
        }
        heading(p, "Incoming");
        if (o == null) {
            folio(p, 12);
            return;
        }
        Difficulty d = difficulty(o.difficulty());
        int x0 = p.x0(), x1 = p.x1();
        double t = p.now - v.writeAt();
        // The cartouche appears once the writing starts.
        if (t > 1.9) {
            cartouche(p, o, x0, 30, 1);
        }
        // Each field writes on in turn; the place comes last.
        List<String> lines = DatenFont.wrap(o.title(), x1 - x0 - 24);
        Writer written = new Writer(p, v.writeAt(), 1.9);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            written.write(lines.get(i), x0 + 24, 31 + i * 10, INK);
        }
        // Only the sender line and the place are fitted to the column. The other fields are
        // written at full length.
        written.write("From " + o.from().name(), x0, 58, FADED, x1 - x0);
        written.write(d.label(), x0 + 28, 72, d.ink());
        written.write(priorityLabel(o.priority()), x0, 86, INK);
        written.write(distanceLine(o), x0, 100, INK);
        written.write(o.place(), x0, 114, FADED, x1 - x0);
        double done = written.finished();
        // The lozenges, clock and hourglass appear only after every field has been written.
        if (done > 0) {
            lozenges(p, o.difficulty(), x0, 73);
        }
        if (done > 0) {
            String s = clock(o.secondsLeft());
            p.textR(s, x1, 100, INK);
            hourglass(p, x1 - DatenFont.measure(s) - 9, 100, false);
        }
        // The seal lands 0.15 s after writing ends, first at r 10 and then settling to 7 after
        // 0.25 s.
        if (done > 0.15 && !sealOf(o.priority()).isEmpty()) {
            urgencySeal(p, o, x1 - 9, 90, done < 0.25 ? 10 : 7);
        }
        // The quill is drawn after all writes, so it sits on the last partly written string.
        written.quill();
        prompt(p, "Esc", "Later", true, "back");
        prompt(p, "Enter", "Open", false, "ok");
        folio(p, 12);
    }
}
