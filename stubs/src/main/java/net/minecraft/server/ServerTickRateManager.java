// Stand-in for the host (net.minecraft.server): the members the mods call; not the real library.
package net.minecraft.server;

import net.minecraft.world.TickRateManager;

/** Whether the server's game ticks run or are frozen. */
public class ServerTickRateManager extends TickRateManager {
    public void setFrozen(boolean frozen) {
        this.runGameElements = !frozen;
    }

    /** Ticks per second; the stand-in host's loop keeps its own pace. */
    public void setTickRate(float tickRate) {
    }
}
