/*
 * Holds the numbers shared by three cero render styles: shot, trigger and metra. Each is a Style
 * record of four packed ints, phase durations that total() sums, and shape factors, and
 * style(kind) picks one by kind. Positions are worked out in a caster-local frame where -z points
 * forward, and a Basis built from the aim direction and yaw maps them to world space. beamRadius,
 * beamReach and domeRadius give beam size over distance and time. For metra, each bolt's launch
 * point, length and segment layout come from hash of its index, so the same bolt can be rebuilt at
 * any age from (i, age) with no stored state.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.Arrays;

import net.minecraft.world.phys.Vec3;

public final class LosLobosCeroMath {
    // style kind
    public static final int SHOT = 0;
    public static final int TRIGGER = 1;
    public static final int METRA = 2;

    // ticks <-> seconds (server 20 TPS)
    public static final double TPS = 20.0;

    // ---- render ranges (blocks) ----
    public static final double SHOT_REACH = 8.0;
    public static final double TRIGGER_LENGTH = 48.0;
    public static final double METRA_LENGTH = 40.0;

    // Trigger emission point relative to the two hands.
    public static final double TRIGGER_RAISE = 0.1;
    /**
     * Used with TRIGGER_RAISE by triggerOrigin; AHEAD is subtracted from z, which pushes the point
     * forward because forward is -z.
     */
    public static final double TRIGGER_AHEAD = 1.1;

    private LosLobosCeroMath() {
    }

    // ------------------------------------------------------------------
    // Envelope styles
    // ------------------------------------------------------------------
    public record Style(int id, int deep, int body, int hot, int core, double charge, double active,
                        double fade, double orb, int needles, int particles, double gatherRadius,
                        double gatherRate, double pulse, double compress, boolean halo, double radius,
                        double cone, double flare, double haze, double flow, double wave, double travel,
                        double tip, double corePow, double flicker, double ring, double flash,
                        double releaseTime, double dome, double linger, boolean beamForm) {
        /**
         * Sums charge, active, fade, linger and a fixed 0.2: shot gives 0.06 + 0.42 + 0.20 + 0.2 +
         * 0.6 = 1.48, trigger gives 13.8 and metra gives 17.6.
         */
        public double total() { return charge + active + fade + 0.2 + linger; }
    }

    /**
     * Shot is brief and thin, with radius 0.13 and travel 0.05; trigger and metra charge and stay
     * active for several seconds.
     */
    public static final Style SHOT_STYLE = new Style(SHOT, 0x1A50, 0x2A6CFF, 0x2A90E8, 0xE8FBFF,
            0.06, 0.42, 0.20, 0.14, 8, 6, 0.5, 1.6, 12.0, 0.2,
            false, 0.13, 1.6, 0.15, 1.1, 2.0, 0.1, 0.05,
            0.5, 1.4, 0.05, 0.5, 0.0, 0.15,
            1.0, 0.6, true);

    public static final Style TRIGGER_STYLE = new Style(TRIGGER, 0x1A50, 0x2A6CFF, 0x2A90E8, 0xE8FBFF,
            4.1, 8.1, 0.8, 1.35, 22, 90, 5.0, 1.6, 6.0, 0.25,
            true, 1.6, 1.7, 0.3, 1.45, 2.6, 0.12, 0.25,
            0.5, 1.4, 0.05, 6.0, 1.2, 0.45,
            8.0, 0.6, true);

    /**
     * Radius, cone and flare are all 0 here, so beamRadius returns 0 for metra at every point, and
     * beamForm is false.
     */
    public static final Style METRA_STYLE = new Style(METRA, 0x1A50, 0x2A6CFF, 0x4AB0FF, 0xEAFCFF,
            6.0, 10.0, 0.8, 0.6, 12, 60, 3.2, 1.6, 8.0, 0.0,
            true, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.12,
            1.5, 1.4, 0.06, 2.2, 0.0, 0.25,
            1.6, 0.6, false);

    public static Style style(int kind) {
        return switch (kind) {
            case TRIGGER -> TRIGGER_STYLE;
            case METRA -> METRA_STYLE;
            // Any other kind, negative ones included, falls back to the shot style.
            default -> SHOT_STYLE;
        };
    }

    // ======================================================================
    // Metra containment zone (local frame of the caster)
    // ======================================================================
    public static final double METRA_ZONE_PAD = 6.300000000000001;
    /**
     * The zone is the bolt field widened by METRA_ZONE_PAD on both x sides and at the top (-12 -
     * 6.3 = -18.3, 14 + 6.3 = 20.3), and by half of it at the bottom (-0.9 - 3.15 = -4.05).
     */
    public static final double METRA_ZONE_X0 = -18.3;
    public static final double METRA_ZONE_X1 = 21.3;
    public static final double METRA_ZONE_Y0 = -4.050000000000001;
    public static final double METRA_ZONE_Y1 = 20.3;

    public static final int METRA_POOL = 250;
    public static final double METRA_CADENCE = 24.0;
    public static final double METRA_SPEED = 120.0;
    public static final double METRA_FIELD_X0 = -12.0;
    public static final double METRA_FIELD_X1 = 15.0;
    public static final double METRA_FIELD_Y0 = -0.9;
    public static final double METRA_FIELD_Y1 = 14.0;

    public static boolean inMetraZone(double x, double y, double z, double length, double pad) {
        // Box test in the caster-local frame: z runs from pad behind the origin to length + pad
        // ahead of it, and pad widens every side.
        return x >= METRA_ZONE_X0 - pad && x <= METRA_ZONE_X1 + pad
                && y >= METRA_ZONE_Y0 - pad && y <= METRA_ZONE_Y1 + pad
                && z <= pad && z >= -length - pad;
    }

    // ------------------------------------------------------------------
    // Metra bolts: each bolt is launched from a point in the field and travels along -z
    // as a train of up to METRA_SEGMENTS offset segments.
    // ======================================================================
    public static final int METRA_SEGMENTS = 4;
    public static final int METRA_SLOTS = 32;
    public static final double METRA_SEG_LEN = 15.0;
    public static final double METRA_GAP = 6.0;
    public static final double METRA_JITTER = 4.2;
    public static final double METRA_SIZE = 2.1;
    public static final double METRA_FLASH = 0.72;
    public static final int METRA_PULSE = 10;
    public static final double METRA_BOOM = 1.5;
    public static final double METRA_BOOM_TIME = 0.45;
    /**
     * Exceeds the largest lag plus segment length (under 25.2 + 18 = 43.2), so every segment's
     * tail has passed the end before metraBolts drops the bolt.
     */
    public static final double METRA_TRAIN = 51.599999999999994;

    public static int metraCount() {
        // With metra's 10 s active phase at 24 bolts per second this gives floor(240) = 240, under
        // the 250 pool; the max keeps at least one bolt.
        return Math.min(METRA_POOL, Math.max(1,
                (int) Math.floor(METRA_STYLE.active() * METRA_CADENCE)));
    }

    public static double metraBirth(int i) {
        // Bolts launch at a steady 24 per second, so bolt 48 starts 2 s after bolt 0.
        return i / METRA_CADENCE;
    }

    // Launch point of bolt i -> {x, y, z}.
    public static double[] metraLaunch(int i) {
        // Each index steps u and v by a fixed fraction and wraps, with a hash jitter of at most
        // ±0.06, spreading launch points over the field rectangle; z gets an offset from 0 up to
        // 0.6.
        double u = mod1(0.5 + i * 0.7548776662 + (hash(i * 1.37) - 0.5) * 0.12);
        double v = mod1(0.5 + i * 0.569840291 + (hash(i * 2.71) - 0.5) * 0.12);
        return new double[]{
                METRA_FIELD_X0 + (METRA_FIELD_X1 - METRA_FIELD_X0) * u,
                METRA_FIELD_Y0 + (METRA_FIELD_Y1 - METRA_FIELD_Y0) * v,
                0.6 * hash(i * 3.9)
        };
    }

    public static double metraLength(int i, double length) {
        // Scales the requested length by 0.875 to 1.125, so a length of 40 gives 35 to 45 blocks.
        return length * (1.0 + (hash(i * 9.1) - 0.5) * 0.25);
    }

    // Segment j of bolt i -> {lag, len, ox, oy, radius}. Depends only on (i, j), never on age.
    public static double[] metraBolt(int i, int j) {
        // Segment 0 leads with no lag, no sideways offset and the full METRA_SIZE radius; segment
        // j trails by 0.6 to 1.4 times j * METRA_GAP, so segment 1 lags 3.6 to 8.4 blocks.
        double lag = j == 0 ? 0.0 : METRA_GAP * j * (0.6 + 0.8 * hash(i * 3.7 + j));
        // Segment lengths fall between 9 and 18 blocks.
        double segLen = METRA_SEG_LEN * (0.6 + 0.6 * hash(i * 5.3 + j * 1.7));
        // Trailing segments shift up to METRA_JITTER either way in x and y, and their radius is
        // 0.75 to 0.95 of METRA_SIZE.
        double ox = j == 0 ? 0.0 : (hash(i * 2.1 + j * 7) - 0.5) * 2.0 * METRA_JITTER;
        double oy = j == 0 ? 0.0 : (hash(i * 4.3 + j * 3) - 0.5) * 2.0 * METRA_JITTER;
        double rad = METRA_SIZE * (j != 0 ? 0.75 + 0.2 * hash(i + j) : 1.0);
        return new double[]{lag, segLen, ox, oy, rad};
    }

    // Live segments of bolt i at age (seconds), each as
    // {sx, sy, sz, ex, ey, ez, rad} -> returns double[n][7].
    public static double[][] metraBolts(int i, double age, double length) {
        if (age < 0.0) return new double[0][];
        double[] from = metraLaunch(i);
        double L = metraLength(i, length);
        // A bolt yields nothing before birth (negative age) or once its flight distance reaches
        // its length plus METRA_TRAIN.
        if (!(age * METRA_SPEED - METRA_TRAIN < L)) return new double[0][];

        double[][] out = new double[METRA_SEGMENTS][];
        int n = 0;
        for (int j = 0; j < METRA_SEGMENTS; j++) {
            double[] b = metraBolt(i, j);
            // headD is how far this segment's head has flown; the head stops at L and the tail
            // trails by segLen, so the segment shrinks to nothing as its tail reaches L too.
            double headD = age * METRA_SPEED - b[0];
            double h1 = Math.min(L, headD);
            double t1 = Math.max(0.0, headD - b[1]);
            // Worked trace: at age 0.1 s the bolt has flown 12 blocks, so a lead segment of length
            // 9 has head 12 and tail 3 and spans launch z - 3 to launch z - 12; a segment with lag
            // 12 or more has not started and is skipped.
            if (headD <= 0.0) continue;
            // Slivers shorter than 0.05 blocks, as when the tail nears L, are skipped.
            if (h1 - t1 < 0.05) continue;
            double x = from[0] + b[2];
            double y = from[1] + b[3];
            out[n++] = new double[]{x, y, from[2] - t1, x, y, from[2] - h1, b[4]};
        }
        // Trimmed to the live segments, so the array may be empty.
        return Arrays.copyOf(out, n);
    }

    // Full-length end point of bolt i -> {x, y, z}.
    public static double[] metraHit(int i, double length) {
        double[] from = metraLaunch(i);
        // Uses the launch x and y only, so it matches where the lead segment ends; offset trailing
        // segments end elsewhere.
        return new double[]{from[0], from[1], from[2] - metraLength(i, length)};
    }

    // ------------------------------------------------------------------
    // Span samplers (flare = bloom near the origin, tip = taper at the end)
    // ------------------------------------------------------------------
    public static double beamRadius(Style s, double along, double length) {
        double r = s.radius();
        // Bloom: flare adds up to flare * r at along 0 and decays over 1.6r (at least 0.5 blocks);
        // shot at along 0 gives 0.13 * 1.15 = 0.1495.
        double out = r * (1.0 + s.flare() * Math.exp(-along / Math.max(0.5, r * 1.6)));
        // Widens linearly by cone times the fraction of the length covered; the max avoids
        // dividing by lengths under one block.
        out *= (1.0 + s.cone() * along / Math.max(1.0, length));
        // Taper: the square root falls to 0 over the last r * tip blocks (at least 0.3) before
        // length, and the clamp gives 0 past the end.
        out *= Math.sqrt(clamp01((length - along) / Math.max(0.3, r * s.tip())));
        return out;
    }

    // Ray travel time (seconds) -> beam length fraction.
    public static double beamReach(Style s, double tf) {
        // Shot reaches full length after 0.05 s, metra after 0.12 s and trigger after 0.25 s.
        return clamp01(tf / s.travel());
    }

    // Emission-phase time (seconds) -> dome radius.
    public static double domeRadius(Style s, double ip) {
        // Starts at 35% of dome and grows linearly to full at 0.25 s, so trigger's dome of 8 grows
        // from 2.8 to 8.
        return s.dome() * (0.35 + 0.65 * clamp01(ip / 0.25));
    }

    // ======================================================================
    // Trigger emission point: midway between the hands, raised and pushed ahead of
    // the foremost hand.
    // ======================================================================
    public static double[] triggerOrigin(double[] right, double[] left) {
        // Hands are {x, y, z} in the local frame, and min z is the foremost hand because forward
        // is -z; right {0.3, 1.2, -0.4} and left {-0.3, 1.0, -0.6} give {0, 1.2, -1.7}.
        return new double[]{
                (right[0] + left[0]) / 2.0,
                (right[1] + left[1]) / 2.0 + TRIGGER_RAISE,
                Math.min(right[2], left[2]) - TRIGGER_AHEAD
        };
    }

    // ------------------------------------------------------------------
    // Quaternion / frame math
    // ------------------------------------------------------------------
    /** Emission frame: right, up and back axes in world space. */
    public record Basis(Vec3 right, Vec3 up, Vec3 back) {
        // local -> world: origin + r * x + u * y + b * z
        public Vec3 toWorld(Vec3 origin, double x, double y, double z) {
            return new Vec3(
                    origin.x + right.x * x + up.x * y + back.x * z,
                    origin.y + right.y * x + up.y * y + back.y * z,
                    origin.z + right.z * x + up.z * y + back.z * z);
        }

        public Vec3 toWorld(Vec3 origin, double[] p) {
            return toWorld(origin, p[0], p[1], p[2]);
        }

        // (world - origin) · {r, u, b} -> {lx, ly, lz}
        public double[] toLocal(Vec3 origin, Vec3 p) {
            // The dot products undo toWorld only while the axes are orthonormal, which holds for
            // every Basis that basis() returns.
            Vec3 d = p.subtract(origin);
            return new double[]{d.dot(right), d.dot(up), d.dot(back)};
        }
    }

    /** yawDeg is the Minecraft Y rotation in degrees; dirWorld is the aim direction. */
    public static Basis basis(Vec3 dirWorld, double yawDeg) {
        // right = (-cos yaw, 0, -sin yaw) and back = (sin yaw, 0, -cos yaw) form the level yaw
        // frame; back is the reverse of Minecraft's horizontal facing (-sin yaw, 0, cos yaw).
        double y = Math.toRadians(yawDeg);
        double cy = Math.cos(y);
        double sy2 = Math.sin(y);
        double rx = -cy;
        double rz = -sy2;
        double bx = sy2;
        double bz = -cy;

        double len = Math.sqrt(dirWorld.x * dirWorld.x + dirWorld.y * dirWorld.y + dirWorld.z * dirWorld.z);
        // A zero aim vector falls back to the untilted yaw frame.
        if (len < 1e-12) {
            return new Basis(new Vec3(rx, 0, rz), new Vec3(0, 1, 0), new Vec3(bx, 0, bz));
        }
        // Expresses the unit aim in yaw-frame coordinates; aiming straight along the facing gives
        // {0, 0, -1}, the quaternion is then identity, and the yaw frame comes back unchanged.
        double dx = (dirWorld.x * rx + dirWorld.z * rz) / len;
        double dy = dirWorld.y / len;
        double dz = (dirWorld.x * bx + dirWorld.z * bz) / len;

        // rotation taking the yaw frame's forward (-z) onto the aim direction
        double[] q = fromUnitVectors(0, 0, -1, dx, dy, dz);
        // The rotated local axes are mapped back to world by frameToWorld, so the returned back
        // axis is the negated aim direction.
        double[] ax = rotate(q, 1, 0, 0);
        double[] ay = rotate(q, 0, 1, 0);
        double[] az = rotate(q, 0, 0, 1);

        return new Basis(
                frameToWorld(ax, rx, rz, bx, bz),
                frameToWorld(ay, rx, rz, bx, bz),
                frameToWorld(az, rx, rz, bx, bz));
    }

    private static Vec3 frameToWorld(double[] v, double rx, double rz, double bx, double bz) {
        // Forms right * v[0] + up * v[1] + back * v[2] with up fixed at (0, 1, 0).
        return new Vec3(rx * v[0] + bx * v[2], v[1], rz * v[0] + bz * v[2]);
    }

    /** Shortest-arc quaternion [x, y, z, w] taking unit vector f to unit vector t. */
    public static double[] fromUnitVectors(double fx, double fy, double fz, double tx, double ty, double tz) {
        double r = fx * tx + fy * ty + fz * tz + 1.0;
        double x, y, z, w;
        // Opposite vectors have no single shortest arc, so a 180° turn about a perpendicular axis
        // is used; for f = {0, 0, -1} that axis is +y.
        if (r < Math.ulp(1.0)) {
            r = 0.0;
            if (Math.abs(fx) > Math.abs(fz)) {
                x = -fy; y = fx; z = 0.0; w = r;
            } else {
                x = 0.0; y = -fz; z = fy; w = r;
            }
        } else {
            // The axis is the cross product and w = 1 + dot, which after normalising is the
            // half-angle form: f = {0, 0, -1} and t = {0, 1, 0} give {0.707, 0, 0, 0.707}, a 90°
            // turn about +x.
            x = fy * tz - fz * ty;
            y = fz * tx - fx * tz;
            z = fx * ty - fy * tx;
            w = r;
        }
        double l = Math.sqrt(x * x + y * y + z * z + w * w);
        // A zero-length result returns the identity instead of dividing by zero.
        if (l == 0.0) return new double[]{0, 0, 0, 1};
        return new double[]{x / l, y / l, z / l, w / l};
    }

    /** Vector by quaternion q = {x, y, z, w}. */
    public static double[] rotate(double[] q, double vx, double vy, double vz) {
        // Computes q v q* in two steps; the conjugate acts as the inverse only for a unit
        // quaternion, as fromUnitVectors returns.
        double qx = q[0], qy = q[1], qz = q[2], qw = q[3];
        // i = cross(q.im, v) + q.re * v
        double ix = qw * vx + qy * vz - qz * vy;
        double iy = qw * vy + qz * vx - qx * vz;
        double iz = qw * vz + qx * vy - qy * vx;
        double iw = -qx * vx - qy * vy - qz * vz;
        // v' = i * conj(q)
        return new double[]{
                ix * qw + iw * -qx + iy * -qz - iz * -qy,
                iy * qw + iw * -qy + iz * -qx - ix * -qz,
                iz * qw + iw * -qz + ix * -qy - iy * -qx
        };
    }

    // ------------------------------------------------------------------
    // Shared primitives (hash(n), smoothstep, clamp01)
    // ------------------------------------------------------------------
    public static double hash(double n) {
        // Fractional part of a large sine multiple, in [0, 1); StrictMath gives the same result on
        // every JVM, so an index always yields the same bolt layout.
        double x = StrictMath.sin(n * 127.1 + 311.7) * 43758.5453;
        return x - Math.floor(x);
    }

    public static double clamp01(double x) {
        return Math.min(1.0, Math.max(0.0, x));
    }

    public static double smooth(double a, double b, double x) {
        // Hermite smoothstep: 0 at or below a, 1 at or above b, and 3t² - 2t³ between, so midway
        // gives 0.5.
        double t = clamp01((x - a) / (b - a));
        return t * t * (3.0 - 2.0 * t);
    }

    public static double mod1(double x) {
        // % keeps the dividend's sign, so negative inputs give results in (-1, 0]; metraLaunch
        // passes positive values for non-negative i.
        return x % 1.0;
    }
}
