/*
 * Draws animated pixel effects into a Texels canvas for element roll entries, and a two-tone
 * halftone Sternritter card. paintRelease is the entry point. It turns the time since the release
 * into an animation clock a, which still mode pins at 2.4, and derives go = a − 0.9. It then picks
 * one routine by entry id, and that routine draws its back or front part according to the layer
 * string. paintSchriftCard paints a picture chosen by the entry letter into a cached off-screen
 * canvas, the only mutable field here. It then turns that canvas texel by texel into card tones on
 * the target and adds a border and headline once the reveal completes.
 */
package net.mcreator.bleachcraft.client.elementroll;

import static java.lang.StrictMath.atan2;
import static java.lang.StrictMath.cos;
import static java.lang.StrictMath.pow;
import static java.lang.StrictMath.sin;
import static net.mcreator.bleachcraft.client.elementroll.ElementRollKit.*;

import java.util.Locale;

import net.mcreator.bleachcraft.client.clanroll.ClanRollPortals;
import net.mcreator.bleachcraft.client.clanroll.Texels;

/**
 * Pixel-art release effects for each element roll entry, drawn on a "back" or "front" layer,
 * plus the Sternritter schrift card.
 */
public final class ElementRollReleases {
    /**
     * No instances are made; every member is static.
     */
    private ElementRollReleases() {}

    private static final double PI = Math.PI;

    /**
     * Drawn by nozarashi as a golden skull: each '#' becomes a filled square cell and every other
     * character is skipped; all 11 rows are 12 characters wide.
     */
    private static final String[] SKULL = {
            "..########..",
            ".##########.",
            "############",
            "##..####..##",
            "##...##...##",
            "##..####..##",
            "#####..#####",
            ".####..####.",
            "..########..",
            "..#.#.#.#...",
            "...#.#.#...."};

    /**
     * Colours are {r, g, b} triples in 0..255, passed unchanged to the Texels drawing calls and to
     * mix.
     */
    private static final int[] HOT_WHITE = {0xFF, 0xFA, 0xE6};
    private static final int[] SENBON_PINK = {0xFF, 0xBE, 0xD6};
    private static final int[] FLAME_TIP = {0xFF, 0xF8, 0xC8};
    private static final int[] FLAME = {0xFF, 0xD6, 0x56};
    private static final int[] FLAME_DEEP = {0xC8, 0x8C, 0x1E};
    private static final int[] SKULL_GOLD = {0xFF, 0xE6, 0x8C};

    private static final int[] MIST_LIGHT = {0xFF, 0xCE, 0xE8};
    private static final int[] MIST_FAINT = {0xD4, 0x88, 0xEC};
    private static final int[] MIST = {0xFF, 0x66, 0xB8};
    private static final int[] SPIRAL_FAINT = {0xE2, 0xAA, 0xF0};

    /**
     * Spire shades from darkest (index 0) to lightest (index 5); frostTone picks the index and the
     * caller clamps it into 0..5.
     */
    private static final int[][] ICE = {
            {0x5A, 0x80, 0xB8}, {0x64, 0x8A, 0xC0}, {0x7C, 0xA2, 0xD2},
            {0xA0, 0xC0, 0xE6}, {0xC2, 0xD0, 0xE9}, {0xEC, 0xF6, 0xFF}};
    /**
     * Flower shades; hyorinmaru uses indices 5 and 4 on one half of each petal, 3 and 1 on the
     * other, and 4 for the glow behind each flower.
     */
    private static final int[][] PETAL = {
            {0x74, 0x58, 0xC6}, {0x88, 0x6A, 0xD8}, {0x9E, 0x80, 0xE8},
            {0xB6, 0x9C, 0xF4}, {0xCE, 0xBA, 0xFC}, {0xE8, 0xDC, 0xFF}};
    private static final int[] FROST = {0xC2, 0xDE, 0xF8};
    private static final int[] COLD = {0x9E, 0xDC, 0xFF};
    private static final int[] PANTERA_SKY = {0x1B, 0x2F, 0x66};
    private static final int[] P_WHITE = {0xF5, 0xFF, 0xFF};
    private static final int[] P_LIGHT = {0xA7, 0xE6, 0xFF};
    private static final int[] P_BODY = {0x48, 0xC8, 0xFF};
    private static final int[] P_DEEP = {0x25, 0x68, 0x85};
    private static final int[] P_NAVY = {0x11, 0x2C, 0x3D};

    private static final int[] LOBO_ACCENT = {0x5A, 0xA8, 0xFF};
    private static final int[] LOBO_SMOKE = {0x50, 0x5C, 0x7C};
    private static final int[] LOBO_FLASH = {0xB2, 0xD8, 0xFF};
    private static final int[] LOBO_DUST = {0x3C, 0x40, 0x50};
    private static final int[] LOBO_BURST = {0xEA, 0xF6, 0xFF};
    private static final int[] LOBO_SPARK = {0xCF, 0xE8, 0xFF};

    /**
     * Star colours picked in turn by i % 3; V_CUBES reuses the first two with V_VIOLET so rising
     * cubes match the starfield.
     */
    private static final int[][] STARS = {{0x8C, 0xFF, 0x99}, {0x38, 0xF2, 0xFF}, {0x4D, 0x80, 0xFF}};
    private static final int[] V_CYAN = {0x4D, 0xD9, 0xFF};
    private static final int[] V_SPACE = {0x01, 0x03, 0x04};
    private static final int[] V_VIOLET = {0xB5, 0x8C, 0xFF};
    private static final int[][] V_CUBES = {V_VIOLET, STARS[0], STARS[1]};

    private static final int[] D_RIM_HOT = {0xFF, 0x4F, 0xD2};
    private static final int[] D_RIM = {0x7A, 0x32, 0xE6};
    private static final int[] D_POISON_LIGHT = {0xA8, 0xFF, 0xC8};
    private static final int[] D_POISON = {0x2F, 0xD3, 0x6A};
    private static final int[] D_DARK = {0x16, 0x0C, 0x3A};
    private static final int[] D_SEAL_LINE = {0xD8, 0xB4, 0xFF};
    private static final int[] D_RISE = {0x6D, 0xFF, 0x9A};
    private static final int[] D_PINK = {0xFF, 0x4F, 0xD8};
    private static final int[] D_BAND = {0xA6, 0x4D, 0xFF};
    private static final int[] D_HALO = {0x3E, 0x1D, 0x72};
    private static final int[] D_SWIRL_LIGHT = {0xF1, 0xD8, 0xFF};
    private static final int[] D_SWIRL = {0xD6, 0x4D, 0xFF};
    private static final int[] D_BODY = {0x7A, 0x3C, 0xF0};
    private static final int[] D_EDGE = {0x3A, 0x14, 0x78};

    /** One explosion: a white flash with rays, then a cloud of shaded puffs that dissolves. */
    private static void boom(Texels t, double cx, double cy, double a, double r, int[] col, int s) {
        // a is this explosion's own age, so callers can pass staggered ages that start negative;
        // outside 0..1.3 the call draws nothing.
        if (a < 0 || a > 1.3) return;
        // The flash lasts 0.12: f falls linearly from 1, so at a = 0.06 the glow and rays are at
        // half strength.
        if (a < 0.12) {
            double f = 1 - a / 0.12;
            glow(t, cx, cy, r * 0.7, WHITE, f);
            // Eight rays: the odd ones are 0.65 as long, and the seed s turns the whole star by s
            // radians so neighbouring explosions don't line up.
            for (int i = 0; i < 8; i++) {
                double ang = i / 8.0 * (2 * PI) + s;
                double len = r * 1.4 * (i % 2 != 0 ? 0.65 : 1);
                t.line(cx, cy, cx + cos(ang) * len, cy + sin(ang) * len, WHITE, f);
            }
        }
        // Five shades of col scaled by bright / 255 and rounded; for col {200, 100, 0}, ramp[0]
        // (0x70) gives {88, 44, 0} and ramp[1] (0xFF) gives col itself.
        int[][] ramp = new int[5][];
        int[] bright = {0x70, 0xFF, 0xE0, 0xC0, 0x98};
        for (int i = 0; i < 5; i++) {
            ramp[i] = new int[]{
                    (int) jsRound(col[0] * bright[i] / 255.0),
                    (int) jsRound(col[1] * bright[i] / 255.0),
                    (int) jsRound(col[2] * bright[i] / 255.0)};
        }
        // The cloud reaches full size at a = 0.30; dissolve is 0 until a = 0.55 and reaches 1 at a
        // = 1.25, just before the 1.3 cut-off.
        double grow = easeOut(clamp01(a / 0.30));
        double dissolve = clamp01((a - 0.55) / 0.70);
        // Sixteen puffs whose angle, distance and size come from hash seeds s*3+1..3, so each seed
        // gives a repeatable layout; the cloud is squashed to 0.85 vertically and drifts upward by
        // a*r*0.4.
        for (int p = 0; p < 16; p++) {
            double ang = hash(p, s * 3 + 1) * (2 * PI);
            double dist = hash(p, s * 3 + 2) * r * 0.55 * grow;
            double px = cx + cos(ang) * dist;
            double py = cy + sin(ang) * dist * 0.85 - a * r * 0.4;
            double pr = r * (0.25 + hash(p, s * 3 + 3) * 0.20) * grow;
            // Scans the puff's bounding square and keeps texels whose centre lies inside the unit
            // circle of the normalised offset (dx, dy).
            for (int y = (int) Math.floor(py - pr); y <= py + pr; y++)
                for (int x = (int) Math.floor(px - pr); x <= px + pr; x++) {
                    double dx = (x + 0.5 - px) / pr, dy = (y + 0.5 - py) / pr;
                    double d = dx * dx + dy * dy;
                    if (d > 1) continue;
                    // Noise erosion: a texel vanishes when the noise falls below dissolve*0.9,
                    // plus 0.2 in the outer ring (d > 0.6), so the puff edges break up before the
                    // middles.
                    if (dissolve > 0
                            && fbm(x * 0.30 / K, y * 0.30 / K + s) < dissolve * 0.9 + (d > 0.6 ? 0.2 : 0)) continue;
                    // Light comes from the upper left: at dx = dy = -0.5, light = 0.65, giving
                    // ramp[1]; the rim beyond d = 0.85 always takes the dim ramp[0].
                    double light = -dx * 0.6 - dy * 0.7;
                    int[] c = d > 0.85 ? ramp[0]
                            : light > 0.4 ? ramp[1]
                            : light > 0.0 ? ramp[2]
                            : light > -0.4 ? ramp[3] : ramp[4];
                    // A white-hot tint that is strongest at the centre, gone beyond 0.7 r from it,
                    // and fully faded by a = 0.35.
                    double hot = clamp01(1 - a / 0.35) * clamp01(1 - hypot(x - cx, y - cy) / (r * 0.7));
                    if (hot > 0) c = mix(c, HOT_WHITE, hot);
                    // Texels whose hash passes 0.965 become white specks; hashing x*31 + y*17
                    // keeps each speck in place from frame to frame.
                    if (hash(x * 31 + y * 17, s) > 0.965) c = WHITE;
                    t.dot(x, y, c, 1, 4);
                }
        }
    }

