// Stand-in for the host (net.minecraft.world.item.enchantment): the members the mods call; not the real library.
package net.minecraft.world.item.enchantment;

public class Enchantment {
}
