/*
 * Drives a ranged Quincy fighter on each combat tick. When no bow combo is running and the NPC
 * isn't busy, it puts distance, line of sight and two cooldown checks into a planner situation and
 * carries out the chosen action. A shot spans many ticks: startShot records the stage and start
 * tick, and tickShot then holds the NPC still, calls release on the exact release tick and ends
 * the combo. Disengaging or being broken cancels a running shot by resetting shotStart to
 * Long.MIN_VALUE.
 */
package net.mcreator.bleachcraft.story.npc.human;

import java.util.Locale;

import net.mcreator.bleachcraft.combat.QuincyBowComboTiming;
import net.mcreator.bleachcraft.entity.SpiritArrowEntity;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

final class QuincyHunterBrain extends FighterBrain {

    /** Bloom of each spirit arrow. */
    private static final float ARROW_BLOOM = 1.1F;

    /**
     * Game-tick deadlines that open once now reaches them: shotReadyAt gates SHOOT,
     * hirenkyakuReadyAt gates HIRENKYAKU, busyUntil blocks every decision, and strafeFlipAt sets
     * when strafing may pick a new side.
     */
    private long shotReadyAt, hirenkyakuReadyAt, busyUntil, strafeFlipAt;
    // Tick the current bow combo began, or Long.MIN_VALUE when not shooting.
    private long shotStart = Long.MIN_VALUE;
    private int shotStage, releaseTick, shotTicks;
    /**
     * Always +1 or -1; it sets which way strafing, backing off and the fallback side flash go.
     */
    private float strafeSide = 1.0F;

    QuincyHunterBrain(HumanNpcEntity npc) {
        super(npc, 20.0, 10.0);
    }

    @Override
    void engaged(ServerLevel level, LivingEntity target, long now) {
        state = "engage";
        npc.setDrawn(true);
        npc.face(target);
        // Math.max keeps a later cooldown already set, for example by broken, and otherwise gives
        // at least 10 ticks before the first shot.
        shotReadyAt = Math.max(shotReadyAt, now + 10L);
    }

    @Override
    void onDisengage() {
        shotStart = Long.MIN_VALUE;
        state = "patrol";
    }

    @Override
    void broken(long now, long openUntil) {
        // The running animation is stopped only when a shot was actually in progress.
        if (shotStart != Long.MIN_VALUE) npc.stopAction();
        shotStart = Long.MIN_VALUE;
        // The next shot waits at least until the opening ends.
        shotReadyAt = Math.max(shotReadyAt, openUntil);
    }

    @Override
    void fight(ServerLevel level, LivingEntity target, long now) {
        npc.setDrawn(true);
        double distance = npc.horizontalDistance(target);
        // Mid-shot: hold still and face the target until the combo ends.
        if (shotStart != Long.MIN_VALUE) {
            tickShot(level, target, now);
            return;
        }
        // No new decision while busy, such as the 6 ticks after a Hirenkyaku.
        if (now < busyUntil) return;
        var situation = new QuincyHunterPlanner.Situation(
                true,
                distance,
                npc.hasLineOfSight(target),
                now >= shotReadyAt,
                now >= hirenkyakuReadyAt);
        var action = QuincyHunterPlanner.decide(situation);
        // The state becomes the lower-cased action name, for example BACK_OFF gives "back_off".
        state = action.name().toLowerCase(java.util.Locale.ROOT);
        if (action == QuincyHunterPlanner.Action.HIRENKYAKU || action == QuincyHunterPlanner.Action.BACK_OFF)
            npc.count("decided_" + state);
        switch (action) {
            case HIRENKYAKU -> {
                // Flash straight away from the target; fall back to a side-step if that fails.
                Vec3 away = npc.position().subtract(target.position()).multiply(1, 0, 1);
                // When the NPC stands on the target's column, the flattened vector is near zero
                // and can't be normalized, so +x is used instead.
                if (away.lengthSqr() < 1.0E-4) away = new Vec3(1, 0, 0);
                away = away.normalize();
                Vec3 wanted = npc.position().add(away.scale(7.0));
                boolean landed = npc.flash(level, wanted, target, true);
                if (!landed) {
                    // (-z, 0, x) is the away direction turned 90 degrees flat; for away (1,0,0)
                    // and strafeSide -1 this gives a flash 7 blocks toward (0,0,-1).
                    Vec3 side = new Vec3(-away.z, 0, away.x).scale(strafeSide * 7.0);
                    landed = npc.flash(level, npc.position().add(side), target, true);
                }
                if (landed) npc.count("hirenkyaku");
                // The cooldown starts even when neither flash landed.
                hirenkyakuReadyAt = now + 70L;
                busyUntil = now + 3L + 3L;
            }
            case BACK_OFF -> {
                npc.getNavigation().stop();
                npc.face(target);
                npc.getMoveControl().strafe(-0.9F, strafeSide * 0.25F);
            }
            case APPROACH -> {
                npc.turnToward(target, 20.0F);
                // Re-paths when navigation has finished, or every fifth tick; the entity id offset
                // puts different NPCs on different ticks.
                if (npc.getNavigation().isDone() || (now + npc.getId()) % 5L == 0L)
                    npc.runTo(target, 1.0);
            }
            case SHOOT -> startShot(level, target, now);
            case STRAFE -> {
                npc.getNavigation().stop();
                npc.face(target);
                if (now >= strafeFlipAt) {
                    // Each new side lasts 40 to 69 ticks, since nextInt(30) returns 0 to 29.
                    strafeSide = level.getRandom().nextBoolean() ? 1 : -1;
                    strafeFlipAt = now + 40L + level.getRandom().nextInt(30);
                }
                npc.getMoveControl().strafe(0, strafeSide * 0.6F);
            }
            default -> {}
        }
    }

