/*
 * Builds a seeded ring of sword slots that circles an origin and gives each sword's pose for any
 * tick. Formation is the shared state: call() adds Call entries, ikka() stores the launch tick,
 * launch() stores the target, and pose() reads all of them for a sword index and tick. Poses
 * follow a fixed order of stages: forming, resting and spinning, optional single calls that fly,
 * stick and re-form, then either the Senkei launch or a timed fade-out. Random choices come from
 * SenbonzakuraPetalMotion.rand, keyed by the formation seed, the sword index and a fixed salt, so
 * each stage draws its own values.
 */
package net.mcreator.bleachcraft.client.vfx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.IntFunction;

public final class SenbonzakuraSenkeiMotion {

    private SenbonzakuraSenkeiMotion() {}

    /** Sword world-length at a captured move-scale, capped so a giant scale never turns it into one fat blade. */
    public static double size(double moveScale) {
        // Only clamps from above, so a scale of 2 returns 2 and any scale over the cap returns the
        // cap.
        return Math.min(moveScale, 3.8333333333333335);
    }

    /**
     * ROWS times PER_ROW gives 480 swords, indexed row by row, so index i sits in row i / 120.
     */
    public static final int ROWS     = 4;
    public static final int PER_ROW  = 120;
    public static final double RADIUS = 12;
    public static final double SPIN  = 0.012;
    public static final double SWORD = 2.2;
    /**
     * One height per row, since slot() indexes this by row, so it needs at least ROWS entries.
     */
    public static final double[] ROW_Y  = { 1.5, 4.2, 6.9, 9.6 };
    public static final int FORM     = 24;
    public static final int ROW_LAG  = 2;
    public static final int FORM_STEPS = 4;
    public static final double RISE  = 0.6;
    /**
     * Ticks before a resting sword ends, plus a per-sword random extra below END.
     */
    public static final int DURATION = 400;
    public static final int END      = 12;
    public static final int CALL_FIRST   = 34;
    public static final int CALL_GAP_MIN = 6;
    public static final int CALL_GAP_MAX = 10;
    public static final int CALL_AIM     = 5;
    public static final int CALL_FLY_MIN = 3;
    public static final int CALL_FLY_MAX = 10;
    public static final int CALL_STICK   = 10;
    public static final int REFORM       = 30;
    public static final double CALL_PULL  = 1.2;
    public static final double PIERCE     = 1.0;
    public static final double CALL_SPEED = 2.5;
    public static final int IKKA_AIM         = 14;
    public static final int LAUNCH_SPREAD    = 6;
    public static final int IKKA_ACCEL       = 4;
    public static final double IKKA_PULL     = 0.6;
    public static final double IKKA_SPEED    = 2.4;
    public static final double IKKA_SCATTER  = 0.45;
    public static final double GLINT         = 0.04;
    public static final int SCATTER          = 8;
    public static final double RADIUS_MAX = 46;

    /** One sword i called down at tick c onto a captured mark, taking fly frames to get there. */
    public record Call(int i, int c, double[] mark, int fly) {}

    /**
     * Mutable where the choreography changes at run time: calls grows, ikka stays -1 until a
     * launch starts, and mark stays null until launch() supplies a target.
     */
    public static final class Formation {
        public final int seed;
        public final double yaw, radius, spin;
        public final int rows, perRow, form;
        public final double scale;
        public int duration;
        public final double[] rowY;
        public final List<Call> calls = new ArrayList<>();
        public int ikka = -1;
        public double[] mark;

        Formation(int seed, double yaw, double radius, int rows, int perRow,
                  double[] rowY, double spin, int form, int duration, double scale) {
            this.seed = seed; this.yaw = yaw; this.radius = radius; this.rows = rows; this.perRow = perRow;
            this.rowY = rowY; this.spin = spin; this.form = form; this.duration = duration; this.scale = scale;
        }

        public int count() { return rows * perRow; }
    }

    public static Formation senkei(int seed, double yaw) {
        return senkei(seed, yaw, 1.0);
    }

