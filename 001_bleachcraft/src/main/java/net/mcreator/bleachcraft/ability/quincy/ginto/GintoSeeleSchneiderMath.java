package net.mcreator.bleachcraft.ability.quincy.ginto;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Seele Schneider's pure functions: lane picking, dash, sweep, Rei transfer, timeline and orientation. */
public final class GintoSeeleSchneiderMath {

    private GintoSeeleSchneiderMath() {}

    /** One hittable bounding box. */
    public record Box(String id, Vec3 min, Vec3 max) {
        Vec3 centre() {
            return min.add(max).scale(0.5);
        }
        /** Horizontal centre of the box, CHEST of the way up. */
        public Vec3 chest() {
            return new Vec3((min.x + max.x) / 2.0,
                    min.y + (max.y - min.y) * CHEST,
                    (min.z + max.z) / 2.0);
        }
    }

    /** The nearest target in the lane and its distance along the facing. */
    public record Lane(String id, double near) {}

    /** A target caught by the sweep, with its distance, angle off the facing and chest point. */
    public record Hit(String id, double dist, double angle, Vec3 chest) {}

    /** The time of each beat of the cast. */
    public record Timeline(double slash, double dashFrom, double dashTo, double cutFrom,
                           double hit, double cutTo, double slashEnd, double arcAt,
                           double drainFrom, double firstArrival, double drainTo, double finish,
                           double absorb, double surge, double dissolve, double flick,
                           double holster, double end) {}

    /** Rei taken from each target and the total gained. */
    public record Rei(double[] per, double gained) {}

    static double r3(double v) { return GintoKitMath.r3(v); }
    static double r4(double v) { return GintoKitMath.r4(v); }

    /* -------------------------------------------------------------------------------- */
    /* timings                                                                           */
    /* -------------------------------------------------------------------------------- */

    public static final double GRAB = 0.12;
    public static final double IGNITE = 0.26;
    public static final double GUARD = 0.35;
    public static final double DRAW_LEN = 0.35;
    public static final double SLASH_AT = 0.35;
    public static final double SLASH_LEN = 0.45;
    public static final double DASH_FROM = 0.02, DASH_TO = 0.18,
            COIL = 0.14,
            CUT_FROM = 0.17,
            HIT = 0.23,
            CUT_TO = 0.30, ARC_LEN = 0.6,
            HIT_LEN = 0.6, SURGE_LEN = 0.3, FINISH_LEN = 0.5;
    public static final double DISSOLVE = 0.05, FLICK = 0.14, HOLSTER = 0.32;

    public static final double DRAIN_DELAY = 0.03;
    public static final double TAIL = 0.3;

    /* -------------------------------------------------------------------------------- */
    /* reach, damage and Rei                                                             */
    /* -------------------------------------------------------------------------------- */

    public static final double DASH_MAX = 3.0;
    public static final double STOP_GAP = 1.35;
    public static final double LANE_HALF = 0.6;
    public static final double REACH = 2.7;
    public static final double HALF_ANGLE = 80.0;
    public static final double POINT_BLANK = 0.8;
    public static final double BELOW = 0.4;
    public static final double ABOVE = 2.9;
    public static final double DAMAGE = 15.0;
    public static final double REI_DRAIN_PLAYER = 15.0;
    public static final double REI_GAIN_MOB = 5.0;
    public static final int MOB_GAIN_CAP = 2;
    public static final int DRAIN_MOTES = 12;
    public static final double DRAIN_TRAVEL = 0.26;
    public static final int DRAIN_LOOPS = 0;
    public static final double CHEST = 0.62;
    public static final double[] CUT_DIR = {-0.6734, -0.7386, -0.0326};
    public static final double[] DRAIN_B = {-0.6342, 0.6411, -0.7054};
    public static final double SHAKE_RADIUS = 16.0;

    /* -------------------------------------------------------------------------------- */
    /* the dash curve                                                                    */
    /* -------------------------------------------------------------------------------- */

    /**
     * Fraction of the dash covered at time t: 0 up to DASH_FROM, 1 from DASH_TO, eased in between.
     */
    public static double dashFraction(double t) {
        // Clamping x to [0, 1] holds the fraction at 0 before DASH_FROM and at 1 after DASH_TO, so
        // any t is safe to pass.
        double x = Math.max(0, Math.min(1, (t - DASH_FROM) / (DASH_TO - DASH_FROM)));
        // The ease x + x² − x³ has value 0 at 0 and 1 at 1, with slope 1 at the start and 0 at the
        // end, so the dash leaves at speed and settles; at x = 0.5 it gives 0.625.
        return x + x * x - x * x * x;
    }

    /* -------------------------------------------------------------------------------- */
    /* geometry                                                                          */
    /* -------------------------------------------------------------------------------- */

