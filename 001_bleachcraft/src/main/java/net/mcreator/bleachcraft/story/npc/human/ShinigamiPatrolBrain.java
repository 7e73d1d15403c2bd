package net.mcreator.bleachcraft.story.npc.human;

import java.util.Locale;

import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Combat brain for a Shinigami patrol. Each tick it reads the npc's state and the target's,
 * asks the {@link ShinigamiPatrolPlanner} for an action, and runs it through the
 * {@link HumanNpcEntity}: guarding, flash steps, KENDO moves, a melee CUT, calling allies
 * and retreating home to heal.
 */
final class ShinigamiPatrolBrain extends FighterBrain {

    /** Extra ticks added to a KENDO move's own cooldown before it may be used again. */
    static final int KENDO_EXTRA_GAP = 30;

    /** The cut's animation clip, played on layer 2. */
    static final String CUT_CLIP = "shikai_combo_1";
    /** Length of the cut, in ticks. */
    static final int CUT_TICKS = 18;
    /** Tick into the cut on which the hit is resolved. */
    static final int CUT_HIT_TICK = 5;
    /** Blade reach along the facing (+ the target's own body radius). */
    static final double CUT_REACH = 2.8;
    /** Half-angle, in degrees, of the arc in front of the npc that the cut covers. */
    static final double CUT_HALF_ANGLE = 70.0;
    /** Health restored every 20 ticks while retreating. */
    static final float RETREAT_HEAL = 1.0f;

    private long strikeReadyAt;
    private long thrustReadyAt;
    private long cutReadyAt;
    private long guardReadyAt;
    private long flashReadyAt;
    /** Nothing is chosen before this — the winding of the move in progress. */
    private long busyUntil;
    /** The guard ends on this tick. */
    private long guardEndAt;
    /** The cut carries its start tick so the hit can fire on the swing's own apex frame. */
    private long cutStart = Long.MIN_VALUE;

    private boolean alliesCalled;
    private boolean recovering;
    private boolean fledOnce;

    ShinigamiPatrolBrain(HumanNpcEntity npc) {
        super(npc, ShinigamiPatrolPlanner.SIGHT, ShinigamiPatrolPlanner.PATROL_RADIUS);
    }

    @Override
    void engaged(ServerLevel world, LivingEntity target, long time) {
        state = "engage";
        npc.setDrawn(true);
        // Reset on each engagement so the first planner decision of a fight is always CALL_ALLIES.
        alliesCalled = false;
        npc.face(target);
        npc.sound(world, SoundEvents.ARMOR_EQUIP_IRON.value(), 0.7f, 1.3f);
    }

    @Override
    void onDisengage() {
        alliesCalled = false;
        recovering = false;
        fledOnce = false;
        cutStart = Long.MIN_VALUE;
        state = "patrol";
    }

