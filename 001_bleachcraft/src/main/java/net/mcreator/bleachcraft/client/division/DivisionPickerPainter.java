/*
 * Rasterises the division picker into two 480×270 ARGB layers: a board layer and an overlay layer.
 * Text is not rasterised; it is collected as TextRun records for the caller to draw. paint draws
 * the board first: the outer case, the title plate, thirteen cards, the detail scroll for the
 * selected division and the key hints. It then draws the confirmation dialog or stamp onto the
 * overlay, but only in CONFIRM or STAMP mode. All texture comes from threshold, a hash of pixel
 * coordinates, so the same state and time always give the same pixels. Animation depends only on
 * now minus the state's openedAt and modeAt times.
 */
package net.mcreator.bleachcraft.client.division;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Per-pixel rasteriser for the Division Picker screen. Every surface (wood, lacquer, brocade,
 * silk, paper, gold fittings) is computed dot by dot into ARGB layers; text is collected as
 * {@link TextRun}s for the caller to draw.
 */
public final class DivisionPickerPainter {

    /**
     * Not instantiable; callers use paint, wrap and threshold statically.
     */
    private DivisionPickerPainter() {
    }

    // -- palette --------------------------------------------------------------------------

    static final int[] INK = {18, 17, 22};
    /**
     * Colours are three-element {red, green, blue} arrays with channels in 0..255. mix, darken and
     * lighten return new arrays and never write into these constants.
     */
    static final int[] LACQUER = {27, 21, 26};
    static final int[] LACQUER_GRAIN = {36, 27, 31};
    static final int[] LACQUER_GLOSS = {50, 40, 46};
    static final int[] MEDALLION_FIELD = {22, 16, 20};
    static final int[] PAPER = {236, 228, 208};
    static final int[] PAPER_LIT = {246, 240, 224};
    static final int[] WASH = {194, 182, 160};
    static final int[] WASH_RED = {236, 184, 164};
    static final int[] STROKE = {168, 156, 138};
    static final int[] SUMI = {30, 26, 30};
    static final int[] SUMI_LIT = {46, 40, 44};
    static final int[] SUMI_SHADE = {20, 17, 21};
    static final int[] SUMI_DRY = {80, 72, 72};
    static final int[] BLEED = {150, 140, 128};
    static final int[] GOLD = {214, 170, 72};
    static final int[] GOLD_LIT = {255, 226, 140};
    static final int[] GOLD_DARK = {124, 88, 36};
    static final int[] GOLD_EDGE = {70, 48, 22};
    static final int[] RED = {200, 48, 40};
    static final int[] RED_DARK = {140, 26, 26};
    static final int[] BROCADE = {112, 24, 32};
    static final int[] SILK = {40, 50, 84};
    static final int[] SILK_PALE = {62, 74, 112};
    static final int[] MOTIF = {150, 128, 84};
    static final int[] WOOD = {92, 56, 38};
    static final int[] PLATE_WOOD = {66, 40, 32};
    static final int[] CREAM = {242, 236, 220};
    static final int[] SILVER = {176, 182, 196};
    static final int[] TEXT_INK = {40, 32, 34};
    static final int[] TEXT_GREY = {116, 104, 98};
    static final int[] KEY_GROUND = {34, 34, 42};
    static final int[] BACK_GROUND = {52, 46, 54};

    // Bevel ramps: lit, body, shade.
    static final int[][] WOOD_RIM = {{118, 80, 56}, {76, 48, 34}, {42, 26, 22}};
    /**
     * A ramp's slots are read by bevel as index 0 lit, 1 body, 2 shade, so every ramp here must
     * keep that order.
     */
    static final int[][] GOLD_RIM = {GOLD_LIT, GOLD, GOLD_DARK};
    static final int[][] RED_RIM = {{240, 112, 84}, {198, 46, 38}, {116, 20, 22}};
    static final int[][] BRONZE_RIM = {{200, 160, 92}, {150, 114, 58}, {82, 58, 30}};
    static final int[][] SILVER_RIM = {{214, 220, 230}, {146, 152, 168}, {80, 84, 98}};
    static final int[][] SILK_RIM = {{96, 108, 150}, {52, 62, 98}, {22, 26, 46}};

    // -- colour helpers -------------------------------------------------------------------

    static int clamp(int v) {
        // Applied to each channel in dot before shifting, so an out-of-range value cannot spill
        // into a neighbouring byte of the ARGB word.
        return v < 0 ? 0 : Math.min(255, v);
    }

    static int pack(int[] c) {
        // Packs RGB with a zero alpha byte and without clamping; GOLD {214, 170, 72} packs to
        // 0xD6AA48. Used only for TextRun colours.
        return c[0] << 16 | c[1] << 8 | c[2];
    }

    static int[] mix(int[] a, int[] b, double t) {
        // Linear interpolation per channel, rounded: t = 0 gives a, t = 1 gives b. mix(GOLD_LIT,
        // GOLD, 0.5) gives {235, 198, 106}.
        return new int[]{(int) Math.round(a[0] + (b[0] - a[0]) * t), (int) Math.round(a[1] + (b[1] - a[1]) * t),
                (int) Math.round(a[2] + (b[2] - a[2]) * t)};
    }

    static int[] darken(int[] c, double k) {
        // Scales each channel toward black by the fraction k. bevel's edge colour for GOLD_RIM is
        // darken({124, 88, 36}, 0.4) = {74, 53, 22}.
        return new int[]{(int) Math.round(c[0] * (1.0 - k)), (int) Math.round(c[1] * (1.0 - k)),
                (int) Math.round(c[2] * (1.0 - k))};
    }

    static int[] lighten(int[] c, double k) {
        // Moves each channel toward 255 by the fraction k. The seal's light red is lighten({200,
        // 48, 40}, 0.18) = {210, 85, 79}.
        return new int[]{(int) Math.round(c[0] + (255 - c[0]) * k), (int) Math.round(c[1] + (255 - c[1]) * k),
                (int) Math.round(c[2] + (255 - c[2]) * k)};
    }

    /** Deterministic per-coordinate noise in [0, 1), hashed from the pixel position. */
    public static double threshold(int x, int y) {
        // Integer multiplication wraps in 32 bits, so this mixes both coordinates without overflow
        // checks. Callers add small offsets to x or y, such as +131 or +17, to read an
        // independent-looking noise field at the same pixel.
        int h = x * 73856093 ^ y * 19349663;
        h = (h ^ h >>> 13) * 1540483477;
        h ^= h >>> 15;
        // The mask reads h as an unsigned 32-bit value and divides by 2^32, so the result lies in
        // [0, 1). Because nothing depends on time, textures stay still across frames.
        return (h & 0xffffffffL) / 4.294967296E09;
    }

    // -- types ----------------------------------------------------------------------------

    /** One run of text to be drawn by the caller on top of the layer's pixels. */
    public record TextRun(String text, double x, double y, int rgb,
                          boolean shadow, int align, double alpha) {
    }

    /** The board layer and the overlay layer drawn above it. */
    public record Frame(Layer board, Layer over) {
    }

    /** A 480×270 ARGB pixel field plus the text runs laid over it. */
    public static final class Layer {
        /**
         * Row-major: pixel (x, y) is at index y * 480 + x. It starts all zero, so a fresh layer is
         * fully transparent.
         */
        public final int[] argb = new int[480 * 270];
        /**
         * Runs are kept in the order they were added, so later runs are listed after earlier ones.
         */
        public final List<TextRun> texts = new ArrayList<>();

