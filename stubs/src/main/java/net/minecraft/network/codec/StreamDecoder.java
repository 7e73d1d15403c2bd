// Stand-in for the host (net.minecraft.network.codec): the members the mods call; not the real library.
package net.minecraft.network.codec;

/** Reads a value from a buffer. */
@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
