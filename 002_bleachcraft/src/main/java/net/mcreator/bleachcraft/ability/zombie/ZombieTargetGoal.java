package net.mcreator.bleachcraft.ability.zombie;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;

/**
 * The zombie's own target goal: acquires through {@link ZombieTargeting}, and keeps a target only
 * while {@link ZombieTargeting#hostile} holds. Re-target sweeps are throttled to every
 * {@link #RECHECK} ticks.
 */
public final class ZombieTargetGoal extends TargetGoal {

	/** Ticks between re-target sweeps. */
	static final int RECHECK = 10;

	/** Distance past which the current target is dropped. */
	static final double DROP_PAST = 32.0;

	private int nextCheck;

	public ZombieTargetGoal(Mob mob) {
		// The second argument is mustSee = false, so a target need not be in line of sight.
		super(mob, false);
		setFlags(EnumSet.of(Goal.Flag.TARGET));
	}

	@Override
	public boolean canUse() {
		// nextCheck is shared with canContinueToUse and starts at 0, so the first call sweeps at
		// once.
		if (--nextCheck > 0 || !ZombieRoster.isZombie(mob)) {
			return false;
		}
		nextCheck = RECHECK;
		LivingEntity pick = ZombieTargeting.target(mob);
		// Re-picking the current target returns false rather than restarting the goal.
		if (pick == null || pick == mob.getTarget()) {
			return false;
		}
		targetMob = pick;
		return true;
	}

	@Override
	public void start() {
		mob.setTarget(targetMob);
		super.start();
	}

	@Override
	public boolean canContinueToUse() {
		LivingEntity t = mob.getTarget();
		if (t == null || !t.isAlive() || t.level() != mob.level() || !ZombieRoster.isZombie(mob)) {
			return false;
		}
		if (mob.distanceTo(t) > DROP_PAST) {
			return false;
		}
		// checked every tick, but the (expensive) re-selection is throttled
		if (--nextCheck <= 0) {
			nextCheck = RECHECK;
			LivingEntity pick = ZombieTargeting.target(mob);
			if (pick != null && pick != t) {
				// Stopping clears the target and resets nextCheck to RECHECK. canUse then waits
				// about 10 ticks before picking the new target.
				return false; // a different pick exists: drop this target
			}
		}
		return ZombieTargeting.hostile(mob, t);
	}

	@Override
	public void stop() {
		// Clears the mob's target even if another goal had set it.
		mob.setTarget(null);
		targetMob = null;
	}
}