        /** Alpha-composites a colour over one pixel; fully opaque writes replace it. */
        void dot(int x, int y, int[] rgb, double a) {
            // Off-layer pixels and non-positive alpha are ignored. Shapes may therefore extend
            // past the 480×270 edges and are clipped here.
            if (x < 0 || y < 0 || x >= 480 || y >= 270 || a <= 0.0) {
                return;
            }
            int i = y * 480 + x;
            // An opaque write discards whatever the pixel held, including its alpha.
            if (a >= 1.0) {
                argb[i] = 0xFF000000 | (clamp(rgb[0]) << 16) | (clamp(rgb[1]) << 8) | clamp(rgb[2]);
                return;
            }
            int d = argb[i];
            // Source-over compositing with straight (non-premultiplied) alpha: the output alpha is
            // oa = a + da·(1 − a). Over a transparent pixel, a = 0.55 gives oa = 0.55, the source
            // colour unchanged and a stored alpha of 140.
            double da = ((d >>> 24) & 0xFF) / 255.0;
            double oa = a + da * (1.0 - a);
            if (oa <= 0.0) {
                return;
            }
            // Each colour is a sum weighted by alpha and then divided by oa. Over an opaque pixel
            // (da = 1) this reduces to src·a + dst·(1 − a).
            int r = (int) Math.round((rgb[0] * a + ((d >> 16) & 0xFF) * da * (1.0 - a)) / oa);
            int g = (int) Math.round((rgb[1] * a + ((d >> 8) & 0xFF) * da * (1.0 - a)) / oa);
            int b = (int) Math.round((rgb[2] * a + (d & 0xFF) * da * (1.0 - a)) / oa);
            int al = (int) Math.round(oa * 255.0);
            argb[i] = (clamp(al) << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
        }

        /**
         * Opaque convenience overload.
         */
        void dot(int x, int y, int[] rgb) {
            dot(x, y, rgb, 1.0);
        }

        void rect(int x, int y, int w, int h, int[] rgb, double a) {
            // The loop bounds are clipped to the layer first, so a box partly off screen costs
            // nothing outside it. Zero or negative w or h draws nothing.
            for (int yy = Math.max(0, y); yy < Math.min(270, y + h); yy++) {
                for (int xx = Math.max(0, x); xx < Math.min(480, x + w); xx++) {
                    dot(xx, yy, rgb, a);
                }
            }
        }

        void rect(int x, int y, int w, int h, int[] rgb) {
            rect(x, y, w, h, rgb, 1.0);
        }

        /** A one-pixel frame with diagonally cut corners. */
        void frame(int x, int y, int w, int h, int[] rgb, double a, int cut) {
            // Each straight edge is shortened by cut at both ends, and the loop below joins the
            // ends diagonally. With cut = 1 the loop does not run, so each corner pixel is left
            // empty.
            rect(x + cut, y, w - cut * 2, 1, rgb, a);
            rect(x + cut, y + h - 1, w - cut * 2, 1, rgb, a);
            rect(x, y + cut, 1, h - cut * 2, rgb, a);
            rect(x + w - 1, y + cut, 1, h - cut * 2, rgb, a);
            // Corner diagonals.
            for (int i = 1; i < cut; i++) {
                dot(x + i, y + cut - i, rgb, a);
                dot(x + w - 1 - i, y + cut - i, rgb, a);
                dot(x + i, y + h - 1 - cut + i, rgb, a);
                dot(x + w - 1 - i, y + h - 1 - cut + i, rgb, a);
            }
        }

        /** A bevelled rim of thickness {@code t} with cut corners, shaded from the ramp. */
        void bevel(int x, int y, int w, int h, int t, int[][] ramp, int cut, boolean grain) {
            int[] lit = ramp[0];
            int[] body = ramp[1];
            int[] shade = ramp[2];
            // edge colours the outermost ring (d == 0). lip is the half-lit colour used for the
            // innermost bottom and right ring when t > 2.
            int[] edge = darken(shade, 0.4);
            int[] lip = mix(lit, body, 0.5);
            for (int yy = 0; yy < h; yy++) {
                for (int xx = 0; xx < w; xx++) {
                    // ex and ey are the distances to the nearest vertical and horizontal edges.
                    // Together with cut they give each pixel's depth into the rim.
                    int ex = Math.min(xx, w - 1 - xx);
                    int ey = Math.min(yy, h - 1 - yy);
                    // In rows clear of the top and bottom rims and of the corner cuts, reaching
                    // column t jumps to w − t − 1. The loop increment then lands on the right rim,
                    // and the interior is left untouched.
                    if (ey >= t && ey >= cut && xx == t && w - t > xx) {
                        // Skip the interior of this row.
                        xx = w - t - 1;
                    } else if (ex + ey >= cut) {
                        // d is the ring index, measured from the outer edge or from the diagonal
                        // cut, whichever is nearer. With t = 3 and cut = 4, pixel (2, 2) has ex =
                        // ey = 2, so d = min(2, 0) = 0 and it takes the edge colour along the
                        // diagonal.
                        int d = Math.min(Math.min(ex, ey), ex + ey - cut);
                        if (d < t) {
                            // across marks the top and bottom bands. near selects their upper
                            // half, or the left half for the side bands, so light falls from the
                            // top left.
                            boolean across = ey <= ex;
                            boolean near = across ? yy * 2 < h : xx * 2 < w;
                            int[] c;
                            if (d == 0) {
                                c = edge;
                            } else if (d == t - 1 && t > 2) {
                                c = near ? shade : lip;
                            } else {
                                c = near ? lit : body;
                            }
                            if (grain && d > 0) {
                                // Noise is sampled in 4-pixel runs along the band's length, x for
                                // the top and bottom bands and y for the sides, so the grain
                                // streaks follow the rim. About 20% of pixels darken and 7%
                                // lighten; the outer edge ring is never grained.
                                double g = across ? threshold(Math.floorDiv(x + xx, 4), y + yy)
                                        : threshold(x + xx, Math.floorDiv(y + yy, 4));
                                if (g < 0.2) {
                                    c = darken(c, 0.14);
                                } else if (g > 0.93) {
                                    c = lighten(c, 0.1);
                                }
                            }
                            dot(x + xx, y + yy, c);
                        }
                    }
                }
            }
        }

        /** Paper with fibres, specks and a shaded border and foot. */
        void washi(int x, int y, int w, int h, int[] base) {
            // Colours are derived once per call rather than per pixel.
            int[] fibre = lighten(base, 0.5);
            int[] grain = lighten(base, 0.2);
            int[] speck = darken(base, 0.14);
            int[] shade = darken(base, 0.08);
            int[] deep = darken(base, 0.16);
            for (int yy = 0; yy < h; yy++) {
                for (int xx = 0; xx < w; xx++) {
                    int px = x + xx;
                    int py = y + yy;
                    double t = threshold(px, py);
                    int[] c = base;
                    // Precedence makes this px + ((py * 3) % 8), so the 4-pixel horizontal fibre
                    // dashes are staggered row by row. About 7% of dashes become fibres, and
                    // fibres take priority over specks and grain.
                    if (threshold(Math.floorDiv(px + py * 3 % 8, 4), py * 5 + 11) < 0.07) {
                        c = fibre;
                    } else if (t > 0.975) {
                        c = speck;
                    } else if (t < 0.16) {
                        c = grain;
                    }
                    // e is the distance to the nearest edge; foot is the distance to the bottom
                    // row.
                    int e = Math.min(Math.min(xx, yy), Math.min(w - 1 - xx, h - 1 - yy));
                    int foot = h - 1 - yy;
                    // A second, offset noise field keeps the shading independent of the speck
                    // pattern above.
                    double v = threshold(px + 131, py + 71);
                    // The border darkens with probability (4 − e)·0.2: 80% at e = 0 (using deep),
                    // then 60%, 40% and 20% (using shade). This overrides fibres and specks.
                    if (e < 4 && v < (4 - e) * 0.2) {
                        c = e == 0 ? deep : shade;
                    } else if (foot * 3 < h && v < (1.0 - foot * 3.0 / h) * 0.45) {
                        c = shade;
                    }
                    dot(px, py, c);
                }
            }
        }

        /** Dark lacquer with streaked grain, diagonal gloss bands and a top-left inner shadow. */
        void lacquer(int x, int y, int w, int h) {
            int[] shadow = darken(LACQUER, 0.4);
            for (int yy = 0; yy < h; yy++) {
                // Each 3-row band gets an offset in 0..60, so the 61-pixel grain streaks are
                // staggered between bands.
                int o = (int) Math.floor(threshold(9, Math.floorDiv(y + yy, 3)) * 61.0);
                for (int xx = 0; xx < w; xx++) {
                    int px = x + xx;
                    int py = y + yy;
                    double t = threshold(px, py);
                    int[] c = LACQUER;
                    // Columns where (px + o) % 61 < 16 streak, each with a 55% chance.
                    if ((px + o) % 61 < 16 && t < 0.55) {
                        c = LACQUER_GRAIN;
                    }
                    // 2px − 3py is constant along diagonals, so this makes slanted gloss bands 40
                    // of every 360 units wide. The +3000 keeps the value non-negative anywhere on
                    // the 480×270 field, since the minimum is −807 at py = 269.
                    int gl = (px * 2 - py * 3 + 3000) % 360;
                    if (gl < 40 && threshold(px + 11, py + 13) < 0.3) {
                        c = LACQUER_GLOSS;
                    }
                    // Only the distances to the top and left edges are used, so the inner shadow
                    // sits top-left. Its chance is 90%, 60% and 30% for the first three rows and
                    // columns.
                    int e = Math.min(xx, yy);
                    if (e < 3 && threshold(px + 5, py + 23) < (3 - e) * 0.3) {
                        c = shadow;
                    }
                    dot(px, py, c);
                }
            }
        }

        /** Horizontal wood grain. */
        void wood(int x, int y, int w, int h, int[] base) {
            int[] dark = darken(base, 0.24);
            int[] light = lighten(base, 0.1);
            for (int yy = 0; yy < h; yy++) {
                // Each 2-row band gets an offset in 0..46 that shifts its 47-pixel grain period.
                int o = (int) Math.floor(threshold(5, Math.floorDiv(y + yy, 2)) * 47.0);
                for (int xx = 0; xx < w; xx++) {
                    int px = x + xx;
                    int py = y + yy;
                    // Within each 47-pixel period, positions 0..9 are dark at 75% density and
                    // 25..28 are a solid light streak.
                    int s = (px + o) % 47;
                    int[] c = base;
                    if (s < 10 && threshold(px, py) < 0.75) {
                        c = dark;
                    } else if (s > 24 && s < 29) {
                        c = light;
                    }
                    dot(px, py, c);
                }
            }
        }

        /** A brocade border band of the given width with a gold lattice. */
        void brocade(int x, int y, int w, int h, int band) {
            int[] deep = darken(BROCADE, 0.24);
            for (int yy = 0; yy < h; yy++) {
                for (int xx = 0; xx < w; xx++) {
                    // Same interior skip as bevel: at column band in an interior row, xx jumps so
                    // the next iteration starts the right-hand band.
                    if (xx >= band && yy >= band && xx < w - band && yy < h - band) {
                        // Skip the interior of this row.
                        xx = w - band - 1;
                    } else {
                        int px = x + xx;
                        int py = y + yy;
                        // u and v are coordinates along the two diagonals, modulo 6. The +6000
                        // keeps v non-negative for on-screen pixels.
                        int u = (px + py) % 6;
                        int v = (px - py + 6000) % 6;
                        // Alternate rows use the deeper red, giving a woven stripe.
                        int[] c = py % 2 == 0 ? BROCADE : deep;
                        // A pixel on either diagonal line (u or v zero) is lattice gold, 60% GOLD
                        // and otherwise GOLD_DARK. A cell's centre, where u == 3 and v == 3 (for
                        // example px = 3, py = 0), gets a GOLD_LIT dot.
                        if (u != 0 && v != 0) {
                            if (u == 3 && v == 3) {
                                c = GOLD_LIT;
                            }
                        } else {
                            c = threshold(px, py) < 0.6 ? GOLD : GOLD_DARK;
                        }
                        dot(px, py, c);
                    }
                }
            }
        }

        /** Twill silk with a small repeating motif. */
        void silk(int x, int y, int w, int h, int[] ground) {
            int[] deep = darken(ground, 0.22);
            int[] sheen = lighten(ground, 0.12);
            for (int yy = 0; yy < h; yy++) {
                for (int xx = 0; xx < w; xx++) {
                    int px = x + xx;
                    int py = y + yy;
                    // Every third diagonal is deep, giving the twill; 10% of pixels then get
                    // sheen.
                    int[] c = (px + py) % 3 == 0 ? deep : ground;
                    if (threshold(px, py) < 0.1) {
                        c = sheen;
                    }
                    // Motif tiles are 8×8, and every other 8-row band is shifted 4 columns (a
                    // half-drop). For py = 11 the shift is 4, so the motif lands where px % 8 is 7
                    // or 0.
                    int mx = (px + Math.floorDiv(py, 8) % 2 * 4) % 8;
                    int my = py % 8;
                    // The motif is a two-pixel dash on row 3 of each tile, drawn over twill and
                    // sheen.
                    if (my == 3 && (mx == 3 || mx == 4)) {
                        c = MOTIF;
                    }
                    dot(px, py, c);
                }
            }
        }

        /** A round gold stud with a highlight. */
        void stud(double cx, double cy, double r) {
            // The body disc is 0.7 smaller and shifted up-left by 0.3, so more of the dark edge
            // shows at the bottom right.
            disc(cx, cy, r, GOLD_EDGE, 1.0);
            disc(cx - 0.3, cy - 0.3, r - 0.7, GOLD, 1.0);
            // A single highlight pixel, up-left of the centre by 0.4 r.
            dot((int) Math.floor(cx - r * 0.4), (int) Math.floor(cy - r * 0.4), GOLD_LIT);
        }

        private static boolean inL(int a, int b, int len, int thick) {
            // True inside the len×len square and within thick of either local axis. This is an L
            // whose arms run along the a = 0 and b = 0 sides.
            return a >= 0 && b >= 0 && a < len && b < len && (a < thick || b < thick);
        }

        /** An L-shaped gold corner fitting, mirrored by the signs {@code sx}/{@code sy}. */
        void fitting(int x, int y, int len, int thick, int sx, int sy) {
            // Local (lx, ly) maps to the screen as (x + sx·lx, y + sy·ly), so with negative signs
            // the L grows left or up from a right or bottom corner.
            for (int ly = 0; ly < len; ly++) {
                for (int lx = 0; lx < len; lx++) {
                    if (inL(lx, ly, len, thick)) {
                        int[] c = GOLD;
                        // Subtracting sx or sy in local space always tests the screen pixel to the
                        // left or above. A pixel missing either neighbour is lit; one with both,
                        // but missing the right or lower neighbour, is dark. Lighting is therefore
                        // from the top left whatever the mirroring.
                        if (inL(lx, ly - sy, len, thick) && inL(lx - sx, ly, len, thick)) {
                            if (!inL(lx, ly + sy, len, thick) || !inL(lx + sx, ly, len, thick)) {
                                c = GOLD_DARK;
                            }
                        } else {
                            c = GOLD_LIT;
                        }
                        // The far ends of both arms get the edge colour, overriding the shading.
                        if (lx == len - 1 || ly == len - 1) {
                            c = GOLD_EDGE;
                        }
                        dot(x + sx * lx, y + sy * ly, c);
                    }
                }
            }
            // A two-pixel rivet: lit one step diagonally in from the corner, edged two steps in.
            dot(x + sx, y + sy, GOLD_LIT);
            dot(x + sx * 2, y + sy * 2, GOLD_EDGE);
        }

        /** Corner fittings on all four corners of a box. */
        void fittings(int x, int y, int w, int h, int len, int thick) {
            // The right and bottom anchors are the last pixel inside the box, so every mirrored
            // fitting stays within it.
            fitting(x, y, len, thick, 1, 1);
            fitting(x + w - 1, y, len, thick, -1, 1);
            fitting(x, y + h - 1, len, thick, 1, -1);
            fitting(x + w - 1, y + h - 1, len, thick, -1, -1);
        }

        /** A bevelled plaque with a lit top, shaded foot, glint and optional side studs. */
        void plaque(int x, int y, int w, int h, int[] ground, int[][] ramp, boolean studs) {
            int[] top = lighten(ground, 0.24);
            int[] foot = darken(ground, 0.25);
            int[] glint = lighten(ground, 0.4);
            // Only the inside is textured; the 2-pixel rim drawn at the end covers the outer two
            // rows and columns.
            for (int yy = 2; yy < h - 2; yy++) {
                for (int xx = 2; xx < w - 2; xx++) {
                    int px = x + xx;
                    int py = y + yy;
                    double t = threshold(px, py);
                    int[] c = ground;
                    int f = h - 3 - yy;
                    // Row 2 is always the lit top, and row 3 is lit for about half its pixels.
                    // Other rows may take the foot colour with a chance of 88%, 66%, 44% or 22%
                    // over the last four interior rows, where f counts up from row h − 3.
                    if (yy != 2 && (yy != 3 || !(t < 0.5))) {
                        if (f < 4 && t < (4 - f) * 0.22) {
                            c = foot;
                        }
                    } else {
                        c = top;
                    }
                    // Short diagonal glints where xx + yy is 9, 10 or 13, in the upper half only.
                    int g = xx + yy;
                    if ((g == 9 || g == 10 || g == 13) && yy * 2 < h) {
                        c = glint;
                    }
                    dot(px, py, c);
                }
            }
            // The rim is drawn after the fill so its cut corners and outline sit on top.
            bevel(x, y, w, h, 2, ramp, 2, false);
            if (studs) {
                // Studs sit 5.5 pixels in from each side, centred vertically.
                stud(x + 5.5, y + h / 2.0, 1.6);
                stud(x + w - 5.5, y + h / 2.0, 1.6);
            }
        }

        /** Corner brackets around a box, with a lit top-left edge. */
        void brackets(int x, int y, int w, int h, int[] c, int[] lit, int len) {
            // Eight 2-pixel-thick arms, one horizontal and one vertical per corner, each len long.
            rect(x, y, len, 2, c);
            rect(x, y, 2, len, c);
            rect(x + w - len, y, len, 2, c);
            rect(x + w - 2, y, 2, len, c);
            rect(x, y + h - 2, len, 2, c);
            rect(x, y + h - len, 2, len, c);
            rect(x + w - len, y + h - 2, len, 2, c);
            rect(x + w - 2, y + h - len, 2, len, c);
            // One-pixel lit lines over the top arms and the two left verticals, so only the top
            // and left edges catch the light.
            rect(x, y, len, 1, lit);
            rect(x, y, 1, len, lit);
            rect(x + w - len, y, len, 1, lit);
            rect(x, y + h - len, 1, len, lit);
        }

        void disc(double cx, double cy, double r, int[] c, double a) {
            // Scans the bounding square from floor to ceil of the extent and tests pixel centres
            // (the +0.5). A pixel is in when its centre is within r, edge included.
            for (int y = (int) Math.floor(cy - r); y <= (int) Math.ceil(cy + r); y++) {
                for (int x = (int) Math.floor(cx - r); x <= (int) Math.ceil(cx + r); x++) {
                    double dx = x + 0.5 - cx;
                    double dy = y + 0.5 - cy;
                    if (dx * dx + dy * dy <= r * r) {
                        dot(x, y, c, a);
                    }
                }
            }
        }

        /** A gold annulus between radii {@code r0} and {@code r1}, lit from the top left. */
        void goldRing(double cx, double cy, double r0, double r1) {
            // Same centre-sampled scan as disc over the outer radius.
            for (int y = (int) Math.floor(cy - r1); y <= (int) Math.ceil(cy + r1); y++) {
                for (int x = (int) Math.floor(cx - r1); x <= (int) Math.ceil(cx + r1); x++) {
                    double dx = x + 0.5 - cx;
                    double dy = y + 0.5 - cy;
                    double d = dx * dx + dy * dy;
                    // Keeps pixels with r0 < distance ≤ r1.
                    if (!(d > r1 * r1) && !(d <= r0 * r0)) {
                        // s = dx + dy grows toward the lower right. The upper-left part beyond
                        // r1/2 is lit, the lower-right part dark, and 8% of pixels sparkle.
                        double s = dx + dy;
                        int[] c = s < -r1 * 0.5 ? GOLD_LIT : s > r1 * 0.5 ? GOLD_DARK : GOLD;
                        if (threshold(x + 3, y + 1) < 0.08) {
                            c = GOLD_LIT;
                        }
                        dot(x, y, c);
                    }
                }
            }
        }

        /** A brushed ink circle, open in the upper right, thickening toward the lower left. */
        void enso(int cx, int cy, double r, int[] c) {
            // The scan box is padded 2 pixels beyond r to cover the thickened stroke.
            int big = (int) Math.ceil(r + 2.0);
            for (int y = cy - big; y <= cy + big; y++) {
                for (int x = cx - big; x <= cx + big; x++) {
                    double dx = x + 0.5 - cx;
                    double dy = y + 0.5 - cy;
                    double d = Math.sqrt(dx * dx + dy * dy);
                    // s runs from about −1 at the upper right, where dy − dx ≈ −1.414 r, to about
                    // +1 at the lower left. It drives the width and density below.
                    double s = (dy - dx) / (r * 1.42);
                    // There are three tests. The stroke's half-width grows from 0.75 at the upper
                    // right to 1.25 at the lower left. A wedge where dx > 0, dy < 0 and −0.45·dy <
                    // dx < −1.5·dy is cut out, leaving the opening. Coverage rises from 50% to
                    // 90%, so the upper right looks drier.
                    if (!(Math.abs(d - r) > 0.75 + 0.25 * (s + 1.0))
                            && (!(dx > 0.0) || !(dy < 0.0) || !(dx > -dy * 0.45) || !(dx < -dy * 1.5))
                            && threshold(x + 17, y + 29) < 0.5 + 0.2 * (s + 1.0)) {
                        dot(x, y, c);
                    }
                }
            }
        }

        /** A horizontal brush stroke, two pixels thick in the middle, broken at the tail. */
        void brush(int x, int y, int len, int[] c) {
            for (int i = 0; i < len; i++) {
                // The last quarter of the stroke is the tail. With len = 32 that is i = 25..31,
                // and 40% of its top-row pixels drop out.
                boolean tail = i * 4 > len * 3;
                if (!tail || !(threshold(x + i, y) < 0.4)) {
                    dot(x + i, y, c);
                }
                // The second row runs only where i/len is strictly between 1/6 and 5/6 (i = 6..26
                // for len = 32), and half of it drops out in the tail.
                if (i * 6 > len && i * 6 < len * 5 && (!tail || !(threshold(x + i, y + 1) < 0.5))) {
                    dot(x + i, y + 1, c);
                }
            }
        }

        private static boolean ink(String[] rows, int i, int j) {
            // Off-bitmap coordinates, including beyond a short row, count as blank, so edge pixels
            // shade as if bordered by blank space.
            return j >= 0 && j < rows.length && i >= 0 && i < rows[j].length() && rows[j].charAt(i) == '#';
        }

        /** Draws a '#' bitmap shaded by its neighbours, with optional ink bleed around it. */
        void emblem(String[] rows, int x, int y, int[] lit, int[] body, int[] shade, int[] fleck, int[] bleed) {
            for (int j = 0; j < rows.length; j++) {
                for (int i = 0; i < rows[j].length(); i++) {
                    if (ink(rows, i, j)) {
                        int[] c = body;
                        // Same top-left lighting rule as fitting: no ink above or to the left
                        // gives lit; ink on both sides but none to the right or below gives shade.
                        if (ink(rows, i, j - 1) && ink(rows, i - 1, j)) {
                            if (!ink(rows, i, j + 1) || !ink(rows, i + 1, j)) {
                                c = shade;
                            }
                        } else {
                            c = lit;
                        }
                        // About 7% of inked pixels take the fleck colour regardless of shading.
                        if (threshold(x + i + 5, y + j + 9) < 0.07) {
                            c = fleck;
                        }
                        dot(x + i, y + j, c);
                    } else if (bleed != null) {
                        int n = (ink(rows, i - 1, j) ? 1 : 0) + (ink(rows, i + 1, j) ? 1 : 0)
                                + (ink(rows, i, j - 1) ? 1 : 0) + (ink(rows, i, j + 1) ? 1 : 0);
                        // A blank pixel touching exactly one inked neighbour gets a 30%-alpha
                        // bleed dot half the time. Blank pixels inside corners or gaps, with two
                        // or more neighbours, stay clean.
                        if (n == 1 && threshold(x + i + 7, y + j + 3) < 0.5) {
                            dot(x + i, y + j, bleed, 0.3);
                        }
                    }
                }
            }
        }

        /**
         * Flat single-colour stamp of a '#' bitmap at the given alpha, without the shading emblem
         * applies.
         */
        void glyph(String[] rows, int x, int y, int[] c, double a) {
            for (int j = 0; j < rows.length; j++) {
                String row = rows[j];
                for (int i = 0; i < row.length(); i++) {
                    if (row.charAt(i) == '#') {
                        dot(x + i, y + j, c, a);
                    }
                }
            }
        }

        /** Draws the numeral {@code n}; above ten it stacks "ten" over the units. Returns the height. */
        int kanji(int n, int x, int y, int[] c, double a) {
            // For 1..10 this draws KANJI[n − 1] and returns 7. Larger n draws KANJI[9] with
            // KANJI[n − 11] 8 rows below it and returns 15, so 13 uses KANJI[9] over KANJI[2]. The
            // return value is the drawn height that stamp relies on.
            if (n <= 10) {
                glyph(DivisionPickerArt.KANJI[n - 1], x, y, c, a);
                return 7;
            }
            glyph(DivisionPickerArt.KANJI[9], x, y, c, a);
            glyph(DivisionPickerArt.KANJI[n - 11], x, y + 8, c, a);
            return 15;
        }

        void text(String text, double x, double y, int[] c, boolean shadow, int align) {
            // Alpha is fixed at 1.0 and the colour is packed without alpha. Calls in this file
            // pass align as −1 with left x positions, 1 with positions measured in from the right
            // edge, and 0 with centre positions.
            texts.add(new TextRun(text, x, y, pack(c), shadow, align, 1.0));
        }
    }

