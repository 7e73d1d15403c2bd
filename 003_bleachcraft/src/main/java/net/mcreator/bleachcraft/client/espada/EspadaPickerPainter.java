/*
 * Paints the Espada picker into two software pixel buffers on every call, working only from the
 * state and the current time. The board layer gets a wood-and-brocade frame, a title plate, ten
 * seat cards, the pledge button and key hints. The overlay layer is painted only in the CONFIRM
 * and STAMP modes, and holds a dimming wash and the dialogue. Every Layer primitive ends in dot,
 * which clips to the buffer and alpha-blends, so call order decides what lies on top. Entrance
 * slides and the stamp animation are worked out from elapsed time, and text is queued as runs with
 * packed RGB colours rather than rasterised.
 */
package net.mcreator.bleachcraft.client.espada;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import net.mcreator.bleachcraft.client.division.DivisionPickerLayout;
import net.mcreator.bleachcraft.client.division.DivisionPickerPainter;
import net.mcreator.bleachcraft.client.division.DivisionPickerState;

import org.jspecify.annotations.Nullable;

/**
 * Draws the Espada picker into two 480×270 ARGB layers: the board and the
 * confirmation dialogue that sits over it. Text is collected as
 * {@link DivisionPickerPainter.TextRun}s for the frontend to draw.
 */
public final class EspadaPickerPainter {

    /** The words the screen needs. */
    public interface Words {
        String title();

        String subtitle();

        /**
         * Called only when the state's current seat passes EspadaPickerLayout.valid.
         */
        String current(int current);

        String ordinal(int n);

        /**
         * A name containing a space is split across two card lines at its first space, so "A B C"
         * shows as "A" and "B C".
         */
        String name(int n);

        String pledge();

        /** The confirmation sentence; wrapped to the dialogue's width. */
        String confirmLine(int n);

        String confirm();

        String back();

        String pledged();

        String hintMove();

        String hintChoose();

        String hintLeave();

        /**
         * The three key labels are measured to size their keycaps, and each hint text is measured
         * to place the next keycap.
         */
        String keyMove();

        String keyChoose();

        String keyLeave();
    }

    /** One 480×270 ARGB buffer plus the text runs to draw over it. */
    public static final class Layer {
        /**
         * 129600 is 480 × 270, one int per pixel at index y * W + x. A new buffer is all zero,
         * meaning fully transparent black, so a partly transparent dot on an untouched pixel keeps
         * its own colour exactly: da is 0, oa equals a, and r is c[0] * a / a.
         */
        public final int[] argb = new int[129600];
        /**
         * Runs are kept in the order they were queued.
         */
        public final List<DivisionPickerPainter.TextRun> texts = new ArrayList<>();

        /** Blends colour {@code c} at opacity {@code a} over the pixel at (x, y). */
        void dot(int x, int y, int[] c, double a) {
            // Out-of-buffer coordinates and non-positive opacity are ignored, which lets every
            // shape draw past the edges without its own clipping.
            if (x >= 0 && y >= 0 && x < W && y < H && a > 0.0) {
                int i = y * W + x;
                // An opaque dot replaces the pixel outright and ignores whatever was there.
                if (a >= 1.0) {
                    argb[i] = 0xff000000 | clamp(c[0]) << 16 | clamp(c[1]) << 8 | clamp(c[2]);
                    return;
                }
                int d = argb[i];
                // Non-premultiplied "over" compositing: output alpha is a + da(1 − a), and each
                // channel is the alpha-weighted sum divided by that. For example, a = 0.5 over an
                // opaque pixel gives oa = 1 and r = 0.5·c[0] + 0.5·d.
                double da = (d >>> 24 & 0xff) / 255.0;
                double oa = a + da * (1.0 - a);
                if (oa <= 0.0) {
                    return;
                }
                int r = (int) Math.round((c[0] * a + (d >> 16 & 0xff) * da * (1.0 - a)) / oa);
                int g = (int) Math.round((c[1] * a + (d >> 8 & 0xff) * da * (1.0 - a)) / oa);
                int b = (int) Math.round((c[2] * a + (d & 0xff) * da * (1.0 - a)) / oa);
                int al = (int) Math.round(oa * 255.0);
                // Clamping keeps each rounded channel within 0..255 before packing.
                argb[i] = clamp(al) << 24 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
            }
        }

        /**
         * Opaque shorthand.
         */
        void dot(int x, int y, int[] c) {
            dot(x, y, c, 1.0);
        }

        void rect(int x, int y, int w, int h, int[] c, double a) {
            // Both loops are limited to the buffer, so overhanging rectangles are trimmed, and a
            // zero or negative width or height draws nothing.
            for (int yy = Math.max(0, y); yy < Math.min(H, y + h); yy++) {
                for (int xx = Math.max(0, x); xx < Math.min(W, x + w); xx++) {
                    dot(xx, yy, c, a);
                }
            }
        }

        void rect(int x, int y, int w, int h, int[] c) {
            rect(x, y, w, h, c, 1.0);
        }

        /** A one-pixel outline with corners cut diagonally by {@code cut}. */
        void frame(int x, int y, int w, int h, int[] c, double a, int cut) {
            // The straight edges are shortened by cut at each end, and the loop fills the
            // diagonals between them. With cut 2 it adds one pixel per corner, at (x+1, y+1) and
            // its mirrors. With cut 1 the loop does not run and the corner pixels are simply left
            // out.
            rect(x + cut, y, w - 2 * cut, 1, c, a);
            rect(x + cut, y + h - 1, w - 2 * cut, 1, c, a);
            rect(x, y + cut, 1, h - 2 * cut, c, a);
            rect(x + w - 1, y + cut, 1, h - 2 * cut, c, a);
            for (int i = 1; i < cut; i++) {
                dot(x + i, y + cut - i, c, a);
                dot(x + w - 1 - i, y + cut - i, c, a);
                dot(x + i, y + h - 1 - cut + i, c, a);
                dot(x + w - 1 - i, y + h - 1 - cut + i, c, a);
            }
        }

