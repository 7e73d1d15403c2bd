/*
 * Builds the clan-roll GUI images texel by texel into Texels buffers: a moon-gate wall with
 * lattice panels, sliding door leaves, plates, rarity cards with a glow ring, and three cursor
 * markers. Each painter loops over texel coordinates and picks an RGB triple per texel from the
 * shared palette. It relies on the shared helpers: mix, threshold-based ordered dithering, hypot,
 * fillPoly and the eight-way min inset. moonGateGeometry supplies the layout that paintMoonGate,
 * wallAt and paintShojiDoor all read. paintMoonGate paints the wall first, then repaints the pane
 * cells and adds gold fittings over it, and marker painting ends with outline, which rings the
 * painted shape in LINE.
 */
package net.mcreator.bleachcraft.client.clanroll;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleSupplier;

/**
 * Paints the clan-roll GUI textures from code: the shoji moon-gate interior and its door leaves,
 * rarity cards and their glow, plates and the cursor markers.
 */
public final class ClanRollArt {
    /**
     * Private constructor: the class only holds static painters and constants.
     */
    private ClanRollArt() {
    }

    // ---------- shared palette (0-255 RGB triples) ----------
    public static final int[] INK = {0x06, 0x07, 0x0A}; // #06070A
    public static final int[] PAPER = {0xF6, 0xF8, 0xFB}; // #F6F8FB
    public static final int[] LINE = {0x00, 0x00, 0x00}; // #000000

    /** Rarity tones: light / mid / deep, plus the display name. */
    public record Rarity(int[] light, int[] mid, int[] deep, String name) {
    }

    /**
     * Keyed by the lower-case rarity id; the LinkedHashMap keeps the order common, rare,
     * legendary, mythical, and the unmodifiable wrapper rejects changes.
     */
    public static final Map<String, Rarity> RARITY;

    static {
        Map<String, Rarity> m = new LinkedHashMap<>();
        m.put("common", new Rarity(new int[]{0xE2, 0xE6, 0xEE}, new int[]{0xA8, 0xB0, 0xBE}, new int[]{0x68, 0x70, 0x80}, "Common"));
        m.put("rare", new Rarity(new int[]{0xB0, 0xD0, 0xFF}, new int[]{0x54, 0x8C, 0xEC}, new int[]{0x24, 0x46, 0x9C}, "Rare"));
        m.put("legendary", new Rarity(new int[]{0xFF, 0xE8, 0x96}, new int[]{0xEC, 0xAE, 0x2E}, new int[]{0x96, 0x5C, 0x0C}, "Legendary"));
        m.put("mythical", new Rarity(new int[]{0xFF, 0xA8, 0xB6}, new int[]{0xDA, 0x22, 0x42}, new int[]{0x64, 0x04, 0x20}, "Mythical"));
        RARITY = Collections.unmodifiableMap(m);
    }

    /** Accepted rarity key → halo tones; anything unknown falls back to common. */
    public static Rarity rarity(String key) {
        // A null or unknown key, e.g. "epic", misses the map and yields the common tones.
        Rarity r = RARITY.get(key);
        return r != null ? r : RARITY.get("common");
    }

    // ---------- shared helpers ----------
    public static int[] mix(int[] a, int[] b, double t) {
        // Per-channel linear blend a+(b-a)*t rounded to nearest; t is not clamped, so t outside
        // [0,1] extrapolates past either colour. Example: mix({0,0,0},{255,255,255},0.5) gives
        // {128,128,128}, since 127.5 rounds up.
        return new int[]{
                (int) Math.round(a[0] + (b[0] - a[0]) * t),
                (int) Math.round(a[1] + (b[1] - a[1]) * t),
                (int) Math.round(a[2] + (b[2] - a[2]) * t)};
    }

