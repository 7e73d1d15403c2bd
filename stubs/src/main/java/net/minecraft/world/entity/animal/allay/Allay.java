// Stand-in for the host (net.minecraft.world.entity.animal.allay): the members the mods call; not the real library.
package net.minecraft.world.entity.animal.allay;

public class Allay {
}
