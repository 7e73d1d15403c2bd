// Stand-in for the host (net.neoforged.neoforge.registries): the members the mods call; not the real library.
package net.neoforged.neoforge.registries;

public class DeferredRegister<A> {
    public static class Blocks {
    }
    public static class Entities {
    }
    public static class Items {
    }
}
