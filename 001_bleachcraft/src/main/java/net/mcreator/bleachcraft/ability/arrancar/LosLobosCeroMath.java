/*
 * Holds the constants and pure functions that shape the three Los Lobos Cero variants: per-variant
 * Style tuples picked by style(kind), a beam radius profile, and the metra volley of bolts. Metra
 * bolts are derived deterministically from their index through hash, so bolt i's launch point,
 * length, segments and hit point can be recomputed at any age without stored state. Bolts and the
 * trigger origin advance toward -z. basis builds a right/up/back frame whose -z axis follows an
 * aim direction, using the quaternion helpers fromUnitVectors and rotate.
 */
package net.mcreator.bleachcraft.ability.arrancar;

import java.util.Arrays;

import net.minecraft.world.phys.Vec3;

/**
 * Timing, style and geometry math shared by the Los Lobos Cero variants
 * (shot, trigger and metra).
 */
public final class LosLobosCeroMath {
    public static final int SHOT = 0;
    public static final int TRIGGER = 1;
    public static final int METRA = 2;

    public static final double TPS = 20.0;
    public static final double SHOT_REACH = 8.0;
    public static final double TRIGGER_LENGTH = 48.0;
    public static final double METRA_LENGTH = 40.0;
    public static final double TRIGGER_RAISE = 0.1;
    public static final double TRIGGER_AHEAD = 1.1;

    public record Style(int id, int deep, int body, int hot, int core, double charge,
            double active, double fade, double orb, int needles, int particles,
            double gatherRadius, double gatherRate, double pulse, double compress,
            boolean halo, double radius, double cone, double flare, double haze,
            double flow, double wave, double travel, double tip, double corePow,
            double flicker, double ring, double flash, double releaseTime,
            double dome, double linger, boolean beamForm) {
        /**
         * Sums the phase times plus a fixed 0.2. For SHOT_STYLE that is 0.06 + 0.42 + 0.2 + 0.2 +
         * 0.6 = 1.48.
         */
        public double total() { return charge + active + fade + 0.2 + linger; }
    }

    public static final Style SHOT_STYLE = new Style(0, 0x001A50, 0x2A6CFF, 0x2A90E8,
        0xE8FBFF, 0.06, 0.42, 0.2, 0.14, 8, 6, 0.5, 1.6, 12, 0.2, false,
        0.13, 1.6, 0.15, 1.1, 2.0, 0.1, 0.05, 0.5, 1.4, 0.05, 0.5, 0.0,
        0.15, 1.0, 0.6, true);

    public static final Style TRIGGER_STYLE = new Style(1, 0x001A50, 0x2A6CFF, 0x2A90E8,
        0xE8FBFF, 4.1, 8.1, 0.8, 1.35, 22, 90, 5.0, 1.6, 6.0, 0.25, true,
        1.6, 1.7, 0.3, 1.45, 2.6, 0.12, 0.25, 0.5, 1.4, 0.05, 6.0, 1.2,
        0.45, 8.0, 0.6, true);

    public static final Style METRA_STYLE = new Style(2, 0x001A50, 0x2A6CFF, 0x4AB0FF,
        0xEAFCFF, 6.0, 10.0, 0.8, 0.6, 12, 60, 3.2, 1.6, 8.0, 0.0, true,
        0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.12, 1.5, 1.4, 0.06, 2.2, 0.0,
        0.25, 1.6, 0.6, false);

    public static final int METRA_POOL = 190;
    public static final double METRA_CADENCE = 18.0;
    public static final double METRA_SPEED = 120.0;
    public static final double METRA_FIELD_X0 = -12.0;
    public static final double METRA_FIELD_X1 = 15.0;
    public static final double METRA_FIELD_Y0 = -0.9;
    public static final double METRA_FIELD_Y1 = 14.0;
    public static final int METRA_SEGMENTS = 4;
    public static final int METRA_SLOTS = 8 * METRA_SEGMENTS;
    public static final double METRA_SEG_LEN = 9.0;
    public static final double METRA_GAP = 6.0;
    public static final double METRA_JITTER = 3.0;
    public static final double METRA_SIZE = 0.72;
    public static final double METRA_BOOM = 1.5;
    public static final double METRA_BOOM_TIME = 0.45;
    public static final double METRA_TRAIN = 44.39999999999999;

