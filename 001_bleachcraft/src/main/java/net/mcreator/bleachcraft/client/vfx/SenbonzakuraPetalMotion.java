/*
 * Computes where every Senbonzakura petal is and how it looks on each tick, using only a seed, a
 * petal index and the tick. Effects create petals through streamBand, breakBand, shredBurst or
 * free, or set their own motion field. They then call step once per tick and look when drawing.
 * step saves the old position and hands the petal to the first effect field that is set; otherwise
 * the petal rides its Stroke route, and after that flies free. rand and flow are the shared noise:
 * equal arguments always give equal numbers, so separate clients stay in step.
 */
package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared petal motion for Senbonzakura: the petal state every effect drives, the hash and wind
 * field they draw from, the melee strokes (a swarm streaming along an authored route), the
 * blade-break bands and the shred bursts. Pure: no particle code here, and everything follows
 * from the seed, the petal index and the tick, so every client replays the same motion.
 *
 * <p>Positions are local to a {@link SenbonzakuraPetalParticle.Frame}: x to the caster's right,
 * y up, z behind (forward is -z).</p>
 */
public final class SenbonzakuraPetalMotion {
    private SenbonzakuraPetalMotion() {}

    /** Flutter frames per tone; the sprite set holds three tones of these (18 frames). */
    public static final int FLUTTER = 6;
    /** Ticks a petal takes to grow in, and the ticks of shrink before its life ends. */
    public static final int GROW = 2;
    public static final int FADE = 6;
    /** Free flight: velocity kept per tick, fall per tick and flow push. */
    public static final double DRAG = 0.9;
    /**
     * With DRAG 0.9 and no wind, a free petal's fall settles at FALL / (1 - DRAG) = 0.03 blocks
     * per tick.
     */
    public static final double FALL = 0.003;
    public static final double PUSH = 0.02;
    /** Pull toward a live anchor, and the distance from it where the pull starts. */
    public static final double TETHER = 0.012;
    /**
     * Past TETHER_RANGE the pull grows linearly and reaches the full TETHER at twice the range, 5
     * blocks.
     */
    public static final double TETHER_RANGE = 2.5;

    // =====================================================================================
    // THE PETAL
    // =====================================================================================

    /** One petal's state; the effect that owns it sets its own fields and steps it. */
    public static final class Petal {
        /**
         * n selects this petal's values in rand, so it must differ between petals that share a
         * seed; born is the tick the petal was created.
         */
        public final int n;
        public final int born;
        public int life = 40;
        /**
         * The tick at which rideStroke lets go of the route; the default is never reached.
         */
        public int release = Integer.MAX_VALUE;
        public double size;
        public int tone;
        public double x, y, z;
        /**
         * Position on the previous tick, used to interpolate between ticks; step copies x, y and z
         * here before anything moves.
         */
        public double ox, oy, oz;
        public double vx, vy, vz;
        /**
         * Unit heading. It stays (0, 1, 0) until a velocity or a route sets it.
         */
        public double hx, hy = 1, hz;
        /** Smoothed wind offset of petals that ride a path. */
        public double wx, wy, wz;
        /**
         * lag is the ticks this petal trails its stream head; r is its radial spread from 0 to 1
         * in the swarm's cross-section, and theta is its angle around the route.
         */
        public double lag;
        public double r;
        public double theta;
        public double base;
        /** Fixed sprite frame while steady, instead of the flutter. */
        public boolean steady;
        public int steadyFrame;
        /** Age from which the petal shrinks out, or -1 for the last {@link #FADE} ticks. */
        public int fadeFrom = -1;
        public boolean shukei;
        public boolean spark;
        public boolean bloom;
        public boolean gokeiDrift;
        public boolean shroudDrift;
        public int river;
        public int counter;
        public double[] mark;
        /**
         * Setting any of these effect fields hands the petal to that effect's stepper in step, and
         * the first one set in step's order wins.
         */
        public SenbonzakuraAuraMotion.River aura;
        public SenbonzakuraGokeiMotion.Course gokei;
        public SenbonzakuraShroudMotion.Orbit shroud;
        public SenbonzakuraShukeiSlashMotion.Cut cut;
        public SenbonzakuraHakuteikenMotion.Wing wing;
        public SenbonzakuraHakuteikenMotion.Halo halo;
        public SenbonzakuraHakuteikenMotion.Mode clock;
        public SenbonzakuraThornsMotion.Path thorns;
        public SenbonzakuraThornsMotion.Well well;
        public SenbonzakuraVortexMotion.Arc vortex;
        /** The stroke whose route this petal rides, while it rides it. */
        Stroke stroke;
        /** Blade-break petals are held near a live anchor once their burst has slowed. */
        boolean tethered;

