/*
 * Supplies the pure numbers LICHT REGEN runs on, which the server and the local player's motion
 * both use: a steered rush, a backflip away from the struck target, a hovering volley loosed from
 * a sigil, then a capped drop. The flip and hover steps are per-tick offsets, so applying them
 * tick by tick adds up to a fixed total rise, carry, drift and sink. The volley methods chain from
 * the bow hand to the sigil's normal, centre and basis, then to spawn and target points and each
 * arrow's end. Gates and steering are taken from the shield rush's maths, with a narrower cone and
 * a faster turn.
 */
package net.mcreator.bleachcraft.ability.quincy;

import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.minecraft.world.phys.Vec3;

/**
 * Pure decisions for LICHT REGEN, shared by the server and the local player's motion.
 *
 * Timing is in ticks from the start of each phase:
 *   - the backflip lasts FLIP_TICKS, rising and carrying the caster back from the target;
 *   - the volley hovers while the sigil looses one arrow a tick, ARROWS in all; the aim follows
 *     the target until AIM_LOCK_TICKS, then holds;
 *   - the drop falls no faster than DROP_MAX_FALL.
 */
public final class LichtRegenMath {

    /** The rush steers within 30 degrees of its cast heading, 6 degrees a tick. */
    private static final float STEER_CONE_DEGREES = 30.0F;
    /**
     * Compared with the shield rush's 60 degree cone at 4 degrees a tick, this rush keeps a
     * tighter cone but reaches its edge in 5 ticks.
     */
    private static final float STEER_DEGREES_PER_TICK = 6.0F;
    /** Share of the cast's Reiryoku given back when the rush finds nothing. */
    private static final double MISS_REFUND_SHARE = 0.5;

    /**
     * The flip's length in ticks; flipStep spreads FLIP_RISE and FLIP_BACK over exactly this many
     * steps.
     */
    private static final int FLIP_TICKS = 9;
    /** Height and backward distance the backflip covers. */
    private static final double FLIP_RISE = 3.0;
    private static final double FLIP_BACK = 2.5;
    /** The hover of the client, which outlasts the server's 31-tick volley by one tick. */
    private static final int HOVER_TICKS = 32;
    /** Backward drift and sink over the whole hover. */
    private static final double HOVER_DRIFT = 1.0;
    private static final double HOVER_SINK = 0.5;
    /**
     * Blocks per tick; the drop never falls faster than this, however fast the fall would
     * otherwise get.
     */
    private static final double DROP_MAX_FALL = 0.6;

    /**
     * The volley's cap; arrowsDue stops counting at this many.
     */
    private static final int ARROWS = 30;
    /** The aim lock falls one second into the volley, as the sigil's own clock has it. */
    private static final int AIM_LOCK_TICKS = 20;
    /** Damage of one arrow, and the most the whole volley deals one target. */
    private static final float ARROW_DAMAGE = 1.0F;
    private static final float TARGET_BUDGET = 12.0F;

    /** Bow hand: the middle grip of a ground volley, in rig pixels. */
    private static final double[] BOW_HAND_PX = PfeilSturmMath.volleyGripPx(false, PfeilSturmMath.ARROWS_PER_STEP / 2);
    /** How far in front of the bow hand the sigil stands, and its radius. */
    private static final double SIGIL_OFFSET = 0.9;
    private static final double SIGIL_RADIUS = 1.2;
    /** Radius of the ground circle around the aim point that the arrows rain into. */
    private static final double TARGET_SPREAD = 2.5;
    /** Arrows fly on past their target point by this much. */
    private static final double ARROW_OVERSHOOT = 1.0;

    /**
     * World up, crossed with the sigil's normal to find its horizontal right.
     */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    private LichtRegenMath() {
    }

    // ---- Gates, cost and damage ---------------------------------------------------------------

    public static boolean allowsDuringCast(CombatAction action) {
        // The same open actions as the shield rush: melee, sheathing, guard, parry and counter
        // stay usable while this cast runs.
        return LichtSchildRushMath.allowsDuringRush(action);
    }

