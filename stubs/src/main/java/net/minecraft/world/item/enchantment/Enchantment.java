// Stand-in for the host (net.minecraft.world.item.enchantment): the members the mods call; not the real library.
package net.minecraft.world.item.enchantment;

/** An enchantment: its highest level. The stand-in's enchantments change nothing by themselves. */
public record Enchantment(int maxLevel) {
}
