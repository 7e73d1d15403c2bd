package net.mcreator.bleachcraft.story.npc.human;

import net.mcreator.bleachcraft.ability.NpcZanpakutoCaster;
import net.mcreator.bleachcraft.ability.kido.NpcKidoCaster;
import net.mcreator.bleachcraft.story.arcs.inner.SpiritIdentity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/// One arena spirit's duel on top of the [SpiritTrialBrain] melee follow: the zanpakuto kit chosen by the
/// [SpiritFightPlanner], telegraphed techniques drawn on the ground before they go off, flash steps, parries
/// and counters.
final class SpiritShikaiFight {
    /// Minimum ticks a technique is held after it starts before the duel may move on.
    static final int CAST_MIN = 8;
    /// A technique that is still running after this many ticks is ended anyway.
    static final int CAST_MAX = 120;
    /// How long a spirit rests after a melee combo before it looks for another beat.
    static final int REST_MIN = 2;
    /**
     * Rest after a combo is REST_MIN plus rng times REST_SPREAD, truncated; with rng below 1 that
     * gives 2 to 4 ticks.
     */
    static final int REST_SPREAD = 3;
    /// Lifetime of the afterimage left behind by a flash step.
    static final float TRAIL_LIFE = 0.32f;

    private final HumanNpcEntity npc;
    private final SpiritTrialBrain brain;
    private final SpiritFightPlanner planner;
    private final SpiritParry parry = new SpiritParry();
    /// Tracks the foe's movement so a telegraph can be placed where the foe will be when it comes due.
    private final TargetLead lead = new TargetLead();
    private final java.util.function.DoubleSupplier rng;
    /// Afterimage colour for this spirit's kit.
    private final int palette;
    private SpiritShikaiKits.@Nullable Ability pending;   // a technique winding up
    private float tellYaw;
    private float tellPitch;
    private SpiritShikaiKits.@Nullable Ability casting;   // a technique that has gone off and is still running
    /// The foe's maximum health, as last sampled.
    private float foeMax = 20f;
    /// Whether the duel is holding the spirit's pitch for a technique.
    private boolean pitchHeld;
    private SpiritFightPlanner.@Nullable Decision queued;  // a decision taken while a melee step was running
    private SpiritFightPlanner.Kind mode = SpiritFightPlanner.Kind.CHARGE;
    /**
     * casting0 is the tick a technique went off, castAt the tick its windup ends, and tellId the
     * ground telegraph's id (0 when the technique draws none).
     */
    private long casting0, castAt, tellId;
    /// Until this tick the facing stays on the telegraph's yaw and pitch — see [#aimLocked].
    private long aimLockedUntil;
    private long restUntil;
    private long threatUntil;
    /// What the duel is currently doing.
    private String state = "engage";

    /**
     * The kit and afterimage colour are fixed here for the whole duel; a null element gets the
     * kendo kit and the lavender colour.
     */
    SpiritShikaiFight(HumanNpcEntity npc, SpiritTrialBrain brain, SpiritIdentity.@Nullable BankaiKit element,
            java.util.function.DoubleSupplier rng, long now) {
        this.npc = npc;
        this.brain = brain;
        this.rng = rng;
        this.palette = SpiritShikaiKits.palette(element);
        this.planner = new SpiritFightPlanner(SpiritShikaiKits.kitFor(element), rng, now);
    }

    String state() {
        return state;
    }

    /// The foe's maximum health, as last sampled.
    float foeMax() {
        return foeMax;
    }

    /// Whether the duel is holding the spirit's pitch for a technique.
    boolean holdsPitch() {
        return pitchHeld;
    }

    /// Whether the facing is still locked onto the telegraph a technique was drawn along.
    boolean aimLocked() {
        // Reads the level's game time rather than a passed-in tick, so callers outside tick() get
        // the same answer.
        return npc.level().getGameTime() < aimLockedUntil;
    }

    SpiritFightPlanner planner() {
        return planner;
    }

