package net.mcreator.bleachcraft.client.menu;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

/**
 * Bespoke drawing for the character menu: the turntable, the title emblem and
 * the journey rail with its destination butterfly.
 */
final class CharacterStageArt {

    private CharacterStageArt() {
    }

    /** A CharacterArt.Plot-shaped bit grid, so the scan* rasterisers drop straight in. */
    private static final class Bits {

        private final int cols;
        private final int rows;
        private final boolean[] bits;

        final CharacterArt.Plot plot = this::set;

        Bits(int cols, int rows) {
            this.cols = cols;
            this.rows = rows;
            this.bits = new boolean[cols * rows];
        }

        void set(int x, int y) {
            if (x >= 0 && y >= 0 && x < cols && y < rows) {
                bits[y * cols + x] = true;
            }
        }

        boolean has(int x, int y) {
            return x >= 0 && y >= 0 && x < cols && y < rows && bits[y * cols + x];
        }
    }

    /** Deterministic pseudo-random value in [0, 1) for a pair of inputs. */
    private static double chance(double value, double salt) {
        // The arguments are scaled and offset so that small whole-number inputs such as run
        // indices don't land on the threshold grid directly.
        return CharacterArt.threshold(value * 1.37 + 0.41, salt * 2.11 + 0.73);
    }

    /**
     * A polyline as a raster with no pixel repeated, no immediate back-step
     * and no right-angle elbows, so the stroke stays one pixel thin.
     */
    private static List<int[]> chain(double[][] points) {
        List<int[]> raw = new ArrayList<>();
        for (int k = 0; k < points.length - 1; k++) {
            CharacterArt.scanLine(points[k][0], points[k][1], points[k + 1][0], points[k + 1][1], (x, y) -> {
                int n = raw.size();
                // Segments share endpoints, so the first texel of each segment usually repeats the
                // last one and is skipped here.
                if (n > 0 && raw.get(n - 1)[0] == x && raw.get(n - 1)[1] == y) {
                    return;
                }
                // Stepping back onto the texel two places earlier cancels the last step instead of
                // adding a spur.
                if (n > 1 && raw.get(n - 2)[0] == x && raw.get(n - 2)[1] == y) {
                    raw.remove(n - 1);
                    return;
                }
                raw.add(new int[]{x, y});
            });
        }
        List<int[]> out = new ArrayList<>();
        for (int i = 0; i < raw.size(); i++) {
            int[] a = out.isEmpty() ? null : out.get(out.size() - 1);
            int[] b = raw.get(i);
            int[] c = i + 1 < raw.size() ? raw.get(i + 1) : null;
            // Drops b when a to b and b to c are both axis steps in different directions, i.e. a
            // right-angle elbow; the diagonal a to c then replaces it and keeps the stroke one
            // texel thin.
            if (a != null && c != null && (a[0] == b[0] || a[1] == b[1]) && (c[0] == b[0] || c[1] == b[1])
                    && a[0] != c[0] && a[1] != c[1]) {
                continue;
            }
            out.add(b);
        }
        return out;
    }

    /** Bisection for a root of f in [lo, hi]; returns hi when the ends share a sign. */
    private static double solve(DoubleUnaryOperator f, double lo, double hi) {
        double a = lo;
        double b = hi;
        double fa = f.applyAsDouble(a);
        if (fa == 0.0) {
            return a;
        }
        // If both ends have the same sign there is no bracketed root, and hi is returned; callers
        // treat a result equal to reach as "not reached".
        if (Math.signum(fa) == Math.signum(f.applyAsDouble(b))) {
            return hi;
        }
        // Twenty halvings narrow the bracket to about a millionth of its starting width.
        for (int i = 0; i < 20; i++) {
            double mid = (a + b) / 2.0;
            if (Math.signum(f.applyAsDouble(mid)) == Math.signum(fa)) {
                a = mid;
            } else {
                b = mid;
            }
        }
        return (a + b) / 2.0;
    }

    /**
     * The t in [0, reach] at which the ellipse with radii (rx + kx*t, ry + ky*t)
     * passes through the offset (dx, dy), found by bisection.
     */
    private static double ellipseParam(double dx, double dy,
            double rx, double ry, double kx, double ky, double reach) {
        return solve(t -> {
            double a = rx + kx * t;
            double b = ry + ky * t;
            if (a <= 0.0 || b <= 0.0) {
                // Once a radius reaches zero or below, returns a huge value whose sign is the sign
                // of -kx (or positive when kx is 0), so bisection still sees a sign change on that
                // side.
                return 1e9 * Math.signum(-kx != 0 ? -kx : 1.0);
            }
            return dx * dx / (a * a) + dy * dy / (b * b) - 1.0;
        }, 0.0, reach);
    }

    /** Turntable layout in texels. */
    private record Dial(int cols, int rows, double cx, double cy, int rx, int ry, int side, int centreRow,
            int margin) {
    }

    /** Vertical squash of the turntable ellipse. */
    private static final double TURNTABLE_TILT = 0.26;

    private static Dial dial(int cols) {
        // Widths below 64 are raised to 64, so the layout stays valid; the returned metrics report
        // the raised width.
        int c = Math.max(64, cols);
        int side = c >= 150 ? 3 : 2;
        int margin = Math.max(8, CharacterArt.round(c * 0.085));
        int rx = (c - 2 * margin) / 2;
        int ry = Math.max(6, CharacterArt.round(rx * TURNTABLE_TILT));
        int above = Math.max(4, CharacterArt.round(margin * 0.5));
        int below = Math.max(6, CharacterArt.round(margin * 0.9));
        int centreRow = above + ry;
        // Height is the space above, the ellipse (2 ry + 1 rows), the side wall and the space
        // below; with cols = 200, margin = 17, rx = 83, ry = 22, side = 3, rows = 9 + 45 + 3 + 15
        // = 72.
        int rows = above + 2 * ry + 1 + side + below;
        return new Dial(c, rows, c / 2.0, centreRow + 0.5, rx, ry, side, centreRow, margin);
    }

    /** {width, height, width, centre row} in texels. */
    static int[] turntableMetrics(int cols) {
        Dial d = dial(cols);
        // The width appears twice in the array on purpose, to keep the four-element layout.
        return new int[]{d.cols(), d.rows(), d.cols(), d.centreRow()};
    }

    /** The darkest grey of the silver ramp, below CharacterArt.SILVER_DIM. */
    private static final int[] SILVER_LOW = {100, 107, 122};

    private static int[] dialColour(double z, boolean strong) {
        // z is the sine of the mark's angle: above 0.3 counts as front, below -0.35 as back.
        if (z > 0.3) {
            return strong ? CharacterArt.OFFWHITE : CharacterArt.SILVER;
        }
        if (z > -0.35) {
            return strong ? CharacterArt.SILVER : CharacterArt.SILVER_DIM;
        }
        return strong ? CharacterArt.SILVER_DIM : SILVER_LOW;
    }

