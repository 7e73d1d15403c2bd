// Stand-in for the host (net.minecraft.network.codec): the members the mods call; not the real library.
package net.minecraft.network.codec;

/** Writes a value into a buffer. */
@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