    /// Drive one beat of the duel.
    void tick(ServerLevel level, LivingEntity partner, long now) {
        // Sampled every beat, before any branch returns, so it stays current during windups and
        // casts.
        foeMax = partner.getMaxHealth();
        // The lead is fed every beat too; otherwise a telegraph placed right after a cast would
        // extrapolate from stale positions.
        lead.sample(partner.getX(), partner.getZ(), now);
        // Windup, then a running technique, then parry recovery each own the beat outright; at
        // most one of them acts per tick.
        if (pending != null) {
            tickPending(level, partner, now);
            return;
        }
        if (casting != null) {
            tickCasting(partner, now);
            return;
        }
        if (parry.recovering(now)) {
            // Recovering from a parry: stand and face the foe.
            state = "parried";
            npc.stationary();
            npc.turnToward(partner, 40f);
            return;
        }
        if (brain.stepping()) {
            // A melee step is running; only a queued decision may interrupt once it ends.
            state = "melee";
            brain.searchStep(level, partner, now);
            // Falls through to the rest and decision logic only once the step has ended and a
            // decision is waiting.
            if (queued == null || brain.stepping()) return;
        }
        if (now < restUntil) {
            npc.stationary();
            npc.face(partner);
            return;
        }
        // A queued decision takes the beat; otherwise ask the planner once it is due.
        SpiritFightPlanner.Decision decision = queued;
        // Cleared before acting, so a queued decision is carried out at most once, even if act
        // falls back to charging.
        queued = null;
        if (decision == null) {
            if (!planner.due(now)) {
                carryOn(partner, now);
                return;
            }
            decision = decide(partner, now);
        }
        act(level, partner, decision, now);
    }

    private SpiritFightPlanner.Decision decide(LivingEntity partner, long now) {
        return planner.decide(now, new SpiritFightPlanner.Sense(npc.horizontalDistance(partner),
                npc.hasLineOfSight(partner), now < threatUntil, NpcZanpakutoCaster.form(npc)));
    }

    /// Between decisions: in charge mode keep running at the foe, otherwise stand and turn toward it.
    private void carryOn(LivingEntity partner, long now) {
        if (mode == SpiritFightPlanner.Kind.CHARGE) {
            state = "charge";
            npc.turnToward(partner, 25f);
            npc.setSprinting(true);
            // Re-paths when the path is finished or every fifth tick, so a moving foe is followed
            // without repathing each tick.
            if (npc.getNavigation().isDone() || now % 5 == 0) npc.runTo(partner, 1.45);
        } else {
            npc.getNavigation().stop();
            npc.turnToward(partner, 30f);
        }
    }

    private void act(ServerLevel level, LivingEntity partner, SpiritFightPlanner.Decision decision, long now) {
        switch (decision.kind()) {
            case ABILITY -> {
                if (!begin(level, partner, decision.ability(), now)) charge(partner, now);
            }
            case FLASH -> {
                // A flash that cannot land falls back to charging.
                if (!flash(level, partner, decision, now)) charge(partner, now);
            }
            case MELEE -> {
                // Out of melee reach, charge instead of starting a combo at nothing.
                if (npc.horizontalDistance(partner) > 3.2) {
                    charge(partner, now);
                    return;
                }
                mode = SpiritFightPlanner.Kind.MELEE;
                state = "melee";
                brain.startCombo(level, partner, now);
            }
            case CHARGE -> charge(partner, now);
        }
    }

    private void charge(LivingEntity partner, long now) {
        mode = SpiritFightPlanner.Kind.CHARGE;
        carryOn(partner, now);
    }

    /// Whether the melee step should give way to an ability or flash; such a decision is queued for the next beat.
    boolean yieldsStep(LivingEntity partner, long now) {
        // A decision already queued keeps yielding without asking the planner again.
        if (queued != null) return true;
        if (!planner.due(now)) return false;
        SpiritFightPlanner.Decision decision = decide(partner, now);
        if (decision.kind() != SpiritFightPlanner.Kind.ABILITY && decision.kind() != SpiritFightPlanner.Kind.FLASH) {
            return false;
        }
        queued = decision;
        return true;
    }

    /// A melee combo ended — rest briefly and let the planner decide again once the rest is over.
    void comboEnded(long now) {
        restUntil = now + REST_MIN + (int) (rng.getAsDouble() * REST_SPREAD);
        // Moves the planner's next decision up to the end of the rest.
        planner.expedite(restUntil);
        // MELEE rather than CHARGE, so carryOn stands and turns toward the foe instead of running
        // at it.
        mode = SpiritFightPlanner.Kind.MELEE;
    }