    /* -------------------------------------------------- RELEASE: TIBURON
     * A wave of blocky water travels across the screen, pushing foam ahead of it, then
     * crashes into a burst of spray. */

    public static double tiburonSwordAt() {
        return 0;
    }

    private static final int[] POOL_BASE = {0x2E, 0x60, 0xAC};
    private static final int[] POOL_DARK = {0x24, 0x48, 0x8E};
    private static final int[] POOL_LINE = {0x58, 0xC4, 0xEC};
    private static final int[] POOL_LIGHT = {0x96, 0xE8, 0xF6};
    private static final int[] POOL_FOAM = {0xE2, 0xFA, 0xFC};

    /**
     * Animation time at which the wave crashes; travel runs 0..1 before it, and settled runs 0..1
     * over the next 0.5.
     */
    private static final double CRASH_AT = 1.2;

    /** Water colour at a block: warped cell pattern with light lines along the cell edges. */
    private static int[] poolTone(double x, double y, double t, double ss) {
        // Coordinates are divided by ss first, so a larger ss stretches the whole pattern by that
        // factor.
        x /= ss;
        y /= ss;
        // Two domain warps, one by sines that move with t and one by noise, bend the cell pattern
        // into a wavy water look.
        double wx = x + sin(y * 0.30 + t * 1.3) * 1.2;
        double wy = y + sin(x * 0.25 - t * 1.1) * 1.0;
        wx += (fbm(x * 0.15, y * 0.15) - 0.5) * 3;
        wy += (fbm(x * 0.15 + 7, y * 0.15) - 0.5) * 3;
        // Cell pattern: each 8-unit cell holds one feature point, placed between 0.15 and 0.85 of
        // the cell by hash, and the 3×3 neighbourhood is searched for the nearest and
        // second-nearest point.
        double cell = 8;
        double cx = Math.floor(wx / cell), cy = Math.floor(wy / cell);
        double best = 1e9, second = 1e9, bi = 0;
        for (int j = -1; j <= 1; j++)
            for (int i = -1; i <= 1; i++) {
                // The cell indices are folded into one seed with two large multipliers, so
                // neighbouring cells get different hash values.
                double id = (cx + i) * 7919 + (cy + j) * 104729;
                double px = (cx + i + 0.15 + hash(id, 1) * 0.7) * cell;
                double py = (cy + j + 0.15 + hash(id, 2) * 0.7) * cell;
                double d = hypot(wx - px, wy - py);
                if (d < best) {
                    second = best;
                    best = d;
                    bi = id;
                } else if (d < second) second = d;
            }
        // edge is small near the border between two cells. The line threshold varies with sparkle
        // and shrinks with √ss: at ss = 4 and sparkle = 0.4 it is 0.2.
        double edge = second - best;
        double sparkle = fbm(x * 0.3 + t * 0.4, y * 0.3);
        if (edge < (0.4 + (sparkle - 0.4) * 0.9) / Math.sqrt(ss)) return sparkle > 0.62 ? POOL_LIGHT : POOL_LINE;
        // Darkens the core (within 2.4 units of its point) of the cells whose hash is below 0.6.
        if (best < cell * 0.3 && hash(bi, 4) < 0.6) return POOL_DARK;
        return POOL_BASE;
    }

    /**
     * One frame's wave shape: crest column xc, resting level base, crest height H, back and face
     * widths, the unit q and the time t, all in blocks.
     */
    private record Wave(double xc, double base, double H, double back, double face, double q, double t) {
        /** Water height in blocks at column x; left of xc is the back slope, right of it the face. */
        double height(double x) {
            // Ripple of two sines with different speeds, scaled by q, so the surface never sits
            // flat.
            double ripple = (sin(x / q * 0.18 - t * 2.2) * 0.8 + sin(x / q * 0.07 + t * 1.2) * 0.9) * q;
            // The back slope falls with exponent 1.4 and the face with exponent 0.5, so the front
            // is steeper. Halfway down the back the height is H·0.5^1.4 ≈ 0.38H, halfway across
            // the face it is H·√0.5 ≈ 0.71H, and beyond either width the max(0, …) leaves only
            // base plus ripple.
            if (x <= xc) return base + ripple + H * pow(Math.max(0, 1 - (xc - x) / back), 1.4);
            return base + ripple + H * pow(Math.max(0, 1 - (x - xc) / face), 0.5);
        }
    }

    /** Fills the ss-by-ss texel block at block coordinates (bx, by). */
    private static void block(Texels t, int ss, double bx, double by, int[] c) {
        // Writes ss×ss texels with t.set, starting at (bx*ss, by*ss).
        for (double y = by * ss; y < by * ss + ss; y++)
            for (double x = bx * ss; x < bx * ss + ss; x++) t.set(x, y, c);
    }

    /**
     * "back" draws the body of water; any other layer string draws the spray, which lies ahead of
     * and on top of the wave.
     */
    private static void paintTiburonRelease(Texels t, double a, double cx, double cy, double tm, boolean still, String layer) {
        // ss is the block size, at least 1 texel, and q is the wave's length unit measured in
        // blocks.
        int ss = (int) Math.max(1, jsRound(S(1.2)));
        double q = S(2.4) / ss;
        // The grid is rounded up so a partly covered block at the right or bottom edge is still
        // drawn.
        int cols = (int) Math.ceil((double) SW / ss), rows = (int) Math.ceil((double) SH / ss);
        // Still mode freezes the wave in its fully crashed state: travel and settled are both 1.
        double travel = still ? 1 : clamp01(a / CRASH_AT);
        double settled = still ? 1 : clamp01((a - CRASH_AT) / 0.5);
        // xc is -0.10·cols when the eased travel is 0 and 0.70·cols when it is 1; with 100 columns
        // the crest goes from 10 blocks off-screen left to column 70.
        double xc = (-0.10 + easeInOut(travel) * 0.80) * cols;
        double base = rows * 0.16;
        // The crest grows from 0.30 to 0.62 of the rows while travelling, then drops to a quarter
        // of that as settled reaches 1; meanwhile the face widens from 0.07 to 0.19 of the
        // columns.
        double H = rows * (0.30 + 0.32 * easeOut(travel)) * (1 - easeIn(settled) * 0.75);
        double back = cols * 0.5;
        double face = cols * (0.07 + settled * 0.12);
        Wave wv = new Wave(xc, base, H, back, face, q, tm);

        // Heights count up from the bottom, so a column's surface row is rows minus its height;
        // each column is filled from there down to the last row.
        if (layer.equals("back")) {
            // Below each surface: crowns rows of foam (at least 1), then light water down to a
            // depth of foam rows that changes with noise and time, then poolTone texture.
            int crowns = (int) Math.max(1, jsRound(q * 0.8));
            int spill = (int) jsRound(q);
            for (int bx = 0; bx < cols; bx++) {
                int top = (int) (rows - jsRound(wv.height(bx)));
                double foam = jsRound((1 + fbm(bx / q * 0.30 - tm * 1.5, 2.1) * 2.0) * q);
                for (int by = Math.max(0, top); by < rows; by++) {
                    int k = by - top;
                    block(t, ss, bx, by, k < crowns ? POOL_FOAM : k < foam ? POOL_LIGHT : poolTone(bx, by, tm, q));
                }
                // Where noise passes 0.6 and the surface is below the first row, spill foam blocks
                // are stacked above it.
                if (fbm(bx / q * 0.4 - tm * 2.0, 0.7) > 0.6 && top > 0)
                    for (int k = 1; k <= spill; k++) block(t, ss, bx, top - k, POOL_FOAM);
            }
            return;
        }

        // Spray starts 0.3 of the face width ahead of the crest.
        double front = jsRound(xc + face * 0.3);
        /* foam thrown ahead of the wave while it travels */
        if (settled < 1 && travel > 0.3) {
            int d = (int) jsRound(q);
            for (int i = 0; i < 14; i++) {
                // Each of the 14 drops loops on p in 0..1, 1.4 cycles per tm unit and offset by
                // hash. It flies forward up to 6q·(0.5..1.5) blocks, arcs up by sin(p·π) and falls
                // by p²·6q.
                double p = (tm * 1.4 + hash(i, 71)) % 1;
                double sx = jsRound(front + q + p * 6 * q * (0.5 + hash(i, 72)));
                double sy = jsRound(rows - wv.height(xc) - sin(p * PI) * 4 * q * hash(i, 73) + p * p * 6 * q);
                for (int yy = 0; yy < d; yy++)
                    for (int xx = 0; xx < d; xx++)
                        block(t, ss, sx + xx, sy + yy, i % 3 != 0 ? POOL_FOAM : POOL_LIGHT);
            }
        }
        /* the crash: drops burst off the wave front and fall back down */
        if (settled > 0) {
            // age counts from the crash. In still mode a is 2.4, so age is 1.2 and a drop's life
            // is 1.2·(0.8..1.3). Drops whose hash(i, 83) passes about 0.567 exceed the 1.3 limit
            // and are skipped.
            double age = a - CRASH_AT;
            double ox = front, oy = rows - base;
            for (int i = 0; i < 60; i++) {
                // Sixty drops leave the front at base level, aimed within 1.1 radians either side
                // of straight up, and a 20q·life² term pulls them back down.
                double ang = -PI / 2 + (hash(i, 81) - 0.5) * 2.2;
                double sp = (14 + hash(i, 82) * 22) * q, life = age * (0.8 + hash(i, 83) * 0.5);
                if (life > 1.3) continue;
                double dx = jsRound(ox + cos(ang) * sp * life);
                double dy = jsRound(oy + sin(ang) * sp * life + 20 * q * life * life);
                // Drops above or below the grid are skipped instead of drawn.
                if (dy >= rows || dy < 0) continue;
                // Each drop is px×px blocks, at least 1.
                int px = (int) Math.max(1, jsRound(q * (0.6 + hash(i, 86) * 0.8)));
                for (int yy = 0; yy < px; yy++)
                    for (int xx = 0; xx < px; xx++)
                        block(t, ss, dx + xx, dy + yy, hash(i, 85) > 0.35 ? POOL_FOAM : POOL_LIGHT);
            }
        }
    }

