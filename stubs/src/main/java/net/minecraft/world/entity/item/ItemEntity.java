// Stand-in for the host (net.minecraft.world.entity.item): the members the mods call; not the real library.
package net.minecraft.world.entity.item;

public class ItemEntity {
}
