// Stand-in for the host (net.minecraft.stats): the members the mods call; not the real library.
package net.minecraft.stats;

/** A player's statistics on the server. */
public class ServerStatsCounter extends StatsCounter {
}