    private static final int[] GETSUGA_RIM = {0x3C, 0xE8, 0xFF};
    private static final int[] GETSUGA_PALE = {0xBE, 0xFA, 0xFF};
    private static final int[] GETSUGA_DEEP = {0x14, 0x96, 0xD2};

    public static void paintRelease(Texels t, ElementRollData.Entry entry, double since, double cx, double cy, double tm,
            boolean still, String layer, double top) {
        // Before the release starts nothing is drawn, even in still mode.
        if (since <= 0) return;
        // Still mode pins the animation at 2.4, past every entry's intro, so a settled frame
        // shows.
        double a = still ? 2.4 : since;
        // go is 0 at a = 0.9; most effects time themselves on go, while some use a directly.
        double go = a - 0.9;
        int[] col = entry.colour();
        // back is true only for "back". Several routines treat every other string as front, but
        // senbonzakura, los_lobos and E test for "front" explicitly, so other strings draw nothing
        // for them.
        boolean back = layer.equals("back");
        // Ids not listed fall to default and draw nothing.
        switch (entry.id()) {
            case "zangetsu" -> {
                // Zangetsu draws only on the back layer, once go passes -0.3, which is a = 0.6.
                if (!(go <= -0.3) && back) zangetsu(t, cx, cy, tm, go);
            }
            case "senbonzakura" -> {
                if (layer.equals("front")) senbonzakura(t, col, a, cx, cy, top);
            }
            case "nozarashi" -> nozarashi(t, cx, cy, tm, still, back, go);
            case "sakanade" -> sakanade(t, a, cx, cy, tm, back);
            case "hyorinmaru" -> hyorinmaru(t, a, go, cx, cy, tm, still, back);
            case "pantera" -> pantera(t, go, cx, cy, back);
            case "tiburon" -> paintTiburonRelease(t, a, cx, cy, tm, still, layer);
            case "los_lobos" -> {
                if (layer.equals("front")) losLobos(t, go, cx, cy, tm);
            }
            case "V" -> visionary(t, a, cx, cy, tm, still, back);
            case "D" -> deathdealing(t, a, cx, cy, tm, back);
            case "E" -> {
                if (layer.equals("front")) explode(t, col, a, cx, cy);
            }
            default -> {
            }
        }
    }

    /* -------------------------------------------------- RELEASE: ZANGETSU
     * Flickering energy creeps in from the screen edges, with a flat ring and rays spreading
     * on the ground below the centre. */

    private static void zangetsu(Texels t, double cx, double cy, double tm, double go) {
        // up eases from 0 at go = -0.3 to 1 at go = 0.2.
        double up = easeOut(clamp01((go + 0.3) / 0.5));
        double reach = S(9) * up;
        // Full-grid scan: edge is the texel's distance to the nearest border, and texels farther
        // in than 1.9·reach are skipped before any noise is sampled.
        for (int y = 0; y < SH; y++)
            for (int x = 0; x < SW; x++) {
                int edge = Math.min(Math.min(x, y), Math.min(SW - 1 - x, SH - 1 - y));
                if (edge > reach * 1.9) continue;
                double lick = fbm(x * 0.09 / K, y * 0.09 / K - tm * 2.6)
                        + fbm(x * 0.21 / K + 3, y * 0.21 / K - tm * 4.2) * 0.5;
                // Depth is the distance in units of reach, pushed in or out by two noise layers
                // moving upward at different speeds. Texels with depth above 1 stay empty, so the
                // energy front flickers.
                double depth = edge / Math.max(1, reach) - (lick - 0.55) * 1.4;
                if (depth > 1) continue;
                // Shades go from white at the very edge through pale and rim to deep blue farthest
                // in, and the alpha falls from 0.9 to 0.5 with depth.
                int[] c = depth < 0.05 ? WHITE : depth < 0.3 ? GETSUGA_PALE : depth < 0.75 ? GETSUGA_RIM : GETSUGA_DEEP;
                t.dot(x, y, c, depth < 0.3 ? 0.9 : depth < 0.75 ? 0.8 : 0.5, 4);
            }
        // u is the un-eased form of up and grows the ground ring and rays linearly.
        double u = clamp01((go + 0.3) / 0.5);
        // The ground line sits S(56) below the centre but never lower than S(10) above the bottom.
        double gy = Math.min(SH - S(10), cy + S(56));
        double R = S(20 + u * 60);
        // The ring and rays keep full strength until go = 0.6 and fade to nothing by go = 1.8.
        double life = clamp01(1 - (go - 0.6) / 1.2);
        // About 7 dots per unit of radius, more than the circumference 2πR, so neighbouring dots
        // are less than a texel apart; the ring is flattened to 0.22 of its height.
        int ring = (int) jsRound(R * 7);
        for (int k = 0; k < ring; k++) {
            double ang = (double) k / ring * (2 * PI);
            t.dot(cx + cos(ang) * R, gy + sin(ang) * R * 0.22, GETSUGA_RIM, 0.85 * life, 4);
            t.dot(cx + cos(ang) * (R - 1), gy + sin(ang) * (R - 1) * 0.22, GETSUGA_PALE, 0.5 * life, 4);
        }
        // Eighteen rays with hashed angles and lengths, flattened to 0.25; every third ray (k % 3
        // == 0) is white.
        for (int k = 0; k < 18; k++) {
            double ang = hash(k, 31) * (2 * PI);
            double len = S(10 + hash(k, 32) * 40) * u;
            t.line(cx, gy, cx + cos(ang) * len, gy + sin(ang) * len * 0.25, k % 3 != 0 ? GETSUGA_RIM : WHITE, 0.8 * life);
        }
        // A centre glow that fades out by go = 1.2.
        glow(t, cx, cy, S(40), GETSUGA_RIM, 0.55 * clamp01(1 - go / 1.2));
    }

    /* -------------------------------------------------- RELEASE: SENBONZAKURA
     * Petals drop from above the caster and swirl outward around the centre. */

    private static void senbonzakura(Texels t, int[] col, double a, double cx, double cy, double top) {
        // The petal count is 460·K, rounded.
        long count = (long) jsRound(460 * K);
        // NaN for top means no start height was given; petals then fall from S(30) above the
        // centre.
        double from = Double.isNaN(top) ? cy - S(30) : top;
        // Petals start a fifth of the way from the start height down to cy.
        double y0 = from + (cy - from) * 0.2;
        for (int i = 0; i < count; i++) {
            // Petals start one after another from a = 0.9 to about a = 1.6, so the stream builds
            // up instead of appearing at once.
            double age = a - (0.9 + (double) i / count * 0.7);
            if (age <= 0) continue;
            // i % 9 sorts the petals into nine orbits: larger orbits turn more slowly, and each
            // radius grows over 1.2 units of age.
            double r = S(4 + easeOut(clamp01(age / 1.2)) * (24 + i % 9 * 7));
            double ang = hash(i, 61) * (2 * PI) + age * (2.2 - i % 9 * 0.12);
            double x = cx + cos(ang) * r * 1.5;
            // Each petal drops from y0 to cy over 0.6 units of age while orbiting on an ellipse
            // 1.5 wide by 0.65 tall.
            double y = y0 + (cy - y0) * clamp01(age / 0.6) + sin(ang) * r * 0.65;
            // Every sixth petal is white (checked first), odd ones are pink, and the rest take the
            // entry colour.
            int[] c = i % 6 == 0 ? WHITE : i % 2 != 0 ? SENBON_PINK : col;
            t.dot(x, y, c, 0.95, 4);
            // A dimmer second texel under each petal shifts by one column every tenth of a time
            // unit, which makes the petal flutter.
            t.dot(x + (Math.floor(age * 10) + i) % 2, y + 1, c, 0.7, 4);
        }
    }