    public static Formation senkei(int seed, double yaw, double scale) {
        return new Formation(seed, yaw, RADIUS, ROWS, PER_ROW, ROW_Y, SPIN, FORM, DURATION, scale);
    }

    /**
     * Odd rows are shifted half a slot, so rows interleave; i = 121 is row 1, k = 1, so it sits at
     * (1 + 0.5) / 120 of a turn past yaw + PI / 2.
     */
    static double slotAngle(Formation f, int i) {
        int row = i / f.perRow;
        int k = i % f.perRow;
        return f.yaw + Math.PI / 2 + (k + (row % 2) * 0.5) / f.perRow * (Math.PI * 2);
    }

    /**
     * Tick a sword first appears, growing outward both ways from k = 0: k = 0 gives 0, k = 30
     * gives 12, k = 60 gives 24, and each row adds another ROW_LAG ticks.
     */
    public static int formAt(Formation f, int i) {
        int row = i / f.perRow;
        int k = i % f.perRow;
        double off = (double) Math.min(k, f.perRow - k) / (f.perRow / 2.0);
        return (int) Math.floor(off * f.form) + row * ROW_LAG;
    }

    /**
     * Even rows turn one way and odd rows the other at spin radians per tick, so after 100 ticks a
     * row has turned 1.2 rad; the result is relative to the formation origin and is not scaled.
     */
    public static double[] slot(Formation f, int i, double t) {
        int row = i / f.perRow;
        double a = slotAngle(f, i) + ((row % 2) == 1 ? -1 : 1) * f.spin * t;
        return new double[] { Math.cos(a) * f.radius, f.rowY[row], Math.sin(a) * f.radius };
    }

    /**
     * Growth ramp over the first FORM_STEPS ticks after a sword appears: 0 before it, 0.35, 0.6
     * and 0.85 at ages 0 to 2, then full size.
     */
    static double formScale(int age) {
        if (age < 0) return 0.0;
        if (age >= FORM_STEPS) return 1.0;
        double[] s = { 0.35, 0.6, 0.85, 1.0 };
        return s[age];
    }

    /**
     * Moves the slot CALL_PULL units horizontally toward the ring's center, because h is the
     * flattened negated slot position.
     */
    static double[] pulledOut(Formation f, int i, int c) {
        double[] b = slot(f, i, c);
        double[] h = norm(new double[] { -b[0], 0, -b[2] });
        return new double[] { b[0] + h[0] * CALL_PULL, b[1] + h[1] * CALL_PULL, b[2] + h[2] * CALL_PULL };
    }

    /** Frames a called sword flies: distance from its pulled-out spot to the mark over CALL_SPEED, clamped. */
    public static int callFly(Formation f, int i, int c, double[] mark) {
        double[] from = pulledOut(f, i, c);
        double[] d = norm(sub(mark, from));
        // Aims a small fixed amount short of the mark along the flight line, the same point
        // poseRest uses as center.
        double[] center = { mark[0] + d[0] * -0.10000000000000009, mark[1] + d[1] * -0.10000000000000009, mark[2] + d[2] * -0.10000000000000009 };
        // A 20-unit flight gives ceil(20 / 2.5) = 8 frames, 30 units would give 12 but is clamped
        // to 10, and 5 units gives 2 but is raised to 3.
        int fly = (int) Math.ceil(len(sub(center, from)) / CALL_SPEED);
        return Math.min(CALL_FLY_MAX, Math.max(CALL_FLY_MIN, fly));
    }

    /**
     * Returns the tick the sword reaches its mark: CALL_AIM aim frames, then the flight frames.
     */
    public static int call(Formation f, int i, int c, double[] mark) {
        int fly = callFly(f, i, c, mark);
        f.calls.add(new Call(i, c, mark.clone(), fly));
        return c + CALL_AIM + fly;
    }

