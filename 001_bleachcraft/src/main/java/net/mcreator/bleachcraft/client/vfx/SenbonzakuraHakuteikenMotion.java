package net.mcreator.bleachcraft.client.vfx;

import static net.mcreator.bleachcraft.client.vfx.SenbonzakuraPetalMotion.rand;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.bleachcraft.client.vfx.SenbonzakuraPetalMotion.Petal;

/**
 * Motion for the Senbonzakura Hakuteiken effect: feathers streaming along two
 * mirrored parametric wing sheets, a ring of halo motes and wing sparks while
 * the mode is open, plus the strike, open-burst and shatter petal sets.
 */
public final class SenbonzakuraHakuteikenMotion {

    // ---- the wings, as parametric sheets: u root->tip along the edges, v leading->trailing edge ----
    public static final double[][] LEAD_EDGE = {{+0.28,1.55,+0.28}, {+1.15,3.85,+0.55}, {+3.70,4.20,+0.95}};
    public static final double[][] TRAIL_EDGE = {{+0.12,0.82,-0.42}, {+1.90,0.55,+0.55}, {+3.60,2.20,+0.95}};
    public static final double[] PIVOT = {+0.28, 1.55, +0.28};
    public static final double BULGE = 0.60, THICK = 0.14;
    /** Feather-fingers along the trailing edge and across the tip. */
    public static final int FINGERS = 7, TIP_FINGERS = 4;
    public static final double FINGER = 0.55;
    /** Wing feathers per side per tick, and their drift along the wing per tick. */
    public static final int WING_RATE = 20;
    public static final double FLOW = 0.022;
    /** Peeling: share of feathers near the trailing edge that drift off mid-flight. */
    public static final double PEEL = 0.40, PEEL_EDGE = 0.82;
    /** Share of sash feathers, born near the root at the trailing edge. */
    public static final double SASH = 0.20;
    /** Size scale of the wing feathers. */
    public static final double WISP = 3.2;
    /** The one resting motion: a faint wingbeat, scaled by the unfold. */
    public static final double BEAT = 0.06;
    public static final int BEAT_PERIOD = 70;
    /** The halo ring of bloom motes hanging in the air. */
    public static final double[] HALO = {0.0, 2.95, 0.55};
    public static final double HALO_R = 0.95, HALO_W = 0.05, HALO_SPIN = 0.02;
    public static final double MOTE = 1.6;
    public static final int HALO_RATE = 8, HALO_LIFE = 26;
    public static final int SPARK_RATE = 2, SPARK_LIFE = 26;
    public static final double SPARK = 1.4;
    /** Free flight and release. */
    public static final double DRAG = 0.90, FALL = 0.006, SCATTER = 0.09, BACK = 0.20, JITTER = 0.30;
    /** Afterlife window for everything released at a window end. */
    public static final int AFTER_MIN = 12, AFTER_MAX = 30;
    /** Strike feathers: the trail along the sweep and the impact shell. */
    public static final int TRAIL = 140, IMPACT = 72;
    public static final double IMPACT_SPEED = 0.35;
    /** The shatter: feathers scatter along the hand-to-tip line. */
    public static final int SHATTER = 160;
    public static final double SHATTER_SPEED = 0.22, GLITTER = 0.25;
    public static final double[] HAND = {0.30, 1.15, -0.45}, TIP = {0.10, 0.55, -1.45};
    /** The open burst: a ring of blossoms flung outward around the body. */
    public static final int BURST = 260;
    public static final double BURST_SPEED = 0.90, BURST_Y = 1.2;
    /** Unfold ticks. */
    public static final int OPEN = 12;

    private SenbonzakuraHakuteikenMotion() {}

    public static final class Mode { public final int open; public int end = Integer.MAX_VALUE; public Mode(int o){open=o;} }

    /** s: side; u0: start along the wing; v: 0 = leading edge, 1 = trailing edge; w: thickness offset. */
    public record Wing(int s, double u0, double v, double w, int born) {}
    public record Halo(double a0, double r, int born) {}

    /** Unfold over OPEN ticks from the open tick, smoothstepped. */
    public static double openness(int open, double t) { return ease((t - open) / OPEN); }