    /* -------------------------------------------------- RELEASE: NOZARASHI
     * Back: a column of flame rises behind the caster with a golden skull above.
     * Front: flame trails run along the ground. */

    private static void nozarashi(Texels t, double cx, double cy, double tm, boolean still, boolean back, double go) {
        if (back) {
            // The flame column rises to full height by go = 0.5; before go passes 0 the back layer
            // draws nothing.
            double up = easeOut(clamp01(go / 0.5));
            if (up <= 0) return;
            double half = S(60);
            for (int y = 0; y < SH; y++)
                for (int x = (int) Math.floor(cx - half); x <= cx + half; x++) {
                    // dx is 0 at the centre and 1 at the sides, and k is height as a fraction from
                    // the bottom. At dx = 0.5 with flick = 0.5 and up = 1, reach is 0.5, so the
                    // flame climbs half the grid there; alpha fades to 0 at the sides.
                    double dx = Math.abs(x + 0.5 - cx) / half;
                    double flick = fbm(x * 0.09 / K, y * 0.07 / K + tm * 3.2);
                    double reach = (1 - dx) * (0.7 + flick * 0.6) * up;
                    double k = (double) (SH - y) / SH;
                    if (k < reach)
                        t.dot(x, y, k > reach - 0.08 ? FLAME_TIP : k > reach * 0.6 ? FLAME : FLAME_DEEP, 0.5 * (1 - dx), 4);
                }
            // The skull fades in over go 0.3..0.7 up to alpha 0.6, and stops bobbing in still
            // mode.
            double skull = clamp01((go - 0.3) / 0.4);
            if (skull > 0) {
                double cell = S(4);
                double bob = still ? 0 : sin(tm * 2) * S(1.5);
                for (int gy = 0; gy < SKULL.length; gy++) {
                    String row = SKULL[gy];
                    for (int gx = 0; gx < row.length(); gx++) {
                        if (row.charAt(gx) != '#') continue;
                        for (int yy = 0; yy < cell; yy++)
                            for (int xx = 0; xx < cell; xx++)
                                t.dot(cx - S(24) + gx * cell + xx, cy - S(62) + gy * cell + yy + bob, SKULL_GOLD,
                                        skull * 0.6, 4);
                    }
                }
            }
        } else if (go > 0) {
            // Seven trails start just above the bottom at angles from 0.05π to 0.95π in steps of
            // 0.15π.
            for (int k = 0; k < 7; k++) {
                double ang = PI * (0.05 + k * 0.15);
                double len = easeOut(clamp01(go / 0.4)) * S(30 + hash(k, 3) * 40);
                double x = cx, y = SH - 4;
                // One dot every 2 units of len; x moves by cos(ang)·2 plus jitter while y rises
                // only 0.3·|sin| per step, so the trails stay low along the ground.
                for (int j = 0; j < len; j += 2) {
                    x += cos(ang) * 2 + (hash(k * 31 + j, 4) - 0.5) * 1.5;
                    y -= Math.abs(sin(ang)) * 0.3;
                    t.dot(x, y, FLAME, 0.9, 4);
                }
            }
        }
    }

    /* -------------------------------------------------- RELEASE: SAKANADE
     * Back: a slowly turning pink mist over the whole screen.
     * Front: spiral trails rising around the caster. */

    private static void sakanade(Texels t, double a, double cx, double cy, double tm, boolean back) {
        // The mist and spirals reach full strength at a = 0.6.
        double thick = clamp01(a / 0.6);
        if (back) {
            for (int y = 0; y < SH; y++)
                for (int x = 0; x < SW; x++) {
                    // Noise is sampled in polar coordinates around the caster, with the angle
                    // turning 0.4 radians per tm unit, so the mist pattern rotates; noise below
                    // 0.4 leaves a gap.
                    double dx = (x - cx) / K, dy = (y - cy) / K;
                    double ang = atan2(dy, dx) - tm * 0.4;
                    double rr = hypot(dx, dy);
                    double n = fbm(cos(ang) * rr * 0.03 + tm * 0.15, sin(ang) * rr * 0.03 + rr * 0.012 - tm * 0.1);
                    if (n < 0.4) continue;
                    boolean faint = fbm(x * 0.01 / K + 9, y * 0.01 / K) > 0.52;
                    int[] c = n > 0.68 ? MIST_LIGHT : faint ? MIST_FAINT : MIST;
                    // Alpha climbs with the noise, capped at 0.66: n = 0.5 gives 0.23 before thick
                    // is applied.
                    t.dot(x, y, c, Math.min(0.66, (n - 0.4) * 2.3) * thick, 5);
                }
            return;
        }
        // Eighteen spirals with 6 dots each; u loops at 0.45 per unit of a, and each trail dot
        // lags 0.012 behind the one before it and is skipped while its u is negative.
        for (int i = 0; i < 18; i++)
            for (int trail = 0; trail < 6; trail++) {
                double u = (a * 0.45 + i / 18.0) % 1 - trail * 0.012;
                if (u < 0) continue;
                double ang = i * 0.3490658503988659 * 3 + u * (2 * PI) * 2;
                // Along one cycle the radius grows from S(14) to S(94) while the dot climbs S(110)
                // from S(50) below cy, and it fades toward the top.
                double R = S(14 + u * 80);
                double x = cx + cos(ang) * R;
                double y = cy + S(50) - u * S(110) + sin(ang) * R * 0.25;
                t.dot(x, y, i % 2 != 0 ? MIST : SPIRAL_FAINT, thick * (1 - trail / 6.0) * (1 - u * 0.6), 4);
            }
    }

    /* -------------------------------------------------- RELEASE: HYORINMARU
     * Back: frost creeping in from the screen edges and a cold glow.
     * Front: ice spires rising from the ground, three ice flowers opening above the caster,
     * and drifting snow. */

    /** Flower offsets and yaw as {x, y, yaw}. */
    private static final double[][] FLOWERS = {{-34, -46, 12}, {0, -54, 0}, {34, -46, -12}};

    /**
     * from is go as passed in by paintRelease.
     */
    private static void hyorinmaru(Texels t, double a, double from, double cx, double cy, double tm, boolean still, boolean back) {
        if (back) {
            if (from > 0) {
                // The frost width reaches S(12) by from = 0.8; noise added to each texel's edge
                // distance roughens the inner boundary.
                double r = easeOut(clamp01(from / 0.8)) * S(12);
                for (int y = 0; y < SH; y++)
                    for (int x = 0; x < SW; x++) {
                        double edge = Math.min(Math.min(x, y), Math.min(SW - 1 - x, SH - 1 - y))
                                + fbm(x * 0.20 / K, y * 0.20 / K) * S(5);
                        if (edge < r)
                            t.dot(x, y, edge < r * 0.4 ? WHITE : FROST, 0.55 * (1 - edge / (r + 1)), 4);
                    }
            }
            // The cold glow is drawn on the back layer from the start, fading in by a = 0.5.
            glow(t, cx, cy, S(60), COLD, 0.35 * clamp01(a / 0.5));
            return;
        }
        // About one spire for every S(14) across the SW columns, each nudged sideways by hash.
        int spires = (int) jsRound(SW / S(14));
        for (int i = 0; i < spires; i++) {
            double x = (i + 0.5) / spires * SW + (hash(i, 51) - 0.5) * S(8);
            // Spires far from the caster start later: a spire SW/2 away starts at from = 0.05,
            // while one at cx starts at -0.2.
            double g = from + 0.2 - Math.abs(x - cx) / SW * 0.5;
            if (g <= 0) continue;
            // Each spire reaches full height over 0.25 of g; spires within S(30) of the caster are
            // half height so they don't cover the caster.
            double h = S(16 + hash(i, 52) * 34) * easeOut(clamp01(g / 0.25)) * (Math.abs(x - cx) < S(30) ? 0.5 : 1);
            double w = S(4 + hash(i, 53) * 4);
            double lean = (hash(i, 54) - 0.5) * 0.5;
            // Each row narrows linearly to a point at the top (hw = w·(1 − k)) and shifts by lean
            // per row climbed, which slants the spire.
            for (int y = (int) Math.floor(SH - h); y < SH; y++) {
                double k = (SH - y) / h;
                double hw = w * (1 - k);
                double xc = x + lean * (SH - y);
                for (int xx = (int) Math.floor(xc - hw); xx <= xc + hw; xx++) {
                    // side runs 0..1 across the row and feeds frostTone for the shade.
                    double side = (xx - (xc - hw)) / Math.max(1, 2 * hw);
                    double tone = frostTone(side, k);
                    t.dot(xx, y, ICE[(int) Math.max(0, Math.min(5, tone))], 0.95, 4);
                }
            }
        }
        /* ice flowers with four petals each */
        double open = easeOut(clamp01((from - 0.25) / 0.45));
        if (open > 0)
            for (int fi = 0; fi < FLOWERS.length; fi++) {
                double ox = FLOWERS[fi][0], oy = FLOWERS[fi][1], yaw = FLOWERS[fi][2];
                double sway = still ? 0 : sin(tm * 0.8 + fi) * 0.05;
                double px = cx + S(ox), py = cy + S(oy) + (still ? 0 : sin(tm * 1.2 + fi) * S(0.6));
                glow(t, px, py, S(14) * open, PETAL[4], 0.5 * open);
                for (int pe = 0; pe < 4; pe++) {
                    // Four petals 90° apart, turned by sway and a small yaw term per flower.
                    double dir = pe * PI / 2 - PI / 2 + sway + yaw * PI / 1800;
                    double ux = cos(dir), uy = sin(dir);
                    // Each petal is swept along r from 1.2 to 7.2: its width rises to full at r =
                    // 3 and then narrows to 0 at the tip. The s2 < 0 half takes the light shades
                    // and the other half the darker ones.
                    for (double r = 1.2; r <= 7.2; r += 0.25) {
                        double width = r < 3 ? (r - 1.2) / 1.8 : 1 - (r - 3) / 4.2;
                        double hw = 1.8 * width * open;
                        for (double s2 = -hw; s2 <= hw; s2 += 0.35) {
                            double fx = px + (ux * r - uy * s2) * S(2) * open;
                            double fy = py + (uy * r + ux * s2) * S(2) * open;
                            int tone = s2 < 0 ? (r < 3 ? 5 : 4) : (r < 3 ? 3 : 1);
                            t.dot(fx, fy, PETAL[tone], 0.95, 4);
                        }
                    }
                }
                t.dot(px, py, WHITE, open, 4);
            }
        /* drifting snow */
        for (int i = 0; i < 60; i++) {
            // Adding SW before the modulo keeps x non-negative, since Java's % keeps the sign of a
            // negative sine drift.
            double x = (hash(i, 55) * SW + sin(tm + i) * S(4) + SW) % SW;
            // Snow falls S(16)·(0.5..1.5) per unit of a and wraps from the bottom back to the top.
            double y = (hash(i, 56) * SH + a * S(16) * (0.5 + hash(i, 57))) % SH;
            t.dot(x, y, WHITE, 0.8 * clamp01(a / 0.5), 4);
        }
    }

