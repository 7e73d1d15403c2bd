package net.mcreator.bleachcraft.ability.arrancar.murcielago;

import net.minecraft.world.phys.Vec3;

/**
 * Converts between the Murciélago Lab frame and the Minecraft world.
 *
 * <pre>
 * Lab:   +x RIGHT (caster's perspective), +y UP, -z IN FRONT
 * World:        x              y                z
 * Caster yaw θ (degrees): forward = (-sin θ, 0, cos θ)
 * </pre>
 */
public final class MurcielagoFrame {

    private MurcielagoFrame() {}

    /** A caster-frame point (metres) to a world position. */
    public static Vec3 toWorld(double[] p, Vec3 origin, float yawDeg) {
        double r = Math.toRadians(yawDeg);

        // At yaw 0, forward is +z and the caster's right is -x. At yaw 90, forward is -x.
        double fx = -Math.sin(r), fz = Math.cos(r);   // ahead
        double rx = -Math.cos(r), rz = -Math.sin(r);  // the caster's right

        double right = p[0];
        double up = p[1];
        // In the Lab frame the front is -z, so z is negated to get the distance ahead.
        double ahead = -p[2];

        return new Vec3(
                origin.x + rx * right + fx * ahead,
                origin.y + up,
                origin.z + rz * right + fz * ahead);
    }

    /** A caster-frame DIRECTION (no origin) to a world vector. */
    public static Vec3 dirToWorld(double[] d, float yawDeg) {
        // This is a direction, so there is no translation, and y passes through unchanged.
        double r = Math.toRadians(yawDeg);

        double fx = -Math.sin(r), fz = Math.cos(r);
        double rx = -Math.cos(r), rz = -Math.sin(r);

        double right = d[0];
        double ahead = -d[2];

        return new Vec3(
                rx * right + fx * ahead,
                d[1],
                rz * right + fz * ahead);
    }

    /**
     * The inverse of {@link #toWorld}: a world position to the Lab frame, relative
     * to {@code origin} and {@code yawDeg}, as {@code {right, up, -ahead}}.
     */
    public static double[] toFrame(Vec3 w, Vec3 origin, float yawDeg) {
        double r = Math.toRadians(yawDeg);

        double fx = -Math.sin(r), fz = Math.cos(r);
        double rx = -Math.cos(r), rz = -Math.sin(r);

        double dx = w.x - origin.x;
        double dz = w.z - origin.z;

        // The right and ahead vectors are orthogonal unit vectors, so dot products undo toWorld
        // exactly.
        double right = dx * rx + dz * rz;
        double up = w.y - origin.y;
        double ahead = dx * fx + dz * fz;

        return new double[]{right, up, -ahead};
    }

    /** Horizontal unit vector straight ahead. */
    public static Vec3 ahead(float yawDeg) {
        double r = Math.toRadians(yawDeg);
        return new Vec3(-Math.sin(r), 0, Math.cos(r));
    }

    /** Horizontal unit vector {@code labYawDeg} off the look ray. */
    public static Vec3 fan(float yawDeg, double labYawDeg) {
        // A positive Lab yaw turns to the caster's left. Example: yaw 0 with labYaw 90 gives
        // ahead(-90) = (1, 0, 0).
        return ahead((float) (yawDeg - labYawDeg));
    }

    /** Converts a yaw to a Lab yaw: {@code 180 - yawDeg}. */
    public static double labYaw(float yawDeg) {
        // Example: yaw 0 gives 180, yaw 90 gives 90, and yaw 180 gives 0.
        return 180.0 - yawDeg;
    }

    /** Yaw (degrees) that faces {@code to} from {@code from}, or {@code fallback} when they share a column. */
    public static float yawTo(Vec3 from, Vec3 to, float fallback) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;

        // Horizontal offsets under 1e-4 m give no usable heading, so the fallback is used.
        if (dx * dx + dz * dz < 1.0e-8) return fallback;

        // Inverse of ahead(). Example: a target at +x gives atan2(-1, 0) = -90, and ahead(-90) =
        // (1, 0, 0).
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }
}