    // -- measure --------------------------------------------------------------------------

    public interface Words {
        /**
         * Supplies every string the painter places. paintCard passes card numbers 1 to 13 to
         * ordinal; other per-division calls pass the state's selected number.
         */
        String title();

        String subtitle();

        String recruiter();

        String recruiterTitle();

        String ordinal(int n);

        String name(int n);

        String role(int n);

        String blurb(int n);

        String insignia(int n);

        String sign();

        String confirmLine(int n);

        String confirm();

        String back();

        String signed();

        String hintMove();

        String hintChoose();

        String hintLeave();

        String keyMove();

        String keyChoose();

        String keyLeave();
    }

    /** Greedy word wrap at spaces using the caller's text measure. */
    public static List<String> wrap(String text, int width, ToIntFunction<String> measure) {
        // Greedy wrapping: each word joins the current line if the measured result still fits
        // width; otherwise the line is emitted and the word starts a new one.
        List<String> out = new ArrayList<>();
        String line = "";
        // A null text is treated as empty. Splitting "" yields one empty word, the line stays
        // empty, and the result is an empty list.
        for (String word : (text == null ? "" : text).split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            // The first word of a line is always taken, so a word wider than width gets a line of
            // its own. With a character-count measure and width 4, "a bb ccc" gives "a bb" and
            // "ccc".
            if (line.isEmpty() || measure.applyAsInt(next) <= width) {
                line = next;
            } else {
                out.add(line);
                line = word;
            }
        }
        // Only a non-empty final line is added, so empty input produces no lines.
        if (!line.isEmpty()) {
            out.add(line);
        }
        return out;
    }