        /**
         * A petal at {@code pos} moving by {@code vel}, with its lag behind its stream head, its
         * offset from the stream's line, and whether a live anchor holds it near its wielder.
         */
        public Petal(int seed, int n, int born, double[] pos, double[] vel, double lag, double r, boolean held) {
            this.n = n;
            this.born = born;
            this.x = pos[0];
            this.y = pos[1];
            this.z = pos[2];
            // The previous position is one step back along the velocity, so the first frame
            // interpolates along the motion.
            this.ox = pos[0] - vel[0];
            this.oy = pos[1] - vel[1];
            this.oz = pos[2] - vel[2];
            this.vx = vel[0];
            this.vy = vel[1];
            this.vz = vel[2];
            this.lag = lag;
            this.r = r;
            this.tethered = held;
            // Size ranges from 0.09 to 0.14 blocks and is fixed by seed and n.
            this.size = 0.09 + 0.05 * rand(seed, n, 1);
            // Tone 0 comes up half the time, tone 1 three tenths of the time (0.5 × 0.6) and tone
            // 2 the last fifth; streamBand overwrites this.
            this.tone = rand(seed, n, 2) < 0.5 ? 0 : rand(seed, n, 3) < 0.6 ? 1 : 2;
            // The heading follows the starting velocity; a still petal keeps the default upward
            // heading.
            double l = Math.sqrt(vx * vx + vy * vy + vz * vz);
            if (l > 1e-9) {
                hx = vx / l;
                hy = vy / l;
                hz = vz / l;
            }
        }

        public int born() {
            return born;
        }

        public int life() {
            return life;
        }
    }

    /** How one petal is drawn at an age: sprite frame (0..17), size scale and horizontal flip. */
    public record Look(int frame, double scale, boolean mirror) {}

    /** The blade line a scatter breaks from: guard and tip, and the fraction of the line that is hilt. */
    public record Blade(double[] base, double[] tip, double steel) {}

    /**
     * One melee stroke: the route the swarm streams along, the tick its head leaves, the ticks a
     * petal takes over the whole route, the ticks the emission lasts, the swarm radius and the
     * petals emitted per tick.
     */
    public record Stroke(double[][] route, double start, double run, double emit, double radius, int perTick,
            double[][] samples, double[] lengths) {
        Stroke(double[][] route, double start, double run, double emit, double radius, int perTick) {
            // samples is the dense spline through route, and lengths is passed as null so the
            // compact constructor fills it.
            this(route, start, run, emit, radius, perTick, spline(route), null);
        }

        public Stroke {
            // lengths[i] is the distance along the samples up to sample i, with lengths[0] = 0.
            // routePoint needs at least two samples, so a route needs at least two points.
            if (lengths == null) {
                lengths = new double[samples.length];
                for (int i = 1; i < samples.length; i++) {
                    lengths[i] = lengths[i - 1] + dist(samples[i - 1], samples[i]);
                }
            }
        }

        /** First and last tick on which petals are emitted. */
        public int firstTick() {
            // With start 0 and emit 4, petals are emitted on ticks 0 through 4 inclusive, five
            // ticks in all.
            return (int) Math.ceil(start);
        }

        public int lastTick() {
            return (int) Math.floor(start + emit);
        }
    }

