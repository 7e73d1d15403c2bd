// Stand-in for the host (net.minecraft.world.level.redstone): the members the mods call; not the real library.
package net.minecraft.world.level.redstone;

/**
 * Empty here; the game's Orientation holds front, up and side directions.
 */
public class Orientation {
}
