package net.mcreator.bleachcraft.story.boss;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mcreator.bleachcraft.movement.AirWalkHandler;
import net.mcreator.bleachcraft.movement.HirenkyakuVfx;
import net.mcreator.bleachcraft.world.inner.InnerWorldArenaLocator;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Air-walk for a boss: holds the body on the height of an airborne target and walks it there. */
public final class BossAirWalk {

    /** Vertical step per tick toward the plane height (doubled while far off it). */
    static final double CLIMB = 0.30;
    /** Clearance over the ground beyond which a target counts as in the air. */
    static final double AIRBORNE = 2.5;
    /** Horizontal distance at which a walk goal counts as reached. */
    static final double GOAL_REACHED = 1.0;
    /** Lower bound of the walk speed. */
    static final double MIN_SPEED = 0.15;
    /** Upper bound of the walk speed. */
    static final double MAX_SPEED = 0.45;

    /** Persistent-data flag mirroring {@link #STATES} membership — written at engage, cleared at release — so a body
     * left marked without a tracked state (e.g. after a reload) is released by {@link #tick}. */
    static final String SAVED_AIRBORNE = "bc_air_walk";

    /**
     * Entries leave only through clear() or prune(). Nothing here persists them, so a reload loses
     * them; the SAVED_AIRBORNE mark covers that case.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    /** One airborne body: the plane it tracks, its footstep cadence and its horizontal walk goal. */
    private static final class State {
        /**
         * Kept so prune() can test whether the entity has been removed from the world.
         */
        final Mob mob;
        double plane;
        boolean landing;
        /** Game-time of the last footstep; {@link Long#MIN_VALUE} until the first stride is timed. */
        long stepAt = Long.MIN_VALUE;
        /** Alternates per footstep so the prints fall left, right, left. */
        boolean rightFoot;
        /** Position at the previous step check, used to measure how far the body moved. */
        double lastX, lastZ;
        /** Fixed point to walk the body onto. Null = no fixed goal. Consumed on arrival. */
        @Nullable Vec3 goal;
        /** Live follow-target instead of a fixed point. */
        @Nullable Entity follow;
        double speed;

        State(Mob mob) { this.mob = mob; }
    }

    private BossAirWalk() {}

    /** The airborne plane's Y for this entity, or {@link Double#NaN} if it is not air-walking or is landing. */
    public static double plane(@Nullable Entity entity) {
        if (entity == null) return Double.NaN;
        State s = STATES.get(entity.getUUID());
        return s == null || s.landing ? Double.NaN : s.plane;
    }

    /** Where {@code look}, cast from {@code eye}, meets the plane the caster walks while air-walking — or null when
     * the caster has no plane or the look does not drop to that plane within {@code range}. */
    public static @Nullable Vec3 onPlane(@Nullable Entity caster, Vec3 eye, Vec3 look, double range) {
        double plane = plane(caster);
        // A near-zero look cannot be normalized, so there is no ray to cast.
        if (Double.isNaN(plane) || look == null || look.lengthSqr() < 1.0E-8) return null;
        Vec3 unit = look.normalize();
        // Only a downward look can meet the plane. A level or rising look, or a plane above the
        // eye (negative t), gives null.
        if (unit.y > -1.0E-3) return null;
        // Because unit has length 1, t is the distance along the look. Eye y 70, plane 64 and
        // unit.y -0.5 give t = 12, which is out of range 10.
        double t = (plane - eye.y) / unit.y;
        return t < 0 || t > range ? null : eye.add(unit.scale(t));
    }

    /** The floor a strike from {@code caster} should use: the airborne plane when there is no ground or the ground
     * lies more than a block below it, else {@code groundY}. */
    public static double floor(@Nullable Entity caster, double groundY) {
        double plane = plane(caster);
        // With plane 64, ground at 62.5 (below 63) yields 64, while ground at 63.5 yields 63.5.
        return !Double.isNaN(plane) && (Double.isNaN(groundY) || groundY < plane - 1.0) ? plane : groundY;
    }

    /** Whether {@code boss} is currently tracked as air-walking. */
    public static boolean airborne(@Nullable LivingEntity boss) {
        return boss != null && STATES.containsKey(boss.getUUID());
    }

