// Stand-in for the host (net.minecraft.world.level.entity): the members the mods call; not the real library.
package net.minecraft.world.level.entity;

/** Something a level's entity lookup holds. */
public interface EntityAccess {
}
