/*
 * Builds the ice armour and its release effect as lists of Quad records, computed from a seed and
 * animation times. The vector helpers feed three emitters: shard, feather and tube. The part
 * routines (wings, tail, collar, arms, feet, flowers) place pieces through those emitters and
 * stagger each piece's growth by a birth tick; armor() gathers the results into five lists. The
 * emitters share static build state that startBuild resets: the seed, the break-apart time and a
 * running piece counter. So armor(), release() or building() must open each build, and the order
 * of emitter calls fixes each piece's index and therefore its break-apart random values. release()
 * plays the dragon along a cached spline path, plus a shard vortex, a back burst, two flashes and
 * a ground ring, over TOTAL ticks.
 */
package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.DoubleUnaryOperator;

/**
 * Geometry for the Daiguren armour and its release effect: wings, tail, collar,
 * arm and foot crystals, three ice flowers, and the ice dragon with its storm,
 * all emitted as lists of quads that are pure functions of seed and time.
 */
public final class DaigurenMotion {

    /**
     * No instances; every member is static and is reached through the class.
     */
    private DaigurenMotion() {}

    // Materials.
    public static final int ICE = 0, PETAL = 1, HALO = 2;
    // Emission tones.
    public static final int TONE_ICE = 0, TONE_PETAL = 1, TONE_AQUA = 2, TONE_EYE = 3;
    // Skin ids, carried in a quad's tone.
    public static final int SKIN_ICE = 0, SKIN_PETAL = 1, SKIN_AQUA = 2;
    /**
     * Skin ids travel in the same int field as the emission tones: ids 0 to 3 coincide with
     * TONE_ICE to TONE_EYE, and the higher ids name a per-part skin.
     */
    public static final int SKIN_EYE = 3;
    public static final int SKIN_FEATHER_LONG = 4, SKIN_FEATHER_BROAD = 5,
            SKIN_FEATHER_SMALL = 6;
    public static final int SKIN_WING_ARCH = 7, SKIN_TAIL = 8, SKIN_FIN = 9,
            SKIN_ARM_PLATE = 10;
    public static final int SKIN_SPIKE = 11, SKIN_TALON = 12, SKIN_JAW = 13,
            SKIN_DRAGON_BODY = 14;
    public static final int SKIN_DRAGON_PLATE = 15, SKIN_DRAGON_HEAD = 16,
            SKIN_DRAGON_HORN = 17, SKIN_DRAGON_FANG = 18;
    public static final int SKIN_CHIP = 19, SKIN_GROUND_SPIKE = 20, SKIN_TOMB = 21,
            SKIN_TOMB_SPIKE = 22;
    public static final int SKIN_WAVE = 23, SKIN_CREST = 24, SKIN_FLOWER = 25,
            SKIN_LEAF = 26;
    public static final int SKIN_THREAD = 27, SKIN_PANE = 28, SKIN_SHEATH = 29,
            SKIN_BEAM = 30;
    public static final int SKIN_BEAM_SHARD = 31, SKIN_SPIRE = 32, SKIN_CROSS = 33,
            SKIN_CROSS_SMALL = 34;
    public static final int SKIN_CRACK = 35, SKIN_FROST = 36, SKIN_STREAK = 37;

    /**
     * TEX is the atlas edge in texels and COL the width of one texture column. DENSITY is the
     * texels of v per unit of shard length that shard() uses to size a face's v span.
     */
    public static final double TEX = 128.0, COL = 8.0, DENSITY = 2.0;
    /**
     * The ICE_COLS ice columns of COL texels fill u from 0 to 64, so the petal columns begin
     * directly after them at 64.
     */
    public static final double PETAL_U = COL * 8.0;          // petal column
    /**
     * shard() takes a Shard's col modulo this value, so any int column lands inside the ice block.
     */
    public static final int ICE_COLS = 8;

    // --- the halo card, in atlas texels ---
    public static final double[] HALO_UV = {96, 0, 128, 32};

    // --- timing, in ticks ---
    public static final double BASE_K = 0.5;
    /**
     * Used by growth(): once a piece is fully open, its fresh glow falls linearly from 1 to 0 over
     * this many ticks.
     */
    public static final double FRESH = 8.0;              // ticks the glow takes to leave
    /**
     * growth() measures openness as (t - born) / GROW, so a piece goes from closed to fully open
     * in four ticks.
     */
    public static final double GROW = 4.0;               // ticks a limb takes to open
    public static final double HEAD_SCALE = 1.05;        // scale of the plates about HEAD_AT
    public static final double HEAD_OUT = 1.0;           // and their outward shift
    public static final double MANE_SCALE = 0.75;
    public static final double[] HEAD_AT = {6.0, 12.5, 0.0};  // centre the hd() plates scale about

    /**
     * Angles in degrees, turned into the radial (sin phi, 0, cos phi) by crystals(), so 0 points
     * along +z and 90 along +x.
     */
    public static final double[] WRIST_ANGLES = {0, 35, 145, 180, 215, 325}; // round the forearm
    /**
     * crystals() spaces this many forearm spikes evenly, 22.5 degrees apart, starting at a 17
     * degree offset.
     */
    public static final int FOREARM_CRYSTALS = 16;
    public static final int SHIN_CRYSTALS = 8;
    // {born, span} of each part's growth
    public static final double[] RIGHT_ARM = {10.0, 8.0};
    public static final double[] COLLAR = {16.0, 8.0};
    public static final double[] LEFT_ARM = {20.0, 8.0};
    public static final double[] FEET = {22.0, 8.0};
    public static final double[] WINGS = {30.0, 12.0};
    public static final double[] TAIL = {32.0, 12.0};
    public static final double[] FLOWERS = {40.0, 12.0};

    // --- wings ---
    public static final double[] ROOT = {2.6, 21.0, 2.6};
    /**
     * Degrees the wing's outward axis is swept back from the side at rest; wingFrame() lerps to
     * SWEEP_FLIGHT as flight goes from 0 to 1.
     */
    public static final double SWEEP = 14.0;
    public static final double SWEEP_FLIGHT = 8.0;
    /**
     * Degrees the wing's up axis leans toward its front axis in wingFrame().
     */
    public static final double TILT = 10.0;
    /**
     * Lengths of the three leading-edge bones, from the root outward.
     */
    public static final double[] EDGE = {10.0, 15.0, 18.0};
    /**
     * Per bone, degrees from the wing's outward axis toward its up axis at rest (OPEN) and in
     * flight (FLIGHT); wingEdge() lerps between them by flight.
     */
    public static final double[] OPEN = {72.0, 30.0, -16.0};
    public static final double[] FLIGHT = {52.0, 14.0, -22.0};
    /**
     * IDLE_CURL is the per-bone curl at rest, and CURL is the extra curl amplitude that armor()
     * adds in flight. CURL_LAG is the phase lag in radians between successive bones.
     */
    public static final double[] IDLE_CURL = {6.0, 14.0, 20.0};
    public static final double[] CURL = {20.0, 28.0, 36.0};
    public static final double CURL_LAG = 0.5;
    /**
     * Breathing adds up to BREATHE degrees of curl over a BREATHE_TICKS period, weighted more on
     * the outer bones.
     */
    public static final double BREATHE = 3.0;
    public static final double BREATHE_TICKS = 70.0;
    public static final double BEAT_TICKS = 22.0;

    // --- tail ---
    public static final double[][] TAIL_GROUND = {{0.0, 13.5, 2.6}, {-0.5, 8.5, 7.5}, {-2.0, 3.2, 12.5},
            {-6.0, 1.3, 18.0}, {-13.0, 1.2, 20.5}, {-19.5, 1.6, 17.5}, {-22.5, 2.6, 11.5}};
    /**
     * The hanging pose keeps x at 0 and shares its first point with TAIL_GROUND, so blending by
     * flight never moves the tail root.
     */
    public static final double[][] TAIL_HANG = {{0.0, 13.5, 2.6}, {0.0, 9.5, 6.5}, {0.0, 6.0, 11.0}, {0.0, 3.0, 16.0},
            {0.0, 0.5, 21.5}, {0.0, -1.5, 27.0}, {0.0, -3.0, 32.5}};
    /**
     * tailSpine() samples TAIL_SEGMENTS + 1 points, and tail() reads spine[15] and spine[16] for
     * the fin, so those indices depend on this being 16.
     */
    public static final int TAIL_SEGMENTS = 16;
    /**
     * TAIL_R and TAIL_TIP_R bound the radius used to seat the tail feathers; the tail tube itself
     * runs from TAIL_R down to 0.96.
     */
    public static final double TAIL_R = 3.6;
    public static final double TAIL_TIP_R = 0.6;
    /**
     * The sway is a travelling wave with this period in ticks and an amplitude of SWAY at the tip.
     */
    public static final double SWAY_TICKS = 60.0;
    public static final double SWAY = 3.0;

    // --- flowers ---
    public static final double[][] FLOWER_AT = {{-17.0, 47.0, 9.0}, {0.0, 42.0, 11.0}, {17.0, 47.0, 9.0}};
    /**
     * Each flower's yaw in degrees about the vertical; flowerFrame() builds its right and front
     * axes from it.
     */
    public static final double[] FLOWER_YAW = {12.0, 0.0, -12.0};
    /**
     * Vertical bob amplitude and period; each flower gets its own phase offset.
     */
    public static final double BOB = 0.6;
    public static final double BOB_TICKS = 80.0;
    /**
     * Petal section along the petal's radial axis: inner tip at INNER, rims at WIDEST, outer tip
     * at OUTER. WIDTH is the half-width at the rims and THICK the half-depth of the front and back
     * ridges.
     */
    public static final double INNER = 1.2;
    public static final double WIDEST = 3.0;
    public static final double OUTER = 7.2;
    public static final double WIDTH = 1.8;
    public static final double THICK = 0.9;
    public static final double GLOW_LENGTH = 1.7;
    public static final double GLOW_WIDTH = 2.4;
    public static final double GLOW_G = 0.1;
    /**
     * Melt sequence of petal ids (flower * 4 + petal): flower 0's petals break first, then flower
     * 2's, then the middle flower's. meltOrder() inverts this table.
     */
    public static final int[] MELT_ORDER = {0, 1, 2, 3, 8, 9, 10, 11, 4, 5, 6, 7};
    /**
     * Three flowers of four petals.
     */
    public static final int PETALS = 12;
    /**
     * flowers() gives a broken petal CRACK ticks of rising glow, then FALL ticks of falling
     * facets.
     */
    public static final double CRACK = 5.0;
    public static final double FALL = 22.0;
    public static final double FALL_G = 0.12;

    // --- the armour breaking apart ---
    public static final double END = 24.0;
    public static final double END_G = 0.16;
    /** Centre the broken pieces fly away from. */
    public static final double[] END_CENTRE = {0, 20.0, 0};

    // --- the release ---
    public static final double[] TIP = {4.6, 50.63, -0.52};
    /**
     * dragon() moves the head from path distance 0 at tick DRAGON_FROM to the full path length at
     * tick BURST. The vortex, back burst, back flash and ground ring also key off BURST.
     */
    public static final double DRAGON_FROM = 8.0;
    public static final double BURST = 30.0;
    /**
     * The coil makes COIL_TURNS turns downward from height COIL_TOP to COIL_BOTTOM. It starts at
     * COIL_FROM_DEG, and its radius shrinks from COIL_R[0] to COIL_R[1].
     */
    public static final double COIL_TURNS = 1.75, COIL_TOP = 70.0,
            COIL_BOTTOM = 14.0, COIL_FROM_DEG = 225.0;
    public static final double[] COIL_R = {34.0, 22.0};
    /**
     * VORTEX shards circle at VORTEX_SPIN radians per tick and shrink away over VORTEX_FLY ticks
     * after the burst; WORLD_G is the gravity for thrown shards.
     */
    public static final int VORTEX = 48;
    public static final double VORTEX_SPIN = 0.3, VORTEX_FLY = 16.0, WORLD_G = 0.18;
    /**
     * BACK is the number of shards thrown from the back; they last BACK_FLY ticks.
     */
    public static final int BACK = 14;
    /**
     * The ground spikes rise within RING_TICKS of the burst by radius and start sinking at tick
     * RING_SINK, gone after RING_SINK_TICKS more.
     */
    public static final double BACK_FLY = 14.0, RING_R = 38.0, RING_TICKS = 9.0,
            RING_SINK = 46.0, RING_SINK_TICKS = 12.0;
    public static final double[] BACK_AT = {0.0, 20.6, 3.2};
    /**
     * The tip flash starts at tick FLASH_TIP and lasts FLASH_TIP_TICKS, peaking at radius
     * FLASH_TIP_R. The back flash starts one tick before BURST, lasts FLASH_BACK_TICKS and peaks
     * at FLASH_BACK_R.
     */
    public static final double FLASH_TIP = 7.0, FLASH_TIP_TICKS = 6.0, FLASH_TIP_R = 10.0,
            FLASH_BACK_TICKS = 8.0, FLASH_BACK_R = 22.0;

    public static final double SWORD_SWAP = 8.0;
    /**
     * release() emits quads only while t lies in 0..TOTAL.
     */
    public static final int TOTAL = 60;

    /** Dimensions of the ice dragon. */
    public static final class ICE_DRAGON {
        /**
         * Constants only; never instantiated.
         */
        private ICE_DRAGON() {}
        /**
         * Full head length; iceDragon() scales it down by kh while the head is near the start of
         * the path.
         */
        public static final double HEAD_L = 26.0;
        public static final double JAW = 0.32;
        /**
         * Path distance between successive body segments; 26 segments span 169 units behind the
         * head.
         */
        public static final double SEGMENT = 6.5;
        /**
         * Peak body radius; dragonGirth() ramps it from 0.72 R at the neck and tapers it to TAIL_R
         * at the tail.
         */
        public static final double R = 8.0;
        public static final double NECK = 0.72;
        public static final double TAIL_R = 1.4;
        public static final int SEGMENTS = 26;
        /**
         * Number of glowing ribbons, spaced evenly in phase around the body.
         */
        public static final int RIBBONS = 3;
    }
    /**
     * Texel rectangle {u0, v0, u1, v1} for the ribbon strips; iceDragon() runs v down it along
     * each ribbon.
     */
    public static final double[] RIBBON_UV = {116, 32, 128, 64};

    // ============================================================ vector toolkit

    static final double DEG = 0.017453292519943295;

    public static double[] v(double x, double y, double z) { return new double[] {x, y, z}; }

    public static double[] add(double[] a, double[] b) { return v(a[0] + b[0], a[1] + b[1], a[2] + b[2]); }
    public static double[] sub(double[] a, double[] b) { return v(a[0] - b[0], a[1] - b[1], a[2] - b[2]); }
    public static double[] mul(double[] a, double k) { return v(a[0] * k, a[1] * k, a[2] * k); }
    public static double dot(double[] a, double[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }

    public static double[] cross(double[] a, double[] b) {
        return v(a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]);
    }