    public static int callGap(Formation f, int n) {
        // For a draw in [0, 1) this yields a gap of 6 to 10 ticks.
        return CALL_GAP_MIN + (int) Math.floor(SenbonzakuraPetalMotion.rand(f.seed, n, 131) * (CALL_GAP_MAX - CALL_GAP_MIN + 1));
    }

    /**
     * Clearing mark keeps every sword in the aim stage until launch() gives a target.
     */
    public static void ikka(Formation f, int c) {
        f.ikka = c;
        f.mark = null;
    }

    public static void launch(Formation f, double[] mark) {
        f.mark = mark.clone();
    }

    public static int launchAt(Formation f, int i) {
        // Each sword leaves between IKKA_AIM and IKKA_AIM + LAUNCH_SPREAD - 1 ticks after the
        // launch begins.
        return f.ikka + IKKA_AIM + (int) Math.floor(SenbonzakuraPetalMotion.rand(f.seed, i, 91) * LAUNCH_SPREAD);
    }

    /**
     * Spreads targets over a disc of radius up to IKKA_SCATTER, using sqrt for even area density,
     * and over a vertical band of the same height centered on the mark.
     */
    static double[] aimPoint(Formation f, int i, double[] mark) {
        double a = SenbonzakuraPetalMotion.rand(f.seed, i, 92) * Math.PI * 2;
        double r = IKKA_SCATTER * Math.sqrt(SenbonzakuraPetalMotion.rand(f.seed, i, 93));
        return new double[] { mark[0] + Math.cos(a) * r,
                              mark[1] + (SenbonzakuraPetalMotion.rand(f.seed, i, 94) - 0.5) * IKKA_SCATTER,
                              mark[2] + Math.sin(a) * r };
    }

    /** Distance covered by u frames of the Senkei launch. */
    static double flown(double u) {
        // Speed rises linearly to IKKA_SPEED over IKKA_ACCEL frames: u = 2 gives 1.2, u = 4 gives
        // 4.8, u = 10 gives 4.8 + 6 * 2.4 = 19.2.
        if (u <= 0) return 0.0;
        if (u < IKKA_ACCEL) return IKKA_SPEED * u * u / (2 * IKKA_ACCEL);
        return IKKA_SPEED * (u - IKKA_ACCEL / 2.0);
    }

    /** Frames the launch needs to cover distance d, accelerating first and then cruising. */
    static double flightTicks(double d) {
        double accel = IKKA_ACCEL * IKKA_SPEED / 2.0;
        // Inverse of flown: d = 4.8 gives 4 frames, d = 19.2 gives 19.2 / 2.4 + 2 = 10.
        return d <= accel ? Math.sqrt(2 * IKKA_ACCEL * d / IKKA_SPEED) : d / IKKA_SPEED + IKKA_ACCEL / 2.0;
    }

    /**
     * Needs f.mark set; returns start, target and the fractional frame count packed as a
     * one-element third row.
     */
    static double[][] flight(Formation f, int i) {
        double[] b = slot(f, i, f.ikka);
        double[] h = norm(new double[] { -b[0], 0, -b[2] });
        double[] from = { b[0] + h[0] * IKKA_PULL, b[1] + h[1] * IKKA_PULL, b[2] + h[2] * IKKA_PULL };
        double[] to = aimPoint(f, i, f.mark);
        double d = len(sub(to, from));
        return new double[][] { from, to, { flightTicks(d) } };
    }