    /** Point on the wing sheet at (u, v) with thickness offset w, folded by openness k. */
    static double[] sheet(double u, double v, double w, double k) {
        double[] l = bez(LEAD_EDGE, u), tr = bez(TRAIL_EDGE, u);
        double[] p = mix(l, tr, v);
        // The bulge pushes the middle of the chord outward in x (sin(pi v) is 0 at both edges) and
        // fades toward the tip as (1 - u)^2, so the root bulges most.
        p[0] += BULGE * Math.sin(Math.PI * v) * (1 - u) * (1 - u);
        // Feather teeth along the trailing edge and across the tip.
        double[] chord = norm(new double[]{tr[0]-l[0], tr[1]-l[1], tr[2]-l[2]});
        // The cubed, clamped sine gives FINGERS narrow teeth along u. They only appear for v
        // between 0.72 and 1, near the trailing edge, and stick out along the chord.
        double finger = Math.pow(Math.max(0, Math.sin(u * Math.PI * FINGERS + 0.5)), 3) * smooth(0.72, 1.0, v);
        // The lead-edge point 0.05 back gives the local direction of the edge at u, used to aim
        // the tip fingers outward.
        double[] back = bez(LEAD_EDGE, Math.max(0, u - 0.05));
        double[] tipDir = norm(mix(new double[]{l[0]-back[0],l[1]-back[1],l[2]-back[2]}, chord, v));
        // TIP_FINGERS teeth across v, active only for u past 0.82, pointing out past the tip.
        double tipFinger = Math.pow(Math.max(0, Math.sin(v * Math.PI * TIP_FINGERS)), 3) * smooth(0.82, 1.0, u);
        for (int q = 0; q < 3; q++) p[q] += chord[q] * FINGER * finger + tipDir[q] * FINGER * tipFinger;
        p[2] += w * THICK;
        // Fold about the pivot: closed wings are rotated down and shrunk,
        // opening turns them back and scales them to full size.
        double fold = (1 - k) * 0.9;
        double c = Math.cos(-fold), s = Math.sin(-fold);
        double sc = 0.2 + 0.8 * k;
        double x = (p[0]-PIVOT[0]) * sc, y = (p[1]-PIVOT[1]) * sc;
        return new double[]{PIVOT[0]+x*c-y*s, PIVOT[1]+x*s+y*c, PIVOT[2]+(p[2]-PIVOT[2])*sc};
    }

    /** Wing point for side s: the sheet rocked about the pivot by the wingbeat, mirrored in x. */
    public static double[] wingAt(int s, double u, double v, double w, double t, double k) {
        double[] p = sheet(u, v, w, k);
        // The wingbeat angle is at most BEAT rad with a BEAT_PERIOD-tick cycle, and it is zero
        // while the wings are still closed.
        double b = BEAT * Math.sin(2 * Math.PI * t / BEAT_PERIOD) * k;
        double c = Math.cos(b), sn = Math.sin(b);
        double x = p[0] - PIVOT[0], y = p[1] - PIVOT[1];
        // Mirroring multiplies x by s after the rotation, so side -1 is the reflection of side +1
        // across x = 0.
        return new double[]{s * (PIVOT[0] + x*c - y*sn), PIVOT[1] + x*sn + y*c, p[2]};
    }

    /** Everything emitted for tick t while the mode is open: wing feathers, halo motes and sparks. */
    public static List<Petal> births(int seed, Mode m, int t) {
        List<Petal> out = new ArrayList<>();
        // Nothing is emitted before the open tick or from the end tick onward.
        if (t < m.open || t >= m.end) return out;
        for (int s : new int[]{-1, 1})
            for (int k = 0; k < WING_RATE; k++) out.add(wisp(seed, m, t, s, k));
        for (int k = 0; k < HALO_RATE; k++) out.add(mote(seed, m, t, k));
        for (int k = 0; k < SPARK_RATE; k++) out.add(spark(seed, m, t, k));
        return out;
    }

