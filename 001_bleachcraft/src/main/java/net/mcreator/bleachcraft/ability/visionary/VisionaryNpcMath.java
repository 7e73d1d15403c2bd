package net.mcreator.bleachcraft.ability.visionary;

import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * NPC Visionary math: imagination-meter credits and the meteor aim point
 * and damage falloff. Kept free of server state so it can be tested alone.
 */
public final class VisionaryNpcMath {

    private VisionaryNpcMath() {
    }

    // ──────────────────────────  imagination meter  ──────────────────────────

    public static final double IMAGINATION_MAX = 25;
    public static final double IMAGINATION_PER_CAST = 2.5;
    public static final double IMAGINATION_PER_HIT = 1.0;

    /**
     * Saturating credit. A non-finite meter reads as empty; NaN and
     * non-positive amounts add nothing.
     */
    public static double addImagination(double current, double amount) {
        double base = Double.isFinite(current) ? current : 0.0;
        // Written as a negation so NaN also lands here; the current value is still clamped into
        // 0..25.
        if (!(amount > 0)) {
            return clamp(base, 0, IMAGINATION_MAX);
        }
        return clamp(base + amount, 0, IMAGINATION_MAX);
    }

    /** Whether the meter is full. */
    public static boolean full(double current) {
        return current >= IMAGINATION_MAX;
    }

    // ──────────────────────────  meteor  ──────────────────────────

    public static final double METEOR_DAMAGE = 50;
    public static final double METEOR_ZERO = 30;
    public static final double METEOR_TELL_RADIUS = 12;
    public static final int METEOR_TELL_TICK = 100;
    public static final double METEOR_CRATER_RADIUS = 18;
    public static final int METEOR_CRATER_DEPTH = 5;
    public static final int METEOR_CRATER_RIM = 3;
    /** How far short of the target the meteor lands. */
    public static final double METEOR_SHORT = 1.5;
    /**
     * Targets nearer than this horizontally get the exact target point.
     */
    public static final double METEOR_MIN = 4;
    /** Maximum horizontal distance from the caster to the landing point. */
    public static final double METEOR_RANGE = 40;
    /** With no target, the landing point is this far ahead of the caster. */
    public static final double METEOR_AHEAD = 16;
    public static final double METEOR_LAUNCH_H = 0.9;
    public static final double METEOR_LAUNCH_V = 0.8;
    public static final int METEOR_FIRE = 100;
    public static final int METEOR_DEBRIS = 160;
    public static final double METEOR_DEBRIS_RADIUS = 16;

    /**
     * Landing point of a meteor. With a target: along the caster's line to
     * it, exactly on it within METEOR_MIN, otherwise METEOR_SHORT short of
     * it but no closer than METEOR_MIN, capped at METEOR_RANGE. With no
     * target: METEOR_AHEAD ahead along the given yaw.
     */
    public static Vec3 meteorPoint(Vec3 caster, @Nullable Vec3 target, float bodyYaw) {
        if (target == null) {
            double r = Math.toRadians(bodyYaw);
            // Yaw 0 points to +z and yaw 90 to −x, matching the yawTo convention.
            return new Vec3(caster.x - Math.sin(r) * METEOR_AHEAD, caster.y,
                    caster.z + Math.cos(r) * METEOR_AHEAD);
        }
        double dx = target.x - caster.x;
        double dz = target.z - caster.z;
        double d = Math.hypot(dx, dz);
        // A target directly above or below has no direction, so its own point is returned.
        if (d < 1.0E-3) {
            return target;
        }
        // For d = 10: along = max(4, 8.5) = 8.5. For d = 5: max(4, 3.5) = 4. For d = 3: 3.
        double along = d <= METEOR_MIN ? d : Math.max(METEOR_MIN, d - METEOR_SHORT);
        // A far target still gets a landing point in its direction.
        along = Math.min(along, METEOR_RANGE);
        // Height follows the target, not the caster.
        return new Vec3(caster.x + dx / d * along, target.y, caster.z + dz / d * along);
    }

    /** Damage at `near` blocks from the impact centre. */
    public static double meteorDamage(double near) {
        return METEOR_DAMAGE * falloff(near);
    }

    /** Linear falloff: 1 at the centre, 0 at METEOR_ZERO and beyond. */
    public static double falloff(double near) {
        if (!Double.isFinite(near)) {
            return 0;
        }
        // Negative distances count as the centre. At 15 blocks: 1 − 15/30 = 0.5, so 25 damage.
        return clamp(1 - Math.max(0, near) / METEOR_ZERO, 0, 1);
    }

    /**
     * Horizontal yaw from one point to another; the fallback is returned
     * when the points are horizontally on top of each other.
     */
    public static float yawTo(Vec3 from, Vec3 to, float fallback) {
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        if (dx * dx + dz * dz < 1.0E-6) {
            return fallback;
        }
        // The inverse of the meteorPoint direction: atan2(−dx, dz) gives 0 for +z and 90 for −x.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
