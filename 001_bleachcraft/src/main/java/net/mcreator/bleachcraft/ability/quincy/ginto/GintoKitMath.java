package net.mcreator.bleachcraft.ability.quincy.ginto;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * Engine-free maths for Ginto's kit presentation.
 *
 * <p>Everything here is plain arithmetic; the only class touched is {@link Vec3}, used as a
 * value holder.
 */
public final class GintoKitMath {

    private GintoKitMath() {
    }

    public static final double TICKS_PER_SECOND = 20.0;

    // ──────────────────────────────────────────────────────────────────────
    //  Bone registry — pixel-space mounts.
    // ──────────────────────────────────────────────────────────────────────

    /** 1/16 block. */
    public static final double PX = 0.0625;
    /** Player model scale, 60/64. */
    public static final double PLAYER_SCALE = 60.0 / 64.0;

    /** Prefix of anchor locator names. */
    public static final String REI_PREFIX = "rei_";

    /** Tube length, px. */
    public static final double TUBE_LENGTH_PX = 6.0;
    public static final double TUBE_CRACK_SPLIT_AT = 0.06;
    /** Seele blade root and tip, px. */
    public static final double SEELE_BLADE_ROOT_PX = 3.0;
    public static final double SEELE_BLADE_TIP_PX = 29.0;
    public static final double SEELE_STAKE_GROUND_PX = 24.0;
    /** Fraction of the seele-active phase at which the ignition is full. */
    public static final double SEELE_IGNITE_FULL_AT = 0.12;

    // ──────────────────────────────────────────────────────────────────────
    //  Timings, in seconds.
    // ──────────────────────────────────────────────────────────────────────

    public static int ticks(double seconds) {
        // Rounds to the nearest tick, so 0.62 s becomes 12 ticks and 1.1 s becomes 22.
        return (int) Math.round(seconds * TICKS_PER_SECOND);
    }

    public static final double TUBE_HELD_LEN = 1.6;
    public static final double TUBE_TOSS_LEN = 0.4;
    public static final double TUBE_CRACK_LEN = 0.7;
    public static final double SPLASH_LEN = 0.8;
    public static final double STREAM_DRAW_LEN = 0.25;
    public static final double STREAM_FLOW_LEN = 0.6;
    public static final double STREAM_FADE_LEN = 0.4;
    public static final double SEELE_IGNITE_LEN = 0.25;
    public static final double SEELE_HOLD_LEN = 0.2;
    public static final double SEELE_SPIN_LEN = 0.3;
    public static final double SEELE_STAKE_LEN = 0.5;
    public static final double SEELE_DISSOLVE_LEN = 0.4;

    /**
     * One anchor mounted on the {@code rightItem}/{@code leftItem} bone.
     *
     * @param fromItemPx mount pivot − owning item pivot, pixel space
     * @param rotationDeg extra rotation of the mount, degrees
     */
    public record Mount(String name, boolean right, double[] fromItemPx, double[] rotationDeg) {
        /** Absolute pivot: {@code item pivot + fromItemPx}. */
        public double[] pointPx() {
            // With TUBE_RIGHT the item offset is {-1, -1, -0.5}, so this returns {5, 11, -0.5},
            // which is the arm pivot plus the arm offset.
            double[] item = right ? RIGHT_ITEM_PIVOT : LEFT_ITEM_PIVOT;
            return new double[]{r4(item[0] + fromItemPx[0]), r4(item[1] + fromItemPx[1]),
                r4(item[2] + fromItemPx[2])};
        }

        public String anchorBone() {
            return right ? "rightItem" : "leftItem";
        }
    }

    /** Arm pivots, Blockbench px. */
    public static final double[] RIGHT_ARM_PIVOT = {5.0, 22.0, 0.0};
    public static final double[] LEFT_ARM_PIVOT = {-5.0, 22.0, 0.0};
    /** Item pivots ({@code rightItem} / {@code leftItem}), Blockbench px. */
    public static final double[] RIGHT_ITEM_PIVOT = {6.0, 12.0, 0.0};
    public static final double[] LEFT_ITEM_PIVOT = {-6.0, 12.0, 0.0};