    /** ICE shade index for a spire texel from its position across the spire and its height. */
    private static double frostTone(double side, double k) {
        // The left 12% is the lightest shade. The left-middle darkens by up to two steps toward
        // the top (side 0.3 at k 0.6 gives 3). The right half is darker toward the top, and can
        // reach 0 when k passes 1, which the caller's clamp allows.
        if (side < 0.12) return 5;
        if (side < 0.5) return 4 - Math.floor(k * 2);
        return 1 + Math.floor((1 - k) * 2);
    }

    /* -------------------------------------------------- RELEASE: PANTERA
     * Back: the sky darkens.  Front: two rakes of five blades slash across the centre. */

    /** Rakes as {start delay, angle}. */
    private static final double[][] RAKES = {{0, -0.7}, {0.42, 3.8415926535897933}};

    /**
     * t01 is go; the back layer darkens the sky from go = -0.3 up to 40% at go = 0.
     */
    private static void pantera(Texels t, double t01, double cx, double cy, boolean back) {
        if (back) {
            veil(t, PANTERA_SKY, 0.40 * clamp01((t01 + 0.3) / 0.3));
            return;
        }
        // Two rakes, the second starting 0.42 later; each is drawn over 0.20 and fades between s =
        // 0.55 and 1.25.
        for (double[] rake : RAKES) {
            double s = t01 - rake[0];
            if (s <= 0) continue;
            double reveal = easeOut(clamp01(s / 0.20));
            double fade = clamp01(1 - (s - 0.55) / 0.70);
            if (fade <= 0) continue;
            double dx = cos(rake[1]), dy = sin(rake[1]);
            double len = hypot(SW, SH) * 0.48;
            // Five blades spaced S(10) apart across the slash, spreading further as s grows. Outer
            // blades start later and are 12% shorter per step: for b = 0, jit is 0.14 and the
            // length is 0.76·len.
            for (int b = 0; b < 5; b++) {
                double off = (b - 2) * S(10) * (1 + s * 0.5);
                double jit = Math.abs(b - 2) * 0.07;
                double rf = clamp01((reveal - jit) / (1 - jit));
                double rlen = len * (1 - Math.abs(b - 2) * 0.12);
                // Both ends lie rlen from the centre along the rake angle and are shifted off
                // along the perpendicular (−dy, dx).
                blade(t, cx - dx * rlen - dy * off, cy - dy * rlen + dx * off,
                        cx + dx * rlen - dy * off, cy + dy * rlen + dx * off,
                        S(3.6) * (1 + s * 0.4), rf, fade);
            }
            // A light flash at the centre for each rake's first 0.12.
            if (s < 0.12) glow(t, cx, cy, S(30), P_LIGHT, 1 - s / 0.12);
        }
    }

    /** A blade tapering at both ends from (ax, ay) toward (bx, by), drawn over the fraction
     * {@code drawn} of its length, dark outline and light shading toward one edge. */
    private static void blade(Texels t, double ax, double ay, double bx, double by, double w, double drawn, double alpha) {
        // Points are stepped every 0.6 along and across the blade so neighbouring samples overlap
        // without gaps.
        double len = hypot(bx - ax, by - ay), ux = (bx - ax) / len, uy = (by - ay) / len;
        for (double along = 0; along < len * drawn; along += 0.6) {
            double k = along / len;
            // Width follows sin(π·k^0.85), so the blade is widest at about 44% of its length
            // (k^0.85 = 0.5) and tapers to 0 at both ends.
            double width = w * pow(Math.max(0, sin(PI * pow(k, 0.85))), 0.9);
            // The sweep goes one unit past each side, and those outer samples become the navy
            // outline.
            for (double c = -width - 1; c <= width + 1; c += 0.6) {
                double px = ax + ux * along - uy * c, py = ay + uy * along + ux * c;
                // shade runs from 0 on one edge to 1 on the other, picking deep, body, light and
                // white bands.
                double shade = (c + width) / Math.max(0.5, 2 * width);
                int[] col = Math.abs(c) > width ? P_NAVY
                        : shade > 0.82 ? P_WHITE : shade > 0.6 ? P_LIGHT : shade > 0.25 ? P_BODY : P_DEEP;
                t.dot(px, py, col, alpha, 4);
            }
        }
    }

    /* -------------------------------------------------- RELEASE: LOS LOBOS
     * Six wolves appear in smoke beside the caster, run outward to either side, and burst
     * when their run ends. */

    private static void losLobos(Texels t, double raw, double cx, double cy, double tm01) {
        int[] accent = LOBO_ACCENT;
        for (int i = 0; i < 6; i++) {
            // Wolf 0 starts at go = -0.15 and each following wolf 0.075 later, so wolf 5 starts at
            // go = 0.225.
            double s = raw + 0.15 - i * 0.075; /* each wolf starts slightly after the previous one */
            if (s <= 0) continue;
            // Even wolves go left and odd ones right, with pairs (rank 0..2) placed S(14) lower
            // each time; each run lasts 1.2 and carries the wolf S(96 + rank·8) outward.
            int side = i % 2 != 0 ? 1 : -1;
            int rank = i / 2;
            double sx = cx + side * S(14), sy = cy + S(24 + rank * 14);
            double run = clamp01(s / 1.2);
            double px = sx + side * easeOut(run) * S(96 + rank * 8);
            // Smoke, a flash and an expanding portal ring mark each wolf's appearance, lasting
            // 0.4, 0.12 and 0.5 respectively.
            if (s < 0.4) glow(t, sx, sy, S(16), LOBO_SMOKE, 0.7 * (1 - s / 0.4));
            if (s < 0.12) glow(t, sx, sy, S(12), LOBO_FLASH, 1 - s / 0.12);
            if (s < 0.5) ClanRollPortals.paintRing(t, sx, sy, S(4 + s * 40), 1.5, accent, 1 - s / 0.5);
            if (run < 1) {
                // Farther pairs are drawn smaller; if the creature sprite is null it is skipped
                // but the dust is still drawn.
                int dim = SPR(66 - rank * 6);
                double face = side > 0 ? 90 : -90;
                Texels beast = ElementRollModels.creature("wolf", dim, face, "running", tm01 + i * 0.11, accent);
                if (beast != null) ElementRollKit.blit(t, beast, px - dim / 2.0, sy - dim * 0.62);
                // Six dust dots trail behind the wolf, and their jitter is re-seeded about twelve
                // times per tm unit.
                for (int d = 0; d < 6; d++)
                    t.dot(px - side * S(10 + d * 3), sy + S(2) - hash(d, i + Math.floor(tm01 * 12)) * S(3), LOBO_DUST, 0.6 - d * 0.08, 4);
            } else {
                // After the run a 0.7-long burst plays: white flash for 0.08, growing glow, a ring
                // that is white for the first 0.15, and ten sparks flying out.
                double e = s - 1.2;
                if (e < 0.7) {
                    if (e < 0.08) glow(t, px, sy - S(4), S(18), LOBO_BURST, 1.0);
                    glow(t, px, sy - S(4), S(8 + e * 30), accent, 1 - e / 0.7);
                    ClanRollPortals.paintRing(t, px, sy - S(4), S(4 + e * 34), 1.5, e < 0.15 ? WHITE : accent, 1 - e / 0.7);
                    for (int j = 0; j < 10; j++) {
                        double ang = hash(j, i * 7 + 1) * (2 * PI), d = S(4 + e * (30 + hash(j, i) * 30));
                        t.dot(px + cos(ang) * d, sy - S(4) + sin(ang) * d * 0.7, LOBO_SPARK, 1 - e / 0.7, 4);
                    }
                }
            }
        }
    }