    static Vec3 rightOf(Vec3 fwd) {
        // Crossing with world up keeps the right vector horizontal; a vertical facing gives a zero
        // cross product, which the next lines turn into ZERO.
        Vec3 r = fwd.cross(new Vec3(0, 1, 0));
        double n = r.length();
        return n < 1e-9 ? Vec3.ZERO : r.scale(1.0 / n);
    }

    /**
     * The nearest target in the forward lane, measured from its near face along the facing; null if none.
     */
    public static Lane firstInLane(Vec3 feet, Vec3 fwd, List<Box> targets) {
        Vec3 r = rightOf(fwd);
        Lane best = null;
        for (Box t : targets) {
            Vec3 c = t.centre();
            double hx = (t.max().x - t.min().x) / 2.0, hz = (t.max().z - t.min().z) / 2.0;
            Vec3 v = c.subtract(feet);
            double lateral = Math.abs(v.dot(r));
            // This is the box's half-width projected onto the right axis, so a wide box can still
            // touch the lane when its centre lies outside LANE_HALF.
            double halfAcross = Math.abs(r.x) * hx + Math.abs(r.z) * hz;
            // Subtracting the half-depth along the facing measures to the near face, not the
            // centre: a centre 3.0 ahead with half-depth 0.3 along fwd gives near 2.7.
            double near = v.dot(fwd) - (Math.abs(fwd.x) * hx + Math.abs(fwd.z) * hz);
            // Targets slightly behind, down to −0.3, still count so that one overlapping the
            // caster is not skipped; anything beyond 7.05 is out of the lane.
            if (lateral > LANE_HALF + halfAcross || near < -0.3 || near > 7.05)
                continue;
            if (best == null || near < best.near())
                best = new Lane(t.id(), r4(near));
        }
        return best;
    }

    /**
     * How far the dash goes: up to the target minus STOP_GAP, capped at DASH_MAX. NaN (no target) dashes the full distance.
     */
    public static double dashDistance(double near) {
        // No target in the lane dashes the full DASH_MAX; otherwise the dash stops STOP_GAP short
        // and never goes backwards, so near 2.0 gives 0.65 and near 1.0 gives 0.
        return Double.isNaN(near) ? DASH_MAX : r4(Math.max(0, Math.min(DASH_MAX, near - STOP_GAP)));
    }

    /* -------------------------------------------------------------------------------- */
    /* the cut                                                                           */
    /* -------------------------------------------------------------------------------- */