    private boolean flash(ServerLevel level, LivingEntity partner, SpiritFightPlanner.Decision decision, long now) {
        Vec3 from = npc.position();
        float fromYaw = npc.getYRot();
        if (!SpiritFlash.land(decision, partner.position(), partner.getYRot(), from, rng,
                to -> npc.flash(level, to, partner, false))) {
            planner.flashFailed(now);
            return false;
        }
        npc.afterimage(from, fromYaw, 0f, TRAIL_LIFE, palette);
        planner.flashed(now);
        // After a successful flash the spirit waits 4 ticks before the next beat.
        restUntil = now + 3 + 1;
        mode = SpiritFightPlanner.Kind.FLASH;
        state = decision.why();
        npc.count("spirit_flash");
        return true;
    }

    private boolean begin(ServerLevel level, LivingEntity partner, SpiritShikaiKits.Ability ability, long now) {
        Vec3 self = npc.position();
        if (ability.told()) {
            // Draw the telegraph where the foe is expected to be when it comes due.
            ShinigamiKit.Tell shape = ability.tell();
            // The telegraph stays up for the windup plus the lead, so it outlasts the windup. With
            // a windup of 12 and a lead of L, it is drawn at tick t, the technique fires at t+12
            // and the telegraph ends at t+12+L.
            int wait = shape.windup() + ShinigamiDuelPlanner.tellLead(ability.id());
            Vec3 at = SpiritTells.leadPoint(level, partner, lead.offset(wait));
            float yaw = HumanNpcEntity.yawFrom(self, at);
            net.mcreator.bleachcraft.combat.telegraph.TelegraphShape area = SpiritTells.shape(shape, self, at, yaw);
            long id = net.mcreator.bleachcraft.combat.telegraph.GroundTelegraph.show(
                    level, npc, area, wait, ShinigamiDuelPlanner.tellActive(ability.id()));
            // An id of 0 means no telegraph was shown; the technique is abandoned and reported to
            // the planner as a failed start.
            if (id == 0) {
                planner.startFailed(ability, now);
                return false;
            }
            tellId = id;
            tellYaw = yaw;
            tellPitch = SpiritTells.pitch(shape, npc.getEyePosition(), at);
            npc.setFacing(tellYaw);
            npc.setXRot(tellPitch);
        } else {
            // No telegraph: keep aiming at the foe during the windup.
            tellId = 0L;
            NpcKidoCaster.aimAt(npc, partner);
        }
        pending = ability;
        // Uses the ability's windup, not `wait`, so the technique fires before the telegraph has
        // ended.
        castAt = now + ability.windup();
        pitchHeld = true;
        mode = SpiritFightPlanner.Kind.ABILITY;
        state = "wind_" + ability.key();
        npc.stationary();
        npc.sound(level, net.mcreator.bleachcraft.registry.BleachSounds.AURA1.get(), 0.6f,
                ability.told() ? 1.25f : 1.4f);
        npc.count("spirit_wind");
        return true;
    }

    private void tickPending(ServerLevel level, LivingEntity partner, long now) {
        SpiritShikaiKits.Ability ability = pending;
        if (ability == null) return;
        npc.stationary();
        if (ability.told()) {
            npc.setFacing(tellYaw);
            npc.setXRot(tellPitch);
        } else {
            NpcKidoCaster.aimAt(npc, partner);
        }
        if (now < castAt) return;
        pending = null;
        if (ability.told()) {
            // Keep the facing on the telegraph for a few ticks after the technique goes off.
            aimLockedUntil = now + ShinigamiDuelPlanner.tellLead(ability.id()) + 4;
        }
        // True only for telegraphed moves, which set the lock just above. The zanpakuto move then
        // gets no target and follows the telegraph's facing; untelegraphed moves are aimed at the
        // partner.
        boolean loosed = aimLocked();
        // Set before the caster runs, and cleared again on every path that does not end in a
        // running technique.
        npc.kendoLive = true;
        pitchHeld = true;
        boolean fired = switch (ability.source()) {
            case ZANPAKUTO -> NpcZanpakutoCaster.use(npc, ability.id(), loosed ? null : partner);
            case KENDO -> net.mcreator.bleachcraft.ability.kendo.KendoCaster.use(npc, ability.id());
        };
        if (!fired) {
            // Refused: take down the telegraph and release the hold.
            if (ability.told()) net.mcreator.bleachcraft.combat.telegraph.GroundTelegraph.cancel(level, npc, tellId);
            npc.kendoLive = false;
            aimLockedUntil = now;
            releasePitch();
            planner.startFailed(ability, now);
            npc.count("spirit_refused");
            return;
        }
        planner.started(ability, now);
        casting = ability;
        casting0 = now;
        state = ability.key();
        npc.count("spirit_cast_" + ability.key());
    }

