// Stand-in for the host (net.minecraft.world.entity.npc.villager): the members the mods call; not the real library.
package net.minecraft.world.entity.npc.villager;

public class Villager {
}