    /**
     * Build a mount from an offset given relative to the arm pivot, re-expressed relative to
     * the item pivot.
     */
    static Mount mountOnArm(String name, boolean right, double[] armOffsetPx, double[] rotationDeg) {
        double[] arm = right ? RIGHT_ARM_PIVOT : LEFT_ARM_PIVOT;
        double[] item = right ? RIGHT_ITEM_PIVOT : LEFT_ITEM_PIVOT;
        double[] fromItem = new double[3];
        for (int i = 0; i < 3; ++i) {
            // The arm offset is moved into item space. For TUBE_RIGHT: 5+0-6 = -1, 22-11-12 = -1,
            // 0-0.5-0 = -0.5.
            fromItem[i] = r4(arm[i] + armOffsetPx[i] - item[i]);
        }
        return new Mount(name, right, fromItem, rotationDeg);
    }

    // ──────────────────────────────────────────────────────────────────────
    //  The mount records.
    // ──────────────────────────────────────────────────────────────────────

    public static final Mount TUBE_RIGHT = mountOnArm("tube_right", true,
        new double[]{0.0, -11.0, -0.5}, new double[]{0.0, 0.0, 0.0});
    /** Left tube, rotated 180 degrees about Y. */
    public static final Mount TUBE_LEFT = mountOnArm("tube_left", false,
        new double[]{0.0, -11.0, -0.5}, new double[]{0.0, 180.0, 0.0});
    public static final Mount HILT_RIGHT = mountOnArm("hilt_right", true,
        new double[]{1.0, -8.0, 0.0}, new double[]{-90.0, 0.0, 0.0});

    /** All mounts, in a stable order. */
    public static final List<Mount> MOUNTS = List.of(TUBE_RIGHT, TUBE_LEFT, HILT_RIGHT);

