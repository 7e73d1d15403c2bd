// Stand-in for the host (net.minecraft.world.entity.monster.piglin): the members the mods call; not the real library.
package net.minecraft.world.entity.monster.piglin;

public class AbstractPiglin {
}
