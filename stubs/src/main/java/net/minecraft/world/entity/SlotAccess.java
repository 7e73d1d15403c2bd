// Stand-in for the host (net.minecraft.world.entity): the members the mods call; not the real library.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

/** One place that holds a stack. */
public interface SlotAccess {
    ItemStack get();

    boolean set(ItemStack stack);
}
