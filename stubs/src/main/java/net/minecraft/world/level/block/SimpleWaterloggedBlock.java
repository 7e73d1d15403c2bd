// Stand-in for the host (net.minecraft.world.level.block): the members the mods call; not the real library.
package net.minecraft.world.level.block;

/** A block that can stand in water (its state has a waterlogged property). */
public interface SimpleWaterloggedBlock {
}
