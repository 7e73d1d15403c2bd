package net.mcreator.bleachcraft.ability.arrancar.giralda;

import net.minecraft.world.phys.Vec3;

/** Conversions between a cast's own frame and world space for a given facing:
 *  +X the facing's right, +Y up, +Z behind the facing, 16 pixels to the block. */
public final class GiraldaFrame {
    public static final double PX = 16.0;

    private GiraldaFrame() {}

    /** A frame point onto a facing: origin plus the frame's right/up/back axes. */
    public static Vec3 toWorld(double[] p, Vec3 origin, float yawDeg) {
        double y = Math.toRadians(yawDeg);
        // Forward is (-sin, cos), so yaw 0 faces +Z and yaw 90 faces -X. Right is forward turned a
        // quarter: yaw 0 gives right = -X.
        double fx = -Math.sin(y), fz = Math.cos(y);
        double rx = -Math.cos(y), rz = -Math.sin(y);
        // The frame's +Z points behind, so it is negated to get distance ahead. At yaw 0, p = {1,
        // 0, -2} lands at origin + (-1, 0, 2): one block right, two ahead.
        double r = p[0], u = p[1], a = -p[2];
        return new Vec3(origin.x + rx * r + fx * a, origin.y + u, origin.z + rz * r + fz * a);
    }

    /** A direction converts with no origin (the Z flip still applies). */
    public static Vec3 dirToWorld(double[] d, float yawDeg) {
        double y = Math.toRadians(yawDeg);
        double fx = -Math.sin(y), fz = Math.cos(y);
        double rx = -Math.cos(y), rz = -Math.sin(y);
        double r = d[0], a = -d[2];
        return new Vec3(rx * r + fx * a, d[1], rz * r + fz * a);
    }

    /** A world point back into the frame; the inverse of {@link #toWorld}. */
    public static double[] toFrame(Vec3 w, Vec3 origin, float yawDeg) {
        double y = Math.toRadians(yawDeg);
        double fx = -Math.sin(y), fz = Math.cos(y);
        double rx = -Math.cos(y), rz = -Math.sin(y);
        double dx = w.x - origin.x, dz = w.z - origin.z;
        // The axes are unit length and perpendicular, so dotting with right and forward undoes
        // toWorld. The forward part is negated back to the frame's behind-positive Z.
        return new double[]{dx * rx + dz * rz, w.y - origin.y, -(dx * fx + dz * fz)};
    }

    /** A world direction back into the frame (no origin: the axes, not a point). */
    public static double[] dirToFrame(Vec3 d, float yawDeg) {
        double y = Math.toRadians(yawDeg);
        double fx = -Math.sin(y), fz = Math.cos(y);
        double rx = -Math.cos(y), rz = -Math.sin(y);
        return new double[]{d.x * rx + d.z * rz, d.y, -(d.x * fx + d.z * fz)};
    }

    /** Model pixels onto a facing: {@link #toWorld} at 16 px/block. */
    public static Vec3 pxToWorld(double[] p, Vec3 origin, float yawDeg) {
        // At 16 px to the block, {8, 16, -32} becomes {0.5, 1, -2} before the facing is applied.
        return toWorld(new double[]{p[0] / PX, p[1] / PX, p[2] / PX}, origin, yawDeg);
    }

    /** The yaw after turning by {@code turnDeg}; subtracted to match the frame's rotation sense. */
    public static float turned(float yawDeg, double turnDeg) {
        return (float) (yawDeg - turnDeg);
    }

    /** The yaw a caster at {@code from} needs to face {@code to} in the horizontal plane.
     *  When both share the same column, {@code otherwise} is returned. */
    public static float yawTo(Vec3 from, Vec3 to, float otherwise) {
        double dx = to.x - from.x, dz = to.z - from.z;
        // The squared length is tested. Below 1e-8, the horizontal gap is under 1e-4 blocks and
        // the atan2 direction is meaningless.
        if (dx * dx + dz * dz < 1.0e-8) return otherwise;
        // atan2(-dx, dz) inverts forward = (-sin, cos): a target straight along +Z gives 0, one
        // along -X gives 90.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    public static Vec3 vec(double[] p) {
        return new Vec3(p[0], p[1], p[2]);
    }

    public static double[] arr(Vec3 v) {
        return new double[]{v.x, v.y, v.z};
    }
}
