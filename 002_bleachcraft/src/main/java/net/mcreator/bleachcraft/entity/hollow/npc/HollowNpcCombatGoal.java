package net.mcreator.bleachcraft.entity.hollow.npc;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.mcreator.bleachcraft.combat.CombatGeometry;
import net.mcreator.bleachcraft.combat.armor.CombatArmorService;
import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.control.CombatControlType;
import net.mcreator.bleachcraft.combat.grab.ControlledGrabService;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.StaticHollowDefinition;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatTactics;
import net.mcreator.bleachcraft.hollowform.HollowFormCombat;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Combat for a kitted static hollow: pursue the target, use an opener and
 * special moves from the kit, guard against swings, and strike in combos when
 * in reach.
 */
public final class HollowNpcCombatGoal extends Goal {
    private final AbstractStaticHollowEntity hollow;
    private HollowNpcKit kit;
    private int[] cooldowns;
    private LivingEntity engaged;
    private int comboLeft;
    private long recoveryUntil;
    private long nextAbility;
    private long nextStep;
    private long threatSeen = -1;
    private int reaction;
    private long guardUntil;
    private long nextGuard;
    private int strafeDir = 1;
    private long strafeFlip;
    private final Pursuit<LivingEntity> pursuit;
    private boolean counter;
    private boolean turn;
    private boolean waiting;
    private long nextEvade;
    private @Nullable String followUp;
    private long followUntil;
    private long openUntil;

    /** Unguarded hits counted toward a breakout. */
    private int struck;

    public HollowNpcCombatGoal(AbstractStaticHollowEntity hollow) {
        this.hollow = hollow;
        this.pursuit = new Pursuit<>(new PursuitNavigation<>() {
            @Override
            public boolean isDone() {
                return hollow.getNavigation().isDone();
            }

            @Override
            public boolean moveTo(LivingEntity target, double speed) {
                return hollow.getNavigation().moveTo(target, speed);
            }

            @Override
            public Vec3 position() {
                return hollow.position();
            }

            @Override
            public Vec3 aim(LivingEntity target) {
                return target.position().add(0, target.getBbHeight() * 0.5, 0);
            }

            @Override
            public void fly(Vec3 velocity) {
                hollow.setDeltaMovement(velocity);
            }
        });
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (kit == null) {
            kit = hollow.kit();
            // The kit is read once, on the first check; cooldowns holds one slot per move in
            // kit.moves() order, and every cooldown lookup relies on that order.
            cooldowns = new int[kit.moves().size()];
        }
        LivingEntity target = hollow.getTarget();
        return target != null && target.isAlive() && hollow.canAttack(target);
    }

    @Override
    public boolean canContinueToUse() {
        return this.canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        this.pursuit.reset();
        hollow.setAggressive(true);
    }

    @Override
    public void stop() {
        this.pursuit.reset();
        hollow.setAggressive(false);
        hollow.getNavigation().stop();
        WeaponGuardService.stopGuard(hollow);
        comboLeft = 0;
        threatSeen = -1;
        endTurn(0);
    }

    /** Claims an attack turn against the target; while none is granted the hollow waits. */
    private boolean takeTurn(LivingEntity target) {
        // A turn already held is kept without asking the tactics again, so a combo in progress
        // never has to re-claim it.
        if (!turn) turn = CombatTactics.takeTurn(hollow, target);
        waiting = !turn;
        return turn;
    }

    /** Releases a held turn, handing {@code ticks} of recovery to the tactics. */
    private void endTurn(int ticks) {
        if (turn) CombatTactics.endTurn(hollow, ticks);
        turn = false;
    }

    /** A parried hollow counters as soon as it can and cuts any guard short. */
    public void onParried() {
        counter = true;
        // This only shortens a guard and never lengthens one; a guard due to end sooner than 4
        // ticks keeps its own end.
        guardUntil = Math.min(guardUntil, hollow.level().getGameTime() + 4);
    }

    /** Hit by its target while free: now and then sonido away, throttled by the evade cooldown. */
    public void onHurt(@Nullable LivingEntity attacker) {
        HollowNpcKit.Tactics t = kit == null ? null : kit.tactics();
        if (t == null || hollow.isActing() || comboLeft > 0) return;
        if (attacker == null || attacker != hollow.getTarget()) return;
        long now = hollow.level().getGameTime();
        if (now < nextEvade) return;
        // The evade roll on a hit is 60% of the kit's chance, e.g. evadeChance 0.5 gives a 0.3
        // chance per eligible hit.
        if (hollow.getRandom().nextFloat() >= t.evadeChance() * 0.6F) return;
        evade(attacker, t, now);
    }

