/*
 * Builds the pixel art for the race-pick screen, returning each picture as a Texels grid: three
 * race emblems and a round medallion to set them in. The logo and the mask are first rasterized
 * into boolean Mask grids, either from control-point loops (smoothed by smoothLoop, filled by
 * Mask.polygon) or by sampling character art. They are then coloured by solid with lit, body and
 * shade tones and finished by outline, while the Quincy disc is coloured directly pixel by pixel.
 * paintEmblem picks a renderer by race id, paintMedallion colours the disc ring by ring from each
 * pixel's distance to the centre, and medallionArt stacks a medallion and the matching emblem on
 * one canvas. Every field is static final constant data, and each call builds fresh masks and
 * textures.
 */
package net.mcreator.bleachcraft.client.racepick;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.mcreator.bleachcraft.client.clanroll.ClanRollArt;
import net.mcreator.bleachcraft.client.clanroll.Texels;

/**
 * This godforsaken class renders the three different emblems for the three races and also the medallion frame to place them in.
 */
public final class RaceEmblems {

    /** Pixel size of the medallion disc (the full medallion art adds a 4px margin on each side). */
    public static final int MEDALLION = 76;
    /** Default raw emblem size each renderer is asked for. */
    public static final int EMBLEM = 58;

    /**
     * Pure black, used for every drawn line: the one-pixel outline around each emblem, the skull
     * edge, the eye and tooth holes, and the medallion's three separating rings.
     */
    private static final int[] LINE = { 0, 0, 0 };
    /**
     * Near-black, kept distinct from LINE; the medallion's studs and the darker dither pixels of
     * its well use it.
     */
    private static final int[] INK = { 6, 7, 10 };
    /**
     * Neutral light-to-grey ramp shared by the logo rim, the bone palettes, the Quincy bevel and
     * the medallion's paper band, from PAPER, the lightest, down to SILVER_DIM, the darkest.
     */
    private static final int[] PAPER = { 246, 248, 251 };
    private static final int[] OFFWHITE = { 238, 241, 245 };
    private static final int[] SILVER = { 183, 190, 201 };
    private static final int[] SILVER_DIM = { 139, 147, 160 };

    /**
     * No instances: every entry point is static and the class holds only constant data.
     */
    private RaceEmblems() {}

    // 1. Rasterizing machinery (masks, polygons, fills, Catmull-Rom smoothing)

    /**
     * A small boolean raster that art is prepared on before its colors are decided. It's just a grid of boolean values which represents the on/off state of the
     * pixel. Reads outside the grid return false.
     */
    static final class Mask {

        /**
         * Grid size is fixed at construction; masks that are combined with one another must share
         * it.
         */
        final int cols;
        final int rows;
        /**
         * Row-major storage, one byte per cell at index y * cols + x, where any non-zero byte
         * counts as set; hollow reads and writes this array directly by that index, so the layout
         * must stay as it is.
         */
        final byte[] bits;

        /**
         * Starts with every cell clear; a zero size gives an empty grid that reads false
         * everywhere.
         */
        Mask(int cols, int rows) {
            this.cols = cols;
            this.rows = rows;
            this.bits = new byte[cols * rows];
        }

        /**
         * Bounds are checked before indexing, so grow, edge, solid and hollow can probe neighbours
         * one step off the grid without special cases.
         */
        boolean get(int x, int y) {
            return x >= 0 && y >= 0 && x < cols && y < rows && bits[y * cols + x] != 0;
        }

        /**
         * Only ever turns cells on and never clears them, so filling several polygons into one
         * Mask forms their union, which is how both eye sockets share the holes mask.
         */
        void set(int x, int y) {
            if (x >= 0 && y >= 0 && x < cols && y < rows)
                bits[y * cols + x] = 1; // discard off-canvas writes
        }

        /** Fills a polygon using scanline fill (even-odd rule). The scanline is just the line which will go down the polygon from top to bottom */
        Mask polygon(double[][] points) {
            double minY = Double.POSITIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            for (double[] p : points) {
                minY = Math.min(minY, p[1]);
                maxY = Math.max(maxY, p[1]);
            }
            // The polygon's vertical extent, clamped to the grid, limits the scan to rows it can
            // touch.
            int y0 = (int) Math.max(0, Math.floor(minY));
            int y1 = (int) Math.min(rows - 1, Math.ceil(maxY));

            // An edge crosses a given scanline at most once, so there can be no more crossings
            // than edges; one buffer sized to the point count is reused for every row.
            double[] crossings = new double[points.length];
            for (int y = y0; y <= y1; y++) {
                // Rows are sampled through pixel centres, so a row is filled where y + 0.5 falls
                // inside the shape.
                double scan = y + 0.5;
                int count = 0;
                // j trails i by one, so the loop walks every edge of the closed shape, the last
                // one joining the final point back to the first.
                for (int i = 0, j = points.length - 1; i < points.length; j = i++) {
                    double xi = points[i][0], yi = points[i][1];
                    double xj = points[j][0], yj = points[j][1];
                    // An edge counts only when one end is strictly greater than scan and the other
                    // is not, so a vertex exactly on the line is counted for one of its two edges,
                    // not both; horizontal edges never pass, so yj - yi is never zero in the
                    // division.
                    if ((yi > scan) != (yj > scan))
                        crossings[count++] = xi + (scan - yi) * (xj - xi) / (yj - yi);
                }
                // Sorted crossings pair up as enter/leave spans, first with second and third with
                // fourth, which is the even-odd rule; an odd leftover is ignored by the k + 1 <
                // count bound.
                Arrays.sort(crossings, 0, count);
                for (int k = 0; k + 1 < count; k += 2) {
                    // A pixel x is filled when its centre x + 0.5 lies between the pair: crossings
                    // 2.3 and 5.8 give from = ceil(1.8) = 2 and to = floor(5.3) = 5, so pixels 2
                    // to 5, whose centres run 2.5 to 5.5, are set; the clamps keep the span on the
                    // grid.
                    int from = (int) Math.max(0, Math.ceil(crossings[k] - 0.5));
                    int to = (int) Math.min(cols - 1, Math.floor(crossings[k + 1] - 0.5));
                    for (int x = from; x <= to; x++)
                        set(x, y);
                }
            }
            // Returns this so a new Mask can be built and filled in one expression, as shinigami
            // does.
            return this;
        }

        /**
         * Independent copy of the bits; shinigami copies before subtract because subtract changes
         * the receiver in place and the originals are used again later.
         */
        Mask copy() {
            Mask m = new Mask(cols, rows);
            System.arraycopy(bits, 0, m.bits, 0, bits.length);
            return m;
        }

