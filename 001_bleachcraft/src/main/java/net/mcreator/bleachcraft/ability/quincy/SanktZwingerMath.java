package net.mcreator.bleachcraft.ability.quincy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * {@code SANKT_ZWINGER}: the engine-free geometry and timing of the Sankt Zwinger cast — the ward
 * frame, the void polygons, the eruption and column timing, the strikes and the phase timeline.
 *
 * <p><b>Geometry.</b> The zone lives in owner-local space: {@code +x} is the right-hand side,
 * {@code +y} is up and {@code -z} is the casting look. Bearings are degrees with 0° = forward and
 * +90° = right, so a bearing {@code a} lies along local {@code (sin a, 0, -cos a)}.
 */
public final class SanktZwingerMath {

    public static final double TICKS_PER_SECOND = 20.0;
    /** Ward radius. */
    public static final double RADIUS = 10.0;
    public static final double VERTICAL_BELOW = 4.0;
    public static final double VERTICAL_ABOVE = 10.0;
    public static final double ALLY_MULTIPLIER = 0.9;
    /** Damage per strike. */
    public static final double STRIKE_DAMAGE = 18.0;

    // ================================================================ geometry

    /** Number of bands, one per {@link #FAN} bearing. */
    public static final int BAND_COUNT = 5;
    /** Local hand position the band roots fan out from. */
    public static final double[] HAND = { 0.322, 1.634, -0.705 };
    public static final double ROOT_ARC = 1.2;
    /** Bearings of the band roots around {@link #HAND}, in degrees. */
    public static final double[] FAN = { -64, -32, 0, 32, 64 };
    public static final int BAND_SEGMENTS = 6;

    // ============================================================ void forms

    /** Bearings of the five voids, in degrees. */
    public static final double[] VOIDS = { 36, -36, 108, -108, 180 };

    /** One void's outline: {@code {r, offsetDeg}} vertices, sampled to {@link #VOID_SAMPLES} rim
     *  points on a Catmull-Rom spline. */
    public static final double[][] VOID_SHAPE = {
            {3.4, 0}, {4.4, -17}, {6.9, -22}, {8.7, -14}, {8.9, 0}, {8.7, 14}, {6.9, 22}, {4.4, 17} };
    public static final int VOID_SAMPLES = 28;

    // ============================================================ eruption

    /** Radius of the Zeichen area. */
    public static final double RIM = 9.9;
    /** Eruption spread speed, in blocks per second. */
    public static final double ERUPT_SPEED = 14.0;

    // ============================================================ ward

    public static final int COLUMN_COUNT = 10;
    /** Angle between neighbouring columns, in degrees. */
    public static final double COLUMN_STEP = 36.0;
    /** Height of the cross column. */
    public static final double CROSS_HEIGHT = 16.75;
    public static final double HAGAL_HEIGHT = 12.25;
    /** Column rise delay per step away from the cross column. */
    public static final double RIPPLE = 0.07;
    public static final double HALO_RADIUS = 10.0;
    public static final double HALO_Y1 = 8.125;
    public static final double GLINT = 0.25;

    // ================================================================ timeline

    public static final double ROOTS = 0.40;
    /** First band at 0.42 s and 0.035 s between bands. */
    public static final double BAND_RISE = 0.42;
    public static final double IGNITE_STEP = 0.035;
    /** The bands are up by here. */
    public static final double BANDS_UP = 0.75;
    public static final double RISE_LEN = 0.50;
    public static final double DRIVE = 0.90;
    public static final double DRIVE_LEN = 0.50;
    /** The eruption starts here. */
    public static final double ERUPT = 1.02;
    public static final double ERUPT_LEN = 1.25;
    public static final double CAST_LEN = 1.60;
    public static final double RELEASE_LEN = 0.60;

    /** The columns start rising here. */
    public static final double RISE = 1.85;
    public static final double COL_ERUPT_LEN = 0.75;