    /** Vertical offset of the board during the opening animation, stepping down to rest. */
    static int rise(double t) {
        // The board starts 12 pixels low and steps to 6, then 2, then 0 at thresholds 0.06, 0.12
        // and 0.18. A negative t also gives 12.
        return t < 0.06 ? 12 : t < 0.12 ? 6 : t < 0.18 ? 2 : 0;
    }

    // -- the painting ---------------------------------------------------------------------

    /** The outer case around the board box. */
    static DivisionPickerLayout.Box outer(DivisionPickerLayout.Box b) {
        // Grows the box 8 pixels left, right and up but only 6 down. Box (10, 20, 100, 50) becomes
        // (2, 12, 116, 64), whose bottom edge is at 76 instead of 70.
        return new DivisionPickerLayout.Box(b.x() - 8, b.y() - 8, b.w() + 16, b.h() + 14);
    }

    public static Frame paint(DivisionPickerState s, double now, Words t,
                              ToIntFunction<String> measure) {
        // Both layers are new on every call, so nothing from a previous frame carries over.
        Layer board = new Layer();
        Layer over = new Layer();
        int lift = rise(now - s.openedAt());
        paintBoard(board, s, t, measure, lift);
        // In other modes the overlay layer stays fully transparent and has no text runs.
        if (s.mode() == DivisionPickerState.Mode.CONFIRM || s.mode() == DivisionPickerState.Mode.STAMP) {
            paintConfirm(over, s, now, t, measure);
        }
        return new Frame(board, over);
    }

