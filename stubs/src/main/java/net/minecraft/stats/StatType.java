// Stand-in for the host (net.minecraft.stats): the members the mods call; not the real library.
package net.minecraft.stats;

public class StatType<A> {
}
