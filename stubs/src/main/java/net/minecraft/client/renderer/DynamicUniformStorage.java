// Stand-in for the host (net.minecraft.client.renderer): the members the mods call; not the real library.
package net.minecraft.client.renderer;

public interface DynamicUniformStorage<A> {
    public static class DynamicUniform {
    }
}