    /** One wing feather: born on the sheet and carried along it until it peels off or reaches the tip. */
    static Petal wisp(int seed, Mode m, int t, int s, int k) {
        // Id spaces: each tick gets 64 slots, left wing in 0..19 and right wing in 32..51, so ids
        // stay distinct only while WING_RATE stays at or below 32.
        int n = t * 64 + (s > 0 ? 32 : 0) + k;
        boolean sash = rand(seed, n, 210) < SASH;
        // Sash feathers start in the first SASH share of the wing length near the trailing edge.
        // The others spread over u in [0, 0.9), with the exponent 1.15 biasing them slightly
        // toward the root.
        double u0 = sash ? SASH * rand(seed, n, 200) : 0.9 * Math.pow(rand(seed, n, 200), 1.15);
        double v  = sash ? 0.85 + 0.15 * rand(seed, n, 201) : rand(seed, n, 201);
        double w  = rand(seed, n, 202) * 2 - 1;
        // Ticks needed to ride from u0 to the tip at FLOW per tick; for example u0 = 0.45 gives
        // ceil(0.55 / 0.022) = 25.
        int travel = (int) Math.ceil((1 - u0) / FLOW);          // wing -> free
        // Feathers near the trailing edge may peel off early; the rest ride to the tip.
        int peel = (v > PEEL_EDGE && rand(seed, n, 203) < PEEL)
                ? Math.max(1, (int) Math.floor(travel * rand(seed, n, 204))) : travel;
        double[] at = wingAt(s, u0, v, w, t, openness(m.open, t));
        double[] before = wingAt(s, u0, v, w, t - 1, openness(m.open, t - 1));
        Petal p = new Petal(seed, n, t, at, new double[3], 0, 0, false);
        p.shukei = true;
        p.wing = new Wing(s, u0, v, w, t);
        p.clock = m;
        p.release = t + peel;
        // Lives through its ride plus the afterlife.
        p.life = peel + AFTER_MIN + (int) Math.round((AFTER_MAX - AFTER_MIN) * rand(seed, n, 205));
        // Larger toward the leading edge.
        p.size *= WISP * (0.75 + 0.5 * rand(seed, n, 206)) * (0.8 + 0.4 * (1 - v));
        p.tone = u0 < 0.12 && rand(seed, n, 207) < 0.3 ? 2 : (v > 0.6 && rand(seed, n, 208) < 0.25 ? 1 : 0);
        p.steady = true;
        p.steadyFrame = rand(seed, n, 209) < 0.3 ? 1 : 0;
        // The previous position is taken from the wing at t - 1, so the first frame already has a
        // heading along the flow instead of a zero vector.
        p.ox = before[0]; p.oy = before[1]; p.oz = before[2];
        double[] h = norm(new double[]{at[0]-before[0], at[1]-before[1], at[2]-before[2]});
        p.hx = h[0]; p.hy = h[1]; p.hz = h[2];
        return p;
    }

    /** Halo mote at ring angle a, blooming outward with the openness. */
    static double[] haloAt(double a, double r, double k) {
        // The ring radius grows from 30% to full as the wings open.
        double rr = r * (0.3 + 0.7 * k);
        return new double[]{HALO[0] + Math.cos(a) * rr, HALO[1] + Math.sin(a) * rr, HALO[2]};
    }

    /** Halo mote: circles the ring until released, then flies free. */
    static Petal mote(int seed, Mode m, int t, int k) {
        // Halo ids start at 100000 with 16 per tick; they stay apart from wing ids only while t *
        // 64 stays below 100000, that is, for about 1562 ticks.
        int n = 100000 + t * 16 + k;
        double a0 = rand(seed, n, 210) * Math.PI * 2;
        double r = HALO_R + (rand(seed, n, 211) - 0.5) * 2 * HALO_W;
        Petal p = new Petal(seed, n, t, haloAt(a0, r, openness(m.open, t)), new double[3], 0, 0, false);
        p.shukei = true;
        p.halo = new Halo(a0, r, t);
        p.clock = m;
        p.release = t + HALO_LIFE;
        p.life = 30;
        p.size *= MOTE * (0.8 + 0.4 * rand(seed, n, 212));
        p.tone = 0;
        p.steady = true;
        p.steadyFrame = 3;
        // The previous position is set one spin step back on the ring, matching the motion
        // stepPetal gives each tick.
        double[] before = haloAt(a0 - HALO_SPIN, r, openness(m.open, t - 1));
        p.ox = before[0]; p.oy = before[1]; p.oz = before[2];
        p.hx = -Math.sin(a0); p.hy = Math.cos(a0); p.hz = 0;
        return p;
    }

