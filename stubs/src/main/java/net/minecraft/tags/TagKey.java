// Stand-in for the host (net.minecraft.tags): the members the mods call; not the real library.
package net.minecraft.tags;

public class TagKey<A> {
}
