// Stand-in for the host (net.minecraft.util.profiling): the members the mods call; not the real library.
package net.minecraft.util.profiling;

public class ProfilerFiller {
}