    /**
     * Drive the boss one tick: engage, track or release to match whether the target is in the air, hold the body on
     * the plane, steer it toward its walk goal and emit footsteps. Server side only.
     */
    public static void tick(Mob boss, @Nullable LivingEntity target) {
        if (boss.level().isClientSide()) return;
        UUID id = boss.getUUID();
        State s = STATES.get(id);

        // An untracked body that still carries the mark was left airborne: release it.
        if (s == null && boss.getPersistentData().getBooleanOr(SAVED_AIRBORNE, false)) {
            boss.getPersistentData().remove(SAVED_AIRBORNE);
            boss.setNoGravity(false);
            boss.resetFallDistance();
        }

        // inAir() is false for any body tracked here, so one air-walking boss never engages on
        // another.
        boolean want = boss.isAlive() && target != null && target.isAlive()
                && target.level() == boss.level() && inAir(target)
                // Never engage inside the inner-world arena.
                && !InnerWorldArenaLocator.isInnerWorld(boss.level());

        if (want) {
            if (s == null) {
                s = new State(boss);
                s.lastX = boss.getX();
                s.lastZ = boss.getZ();
                // Stopped so pathfinding does not fight the pushes applied each tick.
                boss.getNavigation().stop();
                STATES.put(id, s);
                boss.setNoGravity(true);
                boss.getPersistentData().putBoolean(SAVED_AIRBORNE, true);
                // prune() drops only removed entities. Dead but unremoved bodies stay until
                // clear().
                if (STATES.size() > 64) prune();
            }
            s.landing = false;
            // The plane follows the target's feet every tick while engaged.
            s.plane = target.getY();
        } else if (s != null) {
            if (!boss.isAlive()) {
                // A dead body drops straight out of the air-walk without a landing phase.
                clear(boss);
                return;
            }
            // Start landing: lower the plane to the ground below (or far down if none is found).
            if (!s.landing) {
                s.landing = true;
                double ground = groundBelow(boss.level(), boss.getX(), boss.getY(), boss.getZ());
                // With no ground within the 24-block probe, the body descends toward a plane 64
                // blocks down until it touches ground.
                s.plane = Double.isNaN(ground) ? boss.getY() - 64.0 : ground;
            }
            // Release once within 0.1 of the landing plane, or earlier on touching ground.
            if (boss.getY() - s.plane < 0.1 || boss.onGround()) {
                clear(boss);
                return;
            }
        }
        if (s == null) return;

        // Re-asserted every tick in case something else restored gravity.
        if (!boss.isNoGravity()) boss.setNoGravity(true);
        // Reset every tick so the descent builds no fall distance before release.
        boss.resetFallDistance();
        boolean standing = standing(s, boss);
        if (standing) boss.setOnGround(true);
        Vec3 v = boss.getDeltaMovement();
        // Climb faster while more than three blocks off the plane.
        double climb = Math.abs(s.plane - boss.getY()) > 3.0 ? CLIMB * 2.0 : CLIMB;
        // Vertical speed is the gap to the plane, capped at climb. A gap of 10 gives 0.6
        // (doubled), 2 gives 0.3, and 0.05 gives exactly 0.05.
        boss.setDeltaMovement(v.x, Mth.clamp(s.plane - boss.getY(), -climb, climb), v.z);
        // Flags the changed motion for sending to clients.
        boss.hurtMarked = true;
        steerToGoal(boss, s);
        step(boss, s, standing);
    }

    /** The body sits on its plane. */
    private static boolean standing(State s, Mob boss) {
        // A tolerance of 0.08 blocks counts as standing. This also gates the onGround flag and
        // footsteps.
        return Math.abs(s.plane - boss.getY()) < 0.08;
    }

    /** Stop the body's navigation and push it straight toward {@code goal}. */
    public static void steer(Mob boss, Vec3 goal, double speed) {
        boss.getNavigation().stop();
        push(boss, goal, speed);
    }

    /** Horizontal push toward a point, blended with the current motion; damps the motion when already there. */
    private static void push(Mob boss, Vec3 goal, double speed) {
        Vec3 d = goal.subtract(boss.position());
        double len = Math.sqrt(d.horizontalDistanceSqr());
        Vec3 now = boss.getDeltaMovement();
        // Already on the goal, so horizontal motion decays by 0.4 per call instead of turning.
        if (len < 1.0E-3) {
            boss.setDeltaMovement(now.x * 0.4, now.y, now.z * 0.4);
            return;
        }
        // The push never exceeds the remaining distance. With speed 0.45 and 0.2 left it pushes
        // 0.2, avoiding overshoot.
        double v = Math.min(speed, len);
        // Half current motion, half desired; vertical motion from tick() is kept.
        boss.setDeltaMovement(Mth.lerp(0.5, now.x, d.x / len * v), now.y, Mth.lerp(0.5, now.z, d.z / len * v));
        boss.hurtMarked = true;
    }

    /** Walk this body onto a fixed {@code at} until within {@link #GOAL_REACHED}, then drop the goal. */
    public static void goTo(Mob mob, Vec3 at, double speedModifier) {
        State s = STATES.get(mob.getUUID());
        // Ignored unless the body is already air-walking. Goals never start an air-walk.
        if (s == null) return;
        s.goal = at;
        s.follow = null;
        s.speed = speed(mob, speedModifier);
    }

    /** Walk this body onto a moving target, re-aiming every tick until it is reached. */
    public static void follow(Mob mob, Entity target, double speedModifier) {
        State s = STATES.get(mob.getUUID());
        if (s == null) return;
        s.goal = null;
        s.follow = target;
        s.speed = speed(mob, speedModifier);
    }

    /** Drop any goal so the body holds where it is. */
    public static void stopGoal(Mob mob) {
        State s = STATES.get(mob.getUUID());
        if (s == null) return;
        s.goal = null;
        s.follow = null;
    }