    /**
     * The eight melee strokes: four of Shikai (senbon_petal_m1_1..4) and four of Kageyoshi
     * (senbon_kageyoshi_m1_1..4). The fourth of each is the lance, thrust straight ahead.
     */
    public static final Stroke[] STROKES = {
            // right to left at chest height
            new Stroke(new double[][] {{0.4, 1.2, -0.3}, {2.4, 1.4, -1.6}, {1.2, 1.3, -3.6}, {-1.4, 1.2, -3.4},
                    {-2.8, 1.0, -1.4}}, 0, 10, 4, 0.7, 28),
            // left to right, rising
            new Stroke(new double[][] {{-0.4, 1.0, -0.3}, {-2.4, 0.8, -1.6}, {-1.0, 1.2, -3.7}, {1.6, 1.7, -3.3},
                    {2.8, 2.1, -1.3}}, 0, 10, 4, 0.7, 28),
            // overhead, down onto the front
            new Stroke(new double[][] {{0.3, 1.6, -0.2}, {0.6, 3.4, -1.0}, {0.2, 3.2, -2.8}, {0.0, 1.4, -3.9},
                    {0.0, 0.2, -3.6}}, 0, 11, 5, 0.75, 30),
            // lance: a thrust straight ahead
            new Stroke(new double[][] {{0.3, 1.3, -0.3}, {0.2, 1.35, -1.6}, {0.0, 1.4, -3.0}, {0.0, 1.4, -4.6}},
                    0, 12, 7, 0.55, 32),
            new Stroke(new double[][] {{0.4, 1.3, -0.3}, {3.6, 1.6, -2.2}, {1.8, 1.5, -5.6}, {-2.2, 1.3, -5.2},
                    {-4.2, 1.1, -2.0}}, 0, 12, 5, 1.0, 40),
            new Stroke(new double[][] {{-0.4, 1.1, -0.3}, {-3.6, 0.9, -2.2}, {-1.6, 1.4, -5.7}, {2.4, 2.0, -5.0},
                    {4.2, 2.5, -1.8}}, 0, 12, 5, 1.0, 40),
            new Stroke(new double[][] {{0.3, 1.7, -0.2}, {0.8, 4.8, -1.4}, {0.3, 4.6, -4.2}, {0.0, 1.8, -6.0},
                    {0.0, 0.2, -5.6}}, 0, 13, 6, 1.05, 44),
            new Stroke(new double[][] {{0.3, 1.4, -0.3}, {0.2, 1.45, -2.2}, {0.0, 1.5, -4.4}, {0.0, 1.5, -7.0}},
                    0, 14, 8, 0.8, 46)
    };

    // =====================================================================================
    // HASH AND WIND
    // =====================================================================================

    /** Uniform value in [0, 1) from a seed, an index and a salt; the same inputs give the same value. */
    public static double rand(int seed, int n, int salt) {
        // Seed, index and salt are each scaled by their own odd multiplier and summed, and the sum
        // wraps in 64 bits.
        long h = seed * 0x9E3779B97F4A7C15L + n * 0xC2B2AE3D27D4EB4FL + salt * 0x165667B19E3779F9L;
        // Alternating shifts and multiplies spread every input bit across the whole word.
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // The top 53 bits times 2^-53 give a double in [0, 1) that never reaches 1.
        return (h >>> 11) * 0x1.0p-53;
    }

    /**
     * The wind at a point and tick: a smooth field of a few crossed waves whose phases come from
     * the seed. Each component stays within about ±0.08.
     */
    public static double[] flow(int seed, double x, double y, double z, double t) {
        // The three phases are fixed per seed (index 0, salts 90 to 92), so the field changes only
        // with position and time.
        double a = 2 * Math.PI * rand(seed, 0, 90), b = 2 * Math.PI * rand(seed, 0, 91),
                c = 2 * Math.PI * rand(seed, 0, 92);
        double fx = Math.sin(0.55 * y + 0.045 * t + a) + 0.5 * Math.sin(0.9 * z - 0.03 * t + b);
        double fy = Math.sin(0.6 * z + 0.05 * t + b) * 0.6 + 0.3 * Math.sin(0.8 * x + 0.04 * t + c);
        double fz = Math.sin(0.55 * x - 0.04 * t + c) + 0.5 * Math.sin(0.9 * y + 0.035 * t + a);
        // The unscaled x and z sums reach at most 1.5 and y at most 0.9, so after × 0.055 x and z
        // stay within ±0.0825 and y within ±0.0495.
        return new double[] {fx * 0.055, fy * 0.055, fz * 0.055};
    }

    /**
     * Width of a swarm body along its length, from the head (0) to the tail (1): narrow at the
     * head, fullest a quarter of the way back, tapering to the tail.
     */
    public static double bodyWidth(double x) {
        double u = Math.min(1, Math.max(0, x));
        // Worked values: u 0 gives 0.3; u 0.25 gives √u = 0.5 and sin(π/2) = 1, the full 1.0; u 1
        // gives sin π = 0, back to 0.3.
        return 0.3 + 0.7 * Math.sin(Math.PI * Math.sqrt(u));
    }

