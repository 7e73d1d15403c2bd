/*
 * Runs a hollow NPC's melee fight once per tick. The order is: count down move cooldowns, bail out
 * while control-locked or mid-move, try the kit's opener on a new target, react with a weapon
 * guard, maybe fire a weighted ability, step through a combo, and otherwise strafe or path toward
 * the target. New combos and abilities first need the shared offence turn from CombatTactics, and
 * the turn is released once no combo is running or the goal stops. The kit and the cooldown array
 * are created lazily in canUse, so tick depends on canUse having run first. onParried and
 * onDefended are called from outside and rewrite the counter, combo and recovery state.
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
import net.mcreator.bleachcraft.entity.StaticHollowDefinition;
import net.mcreator.bleachcraft.entity.hollow.combat.CombatTactics;
import net.mcreator.bleachcraft.hollowform.HollowFormCombat;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public final class HollowNpcCombatGoal extends Goal {
	private final AbstractStaticHollowEntity hollow;
	private HollowNpcKit kit;
	/**
	 * Ticks left per move, indexed in the same order as kit.moves(); a move is ready when its
	 * entry is zero or below.
	 */
	private int[] cooldowns;
	private LivingEntity engaged;
	private int comboLeft;
	private long recoveryUntil;
	private long nextAbility;
	private long nextStep;
	/**
	 * -1 means no threat is being tracked; otherwise this is the game time a threatening swing was
	 * first seen, and reaction is the delay before a guard may start.
	 */
	private long threatSeen = -1L;
	private int reaction;
	private long guardUntil;
	private long nextGuard;
	private int strafeDir = 1;
	private long strafeFlip;
	private long nextPath;
	// Set by a parry: the next attack in range becomes a full combo that skips recovery.
	private boolean counter;
	// Whether this hollow holds the shared offence turn from CombatTactics.
	private boolean turn;
	/**
	 * True only for the tick on which a turn request was refused; move() then strafes as if
	 * recovering.
	 */
	private boolean waiting;

	public HollowNpcCombatGoal(AbstractStaticHollowEntity hollow) {
		this.hollow = hollow;
		this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	@Override
	public boolean canUse() {
		// The kit is fetched once, so the cooldown array length stays fixed to its move count from
		// then on.
		if (this.kit == null) {
			this.kit = this.hollow.kit();
			this.cooldowns = new int[this.kit.moves().size()];
		}
		LivingEntity target = this.hollow.getTarget();
		return target != null && target.isAlive() && this.hollow.canAttack(target);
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
		this.hollow.setAggressive(true);
	}

	@Override
	public void stop() {
		this.hollow.setAggressive(false);
		this.hollow.getNavigation().stop();
		WeaponGuardService.stopGuard(this.hollow);
		this.comboLeft = 0;
		this.threatSeen = -1L;
		this.endTurn(0);
	}

	/**
	 * Takes the offence turn unless it is already held; {@code waiting} is set while the turn
	 * is refused.
	 */
	private boolean takeTurn(LivingEntity target) {
		if (!this.turn) {
			this.turn = CombatTactics.takeTurn(this.hollow, target);
		}
		this.waiting = !this.turn;
		return this.turn;
	}

	/**
	 * Only a held turn is handed back with its recovery ticks; turn is false afterward either way.
	 */
	private void endTurn(int recovery) {
		if (this.turn) {
			CombatTactics.endTurn(this.hollow, recovery);
		}
		this.turn = false;
	}

	/** The hollow parried: arm a counter and shorten any guard hold. */
	public void onParried() {
		this.counter = true;
		// Keep guarding at most a few more ticks.
		this.guardUntil = Math.min(this.guardUntil, this.hollow.level().getGameTime() + 4L);
	}

	/** A hit was defended: the combo ends and the next attack is delayed. */
	public void onDefended() {
		this.comboLeft = 0;
		// The boss demon is stunned longer than other hollows.
		boolean boss = this.hollow.getDefinition() == StaticHollowDefinition.BOSS_DEMON;
		int stun = boss ? 20 : 4;
		if (this.kit != null) {
			// The delay is only set once the kit exists; e.g. a boss with recoveryMin 10 recovers
			// until now+30.
			this.recoveryUntil = this.hollow.level().getGameTime() + stun + this.kit.recoveryMin();
		}
	}

	@Override
	public void tick() {
		LivingEntity target = this.hollow.getTarget();
		if (target == null) {
			return;
		}
		long now = this.hollow.level().getGameTime();
		// Cooldowns tick down before the lock and acting checks, so they keep running while the
		// hollow can't act.
		for (int i = 0; i < this.cooldowns.length; i++) {
			if (this.cooldowns[i] > 0) {
				this.cooldowns[i]--;
			}
		}
		double gap = this.gap(target);
		if (!CombatControlService.canAct(this.hollow, CombatAction.MELEE)
				|| CombatControlService.isMovementLocked(this.hollow)) {
			this.hollow.getNavigation().stop();
			WeaponGuardService.stopGuard(this.hollow);
			return;
		}
		// While a started move or step plays out, the hollow only holds still.
		if (this.hollow.isActing()) {
			this.hollow.getNavigation().stop();
			return;
		}
		// Release the turn once no combo is running.
		if (this.turn && this.comboLeft == 0) {
			this.endTurn(6);
		}
		// Cleared every tick; only a refused takeTurn sets it again.
		this.waiting = false;
		if (this.engaged != target) {
			// New target: release the turn, delay abilities and try the opener.
			this.endTurn(0);
			this.engaged = target;
			this.nextAbility = now + 20L;
			// The opener needs no turn and fires only on the first tick with a new target, in
			// range and in sight.
			if (this.kit.opener() != null && gap <= this.kit.opener().maxRange()
					&& this.hollow.hasLineOfSight(target)) {
				this.hollow.faceToward(target, 180.0F);
				this.hollow.startMove(this.kit.opener(), target);
				return;
			}
		}
		if (this.guard(target, now, gap)) {
			return;
		}
		boolean sees = this.hollow.hasLineOfSight(target);
		double reach = this.reach(target);
		this.hollow.getLookControl().setLookAt(target, 30.0F, 30.0F);
		// A parry earns a full combo that skips recovery.
		if (this.counter && gap <= reach + 0.6) {
			this.counter = false;
			this.comboLeft = this.kit.comboMax();
			this.recoveryUntil = 0L;
			this.nextStep = 0L;
		}
		// Committed abilities only near the end of recovery, on turn, and in line of sight.
		if (now >= this.nextAbility && now >= this.recoveryUntil - 6L && sees && this.comboLeft == 0) {
			HollowNpcMove move = this.pickMove(gap, reach);
			if (move != null && this.takeTurn(target)) {
				this.hollow.getNavigation().stop();
				this.hollow.faceToward(target, 40.0F);
				this.hollow.startMove(move, target);
				this.cooldowns[this.kit.moves().indexOf(move)] = move.cooldown();
				// The next ability is spaced by abilityGap plus 0 to 19 random ticks.
				this.nextAbility = now + this.kit.abilityGap() + this.hollow.getRandom().nextInt(20);
				return;
			}
		}
		if (gap <= reach && sees && now >= this.nextStep && (now >= this.recoveryUntil || this.comboLeft > 0)) {
			// A running combo needs no new turn.
			if (this.comboLeft > 0 || this.takeTurn(target)) {
				if (this.comboLeft == 0) {
					// The combo length is uniform in [comboMin, comboMax], e.g. 2 and 4 give 2, 3
					// or 4 steps.
					this.comboLeft = this.kit.comboMin() + this.hollow.getRandom()
							.nextInt(this.kit.comboMax() - this.kit.comboMin() + 1);
				}
				this.hollow.getNavigation().stop();
				this.hollow.faceToward(target, 60.0F);
				int ticks = this.hollow.startStep(target);
				this.comboLeft--;
				// The next step may start one tick after this step's animation ends.
				this.nextStep = now + ticks + 1L;
				if (this.comboLeft == 0) {
					// Recovery counts from the end of the last step, e.g. 8 step ticks,
					// recoveryMin 10 and recoveryMax 20 give now+18 to now+28; Math.max keeps the
					// nextInt bound positive.
					this.recoveryUntil = now + ticks + this.kit.recoveryMin() + this.hollow.getRandom()
							.nextInt(Math.max(1, this.kit.recoveryMax() - this.kit.recoveryMin() + 1));
				}
				return;
			}
		}
		if (this.comboLeft > 0 && gap > reach + 1.5) {
			// The target moved out of reach: drop the combo.
			this.comboLeft = 0;
		}
		// Asking for the turn early means a refusal sets waiting, so move() strafes instead of
		// pressing in.
		if (gap <= reach + 1.0 && now >= this.recoveryUntil && this.comboLeft == 0 && !this.turn) {
			// Close and recovered: request the turn early.
			this.takeTurn(target);
		}
		this.move(target, now, gap, reach);
	}

	private void move(LivingEntity target, long now, double gap, double reach) {
		// A running combo never counts as recovering.
		boolean recovering = (now < this.recoveryUntil || this.waiting) && this.comboLeft == 0;
		if (recovering && gap < reach + 3.0) {
			// Strafe around the target while recovering or waiting for the turn.
			if (now >= this.strafeFlip) {
				this.strafeDir = this.hollow.getRandom().nextBoolean() ? 1 : -1;
				this.strafeFlip = now + 20L + this.hollow.getRandom().nextInt(25);
			}
			this.hollow.getNavigation().stop();
			// With reach 3, the hollow backs off below 2.1, edges forward above 4.5 and otherwise
			// only circles.
			float back = gap < reach * 0.7 ? -0.35F : gap > reach + 1.5 ? 0.3F : 0.0F;
			this.hollow.getMoveControl().strafe(back, 0.45F * this.strafeDir);
			this.hollow.faceToward(target, 20.0F);
			return;
		}
		// Within 85% of reach the hollow holds its ground instead of crowding the target.
		if (gap <= reach * 0.85) {
			this.hollow.getNavigation().stop();
			this.hollow.faceToward(target, 25.0F);
			return;
		}
		if (now >= this.nextPath || this.hollow.getNavigation().isDone()) {
			// Far targets (beyond 12) are repathed every 10 ticks, nearer ones every 4, and any
			// finished path is redone at once.
			this.nextPath = now + (gap > 12.0 ? 10 : 4);
			double speed = this.kit.pursuitSpeed() * (gap > 10.0 ? 1.2 : 1.0);
			// If pathing fails for a no-gravity hollow, it flies straight at the target's
			// mid-height at 0.35 per tick.
			if (!this.hollow.getNavigation().moveTo(target, speed) && this.hollow.isNoGravity()) {
				Vec3 to = target.position().add(0.0, target.getBbHeight() * 0.5, 0.0).subtract(this.hollow.position())
						.normalize();
				this.hollow.setDeltaMovement(to.scale(0.35));
			}
		}
	}

	/**
	 * Returns true when guarding takes up this tick, so tick() does nothing else.
	 */
	private boolean guard(LivingEntity target, long now, double gap) {
		HollowNpcKit.Guard guard = this.kit.guard();
		if (guard == null) {
			return false;
		}
		if (WeaponGuardService.isGuarding(this.hollow)) {
			this.hollow.getNavigation().stop();
			this.hollow.faceToward(target, 25.0F);
			// The guard drops when its hold time ends or the target backs beyond reach plus 4.
			if (now >= this.guardUntil || gap > this.reach(target) + 4.0) {
				WeaponGuardService.stopGuard(this.hollow);
				this.nextGuard = now + guard.cooldown() + this.hollow.getRandom().nextInt(20);
				// Sometimes strike straight back after lowering the guard.
				if (!this.counter && this.hollow.getRandom().nextFloat() < 0.5F) {
					this.recoveryUntil = 0L;
					this.nextStep = 0L;
				}
			}
			return true;
		}
		boolean threat = this.swinging(target) && gap <= this.reach(target) + 2.5 && this.facing(target);
		if (!threat) {
			this.threatSeen = -1L;
			return false;
		}
		// The first threatening tick only starts the reaction timer; any tick without a threat
		// resets it, so the threat must last unbroken.
		if (this.threatSeen < 0L) {
			this.threatSeen = now;
			this.reaction = guard.reactMin() + this.hollow.getRandom()
					.nextInt(Math.max(1, guard.reactMax() - guard.reactMin() + 1));
			return false;
		}
		if (now - this.threatSeen >= this.reaction && now >= this.nextGuard) {
			this.threatSeen = -1L;
			// A failed chance roll blocks guarding for 12 ticks.
			if (this.hollow.getRandom().nextFloat() >= guard.chance()) {
				this.nextGuard = now + 12L;
				return false;
			}
			if (!WeaponGuardService.startGuard(this.hollow)) {
				return false;
			}
			this.guardUntil = now + guard.holdMin()
					+ this.hollow.getRandom().nextInt(Math.max(1, guard.holdMax() - guard.holdMin() + 1));
			// Guarding drops the combo.
			this.comboLeft = 0;
			this.hollow.getNavigation().stop();
			return true;
		}
		return false;
	}

	private static boolean swinging(LivingEntity target) {
		if (target instanceof ServerPlayer player) {
			// Players count as swinging from the melee service or their hollow form; other
			// entities use the vanilla swinging flag.
			return MeleeCombatService.hasStartedAttack(player) || HollowFormCombat.swinging(player);
		}
		return target.swinging;
	}

	/**
	 * Compares the target's flat look direction with the flat direction to the hollow; a dot
	 * product above 0.2 (within about 78 degrees) counts, and stacked positions always count.
	 */
	private boolean facing(LivingEntity target) {
		Vec3 look = target.getLookAngle();
		Vec3 to = this.hollow.position().subtract(target.position());
		Vec3 flat = new Vec3(to.x, 0.0, to.z);
		return flat.lengthSqr() < 0.0001 || new Vec3(look.x, 0.0, look.z).normalize()
				.dot(flat.normalize()) > 0.2;
	}

	/**
	 * Ready moves are off cooldown with the gap inside their range; when far, ranged moves weigh
	 * double. Any move is used only with a 55% (far) or 30% (near) chance.
	 */
	private HollowNpcMove pickMove(double gap, double reach) {
		List<HollowNpcMove> ready = new ArrayList<>();
		int total = 0;
		boolean far = gap > reach + 1.0;
		for (int i = 0; i < this.kit.moves().size(); i++) {
			HollowNpcMove move = this.kit.moves().get(i);
			if (this.cooldowns[i] <= 0 && !(gap < move.minRange()) && !(gap > move.maxRange())) {
				ready.add(move);
				total += move.weight() * (far && move.ranged() ? 2 : 1);
			}
		}
		if (ready.isEmpty()) {
			return null;
		}
		float chance = far ? 0.55F : 0.3F;
		if (this.hollow.getRandom().nextFloat() >= chance) {
			return null;
		}
		// Weighted pick, e.g. weights 3 and 1 give total 4: rolls 0 to 2 pick the first move and
		// roll 3 the second.
		int roll = this.hollow.getRandom().nextInt(Math.max(1, total));
		for (HollowNpcMove move : ready) {
			roll -= move.weight() * (far && move.ranged() ? 2 : 1);
			if (roll < 0) {
				return move;
			}
		}
		// Reached when every weight is zero, since the roll then never drops below zero.
		return ready.get(0);
	}

	private double gap(LivingEntity target) {
		double dx = target.getX() - this.hollow.getX();
		double dz = target.getZ() - this.hollow.getZ();
		// Edge-to-edge horizontal distance, e.g. centres 3 apart with widths 1 and 2 give 1.5,
		// never below 0.
		return Math.max(0.0, Math.sqrt(dx * dx + dz * dz)
				- this.hollow.getBbWidth() * 0.5
				- target.getBbWidth() * 0.5);
	}

	/**
	 * Reach depends only on the hollow; the target is not consulted.
	 */
	private double reach(LivingEntity target) {
		return this.hollow.meleeReach();
	}
}