    private static double speed(Mob mob, double speedModifier) {
        AttributeInstance attribute = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        // Without a movement-speed attribute, CLIMB serves as base. Clamped: 0.3 × 2.0 = 0.6
        // becomes 0.45, and 0.1 × 1.0 becomes 0.15.
        double base = attribute == null ? CLIMB : attribute.getValue();
        return Mth.clamp(base * speedModifier, MIN_SPEED, MAX_SPEED);
    }

    /** Push the body one tick toward its goal or follow-target. */
    private static void steerToGoal(Mob boss, State s) {
        // A dead follow-target drops the goal.
        Vec3 goal = s.follow != null ? (s.follow.isAlive() ? s.follow.position() : null) : s.goal;
        if (goal == null) { s.follow = null; return; }
        // Reaching the goal clears it, after which the body is no longer pushed or damped here.
        if (Math.sqrt(goal.subtract(boss.position()).horizontalDistanceSqr()) <= GOAL_REACHED) {
            s.goal = null;
            s.follow = null;
            return;
        }
        push(boss, goal, s.speed);
    }

    /**
     * Release the body: restore gravity, reset the fall distance and remove the persistent mark. Safe to call
     * repeatedly.
     */
    public static void clear(@Nullable Mob boss) {
        // Removing the map entry decides the release, so an untracked body is left untouched.
        // tick() clears a stale mark itself.
        if (boss == null || STATES.remove(boss.getUUID()) == null) return;
        boss.setNoGravity(false);
        boss.resetFallDistance();
        boss.getPersistentData().remove(SAVED_AIRBORNE);
    }

    private static void prune() {
        STATES.values().removeIf(s -> s.mob.isRemoved());
    }

    /** Whether hollows of this rank use the air-walk. */
    public static boolean hollowAirWalks(HollowRank tier) {
        return tier == HollowRank.ADJUCHAS || tier == HollowRank.VASTO || tier == HollowRank.BOSS;
    }

    /** Local list of the hollow ranks. */
    public enum HollowRank { DEMI, BEAST, MENOS, ADJUCHAS, VASTO, BOSS }

    /** Whether the target counts as in the air: air-walking, or more than {@link #AIRBORNE} above the ground (or with
     * no ground found below). */
    static boolean inAir(LivingEntity target) {
        // A body this class already holds airborne never counts as a target in the air.
        if (STATES.containsKey(target.getUUID())) return false;
        // A target using its own air-walk counts as airborne at any height.
        if (AirWalkHandler.isAirWalking(target)) return true;
        if (target.onGround()) return false;
        double ground = groundBelow(target.level(), target.getX(), target.getY(), target.getZ());
        return Double.isNaN(ground) || target.getY() - ground > AIRBORNE;
    }

    /** The top of the first motion-blocking block below {@code (x, y, z)}, or {@link Double#NaN} if none within the
     * probe. */
    static double groundBelow(Level level, double x, double y, double z) {
        // The probe starts one block under the block containing the position.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(Mth.floor(x), Mth.floor(y) - 1, Mth.floor(z));
        int probe = 24;
        // At most 24 blocks down, stopping at the world's minimum height.
        for (int i = 0; i < probe && pos.getY() >= level.getMinY(); i++, pos.move(0, -1, 0)) {
            // One above the block's Y is its top face.
            if (level.getBlockState(pos).blocksMotion()) return pos.getY() + 1.0;
        }
        return Double.NaN;
    }

    /** Measure how far the body moved since the last check and emit a footstep every stride while it stands on the
     * plane and moves. */
    private static void step(Mob boss, State s, boolean standing) {
        double dx = boss.getX() - s.lastX, dz = boss.getZ() - s.lastZ;
        double d2 = dx * dx + dz * dz;
        s.lastX = boss.getX();
        s.lastZ = boss.getZ();
        // 9.0E-4 is 0.03 squared. Under 0.03 blocks of movement per tick gives no footstep, and
        // position is still recorded.
        if (!standing || d2 < 9.0E-4) return;
        // Faster bodies step more often.
        long now = boss.level().getGameTime();
        // 0.17 blocks per tick or more steps every 5 ticks, otherwise every 7.
        int interval = Math.sqrt(d2) >= 0.17 ? 5 : 7;
        if (s.stepAt != Long.MIN_VALUE && now - s.stepAt < interval) return;
        // The first qualifying tick only starts the cadence and emits no print.
        if (s.stepAt == Long.MIN_VALUE) { s.stepAt = now; return; }
        double yaw = boss.getYRot() * Mth.DEG_TO_RAD;
        // With (cos, sin) of yaw, the offset falls to the side of the facing direction,
        // alternating ±0.14.
        double side = s.rightFoot ? 0.14 : -0.14;
        // Lifted 0.025 above the feet so the print sits just over the surface.
        Vec3 origin = new Vec3(boss.getX() + Math.cos(yaw) * side, boss.getBoundingBox().minY + 0.025,
                boss.getZ() + Math.sin(yaw) * side);
        HirenkyakuVfx.emit(boss, boss, origin, new Vec3(dx, 0.0, dz), false, 0);
        s.stepAt = now;
        s.rightFoot = !s.rightFoot;
    }
}
