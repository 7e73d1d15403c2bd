// Stand-in for the host (net.minecraft.util.random): the members the mods call; not the real library.
package net.minecraft.util.random;

/** A value with a weight for random picks. */
public record Weighted<T>(T value, int weight) {
}
