package net.mcreator.bleachcraft.entity.yume;

import java.util.function.DoubleSupplier;

import net.mcreator.bleachcraft.story.arcs.inner.SpiritIdentity;
import net.mcreator.bleachcraft.story.npc.human.SpiritFightPlanner;
import net.mcreator.bleachcraft.story.npc.human.SpiritFightPlanner.Decision;
import net.mcreator.bleachcraft.story.npc.human.SpiritFightPlanner.Kind;
import net.mcreator.bleachcraft.story.npc.human.SpiritFightPlanner.Sense;
import net.mcreator.bleachcraft.story.npc.human.SpiritFlash;
import net.mcreator.bleachcraft.story.npc.human.SpiritParry;
import net.mcreator.bleachcraft.story.npc.human.SpiritParry.Outcome;
import net.mcreator.bleachcraft.story.npc.human.SpiritShikaiKits;
import net.mcreator.bleachcraft.story.npc.human.SpiritShikaiKits.Ability;
import net.mcreator.bleachcraft.story.npc.human.TargetLead;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Drives the spirit's fight: takes beats from the {@link SpiritFightPlanner}
 * (ability, flash, melee or charge) and performs them through the {@link Body}.
 */
public final class YumeSpiritFight {
    /**
     * The held pose of a shown tell, and the id used to take that tell back with cancelTell.
     */
    public record Layout(long id, float yaw, float pitch) {
    }

    /**
     * What the fight may do to the world.
     */
    public interface Body {
        double distance();

        boolean sight();

        Vec3 self();

        Vec3 foe();

        float foeYaw();

        void stand();

        void turn(float yawDegrees);

        void aim();

        /** The engage approach. */
        void charge(long gameTime);

        void settle();

        /** Teleport to the goal; false when it could not. */
        boolean flashTo(Vec3 goal);

        boolean startMelee();

        /** Extra ticks the tell of this ability is aimed ahead. */
        int tellLead(Ability ability);

        /** Show an ability's wind-up telegraph; null when it cannot start. */
        @Nullable
        Layout tell(Ability ability, Vec3 aim, int ticks);

        /** Hold the tell's pose. */
        void hold(float yaw, float pitch);

        /** Fire the ability; false when it refused. */
        boolean cast(Ability ability, boolean lockHeld);

        void castOver();

        /** Take back a tell that will not be cast. */
        void cancelTell(long id);

        /** A body movement owns the spirit's pose right now. */
        boolean moveActive();

        long busyUntil();

        void castTurn();

        void interruptMoves();

        void release();

        /** Wind in progress; told when the ability shows a telegraph. */
        void windCue(boolean told);

        void parried();

        void dropChain();

        default String form() {
            return "";
        }

        /** Start a counter ability; false when none was started. */
        default boolean counter(Ability answer) {
            return false;
        }
    }

    /** Shortest and longest a cast keeps the spirit. */
    public static final int CAST_MIN = 8;
    public static final int CAST_MAX = 120;
    /** Rest after a combo: REST_MIN plus up to REST_SPREAD ticks. */
    public static final int REST_MIN = 2;
    public static final int REST_SPREAD = 3;
    /** Rest after a landed flash. */
    public static final int FLASH_REST = 4;
    /** A cast still counts as the spirit's own this long after it ended. */
    public static final int LOCK_GRACE = 6;
    /** How long a threat counts after {@link #onThreat}. */
    public static final int THREAT_TICKS = 12;

    private final Body body;
    private final SpiritFightPlanner planner;
    private final SpiritParry parry = new SpiritParry();
    private final TargetLead lead = new TargetLead();
    private final DoubleSupplier rng;

    private SpiritShikaiKits.@Nullable Ability pending;
    private SpiritShikaiKits.@Nullable Ability casting;
    private long castAt;
    private long castStart;
    /** Id of the held tell layout. */
    private long tellId;
    /** The aim stays on the tell's pose until this tick. */
    private long aimLockedUntil;
    private long restUntil;
    private long threatUntil;
    /**
     * Set far in the past so ownCast starts false. Halving keeps castEndedAt + LOCK_GRACE from
     * overflowing.
     */
    private long castEndedAt = Long.MIN_VALUE / 2;
    /** Tick of the last handled parry, so one blow is answered once. */
    private long parriedAt = Long.MIN_VALUE / 2;
    /** The held tell's pose. */
    private float tellYaw;
    private float tellPitch;
    private boolean pitchHeld;
    /** A decision taken early by {@link #yieldsStep}, acted on at the next tick. */
    private SpiritFightPlanner.@Nullable Decision queued;
    private SpiritFightPlanner.Kind mode = SpiritFightPlanner.Kind.CHARGE;
    private String state = "engage";

    public YumeSpiritFight(SpiritIdentity.@Nullable BankaiKit kit, DoubleSupplier rng, long now, Body body) {
        this.body = body;
        this.rng = rng;
        this.planner = new SpiritFightPlanner(SpiritShikaiKits.kitFor(kit), rng, now);
    }

    public SpiritFightPlanner planner() {
        return planner;
    }