    /**
     * markAt may be null, in which case the stored mark is used for aiming.
     */
    public static Pose pose(Formation f, int i, int t, IntFunction<double[]> markAt) {
        if (f.ikka >= 0 && t >= f.ikka) {
            Pose at = poseRest(f, i, f.ikka);
            // A sword that was not visible when the launch began takes no part in it and is gone
            // for the rest of the effect.
            if (at == null || at.scale <= 0) return null;
            int u = t - f.ikka;
            int launchTick = launchAt(f, i);
            // The live mark is read no later than the aim's end, so the blade's heading freezes
            // once aiming completes.
            double[] live = markAt != null ? markAt.apply(Math.min(t, f.ikka + IKKA_AIM)) : f.mark;
            // With no mark the sword keeps its aimed pose even past its launch tick.
            if (t >= launchTick && f.mark != null) {
                double[][] fl = flight(f, i);
                double[] from = fl[0];
                double[] to = fl[1];
                double[] dir = norm(sub(to, from));
                double flightTicks = fl[2][0];
                double v = t - launchTick;
                // With 7.3 flight frames, v = 8 gives one invisible pose at the target carrying
                // gone, and v = 9 gives null.
                if (v >= flightTicks) return v < flightTicks + 1 ? new Pose(to, dir, 0.0, 2, to) : null;
                double s = flown(v);
                return new Pose(new double[] { from[0] + dir[0] * s, from[1] + dir[1] * s, from[2] + dir[2] * s }, dir, 1.0, 2, null);
            }
            double k = ease(u / (double) IKKA_AIM);
            double[] b = slot(f, i, f.ikka);
            double[] h = norm(new double[] { -b[0], 0, -b[2] });
            double[] pos = { b[0] + h[0] * IKKA_PULL * k, b[1] + h[1] * IKKA_PULL * k, b[2] + h[2] * IKKA_PULL * k };
            double[] to = live != null ? norm(sub(live, pos)) : REST.clone();
            double[] dir = turn(REST, to, k);
            // After half the aim, each 3-tick window has a 20 percent chance of frame 1.
            int frame = k > 0.5 && SenbonzakuraPetalMotion.rand(f.seed, i, 95 + Math.floorDiv(t, 3)) < 0.2 ? 1 : 0;
            return new Pose(pos, dir, at.scale, frame, null);
        }
        return poseRest(f, i, t);
    }

    /**
     * scale 0 hides the sword; gone is non-null only on the single tick a sword vanishes, carrying
     * that spot; frame 2 is used in flight and 1 for aim and glint.
     */
    public record Pose(double[] pos, double[] dir, double scale, int frame, double[] gone) {}

    /**
     * Calls are checked in list order and the first one covering tick t decides the pose, so only
     * finished calls fall through to set reformFrom.
     */
    static Pose poseRest(Formation f, int i, int t) {
        int born = formAt(f, i);
        double[] up = REST.clone();
        if (t < born) return new Pose(slot(f, i, t), up, 0.0, 0, null);
        int reformFrom = -1;
        for (Call cl : f.calls) {
            if (cl.i != i || cl.c > t) continue;
            int u = t - cl.c;
            int flyEnd = CALL_AIM + cl.fly;
            int stickEnd = flyEnd + CALL_STICK;
            double[] pulled = pulledOut(f, i, cl.c);
            double[] d = norm(sub(cl.mark, pulled));
            double[] center = { cl.mark[0] + d[0] * -0.10000000000000009, cl.mark[1] + d[1] * -0.10000000000000009, cl.mark[2] + d[2] * -0.10000000000000009 };
            if (u < CALL_AIM) {
                double k = ease(u / (double) CALL_AIM);
                double[] b = slot(f, i, cl.c);
                double[] h = norm(new double[] { -b[0], 0, -b[2] });
                double[] pos = { b[0] + h[0] * CALL_PULL * k, b[1] + h[1] * CALL_PULL * k, b[2] + h[2] * CALL_PULL * k };
                double[] to = norm(sub(cl.mark, pos));
                return new Pose(pos, turn(REST, to, k), 1.0, 1, null);
            }
            if (u < flyEnd) {
                double k = (double) (u - CALL_AIM) / cl.fly;
                // Squaring the progress makes the called sword start slow and speed up into the
                // mark.
                double e = k * k;
                return new Pose(new double[] { pulled[0] + (center[0] - pulled[0]) * e, pulled[1] + (center[1] - pulled[1]) * e, pulled[2] + (center[2] - pulled[2]) * e }, d, 1.0, 2, null);
            }
            if (u < stickEnd) return new Pose(center, d, 1.0, 0, null);
            // Exactly one tick at the end of sticking reports the vanish point.
            if (u == stickEnd) return new Pose(center, d, 0.0, 0, center);
            // With c = 40 and fly = 6, sticking ends at u = 21, so the sword vanishes at tick 61
            // and starts re-forming at tick 91.
            reformFrom = Math.max(reformFrom, cl.c + stickEnd + REFORM);
        }
        if (reformFrom >= 0 && t < reformFrom) return new Pose(slot(f, i, t), up, 0.0, 0, null);
        // Age counts from the later of birth and re-form, so a re-formed sword grows in again.
        int age = t - Math.max(born, reformFrom);
        int end = f.duration + (int) Math.floor(SenbonzakuraPetalMotion.rand(f.seed, i, 96) * END);
        if (t > end) return null;
        double[] at = slot(f, i, t);
        // At age 0 the sword sits (1 - 0.35) * 0.6 = 0.39 below its slot and reaches the slot by
        // age FORM_STEPS.
        double rise = (1.0 - formScale(age)) * RISE;
        if (t == end) return new Pose(at, up, 0.0, 0, at);
        int glint = SenbonzakuraPetalMotion.rand(f.seed, i, 97 + Math.floorDiv(t, 3)) < GLINT ? 1 : 0;
        return new Pose(new double[] { at[0], at[1] - rise, at[2] }, up, formScale(age), glint, null);
    }

