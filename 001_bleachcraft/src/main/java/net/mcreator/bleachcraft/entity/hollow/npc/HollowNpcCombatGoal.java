/*
 * Runs a Hollow NPC's melee fight each tick against its current target, drawing all tuning and
 * moves from the HollowNpcKit it loads lazily from the entity. Each tick first counts down
 * per-move cooldowns, then bails out while the hollow is locked or mid-action, then tries in turn:
 * an opening move on a new target, a reactive guard, a weighted special move, a combo step, and
 * finally movement. Combos, recovery windows, ability gaps, guard timers and strafing are all kept
 * as game-time deadlines in fields shared across ticks. Attacks that need a turn go through
 * CombatTactics, and endTurn hands the turn back with a recovery value.
 */
package net.mcreator.bleachcraft.entity.hollow.npc;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.mcreator.bleachcraft.combat.control.CombatAction;
import net.mcreator.bleachcraft.combat.control.CombatControlService;
import net.mcreator.bleachcraft.combat.guard.WeaponGuardService;
import net.mcreator.bleachcraft.combat.melee.MeleeCombatService;
import net.mcreator.bleachcraft.entity.AbstractStaticHollowEntity;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatTactics;
import net.mcreator.bleachcraft.hollowform.HollowFormCombat;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Move-based combat brain for a Hollow NPC: positioning, spacing, guarding,
 * melee combos and the kit's special moves.
 */
public final class HollowNpcCombatGoal extends Goal {

        private final AbstractStaticHollowEntity hollow;
        /**
         * Null until the first canUse call, which also sizes cooldowns, so tick can rely on both
         * once the goal has started.
         */
        private HollowNpcKit kit;
        /**
         * Remaining ticks per move, indexed the same as kit.moves(); zero means the move is ready.
         */
        private int[] cooldowns;

        /**
         * The target this goal last committed to; a mismatch with getTarget() marks a fresh
         * engagement and triggers the opener.
         */
        private LivingEntity engaged;
        /**
         * Melee steps still owed in the current combo; zero means no combo is running.
         */
        private int comboLeft;
        private long recoveryUntil;
        private long nextAbility;
        private long nextStep;
        /**
         * Game time at which the current threat was first seen, or -1 when no threat is pending;
         * it starts the reaction delay before guarding.
         */
        private long threatSeen = -1L;
        /**
         * Ticks to wait after threatSeen before a guard may start, rolled once per threat from the
         * guard's react range.
         */
        private int reaction;
        private long guardUntil;
        private long nextGuard;
        /**
         * Strafe direction, +1 or -1, rerolled at strafeFlip while circling during recovery.
         */
        private int strafeDir = 1;
        private long strafeFlip;
        private long nextPath;
        /**
         * Set by onParried; forces a full combo once the target is within reach + 0.6.
         */
        private boolean counter;
        /**
         * Whether this hollow currently holds a turn from CombatTactics; endTurn is only forwarded
         * while this is true.
         */
        private boolean turn;
        /**
         * True when the last turn request was refused, so move() keeps circling as if recovering.
         */
        private boolean waiting;

        public HollowNpcCombatGoal(AbstractStaticHollowEntity hollow) {
                this.hollow = hollow;
                // MOVE and LOOK flags keep other goals that claim movement or looking from running
                // alongside this one.
                setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
                // Lazy load, because the kit is read from the entity rather than passed in;
                // cooldowns gets one slot per kit move.
                if (kit == null) {
                        kit = hollow.kit();
                        cooldowns = new int[kit.moves().size()];
                }

                LivingEntity target = hollow.getTarget();
                return target != null && target.isAlive() && hollow.canAttack(target);
        }

        @Override
        public boolean canContinueToUse() {
                return canUse();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
                return true;
        }

        @Override
        public void start() {
                hollow.setAggressive(true);
        }

        @Override
        public void stop() {
                hollow.setAggressive(false);
                hollow.getNavigation().stop();
                WeaponGuardService.stopGuard(hollow);
                comboLeft = 0;
                threatSeen = -1L;
                endTurn(0);
        }

        /**
         * Once a turn is held it is kept without asking again; otherwise CombatTactics is asked,
         * and a refusal sets waiting for move().
         */
        private boolean takeTurn(LivingEntity target) {
                if (!turn)
                        turn = CombatTactics.takeTurn(hollow, target);
                waiting = !turn;
                return turn;
        }