    // ---------------------------------------------------------------------
    //  Turntable
    // ---------------------------------------------------------------------

    private static final int[] DISC_BAND = {12, 14, 21};
    private static final int[] DISC_TOP = {19, 22, 32};
    private static final int[] DISC_GRAIN = {27, 31, 44};
    private static final int[] DISC_SHEEN = {42, 48, 65};
    private static final int[] DISC_HAIRLINE = {66, 73, 90};
    private static final int[] DISC_SIDE = {27, 31, 44};
    private static final int[] DISC_SIDE_LIT = {56, 63, 84};
    private static final int[] DISC_SIDE_DARK = {14, 16, 24};
    private static final int[] DISC_SIDE_BASE = {38, 46, 84};
    private static final int[] DISC_FAR_ACCENT = {32, 58, 168};
    private static final int[] DISC_FAR_REI = {78, 92, 148};
    private static final int[] DISC_FAR_LIT = {128, 142, 196};

    /** How much the vertical radius shrinks per texel of inset. */
    private static final double INSET_Q = 0.36;

    /** Inset depth of the lit outer lip. */
    private static final double LIP = 3.0;

    /** Inset depth where the dark band ends and the top deck begins. */
    private static final double BAND_IN = 15.0;

    /** Spacing of the concentric grooves on the top deck. */
    private static final double GRAIN = 6.0;

    /** Angle step the turntable snaps to, in degrees. */
    private static final double TURNTABLE_STEP = 2.5;

    /**
     * The turntable: a lit outer lip, a dark band carrying the spinning dial
     * marks, a grooved top deck with a dark centre, a side wall and a reiatsu
     * glow on the floor around it.
     */
    static NativeImage turntable(int cols, float angleRadians, float focus) {
        return turntableTexels(cols, angleRadians, focus).toImage();
    }