    public static double len(double[] a) { return Math.sqrt(dot(a, a)); }

    public static double[] norm(double[] a) {
        double l = len(a);
        // A near-zero vector normalises to (0, 0, 0) rather than to NaN components, so degenerate
        // directions stay finite.
        return l > 1e-12 ? mul(a, 1 / l) : v(0, 0, 0);
    }

    /**
     * A NaN x comes back as NaN, because Math.min and Math.max propagate NaN; tail() tests for
     * that case.
     */
    public static double clamp(double x, double lo, double hi) { return Math.max(lo, Math.min(hi, x)); }

    /**
     * f is not clamped, so values outside 0..1 extrapolate.
     */
    public static double lerp(double a, double b, double f) { return a + (b - a) * f; }

    /**
     * Every random draw in this class goes through this helper, keyed by seed, an index n and a
     * salt. Distinct n ranges (20000s, 40000s, 41000s and so on) keep the draws of different
     * systems apart.
     */
    public static double rand(int seed, int n, int salt) { return SenbonzakuraPetalMotion.rand(seed, n, salt); }

    /** Unit vector orthogonal to d towards hint, falling back to y, then x. */
    public static double[] across(double[] d, double[] hint) {
        // For a unit d this keeps the part of hint perpendicular to d. If hint is parallel to d,
        // it tries world up, then world x.
        double[] s = sub(hint, mul(d, dot(hint, d)));
        if (len(s) < 1e-6) s = sub(v(0, 1, 0), mul(d, d[1]));
        if (len(s) < 1e-6) s = sub(v(1, 0, 0), mul(d, d[0]));
        return norm(s);
    }

    /** Rodrigues' rotation about a unit axis. */
    public static double[] turnAbout(double[] x, double[] axis, double angle) {
        // The axis must be unit length for the Rodrigues formula to preserve length.
        double c = Math.cos(angle), sn = Math.sin(angle);
        return add(add(mul(x, c), mul(cross(axis, x), sn)), mul(axis, dot(axis, x) * (1 - c)));
    }

    /** {eased growth, fresh glow} of a piece born at tick born. */
    public static double[] growth(double t, double born) {
        // u is the linear openness over GROW ticks, eased with a cubic out-curve. Example: born
        // 10, t 12 gives u 0.5 and eased 1 - 0.125 = 0.875.
        double u = clamp((t - born) / GROW, 0, 1);
        double eased = 1 - (1 - u) * (1 - u) * (1 - u);
        // The glow is 0 before birth and 1 while opening, then fades over FRESH ticks. Example:
        // born 10 and t 18 is 4 ticks past full, so fresh = 1 - 4 / 8 = 0.5; it reaches 0 at t 22.
        double fresh = u <= 0 ? 0 : u < 1 ? 1 : clamp(1 - (t - born - GROW) / FRESH, 0, 1);
        return new double[] {eased, fresh};
    }

    /** A random column and v offset inside the ice block of the atlas. */
    public static double[] texSpot(int seed, int n, int salt) {
        // The column index comes from scaling a random draw by ICE_COLS and flooring it; shard()
        // takes it modulo ICE_COLS again.
        double col = Math.floor(rand(seed, n, salt) * ICE_COLS);
        // The v offset is floored into TEX - 64 = 64 texels; shard() later clamps it so the face's
        // span fits.
        double vFrom = Math.floor(rand(seed, n, salt + 1) * (TEX - 64));
        return new double[] {col, vFrom};
    }

    /** Catmull-Rom through a Path's points, clamped at the ends. */
    public static double[] spline(double[][] pts, double u) {
        // With n + 1 points, u is mapped to x in 0..n, and segment i is capped at n - 1 so that u
        // = 1 evaluates the last segment at s = 1.
        int n = pts.length - 1;
        double x = clamp(u, 0, 1) * n;
        int i = (int) Math.min(n - 1, Math.floor(x));
        double s = x - i;
        // End neighbours are clamped by repeating the first or last point, so the curve still
        // passes through both end points.
        double[] prev = pts[Math.max(0, i - 1)], cur = pts[i];
        double[] next = pts[i + 1], after = pts[Math.min(n, i + 2)];
        double[] out = new double[3];
        for (int q = 0; q < 3; q++) {
            // The standard uniform Catmull-Rom polynomial: it gives cur at s = 0 and next at s =
            // 1. Example: 7 points at u = 0.5 give x = 3, i = 3, s = 0, which returns pts[3]
            // exactly.
            out[q] = 0.5 * (2 * cur[q]
                    + (-prev[q] + next[q]) * s
                    + (2 * prev[q] - 5 * cur[q] + 4 * next[q] - after[q]) * s * s
                    + (-prev[q] + 3 * cur[q] - 3 * next[q] + after[q]) * s * s * s);
        }
        return out;
    }

    // ============================================================ quad emitters

    public record Quad(double[][] p, double[][] uv, double[] n, int m, double g, double[][] ns, double[][] f,
            int tone, double r) {
        /**
         * Flat quad form: no per-corner normals or face coordinates, with tone 0 and a random
         * value of 0.
         */
        public Quad(double[][] p, double[][] uv, double[] n, int m, double g) {
            this(p, uv, n, m, g, null, null, 0, 0.0);
        }
    }

    // Build state: the seed, the break-apart time (NaN while whole) and a running piece counter.
    private static int buildSeed;
    /**
     * The break-apart age in ticks; NaN means the armour is whole, and shard, feather and tube
     * skip the break transform.
     */
    private static double buildEnd = Double.NaN;
    /**
     * Incremented by every shard, feather and tube call, even ones that emit nothing. A piece's
     * index therefore depends only on call order, not on growth.
     */
    private static int buildN;

    /**
     * Must run before any emitter of a build, because it fixes the seed and end age that those
     * emitters read and restarts the piece numbering at 0.
     */
    private static void startBuild(int seed, double end) {
        buildSeed = seed;
        buildEnd = end;
        buildN = 0;
    }

    /**
     * Runs fn against a fresh list with the build state reset and no break-apart, then returns
     * what fn emitted.
     */
    public static List<Quad> building(int seed, Consumer<List<Quad>> fn) {
        startBuild(seed, Double.NaN);
        List<Quad> out = new ArrayList<>();
        fn.accept(out);
        return out;
    }

    /** Emit with normals facing AWAY from the interior point, fixing winding so. */
    public static void quad(List<Quad> out, double[][] p, double[][] uv, double[] inside, int m, double g) {
        // The normal comes from the cross product of the two diagonals, which also works when the
        // last two corners coincide in a triangle.
        double[] n = norm(cross(sub(p[2], p[0]), sub(p[3], p[1])));
        double[] mid = mul(add(add(p[0], p[1]), add(p[2], p[3])), 0.25);
        // If the normal points toward the interior point, the corner order is reversed so that
        // winding and normal both face outward.
        if (dot(n, sub(mid, inside)) < 0) {
            n = mul(n, -1);
            p = new double[][] {p[3], p[2], p[1], p[0]};
            // The uv corners are reversed in step with the points, keeping each texture coordinate
            // on its own corner.
            uv = new double[][] {uv[3], uv[2], uv[1], uv[0]};
        }
        out.add(new Quad(p, uv, n, m, g));
    }

    /** As above, with per-corner face coordinates, a tone and a per-piece random value. */
    public static void quad(List<Quad> out, double[][] p, double[][] uv, double[] inside,
            int m, double g, double[][] f, int tone, double r) {
        double[] n = norm(cross(sub(p[2], p[0]), sub(p[3], p[1])));
        double[] mid = mul(add(add(p[0], p[1]), add(p[2], p[3])), 0.25);
        if (dot(n, sub(mid, inside)) < 0) {
            n = mul(n, -1);
            p = new double[][] {p[3], p[2], p[1], p[0]};
            uv = new double[][] {uv[3], uv[2], uv[1], uv[0]};
            // Face coordinates, when present, are reversed together with the corners, just like
            // the uvs.
            f = f == null ? null : new double[][] {f[3], f[2], f[1], f[0]};
        }
        out.add(new Quad(p, uv, n, m, g, null, f, tone, r));
    }

