// Stand-in for the host (net.minecraft.world.item.crafting): the members the mods call; not the real library.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

/** What a recipe is matched against. */
public interface RecipeInput {
    ItemStack getItem(int index);

    int size();
}
