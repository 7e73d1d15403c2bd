// Stand-in for the host (net.neoforged.neoforge.registries): the members the mods call; not the real library.
package net.neoforged.neoforge.registries;

public class DeferredBlock<A> {
}
