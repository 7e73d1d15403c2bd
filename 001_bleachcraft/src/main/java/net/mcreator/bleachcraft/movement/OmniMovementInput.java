package net.mcreator.bleachcraft.movement;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Small vanilla-compatible helpers for the 360-degree movement model. */
public final class OmniMovementInput {
    private static final float INPUT_EPSILON = 0.01f;

    private OmniMovementInput() {}

    /** Forward is positive on Minecraft's local Z axis; any backward input rules out sprinting. */
    static boolean allowsForwardOrSideInput(float forwardImpulse, float strafeImpulse) {
        // Clamps to [-1, 1] and maps NaN or infinity to 0 before the comparisons.
        forwardImpulse = sanitize(forwardImpulse);
        strafeImpulse = sanitize(strafeImpulse);
        // Backward input beyond the dead zone vetoes everything, even with strafe held.
        if (forwardImpulse < -INPUT_EPSILON) return false;
        return forwardImpulse > INPUT_EPSILON || Math.abs(strafeImpulse) > INPUT_EPSILON;
    }

    /** True only for a genuine sideways input held with the sprint key; pure forward input does not qualify. */
    static boolean requestsSideSprint(float forwardImpulse, float strafeImpulse, boolean sprintKeyDown) {
        // Strafe is sanitised again here because the clamped value from the helper is not
        // returned.
        return sprintKeyDown
                && allowsForwardOrSideInput(forwardImpulse, strafeImpulse)
                && Math.abs(sanitize(strafeImpulse)) > INPUT_EPSILON;
    }

    /** True whenever an allowed movement direction is combined with the sprint key. */
    static boolean requestsEnhancedSprint(float forwardImpulse, float strafeImpulse, boolean sprintKeyDown) {
        return sprintKeyDown && allowsForwardOrSideInput(forwardImpulse, strafeImpulse);
    }

    /**
     * Releases forced sprint only when the physical sprint key is up.
     */
    public static boolean shouldReleaseForcedSprint(boolean forcedSprint, boolean physicalSprintKeyDown) {
        return forcedSprint && !physicalSprintKeyDown;
    }

    /** Minecraft's horizontal input vector rotated into a normalised world-space movement direction. */
    static Vec3 worldDirection(float yaw, float forwardImpulse, float strafeImpulse) {
        forwardImpulse = sanitize(forwardImpulse);
        strafeImpulse = sanitize(strafeImpulse);
        // Diagonal input such as (1, 1) has length about 1.414 and is divided down to a unit
        // vector.
        double length = Math.sqrt(forwardImpulse * forwardImpulse + strafeImpulse * strafeImpulse);
        // Input inside the dead zone yields ZERO rather than dividing by a near-zero length.
        if (length < INPUT_EPSILON) return Vec3.ZERO;

        float yawRadians = yaw * ((float) Math.PI / 180.0f);
        double sin = Mth.sin(yawRadians);
        double cos = Mth.cos(yawRadians);
        double x = (strafeImpulse * cos - forwardImpulse * sin) / length;
        double z = (forwardImpulse * cos + strafeImpulse * sin) / length;
        Vec3 direction = new Vec3(x, 0.0d, z);
        // Guards the normalize against a vector that has collapsed toward zero.
        return direction.lengthSqr() > 1.0E-3d ? direction.normalize() : Vec3.ZERO;
    }

    static Vec3 forwardDirection(float yaw) {
        float yawRadians = yaw * ((float) Math.PI / 180.0f);
        return new Vec3(-Mth.sin(yawRadians), 0.0d, Mth.cos(yawRadians)).normalize();
    }

    static float sanitize(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) return 0.0f;
        if (value > 1.0f) return 1.0f;
        if (value < -1.0f) return -1.0f;
        return value;
    }
}
