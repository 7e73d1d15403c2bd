package net.mcreator.bleachcraft.entity.hollow.combat;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Victim prediction and movement helpers for duo punches. */
public final class DuoPunchMotion {
    private DuoPunchMotion() {}

    /**
     * Predict the victim's horizontal travel until contact. When a sample from the previous tick is available,
     * a small, steady turn rate inferred from the two velocities is applied along the path.
     */
    public static Vec3 predictedFeet(CombatMemory.Observation seen, long now, int untilContact) {
        return predictedFeet(seen, null, now, untilContact);
    }

    public static Vec3 predictedFeet(CombatMemory.Observation seen, CombatMemory.Observation previous, long now,
            int untilContact) {
        // The horizon covers the perception lag plus the time to contact, clamped to 0 to 20
        // ticks.
        int horizon = Math.clamp(now - seen.tick() + Math.max(0, untilContact), 0, 20);
        Vec3 velocity = seen.velocity().multiply(1.0, 0.0, 1.0);
        Vec3 offset = velocity.scale(horizon);
        if (previous != null && previous.visible() && previous.tick() == seen.tick() - 1L) {
            Vec3 before = previous.velocity().multiply(1.0, 0.0, 1.0);
            double current = velocity.length();
            double prior = before.length();
            // A turn rate is only inferred when both speeds exceed 0.05 and their ratio lies
            // between 0.8 and 1.25; otherwise a straight line is used.
            if (current > 0.05 && prior > 0.05 && current / prior >= 0.8 && current / prior <= 1.25) {
                // The 2D cross and dot products give the signed angle from the previous to the
                // current velocity.
                double cross = before.x * velocity.z - before.z * velocity.x;
                double turn = Math.atan2(cross, before.dot(velocity));
                if (Math.abs(turn) <= Math.toRadians(4.5)) { // 90 deg/s per 20 TPS simulation tick.
                    offset = Vec3.ZERO;
                    for (int tick = 1; tick <= horizon; tick++) {
                        // Tick n is rotated by n times the turn, tracing the curve; yRot's sign
                        // convention requires the negation.
                        offset = offset.add(velocity.yRot((float) (-turn * tick)));
                    }
                }
            }
        }
        // A 4.5 block cap bounds the prediction even for fast victims.
        if (offset.length() > 4.5) offset = offset.normalize().scale(4.5);
        return seen.position().add(offset);
    }

    /** Whether the yaw error can be turned out during the anticipation, keeping a two-tick buffer. */
    public static boolean canAlign(float degrees, int anticipation, float degreesPerSubtick) {
        double wrapped = Math.toDegrees(Math.atan2(Math.sin(Math.toRadians(degrees)), Math.cos(Math.toRadians(degrees))));
        // Example: an anticipation of 12 at 10 degrees per subtick gives a budget of 10 * 10 *
        // 0.85 = 85 degrees; the cap is 90.
        double budget = Math.max(0, anticipation - 2) * degreesPerSubtick * 0.85;
        return Math.abs(wrapped) <= Math.min(90.0, budget);
    }

    /** Step along with the victim's horizontal motion, at most 0.9 blocks. */
    public static Vec3 followStep(Vec3 current, CombatMemory.Observation seen) {
        // A three-tick step of the victim's horizontal velocity, capped at 0.9 blocks.
        Vec3 velocity = seen.velocity().multiply(1.0, 0.0, 1.0).scale(3.0);
        if (velocity.length() > 0.9) velocity = velocity.normalize().scale(0.9);
        return current.add(velocity);
    }

    /**
     * If the victim moves toward the hollow and would come within one block before reaching the predicted point,
     * stop the prediction where that block allowance is reached.
     */
    public static Vec3 beforeCrossing(Vec3 hollow, Vec3 current, Vec3 predicted) {
        Vec3 toVictim = current.subtract(hollow).multiply(1.0, 0.0, 1.0);
        Vec3 movement = predicted.subtract(current).multiply(1.0, 0.0, 1.0);
        double distance = toVictim.length();
        // The prediction is left alone when the victim is already within one block, barely moves,
        // or is not closing on the hollow.
        if (distance <= 1.0 || movement.lengthSqr() < 1.0e-3 || toVictim.dot(movement) >= 0.0) return predicted;
        Vec3 inward = toVictim.scale(1.0 / distance);
        double approach = -movement.dot(inward);
        if (approach <= distance - 1.0) return predicted;
        // The fraction of movement that closes only distance - 1 keeps the victim one block
        // outside the hollow.
        return current.add(movement.scale(Math.clamp((distance - 1.0) / approach, 0.0, 1.0)));
    }

    /** Move the current hitbox to the predicted feet position at contact. */
    public static AABB targetBox(AABB current, Vec3 currentFeet, CombatMemory.Observation seen, long now, int untilContact) {
        Vec3 predicted = predictedFeet(seen, now, untilContact);
        return current.move(predicted.subtract(currentFeet));
    }

    /**
     * Shift the previous hand position by the victim's movement since the previous tick, so the sweep is measured
     * relative to the victim. Jumps larger than 3 blocks are ignored.
     */
    public static Vec3 relativeSweepStart(Vec3 hand, AABB previousVictim, AABB currentVictim) {
        if (previousVictim == null) return hand;
        Vec3 displacement = currentVictim.getCenter().subtract(previousVictim.getCenter());
        // The 9.0 is 3 blocks squared; larger jumps such as teleports are not applied.
        return displacement.lengthSqr() <= 9.0 ? hand.add(displacement) : hand;
    }
}
