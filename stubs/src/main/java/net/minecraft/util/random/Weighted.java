// Stand-in for the host (net.minecraft.util.random): the members the mods call; not the real library.
package net.minecraft.util.random;

public class Weighted<A> {
}