    @Override
    void fight(ServerLevel world, LivingEntity target, long time) {
        npc.setDrawn(true);
        double distance = npc.horizontalDistance(target);

        // A guard in progress owns the body.
        if (npc.guarding) {
            npc.stationary();
            npc.face(target);
            if (time >= guardEndAt) npc.stopGuard();
            return;
        }

        // A move's winding owns the body until its window closes.
        if (time < busyUntil || KendoCaster.moveActive(npc)) {
            if (time < npc.facingHoldUntil) npc.setFacing(npc.facingHoldYaw);
            else npc.turnToward(target, 15.0F);
            return;
        }
        // kendoLive is cleared only once both the busy window and any running move have ended.
        npc.kendoLive = false;

        // The cut plays to its end — no new decisions mid-swing.
        if (cutStart != Long.MIN_VALUE) {
            tickCut(world, target, time);
            return;
        }

        // The max keeps the divisor at least 1, so a zero max health gives 0 rather than a
        // division by zero; 10 of 20 health gives 0.5.
        double health = npc.getHealth() / Math.max(1.0f, npc.getMaxHealth());
        // Clearing recovering here, before the planner runs, stops the RECOVER_AT clause from
        // forcing another retreat once health is back to 0.6.
        if (recovering && ShinigamiPatrolPlanner.recovered(health)) recovering = false;

        ShinigamiPatrolPlanner.Situation situation = new ShinigamiPatrolPlanner.Situation(
                true, distance, npc.hasLineOfSight(target), health,
                recovering, alliesCalled, target.swinging);
        ShinigamiPatrolPlanner.Ready ready = new ShinigamiPatrolPlanner.Ready(
                time >= strikeReadyAt, time >= thrustReadyAt, time >= cutReadyAt,
                time >= guardReadyAt, time >= flashReadyAt);
        ShinigamiPatrolPlanner.Action action =
                ShinigamiPatrolPlanner.decide(situation, ready, world.getRandom().nextDouble());
        state = action.name().toLowerCase(Locale.ROOT);

        switch (action) {
            case RETREAT -> retreat(world, target, time);
            case CALL_ALLIES -> callAllies(world, target);
            case GUARD -> {
                npc.stationary();
                npc.face(target);
                npc.startGuard();
                npc.count("guard");
                guardEndAt = time + ShinigamiPatrolPlanner.GUARD_TICKS;
                guardReadyAt = time + ShinigamiPatrolPlanner.GUARD_COOLDOWN;
            }
            case FLASHSTEP_IN -> {
                // Land just short of the target, on the npc's side of it.
                Vec3 out = npc.position().subtract(target.position()).multiply(1, 0, 1);
                // A near-zero offset cannot be normalized, so a fixed direction is used when the
                // npc stands on the target.
                out = out.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : out.normalize();
                Vec3 spot = target.position().add(out.scale(ShinigamiPatrolPlanner.FLASH_LAND));
                if (npc.flash(world, spot, target, false)) {
                    // The npc is held for 7 ticks after a successful flash step; the cooldown
                    // below is set even when the flash fails, so a failed attempt is not retried
                    // every tick.
                    busyUntil = time + 3L + 4L;
                    npc.count("flash");
                }
                flashReadyAt = time + ShinigamiPatrolPlanner.FLASH_COOLDOWN;
            }
            case THRUST -> kendo(target, time, "thrust");
            case STRIKE -> kendo(target, time, "strike");
            case CUT -> startCut(world, target, time);
            case APPROACH -> approach(target, distance, time);
            case PATROL -> { }
        }
    }

    private void approach(LivingEntity target, double distance, long time) {
        npc.turnToward(target, 20.0F);
        if (distance <= 2.0) { // close enough — stand
            npc.stationary();
            return;
        }
        boolean sprinting = distance > 5.0;
        npc.setSprinting(sprinting);
        // Repathing on an id-offset 5-tick beat spreads path requests of several npcs across
        // different ticks.
        if (npc.getNavigation().isDone() || (time + npc.getId()) % 5 == 0) {
            npc.runTo(target, sprinting ? 1.35 : 1.0);
        }
    }

    /** Runs a KENDO move through {@link KendoCaster} and sets its cooldowns. */
    private void kendo(LivingEntity target, long time, String spellId) {
        npc.stationary();
        npc.face(target);
        npc.kendoLive = true;
        // Busy is set before the cast so the move owns the body; onKendoClip may stretch it to the
        // clip's length.
        busyUntil = time + 16L;
        if (!KendoCaster.use(npc, spellId)) {
            npc.kendoLive = false;
            busyUntil = time;
            // Couldn't run: a short retry beat, not the full cadence.
            if (spellId.equals("strike")) strikeReadyAt = time + 20;
            else thrustReadyAt = time + 20;
            return;
        }
        long ready = time + KendoCaster.cooldownTicks(spellId) + KENDO_EXTRA_GAP;
        if (spellId.equals("strike")) strikeReadyAt = ready;
        else thrustReadyAt = ready;
        // A kendo move also pushes the cut back at least 20 ticks, never shortening a longer cut
        // cooldown.
        cutReadyAt = Math.max(cutReadyAt, time + 20L);
        npc.count("kendo_" + spellId);
    }

    @Override
    public void onKendoClip(int totalTicks) {
        // Max keeps an earlier, longer busy window from being cut short by a shorter clip.
        busyUntil = Math.max(busyUntil, npc.level().getGameTime() + totalTicks);
    }

    private void startCut(ServerLevel world, LivingEntity target, long time) {
        npc.stationary();
        npc.face(target);
        cutStart = time;
        cutReadyAt = time + ShinigamiPatrolPlanner.CUT_COOLDOWN;
        npc.play(2, CUT_CLIP, CUT_TICKS, false);
        npc.count("cut");
        npc.sound(world, BleachSounds.SWOOSH.get(), 0.7f, 1.0f);
    }

