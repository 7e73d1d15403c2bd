// Stand-in for the host (net.minecraft.world.level.entity): the members the mods call; not the real library.
package net.minecraft.world.level.entity;

public class EntityInLevelCallback {
}