        /**
         * Clears in place every cell that is set in other, indexing both flat arrays alike, so
         * other must be at least as large; masks built for one canvas all share the same size.
         * Returns this for chaining.
         */
        Mask subtract(Mask other) {
            for (int i = 0; i < bits.length; i++)
                if (other.bits[i] != 0)
                    bits[i] = 0;
            return this;
        }

        /** Morphological 3×3 dilation. */
        Mask grow() {
            // Reads come from the original while writes go to the copy, so cells switched on in
            // this pass do not spread further and the shape grows by exactly one pixel in all
            // eight directions.
            Mask out = copy();
            for (int y = 0; y < rows; y++)
                for (int x = 0; x < cols; x++) {
                    // Set cells are already present in the copy and need no search.
                    if (get(x, y))
                        continue;
                    boolean near = false;
                    // The !near test on the outer loop and the break on the inner one end the
                    // search at the first set neighbour.
                    for (int dy = -1; dy <= 1 && !near; dy++)
                        for (int dx = -1; dx <= 1; dx++)
                            if (get(x + dx, y + dy)) {
                                near = true;
                                break;
                            }
                    if (near)
                        out.set(x, y);
                }
            return out;
        }

        /** True when the cell is set and at least one of its four neighbours is not. */
        boolean edge(int x, int y) {
            // Only the four side neighbours count, so a cell that touches empty space only
            // diagonally is not an edge; cells on the canvas border are always edges because reads
            // off the grid are false.
            return get(x, y) && (!get(x - 1, y) || !get(x + 1, y) || !get(x, y - 1) || !get(x, y + 1));
        }
    }

    /**
     * Control point {@code {x, y}}; a third value of {@code 1} marks a sharp corner (its segments are drawn as straight lines).
     */
    private static boolean sharp(double[] p) {
        // Any non-zero third value counts; two-element points are never sharp.
        return p.length > 2 && p[2] != 0;
    }

    /**
     * Smooth closed loop (Catmull-Rom), four samples per segment; a sharp point uses itself as the neighbouring tangent point.
     */
    static double[][] smoothLoop(double[][] points) {
        // Samples per segment, so the result has exactly four points per input point, e.g. 10
        // control points give 40.
        final int per = 4;
        int n = points.length;
        double[][] out = new double[n * per][];
        int o = 0;
        for (int i = 0; i < n; i++) {
            double[] p1 = points[i];
            double[] p2 = points[(i + 1) % n];
            // p0 and p3 are the tangent neighbours around the segment from p1 to p2, with indices
            // wrapping modulo n so the loop closes; a sharp p1 or p2 stands in for its own
            // neighbour, so the curve's direction at that end no longer depends on the far point.
            double[] p0 = sharp(p1) ? p1 : points[(i - 1 + n) % n];
            double[] p3 = sharp(p2) ? p2 : points[(i + 2) % n];
            for (int k = 0; k < per; k++) {
                // t takes only 0, 0.25, 0.5 and 0.75; t = 1 is left out because it equals the next
                // segment's t = 0 sample.
                double t = k / (double) per, t2 = t * t, t3 = t2 * t;
                // These weights sum to 1 for every t, and at t = 0 they are 0, 1, 0, 0, so each
                // segment starts exactly on p1; at t = 0.5 they are -0.0625, 0.5625, 0.5625 and
                // -0.0625.
                double a = -0.5 * t3 + t2 - 0.5 * t;
                double b = 1.5 * t3 - 2.5 * t2 + 1.0;
                double c = -1.5 * t3 + 2.0 * t2 + 0.5 * t;
                double d = 0.5 * t3 - 0.5 * t2;
                // Output points carry only x and y, so the sharp flag does not survive smoothing;
                // shinigami passes the result straight to Mask.polygon.
                out[o++] = new double[] {
                        a * p0[0] + b * p1[0] + c * p2[0] + d * p3[0],
                        a * p0[1] + b * p1[1] + c * p2[1] + d * p3[1] };
            }
        }
        return out;
    }

    /** Paints a mask in solid colour: the lit colour on its top/left edges, the shade on its bottom/right edges, the body elsewhere. If a grain colour is given, it appears as sparse texture specks in the body. */
    static void solid(Texels tex, Mask mask, int[] lit, int[] body, int[] shade, int[] grain) {
        // Writes only the cells set in the mask, so the other cells keep whatever earlier calls
        // painted, which is how shinigami stacks rim, flame, shield and skull.
        for (int y = 0; y < mask.rows; y++)
            for (int x = 0; x < mask.cols; x++) {
                if (!mask.get(x, y))
                    continue;
                // A cell is lit when the cell above or to its left is unset, and shaded when the
                // cell below or to its right is; lit is tested first, so a strip one pixel wide
                // comes out lit rather than shaded.
                boolean up = !mask.get(x, y - 1) || !mask.get(x - 1, y);
                boolean down = !mask.get(x, y + 1) || !mask.get(x + 1, y);
                // Grain specks only interior body cells whose threshold value, taken at a scaled
                // and offset position, exceeds 0.9; a null grain leaves the whole interior in the
                // body colour.
                int[] c = body;
                if (up)
                    c = lit;
                else if (down)
                    c = shade;
                else if (grain != null && ClanRollArt.threshold(x * 3 + 1, y * 5 + 2) > 0.9)
                    c = grain;
                tex.put(x, y, c);
            }
    }

    /** One-pixel line pass: every transparent cell touching an opaque one. Used to give the emblem a unified outer line. */
    static void outline(Texels tex) {
        // Positions are gathered first and painted afterwards, so line pixels added in this pass
        // never count as opaque neighbours and the line stays one pixel thick.
        List<int[]> add = new ArrayList<>();
        for (int y = 0; y < tex.rows; y++)
            for (int x = 0; x < tex.cols; x++) {
                // Only cells with zero alpha can become line, and only when one of their eight
                // neighbours has alpha above 128, so faint cells do not draw a line around
                // themselves.
                if (tex.alphaAt(x, y) != 0)
                    continue;
                boolean near = false;
                for (int dy = -1; dy <= 1 && !near; dy++)
                    for (int dx = -1; dx <= 1; dx++)
                        if ((dx != 0 || dy != 0) && tex.alphaAt(x + dx, y + dy) > 128) {
                            near = true;
                            break;
                        }
                if (near)
                    add.add(new int[] { x, y });
            }
        for (int[] p : add)
            tex.put(p[0], p[1], LINE);
    }

    // 2. Shinigami: the Bleach logo

