// Stand-in for the host (net.minecraft.world.level.pathfinder): the members the mods call; not the real library.
package net.minecraft.world.level.pathfinder;

/** What a block is to a walker. */
public enum PathType {
    /**
     * The game's enum has many more kinds.
     */
    BLOCKED,
    OPEN,
    WALKABLE,
    WATER,
    LAVA,
    FIRE,
    DAMAGING,
    FIRE_IN_NEIGHBOR,
    DAMAGING_IN_NEIGHBOR
}