    public static double clamp01(double v) {
        // NaN fails both tests and passes through unchanged.
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    /** Dither threshold for texel (x,y), delegated to {@link Texels}. */
    public static double threshold(double x, double y) {
        return Texels.threshold(x, y);
    }

    /** Hypotenuse, delegated to {@link Texels}. */
    public static double hypot(double x, double y) {
        return Texels.hypot(x, y);
    }

    /** Ordered dither of a tone in [0,1] down to the given number of levels. */
    public static double dither(double v, int levels, double x, double y) {
        // Scales the tone to levels steps; the fractional part, compared with the per-texel
        // threshold, decides whether to round up. Example with 4 levels and v=0.3: q=1.2, so the
        // texel is 0.5 where the threshold is below 0.2 and 0.25 elsewhere; min caps v=1 at levels
        // so the result stays 1.
        double q = clamp01(v) * levels;
        double lo = Math.floor(q);
        return Math.min(levels, lo + ((q - lo) > threshold(x, y) ? 1 : 0)) / levels;
    }

    /** Dithered gradient-map through colour stops (the painter's "banded ramp"). */
    public static int[] ramp(int[][] stops, double v, double x, double y, int levels) {
        // First quantises v onto levels-1 dithered steps, then spreads the chosen step across the
        // stops piecewise-linearly. Example with three stops, 28 levels, v=0.5: q=13.5, so the
        // step is 13 or 14. Step 13 gives u=0.963, k=0, a near-full blend of stops 0 and 1; step
        // 14 gives u=1.037, k=1, a light blend of stops 1 and 2.
        double q = clamp01(v) * (levels - 1);
        double lo = Math.floor(q);
        double d = (q - lo) > threshold(x, y) ? lo + 1 : lo;
        double u = Math.min(1, d / (levels - 1)) * (stops.length - 1);
        // k is capped at stops.length-2 so v=1 (u equal to stops.length-1) reads stops[k+1] fully
        // instead of indexing past the end; at least two stops are required.
        int k = (int) Math.min(stops.length - 2, Math.floor(u));
        return mix(stops[k], stops[k + 1], u - k);
    }

    /** ramp with the standard 28 levels. */
    public static int[] ramp(int[][] stops, double v, double x, double y) {
        return ramp(stops, v, x, y, 28);
    }

    /** Deterministic 32-bit hash PRNG returning values in [0,1). */
    public static DoubleSupplier seeded(long seed) {
        // The state lives in a one-element array so the lambda can update it; the cast keeps only
        // the low 32 bits of seed, so seeds equal in those bits give equal sequences.
        int[] s = {(int) seed};
        return () -> {
            // Each call advances the state by a fixed constant and then mixes it with shifts, xors
            // and multiplies; int overflow wraps as Java defines.
            s[0] += 0x6D2B79F5;
            int t = s[0];
            t = (t ^ (t >>> 15)) * (t | 1);
            t ^= t + ((t ^ (t >>> 7)) * (t | 61));
            // Masking to an unsigned 32-bit value and dividing by 2^32 maps the result into [0,1),
            // never reaching 1.
            return ((t ^ (t >>> 14)) & 0xFFFFFFFFL) / 4294967296.0;
        };
    }

    // ============================================================
    // MOON GATE (shoji interior)
    // ============================================================
    public static final int CARD_COLS = 50, CARD_ROWS = 64; // card ratio 0.78125

    /**
     * Axis-aligned rectangle in texel units, origin top-left.
     */
    public record Panel(int x, int y, int w, int h) {
    }

    /**
     * w,h is the texture size, (cx,cy) the gate centre, R the open radius, ring the width of the
     * door ring beyond R, and panels the two side panes.
     */
    public record MoonGate(int w, int h, int cx, int cy, int R, int ring, List<Panel> panels) {
    }

    public static MoonGate moonGateGeometry() {
        // With these numbers the texture is 368 wide (2*(100+10+10+52+12)) and 244 tall
        // (2*110+24), with centre (184,122).
        int R = 100, ring = 10, panelW = 52, panelGap = 10, panelMargin = 12;
        int w = 2 * (R + ring + panelGap + panelW + panelMargin);
        int h = 2 * (R + ring) + 24;
        int cx = w / 2, cy = h / 2;
        // Panels sit 16 texels from top and bottom, so each is 212 tall; the left one starts at
        // x=12 and the right one at 368-12-52=304, mirroring it.
        int py = 16, ph = h - 2 * py;
        return new MoonGate(w, h, cx, cy, R, ring, List.of(
                new Panel(panelMargin, py, panelW, ph),
                new Panel(w - panelMargin - panelW, py, panelW, ph)));
    }

    /** paperLit lights the paper panes and warms the wall near the ring. */
    public static Texels paintMoonGate(MoonGate geo, boolean paperLit) {
        int w = geo.w(), h = geo.h();
        double cx = geo.cx(), cy = geo.cy();
        int R = geo.R(), ring = geo.ring();
        Texels tex = new Texels(w, h);
        int border = 5;
        // First pass: every texel at or beyond the gate radius gets either a ring band or the wall
        // layout from wallAt.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            // Distances use texel centres (+0.5) so the circle is symmetric about cx,cy.
            double dx = x + 0.5 - cx, dy = y + 0.5 - cy, d = hypot(dx, dy);
            if (d < R) continue; // inside the gate stays empty
            // facing is the cosine between the texel's direction from the centre and a light from
            // the upper left, unit vector (-0.6,-0.8); it is positive on the upper-left arc and
            // negative on the lower-right.
            double facing = -(dx * 0.6 + dy * 0.8) / d; // unit vs the light direction
            int[] c;
            if (d < R + ring) { // the moon-door ring
                // p is the depth into the ring from the open edge. The bands are a 1-texel LINE at
                // the opening, an inner bevel to 4 shaded by -facing so its lower-right arc is
                // lit, a deep groove, a dithered body to 8, an outer bevel shaded by facing, and
                // RING_DARK for the last 0.8.
                double p = d - R;
                if (p < 1) c = LINE;
                else if (p < 4) c = -facing > 0.3 ? RING_LIT : (-facing < -0.35 ? RING_DEEP : RING_MID);
                else if (p < 5) c = RING_DEEP;
                else if (p < 8) c = threshold(x * 2, y * 3) > 0.9 ? RING_DEEP : RING_MID;
                else if (p < 9.2) c = facing > 0.25 ? RING_LIT : (facing < -0.4 ? RING_DEEP : RING_MID);
                else c = RING_DARK;
            } else {
                c = wallAt(geo, x, y, d, facing);
                if (c == null) continue; // null = left unpainted
                // The identity test against LINE leaves the outer-edge texels that wallAt returns
                // as LINE unwarmed.
                if (paperLit && c != LINE) { // warm the wall near the ring
                    // Warmth fades over 46 texels past the ring and is squared: at the ring edge
                    // the spill weight is 0.32, 23 texels out it is 0.08, and from 46 out it is
                    // zero.
                    double near = clamp01(1 - (d - R - ring) / 46.0);
                    if (near > 0) c = mix(c, SPILL, near * near * 0.32);
                }
            }
            tex.put(x, y, c);
        }
        // paper panes, lit or dim
        for (Panel p : geo.panels()) {
            // With the default geometry split is 16+round(212*0.56)=135, so panes cover rows 19 to
            // 134, above the planked lower part.
            int split = p.y() + (int) Math.round(p.h() * 0.56);
            for (int y = p.y() + 3; y < split; y++) for (int x = p.x() + 3; x < p.x() + p.w() - 3; x++) {
                int lx = x - p.x() - 3, ly = y - p.y() - 3;
                // Skipping the same 2-texel bars as wallAt's 9-texel lattice keeps the oak muntins
                // it painted and repaints only the pane cells.
                if (lx % 9 < 2 || ly % 9 < 2) continue;
                int[] c = PAPER_DIM;
                if (paperLit) {
                    // toward grows as a texel nears the centre column. For the left panel it is
                    // about 0.08 at x=15 and 0.33 at x=60, raising the lit blend from about 0.59
                    // to 0.70, so panes brighten toward the gate.
                    double toward = clamp01(1 - Math.abs(x + 0.5 - cx) / ((double) w / 2));
                    c = mix(mix(PAPER_DIM, PAPER_LIT, 0.55 + 0.45 * toward),
                            new int[]{0xFF, 0xFF, 0xFA}, threshold(x * 5, y * 3) > 0.93 ? 0.4 : 0);
                } else {
                    // Unlit panes get darker flecks where the scaled threshold exceeds 0.93, the
                    // same texels that take a white fleck when lit.
                    if (threshold(x * 5, y * 3) > 0.93) c = mix(PAPER_DIM, LINE, 0.2);
                }
                tex.put(x, y, c);
            }
        }
        // brackets + hanging rivets
        bracket(tex, border, border, 1, 1);
        bracket(tex, w - 1 - border, border, -1, 1);
        bracket(tex, border, h - 1 - border, 1, -1);
        bracket(tex, w - 1 - border, h - 1 - border, -1, -1);
        // At the default size only x=30, 54 and 318 pass the skip test, since every other step
        // lands within R+ring+4=114 of the centre column; each gets a rivet on the top and bottom
        // edges.
        for (int x = 30; x < w - 30; x += 24) {
            if (Math.abs(x + 1 - cx) < R + ring + 4) continue;
            rivet(tex, x, 1);
            rivet(tex, x, h - 4);
        }
        // Each panel gets four rivets, one just inside each corner.
        for (Panel p : geo.panels()) {
            int[][] at = {{p.x() + 1, p.y() + 1}, {p.x() + p.w() - 3, p.y() + 1},
                    {p.x() + 1, p.y() + p.h() - 3}, {p.x() + p.w() - 3, p.y() + p.h() - 3}};
            for (int[] xy : at) rivet(tex, xy[0], xy[1]);
        }
        return tex;
    }

