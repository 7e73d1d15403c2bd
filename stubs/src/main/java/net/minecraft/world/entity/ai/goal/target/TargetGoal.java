// Stand-in for the host (net.minecraft.world.entity.ai.goal.target): the members the mods call; not the real library.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/** A goal that picks the mob's target; it goes on while the target lives and the mob may attack it. */
public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    protected final boolean mustSee;
    protected LivingEntity targetMob;

    public TargetGoal(Mob mob, boolean mustSee) {
        this.mob = mob;
        this.mustSee = mustSee;
    }

    /**
     * Checks no team, follow range or lost sight here, unlike the game's target goal.
     */
    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget() != null ? mob.getTarget() : targetMob;
        return target != null && target.isAlive() && mob.canAttack(target);
    }

    @Override
    public void stop() {
        mob.setTarget(null);
        targetMob = null;
    }
}
