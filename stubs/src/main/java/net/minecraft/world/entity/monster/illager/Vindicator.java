// Stand-in for the host (net.minecraft.world.entity.monster.illager): the members the mods call; not the real library.
package net.minecraft.world.entity.monster.illager;

public class Vindicator {
}