        /**
         * Returns the turn only if one is held, so calling it with no turn, as stop() and a new
         * engagement do, is harmless.
         */
        private void endTurn(int recovery) {
                if (turn)
                        CombatTactics.endTurn(hollow, recovery);
                turn = false;
        }

        /** After a parry: counter at the next chance and drop any guard within a few ticks. */
        public void onParried() {
                counter = true;
                guardUntil = Math.min(guardUntil, hollow.level().getGameTime() + 4L);
        }

        /** Ends the current combo and forces a recovery pause. */
        public void onDefended() {
                // The pause is 20 ticks plus the kit's recoveryMin, e.g. 36 ticks for a kit with
                // recoveryMin 16; without a kit it only clears the combo.
                comboLeft = 0;
                if (kit != null)
                        recoveryUntil = hollow.level().getGameTime() + 20L + kit.recoveryMin();
        }

        @Override
        public void tick() {
                LivingEntity target = hollow.getTarget();
                if (target == null)
                        return;
                long now = hollow.level().getGameTime();

                // Cooldowns drop before the lock checks, so they keep running while the hollow is
                // stunned or acting.
                for (int i = 0; i < cooldowns.length; i++)
                        if (cooldowns[i] > 0)
                                cooldowns[i]--;

                double gap = gap(target);

                // While melee is disallowed or movement is locked, pathing and any guard are
                // cancelled and nothing else runs this tick.
                if (!CombatControlService.canAct(hollow, CombatAction.MELEE) || CombatControlService.isMovementLocked(hollow)) {
                        hollow.getNavigation().stop();
                        WeaponGuardService.stopGuard(hollow);
                        return;
                }

                if (hollow.isActing()) {
                        hollow.getNavigation().stop();
                        return;
                }

                // A finished combo releases its turn with a recovery of 6 before anything new is
                // tried.
                if (turn && comboLeft == 0)
                        endTurn(6);
                // Cleared each tick so only a refusal during this tick leaves move() in waiting
                // mode.
                waiting = false;

                // New target: the old turn is dropped and specials are held off 20 ticks; the
                // opener fires only in its maxRange and with line of sight.
                if (engaged != target) {
                        endTurn(0);
                        engaged = target;
                        nextAbility = now + 20L;
                        if (kit.opener() != null && gap <= kit.opener().maxRange() && hollow.hasLineOfSight(target)) {
                                hollow.faceToward(target, 180.0F);
                                hollow.startMove(kit.opener(), target);
                                return;
                        }
                }

                // Guarding takes priority over attacking: while a guard is held or begins, the
                // rest of the tick is skipped.
                if (guard(target, now, gap))
                        return;

                boolean sees = hollow.hasLineOfSight(target);
                double reach = reach(target);
                hollow.getLookControl().setLookAt(target, 30.0F, 30.0F);
                // A pending counter starts a max-length combo with recovery and step timers
                // cleared, so the step branch below runs at once.
                if (counter && gap <= reach + 0.6) {
                        counter = false;
                        comboLeft = kit.comboMax();
                        recoveryUntil = 0L;
                        nextStep = 0L;
                }

                // Specials may start up to 6 ticks before recovery ends, but never mid-combo and
                // never without line of sight.
                if (now >= nextAbility && now >= recoveryUntil - 6L && sees && comboLeft == 0) {
                        HollowNpcMove move = pickMove(gap, reach);
                        if (move != null && takeTurn(target)) {
                                hollow.getNavigation().stop();
                                hollow.faceToward(target, 40.0F);
                                hollow.startMove(move, target);
                                // Cooldown slot is found by indexOf, the first list element equal
                                // to the chosen move.
                                cooldowns[kit.moves().indexOf(move)] = move.cooldown();
                                // Next special is abilityGap plus 0..19 ticks away, e.g. 50..69
                                // ticks for an abilityGap of 50.
                                nextAbility = now + kit.abilityGap() + hollow.getRandom().nextInt(20);
                                return;
                        }
                }

                // A step needs reach, sight and the step timer; recovery only blocks starting a
                // new combo, not continuing one.
                if (gap <= reach && sees && now >= nextStep && (now >= recoveryUntil || comboLeft > 0)) {
                        if (comboLeft > 0 || takeTurn(target)) {
                        // Combo length is comboMin + nextInt(comboMax - comboMin + 1); with min 2
                        // and max 3 that is 2 or 3 steps.
                        if (comboLeft == 0)
                                comboLeft = kit.comboMin()
                                                + hollow.getRandom().nextInt(kit.comboMax() - kit.comboMin() + 1);

                        hollow.getNavigation().stop();
                        hollow.faceToward(target, 60.0F);

                        // startStep returns the step's duration in ticks, which spaces the next
                        // step one tick after it ends.
                        int ticks = hollow.startStep(target);
                        comboLeft--;
                        nextStep = now + ticks + 1L;
                        if (comboLeft == 0) {
                                // Last step: recovery begins after the step ends and lasts
                                // recoveryMin..recoveryMax ticks; Math.max keeps nextInt's bound
                                // positive if max < min.
                                recoveryUntil = now + ticks + kit.recoveryMin()
                                                + hollow.getRandom()
                                                                .nextInt(Math.max(1, kit.recoveryMax()
                                                                                - kit.recoveryMin() + 1));
                        }
                        return;
                        }
                }

                // A combo is dropped once the target is more than 1.5 blocks beyond reach.
                if (comboLeft > 0 && gap > reach + 1.5)
                        comboLeft = 0;
                // Near reach and idle, a turn is requested early so the next step does not wait on
                // it.
                if (gap <= reach + 1.0 && now >= recoveryUntil && comboLeft == 0 && !turn)
                        takeTurn(target);

                move(target, now, gap, reach);
        }