    public static final double HALO = 2.55;
    public static final double HALO_FORM_LEN = 0.40;
    public static final double ACTIVE = 3.0;
    public static final double END = 18.0;
    /** Seconds between strikes. */
    public static final double STRIKE_EVERY = 3.0;
    public static final int STRIKES = 5;
    public static final double LANCE_FALL = 0.10;
    public static final double STRIKE_LEN = 1.2;

    public static final double WARD_FORM_LEN = 0.40;
    public static final double WARD_FADE_LEN = 0.40;
    public static final double CRUMBLE_LEN = 1.0;
    public static final double HALO_DISSOLVE_LEN = 0.8;
    public static final double SIGIL_FADE = 18.2;
    public static final double SIGIL_FADE_LEN = 1.2;
    /** The cast ends this long after the last fade. */
    public static final double TAIL = 0.20;

    public static final double WINDUP_END = 1.02;
    public static final double BANDS_END = 1.40;
    public static final double ROOTED_UNTIL = 2.2;
    public static final double BANDS_HOLD_LEN = 0.8;
    public static final double BANDS_CANCEL_LEN = 0.3;
    public static final double SIGIL_HOLD_LEN = 2.4;
    public static final double COLUMN_HOLD_LEN = 1.2;
    public static final double HALO_HOLD_LEN = 4.8;
    public static final double WARD_HOLD_LEN = 6.0;
    public static final double SHAKE_RADIUS = 32.0;

    private SanktZwingerMath() {}

    public static int ticks(double seconds) {
        return (int) Math.round(seconds * TICKS_PER_SECOND);
    }

    static double round4(double v) {
        // Adding 0.0 turns a rounded -0.0 into +0.0, so equality checks and printed values never
        // show a negative zero.
        return Math.round(v * 10000.0) / 10000.0 + 0.0;
    }

    static double round3(double v) {
        return Math.round(v * 1000.0) / 1000.0 + 0.0;
    }

    /** Wraps into (-180, 180]. */
    public static double wrapDeg(double d) {
        // The +540 offset keeps the operand positive for the remainder, e.g. -190 gives
        // ((-190)+540)%360 - 180 = 170.
        double m = (((d % 360.0) + 540.0) % 360.0) - 180.0;
        // An exact -180 becomes 180 so the range stays half-open at -180.
        return Math.abs(m + 180.0) < 1e-9 ? 180.0 : m;
    }