        /**
         * A rim {@code t} pixels thick shaded from {@code ramp} (lit, body,
         * shade), lit on the top and left; the interior is left untouched.
         */
        void bevel(int x, int y, int w, int h, int t, int[][] ramp, int cut, boolean grain) {
            // ramp must hold at least three colours, read as lit, body and shade.
            int[] lit = ramp[0];
            int[] body = ramp[1];
            int[] shade = ramp[2];
            // The outermost ring uses a darker outline, and the innermost ring of rims thicker
            // than two uses lip.
            int[] edge = darken(shade, 0.4);
            int[] lip = mix(lit, body, 0.5);
            for (int yy = 0; yy < h; yy++) {
                for (int xx = 0; xx < w; xx++) {
                    // ex and ey are each pixel's distance from the nearer vertical and nearer
                    // horizontal edge.
                    int ex = Math.min(xx, w - 1 - xx);
                    int ey = Math.min(yy, h - 1 - yy);
                    // The jump is taken only once the row is past both the rim and the corner cut.
                    // In rows with t <= ey < cut, the chamfer still reaches inward: with t 3 and
                    // cut 4, the pixel at ex 3, ey 3 has d 2 and must be drawn.
                    if (ey >= t && ey >= cut && xx == t && w - t > xx) {
                        // Skip across the interior to the right-hand rim.
                        xx = w - t - 1;
                    } else if (ex + ey >= cut) {
                        // d is the depth into the rim, with the chamfer treated as a third edge at
                        // distance ex + ey − cut.
                        int d = Math.min(Math.min(ex, ey), ex + ey - cut);
                        if (d < t) {
                            // across picks the horizontal runs (nearer the top or bottom). near
                            // means the top half for those and the left half for the sides, which
                            // gives lit top-left and shaded bottom-right.
                            boolean across = ey <= ex;
                            boolean near = across ? yy * 2 < h : xx * 2 < w;
                            int[] c;
                            // With t 3, ring 0 is the dark outline, ring 1 is lit or body, and
                            // ring 2 is shade on the lit sides and lip on the others, which reads
                            // as an inset line. With t 2, ring 1 fails t > 2 and stays lit or
                            // body.
                            if (d == 0) {
                                c = edge;
                            } else if (d == t - 1 && t > 2) {
                                c = near ? shade : lip;
                            } else {
                                c = near ? lit : body;
                            }
                            if (grain && d > 0) {
                                // The noise is sampled at a quarter resolution along the run, so
                                // grain forms four-pixel streaks that follow each side. Values
                                // below 0.2 darken by 14% and values above 0.93 lighten by 10%.
                                // The outline ring is never grained because d must be above zero.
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

        /** A speckled, fibrous ground darkening toward its edges and foot. */
        void field(int x, int y, int w, int h, int[] base) {
            int[] fibre = lighten(base, 0.1);
            int[] grain = lighten(base, 0.05);
            int[] speck = darken(base, 0.3);
            int[] shade = darken(base, 0.2);
            int[] deep = darken(base, 0.38);
            for (int yy = 0; yy < h; yy++) {
                for (int xx = 0; xx < w; xx++) {
                    int px = x + xx;
                    int py = y + yy;
                    double t = threshold(px, py);
                    int[] c = base;
                    // (py * 3) % 8 shifts each row's phase before floorDiv groups four pixels, so
                    // fibres are short horizontal dashes staggered from row to row. About 7% of
                    // them take the fibre colour, and that test wins over speck and grain.
                    if (threshold(Math.floorDiv(px + py * 3 % 8, 4), py * 5 + 11) < 0.07) {
                        c = fibre;
                    } else if (t > 0.975) {
                        c = speck;
                    } else if (t < 0.16) {
                        c = grain;
                    }
                    int e = Math.min(Math.min(xx, yy), Math.min(w - 1 - xx, h - 1 - yy));
                    int foot = h - 1 - yy;
                    double v = threshold(px + 131, py + 71);
                    // Within four pixels of the edge the shading cut-off is 0.8 at the rim down to
                    // 0.2 three pixels in, and the outermost ring uses deep. Otherwise the bottom
                    // third is shaded with a cut-off falling from 0.45 at the last row. For h 60,
                    // foot 10 gives 0.225.
                    if (e < 4 && v < (4 - e) * 0.2) {
                        c = e == 0 ? deep : shade;
                    } else if (foot * 3 < h && v < (1.0 - foot * 3.0 / h) * 0.45) {
                        c = shade;
                    }
                    dot(px, py, c);
                }
            }
        }

        /** Dark lacquer with streaked grain, diagonal gloss and a shadowed top-left edge. */
        void lacquer(int x, int y, int w, int h) {
            int[] shadow = darken(LACQUER, 0.4);
            for (int yy = 0; yy < h; yy++) {
                // Each three-row band gets its own horizontal phase, found by scaling a threshold
                // value by the 61-pixel streak period. Neighbouring bands' streaks are therefore
                // offset.
                int o = (int) Math.floor(threshold(9, Math.floorDiv(y + yy, 3)) * 61.0);
                for (int xx = 0; xx < w; xx++) {
                    int px = x + xx;
                    int py = y + yy;
                    double t = threshold(px, py);
                    int[] c = LACQUER;
                    // Streaks cover 16 of every 61 columns and are thinned where t is 0.55 or
                    // more.
                    if ((px + o) % 61 < 16 && t < 0.55) {
                        c = LACQUER_GRAIN;
                    }
                    // 2px − 3py is constant along a diagonal, so gl marks bands 40 wide in every
                    // 360. The 3000 keeps the sum from going negative for any on-screen pixel.
                    // Gloss overrides grain, and the top-left shadow below overrides both.
                    int gl = (px * 2 - py * 3 + 3000) % 360;
                    if (gl < 40 && threshold(px + 11, py + 13) < 0.3) {
                        c = LACQUER_GLOSS;
                    }
                    int e = Math.min(xx, yy);
                    // The shadow covers the top and left three pixels, with odds of 0.9 at the
                    // edge falling to 0.3 two pixels in.
                    if (e < 3 && threshold(px + 5, py + 23) < (3 - e) * 0.3) {
                        c = shadow;
                    }
                    dot(px, py, c);
                }
            }
        }

        /** Horizontal wood grain over {@code base}. */
        void wood(int x, int y, int w, int h, int[] base) {
            int[] dark = darken(base, 0.24);
            int[] light = lighten(base, 0.1);
            for (int yy = 0; yy < h; yy++) {
                // The phase changes every two rows over a 47-pixel period.
                int o = (int) Math.floor(threshold(5, Math.floorDiv(y + yy, 2)) * 47.0);
                for (int xx = 0; xx < w; xx++) {
                    int px = x + xx;
                    int py = y + yy;
                    int s = (px + o) % 47;
                    int[] c = base;
                    // Columns 0..9 of each period are dark where the threshold is below 0.75, and
                    // columns 25..28 form a thin light vein.
                    if (s < 10 && threshold(px, py) < 0.75) {
                        c = dark;
                    } else if (s > 24 && s < 29) {
                        c = light;
                    }
                    dot(px, py, c);
                }
            }
        }

        /** A brocade band {@code band} pixels wide around the box: red weave with a gold lattice. */
        void brocade(int x, int y, int w, int h, int band) {
            int[] deep = darken(BROCADE, 0.24);
            for (int yy = 0; yy < h; yy++) {
                for (int xx = 0; xx < w; xx++) {
                    // Interior pixels are skipped by jumping to the right-hand band, as bevel
                    // does.
                    if (xx >= band && yy >= band && xx < w - band && yy < h - band) {
                        xx = w - band - 1;
                    } else {
                        int px = x + xx;
                        int py = y + yy;
                        // u and v run along the two diagonals with period 6. The 6000 keeps px −
                        // py non-negative on screen. Zero on either gives the gold lattice, 60%
                        // GOLD and the rest GOLD_DARK. u = v = 3 marks a diamond's centre, such as
                        // px 0, py 3.
                        int u = (px + py) % 6;
                        int v = (px - py + 6000) % 6;
                        // Alternating row shades give the weave's horizontal ribbing.
                        int[] c = py % 2 == 0 ? BROCADE : deep;
                        if (u == 0 || v == 0) {
                            c = threshold(px, py) < 0.6 ? GOLD : GOLD_DARK;
                        } else if (u == 3 && v == 3) {
                            c = GOLD_LIT;
                        }
                        dot(px, py, c);
                    }
                }
            }
        }

        /** A round gold rivet with a single highlight. */
        void stud(double cx, double cy, double r) {
            // The gold disc is 0.7 smaller and nudged 0.3 up-left, so the dark edge shows mostly
            // at the lower right. With r 2.2 the gold radius is 1.5, and the highlight sits 0.88
            // up-left of centre.
            disc(cx, cy, r, GOLD_EDGE, 1.0);
            disc(cx - 0.3, cy - 0.3, r - 0.7, GOLD, 1.0);
            dot((int) Math.floor(cx - r * 0.4), (int) Math.floor(cy - r * 0.4), GOLD_LIT);
        }

        private static boolean inL(int a, int b, int len, int thick) {
            // True when (a, b) lies in a len × len square and inside the first thick rows or
            // columns, which is an L with its corner at the origin.
            return a >= 0 && b >= 0 && a < len && b < len && (a < thick || b < thick);
        }

        /** An L-shaped gold corner piece growing from (x, y) in direction (sx, sy). */
        void fitting(int x, int y, int len, int thick, int sx, int sy) {
            for (int ly = 0; ly < len; ly++) {
                for (int lx = 0; lx < len; lx++) {
                    if (inL(lx, ly, len, thick)) {
                        int[] c = GOLD;
                        // Local coordinates are mirrored by sx and sy, but the neighbour lx − sx
                        // always maps to the pixel one to the left on screen, and ly − sy to the
                        // one above. Every corner is therefore lit on its screen top-left faces
                        // and darkened on its bottom-right ones.
                        if (!inL(lx, ly - sy, len, thick) || !inL(lx - sx, ly, len, thick)) {
                            c = GOLD_LIT;
                        } else if (!inL(lx, ly + sy, len, thick) || !inL(lx + sx, ly, len, thick)) {
                            c = GOLD_DARK;
                        }
                        // The tips of both arms get the dark edge colour.
                        if (lx == len - 1 || ly == len - 1) {
                            c = GOLD_EDGE;
                        }
                        dot(x + sx * lx, y + sy * ly, c);
                    }
                }
            }
            // A lit pixel and then a dark one on the diagonal just inside the corner.
            dot(x + sx, y + sy, GOLD_LIT);
            dot(x + sx * 2, y + sy * 2, GOLD_EDGE);
        }

        /**
         * x + w − 1 and y + h − 1 are the last column and row, so each fitting grows inward from a
         * corner.
         */
        void fittings(int x, int y, int w, int h, int len, int thick) {
            fitting(x, y, len, thick, 1, 1);
            fitting(x + w - 1, y, len, thick, -1, 1);
            fitting(x, y + h - 1, len, thick, 1, -1);
            fitting(x + w - 1, y + h - 1, len, thick, -1, -1);
        }

        /** A bevelled plaque on {@code ground}, optionally with a stud at each end. */
        void plaque(int x, int y, int w, int h, int[] ground, int[][] ramp, boolean studs) {
            int[] top = lighten(ground, 0.24);
            int[] foot = darken(ground, 0.25);
            int[] glint = lighten(ground, 0.4);
            // The face is inset two pixels, the bevel's thickness, so the rim drawn afterwards
            // lands on the unpainted border.
            for (int yy = 2; yy < h - 2; yy++) {
                for (int xx = 2; xx < w - 2; xx++) {
                    int px = x + xx;
                    int py = y + yy;
                    double t = threshold(px, py);
                    int[] c = ground;
                    // f counts rows upward from the last face row at h − 3. The bottom four rows
                    // shade with odds rising toward the foot.
                    int f = h - 3 - yy;
                    if (yy == 2 || (yy == 3 && t < 0.5)) {
                        c = top;
                    } else if (f < 4 && t < (4 - f) * 0.22) {
                        c = foot;
                    }
                    int g = xx + yy;
                    // Pixels on the diagonals xx + yy = 9, 10 and 13 in the upper half form short
                    // top-left glints.
                    if ((g == 9 || g == 10 || g == 13) && yy * 2 < h) {
                        c = glint;
                    }
                    dot(px, py, c);
                }
            }
            bevel(x, y, w, h, 2, ramp, 2, false);
            if (studs) {
                // Studs are 5.5 in from each end, on the vertical middle.
                stud(x + 5.5, y + h / 2.0, 1.6);
                stud(x + w - 5.5, y + h / 2.0, 1.6);
            }
        }

        /** Selection corners: four 2px L-brackets of length {@code len}. */
        void brackets(int x, int y, int w, int h, int[] c, int[] lit, int len) {
            // The dark arms are two pixels thick. The lit lines trace the outer top and left edges
            // only, so the bottom-right corner gets none.
            rect(x, y, len, 2, c);
            rect(x, y, 2, len, c);
            rect(x + w - len, y, len, 2, c);
            rect(x + w - 2, y, 2, len, c);
            rect(x, y + h - 2, len, 2, c);
            rect(x, y + h - len, 2, len, c);
            rect(x + w - len, y + h - 2, len, 2, c);
            rect(x + w - 2, y + h - len, 2, len, c);
            rect(x, y, len, 1, lit);
            rect(x, y, 1, len, lit);
            rect(x + w - len, y, len, 1, lit);
            rect(x, y + h - len, 1, len, lit);
        }

        void disc(double cx, double cy, double r, int[] c, double a) {
            // Each pixel is tested at its centre, so a radius 1.5 disc at a half-pixel centre
            // covers a plus-shaped 3 × 3 block minus its corners.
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

        /**
         * A brushed ring of radius {@code r}, thicker toward the lower left,
         * with a gap in its upper right quarter.
         */
        void enso(double cx, double cy, double r, int[] c) {
            // The scan square is padded two pixels past the radius to hold the widest part of the
            // ring.
            int big = (int) Math.ceil(r + 2.0);
            int x0 = (int) Math.floor(cx);
            int y0 = (int) Math.floor(cy);
            for (int y = y0 - big; y <= y0 + big; y++) {
                for (int x = x0 - big; x <= x0 + big; x++) {
                    double dx = x + 0.5 - cx;
                    double dy = y + 0.5 - cy;
                    double d = Math.sqrt(dx * dx + dy * dy);
                    // s runs from about −1 at the upper right to +1 at the lower left. The ring's
                    // half-width grows from 0.75 to 1.25, and its fill odds from 0.5 to 0.9.
                    double s = (dy - dx) / (r * 1.42);
                    boolean onRing = Math.abs(d - r) <= 0.75 + 0.25 * (s + 1.0);
                    // Screen y grows downward, so dx > 0 with dy < 0 is the upper right. The gap
                    // is where dx / −dy falls between 0.45 and 1.5.
                    boolean inGap = dx > 0.0 && dy < 0.0 && dx > -dy * 0.45 && dx < -dy * 1.5;
                    if (onRing && !inGap && threshold(x + 17, y + 29) < 0.5 + 0.2 * (s + 1.0)) {
                        dot(x, y, c);
                    }
                }
            }
        }

        /** A horizontal brush stroke, two pixels thick in its middle and fraying at the tail. */
        void brush(int x, int y, int len, int[] c) {
            for (int i = 0; i < len; i++) {
                // The tail is the last quarter. With len 24 it starts at i 19, and the second row
                // covers i 5 to 19.
                boolean tail = i * 4 > len * 3;
                if (!tail || threshold(x + i, y) >= 0.4) {
                    dot(x + i, y, c);
                }
                // The second pixel row spans only the middle two-thirds, and it frays in the tail
                // more than the first.
                if (i * 6 > len && i * 6 < len * 5 && (!tail || threshold(x + i, y + 1) >= 0.5)) {
                    dot(x + i, y + 1, c);
                }
            }
        }

        private static boolean ink(String[] rows, int i, int j) {
            // Out-of-range or ragged positions read as blank, so bitmap edges count as exposed.
            return j >= 0 && j < rows.length && i >= 0 && i < rows[j].length() && rows[j].charAt(i) == '#';
        }

        /** A '#' bitmap shaded lit on its top-left edges and dark on its bottom-right ones. */
        void emblem(String[] rows, int x, int y, int[] lit, int[] body, int[] shade, int[] fleck) {
            for (int j = 0; j < rows.length; j++) {
                for (int i = 0; i < rows[j].length(); i++) {
                    if (ink(rows, i, j)) {
                        int[] c = body;
                        // A pixel is lit if the cell above or to the left is blank. Otherwise it
                        // is shaded if the cell below or to the right is blank, and interior
                        // pixels keep body.
                        if (!ink(rows, i, j - 1) || !ink(rows, i - 1, j)) {
                            c = lit;
                        } else if (!ink(rows, i, j + 1) || !ink(rows, i + 1, j)) {
                            c = shade;
                        }
                        // About 7% of inked pixels are overridden by the fleck colour.
                        if (threshold(x + i + 5, y + j + 9) < 0.07) {
                            c = fleck;
                        }
                        dot(x + i, y + j, c);
                    }
                }
            }
        }

        /** A '#' bitmap in one flat colour. */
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

        /** Queues text; {@code align} is -1 left, 0 centre, 1 right. */
        void text(String text, double x, double y, int[] c, boolean shadow, int align) {
            // pack does not clamp, so the colour's channels must already be within 0..255.
            texts.add(new DivisionPickerPainter.TextRun(text, x, y, pack(c), shadow, align, 1.0));
        }
    }

    /**
     * One finished frame, split the way it was drawn.
     *
     * @param board the screen
     * @param over  the dialogue and whatever sits above it
     */
    public record Frame(Layer board, Layer over) {}

    /**
     * Paints the picker at time {@code now}, measured on the same clock as the
     * state's {@code openedAt} and {@code modeAt}.
     */
    public static Frame paint(EspadaPickerState state, double now, Words words, ToIntFunction<String> measure,
            @Nullable EspadaPickerDigits numerals) {
        Layer board = new Layer();
        Layer over = new Layer();
        // rise drops the board by 12, then 6, then 2 pixels during the first 0.18 s. The cards and
        // the pledge button share this lift.
        int lift = rise(now - state.openedAt());
        paintBoard(board, state, words, measure, numerals, lift);

        DivisionPickerState.Mode mode = state.mode();
        // In other modes over stays all zero and fully transparent.
        if (mode == DivisionPickerState.Mode.CONFIRM || mode == DivisionPickerState.Mode.STAMP) {
            paintDialog(over, state, now, words, measure, numerals);
        }

        return new Frame(board, over);
    }

    // ---- the board --------------------------------------------------------

    private static void paintBoard(Layer g, EspadaPickerState state, Words words, ToIntFunction<String> measure,
            @Nullable EspadaPickerDigits numerals, int lift) {
        // The panel box moves down by the lift, and outer adds the frame around it.
        DivisionPickerLayout.Box b = EspadaPickerLayout.BOARD.down(lift);
        DivisionPickerLayout.Box o = outer(b);
        // Wooden rim, brocade band, gilt edge, lacquered panel.
        g.bevel(o.x(), o.y(), o.w(), o.h(), 3, WOOD_RIM, 4, true);
        g.brocade(o.x() + 3, o.y() + 3, o.w() - 6, o.h() - 6, 4);
        g.bevel(o.x() + 7, o.y() + 7, o.w() - 14, o.h() - 14, 2, GOLD_RIM, 2, false);
        g.lacquer(o.x() + 9, o.y() + 9, o.w() - 18, o.h() - 18);
        // Rivets along the long sides, one in the middle of each short side.
        for (int sx = o.x() + 64; sx < o.x() + o.w() - 40; sx += 56) {
            g.stud(sx + 0.5, o.y() + 5, 2.2);
            g.stud(sx + 0.5, o.y() + o.h() - 5, 2.2);
        }
        for (var sx : new int[] { o.x() + 5, o.x() + o.w() - 5 }) {
            g.stud(sx, o.y() + o.h() / 2.0, 2.2);
        }
        // The corner studs are drawn after the fittings, so they sit on top of them.
        g.fittings(o.x(), o.y(), o.w(), o.h(), 16, 9);
        g.stud(o.x() + 4.5, o.y() + 4.5, 2.6);
        g.stud(o.x() + o.w() - 4.5, o.y() + 4.5, 2.6);
        g.stud(o.x() + 4.5, o.y() + o.h() - 4.5, 2.6);
        g.stud(o.x() + o.w() - 4.5, o.y() + o.h() - 4.5, 2.6);

        // The title plate: wood with a bronze rim.
        int px = b.x() + 6;
        int py = b.y() + 4;
        int pw = b.w() - 12;
        int ph = 30;
        // The wood is inset two pixels for the bronze bevel around it.
        g.wood(px + 2, py + 2, pw - 4, ph - 4, PLATE_WOOD);
        g.bevel(px, py, pw, ph, 2, BRONZE_RIM, 2, false);
        g.stud(px + 4.5, py + 4.5, 1.6);
        g.stud(px + pw - 4.5, py + 4.5, 1.6);
        g.stud(px + 4.5, py + ph - 4.5, 1.6);
        g.stud(px + pw - 4.5, py + ph - 4.5, 1.6);

        int sx = b.x() + 10;
        int sy = b.y() + 8;
        seal(g, sx, sy);
        // The title starts 22 px right of the 15-pixel-wide seal.
        g.text(words.title(), sx + 22, sy + 2, CREAM, true, -1);
        g.text(words.subtitle(), sx + 22, sy + 13, SILVER, false, -1);
        if (EspadaPickerLayout.valid(state.current())) {
            // Right-aligned against the plate's far end.
            g.text(words.current(state.current()), b.x() + b.w() - 16, sy + 7, CREAM, true, 1);
        }

        for (int n = 1; n <= 10; n++) {
            paintCard(g, state, n, words, numerals, lift);
        }

        // Hover and press count only in BROWSE, so the button does not react while the dialogue is
        // up.
        boolean browse = state.mode() == DivisionPickerState.Mode.BROWSE;
        button(g, EspadaPickerLayout.CHOOSE, lift, words.pledge(),
                browse && state.hover().is(DivisionPickerLayout.Target.CHOOSE),
                browse && state.pressed().is(DivisionPickerLayout.Target.CHOOSE), RED, false);

        // Hints sit 20 px above the lifted panel's bottom.
        paintHints(g, words, measure, b.y() + b.h() - 20);
    }

    private static void seal(Layer g, int x, int y) {
        // Red wax with a bevelled rim and a diamond mark in the middle.
        final int[] light = lighten(RED, 0.18);
        // The noisy red fill covers the 11 × 19 area inside the two-pixel rim. Values below 0.1
        // are dark and above 0.9 light.
        for (int yy = 2; yy < 21; yy++) {
            for (int xx = 2; xx < 13; xx++) {
                double t = threshold(x + xx, y + yy);
                g.dot(x + xx, y + yy, t < 0.1 ? RED_DARK : t > 0.9 ? light : RED);
            }
        }
        g.bevel(x, y, 15, 23, 2, RED_RIM, 2, false);
        for (int j = -4; j <= 4; j++) {
            // span 4 − |j| draws a radius-4 diamond centred at (7, 11), the middle of the 15 × 23
            // seal. Cells with |i| + |j| = 4 form its paper outline.
            int span = 4 - Math.abs(j);
            for (int i = -span; i <= span; i++) {
                // Ink-filled diamond with a paper outline.
                g.dot(x + 7 + i, y + 11 + j, Math.abs(i) + Math.abs(j) == 4 ? PAPER : INK);
            }
        }
    }

    // ---- the ten seats ----------------------------------------------------

    private static void number(Layer g, @Nullable EspadaPickerDigits digits, int n, double cx, int y,
            int height) {
        if (digits == null) {
            // Without digit bitmaps the number is queued as centred text four pixels above the
            // vertical middle.
            g.text(String.valueOf(n), cx, y + height / 2.0 - 4.0, PAPER_LIT, true, 0);
            return;
        }
        String[] rows = digits.numeral(n, height);
        // Centring uses the first row's width, so numeral must return at least one row.
        g.emblem(rows, (int) cx - rows[0].length() / 2, y, PAPER_LIT, PAPER, WASH, SILVER);
    }

    private static void paintCard(Layer g, EspadaPickerState state, int n, Words words,
            @Nullable EspadaPickerDigits numerals, int lift) {
        DivisionPickerLayout.Box r = EspadaPickerLayout.card(n);
        boolean sel = n == state.selected();
        boolean browse = state.mode() == DivisionPickerState.Mode.BROWSE;
        boolean hov = browse && state.hover().card(n);
        boolean down = browse && state.pressed().card(n);
        // Selected cards rise two pixels, hovered ones one; a pressed card sinks one.
        int up = down ? 0 : sel ? 2 : hov ? 1 : 0;
        int x = r.x();
        int y = r.y() + lift - up + (down ? 1 : 0);
        if (up > 0) {
            // The shadow stays at the resting position offset (2, 3), so it shows only as far as
            // the card has risen.
            g.rect(x + 2, r.y() + lift + 3, r.w() - 2, r.h() - 2, INK, 0.55);
        }
        g.field(x + 3, y + 3, r.w() - 6, r.h() - 6, sel ? FIELD_LIT : FIELD);

        g.enso(x + r.w() / 2.0, y + 23, 19.0, sel ? RING_SEL : RING);

        g.brush(x + 14, y + 54, r.w() - 28, sel ? RED : STROKE);

        g.bevel(x, y, r.w(), r.h(), 3, sel ? RED_RIM : hov ? GOLD_RIM : WOOD_RIM, 3, true);
        g.fittings(x, y, r.w(), r.h(), 8, 3);

        if (numerals != null) {
            String[] rows = numerals.numeral(n, 36);
            // floorDiv centres the 36-row bitmap, with an odd leftover pixel going to the right.
            g.emblem(rows, x + Math.floorDiv(r.w() - rows[0].length(), 2), y + 5, PAPER_LIT, PAPER, WASH, SILVER);
        } else {
            number(g, null, n, x + r.w() / 2.0, y + 5, 36);
        }
        // A stud marks the seat currently held.
        if (n == state.current()) {
            g.stud(x + r.w() - 9.5, y + 9.5, 2.2);
        }

        g.text(words.ordinal(n), x + r.w() / 2.0, y + 44, sel ? GOLD_LIT : CREAM, false, 0);
        // The name is split onto two lines at its first space.
        String name = words.name(n);
        int cut = name.indexOf(' ');
        String[] lines = cut < 0 ? new String[] { name } : new String[] { name.substring(0, cut), name.substring(cut + 1) };
        for (int i = 0; i < lines.length; i++) {
            // Name lines start 59 px down, 10 px apart.
            g.text(lines[i], x + r.w() / 2.0, y + 59 + i * 10, SILVER, false, 0);
        }

        if (sel) {
            // The brackets sit three pixels outside the raised card on every side.
            g.brackets(x - 3, y - 3, r.w() + 6, r.h() + 6, GOLD, GOLD_LIT, 7);
        }
    }

    // ---- shared pieces ----------------------------------------------------

    private static void button(Layer g, DivisionPickerLayout.Box b, int lift, String label, boolean hot,
            boolean down, int[] ground, boolean focused) {
        // Pressed buttons sink one pixel, hot or focused ones rise one, and the rest stay put. The
        // rim turns gold in the same cases that raise the button.
        int up = down ? -1 : !hot && !focused ? 0 : 1;
        int y = b.y() + lift - up;
        if (up > 0) {
            g.rect(b.x() + 2, b.y() + lift + 2, b.w() - 2, b.h() - 1, INK, 0.5);
        }
        g.plaque(b.x(), y, b.w(), b.h(), ground, !hot && !focused ? BRONZE_RIM : GOLD_RIM, true);
        g.text(label, b.x() + b.w() / 2.0, y + 5, CREAM, true, 0);
    }

    /** Draws a key label on a small plaque and returns its width. */
    private static int keycap(Layer g, int x, int y, String label, ToIntFunction<String> measure) {
        // The plaque is 9 px wider than the label, which starts 5 px in. The returned width lets
        // the caller place the next item.
        int w = measure.applyAsInt(label) + 9;
        g.plaque(x, y, w, 13, KEY_GROUND, SILVER_RIM, false);
        g.text(label, x + 5, y + 3, CREAM, false, -1);
        return w;
    }

    private static void paintHints(Layer g, Words words, ToIntFunction<String> measure, int y) {
        int x = EspadaPickerLayout.BOARD.x() + 10;
        String[][] hints = { { words.keyMove(), words.hintMove() }, { words.keyChoose(), words.hintChoose() },
                { words.keyLeave(), words.hintLeave() } };
        for (String[] hint : hints) {
            // A hint follows its keycap after a 4 px gap, and the next keycap starts 12 px after
            // the hint. With a 20 px cap and a 50 px hint, the step is 86 px.
            x += keycap(g, x, y, hint[0], measure) + 4;
            g.text(hint[1], x, y + 3, SILVER, false, -1);
            x += measure.applyAsInt(hint[1]) + 12;
        }
    }

    /** How far below its place the board sits {@code t} seconds after opening. */
    static int rise(double t) {
        // A negative t, before the open time, also gives 12. For example, t 0.1 gives 6.
        return t < 0.06 ? 12 : t < 0.12 ? 6 : t < 0.18 ? 2 : 0;
    }

    // ---- the dialogue -----------------------------------------------------

    /** The board's outer rim around the panel box {@code b}. */
    static DivisionPickerLayout.Box outer(DivisionPickerLayout.Box b) {
        // The rim extends 8 px left, right and up but only 6 below, since the height grows by 14.
        return new DivisionPickerLayout.Box(b.x() - 8, b.y() - 8, b.w() + 16, b.h() + 14);
    }

    private static void paintDialog(Layer g, EspadaPickerState state, double now, Words words,
            ToIntFunction<String> measure, @Nullable EspadaPickerDigits numerals) {
        // Time is measured from the last mode change, so the drop and stamp timings restart on
        // each switch.
        double t = now - state.modeAt();
        int n = state.selected();

        DivisionPickerLayout.Box o = outer(EspadaPickerLayout.BOARD);
        // The wash uses the unlifted board's rim, covering the board's resting place at 62% ink.
        g.rect(o.x(), o.y(), o.w(), o.h(), INK, 0.62);

        boolean confirm = state.mode() == DivisionPickerState.Mode.CONFIRM;
        // The dialogue drops into place over its first tenth of a second.
        int drop = confirm ? (t < 0.05 ? 6 : t < 0.1 ? 2 : 0) : 0;
        DivisionPickerLayout.Box d = EspadaPickerLayout.DIALOG.down(drop);

        // The drop shadow is offset (3, 4) at half opacity.
        g.rect(d.x() + 3, d.y() + 4, d.w(), d.h(), INK, 0.5);
        g.field(d.x() + 3, d.y() + 3, d.w() - 6, d.h() - 6, FIELD);
        g.bevel(d.x(), d.y(), d.w(), d.h(), 3, WOOD_RIM, 3, true);
        g.fittings(d.x(), d.y(), d.w(), d.h(), 10, 3);
        g.frame(d.x() + 5, d.y() + 5, d.w() - 10, d.h() - 10, RED, 1.0, 2);
        g.frame(d.x() + 6, d.y() + 6, d.w() - 12, d.h() - 12, RED_DARK, 1.0, 1);

        // The ring's centre, 44 px down, is the middle of the 52-row numeral that starts 18 px
        // down.
        g.enso(d.x() + 46, d.y() + 44, 30.0, RING_SEL);
        number(g, numerals, n, d.x() + 46, d.y() + 18, 52);
        g.text(words.ordinal(n), d.x() + 46, d.y() + 80, GOLD_LIT, false, 0);

        // At most four wrapped lines fit beside the numeral.
        List<String> lines = DivisionPickerPainter.wrap(words.confirmLine(n), 150, measure);
        for (int i = 0; i < Math.min(4, lines.size()); i++) {
            g.text(lines.get(i), d.x() + 92, d.y() + 20 + i * 11, CREAM, false, -1);
        }

        if (confirm) {
            DivisionPickerLayout.Box yes = EspadaPickerLayout.YES.down(drop);
            DivisionPickerLayout.Box no = EspadaPickerLayout.NO.down(drop);
            // The buttons take a lift of 0 because their boxes are already moved by drop. Exactly
            // one of the two is focused, as chosen by focusYes.
            button(g, yes, 0, words.confirm(), state.hover().is(DivisionPickerLayout.Target.YES),
                    state.pressed().is(DivisionPickerLayout.Target.YES), RED, state.focusYes());
            button(g, no, 0, words.back(), state.hover().is(DivisionPickerLayout.Target.NO),
                    state.pressed().is(DivisionPickerLayout.Target.NO), BACK_GROUND, !state.focusYes());
            DivisionPickerLayout.Box f = state.focusYes() ? yes : no;
            // The brackets reach four pixels above and two below, matching a focused button raised
            // by one.
            g.brackets(f.x() - 3, f.y() - 4, f.w() + 6, f.h() + 6, GOLD, GOLD_LIT, 5);
        } else {
            stamp(g, d.x() + 206, d.y() + 72, n, t, numerals);
            // The pledged line appears from 0.2 s, after the stamp has settled.
            if (t >= 0.2) {
                g.text(words.pledged(), d.x() + 92, d.y() + 96, TEXT_GREY, false, -1);
            }
        }
    }

    private static void stamp(Layer g, int x, int y, int n, double t,
            @Nullable EspadaPickerDigits numerals) {
        // Nothing is drawn for the first 0.06 s.
        if (t < 0.06) {
            return;
        }

        // Larger and fainter on impact, then settled.
        boolean impact = t < 0.13;
        // From 0.06 to 0.13 s the stamp is 2 px larger on every side at 55% opacity, so 34 × 38
        // from (x − 2, y − 2). After that it is 30 × 34 at 92%.
        int grow = impact ? 2 : 0;
        int w = 30 + grow * 2;
        int h = 34 + grow * 2;
        int x0 = x - grow;
        int y0 = y - grow;
        double a = impact ? 0.55 : 0.92;

        // A worn outer border and a solid inner block.
        for (int yy = 0; yy < h; yy++) {
            for (int xx = 0; xx < w; xx++) {
                boolean border = xx < 2 || yy < 2 || xx >= w - 2 || yy >= h - 2;
                boolean interior = xx >= 4 && yy >= 4 && xx < w - 4 && yy < h - 4;
                // A two-pixel border and the block from four pixels in are inked, leaving a blank
                // two-pixel ring between them. Border pixels drop out more often (below 0.12) than
                // interior ones (below 0.05).
                if (threshold(x0 + xx, y0 + yy) >= (border ? 0.12 : 0.05) && (border || interior)) {
                    g.dot(x0 + xx, y0 + yy, RED, a);
                }
            }
        }
        if (numerals == null) {
            g.text(String.valueOf(n), x0 + w / 2.0, y0 + h / 2.0 - 4.0, PAPER, false, 0);
            return;
        }
        String[] rows = numerals.numeral(n, 20);
        // The 20-row numeral is centred in both axes and shares the stamp's opacity.
        g.glyph(rows, x0 + Math.floorDiv(w - rows[0].length(), 2), y0 + Math.floorDiv(h - 20, 2), PAPER, a);
    }

    // ---- colour -----------------------------------------------------------

    static int clamp(int v) {
        return v < 0 ? 0 : Math.min(255, v);
    }

    static int pack(int[] c) {
        // The channels are not clamped, so values outside 0..255 would spill into neighbouring
        // bytes.
        return c[0] << 16 | c[1] << 8 | c[2];
    }

    static int[] mix(int[] a, int[] b, double t) {
        // t 0 gives a and t 1 gives b. The wood lip, halfway between (118, 80, 56) and (76, 48,
        // 34), is (97, 64, 45).
        return new int[] { (int) Math.round(a[0] + (b[0] - a[0]) * t), (int) Math.round(a[1] + (b[1] - a[1]) * t),
                (int) Math.round(a[2] + (b[2] - a[2]) * t) };
    }

    static int[] darken(int[] c, double k) {
        // Each channel is scaled toward black. darken(BROCADE, 0.24) is (85, 18, 24).
        return new int[] { (int) Math.round(c[0] * (1.0 - k)), (int) Math.round(c[1] * (1.0 - k)),
                (int) Math.round(c[2] * (1.0 - k)) };
    }

    static int[] lighten(int[] c, double k) {
        // Each channel moves k of the way to 255. lighten(RED, 0.18) is (210, 85, 79).
        return new int[] { (int) Math.round(c[0] + (255 - c[0]) * k), (int) Math.round(c[1] + (255 - c[1]) * k),
                (int) Math.round(c[2] + (255 - c[2]) * k) };
    }

    static double threshold(int x, int y) {
        return DivisionPickerPainter.threshold(x, y);
    }

    /**
     * Palette colours are RGB triples in 0..255, with no alpha.
     */
    static final int[] INK = { 18, 17, 22 };
    static final int[] LACQUER = { 27, 21, 26 };
    static final int[] LACQUER_GRAIN = { 36, 27, 31 };
    static final int[] LACQUER_GLOSS = { 50, 40, 46 };
    static final int[] FIELD = { 34, 30, 36 };
    static final int[] FIELD_LIT = { 44, 38, 44 };
    static final int[] RING = { 58, 52, 60 };
    static final int[] RING_SEL = { 96, 34, 34 };
    static final int[] STROKE = { 96, 88, 90 };
    static final int[] PAPER = { 236, 228, 208 };
    static final int[] PAPER_LIT = { 246, 240, 224 };
    static final int[] WASH = { 168, 158, 140 };
    static final int[] GOLD = { 214, 170, 72 };
    static final int[] GOLD_LIT = { 255, 226, 140 };
    static final int[] GOLD_DARK = { 124, 88, 36 };
    static final int[] GOLD_EDGE = { 70, 48, 22 };
    static final int[] RED = { 200, 48, 40 };
    static final int[] RED_DARK = { 140, 26, 26 };
    static final int[] BROCADE = { 112, 24, 32 };
    static final int[] PLATE_WOOD = { 66, 40, 32 };
    static final int[] CREAM = { 242, 236, 220 };
    static final int[] SILVER = { 176, 182, 196 };
    static final int[] TEXT_GREY = { 150, 142, 140 };
    static final int[] KEY_GROUND = { 34, 34, 42 };
    static final int[] BACK_GROUND = { 52, 46, 54 };

    // Rim ramps: lit, body, shade.
    static final int[][] GOLD_RIM = { GOLD_LIT, GOLD, GOLD_DARK };
    static final int[][] SILVER_RIM = { { 214, 220, 230 }, { 146, 152, 168 }, { 80, 84, 98 } };
    static final int[][] WOOD_RIM = { { 118, 80, 56 }, { 76, 48, 34 }, { 42, 26, 22 } };
    static final int[][] RED_RIM = { { 240, 112, 84 }, { 198, 46, 38 }, { 116, 20, 22 } };
    static final int[][] BRONZE_RIM = { { 200, 160, 92 }, { 150, 114, 58 }, { 82, 58, 30 } };

    /**
     * argb's length of 129600 depends on W × H.
     */
    private static final int W = 480;
    private static final int H = 270;

    private EspadaPickerPainter() {}

}
