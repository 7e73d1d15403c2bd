// Stand-in for the host (net.minecraft.world.entity.animal.cow): the members the mods call; not the real library.
package net.minecraft.world.entity.animal.cow;

public class Cow {
}