    /**
     * For example a cost of 40 refunds 20.
     */
    public static double missRefund(double cost) {
        return cost * MISS_REFUND_SHARE;
    }

    /** Damage of the next arrow on a target already dealt {@code already}: none once spent. */
    public static float budgetedArrowDamage(float already) {
        // Clamped to [0, ARROW_DAMAGE]: at 11.5 already dealt the arrow deals 0.5, and at 12 or
        // more it deals 0 rather than a negative amount.
        return Math.max(0.0F, Math.min(ARROW_DAMAGE, TARGET_BUDGET - already));
    }

    // ---- Motion -------------------------------------------------------------------------------

    public static float steerYaw(float lockedYaw, float currentYaw, float desiredYaw) {
        // For example locked 0, current 0 and wanted 90: the wanted yaw is held to 30, and the
        // turn this tick is 6.
        return LichtSchildRushMath.steer(lockedYaw, currentYaw, desiredYaw, STEER_CONE_DEGREES,
                STEER_DEGREES_PER_TICK);
    }

    /** Horizontal direction away from the struck target; back along the rush when right on it. */
    public static Vec3 backDirection(Vec3 caster, Vec3 target, Vec3 heading) {
        // Only the horizontal part counts; when caster and target share x and z there is no
        // direction, so the reversed heading is used.
        return LichtSchildRushMath.flat(caster.subtract(target), heading.reverse());
    }

    /**
     * Step of backflip tick {@code tick}: the rise eases out over the flip, the backward carry is
     * even. Ticks outside the flip give no step.
     */
    public static Vec3 flipStep(int tick, Vec3 back) {
        // The step is zero outside [0, FLIP_TICKS), so a caller may keep calling past the flip's
        // end and the caster stops moving.
        if (tick < 0 || tick >= FLIP_TICKS) {
            return Vec3.ZERO;
        }
        // Each step is the change in the eased curve across one tick, so the 9 steps add up to
        // exactly FLIP_RISE; tick 0 lifts 3 × 17/81 ≈ 0.63 and tick 8 only 3 × 1/81 ≈ 0.04.
        double rise = FLIP_RISE * (easeOut((tick + 1) / (double) FLIP_TICKS) - easeOut(tick / (double) FLIP_TICKS));
        // The back carry is even: with a unit back vector each tick adds 2.5 / 9 ≈ 0.28 blocks.
        return back.scale(FLIP_BACK / FLIP_TICKS).add(0.0, rise, 0.0);
    }

    /** Step of hover tick {@code tick}: a backward drift that slows to rest and a slow sink. */
    public static Vec3 hoverStep(int tick, Vec3 back) {
        // As with the flip, ticks outside the hover give no motion.
        if (tick < 0 || tick >= HOVER_TICKS) {
            return Vec3.ZERO;
        }
        // A drift that falls linearly to zero covers HOVER_DRIFT in all: 2 * D / N at the start.
        double drift = 2.0 * HOVER_DRIFT / HOVER_TICKS * (1.0 - (tick + 0.5) / HOVER_TICKS);
        // The drift uses each tick's midpoint, (tick + 0.5), so the 32 linear steps add up to
        // exactly HOVER_DRIFT; tick 0 drifts about 0.0615. The sink is an even 0.5 / 32 ≈ 0.0156 a
        // tick.
        return back.scale(drift).add(0.0, -HOVER_SINK / HOVER_TICKS, 0.0);
    }

    /** Vertical speed during the drop: a rise is kept, a fall is held to DROP_MAX_FALL. */
    public static double dropVertical(double vertical) {
        // For example -1.0 becomes -0.6, while +0.3 or -0.2 pass through unchanged.
        return Math.max(vertical, -DROP_MAX_FALL);
    }

    // ---- Volley -------------------------------------------------------------------------------

    public static boolean aimLocked(long volleyAge) {
        // From volley age 20 on the aim stays locked.
        return volleyAge >= AIM_LOCK_TICKS;
    }