    /**
     * Any id other than TRIGGER or METRA falls back to the shot style.
     */
    public static Style style(int kind) {
        return switch (kind) { case TRIGGER -> TRIGGER_STYLE; case METRA -> METRA_STYLE; default -> SHOT_STYLE; };
    }

    /**
     * Gives one bolt per 1/METRA_CADENCE of the active phase, capped by the pool: floor(10.0 * 18)
     * = 180, which is under the 190 cap.
     */
    public static int metraCount() {
        return Math.min(METRA_POOL, Math.max(1, (int) Math.floor(METRA_STYLE.active() * METRA_CADENCE)));
    }
    public static double metraBirth(int i) { return i / METRA_CADENCE; }
    /**
     * u and v advance by fixed fractional steps per index, with hash jitter of at most ±0.06, and
     * spread launch points over X in [-12, 15] and Y in [-0.9, 14]. The third value is a start
     * depth in [0, 0.6). For i >= 0 the argument to mod1 stays positive, so u and v stay in [0,
     * 1).
     */
    public static double[] metraLaunch(int i) {
        double u = mod1(0.5 + i * 0.7548776662 + (hash(i * 1.37) - 0.5) * 0.12);
        double v = mod1(0.5 + i * 0.569840291 + (hash(i * 2.71) - 0.5) * 0.12);
        return new double[] { METRA_FIELD_X0 + (METRA_FIELD_X1 - METRA_FIELD_X0) * u,
            METRA_FIELD_Y0 + (METRA_FIELD_Y1 - METRA_FIELD_Y0) * v, 0.6 * hash(i * 3.9) };
    }
    /**
     * Varies each bolt's length by up to ±12.5%.
     */
    public static double metraLength(int i, double length) {
        return length * (1.0 + (hash(i * 9.1) - 0.5) * 0.25);
    }

    /**
     * Returns {lag, segment length, x offset, y offset, radius}. The lead segment (j = 0) has no
     * lag or offset and the full METRA_SIZE radius. Trailing segments lag by 6·j·(0.6 to 1.4),
     * span 5.4 to 10.8, sit up to ±3 off axis, and are 0.75 to 0.95 of the size.
     */
    public static double[] metraBolt(int i, int j) {
        double lag = j == 0 ? 0.0 : METRA_GAP * j * (0.6 + 0.80 * hash(i * 3.7 + j));
        double segLen = METRA_SEG_LEN * (0.6 + 0.60 * hash(i * 5.3 + j * 1.7));
        double ox = j == 0 ? 0.0 : (hash(i * 2.1 + j * 7.0) - 0.5) * 2.0 * METRA_JITTER;
        double oy = j == 0 ? 0.0 : (hash(i * 4.3 + j * 3.0) - 0.5) * 2.0 * METRA_JITTER;
        double rad = METRA_SIZE * (j == 0 ? 1.0 : 0.75 + 0.20 * hash(i + j));
        return new double[] { lag, segLen, ox, oy, rad };
    }