    /**
     * The logo's outer silhouette in 63×70 logo units. Each tuple is {x, y}, with a third component marking a {@link #sharp} corner.
     */
    private static final double[][] LOGO_OUTER = {
            { 30.8, 1.9 },
            { 34.8, 0.1, 1 },
            { 38.0, 0.4, 1 },
            { 36.6, 3.6 },
            { 37.6, 6.4 },
            { 44.0, 11.6 },
            { 46.6, 15.0 },
            { 47.2, 19.4 },
            { 45.6, 25.0 },
            { 46.4, 28.8 },
            { 48.4, 30.6 },
            { 50.8, 31.0, 1 },
            { 54.2, 28.6 },
            { 55.6, 24.0 },
            { 54.7, 18.2, 1 },
            { 58.2, 20.6 },
            { 60.9, 24.4 },
            { 62.3, 29.1 },
            { 62.1, 33.8 },
            { 59.4, 38.6 },
            { 52.0, 43.8 },
            { 50.4, 49.3 },
            { 49.8, 58.2 },
            { 47.4, 61.6 },
            { 38.7, 66.2 },
            { 29.6, 69.4 },
            { 20.5, 66.4 },
            { 12.8, 62.8 },
            { 8.9, 59.2 },
            { 8.2, 48.0 },
            { 7.0, 42.6 },
            { 1.2, 36.0 },
            { 0.1, 32.2 },
            { 0.3, 28.6 },
            { 2.6, 23.4 },
            { 5.8, 20.8, 1 },
            { 5.0, 25.0 },
            { 6.3, 28.6 },
            { 9.2, 30.4, 1 },
            { 12.4, 29.0 },
            { 13.4, 25.6 },
            { 12.0, 19.6 },
            { 12.2, 15.6 },
            { 14.4, 12.4 },
            { 18.6, 9.4 },
            { 21.2, 8.9, 1 },
            { 19.9, 11.8 },
            { 19.9, 14.6 },
            { 21.6, 18.4 },
            { 25.2, 19.8, 1 },
            { 28.5, 18.2 },
            { 30.1, 15.2 },
            { 28.6, 9.0 },
            { 29.0, 4.8 } };

    /** The flame band inside the outer rim. */
    private static final double[][] LOGO_BAND = {
            { 33.8, 3.2, 1 },
            { 35.8, 8.6 },
            { 42.8, 14.6 },
            { 44.6, 20.4 },
            { 43.0, 26.8 },
            { 44.0, 30.6 },
            { 46.8, 32.6 },
            { 51.2, 33.0 },
            { 54.4, 31.8 },
            { 57.2, 28.2 },
            { 58.2, 23.8, 1 },
            { 60.6, 28.2 },
            { 60.8, 32.4 },
            { 59.6, 35.2 },
            { 57.2, 37.6 },
            { 49.6, 43.4 },
            { 48.0, 49.0 },
            { 47.6, 56.6 },
            { 45.2, 60.2 },
            { 37.8, 64.2 },
            { 30.0, 66.8 },
            { 22.6, 64.8 },
            { 14.4, 61.2 },
            { 11.0, 58.2 },
            { 10.6, 48.6 },
            { 9.6, 41.8 },
            { 3.2, 34.8 },
            { 1.9, 31.2 },
            { 2.2, 28.2 },
            { 3.1, 25.8, 1 },
            { 4.0, 29.4 },
            { 7.2, 32.6 },
            { 10.8, 32.9 },
            { 13.6, 31.2 },
            { 15.8, 27.0 },
            { 14.2, 21.8 },
            { 14.0, 16.8 },
            { 16.9, 12.8, 1 },
            { 18.4, 18.4 },
            { 20.8, 21.2 },
            { 25.0, 22.1, 1 },
            { 29.4, 20.4 },
            { 31.4, 18.2 },
            { 32.4, 15.0 },
            { 30.8, 6.8 } };

    /** The dark shield panel that carries the skull. */
    private static final double[][] LOGO_SHIELD = {
            { 35.6, 12.8, 1 },
            { 38.9, 14.6 },
            { 41.0, 18.0 },
            { 41.2, 21.4 },
            { 40.6, 28.8 },
            { 41.9, 32.6 },
            { 45.6, 35.4 },
            { 50.2, 37.1, 1 },
            { 46.4, 42.6 },
            { 44.8, 48.0 },
            { 44.4, 54.0 },
            { 42.8, 57.6 },
            { 37.9, 60.9 },
            { 32.1, 62.9 },
            { 26.5, 62.9 },
            { 21.3, 61.2 },
            { 15.2, 57.6 },
            { 13.6, 52.0 },
            { 13.0, 43.2 },
            { 8.2, 35.2, 1 },
            { 14.2, 34.2 },
            { 17.4, 31.8 },
            { 18.0, 28.0 },
            { 17.6, 22.3, 1 },
            { 22.0, 24.2 },
            { 25.2, 24.7 },
            { 28.4, 24.3 },
            { 31.2, 23.0 },
            { 33.8, 19.6 } };

    // skull lives in bone-half coords: x is the signed distance from the facial midline and y is the height in logo units. The other side of the face is mirrored from this half, so the skull comes out symmetrical.

    /** Midline axis of the skull, in logo coords. */
    private static final double SKULL_AXIS = 29.9;
    /** Scale applied to the skull about its midpoint... */
    private static final double SKULL_SCALE = 0.95;
    /** ... and the height it is scaled around. */
    private static final double SKULL_MID = 44.8;

    /**
     * Half of the skull outline, from the crown down to the chin on the midline. Mirroring completes the cranium and jaw.
     */
    private static final double[][] SKULL_HALF = { // Crown
            { 0.0, 26.8 },
            { 3.8, 27.4 },
            { 7.6, 29.6 },
            { 10.4, 32.6 },
            { 11.6, 36.6 },
            { 12.0, 44.0 },
            { 11.8, 51.4, 1 },
            { 8.3, 54.4, 1 },
            { 8.2, 59.2 },
            { 7.0, 60.8 },
            { 3.6, 61.4 },
            { 2.2, 62.3 },
            { 0.0, 62.8 } }; // Chin

    /** One eye socket in bone-half coords, mirrored for the other eye. */
    private static final double[][] EYE_HALF = { // One socket (+x, mirrored for the other)
            { 6.8, 35.4, 1 },
            { 8.6, 43.4 },
            { 8.4, 48.3, 1 },
            { 2.7, 51.0, 1 } };

    /** Tooth gaps in bone-half coords: each is cut from this point down past the jaw line. */
    private static final double[][] TEETH_GAPS = { { -2.6, 57.4 }, { 2.6, 57.4 } };