    /**
     * Draw the bow, cycling through the three combo stages.
     *
     * <p>The arrow is released mid-animation at the stage's release tick; the
     * animation then plays on to its end.
     */
    private void startShot(ServerLevel level, LivingEntity target, long now) {
        npc.stationary();
        npc.face(target);
        // Starting from 0, successive shots use stages 1, 2, 0, 1 and so on.
        shotStage = (shotStage + 1) % 3;
        releaseTick = QuincyBowComboTiming.releaseTick(shotStage);
        shotTicks = QuincyBowComboTiming.durationTicks(shotStage);
        shotStart = now;
        npc.play(1, QuincyBowComboTiming.clip(shotStage), shotTicks, false);
        npc.sound(level, SoundEvents.CROSSBOW_LOADING_START.value(), 0.6F, 1.4F);
    }

    private void tickShot(ServerLevel level, LivingEntity target, long now) {
        long elapsed = now - shotStart;
        npc.stationary();
        npc.face(target);
        // Equality means the arrow fires once, on the one tick where elapsed equals releaseTick.
        if (elapsed == releaseTick) release(level, target);
        if (elapsed >= shotTicks) {
            shotStart = Long.MIN_VALUE;
            // The 24-tick cooldown counts from the end of the whole animation, not from the
            // release.
            shotReadyAt = now + 24L;
        }
    }

    /**
     * Loose one spirit arrow at the target's upper body, pitched to arc onto it.
     */
    private void release(ServerLevel level, LivingEntity target) {
        var arrow = new SpiritArrowEntity(level, npc, npc.getMainHandItem().copy());
        // The arrow starts 0.6 blocks ahead of the eyes along the flat look direction and 0.15
        // blocks lower.
        Vec3 from = npc.getEyePosition().add(
                npc.getLookAngle().multiply(1, 0, 1).normalize().scale(0.6))
                .add(0, -0.15, 0);
        // Aims at 60% of the target's bounding-box height.
        Vec3 aim = target.position().add(0, target.getBbHeight() * 0.6, 0);
        Vec3 flat = aim.subtract(from).multiply(1, 0, 1);
        double horizontal = flat.length();
        // The 2.4 speed matches the velocity passed to shoot below; the pitch comes back in
        // degrees.
        double pitch = QuincyHunterPlanner.launchPitch(
                horizontal, aim.y - from.y, 2.4F, 0.05);
        // A unit vector split into cos(pitch) horizontally and sin(pitch) vertically; if the
        // target is almost straight above or below, it fires straight up.
        Vec3 direction =
                horizontal < 1.0E-4
                        ? new Vec3(0, 1, 0)
                        : flat.normalize().scale(Math.cos(Math.toRadians(pitch)))
                        .add(0, Math.sin(Math.toRadians(pitch)), 0);
        arrow.setPos(from.x, from.y, from.z);
        arrow.configureSpiritShot(
                5.0F,
                false,
                0,
                0x4A90D9,
                ARROW_BLOOM);
        arrow.shoot(direction.x, direction.y, direction.z,
                2.4F, 1.0F);
        level.addFreshEntity(arrow);
        npc.count("shot");
        npc.sound(level, BleachSounds.SPIRIT_ARROW_IMPACT.get(), 0.5F, 1.6F);
    }
}
