// Stand-in for the host (net.minecraft.world.entity.ai.goal): the members the mods call; not the real library.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

public class RandomSwimmingGoal extends RandomStrollGoal {
    public RandomSwimmingGoal(PathfinderMob mob, double speedModifier, int interval) {
        // interval is dropped here, whereas in Minecraft it sets how often the goal tries to
        // start.
        super(mob, speedModifier);
    }
}
