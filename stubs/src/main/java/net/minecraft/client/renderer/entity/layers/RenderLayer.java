// Stand-in for the host (net.minecraft.client.renderer.entity.layers): the members the mods call; not the real library.
package net.minecraft.client.renderer.entity.layers;

public class RenderLayer<A, B> {
}
