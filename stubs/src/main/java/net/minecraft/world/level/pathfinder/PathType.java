// Stand-in for the host (net.minecraft.world.level.pathfinder): the members the mods call; not the real library.
package net.minecraft.world.level.pathfinder;

public class PathType {
}
