// Stand-in for the host (net.minecraft.world.entity.ai.goal): the members the mods call; not the real library.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/** A goal in a selector, with its priority and whether it is running. */
public class WrappedGoal extends Goal {
    private final Goal goal;
    private final int priority;
    private boolean running;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    public Goal getGoal() { return goal; }
    public int getPriority() { return priority; }
    public boolean isRunning() { return running; }
    public boolean canBeReplacedBy(WrappedGoal other) { return isInterruptable() && other.getPriority() < priority; }

    @Override public boolean canUse() { return goal.canUse(); }
    @Override public boolean canContinueToUse() { return goal.canContinueToUse(); }
    @Override public boolean isInterruptable() { return goal.isInterruptable(); }
    @Override public void start() {
        if (running) return;
        running = true;
        goal.start();
    }
    @Override public void stop() {
        if (!running) return;
        running = false;
        goal.stop();
    }
    @Override public void tick() { goal.tick(); }
    /**
     * requiresUpdateEveryTick and setFlags are not passed to the goal here, unlike in Minecraft's
     * wrapper.
     */
    @Override public EnumSet<Flag> getFlags() { return goal.getFlags(); }
}
