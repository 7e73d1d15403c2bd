// Stand-in for the host (net.minecraft.world.attribute): the members the mods call; not the real library.
package net.minecraft.world.attribute;

public class BedRule {
}
