// Stand-in for the host (net.minecraft.client.renderer.blockentity): the members the mods call; not the real library.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRendererProvider {
    public static class Context {
    }
}