    private static void paintBoard(Layer g, DivisionPickerState s, Words t,
                                   ToIntFunction<String> measure, int lift) {
        // The board box comes from DivisionPickerLayout.BOARD via down(lift); the case is derived
        // from it with outer.
        DivisionPickerLayout.Box b = DivisionPickerLayout.BOARD.down(lift);
        DivisionPickerLayout.Box o = outer(b);

        // The case: wooden rim, brocade band, gold inner rim, lacquer field.
        g.bevel(o.x(), o.y(), o.w(), o.h(), 3, WOOD_RIM, 4, true);
        g.brocade(o.x() + 3, o.y() + 3, o.w() - 6, o.h() - 6, 4);
        g.bevel(o.x() + 7, o.y() + 7, o.w() - 14, o.h() - 14, 2, GOLD_RIM, 2, false);
        g.lacquer(o.x() + 9, o.y() + 9, o.w() - 18, o.h() - 18);

        // Studs along the top and bottom edges.
        for (int sx = o.x() + 64; sx < o.x() + o.w() - 40; sx += 56) {
            g.stud(sx + 0.5, o.y() + 5, 2.2);
            g.stud(sx + 0.5, o.y() + o.h() - 5, 2.2);
        }
        // One stud at the middle of each side.
        for (int sx : new int[]{o.x() + 5, o.x() + o.w() - 5}) {
            g.stud(sx, o.y() + o.h() / 2.0, 2.2);
        }

        // The fittings go over the studs, and the four corner studs after them land on the
        // fittings.
        g.fittings(o.x(), o.y(), o.w(), o.h(), 16, 9);
        double[][] corners = {{o.x() + 4.5, o.y() + 4.5}, {o.x() + o.w() - 4.5, o.y() + 4.5},
                {o.x() + 4.5, o.y() + o.h() - 4.5}, {o.x() + o.w() - 4.5, o.y() + o.h() - 4.5}};
        for (double[] c : corners) {
            g.stud(c[0], c[1], 2.6);
        }

        // The title plate is laid before any text sits on it.
        int px = b.x() + 6;
        int py = b.y() + 4;
        int pw = b.w() - 12;
        int ph = 30;
        g.wood(px + 2, py + 2, pw - 4, ph - 4, PLATE_WOOD);
        g.bevel(px, py, pw, ph, 2, BRONZE_RIM, 2, false);
        for (double[] c : new double[][]{{px + 4.5, py + 4.5}, {px + pw - 4.5, py + 4.5},
                {px + 4.5, py + ph - 4.5}, {px + pw - 4.5, py + ph - 4.5}}) {
            g.stud(c[0], c[1], 1.6);
        }

        // The seal is 15 pixels wide, so the title and subtitle start 22 pixels right of its left
        // edge. The recruiter lines use align 1, anchored 16 pixels in from the board's right
        // edge.
        int sx = b.x() + 10;
        int sy = b.y() + 8;
        seal(g, sx, sy);
        g.text(t.title(), sx + 22, sy + 2, CREAM, true, -1);
        g.text(t.subtitle(), sx + 22, sy + 13, SILVER, false, -1);

        g.text(t.recruiter(), b.x() + b.w() - 16, sy + 2, CREAM, true, 1);
        g.text(t.recruiterTitle(), b.x() + b.w() - 16, sy + 13, SILVER, false, 1);

        // Cards, detail and hints all go onto the board layer after the case, so they sit on top
        // of it.
        for (int n = 1; n <= 13; n++) {
            paintCard(g, s, n, t, lift);
        }
        paintDetail(g, s, t, measure, lift);
        paintHints(g, t, measure, b.y() + b.h() - 18);
    }

