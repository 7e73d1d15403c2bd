// Stand-in for the host (net.minecraft.world.entity.monster.zombie): the members the mods call; not the real library.
package net.minecraft.world.entity.monster.zombie;

public class Zombie {
}