    /** Sonido evade if movement abilities are allowed; on success a counter is queued. */
    private boolean evade(LivingEntity target, HollowNpcKit.Tactics t, long now) {
        if (!CombatControlService.canAct(hollow, CombatAction.MOVEMENT_ABILITY)) return false;
        if (!hollow.sonido(target, t.evadeDistance())) return false;
        // The cooldown gets 0–19 extra random ticks so repeated evades don't land on a fixed
        // rhythm.
        nextEvade = now + t.evadeCooldown() + hollow.getRandom().nextInt(20);
        WeaponGuardService.stopGuard(hollow);
        counter = true;
        threatSeen = -1;
        hollow.qa("sonido");
        return true;
    }

    private static boolean stunned(LivingEntity target) {
        return CombatControlService.isHardCc(target)
                || CombatControlService.isControlled(target, CombatControlType.HITSTUN)
                || CombatControlService.isMovementLocked(target);
    }

    /**
     * Its attack was defended: drop the combo and any queued follow-up and stay
     * open for a while before acting again; a boss stays open longer.
     */
    public void onDefended() {
        comboLeft = 0;
        followUp = null;
        counter = false;
        boolean boss = hollow.getDefinition() == StaticHollowDefinition.BOSS_DEMON;
        int open = boss ? 20 : 4;
        long now = hollow.level().getGameTime();
        // A normal hollow stays open 14 ticks, because the 4-tick window is raised to the 14
        // floor; a boss stays open 20.
        openUntil = now + Math.max(open, 14);
        // Recovery never ends before the open window. For example, a normal hollow with
        // recoveryMin 10 gets max(now+14, now+4+10), which is now+14.
        if (kit != null) recoveryUntil = Math.max(openUntil, now + open + kit.recoveryMin());
    }

    /** Game time of the last unguarded hit. */
    private long lastStruck = Long.MIN_VALUE / 2;

    /** Unguarded hits that trigger a breakout. */
    static final int BREAKOUT_HITS = 2;

    /** Hits inside this window build one chain. */
    static final int BREAKOUT_WINDOW = 40;

    public void onStruck(LivingEntity attacker) {
        if (kit == null || attacker == null || !attacker.isAlive()) return;
        if (hollow.isActing() && hollow.armoredActing()) return; // committed: hyper armor holds
        long now = hollow.level().getGameTime();
        if (now - lastStruck > BREAKOUT_WINDOW) struck = 0; // a quiet gap resets the chain
        lastStruck = now;
        // Enough hits inside the window: break off and answer with an armored move in range.
        if (++struck < BREAKOUT_HITS || now < openUntil) return;
        if (CombatControlService.isHardCc(hollow) || ControlledGrabService.isHeld(hollow)) return;
        double gap = gap(attacker);
        // The first armored move in kit order that is off cooldown and within maxRange wins, so
        // kit order sets the breakout priority.
        for (int i = 0; i < kit.moves().size(); i++) {
            HollowNpcMove m = kit.moves().get(i);
            if (!m.armored() || cooldowns[i] > 0 || gap > m.maxRange()) continue;
            struck = 0;
            hollow.breakOff();
            CombatControlService.clearHitReaction(hollow);
            // The armor lasts 3 ticks past the move's hit tick, so it covers the wind-up and the
            // strike.
            CombatArmorService.grantHyperArmor(hollow, m.hit() + 3, BREAKOUT_ARMOR);
            comboLeft = 0;
            followUp = null;
            startSpecial(m, attacker, now);
            hollow.qa("breakout:" + m.id());
            return;
        }
    }

    /** Source tag on the hyper armor a breakout grants. */
    public static final String BREAKOUT_ARMOR = "hollow_npc_breakout";

