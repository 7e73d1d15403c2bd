package net.mcreator.bleachcraft.story.npc.human;

import java.util.Locale;

import net.mcreator.bleachcraft.ability.kendo.KendoCaster;
import net.mcreator.bleachcraft.ability.zombie.ZombieRoster;
import net.mcreator.bleachcraft.combat.AbilityHurtSound;
import net.mcreator.bleachcraft.registry.BleachSounds;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * shinigami_patrol: draws on engage, then closes to kendo reach and fights with kendo moves, a drawn
 * cut, guard and flashsteps. When hurt it retreats towards home and heals; it may call nearby
 * patrols into the fight once per engagement.
 */
final class ShinigamiPatrolBrain extends FighterBrain {

    // Extra ticks added on top of a kendo move's own cooldown.
    static final int KENDO_EXTRA_GAP = 30;

    // The drawn cut's animation clip.
    static final String CUT_CLIP = "shikai_combo_1";

    /** The clip's length in ticks. */
    static final int CUT_TICKS = 18;

    /** When the blade lands, in ticks after the cut starts. */
    static final int CUT_HIT_TICK = 5;

    /** Reach of the cut, and how far off the facing line the target may be and still be hit. */
    static final double CUT_REACH = 2.8;

    /**
     * In degrees either side of the facing yaw, so the cut covers a 140-degree arc in front of the
     * patrol.
     */
    static final double CUT_HALF_ANGLE = 70.0;

    /** Health restored every 20 ticks while retreating. */
    static final float RETREAT_HEAL = 1f;

    /**
     * Game ticks at which each move is usable again; a move is ready once now reaches its time, so
     * the initial 0 leaves all of them ready.
     */
    private long strikeReadyAt, thrustReadyAt, cutReadyAt, guardReadyAt, flashReadyAt;
    /**
     * Until this tick the brain only turns and decides nothing.
     */
    private long busyUntil;
    private long guardEndAt;

    /** When the current cut began, or Long.MIN_VALUE when none is in progress. */
    private long cutStart = Long.MIN_VALUE;

    // Once-per-fight state, reset on disengage.
    private boolean alliesCalled;
    /**
     * Set by every retreat tick and cleared only once the planner reports the health ratio
     * recovered.
     */
    private boolean recovering;
    /**
     * True only after a retreat flashstep that succeeded, so a failed one may be tried again once
     * the flash is ready.
     */
    private boolean fledOnce;

    ShinigamiPatrolBrain(HumanNpcEntity npc) {
        super(npc,
                16.0,
                10.0);
    }

    @Override
    void engaged(ServerLevel level, LivingEntity target, long now) {
        state = "engage";
        npc.setDrawn(true);
        alliesCalled = false;
        npc.face(target);
        npc.sound(level, SoundEvents.ARMOR_EQUIP_IRON.value(), 0.7f, 1.3f);
    }

    @Override
    void onDisengage() {
        alliesCalled = false;
        recovering = false;
        fledOnce = false;
        cutStart = Long.MIN_VALUE;
        state = "patrol";
    }

    /** A broken guard drops any cut in progress and holds every offensive option until the opening ends. */
    @Override
    void broken(long now, long openUntil) {
        // Long.MIN_VALUE means no cut, so the clip is stopped only when a cut is actually playing.
        if (cutStart != Long.MIN_VALUE) npc.stopAction();
        cutStart = Long.MIN_VALUE;
        // Math.max keeps any later ready time already set; guard and flashstep are not held.
        cutReadyAt   = Math.max(cutReadyAt,   openUntil);
        strikeReadyAt = Math.max(strikeReadyAt, openUntil);
        thrustReadyAt = Math.max(thrustReadyAt, openUntil);
    }

