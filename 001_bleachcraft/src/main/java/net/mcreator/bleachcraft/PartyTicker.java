/*
 * Calls PartyManager.pruneInvites on every hundredth post-tick event, counting ticks in a static
 * counter that resets after each call.
 */
package net.mcreator.bleachcraft;

import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class PartyTicker {
    private static final int PRUNE_INTERVAL_TICKS = 100;
    private static int counter;

    private PartyTicker() {
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        if (++counter >= PRUNE_INTERVAL_TICKS) {
            counter = 0;
            PartyManager.pruneInvites();
        }
    }
}
