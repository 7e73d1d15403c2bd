// Stand-in for the host (net.minecraft.util.context): the members the mods call; not the real library.
package net.minecraft.util.context;

public class ContextKey<A> {
}