    @Override
    void fight(ServerLevel level, LivingEntity target, long now) {
        npc.setDrawn(true);

        double distance = npc.horizontalDistance(target);

        // Guarding: stand, face the target, drop the guard when the timer runs out.
        if (npc.guarding) {
            npc.stationary();
            npc.face(target);
            if (now >= guardEndAt) npc.stopGuard();
            return;
        }

        if (now < busyUntil || KendoCaster.moveActive(npc)) {
            // A held facing wins over tracking the target until its hold ends.
            if (now < npc.facingHoldUntil) npc.setFacing(npc.facingHoldYaw);
            else npc.turnToward(target, 15f);
            return;
        }
        npc.kendoLive = false;

        // A cut in progress runs to its end before anything else is decided.
        if (cutStart != Long.MIN_VALUE) {
            tickCut(level, target, now);
            return;
        }

        // Zombies count as always at full health.
        double ratio = ZombieRoster.isZombie(npc)
                ? 1.0
                : npc.getHealth() / Math.max(1f, npc.getMaxHealth());

        // Cleared before deciding so the planner sees the current recovery state.
        if (recovering && ShinigamiPatrolPlanner.recovered(ratio)) recovering = false;

        ShinigamiPatrolPlanner.Action action = ShinigamiPatrolPlanner.decide(
                new ShinigamiPatrolPlanner.Situation(
                        true, distance, npc.hasLineOfSight(target), ratio,
                        recovering, alliesCalled, target.swinging),
                new ShinigamiPatrolPlanner.Ready(
                        now >= strikeReadyAt,
                        now >= thrustReadyAt,
                        now >= cutReadyAt,
                        now >= guardReadyAt,
                        now >= flashReadyAt),
                level.getRandom().nextDouble());

        state = action.name().toLowerCase(Locale.ROOT);

        switch (action) {
            case RETREAT -> retreat(level, target, now);

            case CALL_ALLIES -> callAllies(level, target);

            case GUARD -> {
                npc.stationary();
                npc.face(target);
                npc.startGuard();
                npc.count("guard");
                // The guard lasts 24 ticks and can be raised again 60 ticks after it started, at
                // least 36 ticks after it drops.
                guardEndAt = now + 24L;
                guardReadyAt = now + 60L;
            }

            case FLASHSTEP_IN -> {
                // Land just short of the target, on this side of it.
                Vec3 toward = npc.position().subtract(target.position()).multiply(1, 0, 1);
                // When both stand on the same column there is no direction to normalise, so a
                // fixed one is used.
                Vec3 dir = toward.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : toward.normalize();
                if (npc.flash(level, target.position().add(dir.scale(2.2)), target, false)) {
                    // The patrol is held only when the flash happened; the 80-tick cooldown below
                    // applies either way.
                    busyUntil = now + 3L + 4L;
                    npc.count("flash");
                }
                flashReadyAt = now + 80L;
            }

            case THRUST, STRIKE -> kendo(target, now, action == ShinigamiPatrolPlanner.Action.THRUST ? "thrust" : "strike");

            case CUT -> startCut(level, target, now);

            case APPROACH -> approach(target, distance, now);

            default -> {
            }
        }
    }

    private void approach(LivingEntity target, double distance, long now) {
        npc.turnToward(target, 20f);
        if (distance <= 2.0) {
            npc.stationary();
            return;
        }
        boolean run = distance > 5.0;
        npc.setSprinting(run);
        // Offsetting by the entity id spreads the five-tick repaths of several patrols over
        // different ticks.
        if (npc.getNavigation().isDone() || (now + npc.getId()) % 5 == 0) {
            npc.runTo(target, run ? 1.35 : 1.0);
        }
    }

    /** Uses a kendo move ("thrust" or "strike") and sets its ready time. */
    private void kendo(LivingEntity target, long now, String move) {
        npc.stationary();
        npc.face(target);
        npc.kendoLive = true;
        // A provisional window; onKendoClip may lengthen it to the clip's real length.
        busyUntil = now + 16L;

        if (!KendoCaster.use(npc, move)) {
            // Refused: free the brain now and retry the move shortly.
            npc.kendoLive = false;
            busyUntil = now;
            if (move.equals("strike")) strikeReadyAt = now + 20L;
            else thrustReadyAt = now + 20L;
            return;
        }

        // For example, a 40-tick move cooldown makes the move ready at now + 70.
        long ready = now + KendoCaster.cooldownTicks(move) + KENDO_EXTRA_GAP;
        if (move.equals("strike")) strikeReadyAt = ready;
        else thrustReadyAt = ready;
        // Any kendo move keeps the cut back for at least 20 ticks.
        cutReadyAt = Math.max(cutReadyAt, now + 20L);
        npc.count("kendo_" + move);
    }

    /** Keeps the brain busy for as long as the kendo clip plays. */
    @Override
    public void onKendoClip(int ticks) {
        // Math.max so a clip never shortens a busy window already set.
        busyUntil = Math.max(busyUntil, npc.level().getGameTime() + ticks);
    }

    /** Starts the drawn cut; the hit itself is resolved in {@link #tickCut}. */
    private void startCut(ServerLevel level, LivingEntity target, long now) {
        npc.stationary();
        npc.face(target);
        cutStart = now;
        // The 18-tick clip ends 4 ticks before the cut is ready again.
        cutReadyAt = now + 22L;
        npc.play(2, CUT_CLIP, CUT_TICKS, false);
        npc.count("cut");

        npc.sound(level, BleachSounds.SWOOSH.get(), 0.7f, 1.0f);
    }