    /** Visible segments of bolt {@code i} at the given age; segments shorter than 0.05 are skipped. */
    public static double[][] metraBolts(int i, double age, double length) {
        if (age < 0.0) return new double[0][];
        double[] from = metraLaunch(i);
        double L = metraLength(i, length);
        // Once the distance travelled minus METRA_TRAIN reaches the bolt length, the train has
        // passed the end and nothing is drawn.
        if (!(age * METRA_SPEED - METRA_TRAIN < L)) return new double[0][];
        double[][] out = new double[METRA_SEGMENTS][];
        int n = 0;
        for (int j = 0; j < METRA_SEGMENTS; j++) {
            double[] b = metraBolt(i, j);
            // The head is clipped at L, and the tail trails by the segment length but not behind
            // the launch point. Example: at age 0.1 the lead segment has travelled 12. With a
            // segment length of 9, its tail is at 3 and it spans from[2]-3 to from[2]-12.
            double headD = age * METRA_SPEED - b[0];
            double h1 = Math.min(L, headD);
            double t1 = Math.max(0.0, headD - b[1]);
            if (headD <= 0.0 || h1 - t1 < 0.05) continue;
            double x = from[0] + b[2], y = from[1] + b[3];
            // Each row is {tail x, y, z, head x, y, z, radius}.
            out[n++] = new double[] { x, y, from[2] - t1, x, y, from[2] - h1, b[4] };
        }
        return Arrays.copyOf(out, n);
    }

    public static double[] metraHit(int i, double length) {
        // The hit point is the launch point moved one full bolt length toward -z.
        double[] from = metraLaunch(i); return new double[] { from[0], from[1], from[2] - metraLength(i, length) };
    }

    /**
     * Starts from the style radius r. It is widened near the origin by flare, which decays over
     * max(0.5, 1.6r), and widened linearly by cone toward the end. A square-root taper then
     * pinches it to 0 over the last max(0.3, r·tip). For TRIGGER_STYLE with length 48 this gives
     * 1.6 · 1.3 = 2.08 at along 0, and 0 at along = length.
     */
    public static double beamRadius(Style s, double along, double length) {
        double r = s.radius();
        double out = r * (1.0 + s.flare() * Math.exp(-along / Math.max(0.5, r * 1.6)));
        out *= 1.0 + s.cone() * along / Math.max(1.0, length);
        out *= Math.sqrt(clamp01((length - along) / Math.max(0.3, r * s.tip())));
        return out;
    }
    /**
     * beamReach is the elapsed fraction of travel, clamped to [0, 1]. domeRadius grows from 35% to
     * 100% of dome as ip goes from 0 to 0.25.
     */
    public static double beamReach(Style s, double tf) { return clamp01(tf / s.travel()); }
    public static double domeRadius(Style s, double ip) { return s.dome() * (0.35 + 0.65 * clamp01(ip / 0.25)); }

    /**
     * The origin sits midway between the two points, raised by TRIGGER_RAISE and placed
     * TRIGGER_AHEAD beyond whichever point lies further toward -z.
     */
    public static double[] triggerOrigin(double[] right, double[] left) {
        return new double[] { (right[0] + left[0]) / 2.0, (right[1] + left[1]) / 2.0 + TRIGGER_RAISE,
            Math.min(right[2], left[2]) - TRIGGER_AHEAD };
    }