    // =====================================================================================
    // STROKE ROUTES
    // =====================================================================================

    /**
     * Route progress (0..1) that petals emitted {@code lag} ticks after the head have reached at
     * {@code t} ticks into the stroke. They ease out: fast off the blade, slowing at the end.
     */
    public static double routeAt(Stroke def, double lag, double t) {
        // A zero run puts every petal at the route's end at once.
        double u = def.run() > 0 ? (t - def.start() - lag) / def.run() : 1;
        if (u <= 0) {
            return 0;
        }
        if (u >= 1) {
            return 1;
        }
        // The ease-out is 1 - (1 - u)², so at half the run (u 0.5) a petal has already covered
        // 0.75 of the route.
        return 1 - (1 - u) * (1 - u);
    }

    /** Share of the run a petal needs to reach route progress {@code progress}: routeAt's inverse. */
    public static double runAt(double progress) {
        double p = Math.min(1, Math.max(0, progress));
        // This solves p = 1 - (1 - u)² for u; for example, progress 0.75 gives 1 - √0.25 = 0.5.
        return 1 - Math.sqrt(1 - p);
    }

    /** Local point at route progress {@code progress}, measured along the route's length. */
    public static double[] routePoint(Stroke def, double progress) {
        double[][] s = def.samples();
        double[] len = def.lengths();
        // Progress is a share of the total arc length, so equal steps in progress move equal
        // distances however the samples are spaced.
        double want = Math.min(1, Math.max(0, progress)) * len[len.length - 1];
        int i = 1;
        // A linear search for the first cumulative length at or past want. It stops at the last
        // segment so i stays in range, and progress 0 leaves i = 1 with k = 0, the first sample.
        while (i < len.length - 1 && len[i] < want) {
            i++;
        }
        double span = len[i] - len[i - 1];
        // A zero-length segment resolves to its start instead of dividing by zero.
        double k = span > 1e-9 ? (want - len[i - 1]) / span : 0;
        return new double[] {s[i - 1][0] + (s[i][0] - s[i - 1][0]) * k, s[i - 1][1] + (s[i][1] - s[i - 1][1]) * k,
                s[i - 1][2] + (s[i][2] - s[i - 1][2]) * k};
    }

    /** Unit direction of the route at a progress, from a short chord. */
    static double[] routeWay(Stroke def, double progress) {
        // The chord spans 0.02 of progress on each side; at the ends it is clamped to one side but
        // still points along the route. If both points coincide, norm falls back to straight up.
        double[] a = routePoint(def, Math.max(0, progress - 0.02));
        double[] b = routePoint(def, Math.min(1, progress + 0.02));
        return norm(new double[] {b[0] - a[0], b[1] - a[1], b[2] - a[2]});
    }

    /** The petals a stroke emits on one tick: each rides the route at its own lag. */
    public static List<Petal> streamBand(int seed, Stroke def, int tick) {
        List<Petal> out = new ArrayList<>();
        if (tick < def.firstTick() || tick > def.lastTick()) {
            return out;
        }
        for (int k = 0; k < def.perTick(); k++) {
            // The index is tick × 64 + k, which stays unique within a tick while perTick is below
            // 64; the strokes use at most 46.
            int n = tick * 64 + k;
            // Lag is the ticks since emission began, jittered up to one tick earlier and clamped
            // to 0..emit; for example, start 0, tick 2 and a draw of 0.5 give lag 1.5.
            double lag = Math.min(def.emit(), Math.max(0, tick - def.start() + rand(seed, n, 20) - 1));
            // A square root spreads petals evenly over the cross-section.
            double spread = Math.sqrt(rand(seed, n, 21));
            Petal p = new Petal(seed, n, tick, new double[3], new double[3], lag, spread, false);
            p.stroke = def;
            p.theta = 2 * Math.PI * rand(seed, n, 22);
            // x is the petal's place in the swarm, from the head (0) to the tail (1).
            double x = def.emit() > 0 ? lag / def.emit() : 0;
            // Outer and later petals take higher tone indices; for example, spread 0.5 at x 0.5
            // gives shade 0.65, which is tone 1.
            double shade = spread * 0.55 + x * 0.75;
            p.tone = shade < 0.4 ? 0 : shade < 0.8 ? 1 : 2;
            // Head petals are scaled to 1.2× and tail petals to 0.8×.
            p.size *= 1.2 - 0.4 * x;
            // release is the tick at which route progress reaches 1, at least one tick after
            // birth; stroke 0 with lag 1.5 releases at ceil(11.5) = 12.
            p.release = Math.max(tick + 1, (int) Math.ceil(def.start() + lag + def.run()));
            // Life covers the ride plus 8 to 16 ticks of drift; a petal born at 2 and released at
            // 12 lives 18 to 26 ticks.
            p.life = p.release - tick + 8 + (int) Math.round(8 * rand(seed, n, 23));
            // Sampling the body at tick and at tick - 1 gives a previous position and a velocity
            // on the route, so the first frame already moves along it.
            double[] now = strokeBody(p, tick);
            double[] before = strokeBody(p, tick - 1);
            p.x = now[0];
            p.y = now[1];
            p.z = now[2];
            p.ox = before[0];
            p.oy = before[1];
            p.oz = before[2];
            p.vx = now[0] - before[0];
            p.vy = now[1] - before[1];
            p.vz = now[2] - before[2];
            double[] way = routeWay(def, routeAt(def, lag, tick));
            p.hx = way[0];
            p.hy = way[1];
            p.hz = way[2];
            out.add(p);
        }
        return out;
    }