    /** Wing spark: a glint near a random point of this tick's wing, rising slowly. */
    static Petal spark(int seed, Mode m, int t, int k) {
        // Spark ids start at 200000 with 8 per tick; SPARK_RATE must stay at or below 8 so that
        // neighbouring ticks do not share ids.
        int n = 200000 + t * 8 + k;
        int s = rand(seed, n, 220) < 0.5 ? -1 : 1;
        double[] at = wingAt(s, rand(seed, n, 221), rand(seed, n, 222), 0, t, openness(m.open, t));
        double[] pos = {at[0] + (rand(seed, n, 223) - 0.5) * 0.8,
                        at[1] + (rand(seed, n, 224) - 0.5) * 0.8, at[2] + 0.2};
        Petal p = new Petal(seed, n, t, pos, new double[]{0, 0.02 + 0.02 * rand(seed, n, 225), 0}, 0, 0, false);
        p.shukei = true;
        p.spark = true;
        p.clock = m;
        p.life = SPARK_LIFE;
        p.size *= SPARK;
        p.tone = 0;
        p.steady = true;
        p.steadyFrame = rand(seed, n, 226) < 0.5 ? 3 : 5;
        return p;
    }

    /** Advances a petal one tick: riders follow their wing or halo, released ones get a push
        outward from the body, free ones drift with drag, fall and the shared flow field. */
    static void stepPetal(int seed, Petal p, int t) {
        Mode m = p.clock;
        // A mode with no clock never ends; end stays at Integer.MAX_VALUE until the mode is
        // closed.
        boolean ended = m != null && t >= m.end;
        // Riders follow their path only until release or the mode end. After that they fall
        // through to the release branch once, which clears wing and halo so later ticks take the
        // free-flight branch.
        if (p.wing != null && !ended && t < p.release) {
            Wing g = p.wing;
            // u is not clamped, but release comes at or before u reaches 1 (travel ticks), so a
            // wing feather never rides past the tip.
            double u = g.u0 + FLOW * (t - g.born);
            move(p, wingAt(g.s, u, g.v, g.w, t, openness(m.open, t)));
            // The velocity set by move is the step along the path, so the heading follows the
            // wing.
            double[] h = norm(new double[]{p.vx, p.vy, p.vz});
            p.hx = h[0]; p.hy = h[1]; p.hz = h[2];
            return;
        } else if (p.halo != null && !ended && t < p.release) {
            Halo h = p.halo;
            double a = h.a0 + HALO_SPIN * (t - h.born);
            move(p, haloAt(a, h.r, openness(m.open, t)));
            p.hx = -Math.sin(a); p.hy = Math.cos(a); p.hz = 0;
            return;
        } else if (p.wing == null && p.halo == null) {
            // Free flight: drag, fall (sparks rise slightly) and the shared flow field.
            p.vx *= DRAG; p.vy = p.vy * DRAG - (p.spark ? -0.001 : FALL); p.vz *= DRAG;
            double[] f = SenbonzakuraPetalMotion.flow(seed, p.x, p.y, p.z, t);
            p.vx += f[0] * 0.015; p.vy += f[1] * 0.015; p.vz += f[2] * 0.015;
        } else {                       // released: push out from the body core, harder once the mode has ended
            // The push points away from a core at height 1.5 on the body axis; norm falls back to
            // straight up when a petal sits exactly on it.
            double[] outw = norm(new double[]{p.x, p.y - 1.5, p.z});
            double back = ended ? BACK * (0.4 + rand(seed, p.n, 230)) : 0.02;
            double kick = ended ? SCATTER : 0.04, jitter = ended ? JITTER : 0.06;
            p.vx = p.vx * 0.5 + outw[0] * kick + (rand(seed, p.n, 231) - 0.5) * jitter;
            p.vy = p.vy * 0.5 + outw[1] * kick + 0.02 + (rand(seed, p.n, 232) - 0.5) * jitter * 0.8;
            p.vz = p.vz * 0.5 + outw[2] * kick + back + (rand(seed, p.n, 233) - 0.5) * jitter;
            // Only when the mode ends is life shortened to an afterlife counted from now; a
            // natural release keeps the life set at birth.
            if (ended) p.life = Math.min(p.life, (t - p.born) + AFTER_MIN
                    + (int) Math.round((AFTER_MAX - AFTER_MIN) * rand(seed, p.n, 234)));
            p.wing = null;
            p.halo = null;             // now free
            // Released petals stop using their fixed frame and animate freely.
            p.steady = false;
        }
        p.x += p.vx; p.y += p.vy; p.z += p.vz;
        // Sparks keep the heading they were given, so their glint does not turn as they drift.
        if (!p.spark) { double[] h = norm(new double[]{p.vx, p.vy, p.vz}); p.hx = h[0]; p.hy = h[1]; p.hz = h[2]; }
    }