    /** Picks a fully formed, free sword for the n-th call, spreading calls across the rows. */
    public static int pick(Formation f, int t, int n) {
        // Calls are taken in groups of `rows`; each group shuffles the row order by rand, breaking
        // ties by row number, so consecutive calls in a group land on different rows.
        int rows = f.rows, per = f.perRow;
        int g = n / rows;
        Integer[] order = new Integer[rows];
        for (int r = 0; r < rows; r++) order[r] = r;
        Arrays.sort(order, Comparator
                .comparingDouble((Integer r) -> SenbonzakuraPetalMotion.rand(f.seed, g * rows + r, 132))
                .thenComparingInt(r -> r));
        int row0 = order[n % rows];
        // Steps the start slot by the golden ratio fraction plus up to 0.2 of jitter; for n = 1
        // with no jitter this is floor(0.618 * 120) = 74.
        int k0 = (int) Math.floor((n * 0.6180339887498949 + SenbonzakuraPetalMotion.rand(f.seed, n, 130) * 0.2) % 1.0 * per);
        for (int rr = 0; rr < rows; rr++) {
            int row = (row0 + rr) % rows;
            for (int kk = 0; kk < per; kk++) {
                int i = row * per + (k0 + kk) % per;
                // Scans every slot of every row starting at row0 and k0, wrapping, and accepts
                // only fully grown swords with no call still in progress; -1 means none qualify.
                if (t >= formAt(f, i) + FORM_STEPS && !busy(f, i, t)) return i;
            }
        }
        return -1;
    }

    public static boolean busy(Formation f, int i, int t) {
        for (Call cl : f.calls)
            if (cl.i == i && t >= cl.c && t < cl.c + CALL_AIM + cl.fly + CALL_STICK + REFORM + FORM_STEPS) return true;
        return false;
    }

    public static int scatterSeed(int seed, int i, int t) {
        // Int arithmetic may wrap on large inputs, which still yields a usable seed.
        return seed + (i + 1) * 92821 + t * 7919;
    }

