// Stand-in for the host (net.minecraft.world.entity.ai.goal): the members the mods call; not the real library.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The goals of a mob by priority (lower first). Each tick: running goals that can't go on stop; a goal that
 * can be used starts when no running goal shares a flag with it, or every one that does can be replaced by it;
 * then the running goals tick.
 */
public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public void addGoal(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }

    public void removeAllGoals(Predicate<Goal> filter) {
        for (WrappedGoal wrapped : new ArrayList<>(availableGoals)) {
            if (filter.test(wrapped.getGoal())) {
                wrapped.stop();
                availableGoals.remove(wrapped);
            }
        }
    }

    public Set<WrappedGoal> getAvailableGoals() { return availableGoals; }

    public void tick() {
        for (WrappedGoal wrapped : new ArrayList<>(availableGoals)) {
            if (wrapped.isRunning() && !wrapped.canContinueToUse()) wrapped.stop();
        }
        ArrayList<WrappedGoal> sorted = new ArrayList<>(availableGoals);
        // Goals are sorted by priority here, while Minecraft walks them in the order they were
        // added.
        sorted.sort(Comparator.comparingInt(WrappedGoal::getPriority));
        for (WrappedGoal candidate : sorted) {
            // canUse is asked here before the flag check, whereas Minecraft asks it last.
            if (candidate.isRunning() || !candidate.canUse()) continue;
            boolean free = true;
            for (WrappedGoal running : sorted) {
                if (running == candidate || !running.isRunning()) continue;
                boolean shared = running.getFlags().stream().anyMatch(candidate.getFlags()::contains);
                if (shared && !running.canBeReplacedBy(candidate)) free = false;
            }
            if (!free) continue;
            for (WrappedGoal running : sorted) {
                if (running != candidate && running.isRunning()
                        && running.getFlags().stream().anyMatch(candidate.getFlags()::contains)) running.stop();
            }
            candidate.start();
        }
        for (WrappedGoal wrapped : new ArrayList<>(availableGoals)) {
            if (wrapped.isRunning()) wrapped.tick();
        }
    }
}