    /** The small red seal beside the title, bearing the numeral thirteen. */
    private static void seal(Layer g, int x, int y) {
        int[] light = lighten(RED, 0.18);
        // The noise fill covers x 2..12 and y 2..20, exactly the inside of the 15×23 bevel with a
        // 2-pixel rim drawn afterwards.
        for (int yy = 2; yy < 21; yy++) {
            for (int xx = 2; xx < 13; xx++) {
                double t = threshold(x + xx, y + yy);
                g.dot(x + xx, y + yy, t < 0.10 ? RED_DARK : t > 0.90 ? light : RED);
            }
        }
        g.bevel(x, y, 15, 23, 2, RED_RIM, 2, false);
        g.kanji(13, x + 4, y + 4, PAPER_LIT, 1.0);
    }

    private static void paintCard(Layer g, DivisionPickerState s, int n, Words t, int lift) {
        DivisionPickerLayout.Box r = DivisionPickerLayout.card(n);
        // Hover and press count only in BROWSE mode, so the cards freeze while the dialog is up.
        boolean sel = n == s.selected();
        boolean hov = s.mode() == DivisionPickerState.Mode.BROWSE && s.hover().card(n);
        boolean down = s.mode() == DivisionPickerState.Mode.BROWSE && s.pressed().card(n);
        // Selected cards rise two pixels, hovered ones one; pressed ones sink one.
        int up = down ? 0 : sel ? 2 : hov ? 1 : 0;
        int x = r.x();
        int y = r.y() + lift - up + (down ? 1 : 0);

        // The shadow stays at the card's resting position, shifted 2 right and 3 down, at 55% INK.
        // It is drawn first, so only the part below the raised card and at its cut corners shows.
        if (up > 0) {
            g.rect(x + 2, r.y() + lift + 3, r.w() - 2, r.h() - 2, INK, 0.55);
        }
        // Drawing order: paper, ensō, brush stroke, then the rim over the paper's edges, fittings,
        // numeral, insignia and ordinal text.
        g.washi(x + 3, y + 3, r.w() - 6, r.h() - 6, sel ? PAPER_LIT : PAPER);
        g.enso(x + 28, y + 21, 16.0, sel ? WASH_RED : WASH);
        g.brush(x + 9, y + 52, 32, sel ? RED : STROKE);

        // The rim is red when selected, gold when hovered and wood otherwise.
        g.bevel(x, y, r.w(), r.h(), 3, sel ? RED_RIM : hov ? GOLD_RIM : WOOD_RIM, 3, true);
        g.fittings(x, y, r.w(), r.h(), 8, 3);

        g.kanji(n, x + 4, y + 5, sel ? RED : TEXT_INK, 1.0);
        g.emblem(DivisionPickerArt.INSIGNIA[n - 1], x + 12, y + 5, SUMI_LIT, SUMI, SUMI_SHADE, SUMI_DRY, BLEED);
        g.text(t.ordinal(n), x + r.w() / 2.0, y + 43, sel ? RED : TEXT_INK, false, 0);

        if (sel) {
            // The brackets sit 3 pixels outside the card on every side.
            g.brackets(x - 3, y - 3, r.w() + 6, r.h() + 6, GOLD, GOLD_LIT, 7);
        }
    }