    /**
     * Targets caught by the cut at end: within REACH horizontally, inside HALF_ANGLE of fwd or point blank,
     * and overlapping the vertical band around end.
     */
    public static List<Hit> sweepHits(Vec3 end, Vec3 fwd, List<Box> targets) {
        List<Hit> out = new ArrayList<>();
        for (Box t : targets) {
            // Clamping end into the box's horizontal extent gives its closest point, so dist is 0
            // when end is inside the footprint.
            double qx = Math.max(t.min().x, Math.min(t.max().x, end.x));
            double qz = Math.max(t.min().z, Math.min(t.max().z, end.z));
            double dist = Math.hypot(qx - end.x, qz - end.z);
            Vec3 c = t.centre();
            Vec3 v = new Vec3(c.x - end.x, 0, c.z - end.z);
            double lv = v.length();
            // The cosine is clamped to [−1, 1] so rounding cannot make acos return NaN; a centre
            // directly at end counts as angle 0.
            double angle = lv < 1e-9 ? 0
                    : Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, v.dot(fwd) / lv))));
            boolean vertical = t.max().y >= end.y - BELOW && t.min().y <= end.y + ABOVE;
            // Point-blank targets are hit whatever their angle, which lets boxes beside or behind
            // the end point be caught.
            if (dist <= REACH && (angle <= HALF_ANGLE || dist <= POINT_BLANK) && vertical) {
                Vec3 chest = t.chest();
                out.add(new Hit(t.id(), r4(dist), r3(angle),
                        new Vec3(r4(chest.x), r4(chest.y), r4(chest.z))));
            }
        }
        return out;
    }

    /* -------------------------------------------------------------------------------- */
    /* Rei                                                                               */
    /* -------------------------------------------------------------------------------- */

    /** Players give up to REI_DRAIN_PLAYER of their Rei each; the first MOB_GAIN_CAP non-players give REI_GAIN_MOB each. */

    public static Rei reiTransfer(boolean[] players, double[] rei) {
        double gained = 0;
        int mobs = 0;
        // Slots left unset stay 0, which is what non-players past MOB_GAIN_CAP receive.
        double[] per = new double[players.length];
        for (int i = 0; i < players.length; i++) {
            if (players[i]) {
                // Negative Rei is treated as 0, so a player never adds a negative amount to the
                // total.
                double d = Math.min(REI_DRAIN_PLAYER, Math.max(0, rei[i]));
                gained += d;
                per[i] = d;
            } else if (mobs < MOB_GAIN_CAP) {
                mobs++;
                gained += REI_GAIN_MOB;
                per[i] = REI_GAIN_MOB;
            }
        }
        return new Rei(per, gained);
    }

    /* -------------------------------------------------------------------------------- */
    /* the timeline                                                                      */
    /* -------------------------------------------------------------------------------- */

    public static Timeline castTimeline(boolean hit) {
        double slashEnd = r3(SLASH_AT + SLASH_LEN);
        double hitAt = r3(SLASH_AT + HIT);
        double drainFrom = Double.NaN;
        double firstArrival = Double.NaN;
        double drainTo = Double.NaN;
        double surge = Double.NaN;
        double finish;
        double absorb;
        if (hit) {
            drainFrom = r3(hitAt + DRAIN_DELAY);
            firstArrival = r3(drainFrom + DRAIN_TRAVEL);
            drainTo = r3(drainFrom + 2 * DRAIN_TRAVEL);
            // Finish waits for the drain, ending DISSOLVE before the last mote arrives, but never
            // earlier than the slash end; with the current constants the result is 1.07.
            finish = r3(Math.max(slashEnd, drainTo - DISSOLVE));
            absorb = r3(finish - slashEnd);
            // The surge is timed to end 0.04 after the dissolve, but never before the first mote
            // arrives.
            surge = r3(Math.max(firstArrival, finish + DISSOLVE - SURGE_LEN + 0.04));
        } else {
            finish = slashEnd;
            absorb = 0;
        }
        return new Timeline(
                SLASH_AT, r3(SLASH_AT + DASH_FROM), r3(SLASH_AT + DASH_TO), r3(SLASH_AT + CUT_FROM), hitAt,
                r3(SLASH_AT + CUT_TO), slashEnd, r3(SLASH_AT + CUT_FROM), drainFrom, firstArrival, drainTo,
                finish, absorb, surge, r3(finish + DISSOLVE),
                r3(finish + FLICK), r3(finish + HOLSTER), r3(finish + FINISH_LEN));
    }

    /* -------------------------------------------------------------------------------- */
    /* orientation                                                                       */
    /* -------------------------------------------------------------------------------- */

    public static Vec3 casterPoint(Vec3 feet, double yaw, double[] p) {
        return GintoKitMath.casterPoint(feet, yaw, p[0], p[1], p[2]);
    }
    public static Vec3 casterDir(double yaw, double[] d) {
        // Passing ZERO as the feet turns the caster-relative offset into a direction rotated by
        // yaw only.
        return GintoKitMath.casterPoint(Vec3.ZERO, yaw, d[0], d[1], d[2]);
    }

    /**
     * Frame for the cut at the chest: X along the cut, Z the horizontal direction towards the caster made
     * perpendicular to X, and Y = Z × X.
     */
    public static Vec3[] hitFrame(Vec3 chest, Vec3 casterFeet, Vec3 cutDir) {
        Vec3 x = cutDir.normalize();
        Vec3 toward = new Vec3(casterFeet.x - chest.x, 0, casterFeet.z - chest.z);
        // When the caster stands directly above or below the chest, +Z is used so the frame is
        // still defined.
        if (toward.length() < 1e-6) toward = new Vec3(0, 0, 1);
        Vec3 z = toward.subtract(x.scale(toward.dot(x)));
        // When the direction towards the caster is parallel to the cut, a horizontal perpendicular
        // taken from the cut is used instead.
        z = z.length() < 1e-6 ? x.cross(new Vec3(0, 1, 0)).normalize() : z.normalize();
        Vec3 y = z.cross(x);
        return new Vec3[] { x, y, z };
    }

    /**
     * Euler angles in degrees of the frame, from the Rz·Ry·Rx decomposition.
     */
    public static double[] eulerOf(Vec3 x, Vec3 y, Vec3 z) {
        double m20 = x.z, m21 = y.z, m22 = z.z, m10 = x.y, m00 = x.x;
        // The input is clamped so rounding just past ±1 cannot make asin return NaN.
        double ry = Math.asin(Math.max(-1, Math.min(1, -m20)));
        double rx, rz;
        // Near gimbal lock, where ry is about ±90°, rx and rz cannot be told apart; rx is set to 0
        // and the whole turn goes into rz.
        if (Math.abs(m20) < 0.99999) {
            rx = Math.atan2(m21, m22);
            rz = Math.atan2(m10, m00);
        } else {
            rx = 0;
            rz = Math.atan2(-y.x, y.y);
        }
        return new double[] { r4(Math.toDegrees(rx)), r4(Math.toDegrees(ry)), r4(Math.toDegrees(rz)) };
    }
}
