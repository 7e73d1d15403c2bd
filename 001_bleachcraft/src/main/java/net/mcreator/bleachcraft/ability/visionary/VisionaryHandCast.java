package net.mcreator.bleachcraft.ability.visionary;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Destroyer's Hand.
 *
 * Basic Hand
 *   13           the hand comes down: 42 damage in a 4.5 radius; airborne
 *                targets are slammed down via VisionaryReworkServer.push,
 *                grounded targets are held for 30 ticks
 *
 * Enhanced Hand
 *   A grip instead of a slam. The target is held for 38 ticks; from tick 8
 *   until tick 38 every enemy within 6 blocks of the grip point takes 1.82
 *   damage per tick and everyone but the target is pulled toward it.
 *
 * Limitless Hand (scaled 1.2x)
 *   13           slam as above
 *   22           LAUNCH: the target is released, held for 34 ticks and
 *                thrown straight up
 *   32           CRUSH: 19.11 damage; a surviving target is held at its
 *                current position (VisionaryReworkServer.drive each tick)
 *   41           enhanced only: 18 bonus damage; the hold ends
 */
final class VisionaryHandCast extends VisionaryCast {

    static final double SLAM_DAMAGE    = 42.0;
    static final double SLAM_AOE       = 4.5;
    static final double SLAM_MOTION_Y  = -2.45;
    static final int    SLAM_TICK      = 13;
    static final int    SLAM_CC        = 30;
    static final int    GRIP_CC        = 38;
    static final int    GRIP_CLENCH    = 8;
    static final int    GRIP_DOT_TICKS = 30;
    static final double GRIP_DOT       = 1.82;
    static final double GRIP_AOE       = 6.0;
    static final double GRIP_PULL      = 0.12;
    static final int    LAUNCH_TICK    = 22;
    static final int    LAUNCH_CC      = 34;
    static final int    CRUSH_TICK     = 32;
    static final int    BONUS_TICK     = 41;
    static final double LAUNCH_MOTION_Y = 1.58;
    static final double CRUSH_DAMAGE   = 19.11;
    static final double BONUS_DAMAGE   = 18.0;

    /** Crush hold point captured at CRUSH for the rest of the cast. */
    private Vec3 crushHold;

    VisionaryHandCast(LivingEntity caster, LivingEntity owner, int slot,
            boolean enhanced, boolean limitless, LivingEntity target, Vec3 point) {
        // A targeted cast passes no point, so the point is only ever the fallback for an
        // untargeted hand.
        super(caster, owner, slot, 'C', enhanced, limitless, target,
                target == null ? point : null);
    }

    /**
     * Grip is the enhanced-only variant; limitless keeps the slam even when enhanced.
     */
    private boolean grip() {
        return enhanced && !limitless;
    }

    @Override
    double scale() {
        return limitless ? 1.2 : 1.0;
    }

    @Override
    boolean busy(int age) {
        // Busy for 44 ticks in limitless (past the bonus at 41), 22 for the grip and 18 for the
        // basic slam (past the slam at 13).
        return age < (limitless ? 44 : grip() ? 22 : 18);
    }

    @Override
    void start() {
        // The caster lock uses the same 44/22/18 lengths as busy, so the two must change together.
        lockCaster(limitless ? 44 : grip() ? 22 : 18, true);
        super.start();
    }

    @Override
    void onEvent(VisionaryTimelines.Event event, int t) {
        switch (event.type()) {
            case "cc" -> {
                // The grip hold starts at tick 0 and lasts GRIP_CC, which also bounds the damage
                // window in step.
                if (grip() && t == 0 && targetValid()) {
                    control(target, GRIP_CC, true);
                }
                if (limitless && t == LAUNCH_TICK) {
                    launch();
                }
            }
            case "damage" -> {
                // The grip never slams; a limitless cast slams at 13 before its launch and crush.
                if (t == SLAM_TICK && !grip()) {
                    slam();
                } else if (limitless && t == CRUSH_TICK) {
                    crush();
                } else if (limitless && t == BONUS_TICK) {
                    if (enhanced && targetValid()) {
                        damage(target, BONUS_DAMAGE);
                    }
                    // Cleared even when the bonus is skipped, so the crush hold ends at tick 41
                    // either way.
                    crushHold = null;
                }
            }
            default -> { }
        }
    }