    /** Flame band: lit, body, shade. */
    private static final int[][] FLAME = { { 150, 160, 196 }, { 70, 78, 118 }, { 40, 44, 74 } };

    /** Outer rim: lit, body, shade. */
    private static final int[][] RIM = { PAPER, OFFWHITE, SILVER };

    /** Bone shades: lit, body, shade and grain. */
    private static final int[][] BONE = { PAPER, { 232, 226, 212 }, { 168, 160, 146 }, { 220, 212, 196 } };

    /** Shield panel: lit, body, shade. */
    private static final int[][] SHIELD = { { 34, 38, 58 }, { 14, 15, 24 }, { 8, 9, 14 } };

    /** Logo coords onto the canvas: scaled by {@code s} with a 2px margin, keeping the sharp flag. */
    private static double[] place(double[] p, double s) {
        // The 2px margin is added after scaling: with s = 58 / 70, a logo x of 63 lands at about
        // 54.2.
        double x = 2.0 + p[0] * s;
        double y = 2.0 + p[1] * s;
        return sharp(p) ? new double[] { x, y, 1 } : new double[] { x, y };
    }

    /**
     * Maps a whole control loop through place, keeping each point's sharp flag for smoothLoop.
     */
    private static double[][] placeAll(double[][] points, double s) {
        double[][] out = new double[points.length][];
        for (int i = 0; i < points.length; i++)
            out[i] = place(points[i], s);
        return out;
    }

    /**
     * Turns a bone-half point into logo coords: dx is taken from the 29.9 axis, then both axes
     * shrink by 0.95 around that axis and height 44.8; the crown (0, 26.8) maps to (29.9, 27.7)
     * and the side point (12.0, 44.0) to (41.3, 44.04).
     */
    private static double[] bone(double dx, double y, boolean sharp) {
        double bx = SKULL_AXIS + dx * SKULL_SCALE;
        double by = SKULL_MID + (y - SKULL_MID) * SKULL_SCALE;
        return sharp ? new double[] { bx, by, 1 } : new double[] { bx, by };
    }

