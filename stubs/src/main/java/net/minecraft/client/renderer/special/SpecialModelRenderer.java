// Stand-in for the host (net.minecraft.client.renderer.special): the members the mods call; not the real library.
package net.minecraft.client.renderer.special;

public interface SpecialModelRenderer<A> {
    public static class BakingContext {
    }
    public static class Unbaked<A> {
    }
}