    /**
     * Draws an L of two 14-texel arms, each 3 texels thick with lit, mid and deep rows from the
     * outside in; sx and sy (±1) choose which way the arms run, and the inner corner texel at
     * (2,2) is darkened.
     */
    private static void bracket(Texels tex, int x0, int y0, int sx, int sy) {
        for (int i = 0; i < 14; i++) for (int j = 0; j < 3; j++) {
            int[] c = j == 0 ? GOLD_LIT : (j == 1 ? GOLD_MID : GOLD_DEEP);
            tex.put(x0 + sx * i, y0 + sy * j, c);
            tex.put(x0 + sx * j, y0 + sy * i, c);
        }
        tex.put(x0 + sx * 2, y0 + sy * 2, GOLD_DEEP);
    }

    /**
     * 2x2 stud, lit at top-left and deep at bottom-right.
     */
    private static void rivet(Texels tex, int x, int y) {
        tex.put(x, y, GOLD_LIT);
        tex.put(x + 1, y, GOLD_MID);
        tex.put(x, y + 1, GOLD_MID);
        tex.put(x + 1, y + 1, GOLD_DEEP);
    }

    /** Frame/lattice/wallcraft layout at pixel (x,y) outside the gate (null = void). */
    static int[] wallAt(MoonGate geo, int x, int y, double d, double facing) {
        int w = geo.w(), h = geo.h(), R = geo.R(), ring = geo.ring(), border = 5;
        // e is the texel's distance to the nearest texture edge.
        int e = Math.min(Math.min(x, y), Math.min(w - 1 - x, h - 1 - y));
        if (e == 0) return LINE; // outer edge
        if (e < border) { // the shoji frame band
            // The comparisons with x, w-1-x and h-1-y split the corners along their diagonals, so
            // the top and left bands get the lit line and the bottom and right bands the deep one,
            // mitred at 45 degrees.
            boolean top = y < border && y <= x && y <= w - 1 - x;
            boolean left = x < border && x < y && x <= h - 1 - y;
            int[] tone = (top || left) ? (e == 1 ? FRAME_LIT : FRAME_MID)
                    : (e == 1 ? FRAME_DEEP : FRAME_MID);
            // The innermost frame row (e=4) is deep on every side.
            return e == border - 1 ? FRAME_DEEP : tone;
        }
        // paper panels
        for (Panel p : geo.panels()) {
            // Panels are tested before the wall, so their texels never reach the shadow or plank
            // rules below.
            if (x < p.x() || y < p.y() || x >= p.x() + p.w() || y >= p.y() + p.h()) continue;
            int e2 = Math.min(Math.min(x - p.x(), y - p.y()),
                    Math.min(p.x() + p.w() - 1 - x, p.y() + p.h() - 1 - y));
            // A panel has a deep outer line and a two-texel frame whose first row is lit along its
            // top and left.
            if (e2 == 0) return FRAME_DEEP;
            if (e2 < 3) return (e2 == 1 && (x - p.x() == 1 || y - p.y() == 1)) ? FRAME_LIT : FRAME_MID;
            int split = p.y() + (int) Math.round(p.h() * 0.56);
            if (y < split) { // paper face
                // Lattice cells are 9 texels with 2-texel oak bars: the first bar texel is lit,
                // the second deep, and the remaining 7×7 is paper.
                int lx = (x - p.x() - 3) % 9, ly = (y - p.y() - 3) % 9;
                if (lx >= 2 && ly >= 2) return PAPER_DIM;
                return (lx == 0 || ly == 0) ? OAK_LIT : OAK_DEEP;
            }
            // A 4-row rail at the split: a lit top row, two mid rows and a deep bottom row.
            if (y < split + 4) return y == split ? FRAME_LIT : (y == split + 3 ? FRAME_DEEP : FRAME_MID);
            // Below the rail the panel is 8-texel planks, each with a seam and a lit column and
            // the rest grain-dithered.
            int px = (x - p.x() - 3) % 8; // continuous planks
            return px == 0 ? OAK_SEAM : px == 1 ? OAK_LIT
                    : (threshold(x, Math.floor(y / 5.0) + x * 7) > 0.84 ? OAK_GRAIN : OAK_MID);
        }
        // Wall texels within 3 of the ring on its lower-right side (facing below -0.25) get a
        // contact shadow.
        if (d < R + ring + 3 && facing < -0.25) return OAK_DEEP; // contact shadow at the ring's foot
        // Planks start after the frame band; the plank index shifts the grain coordinates per
        // plank.
        int px = (x - border) % 8, plank = Math.floorDiv(x - border, 8); // wallcraft planks
        if (px == 0) return OAK_SEAM;
        if (px == 1) return OAK_LIT;
        double grain = threshold(x * 3 + plank, Math.floor((y + plank * 11) / 6.0) + plank * 31);
        // grain above 0.86 gives a grain streak, below 0.05 a deep fleck, and mid otherwise.
        return grain > 0.86 ? OAK_GRAIN : (grain < 0.05 ? OAK_DEEP : OAK_MID);
    }

