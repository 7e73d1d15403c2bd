// Stand-in for the host (net.minecraft.world.clock): the members the mods call; not the real library.
package net.minecraft.world.clock;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

/** The server's clocks and their total ticks; each server tick moves every clock on by one. */
public class ServerClockManager {
    private static final long DAY = 24000L;
    private final Map<Holder<WorldClock>, Long> ticks = new LinkedHashMap<>();

    public long getTotalTicks(Holder<WorldClock> clock) { return ticks.getOrDefault(clock, 0L); }
    public void addTicks(Holder<WorldClock> clock, int amount) { ticks.put(clock, getTotalTicks(clock) + amount); }
    public void tick() { ticks.replaceAll((clock, total) -> total + 1); }
    public PackedClockStates packState() { return new PackedClockStates(Map.copyOf(ticks)); }

    /** Moves the clock on to the next time of day at the marker; false if it is there already. */
    public boolean moveToTimeMarker(Holder<WorldClock> clock, long timeOfDay) {
        long now = getTotalTicks(clock);
        long target = Math.floorDiv(now, DAY) * DAY + timeOfDay;
        if (target == now) return false;
        if (target < now) target += DAY;
        ticks.put(clock, target);
        return true;
    }
}
