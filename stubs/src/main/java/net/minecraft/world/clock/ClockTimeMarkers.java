// Stand-in for the host (net.minecraft.world.clock): the members the mods call; not the real library.
package net.minecraft.world.clock;

/** Times of a day that a clock can be moved to, in ticks from its start. */
public final class ClockTimeMarkers {
    public static final long NOON = 6000L;

    private ClockTimeMarkers() {}
}