    static CharacterArt.Texels turntableTexels(int cols, double angle, double focus) {
        Dial m = dial(cols);
        double cx = m.cx();
        double cy = m.cy();
        int rx = m.rx();
        int ry = m.ry();
        int side = m.side();
        CharacterArt.Texels tex = new CharacterArt.Texels(m.cols(), m.rows());
        int w = tex.width;
        int h = tex.height;
        double f = CharacterArt.clamp01(focus);
        double stepRad = Math.PI / 72.0;
        // Snaps the angle to whole multiples of stepRad (pi/72, i.e. 2.5 degrees, matching
        // TURNTABLE_STEP), so nearby angles draw identical frames; a NaN angle falls back to zero
        // turn.
        double turn = Math.round((Double.isNaN(angle) ? 0.0 : angle) / stepRad) * stepRad;

        // Inset depth of every texel inside the top ellipse, -1 outside.
        float[] inset = new float[w * h];
        Arrays.fill(inset, -1.0f);
        // Caps the bisection range just short of the depth where either shrinking radius reaches
        // zero; with rx = 40 and ry = 10, the limit is min(40, 10 / 0.36 = 27.8) - 0.01.
        double deepest = Math.min(rx, ry / INSET_Q) - 0.01;
        for (int y = 0; y < h; y++) {
            double dy = y + 0.5 - cy;
            for (int x = 0; x < w; x++) {
                double dx = x + 0.5 - cx;
                if (dx * dx / (rx * rx) + dy * dy / (ry * ry) >= 1.0) {
                    continue;
                }
                // Radii shrink as (rx - t, ry - 0.36 t), so inset is the depth of the smaller
                // concentric ellipse passing through this texel; the outer edge has t near 0.
                inset[y * w + x] = (float) ellipseParam(dx, dy, rx, ry, -1.0, -INSET_Q, deepest);
            }
        }
        // Every later pass reads depths through Inset, which returns -1 outside the image, so
        // neighbour lookups at the border need no separate bounds checks.
        Inset top = new Inset(inset, w, h);

        // The side wall: the rows directly below the lowest top texel of each column.
        int[] sideRow = new int[w * h];  // 0 = none, else 1..side counted downwards
        for (int x = 0; x < w; x++) {
            int low = -1;
            // Scans each column upward to find its lowest top-face texel; columns with no top
            // texel get no side wall.
            for (int y = h - 1; y >= 0; y--) {
                if (top.on(x, y)) {
                    low = y;
                    break;
                }
            }
            if (low < 0) {
                continue;
            }
            for (int k = 1; k <= side; k++) {
                if (low + k < h) {
                    // k counts rows below the rim from 1 to side; a k equal to side marks the base
                    // row coloured further down.
                    sideRow[(low + k) * w + x] = k;
                }
            }
        }

        // The reiatsu glow on the floor, fading outward from the disc and
        // strongest towards the front.
        double gcy = cy + side / 2.0;
        // The glow ellipse is centred halfway down the side wall, so it wraps the wall as well as
        // the top face.
        double gry = ry + side / 2.0;
        double reach = m.margin() * (0.82 + 0.18 * f);
        double strength = 0.38 + 0.40 * f;
        for (int y = 0; y < h; y++) {
            double dy = y + 0.5 - gcy;
            for (int x = 0; x < w; x++) {
                // Texels on the top face or the side wall are skipped, so the glow lands only on
                // the floor around the disc.
                if (top.on(x, y) || sideRow[y * w + x] > 0) {
                    continue;
                }
                double dx = x + 0.5 - cx;
                // Here both radii grow with t (kx = 1, ky = 0.7), so t is the distance outward
                // from the disc's outline; texels at or beyond reach get no glow.
                double t = ellipseParam(dx, dy, rx, gry, 1.0, 0.7, reach);
                if (t >= reach) {
                    continue;
                }
                // front is the sine of the angle around the ellipse: +1 at the front (bottom) and
                // -1 at the back.
                double front = StrictMath.sin(StrictMath.atan2(dy / gry, dx / rx));
                double toward = 0.30 + 0.70 * CharacterArt.smooth((front + 0.45) / 1.2);
                double fall = StrictMath.pow(1.0 - t / reach, 1.45);
                // Close to the outline and below the centre, the glow becomes a solid contact line
                // instead of dithered falloff.
                if (t < 1.2 && dy > 0.0) {
                    // a solid contact line along the front edge
                    tex.put(x, y, CharacterArt.REIATSU, 0.10 + (0.50 + 0.40 * f) * toward);
                } else {
                    double a = strength * toward * CharacterArt.dither(fall, 4, x, y);
                    if (a > 0) {
                        tex.put(x, y, CharacterArt.REIATSU, a);
                    }
                }
            }
        }

        // The side wall, dark at the ends with a lit streak on the left and a
        // coloured base row.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int k = sideRow[y * w + x];
                if (k == 0 || top.on(x, y)) {
                    continue;
                }
                double u = (x + 0.5 - cx) / rx;  // -1 left .. +1 right
                int[] colour = DISC_SIDE;
                if (Math.abs(u) > 0.88) {
                    colour = DISC_SIDE_DARK;
                } else if (CharacterArt.dither(1.0 - CharacterArt.smooth(Math.abs(u + 0.38) / 0.42), 2, x, y) >= 1.0) {
                    colour = DISC_SIDE_LIT;
                }
                // The base row takes the accent colour at the ends and, elsewhere, on a dithered
                // share that grows with focus.
                if (k == side) {
                    colour = Math.abs(u) > 0.88 ? DISC_SIDE_BASE
                            : CharacterArt.dither(0.5 + 0.5 * f, 2, x, y) >= 1.0 ? DISC_SIDE_BASE : colour;
                }
                tex.put(x, y, colour);
            }
        }

        // The top face, one contour of the inset field at a time.
        for (int y = 0; y < h; y++) {
            double dy = y + 0.5 - cy;
            for (int x = 0; x < w; x++) {
                double t = top.at(x, y);
                if (t < 0.0) {
                    continue;
                }
                double dx = x + 0.5 - cx;
                int[] colour;
                if (t < LIP) {
                    // the outer lip, shaded by its angle around the ellipse
                    double phi = StrictMath.atan2(dy / ry, dx / rx);
                    // Light rises towards the front (sin phi) and the left (-cos phi); the
                    // outermost texels are darkened a little, and an ordered threshold term adds
                    // grain.
                    double light = 0.62 * StrictMath.sin(phi)
                            - 0.28 * StrictMath.cos(phi)
                            - (t < 0.9 ? 0.12 : 0.0)
                            + (CharacterArt.threshold(x, y) - 0.5) * 0.16;
                    colour = light > 0.42 ? CharacterArt.PAPER
                            : light > 0.12 ? CharacterArt.OFFWHITE
                            : light > -0.22 ? CharacterArt.SILVER
                            : light > -0.50 ? CharacterArt.SILVER_DIM : SILVER_LOW;
                } else if (top.ring(x, y, LIP)) {
                    colour = CharacterArt.INK;
                } else if (t < BAND_IN) {
                    colour = DISC_BAND;
                } else if (top.ring(x, y, BAND_IN)) {
                    colour = DISC_HAIRLINE;
                } else {
                    // the top deck with a sheen towards the upper left
                    double sheen = CharacterArt.clamp01(-0.62 * (dx / rx) - 0.75 * (dy / ry) - 0.05);
                    // broken concentric grooves at every GRAIN step of inset
                    colour = DISC_TOP;
                    double k = Math.floor((t - BAND_IN) / GRAIN);
                    // A groove texel is one whose right or lower neighbour falls into a different
                    // GRAIN step, which draws each contour once and not on both sides.
                    boolean edge = (top.at(x + 1, y) >= 0.0
                                    && Math.floor((top.at(x + 1, y) - BAND_IN) / GRAIN) != k)
                            || (top.at(x, y + 1) >= 0.0
                                    && Math.floor((top.at(x, y + 1) - BAND_IN) / GRAIN) != k);
                    if (edge) {
                        double phi = CharacterArt.mod(StrictMath.atan2(dy / ry, dx / rx), 2 * Math.PI);
                        // Splits each groove into runs roughly seven texels long; with rx - t
                        // floored at 8, inner grooves still get several runs, and chance() turns
                        // each run on or off.
                        double run = Math.floor(phi * Math.max(8.0, rx - t) / 7.0);
                        // Adding 3 to k keeps the salt nonzero for the first groove.
                        if (chance(run, k + 3) < 0.62 + 0.30 * sheen) {
                            colour = CharacterArt.dither(sheen, 2, x, y) >= 0.5 ? DISC_SHEEN : DISC_GRAIN;
                        }
                    }
                    // a dithered dark centre
                    double ex = dx / (rx * 0.4);
                    double ey = dy / (ry * 0.46);
                    double shadow = 1.0 - CharacterArt.smooth((Math.sqrt(ex * ex + ey * ey) - 0.45) / 0.6);
                    // The dark centre is solid when shadow exceeds 0.8 and dithered below that;
                    // the offset coordinates move this dither pattern off the one the other passes
                    // use.
                    if (shadow > 0.80 || CharacterArt.threshold(x + 11, y + 5) < shadow) {
                        colour = CharacterArt.INK;
                    }
                }
                tex.put(x, y, colour);
            }
        }

        // The dial marks in the band, rotated by the turn: a diamond every
        // quarter (the front one in the accent colour), long and short ticks
        // between them and dots elsewhere, dimmer towards the back.
        for (int k = 0; k < 72; k++) {
            // 72 marks 5 degrees apart; k = 0 sits at pi/2, which is the front of the ellipse
            // because y grows downward.
            double theta = Math.PI / 2 + k * Math.PI / 36.0 + turn;
            double z = StrictMath.sin(theta);
            // k % 18 == 0 gives the four diamonds at quarter turns; k = 0 is the front one.
            if (k % 18 == 0) {
                double tc = 9.2;
                double half = 3.9;
                // Turns a fixed 3.6-texel half-width into an angle at the diamond's centre depth,
                // so diamonds keep their width as they turn.
                double across = 3.6 / (rx - tc);  // equal arc half-width along the oval
                double[][] shape = {
                        dialPoint(m, tc - half, theta),
                        dialPoint(m, tc, theta + across),
                        dialPoint(m, tc + half, theta),
                        dialPoint(m, tc, theta - across),
                };
                boolean front = k == 0;
                // Marks towards the back (sin below -0.3) use the dimmer far colours.
                boolean far = z < -0.3;
                int[] fill = front ? (far ? DISC_FAR_ACCENT : CharacterArt.ACCENT)
                        : (far ? DISC_FAR_REI : CharacterArt.REIATSU);
                int[] lit = far && !front ? DISC_FAR_LIT : CharacterArt.REI_BRIGHT;
                List<int[]> plotted = new ArrayList<>();
                CharacterArt.scanPolygon(shape, (x, y) -> plotted.add(new int[]{x, y}), false);
                double[] a = dialPoint(m, tc - half, theta);
                double[] b = dialPoint(m, tc + half, theta);
                CharacterArt.scanLine(a[0], a[1], b[0], b[1], (x, y) -> plotted.add(new int[]{x, y}));
                double[] heart = dialPoint(m, tc, theta);
                int heartX = (int) Math.floor(heart[0]);
                int heartY = (int) Math.floor(heart[1]);
                for (int[] p : plotted) {
                    // Marks are clipped to the band's interior, leaving the lip and the two
                    // contour rings intact.
                    if (!top.inBand(p[0], p[1])) {
                        continue;
                    }
                    boolean isHeart = p[0] == heartX && p[1] == heartY;
                    // the centre texel lights up on the front diamond, or on all with focus
                    tex.put(p[0], p[1], isHeart && (front || f > 0.5) ? lit : fill);
                }
            } else if (k % 3 != 0) {
                double[] p = dialPoint(m, 4.6, theta);
                int x = (int) Math.floor(p[0]);
                int y = (int) Math.floor(p[1]);
                if (top.inBand(x, y)) {
                    tex.put(x, y, dialColour(z, false));
                }
            } else {
                boolean strong = k % 9 == 0;
                double[] a = dialPoint(m, 5.4, theta);
                double[] b = dialPoint(m, strong ? 13.4 : 9.6, theta);
                int[] colour = dialColour(z, strong);
                CharacterArt.scanLine(a[0], a[1], b[0], b[1], (x, y) -> {
                    if (top.inBand(x, y)) {
                        tex.put(x, y, colour);
                    }
                });
            }
        }
        return tex;
    }

    private static double[] dialPoint(Dial m, double t, double theta) {
        return new double[]{m.cx() + (m.rx() - t) * StrictMath.cos(theta),
                m.cy() + (m.ry() - INSET_Q * t) * StrictMath.sin(theta)};
    }

    /**
     * The turntable top's per-texel inset depth, or -1 outside the ellipse.
     * Every feature of the top face is a contour of this one field.
     */
    private record Inset(float[] inset, int w, int h) {

            double at(int x, int y) {
                return x < 0 || y < 0 || x >= w || y >= h ? -1.0 : inset[y * w + x];
            }

            boolean on(int x, int y) {
                return at(x, y) >= 0.0;
            }

            boolean ring(int x, int y, double edge) {
                if (at(x, y) < edge) {
                    return false;
                }
                int[][] around = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
                for (int[] o : around) {
                    double n = at(x + o[0], y + o[1]);
                    if (n >= 0.0 && n < edge) {
                        return true;
                    }
                }
                return false;
            }

            boolean inBand(int x, int y) {
                double t = at(x, y);
                return t >= LIP && t < BAND_IN && !ring(x, y, LIP) && !ring(x, y, BAND_IN);
            }
    }

    // ---------------------------------------------------------------------
    //  Title emblem
    // ---------------------------------------------------------------------

    /** Ink of the engraved grooves, and its alpha per groove depth. */
    private static final int[] HALL_INK = {44, 50, 64};
    private static final double[] ENGRAVE = {0.0, 0.08, 0.13, 0.19, 0.26};
    private static final int DEPTH_SIDE = 1;
    private static final int DEPTH_FACE = 2;
    private static final int DEPTH_RIM = 3;
    private static final double WAX_ALPHA = 0.56;
    private static final double CRESCENT_ALPHA = 0.18;
    private static final double HATCH_ALPHA = 0.06;
    private static final double BODY_ALPHA = 0.09;
    private static final int HATCH = 4;
    private static final String[] DEVICE_FORM = {
            "....###....", ".....#.....", ".#########.", ".#+++++++#.",
            "..#+++++#..", "...#+++#...", "..#+++++#..", "...#####...",
            ".....#.....", ".....#.....", "...#####..."};
    private static final String[] DEVICE_SHINIGAMI = {
            ".....#.....", "....#+#....", "...#+++#...", "....#+#....",
            ".#...#...#.", "#+#.....#+#", ".#...#...#.", "....#+#....",
            "...#+++#...", "....#+#....", ".....#....."};
    private static final String[] DEVICE_QUINCY = {
            ".....#.....", ".....#.....", "....#+#....", "#####+#####",
            ".#+++++++#.", "..#+++++#..", "..#+++++#..", ".#++#.#++#.",
            ".#+#...#+#.", "#+#.....#+#", "##.......##"};
    private static final String[] DEVICE_HOLLOW = {
            "...#####...", "..#+++++#..", ".#++###++#.", "#++#...#++#",
            "#+#.....#+#", "#+#.....#+#", "#+#.#.#.#+#", "#++#####++#",
            ".#+++++++#.", "..#+++++#..", "...#####..."};

    // -- The butterfly, designed at positive x with the origin at the body and +y down.

    static final double[][] FOREWING = {{1.5, -3.0}, {5.0, -9.0}, {11.0, -15.0},
            {18.0, -20.0}, {24.0, -23.0}, {27.5, -23.5}, {28.0, -21.0}, {27.0, -17.0},
            {26.2, -14.0}, {25.0, -11.0}, {23.0, -8.0}, {21.0, -5.0}, {18.5, -2.5},
            {15.0, -0.5}, {11.0, 0.5}, {7.0, 0.8}, {3.0, 0.3}};
    static final double[][] HINDWING = {{2.0, -0.5}, {7.0, 0.5}, {12.0, 1.5},
            {16.5, 3.5}, {19.5, 7.0}, {20.0, 10.0}, {18.5, 12.0}, {18.8, 14.5},
            {16.5, 16.5}, {15.0, 19.0}, {12.5, 20.0}, {11.5, 22.5}, {11.0, 27.0},
            {10.4, 31.5}, {9.6, 33.5}, {8.6, 32.0}, {8.8, 27.0}, {8.5, 23.0},
            {6.5, 19.5}, {4.5, 15.0}, {3.0, 10.0}, {2.0, 5.0}};
    static final double[][][] VEINS = {{{2.5, -3.0}, {20.0, -19.0}}, {{3.0, -2.0}, {24.5, -15.0}},
            {{3.5, -1.0}, {23.0, -8.0}}, {{3.5, 0.0}, {17.0, -2.0}},
            {{3.0, 1.0}, {18.0, 9.0}}, {{3.0, 2.0}, {15.0, 16.0}},
            {{3.0, 3.0}, {10.4, 26.0}}};

    /** Hindwing crescents: centre x, centre y, radius. */
    static final double[][] CRESCENTS = {{9.4, 9.8, 2.2}, {10.4, 14.6, 2.0}, {11.2, 19.2, 1.8}};

    /** The thorax ellipse: {centre x, centre y, half-width, half-height}. */
    static final double[] THORAX = {0.0, -1.0, 2.2, 4.0};
    /** The abdomen, a tapering quadrilateral. */
    static final double[][] ABDOMEN = {{-1.8, 2.0}, {1.8, 2.0}, {0.7, 17.0}, {-0.7, 17.0}};
    /** The head circle: {centre x, centre y, radius}. */
    static final double[] HEAD = {0.0, -6.0, 1.9};
    /** Rows of the body's segment grooves. */
    private static final int[] SEGMENTS = {2, 5, 8, 11, 14};
    /** Antenna, designed once at positive x. */
    static final double[] ANTENNA_BASE = {0.8, -7.5};
    static final double[] ANTENNA_BEND = {3.5, -13.0};
    static final double[] ANTENNA_TIP = {6.5, -15.5};
    static final double ANTENNA_CLUB = 1.1;
    /** How far the butterfly sits below the emblem centre, in design units. */
    private static final double BUTTERFLY_DROP = 0.9;
    /** Gap kept between the wing tips and the inner stitch ring. */
    private static final double BUTTERFLY_CLEAR = 3.0;
    private static final double BUTTERFLY_REACH = butterflyReach();

    private static double butterflyReach() {
        double reach = Double.NEGATIVE_INFINITY;
        for (double[][] outline : new double[][][]{FOREWING, HINDWING}) {
            for (double[] p : outline) {
                // Reach is measured from the point BUTTERFLY_DROP above the body origin, which is
                // where the emblem centre sits in design units.
                reach = Math.max(reach, CharacterArt.hypot(p[0], p[1] + BUTTERFLY_DROP));
            }
        }
        return reach;
    }

    /** The scale that fits the butterfly inside the emblem's inner stitch ring. */
    static double emblemScale(int size) {
        double c = Math.max(96, size) / 2.0;
        // Fits the farthest wing point inside the stitch radius (c - 18.5) minus the clearance;
        // emblemTexels must use the same 18.5 for the stitch ring.
        return (c - 18.5 - BUTTERFLY_CLEAR) / BUTTERFLY_REACH;
    }

    /**
     * The title emblem: guard rings, a band of ticks with three diamond
     * recesses, a stitch ring and a butterfly engraved into the centre, with
     * a race device in a roundel at the top.
     */
    static NativeImage emblem(int size, String race) {
        return emblemTexels(size, race).toImage();
    }

    static CharacterArt.Texels emblemTexels(int size, String race) {
        int s = Math.max(96, size);
        double c = s / 2.0;
        // the centre of the middle texel, so the rings are symmetric
        double o = Math.floor(s / 2.0) + 0.5;

        double outer = c - 1.5;
        double dots = c - 5.5;
        double bandR = c - 14.0;
        double stitch = c - 18.5;
        double scale = emblemScale(s);
        double mdX = o;                            // the device roundel
        // Puts the roundel's centre 10.5 texels below the emblem's top edge.
        double mdY = Math.floor(o - c) + 10.5;
        double mdR = 8.5;
        double tx = o;                             // the butterfly's origin
        double ty = o + BUTTERFLY_DROP * scale;

        // Groove depth per texel: 0 none, 1 faint, 2 mid, 3 deep.
        int[] depth = new int[s * s];
        boolean[] wash = new boolean[s * s];   // hatched wing texels
        int[] tint = new int[s * s];           // 0 none, 1 crescent, 2 crescent highlight
        Emblem e = new Emblem(s, depth, wash, tint);

        // 1. Guard rings and a dotted ring.
        CharacterArt.scanCircle(o, o, outer, e.groove(2));
        CharacterArt.scanCircle(o, o, c - 3.5, e.groove(1));
        List<double[]> dotRing = ring(o, dots);
        // Every second perimeter texel, in angle order, gives the dotted ring.
        for (int i = 0; i < dotRing.size(); i += 2) {
            e.groove(1).at((int) dotRing.get(i)[0], (int) dotRing.get(i)[1]);
        }

        // 2. The band's inner ring and its ticks.
        CharacterArt.scanCircle(o, o, bandR, e.groove(3));
        {
            for (int k = 0; k < 48; k++) {
                double theta = k * Math.PI / 24;
                // Quarter positions are skipped, leaving space for the diamond recesses and the
                // roundel at the top.
                if (k % 12 == 0) {
                    continue;
                }
                double reach = k % 6 == 0 ? 11.0 : k % 2 == 0 ? 8.5 : 6.5;
                int level = k % 6 == 0 ? DEPTH_RIM : k % 2 == 0 ? DEPTH_FACE : DEPTH_SIDE;
                double[] a = polar(o, c - 6.5, theta);
                double[] b = polar(o, c - 6.5 - (reach - 5.5), theta);
                CharacterArt.scanLine(a[0], a[1], b[0], b[1], e.groove(level));
            }
            // 3. Three diamond recesses cleared into the band at right, bottom and left.
            for (int k : new int[]{12, 24, 36}) {
                double theta = k * Math.PI / 24;
                // Recesses are centred midway between the tick start radius and the band's inner
                // ring.
                double[] at = polar(o, (c - 6.5 + bandR) / 2, theta);
                int ox = (int) Math.floor(at[0]);
                int oy = (int) Math.floor(at[1]);
                for (int dy = -4; dy <= 4; dy++) {
                    for (int dx = -4; dx <= 4; dx++) {
                        int d = Math.abs(dx) + Math.abs(dy);
                        if (d <= 4) {
                            // Clearing comes first in each texel, and later passes paint into the
                            // cleared diamond on top.
                            e.clear(ox + dx, oy + dy);
                        }
                        if (d == 3) {
                            e.groove(DEPTH_RIM).at(ox + dx, oy + dy);  // the diamond outline
                        }
                        if (d == 0) {
                            e.groove(2).at(ox + dx, oy + dy);         // the centre point
                        }
                    }
                }
            }
        }
        // 4. The inner stitch ring: three texels on, two off.
        List<double[]> stitchRing = ring(o, stitch);
        for (int i = 0; i < stitchRing.size(); i++) {
            if (i % 5 < 3) {
                e.groove(1).at((int) stitchRing.get(i)[0], (int) stitchRing.get(i)[1]);
            }
        }

        // 5. Rasterise the body and both pairs of wings.
        Bits body = new Bits(s, s);
        Bits fore = new Bits(s, s);
        Bits hind = new Bits(s, s);
        for (int y = 0; y < s; y++) {
            for (int x = 0; x < s; x++) {
                // thorax and head in design units
                double u = (x + 0.5 - tx) / scale;
                double v = (y + 0.5 - ty) / scale;
                double thoraxX = (u - THORAX[0]) / THORAX[2];
                double thoraxY = (v - THORAX[1]) / THORAX[3];
                boolean thorax = thoraxX * thoraxX + thoraxY * thoraxY < 1.0;
                boolean head = CharacterArt.hypot(u - HEAD[0], v - HEAD[1]) < HEAD[2];
                if (thorax || head) {
                    body.set(x, y);
                }
            }
        }
        // The wings are filled with the flag set to true and the abdomen with false; the flag's
        // meaning is not visible here.
        CharacterArt.scanPolygon(butterfly(ABDOMEN, tx, ty, scale, 1), body.plot, false);
        for (int side : new int[]{1, -1}) {
            CharacterArt.scanPolygon(butterfly(FOREWING, tx, ty, scale, side), fore.plot, true);
            CharacterArt.scanPolygon(butterfly(HINDWING, tx, ty, scale, side), hind.plot, true);
        }
        // 6. Wing outlines and the seam where the forewing overlaps the
        //    hindwing are grooved; the rest gets a sparse diagonal hatch.
        {
            int[][] around = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            int mid = (int) Math.floor(o);
            for (int y = 0; y < s; y++) {
                for (int x = 0; x < s; x++) {
                    if (!wing(fore, hind, body, x, y)) {
                        continue;
                    }
                    boolean rim = false;
                    boolean seam = false;
                    for (int[] n : around) {
                        int nx = x + n[0];
                        int ny = y + n[1];
                        // Texels next to the body are not rim, so no outline runs between wing and
                        // body.
                        rim |= !wing(fore, hind, body, nx, ny) && !body.has(nx, ny);
                        seam |= !fore.has(nx, ny) && hind.has(nx, ny);
                    }
                    // A seam is a texel in both wings beside a hindwing-only texel: the forewing's
                    // edge where it lies over the hindwing.
                    seam &= fore.has(x, y) && hind.has(x, y);
                    if (rim || seam) {
                        e.groove(2).at(x, y);
                        continue;
                    }
                    // Symmetric about the midline: forewings slant one way, hindwings the other.
                    int u = x > mid ? x - mid : mid - x;
                    double lane = fore.has(x, y)
                            ? CharacterArt.mod(u + y, HATCH)
                            : CharacterArt.mod(u - y, HATCH);
                    if (lane == 0) {
                        wash[y * s + x] = true;
                    }
                }
            }
        }
        // 7. Veins on ungrooved wing texels, then the crescents.
        for (int side : new int[]{1, -1}) {
            for (double[][] vein : VEINS) {
                double[] a = butterflyPoint(vein[0], tx, ty, scale, side);
                double[] b = butterflyPoint(vein[1], tx, ty, scale, side);
                CharacterArt.scanLine(a[0], a[1], b[0], b[1], (x, y) -> {
                    // Veins are laid only on wing texels that are not yet grooved, so outlines and
                    // seams stay as they are.
                    if (wing(fore, hind, body, x, y) && depth[y * s + x] == 0) {
                        e.groove(1).at(x, y);
                    }
                });
            }
            // each crescent is an arc with a highlight texel beside it
            for (double[] crescent : CRESCENTS) {
                double[] centre = butterflyPoint(crescent, tx, ty, scale, side);
                double r = crescent[2] * scale;
                double[][] points = new double[17][];
                for (int n = 0; n <= 16; n++) {
                    // An arc over 0.84 pi centred at pi/2 (below the centre), mirrored by side.
                    double a = Math.PI * (0.58 + 0.84 * n / 16.0);
                    points[n] = new double[]{centre[0] + side * r * StrictMath.cos(a),
                            centre[1] + r * StrictMath.sin(a)};
                }
                for (int[] p : chain(points)) {
                    if (e.inside(p[0], p[1]) && wing(fore, hind, body, p[0], p[1])) {
                        tint[p[1] * s + p[0]] = 1;
                    }
                    // The highlight sits one texel outward, by side, from each arc texel and can
                    // overwrite another texel's tint of 1.
                    if (e.inside(p[0] + side, p[1]) && wing(fore, hind, body, p[0] + side, p[1])) {
                        tint[p[1] * s + p[0] + side] = 2;
                    }
                }
            }
        }

        // 8. The body: a deep outline around a filled interior.
        boolean[] fill = new boolean[s * s];
        for (int y = 0; y < s; y++) {
            for (int x = 0; x < s; x++) {
                if (!body.has(x, y)) {
                    continue;
                }
                boolean open = false;
                for (int[] n : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                    open |= !body.has(x + n[0], y + n[1]);
                }
                if (open) {
                    e.groove(3).at(x, y);
                } else {
                    fill[y * s + x] = true;
                }
            }
        }

        // 9. Segment grooves across the body's interior.
        for (int v : SEGMENTS) {
            int y = (int) Math.floor(ty + v * scale);
            if (y < 0 || y >= s) {
                continue;
            }
            for (int x = 0; x < s; x++) {
                if (fill[y * s + x]) {
                    // The first segment, just below the thorax, is cut deep and the others mid.
                    e.groove(v == 2 ? DEPTH_RIM : 2).at(x, y);
                }
            }
        }

        // 10. Antennae: a quadratic curve ending in a round club.
        for (int side : new int[]{1, -1}) {
            double[] p0 = butterflyPoint(ANTENNA_BASE, tx, ty, scale, side);
            double[] p1 = butterflyPoint(ANTENNA_BEND, tx, ty, scale, side);
            double[] p2 = butterflyPoint(ANTENNA_TIP, tx, ty, scale, side);
            double[][] points = new double[13][];
            for (int n = 0; n <= 12; n++) {
                double t = n / 12.0;
                double a = (1 - t) * (1 - t);
                double b = 2 * (1 - t) * t;
                double d = t * t;
                points[n] = new double[]{a * p0[0] + b * p1[0] + d * p2[0],
                        a * p0[1] + b * p1[1] + d * p2[1]};
            }
            for (int[] p : chain(points)) {
                // Antenna texels inside the body mask are skipped.
                if (!body.has(p[0], p[1])) {  // the stem hides under the body
                    e.groove(2).at(p[0], p[1]);
                }
            }
            // The club is never smaller than ANTENNA_CLUB texels, even at small scales.
            double club = Math.max(ANTENNA_CLUB, ANTENNA_CLUB * scale * 0.8);
            for (int y = (int) Math.floor(p2[1] - club - 1); y <= (int) Math.ceil(p2[1] + club); y++) {
                for (int x = (int) Math.floor(p2[0] - club - 1); x <= (int) Math.ceil(p2[0] + club); x++) {
                    if (CharacterArt.hypot(x + 0.5 - p2[0], y + 0.5 - p2[1]) < club) {
                        e.groove(DEPTH_RIM).at(x, y);
                    }
                }
            }
        }

        // 11. The device roundel at the top, cleared out of the band.
        for (int y = (int) Math.floor(mdY - mdR - 2); y <= (int) Math.ceil(mdY + mdR + 2); y++) {
            for (int x = (int) Math.floor(mdX - mdR - 2); x <= (int) Math.ceil(mdX + mdR + 2); x++) {
                // Clears a disc 1.6 texels wider than the roundel, wiping out band ticks and rings
                // before the roundel is drawn.
                if (CharacterArt.hypot(x + 0.5 - mdX, y + 0.5 - mdY) < mdR + 1.6) {
                    e.clear(x, y);
                }
            }
        }
        CharacterArt.scanCircle(mdX, mdY, mdR, e.groove(3));
        // a short stem below the roundel ending in a crossbar
        int colTie = (int) Math.floor(o);
        int stemFrom = (int) Math.ceil(mdY + mdR);
        int stemTo = stemFrom + 7;
        for (int y = stemFrom; y <= stemTo; y++) {
            e.groove(2).at(colTie, y);
        }
        for (int x = colTie - 2; x <= colTie + 2; x++) {
            e.groove(2).at(x, stemTo);
        }

        String[] ss;
        // A null or unknown race draws the plain form device.
        if (race == null) {
            ss = DEVICE_FORM;
        } else{
            switch (race) {
                case "shinigami" ->
                    ss = DEVICE_SHINIGAMI;
                case "quincy" ->
                    ss = DEVICE_QUINCY;
                case "hollow" ->
                    ss = DEVICE_HOLLOW;
                default ->
                    ss = DEVICE_FORM;};
        }
        String[] device = ss;
        // Offsets the 11-by-11 device grid by 5, so its middle cell sits on the roundel's centre
        // texel.
        int ox = (int) Math.floor(mdX) - 5;
        int oy = (int) Math.floor(mdY) - 5;
        for (int gy = 0; gy < device.length; gy++) {
            for (int gx = 0; gx < device[gy].length(); gx++) {
                char ch = device[gy].charAt(gx);
                if (ch == '#') {
                    e.groove(DEPTH_RIM).at(ox + gx, oy + gy);
                } else if (ch == '+') {
                    e.groove(1).at(ox + gx, oy + gy);
                }
            }
        }

        CharacterArt.Texels tex = new CharacterArt.Texels(s, s);
        for (int y = 0; y < s; y++) {
            for (int x = 0; x < s; x++) {
                int i = y * s + x;
                // Priority is crescent tint, then groove, then the light edge, then body fill,
                // then hatch; each texel gets only the first that applies.
                if (tint[i] != 0) {
                    tex.put(x, y, tint[i] == 1 ? CharacterArt.CRESCENT : CharacterArt.CRESCENT_LIGHT, CRESCENT_ALPHA);
                } else if (depth[i] != 0) {
                    tex.put(x, y, HALL_INK, ENGRAVE[depth[i]]);
                } else if (e.depth(x - 1, y) >= DEPTH_FACE
                        || e.depth(x, y - 1) >= DEPTH_FACE) {
                    // a light edge below and right of mid and deep grooves
                    tex.put(x, y, CharacterArt.PAPER, WAX_ALPHA);
                } else if (fill[i]) {
                    tex.put(x, y, HALL_INK, BODY_ALPHA);
                } else if (wash[i]) {
                    tex.put(x, y, HALL_INK, HATCH_ALPHA);
                }
            }
        }
        return tex;
    }

    /** The emblem's mutable groove state, bundled with its bounds checks. */
    private record Emblem(int size, int[] depth, boolean[] wash, int[] tint) {

            boolean inside(int x, int y) {
                return x >= 0 && y >= 0 && x < size && y < size;
            }

            int depth(int x, int y) {
                return inside(x, y) ? depth[y * size + x] : 0;
            }

            CharacterArt.Plot groove(int level) {
                return (x, y) -> {
                    if (inside(x, y)) {
                        // Grooves only deepen; painting a shallower level never lightens an
                        // existing groove.
                        depth[y * size + x] = Math.max(depth[y * size + x], level);
                    }
                };
            }

            void clear(int x, int y) {
                if (inside(x, y)) {
                    depth[y * size + x] = 0;
                    wash[y * size + x] = false;
                    tint[y * size + x] = 0;
                }
            }
    }

    /** Perimeter texels of a circle as {x, y, angle}, sorted by angle from the top. */
    private static List<double[]> ring(double o, double r) {
        List<double[]> out = new ArrayList<>();
        CharacterArt.scanCircle(o, o, r,
                (x, y) -> out.add(new double[]{x, y,
                    CharacterArt.mod(StrictMath.atan2(x + 0.5 - o, -(y + 0.5 - o)), 2 * Math.PI)}));
        out.sort((a, b) -> {
            double d = a[2] - b[2];
            return d < 0.0 ? -1 : d > 0.0 ? 1 : 0;
        });
        return out;
    }

    private static double[] polar(double o, double r, double theta) {
        // Theta 0 points up and grows clockwise, because y increases downward.
        return new double[]{o + r * StrictMath.sin(theta), o - r * StrictMath.cos(theta)};
    }

    private static double[] butterflyPoint(double[] p, double tx, double ty, double scale, int side) {
        return new double[]{tx + side * p[0] * scale, ty + p[1] * scale};
    }

    private static double[][] butterfly(double[][] outline, double tx, double ty, double scale, int side) {
        double[][] out = new double[outline.length][];
        for (int i = 0; i < outline.length; i++) {
            out[i] = butterflyPoint(outline[i], tx, ty, scale, side);
        }
        return out;
    }

    private static boolean wing(Bits fore, Bits hind, Bits body, int x, int y) {
        return (fore.has(x, y) || hind.has(x, y)) && !body.has(x, y);
    }

    // ---------------------------------------------------------------------
    //  Journey rail + destination butterfly
    // ---------------------------------------------------------------------
    static final int RAIL_COLS = 15;
    static final int RAIL_X = (RAIL_COLS - 1) / 2;  // the rail's centre column
    /** Length of the fade-in above the first node. */
    private static final int RAIL_RUN = 30;
    /** Preferred gap between the last node and the butterfly. */
    private static final int RAIL_GAP = 24;

    /**
     * The butterfly at the end of the rail. X wing, c/C crescent, a antenna,
     * b body, - wing crossbar, . empty.
     */
    private static final String[] RAIL_BUTTERFLY = {"XX...a...a...XX", "XXX...a.a...XXX", ".XXXX..b..XXXX.",
            ".XXXXX.b.XXXXX.", "..XXXXXbXXXXX..", "..XXXXXbXXXXX..", "....---b---....", "...XXXXbXXXX...",
            "..XXcXXbXXcXX..", "...XXCXbXCXX...", "...XcX.b.XcX...", "....XX...XX....", "....X.....X...."};

    static NativeImage railTrack(int rows, int[] nodes, int selected, boolean complete) {
        return railTrackTexels(rows, nodes, selected, complete).toImage();
    }

    static CharacterArt.Texels railTrackTexels(int rows, int[] nodes, int selected) {
        return railTrackTexels(rows, nodes, selected, false);
    }

    /**
     * The rail: lit up to the selected node (or all the way to the butterfly
     * when complete), dim beyond it, with a node marker at every row in nodes.
     */
    static CharacterArt.Texels railTrackTexels(int rows, int[] nodes, int selected, boolean complete) {
        CharacterArt.Texels tex = new CharacterArt.Texels(RAIL_COLS, rows);
        int h = tex.height;
        // The nodes are copied before sorting, so the caller's array is left untouched; null
        // counts as no nodes.
        int[] list = nodes == null ? new int[0] : nodes.clone();
        Arrays.sort(list);
        int first = list.length > 0 ? list[0] : 0;
        int lastNode = list.length > 0 ? list[list.length - 1] : 0;
        // Prefers RAIL_GAP below the last node, pulls up to leave room for the glyph and 10 rows
        // under it, but never closer than 8 rows; with h = 200 and lastNode = 150, min(177, 174) =
        // 174, so the glyph starts at row 174.
        int butterflyTop = Math.max(lastNode + 8, Math.min(h - RAIL_BUTTERFLY.length - 10, lastNode + RAIL_GAP));
        int top = first - RAIL_RUN;
        int bottom = butterflyTop + RAIL_BUTTERFLY.length + 15;
        // Complete puts sel past every node so all of them draw as done; otherwise selected is
        // clamped to a valid index, and no nodes gives -1.
        int sel = complete ? list.length : list.length > 0 ? Math.max(0, Math.min(list.length - 1, selected)) : -1;
        int selRow = complete ? butterflyTop : sel >= 0 ? list[sel] : -1;
        int x = RAIL_X;
        for (int y = Math.max(0, top); y < Math.min(h, bottom); y++) {
            if (y < first) {
                // fade in above the first node
                double a = CharacterArt.dither(CharacterArt.smooth((y - top) / (double) RAIL_RUN), 4, x, y);
                if (a > 0.0) {
                    tex.put(x, y, CharacterArt.REIATSU, a);
                }
            } else if (y <= selRow) {
                // travelled: solid with a faint glow either side
                tex.put(x, y, CharacterArt.REIATSU);
                for (int side : new int[]{-1, 1}) {
                    double a = 0.32 * CharacterArt.dither(0.5, 2, x + side, y);
                    if (a > 0.0) {
                        tex.put(x + side, y, CharacterArt.REIATSU, a);
                    }
                }
            } else if (y <= lastNode) {
                tex.put(x, y, CharacterArt.SILVER_DIM, 0.75);
            } else if (complete && y < butterflyTop + RAIL_BUTTERFLY.length) {
                tex.put(x, y, CharacterArt.REIATSU);
            } else if (y < butterflyTop + RAIL_BUTTERFLY.length) {
                tex.put(x, y, CharacterArt.SILVER_DIM,
                        0.75 * CharacterArt.dither(1.0 - 0.3 * (y - lastNode) / Math.max(1, butterflyTop - lastNode),
                                4, x, y));
            } else {
                // fade out below the butterfly
                double a = 0.55 * CharacterArt.dither(1.0
                        - CharacterArt.smooth((y - butterflyTop - RAIL_BUTTERFLY.length) / 15.0), 4, x, y);
                if (a > 0.0) {
                    tex.put(x, y, CharacterArt.SILVER_DIM, a);
                }
            }
        }
        for (int i = 0; i < list.length; i++) {
            // The selected node is skipped here and drawn last as "here", on top of its
            // neighbours; when complete, sel equals the node count, so every node is drawn as
            // done.
            if (i != sel) {
                railNode(tex, x, list[i], i < sel ? "done" : "ahead");
            }
        }
        if (sel >= 0 && !complete) {
            railNode(tex, x, selRow, "here");
        }
        // x - RAIL_X is 0, since the glyph is as wide as the rail image.
        paintButterfly(tex, RAIL_BUTTERFLY, x - RAIL_X, butterflyTop);
        if (complete) {
            // the reached butterfly lights its antennae and body
            for (int gy = 0; gy < RAIL_BUTTERFLY.length; gy++) {
                for (int gx = 0; gx < RAIL_BUTTERFLY[gy].length(); gx++) {
                    char key = RAIL_BUTTERFLY[gy].charAt(gx);
                    if (key == 'a') {
                        tex.put(x - RAIL_X + gx, butterflyTop + gy, CharacterArt.REI_BRIGHT);
                    } else if (key == 'b') {
                        tex.put(x - RAIL_X + gx, butterflyTop + gy, CharacterArt.REIATSU);
                    }
                }
            }
        }
        return tex;
    }

    /** A diamond node marker; state is "done", "ahead" or "here". */
    private static void railNode(CharacterArt.Texels tex, int x, int y, String state) {
        boolean here = state.equals("here");
        boolean ahead = state.equals("ahead");
        // The selected node is one texel larger, a diamond of Manhattan radius 4.
        int edge = here ? 4 : 3;
        for (int dy = -edge; dy <= edge; dy++) {
            for (int dx = -edge; dx <= edge; dx++) {
                int d = Math.abs(dx) + Math.abs(dy);
                if (d <= edge) {
                    int[] colour;
                    if (d == edge) {
                        // bevelled rim, lit on the upper half
                        colour = dy <= 0 ? ahead ? CharacterArt.SILVER_DIM : CharacterArt.PAPER
                                : ahead ? SILVER_LOW : CharacterArt.SILVER;
                    } else if (d == edge - 1) {
                        colour = CharacterArt.INK;
                    } else if (ahead) {
                        colour = CharacterArt.FIELD;
                    } else if (here) {
                        colour = d == 0 ? CharacterArt.REI_BRIGHT : CharacterArt.ACCENT;
                    } else {
                        colour = d == 0 ? CharacterArt.REI_BRIGHT : CharacterArt.REIATSU;
                    }
                    tex.put(x + dx, y + dy, colour);
                }
            }
        }
        if (here) {
            // pointer dots either side of the selected node
            for (int side : new int[]{-1, 1}) {
                tex.put(x + side * (edge + 2), y, CharacterArt.REI_BRIGHT);
                tex.put(x + side * (edge + 3), y, CharacterArt.REIATSU);
            }
        }
    }

    private static void paintButterfly(CharacterArt.Texels tex, String[] glyph, int x0, int y0) {
        for (int gy = 0; gy < glyph.length; gy++) {
            for (int gx = 0; gx < glyph[gy].length(); gx++) {
                char key = glyph[gy].charAt(gx);
                int[] colour;
                switch (key) {
                    case '-', 'b' -> colour = CharacterArt.INK;
                    case 'C' -> colour = CharacterArt.CRESCENT_LIGHT;
                    case 'X' -> {
                        // wing texels are lighter on top edges and darker on bottom edges
                        boolean up = isWing(glyph, gx, gy - 1);
                        boolean down = isWing(glyph, gx, gy + 1);
                        // A wing texel with open space above is lit, and one with open space below
                        // is dimmed.
                        colour = !up && down ? CharacterArt.OFFWHITE
                                : up && !down ? CharacterArt.SILVER_DIM : CharacterArt.SILVER;
                    }
                    case 'a' -> colour = CharacterArt.SILVER_DIM;
                    case 'c' -> colour = CharacterArt.CRESCENT;
                    default -> colour = null;
                }
                if (colour != null) {
                    tex.put(x0 + gx, y0 + gy, colour);
                }
            }
        }
    }

    private static boolean isWing(String[] glyph, int gx, int gy) {
        if (gy >= 0 && gy < glyph.length && gx >= 0 && gx < glyph[gy].length()) {
            char key = glyph[gy].charAt(gx);
            return key == 'X' || key == 'c' || key == 'C';
        }
        return false;
    }
}