    /** Local frame given as world-space right, up and back axes. */
    public record Basis(Vec3 right, Vec3 up, Vec3 back) {
        /**
         * Maps local (x, y, z) to origin + right·x + up·y + back·z. toLocal projects onto the axes
         * with dot products, which undoes toWorld when the axes are orthonormal, as they are for
         * frames built by basis.
         */
        public Vec3 toWorld(Vec3 origin, double x, double y, double z) {
            return new Vec3(origin.x + right.x * x + up.x * y + back.x * z,
                origin.y + right.y * x + up.y * y + back.y * z,
                origin.z + right.z * x + up.z * y + back.z * z);
        }
        public Vec3 toWorld(Vec3 origin, double[] p) { return toWorld(origin, p[0], p[1], p[2]); }
        public double[] toLocal(Vec3 origin, Vec3 p) {
            Vec3 d = p.subtract(origin); return new double[] { d.dot(right), d.dot(up), d.dot(back) };
        }
    }
    /**
     * The yaw gives a level right axis (-cos, 0, -sin) and back axis (sin, 0, -cos). The aim
     * direction is expressed in that frame, a quaternion turns local -z onto it, and the turned
     * axes are mapped back to world. A zero-length direction gives the level, yaw-only frame.
     */
    public static Basis basis(Vec3 dirWorld, double yawDeg) {
        double y = Math.toRadians(yawDeg), cy = Math.cos(y), sy = Math.sin(y);
        double rx = -cy, rz = -sy, bx = sy, bz = -cy;
        double len = Math.sqrt(dirWorld.x * dirWorld.x + dirWorld.y * dirWorld.y + dirWorld.z * dirWorld.z);
        if (len < 1.0e-12) return new Basis(new Vec3(rx, 0, rz), new Vec3(0, 1, 0), new Vec3(bx, 0, bz));
        double dx = (dirWorld.x * rx + dirWorld.z * rz) / len, dy = dirWorld.y / len, dz = (dirWorld.x * bx + dirWorld.z * bz) / len;
        double[] q = fromUnitVectors(0, 0, -1, dx, dy, dz);
        double[] ax = rotate(q, 1, 0, 0), ay = rotate(q, 0, 1, 0), az = rotate(q, 0, 0, 1);
        return new Basis(frameToWorld(ax, rx, rz, bx, bz), frameToWorld(ay, rx, rz, bx, bz), frameToWorld(az, rx, rz, bx, bz));
    }
    private static Vec3 frameToWorld(double[] v, double rx, double rz, double bx, double bz) {
        return new Vec3(rx * v[0] + bx * v[2], v[1], rz * v[0] + bz * v[2]);
    }
    /**
     * Builds the quaternion {x, y, z, w} that turns unit vector f onto t from the cross product,
     * with w = 1 + dot, then normalises it to get the half-angle rotation. When the vectors are
     * opposite (w below one ulp), an axis perpendicular to f gives a 180° turn.
     */
    public static double[] fromUnitVectors(double fx, double fy, double fz, double tx, double ty, double tz) {
        double r = fx * tx + fy * ty + fz * tz + 1.0, x, y, z, w;
        if (r < Math.ulp(1.0)) { r = 0; if (Math.abs(fx) > Math.abs(fz)) { x=-fy; y=fx; z=0; w=r; } else { x=0; y=-fz; z=fy; w=r; } }
        else { x=fy*tz-fz*ty; y=fz*tx-fx*tz; z=fx*ty-fy*tx; w=r; }
        double l=Math.sqrt(x*x+y*y+z*z+w*w); return l==0?new double[]{0,0,0,1}:new double[]{x/l,y/l,z/l,w/l};
    }
    /**
     * Computes q·v·q⁻¹ for a unit quaternion and returns the rotated vector.
     */
    public static double[] rotate(double[] q, double vx,double vy,double vz){
        double qx=q[0],qy=q[1],qz=q[2],qw=q[3];
        double ix=qw*vx+qy*vz-qz*vy,iy=qw*vy+qz*vx-qx*vz,iz=qw*vz+qx*vy-qy*vx,iw=-qx*vx-qy*vy-qz*vz;
        return new double[]{ix*qw+iw*-qx+iy*-qz-iz*-qy, iy*qw+iw*-qy+iz*-qx-ix*-qz, iz*qw+iw*-qz+ix*-qy-iy*-qx};
    }

    /**
     * Returns the fractional part of a scaled sine, in [0, 1). StrictMath gives the same values on
     * every platform, so bolt layouts repeat.
     */
    public static double hash(double n){ double x=StrictMath.sin(n*127.1+311.7)*43758.5453; return x-Math.floor(x); }
    public static double clamp01(double x){ return Math.min(1.0,Math.max(0.0,x)); }
    /**
     * Hermite smoothstep, rising from 0 at a to 1 at b.
     */
    public static double smooth(double a,double b,double x){ double t=clamp01((x-a)/(b-a)); return t*t*(3-2*t); }
    /**
     * Uses Java's %, so negative inputs give negative results.
     */
    public static double mod1(double x){ return x%1.0; }
    private LosLobosCeroMath(){}
}