    private void tickCasting(LivingEntity partner, long now) {
        // Hold the telegraph's facing while locked, then any facing hold set by the entity, then track the foe.
        if (aimLocked()) {
            npc.setFacing(tellYaw);
            npc.setXRot(tellPitch);
        } else if (now < npc.facingHoldUntil) {
            npc.setFacing(npc.facingHoldYaw);
        } else {
            npc.turnToward(partner, 15f);
        }
        // A cast settles no earlier than 8 ticks after it went off, or when the brain stops being
        // busy, whichever is later.
        long settle = Math.max(casting0 + CAST_MIN, brain.busyUntil());
        boolean busy = NpcZanpakutoCaster.moveActive(npc)
                || net.mcreator.bleachcraft.ability.kendo.KendoCaster.moveActive(npc);
        // It also needs both casters idle, except that CAST_MAX (120 ticks) ends it regardless.
        if ((now >= settle && !busy) || now - casting0 >= CAST_MAX) {
            casting = null;
            npc.kendoLive = false;
            // min only ever shortens the lock; a lock that already ran out keeps its earlier end.
            aimLockedUntil = Math.min(aimLockedUntil, now);
            releasePitch();
            planner.castEnded(now);
            mode = SpiritFightPlanner.Kind.MELEE;
        }
    }

    /// Level the pitch again if the duel was holding it. Safe to call more than once.
    private void releasePitch() {
        if (!pitchHeld) return;
        pitchHeld = false;
        npc.setXRot(0f);
    }

    /// The spirit was struck: parry (and possibly counter), block, or just play the hit sound.
    void onBlow(long now) {
        // Parry and block treat the spirit as free only when it is neither winding up nor casting.
        boolean reading = pending == null && casting == null;
        SpiritParry.Outcome outcome = parry.onHit(now, rng.getAsDouble(), reading);
        // On a parry, try to counter first.
        if (outcome == SpiritParry.Outcome.PARRIED && counter(now)) return;
        if (outcome == SpiritParry.Outcome.PARRIED) {
            brain.abortStep();
            queued = null;
            npc.stationary();
            npc.onGuardHit(true);
            npc.count("spirit_parry");
            return;
        }
        // A block only when neither winding up, casting nor stepping.
        if (reading && !brain.stepping()) {
            npc.onGuardHit(false);
            npc.count("spirit_block");
        } else if (npc.level() instanceof ServerLevel block) {
            npc.sound(block, net.mcreator.bleachcraft.registry.BleachSounds.COMBAT_PARRY.get(), 0.5f, 0.7f);
        }
    }

    /// Launch the planner's counter technique at the current foe, if one is ready.
    private boolean counter(long now) {
        LivingEntity foe = brain.foe();
        // With no current foe there is nothing to counter.
        SpiritShikaiKits.Ability answer = foe == null ? null
                : planner.counterReady(now, NpcZanpakutoCaster.form(npc));
        if (answer == null) return false;
        brain.abortStep();
        queued = null;
        npc.kendoLive = true;
        // A counter skips the windup and telegraph and goes straight to casting.
        if (!NpcZanpakutoCaster.counter(npc, answer.id(), foe)) {
            npc.kendoLive = false;
            planner.startFailed(answer, now);
            return false;
        }
        planner.started(answer, now);
        casting = answer;
        casting0 = now;
        mode = SpiritFightPlanner.Kind.ABILITY;
        state = answer.key();
        npc.count("spirit_counter_" + answer.key());
        return true;
    }

    /// The foe cast a kido: the planner treats the next few ticks as threatened.
    void onKidoCast(long now) {
        // 12 ticks of threat, passed to the planner's Sense in decide.
        threatUntil = now + 12;
    }

    /// Clear any technique in progress, its telegraph and holds.
    void reset(ServerLevel level) {
        // Only a telegraph still winding up is cancelled; one belonging to a technique that
        // already fired is left in place.
        if (pending != null && pending.told()) net.mcreator.bleachcraft.combat.telegraph.GroundTelegraph.cancel(level, npc, tellId);
        if (casting != null) {
            net.mcreator.bleachcraft.ability.NpcZanpakutoCaster.interrupt(npc);
            net.mcreator.bleachcraft.ability.kendo.KendoCaster.interrupt(npc);
        }
        pending = null;
        casting = null;
        queued = null;
        npc.kendoLive = false;
        // 0 ends any aim lock at once.
        aimLockedUntil = 0L;
        releasePitch();
        brain.abortStep();
    }

}