    // Gold, oak and frame tones.
    private static final int[] GOLD_LIT = {0xFF, 0xE4, 0x90}, GOLD_MID = {0xEA, 0xAC, 0x30}, GOLD_DEEP = {0x96, 0x5E, 0x0E};
    private static final int[] OAK_LIT = {0xEE, 0xC8, 0x8A}, OAK_MID = {0xCE, 0xA2, 0x66}, OAK_DEEP = {0xA6, 0x78, 0x46},
            OAK_GRAIN = {0xBA, 0x8C, 0x54}, OAK_SEAM = {0x70, 0x4C, 0x2A};
    private static final int[] FRAME_LIT = {0xCE, 0x9C, 0x5E}, FRAME_MID = {0xA8, 0x78, 0x46}, FRAME_DEEP = {0x7A, 0x52, 0x2C};
    // Moon-gate ring tones.
    private static final int[] RING_LIT = {0xFA, 0xEA, 0xC8}, RING_MID = {0xDC, 0xC4, 0x9A}, RING_DEEP = {0xAC, 0x92, 0x6A}, RING_DARK = {0x70, 0x58, 0x3A};

    // Paper pane tones (dim / lit) and the warm spill around the lit gate.
    private static final int[] PAPER_DIM = {0x76, 0x66, 0x56}, PAPER_LIT = {0xFF, 0xF0, 0xCE}, SPILL = {0xFF, 0xE4, 0xB0};

    // Default plate tones.
    public static final Rarity PLATE_PAPER = new Rarity(PAPER, new int[]{0xEA, 0xEC, 0xF2}, new int[]{0xC8, 0xCE, 0xDA}, "Paper");

