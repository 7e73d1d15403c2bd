// Stand-in for the host (net.minecraft.client.renderer.block.dispatch): the members the mods call; not the real library.
package net.minecraft.client.renderer.block.dispatch;

public class BlockStateModel {
}
