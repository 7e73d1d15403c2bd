// Stand-in for the host (net.minecraft.world.entity.ai.goal): the members the mods call; not the real library.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

/** The game's melee chase; the stand-in has no AI of the game's own, so it is never used. */
public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob mob;

    public MeleeAttackGoal(PathfinderMob mob, double speedModifier, boolean followingTargetEvenIfNotSeen) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override public boolean canUse() { return false; }

    /**
     * This does nothing here, whereas in Minecraft it resets the cooldown, swings and hits the
     * target when canPerformAttack allows.
     */
    protected void checkAndPerformAttack(LivingEntity target) {}
    /** Whether the target is within reach and the attack is ready (never, as the goal never runs). */
    protected boolean canPerformAttack(LivingEntity target) { return false; }
    protected int getAttackInterval() { return 20; }
}
