// Stand-in for the host (net.minecraft.world.level.pathfinder): the members the mods call; not the real library.
package net.minecraft.world.level.pathfinder;

/** Whether a path is walked, swum or flown. */
public enum PathComputationType {
    LAND,
    WATER,
    AIR
}
