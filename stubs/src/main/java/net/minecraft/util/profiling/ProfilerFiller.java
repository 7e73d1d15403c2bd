// Stand-in for the host (net.minecraft.util.profiling): the members the mods call; not the real library.
package net.minecraft.util.profiling;

/** Marks sections of work for the profiler; the stand-in host keeps no profile. */
public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };

    default void push(String name) {
    }

    default void pop() {
    }
}