    /* -------------------------------------------------- RELEASE: VISIONARY
     * Back: a lens-shaped window opens onto a dark starfield.
     * Front: small cubes rise around the caster and short violet sparks flicker on a ring. */

    private static void visionary(Texels t, double a, double cx, double cy, double tm, boolean still, boolean back) {
        if (back) {
            // Still mode shows the lens fully open.
            double openP = still ? 1 : clamp01(a / 0.55);
            // Overshooting ease: openP = 0 gives 0, openP = 1 gives 1, and openP = 0.8 gives about
            // 1.046, so the lens opens slightly too far before settling.
            double open = still ? 1 : 1 + 2.7 * pow(openP - 1, 3) + 1.7 * pow(openP - 1, 2);
            if (a < 0.15) glow(t, cx, cy, S(60), V_CYAN, 1 - a / 0.15);
            // aH is the lens half-height and bW its half-width at the middle row.
            double aH = S(64) * open, bW = S(46) * open;
            for (int y = (int) Math.floor(cy - aH - 2); y <= cy + aH + 2; y++)
                for (int x = (int) Math.floor(cx - bW - 3); x <= cx + bW + 3; x++) {
                    // v runs from -1 at the top to 1 at the bottom, and e = bW·(1 − v²) narrows to
                    // 0 at both ends, giving the pointed lens.
                    double v = (y + 0.5 - cy) / Math.max(1, aH);
                    double e = bW * (1 - v * v); /* half-width of the lens at this row */
                    double dx = Math.abs(x + 0.5 - cx);
                    if (Math.abs(v) > 1) continue;
                    // Inside is filled with space colour; next come a 1.5-wide cyan rim and a glow
                    // that fades over S(4) beyond it.
                    if (dx <= e) t.set(x, y, V_SPACE);
                    else if (dx <= e + 1.5) t.dot(x, y, V_CYAN, 0.95, 4);
                    else if (dx <= e + S(4)) t.dot(x, y, V_CYAN, 0.4 * (1 - (dx - e) / S(4)), 4);
                }
            /* stars inside the lens, streaking outward while it opens */
            double streak = still ? 0 : clamp01(1 - a / 0.7);
            for (int i = 0; i < 90; i++) {
                // Stars are placed within 0.95 of the height and 0.9 of the row's half-width, so
                // they stay inside the lens.
                double v = (hash(i, 61) - 0.5) * 2 * 0.95;
                double e = bW * (1 - v * v);
                double px = cx + (hash(i, 62) - 0.5) * 2 * e * 0.9;
                double py = cy + v * aH;
                int[] col = STARS[i % 3];
                double twinkle = 0.5 + 0.5 * sin(tm * 5 + i * 1.7);
                if (streak > 0) {
                    double ex = px + (px - cx) * streak * 0.6, ey = py + (py - cy) * streak * 0.3;
                    t.line(px, py, ex, ey, col, 0.8);
                }
                /* every eleventh star is a 2x2 one that sparkles with a white cross */
                boolean big = i % 11 == 0;
                t.dot(px, py, col, 0.6 + 0.4 * twinkle, 4);
                if (big) {
                    t.dot(px + 1, py, col, 0.9, 4);
                    t.dot(px, py + 1, col, 0.9, 4);
                    t.dot(px + 1, py + 1, col, 0.9, 4);
                    // When twinkle passes 0.7, a white cross reaches from 2 to S(4) texels out;
                    // the +1 on the right and lower arms accounts for the 2×2 star.
                    if (twinkle > 0.7)
                        for (int g = 2; g <= S(4); g++) {
                            t.dot(px - g, py, WHITE, 0.6, 4);
                            t.dot(px + g + 1, py, WHITE, 0.6, 4);
                            t.dot(px, py - g, WHITE, 0.6, 4);
                            t.dot(px, py + g + 1, WHITE, 0.6, 4);
                        }
                }
            }
            return;
        }
        /* rising cubes */
        int cubeSize = (int) Math.max(2, jsRound(S(1.5)));
        for (int card = 0; card < 40; card++) {
            // Forty cubes loop upward at 0.6 cycles per unit of a, fading as they rise S(110).
            double life = (a * 0.6 + hash(card, 63)) % 1;
            double px = cx + (hash(card, 64) - 0.5) * SW * 0.7;
            double py = cy + S(50) - life * S(110);
            int[] col = V_CUBES[card % 3];
            for (int yy = 0; yy < cubeSize; yy++)
                for (int xx = 0; xx < cubeSize; xx++)
                    t.dot(px + xx, py + yy, col, (1 - life) * 0.9, 4);
        }
        /* flickering sparks on a ring around the caster */
        for (int n = 0; n < 16; n++) {
            double ang = hash(n, 65) * (2 * PI), d = S(70 + hash(n, 66) * 30);
            double nx = cx + cos(ang) * d, ny = cy + sin(ang) * d * 0.6;
            // A third of the sparks are lit in any frame, and which ones changes every tenth of a
            // tm unit.
            boolean fire = (Math.floor(tm * 10) + n) % 3 == 0;
            if (fire) t.line(nx, ny, nx + cos(ang + 1) * S(6), ny + sin(ang + 1) * S(6), V_VIOLET, 0.9);
        }
    }

    /* -------------------------------------------------- RELEASE: DEATHDEALING
     * Back: a dome rises from the bottom of the screen, filled with poison, with glowing
     * seals along its rim.  Front: a flat ring around the caster with three orbiting orbs. */

    private static void deathdealing(Texels t, double a, double cx, double cy, double tm, boolean back) {
        // The dome and ring reach full size at a = 0.6.
        double rise = easeOut(clamp01(a / 0.6));
        if (back) {
            // The dome's centre lies S(6) below the grid, so only its upper part shows; dIn is the
            // normalised elliptic distance from that centre.
            double x = cx, y = SH + S(6);
            double halfW = SW * 0.44 * rise, archH = SH * 0.92 * rise;
            for (int py = (int) Math.floor(y - archH); py < SH; py++)
                for (int px = (int) Math.floor(x - halfW); px <= x + halfW; px++) {
                    double ex = (px - x) / Math.max(1, halfW), ey = (py - y) / Math.max(1, archH);
                    double dIn = hypot(ex, ey);
                    if (dIn > 1) continue;
                    // The outer 3% is the rim, hot-coloured in the outermost 1%; inside, noise
                    // above 0.48 draws poison and the rest draws a dark tint.
                    if (dIn > 0.97) { t.dot(px, py, dIn > 0.99 ? D_RIM_HOT : D_RIM, 0.95, 4); continue; }
                    double n = fbm(px * 0.04 / K + tm * 0.2, py * 0.05 / K - tm * 0.3);
                    if (n > 0.48) t.dot(px, py, n > 0.64 ? D_POISON_LIGHT : D_POISON, 0.3 + (n - 0.48), 4);
                    else t.dot(px, py, D_DARK, 0.35, 4);
                }
            /* nine seals along the dome's rim, joined by lines */
            double[][] seal = new double[9][];
            // Nine seals on the upper half-ellipse from angle π to 2π: i = 0 at the left foot, i =
            // 4 at the top, i = 8 at the right foot.
            for (int i = 0; i <= 8; i++) {
                double ang = PI + i / 8.0 * PI;
                seal[i] = new double[]{x + cos(ang) * halfW, y + sin(ang) * archH};
            }
            for (int i = 1; i < seal.length; i++)
                t.line(seal[i - 1][0], seal[i - 1][1], seal[i][0], seal[i][1], D_SEAL_LINE, 0.8 * rise);
            for (double[] s2 : seal) { glow(t, s2[0], s2[1], S(5), WHITE, rise); t.dot(s2[0], s2[1], WHITE, rise, 4); }
            // Forty motes rise from the bottom through 90% of the dome height, fading as they
            // climb.
            for (int i = 0; i < 40; i++) {
                double p = (a * 0.5 + hash(i, 67)) % 1;
                double px = x + (hash(i, 68) - 0.5) * halfW * 1.6;
                double py = SH - p * archH * 0.9;
                t.dot(px, py, D_RISE, (1 - p) * rise, 4);
            }
            return;
        }
        /* flat ring with a pink and violet band */
        double rX = S(46) * rise;
        // About 7 dots per unit of radius on a ring flattened to 0.32; each dot stacks pink above,
        // white, then two violet band texels below.
        for (int i = 0, n = (int) jsRound(rX * 7); i < n; i++) {
            double ang = i / (double) n * (2 * PI);
            double px = cx + cos(ang) * rX, py = cy + sin(ang) * rX * 0.32;
            t.dot(px, py, WHITE, 1, 4);
            t.dot(px, py - 1, D_PINK, 0.95, 4);
            t.dot(px, py + 1, D_BAND, 0.95, 4);
            t.dot(px, py + 2, D_BAND, 0.6, 4);
        }
        for (int k = 0; k < 3; k++) {
            // Three orbs 120° apart, orbiting at 1.1 radians per tm unit on the ring's ellipse.
            double ang = tm * 1.1 + k * (2 * PI) / 3;
            double px = cx + cos(ang) * rX, py = cy + sin(ang) * rX * 0.32, br = S(5) * rise;
            glow(t, px, py, br * 2.4, D_HALO, 0.8);
            for (int y = (int) Math.floor(py - br); y <= py + br; y++)
                for (int x = (int) Math.floor(px - br); x <= px + br; x++) {
                    double d = hypot(x + 0.5 - px, y + 0.5 - py) / br;
                    if (d > 1) continue;
                    double swirl = fbm(atan2(y - py, x - px) * 1.2 + tm * 2.0, d * 3.0);
                    // Each orb is a white core within 0.22 of its radius, swirl colours where
                    // noise on angle and radius is high, then body and edge shades.
                    t.set(x, y, d < 0.22 ? WHITE : swirl > 0.60 ? D_SWIRL_LIGHT : swirl > 0.48 ? D_SWIRL : d < 0.70 ? D_BODY : D_EDGE);
                }
        }
    }

