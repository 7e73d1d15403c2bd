// Stand-in for the host (net.minecraft.world.entity.ai.goal.target): the members the mods call; not the real library.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;

/** The game's revenge targeting; the stand-in has no AI of the game's own, so it is never used. */
public class HurtByTargetGoal extends TargetGoal {
    public HurtByTargetGoal(PathfinderMob mob) {
        super(mob, true);
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override public boolean canUse() { return false; }

    /**
     * Does nothing here; in the game it also sets nearby mobs of the same type on the attacker.
     */
    public HurtByTargetGoal setAlertOthers() { return this; }
}