    public static Vec3 lookFlat(double yawDeg) {
        double r = Math.toRadians(yawDeg);
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    /**
     * The owner-local frame. {@code f} is the casting look (flattened, round4'd); {@code r} its
     * right. {@link #toWorld} maps local {@code (x, y, z)} to world: lateral {@code x}, height
     * {@code y}, forward {@code -z}.
     */
    public record Frame(Vec3 centre, double yaw, Vec3 f, Vec3 r) {
        public Vec3 toWorld(double x, double y, double z) {
            return centre.add(r.scale(x)).add(0, y, 0).add(f.scale(-z));
        }

        public Vec3 toWorld(Vec3 local) {
            return toWorld(local.x, local.y, local.z);
        }

        /** Local {@code (x, y, z)} of a world point — the inverse of {@link #toWorld}. */
        public Vec3 toLocal(Vec3 world) {
            Vec3 d = world.subtract(centre);
            // Inverse only while f and r are orthonormal; after the round4 in wardFrame it is
            // exact to about four places.
            return new Vec3(d.dot(r), d.y, -d.dot(f));
        }
    }

    /** The frame at {@code feet} facing {@code yawDeg}; its axes are rounded to four places. */
    public static Frame wardFrame(Vec3 feet, double yawDeg) {
        Vec3 f = lookFlat(yawDeg);
        // Rounding removes sin and cos noise such as 6e-17 at cardinal yaws, so those frames come
        // out exact.
        f = new Vec3(round4(f.x), 0, round4(f.z));
        // r is f turned 90 degrees to the right: yaw 0 gives f = (0,0,1) and r = (-1,0,0).
        Vec3 r = new Vec3(round4(-f.z), 0, round4(f.x)); // cross(f, up) with up = +y
        return new Frame(feet, yawDeg, f, r);
    }

    /** A point on a horizontal ring at {@code r}, local bearing {@code deg} (0° = forward, +90° =
     *  right) and height {@code y}. Both horizontal coordinates are rounded to four places. */
    public static Vec3 ringPoint(double r, double deg, double y) {
        double a = Math.toRadians(deg);
        // Bearing 90 gives (r, y, 0), to the right; bearing 0 gives (0, y, -r), straight ahead in
        // local space.
        return new Vec3(round4(r * Math.sin(a)), y, round4(-r * Math.cos(a)));
    }

    /** Fixed band root {@code HAND + ROOT_ARC * (sin deg, -cos deg)}. */
    public static Vec3 rootPoint(int k) {
        double a = Math.toRadians(FAN[k]);
        // The y of HAND is dropped, so roots sit at y = 0 and eruption distances are horizontal
        // only.
        return new Vec3(round4(HAND[0] + ROOT_ARC * Math.sin(a)), 0, round4(HAND[2] - ROOT_ARC * Math.cos(a)));
    }

    /** Band {@code j}'s ignition time; {@code shoot} runs the steps in reverse. */
    public static double igniteAt(int j, boolean shoot) {
        // The reversed order uses 6 - j, so band 0 ignites at 0.42 + 0.21 = 0.63 s and band 4 at
        // 0.49 s.
        return round3(BAND_RISE + IGNITE_STEP * (shoot ? 6 - j : j));
    }

    /** The void outline at local bearing {@code centreDeg}: Catmull-Rom through
     *  {@link #VOID_SHAPE}, sampled to {@link #VOID_SAMPLES} points at {@code y = 0}. {@link #inVoid}
     *  tests against this same outline. */
    public static List<Vec3> voidPolygon(double centreDeg) {
        int m = VOID_SHAPE.length;
        Vec3[] p = new Vec3[m];
        for (int i = 0; i < m; i++) {
            p[i] = ringPoint(VOID_SHAPE[i][0], centreDeg + VOID_SHAPE[i][1], 0);
        }
        List<Vec3> out = new ArrayList<>(VOID_SAMPLES);
        for (int s = 0; s < VOID_SAMPLES; s++) {
            // 28 samples over 8 control points give 3.5 per segment, so u steps by 8/28 and i runs
            // 0..7.
            double u = s * (double) m / VOID_SAMPLES;
            int i = (int) Math.floor(u);
            double t = u - i;
            // Indices wrap modulo m so the spline closes the loop between the last and first
            // vertices.
            Vec3 p0 = p[(i - 1 + m) % m], p1 = p[i % m], p2 = p[(i + 1) % m], p3 = p[(i + 2) % m];
            out.add(new Vec3(round4(catmull(p0.x, p1.x, p2.x, p3.x, t)), 0, round4(catmull(p0.z, p1.z, p2.z, p3.z, t))));
        }
        return out;
    }

    private static double catmull(double a, double b, double c, double d, double t) {
        return 0.5 * (2 * b + (-a + c) * t + (2 * a - 5 * b + 4 * c - d) * t * t
                + (-a + 3 * b - 3 * c + d) * t * t * t);
    }

    /** Whether a local point lies in any void (even-odd point-in-polygon test). */
    public static boolean inVoid(Vec3 p) {
        for (double c : VOIDS) {
            // Each test rebuilds all five splines, so the cost grows with VOIDS times VOID_SAMPLES
            // per point.
            List<Vec3> poly = voidPolygon(c);
            boolean inside = false;
            for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
                Vec3 a = poly.get(i), b = poly.get(j);
                // The half-open test on z counts a crossing exactly once when the ray passes
                // through a shared vertex, and it also keeps horizontal edges out of the division.
                if ((a.z > p.z) != (b.z > p.z)
                        && p.x < (b.x - a.x) * (p.z - a.z) / (b.z - a.z) + a.x) {
                    inside = !inside;
                }
            }
            if (inside) return true;
        }
        return false;
    }

