// Stand-in for the host (net.minecraft.world.entity.monster): the members the mods call; not the real library.
package net.minecraft.world.entity.monster;

/** Marks a hostile mob. */
public interface Enemy {
}