    @Override
    public void tick() {
        LivingEntity target = hollow.getTarget();
        if (target == null) return;
        long now = hollow.level().getGameTime();
        // Cooldowns count down once per tick before any move is chosen, so a cooldown of N blocks
        // a move for N ticks.
        for (int i = 0; i < cooldowns.length; i++) if (cooldowns[i] > 0) cooldowns[i]--;

        double gap = gap(target);

        if (!CombatControlService.canAct(hollow, CombatAction.MELEE) || CombatControlService.isMovementLocked(hollow)) {
            hollow.getNavigation().stop();
            WeaponGuardService.stopGuard(hollow);
            return;
        }
        if (hollow.isActing()) {
            hollow.getNavigation().stop();
            return;
        }
        // Still open after a defended attack: hold position and don't act.
        if (now < openUntil) {
            hollow.getNavigation().stop();
            hollow.getLookControl().setLookAt(target, 30.0F, 30.0F);
            return;
        }

        var tactics = this.kit.tactics();
        boolean sees = CombatTactics.sees(this.hollow, target);
        // A queued follow-up fires inside its window.
        if (this.followUp != null) {
            String fid = this.followUp;
            // The follow-up is cleared before it is checked, so it gets one chance only. If any
            // condition fails, it is dropped and not retried.
            this.followUp = null;
            var m = moveById(fid);
            if (m != null && now <= this.followUntil
                    && this.cooldowns[this.kit.moves().indexOf(m)] == 0
                    && gap >= m.minRange() && gap <= m.maxRange()
                    && sees && (stunned(target) || this.hollow.getRandom().nextBoolean())
                    && takeTurn(target)) {
                startSpecial(m, target, now);
                return;
            }
        }
        // A finished combo hands the turn back after a short settle.
        if (this.turn && this.comboLeft == 0) endTurn(6);
        this.waiting = false;
        // A new target resets turn and pursuit and delays specials by 20 ticks. The opener then
        // fires once, without claiming a turn and without starting a cooldown.
        if (engaged != target) {
            endTurn(0);
            pursuit.reset();
            engaged = target;
            nextAbility = now + 20;
            if (kit.opener() != null && gap <= kit.opener().maxRange() && sees) {
                hollow.faceToward(target, 180.0F);
                hollow.startMove(kit.opener(), target);
                return;
            }
        }

        // Counter-guard: brace to block a swing.
        if (guard(target, now, gap)) return;

        double reach = reach(target);
        hollow.getLookControl().setLookAt(target, 30.0F, 30.0F);

        // Punish a stunned target, and fold the recovery early for a queued counter.
        boolean punish = tactics != null && stunned(target) && comboLeft == 0;
        // The 0.6 slack lets a punish or counter start from just outside melee reach.
        if (punish && gap <= reach + 0.6) { recoveryUntil = 0; nextStep = 0; }
        if (counter && gap <= reach + 0.6) {
            counter = false;
            comboLeft = kit.comboMax();
            recoveryUntil = 0;
            nextStep = 0;
        }
        // Special ability — picked by range and weight, with its own cooldown.
        if ((now >= nextAbility || (punish && gap > reach + 0.6)) && now >= recoveryUntil - 6
                && sees && comboLeft == 0) {
            HollowNpcMove move = pickMove(gap, reach, punish);
            if (move != null && takeTurn(target)) {
                startSpecial(move, target, now);
                return;
            }
        }
        // Close enough: start or continue a combo of steps.
        if (gap <= reach && sees && now >= nextStep && (now >= recoveryUntil || comboLeft > 0)
                && (comboLeft > 0 || takeTurn(target))) {
            // The combo length is drawn uniformly from comboMin to comboMax; for example, 2 and 4
            // give 2, 3 or 4 steps. comboMax must not be below comboMin.
            if (comboLeft == 0) comboLeft = kit.comboMin()
                    + hollow.getRandom().nextInt(kit.comboMax() - kit.comboMin() + 1);
            hollow.getNavigation().stop();
            hollow.faceToward(target, 60.0F);
            int ticks = hollow.startStep(target);
            comboLeft--;
            // The next step waits for this step's length plus one tick.
            nextStep = now + ticks + 1;
            if (comboLeft == 0) {
                // Recovery starts after the last step ends and lasts recoveryMin to recoveryMax
                // ticks. The max(1, …) keeps the random bound positive if the two are equal or
                // reversed.
                recoveryUntil = now + ticks + kit.recoveryMin()
                        + hollow.getRandom().nextInt(Math.max(1, kit.recoveryMax() - kit.recoveryMin() + 1));
            }
            return;
        }
        // If the target stepped out mid-combo, drop it and advance again.
        if (comboLeft > 0 && gap > reach + 1.5) comboLeft = 0;

        // A free hollow near reach claims its turn early, so it advances instead of circling.
        if (gap <= reach + 1.0 && now >= recoveryUntil && comboLeft == 0 && !turn) takeTurn(target);
        move(target, now, gap, reach);
    }

