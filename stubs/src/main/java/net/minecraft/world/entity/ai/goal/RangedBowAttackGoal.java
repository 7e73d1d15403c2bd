// Stand-in for the host (net.minecraft.world.entity.ai.goal): the members the mods call; not the real library.
package net.minecraft.world.entity.ai.goal;

/** The game's bow attack; only its kind is named by the code. */
public abstract class RangedBowAttackGoal extends Goal {
}
