// Stand-in for the host (net.minecraft.world.level.block.state): the members the mods call; not the real library.
package net.minecraft.world.level.block.state;

public class BlockState {
}