    /** A riding petal's point: on the route, offset around it by its spread and the body width. */
    static double[] strokeBody(Petal p, double t) {
        Stroke def = p.stroke;
        double progress = routeAt(def, p.lag, t);
        double[] on = routePoint(def, progress);
        double[] along = routeWay(def, progress);
        // side is horizontal and across the route. On a vertical stretch the cross product is zero
        // and norm returns (0, 1, 0), which the check below swaps for the x axis.
        double[] side = norm(cross(along, new double[] {0, 1, 0}));
        if (side[1] == 1) {
            side = new double[] {1, 0, 0};
        }
        // lift completes a frame perpendicular to the route, so the offset circles around it.
        double[] lift = cross(side, along);
        // The angle turns 0.2 radians per tick, so the swarm slowly spirals.
        double ang = p.theta + 0.2 * t;
        double c = Math.cos(ang), s = Math.sin(ang);
        // The body opens over the first ticks off the blade.
        double open = 0.25 + 0.75 * Math.min(1, progress / 0.2);
        // width is spread × stroke radius × the body profile at this lag × the opening; for
        // example, spread 1, radius 0.7, profile 1 and fully open give 0.7 blocks.
        double width = p.r * def.radius() * bodyWidth(def.emit() > 0 ? p.lag / def.emit() : 0) * open;
        return new double[] {on[0] + (side[0] * c + lift[0] * s) * width, on[1] + (side[1] * c + lift[1] * s) * width,
                on[2] + (side[2] * c + lift[2] * s) * width};
    }

    // =====================================================================================
    // BLADE BREAK, SHRED AND FREE PETALS
    // =====================================================================================

    /** Petals per blade-break band, and the break petals' hover lifetime range. */
    public static final int BAND_PETALS = 36;
    public static final int BREAK_LIFE_MIN = 40;
    public static final int BREAK_LIFE_MAX = 70;