    /* -------------------------------------------------- RELEASE: E
     * A vertical beam through the caster, then a chain of explosions along an arc around
     * the caster. */

    private static void explode(Texels t, int[] col, double a, double cx, double cy) {
        // The beam stays at full strength until a = 0.3, fades to nothing at a = 1.5, and is held
        // back for the first 0.05.
        double wave = clamp01(1 - (a - 0.3) / 1.2);
        if (wave > 0 && a > 0.05) {
            double band = S(6) * wave;
            int[] flash = mix(col, WHITE, 0.4);
            for (int y = 0; y < SH; y++)
                for (int x = (int) Math.floor(cx - band - 2); x <= cx + band + 2; x++) {
                    double d = Math.abs(x + 0.5 - cx);
                    // The beam's middle 40% is white and the rest of it tinted; the two extra
                    // columns each side draw at a lower alpha as a soft edge.
                    t.dot(x, y, d < band * 0.4 ? WHITE : flash, wave * (d < band ? 0.9 : 0.4), 4);
                }
        }
        for (int i = 0; i < 12; i++) {
            // Twelve explosions evenly spaced on an arc of an S(96)×S(62) ellipse centred S(20)
            // below the caster. Each starts 0.07 after the last, from a = 0.10 to a = 0.87; sizes
            // cycle S(16), S(19), S(22) and the index is the seed.
            double ang = 3.291592653589793 + i / 11.0 * 2.8415926535897933, bx = cx + cos(ang) * S(96), by = cy + S(20) + sin(ang) * S(62);
            boom(t, bx, by, a - 0.10 - i * 0.07, S(16 + i % 3 * 3), col, i);
        }
    }

    /* ============================================================ SCHRIFT CARD */

    private record CardTone(int[] light, int[] dark) {}
    private static final CardTone CARD_E = new CardTone(new int[]{0xFF, 0x5C, 0xB2}, new int[]{0x34, 0x08, 0x2E});
    private static final CardTone CARD_BLUE = new CardTone(new int[]{0x46, 0xAC, 0xFF}, new int[]{0x06, 0x16, 0x42});
    /**
     * Only the letter "E" takes the pink tone; any other letter, including null, takes the blue
     * one.
     */
    private static CardTone cardTone(String letter) {
        return "E".equals(letter) ? CARD_E : CARD_BLUE;
    }

    private static final int[] BLAST_CORE = {0xFF, 0xFA, 0xDC};
    private static final int[] BLAST_FIRE = {0xFF, 0xBE, 0x50};
    private static final int[] BLAST_BODY = {0xFF, 0x82, 0x32};
    private static final int[] BLAST_EDGE = {0xB4, 0x32, 0x14};
    private static final int[] SMOKE = {0x6E, 0x64, 0x70};
    private static final int[] GIFT_WISP = {0xD6, 0x8C, 0xFF};
    private static final int[] GIFT_RIM = {0x8C, 0x5A, 0xDC};
    private static final int[] GIFT_BLOT = {0xAA, 0x6E, 0xFA};
    private static final int[] GIFT_SPECK = {0xC4, 0x96, 0xFF};
    private static final int[] GIFT_EDGE = {0xEC, 0xC8, 0xFF};
    private static final int[] GIFT_HOT = {0xFF, 0xF6, 0xFF};
    private static final int[] SKETCH = {0xBE, 0x8C, 0xFF};
    private static final int[] STONE_CRACK = {0x46, 0x42, 0x50};
    private static final int[] STONE_LIT = {0xC8, 0xC4, 0xCE};
    private static final int[] STONE = {0x96, 0x92, 0xA0};
    private static final int[] STONE_DARK = {0x64, 0x60, 0x70};
    private static final int[] V_MOTE = {0xBE, 0x96, 0xFF};
    private static final int[] CARD_INK = {0x0A, 0x08, 0x12};

    /** A fireball: a brief white flash, a growing shaded blast, then rising smoke puffs. */
    private static void blast(Texels t, double cx, double cy, double a, double r) {
        // Draws nothing outside ages 0..1.4.
        if (a < 0 || a > 1.4) return;
        if (a < 0.08) glow(t, cx, cy, r * 1.4, WHITE, 1.0);
        // The blast reaches radius r at age 0.35, and its fire fades from age 0.2 to 0.7.
        double rr = r * easeOut(clamp01(a / 0.35)), fireA = clamp01(1 - (a - 0.2) / 0.5);
        for (int y = (int) Math.floor(cy - rr); y <= cy + rr; y++)
            for (int x = (int) Math.floor(cx - rr); x <= cx + rr; x++) {
                double d = hypot(x + 0.5 - cx, y + 0.5 - cy) / Math.max(1, rr);
                if (d > 1) continue;
                double n = fbm(x * 0.3 / K, y * 0.3 / K + a * 4);
                // The inner 35% is the hot core, noise picks fire texels, and the rest is body,
                // turning to edge colour beyond 0.8; alpha drops to 0.7 at the rim.
                t.dot(x, y, d < 0.35 ? BLAST_CORE : n > 0.55 ? BLAST_FIRE : d < 0.8 ? BLAST_BODY : BLAST_EDGE,
                        fireA * (1 - d * 0.3), 4);
            }
        // Smoke fades in over ages 0.3..0.7 and out over 0.8..1.4; four puffs spread across 1.2r
        // and rise as the blast ages.
        double smokeA = clamp01((a - 0.3) / 0.4) * clamp01(1 - (a - 0.8) / 0.6);
        for (int puff = 0; puff < 4; puff++)
            glow(t, cx + (puff - 1.5) * r * 0.4, cy - S(a * 16 + puff * 2), r * 0.5, SMOKE, smokeA * 0.9);
    }

    /** Blast positions as {u, v, size}, u and v as fractions of the card picture. */
    private static final double[][] BLAST_SPOTS = {
            {0.20, 0.60, 34}, {0.40, 0.36, 26}, {0.10, 0.26, 24}, {0.32, 0.84, 30},
            {0.52, 0.72, 24}, {0.46, 0.14, 20}, {0.06, 0.84, 24}, {0.26, 0.10, 22}
    };

    private static final double[][] PILLARS = {
            /* x as fraction of width, height as fraction of card height, start delay */
            {0.16, 0.70, 0.00}, {0.30, 0.90, 0.18}, {0.44, 0.60, 0.36}
    };