    private void slam() {
        Vec3 at = targetFeet().add(0, 1, 0);
        LivingEntity nearest = null;
        // Every enemy in range is hit, not only the target.
        for (LivingEntity e : enemiesNear(at, SLAM_AOE)) {
            // An untargeted limitless slam adopts the nearest enemy hit, so the later launch and
            // crush have someone to act on.
            if (target == null && limitless
                    && (nearest == null || e.distanceToSqr(at) < nearest.distanceToSqr(at))) {
                nearest = e;
            }
            damage(e, SLAM_DAMAGE);
            if (e.isAlive()) {
                boolean airborne = !e.onGround();
                // Grounded targets are held in place; airborne ones are held without that flag and
                // driven down instead.
                control(e, SLAM_CC, !airborne);
                if (airborne) {
                    VisionaryReworkServer.push(e, new Vec3(0, SLAM_MOTION_Y, 0));
                }
            }
        }
        // A nearest enemy killed by the slam is not adopted, leaving the target null.
        if (nearest != null && nearest.isAlive()) {
            target = nearest;
        }
    }

    private void launch() {
        if (!targetValid()) {
            return;
        }
        // Release comes before the new hold so the launch push is not cancelled by the slam hold.
        release(target);
        control(target, LAUNCH_CC, false);
        VisionaryReworkServer.push(target, new Vec3(0, LAUNCH_MOTION_Y, 0));
    }

    private void crush() {
        if (!targetValid()) {
            return;
        }
        damage(target, CRUSH_DAMAGE);
        if (target.isAlive()) {
            // The position is captured once; step drives the target back to it every tick until
            // tick 41 clears it.
            crushHold = target.position();
            // Eleven ticks covers crush at 32 through the bonus at 41.
            control(target, 11, false);
        }
    }

    @Override
    void onCrater(VisionaryTimelines.Event event, int t) {
        Vec3 at = resolve(event, "pos");
        if (at == null) {
            return;
        }
        if (grip()) {
            // Grip cracks radiate outward from the hand
            slam(at, GRIP_BURST_RADIUS, 1, GRIP_CRACKS, GRIP_CRACK_LENGTH);
        } else {
            // Radius 3.5 and depth 2 are used when the timeline event gives none.
            slam(at, event.num("radius", 3.5),
                    (int) event.num("depth", 2), SLAM_CRACKS, SLAM_CRACK_LENGTH);
        }
    }

    @Override
    void onTrench(VisionaryTimelines.Event event, int t) {
        // The hand leaves no trench
    }

    @Override
    boolean step(int age, int t) {
        // Damage runs from tick 8 up to but not including 38, 30 ticks, matching GRIP_DOT_TICKS:
        // 30 × 1.82 = 54.6 total.
        if (grip() && t >= GRIP_CLENCH && t < GRIP_CC) {
            Vec3 centre = targetFeet().add(0, 1, 0);
            for (LivingEntity e : enemiesNear(centre, GRIP_AOE)) {
                damage(e, GRIP_DOT);
                // The gripped target takes the damage but is not pulled.
                if (e != target && e.isAlive()) {
                    Vec3 to = centre.subtract(e.position());
                    double d = to.length();
                    // Enemies within 0.8 of the centre are left alone, which also keeps the
                    // division by d away from zero.
                    if (d > 0.8) {
                        // Half the current motion is kept and a pull of 0.24 per tick toward the
                        // centre is added, since GRIP_PULL / d × 2 scales the vector to length
                        // 0.24.
                        VisionaryReworkServer.push(e, e.getDeltaMovement().scale(0.5)
                                .add(to.scale(GRIP_PULL / d * 2.0)));
                    }
                }
            }
        }
        if (crushHold != null && targetAlive()) {
            VisionaryReworkServer.drive(target, crushHold);
        }
        // With no timeline the cast ends at tick 70.
        return t >= (timeline != null ? timeline.length() : 70);
    }

    // Crater geometry: a tight burst with radiating cracks for the grip,
    // and the crack layout of the plain slam.
    static final double GRIP_BURST_RADIUS = 1.5;
    static final double GRIP_CRACK_LENGTH = 4.5;
    static final int GRIP_CRACKS = 6;
    static final int SLAM_CRACKS = 5;
    static final double SLAM_CRACK_LENGTH = 3.5;
}
