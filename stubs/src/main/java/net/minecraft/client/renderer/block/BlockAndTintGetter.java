// Stand-in for the host (net.minecraft.client.renderer.block): the members the mods call; not the real library.
package net.minecraft.client.renderer.block;

import net.minecraft.world.level.BlockAndLightGetter;

/** What block models read of the level around them: blocks, and their tints. */
public interface BlockAndTintGetter extends BlockAndLightGetter {
}
