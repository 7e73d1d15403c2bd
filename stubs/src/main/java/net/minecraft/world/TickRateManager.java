// Stand-in for the host (net.minecraft.world): the members the mods call; not the real library.
package net.minecraft.world;

/** Whether a level's ticks run at the normal rate or are frozen or stepped. */
public class TickRateManager {
    protected boolean runGameElements = true;

    public boolean runsNormally() {
        return runGameElements;
    }

    /** Whether an entity stands still: while ticks are frozen, all but players do. */
    public boolean isEntityFrozen(net.minecraft.world.entity.Entity entity) {
        // Unlike the game, which also lets an entity that carries a player keep moving, only
        // players are spared here.
        return !runsNormally() && !(entity instanceof net.minecraft.world.entity.player.Player);
    }
}
