// Stand-in for the host (net.minecraft.client.renderer.blockentity.state): the members the mods call; not the real library.
package net.minecraft.client.renderer.blockentity.state;

public class BlockEntityRenderState {
}
