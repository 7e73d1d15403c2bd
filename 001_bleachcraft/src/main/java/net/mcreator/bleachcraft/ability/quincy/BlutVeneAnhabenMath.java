package net.mcreator.bleachcraft.ability.quincy;

import net.minecraft.world.phys.Vec3;

/**
 * Pure, headless geometry and timing for Blut Vene Anhaben.
 *
 * <p>The caller owns world mutation and Minecraft objects. Every predicate here
 * is deterministic, so it can be tested without a running server.
 */
public final class BlutVeneAnhabenMath {
    public static final int TICKS_PER_SECOND = 20;

    public static final int CAST_TICKS = 20;
    public static final int RISE_TICKS = 10;
    public static final int FORM_TICKS = 10;
    public static final int UP_TICKS = 200;
    public static final int FADE_TICKS = 10;
    public static final int SHATTER_TICKS = 16;

    /**
     * The barrier forms once the cast ends, so the whole timeline is counted from cast start:
     * forming 20..30, active until 220.
     */
    public static final int FORM_AGE = CAST_TICKS;
    public static final int FORMED_AGE = FORM_AGE + FORM_TICKS;
    public static final int END_AGE = FORM_AGE + UP_TICKS;

    public static final int ERUPTION_PERIOD_TICKS = 50;
    public static final int CLIMB_TICKS = 12;
    public static final int KNOCKBACK_AGE = 8;

    public static final double RADIUS = 7.0;
    public static final double KNOCKBACK_RADIUS = 2.6;
    public static final double KNOCKBACK_HORIZONTAL = 1.1;
    public static final double KNOCKBACK_VERTICAL = 0.45;
    public static final float MAX_HP = 100.0F;
    public static final float ERUPTION_DAMAGE = 6.0F;
    public static final float PROJECTILE_ABSORB = 5.0F;

    public static final double FLOOR_TOLERANCE = 1.0;

    private BlutVeneAnhabenMath() {}

    /**
     * Age 0..19 covers the cast; negative ages are never rooted.
     */
    public static boolean isRooted(int age) {
        return age >= 0 && age < CAST_TICKS;
    }

    public static boolean isBarrierAge(int age) {
        return age >= FORM_AGE && age < END_AGE;
    }

    /**
     * Eruptions fall strictly after the barrier is formed: ages 80, 130, 180 with the 50-tick
     * period, and never at 30 or 220.
     */
    public static boolean isTargetAge(int age) {
        if (age <= FORMED_AGE || age >= END_AGE) {
            return false;
        }
        return (age - FORMED_AGE) % ERUPTION_PERIOD_TICKS == 0;
    }

    /**
     * 220 + 16 + 40 = 276 ticks.
     */
    public static int maxLifetimeTicks() {
        // Barrier lifetime plus the longer closing animation and a two-second margin.
        return END_AGE + Math.max(FADE_TICKS, SHATTER_TICKS) + TICKS_PER_SECOND * 2;
    }

    public static boolean inside(Vec3 point, Vec3 anchor, double radius) {
        if (point == null || anchor == null) {
            return false;
        }
        double dx = point.x - anchor.x;
        double dy = point.y - anchor.y;
        double dz = point.z - anchor.z;
        // Points further below the anchor than the floor tolerance are outside;
        // points slightly below are measured as if level with the anchor.
        if (dy < -FLOOR_TOLERANCE) {
            return false;
        }
        // Points up to one block below count as level, so the dome includes a thin slab under its
        // floor.
        double y = Math.max(dy, 0.0);
        return dx * dx + y * y + dz * dz <= radius * radius;
    }

    public static Vec3 shellNormal(Vec3 from, Vec3 anchor) {
        Vec3 d = from.subtract(anchor);
        // The floor is a planar boundary at the anchor height, so downward
        // offsets are flattened onto it before normalizing.
        d = new Vec3(d.x, Math.max(0.0, d.y), d.z);
        // A point at or directly below the anchor has no usable direction, so straight up is used.
        if (d.lengthSqr() < 1.0e-8) {
            return new Vec3(0.0, 1.0, 0.0);
        }
        return d.normalize();
    }

    /** Point on the dome surface in the direction of {@code from}. */
    public static Vec3 shellPoint(Vec3 from, Vec3 anchor) {
        return anchor.add(shellNormal(from, anchor).scale(RADIUS));
    }

    /**
     * True only on the tick a point moves from outside to inside; a point already inside or
     * leaving gives false.
     */
    public static boolean crossesInward(Vec3 previous, Vec3 current, Vec3 anchor) {
        return previous != null && current != null
                && !inside(previous, anchor, RADIUS) && inside(current, anchor, RADIUS);
    }

    public static Vec3 knockback(Vec3 target, Vec3 anchor) {
        Vec3 h = new Vec3(target.x - anchor.x, 0.0, target.z - anchor.z);
        // A target directly above the anchor is pushed along +x so knockback is never zero
        // horizontally.
        if (h.lengthSqr() < 1.0e-6) {
            h = new Vec3(1.0, 0.0, 0.0);
        } else {
            h = h.normalize();
        }
        return new Vec3(h.x * KNOCKBACK_HORIZONTAL, KNOCKBACK_VERTICAL, h.z * KNOCKBACK_HORIZONTAL);
    }

    public static double seconds(double ageTicks) {
        return ageTicks / TICKS_PER_SECOND;
    }
}