    /** Runs the cut; on the hit tick the target takes the slash if it is in reach and in front. */
    private void tickCut(ServerLevel world, LivingEntity target, long time) {
        // Ticks since the swing began; the hit fires once, when this equals CUT_HIT_TICK, and the
        // cut ends once it reaches CUT_TICKS, so the swing spans 19 ticks.
        long into = time - cutStart;
        if (into < CUT_HIT_TICK) npc.turnToward(target, 25.0F);
        if (into == CUT_HIT_TICK) {
            Vec3 to = target.position().subtract(npc.position());
            // Reach grows with the target's width: a 0.6-wide target is hit out to 2.8 + 0.3 = 3.1
            // blocks.
            double reach = CUT_REACH + target.getBbWidth() * 0.5;
            float bearing = HumanNpcEntity.yawFrom(npc.position(), target.position());
            // Distance is compared squared and horizontally, so height difference never takes a
            // target out of reach.
            if (to.x * to.x + to.z * to.z <= reach * reach
                    && Math.abs(Mth.wrapDegrees(bearing - npc.getYRot())) <= CUT_HALF_ANGLE
                    && npc.hasLineOfSight(target)) {
                boolean hit = AbilityHurtSound.muted(
                        () -> target.hurtServer(world, npc.damageSources().mobAttack(npc),
                                ShinigamiPatrolPlanner.CUT_DAMAGE));
                if (hit) npc.count("cut_hit");
                if (hit) world.playSound(null, target.getX(), target.getY(), target.getZ(),
                        BleachSounds.SLICE.get(), SoundSource.HOSTILE, 0.8f,
                        0.95f + world.getRandom().nextFloat() * 0.15f);
            }
        }
        // Resetting to the sentinel hands control back to the planner on the next tick.
        if (into >= CUT_TICKS) cutStart = Long.MIN_VALUE;
    }

    private void retreat(ServerLevel world, LivingEntity target, long time) {
        recovering = true;
        Vec3 away = npc.position().subtract(target.position()).multiply(1, 0, 1);
        away = away.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : away.normalize();
        // Once per fight: flash step away from the target.
        if (!fledOnce && time >= flashReadyAt) {
            Vec3 spot = npc.position().add(away.scale(8.0));
            fledOnce = npc.flash(world, spot, target, false);
            if (fledOnce) npc.count("retreat_flash");
            flashReadyAt = time + ShinigamiPatrolPlanner.FLASH_COOLDOWN;
            busyUntil = time + 3L + 2L;
            return;
        }
        // Otherwise run for home (or further away once there), healing as it goes.
        Vec3 home = npc.home();
        // Within 3 blocks of home it keeps running 6 blocks away from the target instead of
        // standing still.
        Vec3 goal = npc.position().distanceTo(home) > 3.0
                ? home : npc.position().add(away.scale(6.0));
        if (npc.getNavigation().isDone() || (time + npc.getId()) % 10 == 0) {
            npc.runTo(goal.x, goal.y, goal.z, 1.2);
        }
        npc.setSprinting(true);
        // Heal fires on game ticks divisible by 20, so one point per second regardless of when
        // retreat began.
        if (time % 20 == 0) {
            npc.heal(RETREAT_HEAL);
            world.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    npc.getX(), npc.getY() + 1.2, npc.getZ(), 2, 0.3, 0.4, 0.3, 0.0);
        }
    }

    private void callAllies(ServerLevel world, LivingEntity target) {
        alliesCalled = true;
        int called = 0;
        for (HumanNpcEntity ally : world.getEntitiesOfClass(HumanNpcEntity.class,
                npc.getBoundingBox().inflate(ShinigamiPatrolPlanner.CALL_RADIUS),
                other -> other != npc && other.isAlive()
                        && other.profile().brain() == PocNpcs.Brain.SHINIGAMI_PATROL)) {
            // Allies already fighting something keep their own target.
            if (ally.target() != null) continue;
            ally.remember(target);
            if (ally.brain() instanceof ShinigamiPatrolBrain brain) {
                brain.takeUp(world, target);
                // Marking the ally as having called stops it from calling in turn, which would
                // chain calls across the area.
                brain.alliesCalled = true;
                called++;
            }
        }
        npc.sound(world, SoundEvents.BELL_BLOCK, 0.6f, 1.6f);
        world.sendParticles(ParticleTypes.NOTE,
                npc.getX(), npc.getY() + 2.2, npc.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        npc.alliesCalled = called;
        npc.count("call");
    }
}
