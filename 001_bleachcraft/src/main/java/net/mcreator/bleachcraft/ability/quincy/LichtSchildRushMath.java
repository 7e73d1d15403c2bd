/*
 * Supplies the shared rules of the Quincy rushes: yaw and heading conversion, steering within a
 * cone at a capped turn rate, classifying what stands ahead as clear, a ledge or a wall, and
 * deciding from progress whether a rush hit a wall or stalled. The shield's frontal test and the
 * set of actions left open during a rush live here too. LichtRegenMath reuses steer, flat and
 * allowsDuringRush with its own cone and rate. The collision test comes in as a predicate, so this
 * code never touches the world.
 */
package net.mcreator.bleachcraft.ability.quincy;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Pure decisions for the Quincy rushes: LICHT SCHILD's shield rush, whose heading, obstacle and
 * progress rules LICHT REGEN's shorter rush shares.
 *
 * Yaw follows Minecraft: 0 faces +z and 90 faces -x, so the heading of a yaw is (-sin, 0, cos).
 */
public final class LichtSchildRushMath {

    /** Furthest the shield rush may be steered from the heading locked at the cast, either side. */
    private static final float STEER_CONE_DEGREES = 60.0F;
    /** Most the shield rush turns in one tick. */
    private static final float STEER_DEGREES_PER_TICK = 4.0F;
    /** Tallest step a rush hops onto: the hop's 0.42 lift clears one block. */
    private static final double LEDGE_HEIGHT = 1.0;
    /** A blocked rush that made less than this share of its expected progress has hit the wall. */
    private static final double WALL_PROGRESS_SHARE = 0.5;
    /** A rush that made less than this share of its expected progress has stalled. */
    private static final double STALL_PROGRESS_SHARE = 0.35;
    /** Cosine of the half-angle of the shield's front: sources within 60 degrees are blocked. */
    private static final double FRONTAL_COS = 0.5;
    /** Actions that are no ability and so stay open while a rush holds the channel. */
    private static final Set<CombatAction> OPEN_ACTIONS = EnumSet.of(CombatAction.MELEE,
            CombatAction.WEAPON_SHEATH, CombatAction.GUARD, CombatAction.PARRY, CombatAction.COUNTER);

    /** What stands ahead of a rush: open ground, a step it can hop onto, or a wall. */
    public enum Obstacle { CLEAR, LEDGE, WALL }

    private LichtSchildRushMath() {
    }

    public static float wrapDegrees(float degrees) {
        // Delegates to the shared wrap, so every yaw here comes out in the same range.
        return SchattenMath.wrapDegrees(degrees);
    }

    public static Vec3 headingFromYaw(float yaw) {
        double radians = Math.toRadians(yaw);
        // For example yaw 90 gives (-1, 0, 0) and yaw 0 gives (0, 0, 1).
        return new Vec3(-Math.sin(radians), 0.0, Math.cos(radians));
    }

    /** Yaw of the horizontal part of a direction; inverts {@link #headingFromYaw}. */
    public static float yawFromHeading(Vec3 heading) {
        // atan2(-x, z) undoes headingFromYaw: (-1, 0, 0) gives atan2(1, 0) = 90. Any y part is
        // ignored.
        return wrapDegrees((float) Math.toDegrees(Math.atan2(-heading.x, heading.z)));
    }

    /** The horizontal unit direction of a vector, or the fallback when it has none. */
    public static Vec3 flat(Vec3 vector, Vec3 fallback) {
        // Dropping y before normalising means a vector that points straight up or down, or one of
        // zero length, takes the fallback.
        return SchattenMath.safeNormalize(new Vec3(vector.x, 0.0, vector.z), fallback);
    }

    /** The shield rush's next yaw: toward the wanted yaw, within the cone and turn rate. */
    public static float steerYaw(float lockedYaw, float currentYaw, float desiredYaw) {
        return steer(lockedYaw, currentYaw, desiredYaw, STEER_CONE_DEGREES, STEER_DEGREES_PER_TICK);
    }

    /**
     * The wanted yaw is held within {@code cone} of the locked yaw, and the current yaw turns
     * toward it by at most {@code rate}; for example locked 0, current 0 and wanted 90 with a
     * 60 degree cone and 4 degrees a tick gives 4.
     */
    static float steer(float lockedYaw, float currentYaw, float desiredYaw, float cone, float rate) {
        // The offset from the locked yaw is wrapped before it is clamped, so the cone works across
        // ±180: locked 170 and desired -170 give an offset of 20, so wanted is 190, which the next
        // line wraps.
        float wanted = lockedYaw + Math.clamp(wrapDegrees(desiredYaw - lockedYaw), -cone, cone);
        // The remaining turn is wrapped as well, so the turn goes the short way round and never
        // moves more than rate in one tick.
        return wrapDegrees(currentYaw + Math.clamp(wrapDegrees(wanted - currentYaw), -rate, rate));
    }

    /**
     * Classifies what is {@code probe} blocks ahead of the box: clear when the box fits there, a
     * ledge when it fits there lifted by a block (and has the headroom to rise), else a wall.
     */
    public static Obstacle classify(AABB box, Vec3 heading, double probe, Predicate<AABB> free) {
        // Only x and z are moved, so the probe looks level and ahead, with no climb.
        AABB ahead = box.move(heading.x * probe, 0.0, heading.z * probe);
        if (free.test(ahead)) {
            return Obstacle.CLEAR;
        }
        // A ledge needs two free boxes: the caster's own box raised a block, for headroom, and the
        // box ahead raised a block, to land on; if either is blocked the result is a wall.
        return free.test(box.move(0.0, LEDGE_HEIGHT, 0.0)) && free.test(ahead.move(0.0, LEDGE_HEIGHT, 0.0))
                ? Obstacle.LEDGE : Obstacle.WALL;
    }

    /** A wall ahead with too little recent progress ends the rush on it; a ledge never does. */
    public static boolean isWallImpact(Obstacle obstacle, double recentProgress, double expectedProgress) {
        // For example, expecting 1.0 block, recent progress of 0.4 next to a wall ends the rush,
        // while 0.6 does not.
        return obstacle == Obstacle.WALL && recentProgress < expectedProgress * WALL_PROGRESS_SHARE;
    }

    public static boolean isStalled(double recentProgress, double expectedProgress) {
        // This threshold is lower than the wall share, so a rush has to slow down more to count as
        // stalled than to count as hitting a wall.
        return recentProgress < expectedProgress * STALL_PROGRESS_SHARE;
    }

    /** Whether a hit from the source comes at the shield's face rather than the side or back. */
    public static boolean isFrontal(Vec3 heading, Vec3 chest, Vec3 sourceCenter) {
        // Only the horizontal offset counts, so a source above or below is judged by its bearing
        // alone.
        Vec3 toSource = new Vec3(sourceCenter.x - chest.x, 0.0, sourceCenter.z - chest.z);
        // A source standing inside the caster has no side; it meets the shield.
        if (toSource.lengthSqr() < 1.0E-6) {
            return true;
        }
        // A dot product of at least 0.5 with a unit heading means within 60 degrees of straight
        // ahead, and the edge at exactly 60 counts as frontal.
        return toSource.normalize().dot(heading) >= FRONTAL_COS;
    }

    public static boolean allowsDuringRush(CombatAction action) {
        // Any action not in OPEN_ACTIONS is refused while a rush runs.
        return OPEN_ACTIONS.contains(action);
    }
}