    /** Arrows loosed by this volley age: one a tick from age 1, ARROWS at most. */
    public static int arrowsDue(long volleyAge) {
        // This is a running total, not a per-tick count: age 0 or below gives 0, age 12 gives 12,
        // and age 45 gives 30.
        return (int) Math.clamp(volleyAge, 0L, ARROWS);
    }

    /**
     * Turns the fixed grip offset in rig pixels into a world point for the caster's yaw.
     */
    public static Vec3 bowHand(Vec3 feet, float yaw) {
        return SchattenMath.rigPoint(feet, yaw, BOW_HAND_PX);
    }

    /** The sigil faces from the bow hand to the aim point; along the look without one. */
    public static Vec3 sigilNormal(Vec3 hand, Vec3 aim, Vec3 look) {
        // A zero look falls back to +z, so the normal is always a unit vector.
        Vec3 fallback = SchattenMath.safeNormalize(look, new Vec3(0.0, 0.0, 1.0));
        return aim == null ? fallback : SchattenMath.safeNormalize(aim.subtract(hand), fallback);
    }

    public static Vec3 sigilCentre(Vec3 hand, Vec3 normal) {
        // The normal is unit length, so the sigil stands 0.9 blocks out from the hand.
        return hand.add(normal.scale(SIGIL_OFFSET));
    }

    /** The sigil's horizontal right; world x when it faces straight up or down. */
    public static Vec3 sigilRight(Vec3 normal) {
        // Up crossed with the normal is horizontal and vanishes when the normal is vertical, which
        // is why world x is the fallback.
        return SchattenMath.safeNormalize(UP.cross(normal), new Vec3(1.0, 0.0, 0.0));
    }

    /** The sigil's up, so that right, up and normal form a right-handed basis. */
    public static Vec3 sigilUp(Vec3 normal) {
        // Right is a unit vector perpendicular to the unit normal, so their cross product is unit
        // length as well.
        return normal.cross(sigilRight(normal));
    }

    /** A point on the sigil's disc, evenly spread for uniform {@code u} and {@code v} in [0, 1). */
    public static Vec3 spawnPoint(Vec3 centre, Vec3 normal, double u, double v) {
        // The square root evens out density over the disc's area, where a linear radius would
        // crowd points toward the centre; u = 0.25 gives radius 0.6, half of 1.2, taking in a
        // quarter of the area.
        double radius = SIGIL_RADIUS * Math.sqrt(u);
        double angle = 2.0 * Math.PI * v;
        return centre.add(sigilRight(normal).scale(radius * Math.cos(angle)))
                .add(sigilUp(normal).scale(radius * Math.sin(angle)));
    }

    /** A point on the level circle around the aim point, evenly spread. */
    public static Vec3 targetPoint(Vec3 aim, double u, double v) {
        // The same square-root spread on a flat circle: u = 0.25 lands 1.25 blocks from the aim,
        // and the y of the aim is kept.
        double radius = TARGET_SPREAD * Math.sqrt(u);
        double angle = 2.0 * Math.PI * v;
        return aim.add(radius * Math.cos(angle), 0.0, radius * Math.sin(angle));
    }

    /** Where an arrow from {@code from} through {@code target} ends, just past the target. */
    public static Vec3 flightEnd(Vec3 from, Vec3 target) {
        Vec3 line = target.subtract(from);
        double length = line.length();
        // The line is scaled by (length + 1) / length, so the arrow goes 1 block past: from
        // (0,10,0) to the origin ends at (0,-1,0). A near-zero length returns the target instead
        // of dividing by it.
        return length < 1.0E-6 ? target : from.add(line.scale((length + ARROW_OVERSHOOT) / length));
    }

    private static double easeOut(double t) {
        // A quadratic ease out: 0 at t=0 and 1 at t=1, steep at the start and flat at the end, so
        // the flip rises fastest early on.
        return 1.0 - (1.0 - t) * (1.0 - t);
    }
}