    /**
     * The petals of band {@code band} (0 = the tip end) of a breaking blade, born at {@code born}:
     * the blade comes apart from the tip toward the guard, one seventh of the steel a band.
     */
    public static List<Petal> breakBand(int seed, Blade blade, int band, int born) {
        List<Petal> out = new ArrayList<>();
        int bands = SenbonzakuraBladeBreak.BANDS;
        double steel = Math.min(1, Math.max(0, blade.steel()));
        // hi and lo bound the band's share of the line from guard (0) to tip (1), spread over the
        // part beyond the hilt share steel. Band 0 ends at the tip (hi = 1), and the last band
        // reaches down to steel.
        double hi = steel + (1 - steel) * (1 - band / (double) bands);
        double lo = steel + (1 - steel) * (1 - (band + 1) / (double) bands);
        double[] b = blade.base(), tip = blade.tip();
        double[] axis = norm(new double[] {tip[0] - b[0], tip[1] - b[1], tip[2] - b[2]});
        for (int k = 0; k < BAND_PETALS; k++) {
            // band × 1000 + k keeps the indices of different bands apart while BAND_PETALS stays
            // under 1000.
            int n = band * 1000 + k;
            double u = lo + (hi - lo) * rand(seed, n, 30);
            double[] pos = new double[3];
            for (int q = 0; q < 3; q++) {
                // Each petal sits at its share u of the line, jittered by up to ±0.06 blocks on
                // each axis.
                pos[q] = b[q] + (tip[q] - b[q]) * u + (rand(seed, n, 31 + q) - 0.5) * 0.12;
            }
            // Off the blade at right angles to it, with a little lift.
            double[] out3 = norm(new double[] {rand(seed, n, 34) - 0.5, rand(seed, n, 35) - 0.5, rand(seed, n, 36) - 0.5});
            // Removing the axis component of a random unit direction leaves a push at right angles
            // to the blade. Its speed is at most sp (0.04 to 0.1), with 0.015 added upward.
            double along = out3[0] * axis[0] + out3[1] * axis[1] + out3[2] * axis[2];
            double sp = 0.04 + 0.06 * rand(seed, n, 37);
            double[] vel = {(out3[0] - along * axis[0]) * sp, (out3[1] - along * axis[1]) * sp + 0.015,
                    (out3[2] - along * axis[2]) * sp};
            // held is true, so freeStep pulls these petals back whenever an anchor is passed to
            // step.
            Petal p = new Petal(seed, n, born, pos, vel, 0, 0, true);
            // Life runs from 40 to 69 ticks, because the floor of 30 × a value below 1 never
            // reaches 30.
            p.life = BREAK_LIFE_MIN + (int) Math.floor((BREAK_LIFE_MAX - BREAK_LIFE_MIN) * rand(seed, n, 38));
            out.add(p);
        }
        return out;
    }

    /** Seed of a shred burst from a position hash and the tick. */
    public static int shredSeed(int positionHash, long tick) {
        // Int arithmetic wraps, and the cast keeps only the tick's low 32 bits, so the result can
        // be any int, negative included.
        return positionHash * 31 + (int) tick * 7919 + 20011;
    }

    /**
     * A shredded projectile's petals: more for larger projectiles ({@code size} in tenths of a
     * block), flung on along its travel and outward.
     */
    public static List<Petal> shredBurst(int seed, double[] at, double[] travel, int born, int size) {
        // Size 5 gives 32 petals within 0.25 blocks; a negative size gives 12 petals and the 0.1
        // floor radius.
        int count = 12 + 4 * Math.max(0, size);
        double radius = Math.max(0.1, size / 20.0);
        List<Petal> out = new ArrayList<>(count);
        for (int n = 0; n < count; n++) {
            // A height e uniform in -1..1, paired with a uniform angle, spreads directions evenly
            // over the sphere.
            double e = rand(seed, n, 50) * 2 - 1, a = rand(seed, n, 51) * Math.PI * 2, s = Math.sqrt(1 - e * e);
            double[] dir = {s * Math.cos(a), e, s * Math.sin(a)};
            double reach = radius * rand(seed, n, 52);
            double sp = 0.06 + 0.12 * rand(seed, n, 53);
            double[] pos = {at[0] + dir[0] * reach, at[1] + dir[1] * reach, at[2] + dir[2] * reach};
            // Velocity keeps 30% of the projectile's travel and adds 0.06 to 0.18 outward and 0.02
            // upward.
            double[] vel = {travel[0] * 0.3 + dir[0] * sp, travel[1] * 0.3 + dir[1] * sp + 0.02,
                    travel[2] * 0.3 + dir[2] * sp};
            Petal p = new Petal(seed, n, born, pos, vel, 0, 0, false);
            // Life runs from 12 to 23 ticks.
            p.life = 12 + (int) Math.floor(12 * rand(seed, n, 54));
            out.add(p);
        }
        return out;
    }

    /** A free petal, drifting from the start on its velocity, drag and the wind. */
    public static Petal free(int seed, int n, int born, double[] pos, double[] vel) {
        Petal p = new Petal(seed, n, born, pos, vel, 0, 0, false);
        // Life runs from 20 to 39 ticks.
        p.life = 20 + (int) Math.floor(20 * rand(seed, n, 60));
        return p;
    }

    // =====================================================================================
    // STEP AND LOOK
    // =====================================================================================