    /**
     * The letter picks the picture: "E" gives blasts, "D" a speckled disc, and any other letter
     * stone pillars.
     */
    private static void paintCardPicture(Texels p, ElementRollData.Entry entry, double raw, double tm, boolean still, int w, int h) {
        if ("E".equals(entry.letter())) {
            for (int k = 0; k < BLAST_SPOTS.length; k++) {
                double[] spot = BLAST_SPOTS[k];
                /* each blast loops on a 1.5 s cycle, staggered per spot */
                double age = still ? 0.3 : ((raw * 1.1 - k * 0.19) % 1.5 + 1.5) % 1.5;
                blast(p, w * spot[0], h * spot[1], age, S(spot[2]));
            }
        } else if ("D".equals(entry.letter())) {
            // The disc is centred at 32% of the width and 56% of the height, with radius 0.30·h;
            // ss is K but at least 1.
            double cx = w * 0.32, cy = h * 0.56, r = h * 0.30;
            double ss = Math.max(1, K);
            /* speckled disc with wisps curling around its outside */
            for (int y = (int) Math.floor(cy - r * 1.6); y <= cy + r * 1.6; y++)
                for (int x = (int) Math.floor(cx - r * 1.6); x <= cx + r * 1.6; x++) {
                    double d = hypot(x + 0.5 - cx, y + 0.5 - cy) / r;
                    // Wisps live between 1 and 1.55 radii. The threshold rises with distance, so
                    // at d = 1.55 the noise would have to pass 1.33 and the wisps thin out.
                    if (d > 1 && d < 1.55) {
                        double ang = atan2(y + 0.5 - cy, x + 0.5 - cx);
                        double n = fbm(ang * 3 + 5, (d - tm * 0.9) * 3) + fbm(ang * 7, d * 4 - tm * 1.6) * 0.5;
                        if (n - (d - 1) * 1.6 > 0.45) p.dot(x, y, GIFT_WISP, 0.9, 4);
                        continue;
                    }
                    if (d > 1) continue;
                    if (d > 0.95) { p.set(x, y, GIFT_RIM); continue; }
                    double n = fbm(x * 0.12 / K + tm * 0.15, y * 0.12 / K);
                    // Specks are chosen per ss×ss cell, for cells whose hash passes 0.93, so they
                    // stay the same size at any K.
                    boolean flick = hash(Math.floor(x / ss) * 97 + Math.floor(y / ss) * 31, 5) > 0.93;
                    p.set(x, y, n > 0.62 ? GIFT_BLOT : flick ? GIFT_SPECK : d > 0.80 ? GIFT_EDGE : GIFT_HOT);
                }
        } else {
            /* three stone pillars: an outline sketches itself in, then the solid pillar rises */
            for (double[] pl : PILLARS) {
                double ux = pl[0], uh = pl[1], delay = pl[2];
                double pw = w * 0.11, px = w * ux, ph = h * uh;
                // Outline progress la runs over 0.30 after the delay; the fill fa starts 0.05
                // after the outline completes and also takes 0.30. Still mode sets fa to 1, so
                // only the solid pillar shows.
                double la = clamp01((raw - delay) / 0.30);
                double fa = still ? 1 : easeOut(clamp01((raw - delay - 0.35) / 0.30));
                double top = h - ph;
                if (la > 0 && fa < 1) { /* the outline jitters about twelve times a second */
                    double jitter = (hash(Math.floor(tm * 12), 9) - 0.5) * S(1.5);
                    double[][] prof = {{px - pw / 2, h}, {px - pw / 2, top + S(6)}, {px - pw / 4, top},
                            {px + pw / 3, top + S(3)}, {px + pw / 2, top + S(8)}, {px + pw / 2, h}};
                    // Draws the first ceil(5·la) of the profile's five segments: la = 0.5 draws
                    // three.
                    int seg = (int) Math.ceil((prof.length - 1) * la);
                    for (int s2 = 1; s2 <= seg; s2++)
                        p.line(prof[s2 - 1][0] + jitter, prof[s2 - 1][1], prof[s2][0] + jitter, prof[s2][1], SKETCH, 1.0);
                }
                if (fa > 0) {
                    // The pillar rises from the bottom; its cap is highest at u = 0.35 and slopes
                    // down by up to S(6)·1.3 toward the sides.
                    double fillH = ph * fa;
                    for (int y = (int) Math.floor(h - fillH); y < h; y++)
                        for (int x = (int) Math.floor(px - pw / 2); x <= px + pw / 2; x++) {
                            double u = (x - (px - pw / 2)) / pw;
                            double capY = h - fillH + S(6) * Math.abs(u - 0.35) * 2;
                            if (y < capY) continue;
                            boolean cr = fbm(x * 0.20 / K, y * 0.08 / K) > 0.68;
                            // Noise passing 0.68 draws cracks; otherwise the left 30% is lit, the
                            // middle is plain stone and the right 25% is dark.
                            p.set(x, y, cr ? STONE_CRACK : u < 0.30 ? STONE_LIT : u < 0.75 ? STONE : STONE_DARK);
                        }
                    // Eight rubble dots fade as the pillar completes; hashing with ux·100 gives
                    // each pillar its own scatter.
                    for (int b = 0; b < 8; b++)
                        p.dot(px + (hash(b, ux * 100) - 0.5) * pw * 2, h - S(2) - hash(b, 3) * S(10) * fa, STONE, 1 - fa, 4);
                }
            }
            /* motes drifting up */
            int sz = (int) Math.max(2, jsRound(S(1.5)));
            // Twenty-four motes loop upward at 0.6 cycles per unit of raw across 5..55% of the
            // width, fading as they rise.
            for (int i = 0; i < 24; i++) {
                double p2 = (raw * 0.6 + hash(i, 63)) % 1;
                double sx = w * (0.05 + hash(i, 64) * 0.5), sy = h * (1 - p2);
                for (int yy = 0; yy < sz; yy++)
                    for (int xx = 0; xx < sz; xx++)
                        p.dot(sx + xx, sy + yy, V_MOTE, 1 - p2, 4);
            }
        }
    }

    /** Off-screen canvas for the card picture, reused while the card size stays the same. */
    private static Texels cardLayer;

    public static void paintSchriftCard(Texels t, ElementRollData.Entry entry, double raw, double tm, boolean still) {
        CardTone tone = cardTone(entry.letter());
        // The card is at most 90% of SW and at most S(220) wide, 94% of SH tall, and centred at
        // (ox, oy).
        int w = (int) jsRound(Math.min(SW * 0.90, S(220)));
        int h = (int) jsRound(SH * 0.94);
        int ox = (int) jsRound(SW / 2.0 - w / 2.0), oy = (int) jsRound(SH / 2.0 - h / 2.0);
        // Still mode draws the picture at phase 2 with the card fully revealed.
        double phase = still ? 2 : raw;
        double reveal = still ? 1 : easeOut(clamp01(raw / 0.3));
        // One static canvas is shared by every call; it is rebuilt when the card size changes and
        // cleared otherwise.
        if (cardLayer == null || cardLayer.cols != w || cardLayer.rows != h) cardLayer = new Texels(w, h);
        else cardLayer.clear();
        paintCardPicture(cardLayer, entry, phase, tm, still, w, h);
        // Reads the canvas's ARGB ints directly, with row stride w, so texel (x, y) is at y·w + x.
        int[] pix = cardLayer.argb;
        // The halftone cell pitch is at least 3 texels.
        int pitch = (int) Math.max(3, jsRound(S(3.2)));
        double half = pitch / 2.0;
        double shownW = w * reveal; /* the card widens from its centre while revealing */
        // dotted is the dot radius at a fixed field of 0.55, used for dark picture areas so they
        // keep an even dot pattern.
        double dotted = pitch * 0.55 * Math.sqrt(0.55);
        int[] highlight = mix(tone.light(), WHITE, 0.45);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                // Columns outside the centred shownW band stay hidden, so the card widens from its
                // middle.
                if (Math.abs(x + 0.5 - w / 2.0) > shownW / 2) continue;
                /* halftone dot field: dots grow toward the lower left */
                double gx = (x % pitch) - half + 0.5, gy = (y % pitch) - half + 0.5;
                double dist = hypot(gx, gy);
                // field is 0.12 at the right or top and up to 0.67 at the lower left, plus noise.
                // The dot radius is pitch·0.55·√field: with pitch 4 and field 0.25 it is 1.1.
                double field = clamp01(0.12 + 0.55 * (1 - x / (double) w) * (y / (double) h)
                        + (fbm(x * 0.02 / K, y * 0.02 / K + tm * 0.08) - 0.5) * 0.35);
                int[] c = dist < (pitch * 0.55 * Math.sqrt(field)) ? tone.light() : tone.dark();
                int px = pix[y * w + x];
                double alpha = (px >>> 24) / 255.0;
                // Picture texels with alpha above 0.15 replace the dot field.
                if (alpha > 0.15) {
                    /* picture pixels are mapped to card tones by brightness */
                    double cov = 0.3 * (px >> 16 & 0xFF) + 0.59 * (px >> 8 & 0xFF) + 0.11 * (px & 0xFF);
                    double ink = (cov / 255.0) * alpha;
                    c = ink > 0.82 ? WHITE : ink > 0.60 ? highlight : ink > 0.38 ? tone.light() : dist < dotted ? tone.light() : tone.dark();
                }
                t.set(ox + x, oy + y, c);
            }
        // The border and headline appear only once the reveal has fully finished; still mode
        // sets reveal to 1, so they always show there.
        if (reveal < 1) return;
        /* border */
        for (int x = 0; x < w; x++) {
            t.set(ox + x, oy, tone.light());
            t.set(ox + x, oy + h - 1, tone.light());
        }
        for (int y = 0; y < h; y++) {
            t.set(ox, oy + y, tone.light());
            t.set(ox + w - 1, oy + y, tone.light());
        }
        /* headline: large letter with the title above it and the name below */
        int lh = (int) jsRound(h * 0.40);
        Bitmap letter = serif(entry.letter(), lh);
        Bitmap runes = text("STERNRITTER");
        if (letter == null || runes == null) return;
        int lx = ox + (int) jsRound(w * 0.66 - letter.w() / 2.0), ly = oy + (int) jsRound(h * 0.20);
        // The title is centred over the letter and sits 2 rows into it.
        int rx = lx + (int) jsRound(letter.w() / 2.0 - runes.w() / 2.0), ry = ly - runes.h() + 2;
        /* a rule through the title, broken where the title sits */
        double rule = ry + jsRound(runes.h() / 2.0);
        for (double s2 = rx - S(10); s2 < rx + runes.w() + S(10); s2++)
            if (s2 < rx - 2 || s2 > rx + runes.w() + 1) t.set(jsRound(s2), rule, CARD_INK);
        drawTextMap(t, runes, rx, ry, CARD_INK, mix(tone.light(), WHITE, 0.4), 1);
        drawTextMap(t, letter, lx, ly, CARD_INK, mix(tone.light(), WHITE, 0.5), 1);
        // The name is drawn in upper case with Locale.ROOT, centred under the letter S(2) below
        // it, and only if its bitmap is not null.
        Bitmap name = text(entry.name().toUpperCase(Locale.ROOT));
        if (name != null)
            drawTextMap(t, name, lx + jsRound(letter.w() / 2.0 - name.w() / 2.0), ly + letter.h() + S(2), CARD_INK, mix(tone.light(), WHITE, 0.6), 1);
    }
}