    public String state() {
        return state;
    }

    public boolean holdsPitch() {
        return pitchHeld;
    }

    public boolean aimLocked(long now) {
        return now < aimLockedUntil;
    }

    public boolean busy() {
        return pending != null || casting != null;
    }

    /** An ability is being cast. */
    public boolean committed() {
        return casting != null;
    }

    /** Busy, or a cast ended less than {@link #LOCK_GRACE} ticks ago. */
    public boolean ownCast(long now) {
        // For example, a cast that ended at tick 100 still counts through tick 105 and stops
        // counting at 106.
        return busy() || now < castEndedAt + LOCK_GRACE;
    }

    public boolean recovering(long now) {
        return parry.recovering(now);
    }

    /** Samples the foe's position for the aim lead. */
    public void observe(long now) {
        Vec3 foe = body.foe();
        // Only x and z are sampled, so the lead ignores height.
        lead.sample(foe.x, foe.z, now);
    }

    // ---- the loop ----

    public void tick(long now) {
        // The order matters: a wind-up or cast runs before parry recovery and rest are checked.
        // Neither can be cut short by a new beat.
        if (pending != null) {
            tickPending(now);
            return;
        }
        if (casting != null) {
            tickCasting(now);
            return;
        }
        if (parry.recovering(now)) {
            state = "parried";
            body.stand();
            body.turn(40.0F);
            return;
        }
        if (now < restUntil) {
            body.stand();
            body.turn(180.0F);
            return;
        }

        // A decision queued by yieldsStep is used once. It skips the due check.
        Decision decision = queued;
        queued = null;
        if (decision == null) {
            // No beat due: keep up the current approach.
            if (!planner.due(now)) {
                carryOn(now);
                return;
            }
            decision = decide(now);
        }
        act(decision, now);
    }

    private Decision decide(long now) {
        // A threat counts while now is still before threatUntil.
        return planner.decide(now,
                new Sense(body.distance(), body.sight(), now < threatUntil,
                        body.form()));
    }

    private void carryOn(long now) {
        if (mode == Kind.CHARGE) {
            state = "charge";
            body.charge(now);
        } else {
            body.settle();
        }
    }

    private void act(Decision decision, long now) {
        switch (decision.kind()) {
            case ABILITY -> {
                // If begin returns false, the planner has already been told through startFailed.
                if (begin(decision.ability(), now)) {
                    return;
                }
                // The ability could not start: close instead.
                charge(now);
            }
            case FLASH -> {
                if (flash(decision, now)) {
                    return;
                }
                // The flash found no landing: close instead.
                charge(now);
            }
            case MELEE -> {
                mode = Kind.MELEE;
                state = "melee";
                if (!body.startMelee()) {
                    // A melee beat the body could not start: close instead.
                    charge(now);
                }
            }
            case CHARGE -> charge(now);
            default -> {
                // Other kinds do nothing here.
            }
        }
    }

    private void charge(long now) {
        mode = Kind.CHARGE;
        carryOn(now);
    }

    /**
     * Takes a due ability or flash decision now and queues it for the next
     * tick; true when one is queued.
     */
    public boolean yieldsStep(long now) {
        // A decision that is already queued is kept, so the planner is not asked twice.
        if (queued != null) {
            return true;
        }
        if (!planner.due(now)) {
            return false;
        }

        Decision decision = decide(now);
        // A melee or charge decision taken here is not kept. The next tick decides again when a
        // beat is due.
        if (decision.kind() != Kind.ABILITY && decision.kind() != Kind.FLASH) {
            return false;
        }
        queued = decision;
        return true;
    }

    public void comboEnded(long now) {
        // With rng in [0, 1) the rest is 2 to 4 ticks. For example, 0.7 gives 2 + (int) 2.1 = 4.
        restUntil = now + REST_MIN + (int) (rng.getAsDouble() * REST_SPREAD);
        planner.expedite(restUntil);
        mode = Kind.MELEE;
    }

    private boolean flash(Decision decision, long now) {
        if (SpiritFlash.land(decision, body.foe(), body.foeYaw(), body.self(), rng, body::flashTo)) {
            planner.flashed(now);
            // The spirit rests FLASH_REST ticks after landing, so the flash is not chained
            // straight into a beat.
            restUntil = now + FLASH_REST;
            mode = Kind.FLASH;
            state = decision.why();
            return true;
        }
        // The caller closes in instead after this returns false.
        planner.flashFailed(now);
        return false;
    }

    private boolean begin(Ability ability, long now) {
        if (ability.told()) {
            // For example, a windup of 14 with a lead of 4 aims the tell 18 ticks ahead.
            int tellTicks = ability.windup() + body.tellLead(ability);
            // Predict where the foe will be: aim the windup plus the lead ticks ahead.
            Layout layout = body.tell(ability, lead.offset(tellTicks), tellTicks);
            // A tell that cannot be shown aborts the ability before anything is set pending.
            if (layout == null) {
                planner.startFailed(ability, now);
                return false;
            }
            tellId = layout.id();
            tellYaw = layout.yaw();
            tellPitch = layout.pitch();
            body.hold(tellYaw, tellPitch);
        } else {
            // Only told abilities ever reach cancelTell, so 0 here is never passed to it.
            tellId = 0L;
            body.aim();
        }
        pending = ability;
        // The cast fires on the first tick at or after castAt.
        castAt = now + ability.windup();
        // Paired with releasePitch, which runs on every way out of the wind-up or cast.
        pitchHeld = true;
        mode = Kind.ABILITY;
        state = "wind_" + ability.key();
        body.stand();
        body.windCue(ability.told());
        return true;
    }