    /** A gold-rimmed medallion with the division's insignia in gold on a dark field. */
    private static void medallion(Layer g, double cx, double cy, int n) {
        // Three layers: the GOLD_EDGE disc shows only between radius 20.5 and 21.5, the ring fills
        // 18.5 to 20.5, and the dark field covers the centre.
        g.disc(cx, cy, 21.5, GOLD_EDGE, 1.0);
        g.goldRing(cx, cy, 18.5, 20.5);
        g.disc(cx, cy, 18.5, MEDALLION_FIELD, 1.0);
        // Sparse gloss in the upper-left part of the field.
        for (int y = (int) Math.floor(cy - 18); y <= (int) Math.ceil(cy + 18); y++) {
            for (int x = (int) Math.floor(cx - 18); x <= (int) Math.ceil(cx + 18); x++) {
                double dx = x + 0.5 - cx;
                double dy = y + 0.5 - cy;
                // 289 is 17², so the gloss stays 17 pixels inside the centre. dx + dy < −9 limits
                // it to the upper left, at 30% density.
                if (dx * dx + dy * dy < 289.0 && dx + dy < -9.0 && threshold(x + 2, y + 7) < 0.30) {
                    g.dot(x, y, LACQUER_GLOSS);
                }
            }
        }
        // The insignia's top-left is placed 16 pixels up and left of the centre and drawn in
        // golds, without bleed.
        g.emblem(DivisionPickerArt.INSIGNIA[n - 1], (int) Math.round(cx - 16.0), (int) Math.round(cy - 16.0),
                GOLD_LIT, GOLD, GOLD_DARK, GOLD_LIT, null);
    }

    /** A wooden scroll roller with gold end caps. */
    private static void roller(Layer g, int x, int y, int w) {
        // A 6-row wooden rod with a lit top row and darker rows 4 and 5, suggesting a cylinder.
        g.wood(x, y, w, 6, WOOD);
        g.rect(x, y, w, 1, lighten(WOOD, 0.3));
        g.rect(x, y + 4, w, 1, darken(WOOD, 0.25));
        g.rect(x, y + 5, w, 1, darken(WOOD, 0.5));
        // The end caps are 3 wide and 8 tall, one at x − 3 and one just past the rod's end,
        // overhanging one row above and below.
        for (int ex : new int[]{x - 3, x + w}) {
            g.rect(ex, y - 1, 3, 8, GOLD);
            g.rect(ex, y - 1, 1, 8, GOLD_LIT);
            g.rect(ex + 2, y - 1, 1, 8, GOLD_DARK);
            g.rect(ex, y - 1, 3, 1, GOLD_LIT);
            g.rect(ex, y + 6, 3, 1, GOLD_EDGE);
            g.rect(ex, y + 3, 3, 1, GOLD_DARK);
        }
    }

    private static void paintDetail(Layer g, DivisionPickerState s, Words t,
                                    ToIntFunction<String> measure, int lift) {
        // Everything in the scroll describes s.selected(), which also indexes INSIGNIA through
        // medallion.
        int n = s.selected();
        DivisionPickerLayout.Box d = DivisionPickerLayout.DETAIL.down(lift);

        // The silk starts 4 rows below the top and stops 4 above the bottom, leaving room for the
        // rollers drawn later. The cut of 0 gives square corners.
        g.silk(d.x(), d.y() + 4, d.w(), d.h() - 8, SILK);
        g.bevel(d.x(), d.y() + 4, d.w(), d.h() - 8, 2, SILK_RIM, 0, false);
        g.washi(d.x() + 5, d.y() + 14, d.w() - 10, d.h() - 25, PAPER);

        // Gold bands above and below the paper.
        for (int sy : new int[]{d.y() + 12, d.y() + d.h() - 11}) {
            g.rect(d.x() + 5, sy, d.w() - 10, 1, GOLD);
            g.rect(d.x() + 5, sy + 1, d.w() - 10, 1, GOLD_DARK);
            for (int x = d.x() + 5; x < d.x() + d.w() - 5; x += 4) {
                g.dot(x, sy, GOLD_LIT);
            }
        }
        // Two hanging silk strips.
        for (int fx : new int[]{d.x() + 28, d.x() + d.w() - 32}) {
            g.silk(fx, d.y() + 6, 4, 15, SILK_PALE);
            g.rect(fx, d.y() + 6, 1, 15, lighten(SILK_PALE, 0.25));
            g.rect(fx + 3, d.y() + 6, 1, 15, darken(SILK_PALE, 0.4));
            g.rect(fx, d.y() + 21, 4, 1, GOLD);
            g.rect(fx, d.y() + 22, 4, 1, GOLD_DARK);
        }

        // The rollers overhang the panel by 3 pixels each side and are drawn after the silk so
        // they cover its top and bottom rows.
        roller(g, d.x() - 3, d.y(), d.w() + 6);
        roller(g, d.x() - 3, d.y() + d.h() - 6, d.w() + 6);

        double cx = d.x() + d.w() / 2.0;
        medallion(g, cx, d.y() + 36, n);
        g.kanji(n, d.x() + 9, d.y() + 16, RED, 1.0);
        g.text(t.name(n), cx, d.y() + 62, TEXT_INK, false, 0);
        g.text(t.role(n), cx, d.y() + 73, RED, false, 0);

        g.brush(d.x() + 14, d.y() + 85, d.w() - 28, STROKE);
        // The blurb wraps to the panel width minus 16, and at most 5 lines are shown, 10 pixels
        // apart from d.y() + 91.
        List<String> lines = wrap(t.blurb(n), d.w() - 16, measure);
        for (int i = 0; i < Math.min(5, lines.size()); i++) {
            g.text(lines.get(i), d.x() + 8, d.y() + 91 + i * 10, TEXT_INK, false, -1);
        }

        // At most two lines, bottom-aligned.
        List<String> flower = wrap(t.insignia(n), d.w() - 16, measure);
        // Each line is raised by (fl − 1)·10, so the last line always sits at d.y() + 143. Two
        // lines land at 133 and 143.
        int fl = Math.min(2, flower.size());
        for (int i = 0; i < fl; i++) {
            g.text(flower.get(i), d.x() + 8, d.y() + 143 + i * 10 - (fl - 1) * 10, TEXT_GREY, false, -1);
        }

        // Outside BROWSE the choose button is never hot or pressed, and it is never drawn with
        // focus.
        boolean browse = s.mode() == DivisionPickerState.Mode.BROWSE;
        button(g, DivisionPickerLayout.CHOOSE, lift, t.sign(),
                browse && s.hover().is(DivisionPickerLayout.Target.CHOOSE),
                browse && s.pressed().is(DivisionPickerLayout.Target.CHOOSE), RED, false);
    }

