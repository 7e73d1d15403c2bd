// Stand-in for the host (net.minecraft.world.level.block): the members the mods call; not the real library.
package net.minecraft.world.level.block;

/** Whether a block is drawn from its model or not at all. */
public enum RenderShape {
    INVISIBLE,
    MODEL
}
