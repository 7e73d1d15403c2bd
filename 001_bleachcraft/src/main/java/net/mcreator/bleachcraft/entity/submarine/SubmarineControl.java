/*
 * Computes one tick of submersible motion from pilot input. Input validates and normalises raw
 * controls, and step turns that input, plus the current velocity and attitude, into the next
 * velocity, yaw, pitch and bank. In water the heading turns toward the requested yaw, velocity
 * eases toward a target built from yaw, guided pitch and strafe, and both total and vertical speed
 * are capped. Out of water the body only damps, falls and levels out. The methods are static and
 * keep no state between calls.
 */
package net.mcreator.bleachcraft.entity.submarine;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Moving-center propulsion; independent of the body's local orientation. */
public final class SubmarineControl {
    /**
     * These are the caps on total and vertical speed per tick. step enforces both on the desired
     * velocity and again on the blended one.
     */
    public static final double SPEED = 0.32;
    public static final double VERTICAL_SPEED = 0.18;
    public static final int INPUT_TIMEOUT_TICKS = 6;
    /** Pitch change per tick. */
    public static final float PITCH_DEGREES_PER_TICK = 4.0F;

    private SubmarineControl() {
    }

    /** Movement inputs plus the vanilla rider's desired chassis yaw and free-flight pitch. */
    public record Input(float strafe, float forward, boolean up, boolean down, float yaw, float pitch) {
        public Input {
            // Non-finite controls are rejected outright instead of being clamped.
            if (!Float.isFinite(strafe) || !Float.isFinite(forward) || !Float.isFinite(yaw) || !Float.isFinite(pitch)) {
                throw new IllegalArgumentException("Non-finite submarine controls");
            }
            strafe = Mth.clamp(strafe, -1.0F, 1.0F);
            forward = Mth.clamp(forward, -1.0F, 1.0F);
            yaw = Mth.wrapDegrees(yaw);
            // Yaw is wrapped into a single turn, and pitch is limited to straight up or straight
            // down.
            pitch = Mth.clamp(pitch, -90.0F, 90.0F);
        }

        /** Input with no movement that keeps the given heading. */
        public static Input idle(float yaw) {
            return new Input(0.0F, 0.0F, false, false, yaw, 0.0F);
        }

        public int vertical() {
            // The signs match the y term in step. Pitch -30 with forward 1 gives a negative
            // product and returns 1 (rising); looking down while reversing also returns 1.
            return forward == 0.0F || pitch == 0.0F ? 0 : pitch * forward < 0.0F ? 1 : -1;
        }

        /** The look pitch guides submersible flight only while the pilot advances or retreats. */
        public float guidedPitch() {
            return forward == 0.0F ? 0.0F : pitch;
        }
    }

    /** Result of one physics tick. */
    public record Step(Vec3 velocity, float yaw, float pitch, float bank) {
    }

    public static Step step(Input input, Vec3 velocity, float yaw, float pitch, float bank, boolean inWater) {
        return step(input, velocity, yaw, pitch, bank, inWater, 1.0F);
    }

    public static Step step(Input input, Vec3 velocity, float yaw, float pitch, float bank,
            boolean inWater, float speedMultiplier) {
        // A non-finite multiplier falls back to 1, and any other is held to the range 1 to 1.1, so
        // a boost raises both caps by at most 10%.
        speedMultiplier = Float.isFinite(speedMultiplier) ? Mth.clamp(speedMultiplier, 1.0F, 1.1F) : 1.0F;
        double speed = SPEED * speedMultiplier;
        double verticalSpeed = VERTICAL_SPEED * speedMultiplier;
        if (!inWater) {
            // Out of water, horizontal velocity keeps 70% per tick, gravity subtracts 0.04 down to
            // a floor of -0.5, yaw holds, and pitch and bank ease back to level.
            return new Step(
                    new Vec3(velocity.x * 0.7, Math.max(-0.5, velocity.y - 0.04), velocity.z * 0.7),
                    yaw, Mth.approach(pitch, 0.0F, PITCH_DEGREES_PER_TICK), Mth.approach(bank, 0.0F, 2.0F)
            );
        }

        // The heading turns at most 4 degrees per tick toward the requested yaw, taking the
        // shorter way.
        float nextYaw = Mth.approachDegrees(yaw, input.yaw, 4.0F);
        double yawRadians = Math.toRadians(nextYaw);
        float desiredPitch = input.guidedPitch();
        double pitchRadians = Math.toRadians(desiredPitch);
        // Forward runs along the heading, tilted by the guided pitch; strafe runs perpendicular to
        // it in the horizontal plane.
        Vec3 desiredMovement = new Vec3(
                -Math.sin(yawRadians) * input.forward * Math.cos(pitchRadians) + Math.cos(yawRadians) * input.strafe,
                -Math.sin(pitchRadians) * input.forward,
                Math.cos(yawRadians) * input.forward * Math.cos(pitchRadians) + Math.sin(yawRadians) * input.strafe
        );
        // Magnitude is capped at 1 before normalising, so diagonal forward plus strafe (length
        // about 1.41) is no faster than either alone.
        double magnitude = Math.min(1.0, desiredMovement.length());
        desiredMovement = desiredMovement.normalize();
        double desiredSpeed = speed * magnitude;
        if (Math.abs(desiredMovement.y) > 0.0) {
            // This keeps the vertical component within verticalSpeed. Going straight up gives
            // min(0.32, 0.18) = 0.18 at multiplier 1.
            desiredSpeed = Math.min(desiredSpeed, verticalSpeed / Math.abs(desiredMovement.y));
        }
        Vec3 desired = desiredMovement.scale(desiredSpeed);
        // Velocity moves 22% of the way toward the target each tick.
        Vec3 next = velocity.lerp(desired, 0.22);
        // The blend can exceed either cap, so the whole vector is scaled down uniformly and keeps
        // its direction.
        double projectedSpeedScale = next.lengthSqr() > speed * speed ? speed / next.length() : 1.0;
        if (Math.abs(next.y) > verticalSpeed) {
            projectedSpeedScale = Math.min(projectedSpeedScale, verticalSpeed / Math.abs(next.y));
        }
        if (projectedSpeedScale < 1.0) {
            next = next.scale(projectedSpeedScale);
        }
        // Speeds below 1.0E-4 snap to zero so leftover drift dies out.
        if (next.lengthSqr() < 0.00000001) {
            next = Vec3.ZERO;
        }
        // Bank leans into strafe and against the yaw turned this tick. For example, strafe 1 with
        // a 4 degree turn gives 12 - 6 = 6 degrees.
        float targetBank = Mth.clamp(input.strafe * 12.0F - Mth.wrapDegrees(nextYaw - yaw) * 1.5F, -18.0F, 18.0F);
        return new Step(
                next, nextYaw,
                Mth.approach(pitch, desiredPitch, PITCH_DEGREES_PER_TICK),
                Mth.approach(bank, targetBank, 2.0F)
        );
    }
}