        private void move(LivingEntity target, long now, double gap, double reach) {
                // Circling applies during recovery or while refused a turn, but not while a combo
                // is still owed.
                boolean recovering = (now < recoveryUntil || waiting) && comboLeft == 0;

                if (recovering && gap < reach + 3.0) {
                        if (now >= strafeFlip) {
                                strafeDir = hollow.getRandom().nextBoolean() ? 1 : -1;
                                strafeFlip = now + 20L + hollow.getRandom().nextInt(25);
                        }
                        hollow.getNavigation().stop();
                        // Spacing with reach 3.0: gap below 2.1 backs off at -0.35, above 4.5
                        // closes at 0.3, otherwise strafes sideways only.
                        float back = gap < reach * 0.7 ? -0.35F : (gap > reach + 1.5 ? 0.3F : 0.0F);
                        hollow.getMoveControl().strafe(back, 0.45F * strafeDir);
                        hollow.faceToward(target, 20.0F);
                        return;
                }

                // Within 85% of reach the hollow stands and turns instead of pathing.
                if (gap <= reach * 0.85) {
                        hollow.getNavigation().stop();
                        hollow.faceToward(target, 25.0F);
                        return;
                }

                // Repaths every 10 ticks beyond 12 blocks, every 4 closer, or whenever navigation
                // has finished.
                if (now >= nextPath || hollow.getNavigation().isDone()) {
                        nextPath = now + (gap > 12.0 ? 10 : 4);
                        // Beyond 10 blocks pursuit is 20% faster, e.g. 1.25 becomes 1.5.
                        double speed = kit.pursuitSpeed() * (gap > 10.0 ? 1.2 : 1.0);
                        // If no path is found and the hollow has no gravity, it is pushed straight
                        // at the target's mid-height at 0.35 blocks per tick.
                        if (!hollow.getNavigation().moveTo(target, speed) && hollow.isNoGravity()) {
                                Vec3 to = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0)
                                                .subtract(hollow.position()).normalize();
                                hollow.setDeltaMovement(to.scale(0.35));
                        }
                }
        }

        private boolean guard(LivingEntity target, long now, double gap) {
                HollowNpcKit.Guard guard = kit.guard();
                if (guard == null)
                        return false;

                // While guarding the hollow stands and faces the target; the guard ends at
                // guardUntil or once the gap passes reach + 4.
                if (WeaponGuardService.isGuarding(hollow)) {
                        hollow.getNavigation().stop();
                        hollow.faceToward(target, 25.0F);
                        if (now >= guardUntil || gap > reach(target) + 4.0) {
                                WeaponGuardService.stopGuard(hollow);
                                nextGuard = now + guard.cooldown() + hollow.getRandom().nextInt(20);
                                // With no counter pending, half of ended guards clear recovery and
                                // step timers so a step can follow at once.
                                if (!counter && hollow.getRandom().nextFloat() < 0.5F) {
                                        recoveryUntil = 0L;
                                        nextStep = 0L;
                                }
                        }
                        return true;
                }

                // A threat is the target swinging, within reach + 2.5 and facing this hollow.
                boolean threat = swinging(target) && gap <= reach(target) + 2.5 && facing(target);
                if (!threat) {
                        threatSeen = -1L;
                        return false;
                }

                // First sight of a threat only starts the reaction timer; guarding is considered
                // from a later tick.
                if (threatSeen < 0L) {
                        threatSeen = now;
                        reaction = guard.reactMin() + hollow.getRandom().nextInt(Math.max(1, guard.reactMax() - guard.reactMin() + 1));
                        return false;
                }

                if (now - threatSeen < reaction || now < nextGuard)
                        return false;

                threatSeen = -1L;
                // A failed chance roll blocks another guard attempt for 12 ticks.
                if (hollow.getRandom().nextFloat() >= guard.chance()) {
                        nextGuard = now + 12L;
                        return false;
                }
                if (!WeaponGuardService.startGuard(hollow))
                        return false;
                // Hold length is holdMin..holdMax ticks; starting a guard also cancels any combo.
                guardUntil = now + guard.holdMin() + hollow.getRandom().nextInt(Math.max(1, guard.holdMax() - guard.holdMin() + 1));
                comboLeft = 0;
                hollow.getNavigation().stop();
                return true;
        }

        private static boolean swinging(LivingEntity target) {
                // Players count as swinging from either melee service; other entities use the
                // vanilla swinging flag.
                if (target instanceof ServerPlayer player)
                        return MeleeCombatService.hasStartedAttack(player) || HollowFormCombat.swinging(player);
                return target.swinging;
        }

        private boolean facing(LivingEntity target) {
                Vec3 look = target.getLookAngle();
                Vec3 to = hollow.position().subtract(target.position());
                Vec3 flat = new Vec3(to.x, 0.0, to.z);
                // The target counts as facing when its flattened look direction is within about 78
                // degrees of the direction to this hollow (dot > 0.2), or when both stand at
                // nearly the same spot.
                return flat.lengthSqr() < 0.0001 || new Vec3(look.x, 0.0, look.z).normalize().dot(flat.normalize()) > 0.2;
        }

        /**
         * Candidates are moves off cooldown whose range holds the gap; ranged moves get double
         * weight when the target is over a block beyond reach.
         */
        private HollowNpcMove pickMove(double gap, double reach) {
                List<HollowNpcMove> ready = new ArrayList<>();
                int total = 0;
                boolean far = gap > reach + 1.0;
                for (int i = 0; i < kit.moves().size(); i++) {
                        HollowNpcMove move = kit.moves().get(i);
                        if (cooldowns[i] > 0 || gap < move.minRange() || gap > move.maxRange())
                                continue;
                        ready.add(move);
                        total += move.weight() * (far && move.ranged() ? 2 : 1);
                }
                if (ready.isEmpty())
                        return null;

                // Even with candidates, a special is only tried 55% of the time when far and 30%
                // when close.
                float chance = far ? 0.55F : 0.3F;
                if (hollow.getRandom().nextFloat() >= chance)
                        return null;

                // Weighted roll: far, weights 14 (ranged, doubled to 28) and 10 give total 38; a
                // roll of 0..27 picks the first, 28..37 the second.
                int roll = hollow.getRandom().nextInt(Math.max(1, total));
                for (HollowNpcMove move : ready) {
                        roll -= move.weight() * (far && move.ranged() ? 2 : 1);
                        if (roll < 0)
                                return move;
                }
                // Reached only if the roll never drops below zero, e.g. when every weight is zero.
                return ready.get(0);
        }

        private double gap(LivingEntity target) {
                double dx = target.getX() - hollow.getX();
                double dz = target.getZ() - hollow.getZ();
                // Edge-to-edge horizontal distance: centres 3.0 apart with widths 1.0 and 0.6 give
                // 3.0 - 0.5 - 0.3 = 2.2; overlaps clamp to 0.
                return Math.max(0.0, Math.sqrt(dx * dx + dz * dz) - hollow.getBbWidth() * 0.5 - target.getBbWidth() * 0.5);
        }

        private double reach(LivingEntity target) {
                // Depends only on the hollow; the target argument is not consulted.
                return hollow.meleeReach();
        }
}
