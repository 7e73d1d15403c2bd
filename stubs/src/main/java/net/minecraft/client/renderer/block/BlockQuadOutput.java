// Stand-in for the host (net.minecraft.client.renderer.block): the members the mods call; not the real library.
package net.minecraft.client.renderer.block;

public class BlockQuadOutput {
}