    private static void move(Petal p, double[] at) {
        p.vx = at[0]-p.x; p.vy = at[1]-p.y; p.vz = at[2]-p.z;
        p.x = at[0]; p.y = at[1]; p.z = at[2];
    }

    /** Strike: feathers along the from→to sweep with a slight up-drift, plus an impact shell at hit if given. */
    public static List<Petal> strikeFeathers(int seed, int cut, double[] from, double[] to, double[] hit) {
        List<Petal> out = new ArrayList<>();
        for (int n = 0; n < TRAIL; n++) {
            double u = rand(seed, n, 180);                           // along the arc
            // u is below 1, so floor(u * 2) is 0 or 1, giving births on cut or cut + 1.
            int born = cut + (int) Math.floor(u * 2);                // born over two ticks
            double[] pos = new double[3];
            // The added 1.1 in y lifts the trail from the given line up to about body height.
            for (int q = 0; q < 3; q++) pos[q] = from[q] + (to[q]-from[q]) * u + (rand(seed, n, 181+q)-0.5) * 0.5 + (q == 1 ? 1.1 : 0.0);
            double a = rand(seed, n, 184) * Math.PI * 2, sp = 0.02 + 0.05 * rand(seed, n, 185);
            Petal p = new Petal(seed, 300000 + n, born, pos,
                    new double[]{Math.cos(a) * sp, 0.02 + 0.03 * rand(seed, n, 186), Math.sin(a) * sp}, 0, 0, false);
            p.shukei = true;
            p.size *= 2.0;
            p.tone = rand(seed, n, 187) < 0.6 ? 0 : 1;
            p.life = 16 + (int) Math.floor(20 * rand(seed, n, 188));
            out.add(p);
        }
        if (hit != null) for (int n = 0; n < IMPACT; n++) {
            // u is the sine of the elevation, taken uniformly so the shell covers the sphere
            // evenly. Scaling by 0.7 and adding 0.3 keeps most directions pointing up.
            double u = rand(seed, n, 190) * 2 - 1;                   // sphere of directions, biased upward
            double a = rand(seed, n, 191) * Math.PI * 2;
            double s = Math.sqrt(1 - u * u), sp = IMPACT_SPEED * (0.4 + rand(seed, n, 192));
            double[] dir = {s * Math.cos(a), u * 0.7 + 0.3, s * Math.sin(a)};
            // hit is cloned because every impact petal starts at that point and moves its own
            // position.
            Petal p = new Petal(seed, 400000 + n, cut + 1, hit.clone(),
                    new double[]{dir[0] * sp, dir[1] * sp, dir[2] * sp}, 0, 0, false);
            p.shukei = true;
            p.size *= 2.4;
            p.tone = rand(seed, n, 193) < 0.5 ? 0 : 1;
            p.life = 14 + (int) Math.floor(16 * rand(seed, n, 194));
            out.add(p);
        }
        return out;
    }