    /**
     * Advances a petal to tick {@code t}: the effect that owns it moves it; a stroke petal rides
     * its route until the route ends; every other petal flies free. {@code anchor} is the live
     * anchor in frame-local space, or null.
     */
    public static void step(int seed, Petal p, int t, double[] anchor) {
        // The old position is saved before any branch moves the petal, so every stepper below
        // interpolates from it.
        p.ox = p.x;
        p.oy = p.y;
        p.oz = p.z;
        // Order matters: a petal carrying both an aura and a stroke follows only the aura. Once
        // rideStroke clears the stroke, a petal with no other field set goes to freeStep from the
        // next tick on.
        if (p.aura != null) {
            SenbonzakuraAuraMotion.stepPetal(seed, p, t);
        } else if (p.gokei != null || p.gokeiDrift) {
            SenbonzakuraGokeiMotion.stepPetal(seed, p, t);
        } else if (p.shroud != null || p.shroudDrift) {
            SenbonzakuraShroudMotion.stepPetal(seed, p, t);
        } else if (p.cut != null) {
            SenbonzakuraShukeiSlashMotion.stepPetal(seed, p, t);
        } else if (p.shukei) {
            SenbonzakuraHakuteikenMotion.stepPetal(seed, p, t);
        } else if (p.thorns != null) {
            SenbonzakuraThornsMotion.stepPetal(seed, p, t);
        } else if (p.well != null) {
            SenbonzakuraThornsMotion.circleStep(seed, p, t);
        } else if (p.vortex != null) {
            SenbonzakuraVortexMotion.stepPetal(seed, p, t);
        } else if (p.bloom) {
            SenbonzakuraReleaseMotion.stepPetal(seed, p, t);
        } else if (p.stroke != null) {
            rideStroke(seed, p, t);
        } else {
            freeStep(seed, p, t, anchor);
        }
    }

    private static void rideStroke(int seed, Petal p, int t) {
        double[] f = flow(seed, p.x, p.y, p.z, t);
        // The wind offset moves 25% of the way toward five times the flow each tick, which smooths
        // it; with flow near 0.08 it settles near 0.4 blocks.
        p.wx += (f[0] * 5 - p.wx) * 0.25;
        p.wy += (f[1] * 5 - p.wy) * 0.25;
        p.wz += (f[2] * 5 - p.wz) * 0.25;
        // Position is set rather than integrated: it is the route point plus the wind offset.
        // Velocity is the resulting step, ready for free flight after release.
        double[] at = strokeBody(p, t);
        double x = at[0] + p.wx, y = at[1] + p.wy, z = at[2] + p.wz;
        p.vx = x - p.x;
        p.vy = y - p.y;
        p.vz = z - p.z;
        p.x = x;
        p.y = y;
        p.z = z;
        double[] way = routeWay(p.stroke, routeAt(p.stroke, p.lag, t));
        // Each tick the heading moves 90% of the way toward the route direction and is then
        // renormalised; a near-zero result keeps the old heading.
        double hx = p.hx + (way[0] - p.hx) * 0.9, hy = p.hy + (way[1] - p.hy) * 0.9, hz = p.hz + (way[2] - p.hz) * 0.9;
        double l = Math.sqrt(hx * hx + hy * hy + hz * hz);
        if (l > 1e-6) {
            p.hx = hx / l;
            p.hy = hy / l;
            p.hz = hz / l;
        }
        if (t >= p.release) {
            // The route is done: the petal drifts on with damped speed.
            p.stroke = null;
            // Only 30% of the last route step is kept as the velocity that freeStep starts from.
            p.vx *= 0.3;
            p.vy *= 0.3;
            p.vz *= 0.3;
        }
    }

    private static void freeStep(int seed, Petal p, int t, double[] anchor) {
        double[] f = flow(seed, p.x, p.y, p.z, t);
        // Drag is applied first, then the wind push; the vertical component also loses FALL each
        // tick.
        p.vx = p.vx * DRAG + f[0] * PUSH;
        p.vy = p.vy * DRAG + f[1] * PUSH - FALL;
        p.vz = p.vz * DRAG + f[2] * PUSH;
        if (p.tethered && anchor != null) {
            // Blade-break petals hang around their wielder: past the range they are drawn back
            // toward his chest and drift around him instead of falling away.
            double dx = anchor[0] - p.x, dy = anchor[1] + 1.2 - p.y, dz = anchor[2] - p.z;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (d > TETHER_RANGE) {
                // The pull grows from 0 at TETHER_RANGE to TETHER at twice the range; at d = 3.75,
                // k = 0.012 × 0.5 = 0.006. Adding FALL back cancels this tick's fall while the
                // petal is pulled.
                double k = TETHER * Math.min(1, (d - TETHER_RANGE) / TETHER_RANGE);
                p.vx += dx / d * k;
                p.vy += dy / d * k + FALL;
                p.vz += dz / d * k;
            }
        }
        p.x += p.vx;
        p.y += p.vy;
        p.z += p.vz;
        // The heading follows the velocity; a nearly still petal keeps its last heading.
        double l = Math.sqrt(p.vx * p.vx + p.vy * p.vy + p.vz * p.vz);
        if (l > 1e-6) {
            p.hx = p.vx / l;
            p.hy = p.vy / l;
            p.hz = p.vz / l;
        }
    }

