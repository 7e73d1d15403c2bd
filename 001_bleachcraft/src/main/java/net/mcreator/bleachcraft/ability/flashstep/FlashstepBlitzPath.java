/*
 * Geometry for the flashstep teleport. range turns a speed multiplier into a distance. destination
 * walks level along the yaw in 0.125-block samples until the caller's occupancy test fails, then
 * bisects toward the last passing point. progress returns a smoothstep fraction of a duration.
 */
package net.mcreator.bleachcraft.ability.flashstep;

import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

/** Finds the farthest unobstructed point along the facing direction for a flashstep teleport. */
public final class FlashstepBlitzPath {
    /**
     * FlashstepAbility uses this for the active ticks, the invisibility length and the payload
     * duration.
     */
    public static final int PRESENTATION_TICKS = 3;
    private static final double SAMPLE_STEP = 0.125D;

    private FlashstepBlitzPath() {
    }

    /**
     * NaN or infinite input gives 0, so no dash; negative input clamps to 0. For example, 1.0
     * gives 14.4 and 5.0 gives 72, which is capped to 64.
     */
    public static double range(double speedMultiplier) {
        if (!Double.isFinite(speedMultiplier)) return 0.0D;
        // Range scales with the speed multiplier, capped at 64 blocks.
        return Math.min(64.0D, Math.max(0.0D, speedMultiplier) * 14.4D);
    }

    public static Vec3 destination(Vec3 start, float yawDegrees, double range,
                                   Predicate<Vec3> canOccupy) {
        if (!start.isFinite() || !Float.isFinite(yawDegrees) || !Double.isFinite(range)
                || range <= 0.0D || !canOccupy.test(start)) {
            return start;
        }
        double yaw = Math.toRadians(yawDegrees);
        // Yaw 0 points toward +Z and yaw 90 toward -X; y is 0, so the dash stays level.
        Vec3 direction = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
        double max = Math.min(range, 64.0D);
        double safe = 0.0D;
        // For example, range 14.4 gives ceil(115.2) = 116 samples, and the last one is clamped to
        // exactly 14.4.
        int samples = (int) Math.ceil(max / SAMPLE_STEP);
        for (int i = 1; i <= samples; i++) {
            double distance = Math.min(max, i * SAMPLE_STEP);
            if (canOccupy.test(start.add(direction.scale(distance)))) {
                safe = distance;
                continue;
            }
            // Refine the first block boundary instead of stopping a full sample early.
            double low = safe;
            double high = distance;
            // Twelve halvings narrow the edge to 0.125/4096, about 0.00003 blocks. Subtracting
            // 0.001 keeps the result on the passing side.
            for (int j = 0; j < 12; j++) {
                double middle = (low + high) * 0.5D;
                if (canOccupy.test(start.add(direction.scale(middle)))) {
                    low = middle;
                } else {
                    high = middle;
                }
            }
            safe = Math.max(0.0D, low - 0.001D);
            break;
        }
        return start.add(direction.scale(safe));
    }

    /** Standard smoothstep easing. */
    public static double progress(double elapsedTicks, int durationTicks) {
        // The fraction is clamped to [0,1], and the duration is raised to at least 1. For example,
        // 1 of 3 ticks gives x = 1/3 and a result of 7/27, about 0.259.
        double x = Math.max(0.0D, Math.min(1.0D, elapsedTicks / Math.max(1, durationTicks)));
        return x * x * (3.0D - 2.0D * x);
    }
}