    public static Texels paintPlate(int cols, int rows, Rarity tone) {
        Texels tex = new Texels(cols, rows);
        for (int y = 0; y < rows; y++) for (int x = 0; x < cols; x++) {
            // r and b are distances to the right and bottom edges. The three texels with x+y<2 at
            // the top-left, and likewise at the bottom-right, stay empty, and the diagonals x+y==2
            // and r+b==2 join the outline.
            int r = cols - 1 - x, b = rows - 1 - y;
            if (x + y < 2 || r + b < 2) continue; // clipped corners
            boolean edge = y == 0 || b == 0 || x == 0 || r == 0 || x + y == 2 || r + b == 2;
            // Lit on the first row and the top-left diagonal just inside the outline, deep on the
            // last row inside, and mid elsewhere.
            int[] c = edge ? LINE : (y == 1 || x + y == 3 ? tone.light() : (b == 1 ? tone.deep() : tone.mid()));
            tex.put(x, y, c);
        }
        return tex;
    }

    public static Texels paintPlate(int cols, int rows) {
        return paintPlate(cols, rows, ClanRollArt.PLATE_PAPER);
    }

    // Shoji door leaf for one side of the gate; side is "left" or "right".
    public static Texels paintShojiDoor(MoonGate geo, String side) {
        // Any side other than "left", null included, paints the right leaf, since "left".equals
        // accepts null.
        boolean leftSide = "left".equals(side);
        // The leaf is R wide and 2R tall, 100 by 200 with the default geometry.
        int R = geo.R(), W = R, H = 2 * R;
        Texels tex = new Texels(W, H);
        // The kick panel takes the bottom 48 rows (round(200*0.24)).
        int kick = (int) Math.round(H * 0.24);
        int[] pane = mix(PAPER_LIT, new int[]{0xFF, 0xFF, 0xFA}, 0.4), fleck = {0xEC, 0xDE, 0xC4};
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
            // meet and outer mirror the x axis so both leaves share one layout: a LINE at the
            // meeting edge, a five-texel stile, and a four-texel frame on the outer side and along
            // top and bottom.
            int meet = leftSide ? (W - 1 - x) : x; // col 0 = the leaf's meeting edge
            int outer = leftSide ? x : (W - 1 - x);
            int[] c;
            if (meet == 0) c = LINE;
            else if (meet < 6) c = meet == 1 ? FRAME_LIT : (meet == 5 ? FRAME_DEEP : FRAME_MID);
            else if (outer < 4 || y < 4 || y >= H - 4) c = FRAME_MID;
            else if (y >= H - kick) {
                // The kick panel opens with a deep rail row and then a lit one, followed by
                // vertical boards every 10 texels.
                int bx = (x + 3) % 10;
                c = y == H - kick ? FRAME_DEEP : (y == H - kick + 1 ? FRAME_LIT
                        : (bx == 0 ? OAK_SEAM : (bx == 1 ? OAK_LIT : OAK_MID)));
            } else {
                // The lattice counts from the stile, so the muntins mirror between the leaves:
                // cells are 12 wide by 14 tall with 2-texel oak bars.
                int lx = (meet - 6) % 12, ly = (y - 4) % 14;
                if (lx < 2 || ly < 2) c = lx == 0 || ly == 0 ? OAK_LIT : OAK_DEEP;
                else c = threshold(x * 3, y * 5) > 0.93 ? fleck : pane;
            }
            tex.put(x, y, c);
        }
        // The pull sits at meet=3 on both leaves, rows R-6 to R+5. Its second column is one texel
        // further from the meeting edge, lit at the top and LINE below as a shadow.
        int hx = leftSide ? W - 4 : 3; // gold pull near the meeting edge
        for (int y = R - 6; y < R + 6; y++) {
            tex.put(hx, y, y == R - 6 || y == R + 5 ? GOLD_DEEP : GOLD_MID);
            tex.put(hx + (leftSide ? -1 : 1), y, y == R - 6 ? GOLD_LIT : LINE);
        }
        return tex;
    }

    // ============================================================
    // CARDS
    // ============================================================

    /** 50×64 card face in the given rarity's tones. */
    public static Texels paintCard(String rarity) {
        // rarity() supplies the tones, but the raw key is still used below for gems, so an unknown
        // key draws a common card without gems.
        Rarity R = ClanRollArt.rarity(rarity);
        int W = CARD_COLS, H = CARD_ROWS;
        Texels tex = new Texels(W, H);
        // The bottom colour band covers rows 51 to 63.
        int cut = 3, band = H - 13;
        int[] face = {0xEE, 0xEB, 0xE2}, grainColour = {0xE2, 0xDE, 0xD2};
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
            int r = W - 1 - x, b = H - 1 - y;
            // ring is the texel's inset from the outline, counting the four sides and the four
            // 45-degree corner cuts. For example, (3,3) has ring 3, (0,3) has x+y-cut=0 and lies
            // on the outline, and (0,2) is negative and stays empty.
            int ring = min(x, y, r, b, x + y - cut, r + y - cut, x + b - cut, r + b - cut);
            if (ring < 0) continue;
            if (ring == 0) {
                tex.put(x, y, LINE);
                continue;
            }
            if (ring <= 2) { // halo rim — light on the key-side corners, deep opposite
                // Texels within 2 of the left or top side count as upper and take the lighter pair
                // of rim tones.
                boolean upper = x <= 2 || y <= 2;
                tex.put(x, y, ring == 1 ? (upper ? R.light() : R.mid()) : (upper ? R.mid() : R.deep()));
                continue;
            }
            // Checked after the rim, so the rim runs unbroken past the band.
            if (y >= band) {
                tex.put(x, y, y == band ? R.light() : (y >= H - 4 ? R.deep() : R.mid()));
                continue;
            }
            double grain = threshold(x * 5 + 1, y * 3 + 2);
            // Row 3 is the first face row under the top rim and is painted pure PAPER as a
            // highlight line.
            tex.put(x, y, grain > 0.94 ? grainColour : (y == 3 ? PAPER : face));
        }
        // The wash is a disc of radius 19 around (25,23): an outer 1.5-texel ring at 0.6 of the
        // rarity light and the inside at 0.32, clipped to rows 4–49 and columns 3–46.
        double cx = W / 2.0, cy = 23.0; // emblem wash
        for (int y = 4; y < band - 1; y++) for (int x = 3; x < W - 3; x++) {
            double d = hypot(x + 0.5 - cx, y + 0.5 - cy);
            if (d < 19) tex.put(x, y, mix(face, R.light(), d > 17.5 ? 0.6 : 0.32));
        }
        // Row 39 is drawn after the wash, so it cuts across the disc's lower part.
        for (int x = 6; x < W - 6; x++) tex.put(x, band - 12, mix(face, R.deep(), 0.25)); // emblem/name rule
        if ("legendary".equals(rarity) || "mythical".equals(rarity)) {
            // Gem centres sit 4 texels in from each side, at rows 4 and 57. Each is a Manhattan
            // diamond of radius 2 with a LINE rim and a PAPER centre, and its two upper-left inner
            // texels are lit.
            int[][] gems = {{4, 4}, {W - 5, 4}, {4, H - 7}, {W - 5, H - 7}};
            for (int[] g : gems) for (int dy = -2; dy <= 2; dy++) for (int dx = -2; dx <= 2; dx++) {
                int d = Math.abs(dx) + Math.abs(dy);
                if (d <= 2) tex.put(g[0] + dx, g[1] + dy, d == 2 ? LINE : (d == 1 ? (dx + dy < 0 ? R.light() : R.mid()) : PAPER));
            }
        }
        return tex;
    }

    /** Two-texel glow ring around a card: outer ring at half alpha, inner ring opaque. */
    public static Texels paintCardGlow(int[] colour) {
        // The glow is 2 texels larger than a card on each side, with a corner cut of 5. If the
        // card sits at offset (2,2), the card's outline diagonal x+y=3 becomes x+y=7, one step
        // inside the glow's inner ring at x+y=6.
        int W = CARD_COLS + 4, H = CARD_ROWS + 4, cut = 5;
        Texels tex = new Texels(W, H);
        for (int y = 0; y < H; y++) for (int x = 0; x < W; x++) {
            int r = W - 1 - x, b = H - 1 - y;
            int ring = min(x, y, r, b, x + y - cut, r + y - cut, x + b - cut, r + b - cut);
            // Only rings 0 and 1 are painted; ring 0 is the outer, half-alpha row and the interior
            // stays empty.
            if (ring == 0 || ring == 1) tex.put(x, y, colour, ring == 0 ? 0.5 : 1.0);
        }
        return tex;
    }

    // ============================================================
    // CURSOR MARKERS
    // ============================================================
    private static final int[] CORD_LIT = {0xF0, 0x56, 0x46}, CORD_MID = {0xB8, 0x22, 0x28};
    private static final int[] BONE_LIT = {0xFC, 0xFA, 0xF4}, BONE_MID = {0xD6, 0xD0, 0xC4}, BONE_DEEP = {0x96, 0x8E, 0x82};
    private static final int[] STEEL_BACK = {0x76, 0x84, 0x9E}, STEEL_MID = {0xAA, 0xB8, 0xCE},
            STEEL_RIDGE = {0xDE, 0xE8, 0xF6}, STEEL_HAMON = {0xC6, 0xD6, 0xEC}, STEEL_EDGE = {0xFA, 0xFC, 0xFF};
    private static final int[] ITO_DARK = {0x1A, 0x1C, 0x30}, ITO_MID = {0x2C, 0x30, 0x4C};
    private static final int[] SAME = {0xEC, 0xE6, 0xD6}, TSUBA_IRON = {0x46, 0x3C, 0x34};
    private static final int[] QUINCY_CYAN = {0x2C, 0xE0, 0xFF}, QUINCY_DEEP = {0x12, 0x96, 0xD6}, QUINCY_CUT = {0x08, 0x10, 0x26};

    /**
     * Callback that picks the colour for each texel fillPoly covers, given integer texel
     * coordinates.
     */
    @FunctionalInterface
    private interface ColourAt { int[] at(int x, int y); }

    private static void fillPoly(Texels tex, double[][] pts, ColourAt colourAt) {
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (double[] p : pts) {
            minX = Math.min(minX, p[0]); maxX = Math.max(maxX, p[0]);
            minY = Math.min(minY, p[1]); maxY = Math.max(maxY, p[1]);
        }
        // Scans the vertices' bounding box from the floor of the minimum up to the maximum and
        // paints texels whose centre Texels.insidePoly accepts.
        for (int y = (int) Math.floor(minY); y <= maxY; y++) for (int x = (int) Math.floor(minX); x <= maxX; x++) {
            if (Texels.insidePoly(pts, x + 0.5, y + 0.5)) tex.put(x, y, colourAt.at(x, y));
        }
    }

    private static void outline(Texels tex) {
        // Marks first and paints afterwards, so outline texels added in this pass cannot seed more
        // outline and the border stays one texel thick.
        boolean[] add = new boolean[tex.cols * tex.rows];
        for (int y = 0; y < tex.rows; y++) for (int x = 0; x < tex.cols; x++) {
            if (tex.alphaAt(x, y) > 0) continue;
            // Only the four side neighbours count, so a transparent texel touching the shape only
            // at a corner is not outlined.
            if (tex.alphaAt(x - 1, y) > 0 || tex.alphaAt(x + 1, y) > 0
                    || tex.alphaAt(x, y - 1) > 0 || tex.alphaAt(x, y + 1) > 0) add[y * tex.cols + x] = true;
        }
        for (int i = 0; i < add.length; i++) if (add[i]) tex.put(i % tex.cols, i / tex.cols, LINE);
    }

    /**
     * Paints a disc of radius R around (cx,cy): five notches in QUINCY_CUT, a 1.2-texel PAPER rim,
     * and cyan that turns deep where the offset projected on (0.6,0.8) exceeds 0.3R.
     */
    private static void quincyEmblem(Texels tex, double cx, double cy, double R) {
        for (int y = (int) Math.floor(cy - R); y <= cy + R; y++) for (int x = (int) Math.floor(cx - R); x <= cx + R; x++) {
            double dx = x + 0.5 - cx, dy = y + 0.5 - cy, d = hypot(dx, dy);
            if (d > R) continue;
            int[] col = notchAt(dx, dy, R) ? QUINCY_CUT : (d > R - 1.2 ? PAPER
                    : (((dx * 0.6 + dy * 0.8) / R) > 0.3 ? QUINCY_DEEP : QUINCY_CYAN));
            tex.put(x, y, col);
        }
    }

    private static boolean notchAt(double dx, double dy, double R) {
        // Five spokes 72 degrees apart; the first, at π/2, points straight down in texel space,
        // where y grows downward.
        for (int k = 0; k < 5; k++) {
            double a = Math.PI / 2 + k * 2 * Math.PI / 5;
            // along is the distance along the spoke and side the perpendicular offset from it.
            double along = dx * StrictMath.cos(a) + dy * StrictMath.sin(a);
            double side = -dx * StrictMath.sin(a) + dy * StrictMath.cos(a);
            // t maps the stretch from 0.26R to 0.92R of the spoke onto (0,1); outside it there is
            // no notch.
            double t = (along - 0.26 * R) / (0.66 * R);
            if (t <= 0 || t >= 1) continue;
            // The half-width rises with (t/0.68)^0.7 to a peak of 0.24R at t=0.68 and falls to
            // zero at t=1; with R=11.5 the peak is about 2.76 texels. StrictMath keeps results
            // identical on every JVM.
            double half = 0.24 * R * StrictMath.pow(t < 0.68 ? t / 0.68 : (1 - t) / 0.32, 0.7);
            if (Math.abs(side) < half) return true;
        }
        return false;
    }

    /** {@code kind} is "senkaimon" or "garganta"; anything else draws the quincy arrow. */
    public static Texels paintMarker(String kind, int len) {
        // c=12 is the centre column of the 25-wide texture, and the height len+2 leaves two rows
        // below row len.
        int W = 25, c = (W - 1) / 2;
        Texels t = new Texels(W, len + 2);
        if ("senkaimon".equals(kind)) {
            for (int y = 0; y < 4; y++) for (int i = -1; i <= 1; i++)
                t.put(c + i, y, ((y + i + 4) % 4) < 2 ? CORD_LIT : CORD_MID);
            int hilt = 4, grip = 18; // katana: cap, ito grip, guard, habaki, blade
            for (int y = hilt; y < hilt + 2; y++) for (int i = -2; i <= 2; i++) // pommel cap
                t.put(c + i, y, y == hilt ? GOLD_LIT : (i > 0 ? GOLD_DEEP : GOLD_MID));
            // Grip rows 6–23 repeat every 4 rows; sameMark is a diamond, |i|+|row-1.5|≤1.5, one
            // texel wide on rows 0 and 3 of each period and three wide on rows 1 and 2.
            for (int y = hilt + 2; y < hilt + 2 + grip; y++) {
                int row = (y - (hilt + 2)) % 4;
                for (int i = -2; i <= 2; i++) {
                    boolean sameMark = Math.abs(i) + Math.abs(row - 1.5) <= 1.5;
                    t.put(c + i, y, sameMark ? SAME : (Math.abs(i) == 2 ? ITO_DARK : ITO_MID));
                }
            }
            // The collar is row 24, the guard rows 25–27 (17 wide, 19 in the middle row), the
            // habaki rows 28–29 and the blade from row 30.
            int fuchi = hilt + 2 + grip;
            for (int i = -2; i <= 2; i++) t.put(c + i, fuchi, i > 0 ? GOLD_DEEP : GOLD_MID);
            int tsuba = fuchi + 1;
            for (int k = 0; k < 3; k++) { // 3px-tall guard
                int half = k == 1 ? 9 : 8;
                for (int i = -half; i <= half; i++)
                    t.put(c + i, tsuba + k, k == 0 ? GOLD_LIT
                            : (Math.abs(i) == half ? GOLD_DEEP : (k == 2 ? GOLD_DEEP : TSUBA_IRON)));
            }
            int habaki = tsuba + 3;
            for (int y = habaki; y < habaki + 2; y++) for (int i = -3; i <= 3; i++) // below the guard
                t.put(c + i, y, i < 0 ? GOLD_LIT : GOLD_MID);
            // The straight blade stops 9 rows above len, where the point polygon takes over; blade
            // rows exist only when len exceeds 39.
            int blade = habaki + 2, point = len - 9;
            for (int y = blade; y < point; y++) { // long straight blade
                // The sine of y*0.7 swaps the edge and hamon tones on columns c+1 and c+2, giving
                // a wavy temper line.
                boolean wave = StrictMath.sin(y * 0.7) > 0.2; // hamon shimmer
                t.put(c - 3, y, STEEL_BACK); t.put(c - 2, y, STEEL_BACK); t.put(c - 1, y, STEEL_MID);
                t.put(c, y, STEEL_RIDGE); t.put(c + 1, y, wave ? STEEL_EDGE : STEEL_HAMON);
                t.put(c + 2, y, wave ? STEEL_HAMON : STEEL_EDGE); t.put(c + 3, y, STEEL_EDGE);
            }
            // The point polygon narrows from the blade's full width at row point to a tip near
            // column c+0.5 at row len, and its colour bands follow the blade's columns.
            fillPoly(t, new double[][]{{c - 3, point}, {c + 4, point}, {c + 3.4, point + 4}, {c + 0.5, len}},
                    (x, y) -> x < c - 1 ? STEEL_BACK : (x < c ? STEEL_MID : (x == c ? STEEL_RIDGE : STEEL_EDGE)));
        } else if ("garganta".equals(kind)) {
            // 13 left-edge vertices top to bottom and 13 right-edge vertices bottom to top make
            // one closed outline of 26 points.
            double[][] pts = new double[26][];
            int n = 0;
            for (int k = 0; k <= 12; k++) { // left edge
                double u = k / 12.0;
                // At the top the edges sit at c-4.5 and c+5.5, 10 texels apart, narrowing linearly
                // to 1 texel (c to c+1) at y=len; both edges add the same sin(3u)*0.8 sway, so the
                // whole shape bends together.
                pts[n++] = new double[]{c - 4.5 * (1 - u) + StrictMath.sin(u * 3) * 0.8, u * len};
            }
            for (int k = 12; k >= 0; k--) { // right edge
                double u = k / 12.0;
                pts[n++] = new double[]{c + 1 + 4.5 * (1 - u) + StrictMath.sin(u * 3) * 0.8, u * len};
            }
            fillPoly(t, pts, (x, y) -> {
                // Shading follows the same swayed centre line: lit more than 1.5 texels left of
                // it, deep more than 1 texel right of it, mid between.
                double u = (double) y / len, mid = c + 0.5 + StrictMath.sin(u * 3) * 0.8;
                return x < mid - 1.5 ? BONE_LIT : (x > mid + 1.0 ? BONE_DEEP : BONE_MID);
            });
            // The crack zigzags up to 1.2 texels either side of c, from row 4 to 70% of len.
            for (int y = 4; y < len * 0.7; y++) // the mask's crack
                t.put(Math.round(c + StrictMath.sin(y * 0.9) * 1.2), y, BONE_DEEP);
        } else {
            double R = 11.5; // quincy arrow: shaft, head and emblem
            // The shaft runs from row 2R-1=22 down to len-11, with paper on its left column, cyan
            // in the middle and deep on the right.
            for (double y = 2 * R - 1; y < len - 10; y += 1) for (int i = -1; i <= 1; i++)
                t.put(c + i, y, i < 0 ? PAPER : (i == 0 ? QUINCY_CYAN : QUINCY_DEEP));
            // The head is a triangle from row len-11, spanning c-6 to c+7, down to the tip at row
            // len; its top row is PAPER.
            fillPoly(t, new double[][]{{c - 6, len - 11}, {c + 7, len - 11}, {c + 0.5, len}},
                    (x, y) -> y == len - 11 ? PAPER : (x < c ? QUINCY_CYAN : (x == c ? PAPER : QUINCY_DEEP)));
            // The emblem is drawn last, centred at (12.5,12) with radius 11.5, so it covers the
            // shaft's top texels around row 22.
            quincyEmblem(t, c + 0.5, R + 0.5, R);
        }
        // outline runs for every kind after all fills, so the LINE border surrounds the combined
        // shape.
        outline(t);
        return t;
    }

    /**
     * Needs at least one argument, since v[0] seeds the minimum.
     */
    private static int min(int... v) {
        int m = v[0];
        for (int k : v) m = Math.min(m, k);
        return m;
    }
}