    private void startSpecial(HollowNpcMove move, LivingEntity target, long now) {
        hollow.getNavigation().stop();
        hollow.faceToward(target, 40.0F);
        hollow.startMove(move, target);
        cooldowns[kit.moves().indexOf(move)] = move.cooldown();
        nextAbility = now + kit.abilityGap() + hollow.getRandom().nextInt(20);
        // A move with a declared follow-up queues it.
        if (move.hasFollowUp() && this.kit.tactics() != null) {
            this.followUp = move.then();
            // The follow-up window is the move's length plus 12 ticks.
            this.followUntil = now + move.ticks() + 12;
        }
    }

    private @Nullable HollowNpcMove moveById(String id) {
        for (HollowNpcMove m : kit.moves()) if (m.id().equals(id)) return m;
        return null;
    }

    /** Waiting out recovery holds range and circles the target; otherwise it closes in. */
    private void move(LivingEntity target, long now, double gap, double reach) {
        boolean recovering = (now < recoveryUntil || waiting) && comboLeft == 0;
        if (recovering && gap < reach + 3.0) {
            if (now >= strafeFlip) {
                strafeDir = hollow.getRandom().nextBoolean() ? 1 : -1;
                strafeFlip = now + 20 + hollow.getRandom().nextInt(25);
            }
            hollow.getNavigation().stop();
            float side = 0.45F * strafeDir;
            // For example, with reach 3 the hollow backs off under 2.1, edges in past 4.5 and
            // otherwise only strafes.
            float back = gap < reach * 0.70 ? -0.35F : gap > reach + 1.5 ? 0.30F : 0.0F;
            hollow.getMoveControl().strafe(back, side);
            hollow.faceToward(target, 20.0F);
        } else if (gap <= reach * 0.85) {
            hollow.getNavigation().stop();
            hollow.faceToward(target, 25.0F);
        } else {
            pursuit.tick(target, now, gap, kit.pursuitSpeed(), hollow.isNoGravity());
        }
    }

    /** The navigation operations the pursuit needs. */
    interface PursuitNavigation<T> {
        boolean isDone();
        boolean moveTo(T target, double speed);
        Vec3 position();
        Vec3 aim(T target);
        void fly(Vec3 velocity);
    }

    /** Pursuit that re-paths on a timer (or when the path completes) instead of every tick.
     *  If no path can be found and the hollow can fly, it flies straight at the target. */
    static final class Pursuit<T> {
        private final PursuitNavigation<T> navigation;
        private @Nullable T target;
        private long nextPath;
        private boolean pathFailed;

        Pursuit(PursuitNavigation<T> navigation) {
            this.navigation = navigation;
        }

        void reset() {
            target = null;
            // Long.MIN_VALUE makes the first tick after a reset path at once.
            nextPath = Long.MIN_VALUE;
            pathFailed = false;
        }

        void tick(T target, long now, double gap, double pursuitSpeed, boolean canFly) {
            if (this.target != target) {
                reset();
                this.target = target;
            }
            // Re-path on a timer, or early when a working path has finished.
            if (now >= nextPath || (!pathFailed && navigation.isDone())) {
                // Far targets, beyond a gap of 12, re-path every 10 ticks and near ones every 4.
                // Beyond a gap of 10 the speed is raised by 20%.
                nextPath = now + (gap > 12.0 ? 10 : 4);
                pathFailed = !navigation.moveTo(target, pursuitSpeed * (gap > 10.0 ? 1.2 : 1.0));
            }
            // Flying only takes over when the last path request failed and navigation is idle. It
            // sets the velocity directly to 0.35 per tick toward the target's mid-height.
            if (pathFailed && canFly && navigation.isDone()) {
                Vec3 chase = navigation.aim(target).subtract(navigation.position()).normalize();
                navigation.fly(chase.scale(0.35));
            }
        }
    }