    /** Inside the {@link #RIM} circle and outside every void. */
    public static boolean inZeichen(Vec3 p) {
        // Horizontal distance only: height is ignored for both the rim and the voids.
        return Math.hypot(p.x, p.z) <= RIM && !inVoid(p);
    }

    /** The eruption reaches a point at {@code ERUPT + distanceToNearestRoot / ERUPT_SPEED}. */
    public static double eruptAt(Vec3 p) {
        double best = Double.MAX_VALUE;
        for (int k = 0; k < BAND_COUNT; k++) {
            Vec3 q = rootPoint(k);
            best = Math.min(best, Math.hypot(p.x - q.x, p.z - q.z));
        }
        // A point on a root erupts at ERUPT = 1.02 s; one 14 blocks away erupts at 2.02 s.
        return round3(ERUPT + best / ERUPT_SPEED);
    }

    /** The latest eruption time on the rim, sampled every 5°. */
    public static double eruptEnd() {
        double end = 0;
        for (int i = 0; i < 72; i++) {
            // 72 steps of 5 degrees cover the full circle once.
            end = Math.max(end, eruptAt(ringPoint(RIM, i * 5.0, 0)));
        }
        return round3(end);
    }

    // ================================================================ columns

    /** Bearing of column {@code i}: multiples of 36°, wrapped into (-180, 180]. */
    public static double columnAngle(int i) {
        // Columns 6 to 9 map to -144 to -36, so column 5 is 180 and none is -180.
        return i <= 5 ? i * 36.0 : (i - 10) * 36.0;
    }

    /** Column 0 is the cross column. */
    public static boolean isCrossColumn(int i) {
        return i == 0;
    }

    /** {@code steps = min(i, 10 - i)} — column {@code i}'s distance from the cross column. */
    public static int columnSteps(int i) {
        return Math.min(i, COLUMN_COUNT - i);
    }

    /** When column {@code i} starts rising: {@link #RISE} plus 0.07 s per step from the cross column. */
    public static double columnRiseAt(int i) {
        // The columns opposite the cross column, at 5 steps, rise at 2.20 s.
        return round3(RISE + RIPPLE * columnSteps(i));
    }

    /** Column {@code i}'s position on the ward's edge. */
    public static Vec3 columnPos(int i) {
        return ringPoint(RADIUS, columnAngle(i), 0);
    }

    /** Column {@code i}'s facing: {@code wrapDeg(180 - bearing)}, rounded to four places. */
    public static double columnYaw(int i) {
        return round4(wrapDeg(180.0 - columnAngle(i)));
    }

    /** When the last column has finished rising. */
    public static double columnsDone() {
        // 5 steps is the farthest any column is from column 0: 1.85 + 0.35 + 0.75 = 2.95 s.
        return round3(RISE + RIPPLE * 5 + COL_ERUPT_LEN);
    }

    /** Strike {@code k}'s time: {@code ACTIVE + k * STRIKE_EVERY}, k ∈ [0, STRIKES). */
    public static double strikeTime(int k) {
        // With the current constants the strikes fall at 3, 6, 9, 12 and 15 s, all before END.
        return round3(ACTIVE + STRIKE_EVERY * k);
    }

    public static double[] strikeTimes() {
        double[] out = new double[STRIKES];
        for (int k = 0; k < STRIKES; k++) out[k] = strikeTime(k);
        return out;
    }

    /** Inside the active ward, the interval {@code [ACTIVE, END]}. */
    public static boolean isActive(double t) {
        return t >= ACTIVE && t <= END;
    }

    // ================================================================ damage

    /**
     * Whether a hitbox of the given width standing at {@code feet} reaches the ward: the hitbox's
     * closest horizontal point lies within {@link #RADIUS} of the centre, and the feet are between
     * {@link #VERTICAL_BELOW} below and {@link #VERTICAL_ABOVE} above it.
     */
    public static boolean insideWard(Vec3 centre, Vec3 feet, double width) {
        double h = width / 2;
        // Clamping the centre into the hitbox footprint finds its nearest point, so a wide entity
        // counts once its edge reaches RADIUS.
        double cx = Math.max(feet.x - h, Math.min(centre.x, feet.x + h));
        double cz = Math.max(feet.z - h, Math.min(centre.z, feet.z + h));
        // The vertical check uses the feet only, not the top of the hitbox.
        double dy = feet.y - centre.y;
        return Math.hypot(cx - centre.x, cz - centre.z) <= RADIUS && dy >= -VERTICAL_BELOW && dy <= VERTICAL_ABOVE;
    }