    /**
     * Smooth quads carry zeroed uvs; their surface mapping comes from the face coordinates f
     * instead.
     */
    private static final double[][] NO_UV = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};

    /** A quad with per-corner normals; its face normal is their average. */
    public static void smoothQuad(List<Quad> out, double[][] p, double[][] ns, double[][] f,
            int m, double g, int tone, double r) {
        // Winding is taken as given here; only the face normal is derived, as the normalised sum
        // of the corner normals.
        double[] n = norm(add(add(ns[0], ns[1]), add(ns[2], ns[3])));
        out.add(new Quad(p, NO_UV, n, m, g, ns, f, tone, r));
    }

    /** Two crossed halo quads centred on c. */
    public static void flash(List<Quad> out, double[] c, double r, double g) {
        // No quads for a non-positive radius.
        if (r <= 0) return;
        // The halo card's texel rectangle is converted to 0..1 atlas coordinates, with v0 at the
        // bottom corners.
        double h0 = HALO_UV[0] / TEX, h1 = HALO_UV[1] / TEX, h2 = HALO_UV[2] / TEX, h3 = HALO_UV[3] / TEX;
        double[][] uv = {{h0, h3}, {h2, h3}, {h2, h1}, {h0, h1}};
        // One square of side 2r in the XY plane...
        out.add(new Quad(new double[][] {add(c, v(-r, -r, 0)), add(c, v(r, -r, 0)),
                add(c, v(r, r, 0)), add(c, v(-r, r, 0))}, uv, v(0, 0, -1), HALO, g));
        // ...and a second in the YZ plane, crossing the first through c, so the flash reads from
        // more directions.
        out.add(new Quad(new double[][] {add(c, v(0, -r, -r)), add(c, v(0, -r, r)),
                add(c, v(0, r, r)), add(c, v(0, r, -r))}, uv, v(1, 0, 0), HALO, g));
    }

    // ============================================================ generators

    /** A tapered four-sided ice shard: base ring, widest ring and tip, set up fluently. */
    public static final class Shard {
        /**
         * Point where the base ring is centred.
         */
        public double[] base;
        /**
         * Unit axis the shard grows along.
         */
        public double[] dir;
        /**
         * Unit axis of the shard's width; thickness runs along cross(dir, side).
         */
        public double[] side;
        public double length;
        /**
         * Half-width at the widest ring, before growth scaling.
         */
        public double half = 1.0;
        /**
         * Half-thickness at the widest ring, before growth scaling.
         */
        public double thick = 0.5;
        public double mid = 0.3;
        /**
         * Sideways curvature: shardAt() offsets along side by bend * L * f * f, so the tip moves
         * by bend * L.
         */
        public double bend = 0.0;
        /**
         * Scale of the base ring relative to the widest ring.
         */
        public double baseK = 0.5;
        /**
         * Growth from 0 to 1; 0 or less emits nothing.
         */
        public double k = 1.0;
        /**
         * Glow passed to every quad.
         */
        public double g = 0.0;
        public int m = 0;
        /**
         * -1 lets shard() pick TONE_PETAL for petal material and TONE_ICE otherwise.
         */
        public int tone = -1;
        /**
         * Texture column and v offset, usually set together through tex().
         */
        public int col = 0;
        public double v0 = 0.0;
        /**
         * Optional {u, v, rows} panel that replaces the ice block as the texture source.
         */
        public double[] atlas;
        /**
         * When set, shard() adds a face across the base ring.
         */
        public boolean cap;

        /** A shard lying along dir, thin face toward side and up their cross. */
        public static Shard of(double[] base, double[] dir, double[] side, double length) {
            // Every other field keeps its declared default until a setter changes it.
            Shard s = new Shard();
            s.base = base;
            s.dir = dir;
            s.side = side;
            s.length = length;
            return s;
        }

        /**
         * Copies every field; the base, dir, side and atlas arrays are shared with the original,
         * not cloned.
         */
        public Shard copy() {
            Shard s = of(base, dir, side, length);
            s.half = half;
            s.thick = thick;
            s.mid = mid;
            s.bend = bend;
            s.baseK = baseK;
            s.k = k;
            s.g = g;
            s.m = m;
            s.tone = tone;
            s.col = col;
            s.v0 = v0;
            s.atlas = atlas;
            s.cap = cap;
            return s;
        }

        public Shard half(double x) { half = x; return this; }
        public Shard thick(double x) { thick = x; return this; }
        /** The fraction of the length at which the shard is widest. */
        public Shard mid(double x) { mid = x; return this; }
        /**
         * Sets the tip's sideways offset as a fraction of the grown length.
         */
        public Shard bend(double x) { bend = x; return this; }
        /**
         * Sets the base ring's size relative to the widest ring.
         */
        public Shard baseK(double x) { baseK = x; return this; }
        /**
         * Sets growth directly, without the glow from growth().
         */
        public Shard k(double x) { k = x; return this; }
        public Shard g(double x) { g = x; return this; }

        /** growth({k, g}) in one. */
        public Shard grown(double[] kg) { k = kg[0]; g = kg[1]; return this; }

        public Shard m(int x) { m = x; return this; }
        public Shard tone(int x) { tone = x; return this; }
        public Shard col(int x) { col = x; return this; }
        public Shard v0(double x) { v0 = x; return this; }

        /** A spot from texSpot: its column and v offset. */
        public Shard tex(double[] spot) { col = (int) spot[0]; v0 = spot[1]; return this; }

        /**
         * Read the faces from an atlas panel instead of the ice block:
         * {u, v, rows} puts the panel's top-left at (u,v) and its height at `rows` texels.
         */
        public Shard atlas(double u, double v, double rows) { atlas = new double[] {u, v, rows}; return this; }

        /** Close the base with a face. */
        public Shard cap(boolean x) { cap = x; return this; }
    }

    /**
     * Maps a shard-local point to world space: f is the fraction along the length, x runs along
     * side (bent quadratically) and y runs along n.
     */
    private static double[] shardAt(double[] base, double[] d, double[] s, double[] n, double L, double bend,
            double f, double x, double y) {
        return add(add(base, mul(d, L * f)), add(mul(s, bend * L * f * f + x), mul(n, y)));
    }

    public static void shard(List<Quad> out, Shard o) {
        double k = o.k;
        // The piece index is taken before the k test, so hidden pieces still use up their index
        // and later pieces keep theirs.
        int piece = buildN++;
        if (k <= 0) return;
        double[] base = o.base, d = o.dir, s = o.side;
        double g = o.g;
        // Breaking apart: the piece flies off from END_CENTRE, spinning and shrinking.
        if (!Double.isNaN(buildEnd)) {
            // a is the age in ticks since the armour broke. Each piece's three random values come
            // from its index, so it keeps the same flight on every build.
            double a = buildEnd;
            double r1 = rand(buildSeed, 20000 + piece, 1), r2 = rand(buildSeed, 20000 + piece, 2),
                    r3 = rand(buildSeed, 20000 + piece, 3);
            // The piece flies outward from END_CENTRE at a random speed plus an upward kick, then
            // drops under a quadratic pull of 0.08 * a * a.
            double[] away = norm(sub(base, END_CENTRE));
            double[] vel = add(mul(away, 0.5 + 0.9 * r1), v(0, 0.6 + 0.8 * r2, 0));
            base = add(base, add(mul(vel, a), v(0, -0.08 * a * a, 0)));
            double[] axis = across(away, d);
            // The spin angle grows linearly with age, in a random direction per piece; both axes
            // turn together so the frame stays rigid.
            double spin = (r3 - 0.5) * 0.5 * a;
            d = turnAbout(d, axis, spin);
            s = turnAbout(s, axis, spin);
            // Size shrinks linearly to nothing at a = END (24 ticks); glow is at least 1 - a / 6
            // during the first six ticks.
            k *= clamp(1 - a / END, 0, 1);
            g = Math.max(g, clamp(1 - a / 6.0, 0, 1));
            if (k <= 0) return;
        }
        // The thickness axis; it is unit when dir and side are unit and orthogonal.
        double[] n = cross(d, s);
        // Length scales fully with k, but width and thickness scale as 0.35 + 0.65 k. Example: k
        // 0.5 gives half the length but 0.675 of the width.
        double L = o.length * k, w = o.half * (0.35 + 0.65 * k);
        double t = o.thick * (0.35 + 0.65 * k);
        double mid = o.mid, bend = o.bend, bk = o.baseK;
        // base ring, widest ring and tip
        double[][] B = {
                shardAt(base, d, s, n, L, bend, 0, w * bk, 0), shardAt(base, d, s, n, L, bend, 0, 0, t * bk),
                shardAt(base, d, s, n, L, bend, 0, -w * bk, 0), shardAt(base, d, s, n, L, bend, 0, 0, -t * bk)};
        double[][] M = {
                shardAt(base, d, s, n, L, bend, mid, w, 0), shardAt(base, d, s, n, L, bend, mid, 0, t),
                shardAt(base, d, s, n, L, bend, mid, -w, 0), shardAt(base, d, s, n, L, bend, mid, 0, -t)};
        double[] T = shardAt(base, d, s, n, L, bend, 1, 0, 0);
        int m = o.m;
        // Faces sample an 8-texel column of the ice block, or of the given atlas panel.
        double[] A = o.atlas;
        // Column u in texels: the panel's u (or 0) plus COL times the column modulo ICE_COLS.
        double col = (A != null ? A[0] : 0) + (o.col % ICE_COLS) * COL;
        double rows = A != null ? A[2] : TEX;
        double u0 = col / TEX, u1 = (col + COL) / TEX, uc = (u0 + u1) / 2;
        // The v span uses the full, ungrown length at DENSITY texels per unit, between 4 and rows
        // - 1. Example: length 5 in the ice block gives span 10, so the face's v range does not
        // change while the shard grows.
        double span = Math.min(rows - 1, Math.max(4, o.length * DENSITY));
        // v0 is clamped so the span stays inside the panel
        double top = (A != null ? A[1] : 0) + clamp(o.v0, 0, rows - span);
        double v0 = top / TEX;
        // The widest ring sits at fraction mid of the span, matching the geometry, so the texture
        // is not stretched between the two halves.
        double vMid = (top + span * mid) / TEX, v1 = (top + span) / TEX;
        int tone = o.tone >= 0 ? o.tone : (m == PETAL ? TONE_PETAL : TONE_ICE);
        // Per-piece random value carried on each quad, keyed separately from the break-apart
        // draws.
        double r = rand(buildSeed, 40000 + piece, 7);
        // interior points on the axis, used to orient each face outward
        double[] axis0 = shardAt(base, d, s, n, L, bend, mid / 2, 0, 0),
                axis2 = shardAt(base, d, s, n, L, bend, (1 + mid) / 2, 0, 0);
        // Each of the four sides emits a lower quad from the base ring to the widest ring and an
        // upper triangle (tip repeated) to the tip; each is oriented against its own axis point.
        for (int q = 0; q < 4; q++) {
            int a = q, b = (q + 1) % 4;
            quad(out, new double[][] {B[a], B[b], M[b], M[a]},
                    new double[][] {{u0, v0}, {u1, v0}, {u1, vMid}, {u0, vMid}},
                    axis0, m, g, new double[][] {{0, 0}, {1, 0}, {1, mid}, {0, mid}}, tone, r);
            quad(out, new double[][] {M[a], M[b], T, T},
                    new double[][] {{u0, vMid}, {u1, vMid}, {uc, v1}, {uc, v1}},
                    axis2, m, g, new double[][] {{0, mid}, {1, mid}, {0, 1}, {0, 1}}, tone, r);
        }
        if (o.cap) {
            // The cap samples only the top 5% of the span, and its face coordinates put the four
            // base corners at the diamond's edge midpoints.
            double vCap = (top + span * 0.05) / TEX;
            quad(out, new double[][] {B[0], B[1], B[2], B[3]},
                    new double[][] {{u0, v0}, {u1, v0}, {u1, vCap}, {u0, vCap}},
                    shardAt(base, d, s, n, L, bend, 0.2, 0, 0), m, g,
                    new double[][] {{0.5, 0}, {1, 0.5}, {0.5, 1}, {0, 0.5}}, tone, r);
        }
    }

    // ---- breaking apart: one rigid transform per piece, applied to whatever the
    // generator would have built. ----

    private record End(double[] base, double[] shift, double[] axis, double spin, double k, double g) {
        /**
         * Rotates p about the piece's base and then shifts it, so every corner of a piece moves as
         * one rigid body.
         */
        double[] map(double[] p) {
            return add(add(base, shift), turnAbout(sub(p, base), axis, spin));
        }
        /**
         * Normals get the same rotation with no shift.
         */
        double[] turn(double[] n) { return turnAbout(n, axis, spin); }
    }

    /** A piece that has shrunk away entirely. */
    private static final End GONE = new End(null, null, null, 0, 0, 0);

    /**
     * Returns null while the armour is whole, GONE once the piece has shrunk away, and otherwise
     * the same flight, spin, shrink and glow that shard() computes inline.
     */
    private static End endOf(int piece, double[] base, double[] d) {
        if (Double.isNaN(buildEnd)) return null;
        double a = buildEnd;
        double r1 = rand(buildSeed, 20000 + piece, 1), r2 = rand(buildSeed, 20000 + piece, 2),
                r3 = rand(buildSeed, 20000 + piece, 3);
        double[] away = norm(sub(base, END_CENTRE));
        double[] vel = add(mul(away, 0.5 + 0.9 * r1), v(0, 0.6 + 0.8 * r2, 0));
        double[] shift = add(mul(vel, a), v(0, -0.08 * a * a, 0));
        double[] axis = across(away, d);
        double spin = (r3 - 0.5) * 0.5 * a;
        double k = clamp(1 - a / END, 0, 1);
        if (k <= 0) return GONE;
        return new End(base, shift, axis, spin, k, clamp(1 - a / 6.0, 0, 1));
    }

    // ============================================================ feather

    /** A curved feather: a three-rim strip shaped by featherShape, bent and drooped along its length. */
    public static final class Feather {
        /**
         * Point at the quill end.
         */
        public double[] base;
        /**
         * Initial unit growth direction; bend and droop turn it segment by segment.
         */
        public double[] dir;
        /**
         * Initial unit axis across the feather; the face normal is cross(dir, side).
         */
        public double[] side;
        public double length;
        /**
         * Half-width at the widest point, before growth scaling.
         */
        public double width;
        /**
         * Fraction of the length where featherShape() peaks.
         */
        public double widest = 0.35;
        /**
         * Height of the midrib above the rims, as a fraction of the local half-width.
         */
        public double camber = 0.18;
        /**
         * Total radians the feather turns in its own plane, spread evenly over the segments.
         */
        public double bend = 0.0;
        /**
         * Total radians it curls about its side axis, spread evenly over the segments.
         */
        public double droop = 0.0;
        public double k = 1.0;
        public double g = 0.0;
        /**
         * Number of lengthwise steps; each step emits two quads.
         */
        public int segments = 8;
        public int tone = 0;
        public int m = 0;

        /**
         * Other fields keep their defaults until set.
         */
        public static Feather of(double[] base, double[] dir, double[] side, double length, double width) {
            Feather f = new Feather();
            f.base = base;
            f.dir = dir;
            f.side = side;
            f.length = length;
            f.width = width;
            return f;
        }

        public Feather widest(double x) { widest = x; return this; }
        public Feather camber(double x) { camber = x; return this; }
        public Feather bend(double x) { bend = x; return this; }
        public Feather droop(double x) { droop = x; return this; }
        public Feather k(double x) { k = x; return this; }
        public Feather g(double x) { g = x; return this; }

        /** growth({k, g}) in one. */
        public Feather grown(double[] kg) { k = kg[0]; g = kg[1]; return this; }

        public Feather segments(int x) { segments = x; return this; }
        public Feather tone(int x) { tone = x; return this; }
        public Feather m(int x) { m = x; return this; }
    }

    /**
     * Width profile from 0 to 1 along the feather. It rises from 0.55 at the quill to 1 at widest,
     * then falls as a cosine raised to 0.75, reaching 0 at the tip. Example: widest 0.35 at y 0.35
     * gives 1.
     */
    private static double featherShape(double y, double widest) {
        return y < widest
                ? 0.55 + 0.45 * Math.sin(Math.PI / 2 * (y / widest))
                : Math.pow(Math.max(0, Math.cos(Math.PI / 2 * ((y - widest) / (1 - widest)))), 0.75);
    }

    public static void feather(List<Quad> out, Feather o) {
        double k = o.k, g = o.g;
        int piece = buildN++;
        // A hidden feather still used up its index on the line above.
        if (k <= 0) return;
        End brk = endOf(piece, o.base, o.dir);
        if (brk == GONE) return;
        if (brk != null) {
            k *= brk.k();
            g = Math.max(g, brk.g());
        }
        int N = o.segments;
        // Length scales with k; width scales as 0.35 + 0.65 k, as in shard().
        double L = o.length * k, W = o.width * (0.35 + 0.65 * k);
        double widest = o.widest, camber = o.camber;
        int tone = o.tone, m = o.m;
        double r = rand(buildSeed, 40000 + piece, 7);
        double[] p = o.base, d = o.dir, s = o.side;
        double[] fc = norm(cross(d, s));
        double[][][] pts = new double[N + 1][][], ns = new double[N + 1][][];
        for (int i = 0; i <= N; i++) {
            // Each cross-section keeps three points: the two rims and the raised midrib between
            // them.
            double w = W * featherShape((double) i / N, widest);
            // one rim, the raised midrib, the other rim
            pts[i] = new double[][] {add(p, mul(s, w)), add(p, mul(fc, camber * w)), add(p, mul(s, -w))};
            // Rim normals lean outward by camber so the strip shades as a shallow ridge.
            ns[i] = new double[][] {norm(add(fc, mul(s, camber))), fc, norm(add(fc, mul(s, -camber)))};
            p = add(p, mul(d, L / N));
            double b = o.bend / N, dr = o.droop / N;
            // Bending turns dir and side about the face normal, curving the feather in its own
            // plane.
            d = turnAbout(d, fc, b);
            s = turnAbout(s, fc, b);
            // Drooping turns dir and the face normal about side, curling the feather out of its
            // plane.
            d = turnAbout(d, s, dr);
            fc = turnAbout(fc, s, dr);
        }
        for (int i = 0; i < N; i++) {
            double y0 = (double) i / N, y1 = (double) (i + 1) / N;
            for (int h = 0; h < 2; h++) {
                // Face x runs 0..0.5 on the first half-strip and 0.5..1 on the second; face y runs
                // 0..1 along the length.
                double x0 = h * 0.5, x1 = x0 + 0.5;
                double[][] q = {pts[i][h], pts[i][h + 1], pts[i + 1][h + 1], pts[i + 1][h]};
                double[][] qn = {ns[i][h], ns[i][h + 1], ns[i + 1][h + 1], ns[i + 1][h]};
                // The break-apart transform is applied per corner after the shape is built, so the
                // bent shape moves rigidly.
                if (brk != null) {
                    for (int c = 0; c < 4; c++) {
                        q[c] = brk.map(q[c]);
                        qn[c] = brk.turn(qn[c]);
                    }
                }
                smoothQuad(out, q, qn, new double[][] {{x0, y0}, {x1, y0}, {x1, y1}, {x0, y1}}, m, g, tone, r);
            }
        }
    }

    // ============================================================ tube

    /** A ring of sides swept through a polyline, its radius from r0 to r1 or given by radiusAt. */
    public static final class Tube {
        /**
         * Radius at the first point and at the last, lerped by point index unless radiusAt is set.
         */
        public double r0;
        public double r1;
        /**
         * Fraction of the polyline's arc length that has grown out.
         */
        public double k = 1.0;
        public double g = 0.0;
        public int sides = 6;
        public int tone = 0;
        /**
         * Hint that seeds each ring's frame through across().
         */
        public double[] up = {0.0, 1.0, 0.0};
        /**
         * When set, it maps the point-index fraction 0..1 to a radius and replaces the r0 to r1
         * lerp.
         */
        public DoubleUnaryOperator radiusAt;

        public static Tube of(double r0, double r1) {
            Tube t = new Tube();
            t.r0 = r0;
            t.r1 = r1;
            return t;
        }

        public Tube k(double x) { k = x; return this; }
        public Tube g(double x) { g = x; return this; }
        public Tube sides(int x) { sides = x; return this; }
        public Tube tone(int x) { tone = x; return this; }
        public Tube up(double[] x) { up = x; return this; }
        public Tube radiusAt(DoubleUnaryOperator x) { radiusAt = x; return this; }
    }

    public static void tube(List<Quad> out, double[][] pts, Tube o) {
        double k = o.k, g = o.g;
        int piece = buildN++;
        if (k <= 0) return;
        int n = pts.length - 1;
        // The break-apart flight is keyed on the first point and on the direction from the first
        // point to the last.
        End brk = endOf(piece, pts[0], norm(sub(pts[n], pts[0])));
        if (brk == GONE) return;
        if (brk != null) {
            k *= brk.k();
            g = Math.max(g, brk.g());
        }
        int sides = o.sides, tone = o.tone;
        double r = rand(buildSeed, 40000 + piece, 7);
        double[] lengths = new double[n + 1];
        // lengths holds the cumulative arc length at each point, with lengths[0] = 0.
        for (int i = 1; i <= n; i++) lengths[i] = lengths[i - 1] + len(sub(pts[i], pts[i - 1]));
        double reach = lengths[n] * k;
        double[][][] ringP = new double[n + 1][sides][], ringN = new double[n + 1][sides][];
        for (int i = 0; i <= n; i++) {
            // The tangent is a central difference, one-sided at the two ends.
            double[] tan = norm(sub(pts[Math.min(n, i + 1)], pts[Math.max(0, i - 1)]));
            // The frame is rebuilt at each point from the same hint, so rings do not twist with
            // distance along the tube.
            double[] up = across(tan, o.up);    // frame seeded by the hint
            double[] side = cross(tan, up);
            double[] c = pts[i];
            // Rings past the grown length collapse onto the point reached so far.
            if (lengths[i] > reach) {
                // The first point at or beyond the reached length; the collapsed centre lies on
                // the segment ending there.
                int j = -1;
                for (int x = 0; x <= n; x++) {
                    if (lengths[x] >= reach) {
                        j = x;
                        break;
                    }
                }
                // Fraction along the segment from point j - 1 to point j. Example: cumulative
                // lengths 0, 4, 10 and reach 7 give j 2 and f 0.5.
                double f = j > 0 ? (reach - lengths[j - 1]) / Math.max(1e-6, lengths[j] - lengths[j - 1]) : 0;
                c = j > 0 ? add(pts[j - 1], mul(sub(pts[j], pts[j - 1]), f)) : pts[0];
            }
            // those collapsed rings are shrunk to a fifth of the radius
            double rad = (o.radiusAt != null
                    ? o.radiusAt.applyAsDouble((double) i / n) : lerp(o.r0, o.r1, (double) i / n))
                    * (0.35 + 0.65 * k) * (lengths[i] > reach ? 0.2 : 1);
            // The ring normals run from up toward side, so the sides share the circle evenly.
            for (int q = 0; q < sides; q++) {
                double a = (double) q / sides * Math.PI * 2;
                double[] nrm = add(mul(up, Math.cos(a)), mul(side, Math.sin(a)));
                ringP[i][q] = add(c, mul(nrm, rad));
                ringN[i][q] = nrm;
            }
        }
        for (int i = 0; i < n; i++) {
            for (int q = 0; q < sides; q++) {
                int q1 = (q + 1) % sides;
                double[][] p = {ringP[i][q], ringP[i][q1], ringP[i + 1][q1], ringP[i + 1][q]};
                double[][] pn = {ringN[i][q], ringN[i][q1], ringN[i + 1][q1], ringN[i + 1][q]};
                if (brk != null) {
                    for (int c = 0; c < 4; c++) {
                        p[c] = brk.map(p[c]);
                        pn[c] = brk.turn(pn[c]);
                    }
                }
                double fy0 = (double) i / n, fy1 = (double) (i + 1) / n;
                // Face x follows the ring from 0 to 1 and face y follows the points; material is
                // always ICE.
                smoothQuad(out, p, pn, new double[][] {
                        {(double) q / sides, fy0}, {(double) (q + 1) / sides, fy0},
                        {(double) (q + 1) / sides, fy1}, {(double) q / sides, fy1}}, 0, g, tone, r);
            }
        }
    }

    // ============================================================ wings and tail

    private record WingFrame(double[] root, double[] out, double[] up, double[] front) {}

    /**
     * s is +1 for the right wing and -1 for the left. Out is swept back by a lerp between SWEEP
     * and SWEEP_FLIGHT. Example: s 1 at rest gives out of about (0.970, 0, 0.242).
     */
    private static WingFrame wingFrame(int s, double flight) {
        double sweep = lerp(SWEEP, SWEEP_FLIGHT, flight) * DEG;
        double tilt = TILT * DEG;
        double[] out = v(s * Math.cos(sweep), 0, Math.sin(sweep));
        double[] up0 = v(0, 1, 0);
        // For s = 1 this yields front as (sin sweep, 0, -cos sweep), mostly toward -z; multiplying
        // by s mirrors it for the left wing.
        double[] front0 = mul(cross(up0, out), s);
        // Up leans TILT degrees toward the front.
        double[] up = add(mul(up0, Math.cos(tilt)), mul(front0, Math.sin(tilt)));
        // Front is rebuilt from the tilted up so the three axes stay orthogonal.
        double[] front = norm(cross(mul(up, s), out));
        return new WingFrame(v(s * ROOT[0], ROOT[1], ROOT[2]), out, up, front);
    }

    /** The direction deg degrees from the wing's outward axis towards its up axis. */
    private static double[] inPlane(WingFrame f, double deg) {
        // Angles below zero point below the wing's outward axis, as the feather rows use.
        return add(mul(f.out(), Math.cos(deg * DEG)), mul(f.up(), Math.sin(deg * DEG)));
    }

    /**
     * Four leading-edge points and the cumulative curl in degrees at each of the three bones.
     */
    private record Edge(double[][] pts, double[] turns) {}

    /** The wing's three-bone leading edge and the accumulated curl at each bone. */
    private static Edge wingEdge(WingFrame f, double flight, double[] curl) {
        double[][] pts = new double[4][];
        double[] turns = new double[3];
        pts[0] = f.root();
        // Curl turns about up multiplied by the side's sign, so positive curl bends both wings the
        // same way in mirror image.
        double[] axis = mul(f.up(), Math.signum(f.out()[0]));
        double[] at = f.root();
        double sum = 0;
        for (int i = 0; i < 3; i++) {
            double ang = lerp(OPEN[i], FLIGHT[i], flight) * DEG;
            // Curl accumulates, so each bone inherits the turn of the bones inside it.
            sum += curl[i];
            turns[i] = sum;
            double[] bone = turnAbout(inPlane(f, ang / DEG), axis, sum * DEG);
            at = add(at, mul(bone, EDGE[i]));
            pts[i + 1] = at;
        }
        return new Edge(pts, turns);
    }

    /** Curl in degrees at fraction u along the edge, interpolated between bone midpoints. */
    private static double curlAt(Edge e, double u) {
        double[][] pts = e.pts();
        double[] t = e.turns();
        // Bone midpoints as arc-length fractions. Example: bones 10, 15 and 18 give m0 about
        // 0.116, m1 about 0.407 and m2 about 0.791.
        double l0 = len(sub(pts[1], pts[0]));
        double l1 = len(sub(pts[2], pts[1]));
        double l2 = len(sub(pts[3], pts[2]));
        double total = l0 + l1 + l2;
        double m0 = l0 / 2 / total;
        double m1 = (l0 + l1 / 2) / total;
        double m2 = (l0 + l1 + l2 / 2) / total;
        // Before the first midpoint, curl ramps from 0 at the root; past the last midpoint it
        // holds the last bone's curl.
        if (u <= m0) return t[0] * u / m0;
        if (u <= m1) return lerp(t[0], t[1], (u - m0) / (m1 - m0));
        if (u <= m2) return lerp(t[1], t[2], (u - m1) / (m2 - m1));
        return t[2];
    }

    /** {point, direction} at fraction u along a three-segment polyline. */
    private static double[][] along(double[][] pts, double u) {
        double[] lengths = {len(sub(pts[1], pts[0])), len(sub(pts[2], pts[1])), len(sub(pts[3], pts[2]))};
        // x is the distance to walk; each segment either contains it or is subtracted from it.
        double x = u * (lengths[0] + lengths[1] + lengths[2]);
        for (int i = 0; i < 3; i++) {
            // The last segment takes any remainder, and the clamp keeps u above 1 at its end
            // point.
            if (x <= lengths[i] || i == 2) {
                double f = clamp(x / lengths[i], 0, 1);
                return new double[][] {add(pts[i], mul(sub(pts[i + 1], pts[i]), f)), norm(sub(pts[i + 1], pts[i]))};
            }
            x -= lengths[i];
        }
        return new double[][] {pts[3], norm(sub(pts[3], pts[2]))};
    }

    /**
     * A row places count feathers from u0 to u1 along the edge, angled from a0 to a1 degrees off
     * the outward axis. Size is a function of u and width a ratio of size. depth pushes the row
     * along the front, delay postpones its growth in ticks, and skin sets the tone.
     */
    private record Row(int count, double u0, double u1, double a0, double a1, DoubleUnaryOperator size, double width,
            double widest, double bend, double droop, double depth, double delay, int skin) {}

    // feather rows along the wing edge, from the long flight feathers to the small coverts
    private static final Row[] ROWS = {
        new Row(7, 0.46, 1.0, -86.0, -34.0, u -> 30.0 + 8.0 * u, 0.15, 0.32, 0.14, 0.16, 0.0, 6.0, SKIN_FEATHER_LONG),
        new Row(6, 0.06, 0.48, -100.0, -88.0, u -> 27.0 + 5.0 * u, 0.17, 0.3, 0.04, 0.12, 1.2, 5.0, SKIN_FEATHER_LONG),
        new Row(8, 0.05, 0.95, -96.0, -46.0, u -> 16.0 + 6.0 * u, 0.26, 0.38, 0.05, 0.08, 2.4, 3.0, SKIN_FEATHER_BROAD),
        new Row(9, 0.02, 1.0, -72.0, -30.0, u -> 9.5 - 2.5 * u, 0.36, 0.42, 0.02, 0.05, 3.8, 1.0, SKIN_FEATHER_SMALL)
    };
    /**
     * Extra front offset per feather within a row, so neighbours layer instead of overlapping in
     * one plane.
     */
    private static final double FEATHER_STEP = 0.15;

    private static void wing(List<Quad> out, int seed, int s, double flight, double[] beat, double t) {
        WingFrame f = wingFrame(s, flight);
        Edge edgePts = wingEdge(f, flight, beat);
        double[][] pts = edgePts.pts();
        // The left wing's random indices are offset by 5000 so the two wings draw different
        // values.
        int salt = s > 0 ? 0 : 5000;
        double W0 = WINGS[0], WN = WINGS[1];
        double[] axis = mul(f.up(), s);
        for (int r = 0; r < ROWS.length; r++) {
            Row row = ROWS[r];
            for (int j = 0; j < row.count(); j++) {
                int n = salt + 100 + r * 40 + j;
                // A one-feather row would sit at u0.
                double u = lerp(row.u0(), row.u1(), row.count() > 1 ? (double) j / (row.count() - 1) : 0);
                double[] p = along(pts, u)[0];
                double ca = curlAt(edgePts, u) * DEG;
                double[] cOut = turnAbout(f.out(), axis, ca);
                double[] cFront = turnAbout(f.front(), axis, ca);
                // Angle bias is eased with u^1.2, plus up to a couple of degrees of random jitter.
                double ang = lerp(row.a0(), row.a1(), Math.pow(u, 1.2)) + (rand(seed, n, 20) - 0.5) * 4;
                double[] dir = turnAbout(inPlane(f, ang), axis, ca);
                double[] side = across(dir, cOut);
                double size = row.size().applyAsDouble(u) * (0.94 + 0.12 * rand(seed, n, 21));
                // Birth time is the wing's start plus u times WN plus the row delay. Example: the
                // first row at u 0.5 is born at 30 + 6 + 6 = 42.
                double[] kg = growth(t, W0 + u * WN + row.delay());
                // Flips side when the natural face normal points along the curled front, so each
                // feather faces away from the front; bend is flipped with it to keep its sense.
                double back = dot(cross(dir, side), cFront) > 0 ? -1 : 1;
                feather(out, Feather.of(add(add(p, mul(f.up(), -0.8)), mul(cFront, row.depth() + j * FEATHER_STEP)),
                        dir, mul(side, back), size, row.width() * size).widest(row.widest()).bend(row.bend() * back)
                        .droop(row.droop()).grown(kg).tone(row.skin()));
            }
        }
        // the arch along the leading edge
        double[] kg = growth(t, W0);
        // Thirteen samples along the edge, each pushed 2.6 units along the curled front, form the
        // arch tube.
        double[][] edge = new double[13][];
        for (int i = 0; i <= 12; i++) {
            double u = i / 12.0;
            double[] p = along(pts, u)[0];
            double ca = curlAt(edgePts, u) * DEG;
            edge[i] = add(p, mul(turnAbout(f.front(), axis, ca), 2.6));
        }
        tube(out, edge, Tube.of(2.0, 0.7).k(kg[0]).g(kg[1]).up(f.up()).tone(SKIN_WING_ARCH));
    }

    /** The tail's centre line, between its ground and hanging poses, swaying with time. */
    private static double[][] tailSpine(double flight, double time) {
        double[][] pts = new double[TAIL_GROUND.length][];
        for (int i = 0; i < pts.length; i++) {
            // The seven control points blend linearly between the ground and hanging poses.
            pts[i] = v(lerp(TAIL_GROUND[i][0], TAIL_HANG[i][0], flight),
                    lerp(TAIL_GROUND[i][1], TAIL_HANG[i][1], flight), lerp(TAIL_GROUND[i][2], TAIL_HANG[i][2], flight));
        }
        double[][] spine = new double[TAIL_SEGMENTS + 1][];
        for (int i = 0; i <= TAIL_SEGMENTS; i++) {
            double u = i / (double) TAIL_SEGMENTS;
            double[] p = spline(pts, u);
            // Direction from a small central difference in u, clamped at the ends.
            double[] ahead = spline(pts, Math.min(1, u + 0.02));
            double[] behind = spline(pts, Math.max(0, u - 0.02));
            double[] d = norm(sub(ahead, behind));
            // The hint (d[2], 0, -d[0]) is horizontal and perpendicular to d, so the sway runs
            // sideways.
            double[] lateral = across(d, v(d[2], 0, -d[0]));
            // A travelling wave whose amplitude grows as u^1.5, so the root is still and the tip
            // swings up to SWAY.
            double sway = SWAY * Math.pow(u, 1.5) * Math.sin(2 * Math.PI * time / SWAY_TICKS - 6 * u);
            spine[i] = add(p, mul(lateral, sway));
        }
        return spine;
    }

    private static void tail(List<Quad> out, int seed, double flight, double time, double t) {
        double[][] spine = tailSpine(flight, time);
        double T0 = TAIL[0], TN = TAIL[1];
        double[] kg0 = growth(t, T0);
        // The tube grows linearly over TN ticks while the tail feathers use eased growth.
        double along = clamp((t - T0) / TN, 0, 1);
        // A zero or NaN progress is replaced by 0.05 once eased growth has begun, otherwise by 0.
        if (along == 0 || Double.isNaN(along)) along = kg0[0] > 0 ? 0.05 : 0;
        tube(out, spine, Tube.of(TAIL_R, 0.96).k(along).g(kg0[1]).sides(7).tone(SKIN_TAIL));
        // small feathers along the top of the tail
        for (int i = 1; i < 15; i += 2) {
            double u = i / 16.0;
            double[] a = spine[i];
            double[] dir = norm(sub(spine[i + 1], a));
            double[] up = across(dir, v(0, 1, 0));
            double[] kg = growth(t, T0 + u * TN);
            // Radius at this point, so each feather is raised three quarters of the way out along
            // up.
            double r = lerp(TAIL_R, TAIL_TIP_R, u);
            // The feather lies mostly along the spine, tilted a little upward.
            double[] lie = norm(add(dir, mul(up, 0.35)));
            feather(out, Feather.of(add(a, mul(up, r * 0.75)), lie, norm(cross(up, lie)), 3 + 4 * (1 - u),
                    0.32 * (3 + 4 * (1 - u))).widest(0.4).droop(-0.25).grown(kg).tone(SKIN_FEATHER_SMALL));
        }
        // the three-bladed fin at the end
        double[] end = spine[16];
        double[] dir = norm(sub(end, spine[15]));
        double[] up = across(dir, v(0, 1, 0));
        double[] kg = growth(t, T0 + TN);
        // Three blades at -34, 0 and 34 degrees from the tail direction toward up; the middle one
        // is longer.
        double[] fan = {-34.0, 0.0, 34.0};
        for (int j = 0; j < fan.length; j++) {
            double deg = fan[j];
            double[] blade = norm(add(mul(dir, Math.cos(deg * DEG)), mul(up, Math.sin(deg * DEG))));
            double size = j == 1 ? 11.0 : 9.5;
            feather(out, Feather.of(add(end, mul(dir, -1.5)), blade, across(blade, dir), size, size * 0.26)
                    .widest(0.38).bend(deg == 0 ? 0 : 0.25 * Math.signum(deg)).grown(kg).tone(SKIN_FIN));
        }
    }

    // ============================================================ limbs

    private static double[] hd(double[] p) {
        // Scales p about HEAD_AT by HEAD_SCALE and pushes x away from HEAD_AT's x by HEAD_OUT.
        // Example: (7.3, 15.2, 0) becomes (8.365, 15.335, 0).
        return v(HEAD_AT[0] + (p[0] - HEAD_AT[0]) * HEAD_SCALE + Math.signum(p[0] - HEAD_AT[0]) * HEAD_OUT,
                HEAD_AT[1] + (p[1] - HEAD_AT[1]) * HEAD_SCALE, HEAD_AT[2] + (p[2] - HEAD_AT[2]) * HEAD_SCALE);
    }

    private static void crystals(List<Quad> out, int seed, double cx, double t, double A0, double AN) {
        int n = FOREARM_CRYSTALS;
        for (int j = 0; j < n; j++) {
            // Angles step 22.5 degrees from a 17 degree start.
            double phi = (j * 360.0 / n + 17) * Math.PI / 180;
            double[] radial = v(Math.sin(phi), 0, Math.cos(phi));
            // outside is 1 on the +x side and 0 on the -x side, so spikes on the outer face of the
            // right forearm are longer and wider.
            double outside = 0.5 + 0.5 * radial[0];
            // Birth ticks step along the ring. Example: j 15 is born at A0 + AN * 1.1, which is
            // 18.8 for the right arm.
            double[] kc = growth(t, A0 + AN * (0.2 + 0.06 * j));
            double[] dir = norm(v(radial[0] * 0.82, 0.55 + 0.18 * (j % 2), radial[2] * 0.82));
            // Heights cycle through three levels so neighbouring spikes stagger.
            double y = 13.4 + (j % 3) * 1.4;
            shard(out, Shard.of(v(cx + 1.7 * radial[0], y, 1.7 * radial[2]), dir,
                    across(dir, v(0, 1, 0)), 3 + 5.8 * outside).half(0.85 + 0.6 * outside).thick(0.5).mid(0.32)
                    .bend(0.12).grown(kc).tex(texSpot(seed, 9070 + j, 83)).tone(SKIN_SPIKE));
        }
        // Wrist shards all open together and point slightly downward.
        for (int j = 0; j < WRIST_ANGLES.length; j++) {
            double phi = WRIST_ANGLES[j] * Math.PI / 180;
            double[] radial = v(Math.sin(phi), 0, Math.cos(phi));
            double[] kc = growth(t, A0 + AN * 0.15);
            double[] dir = norm(v(radial[0] * 0.9, -0.3, radial[2] * 0.9));
            shard(out, Shard.of(v(cx + 1.6 * radial[0], 12.9, 1.6 * radial[2]), dir,
                    across(dir, v(0, 1, 0)), 2.8).half(0.6).thick(0.4).mid(0.3).bend(0.1)
                    .grown(kc).tex(texSpot(seed, 9090 + j, 83)).tone(SKIN_SPIKE));
        }
    }

    private static void pauldron(List<Quad> out, int seed, int s, double t, double born, int salt) {
        double[] kg = growth(t, born);
        // s is +1 or -1 for the side; the three spike directions mirror in x.
        double cx = s * 6;
        double[][] spikes = {{0.85, 0.5, 0.2, 5.0}, {0.6, 0.75, 0.35, 4.0}, {0.9, 0.2, 0.45, 3.5}};
        for (int j = 0; j < spikes.length; j++) {
            double[] dir = norm(v(s * spikes[j][0], spikes[j][1], spikes[j][2]));
            shard(out, Shard.of(v(cx + s * 1.6, 23.2 - j * 0.9, 0.2), dir,
                    across(dir, v(0, 0, 1)), spikes[j][3]).half(1.3).thick(0.55).mid(0.3).bend(0.12)
                    .grown(kg).tex(texSpot(seed, salt + j, 84)).tone(SKIN_SPIKE));
        }
    }

    /**
     * A ring of count feathers at height y and radius r. They lean outward by lean, with size from
     * size0 up to size0 + size1 at the back, and width as a ratio of size.
     */
    private record CollarRing(int count, double y, double r, double lean, double size0, double size1, double width) {}

    private static final CollarRing[] COLLAR_RINGS = {
        new CollarRing(16, 22.6, 5.2, 0.7, 5.0, 6.0, 0.32),
        new CollarRing(11, 23.8, 4.0, 0.42, 4.0, 7.0, 0.3)
    };

    private static void collar(List<Quad> out, int seed, double t) {
        double C0 = COLLAR[0], CN = COLLAR[1];
        for (int q = 0; q < COLLAR_RINGS.length; q++) {
            CollarRing ring = COLLAR_RINGS[q];
            for (int j = 0; j < ring.count(); j++) {
                // The second ring is offset by half a step so its feathers fall between the first
                // ring's.
                double deg = (j + 0.5 * q) * 360.0 / ring.count();
                double phi = deg * DEG;
                // Feathers within 52 degrees of 180 are skipped; with radial (sin, 0, cos) that is
                // the -z side.
                if (Math.abs(180 - deg) < 52) continue;  // the open front
                double[] radial = v(Math.sin(phi), 0, Math.cos(phi));
                // back is 1 at the +z side and 0 at the front, so the rear feathers grow largest.
                double back = 0.5 + 0.5 * Math.cos(phi);
                double[] tangent = v(radial[2], 0, -radial[0]);
                // Depth is squashed to 0.68 of the radius, making the ring elliptical.
                double[] base = v(ring.r() * Math.sin(phi), ring.y(), 0.2 + ring.r() * 0.68 * Math.cos(phi));
                double[] dir = norm(add(mul(radial, ring.lean()), v(0, 1, 0.1)));
                int n = 8000 + q * 40 + j;
                // Maps the ring angle to a growth order. The skipped front on the right side is
                // about 0.42, +x is 0.5, the back is 0.75 and -x is 1, so growth sweeps from the
                // right round the back; values past 1 are clamped.
                double order = clamp((Math.PI / 2 - Math.atan2(radial[0], radial[2] + 1e-9) + Math.PI) / (2 * Math.PI), 0, 1);
                // Each ring also starts q ticks later.
                double[] kg = growth(t, C0 + order * CN + q);
                double size = (ring.size0() + ring.size1() * back) * (0.9 + 0.2 * rand(seed, n, 60));
                double[] side = across(dir, tangent);
                double[] face = cross(dir, side);
                // Flips side so the feather's face normal points toward the neck, never along
                // radial.
                double outward = dot(face, radial) > 0 ? -1 : 1;
                feather(out, Feather.of(base, dir, mul(side, outward), size, ring.width() * size).widest(0.4)
                        .droop(0.35).grown(kg).tone(SKIN_FEATHER_SMALL));
            }
        }
        // A tuft on each side of the neck.
        for (int s : new int[] {1, -1}) {
            double[] dir = norm(v(s * 0.8, 0.55, 0.15));
            // The right tuft opens at the collar's start and the left one CN ticks later.
            double[] kg = growth(t, C0 + (s > 0 ? 0 : CN));
            feather(out, Feather.of(v(s * 4.2, 23.4, 0.3), dir, across(dir, v(0, 0, 1)), 6.5, 2.2).widest(0.4)
                    .droop(0.3).grown(kg).tone(SKIN_FEATHER_BROAD));
        }
    }

    private static void sleeve(List<Quad> out, int seed, double cx, int rows, double y0, double t, double born, double span, int salt) {
        for (int r = 0; r < rows; r++) {
            // Rows open in order across span: with three rows, at 0, a third and two thirds of it.
            double[] kg = growth(t, born + span * ((double) r / Math.max(1, rows)));
            for (int j = 0; j < 6; j++) {
                // Six plates per row, 60 degrees apart; odd rows are turned 30 degrees so the
                // plates interlock.
                double phi = (j * 60 + (r % 2) * 30) * DEG;
                double[] radial = v(Math.sin(phi), 0, Math.cos(phi));
                double[] dir = norm(add(v(0, 1, 0), mul(radial, 0.16)));
                shard(out, Shard.of(v(cx + 2 * radial[0], y0 + r * 2.2, 2 * radial[2]), dir,
                        v(radial[2], 0, -radial[0]), 5).half(1.9).thick(0.4).mid(0.35).grown(kg)
                        .tex(texSpot(seed, salt + r * 10 + j, 70)).tone(SKIN_ARM_PLATE));
            }
        }
    }

    private static void rightArm(List<Quad> out, int seed, double t) {
        double A0 = RIGHT_ARM[0], AN = RIGHT_ARM[1];
        // Right forearm centre in x; mirrored by leftArm() at -6.
        double cx = 6;
        double[] kg = growth(t, A0);
        // Plates placed through hd() also have their sizes multiplied by HEAD_SCALE.
        double H = HEAD_SCALE;
        // Plates placed through hd(), scaled out about HEAD_AT.
        shard(out, Shard.of(hd(v(cx + 1.3, 15.2, 0)), norm(v(0.16, -1, 0)), v(0, 0, 1), 8.5 * H)
                .half(2.3 * H).thick(1.2 * H).mid(0.4).bend(0).grown(kg).tex(texSpot(seed, 9000, 80)).tone(SKIN_JAW));
        shard(out, Shard.of(hd(v(cx - 1.3, 14.6, 0)), norm(v(-0.24, -1, 0)), v(0, 0, 1), 6.5 * H)
                .half(1.9 * H).thick(0.95 * H).mid(0.4).grown(kg).tex(texSpot(seed, 9001, 80)).tone(SKIN_JAW));
        for (int j = 0; j < 3; j++)
            for (int sgn : new int[] {1, -1}) {
                boolean upper = sgn > 0;
                // Upper talons step outward from the centre and lower ones inward, with one on
                // each side of z for every step.
                double x = upper ? cx + 1.9 + j * 0.35 : cx - 1.8 - j * 0.45;
                double[] dir = norm(v(upper ? -1 : 1, -0.35, 0));
                for (double z : new double[] {-1.2, 1.2})
                    shard(out, Shard.of(hd(v(x, 11.6 - j * 1.6, z)), dir, v(0, 0, 1), 1.8 * H)
                            .half(0.45 * H).thick(0.3 * H).mid(0.3).grown(kg)
                            .tex(texSpot(seed, 9004 + j * 4 + (upper ? 0 : 2) + (z > 0 ? 1 : 0), 79)).tone(SKIN_TALON));
            }
        shard(out, Shard.of(hd(v(cx + 2.0, 15.6, 0)), norm(v(0.5, 0.86, 0)), v(0, 0, 1), 3.5 * H)
                .half(2 * H).thick(0.6 * H).mid(0.4).grown(kg).tex(texSpot(seed, 9020, 81)).tone(SKIN_ARM_PLATE));
        for (double z : new double[] {-1.3, 1.3}) {
            double[] dir = norm(v(0.35, 1, z * 0.2));
            shard(out, Shard.of(hd(v(cx + 2.0, 15.8, z)), dir, across(dir, v(0, 0, 1)), 7.5 * H)
                    .half(1 * H).thick(0.5 * H).mid(0.3).bend(0.22).grown(kg)
                    .tex(texSpot(seed, 9002 + (z > 0 ? 0 : 1), 81)).tone(SKIN_SPIKE));
        }
        // The two eye shards use TONE_EYE with glow fixed at 1 and follow growth only through k.
        for (double z : new double[] {-1.25, 1.25})
            shard(out, Shard.of(hd(v(cx + 2.2, 14.4, z)), norm(v(0.12, -1, 0)), v(1, 0, 0), 1.7 * H)
                    .half(H / 2).thick(0.3 * H).mid(0.45).k(kg[0]).g(1).tone(TONE_EYE));
        // Sleeve rows start two ticks after the arm and spread over AN - 3 = 5 ticks.
        sleeve(out, seed, cx, 3, 16.0, t, A0 + 2, AN - 3, 9010);
        crystals(out, seed, cx, t, A0, AN);
        for (int j = 0; j < 4; j++) {
            double[] km = growth(t, A0 + AN * (0.45 + j * 0.12));
            double[] dir = norm(v(0.55, 0.8, 0.2));
            // These back spikes are scaled to three quarters of their base length.
            shard(out, Shard.of(v(cx + 1.9, 17.0 + j * 1.6, 0.6), dir, across(dir, v(0, 0, 1)), (6 + j * 0.8) * 0.75)
                    .half(1).thick(0.45).mid(0.3).bend(0.2).grown(km)
                    .tex(texSpot(seed, 9050 + j, 83)).tone(SKIN_SPIKE));
        }
        // The pauldron opens once the arm's span has ended, at tick 18.
        pauldron(out, seed, 1, t, A0 + AN, 9060);
    }

    private static void leftArm(List<Quad> out, int seed, double t) {
        double A0 = LEFT_ARM[0], AN = LEFT_ARM[1];
        double cx = -6;
        // The left sleeve starts at 30% of the span and spreads over half of it.
        sleeve(out, seed, cx, 3, 15.6, t, A0 + AN * 0.3, AN * 0.5, 9110);
        for (int j = 0; j < 4; j++) {
            double[] kg = growth(t, A0 + AN * (0.55 + j * 0.1));
            double[] dir = norm(v(-0.5, 0.78, 0.4));
            shard(out, Shard.of(v(cx - 1.9, 13.6 + j * 1.8, 1.0), dir, across(dir, v(0, 0, 1)), 5.5 + j * 0.8)
                    .half(1).thick(0.42).mid(0.3).bend(0.2).grown(kg).tex(texSpot(seed, 9150 + j, 91)).tone(SKIN_SPIKE));
        }
        // Claws, then the thumb.
        double[] kg = growth(t, A0 + AN * 0.10);
        for (int j = 0; j < 4; j++) {
            // Four claws at dz -1.5 to 1.5; the outer ones are shorter. Example: dz 1.5 gives 7 -
            // 0.9 = 6.1.
            double dz = -1.5 + j;
            double[] dir = norm(v(-0.12, -1, dz * 0.1));
            shard(out, Shard.of(v(cx - 0.6, 12.6, dz), dir, v(1, 0, 0), 7 - Math.abs(dz) * 0.6)
                    .half(0.8).thick(0.7).mid(0.28).bend(0.28).grown(kg).tex(texSpot(seed, 9160 + j, 92)).tone(SKIN_TALON));
        }
        double[] thumb = norm(v(0.5, -0.85, -0.2));
        shard(out, Shard.of(v(cx + 1.6, 13.6, -1.0), thumb, across(thumb, v(0, 0, 1)), 5)
                .half(0.75).thick(0.65).mid(0.3).bend(0.2).grown(kg).tex(texSpot(seed, 9165, 92)).tone(SKIN_TALON));
        shard(out, Shard.of(v(cx - 1.6, 15.2, 0), norm(v(-0.12, -1, 0)), v(0, 0, 1), 4.5)
                .half(2.1).thick(0.8).mid(0.4).grown(kg).tex(texSpot(seed, 9166, 93)).tone(SKIN_JAW));
        pauldron(out, seed, -1, t, A0 + AN, 9170);
    }

    private static void foot(List<Quad> out, int seed, double cx, double t, int salt) {
        double F0 = FEET[0], FN = FEET[1];
        // The toes and heel open at 30% of the feet span and the ankle spikes at 70%.
        double[] kg = growth(t, F0 + FN * 0.3);
        double[] kg2 = growth(t, F0 + FN * 0.7);
        for (int j = 0; j < 3; j++) {
            double dx = -1.3 + j * 1.3;
            // Three toes point mostly toward -z, angled down slightly and fanned a little by dx.
            double[] dir = norm(v(dx * 0.12, -0.25, -0.97));
            shard(out, Shard.of(v(cx + dx, 1.2, -1.6), dir, v(0, -0.97, 0.25), 4.5 - Math.abs(dx) * 0.4)
                    .half(0.8).thick(0.6).mid(0.3).bend(0.2).grown(kg).tex(texSpot(seed, salt + j, 100)).tone(SKIN_TALON));
        }
        shard(out, Shard.of(v(cx, 1.5, 1.8), norm(v(0, 0.1, 1)), v(0, 1, 0), 3)
                .half(0.8).thick(0.6).mid(0.3).bend(0.15).grown(kg).tex(texSpot(seed, salt + 5, 101)).tone(SKIN_TALON));
        for (int j = 0; j < 4; j++) {
            // Four ankle spikes on the diagonals at 45, 135, 225 and 315 degrees.
            double phi = (45 + j * 90) * DEG;
            double[] radial = v(Math.sin(phi), 0, Math.cos(phi));
            double[] dir = norm(add(v(0, 0.85, 0), mul(radial, 0.5)));
            shard(out, Shard.of(v(cx + 2.1 * radial[0], 3.2, 2.1 * radial[2]), dir,
                    across(dir, v(radial[2], 0, -radial[0])), 3.5).half(1.1).thick(0.45).mid(0.3)
                    .grown(kg2).tex(texSpot(seed, salt + 10 + j, 102)).tone(SKIN_SPIKE));
        }
        // The sign of cx decides which side is outside; cx 0 counts as +x.
        double side = cx == 0 ? 1 : Math.signum(cx);  // which way is outside
        for (int j = 0; j < 8; j++) {
            double phi = (j * 360.0 / 8 + 22.5) * DEG;
            double[] radial = v(Math.sin(phi), 0, Math.cos(phi));
            // Shin crystals are biggest on the face pointing away from the body's centre line.
            double outside = 0.5 + 0.5 * radial[0] * side;
            // Birth ticks step by 0.05 of the span, from 0.45 to 0.8.
            double[] ks = growth(t, F0 + FN * (0.45 + 0.05 * j));
            double[] dir = norm(v(radial[0] * 0.8, 0.6, radial[2] * 0.8));
            shard(out, Shard.of(v(cx + 1.9 * radial[0], 4.6 + (j % 3) * 1.5, 1.9 * radial[2]), dir,
                    across(dir, v(0, 1, 0)), 2.2 + 3.4 * outside).half(0.7 + 0.45 * outside).thick(0.45).mid(0.3)
                    .bend(0.12).grown(ks).tex(texSpot(seed, salt + 20 + j, 102)).tone(SKIN_SPIKE));
        }
    }

    // ============================================================ the flowers
    // ---- three flowers of four faceted petals each; a broken petal's facets
    // fall away one by one ----

    private record FlowerFrame(double[] c, double[] right, double[] up, double[] front) {}

    private static FlowerFrame flowerFrame(int f, double time) {
        double[] c = FLOWER_AT[f];
        double yaw = FLOWER_YAW[f] * DEG;
        // Each flower bobs with its own phase, f * 2.1 radians apart.
        double bob = BOB * Math.sin(2 * Math.PI * time / BOB_TICKS + f * 2.1);
        // right and front are the yawed x and -z axes, so a yaw of 0 faces -z.
        return new FlowerFrame(v(c[0], c[1] + bob, c[2]),
                v(Math.cos(yaw), 0, Math.sin(yaw)), v(0, 1, 0), v(Math.sin(yaw), 0, -Math.cos(yaw)));
    }

    private static double[] petalAt(FlowerFrame fr, double[] r, double[] w, double k,
            double x, double y, double z) {
        // Petal-local point: x along radial r, y across w, z along the flower's front, all scaled
        // by growth k.
        return add(fr.c(), add(add(mul(r, x * k), mul(w, y * k)), mul(fr.front(), z * k)));
    }

    private static void petal(List<Quad> out, int seed, int f, int j, double time, double k,
            double g, double fall) {
        if (k <= 0) return;
        FlowerFrame fr = flowerFrame(f, time);
        // Petals sit at 90, 180, 270 and 360 degrees in the flower plane, each wobbling by up to 3
        // degrees.
        double ang = (90 + j * 90 + 3 * Math.sin(2 * Math.PI * time / 104 + f * 1.7)) * DEG;
        double[] r = add(mul(fr.right(), Math.cos(ang)), mul(fr.up(), Math.sin(ang)));
        double[] w = add(mul(fr.right(), -Math.sin(ang)), mul(fr.up(), Math.cos(ang)));
        // A diamond-section petal: two tips, two rims, front and back ridges.
        double[] inner = petalAt(fr, r, w, k, INNER, 0, 0);
        double[] outer = petalAt(fr, r, w, k, OUTER, 0, 0);
        double[] left = petalAt(fr, r, w, k, WIDEST, WIDTH, 0);
        double[] right = petalAt(fr, r, w, k, WIDEST, -WIDTH, 0);
        double[] front = petalAt(fr, r, w, k, WIDEST, 0, THICK);
        double[] back = petalAt(fr, r, w, k, WIDEST, 0, -THICK);
        // Interior reference between the tips, used to turn each facet outward.
        double[] centre = petalAt(fr, r, w, k, 4.2, 0, 0);
        double du = COL / TEX;
        double[] fI = {0, 0}, fF = {0, 0.5}, fO = {0, 1.0}, fS = {1.0, 0.4}; // face coordinates of the corners
        // One random value per petal, shared by all its facets.
        double r0 = rand(seed, 30500 + f * 4 + j, 1);
        // Eight triangles: four on the front ridge and four on the back. Each is emitted as a quad
        // whose last corner repeats the third.
        double[][][] facets = {
            {inner, left, front}, {left, outer, front},
            {inner, front, right}, {front, outer, right},
            {inner, back, left}, {left, back, outer},
            {inner, right, back}, {back, right, outer}};
        double[][][] corners = {
            {fI, fS, fF}, {fS, fO, fF},
            {fI, fF, fS}, {fF, fO, fS},
            {fI, fF, fS}, {fS, fF, fO},
            {fI, fS, fF}, {fF, fS, fO}};
        int[] cols = {0, 1, 2, 3, 0, 1, 2, 3}; // petal atlas column per facet
        for (int q = 0; q < facets.length; q++) {
            double[] a = facets[q][0], b = facets[q][1], c = facets[q][2];
            double[][] pts = {a, b, c, c};
            double[] inside = centre;
            double glow = g;
            if (!Double.isNaN(fall)) {
                // A falling facet: thrown out from the petal centre, spinning
                // and shrinking away over FALL ticks.
                int salt = 30000 + (f * 4 + j) * 8 + q;
                double[] mid = mul(add(add(a, b), c), 1.0 / 3);
                double[] out0 = norm(sub(mid, centre));
                double[] vel = add(add(mul(out0, 0.35 + 0.3 * rand(seed, salt, 1)),
                        mul(r, 0.15 * (rand(seed, salt, 2) - 0.5))),
                        v(0, 0.2 * rand(seed, salt, 3), 0));
                // The facet drifts with its velocity and drops under a quadratic pull of 0.06 *
                // fall * fall.
                double[] shift = add(mul(vel, fall), v(0, -0.06 * fall * fall, 0));
                double[] axis = norm(add(out0, v(rand(seed, salt, 4) - 0.5,
                        rand(seed, salt, 5) - 0.5, rand(seed, salt, 6) - 0.5)));
                double spin = (rand(seed, salt, 7) - 0.5) * 0.6 * fall;
                // The facet shrinks about its own centroid, and is skipped once fall reaches FALL.
                double shrink = clamp(1 - fall / FALL, 0, 1);
                if (shrink <= 0) continue;
                for (int corner = 0; corner < 4; corner++) {
                    pts[corner] = add(add(mid, mul(turnAbout(sub(pts[corner], mid), axis, spin), shrink)), shift);
                }
                // The interior point gets the same motion so the winding test in quad() still sees
                // it inside.
                inside = add(add(mid, mul(turnAbout(sub(centre, mid), axis, spin), shrink)), shift);
                // A falling facet glows at least as much as it has left to shrink.
                glow = Math.max(g, shrink);
            }
            // Facets read petal columns 0 to 3, each COL texels wide, starting at PETAL_U.
            double u = (PETAL_U + cols[q] * COL) / TEX;
            double[][] fc = corners[q];
            quad(out, pts, new double[][] {{u, 0}, {u + du, du}, {u + du / 2, 0.140625}, {u + du / 2, 0.140625}},
                    inside, PETAL, glow, new double[][] {fc[0], fc[1], fc[2], fc[2]}, TONE_PETAL, r0);
        }
        // A falling petal has no halo.
        if (!Double.isNaN(fall)) return;
        // The halo card sits just behind the petal centre; it is 5.1 k long and 4.32 k wide in
        // half-extents.
        double[] c0 = petalAt(fr, r, w, k, 4.2, 0, -0.2);
        double hl = 5.1 * k, hw = 4.32 * k;
        out.add(new Quad(new double[][] {haloCorner(c0, r, w, -1, -1, hl, hw),
                haloCorner(c0, r, w, 1, -1, hl, hw), haloCorner(c0, r, w, 1, 1, hl, hw),
                haloCorner(c0, r, w, -1, 1, hl, hw)},
                new double[][] {{HALO_UV[0] / TEX, HALO_UV[3] / TEX}, {HALO_UV[2] / TEX, HALO_UV[3] / TEX},
                    {HALO_UV[2] / TEX, HALO_UV[1] / TEX}, {HALO_UV[0] / TEX, HALO_UV[1] / TEX}},
                fr.front(), HALO, 0.1 + g * 0.6));
    }

    private static double[] haloCorner(double[] c0, double[] r, double[] w, double x, double y,
            double hl, double hw) {
        // Corner of a card spanned by r and w around c0; x and y pick the sign of each
        // half-extent.
        return add(c0, add(mul(r, x * hl), mul(w, y * hw)));
    }

    private static void flowers(List<Quad> out, int seed, double time, double t, int melted,
            double[] brokeAt) {
        double P0 = FLOWERS[0], PN = FLOWERS[1];
        for (int f = 0; f < 3; f++)
            for (int j = 0; j < 4; j++) {
                int id = f * 4 + j;
                int order = meltOrder(id);
                // The middle flower starts first; flower 0 follows by 0.3 and flower 2 by 0.6 of
                // PN. Each later petal adds 1.5 ticks. Example: flower 2, petal 3 is born at 40 +
                // 7.2 + 4.5 = 51.7.
                double[] kg = growth(t, P0 + (f == 1 ? 0 : f == 0 ? 0.3 : 0.6) * PN + j * 1.5);
                double g = kg[1];
                // A broken petal glows up over CRACK ticks, then its facets fall
                // for FALL ticks and it is gone.
                double fall = Double.NaN;
                // A petal counts as broken when its place in MELT_ORDER is below melted.
                if (order < melted) {
                    double at = brokeAt != null && order < brokeAt.length ? brokeAt[order] : Double.NaN;
                    // Without a recorded break time the age is treated as huge, so the petal is
                    // already gone.
                    double age = Double.isNaN(at) ? 1e9 : time - at;
                    if (age >= CRACK + FALL) continue;
                    // During the crack its glow rises to 1. Afterwards fall counts ticks since the
                    // crack ended. Example: broken at 100, time 110 gives age 10 and fall 5.
                    if (age < CRACK) g = Math.max(g, clamp(age / CRACK, 0, 1));
                    else fall = age - CRACK;
                }
                petal(out, seed, f, j, time, kg[0], g, fall);
            }
    }

    /** A petal's place in the melt sequence. */
    public static int meltOrder(int id) {
        // Returns the index of id in MELT_ORDER, or -1 when id is not listed.
        for (int i = 0; i < MELT_ORDER.length; i++) if (MELT_ORDER[i] == id) return i;
        return -1;
    }

    // ============================================================ build

    /** Animation state for armor(). */
    public record State(double time, double release, double flight, double beat, int melted, double[] brokeAt, double end) {}

    public static Armor armor(int seed, State s) {
        // A NaN release is mapped to a huge tick, so every piece is fully grown and its fresh glow
        // has faded.
        double t = Double.isNaN(s.release()) ? 1e9 : s.release();
        double time = Double.isNaN(s.time()) ? 0 : s.time();
        double flight = Double.isNaN(s.flight()) ? 0 : s.flight();
        // A NaN end leaves the armour whole; otherwise every shard, feather and tube flies apart
        // by that age.
        startBuild(seed, s.end());
        // Breathing adds 0 to BREATHE degrees of curl.
        double breathe = BREATHE * (0.5 + 0.5 * Math.sin(2 * Math.PI * time / BREATHE_TICKS));
        double[] beat = new double[3];
        for (int i = 0; i < 3; i++) {
            // In flight each bone adds up to CURL[i] of wing-beat curl. Outer bones lag by
            // CURL_LAG radians; a NaN beat adds none.
            double wrap = Double.isNaN(s.beat())
                    ? 0 : CURL[i] * flight * (0.5 - 0.5 * Math.cos(s.beat() - i * CURL_LAG));
            // Idle curl fades out as flight rises. Example: at rest with breathe 0, the bones curl
            // 6, 14 and 20 degrees.
            beat[i] = IDLE_CURL[i] * (1 - flight) + wrap + breathe * (0.5 + 0.25 * i);
        }
        // One list per body part, returned together as an Armor.
        List<Quad> body = new ArrayList<>(), right = new ArrayList<>(), left = new ArrayList<>(),
                rightLeg = new ArrayList<>(), leftLeg = new ArrayList<>();
        // Emitter order fixes piece indices and so the break-apart values. Petals are drawn
        // through quad() directly, so they neither advance the counter nor fly with the break.
        wing(body, seed, 1, flight, beat, t);
        wing(body, seed, -1, flight, beat, t);
        tail(body, seed, flight, time, t);
        collar(body, seed, t);
        flowers(body, seed, time, t, s.melted(), s.brokeAt());
        rightArm(right, seed, t);
        leftArm(left, seed, t);
        // Feet at x 1.9 and -1.9, with separate salts so they differ.
        foot(rightLeg, seed, 1.9, t, 9200);
        foot(leftLeg, seed, -1.9, t, 9300);
        return new Armor(body, right, left, rightLeg, leftLeg);
    }

    /**
     * The armour's quads grouped by body part.
     */
    public record Armor(List<Quad> body, List<Quad> rightArm, List<Quad> leftArm,
            List<Quad> rightLeg, List<Quad> leftLeg) {}

    // ============================================================ the spline

    /** A resolved path: Catmull-Rom through the points, sampled and arclengthed. */
    public static final class Path {
        /**
         * Cumulative arc length at each sample; d[0] is 0.
         */
        public final double[] d;
        /**
         * Sample points along the spline, one per entry of d.
         */
        public final double[][] p;
        /**
         * Total arc length, equal to the last entry of d.
         */
        public final double length;

        Path(double[] d, double[][] p, double length) {
            this.d = d;
            this.p = p;
            this.length = length;
        }
    }

    /**
     * The default of 480 steps gives 481 samples.
     */
    public static Path pathOf(double[][] pts) { return pathOf(pts, 480); }

    public static Path pathOf(double[][] pts, int steps) {
        double[] d = new double[steps + 1];
        double[][] p = new double[steps + 1][];
        double total = 0;
        // Starting prev at the first sample makes d[0] zero.
        double[] prev = spline(pts, 0);
        for (int i = 0; i <= steps; i++) {
            double[] q = spline(pts, (double) i / steps);
            total += len(sub(q, prev));
            d[i] = total;
            p[i] = q;
            prev = q;
        }
        return new Path(d, p, total);
    }

    /** {point, direction} at a distance along the path. */
    public static double[][] pathAt(Path path, double d) {
        // The distance is clamped into the path, so the ends hold their first and last points.
        double x = clamp(d, 0, path.length);
        // Binary search for the first sample i of at least 1 whose distance reaches x. Example: d
        // 0, 2, 5 and x 3 give i 2 and f 1/3.
        int lo = 1, hi = path.d.length - 1;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (path.d[mid] < x) lo = mid + 1;
            else hi = mid;
        }
        int i = lo;
        double da = path.d[i - 1], db = path.d[i];
        double[] a = path.p[i - 1], b = path.p[i];
        // Zero-length steps give f 0 instead of dividing by zero.
        double f = db > da ? (x - da) / (db - da) : 0;
        return new double[][] {add(a, mul(sub(b, a), f)), norm(sub(b, a))};
    }

    // ============================================================ the dragon

    /** Body radius at fraction u from the neck to the tail. */
    private static double dragonGirth(double u) {
        // Over the first tenth the girth rises from 0.72 R (5.76) to R (8). It then tapers as a
        // 1.15 power to TAIL_R (1.4) at u 1.
        return u < 0.10 ? ICE_DRAGON.R * lerp(0.72, 1.0, u / 0.10)
                : lerp(ICE_DRAGON.R, ICE_DRAGON.TAIL_R, Math.pow((u - 0.10) / 0.90, 1.15));
    }

    private record DragonFrame(double[] p, double[] dir, double[] U, double[] S) {}

    private static DragonFrame dragonFrame(Path path, double d) {
        double[][] pd = pathAt(path, clamp(d, 0, path.length));
        // U is the path direction's perpendicular nearest world up, and S completes the
        // right-handed frame.
        double[] U = across(pd[1], v(0, 1, 0));
        return new DragonFrame(pd[0], pd[1], U, norm(cross(pd[1], U)));
    }

    /** The unit vector {@code deg} degrees from U towards S. */
    private static double[] ring(double[] U, double[] S, double deg) {
        // Plate angles count from U (0 is the top) toward S.
        return add(mul(U, Math.cos(deg * DEG)), mul(S, Math.sin(deg * DEG)));
    }

    /** One blade plate of the dragon's skin, standing out along radial. */
    private static Shard dragonBlade(int seed, int n, double k, double[] base, double[] dir,
            double[] radial, double length, double half) {
        // Plates share a fixed glow of 0.12 and draw their texture spot from the 44000 index
        // range.
        return Shard.of(base, dir, norm(cross(radial, dir)), length)
                .half(half).thick(Math.max(0.35, half * 0.28)).mid(0.30)
                .k(k).g(0.12).tone(SKIN_DRAGON_PLATE).tex(texSpot(seed, 44000 + n, 3));
    }

    /** The dragon's body, three ribbons and head down a path, its head at distance head along it. */
    public static void iceDragon(List<Quad> out, int seed, double t, Path path, double head) {
        double length = path.length;
        final int S0 = 44000;
        if (head <= 0) return;
        // The head starts at 0.35 of full length and reaches full size once it has travelled
        // HEAD_L along the path.
        double kh = clamp(head / ICE_DRAGON.HEAD_L, 0.35, 1.0);
        double L = ICE_DRAGON.HEAD_L * kh;
        // body segments behind the head
        for (int i = 0; i < ICE_DRAGON.SEGMENTS; i++) {
            // Segment i sits behind the head's base at spacing SEGMENT. Example: head 60 and kh 1
            // put segment 0 at distance 34.
            double d = head - L - i * ICE_DRAGON.SEGMENT;
            // Segments grow in over the first 10 units of path and shrink over the last 10, so the
            // body enters from the tip and vanishes at the back.
            double k = clamp(d / 10, 0, 1) * clamp((length - d) / 10, 0, 1);
            if (d <= 0 || d >= length || k <= 0) continue;
            DragonFrame fr = dragonFrame(path, d);
            double[] p = fr.p(), dir = fr.dir(), U = fr.U(), S = fr.S();
            double u = (double) i / (ICE_DRAGON.SEGMENTS - 1), r = dragonGirth(u);
            double[] back = mul(dir, -1);
            int n = 100 + i * 20;
            // the segment's core, then its plates; odd segments turn the plates
            // so they interlock along the body
            shard(out, Shard.of(add(p, mul(dir, 0.7 * ICE_DRAGON.SEGMENT)), back, S,
                    ICE_DRAGON.SEGMENT * 1.8).half(r).thick(r * 0.85).mid(0.4).baseK(0.92)
                    .k(k).g(0.10).tone(SKIN_DRAGON_BODY).tex(texSpot(seed, S0 + n, 3)));
            double turn = (i % 2 != 0) ? 20.0 : 0;
            double[] plates = {-120 + turn, -80 + turn, -40 + turn, 0 + turn, 40 + turn, 80 + turn, 120 + turn};
            for (int j = 0; j < plates.length; j++) {
                double deg = plates[j], a = Math.abs(deg);
                double[] radial = ring(U, S, deg);
                // Top plates reach furthest and side plates least, with per-plate random
                // variation.
                double reach = (a < 30 ? 2.2 : a < 70 ? 1.9 : 1.6)
                        * (0.85 + 0.3 * rand(seed, S0 + n + j, 1));
                shard(out, dragonBlade(seed, n + j, k, add(p, mul(radial, r * 0.62)),
                        norm(add(mul(back, 0.9), mul(radial, 0.4))), radial,
                        Math.max(3, r * reach), r * 0.58).bend(0.12 * (rand(seed, S0 + n + j, 2) - 0.5)));
            }
            for (double deg : new double[] {150.0, -150.0}) {   // underside plates
                double[] radial = ring(U, S, deg);
                shard(out, dragonBlade(seed, n + 8 + (deg > 0 ? 0 : 1), k, add(p, mul(radial, r * 0.60)),
                        norm(add(mul(back, 0.95), mul(radial, 0.26))), radial, Math.max(3, r * 1.4), r * 0.62));
            }
            // Side fins appear on segments 2, 6, 10 and every fourth after.
            if (i % 4 == 2)  // side fins
                for (double deg : new double[] {95.0, -95.0}) {
                    double[] radial = ring(U, S, deg);
                    shard(out, dragonBlade(seed, n + 10 + (deg > 0 ? 0 : 1), k, add(p, mul(radial, r * 0.70)),
                            norm(add(mul(back, 0.95), mul(radial, 0.3))), radial, r * 3.6, r * 0.25)
                            .bend(0.25 * Math.signum(deg)));
                }
            // The last segment carries a five-blade fan, longest in the middle at 18 units.
            if (i == ICE_DRAGON.SEGMENTS - 1) {  // tail fan
                double[] fan = {-60, -30, 0, 30, 60};
                for (int j = 0; j < fan.length; j++) {
                    double deg = fan[j];
                    double[] radial = ring(U, S, deg);
                    shard(out, dragonBlade(seed, n + 12 + j, k, p,
                            norm(add(back, mul(radial, 0.35))), radial, 18 - Math.abs(deg) / 15, 2.2)
                            .bend(0.2 * Math.signum(deg)));
                }
            }
        }
        // three ribbons spiralling round the body
        double r0 = RIBBON_UV[0] / TEX, r1 = RIBBON_UV[1] / TEX, r2 = RIBBON_UV[2] / TEX,
                r3 = RIBBON_UV[3] / TEX;
        for (int j = 0; j < ICE_DRAGON.RIBBONS; j++) {
            // Ribbons are evenly spaced in phase and turn with t.
            double phase = 2 * Math.PI * j / ICE_DRAGON.RIBBONS + 0.35 * t;
            int steps = 32;
            double[] prevC = null;
            double[][] prevW = null;
            for (int q = 0; q <= steps; q++) {
                // Each ribbon takes 33 samples 4.5 units apart, starting 0.4 of the head length
                // behind the head.
                double d = head - L * 0.4 - q * 4.5;
                if (d <= 0 || d >= length) {
                    // Clearing prevC stops the strip from bridging across a gap where the samples
                    // leave the path.
                    prevC = null;  // the ribbon breaks off the path
                    continue;
                }
                DragonFrame fr = dragonFrame(path, d);
                // The phase also advances with distance, so the ribbon spirals along the body.
                double a = phase + 0.05 * d;
                double[] radial = add(mul(fr.U(), Math.cos(a)), mul(fr.S(), Math.sin(a)));
                // The ribbon rides 1.8 girths plus 5 units out. Example: at the neck that is 5.76
                // * 1.8 + 5, about 15.4.
                double reach = dragonGirth(clamp((head - L - d) / (ICE_DRAGON.SEGMENTS * ICE_DRAGON.SEGMENT), 0, 1))
                        * 1.8 + 5;
                double[] c = add(fr.p(), mul(radial, reach));
                // Half-width tapers from 1 at the head to 0.25 at the end, and glow falls to 0.
                double w = 0.75 * (1 - (double) q / steps) + 0.25;
                double[][] pair = {mul(fr.dir(), w), mul(radial, w)};
                if (prevC != null) {
                    double va = r1 + (r3 - r1) * ((double) (q - 1) / steps);
                    double vb = r1 + (r3 - r1) * ((double) q / steps);
                    double g = 1 - (double) q / steps;
                    // Two crossed strips per step: one widened along the path direction, one along
                    // the radial.
                    for (int s = 0; s < 2; s++)
                        out.add(new Quad(new double[][] {
                            sub(prevC, prevW[s]), add(prevC, prevW[s]), add(c, pair[s]), sub(c, pair[s])},
                            new double[][] {{r0, va}, {r2, va}, {r2, vb}, {r0, vb}},
                            s != 0 ? norm(cross(fr.dir(), radial)) : radial, HALO, g));
                }
                prevC = c;
                prevW = pair;
            }
        }
        // the head, while it is still on the path
        if (head >= length) return;
        double[] pB = dragonFrame(path, head - L).p();
        double[] pF = dragonFrame(path, head).p();
        double[] F = norm(sub(pF, pB));
        // The head frame comes from the chord between its base and front points, not from the path
        // tangent.
        double[] U = across(F, v(0, 1, 0)), S = norm(cross(F, U));
        double r = ICE_DRAGON.R * kh;
        // The head fades in over the first R units of travel and fades out only in the last 3
        // units before the path ends.
        double k = clamp(head / (ICE_DRAGON.R), 0, 1) * clamp((length - head) / 6 + 0.5, 0, 1);
        double g = 0.15;
        // skull, snout and lower jaw
        shard(out, Shard.of(headAt(pB, F, U, S, L, r, -0.05, 0.20, 0), norm(sub(F, mul(U, 0.05))), S, L * 1.02)
                .half(r * 1.05).thick(r * 0.75).mid(0.3).baseK(0.8).k(k).g(g).tone(SKIN_DRAGON_HEAD).tex(texSpot(seed, S0 + 1, 3)));
        shard(out, Shard.of(headAt(pB, F, U, S, L, r, 0.30, 0.52, 0), norm(sub(F, mul(U, 0.10))), S, L * 0.7)
                .half(r * 0.50).thick(r * 0.35).mid(0.3).k(k).g(g).tone(SKIN_DRAGON_HEAD).tex(texSpot(seed, S0 + 2, 3)));
        shard(out, Shard.of(headAt(pB, F, U, S, L, r, 0.10, -0.42, 0), norm(sub(F, mul(U, 0.32))), S, L * 0.84)
                .half(r * 0.62).thick(r * 0.32).mid(0.3).k(k).g(g).tone(SKIN_DRAGON_HEAD).tex(texSpot(seed, S0 + 3, 3)));
        // Eyes, brows, horns and fangs are mirrored by s on either side of the head.
        for (int s : new int[] {1, -1}) {
            double[] outward = norm(add(mul(S, s * 0.8), mul(U, 0.6)));
            // eye, at full glow
            double[] eyeDir = norm(add(mul(F, -0.92), mul(U, 0.38)));
            shard(out, Shard.of(headAt(pB, F, U, S, L, r, 0.54, 0.44, 0.50 * s), eyeDir, norm(cross(outward, eyeDir)), L * 0.25)
                    .half(r * 0.22).thick(r * 0.14).mid(0.45).k(k).g(1.0).tone(TONE_EYE));
            // brow plate
            shard(out, dragonBlade(seed, 30 + (s > 0 ? 0 : 1), k, headAt(pB, F, U, S, L, r, 0.42, 0.68, 0.36 * s),
                    norm(add(mul(F, -0.72), add(mul(U, 0.6), mul(S, 0.28 * s)))), outward,
                    L * 0.36, r * 0.22));
            // horn, swept back
            shard(out, dragonBlade(seed, 32 + (s > 0 ? 0 : 1), k, headAt(pB, F, U, S, L, r, 0.28, 0.78, 0.30 * s),
                    norm(add(mul(F, -0.78), add(mul(U, 0.5), mul(S, 0.22 * s)))), outward,
                    L * 1.55, r * 0.17).bend(0.12 * s).mid(0.20).tone(SKIN_DRAGON_HORN));
            // Fangs use a fixed texture spot at column 0, v 0.
            for (int j = 0; j < 4; j++)  // fangs
                shard(out, Shard.of(headAt(pB, F, U, S, L, r, 0.42 + j * 0.13, -0.12, 0.44 * s),
                        norm(add(mul(U, -1), mul(F, 0.25))), F, L * (0.13 - 0.015 * j)).half(r * 0.07)
                        .thick(r * 0.05).mid(0.3).k(k).g(0.7).tone(SKIN_DRAGON_FANG).col(0).v0(0));
        }
        // mane, swept back from the top of the head
        double[] mane = {-75, -50, -25, 0, 25, 50, 75};
        for (int j = 0; j < mane.length; j++) {
            // a runs from 0 at the centre to 1 at the outer mane blades, which are set further
            // back and are shorter.
            double deg = mane[j], a = Math.abs(deg) / 75;
            double[] radial = ring(U, S, deg);
            shard(out, dragonBlade(seed, 40 + j, k,
                    add(headAt(pB, F, U, S, L, r, 0.22 - 0.08 * a, 0.20, 0), mul(radial, r * 0.55)),
                    norm(add(mul(F, -0.86), add(mul(radial, 0.48), mul(U, 0.1)))), radial,
                    L * (1.30 - 0.4 * a) * (0.9 + 0.2 * rand(seed, S0 + 40 + j, 1)), r * 0.30)
                    .bend(0.10 * Math.signum(deg)));
        }
        // crown
        double[] crown = {-62, -37, -12, 12, 37, 62};
        for (int j = 0; j < crown.length; j++) {
            double[] radial = ring(U, S, crown[j]);
            shard(out, dragonBlade(seed, 50 + j, k, add(headAt(pB, F, U, S, L, r, 0.36, 0.25, 0), mul(radial, r * 0.6)),
                    norm(add(mul(F, -0.8), mul(radial, 0.55))), radial, L * 0.85, r * 0.26));
        }
        // cheek plates
        double[] cheeks = {100, 125, 150, -100, -125, -150};
        for (int j = 0; j < cheeks.length; j++) {
            double[] radial = ring(U, S, cheeks[j]);
            shard(out, dragonBlade(seed, 60 + j, k, add(headAt(pB, F, U, S, L, r, 0.30, -0.10, 0), mul(radial, r * 0.55)),
                    norm(add(mul(F, -0.82), mul(radial, 0.50))), radial,
                    L * (0.85 - 0.12 * (j % 3)), r * 0.26));
        }
        // spikes under the jaw and along the top of the snout
        for (int j = 0; j < 3; j++) {
            shard(out, dragonBlade(seed, 70 + j, k, headAt(pB, F, U, S, L, r, 0.35 + j * 0.14, -0.62, 0),
                    norm(add(mul(F, -0.65), mul(U, -0.75))), mul(U, -1),
                    L * (0.34), r * 0.18));
            shard(out, dragonBlade(seed, 73 + j, k, headAt(pB, F, U, S, L, r, 0.55 + j * 0.13, 0.82, 0),
                    norm(add(mul(F, -0.55), mul(U, 0.83))), U, L * 0.2 * (1 - 0.2 * j), r * 0.15));
        }
    }

    private static double[] headAt(double[] pB, double[] F, double[] U, double[] S,
            double L, double r, double f, double uu, double ss) {
        // Head-local point: f along the head in lengths, uu and ss as multiples of the head
        // radius.
        return add(pB, add(mul(F, f * L), add(mul(U, uu * r), mul(S, ss * r))));
    }

    /** From the sword tip up, round a descending coil, and into the user's back. */
    private static double[][] dragonPoints(double[] tip) {
        List<double[]> pts = new ArrayList<>();
        pts.add(tip);
        pts.add(add(tip, v(-4, 14, -4)));
        pts.add(add(tip, v(-20, 16, -16)));
        // Eight points per turn: 1.75 turns give 14 steps and 15 coil points, each 45 degrees on.
        int n = (int) Math.round(COIL_TURNS * 8);
        for (int i = 0; i <= n; i++) {
            double f = (double) i / n;
            double a = (COIL_FROM_DEG + i * 360.0 / 8) * DEG;
            double r = lerp(COIL_R[0], COIL_R[1], f);
            pts.add(v(r * Math.sin(a), lerp(COIL_TOP, COIL_BOTTOM, f), r * Math.cos(a)));
        }
        // Four approach points bring the path from the coil bottom into BACK_AT, for 22 control
        // points in all.
        pts.add(v(6, 12, 32));
        pts.add(v(0, 22, 22));
        pts.add(v(0, 24, 10));
        pts.add(BACK_AT);
        return pts.toArray(new double[0][]);
    }

    /**
     * A tip with the path built from it.
     */
    private record TipPath(double[] tip, Path path) {}

    // The path depends only on the tip, so it is cached for the last tip seen.
    private static volatile TipPath releasePath;

    private static Path dragonPath(double[] tip) {
        // The cache holds a single entry, read once into a local so the tip and path checked are
        // the ones returned.
        TipPath cached = releasePath;
        if (cached != null && cached.tip()[0] == tip[0] && cached.tip()[1] == tip[1]
                && cached.tip()[2] == tip[2]) return cached.path();
        Path path = pathOf(dragonPoints(tip));
        // The tip is cloned so later changes to the caller's array cannot alter the cache key.
        releasePath = new TipPath(tip.clone(), path);
        return path;
    }

    private static void dragon(List<Quad> out, int seed, double t, double[] tip) {
        Path path = dragonPath(tip);
        // The head travels the whole path between DRAGON_FROM and BURST. Example: t 19 puts it
        // halfway; at t 8 or earlier nothing is drawn.
        iceDragon(out, seed, t, path, path.length * (t - DRAGON_FROM) / (BURST - DRAGON_FROM));
    }

    // ============================================================ the storm

    // Shards circling the coil, thrown outward and falling once the burst comes.
    private static void vortex(List<Quad> out, int seed, double t) {
        for (int j = 0; j < VORTEX; j++) {
            // Shards are born every 0.35 ticks from DRAGON_FROM, the last at about 24.45.
            double born = DRAGON_FROM + j * 0.35;
            int n = 41000 + j;
            if (t < born) continue;
            double kGrow = growth(t, born)[0];
            double a0 = rand(seed, n, 1) * 2 * Math.PI;
            double radius = 22 + 18 * rand(seed, n, 2);
            double height = 4 + 58 * rand(seed, n, 3);
            double tilt = 0.3 * (rand(seed, n, 4) - 0.5);
            double[] p, dir;
            double k = kGrow;
            double after = t - BURST;
            if (after < 0) {  // circling
                double a = a0 + VORTEX_SPIN * (t - born);
                // While circling, the angle advances at VORTEX_SPIN and the height bobs with 0.2 *
                // t.
                p = v(radius * Math.sin(a), height + 3 * Math.sin(0.2 * t + j), radius * Math.cos(a));
                dir = norm(v(Math.cos(a), tilt, -Math.sin(a)));
            } else {  // thrown outward from the column, then falling
                double a = a0 + VORTEX_SPIN * (BURST - born);
                // 0.2 * BURST is 6, so using sin(6 + j) keeps the height continuous with the
                // circling bob at the moment of the burst.
                double[] o = v(radius * Math.sin(a), height + 3 * Math.sin(6 + j), radius * Math.cos(a));
                double[] outward = norm(v(o[0], 0, o[2]));
                // Launch speed is outward from the column axis with an upward kick; WORLD_G then
                // pulls the shard down.
                double[] vel = add(mul(outward, 1.2 + 1.2 * rand(seed, n, 5)), v(0, 0.4 + rand(seed, n, 6), 0));
                p = add(add(o, mul(vel, after)), v(0, -WORLD_G * 0.5 * after * after, 0));
                dir = turnAbout(norm(v(Math.cos(a), tilt, -Math.sin(a))), outward,
                        (rand(seed, n, 7) - 0.5) * 0.6 * after);
                // Thrown shards shrink linearly to nothing over VORTEX_FLY ticks.
                k *= clamp(1 - after / VORTEX_FLY, 0, 1);
            }
            if (k <= 0) continue;
            shard(out, Shard.of(p, dir, across(dir, v(0, 1, 0)),
                    5 + 6 * rand(seed, n, 8)).half(1.2 + 1.2 * rand(seed, n, 9))
                    .thick(0.8).mid(0.4).baseK(0.3).k(k).g(0.4)
                    .tex(texSpot(seed, n, 130)).tone(SKIN_CHIP));
        }
    }

    // shards thrown up and out from the user's back at the burst
    private static void backBurst(List<Quad> out, int seed, double t) {
        double after = t - BURST;
        // Nothing is drawn before the burst or after BACK_FLY ticks.
        if (after < 0 || after >= BACK_FLY) return;
        for (int j = 0; j < BACK; j++) {
            int n = 42000 + j;
            // Directions spread sideways but always lean up and toward +z, away from the back.
            double[] dir0 = norm(v((rand(seed, n, 1) - 0.5) * 2.2, 0.2 + 0.9 * rand(seed, n, 2),
                    0.3 + 0.8 * rand(seed, n, 3)));
            double speed = 2.2 + 1.6 * rand(seed, n, 4);
            double[] p = add(add(BACK_AT, mul(dir0, speed * after)), v(0, -WORLD_G * 0.5 * after * after, 0));
            double[] dir = turnAbout(dir0, across(dir0, v(0, 1, 0)), (rand(seed, n, 5) - 0.5) * 0.5 * after);
            shard(out, Shard.of(p, dir, across(dir, v(0, 1, 0)), 4 + 4 * rand(seed, n, 6))
                    .half(1.4 + rand(seed, n, 7)).thick(0.8).mid(0.4).baseK(0.3)
                    .k(clamp(1 - after / BACK_FLY, 0, 1)).g(0.8).tex(texSpot(seed, n, 132)).tone(SKIN_CHIP));
        }
    }

    // two rings of ground spikes rising outward after the burst, sinking away later
    private static void groundRing(List<Quad> out, int seed, double t) {
        double after = t - BURST;
        if (after < 0) return;
        double sink = clamp(1 - (t - RING_SINK) / RING_SINK_TICKS, 0, 1);
        if (sink <= 0) return;
        for (int j = 0; j < 30; j++) {
            int n = 43000 + j;
            boolean inner = j < 12;
            // The first 12 spikes form the inner ring 30 degrees apart; the other 18 form the
            // outer ring 20 degrees apart.
            double a = (inner ? j * 30 + 15 * rand(seed, n, 1)
                    : (j - 12) * 20 + 10 * rand(seed, n, 1)) * DEG;
            double radius = inner ? 12 + 8 * rand(seed, n, 2) : 24 + 12 * rand(seed, n, 2);
            // Rise delay grows with radius so the ring spreads outward. Example: radius 21 gives 9
            // * (1 - sqrt(0.5)), about 2.6 ticks after the burst.
            double reach = RING_TICKS * (1 - Math.sqrt(1 - clamp((radius - 4) / 34.0, 0, 1)));
            // Growth is measured from the burst, so each spike opens over GROW ticks after its
            // delay.
            double[] kg = growth(after, reach);
            if (kg[0] <= 0) continue;
            double[] outward = v(Math.sin(a), 0, Math.cos(a));
            double[] dir = norm(add(mul(outward, 0.55), v(0, 1, 0)));
            // Spikes are rooted one unit below ground and lean outward; their glow never drops
            // below 0.3.
            shard(out, Shard.of(v(radius * outward[0], -1, radius * outward[2]), dir,
                    v(outward[2], 0, -outward[0]), (inner ? 5 : 7) + 4 * rand(seed, n, 3))
                    .half((inner ? 1.6 : 2) + 0.6 * rand(seed, n, 4)).thick(1).mid(0.35)
                    .k(kg[0] * sink).g(Math.max(kg[1], 0.3))
                    .tex(texSpot(seed, n, 134)).tone(SKIN_GROUND_SPIKE));
        }
    }

    // ============================================================ the release

    public static List<Quad> release(int seed, double t) {
        // Uses the default sword tip.
        return release(seed, t, TIP);
    }

    /** The release effect at tick t, from the sword tip (TIP when null); empty outside 0..TOTAL. */
    public static List<Quad> release(int seed, double t, double[] tip) {
        if (tip == null) tip = TIP;
        // The release shares the build state with armor(), so its piece numbering starts again
        // from 0.
        startBuild(seed, Double.NaN);
        List<Quad> out = new ArrayList<>();
        // Outside 0..TOTAL the list is returned empty.
        if (!(t < 0 || t > TOTAL)) {
            double flashAt = clamp((t - FLASH_TIP) / FLASH_TIP_TICKS, 0, 1);
            // The tip flash swells and fades as a sine: from tick 7 over 6 ticks, peaking at
            // radius 10 at tick 10.
            if (flashAt > 0 && flashAt < 1)
                flash(out, tip, FLASH_TIP_R * Math.sin(Math.PI * flashAt), 1);
            dragon(out, seed, t, tip);
            vortex(out, seed, t);
            backBurst(out, seed, t);
            // The back flash starts one tick before BURST and runs 8 ticks, peaking at radius 22
            // at tick 33.
            double back = clamp((t - BURST + 1) / FLASH_BACK_TICKS, 0, 1);
            if (back > 0 && back < 1) flash(out, BACK_AT, FLASH_BACK_R * Math.sin(Math.PI * back), 1);
            groundRing(out, seed, t);
        }
        return out;
    }
}