    /** Counter-guard: brace to block a swing. Returns true while guarding this tick. */
    private boolean guard(LivingEntity target, long now, double gap) {
        HollowNpcKit.Guard g = kit.guard();
        if (g == null) return false;
        if (WeaponGuardService.isGuarding(hollow)) { // hold until done, then re-engage
            hollow.getNavigation().stop();
            hollow.faceToward(target, 25.0F);
            // A guard also drops when the target backs off past reach + 4, so the hollow doesn't
            // stay braced against nothing.
            if (now >= guardUntil || gap > reach(target) + 4.0) {
                WeaponGuardService.stopGuard(hollow);
                nextGuard = now + g.cooldown() + hollow.getRandom().nextInt(20);
                // Sometimes strike right after dropping the guard, unless a counter is queued.
                if (!counter && hollow.getRandom().nextFloat() < 0.5F) {
                    recoveryUntil = 0;
                    nextStep = 0;
                }
            }
            return true;
        }
        boolean threat = swinging(target) && gap <= reach(target) + 2.5 && facing(target);
        if (!threat) { threatSeen = -1; return false; }
        // threatSeen is -1 while no swing is tracked. The reaction delay is rolled once per swing,
        // when the swing is first seen.
        if (threatSeen < 0) {
            threatSeen = now;
            reaction = g.reactMin() + hollow.getRandom().nextInt(Math.max(1, g.reactMax() - g.reactMin() + 1));
            return false; // brace a reaction delay after the swing starts
        }
        if (now - threatSeen < reaction || now < nextGuard) return false;
        threatSeen = -1;
        if (hollow.getRandom().nextFloat() >= g.chance()) {
            // A missed read blocks guarding for 12 ticks, so a long swing can't be re-rolled every
            // tick until it passes.
            nextGuard = now + 12; // a missed read isn't re-rolled next tick
            // A failed guard may still evade.
            var t = this.kit.tactics();
            if (t != null && now >= nextEvade && hollow.getRandom().nextFloat() < t.evadeChance()) {
                return evade(target, t, now);
            }
            return false;
        }
        if (!WeaponGuardService.startGuard(hollow)) return false;
        guardUntil = now + g.holdMin() + hollow.getRandom().nextInt(Math.max(1, g.holdMax() - g.holdMin() + 1));
        comboLeft = 0;
        hollow.getNavigation().stop();
        return true;
    }

    private static boolean swinging(LivingEntity target) {
        if (target instanceof ServerPlayer p) {
            return MeleeCombatService.hasStartedAttack(p) || HollowFormCombat.swinging(p);
        }
        return target.swinging;
    }

    private boolean facing(LivingEntity target) {
        Vec3 look = target.getLookAngle();
        Vec3 toward = hollow.position().subtract(target.position());
        Vec3 flat = new Vec3(toward.x, 0.0, toward.z);
        // Overlapping positions count as facing. Otherwise the target's flat look must be within
        // about 78° of the direction to the hollow, a dot product above 0.2.
        return flat.lengthSqr() < 1.0E-4
                || new Vec3(look.x, 0.0, look.z).normalize().dot(flat.normalize()) > 0.2;
    }

    private HollowNpcMove pickMove(double gap, double reach, boolean punish) {
        List<HollowNpcMove> ready = new ArrayList<>();
        int total = 0;
        boolean far = gap > reach + 1.0;
        for (int i = 0; i < kit.moves().size(); i++) {
            HollowNpcMove m = kit.moves().get(i);
            if (cooldowns[i] > 0 || gap < m.minRange() || gap > m.maxRange()) continue;
            if (m.armored()) continue; // armored moves are kept for breakouts
            ready.add(m);
            // When the target is far, ranged moves count double. For example, a melee move of
            // weight 3 and a ranged move of weight 2 give a total of 7: rolls 0–2 pick the melee
            // move and 3–6 pick the ranged one.
            total += m.weight() * (far && m.ranged() ? 2 : 1);
        }
        if (ready.isEmpty()) return null;
        var t = kit.tactics();
        float chance = punish
                ? 1.0F
                : t != null ? (far ? t.farChance() : t.nearChance()) : (far ? 0.55F : 0.30F);
        if (hollow.getRandom().nextFloat() >= chance) return null;
        int roll = hollow.getRandom().nextInt(Math.max(1, total));
        for (HollowNpcMove m : ready) {
            if ((roll -= m.weight() * (far && m.ranged() ? 2 : 1)) < 0) return m;
        }
        // This is reached only when every weight is zero; the first ready move is then used.
        return ready.get(0);
    }

    /** Horizontal surface gap to the target. */
    private double gap(LivingEntity target) {
        double dx = target.getX() - hollow.getX();
        double dz = target.getZ() - hollow.getZ();
        // The gap is the center distance minus both half-widths, clamped at 0. For example, a
        // distance of 3 with a hollow width of 1.2 and a target half-width of 0.3 gives 2.1.
        return Math.max(0.0, Math.sqrt(dx * dx + dz * dz)
                - hollow.getBbWidth() * 0.5 - CombatGeometry.combatHalfWidth(target));
    }

    private double reach(LivingEntity target) {
        return hollow.meleeReach();
    }
}
