// Stand-in for the host (net.minecraft.world.item.crafting): the members the mods call; not the real library.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A recipe: whether an input matches it, and the stack it makes. */
public interface Recipe<T extends RecipeInput> {
    boolean matches(T input, Level level);

    ItemStack assemble(T input);

    RecipeType<?> getType();
}
