// Stand-in for the host (net.minecraft.world.entity.ai.goal.target): the members the mods call; not the real library.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;

/** The game's nearest-target search; the stand-in has no AI of the game's own, so it is never used. */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    /**
     * The target type, interval, reach and selector are ignored here; the game keeps them for its
     * search.
     */
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach,
            TargetingConditions.Selector selector) {
        super(mob, mustSee);
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override public boolean canUse() { return false; }
}
