package net.mcreator.bleachcraft.ability.arrancar.tigre;

import net.minecraft.world.phys.Vec3;

/**
 * Conversions between a caster frame and world space.
 *
 * <p>The caster frame is {@code [r,u,a]}: right, up and a forward axis whose sign is flipped,
 * so world offsets are {@code r*right + u*up + (-a)*forward}.
 */
public final class TigreFrame {
    /** Pixels per block. */
    public static final double PX = 16.0;

    private TigreFrame() {
    }

    /** [r,u,a] in a caster frame → world, at {@code yawDeg}, grounded at {@code origin}. */
    public static Vec3 toWorld(double[] p, Vec3 origin, float yawDeg) {
        double y = Math.toRadians(yawDeg);
        // Yaw 0 gives forward (0,0,1) and right (-1,0,0). Example: [1,2,-3] at origin 0 becomes
        // (-1,2,3), so negative a lies in front.
        double fx = -Math.sin(y), fz = Math.cos(y);
        double rx = -Math.cos(y), rz = -Math.sin(y);
        double r = p[0], u = p[1], a = -p[2];
        return new Vec3(origin.x + rx * r + fx * a, origin.y + u, origin.z + rz * r + fz * a);
    }

    /** [r,u,a] direction/delta → world, zero translation. */
    public static Vec3 dirToWorld(double[] d, float yawDeg) {
        double y = Math.toRadians(yawDeg);
        double fx = -Math.sin(y), fz = Math.cos(y);
        double rx = -Math.cos(y), rz = -Math.sin(y);
        double r = d[0], a = -d[2];
        return new Vec3(rx * r + fx * a, d[1], rz * r + fz * a);
    }

    /** A world point → [r,u,a] in the frame at {@code origin} and {@code yawDeg}. */
    public static double[] toFrame(Vec3 w, Vec3 origin, float yawDeg) {
        double y = Math.toRadians(yawDeg);
        double fx = -Math.sin(y), fz = Math.cos(y);
        double rx = -Math.cos(y), rz = -Math.sin(y);
        double dx = w.x - origin.x, dz = w.z - origin.z;
        // Inverse of toWorld, because right and forward are orthonormal. A round trip returns
        // [r,u,a] up to rounding.
        return new double[] {dx * rx + dz * rz, w.y - origin.y, -(dx * fx + dz * fz)};
    }

    /** A world direction re-expressed in a frame's own yaw. */
    public static double[] dirToFrame(Vec3 d, float yawDeg) {
        double y = Math.toRadians(yawDeg);
        double fx = -Math.sin(y), fz = Math.cos(y);
        double rx = -Math.cos(y), rz = -Math.sin(y);
        return new double[] {d.x * rx + d.z * rz, d.y, -(d.x * fx + d.z * fz)};
    }

    /** [r,u,a] in pixels → world. */
    public static Vec3 pxToWorld(double[] p, Vec3 origin, float yawDeg) {
        // Example: [16,0,-32] px is 1 block right and 2 blocks forward.
        return toWorld(new double[] {p[0] / PX, p[1] / PX, p[2] / PX}, origin, yawDeg);
    }

    /** The yaw after turning by {@code turnDeg}, which is subtracted from {@code yawDeg}. */
    public static float turned(float yawDeg, double turnDeg) {
        // Example: turned(90, 30) gives 60.
        return (float) (yawDeg - turnDeg);
    }

    /** World position of the clip's root at time {@code t}, moved along the frame's forward. */
    public static Vec3 rootAt(TigreMoves.Clip clip, double t, Vec3 origin, float yawDeg) {
        // forwardAt is negated here, so a positive forward distance moves along the caster's
        // facing.
        return toWorld(new double[] {0, 0, -TigreMoves.forwardAt(clip, t)}, origin, yawDeg);
    }
}