    /**
     * Bleach logo with its skull, scaled so the 70-unit logo height becomes {@code height}. The canvas carries a 2px margin on each side.
     */
    private static Texels shinigami(int height) {
        // For height 58, s is about 0.829 and W = ceil(63 * s) + 4 = ceil(52.2) + 4 = 57.
        double s = height / 70.0;
        int W = (int) Math.ceil(63 * s) + 4;
        int H = (int) Math.ceil(70 * s) + 4;
        // Each region is its own full-canvas mask, so the regions can be subtracted from one
        // another below.
        Mask outer = new Mask(W, H).polygon(smoothLoop(placeAll(LOGO_OUTER, s)));
        Mask band = new Mask(W, H).polygon(smoothLoop(placeAll(LOGO_BAND, s)));
        // The grown shield is both what is subtracted from the band and what gets painted, so the
        // grown outline, not the raw one, decides where the flame stops and the shield starts.
        Mask shield = new Mask(W, H).polygon(smoothLoop(placeAll(LOGO_SHIELD, s))).grow();

        // Skull outline: the half down, then its mirror back up, as one closed loop.
        int n = SKULL_HALF.length;
        // Maps every half-outline point, crown to chin, into logo coords.
        double[][] half = new double[n][];
        for (int i = 0; i < n; i++)
            half[i] = bone(SKULL_HALF[i][0], SKULL_HALF[i][1], sharp(SKULL_HALF[i]));
        // Crown and chin both lie on the midline (dx = 0), so the mirror pass skips them and the
        // loop has 2n - 2 points, 24 for the 13 points of SKULL_HALF.
        double[][] skullLine = new double[n + n - 2][];
        System.arraycopy(half, 0, skullLine, 0, n);
        // Walks back from half[n - 2] to half[1], so the mirrored side runs from chin to crown and
        // the loop closes without crossing itself.
        for (int i = n - 2, o = n; i >= 1; i--, o++) {
            // A half point at logo x 41.3 mirrors to 18.5 at the same height.
            double[] p = half[i];
            double u = 2 * SKULL_AXIS - p[0]; // 29.9 axis, mirrored about it
            skullLine[o] = sharp(p) ? new double[] { u, p[1], 1 } : new double[] { u, p[1] };
        }
        // The skull is smoothed, but the eye sockets below are filled from their four raw corners
        // without smoothLoop, so they keep straight sides.
        Mask skull = new Mask(W, H).polygon(smoothLoop(placeAll(skullLine, s)));
        // Collects both eye sockets and both tooth gaps in a single mask.
        Mask holes = new Mask(W, H);
        // side = 1 places the socket at +dx and side = -1 flips dx for the other eye; both fill
        // the same holes mask.
        for (int side : new int[] { 1, -1 }) {
            double[][] eye = new double[EYE_HALF.length][];
            for (int i = 0; i < EYE_HALF.length; i++)
                eye[i] = place(bone(side * EYE_HALF[i][0], EYE_HALF[i][1], sharp(EYE_HALF[i])), s);
            holes.polygon(eye);
        }
        // Tooth gaps: one-pixel columns down past the jaw line
        for (double[] gap : TEETH_GAPS) {
            // Each gap runs from its listed height down to logo height 64, below the chin at 62.8,
            // so it cuts through the jaw line; both ends pass through bone and place like the
            // skull itself, so a dx of 2.6 sits at 29.9 + 2.47 before scaling.
            double[] top = place(bone(gap[0], gap[1], false), s);
            double[] foot = place(bone(gap[0], 64.0, false), s);
            // y runs from the rounded top while it does not exceed the unrounded foot, and x is
            // fixed per gap, rounded from the pixel-centre position, so each gap is one pixel
            // wide.
            for (long y = Math.round(top[1]); y <= foot[1]; y++)
                holes.set((int) Math.round(top[0] - 0.5), (int) y);
        }

        // Paint order matters because each solid call overwrites earlier colours: rim is outer
        // minus band, flame is band minus the grown shield, then the shield, then the skull over
        // the shield.
        Texels tex = new Texels(W, H);
        solid(tex, outer.copy().subtract(band), RIM[0], RIM[1], RIM[2], null);
        solid(tex, band.copy().subtract(shield), FLAME[0], FLAME[1], FLAME[2], null);
        solid(tex, shield, SHIELD[0], SHIELD[1], SHIELD[2], null);

        // Leaving the holes out of the bone body gives lit and shade edges around the sockets and
        // gaps too. In the loop that follows, hole cells inside the skull turn LINE, except a cell
        // whose neighbour directly below is bone body, which takes the lighter SHIELD[0], so the
        // lowest cell of each hole column reads lighter.
        Mask skullBody = skull.copy().subtract(holes);
        solid(tex, skullBody, BONE[0], BONE[1], BONE[2], BONE[3]);
        // Eye sockets and tooth gaps
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                if (holes.get(x, y) && skull.get(x, y))
                    tex.put(x, y, skullBody.get(x, y + 1) && !holes.get(x, y + 1) ? SHIELD[0] : LINE);
        // Skull outline
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                // Skull edge cells become LINE except where they are holes, so a socket or gap
                // that reaches the skull's border keeps the colour set in the loop above.
                if (skull.edge(x, y) && !holes.get(x, y))
                    tex.put(x, y, LINE);
            }
        // Faint seam along the band edges outside the shield
        int[] seam = ClanRollArt.mix(FLAME[2], LINE, 0.5);
        // Band edges outside the shield get a darker seam that separates the flame from the rim;
        // edges that fall inside the shield keep the shield's own colours.
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                if (band.edge(x, y) && !shield.get(x, y))
                    tex.put(x, y, seam);
        // Runs after every layer, so the one-pixel line wraps the finished silhouette inside the
        // 2px margin.
        outline(tex);
        return tex;
    }

    // 3. Hollow: the Hollow mask

    private static final int[][] MASK_BONE = { PAPER, { 228, 222, 210 }, { 160, 152, 140 }, { 214, 206, 192 } };
    /**
     * Any character other than '.' marks a set cell, whatever that character is. Every row must be
     * at least as long as the first, because only the first row's length serves as the width bound
     * in hollow.
     */
    private static final String[] MASK_ART = {
            ".............................................ooo....................................................",
            "..........................................ooo##o....................................................",
            ".......................................ooo+++#o.....................................................",
            "....................................ooo+++####o.....................................................",
            "..................................oo+++#######o.....................................................",
            "................................oo++#########so.......................ooo...........................",
            "..............................oo++###########so......................o+++oo.........................",
            "............................oo++#############so.....................o+###++oo.......................",
            "..........................oo++###############so....................o+########oo.....................",
            ".........................o++#################so...................o+###########oo...................",
            ".......................oo+###################so..................o+############so...................",
            "......................o++###################so...................o+###########so....................",
            "....................oo+#####################so..................o+###########so.....................",
            "...................o++######################so.................o+###########so......................",
            "..................o+########################so................o+###########so.......................",
            ".................o+#########################so................o+##########so........................",
            "................o+##########################so...............o+##########so.........................",
            "...............o+###########################so..............o+##########so..........................",
            "..............o+############################so..............o+#########so...........................",
            ".............o+#############################so.............o+#########so............................",
            "............o+##############################so............o+#########so.............................",
            "............o+##############################so............o+#########so.............................",
            "...........o+###############################so...........o+#########so..............................",
            "..........o+################################so...........o+########so.....................oo........",
            "..........o+###############################so...........o+########so.....................o++o.......",
            ".........o+################################so...........o+#######so....................oo+#+o.......",
            "........o+#################################so..........o+########so...................o++####o......",
            "........o+#################################so..........o+#######so..................oo+######o......",
            ".......o+##################################so.........o+#######so.................oo++########o.....",
            ".......o+##################################so.........o+######so.................o++#########so.....",
            "......o+###################################so.........o+######so...............oo+############so....",
            "......o+###################################so........o+######so...............o++############sso....",
            ".....o+####################################so........o+######so..............o+############ssoo.....",
            ".....o+####################################so.......o+######so.............oo+############soo.......",
            ".....o+####################################so.......o+#####so.............o++###########sso.........",
            "....o+#####################################so......o+######so............o+###########ssoo..........",
            "....o+#####################################so......o+#####so............o+##########ssoo............",
            "....o+#####################################so......o+#####so...........o+#########ssoo..............",
            "...o+######################################so.....o+#####so..........oo+#########soo................",
            "...o+######################################so.....o+#####so.........o++#########so..................",
            "...o+######################################so.....o+####so.........o+#########sso...................",
            "..o+#######################################so....o+#####so........o+########ssoo....................",
            "..o+#######################################so....o+####so........o+########soo......................",
            "..o+#######################################so....o+####so.......o+########so........................",
            "..o+#######################################so...o+####so.......o+########so.......................oo",
            "..o+#######################################so...o+####so......o+#######sso.....................ooo+o",
            ".o+########################################so...o+###so......o+#######soo....................oo+++#o",
            ".o+########################################so...o+###so......o+######so....................oo++####o",
            ".o+########################################so..o+####so.....o+######so...................oo++######o",
            ".o+########################################so..o+###so.....o+######so.................ooo++#######so",
            ".o+#########################################o..o+###so....o+######so................oo+++#########so",
            ".o+#########################################o..o+##so....o+######so..............ooo++############so",
            ".o+#########################################o.o+###so....o+#####so............ooo+++##############so",
            ".o+#########################################o.o+###so...o+#####so..........ooo+++#################so",
            ".o+#########################################o.o+###so..o+#####so.........oo+++####################so",
            "o+##########################################+o+####o..o+#####so.......ooo++#######################so",
            "o+###########################################+#####o..o+####so......oo+++#########################so",
            "o+#################################################o.o+####so....ooo++############################so",
            "o###################################################o+####so...oo+++###########################sssoo",
            ".o+#################################################+#####o..oo++############################ssooo..",
            ".o+########################################################oo++###########################sssoo.....",
            ".o+########################################################++##########################sssooo.......",
            ".o+################################################################################ssssooo..........",
            ".o+#############################################################################sssoooo.............",
            ".o+##########################################################################sssooo.................",
            ".o+######s###############################################################ssssooo....................",
            ".o+#####sos###########################################################sssoooo.......................",
            ".o+####so.os#######################################################sssooo...........................",
            ".o+####so..oo###################################################sssooo............................oo",
            ".o+####so....oo###############################################ssooo..............................oo.",
            "..o+###so......o############################################ssoo...............................oo+o.",
            "..o+###so.......oo########################################ssoo................................o++#o.",
            "..o+####so........oo#####################################soo.................................o+###o.",
            "..o+#####o..........oo##################################so..................................o+###so.",
            "..o+#####o............ooo##############################so..................................o+###so..",
            "..o+######o..............oo###########################so..................................o+####so..",
            "...o+#####o................oo########################so..................................o+#####so..",
            "...o+######o.................o######################so..................................o+#####so...",
            "...o+######o..................oo###################so..................................o+######so...",
            "...o+#######o...................o#################so..................................o+#######so...",
            "....o+######o....................o###############so..................................o+########so...",
            "....o+#######o...................o###############so................................oo+########so....",
            "....o+########o...................o+############so................................o++#########so....",
            "....o+#########oo.................o+###########so...............................oo+###########so....",
            ".....o+##########o.................o+##########so.............................oo++###########so.....",
            ".....o+###########oo...............o+##########so..........................ooo++#############so.....",
            ".....o+#############oo.............o+#########so......................ooooo+++###############so.....",
            "......o#############++oooo..........o+########so............oooooooooo+++++#################so......",
            "......o###############++++oooooooooo+########so..........ooo++++++++++#####################so.......",
            ".......o##################++++++++++#########so........oo+++##############################so........",
            "........o####################################so......oo++################################so.........",
            ".........o##################################so......o++#################################so..........",
            "..........o#################################so.....o+##################################so...........",
            "...........o################################so....o+##################################so............",
            "............o###############################so....o+##################################so............",
            ".............o##############################so...o+##################################so.............",
            "..............oo###########################so....o+#################################so..............",
            "................o##########################so...o+############################s#####so..............",
            ".................o#########################so..o+############################so####so...............",
            "..................o#########################o..o+###########################so.os##so...............",
            "...................o########################o..o+##########################so..o##so................",
            "....................o#######################o.o+##########################so...o##so................",
            ".....................o######################o.o+##########################so....oso.................",
            ".....................o######################+o+##########################so.....oso.................",
            "......................o+#####################+##################ss#######so.....oo..................",
            "......................o+#######################################soo######so......oo..................",
            ".......................o+#####################################so..o####so...........................",
            ".......................o+#####################################so..o####so...........................",
            ".......................o+########s###########################so...o###so............................",
            "........................o+######sos##########################so....o##so............................",
            "........................o+#####so.o################s########so.....o##so............................",
            ".........................o+####so..o##############so########so.....o#so.............................",
            ".........................o+####so..o#############so.o######so......o#so.............................",
            "..........................o###so....o+##########so..o######so.......oo..............................",
            "..........................o###so....o+##########so..o#####so........oo..............................",
            "...........................o##so....o+#########so....o+###so........o...............................",
            "...........................o##so.....o+########so....o+###so........................................",
            "............................oso......o+########so....o+##so.........................................",
            "............................oso.......o+######so.....o+##so.........................................",
            ".............................oo.......o+######so......o#so..........................................",
            "..............................o........o+#####so......o#so..........................................",
            ".......................................o+####so.......o#so..........................................",
            ".......................................o+####so.......o#o...........................................",
            "........................................o####so........oo...........................................",
            "........................................o####so........o............................................",
            ".........................................o##so......................................................",
            ".........................................o##so......................................................",
            "..........................................osso......................................................",
            "..........................................o#so......................................................",
            "...........................................oo.......................................................",
            "...........................................oo.......................................................",
            "............................................o.......................................................", };

    /**
     * The Hollow mask sampled down from {@link #MASK_ART} to {@code height} rows, with a 2px margin.
     * Set cells are grouped into connected blobs: the largest blob is painted as bone, other blobs of at least 6 cells become stripes in the race tone, and smaller ones are dropped.
     */
    private static Texels hollow(int height, RaceData.Tone tone) {
        // One factor k, art rows per output row, scales both axes, so the aspect ratio is kept; H
        // is exactly height + 4, while W comes from ceil and may round up by a column.
        int sw = MASK_ART[0].length();
        int sh = MASK_ART.length;
        double k = sh / (double) height;
        int W = (int) Math.ceil(sw / k) + 4;
        int H = height + 4;
        Mask mask = new Mask(W, H);
        // Only the inner cells are sampled; the +2 offset on set leaves the 2px margin on every
        // side.
        for (int y = 0; y < height; y++)
            for (int x = 0; x < W - 4; x++) {
                int hit = 0; // 4×4 supersampling; the cell is set when at least half the samples hit the art
                for (int j = 0; j < 4; j++)
                    for (int i = 0; i < 4; i++) {
                        // Each sample sits at the centre of a quarter-cell mapped back into art
                        // coordinates: with k = 2 and x = 0 the four columns fall at art x 0.25,
                        // 0.75, 1.25 and 1.75, that is characters 0, 0, 1 and 1.
                        int ax = (int) Math.floor((x + (i + 0.5) / 4) * k);
                        int ay = (int) Math.floor((y + (j + 0.5) / 4) * k);
                        // Samples past the art's last row or column count as misses.
                        if (ax >= 0 && ay >= 0 && ax < sw && ay < sh && MASK_ART[ay].charAt(ax) != '.')
                            hit++;
                    }
                // 8 of 16 samples is the half-coverage threshold.
                if (hit >= 8)
                    mask.set(x + 2, y + 2);
            }
        // label holds each set cell's blob id, with -1 meaning not yet reached, and sizes[id] is
        // that blob's cell count, so ids are positions in sizes.
        int[] label = new int[W * H];
        Arrays.fill(label, -1);
        List<Integer> sizes = new ArrayList<>();
        int[][] steps = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
        // An explicit stack replaces recursion; each cell is labelled as it is pushed, so it is
        // pushed at most once and W * H entries always suffice.
        int[] stack = new int[W * H];
        // Scanning in index order starts one flood fill per unlabelled set cell, so blob ids
        // follow the raster order of each blob's first cell.
        for (int i = 0; i < W * H; i++)
            if (mask.bits[i] != 0 && label[i] < 0) {
                int id = sizes.size();
                int count = 0, top = 0;
                stack[top++] = i;
                label[i] = id;
                while (top > 0) {
                    int p = stack[--top];
                    count++;
                    int x = p % W, y = p / W;
                    for (int[] d : steps) {
                        int q = (y + d[1]) * W + (x + d[0]);
                        // mask.get checks bounds first and && stops there, so q is used only for
                        // neighbours inside the grid, and a step past the right edge cannot wrap
                        // into the next row; only the four side neighbours join a blob, so blobs
                        // touching diagonally stay apart.
                        if (mask.get(x + d[0], y + d[1]) && label[q] < 0) {
                            label[q] = id;
                            stack[top++] = q;
                        }
                    }
                }
                sizes.add(count);
            }
        // The first blob of the largest size wins, since a later blob of equal size does not
        // replace it; with an empty mask, sizes is empty, main stays 0 and the loop below never
        // reads sizes.
        int main = 0;
        for (int i = 1; i < sizes.size(); i++)
            if (sizes.get(i) > sizes.get(main))
                main = i;
        Mask bone = new Mask(W, H);
        Mask stripes = new Mask(W, H);
        // Each set cell goes to bone or to stripes, or to neither, in which case it stays
        // unpainted.
        for (int i = 0; i < W * H; i++) {
            if (mask.bits[i] == 0)
                continue;
            if (label[i] == main)
                bone.bits[i] = 1;
            else if (sizes.get(label[i]) >= 6) // blobs under 6 cells are dropped
                stripes.bits[i] = 1;
        }
        // Bone is painted with grain specks; stripes use the tone's light, mid and deep colours
        // with no grain.
        Texels tex = new Texels(W, H);
        solid(tex, bone, MASK_BONE[0], MASK_BONE[1], MASK_BONE[2], MASK_BONE[3]);
        solid(tex, stripes, tone.light(), tone.mid(), tone.deep(), null);
        // Inner shade line along the lower-right edges of the bone
        int[] inner = ClanRollArt.mix(MASK_BONE[1], MASK_BONE[2], 0.55);
        // A non-edge bone cell takes the inner shade when the cell two right and one down, or one
        // right and two down, is not bone, which draws a band one step inside the lower-right
        // shading that solid already gave the edge.
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                if (bone.get(x, y) && !bone.edge(x, y) && (!bone.get(x + 2, y + 1) || !bone.get(x + 1, y + 2)))
                    tex.put(x, y, inner);
        // The line goes around bone and stripes together.
        outline(tex);
        return tex;
    }

    // 4. Quincy: a five-armed star cut into a cyan disc

    private static final int[] QUINCY_CYAN = { 44, 224, 255 };
    private static final int[] QUINCY_DEEP = { 18, 150, 214 };
    private static final int[] QUINCY_CUT = { 8, 16, 38 };
    private static final int[] QUINCY_GLINT = { 190, 246, 255 };

    /** True when {@code dx, dy} (from the centre) lies in one of the five tapered arms cut into a disc of radius {@code R}. */
    private static boolean notchAt(double dx, double dy, double R) {
        // Arms point at 90° plus multiples of 72°, so the first arm (cos 0, sin 1) points along
        // +y, toward higher rows.
        for (int k = 0; k < 5; k++) {
            double a = Math.PI / 2 + k * 2 * Math.PI / 5;
            // along is the distance in the arm's direction and side the signed distance across it;
            // StrictMath gives bit-identical results on every platform, so the art comes out the
            // same everywhere.
            double along = dx * StrictMath.cos(a) + dy * StrictMath.sin(a);
            double side = -dx * StrictMath.sin(a) + dy * StrictMath.cos(a);
            // t maps along from 0.26R to 0.92R onto 0 to 1, leaving a solid hub inside 0.26R and
            // an uncut band outside 0.92R; for R = 23 an arm spans 5.98 to 21.16 pixels from the
            // centre.
            double t = (along - 0.26 * R) / (0.66 * R);
            if (t <= 0 || t >= 1)
                continue;
            // The half-width rises to 0.24R at t = 0.68 and falls to zero at t = 1, both slopes
            // shaped by the 0.7 power: for R = 23 the widest point is 5.52 pixels either side, and
            // at t = 0.34 the base is 0.5, giving about 0.616 of that, near 3.4 pixels.
            double half = 0.24 * R * StrictMath.pow(t < 0.68 ? t / 0.68 : (1 - t) / 0.32, 0.7);
            if (Math.abs(side) < half)
                return true;
        }
        return false;
    }

    /** Quincy emblem: a cyan disc with a bevelled rim and five arms cut into it. */
    private static Texels quincy(int height) {
        // The disc fills height with a 2px margin: for height 46, R = 23 on a 50 by 50 canvas
        // centred at (25, 25).
        double R = height / 2.0;
        int S = height + 4;
        double cx = S / 2.0, cy = S / 2.0;
        Texels tex = new Texels(S, S);
        // Bevel width is 8% of the radius but at least 1.2 pixels: 1.84 for R = 23.
        double rim = Math.max(1.2, R * 0.08);
        for (int y = 0; y < S; y++)
            for (int x = 0; x < S; x++) {
                // Distances are measured from pixel centres; cells beyond R are skipped and stay
                // unpainted.
                double dx = x + 0.5 - cx, dy = y + 0.5 - cy;
                double d = ClanRollArt.hypot(dx, dy);
                if (d > R)
                    continue;
                // facing is the cosine between the pixel's direction from the centre and (-0.6,
                // -0.8): 1 on the side toward lower x and y, -1 opposite; the centre pixel divides
                // by 1 to avoid a zero division.
                double facing = -(dx * 0.6 + dy * 0.8) / (d != 0 ? d : 1);
                // Branch order sets priority: notch first, then the rim bevel, then a one-pixel
                // glint just inside the rim on the facing side, then the face, split into cyan and
                // deep where the offset along (0.6, 0.8) exceeds 0.3R.
                int[] c;
                // Cut cells whose neighbour at x - 1, y - 1 is also cut get the dark cut colour;
                // cells on the notch border toward lower x and y, where that neighbour is uncut,
                // get ClanRollArt.mix of QUINCY_CUT and QUINCY_DEEP at 0.5.
                if (notchAt(dx, dy, R))
                    c = notchAt(dx - 1, dy - 1, R) ? QUINCY_CUT : ClanRollArt.mix(QUINCY_CUT, QUINCY_DEEP, 0.5);
                else if (d > R - rim) // bevelled rim
                    c = facing < -0.2 ? SILVER : PAPER;
                else if (d > R - rim - 1 && facing > 0.3)
                    c = QUINCY_GLINT;
                else
                    c = (dx * 0.6 + dy * 0.8) / R > 0.3 ? QUINCY_DEEP : QUINCY_CYAN;
                tex.put(x, y, c);
            }
        // Runs after the disc is painted, so the black ring falls in the margin.
        outline(tex);
        return tex;
    }

    // 5. Public entry points

    /** Isolated emblem art (transparent around the art) for {@code race}; {@code height} is a size guide, each art keeping its aspect ratio. */
    public static Texels paintEmblem(String race, int height, RaceData.Tone tone) {
        // Any id other than the two named ones gets the Quincy disc, and a null race throws
        // NullPointerException from the String switch; tone is used only by the hollow art.
        return switch (race) {
            case "shinigami" -> shinigami(height);
            case "hollow" -> hollow(height, tone);
            default -> quincy(height);
        };
    }

    /** Medallion art with the default band, ring and stud proportions for {@code size}. */
    public static Texels paintMedallion(int size, RaceData.Tone tone, double lit) {
        // Band and ring widths scale with size but have floors: for size 76, paper = max(4,
        // round(5.7)) = 6 and metal = max(2, round(3.04)) = 3, with 8 studs.
        return paintMedallion(size, tone, lit, (int) Math.max(4, Math.round(size * 0.075)),
                (int) Math.max(2, Math.round(size * 0.04)), 8);
    }

    /**
     * Isolated round medallion (transparent outside its outer line): a paper band carrying {@code studs} ink studs, a metal ring in the race tone, and a dark dithered well whose glow toward the centre scales with {@code lit}. The {@code paper} and {@code metal} widths are in pixels.
     */
    public static Texels paintMedallion(int size, RaceData.Tone tone, double lit, int paper, int metal, int studs) {
        // Each pixel's colour is chosen by its distance d from the centre, testing rings from the
        // outside in.
        int S = size;
        Texels tex = new Texels(S, S);
        double c = S / 2.0;
        // R sits half a pixel inside the canvas edge, so the outermost pixel centres on the axes,
        // at distance exactly R, still land in the disc.
        double R = c - 0.5;
        double well = R - 1 - paper - 1 - metal - 1;
        for (int y = 0; y < S; y++)
            for (int x = 0; x < S; x++) {
                double dx = x + 0.5 - c, dy = y + 0.5 - c;
                double d = ClanRollArt.hypot(dx, dy);
                if (d > R)
                    continue;
                double facing = -(dx * 0.6 + dy * 0.8) / (d != 0 ? d : 1);
                int[] col;
                if (d > R - 1)
                    col = LINE; // outer line
                else if (d > R - 1 - paper) {
                    // p is the depth into the paper band from its outer edge, 0 to paper; mid is
                    // the band's centre line, where the studs sit.
                    double p = R - 1 - d;
                    double mid = R - 1 - paper / 2.0;
                    boolean stud = false;
                    // Studs are evenly spaced from angle 0, every 45° for 8. A pixel belongs to a
                    // stud within max(1.1, 0.26 * paper) of a stud centre, 1.56 pixels for paper
                    // 6; the !stud test ends the search at the first hit, and studs = 0 draws
                    // none.
                    for (int k = 0; k < studs && !stud; k++) {
                        double a = k * 2 * Math.PI / studs;
                        stud = ClanRollArt.hypot(dx - StrictMath.cos(a) * mid, dy - StrictMath.sin(a) * mid) < Math.max(1.1, paper * 0.26);
                    }
                    // Priority: stud, then a highlight row at the outer edge (paper unless facing
                    // away), then a shade row at the inner edge, then off-white with sparse silver
                    // specks; halving and flooring x makes the specks come in two-pixel-wide
                    // pairs.
                    if (stud)
                        col = INK;
                    else if (p < 1)
                        col = facing > -0.1 ? PAPER : SILVER;
                    else if (p > paper - 1)
                        col = facing > 0.2 ? SILVER : SILVER_DIM;
                    else
                        col = ClanRollArt.threshold(Math.floor(x / 2.0) * 2 + 3, y * 3) > 0.92 ? SILVER : OFFWHITE;
                } else if (d > R - 2 - paper)
                    col = LINE;
                else if (d > well + 1) {
                    // p is the depth into the metal ring from its outer line: the outer row is
                    // tone.light where facing > 0 and tone.mid otherwise, the inner row tone.mid
                    // or tone.deep by the same test, and the rows between are tone.mid.
                    double p = R - 2 - paper - d;
                    col = p < 1 ? (facing > 0 ? tone.light() : tone.mid()) : p > metal - 1 ? (facing > 0 ? tone.mid() : tone.deep()) : tone.mid();
                } else if (d > well)
                    col = LINE;
                else {
                    double u = d / well; // 0 center, 1 well edge
                    // Glow falls from lit * 0.55 at the centre to zero at the well's edge. The
                    // specks below need glow above 0.42, so they appear only when lit exceeds
                    // about 0.764, and at full lit only within u < 0.175, about 4.5 pixels for a
                    // well of 25.5.
                    double glow = lit * StrictMath.pow(1 - u, 1.4) * 0.55;
                    // Dithered dark glass, tinted toward the tone's deep colour where the glow is strong.
                    int[] base = ClanRollArt.threshold(x, y) < 0.35 + 0.30 * u ? INK : new int[] { 16, 18, 28 };
                    // The base picks INK more often toward the edge, since its cutoff 0.35 + 0.30u
                    // rises with u. Glow is quantised to steps of 0.25, with a per-pixel threshold
                    // value added before flooring so neighbouring pixels round differently and the
                    // steps dither instead of banding; where q is positive the base moves toward
                    // tone.deep by q * 1.1, capped at 1.
                    double q = Math.floor(glow * 4.0 + ClanRollArt.threshold(x * 7, y * 5)) / 4.0;
                    col = q > 0 ? ClanRollArt.mix(base, tone.deep(), Math.min(1.0, q * 1.1)) : base;
                    if (glow > 0.42 && ClanRollArt.threshold(x * 3, y * 7) > 0.80)
                        col = ClanRollArt.mix(tone.mid(), base, 0.30); // sparse bright specks
                }
                tex.put(x, y, col);
            }
        return tex;
    }

    /** Medallion art with the default proportions, fully lit. */
    public static Texels paintMedallion(int size, RaceData.Tone tone) {
        // lit = 1.0 gives the strongest well glow, including the centre specks.
        return paintMedallion(size, tone, 1.0);
    }

    /** Full medallion texture, (MEDALLION + 8) square: medallion + race emblem (at its fixed race height). */
    public static Texels medallionArt(RaceData.Race race) {
        Texels art = new Texels(MEDALLION + 8, MEDALLION + 8);
        // The medallion sits at offset 4, inside the 4px margin that MEDALLION + 8 leaves on each
        // side.
        art.blit(paintMedallion(MEDALLION, race.tone()), 4, 4, 1.0);
        // Quincy art is drawn 12 pixels shorter, at 46 instead of 58.
        int h = "quincy".equals(race.id()) ? EMBLEM - 12 : EMBLEM;
        Texels emblem = paintEmblem(race.id(), h, race.tone());
        // Centres the emblem over the medallion disc; Math.round rounds halves up, so a 57-wide
        // shinigami emblem lands at x = round(13.5) = 14 and a 50-wide quincy disc at 17.
        int ex = (int) Math.round(4 + (MEDALLION - emblem.cols) / 2.0);
        // The shinigami emblem is raised 3 pixels above centre.
        int ey = (int) Math.round(4 + (MEDALLION - emblem.rows) / 2.0) - ("shinigami".equals(race.id()) ? 3 : 0);
        // Blitted after the medallion, so the emblem sits on top of it.
        art.blit(emblem, ex, ey, 1.0);
        return art;
    }

}