    /**
     * SCATTER petals are spread along the blade within half a SWORD length either side, drift
     * outward at 0.05 to 0.15 and upward at 0.03 to 0.08, and live 12 to 21 ticks.
     */
    public static SenbonzakuraPetalMotion.Petal[] scatterBurst(int seed, double[] at, double[] dir, int born) {
        SenbonzakuraPetalMotion.Petal[] out = new SenbonzakuraPetalMotion.Petal[SCATTER];
        for (int n = 0; n < SCATTER; n++) {
            double along = (SenbonzakuraPetalMotion.rand(seed, n, 98) - 0.5) * SWORD;
            double a = SenbonzakuraPetalMotion.rand(seed, n, 99) * Math.PI * 2, sp = 0.05 + 0.1 * SenbonzakuraPetalMotion.rand(seed, n, 100);
            double[] pos = { at[0] + dir[0] * along, at[1] + dir[1] * along, at[2] + dir[2] * along };
            double[] vel = { Math.cos(a) * sp, 0.03 + 0.05 * SenbonzakuraPetalMotion.rand(seed, n, 101), Math.sin(a) * sp };
            SenbonzakuraPetalMotion.Petal p = SenbonzakuraPetalMotion.free(seed, n, born, pos, vel);
            p.life = 12 + (int) Math.floor(10 * SenbonzakuraPetalMotion.rand(seed, n, 102));
            p.tone = SenbonzakuraPetalMotion.rand(seed, n, 103) < 0.5 ? 0 : 1;
            out[n] = p;
        }
        return out;
    }

    /**
     * Histogram of launch arrival ticks relative to the launch start, used only after mark is set;
     * e.g. a launch offset of 17 plus ceil(7.3) = 8 lands in bin 25, and arrivals past 59 are
     * dropped.
     */
    public static int[] strikes(Formation f) {
        int[] out = new int[60];
        for (int i = 0; i < f.count(); i++) {
            Pose at = poseRest(f, i, f.ikka);
            if (at == null || at.scale <= 0) continue;
            int arrive = launchAt(f, i) + (int) Math.ceil(flight(f, i)[2][0]) - f.ikka;
            if (arrive >= 0 && arrive < out.length) out[arrive]++;
        }
        return out;
    }

    /**
     * Rotates `from` toward `to` by fraction k of the angle between them: k = 0 returns `from`, k
     * = 1 reaches `to`.
     */
    static double[] turn(double[] from, double[] to, double k) {
        double ang = Math.acos(Math.min(1.0, Math.max(-1.0, from[0] * to[0] + from[1] * to[1] + from[2] * to[2])));
        if (ang < 1e-9) return to.clone();
        double[] axis = cross(from, to);
        double axisLen = len(axis);
        // For opposite vectors the cross product is zero, so any axis perpendicular to `from` is
        // taken instead.
        if (axisLen < 1e-9) { axis = cross(from, new double[] { 1, 0, 0 }); axisLen = len(axis); }
        if (axisLen < 1e-9) { axis = cross(from, new double[] { 0, 0, 1 }); axisLen = len(axis); }
        axis = new double[] { axis[0] / axisLen, axis[1] / axisLen, axis[2] / axisLen };
        double a = ang * k;
        double cosA = Math.cos(a), sinA = Math.sin(a);
        double[] kCrossV = cross(axis, from);
        double kDot = axis[0] * from[0] + axis[1] * from[1] + axis[2] * from[2];
        return norm(new double[] {
                from[0] * cosA + kCrossV[0] * sinA + axis[0] * kDot * (1 - cosA),
                from[1] * cosA + kCrossV[1] * sinA + axis[1] * kDot * (1 - cosA),
                from[2] * cosA + kCrossV[2] * sinA + axis[2] * kDot * (1 - cosA) });
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
    }

    /**
     * Smoothstep on a clamped input: 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    private static double ease(double u) {
        double v = Math.min(1.0, Math.max(0.0, u));
        return v * v * (3 - 2 * v);
    }

    private static double len(double[] a) {
        return Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] };
    }

    private static double[] norm(double[] a) {
        double length = len(a);
        // A zero-length vector falls back to straight up instead of dividing by zero.
        return length > 1e-9 ? new double[] { a[0] / length, a[1] / length, a[2] / length } : new double[] { 0, 1, 0 };
    }

    /**
     * Resting swords point straight down, and every aim turn starts from this direction.
     */
    public static final double[] REST = { 0, -1, 0 };
}
