package net.mcreator.bleachcraft.entity.hollow.combat;

import net.minecraft.world.phys.Vec3;

/** Aiming for the duo's CERO: predicts target motion and limits how fast the beam turns. */
public final class DuoCeroAim {
    private DuoCeroAim() {}

    /** Predict the target's aim point from a perceived sample, with horizontal travel capped at 4 blocks. */
    public static Vec3 target(CombatMemory.Observation seen, long now, int untilFire, double visibleHeight) {
        // The look-ahead covers the perception lag plus the time until firing, clamped to 0 to 20
        // ticks.
        double ticks = Math.clamp(now - seen.tick() + Math.max(0, untilFire), 0, 20);
        // Vertical velocity is dropped so that jumping or falling does not pull the aim away.
        Vec3 velocity = seen.velocity().multiply(1.0, 0.0, 1.0).scale(ticks);
        if (velocity.length() > 4.0) velocity = velocity.normalize().scale(4.0);
        // The aim point is raised to half the visible height, roughly the centre of the body.
        return seen.position().add(velocity).add(0.0, visibleHeight * 0.5, 0.0);
    }

    /** Rotate `current` toward `wanted` by at most `maxDegrees`; return `wanted` for the first aim. */
    public static Vec3 turn(Vec3 current, Vec3 wanted, double maxDegrees) {
        // A zero wanted direction leaves the current aim unchanged.
        if (wanted.lengthSqr() < 1.0e-10) return current;
        if (current.lengthSqr() < 1.0e-10) return wanted.normalize();
        Vec3 source = current.normalize();
        Vec3 destination = wanted.normalize();
        double angle = Math.acos(Math.clamp(source.dot(destination), -1.0, 1.0));
        double max = Math.min(angle, Math.toRadians(Math.max(0.0, maxDegrees)));
        if (angle < 1.0e-8 || max >= angle) return destination;
        // The part of destination perpendicular to source defines the plane of rotation.
        Vec3 side = destination.subtract(source.scale(source.dot(destination)));
        // When the vectors are opposite the perpendicular part vanishes, so a fixed axis supplies
        // a turning plane.
        if (side.lengthSqr() < 1.0e-10) {
            side = source.cross(Math.abs(source.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0));
        }
        return source.scale(Math.cos(max)).add(side.normalize().scale(Math.sin(max))).normalize();
    }

    /** Steer the beam toward `wanted` with per-tick yaw/pitch limits, keeping yaw inside a cone around `neutral`. */
    public static Vec3 steer(Vec3 previous, Vec3 neutral, Vec3 wanted, double maxYaw, double yawCone, double maxPitch) {
        if (wanted.lengthSqr() < 1.0e-10) return previous;
        Vec3 current = previous.lengthSqr() < 1.0e-10 ? wanted.normalize() : previous;
        Vec3 fixed = neutral.lengthSqr() < 1.0e-10 ? current : neutral;
        // Each bearing falls back to the previous one when its vector is vertical, keeping yaw
        // defined.
        double neutralYaw = bearing(fixed, 0.0);
        double oldYaw = bearing(current, neutralYaw);
        double desiredYaw = bearing(wanted, oldYaw);
        // First clamp the desired yaw into the cone around neutral, then limit the per-tick step
        // from the old yaw toward that point.
        neutralYaw += Math.clamp(wrap(desiredYaw - neutralYaw), -Math.toRadians(yawCone), Math.toRadians(yawCone));
        desiredYaw = oldYaw + Math.clamp(wrap(neutralYaw - oldYaw), -Math.toRadians(maxYaw), Math.toRadians(maxYaw));
        double oldPitch = Math.atan2(current.y, current.horizontalDistance());
        double desiredPitch = Math.atan2(wanted.y, wanted.horizontalDistance());
        desiredPitch = oldPitch + Math.clamp(desiredPitch - oldPitch, -Math.toRadians(maxPitch), Math.toRadians(maxPitch));
        // Yaw is measured as atan2(x, z), so sin drives x and cos drives z; the result is a unit
        // vector.
        return new Vec3(Math.sin(desiredYaw) * Math.cos(desiredPitch), Math.sin(desiredPitch),
                Math.cos(desiredYaw) * Math.cos(desiredPitch));
    }

    private static double bearing(Vec3 vector, double fallback) {
        return vector.horizontalDistanceSqr() < 1.0e-10 ? fallback : Math.atan2(vector.x, vector.z);
    }

    private static double wrap(double angle) {
        return Math.atan2(Math.sin(angle), Math.cos(angle));
    }

    /** A quarter of the distance between the two points, capped at 3 blocks. */
    public static double mergeDistance(Vec3 source, Vec3 target) {
        return Math.min(3.0, source.distanceTo(target) * 0.25);
    }
}