    public static boolean insideWard(Vec3 centre, double minX, double minY, double minZ,
                                     double maxX, double maxZ) {
        double cx = Math.max(minX, Math.min(centre.x, maxX));
        double cz = Math.max(minZ, Math.min(centre.z, maxZ));
        double dy = minY - centre.y;
        return Math.hypot(cx - centre.x, cz - centre.z) <= RADIUS && dy >= -VERTICAL_BELOW && dy <= VERTICAL_ABOVE;
    }

    /** Damage scaled by {@link #ALLY_MULTIPLIER} while inside the ward during its active time. */
    public static double allyDamage(double amount, boolean inside, double t) {
        return inside && isActive(t) ? amount * ALLY_MULTIPLIER : amount;
    }

    // ================================================================ strikes

    /** A strike's yaw toward its column: {@code atan2(-(col.x-pos.x), -(col.z-pos.z))} in degrees,
     *  rounded to four places, or 0 when the two points coincide horizontally. */
    public static double strikeYaw(Vec3 col, Vec3 pos) {
        double dx = col.x - pos.x;
        double dz = col.z - pos.z;
        if (Math.hypot(dx, dz) < 1e-6) return 0;
        // The atan2 argument order and the negation match a yaw whose look vector is (-sin, 0,
        // cos), as in lookFlat.
        return round4(Math.toDegrees(Math.atan2(-dx, -dz)));
    }

    // ================================================================ caster

    /** A hit before the eruption cancels the cast. */
    public static boolean cancels(double hitTime) {
        // Negative times are never a cancel; a hit at exactly ERUPT does not cancel either.
        return hitTime >= 0 && hitTime < ERUPT;
    }

    /** The cast's end: the latest of the crumble, the halo dissolve and the sigil fade, plus {@link #TAIL}. */
    public static double castEnd() {
        // The latest fade is the crumble at 19.0 or the sigil at 19.4, giving an end of 19.6 s.
        return round3(Math.max(Math.max(END + CRUMBLE_LEN, END + HALO_DISSOLVE_LEN),
                SIGIL_FADE + SIGIL_FADE_LEN) + TAIL);
    }

    // ================================================================ phases

    /** The phase name at time {@code t}; {@code cancelAt} is NaN when the cast was not cancelled. */
    public static String phaseAt(double t, double cancelAt) {
        // A cancel logged at or after ERUPT is ignored, matching cancels.
        if (!Double.isNaN(cancelAt) && cancelAt < ERUPT && t >= cancelAt) return "cancelled";
        if (t < 0) return "idle";
        if (t < ROOTS) return "reach";
        if (t < BANDS_UP) return "bands";
        if (t < ERUPT) return "drive";
        if (t < RISE) return "erupt";
        if (t < ACTIVE) return "rise";
        if (t < END) return "ward";
        if (t < castEnd()) return "end";
        return "done";
    }

    /** State projection: {@code [code, time in state]} with 0 = in, 1 = loop, 2 = out, or
     *  {@code null} outside {@code [start, outAt + outLen)}. Every state's end is its successor's
     *  start, so a forward walker crosses each exactly once. */
    public static double[] phase3(double t, double start, double inLen, double loopLen,
                                  double outAt, double outLen) {
        if (t < start || t >= outAt + outLen) return null;
        if (t < start + inLen) return new double[] { 0, t - start };
        // loopLen must be nonzero; a 0 gives NaN for the time in the loop state.
        if (t < outAt) return new double[] { 1, (t - start - inLen) % loopLen };
        return new double[] { 2, t - outAt };
    }

}