    private void tickCut(ServerLevel level, LivingEntity target, long now) {
        long lived = now - cutStart;

        // Keep tracking the target during the wind-up.
        if (lived < CUT_HIT_TICK) npc.turnToward(target, 25f);

        // The hit is tested once, on the tick where lived equals CUT_HIT_TICK.
        if (lived == CUT_HIT_TICK) {
            Vec3 to = target.position().subtract(npc.position());
            // Half the target's width is added, e.g. a width of 0.6 gives a reach of 3.1.
            double reach = CUT_REACH + target.getBbWidth() * 0.5;
            // Wrapped into -180..180 so its absolute value compares against the half angle.
            float toward = Mth.wrapDegrees(HumanNpcEntity.yawFrom(npc.position(), target.position()) - npc.getYRot());

            // Squared horizontal distance avoids a square root; height is ignored.
            if (to.x * to.x + to.z * to.z <= reach * reach
                    && Math.abs(toward) <= CUT_HALF_ANGLE
                    && npc.hasLineOfSight(target)) {
                boolean hurt = AbilityHurtSound.muted(() ->
                        target.hurtServer(level, npc.damageSources().mobAttack(npc), 4.0f));
                if (hurt) {
                    npc.count("cut_hit");
                }
                // The slice sound plays only when hurtServer reports damage was dealt.
                if (hurt) level.playSound(null, target.getX(), target.getY(), target.getZ(),
                        BleachSounds.SLICE.get(), SoundSource.HOSTILE, 0.8f, 0.95f + level.getRandom().nextFloat() * 0.15f);
            }
        }
        // Clearing the cut at CUT_TICKS returns the next tick to normal decisions.
        if (lived >= CUT_TICKS) cutStart = Long.MIN_VALUE;
    }

    /**
     * Flees from the target: one flashstep away per fight if ready, otherwise runs towards home (or
     * away from the target when already near home) and heals slowly.
     */
    private void retreat(ServerLevel level, LivingEntity target, long now) {
        recovering = true;
        Vec3 away = npc.position().subtract(target.position()).multiply(1, 0, 1);
        Vec3 dir = away.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : away.normalize();
        // The cooldown is set and the tick ends whether or not the flash succeeded.
        if (!fledOnce && now >= flashReadyAt) {
            fledOnce = npc.flash(level, npc.position().add(dir.scale(8.0)), target, false);
            if (fledOnce) npc.count("retreat_flash");
            flashReadyAt = now + 80L;
            busyUntil = now + 3L + 2L;
            return;
        }

        Vec3 home = npc.home();
        Vec3 goal = npc.position().distanceTo(home) > 3.0
                ? home
                // Already home: run straight away from the target.
                : npc.position().add(dir.scale(6));

        if (npc.getNavigation().isDone() || (now + npc.getId()) % 10 == 0) {
            npc.runTo(goal.x, goal.y, goal.z, 1.2);
        }
        npc.setSprinting(true);

        // At 20 ticks a second this heals 1 health per second, and only on ticks when a retreat
        // runs.
        if (now % 20 == 0) npc.heal(RETREAT_HEAL);
    }

    /**
     * Calls nearby idle patrols onto the target. Called allies are marked as having called, so they
     * do not call in turn.
     */
    private void callAllies(ServerLevel level, LivingEntity target) {
        // Set first so this patrol does not call again in the same fight.
        alliesCalled = true;
        int called = 0;
        for (HumanNpcEntity ally : level.getEntitiesOfClass(HumanNpcEntity.class,
                npc.getBoundingBox().inflate(16.0),
                e -> e != npc && e.isAlive()
                        && e.profile().brain() == PocNpcs.Brain.SHINIGAMI_PATROL)) {

            if (ally.target() != null) continue; // already on someone
            ally.remember(target);
            if (ally.brain() instanceof ShinigamiPatrolBrain b) {
                b.takeUp(level, target);
                // Marking the ally stops it from calling others in turn.
                b.alliesCalled = true;
                called++;
            }
        }
        npc.sound(level, SoundEvents.BELL_BLOCK, 0.6f, 1.6f);
        // Counts only allies with a ShinigamiPatrolBrain, although every matching idle patrol
        // remembers the target.
        npc.alliesCalled = called;
        npc.count("call");
    }
}
