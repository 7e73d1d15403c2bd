/*
 * Fighter brain for the Quincy hunter, built on FighterBrain through the engaged, fight and
 * onDisengage overrides. On each fight tick, a shot in progress comes first, then the short busy
 * window after a flash-step. Otherwise QuincyHunterPlanner.decide picks an action from horizontal
 * distance, line of sight and the two cooldowns, and its lowercased name becomes the state. A shot
 * runs over several ticks: startShot records shotStart and plays the stage's clip, tickShot
 * releases the arrow at the release tick, and the shot ends at the stage's duration, which also
 * sets the shot cooldown.
 */
package net.mcreator.bleachcraft.story.npc.human;

import java.util.Locale;

import net.mcreator.bleachcraft.combat.QuincyBowComboTiming;
import net.mcreator.bleachcraft.entity.SpiritArrowEntity;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** The hunter. Keeps a stand-off band, fires the Spirit Bow on a cooldown, and flash-steps away when
 *  the target closes in. */
final class QuincyHunterBrain extends FighterBrain {
    /**
     * Bloom value passed to each arrow's spirit-shot setup.
     */
    private static final float ARROW_BLOOM = 1.1f;
    private long shotReadyAt;
    private long hirenkyakuReadyAt;
    /** Actions wait until this tick after a hirenkyaku. */
    private long busyUntil;
    private long strafeFlipAt;
    /** Tick the in-progress shot started; Long.MIN_VALUE = not shooting. */
    private long shotStart = Long.MIN_VALUE;
    /**
     * Cycles through 0, 1 and 2. It starts at 0 and is advanced before use, so the shots go
     * through stages 1, 2, 0, 1 and so on.
     */
    private int shotStage;
    private int releaseTick;
    private int shotTicks;
    private float strafeSide = 1f;

    QuincyHunterBrain(HumanNpcEntity npc) {
        super(npc, 20.0, 10.0);
    }

    @Override
    void engaged(ServerLevel level, LivingEntity target, long now) {
        state = "engage";
        npc.setDrawn(true);
        // Math.max on the next line keeps a longer pending cooldown, so re-engaging never makes
        // the first shot come sooner.
        npc.face(target);
        // A short delay before the first arrow.
        shotReadyAt = Math.max(shotReadyAt, now + 10L);
    }

    @Override
    void onDisengage() {
        shotStart = Long.MIN_VALUE; // disengaging abandons any shot in progress
        state = "patrol";
    }

    @Override
    void fight(ServerLevel level, LivingEntity target, long now) {
        npc.setDrawn(true);
        // Horizontal distance drives the planner's bands. With d = 3 and a flash ready the action
        // is HIRENKYAKU, and with d = 3 on cooldown it is BACK_OFF. With d = 12, sight and a shot
        // ready it is SHOOT, and with no shot ready it is STRAFE. With d = 18 it is APPROACH.
        double d = npc.horizontalDistance(target);

        // A shot in progress holds everything else.
        if (shotStart != Long.MIN_VALUE) {
            tickShot(level, target, now);
            return;
        }
        if (now < busyUntil) return; // mid-hirenkyaku

        // hasTarget is passed as true because fight is only given a live target, so decide never
        // returns PATROL here.
        QuincyHunterPlanner.Action act = QuincyHunterPlanner.decide(new QuincyHunterPlanner.Situation(
                true, d, npc.hasLineOfSight(target), now >= shotReadyAt, now >= hirenkyakuReadyAt));
        state = act.name().toLowerCase(Locale.ROOT);
        // Only the two retreat decisions are counted; actual flash-steps are counted separately
        // below.
        if (act == QuincyHunterPlanner.Action.HIRENKYAKU || act == QuincyHunterPlanner.Action.BACK_OFF) {
            npc.count("decided_" + state);
        }

        switch (act) {
            case HIRENKYAKU -> {
                // Away from the target first; sideways off that line if the flash fails.
                Vec3 away = npc.position().subtract(target.position()).multiply(1, 0, 1);
                // When the NPC stands directly above or below the target, the zero vector would
                // normalize to NaN, so +x is used instead.
                if (away.lengthSqr() < 1.0E-4) away = new Vec3(1, 0, 0);
                away = away.normalize();
                Vec3 dest = npc.position().add(away.scale(QuincyHunterPlanner.HIRENKYAKU_DISTANCE));
                boolean moved = npc.flash(level, dest, target, true);
                if (!moved) {
                    // (-z, x) is the away direction turned 90 degrees; strafeSide picks which side
                    // the 7-block sideways flash goes.
                    Vec3 side = new Vec3(-away.z, 0, away.x).scale(strafeSide * QuincyHunterPlanner.HIRENKYAKU_DISTANCE);
                    moved = npc.flash(level, npc.position().add(side), target, true);
                }
                if (moved) npc.count("hirenkyaku");
                // The cooldown and the six-tick busy window apply even when both flashes fail.
                hirenkyakuReadyAt = now + QuincyHunterPlanner.HIRENKYAKU_COOLDOWN;
                busyUntil = now + 3 + 3;
            }
            case BACK_OFF -> {
                npc.getNavigation().stop();
                npc.face(target);
                // A negative forward value makes the hunter walk backwards while it keeps facing
                // the target.
                npc.getMoveControl().strafe(-0.9f, strafeSide * 0.25f);
            }
            case APPROACH -> {
                npc.turnToward(target, 20f);
                // While a path is still running, it is only redone on ticks where now plus the
                // entity id is a multiple of 5, which spreads repathing across hunters.
                if (!npc.getNavigation().isDone() && (now + npc.getId()) % 5L != 0L) return;
                npc.runTo(target, 1.0);
            }
            case SHOOT -> startShot(level, target, now);
            case STRAFE -> {
                npc.getNavigation().stop();
                npc.face(target);
                // The strafe direction is redrawn every 40 to 69 ticks.
                if (now >= strafeFlipAt) {
                    strafeSide = level.getRandom().nextBoolean() ? 1f : -1f;
                    strafeFlipAt = now + 40 + level.getRandom().nextInt(30);
                }
                npc.getMoveControl().strafe(0f, strafeSide * 0.6f);
            }
            default -> { }
        }
    }