    // ──────────────────────────────────────────────────────────────────────
    //  Mount placement — fans.
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Lay out {@code count} tube or hilt mounts fanned symmetrically around the centre, each
     * with a small yaw skew.
     *
     * @param tubes {@code true} for tube mounts, {@code false} for hilt mounts
     */
    public static List<Mount> fanMounts(int count, boolean right, boolean tubes) {
        // Mirrors the sideways and yaw terms for the left arm so both fans are symmetric.
        double s = right ? 1.0 : -1.0;
        // A negative count makes the ArrayList constructor throw. A count of zero returns an empty
        // list.
        List<Mount> out = new ArrayList<>(count);
        for (int i = 0; i < count; ++i) {
            // k centres the fan on zero. A count of 3 gives -1, 0, 1 and a count of 4 gives -1.5,
            // -0.5, 0.5, 1.5. A single mount sits at the centre.
            double k = count > 1 ? i - (count - 1) / 2.0 : 0.0;
            double[] offset;
            double[] rotation;
            if (tubes) {
                // Side offset and lift use |k|, so mounts that mirror each other around the centre
                // sit at the same height and spread.
                double side = -0.2 * s * Math.abs(k);
                double lift = -11.0 + 0.15 * Math.abs(k);
                double length = -0.4 + 1.7 * k;
                offset = new double[]{r4(side), r4(lift), r4(length)};
                // Left tubes start from 180° yaw, the same base rotation as TUBE_LEFT, before the
                // skew is added.
                rotation = new double[]{0.0, r4((right ? 0 : 180) + 14.0 * k * s), 0.0};
            } else {
                double side = 1.0 + 0.9 * k * s;
                double length = 0.3 * Math.abs(k);
                offset = new double[]{r4(side), -8.0, r4(length)};
                rotation = new double[]{-90.0, r4(-12.0 * k * s), 0.0};
            }
            out.add(mountOnArm((tubes ? "tube_" : "hilt_") + (right ? "right_" : "left_") + i,
                right, offset, rotation));
        }
        return out;
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Angle / vector helpers.
    // ──────────────────────────────────────────────────────────────────────

    public static double r3(double v) {
        // Adding 0.0 turns -0.0 into 0.0, so values that round to zero never show a negative sign.
        return Math.round(v * 1000.0) / 1000.0 + 0.0;
    }

    public static double r4(double v) {
        return Math.round(v * 10000.0) / 10000.0 + 0.0;
    }

    /** Wraps a yaw into {@code (-180, 180]}. */
    public static double wrapDeg(double d) {
        // For any finite input the shift by 540 keeps the operand positive. For example, 190
        // becomes (10 + 540) % 360 - 180 = -170.
        double m = (d % 360.0 + 540.0) % 360.0 - 180.0;
        // An input such as -180 lands exactly on -180; it is reported as 180 to keep the range
        // half-open at the bottom.
        return Math.abs(m + 180.0) < 1.0e-9 ? 180.0 : m;
    }

    /** Unit level look vector for a Minecraft yaw. */
    public static Vec3 lookFlat(double yawDeg) {
        double r = Math.toRadians(yawDeg);
        // Yaw 0 faces +Z, giving (0, 0, 1). Yaw 90 gives (-1, 0, 0).
        return new Vec3(r4(-Math.sin(r)), 0.0, r4(Math.cos(r)));
    }

    public static double yawOf(Vec3 d) {
        // Inverse of lookFlat. A vector at (-1, 0, 0) gives 90.
        return wrapDeg(Math.toDegrees(Math.atan2(-d.x, d.z)));
    }

    /** World point at an offset {@code (x,y,z)} in the caster's yaw frame, measured from the feet. */
    public static Vec3 casterPoint(Vec3 feet, double yawDeg, double x, double y, double z) {
        double r = Math.toRadians(yawDeg);
        double fx = -Math.sin(r);
        double fz = Math.cos(r);
        // In this frame +x is the caster's right and +z is behind the caster, so forward is -z. At
        // yaw 0, an offset of (1, 0, -2) lands at feet + (-1, 0, 2).
        return new Vec3(feet.x + x * -fz - z * fx, feet.y + y, feet.z + x * fx - z * fz);
    }

    /** Yaw so a bone pointing {@code -Z} lines up with {@code d}. */
    public static double faceYawBb(Vec3 d) {
        // A vertical or zero vector has no horizontal heading, so 0 is returned instead of an
        // arbitrary atan2 result.
        if (Math.hypot(d.x, d.z) < 1.0e-9) {
            return 0.0;
        }
        // The z term is negated compared with yawOf because the bone's forward is -Z, not +Z.
        return Math.toDegrees(Math.atan2(-d.x, -d.z));
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Thrown tubes — a parabola that derives its own velocity.
    // ──────────────────────────────────────────────────────────────────────

    /**
     * A parabolic throw solved from {@code (start, target, apex, time)}.
     *
     * <p>{@link #at} lands on the target at {@code time} by construction. {@link #velocity} is
     * the analytic derivative.
     */
    public record Arc(Vec3 from, Vec3 to, double apex, double time, double g, Vec3 v0, double apexTime) {
        /** Where the arc is {@code relTick} after it was released. */
        public Vec3 at(double relTick) {
            // Not clamped, so values outside [0, time] extrapolate past the endpoints. Units are
            // blocks per tick, and g is downward.
            return new Vec3(from.x + v0.x * relTick,
                from.y + v0.y * relTick - 0.5 * g * relTick * relTick,
                from.z + v0.z * relTick);
        }

        public Vec3 point(double relTick) {
            // Clamped to the flight window, so the result stays on the arc between from and to.
            return at(Math.max(0.0, Math.min(time, relTick)));
        }

        public Vec3 velocity(double relTick) {
            return new Vec3(v0.x, v0.y - g * relTick, v0.z);
        }

        /** The arc's apex. */
        public Vec3 apexPoint() {
            return at(apexTime);
        }
    }

    /** Solve the toss. {@code apex} is the height <em>above the higher of the two endpoints</em>. */
    public static Arc tossArc(Vec3 from, Vec3 to, double apex, double time) {
        // A non-positive time is replaced by 1e-3 to keep the divisions below finite.
        double t = time > 0.0 ? time : 1.0e-3;
        // A negative apex is treated as 0, so the peak is never below the higher endpoint.
        double peak = Math.max(from.y, to.y) + Math.max(0.0, apex);
        double a = peak - from.y;
        double b = to.y - from.y;
        double g;
        double v0y;
        // The start is already the peak. The throw leaves with no vertical speed and g is chosen
        // so it falls by -b in time t; since b ≤ 0 here, g ≥ 0.
        if (a < 1.0e-9) {
            g = -2.0 * b / (t * t);
            v0y = 0.0;
        } else {
            // This solves v0y² = 2ga together with v0y·t − g·t²/2 = b. With a = 2, b = 0 and t =
            // 20, it gives v0y = 0.4, g = 0.04 and an apex at tick 10.
            v0y = 2.0 * a / t * (1.0 + Math.sqrt(Math.max(0.0, 1.0 - b / a)));
            g = v0y * v0y / (2.0 * a);
        }
        double v0x = (to.x - from.x) / t;
        double v0z = (to.z - from.z) / t;
        // Clamped to the flight time. When g is not positive, the apex is the release point.
        double apexTime = g > 0.0 ? Math.min(t, v0y / g) : 0.0;
        return new Arc(from, to, apex, t, g, new Vec3(v0x, v0y, v0z), apexTime);
    }

    /** Yaw of the arc's horizontal launch direction. */
    public static double tossYaw(Arc arc) {
        double vx = arc.v0().x;
        double vz = arc.v0().z;
        if (Math.hypot(vx, vz) < 1.0e-9) {
            return 0.0;
        }
        // This uses a different axis convention from yawOf. Launching along +X gives 0 and along
        // +Z gives -90.
        return Math.toDegrees(Math.atan2(-vz, vx));
    }

    // ──────────────────────────────────────────────────────────────────────
    //  The stream — every segment spans exactly emitter → contact.
    // ──────────────────────────────────────────────────────────────────────

    /** One segment of the stream. */
    public record Segment(Vec3 position, Vec3 dir, double length, double drawn, double yawDeg, double pitchDeg) {
    }

    /**
     * The segment spanning from {@code from} to {@code to}, drawn {@code progress} of the way
     * along it.
     *
     * <p>{@code position + dir·length} returns to {@code to}.
     */
    public static Segment streamSegment(Vec3 from, Vec3 to, double progress) {
        Vec3 d = to.subtract(from);
        double length = d.length();
        // A zero-length span falls back to +Z with a length of 0, so there is no division by zero.
        Vec3 dir = length > 1.0e-9 ? d.scale(1.0 / length) : new Vec3(0.0, 0.0, 1.0);
        double yaw = Math.atan2(dir.x, dir.z);
        // Clamping guards asin against rounding just past ±1. The pitch is positive when the
        // stream points down.
        double pitch = -Math.asin(Math.max(-1.0, Math.min(1.0, dir.y)));
        // progress is not clamped, so values above 1 draw past the contact point.
        return new Segment(from, dir, length, length * progress,
            Math.toDegrees(yaw), Math.toDegrees(pitch));
    }

    public static Segment streamSegment(Vec3 from, Vec3 to) {
        return streamSegment(from, to, 1.0);
    }

    /**
     * The segment as a 4×4 translate·rotateY·rotateX matrix whose {@code Z} axis is scaled
     * by the drawn length.
     */
    public static double[] segmentMatrix(Segment s) {
        double yaw = Math.toRadians(s.yawDeg);
        double pitch = Math.toRadians(s.pitchDeg);
        double cy = Math.cos(yaw);
        double sy = Math.sin(yaw);
        double cp = Math.cos(pitch);
        double sp = Math.sin(pitch);
        // Only the drawn part is scaled in. A progress of 0 collapses the Z column.
        double len = s.drawn;
        // rotateY·rotateX with a +Z scale: the third column is scaled by the drawn length.
        return new double[]{
            cy, 0.0, -sy, 0.0,
            sy * sp, cp, cy * sp, 0.0,
            sy * cp * len, -sp * len, cy * cp * len, 0.0,
            s.position.x, s.position.y, s.position.z, 1.0};
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Seele pattern build — progressive per-segment reveal along a path.
    // ──────────────────────────────────────────────────────────────────────

    /** A scheduled stroke: which segment, its endpoints, and the window in which it lays down. */
    public record Stroke(int i, Vec3 a, Vec3 b, double length, double start, double end) {
        /** {@code 0} before lay-down, the draw fraction while drawing, {@code 1} once laid. */
        public double progress(double relTick) {
            // A zero-length window (start == end) returns 0 or 1 here and never reaches the
            // division.
            if (relTick <= start) {
                return 0.0;
            }
            if (relTick >= end) {
                return 1.0;
            }
            return (relTick - start) / (end - start);
        }
    }

    /**
     * Schedule every stroke of a path at a constant draw speed, in order.
     *
     * <p>{@code closed} appends a stroke back to the first point.
     */
    public static List<Stroke> pathSchedule(List<Vec3> points, double speed, double start, boolean closed) {
        // The input is copied so that closing the loop never modifies the caller's list.
        List<Vec3> pts = new ArrayList<>(points);
        if (closed && !points.isEmpty()) {
            pts.add(points.get(0));
        }
        List<Stroke> out = new ArrayList<>();
        double t = start;
        // Fewer than two points give no strokes. Each stroke starts where the previous one ends,
        // so the windows tile time without gaps.
        for (int i = 0; i + 1 < pts.size(); ++i) {
            double length = pts.get(i + 1).subtract(pts.get(i)).length();
            // Draw time is length / speed. A speed of 0 gives an infinite end, so the stroke is
            // never fully laid.
            double end = t + length / speed;
            out.add(new Stroke(i, pts.get(i), pts.get(i + 1), length, t, end));
            t = end;
        }
        return out;
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Three-phase playback.
    // ──────────────────────────────────────────────────────────────────────

    /**
     * Which of three phases is on, and how far through it.
     *
     * <p>The loop phase repeats every {@code loopLen}, so its local time is wrapped into that
     * window. Returns {@code { 0, 1, 2 }} (enter / loop / exit) paired with the phase-local
     * time, or {@code null} outside the whole span.
     */
    public static double[] phase3(double relTick, double start, double inLen, double loopLen,
                                  double outAt, double outLen) {
        // The span is [start, outAt + outLen). The exit phase starts at outAt whether or not the
        // loop is finished.
        if (relTick < start || relTick >= outAt + outLen) {
            return null;
        }
        // Enter is checked before exit, so if outAt falls inside the enter window, enter still
        // wins until it completes.
        if (relTick < start + inLen) {
            return new double[]{0.0, relTick - start};
        }
        if (relTick < outAt) {
            double into = relTick - start - inLen;
            // A loopLen of 0 makes this NaN. For example, with start 0, inLen 5 and loopLen 10,
            // tick 27 gives loop time 2.
            return new double[]{1.0, into % loopLen};
        }
        return new double[]{2.0, relTick - outAt};
    }

    /** Linear interpolation. */
    public static Vec3 lerp(Vec3 a, Vec3 b, double u) {
        return new Vec3(a.x + (b.x - a.x) * u,
            a.y + (b.y - a.y) * u,
            a.z + (b.z - a.z) * u);
    }
}
