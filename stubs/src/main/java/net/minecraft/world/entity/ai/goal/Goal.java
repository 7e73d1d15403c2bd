// Stand-in for the host (net.minecraft.world.entity.ai.goal): the members the mods call; not the real library.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/** One thing a mob may do: the selector starts it when it can be used, ticks it and stops it. */
public abstract class Goal {
    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    public abstract boolean canUse();

    public boolean canContinueToUse() { return canUse(); }
    public boolean isInterruptable() { return true; }
    public void start() {}
    public void stop() {}
    public boolean requiresUpdateEveryTick() { return false; }
    public void tick() {}

    public void setFlags(EnumSet<Flag> flags) {
        this.flags.clear();
        this.flags.addAll(flags);
    }
    public EnumSet<Flag> getFlags() { return flags; }


    public enum Flag {
        MOVE,
        LOOK,
        JUMP,
        TARGET;
    }
}