    /**
     * How a petal looks at an age: its tone picks a row of {@link #FLUTTER} frames, a steady
     * petal keeps its frame and the others flutter at their own rate; it grows in over
     * {@link #GROW} ticks and shrinks to nothing from its fade age (or over the last {@link #FADE}
     * ticks) to the end of its life.
     */
    public static Look look(int seed, Petal p, int age) {
        // Tone is clamped to 0..2 so the frame stays within the 18 sprites.
        int tone = Math.min(2, Math.max(0, p.tone));
        int flutter;
        if (p.steady) {
            flutter = Math.min(FLUTTER - 1, Math.max(0, p.steadyFrame));
        } else {
            // Each petal flutters at 0.35 to 0.8 frames per tick from its own starting frame, so
            // petals born together stay out of phase.
            double rate = 0.35 + 0.45 * rand(seed, p.n, 10);
            flutter = (int) Math.floor(age * rate + FLUTTER * rand(seed, p.n, 11)) % FLUTTER;
        }
        // Grow-in: age 0 gives 1/3 scale, age 1 gives 2/3, and later ages full size.
        double scale = age < GROW ? (age + 1.0) / (GROW + 1.0) : 1.0;
        int fadeFrom = p.fadeFrom >= 0 ? p.fadeFrom : p.life - FADE;
        if (age >= fadeFrom) {
            // The span is at least 1, so a fade age at or past the life cannot divide by zero. By
            // default, life 40 fades from age 34 over 6 ticks, and age 37 is at half scale.
            int span = Math.max(1, p.life - fadeFrom);
            scale *= Math.max(0, 1 - (age - fadeFrom) / (double) span);
        }
        // The frame is the tone row × 6 plus the flutter; the mirror is fixed per petal.
        return new Look(tone * FLUTTER + flutter, scale, rand(seed, p.n, 12) < 0.5);
    }

    // =====================================================================================
    // MATH
    // =====================================================================================

    /** A Catmull-Rom curve through the route's points, sampled densely. */
    static double[][] spline(double[][] pts) {
        // 16 samples per segment, so a 5-point route gives 4 × 16 + 1 = 65 samples.
        int per = 16;
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i + 1 < pts.length; i++) {
            // The end segments reuse the end point as their missing outer neighbour.
            double[] p0 = pts[Math.max(0, i - 1)], p1 = pts[i], p2 = pts[i + 1], p3 = pts[Math.min(pts.length - 1, i + 2)];
            for (int j = 0; j < per; j++) {
                double u = j / (double) per, u2 = u * u, u3 = u2 * u;
                double[] at = new double[3];
                for (int q = 0; q < 3; q++) {
                    // At u = 0 this equals p1, so the curve passes through every route point.
                    at[q] = 0.5 * (2 * p1[q] + (-p0[q] + p2[q]) * u + (2 * p0[q] - 5 * p1[q] + 4 * p2[q] - p3[q]) * u2
                            + (-p0[q] + 3 * p1[q] - 3 * p2[q] + p3[q]) * u3);
                }
                out.add(at);
            }
        }
        // u never reaches 1 inside the loop, so the final point is added on its own.
        out.add(pts[pts.length - 1].clone());
        return out.toArray(new double[0][]);
    }

    private static double dist(double[] a, double[] b) {
        double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    private static double[] norm(double[] a) {
        double l = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
        // Near-zero vectors become straight up rather than NaN, which strokeBody relies on to
        // detect a vertical route.
        return l > 1e-9 ? new double[] {a[0] / l, a[1] / l, a[2] / l} : new double[] {0, 1, 0};
    }
}