    private static void button(Layer g, DivisionPickerLayout.Box b, int lift, String label,
                               boolean hot, boolean down, int[] ground, boolean focused) {
        // Hot or focused buttons rise one pixel; pressed ones sink one.
        int up = down ? -1 : (hot || focused) ? 1 : 0;
        int y = b.y() + lift - up;
        if (up > 0) {
            g.rect(b.x() + 2, b.y() + lift + 2, b.w() - 2, b.h() - 1, INK, 0.50);
        }
        // Hot or focused buttons get the gold rim, others bronze. The label is centred 5 rows
        // below the drawn top.
        g.plaque(b.x(), y, b.w(), b.h(), ground, hot || focused ? GOLD_RIM : BRONZE_RIM, true);
        g.text(label, b.x() + b.w() / 2.0, y + 5, CREAM, true, 0);
    }

    private static int keycap(Layer g, int x, int y, String key, ToIntFunction<String> measure) {
        // The width is the key's measured width plus 9, with the text 5 pixels in. The width is
        // returned so the caller can advance its x.
        int w = measure.applyAsInt(key) + 9;
        g.plaque(x, y, w, 13, KEY_GROUND, SILVER_RIM, false);
        g.text(key, x + 5, y + 3, CREAM, false, -1);
        return w;
    }

    /** The key hints along the bottom: a keycap followed by its action. */
    private static void paintHints(Layer g, Words t, ToIntFunction<String> measure, int y) {
        int x = DivisionPickerLayout.BOARD.x() + 10;
        for (String[] hint : new String[][]{
                {t.keyMove(), t.hintMove()},
                {t.keyChoose(), t.hintChoose()},
                {t.keyLeave(), t.hintLeave()}}) {
            // Each hint advances x by the keycap width plus a 4-pixel gap, draws the action text,
            // then advances by its measured width plus 12.
            x += keycap(g, x, y, hint[0], measure) + 4;
            g.text(hint[1], x, y + 3, SILVER, false, -1);
            x += measure.applyAsInt(hint[1]) + 12;
        }
    }

    /** The confirmation dialog, and the stamp once confirmed. */
    private static void paintConfirm(Layer g, DivisionPickerState s, double now, Words words,
                                     ToIntFunction<String> measure) {
        // t is the time since the mode began and drives both the drop and the stamp.
        double t = now - s.modeAt();
        int n = s.selected();
        // The dimmer covers the board's full case at 62% INK. The overlay layer starts
        // transparent, so the result is a translucent dark sheet over the board.
        DivisionPickerLayout.Box o = outer(DivisionPickerLayout.BOARD);
        g.rect(o.x(), o.y(), o.w(), o.h(), INK, 0.62);

        // The dialog drops into place when it first opens.
        int drop = s.mode() == DivisionPickerState.Mode.CONFIRM ? (t < 0.05 ? 6 : t < 0.10 ? 2 : 0) : 0;
        DivisionPickerLayout.Box d = DivisionPickerLayout.DIALOG.down(drop);

        // A drop shadow offset 3 right and 4 down at 50%, drawn before the paper.
        g.rect(d.x() + 3, d.y() + 4, d.w(), d.h(), INK, 0.50);
        g.washi(d.x() + 3, d.y() + 3, d.w() - 6, d.h() - 6, PAPER);
        g.bevel(d.x(), d.y(), d.w(), d.h(), 3, WOOD_RIM, 3, true);
        g.fittings(d.x(), d.y(), d.w(), d.h(), 10, 3);
        // Two red frames: the outer one with 2-pixel corner cuts, the inner darker one with a cut
        // of 1.
        g.frame(d.x() + 5, d.y() + 5, d.w() - 10, d.h() - 10, RED, 1.0, 2);
        g.frame(d.x() + 6, d.y() + 6, d.w() - 12, d.h() - 12, RED_DARK, 1.0, 1);

        medallion(g, d.x() + 38, d.y() + 40, n);
        g.text(words.name(n), d.x() + 38, d.y() + 68, RED, false, 0);
        // The confirm text wraps at 140 pixels and shows at most 4 lines, 11 pixels apart.
        List<String> lines = wrap(words.confirmLine(n), 140, measure);
        for (int i = 0; i < Math.min(4, lines.size()); i++) {
            g.text(lines.get(i), d.x() + 78, d.y() + 18 + i * 11, TEXT_INK, false, -1);
        }

        if (s.mode() == DivisionPickerState.Mode.CONFIRM) {
            DivisionPickerLayout.Box yes = DivisionPickerLayout.YES.down(drop);
            DivisionPickerLayout.Box no = DivisionPickerLayout.NO.down(drop);
            // The buttons get a lift of 0 because the drop is already applied through down(drop).
            // Exactly one of the two is focused, as chosen by focusYes.
            button(g, yes, 0, words.confirm(), s.hover().is(DivisionPickerLayout.Target.YES),
                    s.pressed().is(DivisionPickerLayout.Target.YES), RED, s.focusYes());
            button(g, no, 0, words.back(), s.hover().is(DivisionPickerLayout.Target.NO),
                    s.pressed().is(DivisionPickerLayout.Target.NO), BACK_GROUND, !s.focusYes());
            // Brackets mark the focused button.
            DivisionPickerLayout.Box f = s.focusYes() ? yes : no;
            // The brackets use the button's resting box, shifted one pixel up to match the focused
            // button's one-pixel rise.
            g.brackets(f.x() - 3, f.y() - 4, f.w() + 6, f.h() + 6, GOLD, GOLD_LIT, 5);
        } else {
            // In STAMP mode the buttons are replaced by the stamp, and the signed line appears
            // once t reaches 0.20.
            stamp(g, d.x() + 170, d.y() + 74, n, t);
            if (t >= 0.20) {
                g.text(words.signed(), d.x() + 78, d.y() + 92, TEXT_GREY, false, -1);
            }
        }
    }

    /** The red seal stamp: appears after a short delay, larger and fainter on impact, then settles. */
    private static void stamp(Layer g, int x, int y, int n, double t) {
        // Nothing shows before 0.06. From 0.06 to 0.13 the impact frame is 2 pixels larger on
        // every side at 55% alpha; after that it is 26×30 at 92%.
        if (t < 0.06) {
            return;
        }
        boolean impact = t < 0.13;
        int grow = impact ? 2 : 0;
        int w = 26 + grow * 2;
        int h = 30 + grow * 2;
        int x0 = x - grow;
        int y0 = y - grow;
        double a = impact ? 0.55 : 0.92;
        // An outer border and a filled inner block, both with worn gaps.
        for (int yy = 0; yy < h; yy++) {
            for (int xx = 0; xx < w; xx++) {
                // A 2-pixel border and an inner block starting 4 pixels in. The ring at depth 2..3
                // between them is never painted.
                boolean edge = xx < 2 || yy < 2 || xx >= w - 2 || yy >= h - 2;
                boolean inner = xx >= 4 && yy >= 4 && xx < w - 4 && yy < h - 4;
                // Worn gaps: 12% of border pixels and 5% of inner pixels are skipped, and pixels
                // in the gap ring are always skipped.
                if (threshold(x0 + xx, y0 + yy) < (edge ? 0.12 : 0.05) || !(edge || inner)) {
                    continue;
                }
                g.dot(x0 + xx, y0 + yy, RED, a);
            }
        }
        // tall matches kanji's return value (7, or 15 above ten), so the numeral is centred
        // vertically. For n = 13 when settled, it starts (30 − 15) / 2 = 7 rows down, in paper
        // colour at the stamp's alpha.
        int tall = n <= 10 ? 7 : 15;
        g.kanji(n, x0 + w / 2 - 3, y0 + (h - tall) / 2, PAPER, a);
    }
}