    /** Open burst: a ring of blossoms around the body, flung outward at tick at. */
    public static List<Petal> openBurst(int seed, int at) {
        List<Petal> out = new ArrayList<>();
        for (int n = 0; n < BURST; n++) {
            // Each petal is jittered within its own 1/BURST slice of the circle, so no gaps or
            // clumps form.
            double a = (n + rand(seed, n, 250)) / BURST * Math.PI * 2;   // evenly spread around the ring
            double r = 0.35 + 0.25 * rand(seed, n, 251);
            double[] pos = {Math.cos(a) * r, BURST_Y + (rand(seed, n, 252) - 0.5) * 1.2, Math.sin(a) * r};
            double sp = BURST_SPEED * (0.55 + 0.45 * rand(seed, n, 253));
            // up lies in [-0.0875, 0.1625], so about two thirds of the petals lean upward.
            double up = (rand(seed, n, 254) - 0.35) * 0.25;          // mostly out, slightly up
            Petal p = new Petal(seed, 600000 + n, at, pos,
                    new double[]{Math.cos(a) * sp, up * sp, Math.sin(a) * sp}, 0, 0, false);
            p.shukei = true;
            p.size *= 2.8;
            p.tone = rand(seed, n, 255) < 0.75 ? 0 : 1;
            p.life = 12 + (int) Math.floor(14 * rand(seed, n, 256));
            out.add(p);
        }
        return out;
    }

    /** Shatter: feathers scatter from the whole hand-to-tip line, some of them as still glitter. */
    public static List<Petal> shatterFeathers(int seed, int at) {
        List<Petal> out = new ArrayList<>();
        for (int n = 0; n < SHATTER; n++) {
            double u = rand(seed, n, 240);
            double[] pos = mix(HAND, TIP, u);
            for (int q = 0; q < 3; q++) pos[q] += (rand(seed, n, 241 + q) - 0.5) * 0.12;
            double a = rand(seed, n, 244) * Math.PI * 2, e = rand(seed, n, 245) * 2 - 1;
            double s = Math.sqrt(1 - e * e), sp = SHATTER_SPEED * (0.3 + rand(seed, n, 246));
            Petal p = new Petal(seed, 500000 + n, at, pos,
                    new double[]{s * Math.cos(a) * sp, (e * 0.6 + 0.35) * sp, s * Math.sin(a) * sp}, 0, 0, false);
            p.shukei = true;
            boolean glitter = rand(seed, n, 247) < GLITTER;
            p.size *= glitter ? 1.4 : 2.2;
            p.tone = rand(seed, n, 248) < 0.7 ? 0 : 1;
            p.life = 16 + (int) Math.floor(20 * rand(seed, n, 249));
            if (glitter) {
                // Glitter is drawn as a spark on a fixed frame.
                p.spark = true;
                p.steady = true;
                p.steadyFrame = 3;
            }
            out.add(p);
        }
        return out;
    }

    /**
     * Smoothstep clamped to [0, 1]; inputs outside give exactly 0 or 1.
     */
    private static double ease(double u) { u = Math.min(1, Math.max(0, u)); return u * u * (3 - 2 * u); }
    private static double smooth(double a, double b, double x) { return ease((x - a) / (b - a)); }
    /**
     * Quadratic Bezier through three control points; the middle point pulls the curve but is not
     * on it.
     */
    private static double[] bez(double[][] pts, double u) {
        double w = 1 - u, o[] = new double[3];
        for (int q = 0; q < 3; q++) o[q] = w*w*pts[0][q] + 2*w*u*pts[1][q] + u*u*pts[2][q];
        return o;
    }
    private static double[] mix(double[] a, double[] b, double k) {
        return new double[]{a[0]+(b[0]-a[0])*k, a[1]+(b[1]-a[1])*k, a[2]+(b[2]-a[2])*k};
    }
    private static double[] norm(double[] a) {
        double l = Math.sqrt(a[0]*a[0]+a[1]*a[1]+a[2]*a[2]);
        // A zero-length vector maps to straight up rather than dividing by zero.
        return l > 1e-9 ? new double[]{a[0]/l, a[1]/l, a[2]/l} : new double[]{0, 1, 0};
    }

}