    private void startShot(ServerLevel level, LivingEntity target, long now) {
        npc.stationary();
        npc.face(target);
        // Each shot advances through the three bow combo stages.
        shotStage = (shotStage + 1) % 3;
        releaseTick = QuincyBowComboTiming.releaseTick(shotStage);
        shotTicks = QuincyBowComboTiming.durationTicks(shotStage);
        shotStart = now;
        npc.play(1, QuincyBowComboTiming.clip(shotStage), shotTicks, false);
        npc.sound(level, SoundEvents.CROSSBOW_LOADING_START.value(), 0.6f, 1.4f);
    }

    private void tickShot(ServerLevel level, LivingEntity target, long now) {
        // The arrow is released only on the tick where dt equals releaseTick exactly; the shot
        // ends once dt reaches the stage duration.
        long dt = now - shotStart;
        npc.stationary();
        npc.face(target);

        if (dt == releaseTick) release(level, target);

        if (dt >= shotTicks) {
            shotStart = Long.MIN_VALUE;
            // The cooldown counts from the end of the shot, so it is added to the full animation
            // length.
            shotReadyAt = now + QuincyHunterPlanner.SHOT_COOLDOWN;
        }
    }

    private void release(ServerLevel level, LivingEntity target) {
        // The arrow is given a copy of the hunter's main-hand item.
        SpiritArrowEntity arrow = new SpiritArrowEntity(level, npc, npc.getMainHandItem().copy());
        // The arrow spawns 0.6 blocks ahead of the eyes along the horizontal look direction and
        // 0.15 blocks lower.
        Vec3 from = npc.getEyePosition().add(npc.getLookAngle().multiply(1, 0, 1).normalize().scale(0.6))
                .add(0, -0.15, 0);
        // Aim at the target's body centre along a ballistic arc.
        Vec3 aimAt = target.position().add(0, target.getBbHeight() * 0.6, 0);
        Vec3 flat = aimAt.subtract(from).multiply(1, 0, 1);
        double horiz = flat.length();
        // Uses gravity 0.05 and the planner's arrow speed. For a target 12 blocks away at launch
        // height: v² = 5.76, disc = 32.8176, and the result is atan(0.0522), about 3 degrees up.
        double pitchDeg = QuincyHunterPlanner.launchPitch(horiz, aimAt.y - from.y,
                QuincyHunterPlanner.ARROW_SPEED, 0.05);
        // Below a tiny horizontal distance the pitch is not used, and the arrow goes straight up.
        Vec3 dir = horiz < 1.0E-4 ? new Vec3(0, 1, 0)
                : flat.normalize().scale(Math.cos(Math.toRadians(pitchDeg)))
                .add(0, Math.sin(Math.toRadians(pitchDeg)), 0);
        arrow.setPos(from.x, from.y, from.z);
        arrow.configureSpiritShot(QuincyHunterPlanner.ARROW_DAMAGE, false, 0, 0x4A90D9, ARROW_BLOOM);
        // The arrow is launched at ARROW_SPEED along the computed direction with an inaccuracy of
        // 1.
        arrow.shoot(dir.x, dir.y, dir.z, QuincyHunterPlanner.ARROW_SPEED, 1f);
        level.addFreshEntity(arrow);
        npc.count("shot");
        npc.sound(level, BleachSounds.SPIRIT_ARROW_IMPACT.get(), 0.5f, 1.6f);
    }
}