    /** Winds up the pending ability, then casts it. */
    private void tickPending(long now) {
        Ability ability = pending;
        if (ability == null) {
            return;
        }
        body.stand();
        if (ability.told()) {
            // The warning holds at the announced pose.
            body.hold(tellYaw, tellPitch);
        } else {
            body.aim();
        }
        if (now < castAt) {
            return;
        }
        pending = null;
        if (ability.told()) {
            // The aim stays on the tell's pose after firing. For example, a lead of 3 keeps it
            // locked through now + 6.
            aimLockedUntil = now + body.tellLead(ability) + 4L;
        }
        boolean lockHeld = aimLocked(now);
        pitchHeld = true;

        // This must be read after aimLockedUntil is set, so a told ability always fires with the
        // lock held.
        if (!body.cast(ability, lockHeld)) {
            // The cast was refused: undo the tell and the wind-up.
            if (ability.told()) {
                body.cancelTell(tellId);
            }
            body.castOver();
            // aimLocked uses a strict "<", so setting the lock to now ends it this tick.
            aimLockedUntil = now;
            releasePitch();
            planner.startFailed(ability, now);
            // A refused cast still starts the LOCK_GRACE window.
            castEndedAt = now;
            return;
        }
        planner.started(ability, now);
        casting = ability;
        castStart = now;
        state = ability.key();
    }

    private void tickCasting(long now) {
        // The tell's pose holds while the aim lock lasts; after that the move turns.
        if (aimLocked(now)) {
            body.hold(tellYaw, tellPitch);
        } else {
            body.castTurn();
        }
        // The cast ends once the body's move is done and the minimum hold has
        // passed, or after CAST_MAX ticks at the latest.
        long floor = Math.max(castStart + CAST_MIN, body.busyUntil());
        if ((now >= floor && !body.moveActive())
                || (now - castStart) >= CAST_MAX) {
            casting = null;
            body.castOver();
            // The move is spent: the aim lock ends at once.
            aimLockedUntil = Math.min(aimLockedUntil, now);
            releasePitch();
            planner.castEnded(now);
            castEndedAt = now;
            mode = Kind.MELEE;
            return;
        }
    }

    /**
     * The pitchHeld check means body.release runs at most once per hold.
     */
    private void releasePitch() {
        if (!pitchHeld) {
            return;
        }
        pitchHeld = false;
        body.release();
    }

    // ---- the mark ----

    /**
     * A blow lands on the spirit. A fresh parry drops the chain and answers
     * with a counter ability when one is ready.
     */
    public Outcome onBlow(long now, boolean held) {
        // Free only when not held and neither winding up nor casting.
        boolean free = !held && pending == null && casting == null;
        Outcome outcome = parry.onHit(now, rng.getAsDouble(), free);
        // True only when the recovery end is exactly 8 ticks from now.
        boolean fresh = parry.recoveryUntil() == now + 8L;
        if (outcome == Outcome.PARRIED && fresh
                && parriedAt != now) {
            parriedAt = now;
            // A decision queued before the parry is dropped, so it does not run afterwards.
            queued = null;
            body.dropChain();
            body.stand();

            Ability answer = planner.counterReady(now,
                    body.form());
            // A counter goes straight to casting, with no wind-up or tell. With the default
            // Body.counter it never starts.
            if (answer != null && body.counter(answer)) {
                planner.started(answer, now);
                casting = answer;
                castStart = now;
                mode = Kind.ABILITY;
                state = answer.key();
            } else {
                body.parried();
            }
        }
        return outcome;
    }

    public void onThreat(long now) {
        // For example, a threat at tick 50 counts through tick 61.
        this.threatUntil = now + THREAT_TICKS;
    }

    /**
     * A wind-up or cast is broken off: undo it and go back to melee.
     */
    public void interrupted(long now) {
        Ability tell = pending;
        if (tell != null) {
            // Take back the tell that will not be cast.
            if (tell.told()) {
                body.cancelTell(tellId);
            }
            planner.startFailed(tell, now);
        }
        if (casting != null) {
            body.interruptMoves();
            planner.castEnded(now);
        }
        // castEndedAt moves only when something was actually broken off. Calling this while idle
        // starts no grace window.
        if (tell != null || casting != null) {
            castEndedAt = now;
        }
        pending = null;
        casting = null;
        queued = null;
        body.castOver();
        // Zero ends the lock for any non-negative tick.
        aimLockedUntil = 0L;
        releasePitch();
        mode = Kind.MELEE;
    }
}
