package net.mcreator.bleachcraft.combat;

import net.minecraft.world.phys.Vec3;

/**
 * Math helpers for shoulder-camera aiming.
 */
public final class ShoulderAimMath {
    /** Aim points closer than this are not used to steer. */
    public static final double MIN_DISTANCE = 1.5;

    /** Largest angle between a reported aim point and the player's look that is still accepted. */
    public static final double MAX_LOOK_DEVIATION_DEGREES = 12.0;

    /** Farthest accepted aim point. */
    public static final double MAX_DISTANCE = 300.0;

    private ShoulderAimMath() {
    }

    /** Yaw/pitch (degrees) of a direction vector — the inverse of the view vector. */
    public static float[] rotation(Vec3 direction) {
        // Yaw follows the game's convention: facing +z is 0 degrees and facing -x is +90, with
        // pitch positive looking down.
        double horizontal = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        float yaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(direction.y, horizontal));
        // Clamped to the game's pitch range of -90 to 90 degrees.
        return new float[]{yaw, Math.max(-90f, Math.min(90f, pitch))};
    }

    /** The view vector for a yaw/pitch rotation (degrees). */
    public static Vec3 viewVector(float yaw, float pitch) {
        double yawRadians = Math.toRadians(yaw);
        double pitchRadians = Math.toRadians(pitch);
        return new Vec3(-Math.sin(yawRadians) * Math.cos(pitchRadians), -Math.sin(pitchRadians),
                Math.cos(yawRadians) * Math.cos(pitchRadians));
    }

    /** The camera position pushed forward along the direction up to the eye's depth. */
    public static Vec3 rayStart(Vec3 camera, Vec3 direction, Vec3 eye) {
        // Projects the eye onto the ray so the trace begins no nearer the camera than the player;
        // clamped at zero so it never moves backward.
        double lead = Math.max(0.0, eye.subtract(camera).dot(direction));
        return camera.add(direction.scale(lead));
    }

    /**
     * Unit direction from {@code origin} toward {@code point}, or {@code fallback} when there is no
     * point, it is too close or not finite, or it lies more than 60 degrees off the fallback.
     */
    public static Vec3 converge(Vec3 origin, Vec3 point, Vec3 fallback) {
        if (point == null || origin == null) {
            return fallback;
        }

        Vec3 toPoint = point.subtract(origin);
        double length = toPoint.length();
        // Also rejects NaN and infinite lengths, since those comparisons fail and would slip past
        // the distance check.
        if (length < MIN_DISTANCE || !Double.isFinite(length)) {
            return fallback;
        }

        Vec3 direction = toPoint.scale(1.0 / length);
        // A dot product below 0.5 is more than 60 degrees off the fallback; a near-zero fallback
        // skips this check instead of dividing by zero.
        if (fallback != null && fallback.lengthSqr() > 1.0e-12 && direction.dot(fallback.normalize()) < 0.5) {
            return fallback;
        }
        return direction;
    }

    /**
     * Whether a reported aim point fits the player's look: finite, within {@link #MAX_DISTANCE},
     * and either very close or within {@link #MAX_LOOK_DEVIATION_DEGREES} of the look vector.
     */
    public static boolean consistent(Vec3 eye, Vec3 point, Vec3 look) {
        if (eye == null || point == null || look == null || !point.isFinite()) {
            return false;
        }

        Vec3 toPoint = point.subtract(eye);
        double length = toPoint.length();
        // A look vector with near-zero length has no direction to compare with.
        if (length > MAX_DISTANCE || look.lengthSqr() < 1.0e-12) {
            return false;
        }
        if (length < MIN_DISTANCE) {
            // Points within 1.5 blocks are accepted regardless of angle, where small offsets give
            // large angles.
            return true;
        }
        // cos(12 degrees) is about 0.978, so the unit dot product must be at least that.
        return toPoint.scale(1.0 / length).dot(look.normalize())
                >= Math.cos(Math.toRadians(MAX_LOOK_DEVIATION_DEGREES));
    }

    /**
     * Should a fresh aim point be sent? Always when nothing was sent yet or the heartbeat is due;
     * otherwise when the point moved by more than about 0.1 degrees as seen from the eye (at least
     * 0.01 blocks).
     */
    public static boolean shouldResend(
            Vec3 sentDirection,
            Vec3 currentDirection,
            Vec3 eye,
            int ticksSinceSent,
            int heartbeatTicks) {
        if (sentDirection == null || ticksSinceSent >= heartbeatTicks) {
            return true;
        }

        // The move is judged against the arc of 0.1 degrees at the point's distance from the eye,
        // never less than 1 block; at 100 blocks that is about 0.17 blocks.
        double distance = Math.max(1.0, currentDirection.distanceTo(eye));
        // The 0.01 floor keeps tiny jitter near the eye from triggering resends.
        double allowance = Math.max(0.01, distance * Math.toRadians(0.10));
        return sentDirection.distanceTo(currentDirection) > allowance;
    }
}
